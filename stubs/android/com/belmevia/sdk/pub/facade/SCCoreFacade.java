/* Stand-in for the VoIP SDK's SCCoreFacade, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.facade;

import android.content.Context;

import com.belmevia.sdk.lib.util.text.StringUtil;
import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;
import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.common.SCFriendGroup;
import com.belmevia.sdk.pub.common.SCGroupCall;
import com.belmevia.sdk.pub.common.SCIncomingCallData;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.common.SCRegistrationData;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.db.datamanager.SCFriendManager;
import com.belmevia.sdk.pub.notifictaions.SCMissedCallNotification;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's main entry point. No VoIP server or engine can be reached here, so everything lives in
 * memory for the life of the process: the accounts registered on this device (which stand for the
 * server's users), the logged-in profile, the friends (SCFriendData's table), the groups and the one
 * running or ringing call. Listeners hear events on the calling thread, except that a placed call
 * to a registered user or a group connects half a second later (any other id is unavailable).
 * ringIn stands for another user calling in, and receivedMessages for another user's device reading its messages.
 */
public class SCCoreFacade {

	private static class Account {
		final String id;
		final String email;
		final String password;
		String firstName;
		String lastName;
		final List<String> messages = new ArrayList<>();

		Account(String email, String password) {
			this.id = newId();
			this.email = email;
			this.password = password;
		}

		SCFriendData toFriend() {
			SCFriendData friend = new SCFriendData(id);
			friend.setEmail(email);
			friend.setDisplayName((StringUtil.notNull(firstName) + " " + StringUtil.notNull(lastName)).trim());
			return friend;
		}
	}

	private static final SCCoreFacade instance = new SCCoreFacade();
	private static volatile boolean startStopEnabled = true;

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, SCFriendGroup> groups = new HashMap<>();
	private final List<SCEventListenerFacade> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean connected;
	private volatile SCProfile profile;
	private volatile String callId;
	private volatile SCGroupCall groupCall;
	private volatile String ringingId;
	private volatile boolean ringingGroup;

	public static SCCoreFacade instance() {
		return instance;
	}

	/**
	 * While disabled, startServices and stopServices do nothing.
	 */
	public static void enableStartStopServices(boolean enabled) {
		startStopEnabled = enabled;
	}

	public static boolean isOnline() {
		return instance.connected && instance.profile != null;
	}

	public static SCFriendData getFriendByEmail(String email) {
		return SCFriendManager.loadByEmail(email);
	}

	public void startServices(Context context) {
		if (startStopEnabled) {
			C2CallSdk.instance().setContext(context.getApplicationContext());
			connected = true;
		}
	}

	/**
	 * The login and a running call are kept.
	 */
	public void stopServices(Context context) {
		if (startStopEnabled)
			connected = false;
	}

	public boolean isConnectedToService() {
		return connected;
	}

	public void addEventListener(SCEventListenerFacade listener) {
		listeners.add(listener);
	}

	public void removeEventListener(SCEventListenerFacade listener) {
		listeners.remove(listener);
	}

	public synchronized boolean checkExistingUser(String email) {
		return accounts.containsKey(email);
	}

	/**
	 * Returns 0 on success, -1 when the email is missing or already registered.
	 */
	public synchronized int registerNewUser(SCRegistrationData data) {
		if (data.getEmail() == null || accounts.containsKey(data.getEmail()))
			return -1;
		Account account = new Account(data.getEmail(), data.getPassword());
		account.firstName = data.getFirstName();
		account.lastName = data.getLastName();
		accounts.put(account.email, account);
		return 0;
	}

	/**
	 * Returns 0 on success, -1 for an unknown email or a wrong password.
	 */
	public synchronized int login(String email, String password, boolean autoLogin) {
		Account account = accounts.get(email);
		if (account == null || !Objects.equals(account.password, password))
			return -1;
		SCProfile loggedIn = new SCProfile(account.id, account.email);
		loggedIn.setFirstName(account.firstName);
		loggedIn.setLastName(account.lastName);
		profile = loggedIn;
		return 0;
	}

	public boolean logout() {
		boolean wasLoggedIn = profile != null;
		profile = null;
		return wasLoggedIn;
	}

