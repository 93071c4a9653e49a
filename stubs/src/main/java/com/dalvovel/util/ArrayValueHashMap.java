// Stands in for the host server's class.
package com.dalvovel.util;

import java.util.Map;

public class ArrayValueHashMap {

	public static String getSingle(Map<String, String[]> map, String name) {
		String[] values = map.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}
}
