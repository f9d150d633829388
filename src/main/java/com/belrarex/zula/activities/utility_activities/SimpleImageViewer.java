package com.belrarex.zula.activities.utility_activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.ScreenUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one image downloaded from a URL into a public DCIM folder, with share and open-elsewhere
 * menu actions. Download and decode run on a JobManager worker; views are touched only on the UI
 * thread.
 */
public class SimpleImageViewer extends Activity {

    private static final String IMAGE_URL_EXTRA = "ImageUrl";
    private static final String DOC_ID_EXTRA = "DocId";
    private static final String MIME_TYPE_EXTRA = "MimeType";
    private static final String NAME_EXTRA = "Name";
    private static final String BITMAP = "bitmap";
    public static final String STORED_FILES_JSON_KEY = "StoredFiles";
    public static final String URLS_AND_FILES_JSON_FILENAME = "DownloadedFiles_Notebook.json";
    public static final String WEB_URL = "WebUrl";
    public static final String CACHED_FILE = "CachedFile";

    private String           webUrl;
    private File             cachedFile;            // cache the file here after download

    /**
     * Held weakly, so the decoded bitmap is not kept from garbage collection. It is not saved in
     * the instance state; after a restart open() decodes cachedFile again. cachedBitmap() returns
     * null once it has been cleared.
     */
    private WeakReference<Bitmap> bitmapWeakRef = null ;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_viewer);

        restoreSavedState(savedInstanceState);

        // getActionBar() returns null when there is no action bar. The resulting exception hands
        // the image to an external viewer and finishes this activity.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true); // If action bar not showing (for old versions) exit.
        } catch (Exception e) {
            Uri requestedUri = Uri.parse(getIntent().getStringExtra(IMAGE_URL_EXTRA));
            openInViewer(this, requestedUri);
            finish();
            return;
        }
        open(getIntent());
    }


    /**
     * Tries, in order: the cached file at the cacheKeyFunction path if it is non-empty, then a
     * background download into that path for http or https, then the raw Uri. Every failure is
     * swallowed, so the caller gets no signal.
     */
    public static void openInViewer(final Context context, Uri sourceUri) {
        String path = BitmapUtils.cacheKeyFunction(sourceUri.toString());
        final File file = new File(path);
        boolean ok=false;
        try {
            if (file.exists() && file.length() > 0) {
                context.startActivity(
                        new Intent().setAction(Intent.ACTION_VIEW)
                                .setData(Uri.fromFile(file)));
                ok = true;
            }
        } catch (Exception ignored) {}

        if (!ok && sourceUri.getScheme() != null && sourceUri.getScheme().startsWith("http")) {
            // download to file in the background and then show.
            new JobManager().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpTransactions.downloadFile(sourceUri.toString(), file);
                    } catch (IOException ignored) {}
                    // Runs even when the download failed. The local file is tried first and the
                    // remote Uri second, and the loop stops at the first startActivity that does
                    // not throw.
                    for(Uri uri: new Uri[]{ Uri.fromFile(file) , sourceUri }) {
                        try {
                            justStartInGallery(context, uri);
                            break;
                        } catch (Exception ignored) {}
                    }
                }
            });
        }
        else if (!ok) {
            // show directly from whatever Uri this is, and don't cache.
            try {
                justStartInGallery(context, sourceUri);
            } catch (Exception ignored) {}
        }
    }

    /**
     * @param context a context
     * @param sourceUri an uri containing a file (the scheme will determine which file handler will
      *                 take care of the opening.
     */
    public static void justStartInGallery(Context context, Uri sourceUri) throws Exception {
        context.startActivity(
                new Intent().setAction(Intent.ACTION_VIEW)
                        .setDataAndType( sourceUri, "image/*"));
    }

    public void openInViewer(File sourceFile) {
        openInViewer(this, Uri.fromFile(sourceFile));
    }


    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Bitmap bitmap = savedInstanceState.getParcelable(BITMAP);
            if (bitmap != null) {
                bitmapWeakRef = new WeakReference<Bitmap>(bitmap);
            }
            webUrl = savedInstanceState.getString(WEB_URL);
            cachedFile = new File(savedInstanceState.getString(CACHED_FILE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(WEB_URL, webUrl);
        outState.putString(CACHED_FILE, cachedFile.getAbsolutePath());
        // The bitmap is not put into the bundle; after a restart open() decodes it again from
        // cachedFile.
    }

    /**
     * A still-reachable bitmap is shown at once. Otherwise the target file is chosen and the
     * spinner stays visible until setBitmap hides it.
     */
    private void open(Intent intent) {
        Bitmap bitmap = cachedBitmap();
        if (bitmap != null)
            setBitmap(bitmap);
        else {
            // Bitmap not cached, obtain from the web:
            webUrl = intent.getStringExtra(IMAGE_URL_EXTRA);
            String mimeType = intent.getStringExtra(MIME_TYPE_EXTRA);
            String name = intent.getStringExtra(NAME_EXTRA);
            cachedFile = obtainPathForFile(
                    webUrl, mimeType, name);

            // Unless it's already cached try downloading image:
            findViewById(R.id.spinningWheel).setVisibility(View.VISIBLE);
            new JobManager().submit(new DownloadRunnable());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // already called setContentView by now.
        setIntent(intent);
        bitmapWeakRef = null;
        open(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewer_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            int id = item.getItemId();

            // Handle the view/share button:
            /////////////////////////
            if (id == R.id.shareButton) {

                // Width and length are written into the file's EXIF before it leaves this app.
                fixPotentiallyBrokenExif(cachedFile);

                Intent intent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cachedFile));

                intent = Intent.createChooser(intent, getString(R.string.action_share));

                startActivity(intent);

            } else if (id == R.id.viewButton) {
                fixPotentiallyBrokenExif(cachedFile);
                openInViewer(cachedFile);
                finish();
            } else if (id == android.R.id.home) {

                // Handle the back button:
                /////////////////////////
                finish();
            } else {
                return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions from the actions above are printed, and the item still counts as handled.
        return true;
    }

    private void fixPotentiallyBrokenExif(File cachedFile) {
        ExifInterface exif = null;

        try {
            // If this constructor throws, exif stays null and createNewExif then does nothing.
            exif = new ExifInterface(cachedFile.getAbsolutePath());
            if (!exifIsValid(exif)) {
                createNewExif(cachedFile, exif);
            }
        }
        catch (IOException e) {
            createNewExif(cachedFile, exif);
        }
    }

    /**
     * Valid only when both tags are present and parse to positive integers. A non-numeric value
     * lands in the catch and counts as invalid.
     */
    private boolean exifIsValid(ExifInterface exif) {
        try {
            String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            if (StrUtils.allValid(width, height)) {
                return (Integer.valueOf(height) > 0 &&
                        Integer.valueOf(width) > 0);
            } else
                return false;
        }
        catch (Exception ignored) {
            return false;
        }

    }

    /**
     * The dimensions come from the image itself through getPhotoSize. A failed save is only
     * printed.
     */
    private void createNewExif(File cachedFile, ExifInterface exif) {
        if (exif != null) {
            Point size = BitmapUtils.getPhotoSize(cachedFile);
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(size.x));
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(size.y));
            try {
                exif.saveAttributes();
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    private Bitmap cachedBitmap() {
        return bitmapWeakRef != null ? bitmapWeakRef.get() : null;
    }

    /**
     * Display the viewer, given an http url, a docId both are considered
     * url is used first (if not valid, docId is used),
     *
     * @param context Context.
     * @param url     Optional URL of the picture, if not valid construct one using the docId.
     * @param docId   Optional doc Id of the picture, if necessary construct url using it.
     *                Note: either url or docId MUST be supplied, otherwise will show error.
     * @param _name   optional - name of the file, will be used in the filename on the file system.
     */
    public static boolean showImage(Context context, String url, String docId, String mimeType, String _name) {
        boolean result = true;

        // A valid url always wins; docId is used only to build a url when url is not valid.
        if (!StrUtils.allValid(url) &&
            StrUtils.allValid(docId))
            // if valid docId is supplied, construct the URL:
            url = BitmapUtils.urlForDocId(Session.getInstance().getToken(context), docId);

        // Below API 14 the viewer is skipped and none of the checks below apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Version < 14 -> Fire an implicit intent to view the image in application of user's choice:
            openInViewer(context, Uri.parse(url));
        }
        else {
            String name = StrUtils.allValid(_name) ? _name : "ZulaImage_";

            // name always has a non-empty fallback here, so in effect only an invalid url fails
            // this check.
            if (!StrUtils.allValid(url, name)) {
                // Not enough data to create a url and/or a filename:
                SimpleDialogue.show(context, context.getString(R.string.viewer_error),
                              context.getString(R.string.viewer_can_not_show_image));
                result = false;
            } else {
                Intent intent = new Intent(context, SimpleImageViewer.class);
                intent.putExtra(IMAGE_URL_EXTRA, url);
                intent.putExtra(DOC_ID_EXTRA, docId);
                intent.putExtra(MIME_TYPE_EXTRA, mimeType);
                intent.putExtra(NAME_EXTRA, name);
                context.startActivity(intent);
            }
        }
        // False only when the error dialogue was shown.
        return result;
    }

    /**
     * Check if the picture for the url given exists already, if not, create new file in correct location.
     * Also update the JSON file that contains the urls and filepaths of all the files we download,
     * so if it is downloaded again, return the exiting file instead of creating a new one.
     *
     * @param url      url of the picture (needed only if need to create a new file).
     * @param mimeType mimeType string of the picture, if null, assume it's a .jpg file.
     * @return the file to write the image into.
     */
    private File obtainPathForFile(String url, String mimeType, String _name) {
        // A url that already names an existing local file is used as is, and the notebook is not
        // touched.
        File file = new File(url);
        if (!file.exists()) {
            File dcimDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM);
            File folder = new File(dcimDir, "ZulaPics");
            prepareFolder(folder);

            String name = StrUtils.allValid(_name) ? _name : "";
            JsonStorageUtils storageUtils = new JsonStorageUtils(this);

            // The notebook maps each downloaded url to its file path, so the same url reuses its
            // earlier file.
            File paths = new File(folder, URLS_AND_FILES_JSON_FILENAME);

            JSONObject pathsObject;
            // If the paths file can't be read, create the JSONObject from scratch:
            try {
                // A missing or unreadable notebook starts over with an empty StoredFiles array.
                pathsObject = storageUtils.readJson(paths);
            } catch (Exception e1) {
                try {
                    pathsObject = new JSONObject().put(STORED_FILES_JSON_KEY, new JSONArray());
                } catch (JSONException e) {
                    pathsObject = new JSONObject();
                }
            }

            ArrayList<JSONObject> jsonValues = JsonParser.parseJsonArray(pathsObject, STORED_FILES_JSON_KEY, JSONObject.class);
            for (JSONObject json : jsonValues) {
                String aUrl  = JsonParser.getString(json, "url" );
                String aPath = JsonParser.getString(json, "path");
                // Entries whose file no longer exists are skipped but stay in jsonValues, so they
                // are written back with the new entry.
                if (StrUtils.allValid(aUrl, aPath) && aUrl.equals(url)) {

                    file = new File(aPath);
                    if (file.exists()) {
                        return file;
                    }
                }
            }

            String extension = null;
            // The extension comes from the mime type only when it mentions image; anything else,
            // or an unknown mapping, falls back to jpg.
            if (StrUtils.allValid(mimeType) && mimeType.contains("image")) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            if (!StrUtils.allValid(extension))
                extension = "jpg";


            // If name is not valid, use the current date:
            if (!StrUtils.allValid(name))
            {
                // Yields "Zula_" followed by 17 digits: 4 for the year, 2 each for month, day,
                // hour, minute and second, and 3 for milliseconds.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
                String time = simpleDateFormat.format(new Date());
                name = String.format("Zula_%s", time);
            }

            // If name contains '.' shorten accordingly:
            int dot = name.lastIndexOf(".");
            if (StrUtils.allValid(extension) && (dot > 0 && dot < name.length())) {
                name = name.substring(0, dot);
            }


            // Repeat trying to obtain a unique filename, by adding a sequence number:
            int sn = 0;                 // Serial number.
            boolean found = false;

            // The first try has no suffix. If "photo.jpg" exists the loop tries "photo_001.jpg",
            // then "photo_002.jpg", and so on until a name is free.
            while (!found) {
                String fullname = name;
                if (sn > 0)
                    fullname += String.format("_%03d", sn);
                fullname += "." + extension;
                file = new File(folder, fullname);
                found = !file.exists();
                sn++;
            }

            // Update file with info on downloaded file:
            try {
                // A failed write is ignored. It only costs the reuse of this file on a later
                // download of the same url.
                JSONObject tuple = new JSONObject().put("url", url).put("path", file.getAbsolutePath());
                jsonValues.add(tuple);
                pathsObject.put(STORED_FILES_JSON_KEY, new JSONArray(jsonValues));
                storageUtils.write(paths, pathsObject);
            }
            catch (Exception ignored) {}
        }
        return file;
    }


    private void prepareFolder(File folder) {
        folder.mkdirs();
        // Make sure the file/folder will be readable and writeable:
        folder.setReadable(true);
        folder.setWritable(true);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setBitmap(Bitmap bitmap) {
        ImageView imageView = (ImageView) findViewById(R.id.viewerImage);

        // A null or recycled bitmap shows the placeholder and hides the action bar instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            Log.d(Definitions.LOG_TAG, String.format("Viewer: Set image view with bitmap: (%d,%d)",
                    bitmap.getWidth(), bitmap.getHeight()));
            imageView.setImageBitmap(bitmap);
            findViewById(R.id.spinningWheel).setVisibility(View.GONE);
        } else {
            imageView.setImageResource(R.drawable.no_image_dark);
            getActionBar().hide();
        }
    }

    /**
     * Called from the worker thread, so the dialogue is posted to the UI thread. The activity
     * finishes through the runnable passed to the dialogue.
     */
    private void exitWithDialogue() {
        runOnUiThread(new Runnable() {
            public void run() {
                SimpleDialogue.show(SimpleImageViewer.this,
                              "Error",
                              getString(R.string.failed_to_open_the_image),
                              true,
                              new Runnable() {
                                  public void run() {
                                      SimpleImageViewer.this.finish();
                                  }
                              });
            }
        });
    }

    // Return true if stream closed and flushed without errors:
    private boolean safelyCloseStream(Closeable stream) {
        // Only a flush failure makes the result false; a close failure is ignored. A null stream
        // returns true.
        boolean ok = true;
        if (stream instanceof Flushable) {
            try {
                ((Flushable) stream).flush();
            } catch (IOException e) {
                ok = false;
                Log.w(Definitions.LOG_TAG, "Failed to flush download stream");
            }
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        return ok;
    }

    private class DownloadRunnable implements Runnable {

        @Override
        public void run() {

            // An existing file is decoded as is and never downloaded again.
            if (!cachedFile.exists()) {
                // Don't overwrite a cached file!
                boolean ok = true;
                OutputStream out = null;
                InputStream in = null;
                try {
                    in = HttpTransactions.getInputStream(webUrl);
                    out = new FileOutputStream(cachedFile);
                    byte[] buffer = new byte[64 * 1024];
                    int size = in.read(buffer);
                    while (size > 0) {
                        out.write(buffer, 0, size);
                        size = in.read(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Downloading was interrupted in the middle:
                    ok = false;
                }
                safelyCloseStream(in);
                // A failed read, write or flush deletes the partial file, so a later open cannot
                // take it for a complete download.
                if (!safelyCloseStream(out) || !ok) {
                    cachedFile.delete();
                    exitWithDialogue();
                    return;
                }
                // Downloading was succesful:
                cachedFile.setWritable(true);
                cachedFile.setReadable(true);
            }

            final Bitmap bitmap;
            try {
                Point screenSize = ScreenUtils.getScreenSize(SimpleImageViewer.this);
                // Caps the decode at 640 unless both screen sides are smaller. A 1080x1920 screen
                // gives max(640, 640) = 640, while 320x480 gives max(320, 480) = 480.
                int maxSize = Math.max(Math.min(screenSize.x, 640),
                        Math.min(screenSize.y, 640));
                bitmap = BitmapUtils.loadImageFromFile(cachedFile.getAbsolutePath(),
                        maxSize, maxSize,
                        BitmapUtils.ScaleMode.LETTERBOX);
                // An image this decoder cannot read is handed to an external viewer instead.
                if (bitmap == null) {
                    openInViewer(cachedFile);
                    finish();
                    return;
                }

                // Cache bitmap for future use:
                bitmapWeakRef = new WeakReference<Bitmap>(bitmap);
            }
            catch (Throwable t) {
                exitWithDialogue();
                return;
            }
            // Views may only be changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setBitmap(bitmap);
                }
            });
        }
    }
}
