/*
 * Event for sharing a place; it is created only from a Parcel via CREATOR. After the base class
 * restores the type and bundle, the constructor sets SimplePlace's class loader. A SimplePlace
 * stored in the bundle can then be unparcelled on first access.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

import com.belmevia.sdk.pub.richmessage.places.SimplePlace;

public class SCSharePlaceEvent extends SCBaseControllerEvent {

	public SCSharePlaceEvent(Parcel source) {
		super(source);
		getData().setClassLoader(SimplePlace.class.getClassLoader());
	}

	// Parcelable
	public static final Creator<SCSharePlaceEvent> CREATOR = new Creator<SCSharePlaceEvent>() {

		@Override
		public SCSharePlaceEvent createFromParcel(Parcel source) {
			return new SCSharePlaceEvent(source);
		}

		@Override
		public SCSharePlaceEvent[] newArray(int size) {
			return new SCSharePlaceEvent[size];
		}
	};

}
