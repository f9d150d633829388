/* Stand-in for the VoIP SDK's SCFriendData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

import com.belmevia.sdk.pub.db.util.core.DatabaseHelper;
import com.j256.ormlite.dao.Dao;

import java.util.Collection;

/**
 * A friend (or group) record, stored under its id.
 */
public class SCFriendData {

	private String id;
	private String email;
	private String displayName;
	private String firstname;
	private String lastname;
	private String imageSmall;
	private String imageLarge;
	private int userType;
	private long dbtStamp;
	private SCFavoriteData favorite;
	private SCGroupInfoData groupInfo;
	private Collection<SCOpenIdData> openIds;
	private Collection<SCPhoneData> phoneNumbers;
	private Collection<SCUserData> userData;

	public SCFriendData() {
	}

	public SCFriendData(String id) {
		this.id = id;
	}

	public static Dao<SCFriendData, String> dao() {
		return DatabaseHelper.getDefaultDao(SCFriendData.class);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getImageSmall() {
		return imageSmall;
	}

	public String getImageLarge() {
		return imageLarge;
	}

	public int getUserType() {
		return userType;
	}

	public long getDbtStamp() {
		return dbtStamp;
	}

	public SCFavoriteData getFavorite() {
		return favorite;
	}

	public void setFavorite(SCFavoriteData favorite) {
		this.favorite = favorite;
	}

	public SCGroupInfoData getGroupInfo() {
		return groupInfo;
	}

	public Collection<SCOpenIdData> getOpenIds() {
		return openIds;
	}

	public Collection<SCPhoneData> getPhoneNumbers() {
		return phoneNumbers;
	}

	public Collection<SCUserData> getUserData() {
		return userData;
	}
}
