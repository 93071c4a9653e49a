// Stands in for the host server's class.
package com.dalvovel.licensing;

import java.io.IOException;

public interface ConfigurationValidator {

	void validateConfiguration(LicenseStatus status) throws IOException;
}
