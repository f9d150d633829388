/*
 * Tests the invitation screen reached from a group's stream: inviting app users found by name over
 * the app's own service, and inviting the device's contacts by mail and then revoking the
 * invitation. Contacts is a content provider registered under the contacts authority and backed by
 * an in-memory SQLite table, so the app's contact queries read the rows that the test adds. Each
 * test builds the hub, taps the group tile and opens the invite tool. It then reads the list rows
 * through the adapter, answers the menus and dialogs that the rows open, and checks the group's
 * invitation records in the server's store.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Inviting to Dana's group from the stream's invite tool: app users found by name, the device's contacts. */
public class InviteTest extends AppTest {
    private Store.User dana, eli;
    private Store.Group group;
    private Contacts contacts;
    /**
     * Built in setup but started only inside openInvite, so a test can add contacts and change the
     * group before the screens load.
     */
    private ActivityController<HubActivity> hub;

    /** The device's contacts: a row per phone number or mail address, as ContactsContract.Data has them. */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, fresh for each provider instance.
            db = SQLiteDatabase.create(null);
            // The column names follow ContactsContract.Data, with data1 holding the number or
            // address, so the app's projections and selections work unchanged.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER DEFAULT 2, data3 TEXT, is_primary INTEGER DEFAULT 0, photo_thumb_uri TEXT, photo_uri TEXT)");
            return true;
        }

        /**
         * Adds one data row; a contact with both a phone number and an address takes two rows with
         * the same contact id.
         */
        void add(int contactId, String name, String mimeType, String data) {
            ContentValues values = new ContentValues();
            values.put("contact_id", contactId);
            values.put("display_name", name);
            values.put("mimetype", mimeType);
            values.put("data1", data);
            db.insert("data", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The Uri is ignored: every contacts query reads the one data table, filtered by the
            // caller's selection and sorted as asked.
            return db.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods do nothing, so tests fill the table only through add.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void danasGroup() throws Exception {
        // Registered before the hub is built, so that the app's resolver finds this provider for
        // the contacts authority.
        contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent hubIntent = registerThroughTheApp();
        dana = server.getStore().userByLogin("dana@example.com");
        // A second app user, who can appear in the name search and who joins the group in the
        // first test.
        post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli Cohen\"}");
        eli = server.getStore().userByLogin("eli@example.com");
        group = putGroup("Hikers", dana);
        hub = Robolectric.buildActivity(HubActivity.class, hubIntent);
    }

    /** Taps the group's tile on the hub, then the stream's invite tool. */
    private InvitationActivity openInvite() {
        // tapTheGroupTile returns the intent that the hub's tile starts, which builds the stream
        // for this group.
        StreamActivity stream = Robolectric.buildActivity(StreamActivity.class, tapTheGroupTile(hub.setup().get())).setup().get();
        // The wait ends once the drawer button is enabled, which is taken as the sign that the
        // group's details have loaded.
        waitUntil("the group's details", () -> stream.findViewById(R.id.btnOpenTopDrawer).isEnabled());
        stream.findViewById(R.id.btnToolFeature).performClick();
        return startNext(InvitationActivity.class);
    }

    /** Each row as "name/description" once the screen is not busy. */
    private static List<String> rows(InvitationActivity screen) {
        ListView list = screen.findViewById(R.id.inviteNamesList);
        List<String> rows = new ArrayList<>();
        // While the hourglass shows, the list counts as empty, so waitForRows keeps polling until
        // loading ends.
        if (screen.findViewById(R.id.screen_title_hourglass).getVisibility() == View.VISIBLE)
            return rows;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read from the ListView's children, so
            // rows outside the laid-out area are included too.
            View row = list.getAdapter().getView(i, null, list);
            TextView description = row.findViewById(R.id.userDescription);
            // A row without a description view gives the name alone, as in the first list of
            // device contacts.
            rows.add(((TextView) row.findViewById(R.id.userTitle)).getText() + (description == null ? "" : "/" + description.getText()));
        }
        return rows;
    }

    private static void waitForRows(InvitationActivity screen, String... rows) {
        waitUntil(Arrays.toString(rows), () -> rows(screen).equals(Arrays.asList(rows)));
    }

    /** Taps the row at position and picks the item named caption from the menu it opens; returns the menu. */
    private static AlertDialog choose(InvitationActivity screen, int position, String caption) {
        ListView list = screen.findViewById(R.id.inviteNamesList);
        // The row is built fresh through the adapter, and the click opens the row's menu as the
        // latest dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int k = 0;
        // Scans the menu's items for an exact match of the caption.
        while (!caption.equals(items.getItem(k).toString()))
            k++;
        shadowOf(menu).clickOnItem(k);
        return menu;
    }

    private static String titleAfter(AlertDialog menu) {
        // Waits for the dialog that follows the menu, such as the sent or done notice.
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void ownerInvitesAnAppUserFoundByNameWhoJoinsWithTheCodeOfTheirNotification() throws Exception {
        post("user_signup", "{\"login_name\":\"ben@example.com\",\"password\":\"secret123\",\"real_name\":\"Ben Katz\"}");
        InvitationActivity screen = openInvite();

        // The app service lists app users: both signed-up users appear with the invite action, and
        // the owner does not.
        screen.findViewById(R.id.zulaServicePicker).performClick();
        waitForRows(screen, "Ben Katz/Invite via Zula", "Eli Cohen/Invite via Zula");
        // Typing a name filters the list down to the one match.
        type(screen, R.id.searchTextBox, "Eli");
        waitForRows(screen, "Eli Cohen/Invite via Zula");
        assertEquals(screen.getString(R.string.invitationSent), titleAfter(choose(screen, 0, screen.getString(R.string.sendInvitation))));
        // Invites to app users are stored under a handle made of pp: and the user id.
        assertEquals("pp:" + eli.userId, group.invited.get(0).handle);
        waitForRows(screen, "Eli Cohen/Invited via Zula");

        // The rest runs as the invitee through raw calls: a session is started with his token, and
        // his newest post is the invitation.
        String eliSession = post("session_start", "{\"user\":{\"token\":\"" + eli.token + "\"}}").getString("session_token");
        JSONObject invite = post("posts_newest", "{\"session_token\":\"" + eliSession + "\"}").getJSONArray("posts").getJSONObject(0);
        assertEquals("Dana Levi", invite.getString("from_name"));
        JSONObject content = invite.getJSONObject("content");
        assertEquals("group_invite", content.getString("type"));
        assertEquals("Hikers", content.getString("group_name"));
        // The access code taken from the notification is what makes the join succeed, and joining
        // also clears his invitation.
        JSONObject join = new JSONObject().put("session_token", eliSession).put("group_id", group.groupId).put("access_code", content.getString("access_code"));
        assertEquals("joined", post("group_join", join.toString()).getString("result"));
        assertTrue(group.members.contains(eli.userId));
        assertTrue(group.invited.isEmpty());
    }

    @Test
    public void deviceContactsStartWithCoworkersAndAreInvitedByMailThenRevoked() throws Exception {
        // Contact 1 has both an address and a phone number, contact 2 only an address, and contact
        // 3 an address matching the one eli was invited with.
        contacts.add(1, "Noa Bar", Email.CONTENT_ITEM_TYPE, "noa@example.com");
        contacts.add(1, "Noa Bar", Phone.CONTENT_ITEM_TYPE, "+1 555 0100");
        contacts.add(2, "Omer", Email.CONTENT_ITEM_TYPE, "omer@mail.test");
        contacts.add(3, "Eli Cohen", Email.CONTENT_ITEM_TYPE, "eli@example.com");
        group.members.add(eli.userId);
        // Recording the address eli was invited with is what makes his contact row read Already a
        // member.
        group.invitedAs.put(eli.userId, "@:eli@example.com");
        InvitationActivity screen = openInvite();
        // Before a service is picked, only the two contacts whose addresses share a domain with
        // the user's login are shown; contact 2 is left out.
        waitForRows(screen, "Eli Cohen", "Noa Bar");

        screen.findViewById(R.id.contactsServicePicker).performClick();
        // After device contacts are picked, all three show, and the descriptions reflect
        // membership and the channels each contact has.
        waitForRows(screen, "Eli Cohen/Already a member", "Noa Bar/Invite via SMS or E-mail", "Omer/Invite via E-mail");
        // The menu for row 1 lists the contact's address as an item, and picking it sends the
        // invitation by mail.
        assertEquals(screen.getString(R.string.invitationSent), titleAfter(choose(screen, 1, "noa@example.com")));
        assertEquals("The Email invitation was sent.", dialogMessage());
        assertEquals("@:noa@example.com", group.invited.get(0).handle);
        assertEquals("Noa Bar", group.invited.get(0).name);
        // Row 1 now shows the pending mail invitation.
        waitForRows(screen, "Eli Cohen/Already a member", "Noa Bar/Invited via E-mail", "Omer/Invite via E-mail");

        // The same row's menu now offers revoking, which empties the group's invitations and
        // brings the invite row back.
        assertEquals(screen.getString(R.string.done), titleAfter(choose(screen, 1, screen.getString(R.string.revokeInvitation))));
        assertTrue(group.invited.isEmpty());
        waitForRows(screen, "Eli Cohen/Already a member", "Noa Bar/Invite via SMS or E-mail", "Omer/Invite via E-mail");
    }
}
