/*
 * Lets the user tick which members of a group to mention and hands the choice back to the caller.
 * launchMe passes a group id, any existing mentions and an optional member list. onCreate reads
 * them, wires the buttons and calls InitList. When no members were passed, InitList loads them on
 * a JobManager thread, first from GroupTransport and then from a file cache, and rebuilds the list
 * on the UI thread. The mentions map, keyed by user id, is shared by the row click handler, the
 * Select All and Clear All buttons and the adapter, which draws each checkbox from it.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.CacheArrayList;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.MemberItem;
import com.belrarex.zula.model.server_interface.types.MentionRecord;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SelectMembersActivity extends Activity {

	/**
	 * These keys are private, so launchMe is the only shown way to supply the extras that
	 * parseInputFromCreator reads.
	 */
	private static final String GROUP_ID_EXTRA = "GroupID";
	private static final String MENTIONS_EXTRA = "MentionsExtra";
	private static final String MEMBERS_EXTRA = "MembersExtra";

	/**
	 * The caller reads these keys from the intent sent back by the Apply button.
	 */
	public static final String REPLY_MENTIONS_EXTRA = "ReplyMentionsExtra";
	public static final String REPLY_USERS_EXTRA = "ReplyUsersExtra";

	private String groupId = null;
	/**
	 * A member counts as ticked only while its userId is a key here; parseInputFromCreator
	 * replaces this instance with the one passed in.
	 */
	private HashMap<String, MentionRecord> mentions = new HashMap<String, MentionRecord>();
	/**
	 * Reassigned only on the UI thread; the background loader works on a copy and posts the result
	 * back.
	 */
	private ArrayList<MemberItem> membersList = new ArrayList<MemberItem>();

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		BitmapUtils.clearAllPendingTasks();
		super.onPause();
	}

	private void InitList() {
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View touchedView,
					int position, long id) {
				// Guards the membersList.get call below against a position past the end of the
				// list.
				if (position < membersList.size()) {
					final MemberItem rec = membersList.get(position);
					final String userId = rec.userId;
					final boolean userIsMentioned = mentions
							.containsKey(userId);
					if (userIsMentioned) {
						mentions.remove(userId);
					} else {
						mentions.put(userId, new MentionRecord(rec.userId,
								rec.name));
					}
					// Only the tapped row's checkbox is redrawn, with the new state; a user who
					// was mentioned gets the off icon.
					ImageView checkbox = (ImageView) touchedView
							.findViewById(R.id.imgCheckbox);
					updateCheckbox(checkbox, !userIsMentioned);
				}
			}
		});

		// Runs on a worker thread because refreshMembers may wait on the network and on file
		// reads.
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				refreshMembers();
				// Both runOnUiThread posts come from this worker thread, so the assignment of
				// membersList queued inside refreshMembers runs before UpdateList builds the new
				// adapter.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UpdateList();
					}
				});
			}

			private void refreshMembers() {
				// Copying keeps the UI thread's list untouched from this thread; a non-empty list
				// from the caller skips all loading.
				ArrayList<MemberItem> members = new ArrayList<MemberItem>(membersList);
				if (members != null && members.size() > 0) {
					Log.d(Definitions.LOG_TAG, "Member list is kosher, going on");
				} else {
					if (members == null)
						members = new ArrayList<MemberItem>();
					// The cache is per group, e.g. group "42" uses the file "groupMembers_42".
					String filename = "groupMembers_" + groupId;
					GroupTransport groupTransport = new GroupTransport();
					String sessionToken = Session.getInstance().getToken(
							SelectMembersActivity.this);
					TransportResult result = groupTransport.groupMemberList(
							sessionToken, groupId);
					ArrayList<JSONObject> arrayOfJsons;
					// On a failed request, members stays empty and the cache fallback below takes
					// over.
					if (result.isSuccess()) {
						try {
							members.clear();
							arrayOfJsons = JsonParser.parseJsonArray(
									result.getJsonObject(), "members",
									JSONObject.class);
							for (JSONObject json : arrayOfJsons)
								members.add(new MemberItem(json));
							Log.d(Definitions.LOG_TAG,
									"Member list is downloaded. Size="
											+ members.size());
							// Written only after every entry parsed; it stores the raw JSON, which
							// the read path turns back into MemberItem objects.
							CacheArrayList.saveArrayList(
									SelectMembersActivity.this, arrayOfJsons,
									filename);
						} catch (Exception e) {
							Log.e(Definitions.LOG_TAG,
									"Member list could not be parsed", e);
							// Drops a half-parsed list so the cache fallback runs instead of
							// showing partial data.
							members.clear();
						}
					}
					// Reached after a failed request or a failed parse.
					if (members.isEmpty()) {
						arrayOfJsons = CacheArrayList.readArrayList(
								SelectMembersActivity.this, filename);
						for (JSONObject json : arrayOfJsons)
							members.add(new MemberItem(json));
						Log.d(Definitions.LOG_TAG,
								"Member list is restored. Size="
										+ members.size());
					}
					if (!members.isEmpty()) {
						final ArrayList<MemberItem> loaded = members;
						// The adapter reads membersList on the UI thread, so the swap happens
						// there too.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								membersList = loaded;
							}
						});
					}
					// With nothing from the server or the cache, the dialogue's runnable finishes
					// the activity.
					if (members.size() == 0)
						SimpleDialogue.show(SelectMembersActivity.this,
								"Sorry",
								"Can not obtain members, probably network error.",
								true, new Runnable() {
									@Override
									public void run() {
										finish();
									}
								});
				}
			}
		};
		new JobManager().submit(run);
	}

	/**
	 * A fresh adapter makes every visible row redraw its checkbox from mentions, which the bulk
	 * buttons rely on.
	 */
	private void UpdateList() {
		ListView lv = (ListView) findViewById(R.id.lstPeople);
		lv.setAdapter(new SelectMembersListAdapter(this));
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zula_select_members);

		parseInputFromCreator();

		findViewById(R.id.btnApply).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// The loaded member list goes back with the mentions, so a caller that
						// passes it to launchMe next time skips the download.
						Intent intent = new Intent().putExtra(
								REPLY_MENTIONS_EXTRA, mentions).putExtra(
								REPLY_USERS_EXTRA, membersList);

						setResult(RESULT_OK, intent);
						finish();
					}
				});

		findViewById(R.id.btnClearAll).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						mentions.clear();
						UpdateList();
					}
				});

		findViewById(R.id.btnSelectAll).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						// Rebuilds the map from scratch; with three members, one already
						// mentioned, it ends with three entries, and a userId that appears twice
						// collapses to one.
						mentions.clear();
						for (MemberItem rec : membersList) {
							MentionRecord mentionRecord = new MentionRecord(
									rec.userId, rec.name);
							mentions.put(mentionRecord.userId, mentionRecord);
						}
						UpdateList();
					}
				});
		View.OnClickListener clShowPrev = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		// Back finishes without calling setResult, so the caller receives Android's default
		// RESULT_CANCELED and no extras.
		findViewById(R.id.btnBack).setOnClickListener(clShowPrev);

		InitList();
	}

	/**
	 * Missing extras become empty collections, so later code needs no null checks; an empty
	 * membersList is what makes InitList's job fetch members.
	 */
	private boolean parseInputFromCreator() {
		groupId = this.getIntent().getStringExtra(GROUP_ID_EXTRA);
		mentions = (HashMap<String, MentionRecord>) this.getIntent()
				.getSerializableExtra(MENTIONS_EXTRA);
		membersList = (ArrayList<MemberItem>) this.getIntent()
				.getSerializableExtra(MEMBERS_EXTRA);
		if (mentions == null)
			mentions = new HashMap<String, MentionRecord>();
		if (membersList == null)
			membersList = new ArrayList<MemberItem>();
		return StrUtils.allValid(groupId);
	}

	/**
	 * A null member list is allowed and leads to the list being downloaded.
	 */
	public static void launchMe(Activity activity, int requestCode,
			String groupId, HashMap<String, MentionRecord> mentions,
			ArrayList<MemberItem> groupMembers) {
		Intent intent = new Intent(activity, SelectMembersActivity.class);
		intent.putExtra(GROUP_ID_EXTRA, groupId);
		intent.putExtra(MENTIONS_EXTRA, mentions);
		intent.putExtra(MEMBERS_EXTRA, groupMembers);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Tolerates a null view, as findViewById on the touched row may return.
	 */
	private void updateCheckbox(ImageView imgCheckbox, boolean userChecked) {
		if (imgCheckbox != null)
			imgCheckbox
					.setBackgroundResource(userChecked ? R.drawable.icon_checkbox_on
							: R.drawable.icon_checkbox_off);
	}

	/**
	 * Stored in each row's tag so that recycled rows skip the findViewById lookups.
	 */
	static class PeopleViewHolder {
		ImageView checkBoxImage;
		TextView nameText;
		ImageView userAvatarImage;
	}

	// This is the Adapter being used to bind the Items to our list
	public class SelectMembersListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private SelectMembersActivity pMainClass;

		public SelectMembersListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			pMainClass = (SelectMembersActivity) context;
		}

		@Override
		public int getCount() {
			return membersList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a MemberItem; getView indexes membersList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			final PeopleViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.zula_item_select_members_list, null);

				// Creates a ViewHolder and store references to the children
				// views
				// We want to avoid calling findViewById() on each row
				holder = new PeopleViewHolder();
				holder.userAvatarImage = (ImageView) convertView
						.findViewById(R.id.imgImage);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.lblName);
				holder.checkBoxImage = (ImageView) convertView
						.findViewById(R.id.imgCheckbox);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageViews.
				holder = (PeopleViewHolder) convertView.getTag();
			}
			// Keeps the row from taking focus, so taps reach the item click listener set in
			// InitList.
			convertView.setFocusable(false);
			convertView.setFocusableInTouchMode(false);

			// Bind the data efficiently with the holder.
			MemberItem rec = membersList.get(position);
			holder.nameText.setText(rec.name);

			// The state comes from mentions every time, so a recycled row never keeps the previous
			// user's tick.
			final boolean isUserChecked = mentions.containsKey(rec.userId);
			updateCheckbox(holder.checkBoxImage, isUserChecked);

			// Put avatar image
			holder.userAvatarImage
					.setImageResource(R.drawable.no_image_contact);
			// The placeholder set above covers a recycled row until BitmapUtils supplies this
			// user's avatar at 150 by 150, with the same placeholder id passed as its last
			// argument.
			String sessionToken = Session.getInstance().getToken(pMainClass);
			BitmapUtils.getImageForUserId(pMainClass, sessionToken,
					rec.userId, rec.photoTimeStamp, holder.userAvatarImage, 150,
					150, R.drawable.no_image_contact);

			return convertView;
		}
	}
}
