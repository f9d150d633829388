/*
 * Supplies the data behind the invite screen. It searches people in device contacts or through a
 * per-service server user search, keeps the rows being shown in listInfo, and sends, re-sends or
 * revokes group invitations through InvitationsTransport. setGroupJsonRecord must be called first,
 * because group id, name and the owner check all read groupRecords, and it also starts the fetch
 * of group details that fills invitedGroupMembers. Queries and transport calls run as JobManager
 * jobs. Search results reach listInfo and listeners through posts to the main thread, but
 * invitation send and revoke listeners are called from the job itself.
 */
package com.belrarex.zula.activities.invite_screen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Pair;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.DataKeeperTags;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupDetailsMethod;
import com.belrarex.zula.model.server_interface.transport.InvitationsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.helpers.Handle;
import com.belrarex.zula.model.server_interface.transport.helpers.InvitationMedia;
import com.belrarex.zula.model.server_interface.transport.helpers.Invitee;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.social_nets.SocialNetworkTokens;
import com.belrarex.zula.utils.telephony.SMSParams;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationDataModel {
    public static final String INVITE_LOG_TAG_DATA_MODEL = "InviteLogTagDataModel";
    /**
     * Used to move results from background jobs back onto the UI thread.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Unfiltered server reply per service, stored only after a successful empty-string search.
     * Later one- or two-character searches filter this instead of calling the server.
     */
    private EnumMap<InvitationsService, ArrayList<InvitedUserDescriptor>> allItemsCachedReply = new EnumMap<>(InvitationsService.class);
    /**
     * Rows currently shown; getItem and getCount read from it.
     */
    private InvitationListInfo listInfo = new InvitationListInfo();
    /**
     * Parsed in setGroupJsonRecord and null until then; group id, group name and owner are all
     * read from it.
     */
    private JSONObject groupRecords;
    private Context context;
    /**
     * Latest search string for server-backed services; a server reply for any other string is
     * treated as stale.
     */
    private String lastSearchString = "";
    /**
     * Null until the first valid group-details fetch. Until then invitation ways are empty
     * Handles, and only the user's own flags and the owner check count.
     */
    private InvitedGroupMembers invitedGroupMembers = null;
    /**
     * Held weakly, so a listener with no other strong reference can be collected and is then
     * silently skipped.
     */
    private WeakReference<Runnable> onUiListRefreshListenerWeakRef = null;

    public enum ReasonForFailure {
        UNKNOWN, INVALID_INVITATION_INFO, SMS_NUMBER_SHOULD_BE_CANONICAL
    }

    public InvitationDataModel(Context context) {
        this.context = context;
    }

    /**
     * True if the descriptor itself is flagged as invited, or if the fetched group members list it
     * as invited.
     */
    public boolean isInvited(InvitedUserDescriptor user) {
        return user.isInvited() || (invitedGroupMembers != null && invitedGroupMembers.isInvited(user));
    }

    /**
     * Besides the user's own flag and the fetched members, the group owner counts as a member: the
     * user id is compared with the record's owner field. This step expects a non-null user id.
     */
    public boolean isMember(InvitedUserDescriptor user) {
        boolean isMember = user.isMember();
        if (!isMember)
            isMember = user.getUserId().equals(JsonParser.getString(groupRecords, "owner"));

        isMember = isMember || (invitedGroupMembers != null && invitedGroupMembers.isMember(user));

        return isMember;
    }

    /**
     * contactsReady reports whether the list changed and whether the query succeeded.
     * messageFromServer carries the server's search message, which may be null.
     */
    public interface OnDataReadyListener {
        void contactsReady(boolean anythingChanged, boolean success);
        void messageFromServer(String message);
    }

    /**
     * Reports the outcome of a send, re-send or revoke together with the media tried; the media is
     * NONE when no invitation way was found.
     */
    public interface OnInvitationSentListener {
        void invitationSent(InvitedUserDescriptor invitee, InvitationMedia invitationMedia);
        void invitationFailed(InvitedUserDescriptor invitee, InvitationMedia invitationMedia, ReasonForFailure reasonForFailure);
    }

    /**
     * The runnable runs on the main thread after each group-details refresh that yields valid
     * details, so the UI can redraw.
     */
    public void setOnUiListRefreshListener(Runnable onUiListRefreshListener) {
        onUiListRefreshListenerWeakRef = new WeakReference<>(onUiListRefreshListener);
    }

    /**
     * Sends again over the medium the earlier invitation used, as recorded in the fetched group
     * members. An invalid handle fails at once on the calling thread. If the media matches none of
     * the four branches, nothing is sent and no callback fires.
     */
    public void reInvite(final InvitedUserDescriptor invitedFriend, OnInvitationSentListener onInvitationSentListener) {

        final Handle handle = getInvitationWay(invitedFriend);
        if (!handle.isValid()) {
            onInvitationSentListener.invitationFailed(invitedFriend, InvitationMedia.NONE, ReasonForFailure.INVALID_INVITATION_INFO);

        } else if (handle.getMedia() == InvitationMedia.SMS) {
            sendInvitationBySms(invitedFriend, handle.getAddressIdentifier(), onInvitationSentListener);

        } else if (handle.getMedia() == InvitationMedia.EMAIL) {
            sendInvitationByEmail(invitedFriend, handle.getAddressIdentifier(), onInvitationSentListener);

        } else if (handle.getMedia() == InvitationMedia.ZULA || handle.getMedia() == InvitationMedia.LINKED_IN) {
            // ZULA and LINKED_IN handles map to the service of the same name; the LinkedIn tokens
            // and id are looked up inside sendInvitationByZulaOrLinkedIn.
            sendInvitationByZulaOrLinkedIn(handle.getMedia() == InvitationMedia.ZULA ? InvitationsService.ZULA : InvitationsService.LINKED_IN, invitedFriend, onInvitationSentListener);
        }
    }

    /**
     * Before group details arrive, this returns a new Handle. Callers check isValid and report
     * INVALID_INVITATION_INFO when it fails.
     */
    public Handle getInvitationWay(InvitedUserDescriptor invitedFriend) {
        return (invitedGroupMembers != null) ?
                invitedGroupMembers.findInvitationWay(invitedFriend) : new Handle();
    }

    /**
     * Revokes the invitation on the server using the stored handle. On success it calls the
     * listener and then refreshes the member list, so the UI drops the invitation.
     */
    public void revoke(final InvitedUserDescriptor user, OnInvitationSentListener sentListener) {
        final Handle handle = getInvitationWay(user);
        if (!handle.isValid()) {
            sentListener.invitationFailed(user, InvitationMedia.NONE, ReasonForFailure.INVALID_INVITATION_INFO);

        } else {
            boolean handleStartsWithPlus = handle.getAddressIdentifier().startsWith("+");
            final SMSParams carrierParams = SMSParams.getSmsParams(context);
            final InvitationMedia media = handle.getMedia();

            // An SMS number with no carrier parameters must already be in international form,
            // starting with '+'. Otherwise the revoke fails with SMS_NUMBER_SHOULD_BE_CANONICAL
            // before any network call.
            if (media == InvitationMedia.SMS && carrierParams == null && !handleStartsWithPlus)
                sentListener.invitationFailed(user, media, ReasonForFailure.SMS_NUMBER_SHOULD_BE_CANONICAL);
            else
                new JobManager().submit(new Runnable() {
                    @Override public void run() {
                        // Runs as a JobManager job, so both listener calls below come from the
                        // background thread.
                        TransportResult result = new InvitationsTransport().revoke(Session.getInstance().getToken(context),
                                getGroupId(), handle.getHandle(), carrierParams);

                        if (result.isSuccess()) {
                            sentListener.invitationSent(user, media);
                            refreshInvitedGroupMembersList();
                        } else
                            sentListener.invitationFailed(user, media, ReasonForFailure.UNKNOWN);
                    }
                });
        }
    }

    /**
     * Must come before any call that needs the group id. If parsing fails, groupRecords keeps its
     * previous value and no refresh starts.
     */
    public void setGroupJsonRecord(String rawJson) {
        try {
            groupRecords = new JSONObject(rawJson);
            refreshInvitedGroupMembersList();

        } catch (JSONException ex) {
            Log.wtf(Definitions.LOG_TAG, "InvitationActivity started with no JSON");
        }
    }

    /**
     * Asks DataKeeper to refresh this group's details under a tag keyed by the group id. A valid
     * reply replaces invitedGroupMembers on the main thread and then runs the UI refresh listener
     * if it is still reachable. A null or invalid reply leaves the old member list in place.
     */
    public void refreshInvitedGroupMembersList() {
        DataKeeper dataKeeper = DataKeeper.getInstance();
        dataKeeper.postRefresh(context, DataKeeperTags.getGroupDetailsRefreshTag(getGroupId()),
                new FetchGroupDetailsMethod(context, getGroupId()), new DataKeeper.OnRefreshDoneListener() {
            @Override
            public void onDone(JSONObject jsonData) {
                if (jsonData != null) {
                    final GroupDetails groupDetails = new GroupDetails().fromJson(jsonData);
                    if (groupDetails.isValid())
                        mainThreadHandler.post(new Runnable() {
                            @Override public void run() {
                                // Replaced on the main thread, the same thread on which the UI
                                // refresh runs right after.
                                invitedGroupMembers = new InvitedGroupMembers(groupDetails);
                                if (onUiListRefreshListenerWeakRef != null) {
                                    Runnable runnable = onUiListRefreshListenerWeakRef.get();
                                    if (runnable != null)
                                        runnable.run();
                                }
                            }
                        });
                }
            }
        }, true);
    }

    public String getGroupName() {
        return JsonParser.getString(groupRecords, "group_name");
    }

    public String getGroupId() {
        return JsonParser.getString(groupRecords, "group_id");
    }

    /**
     * Runs the server user search and returns the result JSON objects with the search message.
     * LinkedIn and coworker searches need both the stored LinkedIn token and secret; without them
     * it returns an empty list and a null message and never calls the server. A failed transport
     * returns a null list, which callers treat as an error, unlike an empty list.
     */
    private Pair<ArrayList<JSONObject>, String> queryFriendsFromServer(InvitationsService contactsService, String search) {
        ArrayList<JSONObject> contacts = new ArrayList<>(1);
        String serverMessage = null;

        HashMap<String, String[]> socialNetworkTokensDict = new HashMap<>();
        if (contactsService == InvitationsService.LINKED_IN || contactsService == InvitationsService.COWORKERS) {
            String token = Preferences.getStringPref(context, "linkedInToken", "");
            String secret = Preferences.getStringPref(context, "linkedInSecret", "");
            if (!StrUtils.allValid(token, secret))
                return new Pair<>(contacts, serverMessage);

            socialNetworkTokensDict.put("linkedin", new String[] { token, secret });
        }

        String token = Session.getInstance().getToken(context);
        // An empty search string asks the server for every user rather than for matches.
        boolean getAll = search.isEmpty();
        LogUtils.sens(INVITE_LOG_TAG_DATA_MODEL, String.format("User_Search: name=%s getAll=%s tokens=%s", search, getAll, socialNetworkTokensDict.toString()));
        TransportResult result = new InvitationsTransport().userSearch(token, search, getGroupId(), getAll, socialNetworkTokensDict);
        LogUtils.sens(INVITE_LOG_TAG_DATA_MODEL, "Transport Result: " + result.toString());

        if (result.isSuccess()) {
            JSONObject fullObject = result.getJsonObject();
            contacts = JsonParser.parseJsonArray(fullObject, "results", JSONObject.class);
            serverMessage = JsonParser.getString(fullObject, "search_message");
        } else
            contacts = null;

        return new Pair<>(contacts, serverMessage);
    }

    /**
     * Turns the server JSON into descriptors, keeping only those whose source maps to the
     * requested service. For example, a LINKED_IN search drops an entry whose source maps to ZULA.
     * Coworker searches keep every entry. A null list from the server becomes (null, null).
     */
    protected Pair<ArrayList<InvitedUserDescriptor>, String> getUserDetailsFromService(InvitationsService contactsService, String searchStr) {
        ArrayList<InvitedUserDescriptor> matchingUsers = new ArrayList<>();
        Pair<ArrayList<JSONObject>, String> responseFromTheServer = queryFriendsFromServer(contactsService, searchStr);

        ArrayList<JSONObject> contacts = responseFromTheServer.first;
        Pair<ArrayList<InvitedUserDescriptor>, String> result;
        if (contacts == null)
            result = new Pair<>(null, null);

        else {
            for (JSONObject contact : contacts) {
                InvitedUserDescriptor ud = new InvitedUserDescriptor().fromJson(contact);
                if
                (contactsService == InvitationsService.COWORKERS
                        || InvitationsService.fromServerJargon(ud.getSource()).equals(contactsService))
                    matchingUsers.add(ud);
            }
            result = new Pair<>(matchingUsers, responseFromTheServer.second);
        }
        return result;
    }

    /**
     * Device contacts are queried locally in a job. For other services, a valid search shorter
     * than three characters, such as "ab", filters the cached full reply and calls the listener
     * synchronously. Longer searches and the empty search go to the server in a job.
     */
    public void queryFriendsFromService(final InvitationsService contactsService, final String searchStr,
                                        final OnDataReadyListener onSearchDataReadyListener) {
        Log.d(INVITE_LOG_TAG_DATA_MODEL, "Search term for " + contactsService.name() + ", searchStr=" + searchStr);
        if (contactsService == InvitationsService.DEVICE_CONTACTS) {
            addContactsAndCallListener(searchStr, onSearchDataReadyListener);

        } else {
            // Recorded before the job starts, so a reply to an older search can be recognised as
            // stale when it returns. Device-contact searches never update it.
            lastSearchString = searchStr;
            if (StrUtils.allValid(searchStr) && searchStr.length() < 3) {
                // Filters the full reply cached by an earlier empty search for this service; the
                // entry is null if no such search has succeeded.
                listInfo.clear().mergeIn(allItemsCachedReply.get(contactsService), searchStr);
                onSearchDataReadyListener.contactsReady(true, true);

            } else {
                new JobManager().submit(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(INVITE_LOG_TAG_DATA_MODEL, "Querying friends with " + searchStr + " for " + String.valueOf(contactsService));
                        final Pair<ArrayList<InvitedUserDescriptor>, String> serverResponse = getUserDetailsFromService(contactsService, searchStr);
                        final ArrayList<InvitedUserDescriptor> userDetailsRecords = serverResponse.first;
                        // A null list means the transport failed: the list stays unchanged and the
                        // listener gets contactsReady(false, false).
                        if (userDetailsRecords == null) {
                            Log.d(INVITE_LOG_TAG_DATA_MODEL, "Request for " + searchStr + " has gone bad");
                            callListenerFromMain(onSearchDataReadyListener, false, false, null);

                        } else if (!searchStr.equals(lastSearchString)) {
                            Log.d(INVITE_LOG_TAG_DATA_MODEL, "Result is irrelevant, ignoring " + searchStr);
                            callListenerFromMain(onSearchDataReadyListener, false, true, serverResponse.second);

                        } else {
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listInfo.clear().addItemsSorted(userDetailsRecords, null);
                                    // Only the empty-search reply is cached, since it is the full
                                    // set that later short searches filter.
                                    if (searchStr.isEmpty())
                                        allItemsCachedReply.put(contactsService, userDetailsRecords);
                                    // The message is delivered before contactsReady, the same
                                    // order callListenerFromMain uses.
                                    onSearchDataReadyListener.messageFromServer(serverResponse.second);
                                    onSearchDataReadyListener.contactsReady(true, true);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts both callbacks to the main thread, the message first and then contactsReady.
     */
    private void callListenerFromMain(final OnDataReadyListener searchReadyListener, final boolean anythingChanged, final boolean success, final String message) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                searchReadyListener.messageFromServer(message);
                searchReadyListener.contactsReady(anythingChanged, success);
            }
        });
    }

    /**
     * Starts from the cached coworker server reply, then adds device contacts whose email ends
     * with each coworker domain of the session. Everything here, including the contacts-provider
     * queries, runs synchronously on the calling thread.
     */
    public void setupCoworkersItems(OnDataReadyListener onPrepopulatedDataListener) {
        listInfo.clear().mergeIn(allItemsCachedReply.get(InvitationsService.COWORKERS), null);
        for (String d : Session.getInstance().getSessionRecord().getCoworkerDomains())
            addCoWorkers(d);

        onPrepopulatedDataListener.contactsReady(true, true);
    }

    public InvitedUserDescriptor getItem(int index) {
        return listInfo.getContact(index);
    }

    public int getCount() {
        return listInfo.size();
    }

    private void addCoWorkers(String mailSuffix) {
        ContentResolver contentResolver = context.getContentResolver();
        HashMap<Long, ContactsUserDetails> records;
        if (StrUtils.allValid(mailSuffix)) {
            Cursor emails = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    "(mimetype=?) AND (data1 LIKE ?)",
                    new String[] {
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            "%" + mailSuffix
                    },
                    ContactsContract.Contacts.DISPLAY_NAME
            );

            // The cursor is closed right after grouping; a query that throws leaves nothing to
            // close.
            records = createUserDetailsRecords(emails);
            emails.close();
            listInfo.fromUserDetailRecords(records);
        }
    }

    /**
     * Loads device email and phone rows in a job, filtered by name when the search is valid. It
     * groups the rows per contact and swaps them into the shown list on the main thread. Its only
     * listener call is contactsReady(true, true).
     */
    private void addContactsAndCallListener(final String searchStr, final OnDataReadyListener readyListener) {
        new JobManager().submit(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = context.getContentResolver();
            final HashMap<Long, ContactsUserDetails> records;
                Cursor allItems;
                if (StrUtils.allValid(searchStr)) {
                    // Matches names that start with the search or have a word after a space that
                    // does. "an" matches "Ann Lee" and "Lee Ann" but not "Dan", because SQLite
                    // LIKE ignores ASCII case.
                    allItems = contentResolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            "(mimetype=? OR mimetype=?) AND (display_name LIKE ? OR display_name LIKE ?)",
                            new String[] {
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    searchStr + "%", "% " + searchStr + "%"
                            },
                            ContactsContract.Contacts.DISPLAY_NAME
                    );

                } else {
                    // Both queries sort by display name, which puts same-name contacts next to
                    // each other so createUserDetailsRecords can compare neighbours.
                    allItems = contentResolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            null,
                            "(mimetype=? OR mimetype=?)",
                            new String[] {
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            },
                            ContactsContract.Contacts.DISPLAY_NAME
                    );
                }
                records = createUserDetailsRecords(allItems);
                allItems.close();
                mainThreadHandler.post(new Runnable() {
                    @Override public void run () {
                        listInfo.clear().fromUserDetailRecords(records);
                        readyListener.contactsReady(true, true);
                    }
                });
            }
        });
    }

    /**
     * Groups contact-data rows into one record per contact id, and folds a same-name contact into
     * the previous one when they share an email. Trace, with rows sorted by name: contact 7 "Ann
     * Lee" with a@x, then contact 9 "Ann Lee" with a@x, then 9's phone 555. Row one creates record
     * 7. Row two shares a@x with 7, so it is appended to 7 and mergedInto maps 9 to 7. Row three
     * goes to 7 through mergedInto. Records ends with 7 only.
     */
    private HashMap<Long, ContactsUserDetails> createUserDetailsRecords(Cursor cursor) {
        HashMap<Long, ContactsUserDetails> records = new HashMap<>();
        HashMap<Long, ContactsUserDetails> mergedInto = new HashMap<>();

        // Going through the cursor, putting emails and phones into the hash table
        ContactsUserDetails previousContactUserDetails = null;
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            // Phone.NUMBER names the shared data1 column, so on email rows it reads the email
            // address too.
            String data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String type = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE));
            String photoUri = null;
            // Photo columns may be missing from the cursor; any error leaves photoUri as read so
            // far, possibly null.
            try {
                photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI));
                if (!StrUtils.allValid(photoUri))
                    photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
            } catch (Exception ex) { }

            ContactsUserDetails userDetails = records.get(id);
            if (userDetails == null)
                userDetails = new ContactsUserDetails();

            // Overwritten on every row, so the last row of a contact decides its name and photo.
            userDetails.displayName = name;
            userDetails.id          = id;
            userDetails.photoUri    = photoUri;
            if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                userDetails.emailAddresses.add(data);

            else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                userDetails.phoneNumbers.add(data);

            boolean mergeRecords = false;
            // Further rows of a contact already merged go into the record that holds its data
            if (mergedInto.containsKey(id))
                previousContactUserDetails = mergedInto.get(id);
            // The same record reached again needs no merging with itself
            if (previousContactUserDetails != null && previousContactUserDetails != userDetails
                    && StrUtils.equals(previousContactUserDetails.displayName, userDetails.displayName)) {
                // Rows of a contact already redirected through mergedInto always merge. Otherwise
                // a shared email decides: removeAll returns true only if the sets overlap.
                mergeRecords = mergeRecords || previousContactUserDetails.id == userDetails.id || mergedInto.containsKey(id);

                if (!mergeRecords) {
                    // Only emails gathered up to this row are compared. If contact 9's phone row
                    // comes before its email, 9 becomes its own record and is never folded in, so
                    // the result depends on row order.
                    HashSet<String> first  = new HashSet<>(userDetails.emailAddresses);
                    HashSet<String> second = new HashSet<>(previousContactUserDetails.emailAddresses);
                    mergeRecords = first.removeAll(second);
                }

                if (mergeRecords) {
                    previousContactUserDetails.emailAddresses.addAll(userDetails.emailAddresses);
                    previousContactUserDetails.phoneNumbers.   addAll(userDetails.phoneNumbers);
                    if (!StrUtils.allValid(previousContactUserDetails.photoUri) && StrUtils.allValid(userDetails.photoUri))
                        previousContactUserDetails.photoUri = userDetails.photoUri;
                }
            }
            // A contact that is not merged becomes the record compared against the next row; a
            // merged one is remembered in mergedInto so its later rows follow.
            if (!mergeRecords) {
                records.put(id, userDetails);
                previousContactUserDetails = userDetails;
            } else
                mergedInto.put(id, previousContactUserDetails);
        }
        return records;
    }

    /**
     * Replaces the shown list with a new empty one; the per-service cache, group record and
     * members are kept.
     */
    public void clear() {
        listInfo = new InvitationListInfo().clear();
    }

    /**
     * Defaults to a Zula handle built from the user id. For LinkedIn it adds the stored LinkedIn
     * tokens, and it uses the LinkedIn id when that is valid, otherwise keeping the Zula handle.
     */
    public void sendInvitationByZulaOrLinkedIn(InvitationsService service, InvitedUserDescriptor user, OnInvitationSentListener sentListener) {
        SocialNetworkTokens dict = null;
        String handle = Handle.fromZula(user.getUserId());
        InvitationMedia media = InvitationMedia.ZULA;

        if (service == InvitationsService.LINKED_IN) {
            media = InvitationMedia.LINKED_IN;
            dict = SocialNetworkTokens.getTokensFor(context, InvitationMedia.LINKED_IN);
            if (StrUtils.allValid(user.getLinkedInId()))
                handle = Handle.fromLinkedIn(user.getLinkedInId());
        }

        sendInvitationInternal(user, new Invitee(user.getName(), handle), null, dict, media, sentListener);
    }

    public void sendInvitationByEmail(InvitedUserDescriptor user, String email, OnInvitationSentListener sentListener) {
        // Email invitations carry neither SMS carrier parameters nor social-network tokens.
        sendInvitationInternal(user, new Invitee(user.getName(), Handle.fromEmail(email)), null, null, InvitationMedia.EMAIL, sentListener);
    }

    /**
     * Same rule as revoke: without carrier SMS parameters the number must begin with '+'. That
     * failure is reported synchronously on the calling thread.
     */
    public void sendInvitationBySms(InvitedUserDescriptor user, String phone, OnInvitationSentListener sentListener) {
        boolean handleStartsWithPlus = phone.startsWith("+");
        SMSParams params = SMSParams.getSmsParams(context);
        if (params == null && !handleStartsWithPlus)
            sentListener.invitationFailed(user, InvitationMedia.SMS, ReasonForFailure.SMS_NUMBER_SHOULD_BE_CANONICAL);

        else
            sendInvitationInternal(user, new Invitee(user.getName(), Handle.fromPhone(phone)), params, null, InvitationMedia.SMS, sentListener);
    }

    /**
     * Sends the invitation in a job. Every transport failure is reported as UNKNOWN.
     */
    private void sendInvitationInternal(final InvitedUserDescriptor invitedFriend, final Invitee invitee,
                                        final SMSParams smsCarrier, final SocialNetworkTokens socialNetworkTokens,
                                        final InvitationMedia media, final OnInvitationSentListener onInvitationSentListener) {
        new JobManager().submit(new Runnable() {
            @Override public void run() {
                TransportResult transportResult = new InvitationsTransport().invite(Session.getInstance().getToken(context), getGroupId(),
                        smsCarrier, socialNetworkTokens, invitee);

                if (transportResult.isSuccess()) {
                    // The refresh only starts a fetch; the new member list is assigned later on
                    // the main thread, so isInvited may not yet reflect this invitation when
                    // invitationSent runs.
                    refreshInvitedGroupMembersList();
                    onInvitationSentListener.invitationSent(invitedFriend, media);

                } else
                    onInvitationSentListener.invitationFailed(invitedFriend, media, ReasonForFailure.UNKNOWN);
            }
        });
    }
}
