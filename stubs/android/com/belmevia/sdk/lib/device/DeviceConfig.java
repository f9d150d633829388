/* Stand-in for the VoIP SDK's DeviceConfig, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.device;

public final class DeviceConfig {
	private static final DeviceConfig instance = new DeviceConfig();

	public static DeviceConfig instance() {
		return instance;
	}

	public void apply(String config) {
	}
}
