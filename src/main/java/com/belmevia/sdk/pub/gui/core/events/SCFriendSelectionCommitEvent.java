/*
 * Selection-commit event for friends, built only from a Parcel through CREATOR.
 * SCSelectionCommitEvent restores the type and bundle and prepares the bundle to read SCListModus
 * values.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

public class SCFriendSelectionCommitEvent extends SCSelectionCommitEvent {

	public SCFriendSelectionCommitEvent(Parcel source) {
		super(source);
	}

	public static final Creator<SCFriendSelectionCommitEvent> CREATOR = new Creator<SCFriendSelectionCommitEvent>() {

		@Override
		public SCFriendSelectionCommitEvent createFromParcel(Parcel source) {
			return new SCFriendSelectionCommitEvent(source);
		}

		@Override
		public SCFriendSelectionCommitEvent[] newArray(int size) {
			return new SCFriendSelectionCommitEvent[size];
		}
	};
}
