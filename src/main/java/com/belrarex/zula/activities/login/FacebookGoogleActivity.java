/*
 * Lets the user choose Facebook or Google sign-in, then turns a completed Google sign-in into a
 * server session and sends the user to the next screen. A button click asks DataModel for a
 * session token without forcing a refresh, then starts the chosen provider. Google sign-in runs
 * through GoogleLoginActivity with startActivityForResult; on success onActivityResult records the
 * provider in the "lastLoggedAs" preference and havingUserToken forces a session refresh while the
 * hourglass is shown. OnSessionReadyListener hides the hourglass and, on success, opens
 * LoginActivity or LoginByMigrationActivity, finishing this activity. The Facebook path only logs
 * and returns false.
 */
package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.ShShGeneralUtils;
import com.belrarex.zula.SocialNetSendingDelegate;
import com.belrarex.zula.activities.GoogleLoginActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.constants.Login;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import org.json.JSONObject;

public class FacebookGoogleActivity extends Activity {
    private FacebookDelegate facebookDelegate;
    /**
     * DataModel keeps this activity as its Context; the field is built before onCreate, and the
     * constructor only stores the reference.
     */
    DataModel dataModel = new DataModel(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_google_layout);

        findViewById(R.id.facebookButton).setOnClickListener(new SetLastLoggedInAs(Login.LOGGED_IN_USING_FACEBOOK));
        findViewById(R.id.googleButton).setOnClickListener(new SetLastLoggedInAs(Login.LOGGED_IN_USING_GOOGLE));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == GoogleLoginActivity.REQUEST_TYPE_GOOGLE_LOGIN) {
            if(resultCode == Activity.RESULT_OK) {
                // The provider is recorded only on RESULT_OK, so a cancelled Google sign-in leaves
                // "lastLoggedAs" and the session request untouched.
                Preferences.setIntPref(this, "lastLoggedAs", Login.LOGGED_IN_USING_GOOGLE);
                havingUserToken();
            }
        } else
        if(requestCode == GoogleLoginActivity.REQUEST_TYPE_GOOGLE_LOGOUT) {
            if(resultCode == Activity.RESULT_OK) {
                // doGoogleLogout already writes N_A before launching the logout request, so this
                // repeats that value once the logout reports success.
                Preferences.setIntPref(this, "lastLoggedAs", Login.N_A);
            }
        }
    }

    /**
     * One listener class serves both buttons, keyed by the provider constant; a value matching
     * neither constant only triggers the token request.
     */
    private class SetLastLoggedInAs implements View.OnClickListener {
        private final int lastLoggedInAs;
        public SetLastLoggedInAs(int lastLoggedInAs) {
            super();
            this.lastLoggedInAs = lastLoggedInAs;
        }

        @Override
        public void onClick(View v) {
            // Ensure we have a session token
            dataModel.requestSessionToken(false);

            if (lastLoggedInAs == Login.LOGGED_IN_USING_GOOGLE) {
                doGoogleLogin();
            } else if (lastLoggedInAs == Login.LOGGED_IN_USING_FACEBOOK) {
                // doFacebookLogin returns false as written, so tryingSilentLogin stays false.
                tryingSilentLogin = doFacebookLogin(true);
            }
        }
    }

    private boolean tryingSilentLogin = false;

    public boolean doFacebookLogin(boolean tryInBackground) {
        Log.i(Definitions.LOG_TAG, String.format("dbg: FB logging in..."));

        return false;
    }


    private class FacebookDelegate implements SocialNetSendingDelegate {

        @Override
        public void updateUIFromAccountRequest(String fbToken, String token) {
        }
    }

    private void doFacebookLogout() {
        Log.i(Definitions.LOG_TAG, String.format("dbg: FB logging out..."));

        if(!ShShGeneralUtils.IsInternetConnected(this)) {
            Toast toast = Toast.makeText(FacebookGoogleActivity.this,
                                         R.string.toast_no_internet,
                                         Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    private class OnSessionReadyListener implements DataKeeper.OnRefreshDoneListener {
        /**
         *
         * @param jsonSessionToken The obtained token packed as a json object
         */
        @Override
        public void onDone(JSONObject jsonSessionToken) {
            // The hourglass touches views, so it is switched off through runOnUiThread, and
            // skipped once the activity is finishing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing())
                        hourglass(false);
                }
            });

            // The session JSON is wrapped in a TransportResult only to test success; on failure
            // the user stays on this screen with an error dialog.
            TransportResult result = new TransportResult(jsonSessionToken);
            if (!result.isSuccess()) {
                SimpleDialogue.show (  FacebookGoogleActivity.this
                                     , "Error", "Could not login with your credentials");
            } else {
                // Aha, it has become possible to talk to the server
                String userMail = dataModel.getUserIdIfUserAlreadyHasOne();
                // getUserIdIfUserAlreadyHasOne returns an email only when the session record has
                // both a password and a valid email, meaning a Zula account already exists.
                if(StrUtils.isValid(userMail)) {
                    // There exists a 'zula login' session key. We can use that instead of 'logging out'...
                    startLoginActivityWithLoginName();
                } else {
                    // The session is either facebook or google, only allow migration
                    startMigrationActivity();
                }
            }
        }
    }

    private void doGoogleLogin() {
        sendGoogleLoginRequest(GoogleLoginActivity.REQUEST_TYPE_GOOGLE_LOGIN);
    }

    private void doGoogleLogout() {
        Preferences.setIntPref(this, "lastLoggedAs", Login.N_A);
        sendGoogleLoginRequest(GoogleLoginActivity.REQUEST_TYPE_GOOGLE_LOGOUT);
    };

    private void sendGoogleLoginRequest(int requestType) {
        Intent intent = new Intent(this, GoogleLoginActivity.class);
        intent.putExtra("RequestType", requestType);
        startActivityForResult(intent, requestType);
    }

    private void startMigrationActivity() {
        Intent loginActivityIntent = new Intent(this, LoginByMigrationActivity.class);
        // The stored "userEmail" preference prefills the migration form, falling back to an empty
        // string when none is saved.
        loginActivityIntent.putExtra("EmailExtra", Preferences.getStringPref(this, "userEmail", ""));

        // FLAG_ACTIVITY_CLEAR_TOP together with the finish call below keeps this chooser off the
        // back stack.
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginActivityIntent);
        // Finish the current activity
        // so this one can no longer be returned to
        finish();
    }

    /** Starts the login activity without the old boot button.
     */
    private void startLoginActivityWithLoginName() {
        Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        // Passing false here makes LoginActivity hide the old boot button for users arriving from
        // this screen.
        loginActivityIntent.putExtra("ShowOldBootButtonExtra", false);
        startActivity(loginActivityIntent);
        // Finish the current activity
        // so this one can no longer be returned to
        finish();
    }

    private void hourglass(boolean on) {
        ImageView hourglassImageView = (ImageView)findViewById(R.id.hourglassImage);
        // While waiting, both buttons and the prompt are disabled and made INVISIBLE, keeping
        // their layout space, while the hourglass goes from GONE to VISIBLE; passing false
        // reverses every step.
        int[] children = {R.id.facebookButton, R.id.googleButton, R.id.pleaseChoose};
        for(int child : children) {
            View childView = findViewById(child);
            childView.setEnabled(!on);
            childView.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
        }
        if(on) {
            hourglassImageView.setVisibility(View.VISIBLE);
            ImageViewUtils.startHourglassAnimation(hourglassImageView);
        } else {
            hourglassImageView.setVisibility(View.GONE);
            ImageViewUtils.stopHourglassAnimation(hourglassImageView);
        }
    }

    private void havingUserToken() {
        // forceRefresh is true so the token is fetched again after the new Google sign-in rather
        // than reused; the listener then hides the hourglass shown on the next line.
        dataModel.requestSessionToken(new OnSessionReadyListener(), true);
        hourglass(true);
    }
}
