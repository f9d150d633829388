/*
 * Serves the friends list cache-first. getFriendsList reads the cached list and passes it to the
 * listener, flagged as cached. When a download is forced or the cache is empty, it submits a
 * background job that fetches friends with the session token and drops the entry whose user_id
 * matches the signed-in user. That job then rewrites the cache file and notifies the same listener
 * again, flagged as fresh, from inside the job. getFriendFromCacheSuchThat looks only at the
 * cached file and never downloads.
 */
package com.belrarex.zula.members;

import android.content.Context;

import com.belrarex.zula.model.caches.CacheArrayList;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.PeopleTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FriendsManager {

	public interface OnUsersDownloadedListener {
		public void onContactsDownloaded(ArrayList<JSONObject> result, boolean isCachedResult);
	}

	public static final String PEOPLE_LIST_FILENAME = "people_list.json";

	/**
	 * The listener is called synchronously with the cached list, which may be empty, before any
	 * download starts, so it can be called twice per request. Returning this allows chained calls.
	 */
	public FriendsManager getFriendsList(final Context context, final OnUsersDownloadedListener listener, boolean forceDownload) {
		ArrayList<JSONObject> friendsList = CacheArrayList.readArrayList(context, PEOPLE_LIST_FILENAME);
		if(listener != null) {
			listener.onContactsDownloaded(friendsList,true);
		}
		if(forceDownload || friendsList.isEmpty()) {
			downloadFriendsList(context,listener);
		}
		return this;
	}

	/**
	 * Linear scan of the cached list that returns the first friend whose string value under key
	 * equals value, or null when none matches. It never triggers a download.
	 */
	public JSONObject getFriendFromCacheSuchThat(Context context, String key, String value) {
		ArrayList<JSONObject> friendsCache = CacheArrayList.readArrayList(context,PEOPLE_LIST_FILENAME);
		for(JSONObject friend : friendsCache) {
			if(JsonParser.getString(friend,key).equals(value)) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * Runs only when the result reports success: a failed fetch leaves the cache file unchanged
	 * and makes no callback.
	 */
	public void downloadFriendsList(final Context context, final OnUsersDownloadedListener listener) {
		new JobManager().submit(new Runnable() {
			@Override 
			public void run() {
				PeopleTransport friendsTransport = new PeopleTransport();
				TransportResult result = friendsTransport.getFriends(Session.getInstance().getToken(context));
				if(result.isSuccess()) {
					ArrayList<JSONObject> list = JsonParser.parseJsonArray(result.getJsonObject(),"friends",JSONObject.class);
					String myId = Session.getInstance().getSessionRecord().getUserId();
					// Removal goes through the iterator because removing from the list inside a
					// for-each loop would throw ConcurrentModificationException.
					Iterator<JSONObject> iterator = list.iterator();
					while (iterator.hasNext()) {
						JSONObject friend = iterator.next();
						String userId = JsonParser.getString(friend,"user_id");
						if(userId.equals(myId)) {
							iterator.remove();
						}
					}
					CacheArrayList.saveArrayList(context,list,PEOPLE_LIST_FILENAME);
					if(listener != null) {
						listener.onContactsDownloaded(list,false);
					}
				}
			}
		});
	}
}
