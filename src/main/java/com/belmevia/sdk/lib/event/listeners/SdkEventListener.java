/*
 * Receives SDK events and routes each SCEvent to a handler chosen by its event type. The
 * constructor builds every handler once and passes this listener to each as its parent. Because
 * onEvent is synchronized, events run one at a time. Every accepted event first refreshes the
 * connection state and dispatches screen events, and only then is routed. Login success and SIP
 * events are handled inline. The setter and getter pairs pass data objects to and from the
 * handlers that use them, and each such object should be set before events of its type arrive.
 * resolveDisplayName is a static helper that turns a user id into a readable name.
 */
package com.belmevia.sdk.lib.event.listeners;

import android.content.Context;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.client.protocol.event.stub.EventStub;
import com.belmevia.sdk.lib.core.credits.CreditsData;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.lib.core.groupcall.DownloadManager;
import com.belmevia.sdk.lib.core.init.FileManager;
import com.belmevia.sdk.lib.common.store.ProfileStore;
import com.belmevia.sdk.lib.offerwall.LocalOfferwallConfig;
import com.belmevia.sdk.lib.offerwall.MetaOfferProvider;
import com.belmevia.sdk.lib.core.profile.ChatManager;
import com.belmevia.sdk.lib.common.holder.FriendStore;
import com.belmevia.sdk.lib.globalcallpane.CallTimerBase;
import com.belmevia.sdk.lib.globalcallpane.callin.CallInManager;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.lib.screen.ScreenEventDispatcher;
import com.belmevia.sdk.lib.util.NetworkUtil;
import com.belmevia.sdk.lib.util.tools.StringUtils;
import com.belmevia.sdk.pub.broadcast.SendOfferwallService;
import com.belmevia.sdk.pub.c2callclient.events.C2CallEventType;
import com.belmevia.sdk.pub.c2callclient.events.LoginSuccessEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCSipEvent;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.core.ISCEventListener;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.thirdparty.names.DisplayNameCache;

/**
 * One instance is bound to a non-null Context and owns all of its handlers, so swapping a handler
 * means changing the constructor and the routing switch together.
 */
public final class SdkEventListener implements ISCEventListener {
	
	private boolean active = true;
	private boolean ready = true;
	private final Context context;
	private BoardEventHandler boardEventHandler;
	private ContactsEventHandler contactsEventHandler;
	private ErrorEventHandler errorEventHandler;
	private FriendsEventHandler friendsEventHandler;
	private InsertMessageEventHandler insertMessageEventHandler;
	private PresenceEventHandler presenceEventHandler;
	private UserProfileEventHandler userProfileEventHandler;
	private CallEventHandler callEventHandler;
	private IncomingCallEventHandler incomingCallEventHandler;
	private PaymentEventHandler paymentEventHandler;
	private OpenInvitesEventHandler openInvitesEventHandler;
	private HandleInviteEventHandler handleInviteEventHandler;
	private InviteEventHandler inviteEventHandler;
	private RemoveFriendEventHandler removeFriendEventHandler;
	private RemoveContactEventHandler removeContactEventHandler;
	private CreditsUpdateEventHandler creditsUpdateEventHandler;
	private ConnectionLostEventHandler connectionLostEventHandler;
	private StatusChangeListener statusChangeListener;
	private FinishedInitializationEventHandler finishedInitializationEventHandler;
	private NewRelationsEventHandler newRelationsEventHandler;
	private GroupCallEventHandler groupCallEventHandler;
	private LoginSuccessEventHandler loginSuccessEventHandler;
	private SipEventHandler sipEventHandler;

