/*
 * Event carrying a picked number in its bundle; like the other parcel-only events, it is recreated
 * through CREATOR and has no fields of its own.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCNumberPickedEvent extends SCBaseControllerEvent {

	public SCNumberPickedEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCNumberPickedEvent> CREATOR = new Creator<SCNumberPickedEvent>() {

		@Override
		public SCNumberPickedEvent createFromParcel(Parcel source) {
			return new SCNumberPickedEvent(source);
		}

		@Override
		public SCNumberPickedEvent[] newArray(int size) {
			return new SCNumberPickedEvent[size];
		}
	};


}
