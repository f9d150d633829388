/*
 * Runs the email-verification screen. It fills the title and email field from the session record,
 * and the send button or any keyboard action on the field fires a verify request as a background
 * job. On each resume, if no nag is due it shows a success dialog and moves to the hub. Otherwise
 * it asks DataKeeper to refresh "UserDetails", and that result then decides the skip button and
 * the nag check. The shared userDetails field is the switch: while it is null, both criteria read
 * the session record instead.
 */
package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchUserDetailsMethod;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.UserTransport;
import com.belrarex.zula.model.server_interface.transport.helpers.Handle;
import com.belrarex.zula.model.server_interface.types.UserDetails;
import com.belrarex.zula.utils.dummies.DummyOnClickListener;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import org.json.JSONObject;

public class LoginVerificationActivity extends Activity {

    /**
     * Stays null until a refresh returns a non-null object, so the first checks in onResume always
     * use the session record's flags.
     */
    private UserDetails userDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_verification);
        TextView textTitle = (TextView) findViewById(R.id.verificationScreenText);
        textTitle.setText(Html.fromHtml(getTitleText()));
        updateTheSkipButton();
        EditText editText = (EditText) findViewById(R.id.emailVerifyField);
        // Any editor action, not just Done, triggers a send; returning false leaves the event
        // unconsumed so default handling still runs.
        editText.setOnEditorActionListener(new OnEmailVerifierListener(this));
        editText.setText(Session.getInstance().getSessionRecord().getUserEmail());
        findViewById(R.id.sendVerificationEmailButton).setOnClickListener(new OnSendButton(this));
    }

    public void updateTheSkipButton() {
        View skip = findViewById(R.id.skipEmailVerification);
        boolean allowSkipVerify = allowSkipCriterion();
        // Called again after each refresh, so the listener is replaced both ways and the button
        // can appear or disappear as the server's flag changes.
        skip.setOnClickListener(allowSkipVerify ? new OnSkipListener() : new DummyOnClickListener());
        skip.setVisibility(allowSkipVerify ? View.VISIBLE : View.GONE);
    }

    private class OnEmailVerifierListener implements TextView.OnEditorActionListener {
        private final Context context;

        public OnEmailVerifierListener(final Context context) {
            this.context = context;
        }

        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            sendVerificationEmail(context);
            return false;
        }
    }

    private String readEmailText() {
        EditText editText = (EditText) findViewById(R.id.emailVerifyField);
        return editText.getText().toString();
    }

    private class OnSendButton implements View.OnClickListener {
        private final Context context;

        public OnSendButton(final Context context) {
            this.context = context;
        }

        @Override
        public void onClick(final View view) {
            sendVerificationEmail(context);
        }
    }

    private String getTitleText() {
        // The resulting string is parsed as HTML in onCreate, so the format resource may contain
        // markup around the email placeholder.
        return String.format(getString(R.string.emailVerifyStringFormat),
                Session.getInstance().getSessionRecord().getUserEmail());
    }

    private class OnSkipListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            HubActivity.launchHub(LoginVerificationActivity.this);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the check when the activity is already closing, for instance after the skip button
        // called finish.
        if (!isFinishing())
        {
            if (!nagCriterion()) {
                showDoneMessageAndQuit();
            } else {
                // The result arrives in OnUserDetailsReadyListener, which re-runs the same nag
                // check against the fresh data.
                DataKeeper.getInstance().postRefresh(this, "UserDetails", new FetchUserDetailsMethod(this), new OnUserDetailsReadyListener(), true);
            }
        }
    }

    private class OnUserDetailsReadyListener implements DataKeeper.OnRefreshDoneListener {
        @Override
        public void onDone(final JSONObject theObject) {
            // A null result leaves userDetails untouched, so the screen keeps deciding by the
            // older flags.
            if (null!=theObject) {
                userDetails = new UserDetails().fromJson(theObject);
                // View updates are posted to the UI thread because they change buttons and may
                // open a dialog.
                runOnUiThread(new UpdateUIForUserDetailsUpdate());
            }
        }
    }

    private class UpdateUIForUserDetailsUpdate implements Runnable {
        @Override
        public void run() {
            updateTheSkipButton();
            if (!nagCriterion()) {
                showDoneMessageAndQuit();
            }
        }
    }

    public boolean allowSkipCriterion() {
        return null!=userDetails?userDetails.isAllowSkipVerify():Session.getInstance().getSessionRecord().isAllowSkipVerify();
    }

    private boolean nagCriterion() {
        boolean nag = (null!=userDetails?userDetails.isShowVerifyNag():Session.getInstance().getSessionRecord().isShowVerifyNag());
        // Example: server says no nag, the debug switch is on and the "FakeMailVerificationNag"
        // preference is true, so this returns true and the screen never closes itself.
        return nag || (Definitions.DebugFeatures.EmailVerify.enableNeverConfirmingNag && Preferences.getBooleanPref(this,"FakeMailVerificationNag",false));
    }

    public void showDoneMessageAndQuit() {
        if (!isFinishing()) {
            SimpleDialogue.show(this, getString(R.string.done), getString(R.string.email_verified_successfully), true, new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity may have finished while the dialog was
                    // showing, which would otherwise launch the hub twice.
                    if (!isFinishing()) {
                        HubActivity.launchHub(LoginVerificationActivity.this);
                        finish();
                    }
                }
            });
        }
    }

    private void sendVerificationEmail(final Context context) {
        final String email = readEmailText();
        // An invalid address only shows a dialog; no job is started and the button stays enabled.
        if (!StrUtils.isValidEmail(email))
        {
            SimpleDialogue.show(context, getString(R.string.invalidEmail), getString(R.string.pleaseEnterAValidEmailAddress));
        }
        else
        {
            // The send button is disabled until the job ends; it is re-enabled whether or not the
            // request succeeded, and only success shows a dialog.
            setHourglass(true, getString(R.string.sending));
            new JobManager().submit(new Runnable() {
                @Override
                public void run() {
                    TransportResult transportResult = new UserTransport().userVerifyHandle(Session.getInstance().getToken(context),
                            Handle.fromEmail(email));
                    if (transportResult.isSuccess()) {
                        LoginVerificationActivity.this.runOnUiThread(new ShowDialogueToCheckEmail(context, email));
                    }
                    setHourglass(false, "");
                }
            });
        }
    }

    private class ShowDialogueToCheckEmail implements Runnable {
        private final Context context;
        private String email;

        public ShowDialogueToCheckEmail(final Context context, final String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        public void run() {
            SimpleDialogue.show(context, getString(R.string.done), String.format(getString(R.string.verificationEmailSentToFormat), email));
        }
    }

    /**
     * Wraps the change in runOnUiThread so the background job can call it directly; on true the
     * send button is disabled, on false enabled.
     */
    private void setHourglass(final boolean on, final String caption) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View button = findViewById(R.id.sendVerificationEmailButton);
                button.setEnabled(!on);
            }
        });
    }


}
