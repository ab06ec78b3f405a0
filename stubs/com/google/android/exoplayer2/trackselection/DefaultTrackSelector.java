/*
 * Replacement for ExoPlayer's DefaultTrackSelector. The replacement player plays the file's own
 * default tracks, so there is nothing to choose.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
