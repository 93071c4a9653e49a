/*
 * Builds the browser logon form for the example realm. It adds a sign-in link whose URL comes from
 * the provider's startWebAuthentication, and that URL carries the callback path to which the
 * directory later returns with a state and a code.
 */
package com.dalvovel.identity4j.example;

import com.dalvovel.auth.AuthenticationState;
import com.dalvovel.identity4j.ads.AbstractIdentity4JWebAuthenticator;
import com.dalvovel.identity4j.ads.Identity4JWebAuthenticatingRealmProvider;
import com.dalvovel.json.input.AnchorField;
import com.dalvovel.json.input.FormTemplate;
import com.dalvovel.resource.ResourceException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Signs users of the example realm in through the directory's sign-in page.
 */
@Component
public class ExampleWebAuthenticator extends AbstractIdentity4JWebAuthenticator {

	/**
	 * Path the directory sends the browser back to; the example builds its mock callback request
	 * on this path.
	 */
	public static final String CALLBACK = "/app/api/example/callback";

	@Autowired
	ExampleRealmProvider provider;

	@Override
	protected void populateTemplate(AuthenticationState state, Map<String, String[]> params, FormTemplate template) {
		try {
			template.getInputFields().add(new AnchorField("signIn.text",
					provider.startWebAuthentication(state.getRealm(), CALLBACK), false, null, false));
		} catch (ResourceException e) {
			// populateTemplate cannot declare the checked ResourceException, so the exception is
			// wrapped in an unchecked one that keeps its message and cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	protected Identity4JWebAuthenticatingRealmProvider getWebAuthProvider() {
		return provider;
	}
}
