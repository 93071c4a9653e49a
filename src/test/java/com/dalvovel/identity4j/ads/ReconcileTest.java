/*
 * Tests the reconcile job. It covers the first import of users, groups, properties and
 * memberships, incremental reads driven by tags stored as realm.groups.tag and realm.users.tag,
 * full reads that remove what has gone, directories without roles, and importing the directory's
 * password characteristics as the realm's default policy. It also covers the policy hash and how
 * Identity4jUser and its groups map templates onto properties. The helpers change attributes
 * through the connector and read the directory's current tag for comparison.
 */
package com.dalvovel.identity4j.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvovel.password.policy.PasswordPolicyResource;
import com.dalvovel.password.policy.PasswordPolicyResourceService;
import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.remote.repository.RemoteUser;
import com.identity4j.connector.ConnectorCapability;
import com.identity4j.connector.OperationContext;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.IdentityImpl;
import com.identity4j.connector.principal.Role;
import com.identity4j.connector.principal.RoleImpl;
import com.identity4j.util.passwords.DefaultPasswordCharacteristics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;

public class ReconcileTest extends AbstractRealmTest {

	@Test
	public void aFirstReconcileImportsTheDirectory() throws Exception {
		RoleImpl staff = new RoleImpl(null, "staff");
		staff.setAttribute("description", "Staff");
		// Roles are created first because the users added next refer to them.
		Role s = connector.createRole(staff), admins = addRole("admins");
		Identity alice = addUser("alice", s);
		addUser("bob", s, admins);
		set("alice", "department", "Sales");
		set("alice", "mobile", "+1");
		job.reconcile(realm, false);

		RemoteUser a = user("alice");
		assertEquals(alice.getGuid(), a.getRemoteId());
		assertEquals("alice@example.com", a.getEmail());
		assertEquals("+1", a.getMobile());
		// Holds only keys that have a value; "notes" reads an attribute alice does not have, so it
		// is left out.
		assertEquals(Map.of("mail", "alice@example.com", "mobile", "+1", "displayName", "Full alice", "department", "Sales"),
				a.getProperties());
		assertEquals(Set.of(group("staff")), a.getGroups());
		assertEquals(Set.of(a, user("bob")), group("staff").getUsers());
		assertEquals(s.getGuid(), group("staff").getRemoteId());
		assertEquals("Staff", group("staff").getProperties().get("description"));
		// After a first read both stored tags equal the directory's current tag.
		assertTags(tag(), tag());
	}

	@Test
	public void laterReadsTakeWhatChangedAfterTheTagAndAFullReadRemovesWhatIsGone() throws Exception {
		Role staff = addRole("staff"), admins = addRole("admins");
		addRole("old");
		addUser("alice", staff);
		addUser("bob", staff);
		addUser("dave");
		job.reconcile(realm, false);

		addUser("carol", admins);
		set("alice", "department", "Ops");
		Identity bob = connector.getIdentityByName("bob");
		bob.setRoles(new Role[] { admins });
		connector.updateIdentity(bob);
		connector.deleteIdentity("dave");
		connector.deleteRole("old");
		job.reconcile(realm, false);
		assertEquals(Set.of(group("admins")), user("carol").getGroups());
		assertEquals("Ops", user("alice").getProperties().get("department"));
		assertEquals(Set.of(user("alice")), group("staff").getUsers());
		assertEquals(Set.of(user("bob"), user("carol")), group("admins").getUsers());
		// An incremental read adds and updates but does not remove users or groups deleted from
		// the directory.
		assertNotNull(user("dave"));
		assertNotNull(group("old"));
		// After this incremental read both stored tags move to the new directory tag.
		String changed = tag();
		assertTags(changed, changed);

		// A change made only in the realm survives an incremental read, because nothing in the
		// directory changed after the stored tag.
		user("alice").setEmail("stale");
		job.reconcile(realm, false);
		assertEquals("stale", user("alice").getEmail());
		assertTags(changed, changed);

		// true requests a full read, which restores the email and removes dave and old; the tags
		// stay the same because the directory did not change.
		job.reconcile(realm, true);
		assertEquals("alice@example.com", user("alice").getEmail());
		assertNull(user("dave"));
		assertNull(group("old"));
		assertTags(changed, changed);
	}

	@Test
	public void aDirectoryWithoutRolesReadsAnEmptyCompleteGroupList() throws Exception {
		addUser("alice", addRole("staff"));
		job.reconcile(realm, false);
		// Without the roles capability, the next read treats the group list as empty and complete,
		// removing staff and alice's membership in it.
		directory.capabilities.remove(ConnectorCapability.roles);
		job.reconcile(realm, false);
		assertTrue(provider.getGroupRepository().allPrincipals(realm).isEmpty());
		assertTrue(user("alice").getGroups().isEmpty());
	}

