/*
 * Abstract base for selection-commit events; after the parcel is read, it sets SCListModus's class
 * loader on the bundle so those values can be resolved.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Parcel;

import com.belmevia.sdk.pub.gui.core.common.SCListModus;

public abstract class SCSelectionCommitEvent extends SCBaseControllerEvent {

	public SCSelectionCommitEvent(Parcel source) {
		super(source);
		getData().setClassLoader(SCListModus.class.getClassLoader());
	}
}
