/* Stand-in for the VoIP SDK's CallInManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.globalcallpane.callin;

import com.belmevia.sdk.lib.data.DataHolderBase;

public class CallInManager extends DataHolderBase<CallInData> {
}
