/* Stand-in for the VoIP SDK's SCUserData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

import com.belmevia.sdk.pub.db.util.core.DatabaseHelper;
import com.belmevia.sdk.pub.db.util.core.ObservableDao;

/**
 * A key/value row that belongs to a friend; the project only stores it.
 */
public class SCUserData {

	private Long id;

	public static ObservableDao<SCUserData, Long> dao() {
		return DatabaseHelper.getObservableDao(null, SCUserData.class);
	}
}
