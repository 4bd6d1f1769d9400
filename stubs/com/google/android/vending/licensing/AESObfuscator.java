// Stand-in for the Play licensing library's obfuscator; the refusing LicenseChecker stand-in stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
