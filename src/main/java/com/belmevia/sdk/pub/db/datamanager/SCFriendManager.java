/*
 * Wraps one SCFriendData row and reads or writes it, along with its linked favorite, group-info,
 * user-data and extra-data rows, through ORMLite DAOs taken from DatabaseHelper. The write methods
 * storeAll and storeFavorite set DAO change notifications to a caller-chosen flag for the duration
 * of their writes and switch them back on afterwards. The read methods load a friend by id or
 * email, refresh foreign collections in place, or find extra data by the friend's email. Favorite
 * state lives on the SCFavoriteData child, which setFavorite creates when it is absent and
 * persists right away. The remaining helpers classify the contact by its user type or by comparing
 * its id with two fixed ids.
 */
package com.belmevia.sdk.pub.db.datamanager;

import android.content.Context;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.common.DisplayNameType;
import com.belmevia.sdk.lib.download.MediaType;
import com.belmevia.sdk.lib.net.presence.OnlineStatusManager;
import com.belmevia.sdk.lib.util.text.StringUtil;
import com.belmevia.sdk.pub.common.SCOnlineStatus;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.db.core.ImageOwner;
import com.belmevia.sdk.pub.db.data.SCFavoriteData;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.db.data.SCFriendExtraData;
import com.belmevia.sdk.pub.db.data.SCGroupInfoData;
import com.belmevia.sdk.pub.db.data.SCOpenIdData;
import com.belmevia.sdk.pub.db.data.SCPhoneData;
import com.belmevia.sdk.pub.db.data.SCUserData;
import com.belmevia.sdk.pub.db.util.core.DatabaseHelper;
import com.belmevia.sdk.pub.db.util.core.ObservableDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class SCFriendManager extends BaseFriendManager<SCFriendData> implements ImageOwner, Serializable {

	/* 
	 * type "0" - ordinary friend
	 * type "2" - you are a member of this group
	 * type "4" - foreign contact
	 * type "5" - device contact
	 */

	public final static int TYPE_FRIEND = 0;
	/**
	 * isGroup compares getUserType() with this value, and isLocal compares it with
	 * TYPE_LOCAL_CONTACT.
	 */
	public final static int TYPE_GROUP = 2;
	public final static int TYPE_FOREIGN_FRIEND = 4;
	public final static int TYPE_LOCAL_CONTACT = 5;

	/*
	 * "4de69573138f20de09f" - FriendCaller System User
	 */
	public final static String ID_FRIENDCALLER_SYSTEM_USER = "4de69573138f20de09f";
	/**
	 * isTestCall matches against this id, and together with the system-user id it makes
	 * isArtificialUser true.
	 */
	public final static String ID_TEST_CALL = "9bc2858f1194dc1c107";

	private boolean _isFavorite;

	public SCFriendManager(SCFriendData data) {
		super(data);
	}

	/**
	 * Friend, group-info and favorite notifications follow the flag, but user-data notifications
	 * are always off while the rows are written. All four are turned back on when the store ends,
	 * whether or not it succeeds.
	 */
	public synchronized boolean storeAll(boolean enabled) {
		ObservableDao<SCFriendData, String> fdao = null;
		ObservableDao<SCGroupInfoData, Long> idao = null;
		ObservableDao<SCFavoriteData, String> ddao = null;
		ObservableDao<SCUserData, Long> udao = null;
		try {
			DatabaseHelper helper = DatabaseHelper
					.instance(C2CallSdk.instance().getContext());
			fdao = helper
					.getObservableDao(SCFriendData.class);
			idao = helper
					.getObservableDao(SCGroupInfoData.class);
			ddao = helper
					.getObservableDao(SCFavoriteData.class);
			udao = SCUserData.dao();

			fdao.enableNotification(enabled);
			idao.enableNotification(enabled);
			ddao.enableNotification(enabled);
			udao.enableNotification(false);

			// The child rows (user data, then group info, then favorite) are written before the
			// friend row itself, and a null user-data collection is skipped.
			final Collection<SCUserData> users = getData().getUserData();
			if (users != null) {
				for (SCUserData user : users) {
					udao.createOrUpdate(user);
				}
			}

			idao.createOrUpdate(this.getData().getGroupInfo());
			ddao.createOrUpdate(this.getData().getFavorite());
			fdao.createOrUpdate(getData());

			// This is reached only when every write succeeded; the catch block repeats the
			// re-enable only for the DAOs already fetched, hence its null checks, because a
			// failure can occur before some DAO is obtained.
			fdao.enableNotification(true);
			idao.enableNotification(true);
			ddao.enableNotification(true);
			udao.enableNotification(true);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (fdao != null)
				fdao.enableNotification(true);
			if (idao != null)
				idao.enableNotification(true);
			if (ddao != null)
				ddao.enableNotification(true);
			if (udao != null)
				udao.enableNotification(true);
			return false;
		}

	}

	public synchronized boolean storeFavorite(boolean enabled) {
		return storeFavorite(getData(), enabled);
	}

	/**
	 * Returns false when the friend has no favorite row or a write throws. A favorite flagged
	 * false is deleted rather than stored, so the table keeps only favorites flagged true. The
	 * finally block restores notifications on every path, including the early return.
	 */
	public synchronized static boolean storeFavorite(SCFriendData friend,
			boolean enabled) {
		ObservableDao<SCFavoriteData, String> dao = null;
		try {

			dao = DatabaseHelper.instance(C2CallSdk.instance().getContext())
					.getObservableDao(SCFavoriteData.class);
			dao.enableNotification(enabled);

			final SCFavoriteData favorite = friend.getFavorite();
			if (favorite != null) {
				if (favorite.isFavorite() == true) {
					dao.createOrUpdate(friend.getFavorite());
				} else {
					dao.delete(favorite);
				}
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dao != null)
				dao.enableNotification(true);
		}
		return false;
	}

	/**
	 * Returns the first friend whose email column equals the argument, or null for null or empty
	 * input, for no match, or when the query throws.
	 */
	public static SCFriendData loadByEmail(String email) {
		if (StringUtil.isNullOrEmpty(email)) {
			return null;
		}
		SCFriendData data = null;
		try {
			Dao<SCFriendData, String> dao = DatabaseHelper
					.getDefaultDao(SCFriendData.class);

			List<SCFriendData> friends = dao.queryForEq("email",
					email);
			data = friends.isEmpty() == true ? null : friends.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;

	}

	/**
	 * Looks the row up by primary key; any exception is printed and null is returned, so a missing
	 * row and a failed query look the same to callers.
	 */
	public static SCFriendData load(String userId) {
		SCFriendData data = null;
		try {
			Dao<SCFriendData, String> dao = DatabaseHelper
					.getDefaultDao(SCFriendData.class);
			data = dao.queryForId(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Reloads the group-info row and re-queries the phone-number and user-data collections in
	 * place, but only when they are ORMLite foreign collections. The same data object is returned
	 * even if one of the steps threw.
	 */
	public SCFriendData refresh() {
		try {
			Ln.d("fc_tmp", "FriendManager.refresh()...");
			DatabaseHelper.getDefaultDao(SCGroupInfoData.class).refresh(
					this.getData().getGroupInfo());

			Collection<SCPhoneData> phoneNumbers = this.getData()
					.getPhoneNumbers();
			if (phoneNumbers != null
					&& phoneNumbers instanceof ForeignCollection<?>) {
				Ln.d("fc_tmp",
						"FriendManager.refresh()... phoneNumber size (before): %d",
						phoneNumbers.size());
				((ForeignCollection<SCPhoneData>) phoneNumbers)
						.refreshCollection();
				Ln.d("fc_tmp",
						"FriendManager.refresh()... phoneNumber size (after): %d",
						phoneNumbers.size());
			}

			Collection<SCUserData> userData = this.getData().getUserData();
			if (userData != null && userData instanceof ForeignCollection<?>) {
				Ln.d("fc_tmp",
						"FriendManager.refresh()... userData size (before): %d",
						userData.size());
				((ForeignCollection<SCUserData>) userData).refreshCollection();
				Ln.d("fc_tmp",
						"FriendManager.refresh()... userData size (after): %d",
						userData.size());
			}

			Ln.d("fc_tmp", "FriendManager.refresh()... - done");

		} catch (Exception e) {
			e.printStackTrace();

		}
		return getData();

	}

	/**
	 * True if either the attached favorite row is flagged or FavoriteManager reports this id as a
	 * favorite; the non-short-circuit | evaluates both sides.
	 */
	public boolean isFavorite() {
		boolean favorite = getData().getFavorite() != null
				&& getData().getFavorite().isFavorite();
		return favorite | FavoriteManager.isFavorite(getData().getId());

	}

	/**
	 * With no favorite row the new state is true; otherwise the state flips, so a stored false
	 * becomes true, and the result is persisted through setFavorite.
	 */
	public boolean toggleFavorite() {
		SCFavoriteData favorite = getData().getFavorite();
		boolean willBeFavorite = true;
		if (favorite != null) {
			willBeFavorite = !favorite.isFavorite();
		}
		this.setFavorite(willBeFavorite);
		return willBeFavorite;

	}

	/**
	 * Creates a favorite row keyed by the friend id when none exists, then stores it with
	 * notifications enabled; a value of false therefore deletes the row through storeFavorite.
	 */
	public void setFavorite(boolean value) {
		Ln.d("fc_tmp", "FriendManager.setFavorite(%b)", value);

		SCFavoriteData favorite = getData().getFavorite();
		if (favorite == null) {
			getData().setFavorite(
					favorite = new SCFavoriteData(getData().getId()));
		}

		favorite.setFavorite(value);

		storeFavorite(true);

	}

	public boolean isLocal() {
		return getData().getUserType() == TYPE_LOCAL_CONTACT;
	}

	/*
	 * ImageOwner impl.
	 */
	@Override
	public long getImageModTime() {
		return getData().getDbtStamp();
	}

	/**
	 * The large image is getImageLarge() unchanged, even when null. For a thumbnail, "thumb-" is
	 * inserted after the user-image URL prefix: prefix P and URL P+"a.jpg" give P+"thumb-a.jpg".
	 * An empty URL gives null.
	 */
	@Override
	public String getImage(boolean large) {
		String url = getData().getImageLarge();
		if (large == false) {
			if (!StringUtil.isNullOrEmpty(url)) {
				url = url.replace(MediaType.UserImage.getUrlPrefix(),
						MediaType.UserImage.getUrlPrefix() + "thumb-");
			} else {
				url = null;
			}
		}
		return url;
	}

	public boolean isArtificialUser() {
		return isTestCall() || isFriendCallerSystemUser();
	}

	public boolean isTestCall() {
		return ID_TEST_CALL.equals(getData().getId());
	}

	public boolean isFriendCallerSystemUser() {
		return isFriendCallerSystemUser(getData().getId());

	}

	public static boolean isFriendCallerSystemUser(String id) {
		return ID_FRIENDCALLER_SYSTEM_USER.equals(id);
	}

	public static boolean isTestCall(String id) {
		return ID_TEST_CALL.equals(id);
	}

	/**
	 * Returns the id of the first open-id entry whose host equals the argument, or null when the
	 * collection is null or nothing matches.
	 */
	public String getOpenId(String host) {
		Collection<SCOpenIdData> openIds = getData().getOpenIds();
		if (openIds != null) {
			for (SCOpenIdData openId : openIds) {
				if (openId.getHost().equals(host))
					return openId.getId();
			}
		}
		return null;
	}

	/**
	 * For the system user, the first and last names are passed through StringUtil.notNull, trimmed
	 * and joined by one space; every other contact uses the base-class rule.
	 */
	@Override
	protected String getDisplayNameByNamesOnly(DisplayNameType type) {
		if (isFriendCallerSystemUser()) {
			return StringUtil.notNull(getData().getFirstname()).trim() + " "
					+ StringUtil.notNull(getData().getLastname()).trim();
		}
		return super.getDisplayNameByNamesOnly(type);
	}

	public boolean isPhoneNumberContact() {
		return StringUtil.isPhoneNumber(getData().getId());
	}

	public boolean isGroup() {
		return getData().getUserType() == TYPE_GROUP;
	}

	public SCOnlineStatus getStatus() {
		return OnlineStatusManager.instance().getStatus(getData().getId());
	}

	/**
	 * Returns the first extra-data row with the same email, or null when the data or its email is
	 * missing, nothing matches, or the query throws.
	 */
	public SCFriendExtraData getExtraData() {
		if (getData() == null || StringUtil.isNullOrEmpty(getData().getEmail())) {
			return null;
		}

		SCFriendExtraData data = null;
		Context ctx = C2CallSdk.instance().getContext();
		try {
			ObservableDao<SCFriendExtraData, Long> dao = DatabaseHelper
					.getObservableDao(ctx, SCFriendExtraData.class);
			List<SCFriendExtraData> entries = dao.queryForEq(
					"email", getData().getEmail());

			data = entries.isEmpty() ? null : entries.get(0);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

}
