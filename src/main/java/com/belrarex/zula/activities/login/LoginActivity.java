/*
 * Email and password login screen. onCreate reads two intent extras: one decides whether the
 * old-boot button may show, the other whether the screen runs in service mode. onResume narrows
 * the old-boot choice with dataModel.allowOldBoot and refills the form. Login, forgot-password and
 * old-boot actions all lock the form through setHourglass. The DataModel callbacks unlock it on
 * the UI thread, then show a dialog or move on. Success sets RESULT_OK so the calling landing
 * screen finishes too. Failure sets RESULT_FAILURE with a reason extra and keeps the screen open
 * for another try.
 */
package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.KeyboardUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;

/**
 * Email/password login. Launched for a result by the landing screen. In service mode a successful
 * login sets the result and finishes without booting.
 */
public class LoginActivity extends Activity {



    /**
     * Boolean extra, default true. The landing screen sends false for users whose session record
     * has a password, which hides the old-boot button.
     */
    public static final String SHOW_OLD_BOOT_BUTTON_EXTRA = "ShowOldBootButtonExtra";
    /**
     * Boolean extra, default false.
     */
    public static final String RUN_AS_SERVICE_LOGIN_ACTIVITY_EXTRA = "RunAsServiceLoginActivityExtra";
    /**
     * A failed login's result intent carries a reason under this key: NETWORK_REASON for
     * IOException failures, otherwise the server message.
     */
    public static final String FAILURE_REASON_EXTRA = "FailureReasonExtra";
    public static final String NETWORK_REASON = "Network";
    /**
     * Custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can
     * tell a failed login from the user backing out.
     */
    private static final int RESULT_FAILURE = -100;

    /**
     * Both listeners are created once and reused for every attempt. They act on this activity's
     * fields when a request completes.
     */
    private final OnLoginDone onDoneListener = new OnLoginDone();
    private final OnForgotPasswordDone onForgotPasswordDoneListener = new OnForgotPasswordDone();
    private final KeyboardUtils keyboardUtils = new KeyboardUtils(this);

