/*
 * Contract for realm providers that sign users in through a web redirect: start it for a realm and
 * URL, rebuild it from callback parameters, then close it.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.realm.Realm;
import com.dalvovel.resource.ResourceException;
import com.identity4j.connector.WebAuthenticationAPI;

import java.util.Map;

public interface Identity4JWebAuthenticatingRealmProvider {

	String startWebAuthentication(Realm realm, String url) throws ResourceException;
	
	WebAuthenticationAPI getWebAuthentication(Map<String,String[]> params);
	
	void closeWebAuthentication(WebAuthenticationAPI webAuthentication);
}
