/*
 * Shows a group's members and pending invitations in a list, and lets the user remove someone by
 * tapping the right edge of a row. onCreate builds the first list from a JSON array in the intent
 * extras, and each onResume sends a "group_details" request whose reply replaces that list. Kick,
 * revoke and refresh requests all go through SendZulaCommand, which posts JSON on a worker thread
 * and passes the reply to ParseResponse. ParseResponse switches back to the UI thread to hide the
 * busy indicator, and after a kick or revoke it requests the details again. mThread holds the
 * current worker, and onPause clears it so a reply that arrives while paused is dropped.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.SizesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OldManageMembersActivity extends Activity {
	private static final int APP_REQUEST_CHAT = 2;
	/**
	 * Records in display order. After a refresh, members come first and then invitations. The list
	 * is replaced as a whole on the UI thread rather than edited in place.
	 */
	private ArrayList<JSONObject> mMembersList;
	private boolean mUserIsAdmin = false;
	/**
	 * mAdminUserId is compared without case against each record's user_id. A match marks that row
	 * as owner and blocks its deletion.
	 */
	private String mAdminUserId = "", mGroupId = "", mGroupName = "", zulaJson;
	/**
	 * X coordinate of the most recent touch on the list. The touch listener writes it and
	 * onItemClick reads it to decide whether the tap hit the delete area.
	 */
	int clickXPos = 0;
	/**
	 * Worker for the request in flight. SendZulaCommand overwrites it on each call, and
	 * KillThreadsAndTasks sets it to null.
	 */
	private Thread mThread = null;

	/**
	 * While busy, the back button and title are hidden so the spinner and its text take their
	 * place. The animation is restarted each time the indicator is turned on.
	 */
	private void TurnRotatingIndicatorOnOff(boolean bOn, String text) {
		findViewById(R.id.btnBack).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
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

	/**
	 * Runs each time the activity returns to the front, including right after onCreate. The list
	 * from the intent is therefore shown only until the first details reply arrives.
	 */
	public void onResume() {
		super.onResume();
		ZulaGetGroupInfo();
	}

	public void onPause() {
		// Stop the worker before the superclass pause so a late reply is not applied to a paused
		// screen.
		KillThreadsAndTasks();
		super.onPause();
	}

	private void InitList() {
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		lv.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				clickXPos = (int) event.getX();
				// Returning false leaves the event unconsumed, so the ListView still handles the
				// tap and calls onItemClick.
				return false;
			}
		});
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				/* Check if user clicked the delete button */
				if (position < mMembersList.size()) {
					// Only the rightmost 80dp of a row counts as the delete button. For example,
					// at 3 pixels per dp the hotspot is 240px, so on a 1080px row only taps with x
					// above 840 act.
					float deleteHotSpotWidth = SizesUtils.toPixels(v.getContext(), SizesUtils.Unit.DIP, 80);
					if (v.getWidth() - clickXPos < deleteHotSpotWidth) {
						if (!NetworkState.isConnected(OldManageMembersActivity.this)) {
							Toasts.GlobShowToast(OldManageMembersActivity.this,
									R.string.toast_no_internet);
						} else {
							JSONObject rec = mMembersList.get(position);
							String userId = Preferences.getStringPref(OldManageMembersActivity.this,
									"userId", "");
							String thisMemberId = JsonParser.getString(rec, "user_id");
							// An empty user_id marks an invitation record rather than a joined
							// member.
							if (thisMemberId.length() > 0) {
								/* This an actual member... check permissions to delete */
								if (!userId.equalsIgnoreCase(thisMemberId)
										&& !mAdminUserId.equalsIgnoreCase(thisMemberId)) {
									GroupKickMember(thisMemberId);
								}
							} else {
								String invitee_handle = JsonParser.getString(rec, "to_handle");
								if (invitee_handle.length() > 0) {
									/*
									 * This is a user who was invited, but didn't enter the system
									 * yet.
									 */
									RevokeInvitation(invitee_handle);
								}
							}
						}
					}
				}
			}
		});

		UpdateList(true);
	}

	/**
	 * A new adapter is set each time instead of notifying the old one, because the adapter keeps
	 * its own copy of the records.
	 */
	private void UpdateList(boolean bUpdateDisplay) {
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		lv.setAdapter(new PeopleListAdapter(OldManageMembersActivity.this, mMembersList));
	}

	/**
	 * The activity finishes at once if the intent carries no member string, or if that string does
	 * not parse as a JSON array.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.old_zula_manage_members);
		mUserIsAdmin = false;
		mMembersList = new ArrayList<JSONObject>();
		String membersString = null;
		Bundle data = getIntent().getExtras();
		if (data != null) {
			membersString = data.getString("zulaMembers");
			mUserIsAdmin = data.getBoolean("isAdmin");
			mAdminUserId = data.getString("adminUserId");
			mGroupName = data.getString("zulaName");
			mGroupId = data.getString("zulaId");
			zulaJson = data.getString("zulaJson");
		}

		if ((membersString == null) || (membersString.length() == 0)) {
			finish();
		} else {
			View addMembersButton = findViewById(R.id.add_members);
			// The add-members button appears only for an admin, and only when the group JSON was
			// passed, since the invite screen needs it.
			addMembersButton.setVisibility((zulaJson == null || !mUserIsAdmin) ? View.GONE
					: View.VISIBLE);
			if (addMembersButton.getVisibility() == View.VISIBLE)
				addMembersButton.setOnClickListener(new OnInviteMemberListener());
			int index, tot;
			JSONObject rec;
			JSONArray arrMembers;
			try {
				arrMembers = new JSONArray(membersString);
			} catch (JSONException e) {
				finish();
				return;
			}
			Log.d(Definitions.LOG_TAG, "dbg: members: " + arrMembers);
			tot = arrMembers.length();
			// Array entries that are not JSON objects are skipped silently.
			for (index = 0; index < tot; index++) {
				try {
					rec = arrMembers.getJSONObject(index);
					mMembersList.add(rec);
				} catch (JSONException e) {
				}
			}

			if (mGroupName.length() > 0)
				((TextView) findViewById(R.id.lblTitle)).setText(mGroupName);

			findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					finish();
				}
			});

			InitList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request code is handled, so results are ignored whether or not they are OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			default:
				break;
			}
		} else {
			switch (requestCode) {
			default:
				break;
			}
		}
	}

	/**
	 * Asks the server for the group's current members and invitations. ParseResponse replaces the
	 * list with the reply.
	 */
	private void ZulaGetGroupInfo() {
		JSONObject body = new JSONObject();
		try {
			String session_token = Session.getInstance().getToken(this);
			body.put("session_token", session_token);
			body.put("group_id", mGroupId);
			// The indicator goes on before the request. It is turned off either by ParseResponse
			// or by the error handler in SendZulaCommand.
			TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
			SendZulaCommand("group_details", body, null);
		} catch (JSONException e) {

		}
	}

	/**
	 * Sends the kick for one member id. A successful reply triggers a fresh group_details request.
	 */
	private void GroupKickMember(String thisMemberId) {
		JSONObject body = new JSONObject();
		try {
			String session_token = Session.getInstance().getToken(this);
			body.put("session_token", session_token);
			body.put("group_id", mGroupId);
			body.put("member_id", thisMemberId);
			TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
			SendZulaCommand("group_kick_member", body, null);
		} catch (JSONException e) {
		}
	}

	/**
	 * Cancels an invitation by the invitee's handle, used for rows that have no user_id yet.
	 */
	private void RevokeInvitation(String invitee_handle) {
		JSONObject body = new JSONObject();
		try {
			String session_token = Session.getInstance().getToken(this);
			body.put("session_token", session_token);
			body.put("group_id", mGroupId);
			body.put("invitee_handle", invitee_handle);
			TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
			SendZulaCommand("group_revoke_invitation", body, null);
		} catch (JSONException e) {
		}
	}

	/**
	 * Called on the worker thread, so each UI change is posted with runOnUiThread. A null or empty
	 * reply does nothing. Success is the string "200" in return_code, and any other code shows the
	 * server's message.
	 */
	private void ParseResponse(Context mContext, String function, String resp, JSONObject body,
			JSONObject extra) throws JSONException, ClientProtocolException, IOException {
		String returnCode, message;
		if (resp != null) {
			if (resp.length() > 0) {
				JSONObject jsonResult = new JSONObject(resp);
				returnCode = jsonResult.getString("return_code");

				if (returnCode.equalsIgnoreCase("200")) {
					Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
					GoogleAnalytics.GA_TRACK(this, "api", "response", function, 0L);

					// The indicator is hidden and then shown again at once, because
					// ZulaGetGroupInfo starts the next request.
					if (function.equalsIgnoreCase("group_kick_member")) {
						runOnUiThread(new Runnable() {
							public void run() {
								TurnRotatingIndicatorOnOff(false, "");
								ZulaGetGroupInfo();
							}
						});
					}

					if (function.equalsIgnoreCase("group_revoke_invitation")) {
						runOnUiThread(new Runnable() {
							public void run() {
								TurnRotatingIndicatorOnOff(false, "");
								ZulaGetGroupInfo();
							}
						});
					}

					if (function.equalsIgnoreCase("group_details")) {
						// getJSONArray throws if either key is absent. That exception reaches the
						// catch in SendZulaCommand, which shows a connection alert.
						JSONArray members = jsonResult.getJSONArray("members");
						JSONArray invited = jsonResult.getJSONArray("invited");
						JSONObject rec;

						// This runs on the worker thread, so the new list replaces mMembersList on the
						// UI thread. Members are added before invitations, so invitations are always
						// listed last.
						final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
						for (int i = 0; i < members.length(); i++) {
							rec = members.getJSONObject(i);
							if (rec != null)
								list.add(rec);
						}
						for (int i = 0; i < invited.length(); i++) {
							rec = invited.getJSONObject(i);
							if (rec != null)
								list.add(rec);
						}
						runOnUiThread(new Runnable() {
							public void run() {
								mMembersList = list;
								TurnRotatingIndicatorOnOff(false, "");
								UpdateList(true);
							}
						});
					}
				} else {
					Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
					runOnUiThread(new Runnable() {
						public void run() {
							TurnRotatingIndicatorOnOff(false, "");
						}
					});

					// getString throws if the error reply has no message field, and the catch in
					// SendZulaCommand handles it the same way.
					message = jsonResult.getString("message");
					Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);
					showAlert((message));
				}
			}
		}
	}

	/**
	 * Interrupting alone does not discard a reply. Setting mThread to null does, because the
	 * worker checks for null after execute returns. Pending image loads for the rows are cleared
	 * as well.
	 */
	private void KillThreadsAndTasks() {
		if (mThread != null) {
			Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
			mThread.interrupt();
			mThread = null;
		}
		BitmapUtils.clearAllPendingTasks();
	}

	/**
	 * Each call starts a new thread and overwrites mThread. The function name selects both the URL
	 * path and the request_id, and extra is passed to ParseResponse unchanged.
	 */
	protected void SendZulaCommand(String function, JSONObject body, JSONObject extra) {
		final OldManageMembersActivity activity = this;
		mThread = new Thread() {
			@Override
			public void run() {
				// Looper.prepare gives this worker thread a looper; it is quit before Looper.loop
				// at the end, so the loop returns and the thread ends.
				Looper.prepare();

				HttpClient client = new DefaultHttpClient();
				HttpResponse response;

				client.getConnectionManager()
						.getSchemeRegistry()
						.register(
								new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(),
										443));
				// This sets only the 10-second connect timeout; no read timeout is set here.
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

				try {
					Log.i(Definitions.LOG_TAG, "dbg:");
					Log.i(Definitions.LOG_TAG, "dbg: " + function);
					LogUtils.sens(Definitions.LOG_TAG, "dbg: >>> " + body.toString());

					// For "group_details" the URL is BASE_URL followed by
					// "group_details?request_id=group_details".
					String url = String.format(Definitions.BASE_URL + "%s?request_id=%s",
							function, function);

					HttpPost post = new HttpPost(url);
					StringEntity se = new StringEntity(body.toString(), HTTP.UTF_8);
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
							Definitions.SERVER_CONTENT_TYPE));
					post.setEntity(se);

					response = client.execute(post);

					// mThread is null only if KillThreadsAndTasks ran during the request, so the
					// reply is discarded unread.
					if (mThread == null) {
						Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
						response = null;
					}

					if (response != null) {
						String resp;

						InputStream in = response.getEntity().getContent(); // Get the data in the
																			// entity
						if (in != null) {
							resp = StreamUtils.readToString(in);
							ParseResponse(activity, function, resp, body, extra);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure lands here, whether a network error, a bad status field or a
					// JSON error in ParseResponse, and shows the same connection alert.
					// isFinishing keeps a dialog off an activity that is closing.
					final String errMsg = e.getMessage();
					runOnUiThread(new Runnable() {
						public void run() {
							if (!isFinishing()) {
								TurnRotatingIndicatorOnOff(false, "");
								showAlert("Can not establish connection: " + errMsg);
							}
						}
					});
				}
				// Quitting before loop() makes loop() return immediately, so the thread then ends.
				Looper.myLooper().quit();
				Looper.loop();
			}
		};
		mThread.start();
	}

	private void showAlert(String txt) {
		SimpleDialogue.show(this, getString(R.string.app_name), txt);
	}

	/* PeopleListAdapter object */
	public class PeopleListAdapter extends BaseAdapter {
		/**
		 * A private copy of the records, read by getCount and getView.
		 */
		public ArrayList<JSONObject> appStrings;
		private LayoutInflater mInflater;
		private OldManageMembersActivity pMainClass;

		/**
		 * Initialize
		 * 
		 * @param c
		 *            - The activity context
		 * @param theStrings
		 *            - The member and invitee records
		 */
		public PeopleListAdapter(Context c, ArrayList<JSONObject> theStrings) {
			mInflater = LayoutInflater.from(c);
			// The records are copied, so a list that ParseResponse puts in place of mMembersList
			// does not reach the rows until UpdateList sets a new adapter.
			appStrings = new ArrayList<JSONObject>(theStrings);
			pMainClass = (OldManageMembersActivity) c;
		}

		public int getCount() {
			return appStrings.size();
		}

		/**
		 * Returns the position rather than the record. The click handler looks records up in
		 * mMembersList instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through PeopleViewHolder, so every field of the holder is reset below
		 * to avoid showing a previous record's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			PeopleViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.manage_people_list_item, null);
				holder = new PeopleViewHolder();
				holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
				holder.imgDelete = (ImageView) convertView.findViewById(R.id.actionButton);
				holder.lblOwner = (TextView) convertView.findViewById(R.id.lblOwner);
				convertView.setTag(holder);
			} else {
				holder = (PeopleViewHolder) convertView.getTag();
			}

			// Rows are kept non-focusable so that the ListView's item-click handling receives the
			// taps.
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);
			JSONObject rec;
			rec = appStrings.get(position);

			// A record with a "name" is a member. Otherwise "to_name" is used, and only a
			// non-empty to_name marks the row as invited.
			boolean bIsInvited = false;
			String name = JsonParser.getString(rec, "name");
			if (name.length() == 0) {
				name = JsonParser.getString(rec, "to_name");
				if (name.length() > 0)
					bIsInvited = true;
			}
			holder.lblName.setText(name);

			String userId = Preferences.getStringPref(pMainClass, "userId", "");
			String thisMemberId = JsonParser.getString(rec, "user_id");
			// The gray icon marks rows that onItemClick will not kick, namely the current user and
			// the admin.
			if (userId.equalsIgnoreCase(thisMemberId)
					|| mAdminUserId.equalsIgnoreCase(thisMemberId))
				holder.imgDelete.setImageResource(R.drawable.icon_delete_zula_gray);
			else
				holder.imgDelete.setImageResource(R.drawable.icon_delete_zula);

			if (bIsInvited) {
				holder.lblOwner.setVisibility(View.VISIBLE);
				holder.lblOwner.setText(getString(R.string.invited));
			} else {
				// The owner label takes precedence over the "me" label when the admin is also the
				// current user.
				if (mAdminUserId.equalsIgnoreCase(thisMemberId)) {
					holder.lblOwner.setVisibility(View.VISIBLE);
					holder.lblOwner.setText(getString(R.string.owner));
				} else if (userId.equalsIgnoreCase(thisMemberId)) {
					holder.lblOwner.setVisibility(View.VISIBLE);
					holder.lblOwner.setText(getString(R.string.me));
				} else {
					holder.lblOwner.setVisibility(View.INVISIBLE);
				}
			}

			// The placeholder is set first so a recycled row never shows the previous person's
			// photo while the new one loads.
			holder.imgImage.setImageResource(R.drawable.no_image_dark);
			holder.imgImage.setScaleType(ScaleType.CENTER_CROP);

			// A photo_url is loaded directly; otherwise the image is fetched by user_id.
			// Invitations usually have no user_id, so getString throws and the placeholder stays.
			String photo_url = JsonParser.getString(rec, "photo_url");
			if (photo_url.length() > 0)
				BitmapUtils.offlineReadImageFromUrl(pMainClass, photo_url, holder.imgImage, 150,
						150, R.drawable.no_image_dark);
			else {
				try {
					String session_token = Session.getInstance().getToken(pMainClass);

					String object_id = rec.getString("user_id");
					BitmapUtils.getImageForUserId(pMainClass, session_token, object_id, 0L,
							holder.imgImage, 150, 150, R.drawable.no_image_dark);
				} catch (JSONException e) {
				}
			}
			return convertView;
		}

	}

	/* Class used for holding view of list */
	static class PeopleViewHolder {
		ImageView imgImage;
		ImageView imgDelete;
		TextView lblName;
		TextView lblOwner;
	}

	private class OnInviteMemberListener implements OnClickListener {
		public void onClick(View v) {
			// Opens the invite screen with the group JSON taken from the intent.
			InvitationActivity.startInviteActivity(OldManageMembersActivity.this, zulaJson, 7);
		}
	}
}
