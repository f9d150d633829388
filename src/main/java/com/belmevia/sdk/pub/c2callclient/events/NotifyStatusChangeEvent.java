/*
 * A NotifyStatusChanged event from the APP source, made of a numeric status type and a Properties
 * map of details.
 */
package com.belmevia.sdk.pub.c2callclient.events;

import java.util.Properties;

public class NotifyStatusChangeEvent extends SCEvent {
	/**
	 * These are public static but not final, so any code can reassign them, and that would change
	 * what createOfflineEvent writes.
	 */
	public static String STATUS_ONLINE = "ONLINE";
	public static String STATUS_OFFLINE = "OFFLINE";
	public static String KEY_STATUS = "STATUS";
	
	private int _statusType;	
	private Properties _details;
	
	/**
	 * Builds an event with status type 0 and a single detail mapping KEY_STATUS to STATUS_OFFLINE.
	 */
	public static NotifyStatusChangeEvent createOfflineEvent() {
		Properties p = new Properties();
		p.setProperty(KEY_STATUS, STATUS_OFFLINE);
		
		return new NotifyStatusChangeEvent(0, p);
	}

	public NotifyStatusChangeEvent(int statusType, Properties details) {
		super(C2CallEventType.NotifyStatusChanged, SCEventSource.APP);
		this._statusType = statusType;
		this._details = details;		
	}
	
	public void setStatusType(int statusType) {
		this._statusType = statusType;
	}
	
	public int getStatusType() {
		return _statusType;
	}
	
	public void setDetails(Properties details) {
		this._details = details;
	}
	
	public Properties getDetails() {
		return _details;
	}
}
