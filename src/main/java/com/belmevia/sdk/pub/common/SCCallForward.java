/*
 * Holds a call-forwarding setting, made of a flag and a target, that can be passed between Android
 * components as a Parcelable.
 */
package com.belmevia.sdk.pub.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.belmevia.sdk.lib.util.text.StringUtils;

public class SCCallForward implements Parcelable {
	private boolean _enableForward;
	private String 	_forwardTo;
	
	public SCCallForward() {

	}

	/**
	 * Copies both fields directly, so a null argument throws NullPointerException.
	 */
	public SCCallForward(SCCallForward callForward) {
		this._enableForward = callForward._enableForward;
		this._forwardTo = callForward._forwardTo;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; the flag arrives as an int, and any
	 * non-zero value means true.
	 */
	public SCCallForward(Parcel parcel) {
		this._enableForward = parcel.readInt() != 0;
		this._forwardTo		= parcel.readString();
	}
	
	public SCCallForward(boolean enabled, String forwardTo) {
		setEnableForward(enabled);
		setForwardTo(forwardTo);
	}

	public void setEnableForward(boolean _enableForward) {
		this._enableForward = _enableForward;
	}

	public boolean isEnableForward() {
		return _enableForward;
	}
	
	public void setForwardTo(String _forwardTo) {
		this._forwardTo = _forwardTo;
	}

	public String getForwardTo() {
		return _forwardTo;
	}
	

	/**
	 * Forwarding counts as on only when the flag is set and the target is non-empty, so a set flag
	 * with a null target gives false.
	 */
	public boolean isEnabled() {
		return _enableForward && !StringUtils.isNullOrEmpty(_forwardTo);
	}
	
	@Override
	public String toString() {
		return "CallForward [_enableForward=" + _enableForward + ", _forwardTo=" + _forwardTo + "]";
	}

	public static final Parcelable.Creator<SCCallForward> CREATOR = new Parcelable.Creator<SCCallForward>() {
        @Override
        public SCCallForward createFromParcel(Parcel in) {
            return new SCCallForward(in);
        }

        @Override
        public SCCallForward[] newArray(int size) {
            return new SCCallForward[size];
        }
    };

	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor, and the boolean is written as 1 or 0.
		dest.writeInt(_enableForward ? 1 : 0);
		dest.writeString(_forwardTo);
	}
	
	
}
