// Stands in for the host server's class.
package com.dalvovel.remote.reconcile;

import java.util.Map;
import java.util.Set;

public interface ReconciledGroup {

	String getId();

	String getPrincipalName();

	String getPrincipalDesc();

	Set<String> getAttributeNames();

	String[] getAttribute(String key);

	Map<String, String> getProperties();
}
