/*
 * Runs a client's calling and messaging session by tying a shared signaling handler to an HTTP API
 * client. A login method gets a session response, either cached or requested.
 * handleSessionResponse then stores the proxy list, server preferences, encryption key and user
 * profile. initSipHandler needs that profile: it builds the static handler and starts an init
 * thread. Background refresh threads get this mediator, report progress through its busy-flag
 * setters, and are only launched while those flags and the stopped flag allow it. Results go out
 * to registered listeners through fireEvent, which runs in the caller's thread.
 */
package com.belmevia.sdk.lib.sip;

import android.os.Build;
import android.util.Log;

import com.actai.lib.c2call.C2CContact;
import com.actai.sip.SipHandler;
import com.actai.sip.SipListener;
import com.belmevia.lib.androidlog.Ln;
import com.belmevia.lib.crypt.CryptManager;
import com.belmevia.sdk.R;
import com.belmevia.sdk.core.management.affiliate.AffiliateManager;
import com.belmevia.sdk.core.management.affiliate.data.AppUse;
import com.belmevia.sdk.lib.common.ApiResponseParser;
import com.belmevia.sdk.lib.common.BoardEventType;
import com.belmevia.sdk.lib.common.InviteItem;
import com.belmevia.sdk.lib.common.TextUtils;
import com.belmevia.sdk.lib.common.model.Registration;
import com.belmevia.sdk.lib.common.model.callme.CallMeLink;
import com.belmevia.sdk.lib.common.model.friend.FriendRequest;
import com.belmevia.sdk.lib.common.model.invitation.Invitation;
import com.belmevia.sdk.lib.common.model.money.MoneyAmount;
import com.belmevia.sdk.lib.common.model.profile.Profile;
import com.belmevia.sdk.lib.device.DeviceConfig;
import com.belmevia.sdk.lib.download.MediaType;
import com.belmevia.sdk.lib.phone.PhoneNumberNormalizer;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.lib.sip.event.CallStatusEvent;
import com.belmevia.sdk.lib.sip.event.base.core.SipEvent;
import com.belmevia.sdk.lib.sip.thread.BalanceRefreshThread;
import com.belmevia.sdk.lib.sip.thread.ContactsSyncThread;
import com.belmevia.sdk.lib.sip.thread.FriendsRefreshThread;
import com.belmevia.sdk.lib.sip.thread.HistoryThread;
import com.belmevia.sdk.lib.sip.thread.KeepAliveThread;
import com.belmevia.sdk.lib.sip.thread.LoginThread;
import com.belmevia.sdk.lib.sip.thread.NetworkCheckThread;
import com.belmevia.sdk.lib.sip.thread.OnlineStatusThread;
import com.belmevia.sdk.lib.sip.thread.PresenceSubscribeThread;
import com.belmevia.sdk.lib.sip.thread.ProfileRefreshThread;
import com.belmevia.sdk.lib.sip.thread.SessionThread;
import com.belmevia.sdk.lib.sip.thread.SipInitThread;
import com.belmevia.sdk.lib.sip.thread.StartupSyncThread;
import com.belmevia.sdk.lib.util.DigestUtil;
import com.belmevia.sdk.lib.util.ThreadFinishListener;
import com.belmevia.sdk.lib.util.helper.DebugUtils;
import com.belmevia.sdk.lib.util.helper.EmailUtils;
import com.belmevia.sdk.lib.util.helper.FriendExtraSerializer;
import com.belmevia.sdk.lib.util.helper.KeyDecoder;
import com.belmevia.sdk.lib.util.helper.StringUtils;
import com.belmevia.sdk.lib.util.parser.AmountParser;
import com.belmevia.sdk.lib.util.parser.UserParser;
import com.belmevia.sdk.pub.c2callclient.events.ErrorEvent;
import com.belmevia.sdk.pub.c2callclient.events.HandleInviteEvent;
import com.belmevia.sdk.pub.c2callclient.events.InsertMessageEvent;
import com.belmevia.sdk.pub.c2callclient.events.InviteEvent;
import com.belmevia.sdk.pub.c2callclient.events.LoginSuccessEvent;
import com.belmevia.sdk.pub.c2callclient.events.PaymentEvent;
import com.belmevia.sdk.pub.c2callclient.events.PresenceEvent;
import com.belmevia.sdk.pub.c2callclient.events.RemoveContactEvent;
import com.belmevia.sdk.pub.c2callclient.events.RemoveFriendEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;
import com.belmevia.sdk.pub.client.APIResponse;
import com.belmevia.sdk.pub.client.C2CallSessionHandler;
import com.belmevia.sdk.pub.common.SCCallMeLink;
import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.common.SCCurrency;
import com.belmevia.sdk.pub.common.SCInvitation;
import com.belmevia.sdk.pub.common.SCMoneyAmount;
import com.belmevia.sdk.pub.common.SCOnlineStatus;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.common.SCRegistrationData;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.core.ISCEventListener;
import com.belmevia.sdk.pub.db.data.SCBoardEventData;
import com.belmevia.sdk.pub.db.data.SCFriendExtraData;
import com.belmevia.sdk.thirdparty.amazon.AwsExtra;
import com.belmevia.sdk.thirdparty.amazon.AwsHandler;
import com.belmevia.sdk.thirdparty.amazon.json.Credentials;
import com.belmevia.sdk.thirdparty.analytics.AnalyticsEvent;
import com.belmevia.sdk.thirdparty.analytics.AnalyticsManager;
import com.belmevia.sdk.thirdparty.social.SocialLoginManager;
import com.google.gson.Gson;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class SipMediator {
	/**
	 * Replaced and cleared only while holding syncLock, in startPresenceThread and
	 * stopPresenceThread.
	 */
	private PresenceSubscribeThread presenceThread;
	private final Locks locks = new Locks();
	/**
	 * A set, so registering the same listener twice keeps one entry, and listeners are called in
	 * no fixed order.
	 */
	private final HashSet<ISCEventListener> eventListeners = new HashSet<ISCEventListener>();
	private ApiClient apiClient = null;
	/**
	 * Resolved once when the class loads and shared by every instance; getOrCreateApiClient builds
	 * its client from this value.
	 */
	private static String serverUrl;
	private boolean friendsRefreshing = false;
	private boolean chatBusy = false;
	private boolean presenceBusy = false;
	/**
	 * handlePresence rebuilds this map in place and passes this same instance to PresenceEvent, so
	 * a listener that keeps the map sees later rebuilds.
	 */
	private final TreeMap<String, SCOnlineStatus> onlineStatuses = new TreeMap<String, SCOnlineStatus>();
	private final HashMap<String, String> pendingValues = new HashMap<String, String>();
	private boolean contactsBusy = false;
	private boolean historyBusy = false;
	private SCProfile profile = null;
	private boolean inviteSyncing = false;
	private final TreeMap<String, String[]> contactNumbers = new TreeMap<String, String[]>();
	private final TreeMap<String, C2CContact> contactsByName = new TreeMap<String, C2CContact>();
	private final String selfIdentity = null;
	static {
		// The endpoint comes from a string resource, with a built-in default if the resource
		// yields null. Any exception in this block also falls back to the default, and the finally
		// block logs whichever value won.
		try {
			serverUrl = C2CallSdk.context().getString(R.string.sc_c2call_url);
			if(serverUrl == null)
				serverUrl = "https://www.voip-server.example/app-api/ApiRequest";
			
			// The test endpoint is used only when the SDK is in debug mode and this preference is
			// true; the preference alone changes nothing.
			boolean toTestServer = GlobalPrefs.instance().getBoolean("sc_connect_to_testserver", false);
			Ln.d("fc_tmp", "------- SipMediator.<init> - isTestServerBySettings: %b; C2CallSdk.instance().isDebug(): %b", toTestServer, C2CallSdk.instance().isDebug());
			if(C2CallSdk.instance().isDebug() && toTestServer) {
				serverUrl = "https://test.voip-server.example/app-api/ApiRequest";
			}
		} catch (Exception e) {
			e.printStackTrace();
			serverUrl = "https://www.voip-server.example/app-api/ApiRequest";
		} finally {
			 Ln.d("fc_tmp", "------- C2Call Server: %s", serverUrl);
		}
	}
	protected String lastMessage = "";
	protected String lastStatus = "";
	/**
	 * Starts true, so the gated refresh methods launch nothing until startSession or loginByEmail
	 * clears it.
	 */
	private boolean stopped = true;
	long lastPresenceTime = 0;
	long lastRefreshTime = 0;
	/**
	 * Static, so all mediators share one handler. initSipHandler replaces it, and
	 * destroySipHandler and destroySession set it to null for every instance.
	 */
	private static SipHandlerClient sipHandler = null;
	/**
	 * startSession sets this to false; markInitialized is the only other writer in this class.
	 */
	private boolean ready = true;
	/**
	 * Guards the swap and stop of presenceThread so that two callers cannot both install a thread.
	 */
	public Object syncLock = new Object();
    /**
     * When non-empty, initSipHandler connects through these proxies instead of the fixed host. The
     * constructor restores it from preferences, and each session response replaces it.
     */
    private List<String> proxyList;
	
	public static SipHandler getSipHandler() {
		return sipHandler;
	}

	
    /**
     * Restores the proxy list that handleSessionResponse saved as a JSON string array under
     * "sc_proxylist". If the value is missing or empty, or the JSON is malformed (the exception is
     * caught), proxyList stays null and the fixed host is used.
     */
    public SipMediator() {
        try{
            String proxylistJson = GlobalPrefs.instance().getString("sc_proxylist", null);
            if(!StringUtils.isEmpty(proxylistJson)) {
                Gson gson = new Gson();
                String[] proxies = gson.fromJson(proxylistJson, String[].class);
                this.proxyList = Arrays.asList(proxies);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shuts the shared handler down outright, whatever its reference count. destroySession, by
     * contrast, only decrements the count.
     */
    public static void destroySipHandler() {
		try {
			Ln.d("fc_tmp", "SipMediator.destroySipHandler() - existing SipHandler: %s", sipHandler);
			if(sipHandler != null) {
				sipHandler.shutdown();
				sipHandler = null;
			}
			Ln.d("fc_tmp", "SipMediator.destroySipHandler() - done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs stopAll when the object is garbage collected. The timing depends on the collector, so
	 * explicit calls to stopAll or destroySession are what stop threads promptly.
	 */
	@Override
	protected void finalize() throws Throwable {
		stopAll();
		super.finalize();
	}

	
	/**
	 * Applies the device configuration, swaps in a new shared handler with one reference, then
	 * starts the session. It returns false only when the local host lookup throws
	 * UnknownHostException; other exceptions from this block reach the caller. It reads the
	 * profile that a successful login stores.
	 */
	public final synchronized boolean initSipHandler(boolean monitor, SipListener listener){
		Ln.d("fc_tmp", "***** INIT");
		try {
			String localIP = InetAddress.getLocalHost().getHostAddress();

			String phone = profile.getId();
            Ln.d("fc_tmp", "--- User: %s", phone);
			
			// A failure to load or apply the device configuration is logged and ignored, so
			// handler setup goes on with the current configuration.
			try{
	            String deviceModel = apiClient.getDeviceConfig(Build.MODEL);
	            DeviceConfig.instance().apply(deviceModel);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The old handler only loses a reference here; it is not shut down before the static
			// field is overwritten below.
			if(sipHandler != null){
			    Ln.d("fc_tmp", "* * * Another SipHandler is already running -> shutdown that instance");
				sipHandler.decrementReferenceCount();
			}			
			Ln.d("fc_tmp", "SipMediator.initSipHandler() - proxylist: %s", ( proxyList != null ? new ArrayList<Object>(Arrays.asList(proxyList.toArray())) : null));

            // A non-empty proxy list takes priority; otherwise the handler gets a single fixed
            // host on port 5060.
            if(this.proxyList != null && !this.proxyList.isEmpty())
                sipHandler = new SipHandlerClient(localIP, proxyList, phone, getSessionId());
            else
                sipHandler = new SipHandlerClient(localIP, "www.voip-server.example", 5060, phone, getSessionId());

			sipHandler.setSipListener(listener);
			// The new handler starts with this mediator's reference, which destroySession later
			// gives back.
			sipHandler.incrementReferenceCount();

			// true here means the init thread was launched, not that registration with the server
			// succeeded.
			startSession(monitor);

			return true;

		} catch (UnknownHostException ex) {
			Logger.getLogger(SipErrorLogger.class.getName()).log(Level.SEVERE,
					null, ex);
		}
		return false;
	}
	
	/**
	 * Replaces any running presence thread. The old one is only flagged with setRunning(false) and
	 * not joined, so it may still be finishing when the new one starts. Exceptions are logged and
	 * leave the previous state.
	 */
	public final void startPresenceThread() {
		Ln.d("SipListener", "SipMediator.stop: initInstantPresenceSubsribeThread()");
		try {
			int pollDelay = 60;

			synchronized (syncLock) {
				if (presenceThread != null) {
					presenceThread.setRunning(false);
				}
				presenceThread = new PresenceSubscribeThread(sipHandler, pollDelay);
				Ln.d("SipListener",
						"SipMediator.stop: initInstantPresenceSubsribeThread() - new instance: %s",
						presenceThread);
				presenceThread.start();
			}

		} catch (Exception ex) {
			Log.e("fc_error",
					"SipMediator.initInstantPresenceSubsribeThread() - " + ex);
		}
	}


	/**
	 * Clears the field only if the thread is still alive; a thread that has already ended stays
	 * referenced, and a warning is logged.
	 */
	public final void stopPresenceThread(){
        Ln.d("SipListener", "SipMediator.stop: stopInstantPresenceSubscribeThread()");

        synchronized (syncLock) {
        	if(presenceThread != null && presenceThread.isAlive()) {
	        	presenceThread.setRunning(false);
        		presenceThread = null;
        	}else {
                Ln.w("SipListener", "* * * Warning: SipMediator.stop: stopInstantPresenceSubscribeThread() - nothing to stop here");
        	}
        }
    }

	/**
	 * Sets stopped first so that the gated refresh methods stop launching threads. Each worker
	 * that exists and is alive is then asked to stop; none is joined.
	 */
	public final void stopAll() {
		stopped = true;
		Ln.d("SipListener", "stopped: " + stopped);
		if (loginThread != null && loginThread.isAlive())
			loginThread.setRunning(false);
		if (sessionThread != null && sessionThread.isAlive())
			sessionThread.setRunning(false);
		stopPresenceThread();
		if (keepAliveThread != null && keepAliveThread.isAlive())
			keepAliveThread.setRunning(false);
	}

	private KeepAliveThread keepAliveThread;
	
	private SessionThread sessionThread;
	private LoginThread loginThread;
	
	public final boolean isFriend(String username) {
		return getOrCreateApiClient().isFriend(username);
	}

	
	/**
	 * The Hungup event fires even when the handler call throws, including when no handler is set,
	 * so listeners always see the call end.
	 */
	public final void hangUp() {
		Ln.d("fc_tmp", "*** Hangup ***");
		Ln.d("fc_tmp", "Callstack to hangup():\n%s", DebugUtils.getCallStack());
		try {
			sipHandler.hangUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
		fireEvent(new CallStatusEvent(SCCallStatus.Hungup, SCEventSource.APP));
	}

	/**
	 * Affiliate permissions are checked before anything else. For example, a phone-number target
	 * without PSTN permission returns before any event fires. A VoIP call without video permission
	 * goes on as a voice call with video forced to false, and the group flag is handled the same
	 * way.
	 */
	public final void invite(String username, String filename, boolean video, boolean group) {
		if(StringUtils.isPhoneNumber(username) && !AffiliateManager.instance().isAllowed(AppUse.USE_PSTN)){
			Ln.e("fc_tmp", "* * * Error: SipMediator.invite() - no PSTN supported by affiliate. ignore invite of: %s", username);
			return;
		}else if(!StringUtils.isPhoneNumber(username) && !AffiliateManager.instance().isAllowed(AppUse.USE_VOIPCALL)){
			Ln.e("fc_tmp", "* * * Error: SipMediator.invite() - no VOIP supported by affiliate. ignore invite of: %s", username);
			return;
		}
		
		if(!AffiliateManager.instance().isAllowed(AppUse.USE_VIDEOCALL)){
			Ln.e("fc_tmp", "* * * Error: SipMediator.invite() - no video supported by affiliate. Force video false (was: %b)", video);
			video = false;
		}
		if(!AffiliateManager.instance().isAllowed(AppUse.USE_GROUPSERVICES)){
			Ln.e("fc_tmp", "* * * Error: SipMediator.invite() - no group supported by affiliate. Force group false (was: %b)", group);
			group = false;
		}
		
		// The call status event fires before the handler is asked to invite. A failing invite
		// then fires Hungup, so listeners see the call end.
		fireEvent(CallStatusEvent.create(username, SCEventSource.APP));
		// Any exception from the handler, including when no handler is set, is caught and followed
		// by a Hungup event.
		try {
			sipHandler.invite(username, filename, video, group);
		} catch (Exception e) {
			e.printStackTrace();
			fireEvent(new CallStatusEvent(SCCallStatus.Hungup, SCEventSource.APP));
		}
	}

	/**
	 * Returns null when the API yields no document; otherwise it parses the document into a link.
	 */
	public final CallMeLink getCallMeLink() {
		Document doc = getOrCreateApiClient().getCallMeLinkDocument();
		return doc == null ? null : SCCallMeLink.create(doc);		
	}

	public final void addEventListener(ISCEventListener listener){
		if(eventListeners == null){
			assert(false);
			return;
		}
		eventListeners.add(listener);
	}

	public final void clearEventListeners(){
		if(eventListeners == null){
			assert(false);
			return;
		}
		eventListeners.clear();
	}
	
	/**
	 * Calls each listener in turn in the caller's thread. An exception from one listener reaches
	 * the caller and skips the rest. A listener must not add or clear listeners from inside
	 * onEvent, because the set is being iterated.
	 */
	public final void fireEvent(SipEvent event){
		if (eventListeners != null) {
			int i = 1;
			for (ISCEventListener listener : eventListeners) {
				Ln.d("fc_tmp", "SipMediator.fireEvent() - listener: %d / %d / %s", i++, eventListeners.size(), listener);
				listener.onEvent(event);
			}
		}else{
			Ln.d("fc_tmp", "fireEvent() -_eventListeners == null");
			assert(false);
		}
	}

	
	public final void refreshFriends() {
		refreshFriends(null);
	}
	/**
	 * No thread starts while a refresh is marked in progress or while the mediator is stopped.
	 * Only setFriendsRefreshing changes the in-progress flag.
	 */
	public final void refreshFriends(ThreadFinishListener listener) {
		Ln.d("fc_tmp", "SipMediator.refreshFriends() - refresh in progress: %b / isStopped: %b", friendsRefreshing, stopped);
		if (!friendsRefreshing && !stopped)
			new FriendsRefreshThread(this, listener).start();
	}
	
	public final void syncContacts() {
		syncContacts(null);
	}
	/**
	 * Gated on the chatBusy flag and on stopped. When skipped, the listener is never called.
	 */
	public final void syncContacts(ThreadFinishListener listener) {
		if (!chatBusy && !stopped) {
			new ContactsSyncThread(this, listener).start();
		}
	}
	
	/**
	 * The cast requires an SCInvitation. InviteEvent fires with the raw server reply before it is
	 * parsed, whatever the outcome. The method returns true only when the reply parses and its
	 * status code is 0, 9 or 8; an unparseable reply gives false.
	 */
	public final boolean sendInvite(Invitation inviteItem) {
		SCInvitation item = (SCInvitation) inviteItem;
		
		String invite_xml = item.toXml();
		String serverResult = getOrCreateApiClient().inviteContact(invite_xml);
		Ln.d("fc_mediator", "Invite sent: %s\nInvite Result: %s", invite_xml, serverResult);
		fireEvent(new InviteEvent(serverResult, item, SCEventSource.APP));
		APIResponse apiResponse = APIResponse.create(serverResult);
		return apiResponse != null && ((apiResponse.getStatusCode() == 0) || (apiResponse.getStatusCode() == 9) || (apiResponse.getStatusCode() == 8));
	}
	
	/**
	 * A contact sync is started whether or not the write succeeded.
	 */
	public final boolean writeContact(String xml_contact) {
		boolean success = getOrCreateApiClient().writeContact(xml_contact);
		syncContacts(null);
		return success;
	}	
	/**
	 * Clears stopped and marks the mediator as not ready before launching the init thread on a
	 * plain Thread.
	 */
	private synchronized void startSession(boolean monitor) {
		stopped = false;

		Ln.d("SipListener", "stopped: " + stopped);

		ready = false;
        SipInitThread sipInitThread = new SipInitThread(this, monitor);
		new Thread(sipInitThread).start();
	}

	/**
	 * The cast requires SCRegistrationData. The method returns the server's status code, or -1
	 * when any step throws, including parsing the reply.
	 */
	public final int registerAccount(Registration.Data account) {
		try {
			SCRegistrationData sCreg = (SCRegistrationData) account;
			
			ApiClient apiClient = getOrCreateApiClient();
            boolean isEmailValid = EmailUtils.isValidEmail(C2CallSdk.instance().getContext(), sCreg.getEmail());
            String xml = apiClient.registerAccount(sCreg.toXml(), isEmailValid);

            ApiResponseParser resp = new ApiResponseParser(xml);
            
            return resp.getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns an empty string rather than null when no profile is loaded, for example after
	 * destroySession.
	 */
	public final String getSessionId(){
		return profile != null ? profile.getSessionId() : "";
	}

	/**
	 * Returns the first stored cookie, or null when there are no cookies or the API client was
	 * never created; this getter does not create the client.
	 */
	public final String getCookie(){
		if(apiClient != null){
			List<String> cookies = apiClient.getCookies();
			if(cookies != null && !cookies.isEmpty())
				return cookies.get(0);
		}
		return null;
	}
	


	/**
	 * Returns false when the handler call throws, including when no handler is set.
	 */
	public final boolean sendReadReport(String userId, String callId){
		boolean res = false;
		try {
			res = sipHandler.sendReadReport(getSessionId(), userId, callId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Returns true as soon as the handler call returns without throwing; the handler gives no
	 * result here.
	 */
	public final boolean sendEvent(String name, String eventName, String message){
		boolean res = false;
		try {
			Ln.d("SipListener", "SipMediator.sendEvent() - u: %s, e: %s, m: %s", name, eventName, message);
			sipHandler.sendEvent(name, getSessionId(), eventName, message);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
		
	/**
	 * Gated only on presenceBusy, not on stopped, so it can run before a session starts.
	 */
	public final void startPresenceSync(){
		if(!presenceBusy){
			new StartupSyncThread(this, null)
				.start();
		}
	}
	
	public final void refreshOnlineStatus(){
		refreshOnlineStatus(null);
	}
	/**
	 * Gated on contactsBusy and stopped.
	 */
	public final void refreshOnlineStatus(ThreadFinishListener listener){
		if(!contactsBusy && !stopped)
			new OnlineStatusThread(this, listener).start();
	}

	/**
	 * Starts unconditionally, with no busy or stopped check, so repeated calls can run several
	 * history threads at once.
	 */
	public final void syncHistory(){
		new HistoryThread(this, null).start();
	}
	
	public final void refreshProfile(){
		refreshProfile(null);
	}
	/**
	 * Starts unconditionally, with no busy or stopped check.
	 */
	public final void refreshProfile(ThreadFinishListener listener){
		new ProfileRefreshThread(this, listener).start();
	}
	
	public final boolean isBlocked(String name) {
		return getOrCreateApiClient().isBlocked(name);
	}

	/**
	 * Returns false when no handler is set, when a phone-number target lacks SMS permission, or
	 * when the message is a media URL without rich-message permission. Otherwise it returns
	 * whether the handler produced a non-empty message id. For example, message "hello" with key
	 * "k1" reaches the handler as text "k1" with key "hello", and mirroring then adds two board
	 * entries.
	 */
	public final boolean sendMessage(String to, String xCallerId, String message, boolean confirm,  String callId, String key, boolean mirror) {
		if(sipHandler != null){
		    if(StringUtils.isPhoneNumber(to) && !AffiliateManager.instance().isAllowed(AppUse.USE_SMS)){
	            return false;
		    }
		    
	        MediaType mediaType = MediaType.fromUrl(message);
	        if(mediaType != null && !AffiliateManager.instance().isAllowed(AppUse.USE_RICHMESSAGE)){
	            return false;
	            
	        }
	        
			boolean isEncrypt = !StringUtils.isEmpty(key);
			
			// for encrypted messages the key is sent as text and the message goes in the key slot
			String text = isEncrypt ? key : message;
			// Without a key, the handler receives null in the key slot, not the empty string.
			key = isEncrypt ? message : null;

	        Ln.d("fc_tmp", "SipMediator.sendMessage() - callid: %s, encrypted: %b, xcallerid: %s", callId, isEncrypt, xCallerId);
			String messageId = sipHandler.sendMessage(getSessionId(), to, xCallerId, text, confirm, callId, key);
			boolean ok = !StringUtils.isEmpty(messageId);
			// Nothing goes to the board unless the send succeeded and the caller asked for a
			// mirror.
			if(ok && mirror){
				if(!isEncrypt){
					addMessageToBoard(messageId, to, null, xCallerId, message, BoardEventType.MessageOut, null);
				}else{
	                // Both entries share one clock reading. The second gets now+1 so that sorting
	                // by timestamp keeps it after the first: the entry under the message id holds
	                // the original message, and the one under id#1 holds the original key.
	                long now = System.currentTimeMillis();
	                
	                Ln.d("fc_tmp", "SipMediator.sendMessage() - callid: %s, req.CallId: %s", messageId, callId);
	                addMessageToBoard(messageId, to, null, xCallerId, key, BoardEventType.MessageOut, null, now);
	                addMessageToBoard(messageId + "#1", to, null, xCallerId, text, BoardEventType.MessageOut, null, now+1);
					
				}
			}
			return ok;
		}
		return false;
	}

	/**
	 * Returns null when no handler is set or when the handler throws.
	 */
	public static String getSipSessionKey() {
		try {
			return sipHandler.getSessionKey();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public final void addMessageToBoard(String callId, String contact, String originalSender, String xRemoteCallerId, String message, BoardEventType type, String actionType) {
		addMessageToBoard(callId, contact, originalSender, xRemoteCallerId, message, type, actionType, System.currentTimeMillis());
	}

	/**
	 * Builds a board record and hands it to listeners through fireEvent. A null callId becomes a
	 * random UUID. An empty actionType is derived from the message text and then parsed back into
	 * its enum. Status is set to -1, and the source is SIP even for outgoing copies.
	 */
	public final void addMessageToBoard(String callId, String contact, String originalSender, String xRemoteCallerId, String message, BoardEventType type, String actionType, long timestamp) {
		if(callId == null)
			callId = UUID.randomUUID().toString();
		if(StringUtils.isEmpty(actionType))
			actionType = TextUtils.getActionType(message).toString();
		
		SCBoardEventData data = new SCBoardEventData(callId);
		data.setType(type.toString());
		data.setUserid(contact);
		data.getManager().setActionType(TextUtils.getActionType(actionType));
		data.setTimestamp(timestamp);
		data.setOriginalSender(originalSender);
		data.setXcallerid(xRemoteCallerId);
		data.setDescription(message);
		data.setStatus(-1);

		SCEventSource source = SCEventSource.SIP;
		InsertMessageEvent outMsgEvent = new InsertMessageEvent(data, source);
		
		fireEvent(outMsgEvent);
	}
	
	/**
	 * RemoveFriendEvent fires and analytics are logged only when the server reports success; buddy
	 * is passed through to the event.
	 */
	public final boolean removeFriend(String name, boolean buddy) {
		boolean success = getOrCreateApiClient().removeFriend(name);
		Ln.d("fc_tmp", "SipMediator.removeFriend() - %s / %b", name, success);
		if (success) {
			fireEvent(new RemoveFriendEvent(name, buddy));
			AnalyticsManager.logEvent(AnalyticsEvent.RemoveFriend);
		}
		return success;
	}
	
	/**
	 * Sends a JSON record that holds only the name; the event and analytics follow only on
	 * success.
	 */
	public final boolean removeContact(String name, boolean isContact) {
		SCFriendExtraData item = new SCFriendExtraData(name);
		String json = FriendExtraSerializer.serialize(item);
		boolean success = getOrCreateApiClient().removeContact(json);
		if (success) {
			fireEvent(new RemoveContactEvent(name, isContact));
			AnalyticsManager.logEvent(AnalyticsEvent.RemoveContact);
		}
		return success;
	}
	
	/**
	 * The cast requires an SCMoneyAmount. The scaled amount is cast to int before sending. A null
	 * or empty token gives an ErrorEvent, and any other token gives a PaymentEvent. Only
	 * MalformedURLException is caught; other exceptions reach the caller.
	 */
	public final void sendPayment(MoneyAmount amount, String message) {
		SCMoneyAmount paypalAmount = (SCMoneyAmount) amount;
		try {
			String token = getOrCreateApiClient().requestPayment(paypalAmount.getCurrency().toString(), (int)paypalAmount.getScaledAmount(), message);
			
			if(token == null || token.equals(""))
				fireEvent(new ErrorEvent("Payment error"));
			else
				fireEvent(new PaymentEvent(paypalAmount, token));
			
		} catch (MalformedURLException e) {
			e.printStackTrace();			
			fireEvent(new ErrorEvent("Payment error"));
		}		
	}
	
	/**
	 * The handler gives back this mediator's reference only while its count is above zero. The
	 * finally block then clears the shared handler and the profile and stops the workers, even if
	 * the decrement throws. The API client is kept.
	 */
	public final void destroySession() {
		try {
			if(sipHandler != null && sipHandler.getReferences() > 0){
				sipHandler.decrementReferenceCount();
			}		
		} finally {
			sipHandler = null;
			profile = null;
			stopAll();
		}
	}

	/**
	 * The local profile hides the field, so the stored profile is not changed. The API client must
	 * already exist, for example from an earlier login, because this reads the field directly. A
	 * non-null reply counts as success.
	 */
	public final boolean updateProfile(Profile p) {
		SCProfile profile = (SCProfile) p;
		String profile_xml = profile.toXml();
		String result = apiClient.updateProfile(profile_xml);

		Ln.d("fc_tmp", "Update Profile: \n%s", profile_xml);
		if (result != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Reads the apiClient field directly, so the client must already have been created.
	 */
	public final boolean setAutoLogin(boolean enabled) {
		return apiClient.setAutoLogin(enabled);
	}
	
	public final boolean checkAccount(String account) {
		return getOrCreateApiClient().checkAccount(account);
	}
	
	
	/**
	 * Builds the account id by hashing username, password and affiliate id, then prefers a cached
	 * session. A fetched session is cached only when its status code is 0. The result is that of
	 * handleSessionResponse: 0 for success, 2 for status 2, otherwise 1. Any exception also gives
	 * 1. Unlike loginByEmail, it leaves stopped as it is.
	 */
	public final synchronized int login(String username, String password, String server) {
		try {
			String accountId =  DigestUtil.hash(username, password, AffiliateManager.instance().getAffiliateId());
			Ln.d("fc_tmp", "Trying to get session key...");
			APIResponse ci = C2CallSessionHandler.instance().loadSession(username);
			if(ci == null){
				Ln.d("fc_tmp", "Failed loading of cached session -> get session by C2Call API Request...");
				ci = getOrCreateApiClient().getSessionKey(username, accountId, server);
				if(ci.getStatusCode() == 0)
					C2CallSessionHandler.instance().saveSession(username, ci);
				else
					Ln.d("fc_tmp", "SipMediator.login() - Bad session response");
				Ln.d("fc_tmp", "Failed loading of cached session -> get session by C2Call API Request... - done.");
			}else{
				Ln.d("fc_tmp", "Successfully loaded cached session: %s", ci);
			}
			return handleSessionResponse(ci, username, password);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 1;
	}
	/**
	 * An empty username returns 2 without any request. Otherwise stopped is cleared first, and a
	 * fetched session is cached whatever its status. A negative status gives 1. The social-login
	 * email is saved to preferences even when null, in which case 1 is returned. The email then
	 * serves as the account and the username as the account id.
	 */
	public final synchronized int loginByEmail(String username){
		try {
			if(!StringUtils.isEmpty(username)){
				stopped = false;
				Ln.d("SipListener", "stopped: %b", stopped);
				APIResponse ci = C2CallSessionHandler.instance().loadSession(username);
				Ln.d("fc_tmp", "Trying to get session key...");
				if(ci == null){
					Ln.d("fc_tmp", "Failed loading of cached session -> get session by C2Call API Request...");					
					ci = getOrCreateApiClient().getSessionKeyByEmail(username);
					C2CallSessionHandler.instance().saveSession(username, ci);
					Ln.d("fc_tmp", "Failed loading of cached session -> get session by C2Call API Request... - done.");
				}else{
					Ln.d("fc_tmp", "Successfully loaded cached session: %s", ci);
				}
				String sc = StringUtils.mask(ci.getSessionId());
				Ln.d("fc_tmp", "Sessio key: %s", sc);
				if(ci.getStatusCode() < 0)
					return 1;

				String account = SocialLoginManager.instance().getEmail();
	            GlobalPrefs.instance().putString("sc_login_email", account);
				
	            if(account == null)
	            	return 1;
	            
				int res = handleSessionResponse(ci, account, username);
				Ln.d("fc_tmp", "Login: %d / account: %s", res, GlobalPrefs.instance().getString("sc_login_email", null));
				return res;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return 1;
		}

		return 2;
	}
	/**
	 * Returns 1 for a null response, a negative status, a missing user record or any exception,
	 * and 2 for status 2 after clearing the profile. Otherwise it stores the proxy list, server
	 * preferences, offerwall flag and encryption key. It then sets the API session, loads the user
	 * (cached or fetched), sets storage credentials, fires LoginSuccessEvent and returns 0.
	 */
	private synchronized int handleSessionResponse(APIResponse response, String account, String accountId) {
		String sc = null;
		try {
			sc = response != null ? response.getSessionId() : null;
			Ln.d("fc_tmp", "Session key present: %b", sc != null);
			if (response != null) {
				if(response.getStatusCode() < 0)
					return 1;
				
				if(response.getStatusCode() == 2){
					profile = null;
					return 2;
				}
				Ln.d("fc_tmp", "SipMediator.handleGetSessionKeyResponse() - status code: %d", response.getStatusCode());

                // Saved as a JSON string array under the key the constructor reads back. A null
                // list leaves the saved value untouched but still clears proxyList in memory.
                this.proxyList = response.getProxyList();
                if(this.proxyList != null) {
                    Gson gson = new Gson();
                    String value = gson.toJson( this.proxyList.toArray(new String[this.proxyList.size()]));
                    GlobalPrefs.instance().putString("sc_proxylist", value);
                }

				Ln.d("fc_tmp", "SipMediator.initServerSidePrefs()");
				initServerSidePrefs(response);

                // parseBoolean yields false when the info is missing or is anything other than
                // "true", ignoring case.
                boolean useLocalOfferwall = Boolean.parseBoolean(response.getInfo("UseLocalOfferwall"));
                GlobalPrefs.instance().putBoolean("sc_local_offerwall", useLocalOfferwall);
				
				Ln.d("fc_tmp", "SipMediator.initSipCryptManager()");
				if(response == null)
					Ln.w("fc_tmp", "* * * Warning: SipMediator.initSipCryptManager() - ApiResponse is null");
				else{
					String encryptionValue = response.getInfo("EncryptionKey");
					if(StringUtils.isEmpty(encryptionValue))
						Ln.w("fc_tmp", "* * * Warning: SipMediator.initSipCryptManager() - encryptionValue is null");
					else{
						Ln.d("fc_tmp", "SipMediator.initSipCryptManager() - found encryption value");
						// format: keynum#encryptedKey#expire
						String[] sa = encryptionValue.split("#");
						// Fewer than three parts skip encryption setup. For example, "3#abc#100"
						// gives key number 3, the encrypted part "abc" and expiry 100. A
						// non-numeric first or third part throws, which is logged and leaves the
						// crypt manager unchanged.
						if(sa.length > 2){
							try{
								int keynum = Integer.parseInt(sa[0]);
								String encryptedKey = sa[1];
								long timeout = Long.parseLong(sa[2]);
								String key = KeyDecoder.decode(encryptedKey);
								Ln.d("fc_tmp", "SipMediator.initSipCryptManager() - keynum: %d, expire: %d:", keynum, timeout);
								CryptManager.instance().setEncryption(keynum, key, timeout);
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}

				// The session id is set before the user fetch below, so that request runs under
				// the new session.
				ApiClient apiClient = getOrCreateApiClient();
				apiClient.setSessionId(sc);
				
				String xml_user = C2CallSessionHandler.instance().loadUserXml();
				if(StringUtils.isEmpty(xml_user)){
					Ln.d("fc_tmp", "Failed loading of cached user -> get user by C2Call API Request...");
					xml_user = getOrCreateApiClient().getUser(account, accountId);
					C2CallSessionHandler.instance().saveUserXml(xml_user);
					Ln.d("fc_tmp", "Failed loading of cached user -> get user by C2Call API Request... - done.");
				}else{
					Ln.d("fc_tmp", "Successfully loaded cached user: %s", xml_user);
				}
				
				// A null user record falls through to return 1, so no login event fires without a
				// profile.
				if (xml_user != null) {
					profile = UserParser.parse(xml_user);
					profile.setSessionId(sc);
				
					
					// Credentials are optional; without them the storage client is not set up and
					// login still succeeds.
					Credentials creds = AwsExtra.getAwsCredentials(response);
					if(creds != null){
						AwsHandler awsHandler = AwsHandler.instance();
						awsHandler.initS3client(creds.getAccessKey(), creds.getSecretkey(), creds.getSecurityToken());
					}
					
					fireEvent(new LoginSuccessEvent(account, accountId));
					return 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Stores the welcome-screen ratio from the session info. The default is 0.5: a missing value
	 * keeps it, and an unparseable value is logged and also keeps it. For example, "0.3" stores
	 * 0.3f.
	 */
	private static void initServerSidePrefs(APIResponse response){
		String abTestWelcome = response.getInfo("ABTestWelcome");
		Ln.d("fc_tmp", "SipMediator.initServerSidePrefs() - ABTestWelcome - %s", abTestWelcome);
		
		float ratio = 0.5f;
		if(!StringUtils.isEmpty(abTestWelcome)){
			try{
				ratio = Float.parseFloat(abTestWelcome);				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else{
			Ln.d("fc_tmp", "SipMediator.initServerSidePrefs() - ABTestWelcome not found in session response -> default: %f", ratio);
		}
		GlobalPrefs.instance().putFloat("sc_ab_ration_welcome_screen", ratio);
	}
	
	public final void checkNetwork(){
		checkNetwork(null);
	}
	/**
	 * Starts unconditionally; there is no busy or stopped check for network checks.
	 */
	public final void checkNetwork(ThreadFinishListener listener) {
		new NetworkCheckThread(this, listener).start();
	}

	/**
	 * A null list returns false with no request and no analytics. Reads the apiClient field
	 * directly, so the client must already exist. Exceptions give false.
	 */
	public final boolean removeCallHistory(List<String> callIds) {
		boolean res = false;
		try {
			if(callIds != null){
				AnalyticsManager.logEvent(AnalyticsEvent.RemoveCallHistory);
				res = apiClient.removeCallHistory(callIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * A null list returns false with no request; analytics are logged before the request, whatever
	 * its outcome.
	 */
	public final boolean removeMessageHistory(List<String> messageIds) {
		boolean res = false;
		try {
			if(messageIds != null){
				AnalyticsManager.logEvent(AnalyticsEvent.RemoveMessageHistory);
				res = getOrCreateApiClient().removeMessageHistory(messageIds);
			}				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * An empty or null name returns false with no request.
	 */
	public final boolean removeChatHistory(String name) {
		boolean res = false;
		try {
			if(StringUtils.isEmpty(name) == false){
				AnalyticsManager.logEvent(AnalyticsEvent.RemoveChatHistory);
				res = getOrCreateApiClient().removeChatHistory(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns null when the request throws.
	 */
	public final String getServerInfo() {
		String serverInfo = null;
		try {
			serverInfo = getOrCreateApiClient().getServerInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return serverInfo;
	}

	public final String getServerValue(String parameter) {
		return getOrCreateApiClient().getServerValue(parameter);
	}

	public final String getUserInfo() {
		return getOrCreateApiClient().getUserInfo();
	}
	
	public final void refreshBalance(){
		refreshBalance(null);
	}

	/**
	 * Gated on inviteSyncing and stopped.
	 */
	public final void refreshBalance(ThreadFinishListener listener) {
		if(!inviteSyncing && !stopped){
			new BalanceRefreshThread(this, listener).start();
		}
	}

	/**
	 * The cast requires an InviteItem. The confirm event fires whatever the server result, which
	 * is ignored.
	 */
	public final void confirmFriend(FriendRequest inviteItem) {
		InviteItem item = (InviteItem) inviteItem;
		getOrCreateApiClient().confirmFriendsArray(new String[] {item.getUserId()});
		
		fireEvent(new HandleInviteEvent(HandleInviteEvent.ActionType.Confirm, item, SCEventSource.APP));
	}
	
	/**
	 * The reject event fires whatever the server result, which is ignored.
	 */
	public final void rejectFriend(FriendRequest inviteItem) {
		InviteItem item = (InviteItem) inviteItem;
		getOrCreateApiClient().removeFriendsArray(new String[] {item.getUserId()});
		fireEvent(new HandleInviteEvent(HandleInviteEvent.ActionType.Reject, item, SCEventSource.APP));
	}

	public final boolean isCallable(String name) {
		return getOrCreateApiClient().isCallable(name);
	}

	public final boolean submitReport(int reportType, String problemInfo, String problem, String suggestion, String email) {
		boolean success = false;
		
		try {
			success = getOrCreateApiClient().submitReport(reportType, problemInfo, problem, suggestion, email);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	public final String lookupAccount(String username, String filter) {
		return getOrCreateApiClient().lookupAccount(username, filter);
	}


	/**
	 * Normalizes the number first and sends the video flag as the string "true" or "false".
	 */
	public final String getCallRate(String phone, String currencyCode, boolean video, boolean group) {
		String normalized = PhoneNumberNormalizer.instance().normalize(phone);
		
		return getOrCreateApiClient().getCallRate(normalized, currencyCode, Boolean.toString(video), group);
	}

	/**
	 * Returns "<amount> / <timeType>" at the voice rate, or null when the tariff cannot be parsed.
	 */
	public final String getCallCostLabel(String phone, String currencyCode, boolean phoneNumber, String timeType, boolean groupcall) {
		// An unknown currency falls back to dollars. The tariff is always requested at the voice
		// rate (video false). A reply that AmountParser cannot turn into an amount yields null.
		SCCurrency curency = SCCurrency.create(currencyCode);
		if (SCCurrency.None == curency)
			curency = SCCurrency.Dollar;
		String tariff = getCallRate(PhoneNumberNormalizer.instance().normalize(phone), curency.toString(), false, groupcall);
		SCMoneyAmount amount = AmountParser.parse(tariff, curency.toString());
		return amount == null ? null : String.format("%s / %s", amount.toCompactString("#0.0000"), timeType);
	}

	/**
	 * Returns false when no handler is set or on any exception. The handler's external address
	 * goes to the server, and the locally cached session is renewed only after the server reports
	 * success.
	 */
	public final boolean renewSession() {
		boolean success = false;
		
		try {
			if(sipHandler == null){
				Ln.w("fc_tmp", "* * * Warning: SipMediator.renewSession() - SipHandler is null!");
				success = false;
			}else{
				String externalIP = sipHandler.getExternalAddress();
				
				Ln.d("fc_tmp", "SipMediator.renewSession()...");
				success = getOrCreateApiClient().renewSession(externalIP);			
				Ln.d("fc_tmp", "SipMediator.renewSession()... - done. Sucess: %b", success);
				if(success){
					C2CallSessionHandler.instance().renewC2CallSession();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
		
	}

	/**
	 * Hands out the single Locks instance, so every caller synchronizes on the same monitor
	 * objects.
	 */
	public final Locks getLocks() {
		return locks;
	}
	/**
	 * A list ending in "os:" plus digits sets each earlier number's status from the digit at its
	 * position. For example, ["111","222","os:20"] gives max = min(2, 2) = 2, so 111 gets status 2
	 * and 222 gets 0. Without that prefix the event repeats the previous map. An empty list
	 * instead triggers a friends refresh and a contact sync.
	 */
	public final void handlePresence(LinkedList<String> nums){
		if(!nums.isEmpty()){
			// the last entry holds one status digit per preceding number
			String statusString = nums.getLast();
			if(statusString.startsWith("os:")){
				statusString = statusString.substring("os:".length());
				onlineStatuses.clear();
				// Extra digits beyond the number count are ignored; if there are fewer digits, the
				// later numbers are left out of the map.
				for(int i = 0, max = Math.min(statusString.length(), nums.size()-1); i < max; i++){
					int c = statusString.charAt(i);
					// Any non-digit character counts as status 0.
					c = (c >= '0' && c <= '9') ? c - '0' : 0;
					String num = nums.get(i);
					onlineStatuses.put(num, SCOnlineStatus.create(c));
				}
			}
			fireEvent(new PresenceEvent(onlineStatuses));
		}else{
			refreshFriends(null);
			syncContacts(null);
		}
	}

	/**
	 * Returns false when the request throws.
	 */
	public final boolean registerAps(int deviceType, int type, String uniqueId) {
		boolean res = false;
		try {
			Ln.d("fc_tmp", "SipMediator.registerAps()");
			res = getOrCreateApiClient().registerAps(deviceType, type, uniqueId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Returns false when the request throws.
	 */
	public final boolean isProxyAvailable(String proxy) {
		boolean res = false;
		try {
			res = getOrCreateApiClient().isProxyAvailable(proxy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns null when the request throws.
	 */
	public final String getContactInfo(String phone, boolean sip) {
		String res = null;
		try {
			res = getOrCreateApiClient().getContactInfo(phone, sip);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns false when the request throws.
	 */
	public final boolean deleteAccount(String password) {
		boolean res = false;		
		try {
			res = getOrCreateApiClient().deleteAccount(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public final long getServerTime() {
		return getOrCreateApiClient().getServerTime();
	}

	
	/**
	 * Returns null without a request when group services are not allowed for this affiliate.
	 */
	public final String getGroupInfo(String id) {
		if(!AffiliateManager.instance().isAllowed(AppUse.USE_GROUPSERVICES))
			return null;
		return getOrCreateApiClient().getGroupInfo(id);
	}

	public final boolean checkPassword(String password) {
		return getOrCreateApiClient().checkPassword(password);
	}
	
	public final boolean checkUsername(String username) {
		return getOrCreateApiClient().checkUsername(username);
	}

	public final String getSipUri(String number) {
		return getOrCreateApiClient().getSipUri(number);
	}

	public final String getPhoneNumber(String sipUri) {
		return getOrCreateApiClient().getPhoneNumber(sipUri);
	}

	public final String getLocale() {
		return getOrCreateApiClient().getLocale();
	}

	public final int getTariff(String username, String accountId, boolean ignoreTrial) {
		return getOrCreateApiClient().getTariff(username, accountId, ignoreTrial);
	}
	
	public final ApiClient getApiClient() {
		return getOrCreateApiClient();
	}

	/**
	 * Created lazily from the static server URL on first use. It lives as long as this mediator,
	 * because destroySession does not reset it.
	 */
	private ApiClient getOrCreateApiClient() {
		if(apiClient == null)
			apiClient = new ApiClient(serverUrl);
		return apiClient;
	}
	
	/**
	 * These setters are the only writers of the busy flags that the refresh start methods check in
	 * this class.
	 */
	public final void setFriendsRefreshing(boolean b) {
		friendsRefreshing = b;
	}
	public final boolean isFriendsRefreshing() {
		return friendsRefreshing;
	}
	public final void setPresenceBusy(boolean busy) {
		presenceBusy = busy;
	}


	public final void setChatBusy(boolean chatBusy) {
		this.chatBusy = chatBusy;
	}

	public final void setInviteSyncing(boolean b) {
		inviteSyncing = b;
	}

	public final boolean isInviteSyncing() {
		return inviteSyncing;
	}

	public final void setContactsBusy(boolean b) {
		contactsBusy = b;
	}

	public final boolean isContactsBusy() {
		return contactsBusy;
	}

	public final void setHistoryBusy(boolean b) {
		historyBusy = b;
	}

	public final boolean isHistoryBusy() {
		return historyBusy;
	}
	
	public final boolean isInitialized() {
		return ready;
		
	}
	/**
	 * With isInitialized, this reads and writes ready, which startSession sets to false before
	 * launching the init thread.
	 */
	public final void markInitialized(boolean ready) {
		this.ready = ready;
	}

	/**
	 * Holds one monitor object per area, such as session, contacts or calls. All are final, so a
	 * lock's identity never changes for a given mediator.
	 */
	public final class Locks {
		public final Object sessionLock=new Object();
		public final Object contactLock=new Object();
		public final Object inviteLock=new Object();
		public final Object messageLock=new Object();
		public final Object callLock=new Object();
		public final Object profileLock=new Object();
		public final Object presenceLock=new Object();
		public final Object historyLock=new Object();
	}
	
	
}
