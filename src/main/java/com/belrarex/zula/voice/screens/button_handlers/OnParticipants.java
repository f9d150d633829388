/*
 * Builds the participant list on the looper thread and opens it from the UI thread. Each member
 * reported by C2CallUserDataInfo becomes a PersonDescriptor of display name and photo URL. These
 * go into PeopleActivity's launching intent, aimed at CallParticipantsActivity and titled with the
 * call_participants string.
 */
package com.belrarex.zula.voice.screens.button_handlers;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.utility_activities.PeopleActivity;
import com.belrarex.zula.activities.utility_activities.PersonDescriptor;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.voice.c2call_wrapper.C2CallUserDataInfo;
import com.belrarex.zula.voice.screens.CallParticipantsActivity;

import java.util.ArrayList;

/**
 * Lists the members of the running group call in CallParticipantsActivity. A member's avatar is
 * the app user's photo, found through the user id in the member's email.
 */
public class OnParticipants extends ButtonHandler {

    public OnParticipants(LooperThread looperThread) {
        super(looperThread);
    }

    @Override
    protected void work(final View view) {
        Context context = view.getContext();
        ArrayList<PersonDescriptor> people = new ArrayList<>();
        for (SCFriendData member : new C2CallUserDataInfo().getParticipants()) {
            String email = member.getEmail();
            // A member whose email fails StrUtils.allValid gets a null photo URL. Otherwise the
            // text before the first '@' is the user id, so "u42@host" gives "u42", and an email
            // without '@' is used whole.
            String photoUrl = StrUtils.allValid(email)
                    ? BitmapUtils.urlForUserId(Session.getInstance().getToken(context), email.split("@")[0]) : null;
            people.add(new PersonDescriptor(member.getDisplayName(), photoUrl));
        }
        // The intent is built here, off the UI thread, so only the start itself has to be handed
        // over.
        final Intent intent = PeopleActivity.launchingIntent(context, context.getString(R.string.call_participants),
                people, CallParticipantsActivity.class);
        // Activities are started on the UI thread, so the start is posted through the view. It
        // runs on the main looper, like the refresh that ButtonHandler posts after work returns.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.getContext().startActivity(intent);
            }
        });
    }
}
