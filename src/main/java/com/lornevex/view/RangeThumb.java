/*
 * Holds one thumb's state. Index and value are package-private and are read and written directly
 * by RangeSeekBarView, while the width is fixed at construction.
 */
package com.lornevex.view;

/**
 * One thumb of a RangeSeekBarView: its index, its value as a percentage of the clip and its
 * width in pixels.
 */
public class RangeThumb {

    final int index;
    float value;
    private final int thumbWidth;

    RangeThumb(int index, float value, int thumbWidth) {
        this.index = index;
        this.value = value;
        this.thumbWidth = thumbWidth;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }
}
