// Stands in for the host server's class.
package com.dalvovel.realm;

import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.properties.PropertyCategory;
import com.dalvovel.resource.ResourceException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class RealmService {

	@Autowired
	ApplicationContext context;

	final List<Realm> realms = new CopyOnWriteArrayList<>();
	final List<RealmAdapter> listeners = new CopyOnWriteArrayList<>();
	long nextId = 1;

	public RealmService() {
		realms.add(new Realm(nextId++, "System", "local", new HashMap<>()));
	}

	public Realm getDefaultRealm() {
		return realms.get(0);
	}

	public List<Realm> allRealms(boolean ignoreMissingProvider) {
		return new ArrayList<>(realms);
	}

	public long getRealmCount() {
		return realms.size();
	}

	public synchronized Realm createRealm(String name, String module, Map<String, String> properties)
			throws ResourceException {
		Realm realm = new Realm(null, name, module, new HashMap<>(properties));
		getProviderForRealm(realm).assertCreateRealm(properties);
		realm.id = nextId++;
		realms.add(realm);
		return realm;
	}

	public void updateRealm(Realm realm, Map<String, String> properties) throws ResourceException {
		realm.getProperties().putAll(properties);
		realm.setModifiedDate(new Date(Math.max(System.currentTimeMillis(), realm.getModifiedDate().getTime() + 1)));
		for (RealmAdapter listener : listeners) {
			listener.onUpdateRealm(realm);
		}
	}

	public void deleteRealm(Realm realm) throws ResourceException {
		for (RealmAdapter listener : listeners) {
			listener.onDeleteRealm(realm);
		}
		getProviderForRealm(realm).deleteRealm(realm);
		realms.remove(realm);
	}

	public void registerRealmListener(RealmAdapter listener) {
		listeners.add(listener);
	}

	public RealmProvider getProviderForRealm(Realm realm) {
		for (RealmProvider provider : context.getBeansOfType(RealmProvider.class).values()) {
			if (provider.getModule().equals(realm.getModule())) {
				return provider;
			}
		}
		return null;
	}

	public Collection<PropertyCategory> getRealmPropertyTemplates(Realm realm) throws AccessDeniedException {
		return getProviderForRealm(realm).getPropertyCategories();
	}

	public String getRealmProperty(Realm realm, String resourceKey) {
		return realm.getProperties().get(resourceKey);
	}

	public Closeable tryWithSystemContext() {
		return () -> {
		};
	}

	public boolean isRealmStrictedToHost(Realm realm) {
		return StringUtils.isNotBlank(realm.getProperties().get("realm.host"));
	}
}
