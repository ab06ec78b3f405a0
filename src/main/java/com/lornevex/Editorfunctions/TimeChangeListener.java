/*
 * Implementers get one call per position update; ProgressBarView uses only the percentage.
 */
package com.lornevex.Editorfunctions;

/**
 * Hears the play position: the time and the duration in milliseconds, and the position as a
 * percentage of the duration.
 */
public interface TimeChangeListener {

    void onTimeChanged(int time, int duration, float percentage);
}
