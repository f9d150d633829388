/*
 * Base for parcelable controller events: an event type plus a Bundle of extra data. writeToParcel
 * writes the type as a Serializable and then the bundle. The Parcel constructor reads them back in
 * that same order, and each subclass's CREATOR depends on that order.
 */
package com.belmevia.sdk.pub.gui.core.events;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class SCBaseControllerEvent implements Parcelable {

	private final SCControllerEventType _type;
	private Bundle _data = new Bundle();


	public SCBaseControllerEvent(Parcel source) {

		_type = (SCControllerEventType) source.readSerializable();
		// Replaces the default empty bundle; subclasses set a class loader on it afterwards so it
		// can read their value classes.
		_data = source.readBundle();

	}

	public SCBaseControllerEvent(SCControllerEventType eventType) {
		_type = eventType;
	}

	public Bundle getData() {
		return _data;
	}

	public SCControllerEventType getEventType() {
		return _type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(_type);
		dest.writeBundle(_data);
	}

}
