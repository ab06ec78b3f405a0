/*
 * A process-wide singleton that needs init before displayImage, since load reads the config's
 * context and key generator and displayImage reads the memory cache taken from it. displayImage
 * answers from memory when it can, else shows the placeholder and queues the load on a two-thread
 * pool; load tries the disk copy, then decodes, rounds and writes back, and the result is posted
 * to the main thread. The view's tag holds the uri last asked for, so a late result for a reused
 * view is dropped.
 */
package com.lornevex.Editorfunctions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows thumbnails in image views: a video's first frame from its content uri, an image from its
 * path. Each is loaded off the main thread, kept in memory and on disk, and set after the
 * options' display delay.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    /**
     * Two worker threads, so at most two loads run at once; further requests wait in the pool's
     * queue.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageLoaderConfig config;
    private MemoryCache memoryCache;

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return instance;
    }

    public void init(ImageLoaderConfig config) {
        this.config = config;
        this.memoryCache = config.defaultDisplayOptions.memoryCache;
    }

    public void displayImage(final String uri, final ImageView imageView, final DisplayOptions options) {
        final MemoryCache cache = memoryCache;
        Bitmap cached = options.cacheInMemory ? cache.get(uri) : null;
        // The tag is set before the cache check so that even a cache hit makes a pending load for
        // an earlier uri drop its result.
        imageView.setTag(uri);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (options.placeholder != 0) {
            imageView.setImageResource(options.placeholder);
        }
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(uri, options);
                if (bitmap == null) {
                    return;
                }
                // The memory cache is filled on the worker thread; LruCache synchronizes its own
                // access.
                if (options.cacheInMemory) {
                    cache.put(uri, bitmap);
                }
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // the view may have been handed another image meanwhile
                        if (uri.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }, options.displayDelay);
            }
        });
    }

    private Bitmap load(String uri, DisplayOptions options) {
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inPreferredConfig = options.bitmapConfig;
        // The file depends on the uri alone, not on the options, so a copy rounded for one request
        // is read back by any other request for the same uri.
        File diskFile = new File(new File(config.context.getCacheDir(), "thumbnails"),
                config.cacheKeyGenerator.generate(uri));
        if (options.cacheOnDisk && diskFile.exists()) {
            return BitmapFactory.decodeFile(diskFile.getPath(), decode);
        }
        // Uris starting with content: are read as videos through MediaMetadataRetriever; anything
        // else is decoded as a file path, and only that path and the disk-cache decode apply
        // bitmapConfig.
        Bitmap bitmap = uri.startsWith("content:") ? videoFrame(uri) : BitmapFactory.decodeFile(uri, decode);
        if (bitmap == null) {
            return null;
        }
        if (options.displayer != null) {
            bitmap = options.displayer.display(bitmap);
        }
        if (options.cacheOnDisk) {
            // The disk copy holds the bitmap after the displayer ran; when writing fails the
            // partial file is deleted so a later load does not decode it.
            diskFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(diskFile)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                diskFile.delete();
            }
        }
        return bitmap;
    }

    private Bitmap videoFrame(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(config.context, Uri.parse(uri));
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing was held
            }
        }
    }
}
