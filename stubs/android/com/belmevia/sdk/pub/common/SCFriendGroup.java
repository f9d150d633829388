/* Stand-in for the VoIP SDK's SCFriendGroup, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A group of users, kept by SCCoreFacade. Members are user ids; getMemberIds pairs each id with
 * the user's email.
 */
public class SCFriendGroup {

	public static class MemberId {
		public String id;
		public String email;
	}

	public static class UserData {
		private final String value;

		UserData(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private String id;
	private String name;
	private Set<String> members = new HashSet<>();
	private final Map<String, UserData> userData = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getMembers() {
		return members;
	}

	public void setMembers(Set<String> members) {
		this.members = members;
	}

	/**
	 * The email is null for an id that is no known user.
	 */
	public Set<MemberId> getMemberIds() {
		Set<MemberId> ids = new HashSet<>();
		for (String member : members) {
			MemberId memberId = new MemberId();
			memberId.id = member;
			SCFriendData user = SCCoreFacade.instance().getUserInfo(member);
			memberId.email = user != null ? user.getEmail() : null;
			ids.add(memberId);
		}
		return ids;
	}

	public void setMemberIds(Set<MemberId> memberIds) {
		Set<String> ids = new HashSet<>();
		for (MemberId memberId : memberIds)
			ids.add(memberId.id);
		members = ids;
	}

	/**
	 * The flag has no meaning without the server and is not kept.
	 */
	public void setUserData(String key, String value, boolean flag) {
		userData.put(key, new UserData(value));
	}

	public UserData getUserData(String key) {
		return userData.get(key);
	}
}
