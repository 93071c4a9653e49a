// Stands in for the host server's class.
package com.dalvovel.properties;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class ResourceUtils {

	static final String DELIMITER = "]|[";
	static final String ENCRYPTED_PREFIX = "!ENC!";

	public static String[] explodeValues(String values) {
		return StringUtils.isEmpty(values) ? new String[0] : StringUtils.splitByWholeSeparator(values, DELIMITER);
	}

	public static Collection<String> explodeCollectionValues(String values) {
		return Arrays.asList(explodeValues(values));
	}

	public static <T> String implodeValues(T[] values) {
		return StringUtils.join(values, DELIMITER);
	}

	public static boolean isEncrypted(String value) {
		return value != null && value.startsWith(ENCRYPTED_PREFIX);
	}
}