	/**
	 * A null context throws IllegalArgumentException before any handler is built. Only the payment
	 * handler also receives the context.
	 */
	public SdkEventListener(Context context) {		
		this.context = context;
		if(context == null)
			throw new IllegalArgumentException();
		
		this.boardEventHandler = new BoardEventHandler(this);
		this.contactsEventHandler = new ContactsEventHandler(this);
		this.errorEventHandler = new ErrorEventHandler(this);
		this.friendsEventHandler = new FriendsEventHandler(this);
		this.insertMessageEventHandler = new InsertMessageEventHandler(this);
		this.presenceEventHandler = new PresenceEventHandler(this);
		this.userProfileEventHandler = new UserProfileEventHandler(this);
		this.callEventHandler = new CallEventHandler(this);
		this.incomingCallEventHandler = new IncomingCallEventHandler(this);
		this.paymentEventHandler = new PaymentEventHandler(this, this.context);
		this.openInvitesEventHandler = new OpenInvitesEventHandler(this);
		this.handleInviteEventHandler = new HandleInviteEventHandler(this);
		this.inviteEventHandler = new InviteEventHandler(this);
		this.removeFriendEventHandler = new RemoveFriendEventHandler(this);
		this.removeContactEventHandler = new RemoveContactEventHandler(this);
		this.creditsUpdateEventHandler = new CreditsUpdateEventHandler(this);
		this.connectionLostEventHandler = new ConnectionLostEventHandler(this);
		this.statusChangeListener = new StatusChangeListener(this);
		this.finishedInitializationEventHandler = new FinishedInitializationEventHandler(this);
		this.newRelationsEventHandler = new NewRelationsEventHandler(this);
		this.groupCallEventHandler = new GroupCallEventHandler(this);
		this.loginSuccessEventHandler = new LoginSuccessEventHandler(this);
		this.sipEventHandler = new SipEventHandler(this);
	}
	
	/**
	 * Any exception thrown while handling an event is caught and printed, so a failing handler
	 * never reaches the code that delivered the event. Stubs that are not SCEvent instances are
	 * logged and dropped.
	 */
	@Override
	public synchronized final void onEvent(EventStub event){			
		try{
			if(event instanceof SCEvent == false) {
				Ln.d("fc_eventlistener", "Received event: eventStub is not of type C2CallEvent, but: %s",
						event.getClass().getName());
				return;
			}			
			final SCEvent e = (SCEvent) event;
			
			Ln.d("fc_eventlistener", "Received event: %s", e.getEventType().toString());
			e.getEventType();
			// These two calls run for every SCEvent, including None and the types that have no
			// handler, so they happen even when the switch does nothing.
			ConnectionState.instance().refresh();
					
	    	ScreenEventDispatcher.instance().dispatch();

			
			// None, Info, ContactsUpdate, CallHistoryUpdate and ConnectionLost only get the
			// refresh above. ContactsUpdate falls through to the CallHistoryUpdate break.
			switch(e.getEventType()){
			case None:								break;			
			case Contacts: 							contactsEventHandler.handleEvent(e); break;
			case BoardEvent: 						boardEventHandler.handleEvent(e); break;
			case Error: 							errorEventHandler.handleEvent(e); break;
			case Info: 								break;
			case InsertMessage: 					insertMessageEventHandler.handleEvent(e); break;
			case NotifyStatusChanged: 				statusChangeListener.handleStatusChange(e); break;
			case Payment: 							paymentEventHandler.handleEvent(e); break;
			case Call: 								callEventHandler.handleEvent(e); break;
			case Friends: 							friendsEventHandler.handleEvent(e); break;
			case Presence: 							presenceEventHandler.handleEvent(e); break;
			case OpenInvites:						openInvitesEventHandler.handleEvent(e); break;
			case UserProfile: 						userProfileEventHandler.handleEvent(e); break;
			case ContactsUpdate: 					
			case CallHistoryUpdate:					break;	
			case HandleInvite: 						handleInviteEventHandler.handleEvent(e); break;		
			case RemoveFriend: 						removeFriendEventHandler.handleEvent(e); break;
			case RemoveContact:						removeContactEventHandler.handleEvent(e); break;
			case CreditsUpdate:						creditsUpdateEventHandler.handleEvent(e); break;
			case IncomingCall: 						incomingCallEventHandler.handleEvent(e); break;
			case Invite: 							inviteEventHandler.handleEvent(e); break;			
			case FinishedInitialization:			finishedInitializationEventHandler.handleEvent(e); break;
			case NewRelations: 						newRelationsEventHandler.handleEvent(e); break;
			case GroupCall:  						groupCallEventHandler.handleEvent(e); break;
			case LoginSuccess:
				// An event that reports LoginSuccess but is not a LoginSuccessEvent instance is
				// skipped without any effect.
				if(e instanceof LoginSuccessEvent){
					// Without a network the login success event is treated as spurious
					if(NetworkUtil.getActiveNetworkInfo(C2CallSdk.instance().getContext()) == null){
						Ln.w("fc_onlinestatus",
								"* * * Warning: LoginSuccessEventListener.handleEvent() - no network available! -> asume false Login Success Event!)");
						break;
					}
					final LoginSuccessEvent loginEvent = (LoginSuccessEvent) e;
					Ln.d("fc_tmp", "LoginSuccessEventListener.handleEvent() - %s", loginEvent.getEmail());
					Ln.d("fc_onlinestatus", "LoginSuccessEventListener.handleEvent() - clear connection diry flag");
					// Clearing this dirty flag undoes the one StatusChangeListener sets when it
					// sees an offline status, so a login that a network backs marks the connection
					// clean again.
					GlobalPrefs.instance().put("sc_login_email", loginEvent.getEmail());
					GlobalPrefs.instance().put("sc_connection_dirty", false);
					LocalOfferwallConfig.getInstance().setEnabled(true);
					SendOfferwallService.instance().init(C2CallSdk.instance().getContext(), 3480);
					ManagerLocator.instance().addDataChangedListener(MetaOfferProvider.getInstance());
				}
				break;
			case SipEvent:
				// SIP events are only logged here; nothing is stored and no handler is called.
				Ln.d("fc_tmp", "SipEventListener.onEvent()");
				if(e.getEventType() == C2CallEventType.SipEvent){
					final SCSipEvent sipEvent = (SCSipEvent) e;
					Ln.d("fc_tmp", "SipEventListener.onEvent() - event: %s, msg: %s", sipEvent.getEventName(),
							sipEvent.getMessage());
				}
				break;
			case ConnectionLost: break;
			}
		}catch(Exception e){
			// Failures are only printed, and the next event is still processed normally.
			e.printStackTrace();
		}
	}

