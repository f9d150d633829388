/* Stand-in for the VoIP SDK's ChatManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.core.profile;

public class ChatManager {
}
