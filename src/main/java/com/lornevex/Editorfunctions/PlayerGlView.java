/*
 * A plain stand-in for the GL preview view, whose renderer is not rebuilt here: it keeps the
 * player and the filter that it would draw each frame through, and draws nothing itself, so the
 * video view beneath it shows.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerGlView extends View {

    /**
     * Only stored; this view never prepares, plays or releases the player, so whoever passes it in
     * keeps charge of its lifecycle.
     */
    private SimpleExoPlayer player;
    /**
     * Starts as a default VideoFilter so a filter is held even before setGlFilter is called.
     */
    private VideoFilter filter = new VideoFilter();

    public PlayerGlView(Context context) {
        super(context);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setGlFilter(VideoFilter filter) {
        this.filter = filter;
    }

    /** Where the renderer would resume drawing. */
    public void onResume() {
    }
}
