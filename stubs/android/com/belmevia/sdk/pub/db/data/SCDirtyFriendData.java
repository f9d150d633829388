/* Stand-in for the VoIP SDK's SCDirtyFriendData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

public class SCDirtyFriendData {
}
