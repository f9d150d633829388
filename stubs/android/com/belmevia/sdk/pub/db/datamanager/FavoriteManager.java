/* Stand-in for the VoIP SDK's FavoriteManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.datamanager;

import com.belmevia.sdk.pub.db.data.SCFavoriteData;
import com.belmevia.sdk.pub.db.util.core.DatabaseHelper;

import java.sql.SQLException;

public class FavoriteManager {

	/**
	 * Reads the stored favorite record of the friend; a failed read counts as not favorite.
	 */
	public static boolean isFavorite(String friendId) {
		try {
			SCFavoriteData favorite = DatabaseHelper.<SCFavoriteData, String>getDefaultDao(SCFavoriteData.class).queryForId(friendId);
			return favorite != null && favorite.isFavorite();
		} catch (SQLException e) {
			return false;
		}
	}
}
