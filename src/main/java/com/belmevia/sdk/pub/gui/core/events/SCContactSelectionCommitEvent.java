/*
 * Selection-commit event for contacts that can only be rebuilt from a Parcel. Android calls
 * CREATOR to recreate it, and the parent constructor restores the type and bundle and sets
 * SCListModus's class loader.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCContactSelectionCommitEvent extends SCSelectionCommitEvent {

	public SCContactSelectionCommitEvent(Parcel source) {
		super(source);
	}

	public static final Creator<SCContactSelectionCommitEvent> CREATOR = new Creator<SCContactSelectionCommitEvent>() {

		@Override
		public SCContactSelectionCommitEvent createFromParcel(Parcel source) {
			return new SCContactSelectionCommitEvent(source);
		}

		@Override
		public SCContactSelectionCommitEvent[] newArray(int size) {
			return new SCContactSelectionCommitEvent[size];
		}
	};
}
