/*
 * Test fixture shared by the directory-realm tests. One Spring context is built statically and
 * shared by every test. Before each test a fresh in-memory directory with a unique name is
 * created, along with a connector on it and a realm over it. After each test the realm is deleted
 * if it still exists, and the global settings ssl.strict and auth.chooseRealm, which some tests
 * change, are put back to false. The helpers add roles and users directly in the directory and
 * look up the reconciled users and groups in the provider's repositories.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.config.SystemConfigurationService;
import com.dalvovel.identity4j.example.ExampleReconcileJob;
import com.dalvovel.identity4j.example.ExampleRealmProvider;
import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmService;
import com.dalvovel.remote.repository.RemoteGroup;
import com.dalvovel.remote.repository.RemoteUser;
import com.identity4j.connector.Media;
import com.identity4j.connector.memory.MemoryConnector;
import com.identity4j.connector.memory.MemoryDirectory;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.IdentityImpl;
import com.identity4j.connector.principal.Role;
import com.identity4j.connector.principal.RoleImpl;
import com.identity4j.util.MultiMap;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the host's context once, and for each test a new directory with a realm over it.
 */
public abstract class AbstractRealmTest {

	/**
	 * Static, so it is built once and shared by every test; the instance fields below read their
	 * beans from it.
	 */
	static final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.dalvovel");
	/**
	 * Counter behind the directory names; the pre-increment makes the first name "directory1".
	 */
	static int directories;

	protected RealmService realmService = context.getBean(RealmService.class);
	protected ExampleRealmProvider provider = context.getBean(ExampleRealmProvider.class);
	protected ExampleReconcileJob job = context.getBean(ExampleReconcileJob.class);
	protected SystemConfigurationService systemConfiguration = context.getBean(SystemConfigurationService.class);
	protected String directoryName;
	protected MemoryDirectory directory;
	protected MemoryConnector connector;
	protected Realm realm;

	@Before
	public void createRealm() throws Exception {
		// A new name for each test keeps users left in earlier tests' directories out of this
		// realm.
		directoryName = "directory" + ++directories;
		directory = MemoryDirectory.create(directoryName);
		connector = new MemoryConnector(MultiMap.toMultiMap(Map.of("directory.name", directoryName)));
		realm = realmService.createRealm("Realm " + directoryName, ExampleRealmProvider.MODULE,
				Map.of("directory.name", directoryName));
	}

	@After
	public void deleteRealm() throws Exception {
		// Some tests delete the realm themselves, so it is deleted here only if it is still
		// listed.
		if (realmService.allRealms(true).contains(realm)) {
			realmService.deleteRealm(realm);
		}
		systemConfiguration.setValue("ssl.strict", "false");
		systemConfiguration.setValue("auth.chooseRealm", "false");
	}

	protected Role addRole(String name) {
		return connector.createRole(new RoleImpl(null, name));
	}

	/**
	 * A directory user whose password is its name followed by "-secret", with email name@example.com.
	 */
	protected Identity addUser(String name, Role... roles) {
		IdentityImpl identity = new IdentityImpl(null, name);
		identity.setFullName("Full " + name);
		identity.setAddress(Media.email, name + "@example.com");
		identity.setRoles(roles);
		// The password follows the name, for example "alice-secret", which is what the logon
		// helpers in the tests send.
		return connector.createIdentity(identity, (name + "-secret").toCharArray());
	}

	protected RemoteUser user(String name) {
		// Finds only users that a reconcile has imported; before that, or after a full reconcile
		// removes them, the result is null.
		return provider.getUserRepository().getUserByName(name, realm);
	}

	protected RemoteGroup group(String name) {
		return provider.getGroupRepository().getGroupByName(name, realm);
	}
}
