/* Stand-in for the VoIP SDK's FbRegData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.facebook;

public class FbRegData {
}
