/* Stand-in for the VoIP SDK's SCEventListenerFacade, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.facade;

import com.belmevia.sdk.pub.c2callclient.events.ErrorEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;
import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.common.SCGroupCall;
import com.belmevia.sdk.pub.common.SCOnlineStatus;
import com.belmevia.sdk.pub.db.data.SCBoardEventData;
import com.belmevia.sdk.pub.db.data.SCFriendData;

import java.util.List;

/**
 * Listener for SCCoreFacade's events; subclasses override what they need.
 */
public class SCEventListenerFacade {

	public void onFinishedInitialization() {
	}

	public void onCallStatusChanged(String callee, SCCallStatus status) {
	}

	public void onIncomingCall(String callerId, SCCallStatus status, boolean isVideo) {
	}

	public void onGroupCallEvent(SCGroupCall groupCall) {
	}

	public void onGroupCallStarted(String groupId, SCEventSource source) {
	}

	public void onGroupCallTerminated(String groupId, SCEventSource source) {
	}

	public void onIncomingBoardEvent(SCBoardEventData data, SCEventSource source) {
	}

	public void onNotifyStatusChanged(SCOnlineStatus status) {
	}

	public void onUpdateFriends(List<SCFriendData> friends) {
	}

	public void onError(ErrorEvent event) {
	}
}
