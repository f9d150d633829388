/*
 * Keys for the app's single private shared-preferences file, "Zula_Settings", plus static helpers
 * that read and write it. Each helper opens the file by name from the given context. Each write
 * goes through its own editor and commit(), which writes synchronously before returning. Getters
 * take a default that is returned when the key is absent.
 */
package com.belrarex.zula;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences
	{
	/**
	 * cleanup compares against this with ==. So cleanup(ctx, CLEAN_ALL) passes a null array and
	 * clears the whole file, while cleanup(ctx) passes an empty array and removes nothing.
	 */
	public static final String[]	CLEAN_ALL							= null;
	/**
	 * File name opened in MODE_PRIVATE by every helper here and by LinkedInInterface.resetToken.
	 */
	public static final String	NAME									= "Zula_Settings";

	public static final String	KEY_NOTIFICATION_TYPE					= "notificationType";
	public static final String	KEY_NOTIFICATION_DATA					= "notificationData";

	public static final String	KEY_LAST_GCM_PAYLOAD					= "lastGcmPayload";
	public static final String	KEY_LAST_GCM_SOUND						= "lastGcmSound";
	public static final String	KEY_LAST_GCM_APS						= "lastGcmAps";
	public static final String	KEY_LAST_GCM_TIME						= "lastGcmTime";

	public static final String NEED_REFRESH_MY_SPACES="needRefreshMySpaces";
	public static final String KEY_NEED_REFRESH_STREAM="needRefreshStream";
	public static final String KEY_NEED_REFRESH_EVENTS="needRefreshEvents";
	public static final String KEY_FAKE_MAIL_VERIFICATION_NAG="FakeMailVerificationNag";
	public static final String KEY_NEED_REFRESH_NOTIF="needRefreshNotif";
	public static final String SPEECH_ENABLED="SpeechEnabled";
	public static final String KEY_NEED_REFRESH_CHAT = "needRefreshChat";
	public static final String KEY_SHOW_INTRO_SLIDESHOW="ShowIntroSlideShow";
	public static final String KEY_LAST_RANDOM_IMAGE_DISPLAYED="LastRandomImageDesplayedOnCreateZula";
	public static final String KEY_INSTALLATION_UNIQUE_ID="InstallationUniqueId";
	public static final String KEY_RETREIVE_INVITES_READ="RetreiveInvitesRead";
	public static final String  KEY_REQUESTED_USER_VERIFY_MAIL="RequestedUserVerifyMail";
	public static final String KEY_MAIL_UI_ENABLED="MailUIEnabled";
	public static final String	KEY_SUPPRESS_INVITATION_RESENDING_SCREEN	= "SuppressInvitationResendingScreen";
	public static final String	KEY_SAVED_PURPLE_TOKEN						= "SavedPurpleToken";
	public static final String	KEY_SESSION_TOKEN						= "sessionToken";
	public static final String	KEY_SESSION_EXPIRY_TIME					= "SessionExpiryTime";
	public static final String	KEY_SESSION_TIMESTAMP					= "SessionTimeStamp";
	public static final String	KEY_LAST_LOGGED_AS						= "lastLoggedAs";
	public static final String	KEY_LAST_TIME_READ_FROM_FB				= "lastTimeReadFromFacebook";
	public static final String	KEY_LAST_TIME_READ_FROM_PHONE			= "lastTimeReadFromPhone";
	public static final String KEY_GCM_REG_ID="gcmRegId";

	public static final String	KEY_LATEST_VER_DEV_URL	= "latestVersionDevUrl";
	public static final String	KEY_LATEST_VER_WEB_URL	= "latestVersionWebUrl";

	public static final String	KEY_FACEBOOK_ID							= "facebookId";
	public static final String	KEY_FACEBOOK_NAME						= "facebookName";
	public static final String	KEY_FACEBOOK_TOKEN						= "facebookToken";
	public static final String	KEY_FACEBOOK_REQUEST_IDS				= "facebookRequestIds";
	public static final String	KEY_SAVED_NAME							= "savedName";
	public static final String	KEY_SAVED_EMAIL							= "savedEmail";
	public static final String	KEY_NOW_SHOWING							= "nowInScreen";
	
	/**
	 * The LinkedIn token, secret, verifier and due date are written after the access-token
	 * exchange. The request secret is held only between fetching the authorization URL and the
	 * callback.
	 */
	public static final String	KEY_LINKEDIN_NAME							= "linkedInName";
	public static final String	KEY_LINKEDIN_TOKEN							= "linkedInToken";
	public static final String	KEY_LINKEDIN_SECRET							= "linkedInSecret";
	public static final String	KEY_LINKEDIN_ID							= "linkedInId";
	public static final String	KEY_LINKEDIN_VERIFIER						= "linkedInVerifier";
	/**
	 * Holds the token expiry in milliseconds since the epoch, written with setLongPref.
	 */
	public static final String	KEY_LINKEDIN_SESSION_DUE_DATE			= "LinkedInDueDate";
	public static final String	KEY_LINKEDIN_REQTOKENSECRET					= "linkedInReqSecret";

	public static final String	KEY_GOOGLE_TOKEN	= "googleToken";
	public static final String	KEY_GOOGLE_ACCOUNT	= "googleAccount";

	public static final String	KEY_NOW_IN_GROUP_ID						= "nowInGroupId";
	public static final String	KEY_NOW_IN_CHAT_ID						= "nowInChatId";
	public static final String	KEY_NOW_IN_ACTIVITY						= "nowInActivity";
	
	public static final String	KEY_UNREAD_NOTIFICATIONS				= "unreadNotificationsCount";
	public static final String  KEY_CALLS_DISABLED                      = "callsDisabled";
	public static final String  KEY_DISABLED_CALLS_MESSAGE              = "disabledCallsMessage";

	

	public static final String	KEY_USER_TOKEN							= "userToken";
	public static final String	KEY_USER_ID								= "userId";
	public static final String	KEY_USER_PIC							= "userPic";
	public static final String	KEY_USER_NAME							= "userName";
	public static final String	KEY_USER_EMAIL							= "userEmail";
	public static final String	KEY_USER_ABOUT_ME						= "userAboutMe";

	public static final String	KEY_PREF_PUSH_NOTIFICATIONS				= "prefsPushNotifications";
	public static final String	KEY_PREF_NOTIFICATIONS_SOUND			= "prefsNotificationsSound";
	public static final String	KEY_PREF_ONE_ON_ONE_CALLS				= "prefsOneOnOneCalls";
    
    public static final String  KEY_DEFAULT_CALENDAR                    ="defaultCalendar";

    public static final String  KEY_DONT_ASK_FOR_CALENDAR               ="dontAskForCalendar";

	/**
	 * Package-private, so only classes in this package can use it.
	 */
	static final String  KEY_FIRST_TIME_AFTER_INSTALL            ="firstTimeAfterInstall";

	public static final String	KEY_STATUS_UPDATES_FACEBOOK				= "statusUpdatesFacebook";



	/**
	 * Not a key but the default to pass to getBooleanPref when reading
	 * KEY_STATUS_UPDATES_FACEBOOK.
	 */
	public static final boolean	KEY_STATUS_UPDATES_FACEBOOK_DEFAULT		= true;



	/**
	 * Package-private constructor; callers use only the static members.
	 */
	Preferences()
		{}

	/**
	 * Each key in the list is removed. Keys that are absent are ignored, and duplicates are
	 * harmless.
	 */
	public static void cleanup(Context cntxt, String... keys)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		if (keys == CLEAN_ALL)
			prefsEditor.clear();
		else
			for (String key : keys)
				prefsEditor.remove(key);
		// Commits even when nothing changed, such as for an empty key list.
		prefsEditor.commit();
		}
	
	/**
	 * Each setter call opens its own editor and commits at once, so three setters mean three
	 * separate disk writes.
	 */
	public static void setBooleanPref(Context cntxt,String prefName,boolean v)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putBoolean(prefName,v);
		prefsEditor.commit();

		}

	/**
	 * Reading a key stored under a different type throws ClassCastException rather than returning
	 * the default.
	 */
	public static boolean getBooleanPref(Context cntxt,String PrefName,boolean defaultPref)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(PrefName,defaultPref);
		
		}

	public static void setIntPref(Context cntxt, String prefName, int v)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putInt(prefName, v);
		prefsEditor.commit();
		}

	public static int getIntPref(Context cntxt, String PrefName, int defaultPref)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		return settings.getInt(PrefName, defaultPref);

		}

	/**
	 * Used for the LinkedIn due date, where a long holds epoch milliseconds without overflow.
	 */
	public static void setLongPref(Context cntxt, String prefName, long v)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putLong(prefName, v);
		prefsEditor.commit();
		}

	public static long getLongPref(Context cntxt, String PrefName, long defaultPref)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		return settings.getLong(PrefName, defaultPref);

		}

	/**
	 * Passing null as v removes the key, so a later get returns the caller's default.
	 */
	public static void setStringPref(Context cntxt, String prefName, String v)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		prefsEditor.putString(prefName, v);
		prefsEditor.commit();
		}

	/**
	 * The default is returned unchanged when the key is absent, so a null default can give null.
	 */
	public static String getStringPref(Context cntxt, String PrefName, String defaultPref)
		{
		SharedPreferences settings = cntxt.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		return settings.getString(PrefName, defaultPref);

		}

	
	/**
	 * Returns "" both when no token was ever saved and after resetToken, since that writes "".
	 */
	public static String getLinkedInToken(final Context context)
		{
		final SharedPreferences preferences=context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return preferences.getString(KEY_LINKEDIN_TOKEN, "");
		}
	
	/**
	 * Like getLinkedInToken, "" means no Facebook token is stored.
	 */
	public static String getFacebookToken(final Context context)
		{
		final SharedPreferences preferences=context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return preferences.getString(KEY_FACEBOOK_TOKEN, "");
		}

	/**
	 * "" means no Google token is stored.
	 */
	public static String getGoogleToken(final Context context)
		{
		final SharedPreferences preferences=context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return preferences.getString(KEY_GOOGLE_TOKEN, "");
		}
	}
