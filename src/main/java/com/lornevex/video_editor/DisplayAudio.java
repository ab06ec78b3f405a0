package com.lornevex.video_editor;

/**
 * Plays the audio file named by the "filepath" extra, in the same player as a saved video.
 */
public class DisplayAudio extends DisplayVideo {
}