	/**
	 * Null while logged out.
	 */
	public SCProfile getProfile() {
		return profile;
	}

	/**
	 * Keeps the names for the account too, so friends see them.
	 */
	public synchronized boolean updateProfile(SCProfile changed) {
		Account account = accounts.get(changed.getEmail());
		if (account == null)
			return false;
		account.firstName = changed.getFirstName();
		account.lastName = changed.getLastName();
		profile = changed;
		return true;
	}

	/**
	 * The registered user with this id as a friend record (not stored), or null.
	 */
	public synchronized SCFriendData getUserInfo(String id) {
		Account account = accountById(id);
		return account != null ? account.toFriend() : null;
	}

	private Account accountById(String id) {
		for (Account account : accounts.values()) {
			if (account.id.equals(id))
				return account;
		}
		return null;
	}

	/**
	 * Stores the registered user with this id or email as a friend; an unknown one is ignored.
	 */
	public void addFriend(String idOrEmail) {
		SCFriendData friend;
		synchronized (this) {
			Account account = accounts.get(idOrEmail);
			friend = account != null ? account.toFriend() : getUserInfo(idOrEmail);
		}
		if (friend != null)
			new SCFriendManager(friend).storeAll(true);
	}

	/**
	 * Tells the listeners the stored friends.
	 */
	public void updateFriendList() {
		List<SCFriendData> friends;
		try {
			friends = SCFriendData.dao().queryForAll();
		} catch (SQLException e) {
			friends = new ArrayList<>();
		}
		for (SCEventListenerFacade listener : listeners)
			listener.onUpdateFriends(friends);
	}

	/**
	 * Delivers the text to the registered user with this id; any other id is not reached.
	 */
	public synchronized boolean sendMessage(String id, String text) {
		Account account = accountById(id);
		return account != null && account.messages.add(text);
	}

	/**
	 * The texts delivered to the registered user with this id, as that user's device receives them.
	 */
	public synchronized List<String> receivedMessages(String id) {
		Account account = accountById(id);
		return account != null ? new ArrayList<>(account.messages) : new ArrayList<>();
	}

	public synchronized SCFriendGroup getFriendGroup(String id) {
		return groups.get(id);
	}

	public synchronized boolean isFriendGroup(String id) {
		return groups.containsKey(id);
	}

	/**
	 * Replaces the stored group with the same id; an update that names no members keeps the stored
	 * ones (a group always has its creator).
	 */
	public synchronized boolean updateFriendGroup(SCFriendGroup group) {
		if (group.getId() == null)
			return false;
		SCFriendGroup stored = groups.get(group.getId());
		if (stored != null && group.getMembers().isEmpty())
			group.setMembers(stored.getMembers());
		groups.put(group.getId(), group);
		return true;
	}

	/**
	 * Returns the new group's id.
	 */
	public synchronized String createGroup(String name, List<String> memberIds) {
		SCFriendGroup group = new SCFriendGroup();
		group.setId(newId());
		group.setName(name);
		group.setMembers(new HashSet<>(memberIds));
		groups.put(group.getId(), group);
		return group.getId();
	}

