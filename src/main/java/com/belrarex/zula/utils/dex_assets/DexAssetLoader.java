/*
 * Copies the .dex files packaged in the app's assets into the cache directory, then loads every
 * class of one named dex through the app's class loader. openAndMergeTheSecondaryDex drives the
 * flow: synchroniseDexFilesInCache asks isTooOld whether the cached copies match the
 * dex_metadata_version string resource and, if not, recopies them with duplicateDexTo and records
 * the version with createMetadataFile. The static loadedDex set and cache flag are shared by all
 * instances in the process.
 */
package com.belrarex.zula.utils.dex_assets;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.model.caches.StorageUtils;

import dalvik.system.DexFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DexAssetLoader {

    public static final String LOG_TAG = "DexAssetLoader";
    public static final String DEX_METADATA_VERSION_KEY = "dex_version";
    private Context context;
    /**
     * A name is added only after DexFile.loadDex succeeds, even if some of its classes then fail,
     * and it blocks any later load of that file.
     */
    public static final Set<String> loadedDex = new HashSet<>();

    public DexAssetLoader(Context context) {
        this.context = context;
    }


    /**
     * merge a dex file from asset to the current app and open all it's classes, so we can instantiate them from within the program
     *
     * @param fileName
     */
    public synchronized void openAndMergeTheSecondaryDex(String fileName) {

        if (loadedDex.contains(fileName))
            return;

        // first synchronize all the DEX files from assets to cache dir
        Log.d(LOG_TAG, "starting dup");
        // Must run first, because the dex is opened from its cached copy, not from assets.
        synchroniseDexFilesInCache();
        File dex = new File(context.getCacheDir(), fileName);
        File dexOutputDir;
        Log.d(LOG_TAG, "duplicated");
        try {
            // createTempFile makes a new uniquely named file such as opt123dex in the cache; its
            // path is passed to loadDex as the optimized-output location.
            dexOutputDir = File.createTempFile("opt", "dex", context.getCacheDir()); // output of the optimization process will be stored here
        } catch (Throwable th) {
            Log.d(LOG_TAG, "Failed: " + th.toString());
            return;
        }
        try {
            DexFile dexFile = DexFile.loadDex(dex.getAbsolutePath(), dexOutputDir.getPath(), 0);
            for (Enumeration<String> classNames = dexFile.entries(); classNames.hasMoreElements(); ) {
                String className = classNames.nextElement();
                try {
                    dexFile.loadClass(className, context.getClassLoader());
                    Log.v(LOG_TAG, className + " loaded");
                } catch (Throwable th) {
                    Log.d(LOG_TAG, className + " failed to load");
                }
            }

            // Skipped when loadDex throws, so a later call for the same file tries again.
            loadedDex.add(fileName);
        } catch (Throwable th) {
            Log.d(LOG_TAG, "Failed: " + th.toString());
        }
    }


    // static so the assets are copied to the cache only once per running process
    private static boolean dexFilesAreUpdatedInCache = false;

    private void synchroniseDexFilesInCache() {

        if (isTooOld()) {
            try {
                List<String> files = Arrays.asList(context.getAssets().list(""));

                for (String fileName : files) {
                    if (fileName.endsWith(".dex")) // duplicate only matching files
                        duplicateDexTo(fileName, new File(context.getCacheDir(), fileName));
                }

                // Reached only if every copy succeeded, since duplicateDexTo rethrows an
                // IOException as a RuntimeException that lands in the catch below; then no
                // metadata is written and the flag stays false, so the next call recopies.
                createMetadataFile();
                dexFilesAreUpdatedInCache = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Streams one asset into dest through a 1 MiB buffer, replacing any existing file; read
     * returns -1 at end of stream, which ends the loop.
     */
    private void duplicateDexTo(String dexFileName, File dest) {
        try (BufferedInputStream is = new BufferedInputStream(context.getAssets().open(dexFileName));
             FileOutputStream fos = new java.io.FileOutputStream(dest);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            byte[] buf = new byte[1024 * 1024];
            int read = 0;
            int totalCopied = 0;
            while ((read = is.read(buf)) > 0) {
                bos.write(buf, 0, read);
                totalCopied += read;
                Log.d(Definitions.LOG_TAG, "copied: " + totalCopied);
            }
            bos.close();
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static final String DEX_METADATA_JSON = "dex_metadata.json";


    private void createMetadataFile() throws IOException, JSONException {
        File metadataFile = new File(context.getCacheDir(), DEX_METADATA_JSON);
        JSONObject json = new JSONObject().put(DEX_METADATA_VERSION_KEY, context.getString(R.string.dex_metadata_version));
        new JsonStorageUtils(context).write(metadataFile, json);
    }

    /**
     * True when the cache must be refreshed: the metadata file is missing, unreadable, not JSON or
     * lacks the key, or its version differs from the resource, e.g. resource "3" against stored
     * "2". Once the static flag is set it returns false without touching the file.
     */
    private boolean isTooOld() {
        if (!dexFilesAreUpdatedInCache) {
            try {
                File metadataFile = new File(context.getCacheDir(), DEX_METADATA_JSON);
                StorageUtils stourage = new StorageUtils(context);
                String str = stourage.readString(metadataFile);
                JSONObject metadata = new JSONObject(str);
                return !context.getString(R.string.dex_metadata_version).equals(metadata.get(DEX_METADATA_VERSION_KEY));
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        return false;
    }
}
