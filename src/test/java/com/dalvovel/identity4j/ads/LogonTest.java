/*
 * Tests password verification for a reconciled user alice against the directory: a plain check,
 * caching enabled by realm.cachePasswordAuthentication, reconcile at login, forced password
 * changes and disabled users. Each test starts with alice reconciled and her password set to
 * "alice-secret".
 */
package com.dalvovel.identity4j.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvovel.realm.LogonException;
import com.dalvovel.realm.events.PasswordUpdateEvent;
import com.dalvovel.remote.repository.RemoteUser;
import com.identity4j.connector.Connector.PasswordResetType;
import com.identity4j.connector.principal.Identity;

import org.junit.Before;
import org.junit.Test;

public class LogonTest extends AbstractRealmTest {

	RemoteUser alice;

	@Before
	public void reconcileAlice() throws Exception {
		addUser("alice");
		job.reconcile(realm, false);
		alice = user("alice");
	}

	boolean logon(String password) throws Exception {
		return provider.verifyPassword(alice, password.toCharArray());
	}

	void setPassword(String password, boolean forceChange) {
		// Changes the password directly in the directory, so the realm is not told of the change;
		// forceChange marks the new password as one that must be changed.
		connector.setPassword("alice", null, password.toCharArray(), forceChange, PasswordResetType.ADMINISTRATIVE);
	}

	@Test
	public void verifyPasswordChecksTheDirectory() throws Exception {
		assertTrue(logon("alice-secret"));
		assertFalse(logon("wrong"));
		assertFalse(provider.requiresPasswordChange(alice));

		connector.deleteIdentity("alice");
		// Once the user has been deleted from the directory, verification throws instead of
		// returning false.
		assertThrows(LogonException.class, () -> logon("alice-secret"));
	}

	@Test
	public void aCachedPasswordAnswersUntilAPasswordUpdateEvent() throws Exception {
		provider.setValue(realm, "realm.cachePasswordAuthentication", "true");
		assertTrue(logon("alice-secret"));
		setPassword("changed", false);
		// The cache still accepts the old password after the directory change; once the new
		// password has verified, the old one is refused.
		assertTrue(logon("alice-secret"));
		assertTrue(logon("changed"));
		assertFalse(logon("alice-secret"));

		// After the event the cache no longer answers for alice, so "changed" is checked against
		// the directory, which now holds "third".
		context.publishEvent(new PasswordUpdateEvent(this, alice));
		setPassword("third", false);
		assertFalse(logon("changed"));
	}

	@Test
	public void reconcileAtLogonBringsTheDirectorysChanges() throws Exception {
		Identity identity = connector.getIdentityByName("alice");
		identity.setAttribute("department", "Research");
		connector.updateIdentity(identity);
		assertTrue(logon("alice-secret"));
		// Without reconcile at login a logon does not copy the directory change, so the department
		// that was missing at the first reconcile is still null.
		assertEquals(null, alice.getProperties().get("department"));

		provider.setValue(realm, "realm.reconcileUserAtLogin", "true");
		assertTrue(logon("alice-secret"));
		// The same alice object now shows the directory's value, because the logon reconciled her.
		assertEquals("Research", alice.getProperties().get("department"));
	}

	@Test
	public void aPasswordThatMustChangeIsVerified() throws Exception {
		setPassword("temporary", true);
		assertTrue(logon("temporary"));
		assertTrue(provider.requiresPasswordChange(alice));
	}

	@Test
	public void aUserDisabledInTheDirectoryIsDisabled() throws Exception {
		assertFalse(provider.isDisabled(alice));
		connector.disableIdentity(connector.getIdentityByName("alice"));
		// A reconcile is needed before isDisabled reflects the change in the directory.
		job.reconcile(realm, false);
		assertTrue(provider.isDisabled(alice));
	}
}
