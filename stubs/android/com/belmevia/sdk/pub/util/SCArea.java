/* Stand-in for the VoIP SDK's SCArea, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.util;

public class SCArea {

	public String getCode() {
		return null;
	}
}
