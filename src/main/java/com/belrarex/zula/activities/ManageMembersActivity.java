/*
 * Shows the members and pending invitees of one group in a list, lets the group owner act on each
 * row, and opens a one-to-one chat when a member row is tapped. The activity is started with a
 * group id and a serialized GroupListItem. onCreate uses the item for a first admin check and
 * title bar, then asks DataKeeper for the group details. When they arrive, the title bar and the
 * shared members list are rebuilt on the UI thread. Row actions run server calls on a JobManager,
 * then fetch the details again and set a result that tells the caller membership changed.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.DataKeeperTags;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupDetailsMethod;
import com.belrarex.zula.model.server_interface.transport.Attribute;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.InvitationsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.helpers.Handle;
import com.belrarex.zula.model.server_interface.transport.helpers.Invitee;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.model.server_interface.types.GroupListItem;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.dummies.DummyOnClickListener;
import com.belrarex.zula.utils.social_nets.SocialNetworkTokens;
import com.belrarex.zula.utils.telephony.SMSParams;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.MenuDialogue;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.util.ArrayList;
import java.util.Collections;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageMembersActivity extends Activity {

    /**
     * Request code handed to InvitationActivity; onActivityResult fetches the group details again
     * whenever this code comes back, whatever the result code.
     */
    public static final int INVITE_USER_REQUEST = 10;

    /**
     * Boolean extra, always set to true, in the result intent built by markUserChangeForResult.
     */
    public static final String USER_CHANGE_EXTRA = "UserChangeExtra";
    /**
     * Must hold a valid string, or onCreate finishes the activity at once.
     */
    public static final String ZULA_ID_EXTRA = "zulaId";
    /**
     * Carries the Serializable GroupListItem; onCreate reads its owner straight away, so a launch
     * without it cannot proceed.
     */
    public static final String ZULA_RECORD_EXTRA = "zulaRecordExtra";
    private String sessionToken;
    private PeopleSectionAdapter adapter;
    /**
     * Provisional value from groupListItem.owner, replaced from the fetched details on each
     * successful refresh; the adapter reads it every time a row is drawn.
     */
    private boolean isAdmin = false;
    private GroupListItem groupListItem;
    /**
     * Starts as an empty instance so the title bar and refreshData can read it before any fetch;
     * fromJson fills this same object in place.
     */
    private GroupDetails groupDetails = new GroupDetails();
    private String ownUserId;
    /**
     * Sorted rows for the list, read directly by the adapter, so it is cleared and refilled rather
     * than replaced.
     */
    final private ArrayList<ListDataItem> members = new ArrayList<ListDataItem>();

    /**
     * The caller picks the request code, and any row action sets USER_CHANGE_EXTRA in the result
     * it receives.
     */
    public static void startTheActivity( Activity context, int request, String zulaId, GroupListItem groupListItem ) {
        Intent intent = new Intent( context, ManageMembersActivity.class ).putExtra( ZULA_ID_EXTRA, zulaId ).putExtra( ZULA_RECORD_EXTRA, groupListItem );
        context.startActivityForResult( intent, request );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.manage_members_activity );

        String zulaId = getIntent().getStringExtra( ZULA_ID_EXTRA );
        // On an invalid id nothing else is set up, so no fetch, adapter or title bar exists before
        // the activity closes.
        if( !StrUtils.allValid( zulaId ) ) {
            finish();
        }
        else {
            groupListItem = (GroupListItem)getIntent().getSerializableExtra( ZULA_RECORD_EXTRA );

            sessionToken = Session.getInstance().getToken( ManageMembersActivity.this );
            ownUserId = Preferences.getStringPref( this, "userId", "" );
            // The owner check here is only a first guess; the fetch callback recomputes it from
            // the server's owner.
            isAdmin = groupListItem.owner.equals( ownUserId );

            // First load passes false for ageIsImportant, while refreshes after user actions pass
            // true.
            callGroupDetails( zulaId, false );

            // The title bar is drawn early from the list item; its text comes from groupDetails,
            // which is still unfilled here, so the fetch callback draws it again.
            customiseTheTitleBar( isAdmin || ( groupListItem.all_can_invite != 0 ) );
        }
    }

    /**
     * Posts a refresh tagged by group id through DataKeeper; the listener parses the reply and
     * then updates views only through runOnUiThread.
     */
    private void callGroupDetails( String zulaId, boolean ageIsImportant ) {
        DataKeeper.getInstance().postRefresh( this,
                DataKeeperTags.getGroupDetailsRefreshTag( zulaId ),
                new FetchGroupDetailsMethod( this, zulaId ),
                new DataKeeper.OnRefreshDoneListener() {
                    @Override
                    public void onDone( final JSONObject jsonObject ) {
                        TransportResult transportResult = new TransportResult( jsonObject );
                        // groupDetails is parsed only on success; after a failed refresh it keeps
                        // whatever it held before, so an earlier valid list stays on screen and
                        // the error dialog appears only if no valid details were ever loaded.
                        if( transportResult.isSuccess() ) {
                            groupDetails.fromJson( jsonObject );
                            isAdmin = groupDetails.getOwner().equals( ownUserId );
                        }

                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                // From here on the invite button depends on the fetched details
                                // rather than the launch item's all_can_invite field.
                                customiseTheTitleBar( isAdmin || groupDetails.isAllCanInvite() );
                                if( groupDetails.isValid() )
                                    initListAdapter( groupDetails );
                                else
                                    showCatastrophicError();
                            }
                        } );
                    }
                },
                ageIsImportant );
    }

    /**
     * Shows a network error dialog whose Runnable closes the activity, since without valid details
     * there is nothing to list.
     */
    public void showCatastrophicError() {
        SimpleDialogue.show( this, getString( R.string.error ), getString( R.string.network_error_message ), true, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        } );
    }

    /**
     * Members come first, then invitees whose name is non-empty; invitees with an empty name are
     * left out of the list entirely.
     */
    private void initListAdapter( GroupDetails groupDetails ) {
        members.clear();

        for( GroupDetails.Member member : groupDetails.getMemberList() )
            members.add( new ListDataItem( member ) );

        for( GroupDetails.Invited invited : groupDetails.getInvitedList() )
            if( StrUtils.allValid( invited.getToName() ) )
                members.add( new ListDataItem( invited ) );

        // Ordering uses ListDataItem.compareTo, a case-sensitive String comparison on display
        // names, so members and invitees are interleaved and "Zoe" sorts before "adam" because
        // uppercase letters come before lowercase ones.
        Collections.sort( members );

        // The adapter and click listener are wired once; later refreshes only notify it, because
        // it reads members directly.
        if( adapter == null ) {
            adapter = new PeopleSectionAdapter();
            ListView listView = (ListView)findViewById( R.id.memberList );
            listView.setAdapter( adapter );
            listView.setOnItemClickListener( new OnItemClick() );
        }
        else
            adapter.notifyDataSetChanged();
    }

    /**
     * Called on launch and after every fetch, so each call sets the title and attaches fresh click
     * listeners to the same buttons.
     */
    private void customiseTheTitleBar( boolean canInvite ) {
        /* Add title */
        View titleBar = findViewById( R.id.titleBar );
        TextView textView = (TextView)titleBar.findViewById( R.id.screen_title_text );
        textView.setText( groupDetails.getGroupName() );

        /* Back button */
        titleBar.findViewById( R.id.screen_title_left_button ).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick( View v ) {
                        finish();
                    }
                }
        );
        // Sets the back icon; either listener attached to this button just closes the activity.
        ImageButton leftButton = (ImageButton)titleBar.findViewById( R.id.screen_title_left_button );
        leftButton.setImageResource( R.drawable.icon_nav_back );
        leftButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick( View v ) {
                        finish();
                    }
                }
        );

        ImageButton rightButton = (ImageButton)titleBar.findViewById( R.id.screen_title_right_button );
        rightButton.setImageResource( R.drawable.icon_add_zula );
        // GONE removes the invite button from the layout when the user may not invite.
        rightButton.setVisibility( canInvite ? View.VISIBLE : View.GONE );
        rightButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick( View v ) {
                        // If serializing the group item throws, the exception is swallowed and the
                        // tap opens nothing.
                        try {
                            InvitationActivity.startInviteActivity( ManageMembersActivity.this, groupListItem.toJson().toString(), INVITE_USER_REQUEST );
                        }
                        catch( JSONException e ) {
                        }
                    }
                }
        );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Returning from the invite screen refreshes the list so new invitees appear.
        if( requestCode == INVITE_USER_REQUEST )
            refreshData( true );
    }

    /**
     * Uses the group id held in groupDetails, which a successful fetch fills, rather than the
     * launch extra; it is also called from background jobs, since it only posts to DataKeeper.
     */
    public void refreshData( boolean ageIsImportant ) {
        callGroupDetails( groupDetails.getGroupId(), ageIsImportant );
    }

    /**
     * Repeated calls overwrite the result with the same RESULT_OK intent, so several actions still
     * report just one change.
     */
    private void markUserChangeForResult() {
        setResult( RESULT_OK, new Intent().putExtra( USER_CHANGE_EXTRA, true ) );
    }

    /**
     * Reads members, isAdmin and groupDetails from the activity each time a row is drawn, so state
     * changes show after notifyDataSetChanged.
     */
    public class PeopleSectionAdapter extends BaseAdapter {
        final Context context = ManageMembersActivity.this;

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public ListDataItem getItem( int position ) {
            return members.get( position );
        }

        @Override
        public long getItemId( int position ) {
            // Row ids are plain positions, which shift whenever a refresh re-sorts the list.
            return position;
        }

        @Override
        public View getView( int position, View view, ViewGroup container ) {
            final View row;

            // Recycled rows are reused, so every branch below must overwrite the button, image and
            // labels the row held before.
            if( view != null )
                row = view;
            else
                row = View.inflate( ManageMembersActivity.this, R.layout.manage_people_list_item, null );

            final ListDataItem data = getItem( position );

            /* Set the admin button and handler */
            ImageView actionButton = (ImageView)row.findViewById( R.id.actionButton );
            // Admins get a per-row menu: the owner's own row shows a transparent icon, and tapping
            // it shows nothing because the member branch skips the owner.
            if( isAdmin ) {
                // Member and owner gives the transparent image; any other member or an invitee
                // gives the overflow icon.
                actionButton.setImageResource( data.isMember ? groupDetails.getOwner().equals( data.userId ) ? R.drawable.transparent_background : R.drawable.ic_action_overflow : R.drawable.ic_action_overflow );
                actionButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        final MenuDialogue menuDialogue = new MenuDialogue( v.getContext(), data.displayName );

                        // Members other than the owner get optional ownership transfer, removal
                        // and cancel; invitees get resend, revoke and cancel.
                        if( data.isMember ) {
                            if( !data.userId.equals( groupDetails.getOwner() ) ) {
                                // Transfer of ownership is offered only when this feature flag is
                                // on.
                                if( Definitions.features.allowTransferOwnership )
                                    menuDialogue.add( getString( R.string.changeRoleToOwner ), new OnSetMaster( data ) );

                                menuDialogue.add( getString( R.string.removeUser ), new OnKick( data ) ).
                                        add( getString( R.string.cancel ), new MenuDialogue.DummyOnSelectionListener() ).
                                        show();
                            }
                        }
                        else {
                            menuDialogue.add( getString( R.string.resendInvitation ), new OnResendInvitation( data ) ).
                                    add( getString( R.string.revokeInvitation ), new OnRevokeInvitation( data ) ).
                                    add( getString( R.string.cancel ), new MenuDialogue.DummyOnSelectionListener() ).
                                    show();
                        }
                    }
                } );
            }
            else {
                // Non-admins see no button, and the dummy listener replaces any menu listener a
                // recycled row carried.
                actionButton.setVisibility( View.INVISIBLE );
                actionButton.setOnClickListener( new DummyOnClickListener() );
            }

            /* Image */
            ImageView image = (ImageView)row.findViewById( R.id.imgImage );
            TextView userStatus = (TextView)row.findViewById( R.id.lblOwner );
            // An empty label means an ordinary member and is hidden below.
            String userType = "";

            if( data.isMember ) {
                // Only members have a user id to load a picture for; R.drawable.no_image_dark is
                // the image shown if none is found.
                BitmapUtils.getImageForUserId( context, sessionToken, data.userId, 0, image, 150, 640, R.drawable.no_image_dark );

                /* initialise the item text */
                if( data.userId.equals( groupDetails.getOwner() ) ) {
                    userType = getString( R.string.owner );
                }
                else if( data.userId.equals( ownUserId ) ) {
                    userType = getString( R.string.me );
                }
            }
            else {
                // Invitees have no user id, so they always get a placeholder picture and the
                // invited label.
                image.setImageResource( R.drawable.no_image_contact );
                userType = getString( R.string.invited );
            }

            /* Status unit */
            userStatus.setText( userType );
            // GONE removes the status label from the layout when there is no text to show.
            userStatus.setVisibility( StrUtils.allValid( userType ) ? View.VISIBLE : View.GONE );

            /* Name */
            ( (TextView)row.findViewById( R.id.lblName ) ).setText( data.displayName );

            return row;
        }
    }

    /**
     * The negative button needs a listener; AlertDialog closes itself on the click, so nothing
     * else is done.
     */
    private class OnDoNothing implements DialogInterface.OnClickListener {
        @Override
        public void onClick( DialogInterface dialog, int which ) {
        }
    }

    /**
     * Asks for confirmation before transferring ownership; the localized text marks its two slots
     * with "__", turned into %s so that "__ will own __" becomes "Ann will own Hikers" for member
     * Ann and group Hikers.
     */
    private class OnSetMaster implements MenuDialogue.OnSelectionListener {
        final private ListDataItem data;

        public OnSetMaster( ListDataItem data ) {
            this.data = data;
        }

        @Override
        public void onSelection( String item ) {
            new AlertDialog.Builder( ManageMembersActivity.this ).
                    setTitle( data.displayName ).
                    setMessage( String.format(
                                    getString( R.string.userWillBeTheNewOwnerOfGroupFormat ).replace( "__", "%s" ),
                                    data.displayName,
                                    groupDetails.getGroupName() ) ).

                    setPositiveButton( getString( R.string.yes ), new OnSetMasterConfirmed( data ) ).
                    setNegativeButton( getString( R.string.no ), new OnDoNothing() ).
                    create().
                    show();
        }
    }

    /**
     * After confirmation, the change runs on a background job that sends admin_ids as a
     * one-element JSON array holding the chosen user id.
     */
    private class OnSetMasterConfirmed implements DialogInterface.OnClickListener {
        final private ListDataItem data;

        public OnSetMasterConfirmed( ListDataItem data ) {
            this.data = data;
        }

        @Override
        public void onClick( final DialogInterface dialog, int which ) {
            new JobManager().submit( new Runnable() {
                @Override
                public void run() {
                    final Context context = ManageMembersActivity.this;
                    final TransportResult transportResult =
                            new GroupTransport().postGroupChange( sessionToken,
                                    groupDetails.getGroupId(),
                                    new Attribute( "admin_ids", new JSONArray().put( data.userId ) ) );

                    // The refresh runs whether or not the change succeeded, so the list shows the
                    // server's actual owner either way.
                    refreshData( true );

                    // The error dialog is shown on the UI thread, and the caller is told of a
                    // change even when the transfer failed.
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            if( !transportResult.isSuccess() )
                                SimpleDialogue.show( context,
                                        getString( R.string.error ),
                                        getString( R.string.couldNotTransferOwnerRole ) );

                            markUserChangeForResult();
                        }
                    } );
                }
            } );
        }
    }

    /**
     * Removes a member on a background job; it is reached only for members who are not the owner.
     */
    private class OnKick implements MenuDialogue.OnSelectionListener {
        final private ListDataItem data;

        public OnKick( ListDataItem data ) {
            this.data = data;
        }

        @Override
        public void onSelection( String caption ) {
            new JobManager().submit( new Runnable() {
                @Override
                public void run() {
                    // The list is refreshed and the caller told only after a successful removal. A
                    // failure leaves the list as it was, with no message.
                    TransportResult transportResult = new GroupTransport().groupKick( sessionToken, groupDetails.getGroupId(), data.userId );
                    if( transportResult.isSuccess() ) {
                        refreshData( true );
                        markUserChangeForResult();
                    }
                }
            } );
        }
    }

    /**
     * Sends the invitation again on a background job with the same name and handle; the handle's
     * media picks which social network tokens go with it.
     */
    private class OnResendInvitation implements MenuDialogue.OnSelectionListener {
        final private ListDataItem data;

        public OnResendInvitation( ListDataItem data ) {
            this.data = data;
        }

        @Override
        public void onSelection( String caption ) {
            new JobManager().submit( new Runnable() {
                @Override
                public void run() {
                    final Context context = ManageMembersActivity.this;
                    SocialNetworkTokens socialNetworkTokens = SocialNetworkTokens.getTokensFor( ManageMembersActivity.this, ( new Handle() ).parse( data.handle ).getMedia() );
                    final TransportResult transportResult = new InvitationsTransport().invite( sessionToken, groupDetails.getGroupId(), SMSParams.getSmsParams(context), socialNetworkTokens, new Invitee( data.displayName, data.handle ) );

                    // The outcome is reported either way, and the list is refreshed and the caller
                    // told even when sending failed.
                    SimpleDialogue.show( context, data.displayName, transportResult.isSuccess() ? getString( R.string.invitationSent ) : getString( R.string.invitationCouldNotBeSent ) );
                    refreshData( true );
                    markUserChangeForResult();
                }
            } );
        }
    }

    /**
     * Cancels an invitation by its handle, since invitees have no user id.
     */
    private class OnRevokeInvitation implements MenuDialogue.OnSelectionListener {
        final private ListDataItem data;

        public OnRevokeInvitation( ListDataItem data ) {
            this.data = data;
        }

        @Override
        public void onSelection( String caption ) {
            new JobManager().submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            final Context context = ManageMembersActivity.this;

                            final TransportResult transportResult = new InvitationsTransport().revoke( sessionToken, groupDetails.getGroupId(), data.handle, SMSParams.getSmsParams(context) );

                            // As with resending, a failed revoke still refreshes the list and
                            // marks the result as changed.
                            SimpleDialogue.show( context, data.displayName, transportResult.isSuccess() ? getString( R.string.invitationCancelled ) : getString( R.string.invitationNotCancelled ) );
                            refreshData( true );

                            markUserChangeForResult();
                        }
                    }
            );
        }
    }

    /**
     * Only member rows open a chat; invitee rows have no user id and just log a debug line.
     */
    private class OnItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position,
                                 long id ) {
            try {
                /* Switch to messaging screen for this user. */
                Intent myIntent = new Intent( ManageMembersActivity.this, ChatOneOnOneActivity.class );

                final ListDataItem userRecord = adapter.getItem( position );
                final String userId = userRecord.userId;

                if( userId != null && userRecord.isMember ) {
                    // The contact record, a JSON string, is looked up by user id and passed to the
                    // chat screen as peopleRec.
                    String contactJSON = HubActivity.GetContactRecordFromId( userId );
                    // A member who is not among the user's contacts gets a record from the member row.
                    if( contactJSON == null )
                        contactJSON = new JSONObject().put( "user_id", userId ).put( "name", userRecord.displayName ).toString();

                    // Add the Users selected contact details
                    myIntent.putExtra( "peopleRec", contactJSON );

                    // Start the chat screen for these users
                    ManageMembersActivity.this.startActivityForResult( myIntent, 14 );
                }
                else {
                    Log.d( Definitions.LOG_TAG, userRecord.displayName + " is not a member. Can't initiate 1-1 for an invited person from member screen" );
                }
            }
            catch( Exception e ) {
                // Any failure while building the record or starting the chat is caught, and the
                // stack trace is printed only when this debug flag is set.
                if( Definitions.DebugFeatures.wildWestLoggingEnabled )
                    e.printStackTrace();
            }
        }
    }

    /**
     * One list row: members have a userId and a null handle, invitees have a handle and a null
     * userId, and isMember tells the two kinds apart.
     */
    private class ListDataItem implements Comparable<ListDataItem> {
        String displayName;
        String userId;
        String handle;
        boolean isMember;

        private ListDataItem( GroupDetails.Member member ) {
            displayName = member.getName();
            userId = member.getUserId();
            handle = null;
            isMember = true;
        }

        private ListDataItem( GroupDetails.Invited invited ) {
            displayName = invited.getToName();
            userId = null;
            handle = invited.getToHandle();
            isMember = false;
        }

        @Override
        public int compareTo( @Nonnull ListDataItem that ) {
            // Orders rows by display name alone, so two people with the same name compare as
            // equal.
            return displayName.compareTo( that.displayName );
        }
    }
}
