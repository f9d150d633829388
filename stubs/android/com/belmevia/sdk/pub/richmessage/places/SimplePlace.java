/* Stand-in for the VoIP SDK's SimplePlace, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.richmessage.places;

public class SimplePlace {
	public double latitude;
	public double longitude;
	public String reference;
}
