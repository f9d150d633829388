/* Stand-in for the VoIP SDK's SCPushMessage, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

/**
 * Only a parameter type of the notifier; no push service is reached here.
 */
public class SCPushMessage {
}
