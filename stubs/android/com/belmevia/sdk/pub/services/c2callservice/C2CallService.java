/* Stand-in for the VoIP SDK's C2CallService, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.services.c2callservice;

/**
 * The SDK's background service; no VoIP engine runs here, so it holds nothing.
 */
public class C2CallService {

	private static final C2CallService instance = new C2CallService();

	public static C2CallService instance() {
		return instance;
	}
}
