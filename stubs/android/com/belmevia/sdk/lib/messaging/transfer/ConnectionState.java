/* Stand-in for the VoIP SDK's ConnectionState, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.transfer;

import android.content.Context;

import com.belmevia.sdk.lib.common.holder.FriendStore;
import com.belmevia.sdk.lib.globalcallpane.CallTimer;
import com.belmevia.sdk.lib.globalcallpane.CallTimerBase;
import com.belmevia.sdk.lib.globalcallpane.callin.CallInManager;
import com.belmevia.sdk.lib.messaging.chat.ChatManager;
import com.belmevia.sdk.lib.messaging.download.DownloadManager;
import com.belmevia.sdk.lib.messaging.files.FileManager;

/**
 * Without the SIP engine there is no connection or service. The managers exist, so their data
 * can still be held and listened to.
 */
public final class ConnectionState {
	private static final ConnectionState instance = new ConnectionState();
	private final Managers managers = new Managers();

	public static ConnectionState instance() {
		return instance;
	}

	public static ConnectionState getInstance() {
		return instance;
	}

	public static Object getServiceState(Context context) {
		return null;
	}

	public Managers getManagers() {
		return managers;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isMobile() {
		return false;
	}

	public boolean isServiceAvailable() {
		return false;
	}

	public void refresh() {
	}

	public void refreshRelationEvents() {
	}

	public void handleNewFriends() {
	}

	public void sendEventSet(String stanza) {
	}

	public boolean sendReadReport(String userId, String callId) {
		return false;
	}

	public String requestOfferwall(String feedXml, boolean filtered) {
		return null;
	}

	public static final class Managers {
		private final CallInManager callInManager = new CallInManager();
		private final ChatManager chatManager = new ChatManager();
		private final DownloadManager downloadManager = new DownloadManager();
		private final FileManager fileManager = new FileManager();
		private final CallTimerBase globalCallPane = new CallTimer();
		private final FriendStore richMessageManager = new FriendStore();

		public CallInManager getCallInManager() {
			return callInManager;
		}

		public ChatManager getChatManager() {
			return chatManager;
		}

		public DownloadManager getDownloadManager() {
			return downloadManager;
		}

		public FileManager getFileManager() {
			return fileManager;
		}

		public CallTimerBase getGlobalCallPane() {
			return globalCallPane;
		}

		public FriendStore getRichMessageManager() {
			return richMessageManager;
		}
	}
}
