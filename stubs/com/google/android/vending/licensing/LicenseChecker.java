// Stand-in for the Play licence service: it reaches no server and always refuses the licence,
// whatever the key, policy or device.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	/** The refusal reason the stand-in reports: no licence. */
	public static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(NOT_LICENSED);
	}

	public void onDestroy() {
	}
}
