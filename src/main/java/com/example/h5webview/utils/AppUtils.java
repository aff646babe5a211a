/*
 * Reads the app's own package name and the version name of an installed package.
 */
package com.example.h5webview.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            // Flag 0 asks for no extra package details; a package that is not installed gives an
            // empty string rather than an exception.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
