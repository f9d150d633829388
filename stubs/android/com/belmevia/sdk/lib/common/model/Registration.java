/* Stand-in for the VoIP SDK's Registration, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.model;

public interface Registration {

	interface Data {
	}
}
