// Stands in for the host server's class.
package com.dalvovel.auth;

public enum AuthenticationModuleType {
	CUSTOM
}
