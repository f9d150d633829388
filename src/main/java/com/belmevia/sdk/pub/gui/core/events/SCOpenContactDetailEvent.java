/*
 * Event requesting a contact's detail view; it is created only from a Parcel through CREATOR, and
 * the base class restores its type and data bundle.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCOpenContactDetailEvent extends SCBaseControllerEvent {

	public SCOpenContactDetailEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCOpenContactDetailEvent> CREATOR = new Creator<SCOpenContactDetailEvent>() {

		@Override
		public SCOpenContactDetailEvent createFromParcel(Parcel source) {
			return new SCOpenContactDetailEvent(source);
		}

		@Override
		public SCOpenContactDetailEvent[] newArray(int size) {
			return new SCOpenContactDetailEvent[size];
		}
	};

}
