/* Stand-in for the VoIP SDK's SCFriendExtraData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

/**
 * Extra data of a contact, looked up by email.
 */
public class SCFriendExtraData {

	private Long id;
	private String name;
	private String email;

	public SCFriendExtraData(String name) {
		this.name = name;
	}
}
