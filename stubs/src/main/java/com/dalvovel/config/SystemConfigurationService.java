// Stands in for the host server's class.
package com.dalvovel.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class SystemConfigurationService {

	final Map<String, String> values = new ConcurrentHashMap<>();

	public boolean getBooleanValue(String resourceKey) {
		return Boolean.parseBoolean(values.get(resourceKey));
	}

	public void setValue(String resourceKey, String value) {
		values.put(resourceKey, value);
	}
}
