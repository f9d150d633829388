/* Stand-in for the VoIP SDK's SCVideoSlave, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.video;

public class SCVideoSlave implements IVideoSlave {

	@Override
	public void dispose() {
	}
}
