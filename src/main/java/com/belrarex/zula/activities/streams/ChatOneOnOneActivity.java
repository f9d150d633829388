/*
 * Shows a one-on-one chat with a single contact as a scrolling list, and lets the user post new
 * messages to it. At creation it resolves the contact's JSON record, fills the header and buttons,
 * and binds a StreamSlidingWindowCache to a list adapter that draws each cached record. The cache
 * reports back through DataModelDelegate, which refreshes the list and restores the scroll
 * position. A composed post is added to the cache as a local synthetic record right away, then
 * queued for upload; when the upload finishes, the stream is refreshed from the server after a
 * delay. Broadcasts, overscroll and the upload callback can each ask the list to jump to its
 * newest end.
 */
package com.belrarex.zula.activities.streams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.composers.ComposePostActivity;
import com.belrarex.zula.activities.notifications.OldNotificationDataModelPatch;
import com.belrarex.zula.activities.utility_activities.SimpleImageViewer;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.StreamSlidingWindowCache;
import com.belrarex.zula.model.caches.contacts_and_groups_cache.ContactsCache;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderJob;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderQueue;
import com.belrarex.zula.model.server_interface.transport.OnDownloadDoneListener;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.MemberItem;
import com.belrarex.zula.model.server_interface.types.OutgoingPostContent;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.EditTextUtils;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.dummies.DummyOnClickListener;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.ListViewWithOverScroll;
import com.belrarex.zula.utils.ui_utils.Notifications;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.SizesUtils;
import com.belrarex.zula.voice.policies.CallPolicies;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatOneOnOneActivity extends Activity {

	//fetching / scrolling window
	private final DataModelDelegate dataModelDelegate = new DataModelDelegate();
	/**
	 * Cleared by onActivityResult, which runs before onResume, so returning from the composer
	 * skips the extra refreshLatestEdge call. The first onResume after creation still does it.
	 */
	private boolean needToReload = true;
	
	public final static String USER_ID_EXTRA = "UserIdExtra";
	public final static String PEOPLE_REC_EXTRA = "peopleRec";
	private final static int COMPOSE_REQUEST_CODE = 10;
	private Handler mainThreadHandler;
	private String userId = "";
	/**
	 * Null until initOnCreate finds a contact record; every later use assumes it was built.
	 */
	private StreamSlidingWindowCache dataModel = null;
	
	//local child data 
	private StreamAdapter adapter;
	
	private JSONObject contactRecord;
	
	//uploading postJobs
	private SenderJob.OnFinishListener onFinishListener = new OnJobsFinishListener();
	private class OnJobsFinishListener implements SenderJob.OnFinishListener
	{
		@Override
		public void onFinished(TransportResult result, Object relevantData) 
		{
			// Upload callbacks may arrive off the main thread, and the refresh posts through
			// mainThreadHandler, so the work is moved onto the UI thread first.
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					// Both outcomes refresh the stream one second later, so the server copy can
					// replace the synthetic "sending" record.
					if (relevantData.equals("FinishedUploading"))
						refreshAndJumpToTheEndOfStreamAfterDelay(1);  
					else
					{	
						refreshAndJumpToTheEndOfStreamAfterDelay(1);
					}
				}
			});
		}
	}
	
	private boolean isFirstRefresh=true;
	private void callForNotificationRefresh()
	{
		// A readout of -1 leaves the stored unread count unchanged.
		int unreadNotificationsScore = dataModel.getUnreadCounterReadout();
		if(unreadNotificationsScore != -1)
			Preferences.setIntPref(this, "unreadNotificationsCount", unreadNotificationsScore);
			
		// Only the first data arrival after the screen is created asks
		// OldNotificationDataModelPatch to refresh; later arrivals only update the count
		// preference.
		if(isFirstRefresh)
		{
			OldNotificationDataModelPatch.getInstance().postRefresh(this);
			isFirstRefresh = false;
		}
	}
	
	
	private class DataModelDelegate implements StreamSlidingWindowCache.OnNewData
	{

		/**
		 * Called when the cache has a new set of data. It redraws the list, scrolls to the index
		 * the cache supplies and hides the loading indicator.
		 */
		@Override
		public void readyWithNewData(int currIndex) 
		{
			ListView list = (ListView) findViewById(R.id.chatListView);
			notifyListRefresh();
			list.setSelection(currIndex);
			hourglass(false, "");
			callForNotificationRefresh();
		}

		@Override
		public void cacheMovedBy(int delta)
		{
			ListView list = (ListView) findViewById(R.id.chatListView);
			// Captured before the redraw so the row that was on top can be kept in view after the
			// window shifts.
			int oldGoodIndex = list.getFirstVisiblePosition();
			
			notifyListRefresh();
			
			// Adds delta to the old top row, for example 5 with delta 3 gives 8. The clamp below
			// turns 2 with delta -5 into 0. When the bottom is in view, the target is the last row
			// instead.
			int newGoodIndex = (bottomShouldBeVisible() ? adapter.getLast() : oldGoodIndex + delta);
			newGoodIndex = Math.max(0, newGoodIndex);
			
			Log.d("CachingWindow", "Delegate moving: " + oldGoodIndex + " -> " + newGoodIndex);
		
			// If the user was reading the newest rows of the last page, the list stays pinned to
			// the bottom. Otherwise the list only scrolls when the window actually moved.
			if(bottomShouldBeVisible())
			{
				list.setSelection(adapter.getLast());
			}
			else if(delta != 0)
			{
				list.setSelection(newGoodIndex);
			}
			
			hourglass(false, "");
			callForNotificationRefresh();
		}

		@Override
		public void onDataFetchingError(final TransportResult result) {
			// Fetch errors are only logged; the list and the hourglass stay as they are.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LogUtils.W.sens(Definitions.LOG_TAG, "Fetch error: " + result.toString());
					if (result.getException() != null)
						result.getException().printStackTrace();
				}
			});
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Clears the app's status-bar notifications as soon as the chat opens.
		Notifications.dismissNotifications(this);
		
		mainThreadHandler = new Handler(Looper.getMainLooper());

		// Must come before initOnCreate, which looks up views in this layout.
		setContentView(R.layout.zula_one_on_one);
		
		initOnCreate();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Closes this instance and starts the incoming intent as a fresh one, so its extras go
		// through onCreate and initOnCreate. This instance is never reused for a different
		// contact.
		finish();
		
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// dataModel stays null when no contact was found and the activity finished early.
		if (dataModel != null)
			dataModel.shutdownWhenDone();
		
		// Closes the upload queue under the same tag that onActivityResult uses to add post jobs.
		SenderQueue.getInstance().gracefullyFinish("SEND_1-1_POST");
	};
	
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


	@SuppressLint("ShowToast") 
	@Override
	public void onResume(){
		super.onResume();

		// Paired with stopServices in onPause, so the SDK services run only while this screen is
		// in front.
		SCCoreFacade.instance().startServices(this);
		takeKeyboardDown();
	
		// Bind receivers
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belrarex.zula.refreshChat");
		// A new receiver is made on each resume; onPause unregisters it, keeping the pair
		// balanced.
		mRefreshChatBroadcastReceiver = new RefreshChatBroadcastReceiver();
		registerReceiver(mRefreshChatBroadcastReceiver, intentFilter);

		// Only clears the stored flag and logs; no refresh is started here.
		if(Preferences.getBooleanPref(this, "needRefreshChat", false))
		{
			Preferences.setBooleanPref(this, "needRefreshChat", false);
			Log.d(Definitions.NOTIF_TAG, "dbg: ### Need to refresh Chat... ###");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.d(Definitions.NOTIF_TAG, "dbg: ### Refresh Chat... ###");
				}
			});
		}
		// nowInActivity stays "Chat" after pause, while nowInScreen is cleared in onPause. Other
		// parts of the app can tell from these whether the chat is on screen.
		Preferences.setStringPref(this, "nowInActivity", "Chat");
		Preferences.setStringPref(this, "nowInScreen", "Chat");
		Log.d(Definitions.NOTIF_TAG, "dbg: ### IN Chat ###");

		if(needToReload)
		{
			needToReload = false;
			dataModel.refreshLatestEdge(false, false);
		}
		
	}
	
	/**
	 * Without evenIfNotNear, the jump happens only when the user is already near the newest rows
	 * of the last page. This keeps a user reading older messages from being scrolled away.
	 */
	private void jumpToTheEnd(boolean evenIfNotNear){
		Log.d(Definitions.LOG_TAG, "1-1 requesting jump to end");
		
		if(evenIfNotNear || bottomShouldBeVisible())
			dataModel.refreshAndJumpToTheEnd();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		takeKeyboardDown();
		
		// Focus changes can bring the soft keyboard back, so it is hidden at once and again 100 ms
		// later unless the activity is closing.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
			public void run() 
			{
				if(!isFinishing())
					takeKeyboardDown();
			}

		}, 100);
	}

	private KeyboardUtils takeKeyboardDown()
	{
		return new KeyboardUtils(this).hideKeyboardFromAllDescends(
				findViewById(R.id.widgetPageChat));
	}
	
	@Override
	public void onPause() 
	{		
		SCCoreFacade.instance().stopServices(this);
		
		// Interrupts any worker thread and drops pending bitmap loads, so images are not delivered
		// to this screen while it is paused.
		KillThreadsAndTasks();

		Preferences.setStringPref(this, "nowInScreen", "");

		Log.d(Definitions.NOTIF_TAG, "dbg: ### ChatOneOnOneActivity.onPause ###");
		BitmapUtils.clearAllPendingTasks();
		
		// Unbind receivers if needed
		unregisterReceiver(mRefreshChatBroadcastReceiver);

		
		super.onPause();
	}

	public void initOnCreate()
	{
		// Reset so the first onResume after creation pulls the latest edge of the stream.
		needToReload = true;

		contactRecord = null;
        Bundle b = getIntent().getExtras();
        if(b != null)
		{
			String sPersonRec = b.getString(PEOPLE_REC_EXTRA);
			// A missing or malformed peopleRec extra leaves contactRecord null, and the user-id
			// lookup below is tried instead.
			try
			{
				contactRecord = new JSONObject(sPersonRec);
            }
			catch (Exception ignored)
			{
            }
        }

		if(contactRecord == null && b != null)
		{
			String id = b.getString(USER_ID_EXTRA);
			if(StrUtils.allValid(id))
			{
				// Linear search through the cached contacts; the first contact whose user_id
				// matches wins.
				for(JSONObject contact : ContactsCache.load(this))
				{
					if(id.equals(JsonParser.getString(contact, "user_id")))
					{
						contactRecord = contact;
						break;
					}
				}
			}
		}
        
        // Without a contact record the screen cannot show anything, so it closes right away.
        if(contactRecord == null)
        	finish();
        else
        {
        	LogUtils.sens(Definitions.LOG_TAG, "dbg: person: " + contactRecord.toString());
    		userId = JsonParser.getString(contactRecord, "user_id");
    		c2callId = JsonParser.getString(contactRecord, "c2call_id");
    		// Tells other parts of the app which conversation is open.
    		Preferences.setStringPref(this, "nowInChatId", userId);

    		setupPersonDetails();
    		
    		ImageView image = (ImageView) findViewById(R.id.imgImage);
    		// Shows the placeholder first; the real photo replaces it when BitmapUtils loads it
    		// for this user id and photo timestamp.
    		image.setImageResource(R.drawable.no_image_dark);
    		String token = Session.getInstance().getToken(ChatOneOnOneActivity.this);
    		BitmapUtils.getImageForUserId(this, token, userId, JsonParser.getInt(contactRecord, "photo_timestamp"), image, 150, 150, R.drawable.no_image_dark);    		

    		findViewById(R.id.nav_up_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HubActivity.launchHub(ChatOneOnOneActivity.this);
				}
			});
    				
    	    findViewById(R.id.btnSaySomething).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The composer is only opened when online; its result comes back in
					// onActivityResult with COMPOSE_REQUEST_CODE.
					if(!NetworkState.isConnected(ChatOneOnOneActivity.this))
						Toasts.GlobShowToast(ChatOneOnOneActivity.this, R.string.toast_no_internet);
					else
					{
						Intent intent = new Intent(ChatOneOnOneActivity.this, ComposePostActivity.class);
						intent.putExtra("IsOneOnOneExtra", true);
						intent.putExtra("UserRecExtra", new MemberItem(contactRecord));
						startActivityForResult(intent, COMPOSE_REQUEST_CODE);
					}
				}
			});
    	    
    	    View btnCall = findViewById(R.id.btnCall);
    	    
    	    // Only greys out the icon; the click handler below is still attached, and CallPolicies
    	    // decides what happens on a tap.
    	    if(!CallPolicies.canMakeCalls(this, false))
    	    	btnCall.setBackgroundResource(R.drawable.icon_call_gray);
    	    
    	    btnCall.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String personName = JsonParser.getString(contactRecord, "name");
					
					CallPolicies.startOneOnOneCall(ChatOneOnOneActivity.this, userId, c2callId, personName);
				}
			});
    	    
        	dataModel = new StreamSlidingWindowCache(this, userId, true);
        	dataModel.setDelegate(new WeakReference<StreamSlidingWindowCache.OnNewData>(dataModelDelegate));
			    	    
        	// Loads stored records first, so a cached conversation can show before the network
        	// answers.
        	dataModel.refillFromStorage();

        	ListViewWithOverScroll mainListView = (ListViewWithOverScroll) findViewById(R.id.chatListView);		
        	adapter = new StreamAdapter(this);
	
        	mainListView.setAdapter(adapter);
        	// Rows fill upward from the bottom, so a short chat sits next to the compose area like
        	// a message thread.
        	mainListView.setStackFromBottom(true);
        	
        	dataModel.refreshAndJumpToTheEnd();
        	notifyListRefresh();
        	
        	// The loading indicator is only shown when nothing was cached yet; readyWithNewData or
        	// cacheMovedBy hides it later.
        	if(dataModel.getCacheSize() == 0)
        		hourglass(true, getString(R.string.reading_stream));
        	else
        		hourglass(false, "");
        	
    		mainListView.setOverScrollListener(new ListViewWithOverScroll.OnOverScrollListener() {
				
				@Override
				public boolean onOverScroll(int oldX, int oldY) {
					// The pull distance threshold is given in millimetres and turned into pixels,
					// so it feels the same on any screen density. A pull past it jumps to the end
					// only if the bottom is already near. Returning false leaves normal overscroll
					// handling in place.
					if(oldY > SizesUtils.toPixels(ChatOneOnOneActivity.this, SizesUtils.Unit.MM, StreamsCommon.OVERSCROLL_SENSITIVITY_MM)) 
						jumpToTheEnd(false);
				    return false;
				}
			});
    		
    		mainListView.setMaxOverscrollMm(StreamsCommon.OVERSCROLL_MAX_SCROLL_MM);
    		mainListView.setOverscrollFooter(StreamsCommon.createOverScrollFooter(this));
    		mainListView.setOverscrollHeader(StreamsCommon.createOverScrollHeader(this));
    		
        }
    }

	private void setupPersonDetails() {
		String name = JsonParser.getString(contactRecord, "name");
		TextView titleControl = (TextView) findViewById(R.id.lblTitle); 
		titleControl.setText(name);

		TextView messageNameControl = (TextView) findViewById(R.id.lblName); 
		messageNameControl.setText(name);
		
		String personTitle = JsonParser.getString(contactRecord, "title");
		TextView personTitleControl = (TextView) findViewById(R.id.personTitle); 
		personTitleControl.setText(personTitle);

		String personCompany = JsonParser.getString(contactRecord, "company");
		TextView comapnyControl = (TextView) findViewById(R.id.personCompany); 
		comapnyControl.setText(personCompany);
		
		// Title and company lines are shown or hidden together; both disappear only when neither
		// value is valid.
		int visibility = (StrUtils.isValid(personTitle) || StrUtils.isValid(personCompany)) ? View.VISIBLE : View.GONE;
		personTitleControl.setVisibility(visibility);
		comapnyControl.setVisibility(visibility);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{		
		needToReload = false;
		
		if (resultCode == RESULT_OK && requestCode == COMPOSE_REQUEST_CODE)
		{
			OutgoingPostContent postDescriptor = (OutgoingPostContent) data.getSerializableExtra("PostDescriptorExtra");
			String srcFileFullPath = data.getStringExtra("PostSourcePathExtra");

			//0. Local synthesizing immediately
			JSONObject syntheticRecord = new StreamsCommon(this).synthesizePost(postDescriptor, srcFileFullPath);

			dataModel.addToEnd(syntheticRecord);
			
			//1. Queue the upload
			SenderJob postSenderJob = new UploaderJobClasses.PostSenderJob(userId, postDescriptor, srcFileFullPath);
			postSenderJob.setOnFinishListener(new WeakReference<SenderJob.OnFinishListener>(onFinishListener));
			// Jobs added under "SEND_1-1_POST" share one queue, which onDestroy finishes
			// gracefully. The job reports back to onFinishListener.
			SenderQueue.getInstance().addJob(this, "SEND_1-1_POST", postSenderJob);
		}
	}

	
	private void hourglass(boolean bOn, String lbl) {

		ImageView imgActInd = (ImageView) findViewById(R.id.actInd);
		TextView tv = (TextView) findViewById(R.id.lblActInd);
		View act = findViewById(R.id.relActInd);
		act.setVisibility(bOn ? View.VISIBLE : View.GONE);

		 
		if (bOn) {
	 
			tv.setVisibility(View.VISIBLE) ;
			tv.setText(lbl);

			// The frame animation is set again and restarted on every turn-on. Turning off only
			// hides the views.
			imgActInd.setBackgroundResource(R.drawable.loading_animation);
			AnimationDrawable frameAnimation = (AnimationDrawable) imgActInd.getBackground();
			frameAnimation.start();
			imgActInd.setVisibility(View.VISIBLE);
		} else {

			tv.setVisibility(View.INVISIBLE);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}

	private boolean bottomShouldBeVisible()
	{
		boolean shouldBeVisible = false;
		// True only when the cache holds the newest page and the last visible row is within the
		// last three rows. For example, with 50 rows the last visible position must be 47 or more.
		if(dataModel.isLastPage())
		{
			ListView list = (ListView) findViewById(R.id.chatListView);
			if(list.getAdapter() != null && list.getLastVisiblePosition() >= list.getAdapter().getCount() - 3)
				shouldBeVisible = true;
		}
		return shouldBeVisible;
	}
 
	// =========================================================================
	// Stream Adapter
	// =========================================================================
	@SuppressWarnings("synthetic-access")
	public class StreamAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ChatOneOnOneActivity mainActivity; 

		/**
		 * The context must be a ChatOneOnOneActivity because of the cast; it is used for strings
		 * and preferences.
		 */
		public StreamAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			mainActivity = (ChatOneOnOneActivity) context;
		}

		@Override
		public int getCount() {
			// Row count follows the sliding cache size directly, so notifyDataSetChanged must
			// follow any cache change.
			return dataModel.getCacheSize();
		}

		@Override
		public Object getItem(int position) {
			// Rows are addressed by position; the record itself is read from dataModel in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Gives -1 when the cache is empty.
		 */
		public int getLast(){
			return getCount()-1;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			JSONObject rec = dataModel.getItem(position);

			StreamViewHolder holder = null;
			
			// Inflates and caches the views once per row view; recycled rows reuse the holder kept
			// in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.zula_item_stream_stub, null);

				holder = createHolder(convertView);
				convertView.setTag(holder);				
			} else {

				holder = (StreamViewHolder)convertView.getTag();
				// A recycled view without a holder is returned as it is, without binding.
				if (holder == null)
					return convertView;
			}

			// Stored so the long-press handler reads the record currently bound to this view, not
			// the one it was first made for.
			holder.index = position;
			
			// =================================================================
			// Reset attachments
			holder.relAttachedImage.setVisibility(View.GONE);
			holder.relAttachedLink.setVisibility(View.GONE);

			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					StreamViewHolder holder = (StreamViewHolder) v.getTag();
					JSONObject rec = dataModel.getItem(holder.index);
					if (rec != null)
					{
						JSONObject content = null;
						try
						{
							// Records without a content object give no menu, but the long press is
							// still consumed by returning true.
							content = rec.getJSONObject("content");
                        }
						catch (JSONException e)
						{
                        }
						if (content != null)
						{
							String text = JsonParser.getString(content, "text");
							Log.i(Definitions.LOG_TAG, "dbg: ### long press on: " + text);
							HandleLongClick(text);
                        }
                    }
	
					return true;
                }
            });
			
			//sender and time
			String senderId = JsonParser.getString(rec, "from_id");
			String senderName = JsonParser.getString(rec, "from_name");
			String postDate = "";
			try { 
				// Timestamps are in seconds and turned into milliseconds. A missing timestamp
				// throws, which leaves the date empty.
				long epoch = rec.getLong("timestamp") * 1000; 
				boolean synthesized = JsonParser.getBoolean(rec, "SYNTHETIC");
				// Locally synthesized posts show the "sending" label instead of a date until the
				// server copy replaces them.
				if(!synthesized)
					postDate = DateTimeUtils.stringDateSimplified(epoch);
				else
					postDate = mainActivity.getString(R.string.sending); 
			} 
			catch(JSONException e) { 
			}
			
			String body = "";
			JSONObject message = null; 
			try { 
				message = rec.getJSONObject("content"); 
			} 
			catch(JSONException e)
			{ 
				//ok
			}
			
			if (message != null) {
				
				body = JsonParser.getString(message, "text");
				
				//Attachments 
				for (JSONObject att : JsonParser.parseJsonArray(message, "attachments", JSONObject.class)) {
					
					//IMAGE ATTACHMENT 
					boolean attachedImage = handleImageAttachment(holder, att);

					/* We have a separate place for links */
					if (!attachedImage)
						handleLinkIndicator(holder, att);
				}				
			}
			
			// =================================================================
			
			String myId = Preferences.getStringPref(mainActivity, "userId", "");
			// Compared without case against the stored own user id; a missing preference gives ""
			// and matches only an empty sender id.
			boolean me = myId.equalsIgnoreCase(senderId); 
			int mineStripeVisibility = me ? View.VISIBLE : View.GONE;
			
			// In this branch mineStripeVisibility is always VISIBLE, so own messages get the left
			// stripe and the separator.
			if (me)
			{
				convertView.findViewById(R.id.meLeftStripeMiddle).setVisibility(mineStripeVisibility);
				convertView.findViewById(R.id.meLeftStripeTop).setVisibility(mineStripeVisibility);
				convertView.findViewById(R.id.meLeftStripeBottom).setVisibility(mineStripeVisibility);
				holder.lblSep2.setVisibility(mineStripeVisibility);
            } 
			else
			{
				convertView.findViewById(R.id.meLeftStripeMiddle).setVisibility(View.GONE);
				convertView.findViewById(R.id.meLeftStripeTop).setVisibility(View.GONE);
				convertView.findViewById(R.id.meLeftStripeBottom).setVisibility(View.GONE);
				holder.lblSep2.setVisibility(View.GONE);
			}
			
			//alter accordingly
			holder.relSenderImage.setVisibility(me ? View.GONE : View.VISIBLE);
			
			if(me) {
				holder.lblSenderName.setText(getString(R.string.me));
			}
			else {

				String token = Session.getInstance().getToken(mainActivity);
				BitmapUtils.getImageForUserId(mainActivity, token, senderId, 0, holder.imgSenderImage, 150, 150, R.drawable.no_image);
				holder.lblSenderName.setText(senderName);
				
			}
			
			holder.lblPostDate.setText(postDate);
			
			holder.lblBody.setText(body);
			// Text direction is set for right-to-left content before links are added.
			EditTextUtils.enableRtl(holder.lblBody);
			
			if (Definitions.features.allowAutoLinks)       
				Linkify.addLinks(holder.lblBody, Linkify.ALL);
			
			// Colour and size are set on every bind, so recycled rows never keep other styling.
			holder.lblBody.setTextColor(getResources().getColor(R.color.solid_grey));
			holder.lblBody.setTextSize(14);

			// Mentions, event and vote sections are always hidden in this one-on-one view.
			holder.relMentions.setVisibility(View.GONE);
			holder.relEvent.setVisibility(View.GONE);
			holder.relVote.setVisibility(View.GONE);

			return convertView;
		}

		private boolean handleImageAttachment(StreamViewHolder holder,
				JSONObject att) {
			
			boolean attachedImage = false;
			String downloadImage = JsonParser.getString(att, "download_url");
			// download_url is preferred over photo_url as the full image address.
			String image = StrUtils.allValid(downloadImage) ? downloadImage : JsonParser.getString(att, "photo_url");				
			String mime = JsonParser.getString(att, "mime_type");
			String thumb = JsonParser.getString(att, "thumb");
			String docId = JsonParser.getString(att, "doc_id");
			// An image is shown only when at least one of the four values is valid and the mime
			// type contains "image".
			boolean showImage = StrUtils.anyValid(docId, thumb, image, mime) && mime.contains("image"); 

			if (showImage) {
				// Thumbnail source order: inline thumb string, then the image URL, then a server
				// thumbnail by doc id.
				if(StrUtils.allValid(thumb)) {
					StreamsCommon.decodeThumbnailString(thumb, holder.imgAttachedImage);
				}
				else if(StrUtils.allValid(image)) {
					BitmapUtils.offlineReadImageFromUrl(ChatOneOnOneActivity.this, image, holder.imgAttachedImage, 150, 150, R.drawable.no_image, R.drawable.no_image_dark);
				}
				else if(StrUtils.allValid(docId)) {
					BitmapUtils.getThumbnailForId(ChatOneOnOneActivity.this, Session.getInstance().getToken(ChatOneOnOneActivity.this), docId, holder.imgAttachedImage, 150, 150, R.drawable.no_image_dark);
				}
				
	        	holder.relAttachedImage.setVisibility(View.VISIBLE);
	        	holder.relAttachedImage.setOnClickListener(new View.OnClickListener() {
	        		
	        		@Override
	        		public void onClick(View v) {
	        			
	        			// Launch image viewer
	        			SimpleImageViewer.showImage(v.getContext(), image, docId, mime, null);
	         		}
	        	});
	        	attachedImage = true;
	       } else {
	    	   holder.relAttachedImage.setVisibility(View.GONE);
	       }

			return attachedImage;
		}

	        private void handleLinkIndicator(StreamViewHolder holder, JSONObject att){
	        	
	        	String linkImage = JsonParser.getString(att, "link_url");
	        	String attachmentUrl = JsonParser.getString(att, "download_url");
	        	String linkName = JsonParser.getString(att, "name");
	        	String mimeType = JsonParser.getString(att, "mime_type");

	        	holder.imgAttachedLink.setBackgroundColor(Color.TRANSPARENT);
	        	
				// A download URL with a non-image mime type is shown as a generic document.
				// Tapping it starts a download reported to onDownloadDownListener.
				if(StrUtils.allValid(attachmentUrl) && !mimeType.contains("image")){ 
        			holder.imgAttachedLink.setImageResource(R.drawable.attach_generic);
        			holder.relAttachedLink.setVisibility(View.VISIBLE);
					holder.relAttachedLink.setTag(att);
        			holder.relAttachedLink.setOnClickListener(StreamsCommon.documentOnClickListener(ChatOneOnOneActivity.this, att, onDownloadDownListener));
				}
				else if(StrUtils.allValid(linkImage))
				{
					holder.imgAttachedLink.setImageResource(R.drawable.icon_web_link);
					holder.relAttachedLink.setVisibility(View.VISIBLE);
					holder.relAttachedLink.setOnClickListener(StreamsCommon.urlOnClickHandler(ChatOneOnOneActivity.this, att));
				}
				else
				{
					holder.relAttachedLink.setVisibility(View.GONE);
					holder.relAttachedImage.setOnClickListener(new DummyOnClickListener());
					holder.relAttachedLink.setTag(null);
				}
				
				// The caption is only overwritten when a name is present.
				if(StrUtils.allValid(linkName))
					holder.txtAttachedLink.setText(linkName);
	        }
	        

		private StreamViewHolder createHolder(View convertView) 
		{
			// Looks each view up once per inflated row, so getView does not call findViewById
			// again for them.
			StreamViewHolder holder = new StreamViewHolder();
			
			//header
			holder.relSenderImage = (RelativeLayout) convertView.findViewById(R.id.relSenderImage);
			holder.lblSep2 = (TextView) convertView.findViewById(R.id.lblSep2);
			
			holder.imgSenderImage = (ImageView) convertView.findViewById(R.id.imgSenderImage);
			holder.lblPostDate = (TextView) convertView.findViewById(R.id.lblPostDate);
			holder.lblSenderName = (TextView) convertView.findViewById(R.id.lblSenderName);

			//mentions
			holder.relMentions = (RelativeLayout) convertView.findViewById(R.id.relMentions);
			holder.lblMentions = (TextView) convertView.findViewById(R.id.lblMentions);
			holder.btnShowMentions = (Button) convertView.findViewById(R.id.btnShowMentions);
			
			//body
			holder.lblBody = (TextView) convertView.findViewById(R.id.lblBody);
			
			
			holder.imgRedTop = (ImageView) convertView.findViewById(R.id.imgRedTop);

			//event
			holder.relEvent = (RelativeLayout) convertView.findViewById(R.id.relEvent);

			//vote
			holder.relVote = (RelativeLayout) convertView.findViewById(R.id.relVote);

			holder.btnVoteUp = (Button) convertView.findViewById(R.id.btnVoteUp);
			holder.imgVoteUp = (ImageView) convertView.findViewById(R.id.imgVoteUp);
			holder.txtVoteUp = (TextView) convertView.findViewById(R.id.txtVoteUp);
			
			holder.btnVoteDown = (Button) convertView.findViewById(R.id.btnVoteDown);
			holder.imgVoteDown = (ImageView) convertView.findViewById(R.id.imgVoteDown);
			holder.txtVoteDown = (TextView) convertView.findViewById(R.id.txtVoteDown);
			
			holder.btnSeeVoters = (Button) convertView.findViewById(R.id.btnSeeVoters);

			// Attachments 
			holder.relAttachedImage = (RelativeLayout) convertView.findViewById(R.id.relAttachedImage);
			holder.imgAttachedImage = (ImageView) convertView.findViewById(R.id.imgAttachedImage);

			holder.relAttachedLink = (RelativeLayout)  convertView.findViewById(R.id.relAttachedLink);
			holder.imgAttachedLink = (ImageView) convertView.findViewById(R.id.imgAttachedLink);
			holder.txtAttachedLink = (TextView) convertView.findViewById(R.id.txtAttachedLink);
			
			return holder; 
		}
	} 

	//MY RECEIVERS AND HANDLERS 
	RefreshChatBroadcastReceiver mRefreshChatBroadcastReceiver = null;
	private String c2callId = null;
	/**
	 * Registered in onResume and removed in onPause, so refresh broadcasts only reach a visible
	 * chat.
	 */
	private class RefreshChatBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(Definitions.NOTIF_TAG, "dbg: ### RefreshChat ###");

			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Jumps only when the user is near the bottom, so reading older messages is
					// not interrupted.
					jumpToTheEnd(false);
				}
			});
				
		}
	}
	
	/**
	 * View references for one row, kept in the row's tag.
	 */
	static class StreamViewHolder 
	{
		//header
		RelativeLayout relSenderImage;
		TextView lblSep2;
		ImageView imgSenderImage;
		TextView lblPostDate;
		TextView lblSenderName;
		
		//mentions
		RelativeLayout relMentions;
		TextView lblMentions;
		Button btnShowMentions;

		//body
		TextView lblBody;

		
		ImageView imgRedTop;

		//event
		RelativeLayout relEvent;

		//vote
		RelativeLayout relVote;

		Button btnVoteUp;
		ImageView imgVoteUp;
		TextView txtVoteUp;
		
		Button btnVoteDown;
		ImageView imgVoteDown;
		TextView txtVoteDown;
		
		Button btnSeeVoters;

		// Attachments 
		RelativeLayout relAttachedImage;
		ImageView imgAttachedImage;

		RelativeLayout relAttachedLink;
		ImageView imgAttachedLink;
		TextView txtAttachedLink;
		
		//position in the list
		int index;
	}

	/**
	 * Must run on the main thread; every cache callback above calls it before changing the
	 * selection.
	 */
	public void notifyListRefresh() {
		adapter.notifyDataSetChanged();
	}
	
	//LONG PRESSES 
	private void HandleLongClick(final String postText)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setItems(R.array.entries_long_press_normal, 
		new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Only the first menu entry (index 0) has an action: it copies the message text.
				switch(which)
				{
					case 0: ClipboardUtils.copyText(ChatOneOnOneActivity.this, postText); break;
				}
			}
	    });

		dlg.create();

		// Showing a dialog on a closing activity is skipped.
		if(!isFinishing())
			dlg.show();
		
	}
	
	// =========================================================================
	// Utils
	// =========================================================================
	private Thread mThread = null;

	private void KillThreadsAndTasks() 
	{
		// Interrupts the worker thread if one is set, and clears the field so it is not
		// interrupted twice.
		if (mThread != null) 
		{
			Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
        	mThread.interrupt();
        	mThread = null;
		}
		
		BitmapUtils.clearAllPendingTasks();
	}
	
	private void refreshAndJumpToTheEndOfStreamAfterDelay(int delaySeconds)
	{
		// Runs on the main looper after delaySeconds × 1000 ms, for example 1 second gives 1000
		// ms, giving the server time to include the upload.
		mainThreadHandler.postDelayed(new Runnable()
		{
			public void run() 
			{
				dataModel.refreshAndJumpToTheEnd();
			}
			
		}, delaySeconds * 1000L);
	}

	// Download done listener
	private OnDownloadDoneListener onDownloadDownListener = new OnClickedDownloadDoneListener();
	private class OnClickedDownloadDoneListener implements OnDownloadDoneListener
	{
		@Override
		public void started() 
		{
			// Download callbacks may come from a worker thread, so UI changes go through
			// runOnUiThread.
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					hourglass(true, getString(R.string.downloading_file));

				}
			});
		}

		@Override
		public void done(final File target, int length, final String mimeType, Exception e) 
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Stop hourglass
					hourglass(false, "");

					// Launch Intent to open file
					if (target != null && target.exists() && e == null)
					{
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Turns escaped slashes into plain ones, for example "image\/png" into
							// "image/png", so the viewer gets a normal mime type.
							intent.setDataAndType(Uri.fromFile(target), mimeType.replace("\\/", "/")); 
							// With NO_HISTORY the viewer is not kept in the back stack once the
							// user leaves it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity( intent );
						}
						catch(Exception ex) {
							// Covers a failed start, such as no app on the device that can handle
							// this type.
							SimpleDialogue.show(ChatOneOnOneActivity.this, "Error", "Cannot open the file");
						}

					}
					else
					{
						SimpleDialogue.show(ChatOneOnOneActivity.this, "Error", "Cannot download the file");
					}
				}
			});
		}
	}
	
}
