/* Stand-in for the VoIP SDK's ImageOwner, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.core;

public interface ImageOwner {
	String getImage(boolean large);

	long getImageModTime();
}
