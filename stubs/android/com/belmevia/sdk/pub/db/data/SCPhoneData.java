/* Stand-in for the VoIP SDK's SCPhoneData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

/**
 * A friend's phone number; only named as an element type by the project.
 */
public class SCPhoneData {
}
