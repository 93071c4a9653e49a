// Stands in for the host server's class.
package com.dalvovel.properties;

import java.util.HashMap;
import java.util.Map;

public class PropertyTemplate extends AbstractPropertyTemplate {

	final Map<String, String> attributes = new HashMap<>();
	final Object propertyStore;

	/**
	 * attributes are given as name, value pairs.
	 */
	public PropertyTemplate(String resourceKey, Object propertyStore, String... attributes) {
		this.resourceKey = resourceKey;
		this.propertyStore = propertyStore;
		for (int i = 0; i < attributes.length; i += 2) {
			this.attributes.put(attributes[i], attributes[i + 1]);
		}
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getMapping() {
		return attributes.get("mapping");
	}

	public Object getPropertyStore() {
		return propertyStore;
	}
}
