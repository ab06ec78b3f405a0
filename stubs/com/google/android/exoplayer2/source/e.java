/*
 * Replacement for ExoPlayer's media source of one file, with its factory a.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class e {

    public final Uri uri;

    e(Uri uri) {
        this.uri = uri;
    }

    public static class a {

        /** dataSourceFactory is what the data would be read through; the player opens the uri itself. */
        public a(Object dataSourceFactory) {
        }

        /** Creates the source of uri. */
        public e a(Uri uri) {
            return new e(uri);
        }
    }
}
