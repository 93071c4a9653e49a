// Stands in for the host server's class.
package com.dalvovel.licensing;

/**
 * A licence state; the stand-in only ever has an unlicensed one.
 */
public class LicenseStatus {
}
