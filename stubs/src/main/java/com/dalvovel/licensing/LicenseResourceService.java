// Stands in for the host server's class.
package com.dalvovel.licensing;

import org.springframework.stereotype.Service;

@Service
public class LicenseResourceService {

	public LicenseStatus getCurrentLicense() {
		return new LicenseStatus();
	}
}
