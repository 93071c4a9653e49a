/*
 * Connects the platform's realms to identity4j connectors. It creates, updates and deletes users
 * and groups, verifies and changes passwords, enables, disables and unlocks accounts, and
 * reconciles remote identities into local RemoteUser and RemoteGroup records. Connectors are
 * pooled per realm in ConnectorHolder objects kept in cachedConnectors. Each operation checks a
 * connector out, does its remote work inside runOp or between the onBeforeRunOp and onAfterRunOp
 * hooks, and checks it back in from a finally block. A pool is discarded when the realm's modified
 * date changes or the realm listener reports an update or delete. Successful password checks can
 * be cached as hashes in a static map, which the set, change, delete and update-event paths clear.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.licensing.ConfigurationValidator;
import com.dalvovel.licensing.LicenseEnforcementService;
import com.dalvovel.licensing.LicenseResourceService;
import com.dalvovel.licensing.LicenseStatus;
import com.dalvovel.password.policy.PasswordPolicyResource;
import com.dalvovel.password.policy.PasswordPolicyResourceService;
import com.dalvovel.password.policy.PolicyResolver;
import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.properties.AbstractPropertyTemplate;
import com.dalvovel.properties.EntityResourcePropertyStore;
import com.dalvovel.properties.PropertyCategory;
import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.properties.ResourceUtils;
import com.dalvovel.realm.LogonException;
import com.dalvovel.realm.PasswordCreator;
import com.dalvovel.realm.Principal;
import com.dalvovel.realm.PrincipalStatus;
import com.dalvovel.realm.PrincipalType;
import com.dalvovel.realm.Realm;
import com.dalvovel.realm.RealmAdapter;
import com.dalvovel.realm.RealmProvider;
import com.dalvovel.realm.RealmService;
import com.dalvovel.realm.events.PasswordUpdateEvent;
import com.dalvovel.remote.AbstractRemoteRealmProviderImpl;
import com.dalvovel.remote.reconcile.ReconcileUtils;
import com.dalvovel.remote.repository.RemoteGroup;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUser;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.resource.ResourceChangeException;
import com.dalvovel.resource.ResourceCreationException;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.ResourceNotFoundException;
import com.dalvovel.resource.TransactionAdapter;
import com.dalvovel.resource.TransactionOperation;
import com.dalvovel.utils.HttpUtils;
import com.identity4j.connector.AbstractConnector;
import com.identity4j.connector.Connector;
import com.identity4j.connector.ConnectorBuilder;
import com.identity4j.connector.ConnectorCapability;
import com.identity4j.connector.IdentityProcessor;
import com.identity4j.connector.Media;
import com.identity4j.connector.OperationContext;
import com.identity4j.connector.exception.ConnectorException;
import com.identity4j.connector.exception.PasswordChangeRequiredException;
import com.identity4j.connector.exception.PrincipalNotFoundException;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.IdentityImpl;
import com.identity4j.connector.principal.Role;
import com.identity4j.connector.principal.RoleImpl;
import com.identity4j.util.MultiMap;
import com.identity4j.util.crypt.impl.DefaultEncoderManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * Implements PolicyResolver so every principal resolves to the realm's default password policy. It
 * implements ConfigurationValidator to reject realm counts the license does not allow. It listens
 * for PasswordUpdateEvent to drop cached password hashes. Subclasses supply connector construction
 * through createConnectorFromProperties and buildParameters.
 */
