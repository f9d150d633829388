/* Stand-in for the VoIP SDK's Dimension, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.util;

public class Dimension {
	public int width;
	public int height;
}
