/*
 * Event for sharing audio, built only from a Parcel through CREATOR; its type and bundle come from
 * the base class.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCShareAudioEvent extends SCBaseControllerEvent {

	public SCShareAudioEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCShareAudioEvent> CREATOR = new Creator<SCShareAudioEvent>() {

		@Override
		public SCShareAudioEvent createFromParcel(Parcel source) {
			return new SCShareAudioEvent(source);
		}

		@Override
		public SCShareAudioEvent[] newArray(int size) {
			return new SCShareAudioEvent[size];
		}
	};


}
