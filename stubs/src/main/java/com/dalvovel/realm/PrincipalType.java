// Stands in for the host server's class.
package com.dalvovel.realm;

public enum PrincipalType {
	USER, GROUP
}
