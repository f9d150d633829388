/*
 * Reads the running app's own package info through one private lookup that both getters share,
 * turning a lookup failure into null so each getter can fall back instead of throwing.
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version name and code, read from its package info ("" and 0 when unknown).
 */
public class SystemUtils {

    public static String getVersionName(Context context) {
        PackageInfo pInfo = getPackageInfo(context);
        return pInfo != null && pInfo.versionName != null ? pInfo.versionName : "";
    }

    public static int getVersionNumber(Context context) {
        PackageInfo pInfo = getPackageInfo(context);
        return pInfo != null ? pInfo.versionCode : 0;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 requests no optional details; versionName and versionCode are filled without
            // them.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
