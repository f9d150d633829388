/* Stand-in for the VoIP SDK's Invitation, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.model.invitation;

public interface Invitation {
}
