/*
 * Shared static helpers for the login screens. Each view helper finds a view by id and casts it,
 * so the current layout must hold a view of that type under the id. The credential check shows its
 * own error dialog and returns false. The hourglass helper puts an animation above a title view
 * and later swaps in a still drawable. The Activity form of boot starts BootService and requests a
 * session token. Its callback reads the Session record to choose between the verification screen
 * and HubActivity, then runs a caller-supplied runnable, usually FinishActivityRunnable, so the
 * caller closes behind the new screen.
 */
package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.services.BootService;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import org.json.JSONObject;

public class LandingSequenceCommonUI {
    /**
     * setContentView must already have run with a layout holding a Button under containerId. The
     * button is returned so callers can style it further.
     */
    public static Button setButton(Activity parentActivity, int containerId, String caption, android.view.View.OnClickListener onClickListener) {
        Button button = (Button) parentActivity.findViewById(containerId);
        button.setText(caption);
        button.setOnClickListener(onClickListener);
        return button;
    }

    /**
     * The input type set here can be replaced afterwards, as the password fields do by calling
     * setInputType again.
     */
    public static EditText setEditText(Activity parentActivity, int containerId, String hint, int inputType, TextView.OnEditorActionListener editorActionListener) {
        EditText result = (EditText) parentActivity.findViewById(containerId);
        result.setHint(hint);
        result.setInputType(inputType);
        result.setOnEditorActionListener(editorActionListener);
        return result;
    }

    /**
     * Validates the given fields and shows an error dialog if any is invalid.
     *
     * @return true if the credentials are valid
     */
    public static boolean validateCredentialsAndDisplayDialog(Activity parentActivty, EditText email, EditText passwordTextEdit) {
        // A null email field counts as valid, so a screen without one validates only the password.
        boolean emailValid = (email == null) || StrUtils.isValidEmail(StrUtils.fromEditable(email.getText()));
        String password = StrUtils.fromEditable(passwordTextEdit.getText());
        boolean passwordValid = (passwordTextEdit == null) || StrUtils.isValidPassword(password);

        if (!emailValid || !passwordValid) {
            String emailTxt = parentActivty.getString(R.string.email);
            String passTxt = parentActivty.getString(R.string.password);

            // The message names only the failing field: valid email means the password failed,
            // valid password means the email failed, otherwise both, e.g. "Illegal email and
            // password" with those captions from the string resources.
            SimpleDialogue.show(parentActivty, "Error", "Illegal " + (emailValid ? passTxt : (passwordValid ? emailTxt : emailTxt + " and " + passTxt)));
            return false;
        } else {
            return true;
        }
    }

    public static void setTitle(Activity parentActivity, int containerId, String string) {
        TextView title = (TextView) parentActivity.findViewById(containerId);
        title.setText(string);
    }

    /**
     * @param staticDrawableOnStop drawable shown once the hourglass stops, or 0 for none
     * @param run true if the hourglass should be set and started. False to stop it and show staticDrawableOnStop instead.
     */
    public static void setHourglass(Activity parentActivity, int titleId, int staticDrawableOnStop, boolean run) {
        TextView title = (TextView) parentActivity.findViewById(titleId);
        // If the drawable lookup yields null, both branches are skipped and the title is left
        // unchanged.
        AnimationDrawable animationDrawable = (AnimationDrawable) parentActivity.getResources().getDrawable(com.belrarex.zula.R.drawable.loading_animation);
        if (animationDrawable != null) {
            if (run) {
                try {
                    // The animation sits above the title text as its top compound drawable. Any
                    // exception while setting or starting it is swallowed.
                    title.setCompoundDrawablesWithIntrinsicBounds(null, animationDrawable, null, null);
                    animationDrawable.start();
                } catch (Exception ex) {
                    // Ignored, the hourglass is cosmetic only
                }
            } else {
                animationDrawable.stop();
                // A zero id clears the top drawable entirely, as the migration screen requests.
                Drawable onStopDrawable = staticDrawableOnStop != 0 ? parentActivity.getResources().getDrawable(staticDrawableOnStop) : null;
                title.setCompoundDrawablesWithIntrinsicBounds(null, onStopDrawable, null, null);
            }
        }
    }

    /**
     * Handed to boot and other asynchronous paths so the activity closes only after the next
     * screen has been started. It skips finish() when already finishing, so running it twice does
     * no harm.
     */
    public static class FinishActivityRunnable implements Runnable {
        private Activity activity;

        public FinishActivityRunnable(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            if (!activity.isFinishing()){
                activity.finish();
            }
        }
    }

    public static void launchHubActivity(Context context) {
        //FLAG_ACTIVITY_CLEAR_TOP with SINGLE_TOP reuses an existing HubActivity and closes all activities on top of it.
        Intent intent = new Intent(context, HubActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
            // otherwise Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Boot sequence overload for non UI context
     */
    public static void boot(Context context) {
        // Opens the hub at once, without waiting for a session or checking the verification nag.
        BootService.startBoot(context);
        launchHubActivity(context);
    }

    /**
     * The route is chosen inside the refresh callback from the Session singleton's record, not
     * from the JSON reply passed to it.
     */
    public static void boot(final Activity context, final Runnable onAnotherActivityLaunch ) {
        BootService.startBoot(context);
        DataModel dataModel = new DataModel(context);
        dataModel.requestSessionToken(new DataKeeper.OnRefreshDoneListener() {
            @Override
            public void onDone(JSONObject sessionReply) {
                Session session = Session.getInstance();
                final SessionReply sessionRecord = session.getSessionRecord();

                // The verification screen is shown when the server asks for the nag, or when the
                // nag-faking debug flag is on and the FakeMailVerificationNag preference is set.
                if (sessionRecord.isShowVerifyNag() || 
                        (Definitions.DebugFeatures.EmailVerify.enableNagFaking && 
                         Preferences.getBooleanPref(context, "FakeMailVerificationNag", false))) {
                    context.startActivity(new Intent(context, LoginVerificationActivity.class));
                } else {
                    launchHubActivity(context);
                }

                // This runs after the next activity has been started, so with
                // FinishActivityRunnable the caller closes behind it. A null runnable leaves the
                // caller open.
                if (onAnotherActivityLaunch != null) {
                    onAnotherActivityLaunch.run();
                }
            }
        }, false);
    }
}
