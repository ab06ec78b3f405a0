/*
 * Immutable per-request image options made through DisplayOptionsBuilder, whose package-private
 * fields ImageLoader reads directly while loading and showing. Each setter returns the builder so
 * calls chain, and build copies the current values, so later builder changes never reach an
 * options object already built.
 */
package com.lornevex.Editorfunctions;

import android.graphics.Bitmap;

/**
 * How ImageLoader shows one image: its placeholder, its caches, the bitmap's config, the delay
 * before it is set and the displayer that draws it.
 */
public class DisplayOptions {

    final int placeholder;
    final boolean cacheInMemory;
    final boolean cacheOnDisk;
    final Bitmap.Config bitmapConfig;
    final int displayDelay;
    final RoundedCornerDisplayer displayer;
    /**
     * ImageLoader.init takes its one shared cache from the default options' memoryCache, and
     * displayImage uses that cache for every request, whatever cache these options hold.
     */
    final MemoryCache memoryCache;

    private DisplayOptions(DisplayOptionsBuilder builder) {
        placeholder = builder.placeholder;
        cacheInMemory = builder.cacheInMemory;
        cacheOnDisk = builder.cacheOnDisk;
        bitmapConfig = builder.bitmapConfig;
        displayDelay = builder.displayDelay;
        displayer = builder.displayer;
        memoryCache = builder.memoryCache;
    }

    public static class DisplayOptionsBuilder {
        private int placeholder;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        /**
         * Fields not set stay at zero, false or null: with placeholder 0 nothing is shown before
         * the load, with no displayer the bitmap is kept as decoded, and with both cache flags
         * false every request decodes again.
         */
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private int displayDelay;
        private RoundedCornerDisplayer displayer;
        private MemoryCache memoryCache;

        public DisplayOptionsBuilder placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        public DisplayOptionsBuilder cacheInMemory(boolean cache) {
            cacheInMemory = cache;
            return this;
        }

        public DisplayOptionsBuilder cacheOnDisk(boolean cache) {
            cacheOnDisk = cache;
            return this;
        }

        public DisplayOptionsBuilder bitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        /**
         * Milliseconds passed to Handler.postDelayed after a background load; zero still waits for
         * the next main-thread pass. Memory cache hits are shown at once, without this delay.
         */
        public DisplayOptionsBuilder displayDelay(int millis) {
            displayDelay = millis;
            return this;
        }

        public DisplayOptionsBuilder displayer(RoundedCornerDisplayer roundedCornerDisplayer) {
            displayer = roundedCornerDisplayer;
            return this;
        }

        public DisplayOptionsBuilder memoryCache(MemoryCache cache) {
            memoryCache = cache;
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
