// Stands in for the host server's class.
package com.dalvovel.remote.reconcile;

import com.dalvovel.realm.PrincipalStatus;
import com.dalvovel.realm.Realm;
import com.dalvovel.remote.repository.RemoteGroup;
import com.dalvovel.remote.repository.RemoteUser;
import com.dalvovel.utils.FastHash;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ReconcileUtils {

	static final Map<String, Integer> remoteIdHashes = new ConcurrentHashMap<>();

	/**
	 * Copies the reconciled user onto the local one; email, when given, is the directory's email
	 * attribute and wins over the user's address. Returns the hash of what was copied, which is
	 * also stored on the user.
	 */
	public static int populateUser(ReconciledUser user, RemoteUser remoteUser, Set<RemoteGroup> groups, String email) {
		remoteUser.setRemoteId(user.getId());
		remoteUser.setPrincipalName(user.getPrincipalName());
		remoteUser.setEmail(email == null ? user.getEmail() : email);
		remoteUser.setMobile(user.getMobile());
		remoteUser.setStatus(user.isDisabled() ? PrincipalStatus.DISABLED : PrincipalStatus.ENABLED);
		remoteUser.setGroups(groups);

		FastHash hash = new FastHash();
		hash.putString(remoteUser.getRemoteId());
		hash.putString(remoteUser.getPrincipalName());
		hash.putString(user.getPrincipalDesc());
		hash.putString(remoteUser.getEmail());
		hash.putString(remoteUser.getMobile());
		hash.putBoolean(user.isDisabled());
		Set<String> groupNames = new TreeSet<>();
		for (RemoteGroup group : groups) {
			groupNames.add(group.getPrincipalName());
		}
		for (String name : groupNames) {
			hash.putString(name);
		}
		putProperties(hash, user.getProperties());
		remoteUser.setHash(hash.doFinal());
		return remoteUser.getHash();
	}

	/**
	 * Copies the reconciled group onto the local one and returns the hash of what was copied,
	 * membership attribute included, which is also stored on the group.
	 */
	public static int populateGroup(ReconciledGroup group, RemoteGroup remoteGroup, String membershipAttribute) {
		remoteGroup.setRemoteId(group.getId());
		remoteGroup.setPrincipalName(group.getPrincipalName());

		FastHash hash = new FastHash();
		hash.putString(group.getId());
		hash.putString(group.getPrincipalName());
		hash.putString(group.getPrincipalDesc());
		String[] members = group.getAttribute(membershipAttribute);
		if (members != null) {
			for (String member : new TreeSet<>(Arrays.asList(members))) {
				hash.putString(member);
			}
		}
		putProperties(hash, group.getProperties());
		remoteGroup.setHash(hash.doFinal());
		return remoteGroup.getHash();
	}

	static void putProperties(FastHash hash, Map<String, String> properties) {
		for (Map.Entry<String, String> e : new TreeMap<>(properties).entrySet()) {
			hash.putString(e.getKey());
			hash.putString(e.getValue());
		}
	}

	public static void cacheUserGuidHashAndRemoteId(String remoteId, int hash, Long id, Realm realm) {
		if (remoteId != null) {
			remoteIdHashes.put(remoteId, hash);
		}
	}
}
