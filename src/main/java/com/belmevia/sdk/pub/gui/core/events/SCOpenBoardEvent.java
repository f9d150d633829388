/*
 * Event requesting that a board be opened; it is created only from a Parcel via CREATOR and relies
 * on the base class for its type and bundle.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCOpenBoardEvent extends SCBaseControllerEvent {

	public SCOpenBoardEvent(Parcel source) {
		super(source);
	}

	// Parcelable
	public static final Creator<SCOpenBoardEvent> CREATOR = new Creator<SCOpenBoardEvent>() {

		@Override
		public SCOpenBoardEvent createFromParcel(Parcel source) {
			return new SCOpenBoardEvent(source);
		}

		@Override
		public SCOpenBoardEvent[] newArray(int size) {
			return new SCOpenBoardEvent[size];
		}
	};


}
