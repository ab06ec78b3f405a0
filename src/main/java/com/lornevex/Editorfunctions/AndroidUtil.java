/*
 * Android helpers: the device SDK level, a Handler factory bound to a given looper and callback,
 * and an application user-agent string.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class AndroidUtil {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private AndroidUtil() {
    }

    /**
     * Messages sent to this handler go to the callback first, on the looper's thread.
     */
    public static Handler createHandler(Looper looper, Handler.Callback callback) {
        return new Handler(looper, callback);
    }

    /** A user agent of the form "name/version (Linux;Android release)". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback keeps the string well formed, as name/? (Linux;Android release).
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
