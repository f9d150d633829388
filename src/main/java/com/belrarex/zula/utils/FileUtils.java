package com.belrarex.zula.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.belrarex.zula.utils.threading.JobManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns picked content Uris into local files, and tells which documents a viewer can be given.
 */
public class FileUtils {

	/**
	 * Reports on a getPath request, possibly from a worker thread: COPYING once a copy starts,
	 * then DONE with the local file, or FAILED.
	 */
	public interface CopyListener {
		enum State { COPYING, DONE, FAILED }

		void statusReport(File file, State state);
	}

	/**
	 * A document is supported when the platform knows the type of its extension.
	 */
	public static boolean FileTypeSupported(String name) {
		int dot = name == null ? -1 : name.lastIndexOf('.');
		return dot >= 0 && MimeTypeMap.getSingleton().hasExtension(name.substring(dot + 1).toLowerCase());
	}

	/**
	 * Content and file Uris (also given as strings) become the path of the file behind them; anything
	 * else, such as a plain path or a web URL, is returned unchanged.
	 */
	public static String getPhotoPathConsideringKitkat(Context context, String uriString) {
		if (uriString != null && (uriString.startsWith("content:") || uriString.startsWith("file:")))
			return getPhotoPathConsideringKitkat(context, Uri.parse(uriString));
		return uriString;
	}

	/**
	 * Since KitKat the gallery hands out document Uris ("image:42" of the media documents provider),
	 * which are looked up in the media store by their id. Returns null when no path is known.
	 */
	public static String getPhotoPathConsideringKitkat(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();

		Uri queryUri = uri;
		String selection = null;
		String[] selectionArgs = null;
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			String documentId = DocumentsContract.getDocumentId(uri);
			queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
			selectionArgs = new String[]{ documentId.substring(documentId.indexOf(':') + 1) };
		}

		String path = null;
		try {
			Cursor cursor = context.getContentResolver().query(queryUri, new String[]{ MediaStore.Images.Media.DATA },
					selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst())
					path = cursor.getString(0);
				cursor.close();
			}
		} catch (Exception e) {
			// Providers without a data column (cloud pickers) leave the path unknown.
		}
		return path;
	}

	/**
	 * Gives the local file behind a picked Uri. A readable file is reported DONE at once; content
	 * that only its provider can read (e.g. a cloud picker) is copied in the background into the
	 * file the CachedFilesRegister keeps for that Uri, and reused when already copied.
	 */
	public static void getPath(final Context context, final Uri uri, String mimeType, final CopyListener listener) {
		String path = getPhotoPathConsideringKitkat(context, uri);
		if (path != null && new File(path).canRead()) {
			listener.statusReport(new File(path), CopyListener.State.DONE);
			return;
		}

		final File target = new CachedFilesRegister().localFileForUri(context, uri, mimeType);
		if (target == null) {
			listener.statusReport(null, CopyListener.State.FAILED);
			return;
		}
		if (target.length() > 0) {
			listener.statusReport(target, CopyListener.State.DONE);
			return;
		}

		listener.statusReport(target, CopyListener.State.COPYING);
		new JobManager().submit(new Runnable() {
			@Override
			public void run() {
				File part = null;
				try {
					part = File.createTempFile("copy", ".part", target.getParentFile());
					InputStream in = context.getContentResolver().openInputStream(uri);
					try {
						OutputStream out = new FileOutputStream(part);
						try {
							byte[] buffer = new byte[64 * 1024];
							int n;
							while ((n = in.read(buffer)) != -1)
								out.write(buffer, 0, n);
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					if (!part.renameTo(target))
						throw new IOException("Could not move copied content into place");
					listener.statusReport(target, CopyListener.State.DONE);
				} catch (Exception e) {
					if (part != null)
						part.delete();
					listener.statusReport(target, CopyListener.State.FAILED);
				}
			}
		});
	}
}