	/**
	 * Fails while logged out, without services or during another call. Calling the id that rings in
	 * answers it: listeners hear Connected. Otherwise they hear Ringing, and half a second later (on
	 * another thread, unless hung up before) Connected, and for a group its call, in which the user
	 * is the one member; an id that is neither a registered user nor a group is TemporaryUnavailable.
	 */
	public boolean call(final String id, boolean video, boolean group) {
		final SCGroupCall started;
		final boolean answer, reachable;
		synchronized (this) {
			SCProfile me = profile;
			answer = ringingId != null && ringingId.equals(id);
			if (id == null || me == null || !connected || callId != null || (ringingId != null && !answer))
				return false;
			reachable = answer || groups.containsKey(id) || getUserInfo(id) != null;
			Set<String> members = new HashSet<>();
			members.add(me.getId());
			started = group && reachable ? new SCGroupCall(id, members) : null;
			callId = id;
			groupCall = started;
			ringingId = null;
		}
		if (answer) {
			connect(id, started, true);
			return true;
		}
		for (SCEventListenerFacade listener : listeners)
			listener.onCallStatusChanged(id, SCCallStatus.Ringing);
		Thread farEnd = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
			connect(id, started, reachable);
		}, "SCCoreFacade far end");
		farEnd.setDaemon(true);
		farEnd.start();
		return true;
	}

	private void connect(String id, SCGroupCall started, boolean reachable) {
		synchronized (this) {
			if (!id.equals(callId))
				return;
			if (!reachable)
				callId = null;
		}
		for (SCEventListenerFacade listener : listeners)
			listener.onCallStatusChanged(id, reachable ? SCCallStatus.Connected : SCCallStatus.TemporaryUnavailable);
		if (started != null) {
			for (SCEventListenerFacade listener : listeners)
				listener.onGroupCallEvent(started);
		}
	}

	/**
	 * Ends the running call, if any: listeners hear Hungup, and for a group that its call ended. A
	 * call ringing in is turned down: listeners hear Decline.
	 */
	public void hangup() {
		String id;
		SCGroupCall ended;
		String declined;
		synchronized (this) {
			id = callId;
			ended = groupCall;
			declined = ringingId;
			callId = null;
			groupCall = null;
			ringingId = null;
		}
		if (declined != null) {
			for (SCEventListenerFacade listener : listeners)
				listener.onCallStatusChanged(declined, SCCallStatus.Decline);
		}
		if (id == null)
			return;
		for (SCEventListenerFacade listener : listeners)
			listener.onCallStatusChanged(id, SCCallStatus.Hungup);
		if (ended != null) {
			for (SCEventListenerFacade listener : listeners)
				listener.onGroupCallTerminated(id, SCEventSource.APP);
		}
	}

	/**
	 * Another user (or a group's call) calls in while the services or a call run: a user's call goes
	 * to the incoming-call handler that the app set, a group's start to the listeners. A user calling
	 * during another call is missed at once.
	 */
	public void ringIn(String id, boolean group) {
		boolean busy;
		synchronized (this) {
			if (!connected && callId == null)
				return;
			busy = callId != null || ringingId != null;
			if (!busy) {
				ringingId = id;
				ringingGroup = group;
			}
		}
		if (busy) {
			if (!group)
				notifyMissedCall(id);
		} else if (group) {
			for (SCEventListenerFacade listener : listeners)
				listener.onGroupCallStarted(id, SCEventSource.SIP);
		} else if (C2CallSdk.instance().getIncomingCallHandler() != null) {
			SCIncomingCallData data = new SCIncomingCallData();
			data.callerId = id;
			C2CallSdk.instance().getIncomingCallHandler().onIncomingCall(C2CallSdk.context(), data);
		}
	}

	/**
	 * The caller gives up before the call is answered: listeners hear Hungup (a group, that its call
	 * ended), and for a user's call the notifier that the app set hears of the missed call.
	 */
	public void missCall() {
		String id;
		boolean group;
		synchronized (this) {
			id = ringingId;
			group = ringingGroup;
			ringingId = null;
		}
		if (id == null)
			return;
		for (SCEventListenerFacade listener : listeners) {
			if (group)
				listener.onGroupCallTerminated(id, SCEventSource.SIP);
			else
				listener.onCallStatusChanged(id, SCCallStatus.Hungup);
		}
		if (!group)
			notifyMissedCall(id);
	}

	private void notifyMissedCall(String id) {
		SCFriendData caller = getUserInfo(id);
		if (C2CallSdk.instance().getNotifier() != null)
			C2CallSdk.instance().getNotifier().onMissedCallNotification(C2CallSdk.context(),
					new SCMissedCallNotification(id, caller != null ? caller.getDisplayName() : id, SCEventSource.SIP));
	}

	public boolean isCallRunning() {
		return callId != null;
	}

	/**
	 * The id called or ringing in, or null without a call.
	 */
	public String getInterlocutor() {
		return callId != null ? callId : ringingId;
	}

	public List<SCGroupCall> getActiveGroupCalls() {
		List<SCGroupCall> calls = new ArrayList<>();
		SCGroupCall running = groupCall;
		if (running != null)
			calls.add(running);
		return calls;
	}

	public SCGroupCall getGroupCallInfo(String groupId) {
		SCGroupCall running = groupCall;
		return running != null && running.getGroupId().equals(groupId) ? running : null;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 19);
	}
}
