/*
 * Shows a debug menu as a ListView in which each row pairs a label with a Runnable. populate fills
 * a MenuAdapter in display order, and tapping a row runs that row's Runnable directly on the UI
 * thread. The commands set preferences or feature flags, switch the server URL, expire or
 * overwrite the session token, send statistics or test messages, mail a logcat dump, or replace
 * the screen with a view that crashes when tapped. Commands that make network calls hand their
 * work to a JobManager, and the one that shows a result posts back with runOnUiThread. The
 * commands share only this activity as a Context and app-wide singletons such as Session,
 * Preferences, Definitions and SCCoreFacade.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.constants.AppSetup;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.PeopleTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.HttpStatistics;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.SystemUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SizesUtils;
import com.belrarex.zula.voice.c2call_wrapper.C2CallUserDataInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;

public class PrivilegedMenuActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privileged_activity_layout);

        final ListView list = (ListView) findViewById(R.id.privilegedMenu);
        // The adapter is built before the listener so the listener can capture it; a list position
        // is also the index into the adapter's command list.
        final MenuAdapter adapter = populate();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                final MenuAdapter.MenuItemDesc desc = adapter.getItem(position);
                // The command runs synchronously in the click callback, so any slow work must move
                // itself off the UI thread, as SendC2CMessage and ExpireSessionToken do.
                desc.command.run();
            }
        });

        list.setAdapter(adapter);
    }

    private MenuAdapter populate() {
        final MenuAdapter adapter = new MenuAdapter();
        // The order of these add calls is the order of the rows, so position 0 is the log dump and
        // position 15 is the last nag setting.
        adapter.add("dump log and send", new DumpLogAndSend());
        adapter.add("CRASH ME!", new CrashMe());
        adapter.add("unpinAll", new Unpin());
        adapter.add("Obliterate Session Token", new ObliterateSessionToken());
        adapter.add("Expire Session Token", new ExpireSessionToken());
        // Both server rows use the same command class and differ only in the URL they pass in.
        adapter.add("Move to PROD", new SetServerTo(Definitions.PROD_SERVER_URL));
        adapter.add("Move to TEST", new SetServerTo(Definitions.TEST_SERVER_URL));
        adapter.add("Enable Speech", new EnableSpeech(true));
        adapter.add("Disable Speech", new EnableSpeech(false));
        adapter.add("Send stats to server", new SendStatsToServer());
        adapter.add("Send beacon to C2C messaging", new SendC2CMessage("test1234"));
        adapter.add("C2C id's are obtained by C2C only", new EnableC2CSafetyNet(false));
        adapter.add("C2C id's are obtained by Purple if C2C fails", new EnableC2CSafetyNet(true));
        adapter.add("Call C2Call refresh database", new C2CallRefreshDatabase());
        adapter.add("Nag for verification", new NagForVerification(true));
        adapter.add("Don't Nag for verification", new NagForVerification(false));
        return adapter;
    }

    private class C2CallRefreshDatabase implements Runnable {
        @Override
        public void run() {
            SCCoreFacade.instance().updateFriendList();
        }
    }

    /**
     * Assigns the static feature field directly rather than going through Preferences, unlike the
     * speech and nag toggles.
     */
    private class EnableC2CSafetyNet implements Runnable {
        private final boolean useSafetyNet;

        public EnableC2CSafetyNet(boolean useSafetyNet) {
            this.useSafetyNet = useSafetyNet;
        }

        @Override
        public void run() {
            Definitions.features.usePurpleToSafetyNetC2Call = useSafetyNet;
        }
    }

    private class SendC2CMessage implements Runnable {
        private final String message;

        public SendC2CMessage(String message) {
            this.message=message;
        }

        @Override
        public void run() {
            // The friend fetch and the sends run as one job handed to the JobManager instead of in
            // the click callback.
            new JobManager().submit(new Runnable() {
                @Override
                public void run() {
                    // A failed fetch ends the job silently: nothing is sent and nothing is logged.
                    TransportResult tr = new PeopleTransport().getFriends(Session.getInstance().getToken(PrivilegedMenuActivity.this));
                    if (tr.isSuccess()) {
                        ArrayList<JSONObject> jsons = JsonParser.parseJsonArray(tr.getJsonObject(), "friends", JSONObject.class);
                        for (JSONObject json : jsons) {
                            // Each friend is sent inside its own try/catch, so one failing friend
                            // only logs an error and the loop moves on to the next.
                            try { sendOneMessage(json); } catch (Throwable t) { Log.d(SendC2CMessage.class.getSimpleName(), t.toString()); t.printStackTrace(); }
                        }
                    }
                }

                // Messages only friends whose lowercased name contains the fixed substring. It
                // first looks up the C2Call friend by an email derived from user_id and, if there
                // is no local record, falls back to the c2call_id field from the server JSON.
                public void sendOneMessage(JSONObject json) {
                    if (JsonParser.getString(json, "name").toLowerCase().contains("sampleperson")) {
                        final String tag = SendC2CMessage.class.getSimpleName();
                        Log.d(tag, "sending to " +  json.toString());
                        final String email = new C2CallUserDataInfo().userEmailForUserId(JsonParser.getString(json, "user_id"));
                        final SCFriendData details = SCCoreFacade.getFriendByEmail(email);
                        if (details!=null) {
                            final boolean success = SCCoreFacade.instance().sendMessage(details.getId(), message);
                            Log.d(tag, "c2c id="+details.getId()+" name="+details.getDisplayName()+" - success:"+success);
                        } else {
                            final String c2callId = JsonParser.getString(json, "c2call_id");
                            final boolean success = SCCoreFacade.instance().sendMessage(c2callId, message);
                            Log.d(tag, "c2c id from server="+c2callId+" - success:"+success);
                            if (!success)
                                Log.d(tag, "nope, not found");
                        }
                    }
                }
            });
        }
    }

    private class SetServerTo implements Runnable{
        private final String serverUrl;

        public SetServerTo(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        @Override
        public void run() {
            // The setup is loaded, changed and then committed in a single chain;
            // Definitions.refresh follows so that it runs after the new URL has been stored.
            AppSetup.getInstance(PrivilegedMenuActivity.this).loadSetup().setServerUrl(serverUrl).commitSetup();
            Definitions.refresh(PrivilegedMenuActivity.this);
        }
    }

    private class NagForVerification implements Runnable{
        private final boolean nag;

        public NagForVerification(boolean nag) {
            this.nag = nag;
        }

        @Override
        public void run() {
            // Writes only the "FakeMailVerificationNag" preference; how it is read is left to the
            // code that consumes it.
            Preferences.setBooleanPref(PrivilegedMenuActivity.this, "FakeMailVerificationNag", nag);
        }
    }

    private class SendStatsToServer implements Runnable{
        @Override
        public void run() {
            // The current session token is set on the statistics singleton before send is called
            // on the same chain.
            HttpStatistics.getInstance().setSessionToken(Session.getInstance().getToken(PrivilegedMenuActivity.this)).send(PrivilegedMenuActivity.this);
        }
    }

    private class EnableSpeech implements Runnable{
        private final boolean enable;

        public EnableSpeech(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void run() {
            Preferences.setBooleanPref(PrivilegedMenuActivity.this, "SpeechEnabled",enable);
        }
    }
    private class ExpireSessionToken implements Runnable{
        @Override
        public void run() {
            // Tells the server to end the current session, then shows the raw response text in
            // TextActivity under the "text" extra.
            new JobManager().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String response =  HttpTransactions.post("session_end", new JSONObject().put("session_token",Session.getInstance().getToken(PrivilegedMenuActivity.this)).toString());
                        // The response is posted back to the UI thread before the activity is
                        // started.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(PrivilegedMenuActivity.this, TextActivity.class).putExtra("text",response));
                            }
                        });
                    } catch (Exception e) { e.printStackTrace(); }
                }
            });

        }
    }

    private class ObliterateSessionToken implements Runnable{
        @Override
        public void run() {
            // Overwrites only the stored "sessionToken" preference with a fixed non-token string;
            // unlike ExpireSessionToken, it makes no server call.
            Preferences.setStringPref(PrivilegedMenuActivity.this, "sessionToken", "--- TRASH ---");
        }
    }

    private class Unpin implements Runnable{
        @Override
        public void run() {
        }
    }

    private class CrashMe implements Runnable{
        @Override
        public void run() {
            // Replaces the whole menu with a full-screen red label, and the crash happens only
            // later, when the user taps it.
            final TextView textRoot = new TextView(PrivilegedMenuActivity.this);
            // The text size is 5 mm converted to pixels by SizesUtils, which is why the unit
            // passed is COMPLEX_UNIT_PX.
            textRoot.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizesUtils.toPixels(PrivilegedMenuActivity.this, SizesUtils.Unit.MM,5));
            textRoot.setTextColor(0xffffffff);
            textRoot.setGravity(Gravity.CENTER);
            textRoot.setBackgroundColor(0xffff0000);
            textRoot.setText("Tap me\nAnd I shall\nCrash");
            textRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The exception is thrown from a click handler on the UI thread, and nothing
                    // here catches it.
                    throw new RuntimeException("CRASHING ON PURPOSE");
                }
            });
            // After this call the menu list is no longer shown in this activity instance.
            setContentView(textRoot);

        }
    }

    private class DumpLogAndSend implements Runnable{
        @Override
        public void run() {
            try {
                // "-d" dumps the current log buffer and exits, and "-v time" adds timestamps; the
                // read below runs on the UI thread and blocks until the dump ends.
                final Process process = Runtime.getRuntime().exec("logcat -d -v time");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
                // The millisecond pattern gives a different file name for each dump made at least
                // one millisecond apart, for example Logcat followed by the date, time and
                // milliseconds and then ".log".
                final String formattedDate = simpleDateFormat.format(new Date());
                final File outputFile = new File(getExternalCacheDir(), "Logcat" + formattedDate + ".log");
                FileOutputStream out = new FileOutputStream(outputFile);
                OutputStreamWriter writer = new OutputStreamWriter(out);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // The nested finally closes the reader even if closing the writer throws.
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        writer.write(line + "\n");
                    }
                    writer.flush();
                } finally {
                    try {
                        writer.close();
                    } finally {
                        bufferedReader.close();
                    }
                }

                // The mail is sent through a chooser, so the user picks the app; the log file is
                // attached as a file Uri in EXTRA_STREAM.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"devlogs@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[LOGS] logs from " + new Date().toString());
                // The body has four device and version lines joined with newlines, followed by a
                // separator line.
                emailIntent.putExtra(Intent.EXTRA_TEXT,StrUtils.join("\n", Arrays.asList("Manufacturer: " + Build.MANUFACTURER, "Model: " + Build.MODEL,"Android version name: " +  Build.VERSION.RELEASE, "Zula version name: " + SystemUtils.getVersionName(PrivilegedMenuActivity.this)))+"\n--------------------\n");
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
                PrivilegedMenuActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (IOException e) {
                Log.e(DumpLogAndSend.class.getSimpleName(), "log dump failed", e);
            }
        }
    }

    /**
     * Holds the commands as label and Runnable pairs; add notifies the list so a row added after
     * setAdapter also appears.
     */
    private class MenuAdapter extends BaseAdapter{
        ArrayList<MenuItemDesc> commands = new ArrayList<MenuItemDesc>();

        public void add(String name, Runnable runnable) {
            commands.add(new MenuItemDesc(name, runnable));
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return commands.size();  }

        @Override
        public MenuItemDesc getItem(int position) { return commands.get(position); }

        /**
         * A row's id is just its position, which matches the index in commands.
         */
        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuItemDesc desc = getItem(position);
            // The cast assumes that recycled views are the TextViews created below; padding and
            // size are set only when a cell is created, and the text on every call.
            TextView cell = (TextView)convertView;
            if (cell==null){
                cell = new TextView(PrivilegedMenuActivity.this);
                cell.setPadding(0, 20, 0, 20);
                // New cells get 20 px of vertical padding and 4 mm text.
                cell.setTextSize(TypedValue.COMPLEX_UNIT_MM, 4);
            }
            cell.setText(desc.name);
            return cell;
        }

        /**
         * Pairs a row label with the command run when that row is tapped.
         */
        private class MenuItemDesc{
            String name;
            Runnable command;

            private MenuItemDesc(String name, Runnable command) {
                this.name = name;
                this.command = command;
            }
        }
    }
}
