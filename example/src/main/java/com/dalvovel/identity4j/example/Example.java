/*
 * Runs the example end to end against an in-memory directory. It first fills a directory named
 * "corp" through a connector with two roles and two users. It then takes beans from the Spring
 * context to create a realm over that directory, test the connection, reconcile, verify passwords,
 * and finish a browser sign-in through a mock callback request. The steps depend on their order:
 * users must exist before the reconcile, or getUserByName finds no alice, and the callback reuses
 * the logon page's session so the authentication state created against it is found.
 */
package com.dalvovel.identity4j.example;

import com.dalvovel.auth.AuthenticationState;
import com.dalvovel.identity4j.ads.Identity4JOAuthHelper;
import com.dalvovel.json.input.AnchorField;
import com.dalvovel.json.input.FormTemplate;
import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmService;
import com.dalvovel.remote.repository.RemoteUser;
import com.dalvovel.servlet.request.Request;
import com.identity4j.connector.Media;
import com.identity4j.connector.memory.MemoryConnector;
import com.identity4j.connector.memory.MemoryDirectory;
import com.identity4j.connector.principal.IdentityImpl;
import com.identity4j.connector.principal.Role;
import com.identity4j.connector.principal.RoleImpl;
import com.identity4j.util.MultiMap;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Plays the host: starts the context, fills a directory, then creates a realm over it, tests the
 * connection, reconciles, logs a user on and signs one in through the browser flow.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Scans the "com.dalvovel" packages, which picks up the example's @Component classes
		// together with the host's beans.
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.dalvovel");
		try {
			MemoryDirectory directory = MemoryDirectory.create("corp");
			// The connector reaches the directory by its name, and the realm below names the same
			// "corp", so both see the same data.
			MemoryConnector connector = new MemoryConnector(MultiMap.toMultiMap(Map.of("directory.name", "corp")));
			Role staff = connector.createRole(new RoleImpl(null, "staff"));
			connector.createRole(new RoleImpl(null, "admins"));
			for (String name : new String[] { "alice", "bob" }) {
				IdentityImpl identity = new IdentityImpl(null, name);
				// Capitalises the first letter and appends a surname, for example "alice" becomes
				// "Alice Example".
				identity.setFullName(name.substring(0, 1).toUpperCase() + name.substring(1) + " Example");
				identity.setAddress(Media.email, name + "@example.com");
				identity.setAttribute("department", "Sales");
				identity.setRoles(new Role[] { staff });
				// Each password is the name followed by "-secret", for example "bob-secret", which
				// the browser sign-in below uses.
				connector.createIdentity(identity, (name + "-secret").toCharArray());
			}

			RealmService realmService = context.getBean(RealmService.class);
			ExampleRealmProvider provider = context.getBean(ExampleRealmProvider.class);
			// Selects this example's provider by its module key and turns on password caching for
			// the new realm.
			Realm realm = realmService.createRealm("Corp", ExampleRealmProvider.MODULE,
					Map.of("directory.name", "corp", "realm.cachePasswordAuthentication", "true"));
			System.out.println("Created realm " + realm);

			// Tests with an empty property map together with the stored realm, and returns
			// normally when the directory can be read.
			provider.testConnection(Collections.emptyMap(), realm, null);
			System.out.println("Connection test passed");

			// false asks for a non-full read; on a first run this still imports every user and
			// group.
			context.getBean(ExampleReconcileJob.class).reconcile(realm, false);
			for (RemoteUser user : provider.getUserRepository().allPrincipals(realm)) {
				System.out.println("Reconciled user " + user + " groups " + user.getGroups());
			}
			System.out.println("Reconciled groups " + provider.getGroupRepository().allPrincipals(realm));

			RemoteUser alice = provider.getUserRepository().getUserByName("alice", realm);
			System.out.println("Logon alice with her password: " + provider.verifyPassword(alice, "alice-secret".toCharArray()));
			// The first line prints true and this one prints false.
			System.out.println("Logon alice with a wrong password: " + provider.verifyPassword(alice, "wrong".toCharArray()));

			MockHttpServletRequest logonPage = new MockHttpServletRequest();
			AuthenticationState state = AuthenticationState.createAuthenticationState(logonPage, realm);
			FormTemplate form = context.getBean(ExampleWebAuthenticator.class).createTemplate(state, Collections.emptyMap());
			// The sign-in link is taken from the last input field, because ExampleWebAuthenticator
			// appends its AnchorField at the end of the form.
			String signIn = ((AnchorField) form.getInputFields().get(form.getInputFields().size() - 1)).getUrl();
			System.out.println("Sign-in page " + signIn);
			// Cuts the state value out of the link's query string; substringBetween returns null
			// if no "&" follows the state parameter.
			String webState = StringUtils.substringBetween(signIn, "state=", "&");

			MockHttpServletRequest callback = new MockHttpServletRequest("GET", ExampleWebAuthenticator.CALLBACK);
			// Sharing the logon page's session lets endOAuth find the AuthenticationState that was
			// created for that request.
			callback.setSession(logonPage.getSession());
			callback.setParameter("state", webState);
			// The directory issues an authorization code for bob's credentials under this state,
			// standing in for the user signing in on the directory's page.
			callback.setParameter("code", directory.authorize(webState, "bob", "bob-secret".toCharArray()));
			Request.set(callback);
			MockHttpServletResponse response = new MockHttpServletResponse();
			context.getBean(Identity4JOAuthHelper.class).endOAuth(provider, callback, response);
			System.out.println("Signed in " + state.getPrincipal().getPrincipalName() + " through the browser, sent to "
					+ response.getHeader("Location"));
		} finally {
			context.close();
			// Runs after close whether or not an earlier step threw, so the JVM ends with status 0
			// in either case.
			System.exit(0);
		}
	}
}
