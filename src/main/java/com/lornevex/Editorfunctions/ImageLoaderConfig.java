/*
 * Immutable settings for ImageLoader.init, made through Builder, which needs only a context and
 * defaults the key generator to MD5 naming and the display options to an empty set.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;

/**
 * ImageLoader's settings: the context it reads with, how its disk cache names files and the
 * options whose memory cache it keeps.
 */
public class ImageLoaderConfig {

    final Context context;
    final CacheKeyGenerator cacheKeyGenerator;
    final DisplayOptions defaultDisplayOptions;

    private ImageLoaderConfig(Builder builder) {
        context = builder.context;
        cacheKeyGenerator = builder.cacheKeyGenerator;
        defaultDisplayOptions = builder.defaultDisplayOptions;
    }

    public static class Builder {
        private final Context context;
        private CacheKeyGenerator cacheKeyGenerator = new CacheKeyGenerator();
        /**
         * ImageLoader takes its memory cache from these options, and the default has none, so
         * requests with cacheInMemory need options here that carry a MemoryCache.
         */
        private DisplayOptions defaultDisplayOptions = new DisplayOptions.DisplayOptionsBuilder().build();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder cacheKeyGenerator(CacheKeyGenerator generator) {
            cacheKeyGenerator = generator;
            return this;
        }

        public Builder defaultDisplayOptions(DisplayOptions options) {
            defaultDisplayOptions = options;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
