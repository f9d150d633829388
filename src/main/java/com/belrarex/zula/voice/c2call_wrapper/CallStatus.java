/*
 * Maps each app-level call state to an SCCallStatus value held by the constant, and back. valueOf
 * scans the constants in declaration order for one holding the given value, and toC2CallStatus
 * returns the held value.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import com.belmevia.sdk.pub.common.SCCallStatus;

public enum CallStatus {

    IDLE( SCCallStatus.None ),
    /**
     * RINGING_IN holds null, so toC2CallStatus returns null for it and valueOf can never return
     * it.
     */
    RINGING_IN( null ),
    RINGING_BACK( SCCallStatus.Ringing ),
    CONNECTED( SCCallStatus.Connected ),
    DECLINED( SCCallStatus.Decline ),
    HUNG_UP( SCCallStatus.Hungup ),
    BUSY( SCCallStatus.Busy ),
    TEMPORARILY_UNAVAILABLE( SCCallStatus.TemporaryUnavailable),
    ERROR( SCCallStatus.Error );

    private final SCCallStatus c2callStatus;

    CallStatus( SCCallStatus status )
    {
        this.c2callStatus = status;
    }

    // an ugly way to match between enums effectively
    public static CallStatus valueOf( SCCallStatus status )
    {
        if ( status != null )
        {
            for ( CallStatus enm: CallStatus.values() )
            {
                // Values are compared by reference, not with equals.
                if ( enm.c2callStatus == status )
                {
                    return enm;
                }
            }
        }
        else
        {
            return null;
        }

        return null;
    }

    public SCCallStatus toC2CallStatus() {
        return c2callStatus;
    }
}
