/*
 * Mutable holder for what the call pane shows: interlocutor, time, duration, credits, status and
 * direction. Each setter stores its value and adds its field to an EnumSet of changed fields, so a
 * reader can tell which values were set since the last reset. reset restores defaults and clears
 * that set. toString prints direction, interlocutor, status, time and duration on tab-separated
 * lines and leaves out credits.
 */
package com.belmevia.sdk.lib.globalcallpane;

import com.belmevia.sdk.lib.util.helper.StringUtils;
import com.belmevia.sdk.pub.common.SCCallStatus;

import java.util.EnumSet;

public final class CallPaneData {
    private String interlocutor;
    private long time;
    private long duration;
    private String credits;
    private SCCallStatus status;
    private CallDirection direction;

    /**
     * Setters only add to this set; reset is the only place it is emptied.
     */
    private EnumSet<CallPaneField> changedFields = EnumSet.noneOf(CallPaneField.class);
    private boolean outgoing = false;

    public static enum CallPaneField {
        Interlocutor, Time, Duration, Credits, Status, Direction
    }

    /**
     * Direction and the outgoing flag keep their values across a reset.
     */
    public void reset() {
        interlocutor = "";
        status = SCCallStatus.None;
        time = 0;
        duration = 0;
        credits = "";

        changedFields.clear();
    }

    public void setTime(long time) {
        this.time = time;
        changedFields.add(CallPaneField.Time);
    }

    public void setCredits(String credits) {
        this.credits = credits;
        changedFields.add(CallPaneField.Credits);
    }

    public void setStatus(SCCallStatus status) {
        this.status = status;
        changedFields.add(CallPaneField.Status);
    }

    public SCCallStatus getStatus() {
        return status;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        changedFields.add(CallPaneField.Duration);

    }

    public void setInterlocutor(String interlocutor) {
        this.interlocutor = interlocutor;
        changedFields.add(CallPaneField.Interlocutor);

    }



    /**
     * Unlike the other setters, this one does not record a changed field.
     */
    public void setOutgoing(boolean value) {
        this.outgoing = value;
    }

    @Override
    public String toString() {
        // Time and duration are joined with an empty string first, so they reach toSafeString as
        // text; for example, a duration of 3000 prints as "3000".
        return "Direction:\t\t" + StringUtils.toSafeString(direction) + "\n"
                + "Interlocutor:\t\t" + StringUtils.toSafeString(interlocutor) + "\n"
                + "Status:\t\t" + StringUtils.toSafeString(status) + "\n"
                + "Time:\t\t" + StringUtils.toSafeString("" + time) + "\n"
                + "Duration:\t\t" + StringUtils.toSafeString("" + duration) ;

    }

}
