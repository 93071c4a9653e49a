// Stands in for identity4j's connector API class.
package com.identity4j.connector.principal;

import com.identity4j.connector.Media;

import java.util.EnumMap;
import java.util.Map;

public class IdentityImpl extends AbstractPrincipal implements Identity {

	String fullName;
	String otherName;
	final Map<Media, String> addresses = new EnumMap<>(Media.class);
	boolean disabled;
	boolean locked;

	public IdentityImpl(String guid, String principalName) {
		super(guid, principalName);
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	@Override
	public String getAddress(Media media) {
		return addresses.get(media);
	}

	public void setAddress(Media media, String address) {
		addresses.put(media, address);
	}

	@Override
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
