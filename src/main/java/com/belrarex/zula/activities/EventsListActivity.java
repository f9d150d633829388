/*
 * Shows the events posted to one group. The group's members, id and name come from the launching
 * intent, and the list is first filled from a cache file kept per group. When the screen resumes
 * with the needRefreshEvents flag set, or a refreshEvents broadcast arrives, a worker thread posts
 * a posts_events_list request. The reply has its cancelled events removed, is sorted by start time
 * and saved back to the cache, and then replaces mEventsList on the UI thread. The adapter turns
 * each event's responses into accepted and rejected counts and an attendee list, matched against
 * the member records.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.CacheArrayList;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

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

public class EventsListActivity extends Activity
{
	/**
	 * Request codes for startActivityForResult. onActivityResult has cases only for CREATE_EVENT
	 * and VIEW_EVENT, so a result coming back from the attendees screen changes nothing.
	 */
	public static final int		APP_REQUEST_SHOW_ATTENDEES	= 0;
	public static final int		APP_REQUEST_CREATE_EVENT	= 1;
	public static final int		APP_REQUEST_VIEW_EVENT		= 2;

	/**
	 * Cache file name pattern, where %s is the group id. Group id 42, for example, gives
	 * stream_42_events.dat, so each group keeps its own file.
	 */
	public static final String	STREAM_EVENTS_FNAME			= "stream_%s_events.dat";
	/**
	 * Static, so it is shared across instances and stays set after this activity finishes.
	 * onActivityResult sets it after an event is created, or copies
	 * ViewEventActivity.mEventChanged into it after an event is viewed.
	 */
	public static boolean		mCreatedEvents				= false;

	/**
	 * Events currently backing the list. ParseEventsList replaces it as a whole on the UI thread,
	 * and AddEventJustCreated inserts into it at index 0. The adapter only sees a copy of it, so
	 * any change shows up only after UpdateList runs.
	 */
	private ArrayList<JSONObject>	mEventsList					= new ArrayList<JSONObject>();
	/**
	 * Member records parsed from the zulaMembers extra. GetUserRecFromId searches them to turn a
	 * responder id into a full record.
	 */
	private ArrayList<JSONObject>	mMembersList				= new ArrayList<JSONObject>();
	private String					mGroupId;
	private String					mGroupName;

	/**
	 * Registered in onResume and unregistered in onPause, so a refresh broadcast only reaches the
	 * screen while it is in the foreground.
	 */
	RefreshEventsBroadcastReceiver	mRefreshEventsBroadcastReceiver	= null;

	/**
	 * Worker thread of the latest request. Setting it to null is how a pending reply learns that
	 * the screen was left.
	 */
	private Thread		mThread		= null;

	private void showAlert(String txt)
	{
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}

    @Override
    public void onResume()
    {
        super.onResume();

        /*
         * Register the BroadcastReceiver to capture the refreshEvents
         * broadcast.
         */
        IntentFilter intentFilter = new IntentFilter();
        // A fresh receiver is made on every resume, because onPause unregistered the previous one.
        intentFilter.addAction("com.belrarex.zula.refreshEvents");
        mRefreshEventsBroadcastReceiver = new RefreshEventsBroadcastReceiver();
        registerReceiver(mRefreshEventsBroadcastReceiver, intentFilter);

        // onCreate sets this flag, so the first resume after creation always queries the server.
        // The flag is cleared before querying, so later resumes keep the current list unless
        // something sets the flag again.
        final boolean b = Preferences.getBooleanPref(this, "needRefreshEvents", false);
        if(b)
        {
            Preferences.setBooleanPref(this, "needRefreshEvents", false);
            Log.d(Definitions.NOTIF_TAG, "dbg: ### Need to refresh Events... ###");
            // This is already on the UI thread, so runOnUiThread runs the body immediately rather
            // than queueing it.
            runOnUiThread(new Runnable()
            {
    			@Override
    			public void run()
    			{
    		        Log.d(Definitions.NOTIF_TAG, "dbg: ### Refresh Events... ###");
                    // The adapter is rebuilt from the current list before the query starts, so the
                    // old events stay visible under the indicator until the reply arrives.
                    InitList();
                    ZulaQueryEvents("");
    			}
    		});
        }

        Preferences.setStringPref(this, "nowInActivity", "Events");
        Preferences.setStringPref(this, "nowInScreen", "Events");

        Log.d(Definitions.NOTIF_TAG, "dbg: ### IN Events ###");
    }

    @Override
    public void onPause()
    {
    	// The worker is cleared before anything else, so a reply that arrives later is discarded.
    	// The receiver is unregistered at the end, so no broadcast can start a query while the
    	// screen is paused.
    	KillThreadsAndTasks();

    	// Only nowInScreen is cleared here, and nowInActivity keeps the value "Events" that
    	// onResume wrote.
    	Preferences.setStringPref(this, "nowInScreen", "");
    	Log.d(Definitions.NOTIF_TAG, "dbg: ### EventsListActivity.onPause ###");
        BitmapUtils.clearAllPendingTasks();
        unregisterReceiver(mRefreshEventsBroadcastReceiver);
        super.onPause();
    }

	/*******************************************************************************************************************************************
	 * InitList
	 * 
	 * Creates the views to display the items we have read
	 ********************************************************************************************************************************************/
	private void InitList()
	{
		UpdateList(true);
	}

	private void UpdateList(boolean bUpdateDisplay)
	{
		ListView lv = (ListView) findViewById(R.id.lstEvents);

		// Every call builds a new adapter, and that adapter copies the list it is given.
		lv.setAdapter(new EventsListAdapter(this, mEventsList));
	}

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.zula_events_list);

		mMembersList = new ArrayList<JSONObject>();

		String membersString = null;
		// Expected extras are zulaMembers (a JSON array as text), zulaName and zulaId.
		final Bundle data = getIntent().getExtras();
		if (data != null)
		{
			membersString = data.getString("zulaMembers");
			mGroupName = data.getString("zulaName");
			mGroupId = data.getString("zulaId");
		}

		// With no members string the screen closes at once, and no result is set.
		if (membersString == null || membersString.length() == 0)
		{
			finish();
			return;
		}

		{
			JSONArray arrMembers;

			try
			{
				// Text that is not a valid JSON array also closes the screen.
				arrMembers = new JSONArray(membersString);
			} catch (final JSONException e1)
			{
				finish();
				return;
			}

			Log.d(Definitions.LOG_TAG, "dbg: members: " + arrMembers);

			int tot = arrMembers.length();
			for (int i = 0; i < tot; ++i)
			{
				// Entries that are not objects are skipped silently, so the member list can be
				// shorter than the array.
				try
				{
					JSONObject rec = arrMembers.getJSONObject(i);
					mMembersList.add(rec);
				} catch (final JSONException e1)
				{
				}
			}
		}

		if (mGroupName.length() > 0)
		{
			// events_title_fmt receives the group name as its single format argument.
			final String title = String.format(getString(R.string.events_title_fmt), mGroupName);
			((TextView) findViewById(R.id.lblTitle)).setText(title);
		}

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// RESULT_OK is returned whenever the back button leaves the screen, as the
				// hardware back key does in onKeyDown.
				setResult(RESULT_OK);
				finish();
			}
		});

        findViewById(R.id.btnCreateEvent).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Intent myIntent = new Intent(EventsListActivity.this, CreateEventActivity.class);
                myIntent.putExtra("zulaId", mGroupId);
                // The new event's group id travels with the request. When the screen comes back
                // with RESULT_OK, the result is handled by the APP_REQUEST_CREATE_EVENT case.
                startActivityForResult(myIntent, APP_REQUEST_CREATE_EVENT);
            }
        });

        // The cached events for this group are loaded before InitList, so the last saved list
        // appears while the server query runs.
        mEventsList = CacheArrayList.readArrayList(this, String.format(STREAM_EVENTS_FNAME, mGroupId));

		InitList();
		Preferences.setBooleanPref(this, "needRefreshEvents", true);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are handled, so a cancelled create or view leaves the list and
        // mCreatedEvents as they are.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode)
        {
            case APP_REQUEST_CREATE_EVENT:
            {
                AddEventJustCreated();
                mCreatedEvents = true;
                break;
            }

            case APP_REQUEST_VIEW_EVENT:
            {
                mCreatedEvents = ViewEventActivity.mEventChanged;
                break;
            }
        }
    }

    /**
     * Builds a local record for the event that was just created. It uses the post id and content
     * that CreateEventActivity left in its static fields, the stored userId, the name "Me" and
     * timestamp 0. The record is put first without re-sorting and is not written to the cache, so
     * the next server fetch replaces it. If the stored content is not valid JSON, the exception is
     * swallowed and nothing is added.
     */
    private void AddEventJustCreated()
    {
        JSONObject rec = new JSONObject();
        String userId = Preferences.getStringPref(this, "userId", "");
        try
        {
            rec.put("from_id", userId);
            rec.put("from_name", "Me");
            rec.put("timestamp", 0);
            rec.put("post_id", CreateEventActivity.mCreatedEventPostId);
            JSONObject content = new JSONObject(CreateEventActivity.mCreatedEventContent);
            rec.put("content", content);

            Log.d(Definitions.LOG_TAG, "dbg: ###");
            Log.d(Definitions.LOG_TAG, "dbg: ###  ADD CONTENT:");
            Log.d(Definitions.LOG_TAG, "dbg: ### " + rec.toString());
            Log.d(Definitions.LOG_TAG, "dbg: ###");

            mEventsList.add(0, rec);
            UpdateList(true);
        } catch (JSONException e)
        {
        }
    }

    /**
     * Linear search of mMembersList. It compares user_id with the given id ignoring case, and a
     * member with an empty user_id never matches. Returns null when no member matches.
     */
    private JSONObject GetUserRecFromId(String id)
    {
    	if(mMembersList != null)
    	{
    		int tot = mMembersList.size();
    		for (int i = 0; i < tot; ++i)
    		{
    			JSONObject object = mMembersList.get(i);
    			String user_id = JsonParser.getString(object, "user_id");
    			if(user_id.length() > 0 && user_id.equalsIgnoreCase(id))
    			{
    				return object;
    			}
    		}
    	}

    	return null;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key behaves like btnBack. The menu key is consumed with no action, since b
		// stays true. All other keys go to the default handling.
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_OK);
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
		} else
		{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * Must run on the UI thread. While the indicator is on, the back button and title are hidden
	 * and the animated image and caption are shown. Turning it off hides the image and caption and
	 * shows the back button and title again.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bOn, String text)
	{
		findViewById(R.id.btnBack).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.lblTitle).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);

		final ImageView imgActInd = (ImageView) findViewById(R.id.actInd);
		final TextView tv = (TextView) findViewById(R.id.lblActInd);

		if (bOn)
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(text);

			// The animation is set as the background again on every call, and the new drawable is
			// started. The image is then made visible.
			imgActInd.setBackgroundResource(R.drawable.loading_animation);
			final AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
			gyroAnimation.start();
			imgActInd.setVisibility(View.VISIBLE);
		} else
		{
			tv.setVisibility(View.INVISIBLE);
			imgActInd.setVisibility(View.INVISIBLE);
		}
	}

	// ----------------------------------------------------
	// * ZulaQueryEvents
	// ----------------------------------------------------
	private void ZulaQueryEvents(String from)
	{
		// Request body. An empty from asks for the first page, and max_results caps one reply at
		// 200 posts.
		final JSONObject json = new JSONObject();

		try
		{
			final String session_token = Session.getInstance().getToken(this);
			json.put("session_token", session_token);
			json.put("group_id", mGroupId);
			json.put("from", from);
			json.put("max_results", 200);

			// The indicator is switched on before the worker starts. The worker switches it off
			// when a reply is parsed, rejected, arrives empty or fails, or arrives after the
			// screen was left.
			TurnRotatingIndicatorOnOff(true, this.getString(R.string.sending_request));
			SendZulaCommand("posts_events_list", json, null, null);
		} catch (final JSONException e)
		{
		}
	}

	// =========================================================================
	// * ParseEventsList
	// =========================================================================
	private void ParseEventsList(JSONObject jsonResult) throws JSONException
	{
		final String nextGroup = "";

		// getJSONArray throws if the reply has no posts array. The exception reaches the catch in
		// SendZulaCommand, which shows the connection alert.
		final JSONArray arrEvents = jsonResult.getJSONArray("posts");

		final ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		int tot = arrEvents.length();
		for (int i = 0; i < tot; ++i)
		{
			JSONObject rec = arrEvents.getJSONObject(i);

            // nCanceled starts at 0. A record is therefore kept if it has no content, action or
            // event_info, because getJSONObject throws and the count stays 0. For example,
            // event_info {"cancelled":1} drops the record and {"cancelled":0} keeps it.
            int nCanceled = 0;
            Log.d(Definitions.LOG_TAG, String.format("dbg: item(%d): %s", i, rec.toString()));
            try
            {
                JSONObject content = rec.getJSONObject("content");
                if (content != null)
                {
                    final JSONObject action = content.getJSONObject("action");
                    if (action != null)
                    {
                        JSONObject event_info = action.getJSONObject("event_info");
                        if (event_info != null)
                        {
                            nCanceled = JsonParser.getInt(event_info, "cancelled");
                        }
                    }
                }

            } catch (JSONException e1)
            {
            }

            if(nCanceled == 0)
            {
    			list.add(rec);
            }
		}

		if (nextGroup.length() > 0)
		{
			ZulaQueryEvents(nextGroup);
		} else
		{
			// Soonest start first.
			Collections.sort(list, new JSONComparator());

			{
				// The cache is written on the worker thread before the list is swapped in. The
				// next onCreate therefore starts from the filtered, sorted list.
				CacheArrayList.saveArrayList(this, list, String.format(STREAM_EVENTS_FNAME, mGroupId));
			}

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
				    // The list is replaced rather than cleared and refilled, so the adapter's copy
				    // stays consistent until UpdateList builds a new one.
				    mEventsList = list;
				    UpdateList(true);
				    TurnRotatingIndicatorOnOff(false, "");
				}
			});
		}

	}


	// ========================================================================================
	// * KillThreadsAndTasks
	// ========================================================================================
	private void KillThreadsAndTasks()
	{
		// interrupt() is sent and the reference cleared. The worker checks the cleared reference
		// after execute returns.
		if (mThread != null)
		{
			Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;
		}

		BitmapUtils.clearAllPendingTasks();
	}

	/**
	 * Posts json as UTF-8 to BASE_URL followed by the function name, with request_id set to that
	 * same name. For example, posts_events_list gives BASE_URL +
	 * "posts_events_list?request_id=posts_events_list". The reply is handled on the worker thread,
	 * and only posts_events_list replies are parsed.
	 */
	protected void SendZulaCommand(final String function, final JSONObject json, final JSONObject theRec, final String auxData)
	{
		mThread = new Thread()
		{
			@Override
			public void run()
			{
				// This gives the worker thread its own message queue. The looper is quit just
				// before Looper.loop at the end, so the loop returns and the thread ends.
				Looper.prepare();

				HttpClient client = new DefaultHttpClient();
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));

				// 10000 ms limits only the time to open the connection, not the time spent waiting
				// for the reply.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

				try
				{
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + json.toString());

					final String url = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
					final HttpPost post = new HttpPost(url);

					StringEntity se;
					// The body is encoded as UTF-8, so non-ASCII values in the JSON keep their
					// characters.
					se = new StringEntity(json.toString(), "UTF-8");

					se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);

					HttpResponse response = null;

					response = client.execute(post);

					// onPause clears mThread through KillThreadsAndTasks, so a response that
					// arrives after the screen was left is dropped here instead of being parsed.
					// interrupt() alone is not relied on to stop the request; only the indicator is
					// turned off.
					if (mThread == null)
					{
						Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
						response = null;
						runOnUiThread(new Runnable()
				        {
							@Override
							public void run()
							{
								TurnRotatingIndicatorOnOff(false, "");
							}
				        });
					}

					if (response != null)
					{
						InputStream in = response.getEntity().getContent();

						if (in != null)
						{
							String resp = StreamUtils.readToString(in);

							if (resp != null && resp.length() > 0)
							{
								final JSONObject jsonResult = new JSONObject(resp);

								LogUtils.sens(Definitions.LOG_TAG, "dbg: resp=" + jsonResult.toString());

								// return_code is compared as text, so only "200" counts as
								// success. If the key is missing, getString throws and the
								// connection alert is shown.
								String returnCode = jsonResult.getString("return_code");
								if (returnCode.equalsIgnoreCase("200"))
								{
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
									GoogleAnalytics.GA_TRACK(EventsListActivity.this, "api", "response", function, 0L);

									if (function.equalsIgnoreCase("posts_events_list"))
									{
										// This runs on the worker thread and builds a new list
										// there. The list replaces mEventsList on the UI thread
										// before the posted UpdateList builds a new adapter over
										// a copy of it.
										ParseEventsList(jsonResult);
									}
								} else
								{
									Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);

									runOnUiThread(new Runnable()
							        {
										@Override
										public void run()
										{
											TurnRotatingIndicatorOnOff(false, "");
										}
							        });

									// Error replies must carry a message field. If it is missing,
									// the exception falls to the catch below.
									final String message = jsonResult.getString("message");
									Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);

									showAlert(message);
								}
							}
							else
							{
								runOnUiThread(new Runnable()
						        {
									@Override
									public void run()
									{
										TurnRotatingIndicatorOnOff(false, "");
									}
						        });
							}
						}
					}
				} catch (final Exception e)
				{
					e.printStackTrace();

					// Network failures, a bad JSON reply and a missing key all end up here. The
					// alert is shown only if the activity is not already finishing.
					final String errMsg = e.getMessage();

					runOnUiThread(new Runnable()
			        {
						@Override
						public void run()
						{
							if (!isFinishing())
							{
								TurnRotatingIndicatorOnOff(false, "");
								showAlert("Can not establish connection: " + errMsg);
							}
						}
			        });
				}
				finally
				{
					// The connection manager is shut down on every path out of the try, including
					// after exceptions.
					client.getConnectionManager().shutdown();
				}

				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		mThread.start();
	}

	/**
	 * Orders records by content.action.event_info.starts, ascending. For example, starts 1700
	 * against 1600 gives a positive result, so the record with 1600 comes first.
	 */
	class JSONComparator implements Comparator<JSONObject>
	{
		@Override
		public int compare(JSONObject first, JSONObject second)
		{
			try
			{
				// A record without event_info.starts compares as equal to every other record.
				long valA = first.getJSONObject("content").getJSONObject("action").getJSONObject("event_info").getLong("starts");
				long valB = second.getJSONObject("content").getJSONObject("action").getJSONObject("event_info").getLong("starts");

				return Long.compare(valA, valB);
			} catch (JSONException e)
			{
				return 0;
			}
		}
	}

    /**
     * A receiver registered with registerReceiver gets onReceive on the main thread. The posted
     * body therefore runs immediately and does the same refresh that onResume does.
     */
    private class RefreshEventsBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
   	        Log.d(Definitions.NOTIF_TAG, "dbg: ### refreshEvents ###");
	        runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
                    InitList();
                    ZulaQueryEvents("");
    			}
    		});
        }
    }

	/**
	 * Holds its own copy of the events. The Context passed in must be an EventsListActivity,
	 * because it is cast for launching the attendees screen.
	 */
	public class EventsListAdapter extends BaseAdapter
	{
		public ArrayList<JSONObject>	appStrings;
		private LayoutInflater	mInflater;
		private EventsListActivity	pMainClass;

		public EventsListAdapter(Context c, ArrayList<JSONObject> theStrings)
		{
			mInflater = LayoutInflater.from(c);
			// Copying means that later changes to mEventsList do not reach rows already on screen.
			appStrings = new ArrayList<JSONObject>(theStrings);
			pMainClass = (EventsListActivity) c;
		}

		public int getCount()
		{
			return appStrings.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			EventsViewHolder holder;

			// Child views are looked up once per inflated row and kept in the tag, so recycled
			// rows skip findViewById.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.zula_item_events_list, null);
				holder = new EventsViewHolder();

				holder.lblRejected = (TextView) convertView.findViewById(R.id.lblRejected);
				holder.lblAccepted = (TextView) convertView.findViewById(R.id.lblAccepted);
				holder.lblEventDateAndTime = (TextView) convertView.findViewById(R.id.lblEventDateAndTime);
				holder.lblText = (TextView) convertView.findViewById(R.id.lblText);
				holder.btnSeeAttendees = (Button) convertView.findViewById(R.id.btnSeeAttendees);
				holder.btnViewEvent = (Button) convertView.findViewById(R.id.btnViewEvent);

				convertView.setTag(holder);
			} else
			{
				holder = (EventsViewHolder) convertView.getTag();
			}

			{
				convertView.setFocusable(false);
				convertView.setFocusableInTouchMode(false);

				ArrayList<String> arrAccepted = new ArrayList<String>();
				ArrayList<String> arrRejected = new ArrayList<String>();
				ArrayList<String> arrAttendees = new ArrayList<String>();

				JSONObject event_info = null;
				
				String text = "";

				// position indexes the copied list, which matches getCount.
				JSONObject rec = appStrings.get(position);

				JSONObject content = null;

				try
				{
		            content = rec.getJSONObject("content");
		        } catch (JSONException e1)
		        {
				}

				if (content != null)
		        {
					text = JsonParser.getString(content, "text");

					JSONObject action = null;

					try
					{
			            action = content.getJSONObject("action");
			        } catch (JSONException e1)
			        {
					}

					if(action != null)
					{
						String type = JsonParser.getString(action, "type");

						// Only actions of type event, compared ignoring case, get counts and a
						// start time. Other posts show their text with 0 and 0, and the attendees
						// button stays hidden.
						if(type.equalsIgnoreCase("event"))
						{
							arrAccepted = new ArrayList<String>();
							arrRejected = new ArrayList<String>();

							arrAttendees = new ArrayList<String>();

							try
							{
								event_info = action.getJSONObject("event_info");
					        } catch (JSONException e1)
					        {
							}

							JSONObject responses = null;

							try
							{
								responses = action.getJSONObject("responses");
					        } catch (JSONException e1)
					        {
							}

					        if(responses != null)
					        {
					        	// responses maps each user id to an object with yes and no flags.
					        	// When both flags are true, yes wins and the id counts as
					        	// accepted.
					        	final JSONArray arrIds = responses.names();
					        	if(arrIds != null)
					        	{
					        		int tot = arrIds.length();
					        		for (int i = 0; i < tot; ++i)
					        		{
					        			String id = null;
										try
										{
											id = arrIds.getString(i);
										} catch (JSONException e)
										{
										}
					        			
					        			if(id != null)
					        			{
					        				JSONObject dict = null;
											try
											{
												dict = responses.getJSONObject(id);
											} catch (JSONException e)
											{
											}
					        				if(dict != null)
					        				{
					        					boolean bYes = JsonParser.getBoolean(dict, "yes");
					        					boolean bNo = JsonParser.getBoolean(dict, "no");
					        					
					        					if(bYes)
						        				{
					        						arrAccepted.add(id);
					        						JSONObject voterRec = GetUserRecFromId(id);
					        						if(voterRec != null)
					        						{
					        							// Entries are the member record as JSON text
					        							// prefixed with Y or N, for example "Y{...}". An id
					        							// with no matching member is still counted but is
					        							// left out of this list.
					        							arrAttendees.add("Y" + voterRec.toString());
					        						}
						        				}
						        				else if(bNo)
						        				{
						        					arrRejected.add(id);
					        						JSONObject voterRec = GetUserRecFromId(id);
					        						if(voterRec != null)
					        						{
					        							arrAttendees.add("N" + voterRec.toString());
					        						}
						        				}
					        				}
					        			}
					        		}
					        	}
					        }
						}
					}
		        }

				holder.lblAccepted.setText(String.valueOf(arrAccepted.size()));
				holder.lblRejected.setText(String.valueOf(arrRejected.size()));

				holder.lblText.setText(text);

				String event_start_time = "";
				if(event_info != null)
				{
					// starts is in seconds and is multiplied by 1000 for milliseconds. For
					// example, 60 becomes 60000.
					long val = JsonParser.getLong(event_info, "starts") * 1000;
					event_start_time = DateTimeUtils.LongToDateAndTimeString(val);
				}
				holder.lblEventDateAndTime.setText(event_start_time);

				// Hidden when nobody answered. Otherwise the row's attendee list goes into the
				// tag, so the listener reads this row's data even on a recycled view.
				if(arrAccepted.size() == 0 && arrRejected.size() == 0)
				{
					holder.btnSeeAttendees.setVisibility(View.GONE);
				}
				else
				{
					holder.btnSeeAttendees.setVisibility(View.VISIBLE);
					holder.btnSeeAttendees.setTag(arrAttendees);
					holder.btnSeeAttendees.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							@SuppressWarnings("unchecked")
							ArrayList<String> arrStr = (ArrayList<String>) v.getTag();

							final Intent myIntent = new Intent(pMainClass, ShowAttendeesActivity.class);
							myIntent.putStringArrayListExtra("arrAttendees", arrStr);
							pMainClass.startActivityForResult(myIntent, APP_REQUEST_SHOW_ATTENDEES);
						}
					});
				}

				// The record travels as text in the tag. The click passes it to ViewEventActivity
				// together with the group id.
				holder.btnViewEvent.setTag(rec.toString());
				holder.btnViewEvent.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
                        final Intent myIntent = new Intent(EventsListActivity.this, ViewEventActivity.class);
                        String rec = (String) v.getTag();
                        myIntent.putExtra("eventRec", rec);
                        myIntent.putExtra("zulaId", mGroupId);
                        startActivityForResult(myIntent, APP_REQUEST_VIEW_EVENT);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so that getView fills them without searching the layout again.
	 */
	static class EventsViewHolder
	{
		TextView lblRejected;
		TextView lblAccepted;
		TextView lblEventDateAndTime;
		TextView lblText;
		Button btnSeeAttendees;
		Button btnViewEvent;
	}
}
