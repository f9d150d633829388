package com.belrarex.zula.constants;

import android.content.Context;
import android.util.Log;

/**
 * Tags, server urls and feature flags, all computed during class initialization.
 */
public class Definitions {

    public static String LOG_TAG;
    public static String BOOT_TAG;
    public static String NOTIF_TAG;
    public static String LIFECYCLE_TAG;

    public static String PROD_SERVER_URL;
    public static String TEST_SERVER_URL;
    public static String SERVER_URL;

    public static String BASE_URL;

    public static String PHOTO_URL;
    public static String THUMB_URL;
    public static String SERVER_CONTENT_TYPE; // Assigned directly in the refresh procedure.

    public static final String CACHE_VERSION = "1.0";

    /**
     * Debug option - when set, the server url may be taken from the debug setup file.
     */
    public static boolean wildWestDebugVersion = false;

    public static long minTimeBetweenPings = 3000;

    // Tags and server urls must be set before the features are built.
    static {
        // Runs with a null context. This works because wildWestDebugVersion is false here, so
        // getServerUrl returns PROD_SERVER_URL without reading the file.
        refresh(null);
    }

    /**
     * Calling this again re-derives the urls, but features and the DebugFeatures fields keep the
     * values they got at their own initialization.
     */
    public static void refresh(Context context) {
        LOG_TAG = "Purple";
        BOOT_TAG = "Boot";
        NOTIF_TAG = "PushNotifications";
        LIFECYCLE_TAG = "LifeCycle";
        PROD_SERVER_URL = "https://prod.server.example";
        TEST_SERVER_URL = "https://test.server.example";


        // The flag is negated, so production is true unless this is the debug version.
        SERVER_URL = AppSetup.getInstance(context).getServerUrl(
                !wildWestDebugVersion, // setup file only considered in the debug version
                PROD_SERVER_URL, // fallback if the setup can't be read
                PROD_SERVER_URL // server used in production
        );

        BASE_URL = SERVER_URL + "/api/";
        PHOTO_URL = SERVER_URL + "/photo";
        THUMB_URL = SERVER_URL + "/doc_download";
        SERVER_CONTENT_TYPE = "application/json; charset=UTF-8";

    }


    /**
     * Different modes (and/or device versions) can have different features supported during compile time.
     * These features can be considered cold in runtime - i.e. will not change since application came up till
     * the app is killed.
     * APP FEATURES reside here.
     */
    public static class SupportedFeatures {

        public boolean tasks = false;

        /**
         * Reading DebugFeatures here initializes it, and that reads SERVER_URL and
         * TEST_SERVER_URL.
         */
        public boolean speechEnabled = DebugFeatures.labEnabled;

        public boolean showSupportZula = true;

        public boolean enableNotificationLed = true;

        public boolean swipeToDismissEnabled = false;

        public boolean playWhooshOnEachSend = false;

        public boolean assertZulaDescription = false;

        public boolean assertOnCallingFinalisedLoopers = wildWestDebugVersion;

        /**
         * True for any url without "prod", so the test url gives true and the prod url gives
         * false.
         */
        public boolean zulaMailForced = !SERVER_URL.contains("prod");

        public boolean facebookOrGoogleMigrationSupported = false;

        public boolean showOldBootButton = false;

        public boolean allowAutoLinks = true;

        public boolean usePurpleToSafetyNetC2Call = true;

        public boolean forceEnableVoice = true;

        public boolean allowTransferOwnership = false;

        public boolean enableNotifyWhenMembersJoinSwitchOnMission = true;

        public boolean enableGroupCallsSwitchOnMission = true;

        public SupportedFeatures() {
            Log.d(Definitions.LIFECYCLE_TAG, "Features construct");
        }

        public boolean privileged() {
            return speechEnabled;
        }
    }

    /**
     * DEBUG FEATURES reside here.
     */
    public static class DebugFeatures {
        /**
         * Force admin user. For debug purposes/
         */
        public static final boolean forceAdmin = false;

        /**
         * Force conference add.
         */
        public static final boolean forceConference = false;

        /**
         * Allow editing of any user's details.
         */
        public static boolean allowEditAnyUserDetails = false;

        /**
         * Lab features; on for the test server or the debug version.
         */
        public static boolean labEnabled = SERVER_URL.equals(TEST_SERVER_URL) || wildWestDebugVersion;

        /**
         * Simulate forced update
         */
        public static boolean simulateForcedUpdate = false;

        public static boolean forceSlides = false;

        public static class EmailVerify {


            public static boolean enableNagFaking = true;
            public static boolean enableNeverConfirmingNag = true;

        }

        public static boolean allowLogoutFromMigrationScreen = false;

        public static boolean wildWestLoggingEnabled = wildWestDebugVersion;

        public static boolean measureSendTimes = labEnabled;

        /**
         * Any single flag makes the version privileged. features.privileged() returns
         * speechEnabled, which defaults to labEnabled.
         */
        public static boolean isPrivilegedVersion() {

            boolean privileged = allowEditAnyUserDetails || labEnabled ||
                    Definitions.DebugFeatures.allowLogoutFromMigrationScreen ||
                    features.privileged()
                    ;

            privileged |= wildWestLoggingEnabled;

            privileged |= wildWestDebugVersion;
            return privileged;
        }


    }

    /**
     * Static initializers run in textual order. This sits after the static block so that
     * SERVER_URL and LIFECYCLE_TAG are already set when the constructor and its field initializers
     * run. Placed above it, SERVER_URL.contains would throw.
     */
    public static final SupportedFeatures features = new SupportedFeatures();

}
