/*
 * Tests the browser sign-in flow against the in-memory directory. startWebAuthentication returns
 * an authorize URL that carries a state; directory.authorize issues a code for that state and a
 * user; the parameters with state and code then go either to the authenticator or, as a servlet
 * callback, to the OAuth helper. Each test expects the pending session, found by its state, to be
 * removed once it has been used, whether the sign-in succeeded or failed. The other tests check
 * the logon form, the realm choice, and the scavenger that drops stale sessions from
 * provider.webauths.
 */
package com.dalvovel.identity4j.ads;

import static com.dalvovel.auth.AuthenticatorResult.*;
import static org.junit.Assert.*;

import com.dalvovel.auth.AuthenticationState;
import com.dalvovel.identity4j.example.ExampleWebAuthenticator;
import com.dalvovel.json.input.AnchorField;
import com.dalvovel.json.input.FormTemplate;
import com.dalvovel.json.input.Option;
import com.dalvovel.json.input.SelectInputField;
import com.dalvovel.realm.Realm;
import com.dalvovel.servlet.request.Request;
import com.identity4j.connector.WebAuthenticationAPI;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class WebAuthenticationTest extends AbstractRealmTest {

	ExampleWebAuthenticator authenticator = context.getBean(ExampleWebAuthenticator.class);
	Identity4JOAuthHelper helper = context.getBean(Identity4JOAuthHelper.class);

	/**
	 * Takes the text between "state=" and the next "&", so "...authorize?state=abc&x=1" gives
	 * "abc"; StringUtils returns null if the URL has no "&" after the state.
	 */
	private String start() throws Exception {
		return StringUtils.substringBetween(provider.startWebAuthentication(realm, ExampleWebAuthenticator.CALLBACK),
				"state=", "&");
	}

	/**
	 * The directory checks the password name + "-secret", so "bob" signs in with "bob-secret".
	 */
	private String code(String state, String name) {
		return directory.authorize(state, name, (name + "-secret").toCharArray());
	}

	/**
	 * Each value is a one-element array, the shape of servlet request parameters.
	 */
	private static Map<String, String[]> callback(String state, String code) {
		return Map.of("state", new String[] { state }, "code", new String[] { code });
	}

	/**
	 * Each call uses a new mock request, so each logon state sits in its own session.
	 */
	private static AuthenticationState state(Realm realm) {
		return AuthenticationState.createAuthenticationState(new MockHttpServletRequest(), realm);
	}

	/**
	 * bob is added and the realm reconciled so that a local user exists for the code to resolve
	 * to. The state is created on the callback request itself, because the helper looks up the
	 * logon in progress through that request.
	 */
	private AuthenticationState endOAuth(String homePage, MockHttpServletResponse response) throws Exception {
		addUser("bob");
		job.reconcile(realm, false);
		MockHttpServletRequest callback = new MockHttpServletRequest("GET", ExampleWebAuthenticator.CALLBACK);
		AuthenticationState state = AuthenticationState.createAuthenticationState(callback, realm);
		state.setHomePage(homePage);
		String webState = start();
		callback.setParameter("state", webState);
		callback.setParameter("code", code(webState, "bob"));
		Request.set(callback);
		helper.endOAuth(provider, callback, response);
		return state;
	}

	@Test
	public void startWebAuthenticationOpensTheSignInPageFoundByItsState() throws Exception {
		String url = provider.startWebAuthentication(realm, ExampleWebAuthenticator.CALLBACK);
		assertTrue(url.startsWith("memory://" + directoryName + "/authorize?state="));
		String state = StringUtils.substringBetween(url, "state=", "&");
		// The session is found by the first "state" value; with no "state" key or an empty array
		// the lookup gives null.
		assertEquals(state, provider.getWebAuthentication(Map.of("state", new String[] { state })).getState());
		assertNull(provider.getWebAuthentication(Map.of()));
		assertNull(provider.getWebAuthentication(Map.of("state", new String[0])));
	}

	@Test
	public void theLogonFormHasTheLocalLoginAndSignInLinksOnly() {
		// The form is expected to hold exactly two anchors, the local login link and the directory
		// sign-in link, with the logon button hidden.
		FormTemplate form = authenticator.createTemplate(state(realm), Map.of());
		List<Object> fields = form.getInputFields();
		assertEquals(2, fields.size());
		assertEquals("logon?localLogin=true", ((AnchorField) fields.get(0)).getUrl());
		assertTrue(((AnchorField) fields.get(1)).getUrl().startsWith("memory://" + directoryName + "/authorize"));
		assertFalse(form.isShowLogonButton());
		assertTrue(form.isShowStartAgain());
	}

	@Test
	public void theRealmChoiceNeedsChooseRealmNoHostRealmAndTwoUnboundRealms() {
		AuthenticationState state = state(realm);
		// Without "auth.chooseRealm" there is no realm selector, only the two links.
		assertEquals(2, authenticator.createTemplate(state, Map.of()).getInputFields().size());
		systemConfiguration.setValue("auth.chooseRealm", "true");
		List<Object> fields = authenticator.createTemplate(state, Map.of()).getInputFields();
		assertEquals(3, fields.size());
		// With the setting on, a select listing "System" and this realm comes first.
		assertEquals(List.of("System", realm.getName()), ((SelectInputField) fields.get(0)).getOptions().stream()
				.map(Option::getValue).collect(Collectors.toList()));
		// Setting a host realm removes the selector again, and so does a "realm.host" property on
		// the default realm.
		state.setHostRealm(realm);
		assertEquals(2, authenticator.createTemplate(state, Map.of()).getInputFields().size());
		state.setHostRealm(null);
		Map<String, String> system = realmService.getDefaultRealm().getProperties();
		system.put("realm.host", "host.example.com");
		try {
			assertEquals(2, authenticator.createTemplate(state, Map.of()).getInputFields().size());
		} finally {
			// The property is removed in finally so that it is gone even if the assertion fails.
			system.remove("realm.host");
		}
	}

	@Test
	public void authenticateSignsInTheUserTheDirectoryIssuedTheCodeFor() throws Exception {
		addUser("bob");
		job.reconcile(realm, false);
		// The state starts on the default realm; after success it is expected to point at the
		// realm whose directory issued the code.
		AuthenticationState state = state(realmService.getDefaultRealm());
		String webState = start();
		Map<String, String[]> params = callback(webState, code(webState, "bob"));
		assertEquals(AUTHENTICATION_SUCCESS, authenticator.authenticate(state, params));
		assertSame(user("bob"), state.getPrincipal());
		assertSame(realm, state.getRealm());
		// A successful sign-in removes the pending session.
		assertNull(provider.getWebAuthentication(params));
	}

	@Test
	public void authenticateRefusesAWrongCodeOrAnUnknownUserAndHandsOffLocalLogin() throws Exception {
		// carol exists in the directory but the realm is not reconciled, so a valid code for her
		// resolves to no local user.
		addUser("carol");
		AuthenticationState state = state(realm);
		String webState = start();
		// A real code is issued but a different one is sent, so the result is invalid credentials
		// and the session is still removed.
		code(webState, "carol");
		Map<String, String[]> wrong = callback(webState, "wrong");
		assertEquals(AUTHENTICATION_FAILURE_INVALID_CREDENTIALS, authenticator.authenticate(state, wrong));
		assertNull(provider.getWebAuthentication(wrong));
		webState = start();
		Map<String, String[]> unknown = callback(webState, code(webState, "carol"));
		assertEquals(AUTHENTICATION_FAILURE_INVALID_PRINCIPAL, authenticator.authenticate(state, unknown));
		assertNull(provider.getWebAuthentication(unknown));
		assertNull(state.getPrincipal());
		// With no parameters the result is insufficient data; the localLogin parameter gives the
		// same result but records a "localLogin" environment variable.
		assertEquals(INSUFFICIENT_DATA_NO_ERROR, authenticator.authenticate(state, Map.of()));
		assertEquals(INSUFFICIENT_DATA_NO_ERROR, authenticator.authenticate(state, Map.of("localLogin", new String[] { "true" })));
		assertEquals(true, state.getEnvironmentVariable("localLogin"));
	}

	@Test
	public void endOAuthCompletesTheLogonAndSendsTheUserToTheUi() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// With no home page, the helper is expected to redirect with status 302 to "/app/ui" and
		// complete the logon.
		AuthenticationState state = endOAuth(null, response);
		assertTrue(state.isAuthenticationComplete());
		assertSame(user("bob"), state.getPrincipal());
		assertEquals("/app/ui", response.getHeader("Location"));
		assertEquals(302, response.getStatus());
	}

	@Test
	public void endOAuthSendsTheUserHomeAndNeedsALogonInProgress() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		endOAuth("/home", response);
		assertEquals("/home", response.getHeader("Location"));
		// A request whose session holds no logon state makes endOAuth throw IllegalStateException.
		MockHttpServletRequest stray = new MockHttpServletRequest();
		Request.set(stray);
		assertThrows(IllegalStateException.class, () -> helper.endOAuth(provider, stray, response));
	}

	@Test
	public void theScavengerDropsSessionsOlderThanTheTtl() {
		// The test passes only if the scavenger's cutoff lies between four and six minutes: the
		// six-minute session is dropped and the four-minute one is kept.
		provider.webauths.put("old", session(6));
		provider.webauths.put("fresh", session(4));
		provider.run();
		assertFalse(provider.webauths.containsKey("old"));
		// Removing "fresh" here leaves the map empty after the test.
		assertNotNull(provider.webauths.remove("fresh"));
	}

	private static WebAuthenticationAPI session(long minutes) {
		// The creation time is the current time minus the given minutes; 6 gives now minus 360000
		// ms.
		long created = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes);
		// The proxy answers getCreated with that time and every other method with "s".
		return (WebAuthenticationAPI) Proxy.newProxyInstance(WebAuthenticationAPI.class.getClassLoader(),
				new Class<?>[] { WebAuthenticationAPI.class }, (p, m, a) -> m.getName().equals("getCreated") ? created : "s");
	}
}
