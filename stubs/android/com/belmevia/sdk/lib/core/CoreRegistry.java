/* Stand-in for the VoIP SDK's CoreRegistry, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.core;

import com.belmevia.sdk.pub.util.SCCountry;

public final class CoreRegistry {
	private static final CoreRegistry instance = new CoreRegistry();
	private final LocationManager locationManager = new LocationManager();

	public static CoreRegistry getInstance() {
		return instance;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public static final class LocationManager {

		/**
		 * No location service is asked, so the current country is unknown.
		 */
		public SCCountry getCurrentCountry() {
			return null;
		}
	}
}
