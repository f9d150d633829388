/*
 * Simple XML mapping for a ContactList root whose C2CallContact elements sit directly inside it;
 * with none present the list stays null.
 */
package com.belmevia.sdk.lib.p.contacts;

import com.belmevia.sdk.pub.db.data.SCFriendExtraData;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="ContactList")
public class ContactList {
	@ElementList(inline=true, required=false, entry="C2CallContact")
	private List<SCFriendExtraData>		_contacts;
	public final List<SCFriendExtraData> getContacts() { return _contacts; }
}
