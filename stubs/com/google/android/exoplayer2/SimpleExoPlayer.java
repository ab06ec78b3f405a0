/*
 * Replacement for ExoPlayer's SimpleExoPlayer, built on android.media.MediaPlayer, with the
 * members that the screens call.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;

public class SimpleExoPlayer {

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    private boolean playWhenReady;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void prepare(ExtractorMediaSource source) {
        try {
            player.setDataSource(context, source.uri);
        } catch (IOException ex) {
            // A source that cannot be opened is dropped silently: no error is reported and the
            // player never becomes prepared, whereas ExoPlayer reports an error to its listeners.
            return;
        }
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) {
                mp.start();
            }
        });
        player.prepareAsync();
    }

    /** Sets whether to play once ready. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                player.start();
            } else {
                player.pause();
            }
        }
    }

    /** Whether it plays once ready. */
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Sets the repeat mode: 0 off, otherwise the file repeats. */
    public void setRepeatMode(int repeatMode) {
        player.setLooping(repeatMode != 0);
    }

    /** The position in milliseconds. */
    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** Stops and frees the player; it is not used again. */
    public void release() {
        player.release();
    }

    /** The duration in milliseconds, or TIME_UNSET before it is known. */
    public long getDuration() {
        return prepared ? player.getDuration() : TIME_UNSET;
    }
}
