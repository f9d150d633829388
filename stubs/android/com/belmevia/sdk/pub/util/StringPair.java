/* Stand-in for the VoIP SDK's StringPair, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.util;

public class StringPair {
	public String first;
	public String second;
}
