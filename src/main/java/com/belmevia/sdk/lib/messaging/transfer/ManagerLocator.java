/*
 * Static shortcuts to the managers in the connection state's manager set; each call looks them up
 * again through ConnectionState.getInstance() rather than caching them.
 */
package com.belmevia.sdk.lib.messaging.transfer;

import com.belmevia.sdk.lib.globalcallpane.CallTimerBase;
import com.belmevia.sdk.lib.globalcallpane.callin.CallInManager;
import com.belmevia.sdk.lib.messaging.chat.ChatManager;
import com.belmevia.sdk.lib.messaging.download.DownloadManager;
import com.belmevia.sdk.lib.messaging.files.FileManager;
import com.belmevia.sdk.lib.common.holder.FriendStore;

public final  class ManagerLocator {

	/**
	 * Gives the same result as getChatManager.
	 */
	public final static ChatManager instance() {
		return getChatManager();
	}

	public final static ChatManager getChatManager() {
		return ConnectionState.getInstance().getManagers().getChatManager();
	}

	public final static CallTimerBase getGlobalCallPane() {
		return ConnectionState.getInstance().getManagers().getGlobalCallPane();
	}

	public final static CallInManager getCallInManager() {
		return ConnectionState.getInstance().getManagers().getCallInManager();
	}

	public final static FriendStore getRichMessageManager() {
		return ConnectionState.getInstance().getManagers().getRichMessageManager();
	}
	
	public final static FileManager getFileManager() {
		return ConnectionState.getInstance().getManagers().getFileManager();
	}
	
	public final static DownloadManager getDownloadManager() {
		// Only this accessor checks for a missing manager set and returns null then; the others
		// call through getManagers() directly.
		return ConnectionState.getInstance().getManagers() == null ? null : ConnectionState.getInstance().getManagers().getDownloadManager();
	}
	
}