public abstract class AbstractIdentity4jRealmProviderImpl<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes> extends
		AbstractRemoteRealmProviderImpl<RU, RG, String> implements AbstractIdentity4jRealmProvider<RU, RG>,
		PolicyResolver, ConfigurationValidator, ApplicationListener<PasswordUpdateEvent> {

	/**
	 * These values are compared with a property template's mapping, mapsFrom or mappedFrom
	 * attribute. A match routes the value to a dedicated Identity field, such as the GUID, full
	 * name, email, mobile, other name or principal name, instead of a generic attribute.
	 */
	static final String MAPPED_GUID = "guid";
	static final String MAPPED_PRINCIPAL_NAME = "principalName";
	/**
	 * This template attribute names the identity field that a local property writes to when data
	 * is pushed to the directory. It is read by populateIdentity and updateUser.
	 */
	static final String MAPS_FROM = "mapsFrom";
	/**
	 * This template attribute names the identity field that a property is read from when
	 * reconcileUser pulls data from the directory.
	 */
	static final String MAPPING = "mapping";
	static final String MAPPED_OTHER_NAME = "otherName";
	static final String MAPPED_MOBILE_NUMBER = "mobile";
	static final String MAPPED_EMAIL_ADDRESS = "email";
	static final String MAPPED_FULL_NAME = "fullName";
	static final String MAPPED_FIRST_NAME = "firstName";
	static final String MAPPED_MIDDLE_NAME = "middleName";
	static final String MAPPED_LAST_NAME = "lastName";
	static final String MAPPED_DESCRIPTION = "description";

	/**
	 * The key is the realm id and principal name built by getPasswordCacheKey. The value is the
	 * encoded hash of the last password that verified remotely. The map is static, so every
	 * subclass and instance shares it. It is read and written only when the realm's
	 * realm.cachePasswordAuthentication setting is true.
	 */
	static Map<String, String> cachedPasswords = new ConcurrentHashMap<>();

	static Logger log = LoggerFactory.getLogger(AbstractIdentity4jRealmProviderImpl.class);

	@Autowired
	private LicenseEnforcementService enforcementService;

	@Autowired
	private LicenseResourceService licenseService;

	@Autowired
	private RealmService realmService;

	@Autowired
	HttpUtils httpUtils;

	@Autowired
	PasswordPolicyResourceService passwordPolicyResourceService;

	/**
	 * Holds one ConnectorHolder pool per realm. A holder is created lazily in checkoutConnector
	 * while holding a lock on this map. closeAndClearConnector resets holders but never removes
	 * them from the map.
	 */
	Map<Realm, ConnectorHolder> cachedConnectors = new ConcurrentHashMap<>();

	protected AbstractIdentity4jRealmProviderImpl() {
	}

	/**
	 * Runs after injection, so realmService is available. The registered listener closes pooled
	 * connectors whenever a realm is updated or deleted, so the next checkout builds connectors
	 * from the new settings.
	 */
	@PostConstruct
	protected void setupI4J() throws Exception {
		realmService.registerRealmListener(new RealmAdapter() {
			public void onUpdateRealm(Realm realm) throws ResourceException {
				closeAndClearConnector(realm);
			}

			public void onDeleteRealm(Realm realm) throws ResourceException {
				closeAndClearConnector(realm);
			}

			public boolean hasCreatedDefaultResources(Realm realm) {
				return true;
			}
		});
	}

	/**
	 * Runs before a realm is created. Without the multiple-realms license feature, creation is
	 * refused when allRealms(true) already returns more than one realm. For example, one existing
	 * realm passes and two existing realms throw error.adNotMultiple.
	 */
	@Override
	public void assertCreateRealm(Map<String, String> resourceProperties) throws ResourceException {
		/**
		 * Only one realm is allowed unless the license supports multiple realms
		 */
		if (!enforcementService.isMultipleRealmsSupported(licenseService.getCurrentLicense())) {
			List<Realm> realms = realmService.allRealms(true);
			if (realms.size() > 1) {
				throw new ResourceException(RESOURCE_BUNDLE, "error.adNotMultiple");
			}
		}
	}

	private final boolean isMultipleRealmsSupported(LicenseStatus licenseStatus) {
		return enforcementService.isMultipleRealmsSupported(licenseStatus);
	}

	/**
	 * Checks the current realm count against the given license status, not the current license.
	 * Two or more realms under a status without multi-realm support fail with an IOException that
	 * carries the resolved resource message.
	 */
	@Override
	public final void validateConfiguration(LicenseStatus status) throws IOException {
		if (realmService.getRealmCount() > 1 && !isMultipleRealmsSupported(status))
			throw new IOException(new ResourceException(RESOURCE_BUNDLE, "error.adNotMultipleDelete").getMessage());
	}

	/**
	 * A password update event for a principal removes its cached hash, so the next verifyPassword
	 * call contacts the directory again.
	 */
	public void onApplicationEvent(PasswordUpdateEvent event) {
		cachedPasswords.remove(getPasswordCacheKey(event.getTargetPrincipal()));
	}

	/**
	 * Closes the realm's pooled connectors and re-stamps the holder with the realm's modified
	 * time, leaving the holder in the map. A realm that has no holder yet is ignored.
	 */
	protected void closeAndClearConnector(Realm realm) {
		ConnectorHolder ch = cachedConnectors.get(realm);
		if (Objects.nonNull(ch)) {
			ch.reset();
		}
	}

	/**
	 * This is the default factory that ConnectorHolder uses when its pool is empty. It stamps each
	 * new connector with the realm's modified time and with the realm itself. checkinConnector
	 * reads the realm back to find the pool, and the holder reads the time to reject stale
	 * connectors. setConnectorFactory can replace it.
	 */
	protected Identity4JConnectorFactory connectorFactory = new Identity4JConnectorFactory() {
		public Connector<?> createConnector(Realm realm) throws IOException {
			try {
				Connector<?> con = doCreateConnector(realm);
				con.setAttribute("lastModified", realm.getModifiedDate().getTime());
				con.setAttribute("realm", realm);
				return con;
			} catch (ResourceException e) {
				// The ResourceException is rewrapped as an IOException carrying only its message,
				// because createConnector may only throw IOException.
				throw new IOException(e.getMessage());
			}
		}
	};

	/**
	 * Names the bundle for every error key thrown from this class.
	 */
	public static final String RESOURCE_BUNDLE = "AbstractIdentity4jRealmProvider";

	/**
	 * Builds an unpooled connector from the realm's stored properties. The pooled path reaches it
	 * through connectorFactory, while canChangePassword calls it directly and closes the result
	 * itself.
	 */
	public Connector<?> doCreateConnector(Realm realm) throws ResourceException {
		return createConnectorFromProperties(getProperties(realm, true));
	}

	public void setConnectorFactory(Identity4JConnectorFactory connectorFactory) {
		this.connectorFactory = connectorFactory;
	}

	/**
	 * Supplies the identifier passed to the optimised credential check alongside the principal
	 * name. The default is the principal name, and subclasses can return another identifier.
	 */
	protected String getRemoteIdentifier(Principal principal) {
		return principal.getPrincipalName();
	}

	@Override
	public boolean verifyPassword(final Principal principal, final char[] password) throws IOException, LogonException {

		try {
			
			// When caching is on and a hash is stored, a matching password returns true without
			// contacting the directory. A mismatch only logs and falls through to the remote
			// check, so a password changed in the directory still authenticates.
			boolean useCache = getBooleanValue(principal.getRealm(), "realm.cachePasswordAuthentication");
			if (useCache && cachedPasswords.containsKey(getPasswordCacheKey(principal))) {
				String hashed = cachedPasswords.get(getPasswordCacheKey(principal));
				// The stored value is a hash made by the encoder registered as drupal7. The typed
				// password is encoded as UTF-8 bytes and matched against that hash.
				if (DefaultEncoderManager.getInstance().getEncoderById("drupal7").match(hashed.getBytes("UTF-8"), new String(password).getBytes("UTF-8"), null, "UTF-8")) {
					log.info(String.format("Authenticated OK from cached password for %s", principal.getPrincipalName()));
					return true;
				}
				else {
					log.info(String.format("Authenticated failed from cached password for %s, contacting realm authentication service instead.", principal.getPrincipalName()));
				}
			}

			// The remote check runs inside runOp so the subclass hooks wrap it. Runtime exceptions
			// from the connector pass through unchanged to the catch clauses below, and other
			// checked exceptions arrive as IOException.
			boolean ok = runOp(principal.getRealm(), new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					if (log.isInfoEnabled())
						log.info(String.format("%s: Starting login", principal.getPrincipalName()));
					AbstractConnector<?> connector = (AbstractConnector<?>) checkoutConnector(principal.getRealm());
					if (log.isInfoEnabled())
						log.info(String.format("%s: Got connector", principal.getPrincipalName()));
					try {
						boolean reconcile = getBooleanValue(principal.getRealm(), "realm.reconcileUserAtLogin");
						// The full checkCredentials path runs when login reconciliation is on or
						// the connector has no optimised check. It hands the identity it finds to
						// the processor below, which reconciles the local user only when reconcile
						// is true.
						if (reconcile || !connector.supportsOptimisedCheckCredentials()) {
							if (log.isInfoEnabled())
								log.info(String.format("%s: Starting remote database verification",
										principal.getPrincipalName()));
							/**
							 * Check the password against the remote directory
							 */
							return connector.checkCredentials(principal.getPrincipalName(), password,
									new IdentityProcessor[] { new IdentityProcessor() {

								@Override
								public void processIdentity(Identity identity, Connector<?> con) {
									if (log.isInfoEnabled())
										log.info(String.format("%s: Processing identity", principal.getPrincipalName()));
									try {
										// Reconcile failures are only logged, so a correct
										// password is never turned into a failed login by a local
										// persistence error.
										if (reconcile) {
											if (log.isInfoEnabled())
												log.info(String.format("%s: Starting reconcile", principal.getPrincipalName()));
											reconcileUser(principal, identity);
										}
									} catch (ResourceException e) {
										log.error("Failed to reconcile principal", e);
									} finally {
										if (log.isInfoEnabled())
											log.info(String.format("%s: Finished reconcile", principal.getPrincipalName()));
									}
								}
							} });
						} else {
							if (log.isInfoEnabled())
								log.info(String.format("%s: Starting optimised remote database verification",
										principal.getPrincipalName()));
							// The optimised path passes both the principal name and
							// getRemoteIdentifier, and it does no reconciliation.
							return connector.checkCredentialsOptimised(principal.getPrincipalName(),
									getRemoteIdentifier(principal), password);
						}
					} finally {
						// The connector goes back to the pool on success, on failure and on any
						// exception from either check.
						checkinConnector(connector);
						if (log.isInfoEnabled())
							log.info(String.format("%s: Finished remote database operations", principal.getPrincipalName()));
					}
				}
			});
			
			// Only a successful remote verification is cached, as a fresh hash of the typed
			// password. A failed attempt leaves any earlier entry in place.
			if(ok && useCache) {
				cachedPasswords.put(getPasswordCacheKey(principal), new String(DefaultEncoderManager.getInstance().getEncoderById("drupal7").encode(new String(password).getBytes("UTF-8"), null, null, "UTF-8"), "UTF-8"));
			}
			return ok;
		} catch (PasswordChangeRequiredException e) {
			log.warn(principal.getPrincipalName() + " requires password change.");
			RemoteUser remoteUser = (RemoteUser) principal;
			remoteUser.setPasswordChangeRequired(true);
			return true;
		} catch (ConnectorException e) {
			log.error("Could not verify password", e);
			throw new LogonException(e.getMessage());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			log.error("Could not verify password", e);
			return false;
		} finally {
			if (log.isInfoEnabled())
				log.info(String.format("%s: Finished login", principal.getPrincipalName()));
		}
	}

	/**
	 * For example, realm id 7 and name alice give the key 7_alice. The key uses getName, not
	 * getPrincipalName.
	 */
	private String getPasswordCacheKey(Principal principal) {
		return principal.getRealm().getId() + "_" + principal.getName();
	}

	/**
	 * A closed connector is dropped. An open connector goes back to the holder found through the
	 * realm attribute that connectorFactory set, and one whose realm has no holder is closed.
	 */
	public void checkinConnector(Connector<?> con) {

		if (con.isOpen()) {
			Realm realm = (Realm) con.getAttribute("realm");
			ConnectorHolder ch = cachedConnectors.get(realm);
			if (Objects.nonNull(ch)) {
				ch.checkinConnector(con);
			} else {
				// Probably a test connector
				try {
					con.close();
				} catch (IOException e) {
					// Do nothing and leave for GC to close
				}
			}
		}
	}

	/**
	 * Gets or creates the realm's holder and takes a connector from it. The synchronized block
	 * stops two threads from each creating a holder for the same realm. Any failure, checked or
	 * unchecked, is rethrown as ResourceException error.cannotConnect with the original attached
	 * as the cause.
	 */
	public Connector<?> checkoutConnector(Realm realm) throws ResourceException {
		try {
			return runOp(realm, new Callable<Connector<?>>() {
				@Override
				public Connector<?> call() throws Exception {
					ConnectorHolder ch;
					synchronized (cachedConnectors) {
						ch = cachedConnectors.get(realm);
						if (Objects.isNull(ch)) {
							ch = new ConnectorHolder(realm);
							cachedConnectors.put(realm, ch);
						}
					}
					return ch.checkoutConnector(realm);
				}
			});
		} catch (Throwable e) {
			ResourceException re = new ResourceException(RESOURCE_BUNDLE, "error.cannotConnect", e.getMessage());
			re.initCause(e);
			throw re;
		}
	}

	/**
	 * Only a RemoteUser carries a status. Any other principal type is reported as not disabled.
	 */
	@Override
	public boolean isDisabled(Principal principal) {
		if (principal instanceof RemoteUser) {
			RemoteUser user = (RemoteUser) principal;
			return user.getStatus() == PrincipalStatus.DISABLED;
		} else
			return false;
	}

	/**
	 * Reads the flag that verifyPassword sets when the directory requires a password change. The
	 * method assumes the principal is a RemoteUser.
	 */
	@Override
	public boolean requiresPasswordChange(Principal principal) {
		RemoteUser user = (RemoteUser) principal;
		return user.isPasswordChangeRequired();
	}

	/**
	 * The identity is created remotely first. The new local RemoteUser is then filled through
	 * reconcileUser from the identity the connector returns, so local attributes mirror what the
	 * directory stored. The connector is checked out before onBeforeRunOp runs, and both are
	 * undone in the finally block, even when creation fails.
	 */
	@Override
	public Principal createUser(Realm realm, String principalName, Map<String, String> properties,
			List<Principal> principals, PasswordCreator password, boolean forceChange, PrincipalType type)
			throws ResourceException {

		/* Create the local user */
		RemoteUser remoteUser = new RemoteUser();
		remoteUser.setRealm(realm);
		remoteUser.setPrincipalType(type);

		/*
		 * This bit is remote specific. We need to store the remote service GUID
		 * and create the user remotely
		 */

		Connector<?> con = checkoutConnector(realm);
		try {

			onBeforeRunOp(realm);

			Set<RemoteGroup> userGroups = new HashSet<RemoteGroup>();
			// Every supplied principal must be a RemoteGroup, or the cast fails. The set removes
			// duplicates before the roles are looked up.
			for (Principal p : principals) {
				userGroups.add((RemoteGroup) p);
			}

			// Create the identity
			Identity impl = new IdentityImpl(getMappedAttribute(MAPPED_GUID, null, properties),
					getMappedAttribute(MAPPED_PRINCIPAL_NAME, principalName, properties));
			// The GUID and principal name above come from getMappedAttribute, falling back to null
			// and the given name. This map collects values of entity-stored templates that
			// populateIdentity does not route to a dedicated field, and they become generic
			// attributes below.
			Map<String, String> entityProperties = new HashMap<>();

			// Read-only templates and templates stored outside the entity store are never sent to
			// the directory.
			for (PropertyTemplate template : getUserRepository().getRepositoryTemplates().values()) {
				if (template.isReadOnly()) {
					if (log.isDebugEnabled()) {
						log.debug("Ignoring read-only property " + template.getResourceKey());
					}
				} else {
					if (template.getPropertyStore() instanceof EntityResourcePropertyStore) {
						if (!populateIdentity(properties, impl, template)) {
							if (properties.containsKey(template.getResourceKey())) {
								entityProperties.put(template.getResourceKey(),
										properties.get(template.getResourceKey()));
							}
						}
					}
				}

			}

			// Each value is split by ResourceUtils.explodeValues into a multi-valued attribute
			// before it is set on the identity.
			for (String key : entityProperties.keySet()) {
				impl.setAttribute(key, ResourceUtils.explodeValues(entityProperties.get(key)));
			}

			// Add roles to the remote identity
			List<Role> roles = new ArrayList<Role>();
			// Each local group is resolved by principal name to the connector's own Role object,
			// and these roles become the identity's full role list.
			for (RemoteGroup r : userGroups) {
				roles.add(con.getRoleByName(r.getPrincipalName()));
			}
			impl.setRoles(roles.toArray(new Role[0]));

			// Create the remote identity
			final Identity identity = doCreateIdentity(con, impl, password, remoteUser, forceChange);

			// Now reconcile it to get the locally persisted attributes in sync
			reconcileUser(remoteUser, identity);
		} finally {
			// The hook and the check-in also run when remote creation or reconciliation throws,
			// and the exception then propagates to the caller.
			onAfterRunOp();
			checkinConnector(con);
		}

		return remoteUser;

	}

	/**
	 * Scans the user templates for one whose mappedFrom attribute equals mappingName, then returns
	 * the caller's value under that template's resource key. The first matching template with a
	 * value wins. If none matches, defaultValue is returned.
	 */
	protected String getMappedAttribute(String mappingName, String defaultValue, Map<String, String> properties) {
		for (PropertyTemplate template : getUserRepository().getRepositoryTemplates().values()) {
			String mappedFrom = template.getAttributes().get("mappedFrom");
			if (mappingName.equals(mappedFrom)) {
				if (properties.containsKey(template.getResourceKey())) {
					return properties.get(template.getResourceKey());
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Copies the displayName attribute into the full name, asks the PasswordCreator for this
	 * user's initial password, and creates the identity remotely. The connector's result is
	 * returned so the caller can reconcile from it.
	 */
	protected Identity doCreateIdentity(final Connector<?> con, Identity impl, PasswordCreator password,
			RemoteUser remoteUser, boolean forceChange) throws ConnectorException, ResourceException {
		impl.setFullName(impl.getAttribute("displayName"));
		return con.createIdentity(impl, password.createPassword(remoteUser));
	}

	/**
	 * The remote update runs in the beforeOperation callback of the repository save that stores
	 * the given properties. Group changes and entity-stored properties go to the directory. Other
	 * writable properties are saved locally in a second, separate save.
	 */
	@Override
	public Principal updateUser(final Realm realm, final Principal user, final String principalName,
			final Map<String, String> properties, final List<Principal> principals) throws ResourceException {

		final RemoteUser remoteUser = (RemoteUser) user;

		getUserRepository().saveUser(remoteUser, properties, new TransactionAdapter<RemoteUser>() {

			@Override
			public void beforeOperation(RemoteUser updatedUser, Map<String, String> properties)
					throws ResourceException {
				try {
					onBeforeRunOp(remoteUser.getRealm());
					// Reloads the stored user by id and initialises it through Hibernate, so its
					// current group set can be compared with the requested one. This local
					// variable shadows the outer remoteUser for the rest of the callback.
					RemoteUser remoteUser = (RemoteUser) getUserRepository().getUserByIdAndType(updatedUser.getId(),
							updatedUser.getRealm(), PrincipalType.USER);
					Hibernate.initialize(remoteUser);

					boolean groupsUpdated = false;
					// Membership counts as changed when either list holds a principal the other
					// lacks. A null principals list leaves the groups alone. For example, stored
					// {A,B} against requested {A} passes the first loop, and the second loop then
					// finds B and marks a change.
					if (principals != null) {

						for (Principal group : principals) {
							if (!remoteUser.getGroups().contains(group)) {
								groupsUpdated = true;
								break;
							}
						}

						if (!groupsUpdated) {
							for (Principal group : remoteUser.getGroups()) {
								if (!principals.contains(group)) {
									groupsUpdated = true;
									break;
								}
							}
						}
					}

					// Update or account (either data, group membership or both)
					// are required
					Map<String, String> entityProperties = new HashMap<String, String>();
					Map<String, String> extendedProperties = new HashMap<>();

					Map<String, PropertyTemplate> templates = getUserRepository().getRepositoryTemplates();
					for (PropertyTemplate template : templates.values()) {
						if (template.isReadOnly()) {
							if (log.isDebugEnabled()) {
								log.debug("Ignoring read-only property " + template.getResourceKey());
							}
						} else {
							// For entity-stored templates, both the value under the mapsFrom key
							// and the value under the template's own key are copied when present.
							// Any other store sends the value to extendedProperties for local
							// saving.
							if (template.getPropertyStore() instanceof EntityResourcePropertyStore) {
								String mapsFrom = template.getAttributes().get(MAPS_FROM);
								if (Objects.nonNull(mapsFrom)) {
									if (properties.containsKey(mapsFrom)) {
										entityProperties.put(mapsFrom, properties.get(mapsFrom));
									}
								}
								if (properties.containsKey(template.getResourceKey())) {
									entityProperties.put(template.getResourceKey(), properties.get(template.getResourceKey()));
								}
							} else {
								if (properties.containsKey(template.getResourceKey())) {
									extendedProperties.put(template.getResourceKey(), properties.get(template.getResourceKey()));
								}
							}
						}
					}

					// A read-only realm skips the directory entirely but still saves extended
					// properties below. A connector is checked out only when there are entity
					// values or group changes to send.
					if (!isReadOnly(remoteUser.getRealm())) {
						if (!entityProperties.isEmpty() || groupsUpdated) {
							Connector<?> con = checkoutConnector(remoteUser.getRealm());
							Set<RemoteGroup> userGroups;

							// When membership changed, only the RemoteGroup entries of the request
							// are kept. Otherwise the stored groups are sent again, because
							// setRoles below sets the identity's role list from this set.
							if (groupsUpdated) {
								userGroups = new HashSet<RemoteGroup>();
								for (Principal p : principals) {
									if (p instanceof RemoteGroup) {
										userGroups.add((RemoteGroup) p);
									}
								}
							} else {
								userGroups = remoteUser.getGroups();
							}

							try {
								Identity identity = con.getIdentityByName(remoteUser.getPrincipalName());
								Map<String, String> identityProperties = new HashMap<>();

								/*
								 * Map the entity properties onto the remote
								 * identity.
								 */
								for (PropertyTemplate template : templates.values()) {
									if (template.getPropertyStore() instanceof EntityResourcePropertyStore) {
										if (!populateIdentity(entityProperties, identity, template)) {
											if (entityProperties.containsKey(template.getResourceKey())) {
												identityProperties.put(template.getResourceKey(),
														properties.get(template.getResourceKey()));
											}
										} else {
											if (entityProperties.containsKey(template.getResourceKey())) {
												identityProperties.put(template.getResourceKey(),
														entityProperties.get(template.getResourceKey()));
											}
										}
									}
								}

								// Add roles to the remote identity
								List<Role> roles = new ArrayList<Role>();
								for (RemoteGroup r : userGroups) {
									roles.add(con.getRoleByName(r.getPrincipalName()));
								}
								identity.setRoles(roles.toArray(new Role[0]));

								populateConnectorIdentityForUpdate(identityProperties, con, identity);

								// Update the user remotely, to get any locally
								// changed data changed remotely
								con.updateIdentity(identity);

								// Make sure the remote users group is also set.
								remoteUser.setGroups(userGroups);

								// The cached remote id and hash for the user
								// must be reset to ensure it gets updated
								// during the next sync
								ReconcileUtils.cacheUserGuidHashAndRemoteId(remoteUser.getRemoteId(),
										remoteUser.getHash(), remoteUser.getId(), remoteUser.getRealm());

							} finally {
								checkinConnector(con);
							}

						}
					}

					// Non-entity properties are saved by a nested save with an empty operation
					// list, so no callback runs for that save.
					if (!extendedProperties.isEmpty()) {
						getUserRepository().saveUser(remoteUser, extendedProperties, new TransactionOperation[0]);
					}
				} finally {
					onAfterRunOp();
				}
			}
		});
		return remoteUser;
	}

	/**
	 * Works like updateUser but without any group handling. It also pushes email or mobile changes
	 * made on the entity object itself when the properties map does not contain that key.
	 */
	@Override
	public Principal updateUserProperties(Principal principal, Map<String, String> properties)
			throws ResourceException {
		final RemoteUser remoteUser = (RemoteUser) principal;
		getUserRepository().saveUser(remoteUser, properties, new TransactionAdapter<RemoteUser>() {
			@Override
			public void beforeOperation(RemoteUser updatedUser, Map<String, String> properties)
					throws ResourceException {
				try {
					onBeforeRunOp(principal.getRealm());
					RemoteUser remoteUser = (RemoteUser) getUserRepository().getUserByIdAndType(updatedUser.getId(),
							updatedUser.getRealm(), PrincipalType.USER);
					Hibernate.initialize(remoteUser);

					// Update or account (either data, group membership or both)
					// are required
					Map<String, String> entityProperties = new HashMap<String, String>();
					Map<String, String> extendedProperties = new HashMap<>();

					for (PropertyTemplate template : getUserRepository().getRepositoryTemplates().values()) {
						if (template.isReadOnly()) {
							if (log.isDebugEnabled()) {
								log.debug("Ignoring read-only property " + template.getResourceKey());
							}
						} else {
							// A template mapped to email or mobile whose key is absent from the
							// map is fed from updatedUser when that value is set and differs from
							// the stored user. For example, a stored email old and an entity email
							// new put new under the template's key.
							if (StringUtils.isNotBlank(template.getMapping()) && !properties.containsKey(template.getResourceKey())) {
								switch (template.getMapping()) {
								case MAPPED_EMAIL_ADDRESS:
									if (Objects.nonNull(updatedUser.getEmail()) && !updatedUser.getEmail().equals(remoteUser.getEmail())) {
										entityProperties.put(template.getResourceKey(), updatedUser.getEmail());
									}
									break;
								case MAPPED_MOBILE_NUMBER:
									if (Objects.nonNull(updatedUser.getMobile()) && !updatedUser.getMobile().equals(remoteUser.getMobile())) {
										entityProperties.put(template.getResourceKey(), updatedUser.getMobile());
									}
									break;
								}
							}

							// A template marked userAttribute=true is always stored locally, even
							// when it is entity-stored, because this check runs before the store
							// check.
							if ("true".equals(template.getAttributes().get("userAttribute"))) {
								if (properties.containsKey(template.getResourceKey())) {
									extendedProperties.put(template.getResourceKey(), properties.get(template.getResourceKey()));
								}
							} else if (template.getPropertyStore() instanceof EntityResourcePropertyStore) {
								if (properties.containsKey(template.getResourceKey())) {
									entityProperties.put(template.getResourceKey(), properties.get(template.getResourceKey()));
								}

							} else {
								if (properties.containsKey(template.getResourceKey())) {
									extendedProperties.put(template.getResourceKey(), properties.get(template.getResourceKey()));
								}
							}
						}
					}

					// Only entity properties go to the directory here. The identity is fetched
					// fresh by principal name, given the new attributes and written back.
					if (!isReadOnly(remoteUser.getRealm())) {
						if (!entityProperties.isEmpty()) {
							Connector<?> con = checkoutConnector(principal.getRealm());
							try {
								Identity identity = con.getIdentityByName(principal.getPrincipalName());
								populateConnectorIdentityForUpdate(entityProperties, con, identity);
								// Update the user remotely, to get any locally
								// changed data changed remotely
								con.updateIdentity(identity);
								// The cached remote id and hash for the user
								// must be reset to ensure it gets updated
								// during the next sync
								ReconcileUtils.cacheUserGuidHashAndRemoteId(remoteUser.getRemoteId(),
										remoteUser.getHash(), remoteUser.getId(), principal.getRealm());
							} finally {
								checkinConnector(con);
							}
						}
					}
					if (!extendedProperties.isEmpty()) {
						getUserRepository().saveUser(remoteUser, extendedProperties, new TransactionOperation[0]);
					}
				} finally {
					onAfterRunOp();
				}
			}
		});
		return remoteUser;
	}

	/**
	 * Sets every entry as a multi-valued attribute after explodeValues splits its value. The keys
	 * are used unchanged as the remote attribute names.
	 */
	protected void populateConnectorIdentityForUpdate(Map<String, String> entityProperties, final Connector<?> con,
			Identity impl) {

		for (String key : entityProperties.keySet()) {
			if (log.isDebugEnabled()) {
				log.debug("Setting attribute " + key + "=" + entityProperties.get(key));
			}
			impl.setAttribute(key, ResourceUtils.explodeValues(entityProperties.get(key)));
		}
	}

	/**
	 * A group's GUID is its stored remote id.
	 */
	@Override
	protected String getGuid(RemoteGroup principal) {
		return principal.getRemoteId();
	}

	@Override
	public void setPassword(Principal principal, String password, boolean passwordChangeAtNextLogon,
			boolean administrator) throws ResourceException {
		// Converts the password to a char array and delegates to the char overload.
		setPassword(principal, password.toCharArray(), passwordChangeAtNextLogon, administrator);
	}

	/**
	 * The directory call runs under runOp. The user is then re-read through reconcileUser so local
	 * state reflects the directory, and only after that is the cached hash dropped. administrator
	 * selects the administrative reset type instead of the user reset type. The principal must be
	 * a RemoteUser to supply its remote id.
	 */
	@Override
	public void setPassword(final Principal principal, final char[] password, final boolean forceChangeAtNextLogon,
			final boolean administrator) throws ResourceException {
		final Connector<?> connector = checkoutConnector(principal.getRealm());
		try {

			runOp(principal.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					connector.setPassword(principal.getPrincipalName(), ((RemoteUser) principal).getRemoteId(),
							password, forceChangeAtNextLogon, administrator ? Connector.PasswordResetType.ADMINISTRATIVE
									: Connector.PasswordResetType.USER);
					return null;
				}
			});

			reconcileUser(principal);
			
			// Drop any cached password hash, it is no longer valid
			cachedPasswords.remove(getPasswordCacheKey(principal));

		} catch (IOException e) {
			log.error("Failed to set password", e);
			throw new ResourceCreationException(RESOURCE_BUNDLE, "error.setPassword", e.getMessage());
		} finally {
			checkinConnector(connector);
		}
	}

	/**
	 * Unlike setPassword, every exception here is turned into error.setPassword, including
	 * exceptions from reconcileUser.
	 */
	@Override
	public void changePassword(final Principal principal, final char[] oldPassword, final char[] newPassword)
			throws ResourceException {
		
		cachedPasswords.remove(getPasswordCacheKey(principal)); //will be rebuilt (if enabled) on next use
		final Connector<?> connector = checkoutConnector(principal.getRealm());
		try {

			runOp(principal.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					connector.changePassword(principal.getPrincipalName(), ((RemoteUser) principal).getRemoteId(),
							oldPassword, newPassword);
					return null;
				}
			});
			reconcileUser(principal);

		} catch (Exception e) {
			log.error("Failed to set password", e);
			throw new ResourceCreationException(RESOURCE_BUNDLE, "error.setPassword", e.getMessage());
		} finally {
			checkinConnector(connector);
		}

	}

	/**
	 * The connector is checked out before the capability check, and the finally block returns it
	 * on every path. The identity is looked up by principal name and disabled, and the reconciled
	 * principal is returned.
	 */
	@Override
	public Principal disableAccount(final Principal principal) throws ResourceException {
		final Connector<?> con = checkoutConnector(principal.getRealm());
		try {
			if (!supportsAccountDisable(principal.getRealm())) {
				throw new ResourceChangeException(RESOURCE_BUNDLE, "error.operationNotSupported");
			}
			runOp(principal.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					con.disableIdentity(con.getIdentityByName(principal.getPrincipalName()));
					return null;
				}
			});

			return reconcileUser(principal);
		} catch (IOException e) {
			log.error("Failed to disable account", e);
			throw new ResourceChangeException(RESOURCE_BUNDLE, "error.disableAccount", e.getMessage());
		} finally {
			checkinConnector(con);
		}
	}

	/**
	 * Fetches the current identity by principal name and delegates to the two-argument reconcile.
	 */
	@Override
	public Principal reconcileUser(Principal principal) throws ResourceException {
		Connector<?> con = checkoutConnector(principal.getRealm());
		try {
			return reconcileUser(principal, con.getIdentityByName(principal.getPrincipalName()));
		} finally {
			checkinConnector(con);
		}

	}

	/**
	 * Maps a remote identity onto the local user. A role becomes a local group only when a group
	 * with the same name already exists in this realm, and other roles are ignored. Attributes are
	 * routed through property templates, and a hash comparison decides whether anything is saved.
	 */
	protected Principal reconcileUser(Principal principal, Identity identity) throws ResourceException {
		final RemoteUser remoteUser = (RemoteUser) principal;
		Set<RemoteGroup> userGroups = new HashSet<RemoteGroup>();
		Realm realm = principal.getRealm();
		onBeforeRunOp(realm);
		try {
			for (Role r : identity.getRoles()) {
				RemoteGroup group = getGroupRepository().getGroupByName(r.getPrincipalName(), realm);
				if (group != null) {
					userGroups.add(group);
				}
			}

			Map<String, String> properties = new HashMap<String, String>();

			// A template mapping guid, fullName, email, mobile, otherName or principalName reads
			// the dedicated identity field instead of the raw attribute. An attribute without a
			// template is kept under its own name unless a template already filled that key.
			for (String name : identity.getAttributes().keySet()) {
				PropertyTemplate template = getUserRepository().getPropertyTemplate(principal, name);
				if (Objects.nonNull(template)) {
					String mapping = template.getAttributes().get(MAPPING);
					String val;
					if (MAPPED_GUID.equals(mapping)) {
						val = identity.getGuid();
					} else if (MAPPED_FULL_NAME.equals(mapping)) {
						val = identity.getFullName();
					} else if (MAPPED_EMAIL_ADDRESS.equals(mapping)) {
						val = identity.getAddress(Media.email);
					} else if (MAPPED_MOBILE_NUMBER.equals(mapping)) {
						val = identity.getAddress(Media.mobile);
					} else if (MAPPED_OTHER_NAME.equals(mapping)) {
						val = identity.getOtherName();
					} else if(MAPPED_PRINCIPAL_NAME.equals(mapping)) {
						val = identity.getPrincipalName();
					} else {
						val = identity.getAttribute(template.getResourceKey());
					}
					if(log.isInfoEnabled()) {
						log.info("Setting user {} property {} to {}", principal.getPrincipalName(), template.getResourceKey(), val == null ? "<null>" : val);
					}
					properties.put(template.getResourceKey(), val);
				} else {
					if (!properties.containsKey(name))
						properties.put(name, identity.getAttribute(name));
				}
			}

			// ReconcileUtils.populateUser takes an adapter over the identity, the user, the
			// resolved groups and the value of the email attribute, and returns a hash. Equal
			// hashes skip the save, the evict and the cache update, and the principal is returned
			// as passed in.
			int existingHash = remoteUser.getHash();
			int currentHash = ReconcileUtils.populateUser(
					new Identity4jUser(identity, getUserRepository().getRepositoryTemplates(),
							getGroupRepository().getRepositoryTemplates()),
					remoteUser, userGroups, identity.getAttribute(getEmailAttribute()));

			if (existingHash == currentHash) {
				return principal;
			}

			remoteUser.setGroups(userGroups);

			// onReconcileUser runs as the save's beforeOperation, so subclasses can adjust the
			// user before it is persisted.
			getUserRepository().saveUser(remoteUser, properties, new TransactionAdapter<RemoteUser>() {
				@Override
				public void beforeOperation(RemoteUser resource, Map<String, String> properties)
						throws ResourceException {
					onReconcileUser(remoteUser, identity);
				}
			});

			// The user is evicted from the repository after saving. The reconcile cache then
			// records its remote id, new hash and id.
			getUserRepository().evict(remoteUser);

			ReconcileUtils.cacheUserGuidHashAndRemoteId(remoteUser.getRemoteId(), remoteUser.getHash(),
					remoteUser.getId(), realm);

			return remoteUser;
		} finally {
			onAfterRunOp();
		}

	}

	/**
	 * Hook for subclasses; the default does nothing.
	 */
	protected void onReconcileUser(RemoteUser remoteUser, Identity identity) {
	}

	/**
	 * Mirrors disableAccount and is guarded by the same accountDisable capability.
	 */
	@Override
	public Principal enableAccount(final Principal principal) throws ResourceException {
		final Connector<?> con = checkoutConnector(principal.getRealm());
		try {
			if (!supportsAccountDisable(principal.getRealm())) {
				throw new ResourceChangeException(RESOURCE_BUNDLE, "error.operationNotSupported");
			}
			runOp(principal.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					con.enableIdentity(con.getIdentityByName(principal.getPrincipalName()));
					return null;
				}
			});

			return reconcileUser(principal);
		} catch (IOException e) {
			log.error("Failed to enable account", e);
			throw new ResourceChangeException(RESOURCE_BUNDLE, "error.enableAccount", e.getMessage());
		} finally {
			checkinConnector(con);
		}
	}

	/**
	 * Guarded by the accountLocking capability; otherwise it follows the same steps as
	 * disableAccount.
	 */
	@Override
	public Principal unlockAccount(final Principal principal) throws ResourceException {
		final Connector<?> con = checkoutConnector(principal.getRealm());
		try {
			if (!supportsAccountUnlock(principal.getRealm())) {
				throw new ResourceChangeException(RESOURCE_BUNDLE, "error.operationNotSupported");
			}
			runOp(principal.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					con.unlockIdentity(con.getIdentityByName(principal.getPrincipalName()));
					return null;
				}
			});

			return reconcileUser(principal);
		} catch (IOException e) {
			log.error("Failed to unlock account", e);
			throw new ResourceChangeException(RESOURCE_BUNDLE, "error.disableAccount", e.getMessage());
		} finally {
			checkinConnector(con);
		}
	}

	/**
	 * Creates the role remotely with an empty id and the given name, then syncs membership,
	 * populates the local RemoteGroup from the role and saves it. The group has no id yet, so
	 * synchronizeMembers works on this object directly instead of reloading one.
	 */
	@Override
	public Principal createGroup(Realm realm, String principalName, Map<String, String> properties,
			List<Principal> users, List<Principal> groups) throws ResourceException {

		Connector<?> con = checkoutConnector(realm);
		try {

			onBeforeRunOp(realm);

			Role impl = new RoleImpl("", principalName);

			RemoteGroup remoteGroup = new RemoteGroup();
			remoteGroup.setRealm(realm);
			remoteGroup.setPrincipalType(PrincipalType.GROUP);

			// Unlike updateGroup, this copies every writable template, not only the keys present
			// in properties.
			for (PropertyTemplate template : getGroupRepository().getPropertyTemplates(null)) {
				if (template.isReadOnly()) {
					continue;
				}
				impl.setAttribute(template.getResourceKey(),
						ResourceUtils.explodeValues(properties.get(template.getResourceKey())));
			}

			// The role returned by the connector replaces the local one, so membership sync and
			// population see what the directory stored.
			impl = con.createRole(impl);

			// Sync the group membership with the local database
			synchronizeMembers(remoteGroup, impl, users, groups, con);

			// Resolve any attributes
			ReconcileUtils.populateGroup(
					new Identity4jGroup(impl, getGroupRepository().getRepositoryTemplates()), remoteGroup,
					getGroupMembershipAttributeName());
			getGroupRepository().saveGroup(remoteGroup, properties, new TransactionOperation[0]);
			return remoteGroup;
		} finally {
			onAfterRunOp();
			checkinConnector(con);
		}
	}

	@Override
	public String getGroupMembershipAttributeName() {
		return "member";
	}

	/**
	 * Requires the changePassword license feature. It then builds a throwaway connector, which is
	 * not pooled and is closed by try-with-resources, and checks for either the passwordChange or
	 * the passwordSet capability. A failure to build or close the connector counts as false.
	 */
	@Override
	public boolean canChangePassword(Principal principal) {

		if (enforcementService.isEnabled("changePassword")) {
			try {
				try (Connector<?> c = doCreateConnector(principal.getRealm())) {
					return c.getCapabilities().contains(ConnectorCapability.passwordChange)
							|| c.getCapabilities().contains(ConnectorCapability.passwordSet);
				}
			} catch (ResourceException | IOException ioe) {
				return false;
			}

		}
		return false;
	}

	/**
	 * Returns true only when the template has mapsFrom and the properties contain its key. The
	 * value then goes to the full name (skipped when null), email, mobile or other name, or
	 * otherwise becomes a single-valued attribute. An email mapping on an identity that is not an
	 * IdentityImpl falls through to the attribute branch. A false result tells the caller to
	 * handle the key itself.
	 */
	protected boolean populateIdentity(Map<String, String> properties, Identity identity,
			PropertyTemplate template) {
		String mapsFrom = template.getAttributes().get(MAPS_FROM);

		if (Objects.nonNull(mapsFrom)) {
			if (properties.containsKey(template.getResourceKey())) {
				String val = properties.get(template.getResourceKey());
				if (MAPPED_FULL_NAME.equals(mapsFrom) ) {
					if(Objects.nonNull(val)) {
						identity.setFullName(val);
					}
				} else if (MAPPED_EMAIL_ADDRESS.equals(mapsFrom) && identity instanceof IdentityImpl) {
					((IdentityImpl) identity).setAddress(Media.email, val);
				} else if (MAPPED_MOBILE_NUMBER.equals(mapsFrom)) {
					((IdentityImpl) identity).setAddress(Media.mobile, val);
				}
				else if(MAPPED_OTHER_NAME.equals(mapsFrom) ) {
					((IdentityImpl) identity).setOtherName(val);
				} 
				else {
					identity.setAttribute(template.getResourceKey(), new String[] { val });
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public Principal createGroup(Realm realm, String principalName, Map<String, String> properties) throws ResourceException {

		// Empty lists rather than null are passed, so synchronizeMembers gives the new group no
		// members.
		return createGroup(realm, principalName, properties, new ArrayList<Principal>(), new ArrayList<Principal>());
	}

	/**
	 * A local-only delete skips the directory. Otherwise the role is looked up, deleted remotely
	 * under the name the connector reports, and then the local group is removed, all inside runOp.
	 * A remote failure therefore leaves the local group in place.
	 */
	@Override
	public void deleteGroup(Principal group, boolean localDeleteOnly) throws ResourceException {
		final RemoteGroup remoteGroup = ((RemoteGroup) group);

		if (localDeleteOnly) {
			getGroupRepository().deleteGroup(remoteGroup, true);
			return;
		}

		final Connector<?> con = checkoutConnector(group.getRealm());
		try {
			runOp(group.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Role role = con.getRoleByName(group.getPrincipalName());

					con.deleteRole(role.getPrincipalName());
					
					getGroupRepository().deleteGroup(remoteGroup, false);
					return null;
				}
			});
		} catch (IOException e) {
			log.error("Failed to delete remote user", e);
			throw new ResourceChangeException(RESOURCE_BUNDLE, "error.deletingUser", e.getMessage());
		} finally {
			checkinConnector(con);
		}
	}

	/**
	 * The order matters. The local group is first refreshed from the current remote role. Writable
	 * properties present in the map then overwrite role attributes, membership is synced, and the
	 * role is written back before the local save.
	 */
	@Override
	public Principal updateGroup(Realm realm, Principal group, String principalName, Map<String, String> properties,
			List<Principal> users, List<Principal> groups) throws ResourceException {

		final RemoteGroup remoteGroup = ((RemoteGroup) group);

		Connector<?> con = checkoutConnector(realm);
		try {
			onBeforeRunOp(realm);
			Role role = con.getRoleByName(group.getName());

			ReconcileUtils.populateGroup(
					new Identity4jGroup(role, getGroupRepository().getRepositoryTemplates()),
					remoteGroup, getGroupMembershipAttributeName());

			for (PropertyTemplate template : getGroupRepository().getPropertyTemplates(remoteGroup)) {
				if (template.isReadOnly() || !properties.containsKey(template.getResourceKey())) {
					continue;
				}
				role.setAttribute(template.getResourceKey(),
						ResourceUtils.explodeValues(properties.get(template.getResourceKey())));
			}

			// Membership is synced only when at least one list is given. Inside
			// synchronizeMembers, a null list leaves that side unchanged.
			if (users != null || groups != null) {
				synchronizeMembers(remoteGroup, role, users, groups, con);
			}

			con.updateRole(role);

			getGroupRepository().saveGroup(remoteGroup, properties, new TransactionOperation[0]);

			// The cached remote id and hash for the group must be reset to ensure it
			// gets updated during the next sync
			ReconcileUtils.cacheUserGuidHashAndRemoteId(remoteGroup.getRemoteId(), remoteGroup.getHash(),
					remoteGroup.getId(), realm);

			return remoteGroup;
		} finally {
			onAfterRunOp();
			checkinConnector(con);
		}
	}

	/**
	 * Both paths remove the cached password hash. The remote path removes it only after the
	 * directory delete and the local delete succeed.
	 */
	@Override
	public void deleteUser(Principal user, boolean localDeleteOnly) throws ResourceException {

		final RemoteUser remoteUser = ((RemoteUser) user);

		if (localDeleteOnly) {
			getUserRepository().deleteUser(remoteUser, true);
			
			//Remove with cached password if there is one
			cachedPasswords.remove(getPasswordCacheKey(user));
			
			return;
		}

		final Connector<?> con = checkoutConnector(user.getRealm());
		try {
			runOp(user.getRealm(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Identity identity = con.getIdentityByName(user.getPrincipalName());

					con.deleteIdentity(identity.getPrincipalName());
					
					getUserRepository().deleteUser(remoteUser, false);
					
					//Remove with cached password if there is one
					cachedPasswords.remove(getPasswordCacheKey(user));
					
					return null;
				}
			});
		} catch (IOException e) {
			log.error("Failed to delete remote user", e);
			throw new ResourceChangeException(RESOURCE_BUNDLE, "error.deletingUser", e.getMessage());
		} finally {
			checkinConnector(con);
		}
	}

	@Override
	public void deleteRealm(Realm realm) throws ResourceException {
		// Removes local groups before local users for the realm.
		getGroupRepository().deleteRealm(realm);
		getUserRepository().deleteRealm(realm);
	}

	/**
	 * Wraps an identity with the current user and group templates, the same kind of adapter that
	 * reconcileUser builds.
	 */
	public Identity4jUser createUserAdapter(Identity identity) {
		return new Identity4jUser(identity, getUserRepository().getRepositoryTemplates(),
				getGroupRepository().getRepositoryTemplates());
	}

	@Override
	public final void testConnection(Map<String, String> newProperties, RealmProvider.TestConnectionRetry redo)
			throws ResourceException {

		// For a realm that is not saved yet, the given properties are used as they stand.
		doTestConnection(newProperties, true, redo);
	}

	@Override
	public final void testConnection(Map<String, String> properties, Realm realm, RealmProvider.TestConnectionRetry redo)
			throws ResourceException {

		// For an existing realm, encrypted and missing values are first filled from the stored
		// settings.
		properties = processRealmProperties(properties, realm);
		doTestConnection(properties, false, redo);
	}

	/**
	 * Builds a one-off connector and fails with error.noObjects when it counts zero identities.
	 * The connector is always closed, and errors on close are ignored.
	 */
	protected void doTestConnection(Map<String, String> newProperties, boolean newRealm, RealmProvider.TestConnectionRetry redo)
			throws ResourceException {

		Connector<?> connector = createConnectorFromProperties(newProperties);
		try {
			if (connector.countIdentities(OperationContext.createDefault()).amount() == 0) {
				throw new ResourceException(RESOURCE_BUNDLE, "error.noObjects");

			}
		} finally {
			try {
				connector.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns the input map itself when nothing needs filling and a copy otherwise. An encrypted
	 * value is replaced by the provider's decrypted stored value, and on failure it stays
	 * encrypted with a warning. A key absent from the input is filled from the stored realm
	 * properties unless the stored value equals the template default. For example, a missing key
	 * whose stored value equals the default stays absent.
	 */
	protected Map<String, String> processRealmProperties(Map<String, String> properties, Realm realm) {
		Map<String, String> nproperties = null;

		try {
			RealmProvider realmProvider = realmService.getProviderForRealm(realm);

			for (PropertyCategory templ : realmService.getRealmPropertyTemplates(realm)) {
				for (AbstractPropertyTemplate apt : templ.getTemplates()) {

					if (apt.isEncrypted() && properties.containsKey(apt.getResourceKey())) {
						String val = properties.get(apt.getResourceKey());

						// The decrypted value comes from the stored realm setting, not from
						// decrypting the supplied string.
						if (ResourceUtils.isEncrypted(val)) {
							try {
								String dec = realmProvider.getDecryptedValue(realm, apt.getResourceKey());
								if (nproperties == null) {
									nproperties = new HashMap<String, String>(properties);
								}
								nproperties.put(apt.getResourceKey(), dec);
							} catch (Exception e) {
								log.warn("Unable to decrypt " + apt.getResourceKey() + "; returning encrypted", e);
							}
						}
					}

					if (!properties.containsKey(apt.getResourceKey())) {
						if (nproperties == null) {
							nproperties = new HashMap<String, String>(properties);
						}

						String v = realmService.getRealmProperty(realm, apt.getResourceKey());

						if (!Objects.equals(v, apt.getDefaultValue())) {
							nproperties.put(apt.getResourceKey(), v);
						}

					}
				}
			}

		} catch (AccessDeniedException ade) {
			// An AccessDeniedException is rethrown as an unchecked IllegalStateException.
			throw new IllegalStateException(ade.getMessage(), ade);
		}

		return nproperties == null ? properties : nproperties;

	}

	/**
	 * Takes a map of properties (probably from the database, and builds a
	 * connector
	 * 
	 * @param properties
	 * @return
	 * @throws ResourceException
	 */
	abstract public Connector<?> createConnectorFromProperties(Map<String, String> properties)
			throws ResourceException;

	/**
	 * Configure the connector builder. Sub class to override this if they
	 * require custom configuration
	 * 
	 * @param properties
	 * @param builder
	 */
	protected void configureBuilder(MultiMap properties, ConnectorBuilder builder) {
		
	}

	/**
	 * Takes the realm properties and builds an I4J multi map setting the correct
	 * connector parameters for the particular provider.
	 * 
	 * @param properties
	 * @return
	 * @throws ResourceException
	 */
	abstract protected MultiMap buildParameters(Map<String, String> properties) throws ResourceException;

	/**
	 * Wraps a callable between onBeforeRunOp and onAfterRunOp. RuntimeExceptions and IOExceptions
	 * pass through, and any other checked exception becomes an IOException with the same message
	 * and cause. Calls nest, for example checkoutConnector running its own runOp inside
	 * verifyPassword's, so the hooks can be entered more than once for one operation.
	 */
	public <T> T runOp(Realm realm, Callable<T> callable) throws IOException {
		onBeforeRunOp(realm);
		try {
			return callable.call();
		} catch (RuntimeException re) {
			throw re;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			onAfterRunOp();
		}
	}

	/**
	 * Makes remote membership of role match users and groups. It updates savedRemoteGroup's local
	 * collections but does not save them.
	 */
	protected void synchronizeMembers(RemoteGroup savedRemoteGroup, Role role, List<Principal> users,
			List<Principal> groups, Connector<?> connector) {

		// Store the effective API user names (not the display name) as
		// that is what is required byt the API

		// Remove any users that have been removed
		List<String> members = new ArrayList<String>();

		RemoteGroup sync;
		// A persisted group is reloaded by id with its users and groups initialised, so the stored
		// membership can be compared. A group without an id has no stored members to compare.
		if(savedRemoteGroup.getId() !=null) {
			sync = getGroupRepository().getGroupById(savedRemoteGroup.getId(), savedRemoteGroup.getRealm());
			
			Hibernate.initialize(sync.getUsers());
			Hibernate.initialize(sync.getGroups());
		}
		else{
			sync = savedRemoteGroup;
		}
		

		// A null list leaves that side of the membership as it is.
		if (users != null) {
			// A locally stored user missing from the new list, compared by principal name, has
			// this role removed from its remote identity. Removal from the role list uses Role
			// equality.
			for (RemoteUser ru : sync.getUsers()) {
				if (!containsPrincipal(users, ru)) {
					try {
						Identity id = connector.getIdentityByName(ru.getPrincipalName());
						List<Role> roles = new ArrayList<Role>(Arrays.asList(id.getRoles()));
						roles.remove(role);
						id.setRoles(roles.toArray(new Role[0]));
						connector.updateIdentity(id);
					} catch (PrincipalNotFoundException pnfe) {
						log.warn(String.format("Identity %s  in role %s no longer exists, so cannot be removed from role.",
								ru.getPrincipalName(), role.getPrincipalName()));
					}
				}
			}
			// Local membership is rebuilt from scratch from the new list.
			sync.getUsers().clear();

			// Add new ones and set up backwards associations!

			for (Principal p : users) {
				RemoteUser user = (RemoteUser) p;
				members.add(user.getName());
				sync.getUsers().add(user);
				Identity cid = connector.getIdentityByName(user.getName());
				// The role is added only when no role with the same principal name is already
				// attached, so repeated syncs do not duplicate it.
				if (!containsPrincipal(Arrays.asList(cid.getRoles()), role)) {
					List<Role> newRoles = new ArrayList<Role>(Arrays.asList(cid.getRoles()));
					newRoles.add(role);
					cid.setRoles(newRoles.toArray(new Role[0]));
					connector.updateIdentity(cid);
				}
			}
		}

		if (groups != null) {
			for (RemoteGroup rg : sync.getGroups()) {
				// A child group missing from the new list has this role taken off remotely.
				if (!containsPrincipal(groups, rg)) {
					try {
						Role crole = connector.getRoleByName(rg.getPrincipalName());
						List<Role> roles = new ArrayList<Role>(Arrays.asList(crole.getRoles()));
						roles.remove(role);
						crole.setRoles(roles.toArray(new Role[0]));
						connector.updateRole(crole);
					} catch (PrincipalNotFoundException pnfe) {
						log.warn(String.format("Role %s in role %s no longer exists, so cannot be removed from role.",
								rg.getPrincipalName(), role.getPrincipalName()));
					}
				}
			}
			// Local child groups are rebuilt from the new list, and each listed group's role gets
			// this role in its role list unless a role of that name is already present.
			sync.getGroups().clear();

			for (Principal p : groups) {
				RemoteGroup group = (RemoteGroup) p;

				members.add(group.getName());
				sync.getGroups().add(group);
				Role crole = connector.getRoleByName(group.getName());
				if (!containsPrincipal(Arrays.asList(crole.getRoles()), role)) {
					List<Role> newRoles = new ArrayList<Role>(Arrays.asList(crole.getRoles()));
					newRoles.add(role);
					crole.setRoles(newRoles.toArray(new Role[0]));
					connector.updateRole(crole);
				}
			}
		}
	}

	/**
	 * Matches by principal name only. The first equal name returns true, and an empty list returns
	 * false.
	 */
	boolean containsPrincipal(List<? extends com.identity4j.connector.principal.Principal> list,
			com.identity4j.connector.principal.Principal role) {
		for (com.identity4j.connector.principal.Principal r : list) {
			if (r.getPrincipalName().equals(role.getPrincipalName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same name comparison for platform principals, used to test stored members against the
	 * requested lists.
	 */
	boolean containsPrincipal(List<? extends Principal> list, Principal principal) {
		for (Principal r : list) {
			if (r.getPrincipalName().equals(principal.getPrincipalName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before remote work. Every caller pairs it with onAfterRunOp in a finally block.
	 */
	protected void onBeforeRunOp(Realm realm) {
		// Default does nothing
	}

	protected void onAfterRunOp() {
		// Default does nothing
	}

	@Override
	public PasswordPolicyResource getDefaultPasswordPolicy(Realm realm) {
		// Looks up the default policy for this provider's module within the realm.
		return passwordPolicyResourceService.getDefaultPolicy(realm, getModule());
	}

	@Override
	public PasswordPolicyResource resolvePrincipalPasswordPolicy(Principal principal) {
		// Every principal gets the realm default, with no per-user policy lookup.
		return getDefaultPasswordPolicy(principal.getRealm());
	}

	/**
	 * A pool of idle connectors for one realm, with the realm modified time they were built
	 * against and the last capability set seen. Its pool methods are synchronized on the holder. A
	 * checked-out connector is removed from the list, so each connector serves one caller until it
	 * is checked in.
	 */
	class ConnectorHolder {

		List<Connector<?>> cons = new ArrayList<>();
		Realm realm;
		long lastModified;
		Set<ConnectorCapability> caps;

		/**
		 * Seeds the pool with an existing connector and records its capabilities.
		 */
		ConnectorHolder(Connector<?> con, Realm realm) {
			this(realm);
			cons.add(con);
			caps = con.getCapabilities();
		}

		ConnectorHolder(Realm realm) {
			this.realm = realm;
			this.lastModified = realm.getModifiedDate().getTime();
		}

		/**
		 * Closes every pooled connector, ignoring close errors, and takes the modified time of the
		 * holder's Realm. Connectors checked out at that moment stay open, and checkinConnector
		 * closes them only when their stamp differs from the holder's.
		 */
		synchronized public void reset() {
			for (Connector<?> con : cons) {
				try {
					con.close();
				} catch (IOException e) {
				}
			}
			cons.clear();
			lastModified = realm.getModifiedDate().getTime();
		}

		/**
		 * Null until a connector has been checked out or the seeding constructor has run.
		 */
		public Set<ConnectorCapability> getCaps() {
			return caps;
		}

		synchronized public boolean hasConnector() {
			return !cons.isEmpty();
		}

		/**
		 * Resets the pool when the realm's modified time changed, drops closed connectors, builds
		 * one through connectorFactory when the pool is empty, and then hands out the first. For
		 * example, a holder stamped T1 checked out for a realm now at T2 closes every pooled
		 * connector, stamps T2 and builds a fresh one.
		 */
		synchronized public Connector<?> checkoutConnector(Realm realm) throws IOException {

			long lastModified = realm.getModifiedDate().getTime();
			if (this.lastModified != lastModified) {
				reset();
				// reset stamps the pool from the holder's own Realm object, so this line makes the
				// stamp follow the realm passed in.
				this.lastModified = lastModified;
			}

			for (Iterator<Connector<?>> it = cons.iterator(); it.hasNext();) {
				Connector<?> c = it.next();
				if (!c.isOpen()) {
					log.info("Removing closed connector from cache");
					it.remove();
				}
			}

			if (cons.isEmpty()) {
				cons.add(connectorFactory.createConnector(realm));
			}

			Connector<?> c = cons.remove(0);
			// Capabilities are refreshed on every checkout for supportsConnectorCapability to
			// read.
			caps = c.getCapabilities();
			return c;
		}

		synchronized public void checkinConnector(Connector<?> con) {
			// Do nothing if its already closed
			if (!con.isOpen()) {
				return;
			}

			// Only add the connector if the realm's modification date matches the
			// one of the connector - otherwise its stale
			long lastModified = (long) con.getAttribute("lastModified");
			// The stamp was set by connectorFactory when the connector was built. A connector
			// built before a realm change does not match and is closed, not pooled again.
			if (this.lastModified == lastModified) {
				cons.add(con);
			} else {
				try {
					con.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void resetRealm(Realm realm) throws ResourceNotFoundException, AccessDeniedException {
		// Default does nothing
	}

	/**
	 * Proves a connector can be obtained, building one if the pool is empty, and returns it
	 * straight to the pool. A failure surfaces as error.cannotConnect.
	 */
	@Override
	public void verifyConnection(Realm realm) throws ResourceException {
		Connector<?> connector = checkoutConnector(realm);
		checkinConnector(connector);
	}

	/**
	 * The capability checks below all go through supportsConnectorCapability.
	 */
	public boolean supportsAccountUnlock(Realm realm) throws ResourceException {
		return supportsConnectorCapability(realm, ConnectorCapability.accountLocking);
	}

	public boolean supportsAccountDisable(Realm realm) throws ResourceException {
		return supportsConnectorCapability(realm, ConnectorCapability.accountDisable);
	}

	public boolean supportsThumbnailPhoto(Realm realm) throws ResourceException {
		return supportsConnectorCapability(realm, ConnectorCapability.thumbnailPhoto);
	}

	@Override
	public boolean isEnabled() {
		// Enabled when the license enables this provider's module.
		return enforcementService.isEnabled(getModule());
	}

	/**
	 * Answers from the holder's last seen capabilities when they exist, which needs no connection.
	 * Otherwise it checks out a connector, which also records the capabilities, reads them and
	 * returns the connector.
	 */
	private boolean supportsConnectorCapability(Realm realm, ConnectorCapability connectorCapability)
			throws ResourceException {
		ConnectorHolder ch = cachedConnectors.get(realm);
		if (Objects.nonNull(ch)) {
			Set<ConnectorCapability> caps = ch.getCaps();
			if (Objects.nonNull(caps)) {
				return caps.contains(connectorCapability);
			}
		}

		Connector<?> connector = checkoutConnector(realm);
		try {
			return connector.getCapabilities().contains(connectorCapability);
		} finally {
			checkinConnector(connector);
		}
	}
}
