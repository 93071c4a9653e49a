/*
 * Completes a web (OAuth) sign-in when the browser comes back with callback parameters. It
 * rebuilds the provider's web authentication object from those parameters, then hands it to the
 * normal logon flow through the current authentication state. Finally it redirects the user.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.auth.AuthenticationService;
import com.dalvovel.auth.AuthenticationState;
import com.dalvovel.auth.FallbackAuthenticationRequired;
import com.dalvovel.auth.PrincipalNotFoundException;
import com.dalvovel.auth.json.RedirectException;
import com.dalvovel.auth.json.UnauthorizedException;
import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.RealmService;
import com.dalvovel.server.DalvovelServer;
import com.dalvovel.servlet.request.Request;
import com.identity4j.connector.WebAuthenticationAPI;

import java.io.Closeable;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Identity4JOAuthHelper {

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private DalvovelServer server;
	
	@Autowired
	private RealmService realmService;
	
	/**
	 * Runs under the system context, which try-with-resources closes again. Without a current
	 * authentication state it throws IllegalStateException. The web authentication object is
	 * stored in the state under the WebAuthenticationAPI class name before logon, so it is ready
	 * before authenticationService.logon runs. The redirect goes to the state's home page, or to
	 * the server UI path when that is blank.
	 */
	public void endOAuth(Identity4JWebAuthenticatingRealmProvider provider, HttpServletRequest request,
			HttpServletResponse response) throws AccessDeniedException, UnauthorizedException, IOException,
			RedirectException, PrincipalNotFoundException, FallbackAuthenticationRequired {

		try (Closeable con = realmService.tryWithSystemContext()) {
			AuthenticationState state = AuthenticationState.getCurrentState(Request.get());
			if (state == null)
				throw new IllegalStateException();

			state.setEnvironmentVariable(WebAuthenticationAPI.class.getName(),
					provider.getWebAuthentication(request.getParameterMap()));

			authenticationService.logon(state, request.getParameterMap());

			String homePage = state.getHomePage();
			if (StringUtils.isBlank(homePage)) {
				homePage = server.getUiPath();
			}
			response.sendRedirect(homePage);
		}
	}
}
