package com.belrarex.zula;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.File;
import java.io.IOException;

/**
 * The app's save folder (downloaded documents, cached images) and the clean-ups of the files it
 * keeps.
 */
public class FileSystemUtils {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static File getSavePath() {
		return BitmapUtils.getSavePath();
	}

	public static File getFileInSavePath(String name) {
		return new File(getSavePath(), name);
	}

	/**
	 * Deletes the file, or the folder with everything under it. A null file is ignored.
	 */
	public static void dfsDelete(File file) {
		if (file == null) return;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				dfsDelete(child);
		}
		file.delete();
	}

	/**
	 * Empties the save folder, keeping the folder itself.
	 */
	public static void clearAllCachedFiles() {
		File[] children = getSavePath().listFiles();
		if (children != null) {
			for (File child : children)
				dfsDelete(child);
		}
	}

	/**
	 * Removes what the app wrote on every storage it can reach: its internal files, its external
	 * files and cache, and the save folder.
	 */
	public static void cleanAllFiles(Context context) {
		dfsDelete(context.getFilesDir());
		dfsDelete(context.getExternalFilesDir(null));
		dfsDelete(context.getExternalCacheDir());
		clearAllCachedFiles();
	}

	/**
	 * Opens the document (name) of the given mime type in a viewer. A copy already in the save
	 * folder is opened at once and null is returned; otherwise a download into the save folder is
	 * started and its task returned, the viewer opening when it is done. onDone runs on the UI
	 * thread once a started download ends.
	 */
	public static DownloadFileTask readFileFromUrl(Context context, String url, String mimeType, String name,
			String callerTag, Runnable onDone) throws IOException {
		File target = getFileInSavePath(name);
		if (target.exists() && target.length() > 0) {
			Log.d(callerTag, "Opening the stored copy of " + name);
			openOnMain(context, target, mimeType);
			return null;
		}

		Log.d(callerTag, "Downloading " + name);
		DownloadFileTask task = new DownloadFileTask(context, url, target, mimeType, onDone);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	private static void openOnMain(final Context context, final File file, final String mimeType) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), mimeType.replace("\\/", "/"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					context.startActivity(intent);
				} catch (Exception e) {
					// Covers having no app able to open the file.
					SimpleDialogue.show(context, "Error", "Cannot open the file");
				}
			}
		});
	}

	/**
	 * Downloads one document into the save folder, then runs onDone and opens the file. A failed
	 * download leaves no partial file behind.
	 */
	public static class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {
		private final Context context;
		private final String url;
		private final File target;
		private final String mimeType;
		private final Runnable onDone;

		DownloadFileTask(Context context, String url, File target, String mimeType, Runnable onDone) {
			this.context = context;
			this.url = url;
			this.target = target;
			this.mimeType = mimeType;
			this.onDone = onDone;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return HttpTransactions.downloadFile(url, target) > 0;
			} catch (IOException e) {
				Log.d(Definitions.LOG_TAG, "Download failed: " + e);
				target.delete();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (onDone != null)
				onDone.run();
			if (success)
				openOnMain(context, target, mimeType);
			else
				SimpleDialogue.show(context, "Error", "Cannot download the file");
		}
	}
}
