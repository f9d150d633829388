/* Stand-in for the VoIP SDK's CreditsData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.core.credits;

public class CreditsData {
}
