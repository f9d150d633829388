/*
 * Shows the members of one group in a list. The list is seeded from a JSON array passed in the
 * launching intent and refreshed from the server each time the screen resumes. onCreate reads the
 * extras and fills membersList, and initList wires row taps and builds the adapter. onResume
 * fetches the member list on a background thread and hands the parsed result to updateList on the
 * UI thread. The adapter holds its own copy of the list, so updateList must copy membersList into
 * it before notifying. Tapping another member opens a one-on-one chat, or shows a dialog in a
 * support group.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.SizesUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersActivity extends Activity {

    /**
     * Intent extra keys that callers must use. ZULA_MEMBERS_EXTRA is required, because onCreate
     * finishes the activity when it is absent or not valid.
     */
    public static final String ZULA_MEMBERS_EXTRA = "zulaMembers";
    public static final String ZULA_NAME_EXTRA = "zulaName";
    public static final String ZULA_JSON_EXTRA = "zulaJson";
    public static final String IS_ADMIN_EXTRA = "isAdmin";
    public static final String ADMIN_USER_ID_EXTRA = "adminUserId";
    public static final String IS_CONFERENCE_ZULA_EXTRA = "isConferenceZula";
    public static final String GROUP_ID_EXTRA = "groupId";
    public static final String IS_SUPPORT_ZULA_EXTRA = "isSupportZula";

    /**
     * Request code for the chat screen; onActivityResult takes no action for it.
     */
    private static final int APP_REQUEST_CHAT = 2;
    /**
     * Group JSON from the intent. The invite button appears only when this is non-null, and the
     * same string is handed to InvitationActivity.
     */
    private String zulaJsonString = null;
    private String groupId = "";
    /**
     * Replaced wholesale by each successful refresh in onResume. Row clicks index into this list
     * rather than the adapter's copy.
     */
    private ArrayList<JSONObject> membersList;
    private boolean userIsAdmin = false;
    /**
     * Compared against each row's user_id to show the owner label.
     */
    private String ownerId = "";
    private boolean isSupportZula;


    @Override
    public void onResume() {
        super.onResume();
        // The token and group id are read into finals before the thread starts, so the request
        // uses the values current at resume time.
        final GroupTransport groupTransport = new GroupTransport();
        final String token_str = Session.getInstance().getToken(this);
        final String fetchGroupId = groupId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TransportResult result = groupTransport.groupMemberList(token_str, fetchGroupId);
                // On failure nothing happens, so the list keeps its previous contents.
                if (result.isSuccess()) {
                    // membersList and the adapter are only touched on the UI thread, which is why
                    // the parsed result is posted back here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject jsonObject = result.getJsonObject();
                            membersList = JsonParser.parseJsonArray(jsonObject, "members", JSONObject.class);
                            updateList();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onPause()
    {
        // Cancels image loads queued by getView, so rows that are no longer on screen stop being
        // filled.
        BitmapUtils.clearAllPendingTasks();
        super.onPause();
    }

    private void initList() {
        ListView lv = (ListView) findViewById(R.id.lstPeople);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap on a row index beyond the current member list.
                if (position < membersList.size()) {
                    MembersActivity self = MembersActivity.this;

                    // With no network a toast is shown and no chat is started.
                    if (!NetworkState.isConnected(MembersActivity.this)) {
                        Toasts.GlobShowToast(self, R.string.toast_no_internet);
                    } else {
                        JSONObject rec = membersList.get(position);
                        // User ids are compared case-insensitively, the same way getView decides
                        // which row is "me".
                        String userId = Preferences.getStringPref(self, "userId", "");
                        String thisMemberId = JsonParser.getString(rec, "user_id");

                        // Tapping on yourself does nothing
                        if (!userId.equalsIgnoreCase(thisMemberId)) {
                            if (isSupportZula) {
                                SimpleDialogue.show(MembersActivity.this, getString(R.string.support_space), getString(R.string.support_space_send_chat_dialogue_text));
                            } else {
                                Intent myIntent = new Intent(MembersActivity.this, ChatOneOnOneActivity.class);
                                // The whole member record is passed to the chat screen as a JSON
                                // string under "peopleRec".
                                myIntent.putExtra("peopleRec", membersList.get(position).toString());
                                startActivityForResult(myIntent, APP_REQUEST_CHAT);
                            }
                        }
                    }
                }
            }
        });

        // The ListView has no adapter yet at this point, so this call creates and attaches the
        // PeopleListAdapter.
        updateList();
    }

    private void updateList() {
        ListView lv = (ListView) findViewById(R.id.lstPeople);

        // The cast holds because updateList is the only place that sets this list's adapter.
        PeopleListAdapter appListAdapter = (PeopleListAdapter) lv.getAdapter();
        if (appListAdapter == null) {
            appListAdapter = new PeopleListAdapter(MembersActivity.this, membersList);
            lv.setAdapter(appListAdapter);
        } else {
            // The adapter keeps its own copy, so refresh it with the current members
            if (membersList != null) {
                appListAdapter.appStrings = new ArrayList<JSONObject>(membersList);
            }
            // Called in both cases where the adapter already exists. When membersList is null, the
            // old copy is redrawn unchanged.
            appListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.zula_members_list);

        // Starts empty, so the first adapter is built from an empty list if no member can be
        // parsed.
        membersList = new ArrayList<JSONObject>();

        String membersString = null;
        String zulaName = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            membersString = extras.getString(ZULA_MEMBERS_EXTRA);
            userIsAdmin = extras.getBoolean(IS_ADMIN_EXTRA, false);
            ownerId = extras.getString(ADMIN_USER_ID_EXTRA);
            zulaName = extras.getString(ZULA_NAME_EXTRA);
            zulaJsonString = extras.getString(ZULA_JSON_EXTRA);
            isSupportZula = extras.getBoolean(IS_SUPPORT_ZULA_EXTRA, false);
            groupId = extras.getString(GROUP_ID_EXTRA);
        }

        // Without a usable members string the screen closes and none of the views below are wired.
        if (!StrUtils.isValid(membersString)) {
            this.finish();
        } else {
            View invitedButton = findViewById(R.id.add_members);
            // The button is shown only to an admin whose group JSON was supplied, and it gets a
            // listener only then.
            invitedButton.setVisibility(zulaJsonString != null && userIsAdmin ? View.VISIBLE : View.GONE);
            if (invitedButton.getVisibility() == View.VISIBLE) {
                invitedButton.setOnClickListener(new OnInviteMemberListener());
            }

            JSONArray arrMembers;
            try {
                arrMembers = new JSONArray(membersString);
            } catch (JSONException e) {
                // Malformed JSON closes the screen. The return stops setup from continuing with an
                // unassigned array.
                this.finish();
                return;
            }
            Log.d(Definitions.LOG_TAG, "dbg: members: " + arrMembers);


            int tot = arrMembers.length();
            // Entries that are not JSON objects are skipped silently, so the list can be shorter
            // than the array.
            for (int index = 0; index < tot; ++index) {
                try {
                    JSONObject rec = arrMembers.getJSONObject(index);
                    membersList.add(rec);
                } catch (JSONException e) {
                }
            }

            // An empty name leaves the title with its layout default.
            if (zulaName.length() > 0) {
                TextView txt = (TextView) findViewById(R.id.lblTitle);
                txt.setText(zulaName);
            }

            View btnBack = findViewById(R.id.btnBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MembersActivity.this.finish();
                }
            });

            initList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch only breaks, so any result from the chat screen is ignored whatever its
        // code.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case APP_REQUEST_CHAT:
                        break;
                    default:
                        break;
                }
                break;

            default:
                switch (requestCode) {
                    case APP_REQUEST_CHAT:
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Caches the five child views of a row and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class PeopleViewHolder {
        ImageView imgImage;
        TextView lblName;
        TextView lblOwner;
        TextView company;
        TextView title;
    }

    public class PeopleListAdapter extends BaseAdapter {
        /**
         * Kept public so updateList can swap in a fresh copy before calling notifyDataSetChanged.
         */
        public ArrayList<JSONObject> appStrings;
        private LayoutInflater mInflater;
        private MembersActivity pMainClass;

        public PeopleListAdapter(Context c, ArrayList<JSONObject> theStrings) {
            mInflater = LayoutInflater.from(c);
            // Takes a copy, so reassigning membersList later does not change the rows until
            // updateList copies it again.
            appStrings = new ArrayList<JSONObject>(theStrings);
            // The context must be a MembersActivity or this cast throws.
            pMainClass = (MembersActivity) c;
        }

        public int getCount() {
            return appStrings.size();
        }

        public Object getItem(int i) {
            // Returns the position itself, not the record. The click handler reads membersList
            // directly instead.
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            PeopleViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.zula_item_people_list, null);

                // Creates a ViewHolder and stores references to the children views
                // we want to bind data to.
                holder = new PeopleViewHolder();
                holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
                holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
                holder.lblOwner = (TextView) convertView.findViewById(R.id.lblOwner);
                holder.company = (TextView) convertView.findViewById(R.id.personCompany);
                holder.title = (TextView) convertView.findViewById(R.id.personTitle);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (PeopleViewHolder) convertView.getTag();
            }

            // Keeping rows unfocusable leaves taps to the ListView, so the item click listener set
            // in initList fires.
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);

            // Bind the data efficiently with the holder.
            JSONObject rec = appStrings.get(position);
            setNameCompanyAndTitle(holder, rec);

            String userId = Preferences.getStringPref(pMainClass, "userId", "");
            String thisMemberId = JsonParser.getString(rec, "user_id");
            // The owner check comes first, so an owner viewing their own group sees the owner
            // label rather than "me".
            if (thisMemberId.equals(ownerId)) {
                holder.lblOwner.setVisibility(View.VISIBLE);
                holder.lblOwner.setText(getString(R.string.owner));
            } else if (userId.equalsIgnoreCase(thisMemberId)) {
                holder.lblOwner.setVisibility(View.VISIBLE);
                holder.lblOwner.setText(getString(R.string.me));
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so rows keep the same layout
                // whether or not a label shows.
                holder.lblOwner.setVisibility(View.INVISIBLE);
            }

            // The placeholder is set first because a recycled row would otherwise show the
            // previous member's photo until the new load finishes.
            holder.imgImage.setImageResource(R.drawable.no_image_dark);
            String photo_url = JsonParser.getString(rec, "photo_url");
            if (photo_url.length() > 0) {
                // With a photo_url, the cache is first cleared using the record's photo_timestamp.
                // The image is then read at 150 by 150, with the placeholder as fallback.
                BitmapUtils.clearItemOlderThan(photo_url, JsonParser.getInt(rec, "photo_timestamp"), 1000);
                BitmapUtils.offlineReadImageFromUrl(pMainClass, photo_url, holder.imgImage, 150, 150, R.drawable.no_image_dark);
            } else {
                // Without a URL, the photo is fetched by user id using the session token. A
                // missing user_id or photo_timestamp throws and leaves the placeholder in place.
                try {
                    String session_token = Session.getInstance().getToken(pMainClass);
                    String object_id = rec.getString("user_id");
                    BitmapUtils.getImageForUserId(pMainClass, session_token, object_id, rec.getLong("photo_timestamp"), holder.imgImage, 150, 150, R.drawable.no_image_dark);
                } catch (JSONException e) {
                }
            }

            return convertView;
        }
    }

    /**
     * Places the name to the right of the image with 1 mm side margins. The name is centered
     * vertically when both company and title are not valid, and top-aligned with the image
     * otherwise. New LayoutParams are built on every call because rows are recycled, and rules
     * added to reused params would keep the previous row's alignment.
     */
    private void setNameCompanyAndTitle(PeopleViewHolder holder, JSONObject jsonObject) {
        String name = JsonParser.getString(jsonObject, "name");
        holder.lblName.setText(name);

        String company = JsonParser.getString(jsonObject, "company");
        String title = JsonParser.getString(jsonObject, "title");
        holder.company.setText(company);
        holder.title.setText(title);

        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.relImage);
        relLayoutParams.setMargins((int) SizesUtils.toPixels(this, SizesUtils.Unit.MM, 1),0, (int) SizesUtils.toPixels(this, SizesUtils.Unit.MM, 1),0);

        if (!StrUtils.isValid(company) && !StrUtils.isValid(title)) {
            relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            relLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.relImage);
        }
        holder.lblName.setLayoutParams(relLayoutParams);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRes = true;
        // Back closes the screen, and the menu key is consumed with nothing done. Both return
        // true, and only other keys reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed without any action
        } else {
            bRes = super.onKeyDown(keyCode, event);
        }
        return bRes;
    }

    private class OnInviteMemberListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Passes the group JSON kept from the intent to the invitation screen.
            InvitationActivity.startInviteActivity(MembersActivity.this, zulaJsonString, 7);
        }
    }
}
