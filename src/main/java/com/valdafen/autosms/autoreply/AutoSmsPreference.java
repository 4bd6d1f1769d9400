package com.valdafen.autosms.autoreply;

/**
 * Holds the installed version code, which MainActivity compares with the stored one.
 */
public class AutoSmsPreference {
	/**
	 * Zero until some caller sets it.
	 */
	public static int CURRENT_VERSION_CODE = 0;
}
