/* Stand-in for the VoIP SDK's CallMeLinks, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.callme;

public final class CallMeLinks {

	public static class CallMeLink implements com.belmevia.sdk.lib.common.model.callme.CallMeLink {
	}
}