    private EditText email;
    private EditText password;
    private boolean showOldBootOption;
    private DataModel dataModel = new DataModel(this);
    private Button oldLoginButton;
    /**
     * Every control that setHourglass disables while a request runs and that keyboardUtils lowers
     * the keyboard from. It is filled at the end of onCreate and must be set before onResume or
     * onWindowFocusChanged use it.
     */
    private View []views;
    private boolean serviceActivityMode = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity_layout);

        final Intent intent = getIntent();
        // Without an intent both flags keep their defaults of false, so the old-boot button stays
        // hidden.
        if (intent != null) {
            // Old boot button shown only if migration supported in the first place, and also if extra says so.
            showOldBootOption = Definitions.features.facebookOrGoogleMigrationSupported && intent.getBooleanExtra(SHOW_OLD_BOOT_BUTTON_EXTRA, true);
            this.serviceActivityMode = intent.getBooleanExtra(RUN_AS_SERVICE_LOGIN_ACTIVITY_EXTRA, false);
        }

        LandingSequenceCommonUI.setTitle(this, R.id.logoTitle, getString(R.string.log_in_to_zula));
        email = LandingSequenceCommonUI.setEditText(this, R.id.loginEmail, getString(R.string.email_address_hint), InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, new OnEmailEditorAction());
        password = LandingSequenceCommonUI.setEditText(this, R.id.loginPassword, getString(R.string.password_hint),
                InputType.TYPE_TEXT_VARIATION_PASSWORD, new OnPasswordEditorAction());
        // Replaces the type given to setEditText, which lacks the text class, with the text class
        // plus the password variation.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button loginButton = LandingSequenceCommonUI.setButton(this, R.id.loginButton, getString(R.string.log_in), new OnLoginButton());
        Button forgotPasswordButton = LandingSequenceCommonUI.setButton(this, R.id.loginForgotPassword, getString(R.string.forgot_password), new OnForgotPasswordButton());
        forgotPasswordButton.setBackgroundColor(Color.TRANSPARENT);
        oldLoginButton = LandingSequenceCommonUI.setButton(this, R.id.doOldBootButton, getString(R.string.facebook_or_google_login), new OnOldBootButton());
        oldLoginButton.setBackgroundColor(Color.TRANSPARENT);

        views = new View[]{email, password, oldLoginButton, loginButton, forgotPasswordButton};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // simple way to fully make this screen respond by the flag set in an intent from somewhere.
        showOldBootOption = showOldBootOption && dataModel.allowOldBoot();
        // Runs on every resume, so the form is refreshed each time this screen comes back to the
        // front.
        populate(email, password, oldLoginButton);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The keyboard is lowered each time the window regains focus, e.g. after a dialog closes.
        if (hasFocus) {
            keyboardUtils.takeKeyboardDownFromViews(views);
        }
    }

    private void populate(EditText email, EditText password, Button oldLoginButton) {
        oldLoginButton.setVisibility(showOldBootOption ? View.VISIBLE : View.GONE);
        keyboardUtils.takeKeyboardDownFromViews(views);

        // The stored id fills the field only when it is a valid email; otherwise the field keeps
        // its current text.
        String registeredMail = dataModel.getUserIdIfUserAlreadyHasOne();
        if (StrUtils.isValidEmail(registeredMail)) {
            email.setText(registeredMail);
        }
        boolean alreadyRegisteredToFbOrGoogle = dataModel.isLoggedInAsFacebookOrGoogle();
        // For accounts reported by isLoggedInAsFacebookOrGoogle the email is locked and greyed,
        // and focus moves to the password.
        email.setEnabled(!alreadyRegisteredToFbOrGoogle);
        email.setTextColor(getResources().getColor(alreadyRegisteredToFbOrGoogle ? R.color.solid_lt_grey : R.color.solid_white));

        if (alreadyRegisteredToFbOrGoogle) {
            // Regardless of what happens later, make it harder to put the mail in the keyboard.
            email.setSelected(false);
            // Won't allow changing the email, but make it harder to allow typing/editing it
            password.requestFocus();
            password.setSelected(true);
        }
    }

    private void callLogin() {
        String mailTxt = StrUtils.fromEditable(email.getText());
        // The form stays locked until OnLoginDone unlocks it.
        setHourglass(true);
        // The email is stored before the request is sent, whatever the outcome of the login.
        dataModel.storeMail(mailTxt);
        dataModel.loginSequence(mailTxt, StrUtils.fromEditable(password.getText()), onDoneListener);
    }

    private void setHourglass(boolean set) {
        // All controls are disabled while set is true and re-enabled when it is false.
        for (View view: views) {
            view.setEnabled(!set);
        }
        LandingSequenceCommonUI.setHourglass(this, R.id.logoTitle, R.drawable.login_zula_logo, set);
        if (set) {
            keyboardUtils.takeKeyboardDownFromViews(views);
        }
    }

    private class OnOldBootButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            setHourglass(true);

            //Report success so the calling activity finishes as well
            setResult(RESULT_OK);
            // The next screen is started before finish(). This screen stays locked because it is
            // closing.
            startActivity(new Intent(LoginActivity.this, FacebookGoogleActivity.class));
            finish();
        }
    }

    private class OnForgotPasswordDone implements DataModel.OnDone {
        @Override
        public void onDone(final DataModel.What what, final TransportResult result) {
            // The callback may arrive off the UI thread, so view work is posted to it, and skipped
            // if the screen is already closing.
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!LoginActivity.this.isFinishing()) {
                        setHourglass(false);
                        if (result.isSuccess()) {
                            SimpleDialogue.show(LoginActivity.this, "Done", "Reminder sent", true, null);
                        } else {
                            SimpleDialogue.show(LoginActivity.this, "Sorry", "Request failed", true, null);
                        }
                    }
                }
            });
        }
    }

    private class OnForgotPasswordButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The form is locked first. An invalid email unlocks it right away, while a valid one
            // stays locked until OnForgotPasswordDone.
            setHourglass(true);
            Editable emailAddress = email.getText();
            if (StrUtils.isValidEmail(StrUtils.fromEditable(emailAddress))) {
                String emailAsString = emailAddress.toString();
                dataModel.forgotPassword(emailAsString, onForgotPasswordDoneListener);
            } else {
                SimpleDialogue.show(LoginActivity.this, "Error", getString(R.string.invalidEmail));
                setHourglass(false);
            }
        }
    }

    private class OnLoginDone implements DataModel.OnDone {
        @Override
        public void onDone(final DataModel.What what, final TransportResult result) {
            // Posted to the UI thread because the views and activity result may only be touched
            // there.
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!LoginActivity.this.isFinishing()) {
                        setHourglass(false);
                        if (result.isSuccess()) {
                            // Unless running as a service login activity, boot on after a successful login.
                            setResult(RESULT_OK);
                            if (!serviceActivityMode) {
                                // boot closes this screen through FinishActivityRunnable only
                                // after the next activity has started.
                                LandingSequenceCommonUI.boot(LoginActivity.this, new LandingSequenceCommonUI.FinishActivityRunnable(LoginActivity.this));
                            } else {
                                finish();
                            }
                        } else {
                            // An IOException counts as a network failure: the user gets a generic
                            // network message instead of the server text.
                            if (result.getException() instanceof IOException) {
                                setResult(RESULT_FAILURE, new Intent().putExtra(FAILURE_REASON_EXTRA, NETWORK_REASON));
                                SimpleDialogue.show(LoginActivity.this, "Sorry", getString(R.string.network_error_message));
                            } else {
                                setResult(RESULT_FAILURE, new Intent().putExtra(FAILURE_REASON_EXTRA, result.getMessage()));
                                SimpleDialogue.show(LoginActivity.this, "Sorry", "Failed to login\n" + result.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    //Listener for login button
    private class OnLoginButton implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The validator shows its own error dialog, so an invalid form needs no further
            // handling here.
            boolean isDataValid = LandingSequenceCommonUI.validateCredentialsAndDisplayDialog(LoginActivity.this, email, password);
            if (isDataValid) {
                callLogin();
            }
        }
    }

    private class OnPasswordEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // 'done' on the password field logs in
            if (actionId == EditorInfo.IME_ACTION_DONE
                    && LandingSequenceCommonUI.validateCredentialsAndDisplayDialog(LoginActivity.this, email, password)) {
                callLogin();
            }
            // Returning false for every action, done included, leaves the framework's default
            // editor handling in place.
            return false;
        }
    }

    private class OnEmailEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the password field acts on editor actions
            return false;
        }
    }
}
