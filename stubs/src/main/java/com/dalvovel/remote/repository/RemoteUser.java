// Stands in for the host server's class.
package com.dalvovel.remote.repository;

import com.dalvovel.realm.Principal;
import com.dalvovel.realm.PrincipalStatus;

import java.util.HashSet;
import java.util.Set;

public class RemoteUser extends Principal {

	String remoteId;
	int hash;
	Set<RemoteGroup> groups = new HashSet<>();
	PrincipalStatus status = PrincipalStatus.ENABLED;
	boolean passwordChangeRequired;
	String email;
	String mobile;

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

	public Set<RemoteGroup> getGroups() {
		return groups;
	}

	public void setGroups(Set<RemoteGroup> groups) {
		this.groups = groups;
	}

	public PrincipalStatus getStatus() {
		return status;
	}

	public void setStatus(PrincipalStatus status) {
		this.status = status;
	}

	public boolean isPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
