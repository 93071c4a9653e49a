// Stands in for the host server's class.
package com.dalvovel.json.input;

import java.util.ArrayList;
import java.util.List;

public class SelectInputField {

	final String resourceKey;
	final String defaultValue;
	final boolean required;
	final String label;
	final List<Option> options = new ArrayList<>();
	String onChange;

	public SelectInputField(String resourceKey, String defaultValue, boolean required, String label) {
		this.resourceKey = resourceKey;
		this.defaultValue = defaultValue;
		this.required = required;
		this.label = label;
	}

	public void setOnChange(String onChange) {
		this.onChange = onChange;
	}

	public void addOption(Option option) {
		options.add(option);
	}

	public List<Option> getOptions() {
		return options;
	}
}
