/* Stand-in for the VoIP SDK's EventStub, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.client.protocol.event.stub;

public class EventStub {
}
