/*
 * Tests the realm provider's user and group operations by checking each result on two sides: the
 * connector's directory, through identities and roles looked up by name, and the local RemoteUser
 * and RemoteGroup objects with the inherited user and group lookups. The helpers create users
 * whose first password is "pw1" and groups with initial members, and they compare a fixed tuple of
 * identity fields. The tests cover creating and updating, a read-only realm, deleting with and
 * without keeping the directory entry, password changes with the password cache, account state,
 * refused capabilities and deleting a realm.
 */
package com.dalvovel.identity4j.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvovel.realm.PrincipalType;
import com.dalvovel.remote.repository.RemoteGroup;
import com.dalvovel.remote.repository.RemoteUser;
import com.dalvovel.resource.ResourceException;
import com.identity4j.connector.Connector;
import com.identity4j.connector.ConnectorCapability;
import com.identity4j.connector.Media;
import com.identity4j.connector.exception.PrincipalNotFoundException;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.Principal;
import com.identity4j.connector.principal.Role;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class UserGroupManagementTest extends AbstractRealmTest {

	/**
	 * The password supplier ignores its argument, so every user made here starts with the password
	 * "pw1", which logon(user, 1) checks.
	 */
	RemoteUser create(String name, Map<String, String> properties, RemoteGroup... groups) throws Exception {
		return (RemoteUser) provider.createUser(realm, name, properties, List.of(groups), p -> pw(1), false,
				PrincipalType.USER);
	}

	RemoteUser create(String name) throws Exception {
		return create(name, Map.of());
	}

	/**
	 * Only users can be passed in; the group is created with no properties and no child groups.
	 */
	RemoteGroup newGroup(String name, RemoteUser... users) throws Exception {
		return (RemoteGroup) provider.createGroup(realm, name, Map.of(), List.of(users), List.of());
	}

	/**
	 * Password number n is "pw" + n, so pw(3) gives "pw3"; setPassword is given the literal
	 * strings "pw2" and "pw3", which match pw(2) and pw(3).
	 */
	char[] pw(int n) {
		return ("pw" + n).toCharArray();
	}

	boolean logon(RemoteUser user, int n) throws Exception {
		return provider.verifyPassword(user, pw(n));
	}

	/**
	 * The tests expect this to throw PrincipalNotFoundException once the identity is gone from the
	 * directory, and role() to do the same for a deleted role.
	 */
	Identity id(String name) {
		return connector.getIdentityByName(name);
	}

	Role role(String name) {
		return connector.getRoleByName(name);
	}

	/**
	 * Collects role names into a set so that order is ignored; it is used both for an identity's
	 * groups and for a child group's parent roles.
	 */
	Set<String> roles(Principal principal) {
		return Arrays.stream(principal.getRoles()).map(Principal::getPrincipalName).collect(Collectors.toSet());
	}

	/**
	 * Builds the cache key from the realm id, an underscore and the user name; a realm with id 5
	 * and user "ann" gives "5_ann".
	 */
	boolean cached(RemoteUser user) {
		return AbstractIdentity4jRealmProviderImpl.cachedPasswords.containsKey(realm.getId() + "_" + user.getName());
	}

	/**
	 * The expected values are, in order, email, mobile, full name, the department attribute and
	 * the notes attribute; an unset field is passed as null.
	 */
	void fields(String name, String... expected) {
		Identity i = id(name);
		assertEquals(Arrays.asList(expected), Arrays.asList(i.getAddress(Media.email), i.getAddress(Media.mobile),
				i.getFullName(), i.getAttribute("department"), i.getAttribute("notes")));
	}

	/**
	 * Passes only when run throws a ResourceException whose resource key equals key.
	 */
	void refused(String key, ThrowingRunnable run) {
		assertEquals(key, assertThrows(ResourceException.class, run).getResourceKey());
	}

	@Test
	public void createUser() throws Exception {
		RemoteGroup staff = newGroup("staff"), sales = newGroup("sales");
		// The "mail", "mobile" and "displayName" properties are expected to show up as the
		// identity's email address, mobile address and full name, and "department" as a plain
		// attribute.
		RemoteUser ann = create("ann", Map.of("mail", "ann@x.com", "mobile", "+44 1", "displayName", "Ann Lee",
				"department", "Sales"), staff, sales);
		fields("ann", "ann@x.com", "+44 1", "Ann Lee", "Sales", null);
		assertEquals(Set.of("staff", "sales"), roles(id("ann")));
		// assertSame checks that the provider's lookup returns the very object that create
		// returned.
		assertSame(ann, user("ann"));
		assertEquals(id("ann").getGuid(), ann.getRemoteId());
		assertEquals(Set.of(staff, sales), ann.getGroups());
		assertEquals("Sales", ann.getProperties().get("department"));
		assertTrue(logon(ann, 1));
	}

	@Test
	public void updateUser() throws Exception {
		RemoteGroup staff = newGroup("staff"), sales = newGroup("sales");
		RemoteUser ann = create("ann", Map.of(), staff);
		provider.updateUser(realm, ann, "ann", Map.of("department", "Support", "mail", "cj@x.com", "displayName", "CJ",
				"notes", "VIP"), List.of(sales));
		// "notes" is expected on the local properties (checked below), but the identity's notes
		// attribute stays null.
		fields("ann", "cj@x.com", null, "CJ", "Support", null);
		// The group list replaces the memberships, so "staff" is gone and only "sales" remains.
		assertEquals(Set.of("sales"), roles(id("ann")));
		assertEquals(Set.of(sales), ann.getGroups());
		assertEquals("VIP", ann.getProperties().get("notes"));

		// A null group list leaves the memberships as they were.
		provider.updateUser(realm, ann, "ann", Map.of("department", "Sales"), null);
		assertEquals(Set.of("sales"), roles(id("ann")));
	}

	@Test
	public void readOnlyRealm() throws Exception {
		RemoteGroup staff = newGroup("staff"), sales = newGroup("sales");
		RemoteUser ann = create("ann", Map.of("department", "Sales"), staff);
		// After realm.readOnly is set, neither update reaches the directory or the local groups:
		// the fields still hold the values from before the switch.
		realmService.updateRealm(realm, Map.of("realm.readOnly", "true"));
		provider.updateUser(realm, ann, "ann", Map.of("department", "Support"), List.of(sales));
		provider.updateUserProperties(ann, Map.of("mail", "cj@x.com"));
		fields("ann", null, null, null, "Sales", null);
		assertEquals(Set.of("staff"), roles(id("ann")));
		assertEquals(Set.of(staff), ann.getGroups());
	}

	@Test
	public void updateUserProperties() throws Exception {
		RemoteUser ann = create("ann");
		// A separate RemoteUser with the same id is passed in; its email and mobile setters
		// provide the values written to the identity.
		RemoteUser edited = new RemoteUser();
		edited.setId(ann.getId());
		edited.setRealm(realm);
		edited.setPrincipalName("ann");
		edited.setEmail("cj@x.com");
		edited.setMobile("+44 2");
		provider.updateUserProperties(edited, Map.of("notes", "VIP"));
		fields("ann", "cj@x.com", "+44 2", null, null, null);
		// The notes property lands on the stored ann object even though the edited copy was passed
		// in.
		assertEquals("VIP", ann.getProperties().get("notes"));

		// A "mail" entry in the property map sets the email, and the mobile number written earlier
		// is kept.
		provider.updateUserProperties(ann, Map.of("mail", "c@x.org"));
		fields("ann", "c@x.org", "+44 2", null, null, null);
	}

	@Test
	public void deleteUser() throws Exception {
		// Caching is turned on first so that successful logons leave an entry that the deletes
		// must remove.
		realmService.updateRealm(realm, Map.of("realm.cachePasswordAuthentication", "true"));
		RemoteUser ann = create("ann"), bob = create("bob"), cat = create("cat");
		assertTrue(logon(ann, 1) && logon(bob, 1) && cached(ann));
		// With true, the local user and the cache entry are removed but the directory identity is
		// kept; with false, the identity is deleted as well.
		provider.deleteUser(ann, true);
		assertNull(user("ann"));
		assertNotNull(id("ann"));
		assertFalse(cached(ann));
		provider.deleteUser(bob, false);
		assertNull(user("bob"));
		assertThrows(PrincipalNotFoundException.class, () -> id("bob"));
		assertFalse(cached(bob));
		// Once the identity has been removed directly from the directory, a full delete fails with
		// PrincipalNotFoundException and the local user stays in place.
		connector.deleteIdentity("cat");
		assertThrows(PrincipalNotFoundException.class, () -> provider.deleteUser(cat, false));
		assertSame(cat, user("cat"));
	}

	@Test
	public void setAndChangePassword() throws Exception {
		realmService.updateRealm(realm, Map.of("realm.cachePasswordAuthentication", "true"));
		RemoteUser ann = create("ann");
		assertTrue(logon(ann, 1));
		// The third argument sets whether a password change is required: false here and true for
		// "pw3".
		provider.setPassword(ann, "pw2", false, true);
		assertFalse(logon(ann, 1));
		assertTrue(logon(ann, 2));
		assertFalse(provider.requiresPasswordChange(ann));
		provider.setPassword(ann, "pw3", true, true);
		assertTrue(logon(ann, 3));
		assertTrue(provider.requiresPasswordChange(ann));

		// A wrong current password is refused with the "error.setPassword" key.
		refused("error.setPassword", () -> provider.changePassword(ann, pw(0), pw(4)));
		provider.changePassword(ann, pw(3), pw(4));
		assertTrue(logon(ann, 4) && cached(ann));
		provider.changePassword(ann, pw(4), pw(5));
		// After the next change, "pw4" fails even though it was cached, so the cache does not keep
		// the old password working.
		assertFalse(logon(ann, 4));
		assertFalse(provider.canChangePassword(ann));
	}

	@Test
	public void disableEnableAndUnlockAccount() throws Exception {
		RemoteUser ann = create("ann");
		provider.disableAccount(ann);
		assertTrue(id("ann").isDisabled() && provider.isDisabled(user("ann")));
		provider.enableAccount(ann);
		assertFalse(id("ann").isDisabled() || provider.isDisabled(user("ann")));
		// The identity is locked directly through the connector so that unlockAccount has
		// something to undo.
		connector.lockIdentity(id("ann"));
		provider.unlockAccount(ann);
		assertFalse(id("ann").isLocked());
	}

	@Test
	public void missingCapabilityIsRefused() throws Exception {
		RemoteUser ann = create("ann");
		// The account is locked before the capabilities are removed, so the final assertion can
		// show that the refused unlock changed nothing.
		connector.lockIdentity(id("ann"));
		// Removing a capability from the directory's set makes the matching provider calls fail
		// with "error.operationNotSupported" and leaves the account state unchanged.
		directory.capabilities.remove(ConnectorCapability.accountDisable);
		refused("error.operationNotSupported", () -> provider.disableAccount(ann));
		refused("error.operationNotSupported", () -> provider.enableAccount(ann));
		assertFalse(id("ann").isDisabled());
		directory.capabilities.remove(ConnectorCapability.accountLocking);
		refused("error.operationNotSupported", () -> provider.unlockAccount(ann));
		assertTrue(id("ann").isLocked());
	}

	@Test
	public void createGroup() throws Exception {
		RemoteUser ann = create("ann");
		RemoteGroup child = newGroup("child");
		RemoteGroup staff = (RemoteGroup) provider.createGroup(realm, "staff", Map.of("description", "Staff"),
				List.of(ann), List.of(child));
		assertEquals("Staff", role("staff").getAttribute("description"));
		assertEquals(role("staff").getGuid(), staff.getRemoteId());
		assertEquals(Set.of("staff"), roles(id("ann")));
		// A child group is expected to carry its parent as one of its roles.
		assertEquals(Set.of("staff"), roles(role("child")));
		assertSame(staff, group("staff"));
		assertEquals(Set.of(ann), staff.getUsers());
		assertEquals(Set.of(child), staff.getGroups());

		// The overload without member lists is expected to set the remote id from the role's guid
		// as well.
		provider.createGroup(realm, "empty", Map.of());
		assertEquals(group("empty").getRemoteId(), role("empty").getGuid());
	}

	@Test
	public void updateGroup() throws Exception {
		RemoteUser ann = create("ann"), bob = create("bob"), cat = create("cat");
		RemoteGroup staff = newGroup("staff", ann, bob);
		// The user list replaces the members: ann loses "staff" and cat gains it.
		provider.updateGroup(realm, staff, "staff", Map.of("description", "All"), List.of(bob, cat), List.of());
		assertEquals("All", role("staff").getAttribute("description"));
		assertEquals(Set.of(), roles(id("ann")));
		assertEquals(Set.of("staff"), roles(id("cat")));
		assertEquals(Set.of(bob, cat), staff.getUsers());

		// bob is deleted from the directory before the update, which still succeeds and leaves cat
		// as the only member.
		connector.deleteIdentity("bob");
		provider.updateGroup(realm, staff, "staff", Map.of(), List.of(cat), List.of());
		assertEquals(Set.of(cat), staff.getUsers());

		RemoteGroup child = newGroup("child");
		// A null user list leaves the members unchanged while the child group is added.
		provider.updateGroup(realm, staff, "staff", Map.of(), null, List.of(child));
		assertEquals(Set.of("staff"), roles(role("child")));
		assertEquals(Set.of(cat), staff.getUsers());
		// An empty child group list removes the child, so it loses "staff" as a role.
		provider.updateGroup(realm, staff, "staff", Map.of(), List.of(cat), List.of());
		assertEquals(Set.of(), roles(role("child")));
		assertEquals(Set.of(), staff.getGroups());
	}

	@Test
	public void deleteGroup() throws Exception {
		RemoteGroup staff = newGroup("staff"), sales = newGroup("sales");
		create("ann", Map.of(), staff, sales);
		// With true the directory role survives, so ann still holds "staff"; with false the role
		// is deleted and ann loses "sales".
		provider.deleteGroup(staff, true);
		assertNull(group("staff"));
		assertNotNull(role("staff"));
		provider.deleteGroup(sales, false);
		assertNull(group("sales"));
		assertThrows(PrincipalNotFoundException.class, () -> role("sales"));
		assertEquals(Set.of("staff"), roles(id("ann")));
	}

	@Test
	public void deleteRealmClearsIt() throws Exception {
		create("ann", Map.of(), newGroup("staff"));
		// A connector is checked out and back in so that the realm's pool holds one, which
		// deleting the realm must close.
		Connector<?> pooled = provider.checkoutConnector(realm);
		provider.checkinConnector(pooled);
		realmService.deleteRealm(realm);
		assertTrue(provider.getUserRepository().allPrincipals(realm).isEmpty());
		assertTrue(provider.getGroupRepository().allPrincipals(realm).isEmpty());
		assertFalse(pooled.isOpen());
	}
}
