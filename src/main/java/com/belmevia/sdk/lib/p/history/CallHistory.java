/*
 * Simple XML mapping for a C2CallHistory root with inline C2CallEvent entries; the list is
 * optional and stays null when absent.
 */
package com.belmevia.sdk.lib.p.history;

import com.belmevia.sdk.pub.db.data.SCBoardEventData;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="C2CallHistory")
public class CallHistory {
	@ElementList(inline=true, required=false, entry="C2CallEvent")
	private List<SCBoardEventData>		_events;
	
	public final List<SCBoardEventData> getEvents() { return _events; }
}
