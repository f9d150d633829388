/*
 * Builds the participant list for the first active group call the SDK reports. Each member id is
 * resolved to friend data from a per-instance cache, then from the user's own profile, then from
 * the friend lookup in C2CallInterface, and otherwise becomes an Unknown placeholder, in that
 * order.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import com.belmevia.sdk.pub.common.SCGroupCall;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class C2CallUserDataInfo {
	/**
	 * Holds only entries found through C2CallInterface; the own-profile entry and Unknown
	 * placeholders are rebuilt on every call.
	 */
	private HashMap<String, SCFriendData> friendData = new HashMap<>();

	/**
	 * Searches the active group calls in order and returns the first one with a matching id, or
	 * null.
	 */
	public static SCGroupCall findGroupInActive(String groupId) {
		List<SCGroupCall> sCgroupCalls = SCCoreFacade.instance().getActiveGroupCalls();
		SCGroupCall current = null;
		for (SCGroupCall call : sCgroupCalls) {
			if (call.getGroupId().equals(groupId)) {
				current = call;
				break;
			}
		}
		return current;
	}

	public ArrayList<SCFriendData> getParticipants() {
		ArrayList<SCFriendData> result = new ArrayList<>();

		SCGroupCall group = getCurrentGroupCall();
		if(group != null) {
			Set<String> members = group.getMembers();
			if(members != null) {
				SCProfile myProfile = SCCoreFacade.instance().getProfile();
				for(String member: members) {
					SCFriendData data = friendData.get(member); // this data cached for performance

					if(data != null) {
						result.add(friendData.get(member));
						continue;
					}
					if (member.equals(myProfile.getId())) {
						data = new SCFriendData();
						data.setId(myProfile.getId());
						data.setDisplayName(myProfile.getFirstName() + " " + myProfile.getLastName());
						data.setEmail(myProfile.getEmail());
						result.add(data);
						continue;
					}

					data = C2CallInterface.getFriendData(member);

					if(data != null) {
						result.add(data);
						friendData.put(member, data);
					}

					// Placeholders are not cached, so an unknown member is looked up again on the
					// next call.
					if(data == null) {  // this user not in contact list
						data = new SCFriendData(member);
						data.setDisplayName("Unknown");
						result.add(data);
					}
				}
			}
		}

		return result;
	}

	public SCGroupCall getCurrentGroupCall() {

		SCCoreFacade coreFacade = SCCoreFacade.instance();

		List<SCGroupCall> activeCalls = coreFacade.getActiveGroupCalls();
		// Returns null when there is no active group call; otherwise only the first one counts,
		// and its id is used to fetch fuller call info.
		if(activeCalls == null || activeCalls.size() < 1) { return null; }

		String firstActiveGroupId = activeCalls.get(0).getGroupId();
		return coreFacade.getGroupCallInfo(firstActiveGroupId);
	}

	public String userEmailForUserId(String id) {
		return id+"@mail.example";
	}

}
