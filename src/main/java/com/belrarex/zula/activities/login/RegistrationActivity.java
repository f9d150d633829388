/*
 * Runs the new-account form: name, email, password and a go-ahead button, built through
 * LandingSequenceCommonUI. Submitting, by button or the password field's Done action, first checks
 * email and password, then the trimmed name. It then stores email and name in the DataModel,
 * disables the form and starts registrationSequence. OnRegistrationDone switches to the UI thread,
 * re-enables the form, and shows a name-taken, network or server error, or boots onward and sets
 * RESULT_OK.
 */
package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;

public class RegistrationActivity extends Activity {
    private EditText username;
    private EditText email;
    private EditText password;
    private View[] views;
    /**
     * A single listener instance serves every registration attempt made from this activity.
     */
    private final OnRegistrationDone onRegistrationDoneListener = new OnRegistrationDone();
    private final KeyboardUtils keyboardUtils = new KeyboardUtils(this);
    private DataModel dataModel = new DataModel(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_layout);

        LandingSequenceCommonUI.setTitle(this, R.id.logoTitle, getString(R.string.create_new_account));
        username = LandingSequenceCommonUI.setEditText(this, R.id.loginFullName, getString(R.string.full_name_hint),
                InputType.TYPE_TEXT_VARIATION_PERSON_NAME,
                new NameEditorListener());

        // Overrides the input type given to setEditText, adding the text class and word
        // capitalisation so each part of the full name starts upper-case.
        username.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);

        email = LandingSequenceCommonUI.setEditText(this, R.id.loginEmail, getString(R.string.email_address_hint),
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT,
                new EmailEditorListener());

        password = LandingSequenceCommonUI.setEditText(this, R.id.loginPassword, getString(R.string.password_hint), InputType.TYPE_TEXT_VARIATION_PASSWORD,
                new PasswordEditorListener());

        // Pairing the password variation with TYPE_CLASS_TEXT is what makes the field mask its
        // input.
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        Button goAheadButton = LandingSequenceCommonUI.setButton(this, R.id.loginGoAhead, getString(R.string.go_ahead), new OnGoAheadListener());
        // Must be filled after all three fields and the button exist; setHourglass and the
        // keyboard helper walk this array, and onResume relies on it being set.
        this.views = new View[]{username, email, password, goAheadButton};
    }

    private class OnGoAheadListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            callRegistration();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume overwrites the name field with the "savedName" preference that storeUserName
        // keeps, or an empty string if none is stored, discarding any text typed before the pause.
        populate(username);
        // Hides the soft keyboard for all four views so the form opens without it.
        keyboardUtils.takeKeyboardDownFromViews(views);
    }

    private void populate(final EditText username) {
        String userName = Preferences.getStringPref(this, "savedName", "");
        username.setText(userName);
    }

    private class PasswordEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action submits; the name and email listeners just return false, so
            // their actions fall through to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE)
                callRegistration();
            return false;
        }
    }

    private void callRegistration() {
        // Email and password are checked first; the name is only checked if they pass.
        if (LandingSequenceCommonUI.validateCredentialsAndDisplayDialog(this, email, password)) {
            // Edges are purged before validation, and this trimmed name is the one stored and
            // sent, while the email below is used as typed.
            String username = StrUtils.purgeEdges(StrUtils.fromEditable(this.username.getText()));
            if (!StrUtils.isValidName(username)) {
                SimpleDialogue.show(this, "ERROR", "Illegal user name. Please enter a full user name");
            } else {
                // Disabling every view before the request starts means the button cannot start a
                // second registration until the callback re-enables it.
                setHourglass(true);
                String email = StrUtils.fromEditable(this.email.getText());
                // Name and email are saved through the data model before the request starts; the
                // password is passed only to registrationSequence.
                dataModel.storeMail(email).storeUserName(username);
                dataModel.registrationSequence(username, email, StrUtils.fromEditable(this.password.getText()), onRegistrationDoneListener);
            }
        }
    }

    private class EmailEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    }

    private class NameEditorListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    }

    private void setHourglass(final boolean set) {
        for (View v : views) {
            v.setEnabled(!set);
        }
        // Passes the flag and the logo drawable to the shared UI helper, which updates the title
        // area while the request runs.
        LandingSequenceCommonUI.setHourglass(this, R.id.logoTitle, R.drawable.login_zula_logo, set);
        if (set) {
            keyboardUtils.takeKeyboardDownFromViews(views);
        }
    }

    private class OnRegistrationDone implements DataModel.OnDone {

        @Override
        public void onDone(final DataModel.What what, final TransportResult result) {
            // A taken user name still counts as a successful transport result, so it is told apart
            // by the What value below.
            if (result.isSuccess()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against touching views or dialogs once the activity is closing.
                        if (!isFinishing()) {
                            setHourglass(false);
                            if (what == DataModel.What.USERNAME_TAKEN) {
                                SimpleDialogue.show(RegistrationActivity.this, "Sorry", getString(R.string.user_name_in_use));
                            } else {
                                //Done!
                                LandingSequenceCommonUI.boot(RegistrationActivity.this, new LandingSequenceCommonUI.FinishActivityRunnable(RegistrationActivity.this));
                                // The OK result is set in the same UI task that calls boot, so a
                                // caller waiting on this activity sees success.
                                RegistrationActivity.this.setResult(RESULT_OK);
                            }
                        }
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            setHourglass(false);
                            // An IOException is shown as a network problem; any other failure
                            // shows the server's message after a fixed prefix.
                            if (result.getException() instanceof IOException) {
                                SimpleDialogue.show(RegistrationActivity.this, "Sorry", getString(R.string.network_error_message));
                            } else {
                                SimpleDialogue.show(RegistrationActivity.this, "Sorry", "Failed to login\n" + result.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }
}
