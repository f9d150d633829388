/*
 * Shows the user's notification feed as a list and turns a tap on an entry into the matching
 * action: opening a chat or space stream, answering an invite, querying a group call, or showing
 * the text. Refreshes go through OldNotificationDataModelPatch, whose listener hands the server
 * JSON to ParseNotificationsList. There each post is rewritten by turnToMyTwistedJson into the my*
 * display keys and kept in notificationsList, which NotificationsListAdapter renders. A pinned
 * entry is first unpinned by SendZulaCommand on a worker thread, and the reply removes the row and
 * re-runs the tap action with pinning ignored. The refresh receiver is registered in onResume and
 * unregistered in onPause, which also clears the last command thread so a reply arriving later is
 * dropped.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.notifications.OldNotificationDataModelPatch;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.DataKeeperTags;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupDetailsMethod;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.NotificationsTransport;
import com.belrarex.zula.model.server_interface.transport.PeopleTransport;
import com.belrarex.zula.model.server_interface.transport.PostsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.list_view.SwipeDismissListViewTouchListener;
import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;
import com.belrarex.zula.voice.policies.CallPolicies;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldNotificationsActivity extends Activity {
	/**
	 * Created on the first refreshAdapter call and reused afterwards; it starts with its own copy
	 * of notificationsList and, from the second refresh on, holds the list object itself.
	 */
	private NotificationsListAdapter adapter = null;
	/**
	 * Display records in list order; each entry has passed turnToMyTwistedJson, so it carries the
	 * my* keys, and the row index a tap reports is an index into this list.
	 */
	private ArrayList<JSONObject> notificationsList = new ArrayList<JSONObject>();
	/**
	 * One listener instance is passed to every postRefresh call, both from refreshNotifications
	 * and after a swipe dismissal.
	 */
	private OldNotificationDataModelPatch.OnNotificationListener onNotificationListener = new OldNotificationsActivity.OnNotificationListener();

    /**
     * Keys that turnToMyTwistedJson writes into each server record and that the adapter and tap
     * handlers read back, so the record itself serves as the row model.
     */
    public static final String MY_TIME = "myTime";
    public static final String MY_TITLE = "myTitle";
    public static final String MY_TEXT = "myText";
    public static final String MY_HAS_ACTION = "myHasAction";
    public static final String MY_IS_READ = "myIsRead";
    public static final String MY_PHOTO_ID = "myPhotoId";
    public static final String MY_TYPE = "myType";
    /**
     * Read from a message record to fill IS_SYNTHETIC; every other type leaves that flag false.
     */
    public static final String IS_INJECTED = "isInjected";
    public static final String IS_SYNTHETIC = "is_synthetic";
    
    @Override
    public void onStart() {
    	super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }    

	/**
	 * Shows a one-button dialog with the app name and icon; the OK handler does nothing, so the
	 * dialog just closes, and nothing is shown once the activity is finishing, which matters
	 * because worker-thread replies also end up here.
	 */
	private void ShowAlert(String txt) {        
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.app_name));
        dlg.setIcon(R.drawable.ic_launcher);
		dlg.setMessage(txt);
        dlg.setPositiveButton(R.string.ok, new
        		DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
		dlg.create();
		if (!isFinishing())
			dlg.show();
	}    

	
	@Override
   public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest launch rather than
		// the one that created the activity.
		setIntent(intent);
	}	
	
	@Override
	public void onResume() {
		super.onResume();	
		
        // The receiver is created and registered on every resume and unregistered in onPause, so
        // the broadcast only triggers refreshes while the screen is in the foreground.
        IntentFilter intentFilter;
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.belrarex.zula.refreshNotifications");
        mRefreshNotificationsBroadcastReceiver = new RefreshNotificationsBroadcastReceiver();
        registerReceiver(mRefreshNotificationsBroadcastReceiver, intentFilter);
        
        InitList();
        
        // The flag is read and cleared together so a forced download happens once per request; the
        // group_join reply sets it, so coming back here after a join refetches instead of reusing
        // earlier data.
        boolean refreshRequired = Preferences.getBooleanPref (this, "needRefreshNotif", false); 
        Preferences.setBooleanPref(this, "needRefreshNotif", false);
        
        // onCreate has already asked for a non-forced refresh, so a fresh launch asks twice; this
        // second call forces a download only when the flag was set.
        refreshNotifications(null, refreshRequired);
        
        // These preferences record which screen is in front; onPause clears nowInScreen while
        // nowInActivity stays set.
        Preferences.setStringPref(this, "nowInActivity", "Notifications");
        Preferences.setStringPref(this, "nowInScreen", "Notifications");
        Log.d(Definitions.NOTIF_TAG, "dbg: ### IN NOTIFICATIONS ###");		
	}
	
	@Override
	public void onPause() {
		// Clearing mThread here makes a running SendZulaCommand discard its reply once its HTTP
		// call returns.
		KillThreadsAndTasks();
		Preferences.setStringPref(this, "nowInScreen", "");
        Log.d(Definitions.NOTIF_TAG, "dbg: ### NotificationsActivity.onPause ###");
		BitmapUtils.clearAllPendingTasks();
		
		// Must stay paired with the registration in onResume; unregistering a receiver that was
		// never registered throws.
		unregisterReceiver(mRefreshNotificationsBroadcastReceiver);
		
		super.onPause();
	}
	
	RefreshNotificationsBroadcastReceiver mRefreshNotificationsBroadcastReceiver = null;
	/**
	 * Forces a download whenever the refresh broadcast arrives; the call is posted to the UI
	 * thread, where the other refresh calls also start.
	 */
	private class RefreshNotificationsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    		Log.d(Definitions.NOTIF_TAG, "dbg: ### RefreshNotifications ###");
        	runOnUiThread(new Runnable()  {
        		public void run() {
                    refreshNotifications(null, true);
        		}
        	});
        }
    }	
	
	/**
	 * Dispatches a tapped record by its content type. When bCheckIsPinned is true and the record
	 * is pinned, most types first call markPostUnpinned, and that request's reply calls this
	 * method again with bCheckIsPinned false so the real action runs after the unpin. Types are
	 * tested with separate ifs rather than else-if, so one record can pass through more than one
	 * branch. Records matching none of the handled types show their my title and text in a
	 * SimpleDialogue when both are valid; a record without a content object ends in the empty
	 * catch.
	 */
	private void HandleActionOnRec(JSONObject rec, boolean bCheckIsPinned) {
		boolean bPinned = false;
		if (bCheckIsPinned) {
			bPinned = JsonParser.getBoolean(rec, "pinned");
		}
		String post_id = JsonParser.getString(rec, "post_id");
		String id = "";
		try {
			boolean bDealtWithIt = false;
			JSONObject content = rec.getJSONObject ("content");
			if (content != null) {				
				String type = JsonParser.getString(content, "type");
				id = JsonParser.getString(content, "group_id");
				
				if (type.equalsIgnoreCase(MessageTypes.MESSAGE_TYPE)) {
					bDealtWithIt = true;
					// Chat entries are identified by the record's thread_id, not by the group id
					// read above.
					id = JsonParser.getString(rec, "thread_id");
					openChatScreen(id);
				}
				
				if (type.equalsIgnoreCase(MessageTypes.WALL_POST)) {
					bDealtWithIt = true;
					if (bPinned)
						markPostUnpinned(post_id, rec, R.string.opening_space);
					else
						openStreamScreen(id, null);
				}
				if (type.equalsIgnoreCase(MessageTypes.GROUP_INVITE)) {
					bDealtWithIt = true;
					if (bPinned)
						markPostUnpinned(post_id, rec, R.string.opening_invite);
					else
						openInviteScreen(rec);
				}
				// group_owner ignores pinning: it shows the indicator, unpins every unread
				// group_owner entry of this group in a background job, opens the stream, then
				// refreshes the list and shows the content text. Because minorTypeCriterion also
				// accepts group_owner, the minor-type branch below runs for these records too.
				if (type.equalsIgnoreCase(MessageTypes.GROUP_OWNER)) {
					bDealtWithIt = true;
					TurnRotatingIndicatorOnOff(true, getString(R.string.loading));	
					markUnpinnedForAllPostsOfTypeAndGroup(id, type); 
					openStreamScreen(id, null);
					runOnUiThread(new Runnable()  {
		        		public void run() {
		        			TurnRotatingIndicatorOnOff(false, "");	
	                    	refreshNotifications(null, true);
	                    	SimpleDialogue.show(OldNotificationsActivity.this, "", JsonParser.getString(content, "text"));
		        		}
		        	});
				}
					
				// A missed one-to-one call, once unpinned, asks whether to call back, using the
				// caller name and id from the content.
				if (type.equalsIgnoreCase(MessageTypes.CALL_MISSED)) {
					bDealtWithIt = true;
					if (bPinned)
						markPostUnpinned(post_id, rec, R.string.please_wait);
					else {
						String caller_name = JsonParser.getString(content, "caller_name");
						String caller_id = JsonParser.getString(content, "caller_id");
						AskAboutMissedCall(caller_name, caller_id);
					}
				}
				// A group call asks the server for the call's participants through conf_call_info,
				// but only when CallPolicies allows calls; the reply opens the stream with
				// calledFor set to group_call.
				if (type.equalsIgnoreCase(MessageTypes.GROUP_CALL)) {
					bDealtWithIt = true;
					if (bPinned)
						markPostUnpinned(post_id, rec, R.string.please_wait);
					else 
						if (CallPolicies.canMakeCalls(this, true))
							ZulaQueryParticipants(id);						
				}

				// Informational types have no screen to open, so an unpinned record just shows its
				// my text in a plain alert.
				if (minorTypeCriterion(type)){
					bDealtWithIt = true;
					if (bPinned)
						markPostUnpinned(post_id, rec, R.string.reading_info);	
					else {
						String text = JsonParser.getString(rec, MY_TEXT);						
						ShowAlert(text);
					}
				}
				
				// Fallback for types not handled above.
				if (!bDealtWithIt) {
		        	String title = JsonParser.getString(rec, MY_TITLE);        	
		        	String text = JsonParser.getString(rec, MY_TEXT);	        	
		        	if (StrUtils.allValid(text, title))
		        		SimpleDialogue.show(this, title, text);
				} 
			}
		} catch (JSONException e) {
		}
	}
	
	
	/**
	 * Collects the post ids of every unread record whose content group_id equals targetGroupId and
	 * whose my type matches type (ignoring case), then unpins them in one postsUnpin call inside a
	 * JobManager job. The list is copied on the calling thread first, so the job walks a fixed
	 * snapshot even if notificationsList is cleared or rebuilt meanwhile. Example: three
	 * group_owner rows for group g1, one of them already read, produce a two-id unpin request; no
	 * match still sends a request with an empty id array.
	 */
	private void markUnpinnedForAllPostsOfTypeAndGroup(final String targetGroupId, final String type) {
		final OldNotificationsActivity pThis = this;
		final ArrayList<JSONObject> snapshot = new ArrayList<JSONObject>(notificationsList);
		new JobManager().submit(new Runnable() {
			public void run() {
				if (notificationsList !=null) {
					ArrayList<String> al = new ArrayList<String>();
				
					for (JSONObject rec: snapshot) {					
						JSONObject content = JsonParser.getJsonObject(rec, "content");
						String group_id = JsonParser.getString(content, "group_id");
						if (group_id.equals(targetGroupId)) {
							String tp = JsonParser.getString(rec, MY_TYPE);
							if (tp.equalsIgnoreCase(type)) {						
								boolean isRead = JsonParser.getBoolean(rec, MY_IS_READ);
								if (!isRead) {
									String postId = JsonParser.getString(rec, "post_id");
									al.add(postId);
								}
							}
						}
					}
		
					String[] post_ids = new String[al.size()];
					PostsTransport pt = new PostsTransport();
					TransportResult tr = pt.postsUnpin(Session.getInstance().getToken(pThis), al.toArray(post_ids));
					LogUtils.sens(Definitions.LOG_TAG, "Unpin: " + tr);			
				}
			}
		});		
	}

	/**
	 * True for the informational types that have no target screen of their own. Both the tap
	 * handler and the swipe-to-dismiss check use it, so adding a type here makes it dismissible
	 * when pinned and shows its text as an alert on tap.
	 */
	private boolean minorTypeCriterion(String type) {
		return type.equalsIgnoreCase(MessageTypes.GROUP_JOIN) || 
				type.equalsIgnoreCase(MessageTypes.GROUP_LEAVE) || 
				type.equalsIgnoreCase(MessageTypes.GROUP_KICK) || 
				type.equalsIgnoreCase(MessageTypes.GROUP_KICK_ME) || 
				type.equalsIgnoreCase(MessageTypes.GROUP_DELETE) ||
				type.equalsIgnoreCase(MessageTypes.GROUP_CHANGE) ||
				type.equalsIgnoreCase(MessageTypes.EVENT_CANCEL) ||
				type.equalsIgnoreCase(MessageTypes.GROUP_HANGUP) ||
				type.equalsIgnoreCase(MessageTypes.GROUP_CALL_MISSED) ||
				type.equalsIgnoreCase(MessageTypes.GROUP_OWNER) ||
				type.equalsIgnoreCase(MessageTypes.SYSTEM_TYPE);
	}

	/**
	 * Wires taps to onSelectedItem and binds the adapter; it runs on every resume, replacing the
	 * click listener each time.
	 */
	private void InitList(){
		ListView lv = (ListView) findViewById(R.id.lstNotifications);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				onSelectedItem(index);
			}
	    });
		
		refreshAdapter();
	}
	
	/**
	 * Ignores taps past the end of the list, as when the list shrank after the row was drawn, and
	 * refuses to act offline because every action needs the server.
	 */
	private void onSelectedItem(int index) {
		if (index < notificationsList.size()) {
			if (!NetworkState.isConnected(this) ) {
				Toasts.GlobShowToast(this, R.string.toast_no_internet);
			} else {
				// get the json object for this index and handle that
				JSONObject rec = notificationsList.get(index);
				boolean bIsPinned = JsonParser.getBoolean(rec, "pinned");
				try {
					// The row index is stored in the record so unpinNotification can remove this
					// row when the unpin reply arrives.
					rec.put("myIndex", index);
					HandleActionOnRec(rec, bIsPinned);
				} catch (JSONException e) {
				}
			}
		}
	}
	
	/**
	 * Asks whether to accept an invitation to groupName from senderName; Yes sends group_join with
	 * the invite's access code, No just closes.
	 */
	private void AskAboutJoinZula(String senderName, String groupName, final String groupId, final String accessCode) {        
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.app_name));
        dlg.setIcon(R.drawable.ic_launcher);
        String msg = String.format(getString(R.string.you_were_invited_format), senderName, groupName);
		dlg.setMessage(msg);
        dlg.setPositiveButton(R.string.yes, new
        		DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	ZulaJoinGroup(groupId, accessCode);
                    }
                });
        dlg.setNegativeButton(R.string.no, new
        		DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                });

		dlg.create();
		if (!isFinishing())		
			dlg.show();
	}	
	
	/**
	 * Asks whether to return a missed call; Yes checks CallPolicies.canMakeCalls and, when calls
	 * are allowed, records a make 1-1 call analytics event.
	 */
	private void AskAboutMissedCall(String caller_name, final String caller_id) {
		String msg = String.format(getString(R.string.missed_call_fmt), caller_name);
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.app_name));
        dlg.setIcon(R.drawable.ic_launcher);
        
		dlg.setMessage(msg);
        dlg.setPositiveButton(R.string.yes, new
        		DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if (CallPolicies.canMakeCalls(OldNotificationsActivity.this, true)) {
                    		GoogleAnalytics.GA_TRACK(OldNotificationsActivity.this, "user_action", "call", "make 1-1 call", 0L);
                    	}
                    }
                });
        dlg.setNegativeButton(R.string.no, new
        		DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                });

		dlg.create();
		if (!isFinishing())		
			dlg.show();
	}

	/**
	 * Reads the sender from the record and the group name, id and access code from its content,
	 * then hands them to the join dialog; a record without content does nothing.
	 */
	private void openInviteScreen(JSONObject rec) {
		try {
			JSONObject content = rec.getJSONObject ("content");
			if (content != null) {
				String senderName = JsonParser.getString(rec, "from_name");
				
				String groupName = JsonParser.getString(content, "group_name");
				final String id = JsonParser.getString(content, "group_id");
				String accessCode = JsonParser.getString(content, "access_code");
			
				AskAboutJoinZula(senderName, groupName, id, accessCode);		
			}
		}catch (JSONException e) {
		}
	}	
	
	/**
	 * Resolves the chat partner's person record and opens ChatOneOnOneActivity with it. The record
	 * is first looked up with HubActivity.GetContactRecordFromId in the constructor, on the
	 * calling thread; only when that returns null does doInBackground fetch the friends list and
	 * pick the entry whose user_id equals the id.
	 */
	private class getPersonIdAndLaunchStream extends AsyncTask<Object, Object, String> {
		private final String peopleRecord;
		private final String id;
		
		public getPersonIdAndLaunchStream(String id) {			
			this.peopleRecord = HubActivity.GetContactRecordFromId(id);
			this.id = id;
		}

        @Override
        protected void onPreExecute() {
        	// The indicator appears only when a network fetch is needed.
        	if(this.peopleRecord == null)
        		TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
        }
		
        @Override
        protected String doInBackground(Object... params) {
        	String record = null;
        	
        	if (peopleRecord != null)
        		record =peopleRecord;
        	else {
            	String session_token = Session.getInstance().getToken(OldNotificationsActivity.this);
    	    	PeopleTransport pt = new PeopleTransport();
    	    	TransportResult tr = pt.getFriends(session_token);
    	    	if (tr.isSuccess()) {
    	    		try {
						JSONArray friendsJSONArray = tr.getJsonObject().getJSONArray("friends");
						int arraySize = friendsJSONArray.length();
		
						for (int i = 0 ; i < arraySize; i++) {
							JSONObject friend = friendsJSONArray.getJSONObject(i);
							if (friend.getString("user_id").equals(id)) {
								// Returns the first match as JSON text; when no friend matches or
								// the fetch fails, record stays null and no chat opens.
								return friend.toString();
							}
						}
					} catch (JSONException e) {	}
    	    	}
        	}	
        	return record;
        }      
   
        @Override
        protected void onPostExecute(String personRecord) {
        	// Turned off in every case, including when it was never turned on.
        	TurnRotatingIndicatorOnOff(false, "");
			if (personRecord != null) {	
				Intent intent = new Intent(OldNotificationsActivity.this, ChatOneOnOneActivity.class);
	    	    intent.putExtra("peopleRec", personRecord);
	    	    intent.putExtra("fromNotification", true);	    	    
	    	    startActivity(intent);
			}
        }
	}
	
	/**
	 * Each call starts a new task, so each tap performs its own lookup.
	 */
	private void openChatScreen(String id) {
		(new getPersonIdAndLaunchStream(id)).execute();
	}
	
	/**
	 * An empty id does nothing; otherwise the cached group record from HubActivity, or null, goes
	 * to the task, and calledFor travels to StreamActivity as an extra.
	 */
	private void openStreamScreen(String id, String calledFor) {
		if (id.length() > 0) {
			String groupRecord = HubActivity.GetGroupRecordFromId(id);		
			(new GetGroupDataAndLaunchStream(groupRecord, id, calledFor)).execute();
		}
	}
	
	/**
	 * After a join the new group is not opened directly: this only checks that the id is
	 * non-empty, flags the hub's space list for refresh, returns to the hub and closes this
	 * screen.
	 */
	private void openStreamScreenWithId(String id) {
		if (id.length() > 0) {
			Preferences.setBooleanPref(this, "needRefreshMySpaces", true);
			HubActivity.launchHub(this);
			finish();
			
		}
	}
	
	/**
	 * Same pattern as getPersonIdAndLaunchStream for groups: a cached record skips the network,
	 * otherwise GroupTransport.getGroupAsStringForId fetches it, and a null result opens nothing.
	 */
	private class GetGroupDataAndLaunchStream extends AsyncTask<Object, Object, String> {

		private String groupRecord;
		private String type;
		private String groupId;
		
		public GetGroupDataAndLaunchStream(String groupRecord, String groupId, String type) {
			this.groupRecord = groupRecord;
			this.groupId = groupId;
			this.type = type;
		}
		
		 @Override
        protected void onPreExecute() {
        	if(groupRecord == null)
        		TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
        }
		
		@Override
		protected String doInBackground(Object... params) {
			String groupRecord;
			if(this.groupRecord != null)
				groupRecord = this.groupRecord;
			else {
	            String sessionToken = Session.getInstance().getToken(OldNotificationsActivity.this);
	            GroupTransport transport = new GroupTransport();
	            groupRecord = transport.getGroupAsStringForId(sessionToken, groupId);
			}
            return groupRecord;
		}
		
		@Override
		protected void onPostExecute(String jsonRecAsString){
			TurnRotatingIndicatorOnOff(false, "");
			if(jsonRecAsString != null){
				Intent intent = new Intent(OldNotificationsActivity.this, StreamActivity.class);
	            intent.putExtra("zulaRec", jsonRecAsString);
	            intent.putExtra("fromNotification", true);
				// Set only on the group-call path, where the value is group_call.
				if (type != null)
					intent.putExtra("calledFor", type);
				
	            startActivity(intent);
			}
		}
	}
	
	
	/**
	 * The first call builds the adapter, which copies the list; later calls hand it
	 * notificationsList itself, so from then on the adapter and the activity share one list. The
	 * swipe dismiss handler relies on telling these two cases apart.
	 */
	private void refreshAdapter() {
		if (adapter != null && notificationsList !=null) {
			adapter.setAppStrings(notificationsList);
			adapter.notifyDataSetChanged();
		} else {
			adapter = new NotificationsListAdapter(OldNotificationsActivity.this, notificationsList);
			ListView lv = (ListView) findViewById(R.id.lstNotifications);
			lv.setAdapter(adapter);
		}
	}
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before any findViewById, including those inside
        // TurnRotatingIndicatorOnOff.
        setContentView(R.layout.zula_notifications_list);		        
        GoogleAnalytics.GA_SCREEN(this, "Notifications");
        
        findViewById(R.id.nav_up_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Up navigation returns to the hub and closes this screen rather than relying on
				// the back stack.
				HubActivity.launchHub(OldNotificationsActivity.this);
				finish();
			}
		});

        // Starts with the indicator hidden; refreshNotifications turns it on again only when
        // online.
        TurnRotatingIndicatorOnOff(false, "");
		notificationsList.clear();
        refreshNotifications(null, false);
        
        
        ListView listView = ((ListView) findViewById(R.id.lstNotifications));
        // Swiping needs both the feature flag and API level 14 or later.
        if(Definitions.features.swipeToDismissEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	setupSwipeToDismiss(listView);
    }
    
    /**
     * Receives refresh results from OldNotificationDataModelPatch; parsing runs on whatever thread
     * delivers the result, and ParseNotificationsList posts the list change to the UI thread
     * itself. isFinal and fromCache are not read, so each delivery, cached or fresh, rebuilds the
     * list.
     */
    private class OnNotificationListener implements OldNotificationDataModelPatch.OnNotificationListener{
		@Override
		public void onResultsReady(
				TransportResult result, 
				boolean isFinal, 
				boolean fromCache) {
			try {
				runOnUiThread(new Runnable()  {
	        		public void run() {
	        			TurnRotatingIndicatorOnOff(false, "");	
	        		}
	        	});
				
				ParseNotificationsList(result.getJsonObject());
			} catch (JSONException e) {
				// A malformed result is only logged, and the list keeps its previous rows.
				LogUtils.W.sens(Definitions.LOG_TAG, "Junk in the system??? Notification: " + result.toString());
			}
		}
	}
    
    /**
     * Installs swipe-to-dismiss on the list, with the swiped row sliding its notificationGlider
     * sub-view and fading to no less than 0.8 alpha, and installs the helper's scroll listener
     * along with its touch listener.
     */
    public void setupSwipeToDismiss(ListView listView) {
    	SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(int position) {
				// Removal criteria: Both pinned and a minor message
				final JSONObject itemToRemove = adapter.getAppStrings().get(position);
			    boolean canRemove = JsonParser.getBoolean(itemToRemove, "pinned");
			    String minorMessageType = JsonParser.getString(itemToRemove, "myType");

				// Only pinned informational rows can be swiped away; rows with an action must be
				// tapped.
				if(canRemove && minorTypeCriterion(minorMessageType))
					return true;
				else
					return false;
			}
			
			@Override
			public void dismiss(final ListView listView, int[] reverseSortedPositions){
		        // Positions arrive in descending order, so removing one does not shift the indexes
		        // still to be removed.
		        for (final int position : reverseSortedPositions) {
		            // Find item to remove
		            final JSONObject itemToRemove = adapter.getAppStrings().get(position);

		            // Update UI
		            if (adapter.getAppStrings() != notificationsList)
		            	notificationsList.remove(position);
		        	adapter.getAppStrings().remove(position);
		            
		            // Network operations
		            new JobManager().submit(new Runnable() {
		            	public void run() {
		            		// Unpin (network)
		                    String postId = JsonParser.getString(itemToRemove, "post_id");
		                    PostsTransport pt = new PostsTransport();
		                    pt.postsUnpin(Session.getInstance().getToken(OldNotificationsActivity.this), postId);

		            		// Force update all
		                    OldNotificationDataModelPatch.getInstance().postRefresh(listView.getContext(), null, true, onNotificationListener);
		            		
		            	}
		            });
		        }
		        
		        // User UI refresh
		        adapter.notifyDataSetChanged();
			}
    	}).setMinAlpha(0.8f).setSlidingSubViewId(R.id.notificationGlider);
    	
    	listView.setOnTouchListener(touchListener);
    	listView.setOnScrollListener(touchListener.makeScrollListener());
    }
   
    
    /**
     * Converts one server post into display form by writing the my* keys into the same object, and
     * returns whether it did. The time label comes from the seconds-based timestamp, while title,
     * text, photo id and hasAction are chosen per content type. Only when both title and text pass
     * StrUtils.allValid are the keys written and true returned; otherwise the record gets none of
     * them and ParseNotificationsList drops it.
     */
    @SuppressWarnings("deprecation")
	private boolean turnToMyTwistedJson(JSONObject rec) {
    	String type = null;
    	String title = null;
    	String text = null;
    	String photoId = null;
    	String actionType = "";
    	boolean bPinned = JsonParser.getBoolean(rec, "pinned");
    	boolean bIsRead = JsonParser.getBoolean(rec, "read");
    	boolean bHasAction = false;
    	JSONArray mentions = null;

        String time = "";
		
		try {					
			// The server timestamp is in seconds, so 1500 becomes 1500000 ms before formatting; a
			// zero timestamp gets the sending string instead, and a missing one leaves time empty.
			long dt = rec.getLong("timestamp") * 1000;
			if (dt != 0)
				time = DateTimeUtils.stringDateSimplified(dt);
			else
				time = getString(R.string.sending);
		} catch (JSONException e) {
		}
		
		try {
			JSONObject content = rec.getJSONObject ("content");
			boolean isSynthetic = false;
			if (content != null) {
				type = JsonParser.getString(content, "type");
	
				// Chat messages use the sender's id for the picture and the thread name as title;
				// only this type reads the injected flag.
				if (type.equalsIgnoreCase(MessageTypes.MESSAGE_TYPE)) {
					isSynthetic = JsonParser.getBoolean(rec, IS_INJECTED);
					bHasAction = true;
					photoId = JsonParser.getString(rec, "from_id");
					title = JsonParser.getString(rec, "thread_name");
					text = JsonParser.getString(content, "text");
				} else if (type.equalsIgnoreCase(MessageTypes.WALL_POST) ||
						   type.equalsIgnoreCase(MessageTypes.GROUP_OWNER)) {
					bHasAction = true;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					try {
						mentions = content.getJSONArray("mentions");						
					}catch (JSONException e) { 
					}
					text = JsonParser.getString(content, "text");
					try {
						JSONObject action = content.getJSONObject("action");
						if (action !=null) {
							actionType = JsonParser.getString(action, "type");
						}
					}catch (JSONException e) {
					}
					if (bPinned && actionType.equalsIgnoreCase("event")) {
						text = "Event: " + text;
					}else if (bPinned && actionType.equalsIgnoreCase("approval")) {
						text = "Poll: " + text;						
					}else if (bPinned && mentions !=null && mentions.length() > 0) {
						text = "Mention: " + text;						
					}
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_JOIN)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					
					title = JsonParser.getString(content, "group_name");
					text = "Member Update: " + JsonParser.getString(rec, "from_name") +
							" " + getString(R.string.joined_the_space);
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_LEAVE)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = "Member Update: " + JsonParser.getString(rec, "from_name") + 
							" " + getString(R.string.left_the_space);						
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_DELETE)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = getString(R.string.space_has_been_deleted);	
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_CHANGE)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = getString(R.string.space_details_updated);	
					try{
						// Only a change of exactly one field gets a specific message, chosen by
						// the first substring found in its name in the order mail, mission,
						// graphic, name; a single changed field named mission gives the mission
						// message, while two changed fields keep the generic details-updated text.
						JSONObject changes = content.getJSONObject("changes");
						if (changes !=null) {
							JSONArray fieldNames = changes.names();
							if (fieldNames.length() == 1) {
								if (fieldNames.getString(0).contains("mail"))
									text = getString(R.string.space_updated_notif);
								else if(fieldNames.getString(0).contains("mission"))
									text = getString(R.string.space_mission_update_notif);
								else if(fieldNames.getString(0).contains("graphic"))
									text = getString(R.string.space_graphic_update_notif);
								else if(fieldNames.getString(0).contains("name"))
									text = getString(R.string.space_name_update_notif);
                            }
						}						
					} catch (JSONException e) { 
					}
				}else if (type.equalsIgnoreCase(MessageTypes.GROUP_INVITE)) {
					bHasAction = true;
					photoId = JsonParser.getString(rec, "from_id");
					title = JsonParser.getString(rec, "from_name");
					text = "Invite: You have been invited to " + JsonParser.getString(content, "group_name");	        			
				} else if (type.equalsIgnoreCase(MessageTypes.CALL_MISSED)) {
					bHasAction = true;
					photoId = JsonParser.getString(content, "caller_id");
					title = JsonParser.getString(content, "caller_name");
					text = "Missed Call";
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_CALL)) {
					bHasAction = true;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = "Call Started: Initiated by " + JsonParser.getString(rec, "from_name");
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_CALL_MISSED)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = getString(R.string.missed_team_call);	        			
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_HANGUP)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = getString(R.string.team_call_ended);
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_KICK)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = JsonParser.getString(rec, "from_name") + " " + getString(R.string.left_the_space);
				} else if (type.equalsIgnoreCase(MessageTypes.GROUP_KICK_ME)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					text = getString(R.string.you_were_dismissed_from_the_space);
				} else if (type.equalsIgnoreCase(MessageTypes.EVENT_CANCEL)) {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
					title = JsonParser.getString(content, "group_name");
					String subject = JsonParser.getString(content, "subject");
					String desc = JsonParser.getString(content, "description");
					// Prefers the subject, then the description, as the quoted name; with both
					// empty the text is just Event canceled.
					if (subject.length() == 0) {
						if (desc.length() == 0)
							text = "Event canceled";
						else	
							text = String.format("Event canceled: \"%s\"", desc);
					}
					else {
						text = String.format("Event canceled: \"%s\"", subject);
					}
				} else if (type.equalsIgnoreCase(MessageTypes.SYSTEM_TYPE)) {
					bHasAction = true;
					// This marker value is what the adapter checks to show the bundled signature
					// logo instead of loading a picture.
					photoId = "signature_logo.png";
					title = "Team Example";
					text = JsonParser.getString(content, "text");
					
				} else {
					bHasAction = false;
					photoId = JsonParser.getString(content, "group_id");
		        	text = JsonParser.getString(content, "text");	        	
		        	title = JsonParser.getString(content, "title");
				}
				// Records failing this check keep no my* keys, so they never reach the adapter.
				if (StrUtils.allValid(title, text)) {
		            rec.put(MY_IS_READ, bIsRead);        	
		        	rec.put (MY_HAS_ACTION, bHasAction);
		        	rec.put(MY_TIME, time);
		        	rec.put(MY_TITLE, title);
		        	rec.put(MY_TEXT, text);
		        	rec.put(MY_PHOTO_ID, photoId);
		        	rec.put(MY_TYPE, type);
		        	rec.put(IS_SYNTHETIC, isSynthetic);
		        	return true;
				}
			}
		} catch (JSONException e) {
		}
		return false;
    }
	
    
	/**
	 * Back finishes the screen, the menu key is consumed so no options menu opens, and every other
	 * key gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			rc = true;
		} else {
			if (keyCode != KeyEvent.KEYCODE_MENU)
				rc = super.onKeyDown(keyCode, event);
			else
				rc = true;
		}
		return rc;
	}
	


	 /**
	  * Posts to the UI thread, so it can be called from worker threads and AsyncTask callbacks
	  * alike. While on, the up button and title are hidden and the animated indicator with its
	  * label takes their place; off hides the indicator and label and shows the button and title
	  * again. Calls are not counted, so the first off call hides it even while another operation
	  * is still running.
	  */
	 private void TurnRotatingIndicatorOnOff(final boolean bOn, final String text) {
		 	runOnUiThread(new Runnable() {
		        public void run() {
		        	findViewById(R.id.nav_up_button).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		        	findViewById(R.id.lblTitle).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		        	ImageView imgActInd = (ImageView) findViewById(R.id.actInd);
		        	TextView tv = (TextView) findViewById(R.id.lblActInd);
		        	if (bOn) {
		        		tv.setVisibility(View.VISIBLE);
		        		tv.setText(text);
		        		imgActInd.setBackgroundResource(R.drawable.loading_animation);
		        		AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
		        		gyroAnimation.start();
		        		imgActInd.setVisibility(View.VISIBLE);
		         	} else {
		        		tv.setVisibility(View.INVISIBLE);
		        		imgActInd.setVisibility(View.INVISIBLE);
		        	}
		        }
		 	});
	    }
	 
	/**
	 * Asks conf_call_info about the group's call; unlike the join and unpin requests it shows no
	 * indicator. The group id rides along as auxData so the reply can open that stream.
	 */
	private void ZulaQueryParticipants(final String id) {		
		JSONObject json1 = new JSONObject();
		try {
			String session_token = Session.getInstance().getToken(this);
			json1.put("session_token", session_token);
			json1.put("group_id", id);
			SendZulaCommand("conf_call_info", json1, null, id);
		} catch (JSONException e) {			
		}
	}

	
	/**
	 * Sends group_join with the invite's access code; the id goes again as auxData because the
	 * reply uses it to refresh the group's details and to open the hub.
	 */
	private void ZulaJoinGroup(final String id, final String accCode) {		
		JSONObject json = new JSONObject();
		try {
			String session_token = Session.getInstance().getToken(this);
			json.put("session_token", session_token);
			json.put("group_id", id);
			json.put("access_code", accCode);
			
			TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
		
			SendZulaCommand("group_join", json, null, id);
		} catch (JSONException e) {
			
		}
	}

	
	/**
	 * Sends posts_unpin for a single post with a busy message chosen by the caller. The record
	 * itself goes along so the reply can remove its row and then run its action.
	 */
	private void markPostUnpinned(final String post_id, JSONObject rec, int uMessageId) {
		JSONObject json = new JSONObject();
		try {
			String session_token = Session.getInstance().getToken(this);
			json.put("session_token", session_token);
			JSONArray arrPostIds = new JSONArray();
			arrPostIds.put(post_id);
			json.put("post_ids", arrPostIds);
			
			TurnRotatingIndicatorOnOff(true, getString(uMessageId));
		
			SendZulaCommand("posts_unpin", json, rec, null);
		} catch (JSONException e) {
			
		}
	}
	
	/**
	 * Does nothing offline, so no indicator appears; otherwise shows the reading indicator and
	 * asks the data model for notifications, downloading when forceDownload is true and passing
	 * paramNext through unchanged.
	 */
	private void refreshNotifications(String paramNext, boolean forceDownload) {
		boolean isNetConnected = NetworkState.isConnected(this);
		if (isNetConnected) {
			TurnRotatingIndicatorOnOff(true, getString(R.string.reading_notif));
			OldNotificationDataModelPatch.getInstance().postRefresh(this, paramNext, forceDownload, onNotificationListener);
		}
	}
	
	/**
	 * Runs on the caller's thread up to the UI post. When the incoming result is null it calls
	 * postsNewest directly, stopping at the first success; if every attempt fails nothing on
	 * screen changes. A non-null result is then applied on the UI thread: the list is cleared,
	 * refilled only with posts that turnToMyTwistedJson accepts, sorted and bound to the adapter.
	 */
	private void ParseNotificationsList(JSONObject jsonResult) throws JSONException {
		int retry = 0;
		while (retry < 3 && jsonResult == null) {			
			// try a different API 3 times (first was returned null)
			NotificationsTransport pt = new NotificationsTransport();
			TransportResult tr = pt.postsNewest(Session.getInstance().getToken(this), null, null, null);
			if (tr.isSuccess())
				jsonResult = tr.getJsonObject();
			else
				jsonResult = null;
			retry++;
		}
		
		if (jsonResult != null) {
			final JSONObject finalJsonResult = jsonResult;
			runOnUiThread(new Runnable() {
	            public void run() {
	        		String paramNext = "";

	    			JSONObject rec;
	    	        try {
	    				// A result without a posts array ends in the catch below before the list
	    				// is cleared, so the old rows stay.
	    				JSONArray arrNotifications = finalJsonResult.getJSONArray("posts");
	    	        
	    				notificationsList.clear();
	    	        
	    				int tot = arrNotifications.length();
	    				
	    				
	    				for (int i=0; i < tot; i++) {
	    					rec = arrNotifications.getJSONObject(i);
	    					
	    	            	// Rejected posts are logged and skipped, so the list can hold fewer
	    	            	// rows than the array.
	    	            	if (!turnToMyTwistedJson(rec)) {
	    	            		Log.e(Definitions.LOG_TAG, String.format("dbg: EMPTY(%d) %s", i, rec.toString()));
	    	            		continue;
	    	            	} else {
	    	            		Log.d(Definitions.LOG_TAG, String.format("dbg: item(%d): %s", i, rec.toString()));
	    	            	}
	    	            		
	    	            	notificationsList.add(rec);	    	            	
	    	            }
	    	        
	    	        
	    	            // When StrUtils.allValid accepts paramNext another forced refresh is
	    	            // requested with it; otherwise the list is sorted, bound and the indicator
	    	            // hidden.
	    	            if (StrUtils.allValid(paramNext)) {    	        			
	    	    			refreshNotifications(paramNext, true);
	    	        	} else {
	    	        		// Sorting happens before binding, so row indexes, and the myIndex
	    	        		// stored on a tap, refer to the sorted order.
	    	        		Collections.sort(notificationsList, new JSONComparator());	    
	    	        		refreshAdapter();
	    	        		TurnRotatingIndicatorOnOff(false, "");
	    	        	}
	    	        	
	    				
	    			} catch (JSONException e) {
	    				Log.d(Definitions.LOG_TAG, "json parse failed");
	    			}
	            }
	        });
		}
	}
	
	/**
	 * Orders records by the string stored under the time key, ignoring case; if either record
	 * lacks that key the get throws and the pair counts as equal. Being a text comparison, it
	 * orders values by their characters, so "b" sorts after "A".
	 */
	class JSONComparator implements Comparator<JSONObject> {
		public int compare(JSONObject a, JSONObject b) {
			String valA="";
			String valB="";
			try {
				valA = (String)a.get("time");
				valB = (String)b.get("time");
				return valA.compareToIgnoreCase(valB);				
			} catch (JSONException e) {				
			}

			return 0;
		}
	}	
	
	/**
	 * The most recent SendZulaCommand worker; each new command replaces the reference, so only the
	 * latest one can be interrupted or have its reply dropped.
	 */
	private Thread mThread = null;
	private void KillThreadsAndTasks() {
		if (mThread != null) {
			Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;
	    }
		BitmapUtils.clearAllPendingTasks();
	}
	    
	/**
	 * Posts the JSON body to the server on a new worker thread and handles the reply by function
	 * name. The URL is BASE_URL followed by the function and a request_id with the same value, so
	 * posts_unpin gives posts_unpin?request_id=posts_unpin. Only a return_code of 200 runs the
	 * per-function handling; any other code hides the indicator and shows the server's message,
	 * and any exception, including a missing key, shows a connection alert. theRec is used only by
	 * posts_unpin, and auxData only by conf_call_info and group_join.
	 */
	protected void SendZulaCommand(final String function, final JSONObject json, final JSONObject theRec, final String auxData) {
		
		mThread = new Thread() {
		    public void run() {
		    	// Prepares a Looper so this worker thread has a message queue. The queue is quit
		    	// at the end, so loop() returns and the thread ends.
		    	Looper.prepare(); //For Preparing Message Pool for the child Thread
			    HttpClient client = new DefaultHttpClient();
			    client.getConnectionManager().getSchemeRegistry().register(
		    		    new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
			    // Only connecting is limited, to 10 seconds; the read timeout is left at the
			    // client's default.
			    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
			    HttpResponse response;
				try {
					
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + json.toString());
					
					String url = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
	            	HttpPost post = new HttpPost(url);
	            	        	            	            	
					StringEntity se = new StringEntity( json.toString(), "UTF-8");  
	            	se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
	            	post.setEntity(se);
	            	response = client.execute(post);
	            	
	            	// KillThreadsAndTasks nulls mThread in onPause, so a reply arriving after the
	            	// screen paused is discarded here.
	            	if (mThread == null) {
	            		Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
	            		response = null;
	            	}
	            	
	    			if (response != null) 
	    			{
	    				InputStream in = response.getEntity().getContent(); 
	    				if (in != null) {
	    					String resp = StreamUtils.readToString(in); 
	        				
							if (resp != null && resp.length() > 0) {
								JSONObject jsonResult = new JSONObject(resp);										
						
								final String returnCode = jsonResult.getString("return_code");
								if (returnCode.equalsIgnoreCase("200")) {
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
									GoogleAnalytics.GA_TRACK(OldNotificationsActivity.this, "api", "response", function, 0L);
									
									// A posts_newest reply is parsed into the list just like a
									// data-model result.
									if (function.equalsIgnoreCase("posts_newest")) {
										ParseNotificationsList(jsonResult);										
									}
									
									// The unpin reply removes the row by its stored myIndex and
									// then re-runs the tap action with pinning ignored, so the
									// user still reaches the screen they tapped for.
									if (function.equalsIgnoreCase("posts_unpin")) {
										runOnUiThread(new Runnable()  {
							        		public void run() {
							        			TurnRotatingIndicatorOnOff(false, "");
							        			unpinNotification(theRec);
							        			HandleActionOnRec(theRec, false);
							        		}
							        	});
									}
									
									// Only a non-empty participants array opens the group stream;
									// a missing array throws into the catch below and shows the
									// connection alert, and an empty one does nothing.
									if (function.equalsIgnoreCase("conf_call_info")) {
										JSONArray arr = jsonResult.getJSONArray("participants");
										if (arr != null && arr.length() > 0 ) {
											openStreamScreen(auxData, "group_call");
										}
									}
									
									
									// The result field tells a fresh join from already_member.
									// After any join reply the notifications are flagged for a
									// forced refresh and the group details are refetched, with
									// joinC2CGroup called on the id from those details when the
									// fetch succeeds; a fresh join then opens the hub, while an
									// existing member just sees an alert.
									if (function.equalsIgnoreCase("group_join")) {
										final String result = jsonResult.getString("result");										
										runOnUiThread(new Runnable()  {
							        		public void run() {
							        			Preferences.setBooleanPref(OldNotificationsActivity.this, "needRefreshNotif", true);
			                                	TurnRotatingIndicatorOnOff(false, "");
			                                	DataKeeper dataKeeper = DataKeeper.getInstance();
			                                	String tag = DataKeeperTags.getGroupDetailsRefreshTag(auxData);
			                                	dataKeeper.postRefresh(OldNotificationsActivity.this, tag, new FetchGroupDetailsMethod(OldNotificationsActivity.this, auxData), new DataKeeper.OnRefreshDoneListener() {
													@Override
													public void onDone(JSONObject jsonObject) {
														TransportResult transportResult = new TransportResult(jsonObject);
														if(transportResult.isSuccess()){
															GroupDetails groupDetails = new GroupDetails().fromJson(transportResult.getJsonObject());
															C2CallInterface.getInstance().joinC2CGroup(groupDetails.getC2CallGroupId());
														}
													}
												}, false);
			                                	
			                                	if (result.equalsIgnoreCase("already_member"))
			                                		ShowAlert(getString(R.string.already_member));
			                                	else								                	
			                                		openStreamScreenWithId(auxData);
							        		}
							        	});
									}
								}
								else {
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
									runOnUiThread(new Runnable()  {
						        		public void run() {
						        			TurnRotatingIndicatorOnOff(false, "");
						        		}
						        	});
									// A reply with another code but no message key throws here and
									// ends in the connection alert instead.
									final String message = jsonResult.getString("message");									
									Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);
									runOnUiThread(new Runnable()  {
						        		public void run() {
						        			ShowAlert(message);
						        		}
						        	});
								}
							}
	    				}
	    			}
				} catch (Exception e) {
		        	e.printStackTrace();
		        	final String errMsg = e.getMessage();
		        	runOnUiThread(new Runnable()  {
		        		public void run() {
		        			if (!isFinishing()) { 
		        				TurnRotatingIndicatorOnOff(false, "");
		        				ShowAlert("Can not establish connection: " + errMsg);
		        			}
		        		}
		        	});
				}
				// Releases the client's connections after the request whether it succeeded or not.
				client.getConnectionManager().shutdown();
				Looper.myLooper().quit();
				Looper.loop(); //Loop in the message queue
		    }
		};
		mThread.start();
	}
	
	/**
	 * Removes the row at the index stored when it was tapped and lowers the saved unread count by
	 * one, never below zero: a count of 3 becomes 2 and 0 stays 0. An index outside the list
	 * leaves both unchanged.
	 */
	private void unpinNotification(JSONObject theRec) {
    	int nIndex = JsonParser.getInt(theRec, "myIndex");
    	if (nIndex >=0 && nIndex < notificationsList.size()) {
    		notificationsList.remove(nIndex);
    		refreshAdapter();
			
			int cnt = Preferences.getIntPref(OldNotificationsActivity.this, "unreadNotificationsCount", 0);
			if (cnt > 0) {
				cnt--;
				Preferences.setIntPref(OldNotificationsActivity.this, "unreadNotificationsCount", cnt);
			}
    	}    	 
	}    
    
	/**
	 * Holds a row's child views so getView looks them up once per inflated row; position records
	 * the row it last showed.
	 */
	static class NotificationsViewHolder { 
		   ImageView imgCheckbox; 
		   TextView lblName; 
		   TextView lblBody; 
		   TextView lblTime; 
		   ImageView imgImage;
		   public int position;
	}
	
	/**
	 * Renders notification records, reading only the my* keys written by turnToMyTwistedJson plus
	 * photo_url.
	 */
	public class NotificationsListAdapter extends BaseAdapter {	 
   		private LayoutInflater mInflater;
   		private OldNotificationsActivity context;
   		    
   	    public NotificationsListAdapter(Context c, ArrayList<JSONObject> theStrings) {
   	    	// Cache the LayoutInflate to avoid asking for a new one each time.
   	        mInflater = LayoutInflater.from(c); 
   	        // The adapter starts with a copy, so later changes to the activity list are seen only
   	        // after setAppStrings.
   	        setAppStrings(new ArrayList<JSONObject>(theStrings));
   	        context = (OldNotificationsActivity)c;
   	    }

   	    /**
   	     * The number of items in the list is the number of notifications
   	     * in our array.
   	     *
   	     * @see android.widget.ListAdapter#getCount()
   	     */
   	    
   	    @Override
   	    public int getCount() {
   	        return getAppStrings().size();
   	    }

   	 
   	    /**
   	     * Returns the position itself, not the record; callers wanting the record go through
   	     * getAppStrings.
   	     */
   	    public Object getItem(int position) {
   	        return position;
   	    }

   	 
   	    public long getItemId(int position) {
   	        return position;
   	    }

   	    /**
   	     * Make a view to hold each row.
   	     *
   	     * @see android.widget.ListAdapter#getView(int, android.view.View,
   	     * android.view.ViewGroup)
   	     */
   	    public View getView(int position, View convertView, ViewGroup parent) {   	    	
   	    	
   	    	NotificationsViewHolder holder;
   	    	
   	    	if (convertView == null) {
   	            convertView = mInflater.inflate(R.layout.zula_item_notification, null);
   	            // get reference to all nested views
   	            holder = new NotificationsViewHolder();
   	            holder.imgCheckbox = (ImageView) convertView.findViewById(R.id.imgCheckbox);
   	        	holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
   	        	holder.lblTime = (TextView) convertView.findViewById(R.id.lblTime);
   	        	holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
   	        	holder.lblBody = (TextView) convertView.findViewById(R.id.lblBody);
   	        	             
   	            convertView.setTag(holder);   	            
   	        } else {
   	            holder = (NotificationsViewHolder) convertView.getTag();
   	        }
   	    	// Rows are kept non-focusable so the ListView's item click listener still receives
   	    	// taps.
   	    	convertView.setFocusable(false);
   	    	convertView.setFocusableInTouchMode(false);
   	    	
   	    	JSONObject rec = getAppStrings().get(position);
   	    	
   	    	holder.position = position;
   	    	// Unread records show a bold name and body, and the check icon marks records whose tap
   	    	// has an action.
   	    	boolean read = JsonParser.getBoolean(rec, MY_IS_READ);
   	    	boolean bHasAction = JsonParser.getBoolean(rec, MY_HAS_ACTION);   	    	
   	        String time = JsonParser.getString(rec, MY_TIME);   	        	
   	        String title = JsonParser.getString(rec, MY_TITLE);        	
   	        String text = JsonParser.getString(rec, MY_TEXT);
   	        String photoId = JsonParser.getString(rec, MY_PHOTO_ID);
   	        

   	        holder.lblName.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
   	        holder.lblBody.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
   	        holder.imgCheckbox.setVisibility(bHasAction ? View.VISIBLE : View.INVISIBLE);
   	        holder.lblTime.setText(time);
   	        holder.lblName.setText(title);
   	        holder.lblBody.setText(text);
   	        
			// Reset to the placeholder first so a recycled row never shows the previous record's
			// picture while the new one loads.
			holder.imgImage.setImageResource(R.drawable.no_image);
			// The marker set for system notices selects the bundled logo; otherwise a photo_url is
			// loaded at 150x150, and without one the picture is fetched by the photo id through
			// the user image call.
			if (photoId.equalsIgnoreCase("signature_logo.png")) {
				holder.imgImage.setImageResource(R.drawable.signature_logo);
			}
			else {
				String picUrl = JsonParser.getString(rec, "photo_url");
				if (picUrl.length() > 0)
					BitmapUtils.offlineReadImageFromUrl(context, picUrl, holder.imgImage, 150, 150, R.drawable.no_image);
				else {
					String session_token = Session.getInstance().getToken(context);								
					BitmapUtils.getImageForUserId(context, session_token, photoId, 0L, holder.imgImage, 150, 150, R.drawable.no_image);
				}
			}
			   	         
   	        return convertView;
   	    }


		/**
		 * Returns the live list, not a copy; the swipe handler removes rows from it directly.
		 */
		public ArrayList<JSONObject> getAppStrings() {
			return appStrings;
		}


		/**
		 * Stores the given list without copying; refreshAdapter passes notificationsList, which
		 * makes the two lists one.
		 */
		public void setAppStrings(ArrayList<JSONObject> appStrings) {
			this.appStrings = appStrings;
		}

		private ArrayList<JSONObject> appStrings;

   	}
	
	/**
	 * Content type strings from the server; every comparison against them ignores case.
	 */
	public static final class MessageTypes {
		public static final String MESSAGE_TYPE = "message";
		public static final String WALL_POST = "wall_post";
		public static final String GROUP_OWNER = "group_owner";
		public static final String GROUP_JOIN = "group_join";
		public static final String GROUP_LEAVE = "group_leave";
		public static final String GROUP_DELETE = "group_delete";
		public static final String GROUP_CHANGE = "group_change";
		public static final String GROUP_INVITE = "group_invite";
		public static final String CALL_MISSED = "call_missed";
		public static final String GROUP_CALL = "group_call";
		public static final String GROUP_CALL_MISSED = "group_call_missed";
		public static final String GROUP_HANGUP = "group_hangup";		
		public static final String GROUP_KICK = "group_kick";
		public static final String GROUP_KICK_ME = "group_kick_me";
		public static final String EVENT_CANCEL = "event_cancel";
		public static final String SYSTEM_TYPE = "system";
	}
    	
    
}
