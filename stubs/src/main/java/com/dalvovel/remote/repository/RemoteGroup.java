// Stands in for the host server's class.
package com.dalvovel.remote.repository;

import com.dalvovel.realm.Principal;

import java.util.HashSet;
import java.util.Set;

public class RemoteGroup extends Principal {

	String remoteId;
	int hash;
	Set<RemoteUser> users = new HashSet<>();
	Set<RemoteGroup> groups = new HashSet<>();

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public int getHash() {
		return hash;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	public Set<RemoteUser> getUsers() {
		return users;
	}

	public Set<RemoteGroup> getGroups() {
		return groups;
	}
}
