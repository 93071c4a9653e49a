// Stands in for the host server's class.
package com.dalvovel.remote;

import com.dalvovel.properties.PropertyCategory;
import com.dalvovel.realm.Realm;
import com.dalvovel.remote.repository.RemoteGroup;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteGroupRepository;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.remote.repository.RemoteUserRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractRemoteRealmProviderImpl<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes, ID>
		implements AbstractRemoteRealmProvider<RU, RG, ID> {

	final RemoteUserRepository userRepository = new RemoteUserRepository();
	final RemoteGroupRepository groupRepository = new RemoteGroupRepository(userRepository);

	/**
	 * The realm settings the concrete provider offers.
	 */
	protected final PropertyCategory realmSettings = new PropertyCategory();

	public abstract String getEmailAttribute();

	protected abstract String getGuid(RemoteGroup principal);

	@Override
	public RemoteUserRepository getUserRepository() {
		return userRepository;
	}

	@Override
	public RemoteGroupRepository getGroupRepository() {
		return groupRepository;
	}

	@Override
	public Collection<PropertyCategory> getPropertyCategories() {
		return Collections.singletonList(realmSettings);
	}

	@Override
	public String getValue(Realm realm, String resourceKey) {
		return realm.getProperties().get(resourceKey);
	}

	@Override
	public void setValue(Realm realm, String resourceKey, String value) {
		realm.getProperties().put(resourceKey, value);
	}

	public boolean getBooleanValue(Realm realm, String resourceKey) {
		return Boolean.parseBoolean(getValue(realm, resourceKey));
	}

	public Map<String, String> getProperties(Realm realm, boolean decrypt) {
		return new HashMap<>(realm.getProperties());
	}

	public boolean isReadOnly(Realm realm) {
		return getBooleanValue(realm, "realm.readOnly");
	}

	@Override
	public String getDecryptedValue(Realm realm, String resourceKey) {
		return getValue(realm, resourceKey);
	}
}
