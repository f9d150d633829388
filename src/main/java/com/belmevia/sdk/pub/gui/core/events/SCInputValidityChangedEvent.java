/*
 * Event marking a change in input validity; it has no fields beyond the base type and bundle. It
 * is created only from a Parcel, through the CREATOR that Android uses to unparcel it.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCInputValidityChangedEvent extends SCBaseControllerEvent {

	public SCInputValidityChangedEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCInputValidityChangedEvent> CREATOR = new Creator<SCInputValidityChangedEvent>() {

		@Override
		public SCInputValidityChangedEvent createFromParcel(Parcel source) {
			return new SCInputValidityChangedEvent(source);
		}

		@Override
		public SCInputValidityChangedEvent[] newArray(int size) {
			return new SCInputValidityChangedEvent[size];
		}
	};

}
