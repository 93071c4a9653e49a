// Stands in for the host server's class.
package com.dalvovel.remote.repository;

import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.realm.Realm;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.TransactionOperation;

import java.util.Collection;
import java.util.Map;

public class RemoteGroupRepository extends RemotePrincipalRepository<RemoteGroup> {

	final RemoteUserRepository userRepository;

	public RemoteGroupRepository(RemoteUserRepository userRepository) {
		this.userRepository = userRepository;
		userRepository.groupRepository = this;
	}

	public RemoteGroup getGroupByName(String name, Realm realm) {
		return getByName(name, realm);
	}

	public RemoteGroup getGroupById(Long id, Realm realm) {
		return getById(id, realm);
	}

	public Collection<PropertyTemplate> getPropertyTemplates(RemoteGroup group) {
		return templates.values();
	}

	/**
	 * Saves the group and makes its members' group lists agree with its own member list.
	 */
	@SafeVarargs
	public final void saveGroup(RemoteGroup group, Map<String, String> properties,
			TransactionOperation<RemoteGroup>... ops) throws ResourceException {
		save(group, properties, ops);
		for (RemoteUser user : userRepository.allPrincipals(group.getRealm())) {
			if (group.getUsers().contains(user)) {
				user.getGroups().add(group);
			} else {
				user.getGroups().remove(group);
			}
		}
	}

	public void deleteGroup(RemoteGroup group, boolean deleteLocally) {
		principals.remove(group);
		for (RemoteUser user : userRepository.allPrincipals(group.getRealm())) {
			user.getGroups().remove(group);
		}
		for (RemoteGroup parent : allPrincipals(group.getRealm())) {
			parent.getGroups().remove(group);
		}
	}
}
