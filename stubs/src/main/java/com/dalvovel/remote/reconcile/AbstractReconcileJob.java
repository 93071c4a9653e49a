// Stands in for the host server's class.
package com.dalvovel.remote.reconcile;

import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.PrincipalType;
import com.dalvovel.realm.Realm;
import com.dalvovel.remote.AbstractRemoteRealmProvider;
import com.dalvovel.remote.repository.RemoteGroup;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteGroupRepository;
import com.dalvovel.remote.repository.RemoteUser;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.remote.repository.RemoteUserRepository;
import com.dalvovel.resource.ResourceException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The host's scheduled job that reads a realm's directory into its local users and groups.
 */
public abstract class AbstractReconcileJob<ID, U, G, RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes, C> {

	public enum PrincipalResultsType {
		ALL_RESULTS, PARTIAL_RESULTS, NO_RESULTS
	}

	public static class PrincipalResults<T> {

		final PrincipalResultsType type;
		final Iterator<T> iterator;

		public PrincipalResults(PrincipalResultsType type, Iterator<T> iterator) {
			this.type = type;
			this.iterator = iterator;
		}

		public PrincipalResultsType getType() {
			return type;
		}
	}

	private Realm realm;

	public void reconcile(Realm realm, boolean clearTags) throws IOException, ResourceException, AccessDeniedException {
		this.realm = realm;
		C opContext = createOpContext();
		try {
			connect(realm);
			reconcileStarted(realm);
			reconcileGroups(realm, true, clearTags, opContext);
			reconcileUsersRebuildCache(realm, opContext);
			reconcileUsersFromCache(realm, clearTags, opContext);
			reconcileCompleted(realm);
		} finally {
			disconnect(realm);
		}
	}

	protected Realm getRealm() {
		return realm;
	}

	protected Realm getCurrentRealm() {
		return realm;
	}

	protected abstract AbstractRemoteRealmProvider<RU, RG, ID> getRealmProvider();

	protected abstract C createOpContext();

	protected abstract void connect(Realm realm) throws ResourceException;

	protected abstract void disconnect(Realm realm);

	protected abstract String getGroupMembershipAttributeName();

	protected abstract PrincipalResults<G> getGroups(boolean force, C opContext) throws IOException;

	protected abstract PrincipalResults<U> getUsers(boolean force, C opContext) throws IOException;

	protected abstract ReconciledGroup createGroup(G group);

	protected abstract ReconciledUser createUser(U user);

	protected void reconcileStarted(Realm realm) throws ResourceException {
	}

	protected void reconcileCompleted(Realm realm) {
	}

	/**
	 * Creates or updates a local group for each group read. A complete read also deletes the local
	 * groups it did not return.
	 */
	protected boolean reconcileGroups(Realm realm, boolean fireEvents, boolean clearTags, C opContext)
			throws IOException, ResourceException, AccessDeniedException {
		PrincipalResults<G> results = getGroups(clearTags, opContext);
		if (results.type == PrincipalResultsType.NO_RESULTS) {
			return false;
		}
		RemoteGroupRepository repository = getRealmProvider().getGroupRepository();
		Set<RemoteGroup> read = new HashSet<>();
		while (results.iterator.hasNext()) {
			ReconciledGroup group = createGroup(results.iterator.next());
			RemoteGroup remoteGroup = repository.getGroupByName(group.getPrincipalName(), realm);
			if (remoteGroup == null) {
				remoteGroup = new RemoteGroup();
				remoteGroup.setRealm(realm);
				remoteGroup.setPrincipalType(PrincipalType.GROUP);
			}
			ReconcileUtils.populateGroup(group, remoteGroup, getGroupMembershipAttributeName());
			repository.saveGroup(remoteGroup, group.getProperties());
			read.add(remoteGroup);
		}
		if (results.type == PrincipalResultsType.ALL_RESULTS) {
			for (RemoteGroup remoteGroup : repository.allPrincipals(realm)) {
				if (!read.contains(remoteGroup)) {
					repository.deleteGroup(remoteGroup, true);
				}
			}
		}
		return true;
	}

	protected void reconcileUsersRebuildCache(Realm realm, C opContext)
			throws IOException, ResourceException, AccessDeniedException {
	}

	/**
	 * Creates or updates a local user for each user read, with its groups found by name. A complete
	 * read also deletes the local users it did not return.
	 */
	protected boolean reconcileUsersFromCache(Realm realm, boolean clearTags, C opContext)
			throws IOException, ResourceException, AccessDeniedException {
		PrincipalResults<U> results = getUsers(clearTags, opContext);
		if (results.type == PrincipalResultsType.NO_RESULTS) {
			return false;
		}
		RemoteUserRepository repository = getRealmProvider().getUserRepository();
		Set<RemoteUser> read = new HashSet<>();
		while (results.iterator.hasNext()) {
			ReconciledUser user = createUser(results.iterator.next());
			RemoteUser remoteUser = repository.getUserByName(user.getPrincipalName(), realm);
			if (remoteUser == null) {
				remoteUser = new RemoteUser();
				remoteUser.setRealm(realm);
				remoteUser.setPrincipalType(PrincipalType.USER);
			}
			Set<RemoteGroup> groups = new HashSet<>();
			for (ReconciledGroup group : user.getGroups()) {
				RemoteGroup remoteGroup = getRealmProvider().getGroupRepository().getGroupByName(group.getPrincipalName(), realm);
				if (remoteGroup != null) {
					groups.add(remoteGroup);
				}
			}
			ReconcileUtils.populateUser(user, remoteUser, groups, null);
			repository.saveUser(remoteUser, user.getProperties());
			read.add(remoteUser);
		}
		if (results.type == PrincipalResultsType.ALL_RESULTS) {
			for (RemoteUser remoteUser : repository.allPrincipals(realm)) {
				if (!read.contains(remoteUser)) {
					repository.deleteUser(remoteUser, true);
				}
			}
		}
		return true;
	}
}
