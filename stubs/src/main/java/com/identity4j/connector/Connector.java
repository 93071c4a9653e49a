// Stands in for identity4j's connector API class.
package com.identity4j.connector;

import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.Role;
import com.identity4j.util.passwords.PasswordCharacteristics;

import java.io.Closeable;
import java.util.Set;

public interface Connector<P> extends Closeable {

	enum PasswordResetType {
		USER, ADMINISTRATIVE
	}

	void setAttribute(String name, Object value);

	Object getAttribute(String name);

	boolean isOpen();

	Set<ConnectorCapability> getCapabilities();

	PasswordCharacteristics getPasswordCharacteristics();

	Count countIdentities(OperationContext opContext);

	ResultIterator<Identity> allIdentities(OperationContext opContext);

	ResultIterator<Role> allRoles(OperationContext opContext);

	boolean checkCredentials(String username, char[] password, IdentityProcessor... processors);

	Identity getIdentityByName(String name);

	Identity createIdentity(Identity identity, char[] password);

	void updateIdentity(Identity identity);

	void deleteIdentity(String principalName);

	Role getRoleByName(String name);

	Role createRole(Role role);

	void updateRole(Role role);

	void deleteRole(String principalName);

	void setPassword(String username, String guid, char[] password, boolean forcePasswordChangeAtLogon,
			PasswordResetType type);

	void changePassword(String username, String guid, char[] oldPassword, char[] password);

	void disableIdentity(Identity identity);

	void enableIdentity(Identity identity);

	void unlockIdentity(Identity identity);

	WebAuthenticationAPI startAuthentication();
}
