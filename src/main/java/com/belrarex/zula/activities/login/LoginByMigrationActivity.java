/*
 * Collects an email and password, checks them locally, then sends them through
 * DataModel.migrationSequence while the form is locked. On success it runs the activity boot
 * sequence, which closes this screen after the next one starts. On failure it unlocks the form and
 * shows the server message. Unlike LoginActivity it sets no activity result, and editor actions on
 * both fields do nothing, so only the button starts the request.
 */
package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

public class LoginByMigrationActivity extends Activity {

    private final OnMigrationDoneListener onDoneListener = new OnMigrationDoneListener();
    private final KeyboardUtils keyboardUtils = new KeyboardUtils(this);

    private EditText email;
    private EditText password;
    private DataModel dataModel = new DataModel(this);
    private View[] views;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_by_migration_layout);
        email = LandingSequenceCommonUI.setEditText(this, R.id.emailAddress, getString(R.string.email_address_hint), InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, new OnEmailEditorAction());
        // Runs right after the email field is bound; it re-applies the email input type and
        // enables the field, which starts empty.
        populateMailField();
        password = LandingSequenceCommonUI.setEditText(this, R.id.loginPassword, getString(R.string.password_hint),
                InputType.TYPE_TEXT_VARIATION_PASSWORD, new OnPasswordEditorAction());
        // Replaces the type given to setEditText with the text class plus the password variation.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button goAheadButton = LandingSequenceCommonUI.setButton(this, R.id.loginButton, getString(com.belrarex.zula.R.string.log_in), new OnLoginButton());

        // The controls that setHourglass disables and that keyboardUtils lowers the keyboard from.
        views = new View[]{email, password, goAheadButton};

        // A long press anywhere on the container logs out and closes the screen. It is wired only
        // when the debug flag is on.
        if (Definitions.DebugFeatures.allowLogoutFromMigrationScreen) {
            findViewById(R.id.migrationScreenContainer).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    dataModel.logout();
                    finish(); //nothing more to do here unless/until migration succeeds
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            keyboardUtils.takeKeyboardDownFromViews(views);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardUtils.takeKeyboardDownFromViews(views);
    }


    private void populateMailField() {
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setEnabled(true);
    }

    private void migrate() {
        // On bad input the validator shows its own dialog and the form stays unlocked.
        boolean isDataValid = LandingSequenceCommonUI.validateCredentialsAndDisplayDialog(this, email, password);

        if (isDataValid) {
            setHourglass(true);
            dataModel.migrationSequence(StrUtils.fromEditable(email.getText()), StrUtils.fromEditable(password.getText()), onDoneListener);
        }
    }

    private void setHourglass(boolean set) {
        for (View view: views) {
            view.setEnabled(!set);
        }
        // The hourglass sits on the ourUsers view. The zero drawable leaves that view with no top
        // drawable when the hourglass stops.
        LandingSequenceCommonUI.setHourglass(this, R.id.ourUsers, 0, set);
        if (set) {
            keyboardUtils.takeKeyboardDownFromViews(views);
        }
    }

    private class OnEmailEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            return false; //to allow the button to be handled by the click-listener
        }
    }

    private class OnPasswordEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            return false;
        }
    }

    //Listener for login button
    private class OnLoginButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            migrate();
        }
    }

    private class OnMigrationDoneListener implements DataModel.OnDone {
        @Override
        public void onDone(DataModel.What what, final TransportResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // UI work is skipped if the screen is already closing, e.g. after the debug
                    // logout.
                    if (!LoginByMigrationActivity.this.isFinishing()) {
                        setHourglass(false);
                        if (result.isSuccess()) {
                            // boot starts the next screen and then finishes this one through
                            // FinishActivityRunnable.
                            LandingSequenceCommonUI.boot(LoginByMigrationActivity.this, new LandingSequenceCommonUI.FinishActivityRunnable(LoginByMigrationActivity.this));
                        } else {
                            SimpleDialogue.show(LoginByMigrationActivity.this, "Login fails", result.getMessage());
                        }
                    }
                }
            });
        }
    }

}
