/*
 * Keeps app-wide static state: storage folders derived from the external storage root, a byte
 * counter that recursive deletion adds to, and screen size read from the system display metrics.
 */
package com.lornevex.video_editor;

import android.content.res.Resources;
import android.os.Environment;

import java.io.File;

public class AppUtils {
    public static File externalDir;
    public static int displayCount;
    public static File appDir;
    public static final File tempAudioDir;
    public static long totalBytes;

    public AppUtils() {
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    // Deletes a file or directory tree, adding the sizes seen to totalBytes
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;

        // A path that does not exist returns false and adds nothing to the counter.
        if (fileOrDirectory.exists()) {


            if (fileOrDirectory.isDirectory()) {


                File[] files = fileOrDirectory.listFiles();
                // listFiles gives null when a directory can't be listed; then only the directory
                // itself is tried.
                if (files != null && files.length > 0) {
                    for (File child : files) {
                        // each child adds its own length in its own call
                        deleteRecursive(child);


                    }
                }
            }
            // Length is read before deleting, because a deleted file reports 0. The returned
            // result reflects only this path, not its children.
            AppUtils.totalBytes = AppUtils.totalBytes + fileOrDirectory.length();
            result = fileOrDirectory.delete();
        }
        return result;
    }

    static {
        // Order matters here: appDir is built on externalDir, and tempAudioDir on appDir.
        externalDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        displayCount = 0;
        appDir = new File(externalDir, "Video Editor");
        tempAudioDir = new File(appDir, ".temp_audio");
        totalBytes = 0;
    }
}
