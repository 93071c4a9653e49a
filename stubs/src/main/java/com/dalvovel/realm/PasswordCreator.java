// Stands in for the host server's class.
package com.dalvovel.realm;

import com.dalvovel.resource.ResourceException;

public interface PasswordCreator {

	char[] createPassword(Principal principal) throws ResourceException;
}
