/* Stand-in for the VoIP SDK's SCNotificationFactory, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

public class SCNotificationFactory implements INotificationFactory {
}
