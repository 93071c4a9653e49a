/*
 * Presents an identity4j Role as a ReconciledGroup. The id is the role GUID, the name is its
 * principal name, and the description is always empty. Properties are built on first request from
 * the property templates and the role attributes, then cached for this object.
 */
package com.dalvovel.identity4j.ads;

import com.dalvovel.properties.PropertyTemplate;
import com.dalvovel.properties.ResourceUtils;
import com.dalvovel.remote.reconcile.ReconciledGroup;
import com.identity4j.connector.principal.Role;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Identity4jGroup implements ReconciledGroup {

	Role role;
	Map<String, String> properties;
	Map<String, PropertyTemplate> templates;

	public Identity4jGroup(Role role, Map<String, PropertyTemplate> templates) {
		this.templates = templates;
		this.role = role;
	}

	public String getId() {
		return role.getGuid();
	}

	public String getPrincipalName() {
		return role.getPrincipalName();
	}

	public String getPrincipalDesc() {
		return "";
	}

	public Set<String> getAttributeNames() {
		return role.getAttributes().keySet();
	}

	/**
	 * Returns null when the role has no attribute with this key.
	 */
	public String[] getAttribute(String key) {
		if (role.getAttributes().containsKey(key)) {
			return role.getAttributes().get(key);
		}
		return null;
	}

	/**
	 * Templates whose mapsFrom is "principalName" or "guid" take those role values; any other
	 * mapsFrom value is skipped. Without mapsFrom, the attribute named by the template's resource
	 * key is used: one value as is, several joined with ResourceUtils.implodeValues, and null or
	 * empty arrays skipped.
	 */
	public Map<String, String> getProperties() {
		if (properties == null) {
			properties = new HashMap<>();
			for (PropertyTemplate template : templates.values()) {
				String mapsFrom = template.getAttributes().get("mapsFrom");
				if (mapsFrom != null) {
					if ("principalName".equals(mapsFrom)) {
						properties.put(template.getResourceKey(), role.getPrincipalName());
					} else if ("guid".equals(mapsFrom)) {
						properties.put(template.getResourceKey(), role.getGuid());
					}
				} else {
					String[] value = role.getAttributes().get(template.getResourceKey());
					if (value != null && value.length == 1) {
						properties.put(template.getResourceKey(), value[0]);
					} else if (value != null && value.length > 1) {
						properties.put(template.getResourceKey(), ResourceUtils.implodeValues(value));
					}
				}
			}
			
			// Also adds attributes whose names are keys of the template map but were not filled by
			// the first loop, with the same single or joined value rule.
			for(String key : role.getAttributes().keySet()) {
				if(templates.containsKey(key) && !properties.containsKey(key)) {
					String[] value = role.getAttributes().get(key);
					if (value != null && value.length == 1) {
						properties.put(key, value[0]);
					} else if (value != null && value.length > 1) {
						properties.put(key, ResourceUtils.implodeValues(value));
					}
				}
			}

		}
		return properties;
	}

}
