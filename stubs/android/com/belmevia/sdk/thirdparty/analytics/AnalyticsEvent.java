/* Stand-in for the VoIP SDK's AnalyticsEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.analytics;

public enum AnalyticsEvent {
	RemoveFriend, RemoveContact, RemoveCallHistory, RemoveMessageHistory, RemoveChatHistory
}
