/*
 * Base class for authenticators that sign users in through an external web flow supplied by
 * getWebAuthProvider. After injection it registers itself with the authentication service.
 * createTemplate builds the logon form: a realm selector when more than one realm can be chosen, a
 * local-login link, then the subclass's own fields, with the logon button hidden. authenticate
 * first honours the localLogin switch, then finds the flow by the request's state, validates it,
 * resolves the principal from the returned username, and closes the flow whatever the outcome.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.auth.AuthenticationModuleType;
import com.dalvovel.auth.AuthenticationScheme;
import com.dalvovel.auth.AuthenticationService;
import com.dalvovel.auth.AuthenticationState;
import com.dalvovel.auth.Authenticator;
import com.dalvovel.auth.AuthenticatorResult;
import com.dalvovel.auth.PrincipalNotFoundException;
import com.dalvovel.config.SystemConfigurationService;
import com.dalvovel.json.input.AnchorField;
import com.dalvovel.json.input.FormTemplate;
import com.dalvovel.json.input.Option;
import com.dalvovel.json.input.SelectInputField;
import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.Principal;
import com.dalvovel.realm.PrincipalType;
import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmRepository;
import com.dalvovel.realm.RealmService;
import com.dalvovel.resource.AbstractResourceRepository;
import com.dalvovel.util.ArrayValueHashMap;
import com.identity4j.connector.WebAuthenticationAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractIdentity4JWebAuthenticator implements Authenticator {

	/**
	 * Serves as the request parameter set by the local-login link (logon?localLogin=true) and as
	 * the state environment variable recorded when that parameter is seen.
	 */
	public static final String LOCAL_LOGIN = "localLogin";

	public static final String RESOURCE_KEY = "googleLogon";

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private RealmRepository realmRepository;

	@Autowired
	protected RealmService realmService;

	@Autowired
	private SystemConfigurationService systemConfigurationService;

	@PostConstruct
	private void postConstruct() {
		authenticationService.registerAuthenticator(this);
	}

	public final FormTemplate createTemplate(AuthenticationState state, Map<String, String[]> params) {

		FormTemplate template = new FormTemplate(state.getInitialSchemeResourceKey());
		List<Realm> realms = getLogonRealms(state);
		// The selector appears only with two or more realms. Its default is the default realm's
		// name, and the option equal to the state's realm is preselected.
		if(realms.size() > 1) {
			SelectInputField select = new SelectInputField("realm", realmService.getDefaultRealm().getName(), true,
					"realm.label");
			select.setOnChange("changeLogonRealm");
			for(Realm realm : realms) {
				select.addOption(new Option(realm.getName(), realm.getName(), realm.equals(state.getRealm()), false));
			}
			
			template.getInputFields().add(select);
		}
		
		template.getInputFields().add(
				new AnchorField(LOCAL_LOGIN + ".text", "logon?localLogin=true", true, AbstractIdentity4jRealmProvider.class.getSimpleName(), true));
		// Subclass fields come after the realm selector and the local-login link.
		populateTemplate(state, params, template);
		template.setShowLogonButton(false);
		template.setShowStartAgain(true);
		return template;
	}

	protected abstract void populateTemplate(AuthenticationState state, Map<String, String[]> params, FormTemplate template);

	protected abstract Identity4JWebAuthenticatingRealmProvider getWebAuthProvider();

	@Override
	public boolean isSecretModule() {
		return true;
	}

	@Override
	public boolean isIdentityModule() {
		return true;
	}

	@Override
	public String[] getAllowedSchemes() {
		return new String[] { ".*" };
	}

	@Override
	public AuthenticationModuleType getType() {
		return AuthenticationModuleType.CUSTOM;
	}

	@Override
	public AbstractResourceRepository<AuthenticationScheme> getRepository() {
		return null;
	}

	@Override
	public boolean isPropertiesModule() {
		return false;
	}

	@Override
	public AuthenticatorResult authenticate(AuthenticationState state, Map<String, String[]> parameters)
			throws AccessDeniedException {

		// Only the exact string "true" counts. The choice is recorded in the state and the method
		// reports insufficient data without error, without touching any web flow.
		if ("true".equals(ArrayValueHashMap.getSingle(parameters, LOCAL_LOGIN))) {
			state.setEnvironmentVariable(LOCAL_LOGIN, true);
			return AuthenticatorResult.INSUFFICIENT_DATA_NO_ERROR;
		}

		WebAuthenticationAPI wapi = getWebAuthProvider().getWebAuthentication(parameters);
		// Only a flow still in the OPENED state is validated. No state, an unknown state or any
		// other status gives insufficient data without error.
		if (wapi != null && wapi.getStatus() == WebAuthenticationAPI.Status.OPENED) {
			try {
				WebAuthenticationAPI.ReturnStatus ret = wapi.validate(parameters);
				if (ret == WebAuthenticationAPI.ReturnStatus.AUTHENTICATED) {

					// The principal's own realm replaces whatever realm the state held before,
					// including one picked in the selector.
					Principal principal = authenticationService.resolvePrincipalAndRealm(state, wapi.getUsername(),
							null, new PrincipalType[] { state.getPrincipalType() });
					state.setPrincipal(principal);
					state.setRealm(principal.getRealm());
					// The flow is kept in the state under the API's class name for later steps to
					// read.
					state.setEnvironmentVariable(WebAuthenticationAPI.class.getName(), wapi);
					return AuthenticatorResult.AUTHENTICATION_SUCCESS;
				} else {
					return AuthenticatorResult.AUTHENTICATION_FAILURE_INVALID_CREDENTIALS;
				}

			} catch (IOException e) {
				// IOException is wrapped unchecked because the method may only throw
				// AccessDeniedException.
				throw new RuntimeException(e);
			} catch (PrincipalNotFoundException e) {
				return AuthenticatorResult.AUTHENTICATION_FAILURE_INVALID_PRINCIPAL;
			} finally {
				// The flow is handed back to the provider after every outcome, including
				// exceptions and failed validation.
				getWebAuthProvider().closeWebAuthentication(wapi);
			}

		} else
			return AuthenticatorResult.INSUFFICIENT_DATA_NO_ERROR;

	}

	@Override
	public boolean isHidden() {
		return false;
	}
	
	protected List<Realm> getLogonRealms(AuthenticationState state) {
		List<Realm> realms = new ArrayList<Realm>();

		// All three conditions must hold; otherwise the list is empty and createTemplate adds no
		// selector.
		if (state.getHostRealm() == null
				&& systemConfigurationService.getBooleanValue("auth.chooseRealm")
				&& !realmService.isRealmStrictedToHost(state.getRealm())) {
			for (Realm realm : realmRepository.allRealms()) {
				// Realms restricted to a host are left out of the choice.
				if (!realmService.isRealmStrictedToHost(realm)) {
					realms.add(realm);
				}
			}
		}
		
		return realms;
	}
	
	@Override
	public boolean canAuthenticate(Principal principal) {
		return true;
	}
}
