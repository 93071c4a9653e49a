/*
 * Wraps an identity4j Identity so that reconciliation can read a directory user. The id, names,
 * email, mobile number and disabled flag come straight from the identity, and each of its roles
 * becomes an Identity4jGroup built with the group templates. getProperties turns the user
 * templates into a key-value map. Each value comes either from a named identity field or from the
 * identity attribute whose name is the template's resource key. That map is filled on the first
 * call and reused after that, while getGroups builds a fresh list on every call.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.properties.ResourceUtils;
import com.dalvovel.remote.reconcile.ReconciledGroup;
import com.dalvovel.remote.reconcile.ReconciledUser;
import com.identity4j.connector.Media;
import com.identity4j.connector.principal.Identity;
import com.identity4j.connector.principal.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-only adapter presenting an identity4j Identity to user reconciliation.
 */
public class Identity4jUser implements ReconciledUser {

	Identity identity;
	Map<String, String> properties;
	Map<String, PropertyTemplate> templates;
	/**
	 * Passed unchanged to every group that getGroups creates; it plays no part in this user's own
	 * properties.
	 */
	Map<String, PropertyTemplate> groupTemplates;

	/**
	 * The templates map must be non-null by the time getProperties runs, because that method
	 * iterates its values.
	 */
	public Identity4jUser(Identity identity, Map<String, PropertyTemplate> templates,
			Map<String, PropertyTemplate> groupTemplates) {
		this.identity = identity;
		this.templates = templates;
		this.groupTemplates = groupTemplates;
	}

	public String getId() {
		return identity.getGuid();
	}

	public String getPrincipalName() {
		return identity.getPrincipalName();
	}

	public String getPrincipalDesc() {
		return identity.getFullName();
	}

	public String getEmail() {
		return identity.getAddress(Media.email);
	}

	public String getMobile() {
		return identity.getAddress(Media.mobile);
	}

	public boolean isDisabled() {
		return identity.isDisabled();
	}

	/**
	 * Builds a new list on each call, with one group per role in the order that getRoles yields
	 * them.
	 */
	public List<ReconciledGroup> getGroups() {
		List<ReconciledGroup> groups = new ArrayList<>();
		for (Role role : identity.getRoles()) {
			groups.add(new Identity4jGroup(role, groupTemplates));
		}
		return groups;
	}

	/**
	 * Built once on first call and cached, so later changes to the identity are not seen.
	 */
	public Map<String, String> getProperties() {
		if (properties == null) {
			properties = new HashMap<>();
			// Entries are keyed by each template's resource key, and the keys of the templates map
			// itself are ignored.
			for (PropertyTemplate template : templates.values()) {
				// A mapsFrom value naming an identity field reads that field; any other reads the
				// attribute named by the template key.
				String mapsFrom = template.getAttributes().get("mapsFrom");
				if ("principalName".equals(mapsFrom)) {
					properties.put(template.getResourceKey(), identity.getPrincipalName());
				} else if ("guid".equals(mapsFrom)) {
					properties.put(template.getResourceKey(), identity.getGuid());
				} else if ("fullName".equals(mapsFrom)) {
					properties.put(template.getResourceKey(), identity.getFullName());
				} else if ("email".equals(mapsFrom)) {
					properties.put(template.getResourceKey(), identity.getAddress(Media.email));
				} else if ("mobile".equals(mapsFrom)) {
					properties.put(template.getResourceKey(), identity.getAddress(Media.mobile));
				} else if ("otherName".equals(mapsFrom)) {
					properties.put(template.getResourceKey(), identity.getOtherName());
				} else {
					// A missing attribute or an empty array adds no entry, so the key is absent
					// rather than mapped to null, unlike the field branches above, which store
					// even a null value. An attribute with several values, such as two entries, is
					// joined into one string by ResourceUtils.implodeValues.
					String[] value = identity.getAttributes().get(template.getResourceKey());
					if (value != null && value.length == 1) {
						properties.put(template.getResourceKey(), value[0]);
					} else if (value != null && value.length > 1) {
						properties.put(template.getResourceKey(), ResourceUtils.implodeValues(value));
					}
				}
			}
		}
		return properties;
	}

}
