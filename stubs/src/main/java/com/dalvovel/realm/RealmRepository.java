// Stands in for the host server's class.
package com.dalvovel.realm;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RealmRepository {

	@Autowired
	RealmService realmService;

	public List<Realm> allRealms() {
		return realmService.allRealms(true);
	}
}
