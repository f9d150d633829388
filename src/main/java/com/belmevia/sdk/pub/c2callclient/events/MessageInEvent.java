/*
 * A MessageIn event that carries a sender, an original sender and the message text.
 */
package com.belmevia.sdk.pub.c2callclient.events;

public class MessageInEvent extends SCEvent {
	private String _from;
	private String _message;
	/**
	 * Final, unlike the sender and the text, which both have setters.
	 */
	private final String _osender;
	
	public MessageInEvent(String from, String osender, String message, SCEventSource source) {
		super(C2CallEventType.MessageIn, source);
		_from = from;
		_message = message;
		_osender = osender;
	}
	
	public void setFrom(String _from) {
		this._from = _from;
	}

	public String getOsender() {
		return _osender;
	}

	public String getFrom() {
		return _from;
	}

	public void setMessage(String _message) {
		this._message = _message;
	}

	public String getMessage() {
		return _message;
	}
	
}
