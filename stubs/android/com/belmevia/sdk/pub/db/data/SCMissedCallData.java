/* Stand-in for the VoIP SDK's SCMissedCallData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

public class SCMissedCallData {
}
