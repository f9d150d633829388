/* Stand-in for the VoIP SDK's AnalyticsManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.analytics;

/**
 * No analytics service is reachable here, so events are dropped.
 */
public final class AnalyticsManager {

	public static void logEvent(AnalyticsEvent event) {
	}
}
