// Stands in for the host server's class.
package com.dalvovel.utils;

import java.util.Objects;

/**
 * A running hash of the values put into it.
 */
public class FastHash {

	int hash = 17;

	public void putString(String value) {
		hash = 31 * hash + Objects.hashCode(value);
	}

	public void putBoolean(boolean value) {
		hash = 31 * hash + Boolean.hashCode(value);
	}

	public void putInt(int value) {
		hash = 31 * hash + value;
	}

	public int doFinal() {
		return hash;
	}
}
