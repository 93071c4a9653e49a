/*
 * Bridges identity4j connectors into the generic reconcile job, so users and groups are read from
 * a directory and synchronised into a realm. connect checks out a connector into a shared field,
 * and getUsers and doGetGroups use it, so connect must run before either of them. disconnect
 * checks the connector back in, or closes it. Each group and user reconcile phase from the
 * superclass runs inside the realm provider's runOp. A change tag stored per realm turns repeat
 * syncs into partial reads. reconcileStarted builds the realm's default password policy from the
 * connector, and reconcileCompleted saves it again only when its content hash has changed.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.password.policy.PasswordPolicyResource;
import com.dalvovel.password.policy.PasswordPolicyResourceService;
import com.dalvovel.permissions.AccessDeniedException;
import com.dalvovel.realm.Realm;
import com.dalvovel.remote.reconcile.AbstractReconcileJob;
import com.dalvovel.remote.reconcile.ReconciledGroup;
import com.dalvovel.remote.reconcile.ReconciledUser;
import com.dalvovel.remote.repository.RemoteGroupAttributes;
import com.dalvovel.remote.repository.RemoteUserAttributes;
import com.dalvovel.resource.ResourceException;
import com.dalvovel.resource.ResourceNotFoundException;
import com.dalvovel.resource.TransactionOperation;
import com.dalvovel.utils.FastHash;
import com.identity4j.connector.Connector;
import com.identity4j.connector.ConnectorCapability;
import com.identity4j.connector.OperationContext;
import com.identity4j.connector.ResultIterator;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.Role;
import com.identity4j.util.passwords.PasswordCharacteristics;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractIdentity4jReconcileJob<RU extends RemoteUserAttributes, RG extends RemoteGroupAttributes, P extends PasswordCharacteristics>
		extends AbstractReconcileJob<String, Identity, Role, RU, RG, OperationContext> {

	/**
	 * The name under which the default policy is looked up, and created if missing, in each realm.
	 */
	public static final String DEFAULT_POLICY_NAME = "Default Policy";

	private static Logger log = LoggerFactory.getLogger(AbstractIdentity4jReconcileJob.class);

	@Override
	protected abstract AbstractIdentity4jRealmProvider<RU, RG> getRealmProvider();

	/**
	 * Set by connect and read by getUsers and doGetGroups; it is null until connect has run.
	 */
	private Connector<?> connector;

	/**
	 * Filled by reconcileStarted, and left unchanged if the connector cannot supply password
	 * characteristics. reconcileCompleted does nothing while it is null.
	 */
	protected PasswordPolicyResource defaultDomainPasswordPolicy = null;

	@Autowired
	private PasswordPolicyResourceService passwordPolicyResourceService;

	/**
	 * When true, disconnect checks the connector back into the realm provider rather than closing
	 * it.
	 */
	protected boolean useConnectorCache() {
		return true;
	}

	@Override
	protected OperationContext createOpContext() {
		return OperationContext.createDefault();
	}

	protected void connect(final Realm realm) throws ResourceException {

		connector = getRealmProvider().checkoutConnector(realm);
	}

	/**
	 * With caching off, the connector is closed and an IOException from close is not passed on.
	 */
	protected void disconnect(final Realm realm) {
		if (connector != null) {
			if (useConnectorCache()) {
				getRealmProvider().checkinConnector(connector);
			} else {
				try {
					connector.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected String getGroupMembershipAttributeName() {
		return getRealmProvider().getGroupMembershipAttributeName();
	}

	/**
	 * Runs the superclass group reconciliation as a Callable through the provider's runOp for
	 * getRealm(), and returns its result.
	 */
	@Override
	protected boolean reconcileGroups(final Realm realm, final boolean fireEvents, final boolean clearTags,
			final OperationContext opContext) throws IOException {
		return getRealmProvider().runOp(getRealm(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return doReconcileGroups(realm, fireEvents, clearTags, opContext);
			}
		});
	}

	/**
	 * Lets the anonymous Callable above reach the superclass implementation.
	 */
	private boolean doReconcileGroups(Realm realm, boolean fireEvents, boolean clearTags, OperationContext opContext)
			throws IOException, ResourceException, AccessDeniedException {
		return super.reconcileGroups(realm, fireEvents, clearTags, opContext);
	}

	/**
	 * Runs the superclass cache rebuild through runOp, the same way as group reconciliation.
	 */
	@Override
	protected void reconcileUsersRebuildCache(final Realm realm, final OperationContext opContext)
			throws IOException, ResourceException {
		getRealmProvider().runOp(getRealm(), new Callable<Void>() {
			public Void call() throws Exception {
				doReconcileUsersRebuildCache(realm, opContext);
				return null;
			}
		});
	}

	private void doReconcileUsersRebuildCache(Realm realm, OperationContext opContext)
			throws IOException, ResourceException, AccessDeniedException {
		super.reconcileUsersRebuildCache(realm, opContext);
	}

	/**
	 * Runs the superclass reconciliation from cache through runOp, and returns its boolean result.
	 */
	@Override
	protected boolean reconcileUsersFromCache(final Realm realm, final boolean clearTags, final OperationContext opContext)
			throws IOException, ResourceException {
		return getRealmProvider().runOp(getRealm(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return doReconcileUsersFromCache(realm, clearTags, opContext);
			}
		});
	}

	/**
	 * Reads password characteristics with a connector of its own, so it does not depend on
	 * connect. It then creates or refreshes the default policy, marks it as the default with the
	 * highest priority, and saves it. UnsupportedOperationException is logged at debug level. Any
	 * other failure is logged, and reconciliation goes on without a refreshed policy.
	 */
	protected void reconcileStarted(Realm realm) throws ResourceException {
		if (log.isInfoEnabled()) {
			log.info("Processing OUs");
		}

		/* Other repositories won't all support this */
		try {
			P domainPolicy = getRealmProvider().runOp(realm, new Callable<P>() {
				@Override
				@SuppressWarnings("unchecked")
				public P call() throws Exception {
					// The finally block checks this connector back in even when
					// getPasswordCharacteristics throws.
					Connector<?> con = getRealmProvider().checkoutConnector(realm);
					try {
						return  (P) con.getPasswordCharacteristics();
					} finally {
						getRealmProvider().checkinConnector(con);
					}
				}
			});
			defaultDomainPasswordPolicy = loadOrSavePasswordPolicy(DEFAULT_POLICY_NAME, realm, domainPolicy);
			if (defaultDomainPasswordPolicy != null) {
				// Integer.MAX_VALUE is the largest possible priority value. It goes into
				// generatePSOHash, so it counts in the hash check in reconcileCompleted.
				defaultDomainPasswordPolicy.setPriority(Integer.MAX_VALUE);
				defaultDomainPasswordPolicy.setProvider(getRealmProvider().getModule());
				defaultDomainPasswordPolicy.setDefaultPolicy(true);
				passwordPolicyResourceService.updateResource(defaultDomainPasswordPolicy);
			}
		} catch(UnsupportedOperationException e) {
			log.debug("Password policies not support for realm " + realm.getName());
		} catch (Exception e) {
			log.error("Could not get password policy from connector for realm " + realm.getName(), e);
		}
	}

	private boolean doReconcileUsersFromCache(Realm realm, boolean clearTags, OperationContext opContext)
			throws IOException, ResourceException, AccessDeniedException {
		return super.reconcileUsersFromCache(realm, clearTags, opContext);
	}

	@Override
	protected PrincipalResults<Role> getGroups(boolean force, OperationContext opContext) throws IOException {
		return doGetGroups("realm.groups.tag", force, opContext);
	}

	/**
	 * Reads the stored tag under tagKey. force, or a blank tag, makes it null, which asks the
	 * connector for every filtered role. For example, stored "t1" with a returned "t1" gives
	 * NO_RESULTS and leaves the stored tag as it is. Stored "t1" with a returned "t2" stores "t2"
	 * and gives PARTIAL_RESULTS. force=true gives ALL_RESULTS.
	 */
	protected PrincipalResults<Role> doGetGroups(String tagKey, boolean force, OperationContext opContext) throws IOException {
		// Connectors without the roles capability get ALL_RESULTS over an empty iterator, and no
		// tag is read or written.
		if (connector.getCapabilities().contains(ConnectorCapability.roles)) {
			String currentTag = getRealmProvider().getValue(getCurrentRealm(), tagKey);
			if (force || StringUtils.isBlank(currentTag)) {
				currentTag = null;
			}
			if (StringUtils.isBlank(currentTag)) {
				log.info("There is no current tag, will read all filtered groups.");
			} else
				log.info(String.format("Reading all groups modified since the tag %s", currentTag));
			

			ResultIterator<Role> allGroups = connector.allRoles(OperationContext.createDefault(opContext, currentTag));
			// Only a non-blank stored tag that matches the returned tag counts as "nothing
			// changed".
			if(StringUtils.isNotBlank(currentTag) && Objects.equals(currentTag, allGroups.tag())) {
				return new PrincipalResults<Role>(PrincipalResultsType.NO_RESULTS, allGroups);	
			}
			if (StringUtils.isBlank(allGroups.tag())) {
				log.info("There is no new tag, the next sync will read all filtered groups.");
			} else
				log.info(String.format("New tag is %s, next sync will read groups modified after this tag",
						allGroups.tag()));

			// The new tag, which may be blank, is stored before the caller iterates the results. A
			// blank tag forces a full read on the next sync.
			getRealmProvider().setValue(getCurrentRealm(), tagKey, allGroups.tag());
			// The result is ALL_RESULTS when either tag is blank, because then the read was not
			// limited to changes since a known tag.
			return new PrincipalResults<Role>(StringUtils.isBlank(allGroups.tag()) || StringUtils.isBlank(currentTag) ? PrincipalResultsType.ALL_RESULTS : PrincipalResultsType.PARTIAL_RESULTS, allGroups);
		} else
			return new PrincipalResults<Role>(PrincipalResultsType.ALL_RESULTS, new Iterator<Role>() {
				@Override
				public boolean hasNext() {
					return false;
				}

				@Override
				public Role next() {
					throw new IllegalStateException();
				}

				@Override
				public void remove() {
					throw new IllegalStateException();
				}
			});
	}

	/**
	 * Uses the same tag flow as doGetGroups, with the fixed key "realm.users.tag" and no
	 * capability check.
	 */
	@Override
	protected PrincipalResults<Identity> getUsers(boolean force, OperationContext opContext) throws IOException {
		String currentTag = getRealmProvider().getValue(getCurrentRealm(), "realm.users.tag");
		if (force || StringUtils.isBlank(currentTag)) {
			currentTag = null;
		}
		if (StringUtils.isBlank(currentTag)) {
			log.info("There is no current tag, will read all filtered users.");
		} else
			log.info(String.format("Reading all users modified since the tag %s", currentTag));

		ResultIterator<Identity> allUsers = connector
				.allIdentities(OperationContext.createDefault(opContext, currentTag));
		if(StringUtils.isNotBlank(currentTag) && Objects.equals(currentTag, allUsers.tag())) {
			return new PrincipalResults<Identity>(PrincipalResultsType.NO_RESULTS, allUsers);	
		}
		
		if (StringUtils.isBlank(allUsers.tag())) {
			log.info("There is no new tag, the next sync will read all filtered users.");
		} else
			log.info(String.format("New tag is %s, next sync will read users modified after this tag",
					allUsers.tag()));
		getRealmProvider().setValue(getCurrentRealm(), "realm.users.tag", allUsers.tag());
		return new PrincipalResults<Identity>(StringUtils.isBlank(allUsers.tag()) || StringUtils.isBlank(currentTag) ?PrincipalResultsType.ALL_RESULTS :  PrincipalResultsType.PARTIAL_RESULTS, allUsers);
	}

	@Override
	protected ReconciledUser createUser(Identity user) {
		return getRealmProvider().createUserAdapter(user);
	}

	/**
	 * Wraps the role with the group repository's property templates, which Identity4jGroup uses to
	 * build its properties.
	 */
	@Override
	protected ReconciledGroup createGroup(Role group) {
		return new Identity4jGroup(group, getRealmProvider().getGroupRepository().getRepositoryTemplates());
	}

	/**
	 * Recomputes the hash of the policy as it stands after reconciliation. It persists the policy
	 * only when the hash differs from the stored one, and turns service failures into
	 * IllegalStateException.
	 */
	protected void reconcileCompleted(Realm realm) {
		if (defaultDomainPasswordPolicy != null) {
			int currentHash = generatePSOHash(defaultDomainPasswordPolicy);
			if (currentHash != defaultDomainPasswordPolicy.getHashValue().intValue()) {
				defaultDomainPasswordPolicy.setHashValue(currentHash);
				try {
					passwordPolicyResourceService.updateResource(defaultDomainPasswordPolicy);
				} catch (ResourceException e) {
					throw new IllegalStateException(e.getMessage(), e);
				} catch (AccessDeniedException e) {
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * An existing policy is overwritten in memory from the connector, but is not saved here;
	 * reconcileStarted saves it. A missing one is created as a system resource with its hash
	 * computed first, so its first reconcileCompleted compares against a real value.
	 */
	protected PasswordPolicyResource loadOrSavePasswordPolicy(String name, Realm realm, P policy)
			throws AccessDeniedException, ResourceException {

		PasswordPolicyResource resource = null;
		try {
			resource = passwordPolicyResourceService.getResourceByName(name, realm);

			loadPSO(policy, resource);
		} catch (ResourceNotFoundException ex) {
			resource = new PasswordPolicyResource();
			resource.setName(name);
			resource.setSystem(true);

			resource.setRealm(realm);

			loadPSO(policy, resource);
			resource.setHashValue(generatePSOHash(resource));
			passwordPolicyResourceService.createResource(resource, new HashMap<String, String>());
		}

		return resource;
	}

	/**
	 * Null fields hash as fixed defaults: an empty DN, true for dictionary words, false for
	 * username and 0 for the numeric fields. The provider, the default flag and additional
	 * analysis are not hashed, so changes to them alone do not trigger the save in
	 * reconcileCompleted.
	 */
	protected int generatePSOHash(PasswordPolicyResource resource) {
		FastHash hash = new FastHash();
		hash.putString(resource.getDN() == null ? "" : resource.getDN());

		hash.putBoolean(resource.getContainDictionaryWord() == null ? true : resource.getContainDictionaryWord());
		hash.putBoolean(resource.getContainUsername() == null ? false : resource.getContainUsername());
		hash.putInt(resource.getMaximumAge() == null ? 0 : resource.getMaximumAge());
		hash.putInt(resource.getMinimumAge() == null ? 0 : resource.getMinimumAge());
		hash.putInt(resource.getMaximumLength() == null ? 0 : resource.getMaximumLength());
		hash.putInt(resource.getMinimumLength() == null ? 0 : resource.getMinimumLength());
		hash.putInt(resource.getMinimumCriteriaMatches() == null ? 0 : resource.getMinimumCriteriaMatches());
		hash.putInt(resource.getMinimumDigits() == null ? 0 : resource.getMinimumDigits());
		hash.putInt(resource.getMinimumLower() == null ? 0 : resource.getMinimumLower());
		hash.putInt(resource.getMinimumSymbol() == null ? 0 : resource.getMinimumSymbol());
		hash.putInt(resource.getMinimumUpper() == null ? 0 : resource.getMinimumUpper());
		hash.putInt(resource.getPasswordHistory() == null ? 0 : resource.getPasswordHistory());
		hash.putInt(resource.getPriority() == null ? 0 : resource.getPriority());
		hash.putString(resource.getValidSymbols());

		return hash.doFinal();
	}
	
	/**
	 * Copies the connector's characteristics into the resource. The maximum and minimum age are
	 * always 0 rather than taken from the domain, and additional analysis is always switched on.
	 */
	protected void loadPSO(P domainPolicy, PasswordPolicyResource defaultPolicyResource) {

		defaultPolicyResource.setMaximumAge(0);
		defaultPolicyResource.setMinimumAge(0);
		defaultPolicyResource.setContainDictionaryWord(domainPolicy.isDictionaryWordsAllowed());
		defaultPolicyResource.setContainUsername(domainPolicy.isContainUsername());
		defaultPolicyResource.setAdditionalAnalysis(true);
		defaultPolicyResource.setMaximumLength(domainPolicy.getMaximumSize());
		defaultPolicyResource.setMinimumCriteriaMatches(domainPolicy.getRequiredMatches());
		defaultPolicyResource.setMinimumDigits(domainPolicy.getMinimumDigits());
		defaultPolicyResource.setMinimumLength(domainPolicy.getMinimumSize());
		defaultPolicyResource.setMinimumLower(domainPolicy.getMinimumLowerCase());
		defaultPolicyResource.setMinimumSymbol(domainPolicy.getMinimumSymbols());
		defaultPolicyResource.setMinimumUpper(domainPolicy.getMinimumUpperCase());
		defaultPolicyResource.setPasswordHistory(domainPolicy.getHistorySize());

		// A fixed symbol set replaces any stored value each time the policy is loaded.
		defaultPolicyResource.setValidSymbols("~!@#$%^&*_-+=`|\\(){}[]:;\"'<>,.?/");
	}

}
