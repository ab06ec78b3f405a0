/*
 * Keeps three percentages, start, end and played, fed from two sources. The range seek bar's thumb
 * callbacks set start or end, and time updates set played. Each change invalidates the view, and
 * onDraw fills from start to the lesser of played and end.
 */
package com.lornevex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lornevex.Editorfunctions.RangeSeekListener;
import com.lornevex.Editorfunctions.TimeChangeListener;

/**
 * Paints the played part of the chosen stretch: from the start thumb to the play position,
 * within the end thumb. It hears both the range seek bar and the play time.
 */
public class ProgressBarView extends View implements RangeSeekListener, TimeChangeListener {

    private final Paint playedPaint = new Paint();
    /**
     * All three are percentages of the clip, from 0 to 100; the defaults span the whole clip with
     * nothing played.
     */
    private float start = 0;
    private float end = 100;
    private float played = 0;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playedPaint.setColor(0xFFFF4081);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: with start 20 and end 60, played 75 fills 20 to 60, and played 10 fills
        // nothing.
        float to = Math.min(played, end);
        if (to > start) {
            // Percent is mapped over the view's full width, with no thumb margins.
            canvas.drawRect(start * getWidth() / 100, 0, to * getWidth() / 100, getHeight(), playedPaint);
        }
    }

    private void setThumb(int index, float value) {
        // Index 0 is the start thumb; any other index sets the end. All four seek callbacks come
        // here alike.
        if (index == 0) {
            start = value;
        } else {
            end = value;
        }
        invalidate();
    }

    @Override
    public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setThumb(index, value);
    }

    @Override
    public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setThumb(index, value);
    }

    @Override
    public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setThumb(index, value);
    }

    @Override
    public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
        setThumb(index, value);
    }

    @Override
    public void onTimeChanged(int time, int duration, float percentage) {
        // Only the percentage is used; time and duration are ignored.
        played = percentage;
        invalidate();
    }
}
