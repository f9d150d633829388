/*
 * Runs the main screen: a horizontal pager with three pages, a grid of groups, a list of people
 * and the user's own profile. Group records come from a local cache first. A background job then
 * waits for a session token, fetches the list through DataKeeper, sorts it, saves it and swaps it
 * into the shared static list on the UI thread. People and user details are fetched on each resume
 * and drawn by their listeners. Profile switches flip a preference and post a command to a looper
 * thread, which sends an HTTP POST and restores the preference if the server does not answer 200.
 * Broadcast receivers are registered in each resume and unregistered in the matching pause.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belrarex.zula.HorizontalPager;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.login.DataModel;
import com.belrarex.zula.activities.login.ForcedUpdateActivity;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.constants.Login;
import com.belrarex.zula.members.FriendsManager;
import com.belrarex.zula.model.caches.contacts_and_groups_cache.GroupRecordsCache;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupsMethod;
import com.belrarex.zula.model.fetcher_methods.FetchSessionToken;
import com.belrarex.zula.model.fetcher_methods.FetchUserDetailsMethod;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.UserTransport;
import com.belrarex.zula.model.server_interface.types.UserDetails;
import com.belrarex.zula.model.state_machines.MailVerificationState;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.ScreenUtils;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.dummies.DummyOnClickListener;
import com.belrarex.zula.utils.imaging.ImageFetcher;
import com.belrarex.zula.utils.json.JsonDiff;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.OptionsSelectionDialogue;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.utils.ui_utils.SizesUtils;
import com.belrarex.zula.voice.policies.CallPolicies;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLPeerUnverifiedException;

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

/**
 * Activity that owns the three hub pages and their adapters. Most work starts from onCreate
 * (building the pages) and doOnResume (refreshing data). Background jobs never touch views
 * directly; they post to the UI thread through runOnUiThread.
 */
public class HubActivity extends Activity {
    /**
     * Intent extra read in buildOnCreation and onNewIntent; when true, the next doOnResume snaps
     * the pager back to the groups page and forces a group refresh, then clears the flag.
     */
    static final private String FROM_NOTIFICATION_EXTRA = "fromNotificationExtra";
    /**
     * Public intent extra; when true, the next doOnResume forces a server query of the groups
     * list, and the flag is reset to false at the end of that resume.
     */
    static final public String SOMETHING_MIGHT_HAVE_CHANGED_EXTRA = "somethingMightHaveChangedExtra";

    /**
     * Request codes matched in onActivityResult. Stream, notifications and chat results have no
     * case there, so returning from them only re-enables the buttons; only a cancelled create
     * request has its own non-OK handling.
     */
    static final private int APP_REQUEST_CREATE_ZULA = 1;
    static final private int APP_REQUEST_TAKE_PHOTO = 20;
    static final private int APP_REQUEST_PICK_PHOTO = 21;
    static final private int APP_REQUEST_ZULA_STREAM = 2;
    static final private int APP_REQUEST_EDIT_PROFILE = 3;
    static final private int APP_REQUEST_NOTIFICATIONS = 4;
    static final private int APP_REQUEST_CHAT = 5;
    static final private int APP_VERIFY_EMAIL_REQUEST = 10;

    public static final String ZULA_LIST_FNAME = "zula_%s_list.dat";

    /**
     * Intent extra holding a group id; getGroupIdToJoinIfAny copies it into groupIdToOpen, and
     * parseGroupsList opens that group once it appears in the fetched list.
     */
    public static final String GROUP_TO_JOIN_EXTRA = "groupToJoinExtra";

    /**
     * Static lists shared with the static lookup methods below; they are replaced, not edited in
     * place (recentGroupList by the cache load and rebuildGroupList, peopleList by
     * handlePeopleListImport), and the adapters keep their own copies, so a replacement only shows
     * after the matching update method runs.
     */
    public static ArrayList<JSONObject> recentGroupList = new ArrayList<JSONObject>();
    public static ArrayList<JSONObject> peopleList = new ArrayList<JSONObject>();

    /**
     * A null adapter means the next update method builds a new adapter and sets it on the view;
     * parseGroupsList sets the grid adapter back to null whenever the group list changed.
     */
    private PeopleListAdapter mainListAdapter = null;
    private MyZulasGridAdapter mainGridAdapter = null;
    private HorizontalPager horizontalPager;
    /**
     * Guards against starting a child activity twice from quick taps: cleared when a chat, stream,
     * create or notifications screen is launched, set again in onActivityResult and in every
     * doOnResume.
     */
    private boolean enableButtons = true;

    /**
     * Group to open as soon as the group list is parsed; filled from the intent extra or from a
     * newly created group, and cleared on pause, on a cancelled create, and right before the group
     * is opened.
     */
    private String groupIdToOpen = null;

    // When true, the screen shall refresh in onResume()
    private boolean launchedFromNotification = false;
    // When true, onResume() shall force a query of the groups list
    private boolean somethingMightHaveChanged = false;

    /**
     * Worker thread for SendZulaCommand, created on demand and terminated and set to null in
     * killThreadsAndTasks during onPause, which drops commands not yet run.
     */
    private LooperThread looperThread = null;

    /**
     * Both receivers are made anew in each doOnResume and unregistered in onPause, so there is
     * always exactly one registration per resumed period.
     */
    RefreshCounterBroadcastReceiver mRefreshCounterBroadcastReceiver;
    RefreshZulasBroadcastReceiver mRefreshZulasBroadcastReceiver;

    /**
     * Kept in the saved state. While true, OnUserDetailsRefreshDoneListener ignores fresh user
     * details so a server reply does not overwrite fields being edited.
     */
    private boolean profileEditMode;
    /**
     * Previous value is compared in populateMailArea to detect a move from Pending to Verified; it
     * is also passed by name to the email verification screen.
     */
    private MailVerificationState mailState;

    /**
     * Path of the photo taken with the camera or picked from the album; kept in the saved state so
     * the camera result can still be found if the activity is recreated while the camera screen is
     * open, and uploaded by OnEditDoneListener when imageWasModified is set.
     */
    private String photoPath;

    private boolean imageWasModified = false; //Used to check if the avatar image was modified while editing the profile.

    /**
     * Null until the first user-details reply is handled on the UI thread; passed to
     * StreamActivity as an extra and used for the profile page and mail area.
     */
    private UserDetails userDetails;

    private boolean askedForUpdate = false; // the update prompt opens once, not for each group query

    // bundle key
    public static final String BUNDLE_PROFILE_EDIT_MODE = "BundleProfileEditMode";
    public static final String BUNDLE_EXPECTED_PHOTO_PATH = "BundleExpectedPhotoPath";
    public static final String BUNDLE_IMAGE_WAS_MODIFIED = "BundleImageWasModified";

    /**
     * Reads back the three values written by onSaveInstanceState; a null bundle (first creation)
     * leaves the field defaults: not editing, no photo path, image not modified.
     */
    private void restoreFromBundle(Bundle savedState) {
        if (savedState != null) {
            profileEditMode = savedState.getBoolean(BUNDLE_PROFILE_EDIT_MODE);
            photoPath = savedState.getString(BUNDLE_EXPECTED_PHOTO_PATH);
            imageWasModified = savedState.getBoolean(BUNDLE_IMAGE_WAS_MODIFIED);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(Definitions.LIFECYCLE_TAG, "Hub:Start");
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(Definitions.LIFECYCLE_TAG, "Hub:Stop");
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_PROFILE_EDIT_MODE, profileEditMode);
        outState.putString(BUNDLE_EXPECTED_PHOTO_PATH, photoPath);
        outState.putBoolean(BUNDLE_IMAGE_WAS_MODIFIED, imageWasModified);
    }

    public static final String HUB_BOOT = "HubBoot";

    /**
     * Starts the hub with the flags from intentForLaunchingHub, so a running hub receives
     * onNewIntent and forces a group refresh instead of a second hub being stacked.
     */
    public static void launchHub(Context context) {
        Intent intent = intentForLaunchingHub(context);
        context.startActivity(intent);
    }