	/**
	 * Like the other accessor pairs, this listener keeps no copy of the data: each pair reads and
	 * writes the handler's own field directly.
	 */
	public final void setFinishedInitializationData(FileManager data){
		finishedInitializationEventHandler.setData(data);
	}
	
	public final FileManager getFinishedInitializationData(){
		return finishedInitializationEventHandler.getData();
	}
	
	public final void setCreditsUpdateData(CreditsData data){
		creditsUpdateEventHandler.setData(data);
	}
	
	public final CreditsData getCreditsUpdateData(){
		return creditsUpdateEventHandler.getData();
	}
	
	public final void setOpenInvitesData(ProfileStore data){
		openInvitesEventHandler.setData(data);
	}
	
	public final ProfileStore getOpenInvitesData(){
		return openInvitesEventHandler.getData();
	}
	
	public final void setIncomingCallData(CallInManager data){
		incomingCallEventHandler.setData(data);
	}
	
	public final CallInManager getIncomingCallData(){
		return incomingCallEventHandler.getData();
	}
	
	public final void setCallData(CallTimerBase data){
		callEventHandler.setData(data);
	}
	
	public final CallTimerBase getCallData(){
		return callEventHandler.getData();
	}
	public final void setUserProfileData(ChatManager data){
		userProfileEventHandler.setData(data);
	}
	
	public final ChatManager getUserProfileData(){
		return userProfileEventHandler.getData();
	}
	
	/**
	 * Presence is stored in StatusChangeListener, and it must be set before the first
	 * NotifyStatusChanged event. Otherwise that event throws IllegalStateException, which onEvent
	 * catches and prints.
	 */
	public final void setPresenceData(FriendStore data) {
		this.statusChangeListener.setPresence(data);
	}
	
	public final FriendStore getPresenceData(){
		return statusChangeListener.getPresence();
	}
	
	public final void setGroupCallData(DownloadManager download){
		this.groupCallEventHandler.setData(download);
	}
	
	public final DownloadManager getGroupCallData(){
		return groupCallEventHandler == null ? null : groupCallEventHandler.getData();
	}

	/**
	 * Lookup order is the display name in the friend database record, then DisplayNameCache, then
	 * the id itself. For example, "u1" with no friend record and no cached name returns "u1". A
	 * null id, or any exception during the lookup, returns an empty string.
	 */
	public static String resolveDisplayName(String userId) {
		String name;
		if (userId == null) {
			name = "";
		} else {
			try {
				SCFriendData friendData = SCFriendData.dao().queryForId(userId);
				if (friendData == null || StringUtils.isEmpty(friendData.getDisplayName())) {
					final String cachedName = DisplayNameCache.instance().get(userId);
					name = StringUtils.isEmpty(cachedName) ? userId : cachedName;
				} else {
					name = friendData.getDisplayName();
				}
			} catch (Exception e) {
				e.printStackTrace();
				name = "";
			}
		}
		
		return name;
	}
}
