/*
 * Handles an opened join link. The activity makes sure a session token exists, through
 * SessionGuardActivity if needed, and then reads the group id from query parameter "g" and the
 * access code from "c". It refreshes the session token through DataKeeper, and once that completes
 * it posts a group join request on a background job. Each outcome is posted back to the UI thread
 * as one of the inner Runnable classes: a dialogue for an existing member, a direct start of
 * HubActivity, or an error dialogue that still opens the hub. At several checkpoints an invalid
 * Session sends the user back to LandingActivity instead, while a busy screen stays up during the
 * work.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.DataModel;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchSessionToken;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.FlatDialogue;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;

import org.json.JSONObject;

public class LaunchedByLink extends Activity {
    public static String msg;
    /**
     * onActivityResult acts only on this request code, the one used for the session guard.
     */
    public static final int OBTAIN_SESSION_REQUEST_CODE = 10;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.busy_waiting_screen);
        ((TextView) findViewById(R.id.hourglassText)).setText("...Joining the Space...");

        // The URI is kept in a field because process() may run later, from onActivityResult, after
        // the guard activity returns.
        launchUri = getIntent().getData();
        if (SessionGuardActivity.checkSessionToken(this)) {
            process();
        } else {
            SessionGuardActivity.startGuardActivity(this, OBTAIN_SESSION_REQUEST_CODE);
        }
    }

    private void process() {
        String groupId;

        if (launchUri != null) {
            // For a query of g=abc&c=xyz, groupId becomes "abc" and the access code "xyz". A
            // parameter missing from the query comes back as null.
            groupId = launchUri.getQueryParameter("g");
        } else {
            groupId = "";
        }

        final String accessCode = launchUri != null ? launchUri.getQueryParameter("c") : "";
        // The session token is refreshed first, and OnSessionReply decides whether to join only
        // once DataKeeper reports completion.
        DataKeeper.getInstance().postRefresh(this, "SessionToken", new FetchSessionToken(this), new OnSessionReply(groupId, accessCode), false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OBTAIN_SESSION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                process();
            } else if (resultCode == SessionGuardActivity.RESULT_FAILURE) {
                // A hard failure shows the guard's message followed by a shutdown notice. Only
                // after that dialogue is dismissed does it log out and close. Any other result
                // just closes.
                String whatDoITellTheUser = SessionGuardActivity.userMessageFromResponse(data);
                whatDoITellTheUser += "The app will now shutdown";
                SimpleDialogue.show(this, "Error", whatDoITellTheUser, true, new Runnable() {
                    @Override
                    public void run() {
                        new DataModel(LaunchedByLink.this).logout();
                        finish();
                    }
                });
            } else {
                finish();
            }
        }
    }

    private Uri launchUri;

    private void joinTheGroupByGroupIdAndAccessCode(final String groupId, final String accessCode) {
        // The token is captured here into a final local, and the background job sends it with the
        // join request.
        final String sessionToken = Session.getInstance().getToken(this);
        if (goToLandingActivityIfNoSession()) {
            return;
        }
        // The network call runs off the UI thread. Every outcome is posted back with
        // runOnUiThread, because dialogues and activity starts need the main thread.
        JobManager jobManager = new JobManager();
        jobManager.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject responseJson;
                // An access code that fails StrUtils.isValid is sent as null.
                if (StrUtils.isValid(accessCode)) {
                    responseJson = new GroupTransport().postGroupJoin(sessionToken, groupId, accessCode);
                } else {
                    responseJson = new GroupTransport().postGroupJoin(sessionToken, groupId, null);
                }
                TransportResult transportResult = new TransportResult(responseJson);
                if (transportResult.isSuccess()) {
                    // On success, a result of "already_member" in any letter case shows the member
                    // dialogue. Any other result opens the hub with this group id.
                    String responseString = JsonParser.getString(responseJson, "result");
                    GroupDetails groupDetails = new GroupDetails().fromJson(JsonParser.getJsonObject(responseJson, "group"));
                    if (responseString.equalsIgnoreCase("already_member")) {
                        runOnUiThread(new AlreadyMemberDialogue(groupDetails.getGroupName(), groupId));
                    } else {
                        runOnUiThread(new StartTheHub(groupId));
                    }

                    // The C2Call group join runs on the background thread for both success
                    // outcomes, including when the user was already a member.
                    C2CallInterface.getInstance().joinC2CGroup(groupDetails.getC2CallGroupId());
                } else {
                    // On failure the server's message is shown, and dismissing it still opens the
                    // hub, but without a group id.
                    String responseString = JsonParser.getString(responseJson, "message");
                    runOnUiThread(new ErrorDialogue(getString(R.string.joinFailure), responseString));
                }
            }

        });
    }

    /**
     * Returns true after restarting from LandingActivity and finishing this activity, so callers
     * must stop at once. False means a session exists.
     */
    private boolean goToLandingActivityIfNoSession() {
        if (!Session.getInstance().isValid()) {
            Log.d(Definitions.LOG_TAG, "Starting the app all over again since no session is available");
            launchBelraRex();
            return true;
        } else {
            Log.d(Definitions.LOG_TAG, "Session found");
        }
        return false;
    }

    private void launchBelraRex() {
        Intent i = new Intent(getApplicationContext(), LandingActivity.class);
        // CLEAR_TOP removes any activities above an existing LandingActivity in the task before it
        // is shown.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    private void startTheHub(final String groupId) {
        // The group id travels as an extra and is null when the hub is started from the error
        // dialogue.
        Intent intent = HubActivity.intentForLaunchingHub(LaunchedByLink.this);
        intent.putExtra("groupToJoinExtra", groupId);
        intent.putExtra("somethingMightHaveChangedExtra", true);
        startActivity(intent);
        finish();
    }

    /**
     * Carries the link's parameters across the asynchronous token refresh. onDone moves the
     * decision to the UI thread because it may show dialogues or start activities.
     */
    private class OnSessionReply implements DataKeeper.OnRefreshDoneListener {
        private final String groupId;
        private final String accessCode;

        public OnSessionReply(String groupId, String accessCode) {
            this.groupId = groupId;
            this.accessCode = accessCode;
        }

        @Override
        public void onDone(JSONObject jsonObject) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onInvitation();
                }
            });
        }

        /**
         * A group id takes priority. With only an access code, say g absent and c=xyz, the join
         * goes out as (null, "xyz"). With neither, a failure dialogue is shown that closes the
         * activity.
         */
        private void onInvitation() {
            if (!goToLandingActivityIfNoSession()) {
                if (StrUtils.allValid(groupId)) {
                    joinTheGroupByGroupIdAndAccessCode(groupId, accessCode);
                } else {
                    if (StrUtils.allValid(accessCode)) {
                        joinTheGroupByGroupIdAndAccessCode(null, accessCode);
                    } else {
                        SimpleDialogue.show(LaunchedByLink.this, "Sorry", "Could not join the group", true, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }
            }
        }
    }

    private class ErrorDialogue implements Runnable {
        private final String responseString;
        private final String title;

        public ErrorDialogue(String title, String responseString) {
            this.responseString = responseString;
            this.title = title;
        }

        @Override
        public void run() {
            // The error dialogue's completion starts the hub with no group, so a failed join still
            // leaves the user in the app.
            SimpleDialogue.show(LaunchedByLink.this, title, responseString, false, new StartTheHub(null));
        }
    }

    private class StartTheHub implements Runnable {

        private final String groupId;

        public StartTheHub(String groupId) {
            this.groupId = groupId;
        }

        @Override
        public void run() {
            startTheHub(groupId);
        }
    }

    private class AlreadyMemberDialogue implements Runnable {
        private final String groupName;
        private final String groupId;

        public AlreadyMemberDialogue(String groupName, String groupId) {
            this.groupName = groupName;
            this.groupId = groupId;
        }

        public void run() {
            // The session is checked again when the dialogue is dismissed. A valid session opens
            // the hub on the existing group, and otherwise the app restarts from LandingActivity.
            FlatDialogue.show(LaunchedByLink.this, String.format(getString(R.string.already_a_member_fmt), groupName), true, new Runnable() {
                public void run() {
                    if (Session.getInstance().isValid()) {
                        startTheHub(groupId);
                    } else {
                        launchBelraRex();
                    }
                }
            });
        }
    }
}
