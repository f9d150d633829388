/*
 * Simple XML mapping for a UserList root with inline User entries; getUsers returns null when none
 * were parsed.
 */
package com.belmevia.sdk.lib.p.history;

import com.belmevia.sdk.pub.db.data.SCFriendData;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="UserList")
public class UserList {
	@ElementList(inline=true, required=false, entry="User")
	private List<SCFriendData>		_users;
	
	public final List<SCFriendData> getUsers() { return _users; }
}
