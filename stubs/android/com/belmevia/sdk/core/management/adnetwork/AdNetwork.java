/* Stand-in for the VoIP SDK's AdNetwork, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.core.management.adnetwork;

public enum AdNetwork {
	ADN_FLURRY
}
