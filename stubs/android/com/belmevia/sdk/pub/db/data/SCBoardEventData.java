/* Stand-in for the VoIP SDK's SCBoardEventData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

import com.belmevia.sdk.lib.common.BoardEventType;
import com.belmevia.sdk.pub.db.util.core.DatabaseHelper;
import com.belmevia.sdk.pub.db.util.core.ObservableDao;

import java.sql.SQLException;

/**
 * An entry of the message and call board, stored under its id.
 */
public class SCBoardEventData {

	/**
	 * Reads and stores the entry it belongs to.
	 */
	public class Manager {
		public BoardEventType getEventType() {
			return type != null ? BoardEventType.valueOf(type) : null;
		}

		public String getFriendId() {
			return userid;
		}

		public int getStatus() {
			return status;
		}

		public void setActionType(Object actionType) {
			SCBoardEventData.this.actionType = actionType != null ? actionType.toString() : null;
		}

		/**
		 * Returns false when the write fails.
		 */
		public boolean storeSelf(boolean notify) {
			ObservableDao<SCBoardEventData, String> dao = DatabaseHelper.getObservableDao(null, SCBoardEventData.class);
			try {
				dao.enableNotification(notify);
				dao.createOrUpdate(SCBoardEventData.this);
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				dao.enableNotification(true);
			}
		}
	}

	private String id;
	private String type;
	private String userid;
	private String originalSender;
	private String xcallerid;
	private String description;
	private String actionType;
	private long timestamp;
	private int status;

	public SCBoardEventData(String id) {
		this.id = id;
	}

	public Manager getManager() {
		return new Manager();
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setOriginalSender(String originalSender) {
		this.originalSender = originalSender;
	}

	public void setXcallerid(String xcallerid) {
		this.xcallerid = xcallerid;
	}
}
