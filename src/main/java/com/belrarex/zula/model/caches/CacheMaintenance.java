/*
 * Keeps a cache scheme version in a JSON metadata file inside the cache directory.
 * checkCacheVersion accepts the cache when the stored version is "1.0". Otherwise it clears cached
 * files and writes fresh metadata, returning whether that write succeeded. A missing or unreadable
 * metadata file reads as "None", which triggers the cleanup.
 */
package com.belrarex.zula.model.caches;

import android.content.Context;

import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.utils.BitmapUtils;

import org.json.JSONObject;

public class CacheMaintenance {

	public final static String CACHE_METADATA_FILENAME = "cacheMetadata.json";
	public final static String CACHE_VERSION = "Cache version";

	public String getCacheSchemeVersion(Context context) {
		JsonStorageUtils jsonStorageUtils = new JsonStorageUtils(context);
    	
    	String currentCacheVersion="None";
    	try {
    		JSONObject cacheSchemeMetadata = jsonStorageUtils.readJson(CACHE_METADATA_FILENAME);
    		currentCacheVersion = cacheSchemeMetadata.getString(CACHE_VERSION);
    	} catch (Exception e) {}
    	return currentCacheVersion;		
	}

	public boolean checkCacheVersion(Context context) {
		// Short-circuit evaluation runs cleanupTheCache only on a mismatch. For example, a stored
		// "0.9" or a missing file ("None") cleans up and returns the write's outcome.
		return getCacheSchemeVersion(context).equals("1.0") || cleanupTheCache(context);
	}
	
	/**
	 * Hands both the cache directory and the bitmap save path to FileSystemUtils.dfsDelete. The
	 * version check never calls this.
	 */
	public void obliterateTheCacheCompletely(Context context) {
    	FileSystemUtils.dfsDelete(context.getCacheDir());
    	FileSystemUtils.dfsDelete(BitmapUtils.getSavePath());
	}
	
	public boolean cleanupTheCache(Context context) {
    	
		FileSystemUtils.clearAllCachedFiles();
    
		// success reflects only the metadata write. The clearAllCachedFiles call above is not
		// checked.
		boolean success = false;
    	try {
    		JSONObject cacheSchemeMetadata = new JSONObject();
    		cacheSchemeMetadata.put(CACHE_VERSION, "1.0");
    		JsonStorageUtils jsonStorageUtils = new JsonStorageUtils(context);
    		jsonStorageUtils.write(CACHE_METADATA_FILENAME,cacheSchemeMetadata);
    		success = true;
    	} catch(Exception e) {}
		
    	return success;
	}
}
