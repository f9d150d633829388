/* Stand-in for the VoIP SDK's CallMeLink, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.model.callme;

public interface CallMeLink {
}
