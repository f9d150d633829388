/*
 * Holds a process-wide singleton with an enabled flag and records the time whenever the flag is
 * turned off. A separate static check reads the on/off switch from global preferences and defaults
 * to off.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.prefs.GlobalPrefs;

public final class LocalOfferwallConfig {
	private static LocalOfferwallConfig INSTANCE = new LocalOfferwallConfig();
	
	private boolean enabled = true;
	private long disabledSince = 0;
	
	public static LocalOfferwallConfig getInstance() {
		return INSTANCE;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if(!this.enabled) {
			this.disabledSince = System.currentTimeMillis();
		}
	}
	
	public static boolean isLocalOfferwallEnabled() {
		return GlobalPrefs.getInstance().getBoolean("sc_local_offerwall", false);
	}
}
