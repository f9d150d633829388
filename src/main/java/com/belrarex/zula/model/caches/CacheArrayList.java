/*
 * Stores a list of JSON objects in the app cache directory as one object per line of text. Every
 * read and write takes a per-file ReentrantReadWriteLock, so readers of the same file run together
 * while a writer runs alone. Locks are held through weak references, so a lock object is reused
 * while some caller still holds it and may otherwise be collected and replaced by a new one.
 */
package com.belrarex.zula.model.caches;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheArrayList {

	private static HashMap<String, WeakReference<ReentrantReadWriteLock>> filenameLocks = new HashMap<String, WeakReference<ReentrantReadWriteLock>>();
	
	/**
	 * Synchronized so that two threads asking for the same key at once get the same lock object,
	 * not two separate ones. A collected lock is replaced by overwriting its map entry.
	 */
	private static synchronized ReentrantReadWriteLock getLock(String filename) {
		WeakReference<ReentrantReadWriteLock> lockRef = filenameLocks.get(filename);
		ReentrantReadWriteLock lock = null;
		
		if(lockRef != null) { 
			lock = lockRef.get();
			if(lock != null) {
				return lock;
			}
		}
				
		lock = new ReentrantReadWriteLock();
		WeakReference<ReentrantReadWriteLock> newRef = new WeakReference<ReentrantReadWriteLock>(lock);
		filenameLocks.put(filename, newRef);
		
		return lock;
	}

	/**
	 * A null src returns without touching the file. Otherwise the file is truncated and rewritten,
	 * and an IOException ends the write silently, leaving whatever lines were already written.
	 */
	public static void saveArrayList(Context context, ArrayList<JSONObject> src, String filename) {
		
		if(src == null) {
			return;
		}

		File cacheFile = new File(context.getCacheDir(), filename);
		String key = cacheFile.getAbsolutePath();
		// The key is the absolute path, so readArrayList and saveArrayList calls for the same file
		// name share one lock.
		ReentrantReadWriteLock lock = getLock(key);
		lock.writeLock().lock();
		
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(cacheFile);

			// JSONObject.toString escapes newlines inside strings, so each record fits on one line
			// and readArrayList can split the file on line breaks.
			for(JSONObject rec : src) {
				fileWriter.write(rec.toString());
				fileWriter.write("\n");
			}

			fileWriter.flush();
			fileWriter.close();

		} catch (IOException e) {
			return;
		} finally {
			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
				}
			}
			lock.writeLock().unlock();
		}
	}

	/**
	 * Always returns a non-null list: a missing file gives an empty list, and lines that fail to
	 * parse are dropped.
	 */
	public static ArrayList<JSONObject> readArrayList(Context context, String filename) {

		ArrayList<JSONObject> result = new ArrayList<JSONObject>();
		File cacheFile = new File(context.getCacheDir(), filename);
		BufferedReader bufferedReader=null;
		
		String key = cacheFile.getAbsolutePath();
		ReentrantReadWriteLock lock = getLock(key);
		lock.readLock().lock();
		
		try {
			bufferedReader = new BufferedReader(
					new FileReader(cacheFile));


			String line;
			while((line = bufferedReader.readLine()) != null) {
			    try {
			    	JSONObject rec = new JSONObject(line);
			    	result.add(rec);
			    } catch(JSONException e) {
			    	/* Malformed lines are skipped */
			    }
			}

		} catch(IOException throwable) { 
			/* A missing or unreadable file yields what was read so far */
		} finally {
			lock.readLock().unlock();
			if(bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception throwable) {
				}
			}
		}
		
		return result;
	}
}
