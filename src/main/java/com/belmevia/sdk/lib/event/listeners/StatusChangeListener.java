/*
 * Turns NotifyStatusChanged events into an online or offline value written into the FriendStore
 * that SdkEventListener injects. An offline status also sets the connection dirty flag in
 * GlobalPrefs.
 */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.common.holder.FriendStore;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.lib.util.OnlineStatus;
import com.belmevia.sdk.pub.c2callclient.events.C2CallEventType;
import com.belmevia.sdk.pub.c2callclient.events.NotifyStatusChangeEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCEvent;

import java.util.Properties;

public class StatusChangeListener extends BaseEventListener {
	
	private FriendStore presence;

	public StatusChangeListener(SdkEventListener parent) {
		super(parent);
	}

	/**
	 * Only an explicit STATUS_OFFLINE counts as offline. Missing details or any other status value
	 * mean online. A null or wrong-type event returns without effect, and the assert fires only
	 * when assertions are enabled.
	 */
	public synchronized final void handleStatusChange(SCEvent event){
		
		if(event == null || event.getEventType() != C2CallEventType.NotifyStatusChanged){
			assert(false);
			return;
		}
		if(presence == null)
			throw new IllegalStateException();
		
		NotifyStatusChangeEvent e = (NotifyStatusChangeEvent) event;
		
		boolean online = true;
		
		Properties props = e.getDetails();
		if(props != null){
			final String status = props.getProperty(NotifyStatusChangeEvent.KEY_STATUS);
			Ln.d("fc_onlinestatus", "StatusChangeEventListener.isOnline() - %s", status);			
			if(NotifyStatusChangeEvent.STATUS_OFFLINE.equals(status)){
				online = false;
			}
		}
		
		final OnlineStatus onlineStatus = online ? OnlineStatus.Online : OnlineStatus.Offline;
		
		Ln.d("fc_onlinestatus", "StatusChangeEventListener.handleEvent() - Online: %b", online);

		// This flag stays set until SdkEventListener handles a login success while a network is
		// available.
		if(online == false){				
			Ln.d("fc_onlinestatus", "StatusChangeEventListener.handleOffline() - Set network dirty");
			GlobalPrefs.instance().put("sc_connection_dirty", true);				
		}
		

		presence.setData(onlineStatus);
	}

	public final void setPresence(FriendStore presence) {
		this.presence = presence;
	}

	public final FriendStore getPresence() {
		return presence;
	}
	
}
