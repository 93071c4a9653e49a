// Stands in for the host server's class.
package com.dalvovel.realm;

import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.properties.PropertyCategory;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.ResourceNotFoundException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface RealmProvider {

	interface TestConnectionRetry {
	}

	String getModule();

	boolean isEnabled();

	Collection<PropertyCategory> getPropertyCategories();

	String getDecryptedValue(Realm realm, String resourceKey);

	void assertCreateRealm(Map<String, String> properties) throws ResourceException;

	void testConnection(Map<String, String> properties, TestConnectionRetry redo) throws ResourceException;

	void testConnection(Map<String, String> properties, Realm realm, TestConnectionRetry redo) throws ResourceException;

	void verifyConnection(Realm realm) throws ResourceException;

	void resetRealm(Realm realm) throws ResourceNotFoundException, AccessDeniedException;

	void deleteRealm(Realm realm) throws ResourceException;

	boolean verifyPassword(Principal principal, char[] password) throws IOException, LogonException;

	boolean isDisabled(Principal principal);

	boolean requiresPasswordChange(Principal principal);

	boolean canChangePassword(Principal principal);

	Principal createUser(Realm realm, String principalName, Map<String, String> properties,
			List<Principal> principals, PasswordCreator password, boolean forceChange, PrincipalType type)
			throws ResourceException;

	Principal updateUser(Realm realm, Principal user, String principalName, Map<String, String> properties,
			List<Principal> principals) throws ResourceException;

	Principal updateUserProperties(Principal principal, Map<String, String> properties) throws ResourceException;

	void deleteUser(Principal user, boolean localDeleteOnly) throws ResourceException;

	void setPassword(Principal principal, String password, boolean passwordChangeAtNextLogon, boolean administrator)
			throws ResourceException;

	void setPassword(Principal principal, char[] password, boolean forceChangeAtNextLogon, boolean administrator)
			throws ResourceException;

	void changePassword(Principal principal, char[] oldPassword, char[] newPassword) throws ResourceException;

	Principal disableAccount(Principal principal) throws ResourceException;

	Principal enableAccount(Principal principal) throws ResourceException;

	Principal unlockAccount(Principal principal) throws ResourceException;

	Principal reconcileUser(Principal principal) throws ResourceException;

	Principal createGroup(Realm realm, String principalName, Map<String, String> properties) throws ResourceException;

	Principal createGroup(Realm realm, String principalName, Map<String, String> properties, List<Principal> users,
			List<Principal> groups) throws ResourceException;

	Principal updateGroup(Realm realm, Principal group, String principalName, Map<String, String> properties,
			List<Principal> users, List<Principal> groups) throws ResourceException;

	void deleteGroup(Principal group, boolean localDeleteOnly) throws ResourceException;
}
