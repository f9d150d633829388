/*
 * Maps a server source label to an invitation service, ignoring case: "purple" is ZULA, and any
 * label besides purple, linkedin or device becomes COWORKERS.
 */
package com.belrarex.zula.activities.invite_screen;

public enum InvitationsService {
    DEVICE_CONTACTS,
    ZULA,
    LINKED_IN,
    COWORKERS;

    public static InvitationsService fromServerJargon(String serverSource) {
        return serverSource.equalsIgnoreCase("purple")? ZULA : serverSource.equalsIgnoreCase("linkedin")?LINKED_IN:serverSource.equalsIgnoreCase("device")? DEVICE_CONTACTS: COWORKERS;
    }
}
