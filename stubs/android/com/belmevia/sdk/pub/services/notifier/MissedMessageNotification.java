/* Stand-in for the VoIP SDK's MissedMessageNotification, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.services.notifier;

/**
 * Only a parameter type of the notifier.
 */
public class MissedMessageNotification {
}
