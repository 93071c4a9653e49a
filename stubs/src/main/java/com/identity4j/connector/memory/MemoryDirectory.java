// Stands in for a directory server (such as Active Directory): a named in-memory directory.
package com.identity4j.connector.memory;

import com.identity4j.connector.ConnectorCapability;
import com.identity4j.connector.exception.ConnectorException;
import com.identity4j.connector.principal.IdentityImpl;
import com.identity4j.connector.principal.RoleImpl;
import com.identity4j.util.passwords.DefaultPasswordCharacteristics;
import com.identity4j.util.passwords.PasswordCharacteristics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A directory shared by every MemoryConnector opened on its name. Its tag is a change counter:
 * every identity and role remembers the tag of its last change. Like Active Directory, an
 * identity's full name, email and mobile are its "displayName", "mail" and "mobile" attributes.
 */
public class MemoryDirectory {

	static final Map<String, MemoryDirectory> directories = new ConcurrentHashMap<>();

	final String name;
	final Map<String, IdentityImpl> identities = new LinkedHashMap<>();
	final Map<String, RoleImpl> roles = new LinkedHashMap<>();
	final Map<String, char[]> passwords = new HashMap<>();
	final Set<String> mustChangePassword = new HashSet<>();
	final Map<Object, Long> changes = new HashMap<>();
	final Map<String, String[]> codes = new HashMap<>();
	long tag;

	public final Set<ConnectorCapability> capabilities = EnumSet.allOf(ConnectorCapability.class);

	/**
	 * Null when the directory keeps no password policy.
	 */
	public PasswordCharacteristics passwordCharacteristics = new DefaultPasswordCharacteristics();

	MemoryDirectory(String name) {
		this.name = name;
	}

	public static MemoryDirectory create(String name) {
		MemoryDirectory directory = new MemoryDirectory(name);
		directories.put(name, directory);
		return directory;
	}

	static MemoryDirectory open(String name) {
		MemoryDirectory directory = name == null ? null : directories.get(name);
		if (directory == null) {
			throw new ConnectorException("There is no directory named " + name);
		}
		return directory;
	}

	/**
	 * The user signing in on the directory's page for a web authentication's state: returns the
	 * code that the callback carries, or null for a wrong password.
	 */
	public synchronized String authorize(String state, String username, char[] password) {
		if (!Arrays.equals(passwords.get(username), password)) {
			return null;
		}
		String code = UUID.randomUUID().toString();
		codes.put(state, new String[] { code, username });
		return code;
	}

	void changed(Object principal) {
		changes.put(principal, ++tag);
	}
}