	@Test
	public void theDirectoryPasswordPolicyBecomesTheRealmDefault() throws Exception {
		DefaultPasswordCharacteristics characteristics = new DefaultPasswordCharacteristics();
		characteristics.setMinimumSize(8);
		// The reconcile turns these characteristics into the realm's default policy: a system
		// policy with priority Integer.MAX_VALUE, minimum length 8, and a hash taken from
		// generatePSOHash.
		directory.passwordCharacteristics = characteristics;
		addUser("alice");
		job.reconcile(realm, false);
		PasswordPolicyResource policy = provider.getDefaultPasswordPolicy(realm);
		assertTrue(policy.isSystem());
		assertEquals(Integer.MAX_VALUE, (int) policy.getPriority());
		assertEquals(8, (int) policy.getMinimumLength());
		assertEquals(job.generatePSOHash(policy), (int) policy.getHashValue());
		assertSame(policy, provider.resolvePrincipalPasswordPolicy(user("alice")));

		characteristics.setMinimumSize(12);
		job.reconcile(realm, false);
		// A later reconcile updates the same policy object in place, still found under the name
		// "Default Policy".
		assertSame(policy, context.getBean(PasswordPolicyResourceService.class)
				.getResourceByName("Default Policy", realm));
		assertEquals(12, (int) policy.getMinimumLength());
		assertEquals(job.generatePSOHash(policy), (int) policy.getHashValue());

		// With no characteristics, the reconcile still imports users and leaves the existing
		// policy as the default.
		directory.passwordCharacteristics = null;
		addUser("bob");
		job.reconcile(realm, false);
		assertNotNull(user("bob"));
		assertSame(policy, provider.getDefaultPasswordPolicy(realm));
	}

	@Test
	public void thePolicyHashTakesUnsetFieldsAsDefaultsAndCountsEachField() {
		PasswordPolicyResource policy = new PasswordPolicyResource();
		int hash = job.generatePSOHash(policy);
		policy.setContainDictionaryWord(true);
		policy.setContainUsername(false);
		// Setting these fields to true, false and 0 leaves the hash unchanged, so unset fields are
		// hashed as those values.
		policy.setMinimumLength(0);
		assertEquals(hash, job.generatePSOHash(policy));
		for (Consumer<PasswordPolicyResource> change : List.<Consumer<PasswordPolicyResource>>of(
				p -> p.setContainDictionaryWord(false), p -> p.setContainUsername(true), p -> p.setMaximumAge(1),
				p -> p.setMinimumAge(1), p -> p.setMaximumLength(1), p -> p.setMinimumLength(1),
				p -> p.setMinimumCriteriaMatches(1), p -> p.setMinimumDigits(1), p -> p.setMinimumLower(1),
				p -> p.setMinimumSymbol(1), p -> p.setMinimumUpper(1), p -> p.setPasswordHistory(1),
				p -> p.setPriority(1), p -> p.setValidSymbols("!"))) {
			change.accept(policy);
			// The first argument is evaluated before the assignment, so each step compares the
			// previous hash with the new one and then keeps the new one for the next change.
			assertNotEquals(hash, hash = job.generatePSOHash(policy));
		}
	}

	@Test
	public void theAdaptersMapTemplatesOntoProperties() {
		RoleImpl role = new RoleImpl("r1", "staff");
		// The "name" key maps from principalName, so this attribute is ignored and the result is
		// "staff".
		role.setAttribute("name", "other");
		role.setAttribute("codes", "x", "y");
		role.setAttribute("mail", "staff@example.com");
		IdentityImpl identity = new IdentityImpl("u1", "alice");
		identity.setFullName("Alice A");
		identity.setOtherName("ali");
		identity.setAttribute("codes", "x", "y");
		// An attribute set with no values gives an empty array and no property, just as "absent",
		// which is never set, gives none.
		identity.setAttribute("none");
		identity.setRoles(new Role[] { role });
		Identity4jUser user = new Identity4jUser(identity,
				templates("name", "principalName", "id", "guid", "full", "fullName", "other", "otherName",
						"codes", null, "none", null, "absent", null),
				templates("name", "principalName", "id", "guid", "codes", null, "mail", "email", "absent", null));
		// "codes" holds two values, which are joined by implodeValues into "x]|[y".
		assertEquals(Map.of("name", "alice", "id", "u1", "full", "Alice A", "other", "ali", "codes", "x]|[y"),
				user.getProperties());
		// On the group side "mail" comes out as the role's "mail" attribute value, even though its
		// mapsFrom is "email".
		assertEquals(Map.of("name", "staff", "id", "r1", "codes", "x]|[y", "mail", "staff@example.com"),
				user.getGroups().get(0).getProperties());
	}

	static Map<String, PropertyTemplate> templates(String... keyAndMapsFrom) {
		Map<String, PropertyTemplate> templates = new LinkedHashMap<>();
		// Reads the arguments as key and mapsFrom pairs; an odd count throws
		// ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the given order.
		for (int i = 0; i < keyAndMapsFrom.length; i += 2) {
			String key = keyAndMapsFrom[i], from = keyAndMapsFrom[i + 1];
			// A null mapsFrom builds a template without one, so the adapter reads the attribute
			// named by the key.
			templates.put(key, from == null ? new PropertyTemplate(key, null) : new PropertyTemplate(key, null, "mapsFrom", from));
		}
		return templates;
	}

	void set(String name, String attribute, String value) {
		Identity identity = connector.getIdentityByName(name);
		identity.setAttribute(attribute, value);
		connector.updateIdentity(identity);
	}

	String tag() {
		// The tag of a full identity listing, which should match what the realm stores after
		// reconciling.
		return connector.allIdentities(OperationContext.createDefault()).tag();
	}

	void assertTags(String groups, String users) {
		assertEquals(groups, provider.getValue(realm, "realm.groups.tag"));
		assertEquals(users, provider.getValue(realm, "realm.users.tag"));
	}
}
