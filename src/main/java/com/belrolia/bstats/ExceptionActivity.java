/*
 * Holds a static helper that reads a package's version from the package manager; any lookup
 * failure, such as a name that is not installed, gives an empty string instead of an exception.
 */
package com.belrolia.bstats;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

public class ExceptionActivity extends Activity {

    /**
     * The installed version of the package as "name (code)", or "" when it is unknown.
     */
    public static String getAppVersionCode(String packageName, Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            return "";
        }
    }
}
