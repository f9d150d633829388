package com.belrarex.zula.constants;

import android.content.Context;
import android.os.Environment;

import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Debug setup parameters, kept in a JSON options file.
 * Some of them can be adjusted in runtime.
 */
public class AppSetup {

    public static final String DEBUG_OPTIONS_FILE = "DebugOptionsFile.json";
    public static final String SERVER_URL_JSON_KEY = "server_url";

    /**
     * One shared instance. A non-null context replaces the stored one, a null context keeps it,
     * and it starts as null.
     */
    public static AppSetup instance = new AppSetup();
    private Context context = null;
    private JSONObject currentSetup;

    /**
     * This is not a constructor but getting an instance of current setup.
     * Singleton approach.
     *
     * @param context current context in order to obtain files.
     * @return
     */
    public static AppSetup getInstance(Context context) {
        if (context != null) {
            // The application context is kept, so no activity is held by the singleton.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * gets the description of the server url based on configuration preferences.
     *
     * @param production   get the production server url or an arbitrary one.
     * @param fallbackUrl  fallback server url if the setup can't be read.
     * @param productionUrl the server url used in production.
     * @return server full url to connect to.
     */
    public String getServerUrl(boolean production, String fallbackUrl, String productionUrl) {
        // Production returns productionUrl without reading any file. fallbackUrl is only the fallback
        // when reading fails.
        String serverUrl;
        if (production) {
            serverUrl = productionUrl;
        } else {
            // try extract server url from the options
            String serverUrlTest = null;
            if (currentSetup != null) {
                serverUrlTest = JsonParser.getString(currentSetup, SERVER_URL_JSON_KEY);
            }
            // A valid cached url is reused, and the file is read only when none is cached.
            if (StrUtils.allValid(serverUrlTest)) {
                serverUrl = serverUrlTest;
            } else {
                try {
                    // load setup
                    JsonStorageUtils storageUtils = new JsonStorageUtils(context);
                    currentSetup = storageUtils.readJson(DEBUG_OPTIONS_FILE);
                    // Only an exception falls back. A file that parses but lacks the key yields
                    // whatever JsonParser.getString returns for it.
                    serverUrl = JsonParser.getString(currentSetup, SERVER_URL_JSON_KEY);

                } catch (Exception ex) {
                    serverUrl = fallbackUrl;
                }
            }
        }
        return serverUrl;
    }

    /**
     * Sets a new option for server url.
     * The newly set server url is to be committed on the disk.
     *
     * @param serverUrl
     */
    public AppSetup setServerUrl(String serverUrl) {

        try {
            if (currentSetup == null) {
                // Loads first so that other options in the file survive the next commit.
                loadSetup();
            }
            if (currentSetup == null) {
                currentSetup = new JSONObject();
            }
            currentSetup.put(SERVER_URL_JSON_KEY, serverUrl);
        } catch (Exception ex) {
        }

        return this;
    }

    /**
     * Loads the setup form disk and sets the current options.
     */
    public AppSetup loadSetup() {
        JsonStorageUtils storageUtils = new JsonStorageUtils(context);
        try {
            currentSetup = storageUtils.readJson(DEBUG_OPTIONS_FILE);
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * Saves the current options on disk.
     */
    public AppSetup commitSetup() {

        JsonStorageUtils storageUtils = new JsonStorageUtils(context);
        try {
            storageUtils.write(DEBUG_OPTIONS_FILE, currentSetup);
        } catch (Exception e) {
        }
        return this;
    }
}
