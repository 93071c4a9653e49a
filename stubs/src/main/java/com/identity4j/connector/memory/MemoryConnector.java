// Stands in for a directory server's identity4j connector, over a MemoryDirectory.
package com.identity4j.connector.memory;

import com.identity4j.connector.AbstractConnector;
import com.identity4j.connector.ConnectorCapability;
import com.identity4j.connector.Count;
import com.identity4j.connector.IdentityProcessor;
import com.identity4j.connector.Media;
import com.identity4j.connector.OperationContext;
import com.identity4j.connector.ResultIterator;
import com.identity4j.connector.WebAuthenticationAPI;
import com.identity4j.connector.exception.ConnectorException;
import com.identity4j.connector.exception.PasswordChangeRequiredException;
import com.identity4j.connector.exception.PrincipalNotFoundException;
import com.identity4j.connector.principal.AbstractPrincipal;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.IdentityImpl;
import com.identity4j.connector.principal.Principal;
import com.identity4j.connector.principal.Role;
import com.identity4j.connector.principal.RoleImpl;
import com.identity4j.util.MultiMap;
import com.identity4j.util.passwords.PasswordCharacteristics;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the directory named by "directory.name". When "directory.url" is tls://host:port, opening
 * also makes a TLS handshake there and asks the JVM's default HostnameVerifier about the session.
 * Reads hand out copies, so a change reaches the directory only through an update.
 */
public class MemoryConnector extends AbstractConnector<MultiMap> {

	final MemoryDirectory directory;
	boolean open = true;

	public MemoryConnector(MultiMap parameters) {
		directory = MemoryDirectory.open(parameters.getStringOrNull("directory.name"));
		String url = parameters.getStringOrNull("directory.url");
		if (StringUtils.isNotBlank(url)) {
			handshake(URI.create(url));
		}
	}

