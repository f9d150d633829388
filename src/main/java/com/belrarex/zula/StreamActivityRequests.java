/*
 * Integer codes for app requests, each a distinct constant from 0x0001 to 0x0011 in hexadecimal.
 * 0x000d is skipped, so the codes are not contiguous. A new code must take a value not already
 * used here.
 */
package com.belrarex.zula;

public class StreamActivityRequests
{

	public static final int APP_REQUEST_CREATE_POST      = 0x0001;
	public static final int APP_REQUEST_SHOW_MENTIONS    = 0x0002;
	public static final int APP_REQUEST_SHOW_VOTERS      = 0x0003;
	public static final int APP_REQUEST_EDIT_ZULA_INFO   = 0x0004;
	public static final int APP_REQUEST_MEMBERS_LIST     = 0x0005;
	public static final int APP_REQUEST_MANAGE_MEMBERS   = 0x0006;
	public static final int APP_REQUEST_INVITE_SCREEN    = 0x0007;
	public static final int APP_REQUEST_NOTIFICATIONS    = 0x0008;
	public static final int APP_REQUEST_OPEN_WEB         = 0x0009;
	public static final int APP_REQUEST_SHARED_FILES     = 0x000a;
	public static final int APP_REQUEST_SEARCH_GROUP     = 0x000b;
	public static final int APP_REQUEST_SHOW_ATTENDEES   = 0x000c;
	public static final int APP_REQUEST_OPEN_CHAT        = 0x000e;
	public static final int APP_REQUEST_SHOW_EVENTS_LIST = 0x000f;
	public static final int APP_REQUEST_VIEW_EVENT       = 0x0010;
	/**
	 * Highest code, 0x0011, which is 17.
	 */
	public static final int APP_REQUEST_SHOW_CALL_MEMBERS= 0x0011;
	
}
