// Stands in for the host server's class.
package com.dalvovel.auth;

import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.Principal;
import com.dalvovel.realm.PrincipalType;
import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmProvider;
import com.dalvovel.realm.RealmService;
import com.dalvovel.remote.AbstractRemoteRealmProviderImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

	@Autowired
	RealmService realmService;

	final List<Authenticator> authenticators = new CopyOnWriteArrayList<>();

	public void registerAuthenticator(Authenticator authenticator) {
		authenticators.add(authenticator);
	}

	/**
	 * Runs the registered authenticators until one succeeds, which completes the logon; returns
	 * the last result.
	 */
	public AuthenticatorResult logon(AuthenticationState state, Map<String, String[]> parameters)
			throws AccessDeniedException {
		AuthenticatorResult result = AuthenticatorResult.INSUFFICIENT_DATA_NO_ERROR;
		for (Authenticator authenticator : authenticators) {
			result = authenticator.authenticate(state, parameters);
			if (result == AuthenticatorResult.AUTHENTICATION_SUCCESS) {
				state.complete = true;
				break;
			}
		}
		return result;
	}

	public Principal resolvePrincipalAndRealm(AuthenticationState state, String username, Realm realm,
			PrincipalType[] types) throws PrincipalNotFoundException {
		for (Realm r : realmService.allRealms(true)) {
			RealmProvider provider = realmService.getProviderForRealm(r);
			if ((realm == null || realm == r) && provider instanceof AbstractRemoteRealmProviderImpl) {
				Principal principal = ((AbstractRemoteRealmProviderImpl<?, ?, ?>) provider).getUserRepository()
						.getUserByName(username, r);
				if (principal != null) {
					return principal;
				}
			}
		}
		throw new PrincipalNotFoundException();
	}
}
