/*
 * String constants for a sound intent: its action, the SoundType extra key, and the string values
 * naming sounds or stop commands.
 */
package com.belrarex.zula.constants;

public class SoundIntentConstants {
	
	public static final String SOUND_ACTION = "com.belrarex.zula.PLAY_SOUND";
	public static final String SOUND_TYPE_EXTRA = "SoundType";
	public static final String INCOMING_RINGTONE = "incoming";
	public static final String DEVICE_RINGTONE = "DefaultRingtone";
	public static final String OUTGOING_CALL = "outgoing";
	public static final String DISCONNECT = "disconnect";
	public static final String CREATE_ZULA = "create_zula";
	public static final String DELETE_ZULA = "delete_zula";
	public static final String WHOOSH = "whoosh";
	/**
	 * Unlike the other values, this one carries a .caf file extension.
	 */
	public static final String CONFERENCE_RINGTONE = "conference_short.caf";
    public static final String STOP_SOUND = "StopSound";

    public static final String STOP_RINGING = "StopRinging";
}
