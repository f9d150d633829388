/*
 * Adds JSON conversion on top of StorageUtils' text files: writes store jsonObject.toString(), and
 * reads parse the whole file as one JSONObject. A missing file throws IOException, and content
 * that is not a single JSON object throws JSONException.
 */
package com.belrarex.zula.model.caches;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonStorageUtils extends StorageUtils {
	
	public JsonStorageUtils(Context context) {
		super(context);
	}
	
	public void write(String filename, JSONObject jsonObject) throws IOException {
		String data = jsonObject.toString();
		write(filename,data);
	}
	
	public void write(File file, JSONObject jsonObject) throws IOException {
		String data = jsonObject.toString();
		write(file,data);
	}
	
	public JSONObject readJson(String filename) throws IOException, JSONException {
		String data = readString(filename);
		return new JSONObject(data);
	}

	public JSONObject readJson(File file) throws IOException, JSONException {
		String data = readString(file);
		return new JSONObject(data);
	}
}
