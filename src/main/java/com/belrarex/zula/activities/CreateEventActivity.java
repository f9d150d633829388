/*
 * Lets the user create a group event and post it to the server, then copies the event into the
 * device calendar. onCreate sets the default start and end times and wires the pickers, which
 * write straight into the shared startDate and endDate Calendars. The create button runs
 * HandleCreateEvent, which validates the input, and ZulaCreateMeeting, which builds the JSON and
 * hands it to SendZulaCommand's worker thread. ParseResponse handles the reply on that thread,
 * then switches to the UI thread for ScheduleCall, which picks a calendar and calls
 * ReallyScheduleCall to insert the event. ReallyScheduleCall records the post id and the event's
 * path in CalendarEventsDB so that UnScheduleCall can later delete the event.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrarex.zula.CalendarEventsDB;
import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.activities.notifications.OldNotificationDataModelPatch;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateEventActivity extends Activity {

    /**
     * Passed as the theme argument to both the date and the time picker dialogs.
     */
    private static final int PICKERS_THEME = 5;
    /**
     * Read from the "zulaId" extra in onCreate, which finishes the activity when it is missing or
     * empty; sent to the server as "to_id".
     */
    String mGroupId = null;

    /**
     * Static, so the provider base URI found by GetCalendarUri is shared by every instance and
     * looked up again only while it is still null.
     */
    private static String mCalendarUri = null;

    // Pickers
    Calendar startDate = null;
    /**
     * Both are created in onCreate and then changed in place by the picker listeners;
     * HandleCreateEvent reads them when the user taps create.
     */
    Calendar endDate = null;

    /**
     * Holds the worker started by SendZulaCommand; onPause clears it, and the worker reads that as
     * a signal to drop its response.
     */
    private Thread mThread = null;
    /**
     * Static fields set by ParseResponse on a reply whose return code is 200. Because they are
     * static, they keep the values of the last successful post after this activity has finished.
     */
    static public String mCreatedEventContent;
    static public String mCreatedEventPostId;

    /**
     * With bOn true, disables the input fields, hides the create, back and title views, and shows
     * the label with the given title beside a running animation; with bOn false, it reverses this.
     * It touches views, so the worker thread reaches it only through runOnUiThread.
     */
    private void TurnRotatingIndicatorOnOff(boolean bOn, String title) {
        findViewById(R.id.btnStartDate).setEnabled(!bOn);
        findViewById(R.id.btnEndDate).setEnabled(!bOn);
        findViewById(R.id.txtSubject).setEnabled(!bOn);
        findViewById(R.id.txtDescription).setEnabled(!bOn);
        findViewById(R.id.btnCreate).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.newEventBackButton).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.widgetTitle1).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);

        ImageView imgActInd = (ImageView)findViewById(R.id.actInd);
        TextView tv = (TextView)findViewById(R.id.lblActInd);
        if (bOn) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(title);
            // Setting the background resource and then reading it back gives the drawable to
            // start; the cast requires loading_animation to be an animation-list drawable.
            imgActInd.setBackgroundResource(R.drawable.loading_animation);
            AnimationDrawable gyroAnimation = (AnimationDrawable) imgActInd.getBackground();
            gyroAnimation.start();
            imgActInd.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
            imgActInd.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Shows txt in a simple dialog titled with the app name.
     */
    private void showAlert(String txt) {
        SimpleDialogue.show(CreateEventActivity.this, getString(R.string.app_name),txt);
    }

    /**
     * Rejects an empty subject, and an end before the start, with an alert and sends nothing.
     * before() is strict, so equal start and end times pass, and an empty description is accepted.
     */
    private void HandleCreateEvent() {
        // Read the easy stuff
        TextView tv = (TextView)findViewById(R.id.txtSubject);
        String subject = tv.getText().toString();
        if (subject.length() == 0) {
            showAlert(getString(R.string.please_enter_event_subject));
            return;
        }

        // An event may not end before it starts.
        if (endDate.before(startDate)) {
            showAlert(getString(R.string.event_ends_before_it_starts));
            return;
        }

        tv = (TextView)findViewById(R.id.txtDescription);
        String desc = tv.getText().toString();
        // Convert times to Unix timestamps
        long startDateSec = startDate.getTimeInMillis() / 1000;
        // Integer division drops the milliseconds, e.g. 90500 ms becomes 90 s. ParseResponse later
        // multiplies by 1000, so the calendar gets whole seconds.
        long endDateSec = endDate.getTimeInMillis() / 1000;

        ZulaCreateMeeting(subject, desc, startDateSec, endDateSec);
    }

    /**
     * Uses the subject field's window token, which hides the soft keyboard for the whole window
     * whichever field has focus.
     */
    private void takeKeyboardDown() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            TextView et = (TextView)findViewById(R.id.txtSubject);
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
    }

    /**
     * Builds the request body {session_token, to_id, content:{type, text, action:{type,
     * event_info, responses}}}. event_info is also passed to SendZulaCommand on its own, so
     * ParseResponse can read the subject, description and times back when it schedules the
     * calendar entry.
     */
    private void ZulaCreateMeeting(String subject, String description, long startDate, long endDate) {
        // Form JSONs
        JSONObject json1 = new JSONObject();
        try {
            // Session token
            String session_token = Session.getInstance().getToken(this);
            json1.put("session_token", session_token);

            // Target group
            json1.put("to_id", mGroupId);

            // Content
            JSONObject content = new JSONObject();
            content.put("type", "wall_post");
            // Text
            content.put("text", subject);
            // Action
            JSONObject action = new JSONObject();
            // Event
            action.put("type", "event");
            // Event info
            JSONObject event_info = new JSONObject();
            event_info.put("subject", subject);
            event_info.put("description", description);
            event_info.put("starts", startDate);
            event_info.put("ends", endDate);
            event_info.put("cancelled", 0);
            action.put("event_info", event_info);

            // Responses: the creator attends
            JSONObject responses = new JSONObject();
            JSONObject yes = new JSONObject();
            yes.put("yes", 1);
            yes.put("timestamp", 0);
            // The user id, with "" as its default, becomes the key in responses, so the creator is
            // sent as attending with yes set to 1.
            String userId = Preferences.getStringPref(this, "userId", "");
            responses.put(userId, yes);
            action.put("responses", responses);

            content.put("action", action);
            json1.put("content", content);

            // The busy state starts on the UI thread before the worker starts; the worker turns it
            // off again through runOnUiThread.
            TurnRotatingIndicatorOnOff(true, getString(R.string.sending_request));
            GoogleAnalytics.GA_TRACK(CreateEventActivity.this, "user_action", "zula post", "text;event;", 0L);
            // Returns at once; the request and its reply are handled on the thread this starts.
            SendZulaCommand("post_send", json1, event_info);
        } catch (JSONException e) {
        }
    }

    /**
     * Runs on the worker thread. The reply must be JSON with a string "return_code"; only "200",
     * matched ignoring case, counts as success and also requires "post_id". A missing key makes
     * getString throw, and the exception reaches SendZulaCommand's catch, which shows the
     * connection alert.
     */
    private void ParseResponse(String function, String resp, JSONObject json1, final JSONObject json2) throws JSONException, IOException {
        if (resp != null && resp.length() > 0) {
            JSONObject jsonResult = new JSONObject(resp);
            String returnCode = jsonResult.getString("return_code");
            if (returnCode.equalsIgnoreCase("200")) {
                mCreatedEventPostId = jsonResult.getString("post_id");
                Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
                GoogleAnalytics.GA_TRACK(CreateEventActivity.this, "api", "response", function, 0L);
                if (function.equalsIgnoreCase("post_send")) {
                    // Only the "post_send" function triggers the refresh, the saved content and
                    // the calendar step; a 200 for any other function only records the post id.
                    OldNotificationDataModelPatch.getInstance().postRefresh(this);
                    mCreatedEventContent = json1.getJSONObject("content").toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TurnRotatingIndicatorOnOff(false, "");
                            takeKeyboardDown();
                            // Turns the stored seconds back into the milliseconds the calendar
                            // provider expects, e.g. 90 becomes 90000. ScheduleCall finishes this
                            // activity on most of its paths.
                            ScheduleCall(CreateEventActivity.this, mCreatedEventPostId, JsonParser.getString(json2, "subject"), JsonParser.getString(json2, "description"), JsonParser.getLong(json2, "starts")*1000, JsonParser.getLong(json2, "ends")*1000);
                        }
                    });
                }
            } else {
                Log.d(Definitions.LOG_TAG, "dbg: return code=" + returnCode);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TurnRotatingIndicatorOnOff(false, "");
                    }
                });
                // The error text comes from the reply's "message" key; if that key is missing,
                // getString throws and the worker's catch takes over.
                String message = jsonResult.getString("message");
                Log.d(Definitions.LOG_TAG, "dbg: error message=" + message);
                showAlert(message);
            }
        } else {
            // A null or empty reply only clears the busy state; no alert is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TurnRotatingIndicatorOnOff(false, "");
                }
            });
        }
    }

    /**
     * Interrupts the worker and clears the field. The worker checks the cleared field once
     * execute() has returned, so a reply that arrives after a pause is dropped.
     */
    private void KillThreadsAndTasks() {
        if (mThread != null) {
            Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Terminating Thread #$#$#$#$#");
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Starts a new thread on each call and overwrites mThread with it. The body is json1 as UTF-8
     * with the server content type; json2 only travels on to ParseResponse.
     */
    protected void SendZulaCommand(final String function,final JSONObject json1,final JSONObject json2) {
        mThread = new Thread() {
            public void run() {
                // Gives the worker thread its own message queue. Looper.loop() at the end does not
                // return until that looper is quit, which a message posted just before it does.
                Looper.prepare();

                // Call server API
                HttpClient mHttpClient = new DefaultHttpClient();
                mHttpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
                // This sets only the 10000 ms limit for opening the connection; no read timeout is
                // set on this client.
                HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 10000);
                try {
                    // The function name is used both as the path and as request_id, e.g.
                    // "post_send" gives BASE_URL + "post_send?request_id=post_send".
                    String url = String.format(Definitions.BASE_URL + "%s?request_id=%s", function, function);
                    HttpPost mHttpPost = new HttpPost(url);
                    StringEntity se = new StringEntity(json1.toString(), "UTF-8");
                    se.setContentType(new BasicHeader("Content-Type", Definitions.SERVER_CONTENT_TYPE));
                    mHttpPost.setEntity(se);
                    HttpResponse response = mHttpClient.execute(mHttpPost);
                    // KillThreadsAndTasks clears mThread in onPause, so a null field here means
                    // the screen was paused while the request was in flight. Dropping the response
                    // then skips ParseResponse, so no event is scheduled; only the indicator is
                    // turned off. The check runs only after execute() has returned.
                    if (mThread == null) {
                        Log.d(Definitions.LOG_TAG, "dbg: #$#$#$#$#$ Thread STOPPED !!! #$#$#$#$#");
                        response = null;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TurnRotatingIndicatorOnOff(false, "");
                            }
                        });
                    }
                    if (response != null) {
                        InputStream in = response.getEntity().getContent();
                        if (in != null) {
                            // The whole body is read into a string before it is parsed.
                            String resp = StreamUtils.readToString(in);
                            ParseResponse(function, resp, json1, json2);
                        }
                    }
                } catch (final Exception e) {
                    // Network, IO and JSON failures from this block all land here; the alert
                    // appears only if the activity is not already finishing.
                    e.printStackTrace();
                    final String errMsg = e.getMessage();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isFinishing()) {
                                TurnRotatingIndicatorOnOff(false, "");
                                showAlert("Can not establish connection: " + errMsg);
                            }
                        }
                    });
                } finally {
                    // A new client is created per request, so its connection manager is shut down
                    // here whether the request succeeded or not.
                    mHttpClient.getConnectionManager().shutdown();
                }
                new Handler().post(new Runnable() {
                    public void run() {
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        };
        mThread.start();
    }

    /**
     * Stops the worker so that a late reply neither schedules an event nor shows a result, and
     * hides the keyboard before the screen goes away.
     */
    public void onPause() {
        KillThreadsAndTasks();
        takeKeyboardDown();
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }


    /** Called when the activity is first created. */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.zula_create_event);

        // Extras can be absent; mGroupId then stays null and the check below ends the activity.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            mGroupId = data.getString("zulaId");
        }
        if (mGroupId == null || mGroupId.length() == 0) {
            // Looks that we got an error calling the activity - exit
            finish();
            return;
        }
        Button createButton = (Button)findViewById(R.id.btnCreate);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HandleCreateEvent();
            }
        });

        ImageButton backButton = (ImageButton)findViewById(R.id.newEventBackButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Set default dates
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        // By default the event ends one hour after now, e.g. 14:05 gives 15:05. HandleCreateEvent
        // refuses an end picked before the start.
        endDate.add(Calendar.HOUR_OF_DAY, 1);
        String dateStr = DateTimeUtils.CalendarToDateAndTimeString(startDate);
        Button startButton = (Button)findViewById(R.id.btnStartDate);
        startButton.setText(dateStr);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(Definitions.LOG_TAG, "dbg: SSS: " + startDate.toString());
                // Each tap creates a new listener bound to the same startDate object, so a pick
                // changes the field directly and the one-time time-picker guard starts fresh.
                DatePickerDialog picker = new DatePickerDialog(CreateEventActivity.this, PICKERS_THEME, new OnDateSelectedListener(startDate),
                        startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
                picker.getDatePicker().setCalendarViewShown(false);
                picker.show();
            }
        });
        dateStr = DateTimeUtils.CalendarToDateAndTimeString(endDate);
        Button endButton = (Button)findViewById(R.id.btnEndDate);
        endButton.setText(dateStr);
        endButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(Definitions.LOG_TAG, "dbg: EEE: " + endDate.toString());
                // Same as the start button, but bound to endDate.
                DatePickerDialog picker = new DatePickerDialog(CreateEventActivity.this, PICKERS_THEME, new OnDateSelectedListener(endDate),
                        endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
                picker.getDatePicker().setCalendarViewShown(false);
                picker.show();
            }
        });

        // Starts in the idle state; refreshDate writes the same text the buttons were just given.
        TurnRotatingIndicatorOnOff(false, "");
        refreshDate();
    }

    /**
     * Chains a date picker to a time picker and writes both choices into the Calendar it was
     * given, which is startDate or endDate.
     */
    private class OnDateSelectedListener implements DatePickerDialog.OnDateSetListener {
        private final Calendar calendar;

        // Prevents opening the time picker more than once
        private boolean dialogueStarted = false;

        public OnDateSelectedListener(Calendar calendar) {
            this.calendar = calendar;
        }

        /**
         * DatePicker and Calendar both count months from zero, so the month is stored as given.
         * The time dialog opens at the calendar's current hour and minute, in 12-hour mode. If the
         * user cancels the time dialog, the new date stays set, but the buttons keep showing the
         * old text until the next refreshDate.
         */
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            calendar.set(year, month, day);
            if (!dialogueStarted) {
                TimePickerDialog picker = new TimePickerDialog(CreateEventActivity.this, PICKERS_THEME, new OnTimeSelectedListener(),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                picker.show();
                dialogueStarted = true;
            }
        }

        /**
         * Sets only the hour and minute; seconds and milliseconds keep the values from
         * Calendar.getInstance() in onCreate. It then redraws both buttons.
         */
        private class OnTimeSelectedListener implements TimePickerDialog.OnTimeSetListener {
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                refreshDate();
            }
        }
    }

    /**
     * Rewrites both button labels from the current startDate and endDate.
     */
    public void refreshDate() {
        String dateStr = DateTimeUtils.CalendarToDateAndTimeString(startDate);
        Button b = (Button)findViewById(R.id.btnStartDate);
        b.setText(dateStr);
        dateStr = DateTimeUtils.CalendarToDateAndTimeString(endDate);
        b = (Button)findViewById(R.id.btnEndDate);
        b.setText(dateStr);
    }

    /**
     * Consumes the menu key so it has no effect on this screen; every other key goes to the
     * default handling.
     */
    public boolean onKeyDown( int keyCode, KeyEvent event ) {

        if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            return true; // do nothing
        }

        return super.onKeyDown(keyCode, event);
    }


    private static String GetCalendarUri(Context ctx) {

        if (mCalendarUri == null) {

            // try the legacy calendar provider
            Cursor cCalendars = ctx.getContentResolver().query(Uri.parse("content://calendar/calendars"), null, null, null, null);
            if (cCalendars != null)
            {
                mCalendarUri = "content://calendar";
                cCalendars.close();
            }
            else {
                // try the current calendar provider
                cCalendars = ctx.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), null, null, null, null);
                if (cCalendars != null) {
                    mCalendarUri = "content://com.android.calendar";
                    cCalendars.close();
                }
                // don't update mCalendarUri - next time we'll go through here
            }
        }

        return mCalendarUri;
    }

    /**
     * Looks up the stored row for post_id, deletes the calendar event at the provider base plus
     * the stored path, and removes the local row only if the provider reports a deletion. Only the
     * first matching row is used.
     */
    public static void UnScheduleCall(Activity context,String post_id)
    {
        CalendarEventsDB eventsDB = new CalendarEventsDB(context);
        eventsDB.open();
        Cursor c = eventsDB.fetchEventEntryByPostId(post_id);
        if (c!=null)
        {
            int numDeleted=0;
            long rowId=0;
            if (c.getCount()>0 && c.moveToFirst())
            {
                int uriIndex = c.getColumnIndex("EVENT_URI");
                int rowIdIndex = c.getColumnIndex("_id");
                if (uriIndex!=-1 && rowIdIndex!=-1)
                {
                    String szUri = c.getString(uriIndex);
                    if (szUri!=null)
                    {
                        rowId = c.getLong(rowIdIndex);
                        Uri eventUri = Uri.parse(String.format("%s%s", GetCalendarUri(context), szUri));
                        numDeleted = context.getContentResolver().delete(eventUri, null, null);
                    }
                }
            }
            c.close();
            // If the provider deleted nothing, the local row is kept, so a later call can try
            // again.
            if (numDeleted > 0)
            {
                eventsDB.deleteEventEntry(rowId);
            }
        }
        eventsDB.close();
        return;
    }

    // returns false if no writable calendar was found
    public static boolean ScheduleCall(final Activity activity,final String post_id,final String szSubject,final String szDescription,final long dtStart,final long dtEnd)
    {
        Cursor tCalendars;
        boolean tIsOS4;
        // The first query uses the older provider's column names; a provider that lacks them
        // throws SQLiteException, and the query is repeated with the newer names. bIsOS4 records
        // which names worked, for the spinner column and the insert.
        try
        {
            // older calendar provider column names
            tCalendars = activity.getContentResolver().query(Uri.parse(String.format("%s/calendars",GetCalendarUri(activity))), null,
                    "hidden=0 AND access_level=700", null, null);
            tIsOS4 = false;
        }
        catch (SQLiteException e) {
            // newer calendar provider column names
            tCalendars = activity.getContentResolver().query(Uri.parse(String.format("%s/calendars",GetCalendarUri(activity))), null,
                    "visible=1 AND deleted=0 AND calendar_access_level=700", null, null);
            tIsOS4 = true;
        }
        // These are final copies so the dialog listeners can capture them. The cursor stays open
        // only while the calendar dialog is up, because the spinner adapter and the positive-button
        // handler read from it; it is closed when the dialog is dismissed, and at once on every other path.
        final Cursor cCalendars = tCalendars;
        final boolean bIsOS4 = tIsOS4;

        // No cursor at all is treated like finding no calendars: alert, then finish.
        if (cCalendars == null)
        {
            SimpleDialogue.show(activity, activity.getString(R.string.app_name),activity.getResources().getString(R.string.my_real_alert_5));
            activity.setResult(RESULT_OK);
            activity.finish();
            return false;
        }
        int tot = cCalendars.getCount();
        if (tot == 0)
        {
            cCalendars.close();
            SimpleDialogue.show(activity, activity.getString(R.string.app_name),activity.getResources().getString(R.string.my_real_alert_5));
            activity.setResult(RESULT_OK);
            activity.finish();
            return false;
        }
        // With exactly one matching calendar, its _id is used without asking.
        if (tot == 1)
        {
            // we have just 1 calendar - no need to ask
            cCalendars.moveToFirst();
            int id = cCalendars.getInt(cCalendars.getColumnIndex("_id"));
            cCalendars.close();
            ReallyScheduleCall(activity, post_id, szSubject, szDescription, dtStart, dtEnd, id, bIsOS4);
            activity.setResult(RESULT_OK);
            activity.finish();
            return true;
        }

        // The dialog's "don't ask" flag and the id last chosen, with 0 and 1 as defaults when
        // nothing has been saved.
        SharedPreferences settings = activity.getSharedPreferences("Zula_Settings", Context.MODE_PRIVATE);
        int nDontAskForCalendar = settings.getInt("dontAskForCalendar", 0);
        int nDefCalendarID = settings.getInt("defaultCalendar", 1);

        // The saved calendar is used without asking only if the user chose this and both text
        // values are non-null; otherwise the dialog is shown.
        if (nDontAskForCalendar != 0 && szSubject != null && szDescription != null)
        {
            // we want (and can) use pre-selected Calendar
            cCalendars.close();
            ReallyScheduleCall(activity, post_id, szSubject, szDescription, dtStart, dtEnd, nDefCalendarID, bIsOS4);
            activity.setResult(RESULT_OK);
            activity.finish();
            return true;
        }

        // There are multiple calendars, and we should ask which one to use.
        LayoutInflater factory = LayoutInflater.from(activity);
        final View textEntryView = factory.inflate(R.layout.select_calendar, null);
        Dialog dlg = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.select_calendar))
                .setView(textEntryView)
                .setPositiveButton(activity.getResources().getString(R.string.select), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Spinner s2 = (Spinner) textEntryView.findViewById(R.id.fav_number_select);
                        if (s2 != null)
                        {
                            // If the spinner has no selection, nothing is saved or scheduled and
                            // the activity stays open after the dialog closes.
                            int nSel = s2.getSelectedItemPosition();
                            if (nSel != Spinner.INVALID_POSITION)
                            {
                                CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.DontAskAboutCalendar);
                                int nDontAskForCalendar = cb.isChecked()?1:0;
                                // The spinner's adapter is built on this same cursor, so the
                                // selected position is also the cursor row to read.
                                cCalendars.moveToPosition(nSel);
                                int id = cCalendars.getInt(cCalendars.getColumnIndex("_id"));

                                // save value to prefs
                                SharedPreferences settings = activity.getSharedPreferences("Zula_Settings", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("dontAskForCalendar", nDontAskForCalendar);
                                editor.putInt("defaultCalendar", id);
                                // The chosen id is saved even when the checkbox is clear, so the
                                // next dialog opens on the same calendar.
                                editor.commit();

                                ReallyScheduleCall(activity, post_id, szSubject, szDescription, dtStart, dtEnd, id, bIsOS4);
                                activity.setResult(RESULT_OK);
                                activity.finish();
                            }
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancel finishes without adding a calendar entry; the post already sent
                        // to the server is not affected.
                        activity.setResult(RESULT_OK);
                        activity.finish();
                    }
                })
                .create();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface dialog)
            {
                // Dismissal follows either button, so the cursor is closed once the user has
                // chosen or cancelled.
                cCalendars.close();
            }
        });


        Spinner s2 = (Spinner) textEntryView.findViewById(R.id.fav_number_select);
        SimpleCursorAdapter adapter2;
        // The newer provider names its display column calendar_displayName and the older one
        // displayName, matching the query that succeeded.
        if (bIsOS4)
            adapter2 = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item,cCalendars, new String[] {"calendar_displayName"}, new int[] {android.R.id.text1});
        else
            adapter2 = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item,cCalendars, new String[] {"displayName"}, new int[] {android.R.id.text1});
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s2.setAdapter(adapter2);

        CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.DontAskAboutCalendar);
        // The checkbox starts in the state that was last saved.
        cb.setChecked(nDontAskForCalendar!=0);

        // Figure out which one to default to the last one that we used.
        int nDefSel = 0;
        boolean bFound = false;
        // Counts rows until the saved id is found. For ids 3, 7, 9 and a saved 7: row 0 gives 1,
        // then row 1 matches, so 1 is selected. If nothing matches, the count ends at 3 and is
        // reset to 0. At least two rows exist here, so moveToFirst succeeds.
        cCalendars.moveToFirst();
        do{
            if (cCalendars.getInt(cCalendars.getColumnIndex("_id"))==nDefCalendarID)
            {
                bFound = true;
            }
            else
            {
                nDefSel++;
            }
        } while (!bFound && cCalendars.moveToNext());

        if (!bFound)
            nDefSel = 0; // didn't find the previous one, move back to be the first one.

        s2.setSelection(nDefSel);

        // A finishing activity cannot show the dialog, so the cursor is closed here instead of on
        // dismiss.
        if (!activity.isFinishing()) {
            dlg.show();
        } else {
            cCalendars.close();
        }

        return true;
    }

    /**
     * Inserts a timed, non-all-day event with no alarm and an empty location into the chosen
     * calendar, with start and end in milliseconds. Nothing is inserted unless the subject or the
     * description is non-null. A failed insert, whether null or an exception, returns quietly and
     * records nothing locally.
     */
    private static void ReallyScheduleCall(final Context ctx,final String post_id,final String szSubject,final String szDescription,final long dtStart,final long dtEnd, int calendarId, boolean bIsOS4)
    {



        Uri uri = Uri.parse(String.format("%s/events", GetCalendarUri(ctx)));

        // Make sure we have something
        if ((szSubject != null) || (szDescription != null))
        {
            ContentValues values = new ContentValues();
            values.put("calendar_id", calendarId);
            values.put("title", szSubject);
            values.put("allDay", 0);
            values.put("dtstart", dtStart);
            values.put("dtend", dtEnd);
            values.put("description", szDescription);
            values.put("eventLocation", "");
            values.put("hasAlarm", 0);

            if (bIsOS4){
                // The newer provider gets the device's default time zone id as eventTimezone; the
                // older one gets zero transparency and visibility instead.
                TimeZone timeZone = TimeZone.getDefault();
                String dttimezone = timeZone.getID();
                values.put("eventTimezone", dttimezone);
            }
            else
            {
                values.put("transparency", 0);
                values.put("visibility", 0);
            }


            Uri newEventUri;
            try{
                newEventUri = ctx.getContentResolver().insert(uri, values);
                if (newEventUri == null) return;
            }
            catch (Exception e)
            {
                return;
            }

            // Save the event so we know which one to delete when the user cancels it.
            CalendarEventsDB eventsDB = new CalendarEventsDB(ctx);
            eventsDB.open();
            // Only the path part of the new URI is stored; UnScheduleCall adds the provider base
            // back in front of it.
            eventsDB.createEventEntry(post_id,newEventUri.getPath());
            eventsDB.close();
        }
    }
}
