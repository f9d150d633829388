/*
 * Shows one group's stream of posts, backed by a StreamSlidingWindowCache and drawn through the
 * inner StreamAdapter, with a top bar, a compose button and a bottom tool drawer. initOnIntent
 * resolves the group from the launch intent, wires every view, creates the cache and asks
 * DataKeeper for the group details. The cache calls back through the OnNewData methods, which
 * build or refresh the adapter, reposition the list and stop the busy indicator. The group-details
 * reply sets groupDetails, isAdmin and allMembersCanInvite, which the tool buttons, the context
 * menu and the invite logic read later. Other server commands (document info, delete, leave,
 * members) run on background jobs in SendZulaCommand and return to the UI thread through
 * runOnUiThread, while child screens report back through onActivityResult, whose flags steer what
 * onResume refreshes.
 */
package com.belrarex.zula.activities.streams;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.CallMembersActivity;
import com.belrarex.zula.activities.EventsListActivity;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.ManageMembersActivity;
import com.belrarex.zula.activities.MissionEditorActivity;
import com.belrarex.zula.activities.OldNotificationsActivity;
import com.belrarex.zula.activities.SearchScreenActivity;
import com.belrarex.zula.activities.SharedFilesActivity;
import com.belrarex.zula.activities.ShowAttendeesActivity;
import com.belrarex.zula.activities.ShowMentionsActivity;
import com.belrarex.zula.activities.ShowVotersActivity;
import com.belrarex.zula.activities.ViewEventActivity;
import com.belrarex.zula.activities.composers.ComposePostActivity;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.activities.notifications.OldNotificationDataModelPatch;
import com.belrarex.zula.activities.utility_activities.SimpleImageViewer;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.CacheArrayList;
import com.belrarex.zula.model.caches.StreamSlidingWindowCache;
import com.belrarex.zula.model.caches.contacts_and_groups_cache.GroupRecordsCache;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.DataKeeperTags;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupDetailsMethod;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderJob;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderQueue;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.model.server_interface.types.GroupListItem;
import com.belrarex.zula.model.server_interface.types.MemberItem;
import com.belrarex.zula.model.server_interface.types.MentionRecord;
import com.belrarex.zula.model.server_interface.types.OutgoingPostContent;
import com.belrarex.zula.tasks.Task;
import com.belrarex.zula.tasks.screens.TaskEditorActivity;
import com.belrarex.zula.tasks.screens.TaskListActivity;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.EditTextUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.Sounds;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.dummies.DummyOnClickListener;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;
import com.belrarex.zula.utils.ui_utils.ListViewWithOverScroll;
import com.belrarex.zula.utils.ui_utils.Notifications;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.SizesUtils;
import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;
import com.belrarex.zula.voice.policies.CallPolicies;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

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

public class StreamActivity extends Activity implements StreamSlidingWindowCache.OnNewData
{
	public static final String USER_DETAILS_EXTRA = "userDetails";
	public static final String GROUP_ID_EXTRA = "GroupIdExtra";
	/**
	 * JSON text of the group record. initOnIntent parses it into groupListItem and falls back to
	 * GROUP_ID_EXTRA when it is absent or not valid.
	 */
	public static final String ZULA_REC_EXTRA = "zulaRec";
	/**
	 * Per-stream cache file for the member list, filled with the stream id; for example, id g42
	 * gives stream_g42_members.dat.
	 */
	public static final String STREAM_MEMBERS_FNAME = "stream_%s_members.dat";

	/**
	 * Custom result codes from the mission editor (request 4). Neither equals RESULT_OK, so
	 * onActivityResult handles them in its non-OK branch, where they trigger a group delete or
	 * leave.
	 */
	public final static int APP_RESULT_DELETE_ZULA = 997;
	public final static int APP_RESULT_LEAVE_ZULA = 998;
	/**
	 * Shared no-op listener. enableOrDisableButtonSet compares against this exact instance by
	 * reference to decide whether a greyed button stays enabled, so a different no-op listener
	 * would leave a greyed button clickable.
	 */
	public static final OnClickListener DUMMY_ON_CLICK_LISTENER = new OnClickListener()
	{
		@Override
		public void onClick(View v) { }
	};
	/**
	 * Members as a JSON array, handed to the composer and the events list. It is rebuilt from the
	 * disk cache in initOnIntent and from the server reply in ParseMembersList.
	 */
	private JSONArray membersArray = null;
	private boolean isAdmin = false;
	private GroupListItem groupListItem;
	/**
	 * The same members as JSONObjects. GetUserRecFromId uses them to turn voter ids into records,
	 * and ParseMembersList saves them to the per-stream members file.
	 */
	private ArrayList<JSONObject> mMembersList = new ArrayList<JSONObject>();
	/**
	 * Read in onResume: when true, a group_members request goes out and the flag is cleared.
	 * onActivityResult sets or clears it depending on which child screen returned.
	 */
	private boolean needToQueryMembers = true;
	/**
	 * True while the list is flinging. getView then skips avatar and thumbnail loading, and the
	 * scroll listener redraws the whole list once the fling stops.
	 */
	private boolean isFlinging = false;
	/**
	 * When true, the next onResume refreshes the latest edge of the stream. It is set on stop, on
	 * pause and by every activity result, and cleared after resume.
	 */
	private boolean refreshNecessary = true;
	/**
	 * Mirrors the last state passed to turnRotatingIndicatorOnOff, so list updates can keep the
	 * empty-text bar in step with it.
	 */
	private boolean hourglassOn;

	//<editor-fold desc="calls related">
	private RelativeLayout confCallParent;
	private TextView callState;
	private Button endCallButton;
	private Button muteMicButton;
	private Button speakerphoneButton;
	private GroupDetails groupDetails = null;
	private boolean allMembersCanInvite = false;

	/**
	 * Passed to file downloads as their completion callback, and also posted directly when a
	 * download fails to start or the file type is refused, so the indicator comes down the same
	 * way in each case.
	 */
	private Runnable onDownloadComplete = new Runnable()
	{
		@Override
		public void run()
		{
			turnRotatingIndicatorOnOff(false, "", false);
		}
	};

	/**
	 * Sliding window over the stream's posts, created in initOnIntent. Most methods that use it
	 * assume it is non-null, so they must not run before initOnIntent creates it.
	 */
	private StreamSlidingWindowCache dataModel = null;

