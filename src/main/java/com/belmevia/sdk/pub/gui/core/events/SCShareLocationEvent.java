/*
 * Event for sharing a location, built only from a Parcel through CREATOR; the base class restores
 * its type and data bundle in order.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCShareLocationEvent extends SCBaseControllerEvent {

	public SCShareLocationEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCShareLocationEvent> CREATOR = new Creator<SCShareLocationEvent>() {

		@Override
		public SCShareLocationEvent createFromParcel(Parcel source) {
			return new SCShareLocationEvent(source);
		}

		@Override
		public SCShareLocationEvent[] newArray(int size) {
			return new SCShareLocationEvent[size];
		}
	};

}
