/*
 * Content provider that exposes the SDK's ORMLite tables, listed in CLASSES, under an authority
 * built from the one the app passes in, with a separate SQLite file per logged-in email.
 * initAuthority has to run before getDataUri or lazy initialization, because both read AUTHORITY.
 */
package com.belmevia.sdk.pub.db.provider;

import android.net.Uri;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.lib.xml.StringExtra;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.pub.db.data.SCBoardEventData;
import com.belmevia.sdk.pub.db.data.SCBoardEventExtraData;
import com.belmevia.sdk.pub.db.data.SCDirtyFriendData;
import com.belmevia.sdk.pub.db.data.SCFavoriteData;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.db.data.SCFriendExtraData;
import com.belmevia.sdk.pub.db.data.SCGroupInfoData;
import com.belmevia.sdk.pub.db.data.SCMediaData;
import com.belmevia.sdk.pub.db.data.SCMissedCallData;
import com.belmevia.sdk.pub.db.data.SCOpenIdData;
import com.belmevia.sdk.pub.db.data.SCPhoneData;
import com.belmevia.sdk.pub.db.data.SCUserData;
import com.belmevia.sdk.pub.db.util.core.AbstractContentProvider;
import com.belmevia.sdk.pub.db.util.core.DatabaseHelper;

public class C2CallContentProvider extends AbstractContentProvider<String> {

	public static String AUTHORITY = null;

	/**
	 * Schema version passed to DatabaseHelper together with CLASSES.
	 */
	private static int VERSION = 22;
	private final static Class[] CLASSES = new Class[] {
			SCGroupInfoData.class,
			SCFriendData.class, 
			SCPhoneData.class, 
			SCFriendExtraData.class, 
			SCOpenIdData.class, 
			SCBoardEventData.class, 
			SCDirtyFriendData.class, 
			SCMediaData.class,
			SCBoardEventExtraData.class,
			SCMissedCallData.class,
			SCFavoriteData.class,
			SCUserData.class
	};

	public static Uri getDataUri(String resource) {
		return Uri.parse("content://" + AUTHORITY + "/" + resource);
	}
	
	@Override
	public boolean onCreate() {
		return false;
	}

	public static void initAuthority(String authority) {
		AUTHORITY = authority + ".content";
	}
	
	@Override
	protected boolean lazyInitialize() {
		Ln.d("fc_tmp", "ContactContentProvider.onCreate()");

		String email = GlobalPrefs.instance().getString("sc_login_email", null);
		
		if(StringExtra.isNullOrEmpty(email)){
			throw new IllegalStateException("No user is logged in. Database access is per user -> you have to log in first!");
		}

		super.setHelper(new DatabaseHelper(CLASSES, "c2call_" + email + ".sqlite", VERSION, this.getContext()));
		super.setAuthority(AUTHORITY);
		super.initialize(CLASSES);
		return true;

	}

}
