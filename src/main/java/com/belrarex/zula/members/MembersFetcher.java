/*
 * Fetches a group's members by posting the session token and group id to group_members and turning
 * each entry of the reply's members array into a Member. An IOException from the post is not
 * caught here. A JSONException while building the request or reading the reply is printed and
 * yields an empty array.
 */
package com.belrarex.zula.members;

import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.json.JsonParser;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembersFetcher {
	public Member[] getGroupMembers(String token, String groupId) throws IOException {
		JSONArray members = null;
		int membersCount=0;
		try {
			String jsonString = new JSONObject()
			.put("session_token", token)
			.put("group_id", groupId)
			.toString();
			
			String result = HttpTransactions.post("group_members", jsonString);
			JSONObject jsonResult = new JSONObject(result);
			members = jsonResult.getJSONArray("members");
			membersCount = members.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// membersCount stays 0 when the reply could not be parsed, so the loop never touches a
		// null members array.
		Member[] membersArray = new Member[membersCount];
		for (int i=0; i<membersCount;i++) {
			// A failing entry leaves its slot null instead of shrinking the array. For example,
			// with three entries where the second is not an object, the result is [m0, null, m2].
			try {
				JSONObject currentMember = members.getJSONObject(i);
				membersArray[i] = parseMember(currentMember);
			} catch (JSONException e) {
			}
		}
		return membersArray;
	}
	
	private Member parseMember(JSONObject jsonMember) {
		Member currentMember = new Member();
		currentMember.userId = JsonParser.getString(jsonMember, "user_id");
		currentMember.name = JsonParser.getString(jsonMember, "name");
		currentMember.allowIncomingCalls = JsonParser.getBoolean(jsonMember, "allow_incoming_calls");
		currentMember.isAllowIncomingText = JsonParser.getBoolean(jsonMember, "allow_incoming_text");
		currentMember.facebookName = JsonParser.getString(jsonMember,"fb_handle");
		return currentMember;
	}
	
	/**
	 * Inner, non-static class whose package-private fields are filled only by parseMember. The
	 * getters just expose them.
	 */
	public class Member{
		String userId;
		String name;
		Boolean allowIncomingCalls;
		Boolean isAllowIncomingText;
		String facebookName;
		
		public String getUserId() {
			return userId;
		}
		public String getName() {
			return name;
		}
		public Boolean getAllowIncomingCalls() {
			return allowIncomingCalls;
		}
		public Boolean getAllowIncomingText() {
			return isAllowIncomingText;
		}
		public String getFacebookName() {
			return facebookName;
		}
	}
}
