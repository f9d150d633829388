/* Stand-in for the VoIP SDK's SCFavoriteData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

/**
 * A friend's favorite flag, stored under the friend's id.
 */
public class SCFavoriteData {

	private String id;
	private boolean favorite;

	public SCFavoriteData(String friendId) {
		this.id = friendId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}
