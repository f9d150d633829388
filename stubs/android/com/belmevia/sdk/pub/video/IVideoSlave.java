/* Stand-in for the VoIP SDK's IVideoSlave, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.video;

public interface IVideoSlave {

	void dispose();
}
