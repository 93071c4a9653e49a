// Stands in for the host server's class.
package com.dalvovel.realm;

import com.dalvovel.resource.ResourceException;

public class RealmAdapter {

	public void onUpdateRealm(Realm realm) throws ResourceException {
	}

	public void onDeleteRealm(Realm realm) throws ResourceException {
	}

	public boolean hasCreatedDefaultResources(Realm realm) {
		return false;
	}
}
