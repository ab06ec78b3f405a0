/*
 * Replacement for the MediaPlayer-Extended library's MediaPlayer, built on
 * android.media.MediaPlayer, with the members that the screens call under their short names.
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
    public int j() {
        return player.getDuration();
    }

    /** Sets looping. */
    public void a(boolean looping) {
        player.setLooping(looping);
    }

    /** Starts playback. */
    public void c() {
        player.start();
    }

    /** Pauses playback. */
    public void d() {
        player.pause();
    }
}
