/*
 * Delivers notification results to a listener from a JSON cache and from the server, running each
 * refresh as a background job. A first-page refresh reports the cached JSON, read from memory or
 * else from a file. That result counts as final only when the refresh is not forced and the JSON's
 * timestamp is at least the last GCM time plus a 30 second bias; otherwise a server fetch follows,
 * retrying up to three times and refreshing the session token after a bad session. A successful
 * first-page fetch replaces the in-memory JSON and rewrites the file under the write lock. A
 * request with a next cursor skips the cache and the file entirely.
 */
package com.belrarex.zula.activities.notifications;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchSessionToken;
import com.belrarex.zula.model.server_interface.transport.NotificationsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class OldNotificationDataModelPatch
{
	/**
	 * Margin in milliseconds: with a last GCM time of 1,000,000 ms and a cached timestamp of 1,020
	 * s, 1,020,000 < 1,030,000, so the cache is not up to date.
	 */
	public static final long GCM_LATENCY_BIAS = 30*1000;

	private static final String NOTIFICATION_TAG = "NotificationTag";
	private static final String NOTIFICATIONS_FILE_JSON = "NotificationsFile.json";
	private static final int MAX_RESULTS = 500;

	private static OldNotificationDataModelPatch self = new OldNotificationDataModelPatch();
	public static OldNotificationDataModelPatch getInstance() { return self; }

	//region: private members
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * In-memory copy of the latest first-page JSON, filled from disk on the first cache read and
	 * guarded by lock.
	 */
	private JSONObject lastJson;
	//endregion

	//region: initialization
	private OldNotificationDataModelPatch() {}
	//endregion

	//region: public interface
	public static interface OnNotificationListener
	{
		/**
		 * isFinal false marks a cached result that a server fetch is meant to replace; a failed
		 * server fetch produces no second call.
		 */
		void onResultsReady(TransportResult result, boolean isFinal, boolean fromCache);
	}

	public void postRefresh(final Context context) {
		// Forced first-page refresh with no listener, so it only refreshes the cache and the file.
		postRefresh(context, null, true, null);
	}

	public void postRefresh(final Context context, final String next, final boolean force, final OnNotificationListener listener) {
		// A millisecond timestamp tags this refresh's log lines; two refreshes in the same
		// millisecond share a tag.
		final long transactionUniqueId = new Date().getTime();
		Log.d(NOTIFICATION_TAG, String.format("%d: postRefresh(force=%s)", transactionUniqueId, force ? "Yes" : "No"));
		// The pending job holds the listener only weakly; once the listener is collected, results
		// are dropped without notice.
		final WeakReference<OnNotificationListener> listenerWeakReference = listener != null ? new WeakReference<OnNotificationListener>(listener) : null;
		new JobManager().submit(new Runnable() {
			@Override
			public void run() {
				Log.d(NOTIFICATION_TAG, String.format("%d: postRefresh(force=%s) Running", transactionUniqueId, force ? "Yes" : "No"));
				RefreshJob job = null;

				// The cache is consulted only for the first page, that is, when no usable cursor
				// is given.
				if (!StrUtils.allValid(next)) {
					job = readFromCache(context);

					boolean notificationRecordsAreUpToDate = false;
					try {
						long gcmTimeStamp = Preferences.getLongPref(context, "lastGcmTime", 0L);
						// The JSON timestamp is in seconds and is scaled to milliseconds; a
						// missing field or null JSON throws, which leaves the flag false.
						long innerTimeStamp = (long)(1000d * JsonParser.getDouble(job.getResult().getJsonObject(), "timestamp"));
						notificationRecordsAreUpToDate = innerTimeStamp >= gcmTimeStamp + GCM_LATENCY_BIAS;
					} catch (Exception e) {}

					// A forced refresh never treats the cache as final.
					boolean isResultsFromJsonUsable = job.isSuccess() && !force && notificationRecordsAreUpToDate;

					job.setFinalResult(isResultsFromJsonUsable);
					job.setFromCache(true);

					Log.d(NOTIFICATION_TAG, String.format("%d: postRefresh(force=%s) calling listener", transactionUniqueId, force ? "Yes" : "No"));
					// The cache result is reported even when it failed or is stale, marked
					// non-final.
					callNotificationListener(job, listenerWeakReference);
				}

				Log.d(NOTIFICATION_TAG, String.format("%d: postRefresh(force=%s) After cache", transactionUniqueId, force ? "Yes" : "No"));

				// Get json from server in case cache is not valid or disabled
				if (job == null || !job.isSuccess() || !job.isFinalResult()) {
					job = awaitJson(context, next);
					// A failed server result is not reported to the listener.
					if (job.isSuccess()) {
						job.setFinalResult(true);
						job.setFromCache(false);
						callNotificationListener(job, listenerWeakReference);
					}
				}

				Log.d(NOTIFICATION_TAG, String.format("%d: postRefresh(force=%s) Done", transactionUniqueId, force ? "Yes" : "No"));
			}
		});
	}

	private void callNotificationListener(RefreshJob result, WeakReference<OnNotificationListener> listenerWeakReference) {
		try {
			OnNotificationListener listener = listenerWeakReference != null ? listenerWeakReference.get() : null;
			if (listener != null)
				listener.onResultsReady(result.getResult(), result.isFinalResult(), result.isFromCache());
		} catch (Exception e) {
			Log.w(NOTIFICATION_TAG, "Warning: Listener caused exception " + e);
		}
	}

	/**
	 * With a cursor, it makes a single request with no retry and no caching; without one, it
	 * fetches through the retrying path that updates the cache.
	 */
	public RefreshJob awaitJson(Context context, String next) {
		RefreshJob refreshJob;
		if (StrUtils.allValid(next)) {
			TransportResult transportResult = new NotificationsTransport().postsNewest( Session.getInstance().getToken(context), null, next, MAX_RESULTS);
			refreshJob = new RefreshJob(transportResult);
			refreshJob.setFromCache(false);
		}
		else {
			refreshJob = fetchNotificationsJson(context);
		}
		return refreshJob;
		}

	private class RefreshJob
	{
		private TransportResult result;
		private boolean isFinalResult = false;
		private boolean fromCache;

		public RefreshJob(TransportResult result) { this.result = result; }

		public TransportResult getResult() { return result; }

		public void setFromCache(boolean fromCache) {
			this.fromCache = fromCache;
		}

		public boolean isFinalResult() { return isFinalResult; }
		public void setFinalResult(boolean finalResult) { isFinalResult = finalResult; }
		public boolean isFromCache() { return fromCache; }
		/**
		 * A missing TransportResult counts as failure.
		 */
		public boolean isSuccess() { return result != null && result.isSuccess(); }
	}

	private RefreshJob fetchNotificationsJson(Context context) {
		final int MAX_RETRIES = 3;
		JsonStorageUtils ustorageUtils = new JsonStorageUtils(context);

		Log.d(NOTIFICATION_TAG, "JSON STORAGE UTILS - completed");

		boolean shouldRetry = true;
		boolean finalOutcomeOfSession = false;
		TransportResult result = null;
		int retries = MAX_RETRIES;
		// Each bad session triggers a token refresh: success forces another attempt, failure ends
		// the loop with the refresh result. Example: bad, bad, then ok uses all three attempts.
		for (; retries > 0 && shouldRetry; retries--)
		{
			result = new NotificationsTransport().postsNewest( Session.getInstance().getToken(context), null, null, MAX_RESULTS);
			LogUtils.sens(NOTIFICATION_TAG, "Fetching: " + result.toString());
			shouldRetry = result.shouldRetry();

			if (Session.doesItMeanBadSession(result))
			{
				FetchSessionToken fetchSessionToken = new FetchSessionToken(context);
				TransportResult refreshTokenResult = fetchSessionToken.refreshSessionToken(true);
				LogUtils.sens(NOTIFICATION_TAG, "Requested session: " + (refreshTokenResult.isSuccess() ? "Success" : "Failed:" + refreshTokenResult.toString()));
				shouldRetry = refreshTokenResult.isSuccess();

				if (!refreshTokenResult.isSuccess()) {
					finalOutcomeOfSession = true;
					result = refreshTokenResult;
				}
			}
		}

		RefreshJob refreshJob;
		// A failed token refresh is returned as a final result and is not cached.
		if (finalOutcomeOfSession) {
			refreshJob = new RefreshJob(result);
			refreshJob.setFinalResult(true);
			refreshJob.setFromCache(false);
		} else {
			Log.d(NOTIFICATION_TAG, "FETCHED JSON: " + (result.isSuccess() ? "ok" : "Failed") + ", retries left= " + retries);
			refreshJob = new RefreshJob(result);
			refreshJob.setFromCache(false);

			if (result.isSuccess()) {
				// The write lock is held through the disk write, so a concurrent readFromCache
				// waits for it.
				lock.writeLock().lock();
				lastJson = result.getJsonObject();

				try {
					ustorageUtils.write(NOTIFICATIONS_FILE_JSON, lastJson);
				} catch (IOException ioexc) {
					Log.w(Definitions.LOG_TAG, "Failed to cache notification JSON on disk");
				} finally {
					lock.writeLock().unlock();
				}
			}
		}

		return refreshJob;
	}

	private RefreshJob readFromCache(Context context) {
		// The write lock is taken because this method may assign lastJson from disk.
		lock.writeLock().lock();

		if (lastJson == null) {
			Log.d(NOTIFICATION_TAG, "Fetching from disk");
			try {
				JsonStorageUtils jsonCacheUtils = new JsonStorageUtils(context);
				// A failed disk read is ignored and leaves lastJson null.
				lastJson = jsonCacheUtils.readJson(NOTIFICATIONS_FILE_JSON);
			} catch (Exception exc) {
			}
			Log.d(NOTIFICATION_TAG, "Fetched from disk");
		}

		lock.writeLock().unlock();

		RefreshJob refreshJob = new RefreshJob(new TransportResult(lastJson));
		return refreshJob;
	}
	//endregion
}
