/* Stand-in for the VoIP SDK's AppUse, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.core.management.affiliate.data;

public enum AppUse {
	USE_PSTN, USE_VOIPCALL, USE_VIDEOCALL, USE_GROUPSERVICES, USE_SMS, USE_RICHMESSAGE
}
