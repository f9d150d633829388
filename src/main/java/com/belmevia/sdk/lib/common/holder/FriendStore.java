/*
 * Holds OnlineStatus values through DataHolderBase and adds no members of its own.
 */
package com.belmevia.sdk.lib.common.holder;

import com.belmevia.sdk.lib.data.DataHolderBase;
import com.belmevia.sdk.lib.util.OnlineStatus;

public final class FriendStore extends DataHolderBase<OnlineStatus> {

}
