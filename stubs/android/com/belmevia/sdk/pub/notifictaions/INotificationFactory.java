/* Stand-in for the VoIP SDK's INotificationFactory, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

/**
 * Only handed out by the notifier; the project calls nothing on it.
 */
public interface INotificationFactory {
}
