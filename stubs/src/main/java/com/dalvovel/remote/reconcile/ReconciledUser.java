// Stands in for the host server's class.
package com.dalvovel.remote.reconcile;

import java.util.List;
import java.util.Map;

public interface ReconciledUser {

	String getId();

	String getPrincipalName();

	String getPrincipalDesc();

	String getEmail();

	String getMobile();

	boolean isDisabled();

	List<ReconciledGroup> getGroups();

	Map<String, String> getProperties();
}
