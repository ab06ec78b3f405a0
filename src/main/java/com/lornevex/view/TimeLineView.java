/*
 * Loads thumbnails on a new background thread each time the video or the size changes, then swaps
 * the finished list in on the main thread and redraws. The count is chosen so the squares cover
 * the width, the last one possibly cut off at the edge. onDraw simply lays the bitmaps from left
 * to right.
 */
package com.lornevex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws frames of a video side by side across its width, each as tall as the view and square,
 * taken evenly over the clip off the main thread.
 */
public class TimeLineView extends View {

    private Uri videoUri;
    private List<Bitmap> frames = new ArrayList<>();

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(Uri uri) {
        videoUri = uri;
        loadFrames();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadFrames();
    }

    private void loadFrames() {
        // Size and uri are captured before the thread starts, so the thread works from these
        // values, not from later changes.
        final int width = getWidth();
        final int height = getHeight();
        final Uri uri = videoUri;
        // Nothing loads until both a video and a size are set; whichever of the two arrives second
        // starts the load.
        if (uri == null || width == 0 || height == 0) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Bitmap> loaded = new ArrayList<>();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(getContext(), uri);
                    // The duration metadata is in milliseconds and frame times are in
                    // microseconds, hence the factor 1000. A missing duration makes parseLong
                    // throw, and the catch below takes it.
                    long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                    // The ceiling of width over height: a 1000 by 120 view needs 9 squares, and
                    // the ninth runs from 960 to 1080, cut off at the edge.
                    int count = (width + height - 1) / height;
                    for (int i = 0; i < count; i++) {
                        // Frame i is taken at i / count of the clip, so the first comes from time
                        // zero and none from the very end; the nearest sync frame is used.
                        Bitmap frame = retriever.getFrameAtTime(durationUs * i / count, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (frame != null) {
                            // A frame the retriever cannot give is skipped, so fewer squares may
                            // be drawn.
                            loaded.add(Bitmap.createScaledBitmap(frame, height, height, false));
                        }
                    }
                } catch (RuntimeException e) {
                    // an unreadable video leaves the timeline empty
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // nothing was held
                    }
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list is replaced on the main thread, where onDraw reads it.
                        frames = loaded;
                        invalidate();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = 0;
        for (Bitmap frame : frames) {
            canvas.drawBitmap(frame, x, 0, null);
            x += frame.getWidth();
        }
    }
}
