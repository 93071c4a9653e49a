// Stands in for the host server's class.
package com.dalvovel.licensing;

import org.springframework.stereotype.Service;

/**
 * Always refuses: no licence is ever held here.
 */
@Service
public class LicenseEnforcementService {

	public boolean isMultipleRealmsSupported(LicenseStatus status) {
		return false;
	}

	public boolean isEnabled(String feature) {
		return false;
	}
}
