/* Stand-in for Google Play services' GoogleAuthUtil (sign-in): play-services-auth-base is served, but its sign-in works only through the Play services app of a device, which the host lacks, and its exceptions ship in the same jar; only the members this project and the served google-api-client-android call. */
package com.google.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A plain sign-in service: the first time, an account is sent to the consent screen (the service's
 * own screen, ACTION_CONSENT, which answers its caller with an activity result); once the user has
 * allowed the app in there, each call issues the account's token, "google:" + the account name.
 */
public class GoogleAuthUtil {

	public static final String ACTION_CONSENT = "com.google.android.gms.auth.CONSENT";

	private static final Set<String> allowed = ConcurrentHashMap.newKeySet();

	public static String getToken(Context context, String accountName, String scope) throws IOException,
			UserRecoverableAuthException, GoogleAuthException {
		if (accountName == null || accountName.isEmpty())
			throw new IllegalArgumentException("no account");
		if (!allowed.contains(accountName))
			throw new UserRecoverableAuthException("NeedPermission",
					new Intent(ACTION_CONSENT).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
		return "google:" + accountName;
	}

	/**
	 * What the consent screen does when the user allows the app in.
	 */
	public static void allow(String accountName) {
		allowed.add(accountName);
	}

	/**
	 * Tokens are not tracked, so there is nothing to invalidate.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
