// Stand-in for the Facebook SDK's error type (the sign-in service is not rebuilt here).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
