/*
 * Replacement for ExoPlayer's ExtractorMediaSource, the media source of one file, with its
 * Factory.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

public class ExtractorMediaSource {

    public final Uri uri;

    ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    public static class Factory {

        /** dataSourceFactory is what the data would be read through; the player opens the uri itself. */
        public Factory(Object dataSourceFactory) {
        }

        /** Creates the source of uri. */
        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
