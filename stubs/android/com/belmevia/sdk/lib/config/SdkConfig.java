/* Stand-in for the VoIP SDK's SdkConfig, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.config;

public final class SdkConfig {
	public static boolean analyticsEnabled = false;
}
