/* Stand-in for the VoIP SDK's ObservableDao, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.util.core;

import com.j256.ormlite.dao.Dao;

/**
 * A DAO whose change notifications can be switched off while a batch is written.
 */
public interface ObservableDao<T, ID> extends Dao<T, ID> {
	void enableNotification(boolean enabled);
}
