/*
 * Tests realm creation and connection checks. A second directory realm is refused under a default
 * LicenseStatus. testConnection reports an empty directory, and verifyConnection fails once the
 * realm names a directory that does not exist.
 */
package com.dalvovel.identity4j.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalvovel.identity4j.example.ExampleRealmProvider;
import com.dalvovel.licensing.LicenseStatus;
import com.dalvovel.resource.ResourceException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class RealmConnectionTest extends AbstractRealmTest {

	@Test
	public void aSecondDirectoryRealmIsRefusedWithoutALicence() throws Exception {
		ResourceException e = assertThrows(ResourceException.class, () -> realmService.createRealm("Another",
				ExampleRealmProvider.MODULE, Map.of("directory.name", directoryName)));
		assertEquals("error.adNotMultiple", e.getResourceKey());
		// The refused realm is not added, so the count stays at 2.
		assertEquals(2, realmService.getRealmCount());

		IOException invalid = assertThrows(IOException.class, () -> provider.validateConfiguration(new LicenseStatus()));
		assertEquals("Your licence allows only one directory realm; delete the others.", invalid.getMessage());
		realmService.deleteRealm(realm);
		// After the test's realm is deleted, the same license check passes.
		provider.validateConfiguration(new LicenseStatus());
	}

	@Test
	public void testConnectionReadsTheDirectory() throws Exception {
		// A directory with no users fails with error.noObjects; after alice is added, the same
		// call passes.
		ResourceException empty = assertThrows(ResourceException.class,
				() -> provider.testConnection(Map.of("directory.name", directoryName), null));
		assertEquals("error.noObjects", empty.getResourceKey());

		addUser("alice");
		provider.testConnection(Map.of("directory.name", directoryName), null);
		provider.testConnection(Collections.emptyMap(), realm, null);
	}

	@Test
	public void verifyConnectionFailsWhenTheDirectoryCannotBeOpened() throws Exception {
		provider.verifyConnection(realm);
		// Pointing the realm at a directory that does not exist makes verifyConnection fail with
		// the directory's own message inside the error.
		realmService.updateRealm(realm, Map.of("directory.name", "missing"));
		ResourceException e = assertThrows(ResourceException.class, () -> provider.verifyConnection(realm));
		assertEquals("error.cannotConnect", e.getResourceKey());
		assertEquals("Could not connect to the directory: There is no directory named missing", e.getMessage());
	}
}
