/*
 * Tracks web authentications that have been started but not finished, keyed by their state value,
 * and expires stale ones. startWebAuthentication checks out a connector, opens the flow, stores
 * it, and returns the connector in a finally block. getWebAuthentication finds a flow by the
 * request's first state parameter, and closeWebAuthentication removes it. A one-thread scheduler
 * created after construction runs this object's run method every minute to drop entries older than
 * the TTL, and it is shut down before destruction.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.realm.Realm;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.resource.ResourceException;
import com.identity4j.connector.Connector;
import com.identity4j.connector.WebAuthenticationAPI;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

public abstract class AbstractIdentity4JSSLWebAuthenticatingProviderImpl<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes>
	extends AbstractIdentity4JSSLRealmProviderImpl<RU, RG> implements Identity4JWebAuthenticatingRealmProvider, Runnable {

	private static final long SCAVENGE_INTERVAL = 60000L;
	/**
	 * TTL in minutes, read once from the dalvovel.webauth.ttl system property, with a default of
	 * 5. A non-numeric value makes class initialisation fail with NumberFormatException.
	 */
	private static final int WEBAUTH_TTL = Integer.parseInt(System.getProperty("dalvovel.webauth.ttl", "5"));
	protected Map<String, WebAuthenticationAPI> webauths = new ConcurrentHashMap<String, WebAuthenticationAPI>();

	ScheduledExecutorService scavenger;

	@PostConstruct
	private void postConstruct() {
		scavenger = Executors.newScheduledThreadPool(1);
		// The first sweep comes 60 s after start, then one every 60 s.
		scavenger.scheduleAtFixedRate(this, SCAVENGE_INTERVAL, SCAVENGE_INTERVAL, TimeUnit.MILLISECONDS);
	}

	@PreDestroy
	private void preDestroy() {
		scavenger.shutdown();
	}

	@Override
	public WebAuthenticationAPI getWebAuthentication(Map<String, String[]> params) {
		String[] stateValues = params.get("state");
		// A missing or empty state parameter yields null. Only the first value is used, and an
		// unknown state also yields null from the map.
		if(stateValues == null || stateValues.length == 0) {
			return null;
		}
		return webauths.get(stateValues[0]);
	}


	@Override
	public String startWebAuthentication(Realm realm, String returnTo) throws ResourceException {
		Connector<?> connector = checkoutConnector(realm);
		try {
			WebAuthenticationAPI wapi = connector.startAuthentication();
			String open = wapi.open(returnTo);
			// The flow is keyed by the state the API reports after open, which is the value
			// getWebAuthentication later looks up.
			webauths.put(wapi.getState(), wapi);
			return open;
		} finally {
			checkinConnector(connector);
		}
	}
	
	@Override
	public void closeWebAuthentication(WebAuthenticationAPI wapi) {
		webauths.remove(wapi.getState());
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		synchronized (webauths) {
			Iterator<Map.Entry<String, WebAuthenticationAPI>> it = webauths.entrySet().iterator();
			while(it.hasNext()) {
				WebAuthenticationAPI w = it.next().getValue();
				// With the default TTL, a flow created at T is removed by the first sweep after
				// T+300000 ms. Because sweeps are 60 s apart, it can linger up to about one
				// interval past the TTL.
				if(w.getCreated() + TimeUnit.MINUTES.toMillis(WEBAUTH_TTL) < now) {
					log.info(String.format("Web authentication session %s has timed out.", w.getId()));
					// Removal goes through the iterator so the loop carries on over the remaining
					// entries.
					it.remove();
				}
				
			}
		}
		
	}
}
