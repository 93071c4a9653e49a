// Stands in for the host server's class.
package com.dalvovel.json.input;

public class Option {

	final String name;
	final String value;
	final boolean selected;
	final boolean isNameResourceKey;

	public Option(String name, String value, boolean selected, boolean isNameResourceKey) {
		this.name = name;
		this.value = value;
		this.selected = selected;
		this.isNameResourceKey = isNameResourceKey;
	}

	public String getValue() {
		return value;
	}
}
