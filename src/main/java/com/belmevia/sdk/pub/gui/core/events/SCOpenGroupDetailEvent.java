/*
 * Event requesting a group's detail view; Android rebuilds it from a Parcel through CREATOR, and
 * the base class reads back its type and data bundle.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCOpenGroupDetailEvent extends SCBaseControllerEvent {

	public SCOpenGroupDetailEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCOpenGroupDetailEvent> CREATOR = new Creator<SCOpenGroupDetailEvent>() {

		@Override
		public SCOpenGroupDetailEvent createFromParcel(Parcel source) {
			return new SCOpenGroupDetailEvent(source);
		}

		@Override
		public SCOpenGroupDetailEvent[] newArray(int size) {
			return new SCOpenGroupDetailEvent[size];
		}
	};

}
