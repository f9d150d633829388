/*
 * An InsertMessage event that carries a board message and a flag telling receivers whether to
 * force an update.
 */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.pub.db.data.SCBoardEventData;

public class InsertMessageEvent extends SCEvent {
	private final SCBoardEventData _message;
	private final boolean _forceUpdate;

	/**
	 * Defaults forceUpdate to true.
	 */
	public InsertMessageEvent(SCBoardEventData message, SCEventSource source) {
		this(message, source, true);
	}

	public InsertMessageEvent(SCBoardEventData message, SCEventSource source, boolean forceUpdate) {
		super(C2CallEventType.InsertMessage, source);
				
		this._message = message;
		this._forceUpdate = forceUpdate;
	}
	
	public SCBoardEventData getMessage() {
		return _message;
	}
	
	public boolean getForceUpdate() {
		return _forceUpdate;
	}
}
