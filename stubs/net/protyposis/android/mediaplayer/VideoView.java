/*
 * Replacement for the MediaPlayer-Extended library's VideoView, built on android.widget.VideoView:
 * it plays at the speed set with setPlaybackSpeed, through the player's PlaybackParams.
 */
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.media.PlaybackParams;
import android.util.AttributeSet;

/**
 * Callbacks get a fresh MediaPlayer wrapper each time, unlike the library, which passes its single
 * player.
 */
public class VideoView extends android.widget.VideoView {

    private android.media.MediaPlayer player;
    private float playbackSpeed = 1f;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> {
            player = mp;
            applyPlaybackSpeed();
            listener.onPrepared(new MediaPlayer(mp));
        });
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion(new MediaPlayer(mp)));
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        applyPlaybackSpeed();
    }

    private void applyPlaybackSpeed() {
        if (player != null) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
        }
    }
}
