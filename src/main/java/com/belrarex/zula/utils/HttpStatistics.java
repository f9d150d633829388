/*
 * Collects HTTP status codes per command name in memory and, on request, writes them as one JSON
 * snapshot to a file. record appends a timestamped Observation under the command key. toJson walks
 * every key and serialises its list. send posts a job to a lazily created LooperThread, and that
 * job writes the snapshot only when a session token is set. Each command's list is guarded by
 * synchronizing on the list itself, so record and toJson may run on different threads.
 */
package com.belrarex.zula.utils;

import android.content.Context;

import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that serves for collecting observations about http commands and storing them
 * in a statistics file.
 */

public class HttpStatistics {

    private static HttpStatistics self = new HttpStatistics();

    private ConcurrentHashMap<String, ArrayList<Observation>> observations = new ConcurrentHashMap<String, ArrayList<Observation>>();
    private String sessionToken;

    private class Observation {
        public int value;
        public final long timestamp;

        private Observation(int value) {
            this.value = value;
            timestamp = new Date().getTime();
        }

        public int getValue() {
            return value;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("value", value)
                    .put("timestamp", timestamp);
        }
    }

    public static HttpStatistics getInstance() {
        return self;
    }

    public HttpStatistics setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    public HttpStatistics record(String command, int statusCode) {
        // If two threads race on a new command, putIfAbsent keeps the first list and get returns
        // that shared list, so neither observation is lost.
        observations.putIfAbsent(command, new ArrayList<Observation>());
        ArrayList<Observation> commandObservations = observations.get(command);
        synchronized (commandObservations) {
            commandObservations.add(new Observation(statusCode));
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject statisticsData = new JSONObject();
        try {
            statisticsData.put("timestamp", new Date().toString());
            JSONArray elements = new JSONArray();
            for (Map.Entry<String, ArrayList<Observation>> entry : observations.entrySet()) {
                JSONObject element = new JSONObject();
                // This local array shadows the observations field inside the loop.
                JSONArray observations = new JSONArray();

                element.put("command", entry.getKey());
                element.put("data", observations);

                synchronized (entry.getValue()) {
                    for (Observation observation : entry.getValue()) {
                        observations.put(observation.toJson());
                    }
                }
                elements.put(element);
                // The key is re-put after each element but always holds the same growing array.
                // With no recorded commands the key is absent and only the timestamp is output.
                statisticsData.put("observations", elements);
            }
        } catch (Exception e) {
        }
        return statisticsData;
    }

    private LooperThread looper;

    public HttpStatistics send(final Context context) {
        // The looper is created on the first send and reused afterwards.
        if (looper == null) {
            looper = new LooperThread("Statistics thread");
        }

        looper.post(new Runnable() {
            @Override
            public void run() {
                // sessionToken is read when the job runs, not when send is called, so a token set
                // in between still counts. Any failure while writing is swallowed.
                if (StrUtils.allValid(sessionToken)) {
                    try {
                        JsonStorageUtils jsonStorageUtils = new JsonStorageUtils(context);
                        jsonStorageUtils.write(FileSystemUtils.getFileInSavePath("statisticsFile.json"), toJson());
                    } catch (Throwable throwable) {
                    }
                }
            }
        });
        return this;
    }
}
