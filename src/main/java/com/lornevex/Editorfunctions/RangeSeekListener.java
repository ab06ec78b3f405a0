/*
 * Four callbacks through which a RangeSeekBarView reports one thumb's index and value, covering
 * creation and the start, progress and end of a seek.
 */
package com.lornevex.Editorfunctions;

import com.lornevex.view.RangeSeekBarView;

/**
 * Hears a range seek bar's thumbs: index 0 is the start and 1 the end, each value a percentage
 * of the clip.
 */
public interface RangeSeekListener {

    void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value);
}
