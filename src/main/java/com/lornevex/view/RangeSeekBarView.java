/*
 * Keeps two RangeThumb values in percent and maps them onto the view's width, inside a margin of
 * one thumb width at each end. A touch-down picks the nearer thumb and reports onSeekStart. Each
 * move clamps the value and reports onSeek, and up or cancel makes a last move, then reports
 * onSeekStop. Listeners also get one onCreate per thumb the first time the view is given a size.
 */
package com.lornevex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lornevex.Editorfunctions.RangeSeekListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses a stretch of a clip with two thumbs, the start (index 0) and the end (index 1), at
 * values in percent of the clip. The stretch spans the view less a thumb's width on each side,
 * where the thumbs stand outside it. A touch drags the nearer thumb.
 */
public class RangeSeekBarView extends View {

    /**
     * A fixed-size list from Arrays.asList; getThumbs hands out this same list, so thumbs can be
     * read or changed but never added or removed.
     */
    private final List<RangeThumb> thumbs;
    private final List<RangeSeekListener> listeners = new ArrayList<>();
    private final Paint thumbPaint = new Paint();
    private final Paint shadowPaint = new Paint();
    /**
     * Index of the thumb being dragged, or -1 between gestures.
     */
    private int dragged = -1;
    /**
     * Makes onCreate fire only on the first size change, not on later resizes.
     */
    private boolean created;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Thumb width is 16 density-independent pixels, for example 32 pixels at density 2.
        int thumbWidth = (int) (16 * getResources().getDisplayMetrics().density);
        thumbs = Arrays.asList(new RangeThumb(0, 0, thumbWidth), new RangeThumb(1, 100, thumbWidth));
        thumbPaint.setColor(Color.WHITE);
        shadowPaint.setColor(0xB1000000);
    }

    public void addOnRangeSeekBarListener(RangeSeekListener listener) {
        listeners.add(listener);
    }

    public List<RangeThumb> getThumbs() {
        return thumbs;
    }

    /**
     * Sets the value directly: no clamping, no ordering against the other thumb and no listener
     * calls.
     */
    public void setThumbValue(int index, float value) {
        thumbs.get(index).value = value;
        invalidate();
    }

    /** Redraws the thumbs where their values put them. */
    public void refreshThumbs() {
        invalidate();
    }

    private int thumbWidth() {
        return thumbs.get(0).getThumbWidth();
    }

    /** The pixel where value lies on the stretch. */
    private float pixel(float value) {
        // Example: with width 332 and thumb width 16, value 50 lands at 16 + 0.5 * 300 = 166.
        return thumbWidth() + value / 100 * (getWidth() - 2 * thumbWidth());
    }

    private float value(float pixel) {
        // The inverse of pixel, clamped to 0..100, so a touch in the margins pins the thumb at an
        // end; with the same sizes, x 91 gives (91 - 16) * 100 / 300 = 25.
        float value = (pixel - thumbWidth()) * 100 / (getWidth() - 2 * thumbWidth());
        return Math.max(0, Math.min(100, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Listeners added after the first sizing never receive onCreate.
        if (!created) {
            created = true;
            for (RangeThumb thumb : thumbs) {
                for (RangeSeekListener listener : listeners) {
                    listener.onCreate(this, thumb.index, thumb.value);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float start = pixel(thumbs.get(0).value);
        float end = pixel(thumbs.get(1).value);
        // The parts outside the chosen range are shaded. The start thumb is drawn just left of its
        // pixel and the end thumb just right of its own, so both stand outside the range.
        canvas.drawRect(thumbWidth(), 0, start, getHeight(), shadowPaint);
        canvas.drawRect(end, 0, getWidth() - thumbWidth(), getHeight(), shadowPaint);
        canvas.drawRect(start - thumbWidth(), 0, start, getHeight(), thumbPaint);
        canvas.drawRect(end, 0, end + thumbWidth(), getHeight(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ties go to the start thumb, so when the thumbs coincide a touch drags the start,
                // and move then stops it from going right.
                dragged = Math.abs(x - pixel(thumbs.get(0).value)) <= Math.abs(x - pixel(thumbs.get(1).value)) ? 0 : 1;
                for (RangeSeekListener listener : listeners) {
                    listener.onSeekStart(this, dragged, thumbs.get(dragged).value);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    move(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            // Up and cancel both apply the final x before onSeekStop, then end the drag.
            case MotionEvent.ACTION_CANCEL:
                if (dragged >= 0) {
                    move(x);
                    for (RangeSeekListener listener : listeners) {
                        listener.onSeekStop(this, dragged, thumbs.get(dragged).value);
                    }
                    dragged = -1;
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the dragged thumb to x, keeping the start before the end. */
    private void move(float x) {
        float value = value(x);
        // The start cannot pass the end, nor the end the start, so the thumbs may meet but never
        // cross.
        value = dragged == 0 ? Math.min(value, thumbs.get(1).value) : Math.max(value, thumbs.get(0).value);
        thumbs.get(dragged).value = value;
        for (RangeSeekListener listener : listeners) {
            listener.onSeek(this, dragged, value);
        }
        invalidate();
    }
}
