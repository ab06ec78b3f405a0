/*
 * Replacement for the MediaPlayer-Extended library's MediaPlayer, built on
 * android.media.MediaPlayer, with the members that the screens call.
 */
package net.protyposis.android.mediaplayer;

public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    private final android.media.MediaPlayer player;

    MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    /** The duration in milliseconds. */
    public int getDuration() {
        return player.getDuration();
    }

    /** Sets looping. */
    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    /** Starts playback. */
    public void start() {
        player.start();
    }

    /** Pauses playback. */
    public void pause() {
        player.pause();
    }
}
