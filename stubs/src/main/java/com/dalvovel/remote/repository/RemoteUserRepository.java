// Stands in for the host server's class.
package com.dalvovel.remote.repository;

import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.realm.Principal;
import com.dalvovel.realm.PrincipalType;
import com.dalvovel.realm.Realm;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.TransactionOperation;

import java.util.Map;

public class RemoteUserRepository extends RemotePrincipalRepository<RemoteUser> {

	RemoteGroupRepository groupRepository;

	public RemoteUser getUserByName(String name, Realm realm) {
		return getByName(name, realm);
	}

	public Principal getUserByIdAndType(Long id, Realm realm, PrincipalType type) {
		return getById(id, realm);
	}

	public PropertyTemplate getPropertyTemplate(Principal principal, String resourceKey) {
		return templates.get(resourceKey);
	}

	/**
	 * Saves the user and makes its groups' member lists agree with its own group list.
	 */
	@SafeVarargs
	public final void saveUser(RemoteUser user, Map<String, String> properties, TransactionOperation<RemoteUser>... ops)
			throws ResourceException {
		save(user, properties, ops);
		for (RemoteGroup group : groupRepository.allPrincipals(user.getRealm())) {
			if (user.getGroups().contains(group)) {
				group.getUsers().add(user);
			} else {
				group.getUsers().remove(user);
			}
		}
	}

	public void evict(RemoteUser user) {
	}

	public void deleteUser(RemoteUser user, boolean deleteLocally) {
		principals.remove(user);
		for (RemoteGroup group : groupRepository.allPrincipals(user.getRealm())) {
			group.getUsers().remove(user);
		}
	}
}
