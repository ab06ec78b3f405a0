/*
 * Replacement for ExoPlayer's Format, the format of a stream that a renderer reports. Nothing
 * reads its fields here.
 */
package com.google.android.exoplayer2;

public final class Format {
}
