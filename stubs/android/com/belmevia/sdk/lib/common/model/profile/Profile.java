/* Stand-in for the VoIP SDK's Profile, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.model.profile;

public interface Profile {
}
