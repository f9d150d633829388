/* Stand-in for the VoIP SDK's ChatManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.chat;

import com.belmevia.sdk.lib.data.DataHolderBase;
import com.belmevia.sdk.pub.common.SCProfile;

public class ChatManager extends DataHolderBase<SCProfile> {
}
