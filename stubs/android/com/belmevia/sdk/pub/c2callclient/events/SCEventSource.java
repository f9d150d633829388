/* Stand-in for the VoIP SDK's SCEventSource, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

public enum SCEventSource {
	APP,
	SIP
}
