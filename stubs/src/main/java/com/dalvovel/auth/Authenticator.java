// Stands in for the host server's class.
package com.dalvovel.auth;

import com.dalvovel.json.input.FormTemplate;
import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.Principal;
import com.dalvovel.resource.AbstractResourceRepository;

import java.util.Map;

public interface Authenticator {

	FormTemplate createTemplate(AuthenticationState state, Map<String, String[]> params);

	AuthenticatorResult authenticate(AuthenticationState state, Map<String, String[]> parameters)
			throws AccessDeniedException;

	boolean isSecretModule();

	boolean isIdentityModule();

	boolean isPropertiesModule();

	boolean isHidden();

	String[] getAllowedSchemes();

	AuthenticationModuleType getType();

	AbstractResourceRepository<AuthenticationScheme> getRepository();

	boolean canAuthenticate(Principal principal);
}
