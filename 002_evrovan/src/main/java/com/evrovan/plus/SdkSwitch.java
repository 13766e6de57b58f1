/*
 * Process-wide on/off flag, true by default, read by the analytics entry points.
 */
package com.evrovan.plus;

public final class SdkSwitch {

	private static boolean enabled = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		SdkSwitch.enabled = enabled;
	}
}
