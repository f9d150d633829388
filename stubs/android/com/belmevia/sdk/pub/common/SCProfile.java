/* Stand-in for the VoIP SDK's SCProfile, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

import android.text.TextUtils;

import com.belmevia.sdk.lib.common.model.profile.Profile;

/**
 * The logged-in user's own profile.
 */
public class SCProfile implements Profile {

	private final String id;
	private final String email;
	private String firstName;
	private String lastName;
	private String largeImage;
	private String smallImage;
	private String sessionId;

	public SCProfile(String id, String email) {
		this.id = id;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLargeImage(String url) {
		this.largeImage = url;
	}

	public void setSmalImage(String url) {
		this.smallImage = url;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String toXml() {
		return "<profile><id>" + xml(id) + "</id><email>" + xml(email) + "</email><firstname>" + xml(firstName)
				+ "</firstname><lastname>" + xml(lastName) + "</lastname><largeimage>" + xml(largeImage)
				+ "</largeimage><smallimage>" + xml(smallImage) + "</smallimage></profile>";
	}

	static String xml(String value) {
		return value != null ? TextUtils.htmlEncode(value) : "";
	}
}
