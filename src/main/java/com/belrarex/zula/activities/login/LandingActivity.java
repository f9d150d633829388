package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.splash_slides.IntroSlideShowActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.CacheMaintenance;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;

import org.json.JSONObject;

/**
 * Entry screen of the login sequence. It shows the intro slides until they are completed once,
 * then boots straight on when a migrated user holds a valid session, routes Facebook/Google users
 * to login or migration, and otherwise offers the register and login buttons.
 */
public class LandingActivity extends Activity {
    /**
     * These request codes tell results apart in onActivityResult, so each must stay distinct.
     */
    private static final int REGISTER_ACTIVITY_REQUEST_CODE = 1;
    private static final int LOGIN_ACTIVITY_REQUEST_CODE = 2;
    private static final int SLIDESHOW_ACTIVITY_REQUEST_CODE = 3;
    private boolean bootStarted = false;

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent() calls see the newest one rather than the
        // one that created the activity.
        setIntent(intent);
        super.onNewIntent(intent);

        Log.d(Definitions.BOOT_TAG, "recycling " + getClass().getSimpleName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(Definitions.BOOT_TAG, "Creating " + getClass().getSimpleName());
        // Files cached under an older scheme go before any cache is read.
        new CacheMaintenance().checkCacheVersion(this);

        //General design attempted here is:
        //If there is a good session nothing else matters and we start boot into Hub
        if (shouldShowSlides()) {
            // Show intro splash screens
            startActivityForResult(new Intent(this, IntroSlideShowActivity.class),
                    SLIDESHOW_ACTIVITY_REQUEST_CODE);
        } else {
            // Didn't show slides but still need to navigate further.
            if (checkAndNavigateFurther(new LandingSequenceCommonUI.FinishActivityRunnable(this))) {
                // Navigated further, don't render this screen
                return;
            }
        }

        // Show the landing screen.
        setContentView(R.layout.landing_activity_layout);
        LandingSequenceCommonUI.setTitle(this, R.id.logoTitle, getString(R.string.welcome_to_zula));
        LandingSequenceCommonUI.setButton(this, R.id.newAccountButton, getString(R.string.create_a_new_acount), new OnNewAccount());
        LandingSequenceCommonUI.setButton(this, R.id.alreadyHaveAccountButton, getString(R.string.already_have_one), new OnLogin());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate and after every returned result. It is skipped
        // once finish() has been called or the boot was started, so navigation is not repeated.
        if (! isFinishing() && !bootStarted) {
            checkAndNavigateFurther(new LandingSequenceCommonUI.FinishActivityRunnable(this));
        }
    }

    /**
     * Check what to do next. If a valid session exists, boot on into the main flow and return true
     * so this screen isn't rendered. For users logged in with Facebook or Google, a fresh session
     * is requested and used to pick the login or migration activity.
     *
     * @param whenDone a runnable to run after done, normally to close the calling activity
     * @return true iff the boot was started
     */
    private boolean checkAndNavigateFurther(final Runnable whenDone) {
        // Holds the return value, and is true only when the boot branch ran.
        boolean bootLaunched = false;

        final DataModel dataModel = new DataModel(this);

        // Both conditions are needed. A valid session on a user who has not migrated falls through
        // to the Facebook/Google branch or to the plain landing screen.
        if (dataModel.isAlreadyMigratedToPurple() && dataModel.hasValidSession()) {
            // User is known, didn't log out explicitly, and did migrate.
            // (Didn't migrate or didn't log out is treated the same)
            setContentView(R.layout.busy_waiting_screen);
            ImageView imageView = (ImageView) findViewById(R.id.widgetIcon1);
            ImageViewUtils.startHourglassAnimation(imageView);

            dataModel.requestSessionToken(true);
            // whenDone runs inside boot's refresh callback after the hub or verification screen is
            // started, so this screen stays behind the busy screen until then.
            LandingSequenceCommonUI.boot(this, whenDone);
            bootLaunched = true;
            bootStarted = true;
        } else if (Definitions.features.facebookOrGoogleMigrationSupported && dataModel.isLoggedInAsFacebookOrGoogle()) {
            // need to ask for migration if we haven't already.

            //Go get the new session now and use results to decide if we need to use the migrator.
            LandingSequenceCommonUI.setHourglass(this, R.id.logoTitle, R.drawable.login_zula_logo, true);
            // The decision is read from the Session singleton, not from sessionReply. A stored
            // password sends the user to LoginActivity, otherwise to the migration screen.
            dataModel.requestSessionToken(new DataKeeper.OnRefreshDoneListener() {
                @Override
                public void onDone(JSONObject sessionReply) {
                    final Session session = Session.getInstance();
                    final SessionReply sessionRecord = session.getSessionRecord();
                    final boolean forOldUser = sessionRecord.hasPassword();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply may arrive after this activity was closed, and then
                            // nothing is started.
                            if (!isFinishing()) {
                                LandingSequenceCommonUI.setHourglass(LandingActivity.this, R.id.logoTitle, R.drawable.login_zula_logo, false);
                                if (forOldUser) {
                                    // With the extra set to false, LoginActivity hides its
                                    // Facebook/Google login button.
                                    startActivity(new Intent(LandingActivity.this, LoginActivity.class).putExtra(LoginActivity.SHOW_OLD_BOOT_BUTTON_EXTRA, false));
                                } else {
                                    //look and act differently only for new users
                                    startActivity(new Intent(LandingActivity.this, LoginByMigrationActivity.class));
                                }
                                // Finishing after starting the next screen keeps Back from
                                // returning here.
                                finish();
                            }
                        }
                    });
                }
            }, true);

            // Returns false, so the landing layout renders under the hourglass while the refresh
            // is pending. Navigation happens in the callback.
            bootLaunched = false;
        } else {
            bootLaunched = false;
        }

        return bootLaunched;
    }

    /*
     * Slides are shown until the slideshow is completed once, or always when forced by the debug flag.
     */
    private boolean shouldShowSlides() {
        // The preference defaults to true, so a fresh install shows the slides.
        return Definitions.DebugFeatures.forceSlides ||
                Preferences.getBooleanPref(this, "ShowIntroSlideShow", true);
    }

    private void makeSlideshowVisibleNextTime(boolean visibleNextTime) {
        // Must use the same key as shouldShowSlides.
        Preferences.setBooleanPref(this, "ShowIntroSlideShow", visibleNextTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REGISTER_ACTIVITY_REQUEST_CODE:
            case LOGIN_ACTIVITY_REQUEST_CODE: {
                // On cancel or RESULT_FAILURE the landing screen stays, so the user can choose
                // again.
                if (resultCode == RESULT_OK) {
                    //registration or login succeeded, exit this activity
                    finish();
                }
                break;
            }
            case SLIDESHOW_ACTIVITY_REQUEST_CODE:
                // Only a completed slideshow (RESULT_OK) turns the slides off. Backing out of it
                // shows them again on the next launch.
                if (resultCode == RESULT_OK) {
                    makeSlideshowVisibleNextTime(false);
                }
                // Runs whatever the slideshow result, because onCreate skipped this check while
                // the slides were shown.
                checkAndNavigateFurther(new LandingSequenceCommonUI.FinishActivityRunnable(this));
                break;
        }
    }

    /**
     * Started for a result so that a successful login also closes this screen.
     */
    private class OnLogin implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), LoginActivity.class);
            startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Started for a result so that a successful registration also closes this screen.
     */
    private class OnNewAccount implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), RegistrationActivity.class);
            startActivityForResult(intent, REGISTER_ACTIVITY_REQUEST_CODE);
        }
    }

}
