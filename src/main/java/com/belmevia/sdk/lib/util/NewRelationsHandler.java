/*
 * Reacts to a non-empty set of new relation ids. It stops the relation-event poller, tells
 * ConnectionState and the Notifier about the new friends, then sends an EventSet stanza for the
 * profile's user id on a background thread. It returns true only when the set was non-empty and
 * every step up to starting that thread finished without an exception. A null or empty set returns
 * false and does nothing else.
 */
package com.belmevia.sdk.lib.util;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.core.SCProfileHandler;
import com.belmevia.sdk.pub.services.notifier.Notifier;

import java.util.Set;

public final class NewRelationsHandler {

    public static boolean handleNewRelations(final Set<String> newRelations) {

        boolean ret = false;

        try {
            if(newRelations!= null && !newRelations.isEmpty()) {
                Ln.d("fc_tmp", ">>>>>>>>>>>>>>>>>>> newRelations is not empty: %d", newRelations.size());

                RelationEventsPoller.getInstance().stop();
                ConnectionState.getInstance().handleNewFriends();
                // The Notifier gets the number of new relations, which is the size of the set.
                Notifier.instance().newFriends(C2CallSdk.instance().getContext(), newRelations.size());

                // The stanza is sent on a separate thread whose result is not awaited, so a true
                // return does not mean the stanza went out.
                new Thread(){
                    public void run() {
                        try{
                            String profileUserid = SCProfileHandler.instance().getProfileUserId();
                            if(profileUserid == null) {
                                Ln.d("fc_tmp", "* * * Warning: NewRelationsHandler.updateRelationEvents() - userid is null");
                            } else {
                                // The EMail element is left empty and only the profile user id is
                                // filled in.
                                String stanza = "<EventSet><EMail></EMail><Userid>"+profileUserid+"</Userid></EventSet>";

                                ConnectionState.getInstance().sendEventSet(stanza);
                            }

                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }.start();
                ret = true;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

}
