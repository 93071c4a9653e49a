// Stands in for the host server's class.
package com.dalvovel.realm.events;

import com.dalvovel.realm.Principal;

import org.springframework.context.ApplicationEvent;

public class PasswordUpdateEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	final Principal targetPrincipal;

	public PasswordUpdateEvent(Object source, Principal targetPrincipal) {
		super(source);
		this.targetPrincipal = targetPrincipal;
	}

	public Principal getTargetPrincipal() {
		return targetPrincipal;
	}
}
