package com.belrarex.zula.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class for registering downloaded (cached) cloud files
 *
 */
public class CachedFilesRegister {

    private static final String URLS_AND_FILES_JSON_FILENAME = "DownloadedFiles_Notebook.json";

    /**
     * A single object that gives unique filenames for end point URIs:
     */
    private static class FileNotebook {
        /**
         * Created lazily under the class monitor in getInstance, so all callers share one cached
         * json and one lock.
         */
        private static FileNotebook instance = null;
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        JSONObject json = null;
        private long lastStamp = 0;

        private static final String DATABASE_VERSION = "Database_Version";
        public static final String CURRENT_DB_VERSION = "1.0";

        /**
         * A thread safe singleton initializer
         * @return our file notebook
         */
        private static synchronized FileNotebook getInstance() {
            if (instance == null) {
                instance = new FileNotebook();
            }
            return instance;
        }

        /**
         * A wrapper for accessing the json - will act lazy-style - i.e. the first invocation shall
         * fill the notebook json object, and other operations will use the cached json for performing
         * their operations
         */
        private JSONObject read(Context context) {
            // Once this.json is set it is reused for the life of the process, and the file is read
            // only on first access.
            if (this.json != null) {
                return this.json;
            }
            else {
                JsonStorageUtils jsonStorageUtils = new JsonStorageUtils(context);
                try {
                    this.json = jsonStorageUtils.readJson(jsonStorageUtils.getFile(URLS_AND_FILES_JSON_FILENAME));
                    // A version other than CURRENT_DB_VERSION discards the whole stored map, so
                    // changing that constant forgets every registered file.
                    if (!JsonParser.getString(this.json, DATABASE_VERSION).equals(CURRENT_DB_VERSION)) {
                        // If the DB version is not ideal,
                        // It is probably corrupted...
                        this.json = null;
                    }
                } catch (Exception e) {
                }
                // Reached after a failed read, an exception or a version mismatch. The fresh
                // notebook exists only in memory until write() succeeds.
                if (this.json == null) {
                    try {
                        // In case the file was damaged,
                        // let's create an empty json file
                        this.json = new JSONObject()
                                .put(STORED_FILES_JSON_KEY, new JSONObject())
                                .put(DATABASE_VERSION, CURRENT_DB_VERSION);
                    } catch (JSONException e) {
                    }
                }
                return this.json;
            }
        }

        /**
         * A wrapper for writing the json to his default file
         * @return true when the json was written
         */
        private boolean write(Context context) {
            boolean ret = false;
            if (json != null) {
                JsonStorageUtils jsonStorageUtils = new JsonStorageUtils(context);
                try {
                    jsonStorageUtils.write(jsonStorageUtils.getFile(URLS_AND_FILES_JSON_FILENAME), json);
                    ret = true;
                } catch (IOException e) {
                }
            }
            return ret;
        }

        /**
         * A method to obtain a unique filename for the given URL. filename will be unique in the
         * application's directory.
         * @param context - used to access the application's directory
         * @param url - for which we need a unique file
         * @param mimetype - for providing a valid extension and giving the file the right nature, we can
         *                 provide a mimetype
         * @return the matching file or null when things go wrong...
         */
        public File fetchName(Context context, String url, String mimetype) {
            File fileToReturn = null;
            // A write lock is needed because read() may fill the cache and a miss changes the map.
            // Concurrent callers for the same URL therefore get the same file.
            lock.writeLock().lock();
            JSONObject utiljson = read(context);
            if (utiljson != null) {
                JSONObject jsonUrlVsFile = JsonParser.getJsonObject(utiljson, STORED_FILES_JSON_KEY);
                String filename = JsonParser.getString(jsonUrlVsFile, url);
                // A URL already registered returns its stored path without checking that the file
                // still exists.
                if (StrUtils.allValid(filename)) {
                    fileToReturn = new File(filename);
                } else {
                    // The name is a 17-digit timestamp plus an extension. For example, mimetype
                    // "image/png" gives Zula_<timestamp>.png.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    long now = System.currentTimeMillis();
                    if (now <= lastStamp) {
                        now = lastStamp + 1;
                    }
                    lastStamp = now;
                    String date = dateFormat.format(new Date(now));
                    String extension;
                    // With no mimetype the extension is "file". A mimetype that MimeTypeMap does
                    // not know yields null, which falls through to "zut".
                    if (StrUtils.allValid(mimetype)) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                    } else {
                        extension = "file";
                    }
                    if (!StrUtils.allValid(extension)) {
                        extension = "zut";
                    }
                    filename = String.format("Zula_%s.%s", date, extension);
                    try {
                        JsonStorageUtils jsonStorageUtils = new JsonStorageUtils(context);
                        fileToReturn = jsonStorageUtils.getFile(filename);
                        // An absolute path is stored because the lookup branch passes it straight
                        // to new File(filename).
                        jsonUrlVsFile.put(url, fileToReturn.getAbsolutePath());
                        utiljson.put(STORED_FILES_JSON_KEY, jsonUrlVsFile);
                    } catch (JSONException e) {
                    }
                    // if the file could not be written, and so it's not registered
                    if (!write(context)) {
                        jsonUrlVsFile.remove(url);
                        fileToReturn = null;
                    }
                }
            }
            lock.writeLock().unlock();
            return fileToReturn;
        }
    }

    private static final String STORED_FILES_JSON_KEY = "StoredFiles";

    /**
     * url must be non-null. Its string form is the key, so URIs that differ only in encoding or
     * case get separate files.
     */
    public File localFileForUri(Context context, Uri url, String mimetype) {
        return FileNotebook.getInstance().fetchName(context, url.toString(), mimetype);
    }

}