	/**
	 * Kept as a field because the sender job only receives a WeakReference to it (see request 1 in
	 * onActivityResult). This strong reference keeps the listener reachable for as long as the
	 * activity lives.
	 */
	private SenderJob.OnFinishListener onFinishListener = new OnJobsFinishListener();

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.zula_stream);
		initOnIntent();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Rather than reinitialising in place, the current instance closes and a fresh one starts
		// with the new intent, so initOnIntent runs again from a clean state.
		setIntent(intent);
		finish();
		startActivity(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// dataModel stays null when initOnIntent finished early because no valid group was found.
		if(dataModel != null)
			dataModel.shutdownWhenDone();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// Receivers live only while the screen is started; onStop unregisters all four.
		registerIntentReceivers();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		unregisterIntentReceivers();
		// Returning from the background has to refresh the stream on the next onResume.
		refreshNecessary = true;
	}

	private void updateCallButtons()
	{
		// The conference-call panel is hidden in every case, including when the end-call button is
		// tapped.
		if(confCallParent != null)
		{
			confCallParent.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows or hides the busy hourglass, with an optional label and an optional white rounded
	 * background. While it is on, the bottom drawer, compose and top drawer buttons are disabled
	 * so no new screen or post starts mid-load. It reads dataModel, so it can only run after
	 * initOnIntent has created it.
	 */
	public void turnRotatingIndicatorOnOff(boolean bTurnOn, String labelTxt, boolean bWithBackground)
	{
		hourglassOn = bTurnOn;

		findViewById(R.id.btnBottomDrawer).setEnabled(!bTurnOn);
		findViewById(R.id.composeButton).setEnabled(!bTurnOn);
		findViewById(R.id.btnOpenTopDrawer).setEnabled(!bTurnOn);

		hideEmptyTextBar(bTurnOn || dataModel.getCacheSize() > 0);

		ImageView imgActInd = (ImageView)findViewById(R.id.actInd);
		TextView tv = (TextView)findViewById(R.id.lblActInd);

		if(bTurnOn)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(labelTxt);
			RelativeLayout rel = (RelativeLayout)findViewById(R.id.relActInd);
			// Resource 0 clears the background; for example, (true, label, false) shows the label
			// with no panel behind it.
			rel.setBackgroundResource(bWithBackground?R.drawable.rounded_rect_white:0);
			ImageViewUtils.startHourglassAnimation(imgActInd);
			imgActInd.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.INVISIBLE);
			RelativeLayout rel = (RelativeLayout)findViewById(R.id.relActInd);
			rel.setBackgroundResource(0);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}

	private void hideEmptyTextBar(boolean isBusy)
	{
		findViewById(R.id.txtNoPosts).setVisibility(View.INVISIBLE);
	}

	/**
	 * Dialog titled with the app name, used for server error messages.
	 */
	private void showAlert(String txt)
	{
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}

	private SlidingDrawer mBottomDrawerControl;
	/**
	 * Set by the drawer's open and close listeners and also set directly wherever code opens or
	 * closes the drawer, so the back key, list touches and CloseDrawers know whether a close is
	 * needed.
	 */
	private boolean mBottomDrawerOpen = false;
	private boolean isSupportZula = false;
	private boolean isConferenceZula = false;

	/**
	 * Looks up the drawer, re-applies the special-group greying and keeps mBottomDrawerOpen in
	 * step with the drawer's own open and close events.
	 */
	private void initBottomDrawer()
	{
		mBottomDrawerControl = (SlidingDrawer)findViewById(R.id.BottomSlidingDrawer);
		greyOutButtons(isSupportZula, isConferenceZula);

		// Handle opening of tool drawer
		mBottomDrawerControl.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
		{
			public void onDrawerOpened()
			{
				mBottomDrawerOpen = true;
			}
		});

		// Handle closing of tool drawer
		mBottomDrawerControl.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
		{
			public void onDrawerClosed()
			{
				mBottomDrawerOpen = false;
			}
		});
	}

	/**
	 * The parameters shadow the fields of the same names. For a support or conference group the
	 * call and event tools are greyed, since !isSpecialZula is false inside that branch. The
	 * feature tool is then rebuilt from the current admin and invite flags.
	 */
	private void greyOutButtons(boolean isSupportZula, boolean isConferenceZula)
	{
		final boolean isSpecialZula = isSupportZula || isConferenceZula;

		// Disable the support zula options
		if(isSpecialZula)
		{
			setupCallToolButton(false);
			setupEventToolButton(!isSpecialZula);
		}

		new SetupFeatureToolButtonRunnable().run();
	}

	private void updateNotificationsCounter(Context context)
	{
		// Example: a stored count of 0 shows an empty label rather than 0, while 7 shows 7.
		int unreadCount = Preferences.getIntPref(context, "unreadNotificationsCount", 0);
		String sCount = unreadCount == 0 ? "" : String.valueOf(unreadCount);
		TextView tv = (TextView)findViewById(R.id.lblNotifications);
		tv.setText(sCount);
	}

	/**
	 * Cache callback after new data is loaded. The adapter is built on first use and only notified
	 * afterwards, then the list jumps to currentIndex when it lies within the list, the indicator
	 * stops and the unread counter is updated.
	 */
	@Override
	public void readyWithNewData(int currentIndex)
	{
		ListView listView = (ListView)findViewById(R.id.streamListView);

		if(streamAdapter != null)
			streamAdapter.refresh();
		else
			buildListView(listView);

		ensureVisible(listView, currentIndex);

		turnRotatingIndicatorOnOff(false, "", false);
		callForNotificationRefresh();
	}

	@Override
	public void cacheMovedBy(int delta)
	{
		ListView listView = (ListView)findViewById(R.id.streamListView);

		// Captured before the refresh so the same posts can be kept on screen after the window
		// shifts.
		int position = listView.getFirstVisiblePosition();

		if(streamAdapter != null)
			streamAdapter.refresh();
		else
			buildListView(listView);

		// Example: first visible row 5 with a shift of 3 gives row 8; a shift of -8 would give -3,
		// which is clamped to 0.
		int newPosition = Math.max(0, position + delta);

		Log.d("CachingWindow", "Delegate moving: " + position + " -> " + (position+delta));

		// A user reading near the bottom of the last page stays pinned to the newest post. With
		// delta 0 and not at the bottom, the list is left where it is.
		if(bottomShouldBeVisible())
			ensureVisible(listView, streamAdapter.getLast());
		else if(delta != 0)
			ensureVisible(listView, newPosition);

		turnRotatingIndicatorOnOff(false, "", false);
		callForNotificationRefresh();
	}

	@Override
	public void onDataFetchingError(final TransportResult result)
	{
		// The view work goes through runOnUiThread, which runs it at once when already on the UI
		// thread and queues it otherwise.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				turnRotatingIndicatorOnOff(false, "", false);
				LogUtils.W.sens(Definitions.LOG_TAG, "Fetch error: " + result.toString());

				if(result.getException() != null)
					result.getException().printStackTrace();

				errorRecovery(result, "Request posts fails");
			}
		});
	}

	/**
	 * Runs when a queued post upload ends, without checking its result. It posts a refresh that
	 * reloads the latest posts and jumps to the end of the list.
	 */
	private class OnJobsFinishListener implements SenderJob.OnFinishListener
	{
		@Override
		public void onFinished(TransportResult result, Object relevantData)
		{
			if(relevantData.equals("FinishedUploading"))
			{
			}

			// A Handler on the main looper makes the cache refresh run on the UI thread whichever
			// thread the job reports from; the 1 ms delay only queues it behind current work.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					dataModel.refreshAndJumpToTheEnd();
				}
			}, 1);
		}
	}

	private void callForNotificationRefresh()
	{
		// -1 means the cache has no counter readout. In that case the stored count is kept and
		// simply redisplayed.
		int counter = dataModel.getUnreadCounterReadout();

		if(counter != -1)
			Preferences.setIntPref(this, "unreadNotificationsCount", counter);

		updateNotificationsCounter(this);

		// The notifications model is refreshed only after the first stream refresh of this
		// activity instance; isFirstRefresh starts true and is never set back.
		if(isFirstRefresh)
		{
			OldNotificationDataModelPatch.getInstance().postRefresh(this);
			isFirstRefresh = false;
		}
	}

	private boolean isFirstRefresh = true;

	private void errorRecovery(TransportResult result, String message)
	{
		Log.w(Definitions.LOG_TAG, "Stream screen: " + message + " : " + result.toString());
		//TODO: do some recovering here!
	}

	@Override
	public void onPause()
	{
		// Stops the services started in onResume, keeping the start and stop calls paired across
		// pause and resume.
		SCCoreFacade.instance().stopServices(this);
		// An empty screen name records that the stream is no longer in front; onResume sets it
		// back to Stream.
		Preferences.setStringPref(this, "nowInScreen", "");

		Log.d(Definitions.NOTIF_TAG, "dbg: ### StreamScreenActivity.onPause ###");

		refreshNecessary = true;

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		SCCoreFacade.instance().startServices(this);

		takeKeyboardDown();

		Preferences.setStringPref(this, "nowInActivity", "Stream");
		Preferences.setStringPref(this, "nowInScreen", "Stream");
		Log.d(Definitions.NOTIF_TAG, "dbg: ### IN STREAM SCREEN ###");
		Log.d(Definitions.LOG_TAG, "Resuming stream");

		// refreshNecessary is set by onStop, onPause and onActivityResult. Results that already
		// update the list themselves (a new post, a search jump) clear it so no extra refresh
		// runs.
		if(refreshNecessary)
			requestRefreshStream();

		refreshNecessary = false;
		updateNotificationsCounter(this);

		// Group details are re-queried with forceQuery true on every resume, so admin and invite
		// rights follow server-side changes.
		postRequestForGroupDetails(null, true);

		if(needToQueryMembers)
		{
			// Cleared before the query so one request goes out per time the flag is raised.
			needToQueryMembers = false;
			ZulaQueryMembers();
		}

		c2callSynchroniseForStream();
	}

	/**
	 * Submits a background job that passes the group id, name and call-group id to
	 * C2CallInterface.synchroniseMissingMembers. groupDetails is read when the job runs, not when
	 * it is submitted.
	 */
	public void c2callSynchroniseForStream()
	{
		//TODO: performance
		new JobManager().submit(new Runnable()
		{
			@Override
			public void run()
			{
				final String groupId = getStreamId();
				final String groupName = groupDetails.getGroupName();
				final String c2callGroupId = groupDetails.getC2CallGroupId();
				C2CallInterface.synchroniseMissingMembers(c2callGroupId, groupName, groupId);
			}
		});
	}

	/**
	 * Asks the cache for the newest posts, jumping to the bottom only if the user is already near
	 * it. The plant bubble is flagged when the current user owns a group whose member count is
	 * exactly 1.
	 */
	public void requestRefreshStream()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(Definitions.NOTIF_TAG, "dbg: ### Refresh Stream... ###" + (dataModel.isLastPage() ? " At the bottom " : "Off bottom"));
				dataModel.refreshLatestEdge(false, bottomShouldBeVisible());
				dataModel.setPlantBubble(groupDetails != null && groupDetails.getMemberCount() == 1 && isAdmin);
			}
		});
	}

	private void takeKeyboardDown()
	{
		new KeyboardUtils(this).hideKeyboardFromAllDescends(findViewById(R.id.masterLayout));
	}

	RefreshCounterBroadcastReceiver refreshCounterBroadcastReceiver = null;
	RefreshStreamBroadcastReceiver refreshStreamBroadcastReceiver = null;
	ConfCallStartingBroadcastReceiver confCallStartingBroadcastReceiver = null;
	ConfCallEndedBroadcastReceiver confCallEndedBroadcastReceiver = null;

	/**
	 * Registers one receiver per broadcast action: counter refresh, stream refresh, and the start
	 * and end of a conference call.
	 */
	public void registerIntentReceivers()
	{
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("com.belrarex.zula.refreshStreamCounter");
		refreshCounterBroadcastReceiver = new RefreshCounterBroadcastReceiver();
		registerReceiver(refreshCounterBroadcastReceiver, ifilter);

		ifilter = new IntentFilter();
		ifilter.addAction("com.belrarex.zula.refreshStream");
		refreshStreamBroadcastReceiver = new RefreshStreamBroadcastReceiver();
		registerReceiver(refreshStreamBroadcastReceiver, ifilter);

		//TODO: See what to do with these, particularly
		ifilter = new IntentFilter();
		ifilter.addAction("com.belrarex.zula.confCallStarting");
		confCallStartingBroadcastReceiver = new ConfCallStartingBroadcastReceiver();
		registerReceiver(confCallStartingBroadcastReceiver, ifilter);

		ifilter = new IntentFilter();
		ifilter.addAction("com.belrarex.zula.confCallEnded");
		confCallEndedBroadcastReceiver = new ConfCallEndedBroadcastReceiver();
		registerReceiver(confCallEndedBroadcastReceiver, ifilter);

	}

	/**
	 * Must be paired with registerIntentReceivers, because unregisterReceiver throws for a
	 * receiver that is not registered. onStart and onStop keep the two in step.
	 */
	public void unregisterIntentReceivers()
	{
		unregisterReceiver(refreshCounterBroadcastReceiver);
		unregisterReceiver(refreshStreamBroadcastReceiver);
		unregisterReceiver(confCallStartingBroadcastReceiver);
		unregisterReceiver(confCallEndedBroadcastReceiver);

		refreshCounterBroadcastReceiver = null;
		refreshStreamBroadcastReceiver = null;
		confCallStartingBroadcastReceiver = null;
		confCallEndedBroadcastReceiver = null;
	}

	/**
	 * Re-syncs call-group members and redraws the unread counter from preferences on the UI
	 * thread.
	 */
	private class RefreshCounterBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			Log.d(Definitions.NOTIF_TAG, "dbg: ### RefreshCounter ###");
			c2callSynchroniseForStream();

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
			        updateNotificationsCounter(context);
				}
			});
		}
	}

	/**
	 * Re-syncs call-group members and fetches the newest posts without forcing a jump to the
	 * bottom.
	 */
	private class RefreshStreamBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(Definitions.NOTIF_TAG, "dbg: ### RefreshSream ###");

			c2callSynchroniseForStream();

			dataModel.refreshLatestEdge(false, false);
		}
	}

	/**
	 * Only logs the broadcast.
	 */
	private class ConfCallEndedBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(Definitions.NOTIF_TAG, "dbg: ### Conf Call Ended ###");
		}
	}

	/**
	 * Only logs the broadcast.
	 */
	private class ConfCallStartingBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(Definitions.NOTIF_TAG, "dbg: ### Conf Call Starting ###");
		}
	}

	/**
	 * Shows the group's name in the header; it runs again after the mission editor returns in case
	 * the name changed.
	 */
	private void updateZulaInfo()
	{
		TextView tv = (TextView)findViewById(R.id.lblZulaName);
		tv.setText(groupListItem.name);
	}

	/**
	 * Sets up the whole screen for the group in the current intent. It resolves groupListItem,
	 * derives the special-group flags and admin state, wires every button and list listener,
	 * creates the data cache and restores cached members. It then requests group details, whose
	 * reply enables the top drawer button and triggers the first stream refresh. If no valid group
	 * can be found it finishes before any view is wired.
	 */
	public void initOnIntent()
	{
		Notifications.dismissNotifications(this);
		needToQueryMembers = true;

		Bundle data = getIntent().getExtras();

		if(data != null)
		{
			String rawRecordJsonString = data.getString(ZULA_REC_EXTRA);
			data.getString("calledFor");
			groupListItem = new GroupListItem(rawRecordJsonString);
		}

		//Might be handing us the group's id instead of it being descriptor.
		if(groupListItem == null || !groupListItem.isValid())
		{
			// Fallback: look the id up in the locally stored group records and take the first
			// record whose group_id matches exactly.
			final String groupId = data.getString(GROUP_ID_EXTRA);

			if(StrUtils.allValid(groupId))
			{
				for(JSONObject item : GroupRecordsCache.load(this))
				{
					if(groupId.equals(JsonParser.getString(item, "group_id")))
					{
						groupListItem = new GroupListItem().fromJson(item);
						break;
					}
				}
			}
		}

		if(groupListItem != null && groupListItem.isValid())
		{
			// Conference takes precedence over support when choosing the analytics screen name.
			isSupportZula = groupListItem.is_support;
			isConferenceZula = groupListItem.is_conference;

			if(isConferenceZula)
				GoogleAnalytics.GA_SCREEN(this, getString(R.string.conference_space_ga));
			else if(isSupportZula)
				GoogleAnalytics.GA_SCREEN(this, getString(R.string.support_space_ga));
			else
				GoogleAnalytics.GA_SCREEN(this, "Zula");

			String grpId = groupListItem.group_id;
			Preferences.setStringPref(this, "nowInGroupId", grpId);

			isAdmin = false;
			// Provisional admin check against the stored user id, ignoring case.
			// postRequestForGroupDetails later recomputes isAdmin from the owner in the server
			// reply.
			String userId = Preferences.getStringPref(this, "userId", "");
			String ownerId = groupListItem.owner;
			isAdmin = ownerId.equalsIgnoreCase(userId);
		}
		else
		{
			finish();
			return;
		}

		findViewById(R.id.nav_up_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				CloseDrawers();
				HubActivity.launchHub(StreamActivity.this);
			}
		});

		findViewById(R.id.btnNotifications).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				Intent intent = new Intent(StreamActivity.this, OldNotificationsActivity.class);

				// CLEAR_TOP together with SINGLE_TOP brings back an existing notifications screen
				// instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, 8);
			}
		});

		final View topTabButton = findViewById(R.id.btnOpenTopDrawer);
		// Stays disabled until the first group-details reply arrives; the postExecution runnable
		// at the end of this method enables it.
		topTabButton.setEnabled(false);
		topTabButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Disabled on tap so a second tap cannot open the editor twice; onActivityResult
				// re-enables it for request 4 on both the OK and non-OK paths.
				view.setEnabled(false);
				startDrawerOpener();
			}
		});

		View composeButton = findViewById(R.id.composeButton);
		//Note: Right now, this is only applied to conference spaces. Otherwise, it enabled by default.
		if(isConferenceZula && !isAdmin)
			disableComposeButton(getString(R.string.you_are_in_conference));

		// The listener is chosen once, from the button's enabled state at this point. A conference
		// group viewed by a non-admin therefore gets a no-op listener.
		composeButton.setOnClickListener(composeButton.isEnabled()?new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				if(!NetworkState.isConnected(StreamActivity.this))
				{
					Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);

					return;
				}

				Intent myIntent = new Intent(StreamActivity.this, ComposePostActivity.class);
				myIntent.putExtra("zulaRecExtra", groupListItem);
				myIntent.putExtra("zulaMembersExtra", MemberItem.fromJsonArray(membersArray, MemberItem.class));

				startActivityForResult(myIntent, 1);
			}
		}:new DummyOnClickListener());

		findViewById(R.id.btnBottomDrawer).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The drawer is opened from code, so the flag is set here as well instead of
				// waiting for the open listener.
				mBottomDrawerControl.open();
				mBottomDrawerOpen = true;
				GoogleAnalytics.GA_SCREEN(StreamActivity.this, "Zula Tools");
			}
		});

		final boolean isSpecialZula = isSupportZula || isConferenceZula;
		// Calls are offered only in ordinary groups, and only when CallPolicies.canMakeCalls(this,
		// false) allows them.
		setupCallToolButton(!isSpecialZula && CallPolicies.canMakeCalls(this, false));
		setupEventToolButton(!isSpecialZula);
		setupShareToolButton(true);
		setupMembersToolButton(true);
		setupSearchToolButton(true);
		// The feature tool is built now from the provisional flags and rebuilt once group details
		// arrive.
		new SetupFeatureToolButtonRunnable().run();

		// Runs after the tool buttons are set up, because greyOutButtons inside it re-applies the
		// special-group greying.
		initBottomDrawer();

		confCallParent = (RelativeLayout)findViewById(R.id.relConfCall);
		confCallParent.setVisibility(View.GONE);
		callState = (TextView)findViewById(R.id.lblStatus);
		endCallButton = (Button)findViewById(R.id.btnEndCall);
		endCallButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ending a call only hides the call panel through updateCallButtons.
				updateCallButtons();
			}
		});

		findViewById(R.id.btnMembers).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				Intent myIntent = new Intent(StreamActivity.this, CallMembersActivity.class);

				String zulaId = getStreamId();
				myIntent.putExtra("zulaId", zulaId);
				myIntent.putExtra("isSupportZula", isSupportZula);
				myIntent.putExtra("isConferenceZula", isConferenceZula);

				// Request 17 has no case in onActivityResult, so a RESULT_OK return only marks the
				// stream for refresh.
				startActivityForResult(myIntent, 17);
			}
		});

		updateCallButtons();

		// Reset here so the disk reload below starts from empty collections.
		membersArray = new JSONArray();
		mMembersList.clear();

		final String streamId = getStreamId();

		// The delegate is held through a WeakReference, so the cache does not keep this activity
		// reachable. refillFromStorageInBackground loads stored posts and reports through the
		// OnNewData callbacks.
		dataModel = new StreamSlidingWindowCache(this, streamId, true)
				.setDelegate(new WeakReference<StreamSlidingWindowCache.OnNewData>(this))
				.refillFromStorageInBackground();

		ListViewWithOverScroll listView = (ListViewWithOverScroll)findViewById(R.id.streamListView);
		listView.setOverScrollListener(new ListViewWithOverScroll.OnOverScrollListener()
		{
			@Override
			public boolean onOverScroll(int deltaX, int deltaY)
			{
				// The refresh threshold is a physical distance, converted from millimetres to
				// pixels for this screen, so the pull needed is the same on any screen density.
				int overscrollLimit = (int) SizesUtils.toPixels(StreamActivity.this, SizesUtils.Unit.MM, StreamsCommon.OVERSCROLL_SENSITIVITY_MM);

				if(deltaY > overscrollLimit)
				{
					Log.d(Definitions.LOG_TAG, "Stream over-scrolling - refreshing");
					dataModel.refreshLatestEdge(false, bottomShouldBeVisible());
				}

				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { }
		});

		listView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A touch on the list while the drawer is open only closes the drawer and is
				// consumed. Otherwise false lets the list scroll and handle clicks normally.
				boolean result = false;

				if(mBottomDrawerOpen)
				{
					mBottomDrawerControl.close();
					mBottomDrawerOpen = false;

					result = true;
				}

				return result;
			}
		});

		listView.setMaxOverscrollMm(StreamsCommon.OVERSCROLL_MAX_SCROLL_MM);
		listView.setOverscrollFooter(StreamsCommon.createOverScrollFooter(this));
		listView.setOverscrollHeader(StreamsCommon.createOverScrollHeader(this));

		// With nothing cached and a connection, the reading label shows until the first data
		// callback; offline, the indicator is not shown.
		if(dataModel.getCacheSize() == 0 && NetworkState.isConnected(this))
			turnRotatingIndicatorOnOff(true, getString(R.string.reading_stream), false);
		else
			turnRotatingIndicatorOnOff(false, "", false);

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// The fling flag drops on the first state change after a fling, and a full redraw
				// then loads the avatars and thumbnails skipped during it.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
					isFlinging = true;
				else if(isFlinging)
				{
					isFlinging = false;

					if(streamAdapter != null)
					{
						Log.i(Definitions.LOG_TAG, String.format("dbg: ### redraw list"));
						streamAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		// Restores the members saved by ParseMembersList for this stream, so voter and attendee
		// lookups work before the server reply.
		mMembersList = CacheArrayList.readArrayList(StreamActivity.this, String.format(STREAM_MEMBERS_FNAME, streamId));

		membersArray = new JSONArray(mMembersList);

		updateStreamList();
		updateZulaInfo();
		// forceQuery is false for this first request. The callback wraps its view work in
		// runOnUiThread before enabling the top drawer button and running the first refresh.
		postRequestForGroupDetails(new Runnable()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						topTabButton.setEnabled(true);
						requestRefreshStream();
					}
				});
			}
		}, false);
	}

	/**
	 * Opens the mission editor as request 4, passing the group record JSON, any known group
	 * details and the role flags. Analytics records the screen only after the launch succeeds.
	 */
	private void startDrawerOpener()
	{
		try
		{
			Intent intent = new Intent(this, MissionEditorActivity.class);
			intent.putExtra("zulaRec", groupListItem.toJson().toString());

			if(groupDetails != null)
				intent.putExtra("groupDetails", groupDetails);

			intent.putExtra("isAdmin", isAdmin);
			intent.putExtra("isSupportZula", isSupportZula);
			intent.putExtra("isConferenceZula", isConferenceZula);

			startActivityForResult(intent, 4);
			GoogleAnalytics.GA_SCREEN(this, "Mission");
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * DataKeeper runs FetchGroupDetailsMethod under a per-group refresh tag, with forceQuery
	 * passed through. The done callback ignores replies once the activity is finishing. On success
	 * it stores the details and role flags and rebuilds the feature tool on the UI thread.
	 * postExecution runs after any reply that arrives while not finishing, whether or not it
	 * succeeded.
	 */
	private void postRequestForGroupDetails(final Runnable postExecution, boolean forceQuery)
	{
		final String groupId = getStreamId();
		final String refreshTag = DataKeeperTags.getGroupDetailsRefreshTag(groupId);
		final FetchGroupDetailsMethod groupDetailsFetchMethod = new FetchGroupDetailsMethod(this, groupId);

		DataKeeper.getInstance().postRefresh(this, refreshTag, groupDetailsFetchMethod, new DataKeeper.OnRefreshDoneListener()
		{
			@Override
			public void onDone(JSONObject jsonObject)
			{
				if(isFinishing())
					return;

				TransportResult result = new TransportResult(jsonObject);

				if(result.isSuccess())
				{
					groupDetails = new GroupDetails().fromJson(jsonObject);
					allMembersCanInvite = groupDetails.isAllCanInvite();
					// Exact-case comparison with the stored user id, replacing the provisional
					// value from initOnIntent.
					isAdmin = groupDetails.getOwner().equals(Preferences.getStringPref(StreamActivity.this, "userId", ""));
					runOnUiThread(new SetupFeatureToolButtonRunnable());
				}

				if(postExecution != null)
					postExecution.run();
			}
		}, forceQuery);
	}

	/**
	 * Replaces the compose label with the given text, removes its icons and disables the button.
	 */
	private void disableComposeButton(String options)
	{
		View composeButton = findViewById(R.id.composeButton);
		TextView textView = (TextView)findViewById(R.id.composeButtonWording);
		textView.setCompoundDrawables(null, null, null, null);
		textView.setText(options);
		composeButton.setEnabled(false);
	}

	/**
	 * Runnable for a failed server call. It takes the indicator down and logs the exception text,
	 * unless the activity is already finishing.
	 */
	private class ConnectionErrorReporter implements Runnable
	{
		private final Exception exception;

		public ConnectionErrorReporter(Exception e)
		{
			this.exception = e;
		}

		@Override
		public void run()
		{
			if(!isFinishing())
			{
				turnRotatingIndicatorOnOff(false, "", false);

				String messageFromException = exception.toString();
				final String message = "Stream screen: Can't access server (" + messageFromException + ")";
				Log.e(Definitions.LOG_TAG, message);
			}
		}
	}

	private class SpecialGadgetDescriptor { }

	private void onBackButton()
	{
		CloseDrawers();
		finish();
	}

	/**
	 * The same listener is passed for both the enabled and greyed states, so a greyed call tool
	 * still reacts to taps and leaves the decision to canMakeCalls(this, true). The member sync
	 * and the group call run on a background job.
	 */
	private void setupCallToolButton(boolean enabled)
	{
		final OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				if(!NetworkState.isConnected(StreamActivity.this))
					Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);
				else if(CallPolicies.canMakeCalls(StreamActivity.this, true))
				{
					GoogleAnalytics.GA_TRACK(StreamActivity.this, "user_action", "call", getString(R.string.make_team_call), 0L);
					new JobManager().submit(new Runnable()
					{
						@Override
						public void run()
						{
							String groupId = getStreamId();
							// groupDetails is read when the job runs, after the tap.
							String groupName = groupDetails.getGroupName();
							String c2callGroupId = groupDetails.getC2CallGroupId();
							C2CallInterface.synchroniseMissingMembers(c2callGroupId, groupName, groupId);
							CallPolicies.startGroupCall(StreamActivity.this, groupId, groupName, c2callGroupId, groupDetails.getMemberList());
						}
					});
				}
			}
		};

		enableOrDisableButtonSet(enabled, R.id.imgToolCall, R.id.lblToolCall, R.id.btnToolCall,
								R.drawable.icon_tool_call, R.drawable.icon_tool_call_gray, onClickListener, onClickListener);
	}

	/**
	 * The greyed state gets the no-op listener, so a greyed event tool is disabled outright.
	 */
	private void setupEventToolButton(boolean enabled)
	{
		OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				if(!NetworkState.isConnected(StreamActivity.this))
					Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);
				else
				{
					// Cleared before launch so that, on return, request 15 can read from it
					// whether events were created and members should be re-queried.
					EventsListActivity.mCreatedEvents = false;

					Intent myIntent = new Intent(StreamActivity.this, EventsListActivity.class);

					String zulaName = groupListItem.name;
					myIntent.putExtra("zulaName", zulaName);

					String zulaId = getStreamId();
					myIntent.putExtra("zulaId", zulaId);

					myIntent.putExtra("zulaMembers", membersArray.toString());
					startActivityForResult(myIntent, 15);
				}
			}
		};

		enableOrDisableButtonSet(enabled, R.id.imgToolEvent, R.id.lblToolEvent, R.id.btnToolEvent,
								R.drawable.icon_tool_event, R.drawable.icon_tool_event_gray, onClickListener, DUMMY_ON_CLICK_LISTENER);
	}

	/**
	 * Both icons are the same resource, so only the label colour and click behaviour change when
	 * the tool is greyed.
	 */
	private void setupShareToolButton(boolean enabled)
	{
		OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				if(!NetworkState.isConnected(StreamActivity.this))
					Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);
				else
				{
					Intent myIntent = new Intent(StreamActivity.this, SharedFilesActivity.class);

					String zulaId = getStreamId();
					myIntent.putExtra("zulaId", zulaId);

					startActivityForResult(myIntent, 10);
				}
			}
		};

		enableOrDisableButtonSet(enabled, R.id.imgToolShared, R.id.lblToolShared, R.id.btnToolShared,
							    R.drawable.icon_tool_shared, R.drawable.icon_tool_shared, onClickListener, DUMMY_ON_CLICK_LISTENER);
	}

	/**
	 * Request 6; on RESULT_OK the members are re-queried on resume and group details are forced
	 * fresh.
	 */
	private void setupMembersToolButton(boolean enabled)
	{
		OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();
				ManageMembersActivity.startTheActivity(StreamActivity.this, 6, getStreamId(), groupListItem);
			}
		};

		enableOrDisableButtonSet(enabled, R.id.imgToolMembers, R.id.lblToolMembers, R.id.btnToolMembers,
		                         R.drawable.icon_tool_members, R.drawable.icon_tool_members, onClickListener, DUMMY_ON_CLICK_LISTENER);
	}

	/**
	 * Request 11; the search screen returns a post timestamp that onActivityResult passes to
	 * jumpTo.
	 */
	private void setupSearchToolButton(boolean enabled)
	{
		OnClickListener onClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CloseDrawers();

				if(!NetworkState.isConnected(StreamActivity.this))
					Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);
				else
				{
					Intent myIntent = new Intent(StreamActivity.this, SearchScreenActivity.class);

					String zulaId = getStreamId();
					myIntent.putExtra("zulaId", zulaId);

					String zulaName = groupListItem.name;
					myIntent.putExtra("zulaName", zulaName);

					startActivityForResult(myIntent, 11);
				}
			}
		};

		enableOrDisableButtonSet(enabled, R.id.imgToolSearch, R.id.lblToolSearch, R.id.btnToolSearch,
								R.drawable.icon_tool_search, R.drawable.icon_tool_search_gray, onClickListener, DUMMY_ON_CLICK_LISTENER);
	}

	/**
	 * Chooses one of three roles for the feature slot. With the tasks feature flag it is always
	 * Tasks; otherwise it is Invite when the user may invite and the slot is enabled; otherwise it
	 * is a feature suggestion. Example: a non-admin in a group where all members may invite, with
	 * tasks off and the slot enabled, gets Invite.
	 */
	private void setupFeatureToolButton(boolean enabled)
	{
		TextView tv = (TextView)findViewById(R.id.lblToolFeature);

		OnClickListener clickSemantics;
		int buttonIcon, disabledIcon;
		final boolean canInvite = canInvite();

		if(Definitions.features.tasks)
		{
			buttonIcon = R.drawable.tools_buttons_tasks__cropped;
			disabledIcon = R.drawable.tools_buttons_tasks__cropped_greyed;
			tv.setText(getString(R.string.tasks));
			clickSemantics = new TasksOnClickListener();
		}
		else if(canInvite && enabled)
		{
			buttonIcon = R.drawable.icon_tool_invite;
			disabledIcon = R.drawable.icon_tool_invite_greyed;
			tv.setText(getString(R.string.invite_to_space));
			clickSemantics = new FeatureOrInviteOnClickListener();
		}
		else
		{
			buttonIcon = R.drawable.icon_tool_feature;
			disabledIcon = R.drawable.icon_tool_feature_greyed;
			tv.setText(getString(R.string.tool_feature));
			clickSemantics = new FeatureOrInviteOnClickListener();
		}

		enableOrDisableButtonSet(enabled, R.id.imgToolFeature, R.id.lblToolFeature, R.id.btnToolFeature, buttonIcon, disabledIcon, clickSemantics, DUMMY_ON_CLICK_LISTENER);

		findViewById(R.id.btnToolFeature).setOnClickListener(enabled?clickSemantics:DUMMY_ON_CLICK_LISTENER);
	}

	/**
	 * True for the group owner, or for anyone when the group lets all members invite.
	 */
	private boolean canInvite()
	{
		return isAdmin || allMembersCanInvite;
	}

	/**
	 * Sets the icon and label colour for the state, then the listener. A greyed button stays
	 * enabled only when a real greyed listener is passed: the call tool passes its own listener
	 * and stays tappable, while DUMMY_ON_CLICK_LISTENER, or null mapped to it, disables the
	 * button.
	 */
	private void enableOrDisableButtonSet(boolean enable,
											int imageResource,
											int labelResource,
											int buttonResource,
											int normalIcon,
											int greyedIcon,
											OnClickListener clickListener,
											OnClickListener greyedClickListener)
	{
		if(clickListener == null)
			clickListener = DUMMY_ON_CLICK_LISTENER;

		if(greyedClickListener == null)
			greyedClickListener = DUMMY_ON_CLICK_LISTENER;

		findViewById(imageResource).setBackgroundResource(enable?normalIcon:greyedIcon);
		((TextView)findViewById(labelResource)).setTextColor(getResources().getColor(enable?R.color.solid_purple:R.color.solid_grey));

		final View button = findViewById(buttonResource);
		button.setEnabled(enable || greyedClickListener != DUMMY_ON_CLICK_LISTENER);
		button.setOnClickListener(enable?clickListener:greyedClickListener);
	}

	/**
	 * Written as a Runnable so the group-details callback can post it with runOnUiThread. The tool
	 * is enabled in any ordinary group; in support or conference groups only for the owner or when
	 * all members may invite.
	 */
	private class SetupFeatureToolButtonRunnable implements Runnable
	{
		private boolean isFeatureToolEnabled()
		{
			boolean isSpecialZula = isSupportZula || isConferenceZula;
			return isAdmin || allMembersCanInvite || !isSpecialZula;
		}

		@Override
		public void run()
		{
			setupFeatureToolButton(isFeatureToolEnabled());
		}
	}

	private void CloseDrawers()
	{
		if(mBottomDrawerOpen)
		{
			mBottomDrawerControl.close();
			mBottomDrawerOpen = false;
		}
	}

	/**
	 * Runs before onResume when a child screen returns, so the flags set here decide what onResume
	 * refreshes. Every result first marks the stream for refresh. RESULT_OK is then handled per
	 * request code, while any other result clears both flags and handles only request 4, including
	 * the delete and leave result codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		refreshNecessary = true;

		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				case 1:
				{
					// The new post appears at once as a synthesized record at the end of the list
					// and is queued for upload. The finish listener reloads the posts afterwards,
					// so neither a stream refresh nor a member query is needed on resume.
					needToQueryMembers = false;
					refreshNecessary = false;

					OutgoingPostContent record = (OutgoingPostContent)data.getSerializableExtra("PostDescriptorExtra");
					String imagePath = data.getStringExtra("PostSourcePathExtra");
					JSONObject synthesizedRecord = new StreamsCommon(this).synthesizePost(record, imagePath);

					dataModel.addToEnd(synthesizedRecord);
					SenderQueue.getInstance().addJob(this, "SEND_STREAM_POST", new UploaderJobClasses.PostSenderJob(getStreamId(), record, imagePath)
							.setOnFinishListener(new WeakReference<>(onFinishListener)));

					break;
				}

				case 2:
					needToQueryMembers = false;
					break;

				case 3:
					needToQueryMembers = false;
					break;

				case 4:
				{
					// Re-enables the button disabled when the editor was opened, then applies any
					// edited group details.
					findViewById(R.id.btnOpenTopDrawer).setEnabled(true);
					needToQueryMembers = false;
					parseZulaEditorResponse(data);
					updateZulaInfo();
				}
				break;

				case 5:
					needToQueryMembers = false;
					break;

				case 6:
					// Membership may have changed, so members are queried again on resume and
					// group details are fetched with forceQuery true.
					needToQueryMembers = true;
					postRequestForGroupDetails(null, true);
					break;

				case 11:
				{
					// A null result intent leaves refreshNecessary true, so a normal refresh runs
					// instead of the jump.
					if(data != null)
					{
						final String timeStamp = data.getStringExtra("TimestampExtra");
						jumpTo(timeStamp);
						refreshNecessary = false;
					}
				}
				break;

				case 12:
					needToQueryMembers = false;
					break;

				case 15:
					// The events list and the event view set their own static flags to report
					// whether members need re-querying.
					needToQueryMembers = EventsListActivity.mCreatedEvents;
					break;

				case 16:
					needToQueryMembers = ViewEventActivity.mEventChanged;
					break;
			}

			return;
		}
		else
		{
			// Nothing was changed by the child screen, so neither a refresh nor a member query
			// runs on resume.
			needToQueryMembers = false;
			refreshNecessary = false;

			switch(requestCode)
			{
				case 4:
					findViewById(R.id.btnOpenTopDrawer).setEnabled(true);
					parseZulaEditorResponse(data);

					switch(resultCode)
					{
						case APP_RESULT_DELETE_ZULA:
							ZulaDeleteZula();
							break;

						case APP_RESULT_LEAVE_ZULA:
							ZulaLeaveZula();
							break;
					}
					break;
			}
		}
	}

	/**
	 * Replaces groupDetails with the returned extra and copies its e-mail name, name, mission and
	 * picture URL into groupListItem, then redraws the header on the UI thread. A null intent
	 * changes nothing.
	 */
	private void parseZulaEditorResponse(Intent data)
	{
		if(data == null)
			return;

		groupDetails = (GroupDetails)data.getSerializableExtra("groupDetails");

		try
		{
			if(groupDetails != null)
			{
				groupListItem.mail_name = groupDetails.getGroupEmail();
				groupListItem.name = groupDetails.getGroupName();
				groupListItem.description = groupDetails.getGroupMission();
				groupListItem.photo_url = groupDetails.getGroupPictureUrl();
			}
		}
		catch(Exception e)
		{ }

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateZulaInfo();
			}
		});
	}

	/**
	 * Selects the row only when it exists; for example, with 10 rows, pos 9 selects the last row
	 * while 10 or -1 do nothing.
	 */
	public void ensureVisible(ListView listView, int pos)
	{
		if(listView == null)
			return;

		if(pos >= 0 && pos < listView.getCount())
			listView.setSelection(pos);
	}

	/**
	 * Asks the cache to load the posts around the given timestamp; the data callback then
	 * repositions the list.
	 */
	private void jumpTo(String requiredTimeStamp)
	{
		if(requiredTimeStamp != null)
			dataModel.preFillAround(requiredTimeStamp);
	}

	private StreamAdapter streamAdapter = null;

	/**
	 * With cached posts the list is shown and the adapter built or refreshed. With none, the cache
	 * fetches the newest posts and the list stays hidden until the data callbacks build it.
	 */
	private void updateStreamList()
	{
		if(dataModel.getCacheSize() > 0)
		{
			hideEmptyTextBar(true);
			findViewById(R.id.streamListView).setVisibility(View.VISIBLE);

			if(streamAdapter != null)
				streamAdapter.refresh();
			else
			{
				ListView listView = (ListView)findViewById(R.id.streamListView);
				buildListView(listView);
			}
		}
		else
		{
			dataModel.refreshLatestEdge(true, true);

			findViewById(R.id.streamListView).setVisibility(View.INVISIBLE);
			hideEmptyTextBar(hourglassOn);
		}
	}

	/**
	 * Stacks from the bottom so that a short list sits against the bottom of the screen, and
	 * registers the list for the copy, delete and new-task context menu.
	 */
	private void buildListView(ListView listView)
	{
		registerForContextMenu(listView);

		streamAdapter = new StreamAdapter(this);
		listView.setStackFromBottom(true);
		listView.setAdapter(streamAdapter);
		streamAdapter.notifyDataSetChanged();

		hideEmptyTextBar(hourglassOn);
		findViewById(R.id.streamListView).setVisibility(View.VISIBLE);
	}

	/**
	 * Back closes an open drawer first, and only a later press leaves the screen; the menu key is
	 * consumed with no action.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mBottomDrawerOpen)
			{
				mBottomDrawerControl.close();
				mBottomDrawerOpen = false;
			}
			else
				onBackButton();
		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{ }
		else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * Asks the server for a document's download details when the attachment record has no URL. The
	 * doc_get_info branch of SendZulaCommand then starts the download and manages the indicator.
	 */
	private void GetDocInfo(String doc_id)
	{
		JSONObject json1 = new JSONObject();
		String session_token = "";
		try
		{
			session_token = Session.getInstance().getToken(this);
			json1.put("session_token", session_token);
			json1.put("doc_id", doc_id);
			turnRotatingIndicatorOnOff(true, getString(R.string.downloading_file), true);
			SendZulaCommand("doc_get_info", json1, false);
		}
		catch(JSONException e)
		{
		}
	}

	/**
	 * Deletion goes through the cache, and only while a connection is available.
	 */
	private void deletePost(String postId)
	{
		if(!NetworkState.isConnected(this))
			Toasts.GlobShowToast(this, R.string.toast_no_internet);
		else
			dataModel.deletePost(postId);
	}

	/**
	 * On a 200 reply, SendZulaCommand plays the delete sound and finishes the screen.
	 */
	private void ZulaDeleteZula()
	{
		if(!NetworkState.isConnected(this))
			Toasts.GlobShowToast(this, R.string.toast_no_internet);
		else
		{
			JSONObject json = new JSONObject();
			String session_token = "";
			try
			{
				session_token = Session.getInstance().getToken(this);
				json.put("session_token", session_token);
				String grpId = groupListItem.group_id;
				json.put("group_id", grpId);
				SendZulaCommand("group_delete", json, false);
			}
			catch(JSONException e) { }
		}
	}

	/**
	 * On a 200 reply, SendZulaCommand also leaves the call group and then finishes the screen.
	 */
	private void ZulaLeaveZula()
	{
		if(!NetworkState.isConnected(this))
			Toasts.GlobShowToast(this, R.string.toast_no_internet);
		else
		{
			JSONObject json = new JSONObject();
			String session_token = "";
			try
			{
				session_token = Session.getInstance().getToken(this);
				json.put("session_token", session_token);
				json.put("group_id", groupListItem.group_id);

				SendZulaCommand("group_leave", json, false);
			}
			catch(JSONException e) { }
		}
	}

	/**
	 * Sent with bDontClearArray false, so the reply replaces both member collections.
	 */
	private void ZulaQueryMembers()
	{
		JSONObject json = new JSONObject();
		String session_token = "";
		try
		{
			session_token = Session.getInstance().getToken(this);
			json.put("session_token", session_token);
			json.put("group_id", groupListItem.group_id);
			SendZulaCommand("group_members", json, false);
		}
		catch(JSONException e) { }
	}

	/**
	 * Runs on the UI thread from the group_members branch. The members array is copied through its
	 * JSON text, each record is appended to mMembersList, and the list is saved to the per-stream
	 * file. A reply without a members array throws JSONException, which the caller reports through
	 * ConnectionErrorReporter.
	 */
	private void ParseMembersList(JSONObject jsonResult) throws JSONException
	{
		JSONArray arrMembers = jsonResult.getJSONArray("members");
		membersArray = null;
		membersArray = new JSONArray(arrMembers.toString());
		final int tot = arrMembers.length();

		for(int i = 0; i < tot; i++)
		{
			JSONObject rec = arrMembers.getJSONObject(i);
			mMembersList.add(rec);
		}
		final String zulaId = getStreamId();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Already on the UI thread here, so runOnUiThread runs this save immediately.
				CacheArrayList.saveArrayList(StreamActivity.this, mMembersList, String.format(STREAM_MEMBERS_FNAME, zulaId));
			}
		});

		LogUtils.sens(Definitions.LOG_TAG, membersArray.toString());
	}

	/**
	 * True only on the cache's last page with the last visible row among the final three rows.
	 * Example: with 20 rows and last visible index 17, 17 >= 20-3 gives true; index 16 gives
	 * false.
	 */
	private boolean bottomShouldBeVisible()
	{
		boolean result = false;

		if(dataModel.isLastPage())
		{
			ListView listView = (ListView)findViewById(R.id.streamListView);

			if(listView.getAdapter() != null)
			{
				int lastPositionInTheList = listView.getLastVisiblePosition();
				int listSize = listView.getAdapter().getCount();
				result = lastPositionInTheList >= listSize-3;
			}
		}

		return result;
	}

	/**
	 * Posts a JSON command on a JobManager job with a new HTTP client for each call, then acts on
	 * the reply by function name. Only a return_code of 200 runs a branch; any other code hides
	 * the indicator and shows the server's message. Any exception, a missing return_code included,
	 * is reported through ConnectionErrorReporter on the UI thread, and the finally block shuts
	 * down the client's connection manager.
	 */
	protected void SendZulaCommand(final String function, final JSONObject json, final boolean bDontClearArray)
	{
		new JobManager().submit(new Runnable()
		{
			@Override
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				// Registers the platform SSL socket factory for port 443 on this client.
				client.getConnectionManager().getSchemeRegistry().register(
						new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
				// 10000 ms to establish the connection.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

				try
				{
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + json.toString());

					// The function name forms both the path and the request_id; for example,
					// group_leave gives BASE_URL + group_leave?request_id=group_leave.
					String url = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);

					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(json.toString(), "UTF-8");
					se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);
					HttpResponse response = client.execute(post);

					if(response != null)
					{
						InputStream in = response.getEntity().getContent(); //Get the data in the entity

						if(in != null)
						{
							String resp = StreamUtils.readToString(in);

							if(resp != null && resp.length() > 0)
							{
								final JSONObject jsonResult = new JSONObject(resp);
								String returnCode = jsonResult.getString("return_code");

								if(returnCode.equalsIgnoreCase("200"))
								{
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);

									GoogleAnalytics.GA_TRACK(StreamActivity.this, "api", "response", function, 0L);

									if(function.equalsIgnoreCase("doc_get_info"))
									{
										// An empty download_url falls back to photo_url from the
										// same reply.
										String download_url = JsonParser.getString(jsonResult, "download_url");

										if(!StrUtils.allValid(download_url))
											download_url = JsonParser.getString(jsonResult, "photo_url");

										String mime_type = JsonParser.getString(jsonResult, "mime_type");
										String link_url = JsonParser.getString(jsonResult, "link_url");
										String name = JsonParser.getString(jsonResult, "name");

										// Unsupported file names stop here with a dialog;
										// onDownloadComplete is posted first to take the indicator
										// down.
										if(!FileUtils.FileTypeSupported(name))
										{
											runOnUiThread(onDownloadComplete);
											SimpleDialogue.show(StreamActivity.this, getString(R.string.app_name), getString(R.string.file_type_not_supported));
											return;
										}

										// A generic octet-stream named photo.jpg with no link is
										// treated as an image, as is any reply with no mime type
										// at all.
										if(mime_type.equalsIgnoreCase("application/octet-stream") && link_url.length() == 0 && name.equalsIgnoreCase("photo.jpg"))
											mime_type = "image/*";

										if(mime_type.length() == 0) mime_type = "image/*";

										if(download_url.length() > 0)
										{
											try
											{
												// A non-null task means the download started, so the
												// indicator is shown with its label; otherwise it is
												// hidden. onDownloadComplete is passed as the
												// download's completion callback.
												if(FileSystemUtils.readFileFromUrl(StreamActivity.this, download_url, mime_type, name, "StreamScreenActivity", onDownloadComplete) != null)
													runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															turnRotatingIndicatorOnOff(true, getString(R.string.downloading_file), true);
														}
													});
												else
													runOnUiThread(new Runnable()
													{
														@Override
														public void run()
														{
															turnRotatingIndicatorOnOff(false, "", true);
														}
													});
											}
											catch(IOException e)
											{
												runOnUiThread(onDownloadComplete);
											}
										}
									}

									if(function.equalsIgnoreCase("group_delete"))
									{
										Sounds.sendSoundRequest(StreamActivity.this, "delete_zula");
										finish();
									}

									if(function.equalsIgnoreCase("group_leave"))
									{
										// The user also leaves the matching call group before the
										// screen finishes.
										C2CallInterface.getInstance().leaveC2CGroup(groupDetails.getC2CallGroupId(), Preferences.getStringPref(StreamActivity.this, "userId", ""));
										finish();
									}

									if(function.equalsIgnoreCase("group_members"))
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												// With bDontClearArray false, as from
												// ZulaQueryMembers, both collections start empty, so
												// the reply replaces the cached members instead of
												// adding to them.
												if(!bDontClearArray)
												{
													membersArray = new JSONArray();
													mMembersList.clear();
												}

												try
												{
													ParseMembersList(jsonResult);
												}
												catch(JSONException e)
												{
													e.printStackTrace();
													new ConnectionErrorReporter(e).run();
												}
											}
										});
									}
								}
								else
								{
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);

									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											turnRotatingIndicatorOnOff(false, "", false);
										}
									});

									String message = jsonResult.getString("message");
									Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);
									showAlert(message);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					runOnUiThread(new ConnectionErrorReporter(e));
				}
				finally
				{
					client.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Linear search of mMembersList, ignoring case and skipping records without a user_id. It
	 * returns null for an id that is not a known member, and the vote and event lists then leave
	 * that person out.
	 */
	private JSONObject GetUserRecFromId(String id)
	{
		final int tot;
		if(mMembersList != null)
			tot = mMembersList.size();
		else
			return null;

		for(int i = 0; i < tot; i++)
		{
			JSONObject object = mMembersList.get(i);
			String user_id = JsonParser.getString(object, "user_id");

			if(user_id.length() > 0 && user_id.equalsIgnoreCase(id))
				return object;
		}

		return null;
	}

	/**
	 * Holds the attachment fields captured when the row was bound and opens them in
	 * SimpleImageViewer on tap.
	 */
	private class OnClickedAttachedImage implements View.OnClickListener
	{

		private final String name;
		private final String docId;
		private final String mimeType;
		private final String downloadUrl;

		public OnClickedAttachedImage(String downloadUrl, String docId, String mimeType, String name)
		{
			this.name = name;
			this.docId = docId;
			this.mimeType = mimeType;
			this.downloadUrl = downloadUrl;
		}

		@Override
		public void onClick(View v)
		{
			SimpleImageViewer.showImage(v.getContext(), downloadUrl, docId, mimeType, name);
		}
	}

	/**
	 * Reads the attachment record stored as the tapped view's tag by handleAttachedImages.
	 */
	private class OnClickAttachedDocId implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			JSONObject rec = (JSONObject)v.getTag();
			String downloadUrl = JsonParser.getString(rec, "download_url");
			String mimeType = JsonParser.getString(rec, "mime_type");
			String name = JsonParser.getString(rec, "name");
			String docId = JsonParser.getString(rec, "doc_id");

			// Unsupported file names only get a dialog.
			if(!FileUtils.FileTypeSupported(name))
			{
				SimpleDialogue.show(StreamActivity.this, getString(R.string.app_name), getString(R.string.file_type_not_supported));
				return;
			}

			// With a URL the file downloads at once and the indicator shows when a task starts;
			// without one, GetDocInfo asks the server first.
			if(downloadUrl.length() > 0)
			{
				try
				{
					FileSystemUtils.DownloadFileTask diTask = FileSystemUtils.readFileFromUrl(StreamActivity.this, downloadUrl, mimeType, name, "StreamScreenActivity",
																				onDownloadComplete);
					if(diTask != null)
					{
						RelativeLayout rel = (RelativeLayout)findViewById(R.id.relActInd);
						rel.setBackgroundResource(R.drawable.rounded_rect_white);
						turnRotatingIndicatorOnOff(true, getString(R.string.downloading_file), true);
					}
				}
				catch(IOException e) { }
			}
			else
				GetDocInfo(docId);
		}
	}

	/**
	 * Records a no vote through the cache and updates the row at once, without waiting for the
	 * server. Example: with 3 yes, 2 no and the user having said yes, the row shows 2 yes and 3
	 * no, and both buttons end disabled and greyed.
	 */
	private void onVoteDown(View v, StreamViewHolder holder, int fnNoCnt, boolean fbISaidYes, int fnYesCnt)
	{
		JSONObject rec = (JSONObject)v.getTag();

		if(rec != null)
		{
			if(!NetworkState.isConnected(this))
				Toasts.GlobShowToast(this, R.string.toast_no_internet);
			else
			{
				String postId = JsonParser.getString(rec, "post_id");
				dataModel.voteUpOrDown(postId, false);
				holder.txtVoteDown.setText(String.valueOf(fnNoCnt + 1));
				holder.imgVoteDown.setBackgroundResource(R.drawable.icon_polldown_gray);

				// A null tag marks the no vote as already cast.
				holder.btnVoteDown.setTag(null);
				holder.imgVoteUp.setBackgroundResource(R.drawable.icon_pollup);
				holder.btnVoteUp.setTag(rec);

				holder.imgVoteUp.setBackgroundResource(R.drawable.icon_pollup_gray);
				holder.btnVoteUp.setEnabled(false);

				holder.imgVoteDown.setBackgroundResource(R.drawable.icon_polldown_gray);
				holder.btnVoteDown.setEnabled(false);

				if(fbISaidYes && fnYesCnt > 0)
					holder.txtVoteUp.setText(String.valueOf(fnYesCnt - 1));
			}
		}
	}

	/**
	 * Records a yes vote and updates the row at once. Example: with 3 yes, 2 no and the user
	 * having said no, the row shows 4 yes and 1 no, and both buttons end disabled and greyed.
	 */
	private void onVoteUp(View v, StreamViewHolder holder, int fnYesCnt, boolean fbISaidNo, int fnNoCnt)
	{
		JSONObject rec = (JSONObject)v.getTag();

		if(rec != null)
		{
			if(!NetworkState.isConnected(this))
				Toasts.GlobShowToast(this, R.string.toast_no_internet);
			else
			{
				String postId = JsonParser.getString(rec, "post_id");
				dataModel.voteUpOrDown(postId, true);
				holder.txtVoteUp.setText(String.valueOf(fnYesCnt + 1));
				holder.imgVoteUp.setBackgroundResource(R.drawable.icon_pollup_gray);
				holder.btnVoteUp.setTag(null);
				holder.imgVoteDown.setBackgroundResource(R.drawable.icon_polldown);
				holder.btnVoteDown.setTag(rec);

				holder.imgVoteUp.setBackgroundResource(R.drawable.icon_pollup_gray);
				holder.btnVoteUp.setEnabled(false);

				holder.imgVoteDown.setBackgroundResource(R.drawable.icon_polldown_gray);
				holder.btnVoteDown.setEnabled(false);

				if(fbISaidNo && fnNoCnt > 0)
					holder.txtVoteDown.setText(String.valueOf(fnNoCnt - 1));
			}
		}
	}

	/**
	 * Opens a mail composer through a mailto URI with the feature-suggestion subject. When no app
	 * handles it, the ActivityNotFoundException is dropped and no analytics event is sent.
	 */
	private void SendEmail(String email)
	{
		try
		{
			Uri mailtoUri = Uri.parse("mailto:" + email + "?subject=" + getString(R.string.feature_email_subject));
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailtoUri);
			emailIntent.putExtra("exit_on_sent", true);
			startActivity(emailIntent);

			GoogleAnalytics.GA_TRACK(this, "user_action",
			                         "email", "Feature Suggested", 0L);
		}
		catch(ActivityNotFoundException e) { }
	}

	/**
	 * Rights are checked again at tap time because a group-details reply may have changed them
	 * since the button was built. Users who can invite get the invite screen (request 7); others
	 * get a feature-suggestion e-mail.
	 */
	private class FeatureOrInviteOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			CloseDrawers();

			boolean canInvite = canInvite();

			if(canInvite)
			{
				if(!NetworkState.isConnected(StreamActivity.this))
					Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);
				else
				{
					try
					{
						InvitationActivity.startInviteActivity(StreamActivity.this, groupListItem.toJson().toString(), 7);
					}
					catch(JSONException e) { }
				}
			}
			else
				SendEmail("support@app.example");
		}
	}

	/**
	 * Opens the task list without asking for a result.
	 */
	private class TasksOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startActivity(new Intent(StreamActivity.this, TaskListActivity.class));
		}
	}

	/**
	 * Items are identified later by their title text, so these titles must match the strings
	 * compared in onContextItemSelected. Delete is offered only to the group owner.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(getString(R.string.copy));

		if(isAdmin)
			menu.add(R.string.delete);

		if(Definitions.features.tasks)
			menu.add(R.string.new_task);
	}

	/**
	 * info.position indexes the cache directly, the same mapping StreamAdapter uses. A post
	 * without a content object does nothing, yet the selection is still reported as handled by
	 * returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		JSONObject rec = dataModel.getItem(info.position);

		if(rec != null)
		{
			String post_id = JsonParser.getString(rec, "post_id");
			JSONObject content = null;
			String groupId = null;

			try
			{
				content = rec.getJSONObject("content");
				groupId = getStreamId();
			}
			catch(JSONException e) { }

			if(content != null)
			{
				String text = JsonParser.getString(content, "text");

				Log.i(Definitions.LOG_TAG, "dbg: ### long press on: " + text);

				if(item.getTitle().equals(getString(R.string.copy)))
					ClipboardUtils.copyText(this, text);
				else if(item.getTitle().equals(getString(R.string.delete)))
					deletePost(post_id);
				else if(item.getTitle().equals(getString(R.string.new_task)))
					launchTaskEditor(groupId, rec);
				else
					return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * The group id doubles as the stream id, so groupListItem must already be resolved.
	 */
	private String getStreamId()
	{
		return groupListItem.group_id;
	}

	/**
	 * Pre-fills a new task for this group, assigned to the post's author and created by the
	 * current user. If the post lacks from_id or from_name, the doer list stays null.
	 */
	private void launchTaskEditor(String groupId, JSONObject record)
	{
		Task.UserSpec[] doerSpec = null;

		try
		{
			final String doerId = record.getString("from_id");
			final String doerName = record.getString("from_name");
			doerSpec = new Task.UserSpec[]{new Task.UserSpec(doerId, doerName)};
		}
		catch(JSONException e) { }

		final Intent intent = new Intent(this, TaskEditorActivity.class);
		String myUserId = Preferences.getStringPref(this, "userId", "");
		String myUserName = Preferences.getStringPref(this, "userName", "");
		final Task task = new Task(groupId, null, null,
				doerSpec, null, Task.Progress.Assigned,
				new Task.UserSpec(myUserId, myUserName));
		intent.putExtra("taskSerializable", task);
		startActivity(intent);
	}

	/**
	 * Adapter over the cache: the row count and items come straight from dataModel, so a refresh
	 * is just notifyDataSetChanged. A row is either a reusable stub post view tagged with a
	 * StreamViewHolder or an invite tip view tagged null.
	 */
	public class StreamAdapter extends BaseAdapter
	{
		private Context context;
		private SpecialGadgetDescriptor[] specialGadgets = new SpecialGadgetDescriptor[0];

		public StreamAdapter(Context context)
		{
			this.context = context;
		}

		public void refresh()
		{
			notifyDataSetChanged();
		}

		public void setupSpecialGadgets(SpecialGadgetDescriptor... descriptor)
		{
			this.specialGadgets = descriptor;
		}

		@Override
		public int getCount() { return dataModel.getCacheSize(); }

		@Override
		public Object getItem(int position)
		{
			return position < getCount()?dataModel.getItem(position):specialGadgets[position-dataModel.getCacheSize()];
		}

		@Override
		public long getItemId(int position) { return position; }

		/**
		 * Binds one post: it reuses or inflates the row, then fills in sender, date, body,
		 * attention styling, mentions, the event or approval section and the first attachment from
		 * the post's JSON.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			boolean viewIsRecyclable = false;

			if(isSpecialControl(position))
				return setSpecialControlForPosition(position - getCount());

			StreamViewHolder holder = null;

			try
			{
				// A null convertView or a null tag throws here and falls back to inflating a fresh
				// row; a tag of another class leaves viewIsRecyclable false.
				viewIsRecyclable = convertView.getTag().getClass().equals(StreamViewHolder.class);
			}
			catch(NullPointerException e)
			{
				convertView = null;
			}

			JSONObject rec = dataModel.getItem(position);

			boolean synthetic = JsonParser.getBoolean(rec, "SYNTHETIC");

			// Only a stub row can be reused, and only for a normal post; rows with internal_tip
			// are inflated anew each time.
			if(viewIsRecyclable && JsonParser.getString(rec, "internal_tip").length() == 0)
			{
				holder = (StreamViewHolder)convertView.getTag();

				if(holder == null)
					return convertView;
			}
			else
			{
				String internal = JsonParser.getString(rec, "internal_tip");

				if(internal.length() > 0)
				{
					convertView = View.inflate(context, R.layout.zula_item_stream_invite, null);
					convertView.findViewById(R.id.btnInviteFrame).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(!NetworkState.isConnected(StreamActivity.this))
								Toasts.GlobShowToast(StreamActivity.this, R.string.toast_no_internet);
							else
							{
								try
								{
									InvitationActivity.startInviteActivity(StreamActivity.this, groupListItem.toJson().toString(), 7);
								}
								catch(JSONException e) { }
							}
						}
					});
					// A null tag keeps this invite view from being reused as a post row.
					convertView.setTag(null);
					return convertView;
				}
				else
				{
					//<editor-fold desc="Init stub view">
					convertView = View.inflate(context, R.layout.zula_item_stream_stub, null);
					holder = populateHolder(convertView);
					//</editor-fold>
				}
			}

			holder.index = position;
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);
			String fromId = JsonParser.getString(rec, "from_id");
			String from_name = JsonParser.getString(rec, "from_name");

			long timestamp;
			String time = "";

			try
			{
				// timestamp is in seconds, so multiplying by 1000 gives milliseconds. Posts still
				// being sent (SYNTHETIC) show the sending label instead of a date.
				timestamp = rec.getLong("timestamp") * 1000;

				if(!synthetic)
					time = DateTimeUtils.stringDateSimplified(timestamp);
				else
					time = getString(R.string.sending);
			}
			catch(JSONException e) { }

			boolean shoutEnabled = false;
			String text = "";
			ArrayList<String> arrSaidYes = null;
			ArrayList<String> arrSaidNo = null;
			ArrayList<String> arrVoters = null;
			boolean saidYes = false, saidNo = false;
			ArrayList<String> arrAccepted = null;
			ArrayList<String> arrRejected = null;
			ArrayList<String> arrAttendees = null;
			JSONObject event_info = null;
			boolean bIAccepted = false, bIRejected = false;
			JSONObject content = JsonParser.getJsonObject(rec, "content");

			ArrayList<String> mentionedNames = new ArrayList<String>();
			final ArrayList<MentionRecord> mentionsList = MentionRecord.fromJsonArray(JsonParser.getJsonArray(content, "mentions"), MentionRecord.class);

			if(content != null)
			{
				text = JsonParser.getString(content, "text");

				// attention may be a boolean or a number. For example, attention 1 makes
				// getBoolean throw, leaving shoutEnabled false, and getInt then reads 1 and turns
				// it on.
				try
				{
					shoutEnabled = content.getBoolean("attention");
				}
				catch(JSONException e) { }

				if(!shoutEnabled)
				{
					try
					{
						if(content.getInt("attention") == 0)
							shoutEnabled = false;
						else
							shoutEnabled = true;
					}
					catch(JSONException e) { }
				}
				else
					shoutEnabled = true;

				for(MentionRecord mentionItem : mentionsList)
					mentionedNames.add(mentionItem.name);

				// Natural string order, so uppercase sorts before lowercase: Zed comes before ann.
				Collections.sort(mentionedNames);

				JSONObject action = null;

				try
				{
					action = content.getJSONObject("action");
				}
				catch(JSONException e) { }

				if(action != null)
				{
					String type = JsonParser.getString(action, "type");

					// responses maps each user id to an object with yes and no flags. Example: u1
					// with yes true is added to arrAccepted and, if u1 is a known member, Y
					// followed by that member's record JSON is added to arrAttendees.
					if(type.equalsIgnoreCase("event"))
					{
						arrAccepted = new ArrayList<String>();
						arrRejected = new ArrayList<String>();
						arrAttendees = new ArrayList<String>();

						try
						{
							event_info = action.getJSONObject("event_info");
						}
						catch(JSONException e) { }

						JSONObject responses = null;

						try
						{
							responses = action.getJSONObject("responses");
						}
						catch(JSONException e) { }

						if(responses != null)
						{
							String userId = Preferences.getStringPref(context, "userId", "");
							JSONArray arrIds = responses.names();

							if(arrIds != null)
							{
								final int tot = arrIds.length();
								for(int i = 0; i < tot; i++)
								{
									String id = null;

									try
									{
										id = arrIds.getString(i);
									}
									catch(JSONException e) { }

									if(id != null)
									{
										JSONObject dict = null;

										try
										{
											dict = responses.getJSONObject(id);
										}
										catch(JSONException e) { }

										if(dict != null)
										{
											boolean bYes = JsonParser.getBoolean(dict, "yes");
											boolean bNo = JsonParser.getBoolean(dict, "no");
											if(bYes)
											{
												arrAccepted.add(id);
												JSONObject voterRec = GetUserRecFromId(id);
												if(voterRec != null)
													arrAttendees.add("Y" + voterRec.toString());
											}
											else if(bNo)
											{
												arrRejected.add(id);
												JSONObject voterRec = GetUserRecFromId(id);
												if(voterRec != null)
													arrAttendees.add("N" + voterRec.toString());
											}

											// The current user's own answer decides the going or
											// not-going label below.
											if(id.equalsIgnoreCase(userId))
											{
												bIAccepted = bYes;
												bIRejected = bNo;
											}
										}
									}
								}
							}
						}
					}

					// Approval polls use the same responses layout as events, filling the yes and
					// no lists and the voter strings.
					if(type.equalsIgnoreCase("approval"))
					{
						arrSaidYes = new ArrayList<String>();
						arrSaidNo = new ArrayList<String>();
						arrVoters = new ArrayList<String>();
						JSONObject responses = null;

						try
						{
							responses = action.getJSONObject("responses");
						}
						catch(JSONException e) { }

						if(responses != null)
						{
							String userId = Preferences.getStringPref(context, "userId", "");
							JSONArray arrIds = responses.names();

							if(arrIds != null)
							{
								final int tot = arrIds.length();
								for(int i = 0; i < tot; i++)
								{
									String id = null;

									try
									{
										id = arrIds.getString(i);
									}
									catch(JSONException e) { }

									if(id != null)
									{
										JSONObject dict = null;

										try
										{
											dict = responses.getJSONObject(id);
										}
										catch(JSONException e) { }

										if(dict != null)
										{
											boolean yes = JsonParser.getBoolean(dict, "yes");
											boolean no = JsonParser.getBoolean(dict, "no");

											if(yes)
											{
												arrSaidYes.add(id);
												JSONObject voterRec = GetUserRecFromId(id);

												if(voterRec != null)
													arrVoters.add("Y" + voterRec.toString());
											}
											else if(no)
											{
												arrSaidNo.add(id);
												JSONObject voterRec = GetUserRecFromId(id);

												if(voterRec != null)
													arrVoters.add("N" + voterRec.toString());
											}

											if(id.equalsIgnoreCase(userId))
											{
												saidYes = yes;
												saidNo = no;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			final String userId = Preferences.getStringPref(context, "userId", "");
			final boolean isMine = userId.equalsIgnoreCase(fromId);

			//<editor-fold desc="Setup framing stripes">
			final int mineStripeVisibility = isMine&&shoutEnabled?View.VISIBLE:View.GONE;
			// The side stripes mark only the user's own attention posts.
			convertView.findViewById(R.id.meLeftStripeMiddle).setVisibility(mineStripeVisibility);
			convertView.findViewById(R.id.meLeftStripeTop).setVisibility(mineStripeVisibility);
			convertView.findViewById(R.id.meLeftStripeBottom).setVisibility(mineStripeVisibility);
			//</editor-fold>

			holder.lblSep2.setVisibility(isMine?View.VISIBLE:View.GONE);
			// Own posts show the separator and no avatar; other posts show the avatar and the
			// sender's name.
			holder.relSenderImage.setVisibility(isMine?View.GONE:View.VISIBLE);

			if(isMine)
				holder.lblSenderName.setText(getString(R.string.me));
			else
			{
				// Avatars are fetched only when not flinging, otherwise the placeholder is shown
				// until the redraw after the fling.
				if(!isFlinging)
				{
					final String session_token = Session.getInstance().getToken(context);
					BitmapUtils.getImageForUserId(context, session_token, fromId, 0L, holder.imgSenderImage, 150, 150, R.drawable.no_image);
				}
				else
					holder.imgSenderImage.setImageResource(R.drawable.no_image);

				holder.lblSenderName.setText(from_name);
				holder.relSenderImage.setTag(fromId);
				// Tapping an avatar opens a one-on-one chat as request 14, which has no case in
				// onActivityResult.
				holder.relSenderImage.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String talkWithId = (String)v.getTag();

						Intent myIntent = new Intent(context, ChatOneOnOneActivity.class);
						myIntent.putExtra("peopleRec", HubActivity.GetContactRecordFromId(talkWithId));
						startActivityForResult(myIntent, 14);
					}
				});
			}

			holder.lblPostDate.setText(time);
			holder.lblBody.setText(text);

			// Applied after the text is set; link detection, when the feature is on, runs on the
			// same text.
			EditTextUtils.enableRtl(holder.lblBody);

			//<editor-fold desc="Autolink Support">
			if(Definitions.features.allowAutoLinks)
				Linkify.addLinks(holder.lblBody, Linkify.ALL);
			//</editor-fold>

			holder.imgRedTop.setVisibility(shoutEnabled?View.VISIBLE:View.GONE);
			// Attention posts use the purple colour at size 22; others use grey at size 14.
			holder.lblBody.setTextColor(getResources().getColor(shoutEnabled?R.color.solid_purple:R.color.solid_grey));
			holder.lblBody.setTextSize(shoutEnabled?22:14);

			// Handling of Mentions
			holder.relMentions.setVisibility(View.GONE);
			// The mentions row is hidden first because rows are reused and may still show a
			// previous post's mentions.
			if(!mentionedNames.isEmpty())
			{
				holder.relMentions.setVisibility(View.VISIBLE);
				String chainedText = mentionedNamesAsString(mentionedNames);
				holder.lblMentions.setText(chainedText);
				holder.btnShowMentions.setTag(mentionsList);
				holder.btnShowMentions.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(StreamActivity.this, ShowMentionsActivity.class);
						intent.putExtra("mentionsExtra", mentionsList);
						startActivityForResult(intent, 2);
					}
				});
			}

			//<editor-fold desc="Event Section">
			if(arrAccepted == null)
				holder.relEvent.setVisibility(View.GONE);
			else
			{
				holder.relEvent.setVisibility(View.VISIBLE);
				holder.lblAccepted.setText(String.valueOf(arrAccepted.size()));
				holder.lblRejected.setText(String.valueOf(arrRejected.size()));

				String event_start_time = "";

				if(event_info != null)
				{
					long val = JsonParser.getLong(event_info, "starts") * 1000;
					event_start_time = DateTimeUtils.LongToDateAndTimeString(val);
				}

				holder.lblEventDateAndTime.setText(event_start_time);

				// With no answer the bottom line is cleared; a yes shows going and a no shows not
				// going. The cancelled check below runs later, so a cancelled event's label
				// replaces either.
				if(bIAccepted || bIRejected)
				{
				}
				else
					holder.lblBottomInfo.setText("");

				if(bIAccepted && !bIRejected)
					holder.lblBottomInfo.setText(getString(R.string.i_am_going));

				if(!bIAccepted && bIRejected)
					holder.lblBottomInfo.setText(getString(R.string.i_am_not_going));

				// The attendees button is hidden when nobody has answered yes or no.
				if((arrAccepted.size() == 0) && (arrRejected.size() == 0))
					holder.btnSeeAttendees.setVisibility(View.GONE);
				else
				{
					holder.btnSeeAttendees.setVisibility(View.VISIBLE);
					holder.btnSeeAttendees.setTag(arrAttendees);
					holder.btnSeeAttendees.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							ArrayList<String> arrStr = (ArrayList<String>)v.getTag();

							Intent myIntent = new Intent(StreamActivity.this, ShowAttendeesActivity.class);
							myIntent.putStringArrayListExtra("arrAttendees", arrStr);
							startActivityForResult(myIntent, 12);
						}
					});
				}

				// A cancelled value of 1 greys the event icon and disables viewing; any other
				// value enables it.
				int nCanceled = JsonParser.getInt(event_info, "cancelled");
				if(nCanceled == 1)
				{
					holder.btnViewEvent.setEnabled(false);
					holder.imgEventIcon.setImageResource(R.drawable.icon_tool_event_gray);
					holder.lblBottomInfo.setText(getString(R.string.event_is_canceled));
				}
				else
				{
					holder.imgEventIcon.setImageResource(R.drawable.icon_tool_event);
					holder.btnViewEvent.setEnabled(true);

					// The whole post record is passed to the event screen as JSON text, with
					// request 16.
					holder.btnViewEvent.setTag(rec.toString());
					holder.btnViewEvent.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(final View v)
						{
							final Intent intent = new Intent(StreamActivity.this, ViewEventActivity.class);
							String rec = (String)v.getTag();
							intent.putExtra("eventRec", rec);
							String groupId = getStreamId();
							intent.putExtra("zulaId", groupId);
							startActivityForResult(intent, 16);
						}
					});
				}
			}
			//</editor-fold>

			//<editor-fold desc="Approval Section">
			if(arrSaidYes == null)
				holder.relVote.setVisibility(View.GONE);
			else
			{
				// Final copies capture the counts and the user's answers at bind time for the vote
				// handlers.
				final boolean fbISaidYes = saidYes;
				final boolean fbISaidNo = saidNo;
				final int fnYesCnt = arrSaidYes.size();
				final int fnNoCnt = arrSaidNo.size();

				holder.relVote.setVisibility(View.VISIBLE);
				holder.txtVoteUp.setText(String.valueOf(arrSaidYes.size()));
				holder.txtVoteDown.setText(String.valueOf(arrSaidNo.size()));

				if(saidYes)
					holder.imgVoteUp.setBackgroundResource(R.drawable.icon_pollup_gray);
				else
					holder.imgVoteUp.setBackgroundResource(R.drawable.icon_pollup);

				holder.btnVoteUp.setEnabled(!saidYes);

				if(saidNo)
					holder.imgVoteDown.setBackgroundResource(R.drawable.icon_polldown_gray);
				else
					holder.imgVoteDown.setBackgroundResource(R.drawable.icon_polldown);

				holder.btnVoteDown.setEnabled(!saidNo);

				// A null tag means the user already voted this way; onVoteUp and onVoteDown ignore
				// a null tag.
				holder.btnVoteUp.setTag(saidYes?null:rec);
				final StreamViewHolder fholder1 = holder;
				holder.btnVoteUp.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onVoteUp(v, fholder1, fnYesCnt, fbISaidNo, fnNoCnt);
					}
				});
				holder.btnVoteDown.setTag(saidNo?null:rec);
				holder.btnVoteDown.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onVoteDown(v, fholder1, fnNoCnt, fbISaidYes, fnYesCnt);
					}
				});
				holder.btnSeeVoters.setVisibility(View.VISIBLE);
				holder.btnSeeVoters.setTag(arrVoters);
				holder.btnSeeVoters.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ArrayList<String> arrStr = (ArrayList<String>)v.getTag();
						Intent myIntent = new Intent(StreamActivity.this, ShowVotersActivity.class);
						myIntent.putStringArrayListExtra("arrVoters", arrStr);
						startActivityForResult(myIntent, 3);
					}
				});
			}
			//</editor-fold>

			handleAttachedImages(holder, content);
			return convertView;
		}

		/**
		 * Only the first attachment is shown. It is drawn as an image when the lowercased mime
		 * type contains image or the name ends in a known image extension (checked
		 * case-sensitively), and as a web link when link_url is valid, which overrides the image
		 * choice. Otherwise it is drawn as a generic document when it has a mime type or doc id,
		 * and hidden if it has neither.
		 */
		private void handleAttachedImages(StreamViewHolder holder, JSONObject content)
		{
			ArrayList<JSONObject> attachmentList = JsonParser.parseJsonArray(content, "attachments", JSONObject.class);

			if(attachmentList.size() == 0)
			{
				holder.relAttachedImage.setVisibility(View.GONE);
				holder.relAttachedLink.setVisibility(View.GONE);
			}
			else
			{
				boolean handled = false;
				JSONObject attachedObject = attachmentList.get(0);
				String mimeType = JsonParser.getString(attachedObject, "mime_type").toLowerCase();
				String name = JsonParser.getString(attachedObject, "name");
				String linkUrl = JsonParser.getString(attachedObject, "link_url");

				// Handle Attached Images
				if(mimeType.contains("image") || name.endsWith("jpg") || name.endsWith("jpeg") || name.endsWith("png") ||
						name.endsWith("gif") || name.endsWith("bmp") || name.endsWith("tiff") || name.endsWith("tif"))
				{
					handled = true;
					holder.relAttachedImage.setVisibility(View.VISIBLE);
					holder.relAttachedLink.setVisibility(View.GONE);
					holder.imgAttachedImage.setImageResource(R.drawable.no_image_dark);
					String docId, downloadUrl, thumb, synthetic_post_local_image_path;

					String attachmentName = JsonParser.getString(attachedObject, "name");
					String sessionToken = Session.getInstance().getToken(context);
					docId = JsonParser.getString(attachedObject, "doc_id");
					downloadUrl = JsonParser.getString(attachedObject, "download_url");
					thumb = JsonParser.getString(attachedObject, "thumb");
					synthetic_post_local_image_path = JsonParser.getString(attachedObject, "SYNTHETIC_POST_LOCAL_IMAGE_PATH");

					// Thumbnail sources in order of preference: an inline thumb, a thumbnail
					// fetched by doc id, the download URL, and then the local image path of a post
					// still being sent.
					if(!isFlinging)
					{
						if(thumb.length() > 0)
							StreamsCommon.decodeThumbnailString(thumb, holder.imgAttachedImage);
						else if(StrUtils.allValid(docId))
							BitmapUtils.getThumbnailForId(context, sessionToken, docId, holder.imgAttachedImage, 150, 150, R.drawable.no_image_dark);
						else if(StrUtils.allValid(downloadUrl))
							BitmapUtils.offlineReadImageFromUrl(context, downloadUrl, holder.imgAttachedImage, 150, 150, R.drawable.no_image_dark);
						else if(StrUtils.allValid(synthetic_post_local_image_path))
							BitmapUtils.offlineReadImageFromUrl(context, synthetic_post_local_image_path, holder.imgAttachedImage, 150, 150, R.drawable.no_image_dark, R.drawable.no_image_dark);
					}
					else
						holder.imgAttachedImage.setImageResource(R.drawable.no_image_dark);

					holder.relAttachedImage.setOnClickListener(new OnClickedAttachedImage(downloadUrl, docId, mimeType, attachmentName));
				}

				if(StrUtils.isValid(linkUrl))
				{
					handled = true;
					holder.relAttachedImage.setVisibility(View.GONE);
					holder.relAttachedLink.setVisibility(View.VISIBLE);

					// A link without a name shows the URL itself.
					if(!StrUtils.allValid(name))
						name = linkUrl;

					if(name.length() > 0)
						holder.txtAttachedLink.setText(name);

					holder.imgAttachedLink.setImageResource(R.drawable.icon_web_link32);
					holder.relAttachedLink.setTag(attachedObject);
					holder.relAttachedLink.setOnClickListener(StreamsCommon.urlOnClickHandler(StreamActivity.this, attachedObject));
				}

				if(!handled)
				{
					String doc_id = JsonParser.getString(attachedObject, "doc_id");

					if(StrUtils.anyValid(mimeType, doc_id))
					{
						holder.relAttachedImage.setVisibility(View.GONE);
						holder.relAttachedLink.setVisibility(View.VISIBLE);

						if(name.length() > 0)
							holder.txtAttachedLink.setText(name);

						holder.imgAttachedLink.setImageResource(R.drawable.attach_generic);
						holder.relAttachedLink.setTag(attachedObject);
						holder.relAttachedLink.setOnClickListener(new OnClickAttachedDocId());
					}
					else
					{
						holder.relAttachedImage.setVisibility(View.GONE);
						holder.relAttachedLink.setVisibility(View.GONE);
					}
				}
			}
		}

		private String mentionedNamesAsString(ArrayList<String> mentionedNames)
		{
			final StringBuilder stringBuilder = new StringBuilder();
			final String separator = ", ";

			String currentSeparator = "";

			for(String name : mentionedNames)
			{
				stringBuilder.append(currentSeparator).append("@").append(name);
				currentSeparator = separator;
			}

			return stringBuilder.toString();
		}

		/**
		 * Looks each child view up once and stores the holder as the row's tag, which is what
		 * marks the row as reusable in getView.
		 */
		private StreamViewHolder populateHolder(View convertView)
		{
			final StreamViewHolder holder;
			holder = new StreamViewHolder();
			holder.relSenderImage = (RelativeLayout)convertView.findViewById(R.id.relSenderImage);
			holder.lblSep2 = (TextView)convertView.findViewById(R.id.lblSep2);
			holder.imgSenderImage = (ImageView)convertView.findViewById(R.id.imgSenderImage);
			holder.lblPostDate = (TextView)convertView.findViewById(R.id.lblPostDate);
			holder.lblSenderName = (TextView)convertView.findViewById(R.id.lblSenderName);
			holder.relMentions = (RelativeLayout)convertView.findViewById(R.id.relMentions);
			holder.lblMentions = (TextView)convertView.findViewById(R.id.lblMentions);
			holder.btnShowMentions = (Button)convertView.findViewById(R.id.btnShowMentions);
			holder.lblBody = (TextView)convertView.findViewById(R.id.lblBody);
			holder.imgRedTop = (ImageView)convertView.findViewById(R.id.imgRedTop);
			holder.relVote = (RelativeLayout)convertView.findViewById(R.id.relVote);
			holder.btnVoteUp = (Button)convertView.findViewById(R.id.btnVoteUp);
			holder.imgVoteUp = (ImageView)convertView.findViewById(R.id.imgVoteUp);
			holder.txtVoteUp = (TextView)convertView.findViewById(R.id.txtVoteUp);
			holder.btnVoteDown = (Button)convertView.findViewById(R.id.btnVoteDown);
			holder.imgVoteDown = (ImageView)convertView.findViewById(R.id.imgVoteDown);
			holder.txtVoteDown = (TextView)convertView.findViewById(R.id.txtVoteDown);
			holder.btnSeeVoters = (Button)convertView.findViewById(R.id.btnSeeVoters);
			holder.relEvent = (RelativeLayout)convertView.findViewById(R.id.relEvent);
			holder.btnViewEvent = (Button)convertView.findViewById(R.id.btnViewEvent);
			holder.imgEventIcon = (ImageView)convertView.findViewById(R.id.imgEventIcon);
			holder.lblEventDateAndTime = (TextView)convertView.findViewById(R.id.lblEventDateAndTime);
			holder.lblAccepted = (TextView)convertView.findViewById(R.id.lblAccepted);
			holder.lblRejected = (TextView)convertView.findViewById(R.id.lblRejected);
			holder.btnSeeAttendees = (Button)convertView.findViewById(R.id.btnSeeAttendees);
			holder.lblBottomInfo = (TextView)convertView.findViewById(R.id.lblBottomInfo);
			holder.relAttachedImage = (RelativeLayout)convertView.findViewById(R.id.relAttachedImage);
			holder.imgAttachedImage = (ImageView)convertView.findViewById(R.id.imgAttachedImage);
			holder.relAttachedLink = (RelativeLayout)convertView.findViewById(R.id.relAttachedLink);
			holder.imgAttachedLink = (ImageView)convertView.findViewById(R.id.imgAttachedLink);
			holder.txtAttachedLink = (TextView)convertView.findViewById(R.id.txtAttachedLink);
			convertView.setTag(holder);

			return holder;
		}

		private View setSpecialControlForPosition(int i)
		{
			final SpecialGadgetDescriptor descriptor = specialGadgets[i];

			//TODO: Fix this.
			return new View(StreamActivity.this);
		}

		private boolean isSpecialControl(int position)
		{
			final int numItems = getCount();
			return numItems < position && position < numItems + specialGadgets.length;
		}

		/**
		 * Index of the last row, or -1 when the cache is empty, which ensureVisible ignores.
		 */
		public int getLast()
		{
			return getCount()-1;
		}
	}

	/**
	 * Cached child views of one stub row; index is set to the row's position on each bind.
	 */
	static class StreamViewHolder
	{
		RelativeLayout relSenderImage;
		TextView lblSep2;
		ImageView imgSenderImage;
		TextView lblPostDate;
		TextView lblSenderName;
		RelativeLayout relMentions;
		TextView lblMentions;
		Button btnShowMentions;
		TextView lblBody;
		ImageView imgRedTop;
		RelativeLayout relVote;
		Button btnVoteUp;
		ImageView imgVoteUp;
		TextView txtVoteUp;
		Button btnVoteDown;
		ImageView imgVoteDown;
		TextView txtVoteDown;
		Button btnSeeVoters;
		RelativeLayout relEvent;
		Button btnViewEvent;
		ImageView imgEventIcon;
		TextView lblEventDateAndTime;
		TextView lblAccepted;
		TextView lblRejected;
		Button btnSeeAttendees;
		TextView lblBottomInfo;
		RelativeLayout relAttachedImage;
		ImageView imgAttachedImage;
		RelativeLayout relAttachedLink;
		ImageView imgAttachedLink;
		TextView txtAttachedLink;

		int index;
	}
}
