// Stands in for the host server's class.
package com.dalvovel.auth;

import com.dalvovel.realm.Principal;
import com.dalvovel.realm.PrincipalType;
import com.dalvovel.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A logon in progress, kept in the request's session.
 */
public class AuthenticationState {

	final Map<String, Object> environment = new HashMap<>();
	Realm realm;
	Realm hostRealm;
	Principal principal;
	String homePage;
	boolean complete;

	public static AuthenticationState createAuthenticationState(HttpServletRequest request, Realm realm) {
		AuthenticationState state = new AuthenticationState();
		state.realm = realm;
		request.getSession().setAttribute(AuthenticationState.class.getName(), state);
		return state;
	}

	public static AuthenticationState getCurrentState(HttpServletRequest request) {
		return (AuthenticationState) request.getSession().getAttribute(AuthenticationState.class.getName());
	}

	public String getInitialSchemeResourceKey() {
		return "basic";
	}

	public PrincipalType getPrincipalType() {
		return PrincipalType.USER;
	}

	public Realm getRealm() {
		return realm;
	}

	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	public Realm getHostRealm() {
		return hostRealm;
	}

	public void setHostRealm(Realm hostRealm) {
		this.hostRealm = hostRealm;
	}

	public Principal getPrincipal() {
		return principal;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public String getHomePage() {
		return homePage;
	}

	public void setHomePage(String homePage) {
		this.homePage = homePage;
	}

	public boolean isAuthenticationComplete() {
		return complete;
	}

	public Object getEnvironmentVariable(String name) {
		return environment.get(name);
	}

	public void setEnvironmentVariable(String name, Object value) {
		environment.put(name, value);
	}
}
