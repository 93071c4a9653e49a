// Stands in for the host server's class.
package com.dalvovel.auth;

public class AuthenticationScheme {
}
