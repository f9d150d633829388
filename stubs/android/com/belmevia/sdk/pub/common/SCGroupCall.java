/* Stand-in for the VoIP SDK's SCGroupCall, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import java.util.Set;

/**
 * A running group call: the group and the ids of the members in it.
 */
public class SCGroupCall {

	private final String groupId;
	private final Set<String> members;

	public SCGroupCall(String groupId, Set<String> members) {
		this.groupId = groupId;
		this.members = members;
	}

	public String getGroupId() {
		return groupId;
	}

	public Set<String> getMembers() {
		return members;
	}
}
