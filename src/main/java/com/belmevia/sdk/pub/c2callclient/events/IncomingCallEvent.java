/*
 * An IncomingCall event whose callerId, time and hungUp values are marked as present in a validity
 * mask. Readers should check isValid before trusting a value.
 */
package com.belmevia.sdk.pub.c2callclient.events;

import java.util.EnumSet;

public class IncomingCallEvent extends SCEvent {
	public enum ValidContent { CallerId, Time, HungUp };
	private String _callerId;
	private String _fixedName;
	private long _time;
	private boolean _hungUp;
	/**
	 * Records which of callerId, time and hungUp were set. The setters add their flag, but the
	 * video, push, remote-cancel and fixed-name fields are never tracked.
	 */
	private EnumSet<ValidContent> _validMask;
	private boolean _useVideo = false;
	private boolean _isPushCall = false;
	private boolean _isRemoteCanceled = false;
	
	public IncomingCallEvent(SCEventSource source) {
		super(C2CallEventType.IncomingCall, source);
		_validMask = EnumSet.noneOf(ValidContent.class);
	}

	/**
	 * Assigns the fields directly rather than through the setters, so only the flags in the given
	 * mask count. A non-null mask is stored as given, not copied, so later setter calls add flags
	 * to the caller's set.
	 */
	public IncomingCallEvent(long time, String callerId, boolean hungUp, EnumSet<ValidContent> validMask, SCEventSource source) {
		this(source);
		_time = time;
		_callerId = callerId;
		_hungUp = hungUp;
		// The given mask replaces the empty one; a null mask leaves it empty.
		if(validMask != null)
			_validMask = validMask;
	}
	
	/**
	 * Going through the setters marks both Time and CallerId as valid.
	 */
	public IncomingCallEvent(long time, String callerId, SCEventSource source) {
		this(source);
		setTime(time);
		setCallerId(callerId);
	}

	public IncomingCallEvent(String callerId, boolean hungUp, SCEventSource source) {
		this(source);
		setCallerId(callerId);
		setHungUp(hungUp);
	}

	
	/**
	 * Only HungUp is marked valid; the remote-cancel flag has no entry in the mask.
	 */
	public IncomingCallEvent(boolean hungUp, boolean isRemoteCanceled, SCEventSource source) {
		this(source);
		setHungUp(hungUp);
		setRemoteCanceled(isRemoteCanceled);
	}
	
	
	public void setRemoteCanceled(boolean remoteCanceled) {
		this._isRemoteCanceled = remoteCanceled;
	}

	public boolean isRemoteCanceled() {
		return _isRemoteCanceled;
	}

	public void setCallerId(String callerId) {
		this._callerId = callerId;
		_validMask.add(ValidContent.CallerId);
	}
	
	public String getCallerId() {
		return _callerId;
	}

	public void setTime(long time) {
		this._time = time;
		_validMask.add(ValidContent.Time);
	}
	
	public long getTime() {
		return _time;
	}
		
	public void setHungUp(boolean hungUp) {
		this._hungUp = hungUp;
		_validMask.add(ValidContent.HungUp);
	}

	public boolean isHungUp() {
		return _hungUp;
	}
	
	/**
	 * The constructors always set the mask, so the null check covers only a null mask assigned by
	 * a subclass.
	 */
	public boolean isValid(ValidContent content) {
		if(_validMask == null)
			return false;
		return _validMask.contains(content);
	}
	
	public boolean useVideo() {
		return _useVideo;
	}

	public void setUseVideo(boolean useVideo) {
		this._useVideo = useVideo;
	}

	public boolean isPushCall() {
		return _isPushCall;
	}

	public void setPushCall(boolean isPushCall) {
		this._isPushCall = isPushCall;
	}	
	
	public void setFixedName(String fixedName) {
		_fixedName = fixedName;
	}
	
	public String getFixedName() {
		return _fixedName;
	}
	
}
