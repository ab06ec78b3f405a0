/*
 * Mutable int holder whose value is set only through setValue.
 */
package com.lornevex.video_editor;

public class IntHolder {
    private int value = 0;
    private int extra = 0;

    public void setValue(int v) {
        this.value = v;
    }
}
