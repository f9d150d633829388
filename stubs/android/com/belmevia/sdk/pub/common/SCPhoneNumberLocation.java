/* Stand-in for the VoIP SDK's SCPhoneNumberLocation, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import com.belmevia.sdk.pub.util.SCCountry;

public class SCPhoneNumberLocation {
	public SCCountry country;
}