    public static Intent intentForLaunchingHub(Context context) {
        Intent intent = new Intent(context, HubActivity.class);
        intent.addFlags(
                        // FLAG_ACTIVITY_SINGLE_TOP
                        // If set, and the activity being launched is already running in
                        // the current task, then instead of launching a new instance of
                        // that activity, the existing one will be brought to the
                        // front and given a new intent
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        // FLAG_ACTIVITY_CLEAR_TOP
                        // If set, and the activity being launched is already running in
                        // the current task, then all the other activities on top of
                        // it will be closed and this Intent will be delivered to the
                        // (now on top) old activity as a new Intent.
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return intent;
    }

    // ------------------------- Implementation of HubActivity functionalities -------------------------

    public static String GetContactRecordFromId(String id) {
        // Linear, case-insensitive search of peopleList by "user_id"; records with a missing or
        // empty id are skipped, and the JSON text of the first match is returned, or null. For
        // example, searching "AB12" matches a record whose user_id is "ab12".
        int tot = peopleList.size();
        for (int i=0; i<tot; ++i) {
            JSONObject rec = peopleList.get(i);
            String this_id = JsonParser.getString(rec, "user_id");
            if (this_id!=null && this_id.length() > 0 && this_id.equalsIgnoreCase(id))
                return rec.toString();
        }
        return null;
    }

    /**
     * Same search over recentGroupList keyed by "group_id"; returns the first matching record's
     * JSON text or null, and an empty list gives null.
     */
    public static String GetGroupRecordFromId(String id) {
        int tot = recentGroupList.size();
        for (int i=0; i<tot; ++i) {
            JSONObject rec = recentGroupList.get(i);
            String this_id = JsonParser.getString(rec, "group_id");
            if (this_id!=null && this_id.length() > 0 && this_id.equalsIgnoreCase(id))
                return rec.toString();
        }
        return null;
    }

    /**
     * Shows or hides the loading spinner with a caption and disables the three tab buttons while
     * it spins. It touches views, so background code reaches it only through runOnUiThread or
     * turnOffTheHourglass. The "no spaces" text is blanked while loading so it is not seen behind
     * the spinner.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn, String title) {
        ////////////////////////////////////////////////////////////////////////////////
        // Refresh action indicator
        ////////////////////////////////////////////////////////////////////////////////
        findViewById(R.id.btnMyZulasTab).setEnabled(!bOn);
        findViewById(R.id.btnPeopleTab).setEnabled(!bOn);
        findViewById(R.id.btnProfileTab).setEnabled(!bOn);

        TextView tv1 = (TextView)findViewById(R.id.textNoZulas);
        if (bOn) {
            tv1.setText("");
        } else {
            tv1.setText(getString(R.string.no_spaces));
        }

        ImageView imgActInd = (ImageView)findViewById(R.id.actInd);
        TextView tv = (TextView)findViewById(R.id.lblActInd);
        if (bOn) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);
            RelativeLayout rel = (RelativeLayout)findViewById(R.id.relActInd);
            rel.setBackgroundResource(R.drawable.rounded_rect_white);

            // The background is set first and then read back as an AnimationDrawable; the cast
            // relies on this drawable resource being an animation list.
            imgActInd.setBackgroundResource(R.drawable.loading_animation);
            AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
            gyroAnimation.start();
            imgActInd.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
            RelativeLayout rel = (RelativeLayout)findViewById(R.id.relActInd);
            // Resource id 0 removes the rounded white panel behind the spinner.
            rel.setBackgroundResource(0);
            imgActInd.setVisibility(View.INVISIBLE);
        }
    }

    private void initPeoplePage() {
        //
        // Init people list
        //
        ListView listView = (ListView)findViewById(R.id.lstPeople);
        // Tapping a person opens a one-on-one chat with that person's JSON text, but only when
        // online and when enableButtons is still true; the position indexes the static peopleList.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (!NetworkState.isConnected(HubActivity.this)) {
                    Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
                } else if (HubActivity.this.enableButtons) {
                    // Cleared before launching so a second tap cannot start another chat;
                    // onActivityResult sets it back when the chat returns.
                    HubActivity.this.enableButtons = false;

                    // Perform action on click
                    Intent myIntent = new Intent(HubActivity.this, ChatOneOnOneActivity.class);
                    myIntent.putExtra("peopleRec", peopleList.get(arg2).toString());
                    startActivityForResult(myIntent, APP_REQUEST_CHAT);
                }
            }
        });
    }

    private void initMyZulasPage() {

        GridView gv = (GridView)findViewById(R.id.myZulasGrid);

        // Two columns with a 12-pixel gap; a 1080-pixel-wide screen gives (1080 - 12) / 2 = 534
        // pixels per column. MyZulasGridAdapter sizes each cell with the same formula so cells
        // stay square.
        int nWidth = getResources().getDisplayMetrics().widthPixels;
        final int columnGap = 12;
        final int cw = (nWidth - columnGap) / 2;
        Log.i(Definitions.LOG_TAG, String.format("dbg: ### w=%d, four=%d, cw=%d", nWidth, columnGap, cw));
        gv.setColumnWidth(cw);
        gv.requestFocus();
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the current list because recentGroupList can be
                // replaced between the last grid refresh and the tap.
                if (position < recentGroupList.size()) {
                    JSONObject rec = recentGroupList.get(position);
                    openZulaStream(rec);
                }
            }
        });
        // Returning true consumes long presses so they do nothing and do not also fire the click
        // listener.
        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long in_id) {
                return true ;
            }
        });
        gv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The cached list is loaded first so later code has records before the server replies;
        // queryGroups(false) only forces a server fetch when that cache is empty.
        recentGroupList = GroupRecordsCache.load(this);
        queryGroups(false);
        // Dropping the adapter makes the next updateGroupsList build one from the latest list,
        // while initGroupListAtFirstStage hides the grid and shows the spinner until parsing
        // finishes.
        mainGridAdapter = null;
        initGroupListAtFirstStage();
    }

    /**
     * Shows the "no people" text for an empty list; otherwise creates the list adapter once and
     * afterwards hands it a fresh copy of peopleList and notifies it. Must run on the UI thread.
     */
    private void updatePeopleList() {
        //
        // Select PEOPLE
        //
        if (peopleList.size()==0) {
            findViewById(R.id.lstPeople).setVisibility(View.INVISIBLE);
            findViewById(R.id.textNoPeople).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.textNoPeople).setVisibility(View.INVISIBLE);
            findViewById(R.id.lstPeople).setVisibility(View.VISIBLE);

            if (mainListAdapter == null) {
                ListView lv = (ListView)findViewById(R.id.lstPeople);
                mainListAdapter = new PeopleListAdapter(this, peopleList);
                lv.setAdapter(mainListAdapter);
            } else {
                mainListAdapter.appStrings = new ArrayList<JSONObject>(peopleList);
                mainListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the groups page in its loading look: grid hidden, empty text removed from layout,
     * spinner on with the reading caption.
     */
    private void initGroupListAtFirstStage() {
        findViewById(R.id.myZulasGrid).setVisibility(View.INVISIBLE);
        findViewById(R.id.textNoZulas).setVisibility(View.GONE);
        TurnRotatingIndicatorOnOff(true, getString(R.string.reading_spaces));
    }

    /**
     * Redraws the groups page from recentGroupList on the UI thread and always stops the spinner.
     * An empty list shows the "no spaces" text; otherwise the adapter is created or given a new
     * copy, and the first visible position is restored so a refresh does not jump the scroll.
     */
    private void updateGroupsList() {
        //
        // Select MYZULAS
        //
        turnOffTheHourglass();

        if (recentGroupList.isEmpty()) {
            findViewById(R.id.myZulasGrid).setVisibility(View.INVISIBLE);
            findViewById(R.id.textNoZulas).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.textNoZulas).setVisibility(View.INVISIBLE);
            findViewById(R.id.myZulasGrid).setVisibility(View.VISIBLE);

            GridView gv = (GridView)findViewById(R.id.myZulasGrid);
            if (mainGridAdapter == null) {
                mainGridAdapter = new MyZulasGridAdapter(this, recentGroupList);
                gv.setAdapter(mainGridAdapter);
            } else {
                int firstVisiblePosition=gv.getFirstVisiblePosition();
                mainGridAdapter.appStrings = new ArrayList<JSONObject>(recentGroupList);
                mainGridAdapter.notifyDataSetChanged();
                gv.setSelection(firstVisiblePosition);
            }
        }
    }

    /**
     * Draws the avatar from the user details photo URL, or from the "userPic" preference when
     * there is no valid URL, and keeps the avatar disabled until edit mode. Registers a ready
     * listener so fields fill in when details arrive, then draws the mail area.
     */
    private void initProfileInfoDisplay() {
        ImageButton userAvatar = (ImageButton) findViewById(R.id.userAvatar);
        userAvatar.setEnabled(false);
        String photoUrl = (userDetails != null && userDetails.isValid()) ? userDetails.getPhotoUrl() : null;
        BitmapUtils.offlineReadImageFromUrl(this, !StrUtils.isValid(photoUrl) ? Preferences.getStringPref(this, "userPic", "") : photoUrl, userAvatar, 150, 150, R.drawable.no_image_dark);

        if (userDetails != null) {
            userDetails.setOnReadyListener(new Runnable() {
                @Override
                public void run() {
                    populateUserDetails();
                }
            });
        }
        populateMailArea();
    }

    /**
     * Fills name, company and title only for valid details, using nullSafe so missing values show
     * empty. The avatar is reloaded at least 150 by 150 pixels; before layout the view reports 0,
     * giving 150.
     */
    private void populateUserDetails() {
        Log.d(Definitions.LOG_TAG, "Hub: Populating user details");
        if (userDetails != null && userDetails.isValid()) {
            ((TextView) findViewById(R.id.userName)).setText(StrUtils.nullSafe(userDetails.getName()));
            ((TextView) findViewById(R.id.companyInfo)).setText(StrUtils.nullSafe(userDetails.getCompany()));
            ((TextView) findViewById(R.id.userTitleInfo)).setText(StrUtils.nullSafe(userDetails.getTitle()));

            String photoUrl = userDetails.getPhotoUrl();
            ImageView imageView = (ImageView) findViewById(R.id.userAvatar);
            if (StrUtils.isValid(photoUrl)) {
                Log.d(Definitions.LOG_TAG, "Hub: Populating user details: Photo URL = " + photoUrl);
                Point size = new Point(Math.max(150, imageView.getWidth()), Math.max(150, imageView.getHeight()));
                BitmapUtils.offlineReadImageFromUrl(this, photoUrl, imageView, size.x,
                        size.y, R.drawable.no_image_contact);
            }
        }
    }

    /**
     * The mail area is shown only when the "MailUIEnabled" preference is true.
     */
    private void populateMailArea() {
        TextView mailText = (TextView) findViewById(R.id.emailAddress);
        Button setupButton = (Button) findViewById(R.id.emailEditButton);
        boolean zulaMailEnabled = Preferences.getBooleanPref(this, "MailUIEnabled", false);
        findViewById(R.id.emailProfileContainer).setVisibility(zulaMailEnabled ? View.VISIBLE : View.GONE);
        MailVerificationState oldMailState = mailState;
        // State order: pending mail wins over verified mail, then no mail is TabulaRasa, and
        // missing or invalid details give Unknown. A user with one pending and one verified
        // address is Pending, so the button reads RESEND and the pending address is shown in light
        // grey.
        mailState = (userDetails != null && userDetails.isValid()) ? userDetails.getPendingMails().length > 0 ? MailVerificationState.Pending :
                userDetails.getVerifiedEmails().length > 0 ? MailVerificationState.Verified :
                        MailVerificationState.TabulaRasa : MailVerificationState.Unknown;
        // The success dialog appears only on a Pending to Verified change seen by this activity,
        // such as after returning from verification and refreshing details.
        if (oldMailState == MailVerificationState.Pending && mailState == MailVerificationState.Verified) {
            SimpleDialogue.show(this, "Email Verified", "Email verified successfully", true, null);
        }
        if (userDetails != null && userDetails.isValid()) {
            setupButton.setText(mailState == MailVerificationState.TabulaRasa ? "SETUP" : mailState == MailVerificationState.Pending ? "RESEND"
                    : mailState == MailVerificationState.Verified ? "CHANGE" : "Unknown");
            // All three known states open the same verification screen; the screen receives the
            // current state name and behaves accordingly. Unknown state, reached only in the else
            // branch below, sets no listener here.
            if (mailState == MailVerificationState.TabulaRasa) {
                setupButton.setOnClickListener(new LaunchMailVerifyDialogue());
            } else if (mailState == MailVerificationState.Pending) {
                setupButton.setOnClickListener(new LaunchMailVerifyDialogue());
            } else if (mailState == MailVerificationState.Verified) {
                setupButton.setOnClickListener(new LaunchMailVerifyDialogue());
            }

            TextView selectedMailTitle = (TextView) findViewById(R.id.emailLineTitle);
            if (mailState == MailVerificationState.Verified) {
                selectedMailTitle.setText("Selected Email (Verified)");
            } else if (mailState == MailVerificationState.Pending) {
                selectedMailTitle.setText("Selected Email (Pending verification)");
            } else {
                selectedMailTitle.setText("Selected Email");
            }

            if (userDetails.getPendingMails().length > 0) {
                mailText.setText(userDetails.getPendingMails()[0]);
                mailText.setTextColor(getResources().getColor(R.color.solid_lt_grey));
            } else if (userDetails.getVerifiedEmails().length > 0) {
                mailText.setText(userDetails.getVerifiedEmails()[0]);
                mailText.setTextColor(getResources().getColor(R.color.solid_dk_grey));
            } else {
                mailText.setText(R.string.email_for_posting_spaces);
                mailText.setTextColor(getResources().getColor(R.color.solid_lt_grey));
            }
        } else {
            setupButton.setText(R.string.email_unknown);
            mailText.setText(R.string.email_for_posting_spaces);
            mailText.setTextColor(getResources().getColor(R.color.solid_lt_grey));
        }
    }

    private void initProfilePage() {
        // Shows the package version name; if the package lookup fails the version line stays
        // empty.
        String versionNo = "";
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(
                    "com.belrarex.zula",
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {}
        if (pInfo != null)
            versionNo = ""+pInfo.versionName;
        ((TextView) findViewById(R.id.versionInfo)).setText(versionNo);

        // The profile page is filled before its buttons are wired, so the avatar and mail area
        // show cached values at once.
        initProfileInfoDisplay();

        findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AskAboutLogout();
            }
        });
        findViewById(R.id.tellAFriend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TellAFriend();
            }
        });
        findViewById(R.id.sendFeedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendFeedback();
            }
        });

        // Push switch: requires a connection, flips the preference, redraws the switches, then
        // tells the server. If the server answers with anything but 200, SendMessageRunnable flips
        // the preference back and redraws.
        findViewById(R.id.pnSwitch).findViewById(R.id.switchButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!NetworkState.isConnected(HubActivity.this)) {
                    Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
                    return;
                }
                boolean val = Preferences.getBooleanPref(HubActivity.this, "prefsPushNotifications", true);
                Preferences.setBooleanPref(HubActivity.this, "prefsPushNotifications", !val);
                UpdatePrefButtons();
                UpdateServerWithPushNotifications(!val);
            }
        });
        ((TextView)findViewById(R.id.pnSwitch).findViewById(R.id.switchCaption)).setText(R.string.push_notifications);

        // Sound switch changes only the local preference; nothing is sent to the server. Its row
        // is hidden while push notifications are off.
        findViewById(R.id.soundSwitch).findViewById(R.id.switchButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!NetworkState.isConnected(HubActivity.this)) {
                    Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
                    return;
                }
                boolean val = Preferences.getBooleanPref(HubActivity.this, "prefsNotificationsSound", true);
                Preferences.setBooleanPref(HubActivity.this, "prefsNotificationsSound", !val);
                UpdatePrefButtons();
            }
        });
        ((TextView)findViewById(R.id.soundSwitch).findViewById(R.id.switchCaption)).setText(R.string.title_sound_on);

        // The calls switch is hidden but still wired, sending the new value to the server like the
        // push switch.
        View callableSwitch = findViewById(R.id.callableSwitch);
        callableSwitch.setVisibility(View.GONE);
        callableSwitch.findViewById(R.id.switchButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!NetworkState.isConnected(HubActivity.this)) {
                    Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
                    Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
                    return;
                }
                boolean val = Preferences.getBooleanPref(HubActivity.this, "prefsOneOnOneCalls", true);
                Preferences.setBooleanPref(HubActivity.this, "prefsOneOnOneCalls", !val);
                UpdatePrefButtons();
                UpdateServerWithOneOnOneCalls();
            }
        });
        ((TextView)callableSwitch.findViewById(R.id.switchCaption)).setText(R.string.one_on_one_calls);

        (findViewById(R.id.privilegedZone)).setVisibility(
                        Definitions.DebugFeatures.labEnabled ? View.VISIBLE : View.GONE);
        // The lab button is wired even when its zone is hidden; it can only be tapped in builds
        // where the lab flag shows that zone.
        findViewById(R.id.labButton).setOnClickListener(new OnLabClickListener());

        // Draws the switches once from stored preferences, all defaulting to on when never set.
        UpdatePrefButtons();
    }

    /**
     * Redraws the three switch images from preferences. The sound row's visibility follows the
     * push preference, so turning push off hides the sound switch.
     */
    private void UpdatePrefButtons() {
        boolean val;
        ImageButton imageButton;
        val = Preferences.getBooleanPref(this, "prefsPushNotifications", true);
        imageButton = (ImageButton)findViewById(R.id.pnSwitch).findViewById(R.id.switchButton);
        imageButton.setImageResource(val ? R.drawable.xml_switch_on : R.drawable.xml_switch_off);
        findViewById(R.id.soundSwitch).setVisibility(val ? View.VISIBLE : View.GONE);
        val = Preferences.getBooleanPref(this, "prefsNotificationsSound", true);
        imageButton = (ImageButton)findViewById(R.id.soundSwitch).findViewById(R.id.switchButton);
        imageButton.setImageResource(val ? R.drawable.xml_switch_on : R.drawable.xml_switch_off);
        val = Preferences.getBooleanPref(this, "prefsOneOnOneCalls", true);
        imageButton = (ImageButton)findViewById(R.id.callableSwitch).findViewById(R.id.switchButton);
        imageButton.setImageResource(!val ? R.drawable.xml_switch_off : R.drawable.xml_switch_on);
    }

    /**
     * Asks for confirmation before logout; only Yes calls logoutAndReset, and the dialog is
     * skipped if the activity is already finishing.
     */
    private void AskAboutLogout() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(HubActivity.this);
        dlg.setTitle(getString(R.string.app_name));
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.setMessage(getResources().getString(R.string.want_to_logout));
        dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logoutAndReset();
            }
        });
        dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.create();
        if (!isFinishing())
            dlg.show();
    }

    /**
     * A negative argument uses the pager's current page. Tab buttons pass 999, which matches no
     * page, so all three labels hide, no analytics screen is sent and the title button is set up
     * for notifications; the scroll-finished listener from InitNormalTabs then calls this again
     * with the real page.
     */
    private void updateTabsDisplay(int in_curr) {

        horizontalPager = (HorizontalPager) findViewById(R.id.spacesPageContainer);
        int curr = horizontalPager.getCurrentPage();
        if (in_curr >= 0) {
            curr = in_curr;
        }

        findViewById(R.id.txtMyZulasTab).setVisibility((curr == 0) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.txtPeopleTab).setVisibility((curr == 1) ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.txtProfileTab).setVisibility((curr == 2) ? View.VISIBLE : View.INVISIBLE);

        // On the profile page the title button becomes the edit or done button; on the other pages
        // it opens the notifications screen with a blank label.
        final boolean isProfile = curr == 2;
        switch (curr) {
            case 0 :
                GoogleAnalytics.GA_SCREEN(this, getString(R.string.my_spaces_ga));
                break;
            case 1 :
                GoogleAnalytics.GA_SCREEN(this, "Person");
                break;
            case 2 :
                GoogleAnalytics.GA_SCREEN(this, "Profile");
                break;
        }

        findViewById(R.id.lblNotifications).setVisibility(isProfile ? View.INVISIBLE : View.VISIBLE);

        findViewById(R.id.hubTitleBarLightening).setVisibility(isProfile ? View.VISIBLE : View.INVISIBLE);
        final Button lightningButton = ((Button)findViewById(R.id.btnNotifications));
        if (!isProfile)
            (findViewById(R.id.hubTitleBarLightening)).setBackgroundResource(R.drawable.icon_notifications);
        if (isProfile) {
            setProfileEditModeControls();
        } else {
            lightningButton.setOnClickListener(new OnLighteningClickListener());
            lightningButton.setText("");
            findViewById(R.id.hubTitleBarLightening).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Name and avatar are editable only when the stored login method is the app's own login, or
     * when a debug flag allows it; company and title follow edit mode alone. For a user logged in
     * another way, edit mode enables only company and title.
     */
    private void setProfileEditModeControls() {
        boolean allowEditingNameAndAvatar = Preferences.getIntPref(this, "lastLoggedAs", Login.N_A) == Login.LOGGED_IN_USING_ZULA;
        allowEditingNameAndAvatar |= Definitions.DebugFeatures.allowEditAnyUserDetails;
        findViewById(R.id.userName).setEnabled(profileEditMode && allowEditingNameAndAvatar);
        findViewById(R.id.userAvatar).setEnabled(profileEditMode && allowEditingNameAndAvatar);
        findViewById(R.id.companyInfo).setEnabled(profileEditMode);
        findViewById(R.id.userTitleInfo).setEnabled(profileEditMode);
        findViewById(R.id.hubTitleBarLightening).setVisibility(profileEditMode ? View.VISIBLE : View.INVISIBLE);
        final ImageButton avatar = (ImageButton) findViewById(R.id.userAvatar);
        final Button pencilButton = (Button) findViewById(R.id.btnNotifications);
        if (profileEditMode) {
            avatar.setOnClickListener(new OnAvatarClickListener());
            pencilButton.setOnClickListener(new OnEditDoneListener());
            pencilButton.setText("");
            findViewById(R.id.hubTitleBarLightening).setBackgroundResource(R.drawable.icon_edit_done);
        } else {
            // Outside edit mode the avatar gets a listener that does nothing, replacing the photo
            // picker listener set while editing.
            avatar.setOnClickListener(new DummyOnClickListener());
            pencilButton.setOnClickListener(new OnEditProfileListener());
            pencilButton.setText(R.string.edit);
        }
    }

    /**
     * Wires the pager and the three tab buttons; each button updates the tab look and snaps the
     * pager to page 0, 1 or 2. The final call draws the tabs for the page shown now.
     */
    private void InitNormalTabs() {
        horizontalPager = (HorizontalPager) findViewById(R.id.spacesPageContainer);
        horizontalPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        horizontalPager.addOnScrollListener(new HorizontalPager.OnScrollListener() {
            @Override
            public void onScroll(int scrollX) {

            }

            @Override
            public void onViewScrollFinished(int currentPage) {
                updateTabsDisplay(currentPage);
            }
        });

        Button b = (Button)findViewById(R.id.btnMyZulasTab);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            updateTabsDisplay(999);
            horizontalPager.snapToPage(0);
        }});
        b = (Button)findViewById(R.id.btnPeopleTab);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            updateTabsDisplay(999);
            horizontalPager.snapToPage(1);
        }});
        b = (Button)findViewById(R.id.btnProfileTab);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            updateTabsDisplay(999);
            horizontalPager.snapToPage(2);
        }});
        updateTabsDisplay(-1);
    }

    /**
     * Shows the unread notifications count stored by parseGroupsList; a count of 0 shows an empty
     * label rather than "0".
     */
    private void updateNotificationsCounter(Context context) {
        int cnt = Preferences.getIntPref(context, "unreadNotificationsCount", 0);
        if (cnt==0)
            ((TextView)findViewById(R.id.lblNotifications)).setText("");
        else
            ((TextView)findViewById(R.id.lblNotifications)).setText(String.valueOf(cnt));
    }

    /**
     * setIntent is needed so getGroupIdToJoinIfAny reads the new intent's group id and not the one
     * that first created the hub. The flags set here are consumed by the doOnResume that follows.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        launchedFromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        somethingMightHaveChanged = intent.getBooleanExtra(SOMETHING_MIGHT_HAVE_CHANGED_EXTRA, false);
        getGroupIdToJoinIfAny();
        queryGroups(true);
    }

    /**
     * Log lines bracket the work so startup timing of the resume can be read from the log.
     */
    public void onResume() {
        Log.d(HUB_BOOT, "OnResume Started");
        super.onResume();
        Log.d(HUB_BOOT, "OnResume super returned");
        doOnResume();
        Log.d(HUB_BOOT, "OnResume Ended");
    }


    /**
     * Runs each time the hub comes to the front. It registers both receivers, undone in onPause.
     * It decides whether the group list must be fetched again: for example, returning from a
     * stream sets "needRefreshMySpaces", which is read once, cleared and causes a forced query. It
     * then always refreshes people and user details.
     */
    public void doOnResume() {
        boolean refreshGroups = false;
        Log.d(Definitions.BOOT_TAG, "Hub resume");
        Log.d(Definitions.LIFECYCLE_TAG, "Hub:Resume");
        new KeyboardUtils(this).hideKeyboard(findViewById(R.id.hub_root_view));
        enableButtons = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belrarex.zula.refreshMyZulasCounter");
        mRefreshCounterBroadcastReceiver = new RefreshCounterBroadcastReceiver();
        registerReceiver(mRefreshCounterBroadcastReceiver, intentFilter);
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction("com.belrarex.zula.refreshZulas");
        mRefreshZulasBroadcastReceiver = new RefreshZulasBroadcastReceiver();
        registerReceiver(mRefreshZulasBroadcastReceiver, intentFilter1);

        if (Preferences.getBooleanPref(this, "needRefreshMySpaces", false)) {
            Preferences.setBooleanPref(this, "needRefreshMySpaces", false);
            Log.d(Definitions.NOTIF_TAG, "dbg: ### Refresh MyZulas... ###");
            refreshGroups = true;
        }

        // Re-displays the MySpaces screen if opening it from notification
        if (launchedFromNotification) {
            // Posted to the UI thread so the pager switch runs after the current resume work; the
            // groups page is only snapped to when another page is showing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    horizontalPager = (HorizontalPager) findViewById(R.id.spacesPageContainer);
                    if (horizontalPager.getCurrentPage() != 0) {
                        updateTabsDisplay(999);
                        horizontalPager.snapToPage(0);
                    }
                }
            });
            refreshGroups = true;
            launchedFromNotification = false;
        }
        // Any of these reasons forces a server query: the stored flag, a notification launch, the
        // intent flag, or no groups yet.
        if (refreshGroups || somethingMightHaveChanged || recentGroupList == null || recentGroupList.isEmpty()) {
            refreshGroups = true;
        }

        updateNotificationsCounter(this);
        // These preferences record that the hub is in front; onPause clears "nowInScreen" again.
        Preferences.setStringPref(this, "nowInActivity", "MyZulas");
        Preferences.setStringPref(this, "nowInScreen", "MyZulas");
        Log.d(Definitions.NOTIF_TAG, "dbg: ### IN SPACES ###");
        // Update Zula groups
        if (refreshGroups) {
            queryGroups(true);
        }
        handlePeopleListImport();
        queryAllNeededRequests();
        // Cleared after use so a later resume without the extra does not force another query.
        somethingMightHaveChanged = false;
        takeKeyboardDown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The keyboard is hidden after a 50 ms delay because focus changes can bring it back
            // right after the window gains focus.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    takeKeyboardDown();
                }
            }, 50);
        }
    }

    /**
     * Runs the group fetch on a background job because queryGroupsSync waits for the session token
     * and the server; the fetch is forced when asked or when there are no groups yet.
     */
    private void queryGroups(final boolean forceRefreshFromServer) {
        new JobManager().submit(new Runnable() {

            @Override
            public void run() {
                queryGroupsSync("", forceRefreshFromServer || recentGroupList == null || recentGroupList.isEmpty());
            }
        });
    }

    /**
     * Clears the group to open so a stale join does not fire on a later resume, stops the looper
     * thread and image tasks, and unregisters the receivers registered in doOnResume before the
     * superclass pause.
     */
    public void onPause(){
        groupIdToOpen = null;
        Preferences.setStringPref(this, "nowInScreen", "");
        Log.d(Definitions.NOTIF_TAG, "dbg: ### HubActivity.onPause ###");
        killThreadsAndTasks();
        unregisterReceiver(mRefreshCounterBroadcastReceiver);
        unregisterReceiver(mRefreshZulasBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The saved state is restored before buildOnCreation so profile edit mode is already known
     * when the profile controls are set up.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(HUB_BOOT, "OnCreate Started");
        super.onCreate(savedInstanceState);
        Log.d(Definitions.BOOT_TAG, "Hub create");
        Log.d(Definitions.LIFECYCLE_TAG, "Hub:Create " + savedInstanceState);

        setContentView(R.layout.hub_screen);
        restoreFromBundle(savedInstanceState);

        buildOnCreation();
        Log.d(HUB_BOOT, "OnCreate Done");
    }

    /**
     * Builds the screen in order: group id to open, user-details fetch, tabs, intent flags,
     * buttons, then the three pages, then the tab look and spinner state.
     */
    public void buildOnCreation() {
        // Privileged builds get a gradient top bar so they are easy to tell apart.
        if (Definitions.DebugFeatures.isPrivilegedVersion()) {
            (findViewById(R.id.relTopBar)).setBackgroundDrawable(new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { 0x00000000, 0x1EFF0000, 0x00000000}));
        }

        getGroupIdToJoinIfAny();
        queryAllNeededRequests();
        InitNormalTabs();

        Intent i = getIntent();
        launchedFromNotification = i.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        somethingMightHaveChanged = i.getBooleanExtra(SOMETHING_MIGHT_HAVE_CHANGED_EXTRA, false);
        ((Button)findViewById(R.id.btnCreateZula)).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The create button needs a connection and enableButtons; it first brings the groups
            // page to the front and then starts the create screen for a result.
            if (!NetworkState.isConnected(HubActivity.this)) {
                Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
            } else if (HubActivity.this.enableButtons) {
                HubActivity.this.enableButtons = false;
                // Re-displays the MySpaces screen if necessary
                horizontalPager = (HorizontalPager) findViewById(R.id.spacesPageContainer);
                if (horizontalPager.getCurrentPage() != 0) {
                    updateTabsDisplay(999);
                    horizontalPager.snapToPage(0);
                }
                Intent intent = new Intent(HubActivity.this, CreateZulaActivity.class);
                startActivityForResult(intent, APP_REQUEST_CREATE_ZULA);
            }
        }});
        ((Button)findViewById(R.id.btnNotifications)).setOnClickListener(new OnLighteningClickListener());

        //
        // Init My Zulas screen
        //
        initMyZulasPage();

        //
        // Init People screen
        //
        initPeoplePage();

        //
        // Init Profile screen
        //
        initProfilePage();

        updateTabsDisplay(-1);

        // With no cached groups the spinner shows right away; otherwise the cached grid stays
        // visible while the server fetch runs.
        if (recentGroupList.size() == 0)
            TurnRotatingIndicatorOnOff(true, getString(R.string.reading_spaces));
        else
            TurnRotatingIndicatorOnOff(false, "");

        CallPolicies.canMakeCalls(this, true);
    }

    /**
     * Overwrites groupIdToOpen with the current intent's extra, which is null when the extra is
     * absent; any exception leaves the old value.
     */
    private void getGroupIdToJoinIfAny(){
        try {
            groupIdToOpen = getIntent().getStringExtra(GROUP_TO_JOIN_EXTRA);
        } catch(Exception e) {
            // Not a big problem
        }
    }

    /**
     * Handles one pending action left in preferences. A stored notification type and data win and
     * are cleared before handling, so each runs only once; otherwise stored Facebook request ids
     * are cleared and passed to their own screen.
     */
    private void CheckForNotificationsOrFacebookRequests() {
        String notifType = Preferences.getStringPref(this, "notificationType", "");
        String notifData = Preferences.getStringPref(this, "notificationData", "");
        if (notifType != null && notifType.length() > 0 && notifData != null && notifData.length() > 0) {
            Preferences.setStringPref(this, "notificationType", "");
            Preferences.setStringPref(this, "notificationData", "");
            LaunchFromNotifications.HandleNotificationFromCommandCenter(this, notifType, notifData);
        } else {
            String requestIdParam = Preferences.getStringPref(this, "facebookRequestIds", "");
            if (requestIdParam != null && requestIdParam.length() > 0) {
                Preferences.setStringPref(this, "facebookRequestIds", "");
                Intent myIntent = new Intent(this, LaunchFromFacebook.class);
                myIntent.putExtra("FBRequestIDs", requestIdParam);
                startActivity(myIntent);
            }
        }
    }

    /**
     * Shares an HTML invitation through any app that accepts text/html. If no app can handle it,
     * the exception is swallowed and no analytics event is sent.
     */
    private void TellAFriend() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra("exit_on_sent", true);
            shareIntent.setType("text/html");
            String body = String.format("<p>Check out Zula on your iOS or Android device. <a href='%s/store'>Download Zula.</a></p>", Definitions.SERVER_URL);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.see_you_on_zula));
            shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
            startActivity(shareIntent);
            GoogleAnalytics.GA_TRACK(this, "user_action", "email", "Tell A Friend", 0L);
        }
        catch(ActivityNotFoundException activityException) {
        }
    }

    /**
     * Opens a mail composer with a feedback subject; with no mail app the exception is swallowed
     * and nothing is tracked.
     */
    private void SendFeedback() {
        try {
            Uri mailtoUri = Uri.parse("mailto:support@app.example?subject=Feedback");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailtoUri);
            emailIntent.putExtra("exit_on_sent", true);
            startActivity(emailIntent);
            GoogleAnalytics.GA_TRACK(this,"user_action","email","Feedback", 0L);
        }
        catch(ActivityNotFoundException activityException) {
        }
    }

    /**
     * Shows a dialog and blocks the calling thread until Yes is pressed. It throws on the main
     * thread, because waiting there would freeze the dialog it is waiting for. The semaphore
     * starts with no permits, so acquire waits for the button's release; an interrupt ends the
     * wait early.
     */
    private void ShowAlertBlocky(final String txt) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Thou shalt not block the main thread!");
        }
        final Semaphore semaphore = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlg = new AlertDialog.Builder(HubActivity.this);
                dlg.setTitle(getString(R.string.app_name));
                dlg.setIcon(R.drawable.ic_launcher);
                dlg.setMessage(txt);
                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        semaphore.release();
                    }
                });
                dlg.create();
                if (!isFinishing())
                    dlg.show();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set for every result, whatever the request, because each child activity was started
        // after clearing this flag.
        enableButtons = true;
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // A created group's id is kept so parseGroupsList can open it once it appears in the
            // list, and the stored refresh flag makes the next doOnResume fetch groups from the
            // server.
            case APP_REQUEST_CREATE_ZULA :
                // In case we were behind on sign in, which may trigger
                // opening the new zula...
                groupIdToOpen = data!=null ? data.getStringExtra("CreatedGroupIdExtra") : null;
                // When we will return to the HUB, refresh the list...
                Preferences.setBooleanPref(this, "needRefreshMySpaces", true);
                break;
            // Profile data changed elsewhere, so the avatar, fields and mail area are redrawn from
            // the current details.
            case APP_REQUEST_EDIT_PROFILE :
                //Profile content was changed duo to modifying it, so we need to reinitiate it.
                initProfileInfoDisplay();
                break;
            // After email verification the user details are fetched again, which redraws the mail
            // area and can show the verified dialog.
            case APP_VERIFY_EMAIL_REQUEST:
                queryAllNeededRequests();
                break;
            // The taken photo's path came from ImageFetcher.takePicture; it is shown in the
            // avatar, added to the gallery and marked for upload when editing is finished.
            case APP_REQUEST_TAKE_PHOTO:
                updateAvatarFromCurrentPhotoPath();
                ImageFetcher.galleryAddPic(this, photoPath);
                imageWasModified = true;
                break;
            case APP_REQUEST_PICK_PHOTO:
                if (data != null) {
                    String type = data.getType();
                    // A missing type or one containing "image" is accepted; other types are
                    // ignored and the avatar stays as it was.
                    if (!StrUtils.isValid(type) || type.contains("image")) { // If type is not an image, this should be a mistake (KitKat)
                        photoPath = FileUtils.getPhotoPathConsideringKitkat(this, data.getData());
                        updateAvatarFromCurrentPhotoPath();
                        imageWasModified = true;
                    }
                }
                break;
            }
        } else {
            switch (requestCode) {
            case APP_REQUEST_CREATE_ZULA :
                // Make sure no group will open as a result
                // of me signing up behind
                groupIdToOpen = null;
                break;
            }
        }
    }

    /**
     * Opens the stream for a group with the record's JSON text and the current user details,
     * guarded by enableButtons. It also sets "needRefreshMySpaces" so the next resume fetches
     * groups again and unread counts are current.
     */
    private void openZulaStream(final JSONObject rec) {
        if (enableButtons) {
            enableButtons = false;
            // Perform action on clicks
            Intent myIntent = new Intent(HubActivity.this, StreamActivity.class);
            myIntent.putExtra("zulaRec", rec.toString());
            myIntent.putExtra("userDetails", userDetails);
            startActivityForResult(myIntent, APP_REQUEST_ZULA_STREAM);
            //Asking to refresh counter after returning from group's stream.
            Preferences.setBooleanPref(this, "needRefreshMySpaces", true);
        }
    }

    /**
     * Orders group records by "name" ignoring case, so "beta" sorts before "Gamma". When either
     * record has no name the JSONException is caught and the pair compares as equal, keeping the
     * sort going.
     */
    class GroupsJsonComparator implements Comparator<JSONObject>{

        public int compare(JSONObject a, JSONObject b){
            int i=0;
            try { 
                String valA = (String)a.get("name"); 
                String valB = (String)b.get("name");
                i = valA.compareToIgnoreCase(valB);
            }
            catch(JSONException e){
                //In one of the fields.
                //return 0(since a JSONException will always be a parsing error).
            }
            return i;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the hub directly; Menu is swallowed so no options menu opens; other keys
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu key is consumed
        } else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    // ----------------------------------------------------------
    // People list Adapter
    // ----------------------------------------------------------

    public class PeopleListAdapter extends BaseAdapter {

        private HubActivity pMainClass;
        public ArrayList<JSONObject> appStrings;

        private LayoutInflater mInflater;

        /**
         * Adapter for the people list over its own copy of the given records; updatePeopleList
         * replaces appStrings and notifies. getItem returns the position, not the record, so
         * callers read records from the list itself.
         */
        public PeopleListAdapter(Context c, ArrayList<JSONObject> theStrings) {
            mInflater = LayoutInflater.from(c);
            appStrings = new ArrayList<JSONObject>(theStrings);
            pMainClass = (HubActivity) c;
        }

        public int getCount() {
            return appStrings.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a tag holder. Each row shows name, company and title and hides
         * the owner label. A record with a photo URL loads that image; otherwise a placeholder is
         * set and the image is fetched by user id with the session token and photo timestamp. A
         * missing user_id or photo_timestamp skips that fetch and keeps the placeholder.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PeopleViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.zula_item_people_list, null);
                holder = new PeopleViewHolder();
                holder.imgImage = (ImageView) convertView.findViewById(R.id.imgImage);
                holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
                holder.lblOwner = (TextView) convertView.findViewById(R.id.lblOwner);
                holder.company = (TextView)convertView.findViewById(R.id.personCompany);
                holder.title =(TextView)convertView.findViewById(R.id.personTitle);
                convertView.setTag(holder);
            } else {
                holder = (PeopleViewHolder) convertView.getTag();
            }
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);

            JSONObject rec = appStrings.get(position);

            final String name = setNameCompanyAndTitle(holder, rec);
            // Names containing "dbguser" turn on extra error-level logging for that row's image
            // lookup.
            final boolean bDbg = name.contains("dbguser");

            holder.lblOwner.setVisibility(View.INVISIBLE);

            final String photo_url = JsonParser.getString(rec,"photo_url");
            if (StrUtils.isValid(photo_url)) {
                if (bDbg) Log.e(Definitions.LOG_TAG, "dbg: ### photo_url="+photo_url);
                BitmapUtils.offlineReadImageFromUrl(pMainClass, photo_url, holder.imgImage, 150, 150, R.drawable.no_image_contact, R.drawable.no_image_contact);
            } else {
                holder.imgImage.setImageResource(R.drawable.no_image_contact);

                try {
                    //
                    // Obtain actual data for the user icon
                    //
                    final String session_token = Session.getInstance().getToken(pMainClass);
                    final String object_id = rec.getString("user_id");
                    if (bDbg) Log.e(Definitions.LOG_TAG, "dbg: ### object_id="+object_id);
                    BitmapUtils.getImageForUserId(pMainClass, session_token, object_id, rec.getLong("photo_timestamp"), holder.imgImage, 150, 150, R.drawable.no_image_contact);
                } catch(JSONException e) {
                    //It should never get here for it can be avoided by reformatting the
                    //friends page string.
                }
            }

            return convertView;
        }
    }

    /**
     * Writes name, company and title into a row and lays out the name to the right of the image
     * with 1 mm side margins. When both company and title are empty the name is centred
     * vertically; otherwise it aligns with the image's top. Returns the name for the caller's
     * debug check.
     */
    private String setNameCompanyAndTitle(PeopleViewHolder holder, JSONObject rec) {
        final String name = JsonParser.getString(rec, "name");
        holder.lblName.setText(name);

        final String company = JsonParser.getString(rec, "company");
        final String title = JsonParser.getString(rec, "title");
        holder.company.setText(company);
        holder.title.setText(title);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.relImage);
        layoutParams.setMargins((int) SizesUtils.toPixels(this, SizesUtils.Unit.MM, 1), 0,
                                (int) SizesUtils.toPixels(this, SizesUtils.Unit.MM, 1), 0);
        if (!StrUtils.isValid(company) && !StrUtils.isValid(title)) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.relImage);
        }
        holder.lblName.setLayoutParams(layoutParams);
        return name;
    }

    static class PeopleViewHolder {
        ImageView imgImage;
        TextView lblName;
        TextView lblOwner;
        TextView company;
        TextView title;
    }

    // ----------------------------------------------------------
    // Zulas grid list Adapter
    // ----------------------------------------------------------

    static class ZulaViewHolder {
        /**
         * Row views of one grid cell, stored as the cell's tag so recycled cells skip
         * findViewById.
         */
        ImageView image;
        TextView name;
        TextView members;
        View infoLayout;
        ImageView iconNotification;
    }

    public class MyZulasGridAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private HubActivity pMainClass;
        public ArrayList<JSONObject> appStrings;

        /**
         * Adapter for the groups grid over its own copy of the records; updateGroupsList replaces
         * the copy or the whole adapter.
         */
        public MyZulasGridAdapter(Context c, ArrayList<JSONObject> theStrings) {
            mInflater = LayoutInflater.from(c);
            appStrings = new ArrayList<JSONObject>(theStrings);
            pMainClass = (HubActivity) c;
        }

        public int getCount() {
            return appStrings.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ZulaViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.my_spaces_grid_layout, null);
                // If inflation yields nothing, an empty view is returned so the grid still has a
                // view for the position.
                if (convertView == null) {
                    return new View(HubActivity.this);
                }

                holder = new ZulaViewHolder();

                RelativeLayout rel = (RelativeLayout) convertView.findViewById(R.id.relZulaGridItem);
                int nWidth = getResources().getDisplayMetrics().widthPixels;
                // Cell size uses the same formula as the column width in initMyZulasPage, giving
                // square cells; at 1080 pixels each cell is 534 by 534.
                final int val = (nWidth - 12) / 2;
                AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(val, val);

                rel.setVisibility(View.INVISIBLE);
                rel.setLayoutParams(lp1);
                rel.invalidate();
                rel.setVisibility(View.VISIBLE);

                holder.image = (ImageView) convertView.findViewById(R.id.ZulaImage);
                holder.name = (TextView) convertView.findViewById(R.id.lblZulaName);
                holder.members = (TextView) convertView.findViewById(R.id.lblZulaNumMembers);
                holder.infoLayout = convertView.findViewById(R.id.relZulaInfo);
                holder.iconNotification = (ImageView) convertView.findViewById(R.id.iconNotification);

                convertView.setTag(holder);
            } else {
                holder = (ZulaViewHolder) convertView.getTag();
            }
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);

            JSONObject rec = appStrings.get(position);
            String name = "";
            try { name=rec.getString("name");
            } catch(JSONException e) {}
            holder.name.setText(name);

            try {
                // Support groups hide their info area; other groups show it.
                holder.infoLayout.setVisibility(rec.getBoolean("is_support") ? View.GONE : View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int unreadCount=0;
            // A missing unread count is treated as 0. A count of 3 shows "3" with the notification
            // icon; 0 shows no text and hides the icon.
            try { unreadCount = rec.getInt("unread_count"); } catch(JSONException e) {}
            if (unreadCount==0) {
                holder.members.setText("");
                holder.iconNotification.setVisibility(View.INVISIBLE);
            }
            else {
                holder.members.setText(String.format("%d", unreadCount));
                holder.iconNotification.setVisibility(View.VISIBLE);
            }

            try {
                String picUrl = JsonParser.getString(rec, "photo_url");
                // Thumbnails are capped at half the screen width and a third of its height. Any
                // failure here, including a missing photo_url or timestamp, falls back to the
                // plain no-image drawable.
                final Point screenSize = ScreenUtils.getScreenSize(HubActivity.this);
                final int maxThumbWidth = screenSize.x / 2;
                final int maxThumbHeight = screenSize.y / 3;
                BitmapUtils.clearItemOlderThan(picUrl, JsonParser.getInt(rec, "photo_timestamp"), 1000);
                BitmapUtils.offlineReadImageFromUrl(pMainClass, picUrl, holder.image, maxThumbWidth, maxThumbHeight, R.drawable.no_image_dark, R.drawable.no_image_dark);
            } catch(Exception e) {
                holder.image.setImageResource(R.drawable.no_image);
            }
            return convertView;
        }
    }

    /**
     * Posts the spinner shutdown to the UI thread, so background code can call it directly.
     */
    private void turnOffTheHourglass() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TurnRotatingIndicatorOnOff(false, "");
            }
        });
    }

    /**
     * Sends the new push setting: the body holds the session token and an "info" object with
     * "pn_off" as the opposite of bOn. Turning push on sends pn_off false under the command name
     * user_change_push_on. A JSON error skips sending, leaving the preference already flipped.
     */
    private void UpdateServerWithPushNotifications(boolean bOn) {
        JSONObject json = new JSONObject();
        JSONObject dict = new JSONObject();
        try {
            final String session_token = Session.getInstance().getToken(this);
            json.put("session_token", session_token);
            dict.put("pn_off", !bOn);
            json.put("info", dict);
            TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
            SendZulaCommand(bOn ? "user_change_push_on" : "user_change_push_off", json, true);
        } catch(JSONException e) {
        }
    }

    /**
     * Logs out through DataModel and returns to the landing screen without the recovery flag.
     */
    private void logoutAndReset() {
        new DataModel(this).logout();
        resetToLoginScreen(false);
    }

    /**
     * Reads the stored calls preference, already flipped by the switch, and sends "calls_off" as
     * its opposite, with the command name chosen from the same value.
     */
    private void UpdateServerWithOneOnOneCalls() {
        JSONObject json = new JSONObject();
        JSONObject dict = new JSONObject();
        try {
            final String session_token = Session.getInstance().getToken(this);
            json.put("session_token", session_token);
            boolean val = Preferences.getBooleanPref(HubActivity.this, "prefsOneOnOneCalls", true);
            dict.put("calls_off", !val);
            json.put("info", dict);
            TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
            SendZulaCommand(val ? "user_change_calls_on" : "user_change_calls_off", json, true);
        } catch(JSONException e) {
        }
    }

    /**
     * The friends callback can arrive off the UI thread, so replacing peopleList and redrawing are
     * posted to it. The list is replaced as a whole, so the adapter sees it only through
     * updatePeopleList.
     */
    private void handlePeopleListImport() {
        FriendsManager friendsManager = new FriendsManager();
        friendsManager.getFriendsList(this, new FriendsManager.OnUsersDownloadedListener() {
            @Override
            public void onContactsDownloaded(final ArrayList<JSONObject> friends, boolean fromCache) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peopleList = friends;
                        updatePeopleList();
                    }
                });
            }
        }, true);
    }

    /**
     * Commands run one after another on a single looper thread, created again if the old one is
     * gone; the runnable remembers whether this is the first attempt so an SSL failure is retried
     * only once.
     */
    protected void SendZulaCommand(String in_function, JSONObject json, boolean bFirstTry) {
        looperThread = LooperThread.createIfInvalid(looperThread, "Hub looper");
        looperThread.post(new SendMessageRunnable(in_function, json, bFirstTry));
    }

    private class SendMessageRunnable implements Runnable {
        private final String in_function;
        private final JSONObject json;
        private final boolean bFirstTry;

        public SendMessageRunnable(String in_function, JSONObject json, boolean bFirstTry) {
            this.in_function = in_function;
            this.json = json;
            this.bFirstTry = bFirstTry;
        }

        /**
         * Waits for a valid session token first, then posts the JSON body with a 10 second connect
         * timeout. The reply is read as JSON and handled by its "return_code" text and the command
         * name.
         */
        @Override
        public void run() {
            awaitSessionToken();
            HttpClient client = new DefaultHttpClient();
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory",
                    SSLSocketFactory.getSocketFactory(), 443));
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            try{
                Log.i(Definitions.LOG_TAG,"dbg:");
                Log.i(Definitions.LOG_TAG,"dbg: "+in_function);
                LogUtils.sens(Definitions.LOG_TAG,json.toString());
                // All setting commands share one endpoint: user_change_push_on posts to BASE_URL +
                // "user_change?request_id=user_change", while in_function keeps the full name for
                // the reply handling below.
                String function = in_function;
                if (function.startsWith("user_change"))
                    function = "user_change";
                String url = String.format(Definitions.BASE_URL+"%s?request_id=%s", function, function);
                HttpPost post = new HttpPost(url);
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
                post.setEntity(se);
                HttpResponse response = client.execute(post);
                if (response != null) {
                    InputStream in = response.getEntity().getContent();
                    if (in != null) {
                        String resp = StreamUtils.readToString(in);
                        if (resp!=null && resp.length() > 0) {
                            JSONObject jsonResult = new JSONObject(resp);
                            String returnCode = jsonResult.getString("return_code");
                            // The code is compared as text, so only a "200" value counts as
                            // success.
                            if (returnCode.equalsIgnoreCase("200")) {
                                Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
                                GoogleAnalytics.GA_TRACK(HubActivity.this, "api", "response", in_function,0L);
                                // A successful friends fetch reloads the people list and stops the
                                // spinner.
                                if (in_function.equalsIgnoreCase("user_get_friends")) {
                                    handlePeopleListImport();
                                    turnOffTheHourglass();
                                }

                                // A successful end of session resets to the landing screen, but
                                // only if the hub is not already finishing.
                                if(in_function.equalsIgnoreCase("end_session")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(!isFinishing()) {
                                                HubActivity.this.TurnRotatingIndicatorOnOff(false, "");
                                                setResult(Activity.RESULT_OK);
                                                resetToLoginScreen(false);
                                            }
                                        }
                                    });
                                } else if (in_function.startsWith("user_change")) {
                                    turnOffTheHourglass();
                                }
                            } else {
                                Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
                                if(in_function.equalsIgnoreCase("end_session")) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HubActivity.this.TurnRotatingIndicatorOnOff(false, "");
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        }
                                    });
                                } else if (in_function.startsWith("user_change")) {
                                    // A failed setting change restores the preference the switch
                                    // had flipped: a failed user_change_push_on sets push back to
                                    // off, a failed user_change_calls_off sets calls back to on,
                                    // and the switches are redrawn.
                                    if (in_function.equalsIgnoreCase("user_change_push_on"))
                                        Preferences.setBooleanPref(HubActivity.this, "prefsPushNotifications", false);
                                    if (in_function.equalsIgnoreCase("user_change_push_off"))
                                        Preferences.setBooleanPref(HubActivity.this, "prefsPushNotifications", true);
                                    if (in_function.equalsIgnoreCase("user_change_calls_on"))
                                        Preferences.setBooleanPref(HubActivity.this, "prefsOneOnOneCalls", false);
                                    if (in_function.equalsIgnoreCase("user_change_calls_off"))
                                        Preferences.setBooleanPref(HubActivity.this, "prefsOneOnOneCalls", true);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UpdatePrefButtons();
                                            TurnRotatingIndicatorOnOff(false, "");
                                        }
                                    });
                                } else {
                                    turnOffTheHourglass();
                                    String message = jsonResult.getString("message");
                                    Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);
                                    // Any other failure whose message mentions session_token
                                    // forces a fresh session token, so the next command can use
                                    // it.
                                    if (message.toLowerCase().contains("session_token"))
                                        updateSessionTokenBlocking(true);
                                }
                            }
                        }
                    }
                }
            } catch(final SSLPeerUnverifiedException e) {
                e.getMessage();
                // A first SSL peer failure sends the same command again with bFirstTry false; a
                // second failure stops the spinner and shows the network error dialog. Nothing
                // runs if the hub is finishing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (bFirstTry) {
                                SendZulaCommand(in_function, json, false);
                            } else {
                                TurnRotatingIndicatorOnOff(false, "");
                                SimpleDialogue.show(HubActivity.this, "Error", getString(R.string.network_error_message), true, null);
                            }
                        }
                    }
                });
            } catch(final Exception e) {
                e.printStackTrace();
                e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            TurnRotatingIndicatorOnOff(false, "");
                            SimpleDialogue.show(HubActivity.this, "Error", getString(R.string.network_error_message), true, null);
                        }
                    }
                });
            } finally {
                // The connection manager is shut down after each command, whatever the outcome,
                // since every run builds its own client.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Waits for the session token without forcing a new one, used before each server call.
     */
    private void awaitSessionToken() {
        updateSessionTokenBlocking(false);
    }

    /**
     * Gets the "SessionToken" entry through DataKeeper, forcing a new fetch when asked. If the
     * session record is invalid, the reply goes to recoverNetError. Otherwise the update check
     * runs once, as askedForUpdate stays true after it launches. If the session is still invalid
     * after the wait, the user is logged out on the UI thread.
     */
    private void updateSessionTokenBlocking(boolean forceUpdate) {
        DataKeeper.getInstance().await(this, "SessionToken", new FetchSessionToken(this), new DataKeeper.OnRefreshDoneListener() {
            @Override
            public void onDone(JSONObject jsonObject) {
                if(!Session.getInstance().getSessionRecord().isValid()) {
                    recoverNetError(jsonObject);
                } else if (!askedForUpdate) {
                    askedForUpdate = ForcedUpdateActivity.launchMeIfNeeded(HubActivity.this);
                }
            }
        }, forceUpdate);
        if(!Session.getInstance().isValid()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logoutAndReset();
                }
            });
        }
    }

    /**
     * Called on a background job: waits for the session token, then requests the "GroupList"
     * entry, forced when asked; the reply is parsed in the listener, and any parse failure falls
     * back to redrawing the current list.
     */
    private void queryGroupsSync(String from, boolean forceRefresh) {
        awaitSessionToken();

        final DataKeeper dataKeeper = DataKeeper.getInstance();
        dataKeeper.await(this, "GroupList", new FetchGroupsMethod(this, 200, from, Definitions.features.showSupportZula), new DataKeeper.OnRefreshDoneListener() {
            @Override
            public void onDone(JSONObject jsonObject) {
                try {
                    parseGroupsList(jsonObject);
                } catch (Exception e) { // a failed list with no stored copy: what the hub has shows, the spinner goes
                    e.printStackTrace();
                    runOnUiThread(new Runnable() { @Override public void run() { updateGroupsList(); } });
                }
            }
        }, forceRefresh);
    }

    /**
     * Stores the unread count for the title label, copies the groups into a list sorted by name
     * and saves it to the cache. It then compares the new list with recentGroupList element by
     * element; only a changed list replaces the shared one. Finally it redraws and may open a
     * pending group. A reply without "groups" or "unread_count" throws to the caller.
     */
    private void parseGroupsList(final JSONObject jsonResult) throws JSONException {
        JSONArray groups = jsonResult.getJSONArray("groups");

        int unreadNotificationsCount =  jsonResult.getInt("unread_count");
        Preferences.setIntPref(HubActivity.this, "unreadNotificationsCount", unreadNotificationsCount);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateNotificationsCounter(HubActivity.this);
            }
        });
        ArrayList<JSONObject> tmpZulasList = new ArrayList<JSONObject>();
        for (int i=0, tot = groups.length(); i<tot; ++i) {
            JSONObject rec = groups.getJSONObject(i);
            tmpZulasList.add(rec);
        }
        Collections.sort(tmpZulasList, new GroupsJsonComparator());
        GroupRecordsCache.save(this, tmpZulasList);

        boolean groupListChanged = false;
        // Lists of different length differ at once; with equal length the loop stops at the first
        // record that differs. With five groups where only the third one's unread count changed,
        // the list counts as changed.
        if (tmpZulasList.size() != recentGroupList.size()) {
            groupListChanged = true;
        } else {
            for (int i=0, tot=tmpZulasList.size(); i<tot && !groupListChanged; ++i) {
                JSONObject rec1 = tmpZulasList.get(i);
                JSONObject rec2 = recentGroupList.get(i);
                if (!JsonDiff.compareJSONObjects(rec1, rec2)) {
                    groupListChanged = true;
                }
            }
        }
        if (groupListChanged) {
            // This replaces the shared list (on the UI thread) with copies rebuilt from each record's
            // JSON text, so it holds no objects that are also in the list just written to the cache.
            rebuildGroupList(tmpZulasList);
            mainGridAdapter = null;
        }

        // runOnUiThread from a background thread queues runnables in order, so the swap posted by
        // rebuildGroupList has already run and recentGroupList holds the new records here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGroupsList();
                TurnRotatingIndicatorOnOff(false, "");

                // If we are coming to the hub from a group join
                // and the group is already in the list, we should
                // immediately open it.
                if (recentGroupList.size()!=0 && StrUtils.isValid(groupIdToOpen)) {
                    for (int i=0, tot=recentGroupList.size(); i<tot; ++i) {
                        JSONObject rec = recentGroupList.get(i);
                        try {
                            if (rec.getString("group_id").equalsIgnoreCase(groupIdToOpen)) {
                                groupIdToOpen = null;
                                // Open stream
                                openZulaStream(rec);
                                return;
                            }
                        } catch (JSONException e) {}
                    }
                }
                // With no group opened, any stored notification or Facebook request is handled now
                // that the list is shown.
                CheckForNotificationsOrFacebookRequests();
            }
        });
    }

    /**
     * Copies each record by writing it out as JSON text and parsing it again, then swaps the whole
     * list on the UI thread so views never see a half-built list.
     */
    private void rebuildGroupList(ArrayList<JSONObject> tmpZulasList) throws JSONException {
        final ArrayList<JSONObject> newList = new ArrayList<JSONObject>();
        for (int i=0,tot=tmpZulasList.size(); i<tot; ++i) {
            JSONObject srcRec = tmpZulasList.get(i);
            JSONObject newRec = new JSONObject(srcRec.toString());
            newList.add(newRec);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recentGroupList = newList;
            }
        });
    }

    /**
     * Stops the command thread at once and cancels pending image loads; called from onPause.
     */
    private void killThreadsAndTasks() {
        if (looperThread!=null) {
            Log.d(Definitions.LOG_TAG,"dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
            looperThread.terminateImmediately();
            looperThread = null;
        }
        BitmapUtils.clearAllPendingTasks();
    }

    /**
     * Clears the locally stored token, then starts the landing screen in a cleared new task, so
     * the back stack no longer holds the hub. The extra tells the landing screen whether this is a
     * recovery after a server rejection.
     */
    private void resetToLoginScreen(boolean recoverySequence) {
        Session.getInstance().cleanLocalTokenRegister(this);

        //Relaunch the login procedure.
        Intent intent = new Intent(this, LandingActivity.class);
        intent.setFlags(
                // FLAG_ACTIVITY_SINGLE_TOP
                // If set, and the activity being launched is already running in
                // the current task, then instead of launching a new instance of
                // that activity, the existing one will be brought to the
                // front and given a new intent
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                // FLAG_ACTIVITY_CLEAR_TOP
                // If set, and the activity being launched is already running in
                // the current task, then all the other activities on top of
                // it will be closed and this Intent will be delivered to the
                // (now on top) old activity as a new Intent.
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                // FLAG_ACTIVITY_CLEAR_TASK
                // If set in conjunction with FLAG_ACTIVITY_NEW_TASK and the
                // activity started is already running in the current task, all
                // activities of the current task are removed after the new
                // activity starts (and behaves as if it were launched within its target
                // task, FLAG_ACTIVITY_MULTIPLE_TASK).
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                // FLAG_ACTIVITY_NEW_TASK
                // Set this flag in conjunction with FLAG_ACTIVITY_SINGLE_TASK
                // to avoid putting the activity being launched into the new
                // activity task, if there is already an existing task for it.
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        intent.putExtra("RecoverySequence", recoverySequence);
        startActivity(intent);
        finish();
    }

    /**
     * Decides whether a failed session fetch means the account must sign in again. A return code
     * from 401 to 599, or a message mentioning an invalid or bad session_token, resets to the
     * landing screen in recovery mode; a return code of 500 does so. A null reply does nothing.
     */
    private void recoverNetError(JSONObject serverErrorReply) {
        boolean serverError = false;
        if(serverErrorReply != null) {
            String message = JsonParser.getString(serverErrorReply, "message");
            int errorCode = JsonParser.getInt(serverErrorReply, "return_code");
            if(400 < errorCode && errorCode < 600) {
                serverError = true;
            } else if(!serverError && message.toLowerCase().contains("invalid session_token") || message.toLowerCase().contains("bad session_token")) {
                serverError = true;
            } else {
                serverError = false;
            }
        }

        // If sign-in to cached account fails, reset again the Login
        // activity with message notifying that the account has been
        // reset with the server.
        if (serverError) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetToLoginScreen(true);
                    finish();
                }
            });
        }
    }

    /**
     * Offers two choices for a new avatar: taking a photo, whose path is stored now and shown in
     * onActivityResult, or picking one from the album, whose path is resolved in onActivityResult.
     */
    private class OnAvatarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ImageFetcher imageFetcher = new ImageFetcher(HubActivity.this);
            OptionsSelectionDialogue selectionDialogue = new OptionsSelectionDialogue(HubActivity.this);
            selectionDialogue.show(new OptionsSelectionDialogue.Item(R.drawable.icon_take_photo, getString(R.string.take_photo), new  onTakePicture(imageFetcher)),
                    new OptionsSelectionDialogue.Item(R.drawable.icon_choose_photo, getString(R.string.select_photo), new OnPickPicture(imageFetcher)));
        }

        private class onTakePicture implements Runnable {

            private final ImageFetcher imageFetcher;

            public onTakePicture(ImageFetcher imageFetcher) {
                this.imageFetcher = imageFetcher;
            }

            @Override
            public void run() {
                photoPath = imageFetcher.takePicture(APP_REQUEST_TAKE_PHOTO);
            }
        }

        private class OnPickPicture implements Runnable {

            private final ImageFetcher imageFetcher;

            public OnPickPicture(ImageFetcher imageFetcher) {
                this.imageFetcher = imageFetcher;
            }

            @Override
            public void run() {
                imageFetcher.selectFromAlbum(APP_REQUEST_PICK_PHOTO);
            }
        }
    }

    private class OnEditProfileListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Entering edit mode needs a connection; it also clears imageWasModified so only a
            // photo chosen during this edit is uploaded.
            if (enableButtons) {
                if (!NetworkState.isConnected(HubActivity.this)) {
                    Toasts.GlobShowToast(HubActivity.this, R.string.toast_no_internet);
                    return;
                }
                profileEditMode = true;
                imageWasModified = false;
                setProfileEditModeControls();
            }
        }
    }

    private class OnEditDoneListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            // Edit mode ends before the name check, so an invalid name shows the error and nothing
            // is sent, but the fields are already locked.
            profileEditMode = false;
            setProfileEditModeControls();
            final String userName = ((EditText) findViewById(R.id.userName)).getText().toString();
            if (!StrUtils.isValidName(userName)) {
                SimpleDialogue.show(v.getContext(), getString(R.string.error), getString(R.string.user_name_must_not_be_empty));
                return;
            }
            // On a background job: sends name, company and title, uploads the avatar only if a new
            // photo was chosen, then refreshes user details. profileEditMode is already false, so
            // the refresh listener redraws the profile.
            new JobManager().submit(new Runnable() { @Override public void run() {
                UserTransport userTransport = new UserTransport();
                String token = Session.getInstance().getToken(v.getContext());
                TransportResult result = userTransport.userChange(token, userName, ((EditText) findViewById(R.id.companyInfo)).getText().toString(), ((EditText) findViewById(R.id.userTitleInfo)).getText().toString());
                Log.d(Definitions.LOG_TAG, result.toString());
                if (imageWasModified) {
                    HttpTransactions.uploadImageFile("user_set_photo", token, photoPath);
                }
                DataKeeper.getInstance().postRefresh(HubActivity.this, "UserDetails", new FetchUserDetailsMethod(HubActivity.this), new OnUserDetailsRefreshDoneListener());
            } });
        }
    }

    private class OnLighteningClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Opens the notifications screen for a result, guarded by enableButtons like the other
            // launches; single-top and clear-top reuse an open notifications screen.
            if (enableButtons) {
                enableButtons = false;
                Intent intent = new Intent(HubActivity.this, OldNotificationsActivity.class);
                intent.setFlags(
                                // FLAG_ACTIVITY_SINGLE_TOP
                                // If set, and the activity being launched is already running in
                                // the current task, then instead of launching a new instance of
                                // that activity, the existing one will be brought to the
                                // front and given a new intent
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                // FLAG_ACTIVITY_CLEAR_TOP
                                // If set, and the activity being launched is already running in
                                // the current task, then all the other activities on top of
                                // it will be closed and this Intent will be delivered to the
                                // (now on top) old activity as a new Intent.
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                );
                startActivityForResult(intent, APP_REQUEST_NOTIFICATIONS);
            }
        }
    }

    private class OnLabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivity(new Intent(HubActivity.this, PrivilegedMenuActivity.class));
        }
    }

    private class LaunchMailVerifyDialogue implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Passes the current mail state by name; an OK result triggers a new user-details
            // fetch in onActivityResult.
            Intent intent = new Intent(HubActivity.this, EmailVerificationActivity.class);
            intent.putExtra("StateOfVerification", mailState.name());
            intent.putExtra("MissionModeExtra", false);
            startActivityForResult(intent, APP_VERIFY_EMAIL_REQUEST);
        }
    }

    private class RefreshZulasBroadcastReceiver extends BroadcastReceiver {

        /**
         * A "refreshZulas" broadcast forces a server fetch of the group list while the hub is
         * resumed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(Definitions.NOTIF_TAG,"dbg: ### RefreshZulas ###");
            queryGroups(true);
        }
    }

    private class RefreshCounterBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(Definitions.NOTIF_TAG,"dbg: ### RefreshCounter ###");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateNotificationsCounter(context);
                }
            });
        }
    }

    /**
     * Forces a user-details fetch on a background job; the reply is applied by
     * OnUserDetailsRefreshDoneListener.
     */
    private void queryAllNeededRequests() {
        Log.d(Definitions.LOG_TAG, "Hub: Querying user details from the cache, forcefully");
        new JobManager().submit(new Runnable() {
            @Override
            public void run() {
                DataKeeper dataKeeper = DataKeeper.getInstance();
                dataKeeper.await(HubActivity.this, "UserDetails", new FetchUserDetailsMethod(HubActivity.this), new OnUserDetailsRefreshDoneListener(), true);
            }
        });
    }

    private class OnUserDetailsRefreshDoneListener implements DataKeeper.OnRefreshDoneListener {
        /**
         * Builds UserDetails on the UI thread, skipping it if the hub is finishing, then redraws
         * the mail area before the fields, so a Pending to Verified change is seen against the
         * previous mailState.
         */
        private void extractUserDetails(final JSONObject jsonObject) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        userDetails = new UserDetails().fromJson(jsonObject);
                        BitmapUtils.clearItemOlderThan(userDetails.getPhotoUrl(), userDetails.getPhotoTimestamp(), 1000);
                        populateMailArea();
                        populateUserDetails();
                    }
                }
            });
        }

        @Override
        public void onDone(JSONObject jsonObject) {
            LogUtils.sens(Definitions.LOG_TAG, "Hub: User details are ready: " + jsonObject.toString());
            if (!profileEditMode) {
                extractUserDetails(jsonObject);
            }
        }
    }

    /**
     * Shows the chosen photo in the avatar at least 200 by 200 pixels; before layout the view
     * reports 0 and 200 is used. The cache entry for the path is cleared with the current time
     * first.
     */
    private void updateAvatarFromCurrentPhotoPath() {
        ImageButton imageView = (ImageButton) findViewById(R.id.userAvatar);
        int x = Math.max(imageView.getWidth(), 200);
        int y = Math.max(imageView.getHeight(), 200);
        BitmapUtils.clearItemOlderThan(photoPath, System.currentTimeMillis(), 1);
        BitmapUtils.offlineReadImageFromUrl(HubActivity.this, photoPath, imageView, x, y, R.drawable.no_image_contact);
    }

    /**
     * Hides the keyboard for each profile field; EditText fields use the edit-view method, other
     * views the general one. Nothing happens if the profile container is not in the layout.
     */
    private void takeKeyboardDown() {
        final int[] children = new int[] {R.id.userName, R.id.emailAddress, R.id.companyInfo, R.id.userTitleInfo};
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.profileContainer);
        if (viewGroup != null) {
            KeyboardUtils keyboardUtils = new KeyboardUtils(this);
            for (int childId : children) {
                View view = viewGroup.findViewById(childId);
                if (view instanceof EditText) {
                    keyboardUtils.hideKeyboardFromEditView((EditText) view);
                } else {
                    keyboardUtils.hideKeyboard(view);
                }
            }
        }
    }
}