	static void handshake(URI url) {
		boolean verified;
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(url.getHost(), url.getPort())) {
				socket.startHandshake();
				verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(url.getHost(), socket.getSession());
			}
		} catch (Exception e) {
			throw new ConnectorException("Could not open " + url + ": " + e.getMessage(), e);
		}
		if (!verified) {
			throw new ConnectorException("The certificate of " + url.getHost() + " was refused");
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public Set<ConnectorCapability> getCapabilities() {
		return EnumSet.copyOf(directory.capabilities);
	}

	@Override
	public PasswordCharacteristics getPasswordCharacteristics() {
		if (directory.passwordCharacteristics == null) {
			throw new UnsupportedOperationException("The directory keeps no password policy");
		}
		return directory.passwordCharacteristics;
	}

	@Override
	public Count countIdentities(OperationContext opContext) {
		synchronized (directory) {
			return new Count(directory.identities.size());
		}
	}

	@Override
	public ResultIterator<Identity> allIdentities(OperationContext opContext) {
		synchronized (directory) {
			List<Identity> read = new ArrayList<>();
			for (IdentityImpl identity : directory.identities.values()) {
				if (changedSince(identity, opContext)) {
					read.add(copy(identity));
				}
			}
			return results(read);
		}
	}

	@Override
	public ResultIterator<Role> allRoles(OperationContext opContext) {
		synchronized (directory) {
			List<Role> read = new ArrayList<>();
			for (RoleImpl role : directory.roles.values()) {
				if (changedSince(role, opContext)) {
					read.add(copy(role, true));
				}
			}
			return results(read);
		}
	}

	boolean changedSince(Object principal, OperationContext opContext) {
		return opContext.getTag() == null || directory.changes.get(principal) > Long.parseLong(opContext.getTag());
	}

	<T> ResultIterator<T> results(List<T> read) {
		String tag = String.valueOf(directory.tag);
		Iterator<T> it = read.iterator();
		return new ResultIterator<T>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public T next() {
				return it.next();
			}

			public String tag() {
				return tag;
			}
		};
	}

	/**
	 * A wrong password is false; a password that must change throws; the processors get the
	 * identity on success.
	 */
	@Override
	public boolean checkCredentials(String username, char[] password, IdentityProcessor... processors) {
		Identity identity;
		synchronized (directory) {
			identity = copy(identity(username));
			if (!Arrays.equals(directory.passwords.get(username), password)) {
				return false;
			}
			if (directory.mustChangePassword.contains(username)) {
				throw new PasswordChangeRequiredException(username + " must change the password");
			}
		}
		for (IdentityProcessor processor : processors) {
			processor.processIdentity(identity, this);
		}
		return true;
	}

	@Override
	public boolean supportsOptimisedCheckCredentials() {
		return true;
	}

	@Override
	public Identity getIdentityByName(String name) {
		synchronized (directory) {
			return copy(identity(name));
		}
	}

	@Override
	public Identity createIdentity(Identity identity, char[] password) {
		synchronized (directory) {
			if (directory.identities.containsKey(identity.getPrincipalName())) {
				throw new ConnectorException(identity.getPrincipalName() + " already exists");
			}
			IdentityImpl stored = new IdentityImpl(UUID.randomUUID().toString(), identity.getPrincipalName());
			directory.identities.put(stored.getPrincipalName(), stored);
			directory.passwords.put(stored.getPrincipalName(), password.clone());
			store(stored, identity);
			return copy(stored);
		}
	}

	@Override
	public void updateIdentity(Identity identity) {
		synchronized (directory) {
			store(identity(identity.getPrincipalName()), identity);
		}
	}

	@Override
	public void deleteIdentity(String principalName) {
		synchronized (directory) {
			directory.changes.remove(identity(principalName));
			directory.identities.remove(principalName);
			directory.passwords.remove(principalName);
			directory.mustChangePassword.remove(principalName);
		}
	}

	@Override
	public Role getRoleByName(String name) {
		synchronized (directory) {
			return copy(role(name), true);
		}
	}

	@Override
	public Role createRole(Role role) {
		synchronized (directory) {
			if (directory.roles.containsKey(role.getPrincipalName())) {
				throw new ConnectorException(role.getPrincipalName() + " already exists");
			}
			RoleImpl stored = new RoleImpl(UUID.randomUUID().toString(), role.getPrincipalName());
			directory.roles.put(stored.getPrincipalName(), stored);
			store(stored, role);
			return copy(stored, true);
		}
	}

	@Override
	public void updateRole(Role role) {
		synchronized (directory) {
			store(role(role.getPrincipalName()), role);
		}
	}

	/**
	 * Also takes the role from every identity and role that was a member of it.
	 */
	@Override
	public void deleteRole(String principalName) {
		synchronized (directory) {
			RoleImpl role = role(principalName);
			directory.roles.remove(principalName);
			directory.changes.remove(role);
			List<AbstractPrincipal> members = new ArrayList<>(directory.identities.values());
			members.addAll(directory.roles.values());
			for (AbstractPrincipal member : members) {
				List<Role> roles = new ArrayList<>(Arrays.asList(member.getRoles()));
				if (roles.remove(role)) {
					member.setRoles(roles.toArray(new Role[0]));
					directory.changed(member);
				}
			}
		}
	}

	@Override
	public void setPassword(String username, String guid, char[] password, boolean forcePasswordChangeAtLogon,
			PasswordResetType type) {
		synchronized (directory) {
			identity(username);
			directory.passwords.put(username, password.clone());
			if (forcePasswordChangeAtLogon) {
				directory.mustChangePassword.add(username);
			} else {
				directory.mustChangePassword.remove(username);
			}
		}
	}

	@Override
	public void changePassword(String username, String guid, char[] oldPassword, char[] password) {
		synchronized (directory) {
			identity(username);
			if (!Arrays.equals(directory.passwords.get(username), oldPassword)) {
				throw new ConnectorException("The old password of " + username + " is wrong");
			}
			directory.passwords.put(username, password.clone());
			directory.mustChangePassword.remove(username);
		}
	}

	@Override
	public void disableIdentity(Identity identity) {
		account(identity, stored -> stored.setDisabled(true));
	}

	@Override
	public void enableIdentity(Identity identity) {
		account(identity, stored -> stored.setDisabled(false));
	}

	public void lockIdentity(Identity identity) {
		account(identity, stored -> stored.setLocked(true));
	}

	@Override
	public void unlockIdentity(Identity identity) {
		account(identity, stored -> stored.setLocked(false));
	}

	void account(Identity identity, Consumer<IdentityImpl> change) {
		synchronized (directory) {
			IdentityImpl stored = identity(identity.getPrincipalName());
			change.accept(stored);
			directory.changed(stored);
		}
	}

	@Override
	public WebAuthenticationAPI startAuthentication() {
		return new MemoryWebAuthentication();
	}

	IdentityImpl identity(String name) {
		IdentityImpl identity = directory.identities.get(name);
		if (identity == null) {
			throw new PrincipalNotFoundException(name + " is not in the directory");
		}
		return identity;
	}

	RoleImpl role(String name) {
		RoleImpl role = directory.roles.get(name);
		if (role == null) {
			throw new PrincipalNotFoundException(name + " is not in the directory");
		}
		return role;
	}

	/**
	 * Copies what the caller sent onto the stored principal; roles are kept by name and must exist.
	 */
	void store(AbstractPrincipal stored, Principal from) {
		stored.getAttributes().clear();
		copyAttributes(from, stored);
		List<Role> roles = new ArrayList<>();
		for (Role role : from.getRoles()) {
			roles.add(new RoleImpl(role(role.getPrincipalName()).getGuid(), role.getPrincipalName()));
		}
		stored.setRoles(roles.toArray(new Role[0]));
		if (stored instanceof IdentityImpl) {
			IdentityImpl identity = (IdentityImpl) stored;
			Identity source = (Identity) from;
			identity.setFullName(attribute(identity, "displayName", source.getFullName()));
			identity.setOtherName(source.getOtherName());
			identity.setAddress(Media.email, attribute(identity, "mail", source.getAddress(Media.email)));
			identity.setAddress(Media.mobile, attribute(identity, "mobile", source.getAddress(Media.mobile)));
		}
		directory.changed(stored);
	}

	/**
	 * The attribute's value, set from the given one when the attribute has none.
	 */
	static String attribute(IdentityImpl identity, String name, String value) {
		if (identity.getAttribute(name) == null && value != null) {
			identity.setAttribute(name, value);
		}
		return identity.getAttribute(name);
	}

	IdentityImpl copy(IdentityImpl stored) {
		IdentityImpl identity = new IdentityImpl(stored.getGuid(), stored.getPrincipalName());
		copyAttributes(stored, identity);
		identity.setRoles(copyRoles(stored));
		identity.setFullName(stored.getFullName());
		identity.setOtherName(stored.getOtherName());
		identity.setAddress(Media.email, stored.getAddress(Media.email));
		identity.setAddress(Media.mobile, stored.getAddress(Media.mobile));
		identity.setDisabled(stored.isDisabled());
		identity.setLocked(stored.isLocked());
		return identity;
	}

	/**
	 * With member roles, the role's own roles are copied one level deep.
	 */
	RoleImpl copy(RoleImpl stored, boolean withRoles) {
		RoleImpl role = new RoleImpl(stored.getGuid(), stored.getPrincipalName());
		copyAttributes(stored, role);
		if (withRoles) {
			role.setRoles(copyRoles(stored));
		}
		return role;
	}

	static void copyAttributes(Principal from, AbstractPrincipal to) {
		for (Map.Entry<String, String[]> e : from.getAttributes().entrySet()) {
			to.setAttribute(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
		}
	}

	Role[] copyRoles(AbstractPrincipal stored) {
		List<Role> roles = new ArrayList<>();
		for (Role role : stored.getRoles()) {
			roles.add(copy(directory.roles.get(role.getPrincipalName()), false));
		}
		return roles.toArray(new Role[0]);
	}

	/**
	 * A sign-in on the directory's page, identified to it by its state.
	 */
	class MemoryWebAuthentication implements WebAuthenticationAPI {

		final String id = UUID.randomUUID().toString();
		final String state = UUID.randomUUID().toString();
		final long created = System.currentTimeMillis();
		Status status = Status.STARTED;
		String username;

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getState() {
			return state;
		}

		@Override
		public long getCreated() {
			return created;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public String open(String returnTo) {
			status = Status.OPENED;
			return "memory://" + directory.name + "/authorize?state=" + state + "&redirect_uri="
					+ URLEncoder.encode(returnTo, StandardCharsets.UTF_8);
		}

		/**
		 * Accepts the code the directory issued for this state, once.
		 */
		@Override
		public ReturnStatus validate(Map<String, String[]> returnParameters) {
			String[] issued;
			synchronized (directory) {
				issued = directory.codes.remove(state);
			}
			String[] code = returnParameters.get("code");
			if (issued == null || code == null || code.length == 0 || !issued[0].equals(code[0])) {
				return ReturnStatus.FAILED_TO_AUTHENTICATE;
			}
			username = issued[1];
			status = Status.COMPLETE;
			return ReturnStatus.AUTHENTICATED;
		}
	}
}
