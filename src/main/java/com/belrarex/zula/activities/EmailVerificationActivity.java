/*
 * Lets the user set, replace, resend or remove the personal email address tied to their account,
 * while also showing the group's own address. onCreate reads the group details, verification state
 * and suggested names from the starting intent, wires the buttons, then populateScreen fills the
 * title, the group address and the editable field from stored user details and the
 * "RequestedUserVerifyMail" preference. The verify button either submits the typed address or, in
 * the Verified state with an invalid entry, deletes the stored one. Both network calls run on a
 * JobManager worker and post back to the UI thread to show a dialogue and finish. A busy flag,
 * changed only through setBusy, stops a second press from starting another request while one is
 * running.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.UserTransport;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.model.server_interface.types.UserDetails;
import com.belrarex.zula.model.state_machines.MailVerificationState;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EmailVerificationActivity extends Activity {
   public static final String MISSION_MODE_EXTRA                   = "MissionModeExtra";
   public static final String GROUP_DETAILS_EXTRA                  = "groupDetailsStructure";
   public static final String SUGGESTED_GROUP_NAMES_EXTRA = "SuggestedGroupNames";
   public static final String STATE_OF_VERIFICATION_EXTRA  = "StateOfVerification";
   public static final String REPLIED_USER_EMAIL_EXTRA    = "userEmailExtra";
   /**
    * Result code sent back to the caller when the response is null or its return_code is neither
    * 200 nor 409.
    */
   public static final int    RESULT_NETWORK_FAULT         = -100;
   /**
    * Result code used when the server answers with return_code 409.
    */
   private static final int    RESULT_ALREADY_BELONGS_TO_ANOTHER = -101;
   /**
    * Names supplied by the caller; only the first is read, as the local part of the group address
    * when the group has none.
    */
   private              String[] suggestedEmails;
   /**
    * Static, so it is shared by every instance; onCreate fills it and both the screen title and
    * the analytics name are looked up by the current state. No entry is ever put for Unknown, so
    * that state gets a null title and no screen report.
    */
   private static final Map<MailVerificationState, String> titleMap = new HashMap<>();
   /**
    * True while a request is in flight; changed only through setBusy.
    */
   private                  boolean                        busy     = false;

   private GroupDetails groupDetails = null;

   /**
    * Stays Unknown unless the intent supplies a state name; valueOf throws
    * IllegalArgumentException for a name that is not a constant of the enum.
    */
   private MailVerificationState mailVerificationState = MailVerificationState.Unknown;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.zula_mail_verification_screen);
      Intent   intent                = getIntent();
      groupDetails = (GroupDetails) intent.getSerializableExtra(GROUP_DETAILS_EXTRA);
      String verificationStateAsString = intent.getStringExtra(STATE_OF_VERIFICATION_EXTRA);
      if (StrUtils.isValid(verificationStateAsString)) {
         mailVerificationState = MailVerificationState.valueOf(verificationStateAsString);
      }

      suggestedEmails = intent.getStringArrayExtra(SUGGESTED_GROUP_NAMES_EXTRA);

      // A missing extra defaults to mission mode, which also selects the explanation text below.
      boolean missionMode = intent.getBooleanExtra(MISSION_MODE_EXTRA, true);
      if (missionMode) {
         setTitleMapForMissionMode();
      }
      else {
         setTitleMapForProfileMode();
      }

      TextView groupMailExplanation = ((TextView) findViewById(R.id.groupMailExplanation));
      groupMailExplanation.setText(missionMode ? R.string.send_email_to_this_space_at : R.string.to_send_email_directly_to_space);


      findViewById(R.id.screen_title_right_button).setVisibility(View.GONE);


      findViewById(R.id.screen_title_left_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });

      findViewById(R.id.clearEmailButton).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ((EditText) findViewById(R.id.emailToVerify)).setText("");
         }
      });

      findViewById(R.id.emailVerifyButton).setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            String emailAddress = getEmailFromUi();
            // setBusy(true) returns false when a request is already running, so a repeated tap
            // does nothing until busy is cleared.
            if (setBusy(true)) {
               if (StrUtils.isValidEmail(emailAddress)) {
                  // Refuses an address that is already among the verified ones while in the
                  // Verified state, since replacing an address with itself achieves nothing.
                  if (mailAlreadyVerified(emailAddress) && mailVerificationState == MailVerificationState.Verified) {
                     setBusy(false);
                     SimpleDialogue.show(EmailVerificationActivity.this, "Invalid Email",
                                         getString(R.string.enter_a_different_email_to_replace_the_current));
                  }
                  else {
                     // Stored before submitting so populateScreen can restore the requested
                     // address if the field later holds no valid email.
                     Preferences.setStringPref(EmailVerificationActivity.this, "RequestedUserVerifyMail", emailAddress);
                     submit(emailAddress);
                  }
               }
               else { // the email is not valid
                  // In the Verified state an invalid or empty field is taken as a request to
                  // remove the last requested address.
                  if (mailVerificationState == MailVerificationState.Verified) {
                     String verifiedEmail = Preferences.getStringPref(EmailVerificationActivity.this,
                                                                      "RequestedUserVerifyMail",
                                                                      "");
                     if (StrUtils.isValid(verifiedEmail)) {
                        deleteRegisteredMail(verifiedEmail);
                        // Cleared so the next populateScreen does not put the removed address back
                        // into the field.
                        Preferences.setStringPref(EmailVerificationActivity.this, "RequestedUserVerifyMail", "");
                     }
                     else {
                        // Nothing stored to remove, so only the busy flag is released.
                        setBusy(false);
                     }
                  }
                  else {
                     SimpleDialogue.show(EmailVerificationActivity.this, "Invalid Email",
                                         "Please enter a valid email address");
                     setBusy(false);
                  }
               }
            }
         }
      });

      populateScreen();
   }

   @Override
   protected void onResume() {
      super.onResume();
      String name = titleMap.get(mailVerificationState);
      if (name != null) {
         GoogleAnalytics.GA_SCREEN(this, name);
      }
   }

   private void setTitleMapForMissionMode() {
      titleMap.put(MailVerificationState.Verified, "Replace Selected Email");
      titleMap.put(MailVerificationState.Pending, "Resend Verification Email");
      titleMap.put(MailVerificationState.TabulaRasa, "Set Selected Email");
   }

   private void setTitleMapForProfileMode() {
      titleMap.put(MailVerificationState.Verified, "Replace Selected Email");
      titleMap.put(MailVerificationState.Pending, "Resend Verification Email");
      titleMap.put(MailVerificationState.TabulaRasa, "Set Selected Email");
   }

   private boolean mailAlreadyVerified(String mail) {
      boolean         result   = false;
      final UserDetails details  = loadUserDetails();
      final String[]    verified = details.getVerifiedEmails();
      for (String eMail : verified) {
         if (eMail.equals(mail)) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * The delete call runs on a JobManager worker to keep network work off the UI thread; every UI
    * change it makes is posted with runOnUiThread.
    */
   private void deleteRegisteredMail(final String verifiedMail) {
      final Runnable deleter = new Runnable() {
         @Override
         public void run() {
            String sessionToken = Session.getInstance().getToken(EmailVerificationActivity.this);
            JSONObject     response  = new UserTransport().userDeleteMail(sessionToken, verifiedMail);
            TransportResult result   = new TransportResult(response);
            if (result.isSuccess()) {
               // A successful delete confirms and closes; a failed one shows an error.
               EmailVerificationActivity.this.informUserAfterDeleting(verifiedMail);
            }
            else {
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     setBusy(false);
                     SimpleDialogue.show(EmailVerificationActivity.this, "Error",
                                         "Unfortunately, could not remove " + verifiedMail);
                  }
               });
            }
         }
      };
      new JobManager().submit(deleter);
   }

   /**
    * Posts a confirmation dialogue whose Runnable calls finish, so the screen closes only after
    * the user has seen it.
    */
   private void informUserAfterDeleting(final String verifiedMail) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            SimpleDialogue.show(EmailVerificationActivity.this, "Done", "Email removed " + verifiedMail, true,
                                new Runnable() {
                                   @Override
                                   public void run() {
                                      finish();
                                   }
                                });
         }
      });
   }

   /**
    * Reads user details stored under "UserDetails" and the saved preference, so the field reflects
    * the last known state each time the screen opens.
    */
   private void populateScreen() {
      TextView title = ((TextView) findViewById(R.id.screen_title_text));
      title.setText(titleMap.get(mailVerificationState));

      TextView mailLabel = (TextView) findViewById(R.id.zulaEmail);
      if (groupDetails != null) {

         boolean isValidGroupMail = StrUtils.allValid(groupDetails.getGroupEmail(), groupDetails.getGroupEmailDomain());
         if (isValidGroupMail) {
            String groupEmailAddress = groupDetails.getWholeEmail();
            mailLabel.setText(groupEmailAddress);
         }
         else {
            if (suggestedEmails != null) {
               mailLabel.setText(suggestedEmails[0] + "@" + groupDetails.getGroupEmailDomain());
            }
         }
      }
      else {
         mailLabel.setText( getString( R.string.email_address_shown_in_its_mission));
      }

      EditText eMail = (EditText) findViewById(R.id.emailToVerify);
      final UserDetails details = loadUserDetails();
      String[]          mails   = details.getPendingMails();
      // Prefill order: first pending address, else first verified address, else an address guessed
      // from the user's handles.
      if (mails.length > 0) {
         eMail.setText(mails[0]);
      }
      else {
         mails = details.getVerifiedEmails();
         if (mails.length > 0) {
            eMail.setText(mails[0]);
         }
         else {
            substituteGuessedMail( eMail, details);
         }
      }

      String emailAddress = String.valueOf(eMail.getText());
      // A valid prefilled address becomes the saved request; otherwise the field is overwritten
      // with the saved one, or emptied when none is saved.
      if (StrUtils.isValidEmail(emailAddress)) {
         Preferences.setStringPref(this, "RequestedUserVerifyMail", emailAddress);
      }
      else {
         String userEMail = Preferences.getStringPref(this, "RequestedUserVerifyMail", "");
         eMail.setText(userEMail);
      }
   }

   private void substituteGuessedMail(EditText mailUiField, UserDetails details) {
      String[]  ids         = details.getIdsAsHandles();
      boolean found = false;
      for (int i = ids.length - 1; !found && i >= 0; i--) { // scan from the end to get the last.
         String item = ids[i];
         if (item.startsWith("@:")) {
            mailUiField.setText(item.substring(2));
            found = true;
         }
      }
   }

   private String getEmailFromUi() {
      EditText eMail = (EditText) findViewById(R.id.emailToVerify);
      return String.valueOf(eMail.getText());
   }

   private UserDetails loadUserDetails() {

      final JSONObject  userDetails = DataKeeper.getInstance().load("UserDetails");
      return new UserDetails().fromJson(userDetails);
   }

   private void submit(final String requestedMail) {
      // The session token is read on the UI thread before the worker starts and is captured by the
      // Runnable.
      final String       sessionToken = Session.getInstance().getToken(this);
      Runnable submitter = new Runnable() {
         @Override
         public void run() {
            final JSONObject response;
            int      responseCode;
            UserTransport userTransport = new UserTransport();

            // Only TabulaRasa adds a new address; every other state, Unknown included, asks the
            // server to replace the current one.
            if (mailVerificationState == MailVerificationState.TabulaRasa) {
               response = userTransport.userAddEmail(sessionToken, requestedMail);
            }
            else {
               response = userTransport.userReplaceMail(sessionToken, requestedMail);
            }

            if (response != null) {
               // Starts at 200, so when return_code cannot be parsed as an integer the call still
               // counts as a success.
               int returnCode = 200;
               try {
                  returnCode = Integer.valueOf(JsonParser.getString(response, "return_code"));
               }
               catch (NumberFormatException ex) {
                  // ignore
               }
               // Maps the server code to a result code: 200 gives RESULT_OK, 409 gives
               // RESULT_ALREADY_BELONGS_TO_ANOTHER, and any other value, e.g. 500, gives
               // RESULT_NETWORK_FAULT.
               if (returnCode == 200) {
                  responseCode = Activity.RESULT_OK;
               }
               else if (returnCode == 409) {
                  responseCode = EmailVerificationActivity.RESULT_ALREADY_BELONGS_TO_ANOTHER;
               }
               else {
                  responseCode = EmailVerificationActivity.RESULT_NETWORK_FAULT;
               }
            }
            else {
               responseCode = EmailVerificationActivity.RESULT_NETWORK_FAULT;
            }
            // Copied into a final local so the inner Runnable can capture it.
            final int finalResponse = responseCode;
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // "sent" tells whether a verification mail went out; together with the result
                  // code it selects the outcome in setupBySubmitResponse.
                  boolean sent = JsonParser.getBoolean(response, "sent");
                  setupBySubmitResponse(finalResponse, requestedMail, sent);
                  setBusy(false);
               }
            });
         }
      };

      new JobManager().submit(submitter);
   }

   private void setupBySubmitResponse(int responseCode, String emailAddress, boolean sent) {
      // A success where no mail was sent closes the screen without setting a result or showing a
      // dialogue.
      if (responseCode == RESULT_OK && !sent) {
         setBusy(false);
         finish();
      }
      else {

         Intent intent = new Intent();
         intent.putExtra(REPLIED_USER_EMAIL_EXTRA, emailAddress);
         // Set before the dialogue so that, when its Runnable calls finish, the caller receives
         // the code and the submitted address.
         setResult(responseCode, intent);

         Runnable runAfterClick = new Runnable() {
            @Override
            public void run() {
               finish();

            }
         };
         String title;
         String message;

         if (responseCode == Activity.RESULT_OK) {
            title = "EMail sent";
            message = "Sent to " + emailAddress + "\nPlease check your mail";
         }
         else {
            if (responseCode == RESULT_ALREADY_BELONGS_TO_ANOTHER) {
               title = "Error";
               message = "Email already owned by someone else";
            }
            else {
               title = "Error";
               message = "Unfortunately, could not authorise " + emailAddress;
            }
         }
         SimpleDialogue.show(this, title, message, true, runAfterClick);
         setBusy(false);
      }
   }

   /**
    * Returns true only when the flag actually changes, and keeps the title hourglass in step with
    * it. Clicks and runOnUiThread blocks all run on the UI thread, which lets setBusy(true) serve
    * as the guard against overlapping requests.
    */
   private boolean setBusy(boolean busyWanted) {
      boolean changed = false;
      if (isBusy() != busyWanted) {
         busy = busyWanted;
         findViewById(R.id.screen_title_hourglass).setVisibility(busyWanted ? View.VISIBLE : View.GONE);
         changed = true;
      }
      return changed;
   }

   private boolean isBusy() {
      return busy;
   }

}
