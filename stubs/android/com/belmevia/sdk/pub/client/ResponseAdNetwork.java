/* Stand-in for the VoIP SDK's ResponseAdNetwork, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.client;

public class ResponseAdNetwork {
}
