/*
 * Realm provider for the "example" module, over an in-memory directory. After construction it
 * registers user and group property templates and the realm settings it accepts. Connectors are
 * built by passing the realm properties straight through as a MultiMap, so "directory.name"
 * selects which in-memory directory a connector opens.
 */
package com.dalvovel.identity4j.example;

import com.dalvovel.identity4j.ads.AbstractIdentity4JSSLWebAuthenticatingProviderImpl;
import com.dalvovel.properties.EntityResourcePropertyStore;
import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.identity4j.connector.Connector;
import com.identity4j.connector.memory.MemoryConnector;
import com.identity4j.util.MultiMap;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * A directory realm over the in-memory directory named by the realm's "directory.name".
 */
@Component
public class ExampleRealmProvider
		extends AbstractIdentity4JSSLWebAuthenticatingProviderImpl<RemoteUserAttributes, RemoteGroupAttributes> {

	/**
	 * Key that createRealm uses to choose this provider.
	 */
	public static final String MODULE = "example";

	@PostConstruct
	private void registerTemplates() {
		EntityResourcePropertyStore directory = new EntityResourcePropertyStore();
		// Templates with a mapsFrom read a field of the identity, so "mail" takes the email
		// address; "department" has no mapsFrom, so it reads the attribute with the same name.
		getUserRepository().registerTemplate(new PropertyTemplate("mail", directory, "mapsFrom", "email", "mapping", "email"));
		getUserRepository().registerTemplate(new PropertyTemplate("mobile", directory, "mapsFrom", "mobile", "mapping", "mobile"));
		getUserRepository().registerTemplate(new PropertyTemplate("displayName", directory, "mapping", "fullName"));
		getUserRepository().registerTemplate(new PropertyTemplate("department", directory));
		getUserRepository().registerTemplate(new PropertyTemplate("notes", null));
		getGroupRepository().registerTemplate(new PropertyTemplate("description", directory));
		for (String setting : new String[] { "directory.name", "directory.url", "realm.knownHosts" }) {
			// Registers the settings passed in by the tests and the example, including the
			// directory URL and the realm's known TLS hosts.
			realmSettings.getTemplates().add(new PropertyTemplate(setting, null));
		}
	}

	@Override
	public String getModule() {
		return MODULE;
	}

	@Override
	public String getEmailAttribute() {
		// Names the "mail" template key registered above, not the identity field it maps from.
		return "mail";
	}

	@Override
	protected Connector<?> doCreateConnectorFromProperties(Map<String, String> properties) {
		// Each call builds a new connector, and the directory it opens is chosen by the
		// properties.
		return new MemoryConnector(buildParameters(properties));
	}

	@Override
	protected MultiMap buildParameters(Map<String, String> properties) {
		return MultiMap.toMultiMap(properties);
	}
}
