/*
 * Mutable pair of ints, read and written through public fields.
 */
package com.lornevex.video_editor;

public class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
