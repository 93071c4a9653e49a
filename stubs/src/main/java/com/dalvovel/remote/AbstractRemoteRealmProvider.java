// Stands in for the host server's class.
package com.dalvovel.remote;

import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmProvider;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteGroupRepository;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.remote.repository.RemoteUserRepository;

public interface AbstractRemoteRealmProvider<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes, ID>
		extends RealmProvider {

	String getValue(Realm realm, String resourceKey);

	void setValue(Realm realm, String resourceKey, String value);

	RemoteUserRepository getUserRepository();

	RemoteGroupRepository getGroupRepository();
}
