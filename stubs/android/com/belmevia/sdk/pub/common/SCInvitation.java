/* Stand-in for the VoIP SDK's SCInvitation, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import com.belmevia.sdk.lib.common.model.invitation.Invitation;

public class SCInvitation implements Invitation {

	/**
	 * No invitation format is known here, so there is no XML.
	 */
	public String toXml() {
		return null;
	}
}
