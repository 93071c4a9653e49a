// Stands in for the host server's class.
package com.dalvovel.remote.repository;

import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.realm.Principal;
import com.dalvovel.realm.Realm;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.TransactionOperation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * In-memory store of one kind of principal, keeping one instance per principal, and the property
 * templates the provider registers for it.
 */
public abstract class RemotePrincipalRepository<T extends Principal> {

	static final AtomicLong ids = new AtomicLong();

	final List<T> principals = new CopyOnWriteArrayList<>();
	final Map<String, PropertyTemplate> templates = new LinkedHashMap<>();

	public void registerTemplate(PropertyTemplate template) {
		templates.put(template.getResourceKey(), template);
	}

	public Map<String, PropertyTemplate> getRepositoryTemplates() {
		return templates;
	}

	public List<T> allPrincipals(Realm realm) {
		return principals.stream().filter(p -> p.getRealm() == realm).collect(Collectors.toList());
	}

	T getByName(String name, Realm realm) {
		return allPrincipals(realm).stream().filter(p -> p.getPrincipalName().equals(name)).findFirst().orElse(null);
	}

	T getById(Long id, Realm realm) {
		return allPrincipals(realm).stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);
	}

	@SafeVarargs
	final void save(T principal, Map<String, String> properties, TransactionOperation<T>... ops)
			throws ResourceException {
		for (TransactionOperation<T> op : ops) {
			op.beforeOperation(principal, properties);
		}
		principal.getProperties().putAll(properties);
		if (principal.getId() == null) {
			principal.setId(ids.incrementAndGet());
			principals.add(principal);
		}
	}

	public void deleteRealm(Realm realm) {
		principals.removeIf(p -> p.getRealm() == realm);
	}
}
