/*
 * Shows who is in a group's conference call and keeps that list current by polling a server.
 * onResume sends a conf_call_info request on a background thread, and the reply is parsed into
 * mMembersList. Then, on the UI thread, the list is redrawn. If no participants remain, the screen
 * finishes with RESULT_OK; otherwise another query is scheduled about 3 seconds later. onPause
 * cancels the pending poll and drops the current thread so that a late reply is ignored. The group
 * id comes from the "zulaId" intent extra, and without it the screen closes at once.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallMembersActivity extends Activity {

	private String mGroupId;
	/**
	 * Filled from the server reply on the request thread and read on the UI thread; each adapter
	 * takes its own copy of it.
	 */
	private ArrayList<JSONObject> mMembersList;

	/**
	 * The request thread currently allowed to deliver results. Each SendZulaCommand replaces it,
	 * KillThreadsAndTasks sets it to null, and worker threads compare themselves against it to
	 * know whether they are still current.
	 */
	private Thread mThread = null;
	private Handler mPollConfHandler = new Handler();
	/**
	 * Nonzero while a poll is queued, which keeps StartPollConf from queuing a second one; it is
	 * reset when the task runs or is cancelled.
	 */
	private long mPollConfStartTime = 0;

	@Override
	public void onResume() {
		super.onResume();
		ZulaQueryParticipants();
	}

	@Override
	public void onPause() {
		KillThreadsAndTasks();
		BitmapUtils.clearAllPendingTasks();
		super.onPause();
	}

	private void InitList() {
		ListView listView = (ListView) findViewById(R.id.lstPeople);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// Binds the list once here with the still-empty mMembersList; rows appear only after the
		// first reply.
		UpdateList(true);
	}

	private void UpdateList(boolean bUpdateDisplay) {
		ListView listView = (ListView) findViewById(R.id.lstPeople);
		// A new adapter is set on every call, so the list shows a fresh snapshot of mMembersList
		// each time.
		listView.setAdapter(new PeopleListAdapter(this, mMembersList));
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zula_members_list);
		mMembersList = new ArrayList<JSONObject>();
		mGroupId = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mGroupId = extras.getString("zulaId");
		}
		// Missing extras leave mGroupId as "", and getString may yield null; both cases close the
		// screen before any request is sent.
		if (mGroupId == null || mGroupId.length() == 0) {
			finish();
			return;
		}
		mMembersList.clear();

		((TextView) findViewById(R.id.lblTitle)).setText(getString(R.string.call_participants));
		View btnAdd = findViewById(R.id.add_members);
		btnAdd.setVisibility(View.GONE);
		btnAdd.setClickable(false);

		Button b = (Button) findViewById(R.id.btnBack);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		InitList();
	}

	public void StartPollConf() {
		// At most one poll is pending at a time, and a call made while mPollConfStartTime is set
		// is ignored. Otherwise the time is recorded and the task is posted 3000 ms ahead, so the
		// next query goes out about 3 seconds after the last reply or failure.
		if (mPollConfStartTime == 0) {
			mPollConfStartTime = System.currentTimeMillis();
			mPollConfHandler.removeCallbacks(mPollConfTask);
			mPollConfHandler.postDelayed(mPollConfTask, 3000);
		}
	}

	private Runnable mPollConfTask = new Runnable() {
		public void run() {
			mPollConfHandler.removeCallbacks(mPollConfTask);
			// The start time is cleared before querying so that the reply to this query can
			// schedule the next poll.
			mPollConfStartTime = 0;
			ZulaQueryParticipants();
		}
	};

	/**
	 * Sends {session_token, group_id} as conf_call_info. If put throws, no request is sent and
	 * polling stops until the next resume.
	 */
	private void ZulaQueryParticipants() {
		JSONObject inner = new JSONObject();
		try {
			String sessionToken = Session.getInstance().getToken(this);
			inner.put("session_token", sessionToken);
			inner.put("group_id", mGroupId);
			SendZulaCommand("conf_call_info", inner);
		} catch (org.json.JSONException e) {
		}
	}

	/**
	 * Runs on the request thread. A return_code equal to "200" (compared ignoring case) counts as
	 * success, and for conf_call_info the participants array replaces mMembersList. An empty or
	 * null response returns without scheduling anything, so polling stops in that case. A missing
	 * return_code throws, and the thread's catch then retries.
	 */
	private void ParseResponse(final Context mContext, String function, String resp, JSONObject pSubject)
			throws JSONException, ClientProtocolException, IOException {

		if (resp == null || resp.length() <= 0)
			return;

		JSONObject jsonParams = new JSONObject(resp);
		String strReturnCode = jsonParams.getString("return_code");
		if (strReturnCode.equalsIgnoreCase("200")) {
			// success
			Log.d(Definitions.LOG_TAG, "dbg: return code=" + strReturnCode);
			GoogleAnalytics.GA_TRACK(CallMembersActivity.this, "api", "response", function, 0L);
			if (function.equalsIgnoreCase("conf_call_info")) {
				JSONArray ja = jsonParams.getJSONArray("participants");
				if (ja != null) {
					mMembersList.clear();
					int tot = ja.length();
					for (int i = 0; i < tot; i++) {
						JSONObject pRec = ja.getJSONObject(i);
						mMembersList.add(pRec);
					}
				}
				// UI changes must happen on the main thread, and this code runs on the request
				// thread.
				runOnUiThread(new Runnable() {
					public void run() {
						UpdateList(true);
						// An empty participant list is taken as the call having ended, so the
						// screen closes with RESULT_OK instead of polling again.
						if (mMembersList.size() == 0) {
							setResult(RESULT_OK);
							CallMembersActivity.this.finish();
						} else {
							StartPollConf();
						}
					}
				});
			}
		} else {
			// error
			Log.d(Definitions.LOG_TAG, "dbg: return code=" + strReturnCode);
			// The retry is posted before "message" is read, so a reply lacking message still gets
			// polled again even though getString then throws.
			runOnUiThread(new Runnable() {
				public void run() {
					StartPollConf();
				}
			});
			String msg = jsonParams.getString("message");
			Log.d(Definitions.LOG_TAG, "dbg: error message=" + msg);
		}
	}

	/**
	 * Setting mThread to null is what makes an in-flight request drop its reply; clearing the
	 * start time lets a later StartPollConf queue again.
	 */
	private void KillThreadsAndTasks() {
		mPollConfHandler.removeCallbacks(mPollConfTask);
		mPollConfStartTime = 0;
		if (mThread != null) {
			Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;
		}
	}

	/* SEND ZULA COMMAND */
	protected void SendZulaCommand(final String function, final JSONObject params) {
		// Each call starts a new thread and makes it current, so any earlier thread still running
		// will find it is no longer mThread and drop its reply.
		final CallMembersActivity activity = this;
		mThread = new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
				// Registers the platform SSLSocketFactory for port 443 under the scheme name
				// "SSLSocketFactory"; the connection timeout is 10000 ms.
				Scheme httpsScheme = new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443);
				registry.register(httpsScheme);
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); // 10 secs
				HttpResponse response;
				try {
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG, params.toString());

					// For example, function conf_call_info gives BASE_URL +
					// "conf_call_info?request_id=conf_call_info".
					String strUrl = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
					HttpPost post = new HttpPost(strUrl);
					StringEntity se;
					se = new StringEntity(params.toString(), HTTP.UTF_8);
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);
					response = client.execute(post);

					// KillThreadsAndTasks nulls mThread on pause and a resume starts a new thread, so
					// a reply that arrives after that is dropped unparsed.
					if (mThread != this) {
						Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
						response = null;
					}

					if (response != null) {
						HttpEntity responseEntity;
						responseEntity = response.getEntity();
						InputStream instream;
						instream = responseEntity.getContent();
						if (instream != null) {
							String resp = StreamUtils.readToString(instream);
							ParseResponse(activity, function, resp, params);
						}
					}
				} catch (Exception e) {
					// On any failure, the retry is scheduled only if this thread is still current.
					// The check runs on the UI thread, where mThread is changed.
					final Thread self = Thread.currentThread();
					runOnUiThread(new Runnable() {
						public void run() {
							if (mThread == self) {
								StartPollConf();
							}
						}
					});
					e.printStackTrace();
				} finally {
					// The connection manager is shut down in finally, so the client is released
					// after both success and failure.
					client.getConnectionManager().shutdown();
				}
			}
		};
		mThread.start();
	}

	/* BACK closes the screen, MENU is swallowed */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		// MENU returns true without acting, which consumes it; BACK finishes the screen; all other
		// keys get the default handling.
		boolean b = true;
		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
			break;

		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		default:
			b = super.onKeyDown(keycode, e);
			break;
		}
		return b;
	}

	public class PeopleListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ArrayList<JSONObject> appStrings;
		private CallMembersActivity pMainClass;

		/**
		 * The list is copied, so later changes to mMembersList do not reach this adapter until a
		 * new one is set. The context must be a CallMembersActivity, or the cast fails.
		 */
		public PeopleListAdapter(Context context, ArrayList<JSONObject> theStrings) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			appStrings = new ArrayList<JSONObject>(theStrings);
			pMainClass = (CallMembersActivity) context;
		}

		public int getCount() {
			return appStrings.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the JSON record; getView reads records from
			// appStrings directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each
			// row.
			PeopleViewHolder holder;
			if (convertView == null) {
				// Creates a ViewHolder and store references to the children views.
				convertView = mInflater.inflate(R.layout.manage_people_list_item, null);
				holder = new PeopleViewHolder();
				holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
				holder.lblOwner = (TextView) convertView.findViewById(R.id.lblOwner);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.actionButton);

				convertView.setTag(holder);
			} else {
				holder = (PeopleViewHolder) convertView.getTag();
			}

			// Recycled rows are reset on every bind: the delete button is hidden, the owner label
			// is made invisible, and the placeholder image is set before any load starts.
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);

			holder.imgDelete.setVisibility(View.GONE);
			holder.lblOwner.setVisibility(View.INVISIBLE);

			JSONObject pRec = appStrings.get(position);

			String strName = JsonParser.getString(pRec, "name");
			holder.lblName.setText(strName);

			holder.imgImage.setImageResource(R.drawable.no_image_dark);

			String photoUrl, objectId, sessionToken;
			photoUrl = JsonParser.getString(pRec, "photo_url");
			// A non-empty photo_url is used first. Otherwise the image is fetched by user_id and
			// photo_timestamp, and a record lacking either keeps the placeholder because the
			// JSONException is ignored. Both paths request a 150x150 image.
			if (photoUrl.length() > 0) {
				BitmapUtils.offlineReadImageFromUrl(pMainClass, photoUrl, holder.imgImage, 150, 150,
						R.drawable.no_image_dark);
			} else {
				try {
					sessionToken = Session.getInstance().getToken(pMainClass);
					objectId = pRec.getString("user_id");
					long ts = pRec.getLong("photo_timestamp");
					BitmapUtils.getImageForUserId(pMainClass, sessionToken, objectId, ts, holder.imgImage, 150, 150,
							R.drawable.no_image_dark);
				} catch (JSONException e) {
				}
			}

			return convertView;
		}

	}

	/* View Holder That Holds People List Row Items */
	static class PeopleViewHolder {
		ImageView imgDelete;
		ImageView imgImage;
		TextView lblName;
		TextView lblOwner;
	}

}
