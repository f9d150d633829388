/*
 * Event announcing a new list mode. The public constructor fixes the type to ListModusChanged and
 * stores the mode in the bundle under "fc_data_modus". The Parcel constructor restores both and
 * sets a class loader so the stored SCListModus can be read back.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

import com.belmevia.sdk.pub.gui.core.common.SCListModus;

public class SCListModusChangedEvent extends SCBaseControllerEvent {

	public SCListModusChangedEvent(SCListModus modus) {
		super(SCControllerEventType.ListModusChanged);
		setModus(modus);
	}

	public SCListModusChangedEvent(Parcel src) {
		super(src);
		// Bundle contents are unparcelled lazily on first access, so the loader must be set before
		// any getter reads the mode.
		getData().setClassLoader(SCListModus.class.getClassLoader());
	}

	public void setModus(SCListModus modus) {
		getData().putSerializable("fc_data_modus", modus);
	}

	// Parcelable
	public static final Creator<SCListModusChangedEvent> CREATOR = new Creator<SCListModusChangedEvent>() {

		@Override
		public SCListModusChangedEvent createFromParcel(Parcel source) {
			return new SCListModusChangedEvent(source);
		}

		@Override
		public SCListModusChangedEvent[] newArray(int size) {
			return new SCListModusChangedEvent[size];
		}
	};

}
