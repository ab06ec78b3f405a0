/*
 * Takes per-frame gains from a SoundFile and draws one vertical line per pixel column, scaled
 * against the largest gain. The caller drives all state through setParameters and setPlayback and
 * then asks for a redraw; these setters do not invalidate the view. Since one pixel is one frame,
 * every conversion rests on sampleRate / samplesPerFrame.
 */
package com.lornevex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lornevex.Editorfunctions.SoundFile;

/**
 * Draws a sound file's frame gains as a waveform, one frame a pixel, from the scroll offset: the
 * stretch between the markers set apart and the play position marked. It converts between
 * pixels, seconds, frames and milliseconds, and tells its listener of touches, flings and draws.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();
    }

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;
    private WaveformListener listener;
    private SoundFile soundFile;
    private int[] gains;
    /**
     * At least 1, so onDraw never divides by zero, and an all-silent file draws zero-height lines.
     */
    private int maxGain;
    private float density = 1;
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    /**
     * -1 means no playback line; otherwise it is a frame index, in the same unit as offset.
     */
    private int playbackPos = -1;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(0xFF42A5F5);
        unselectedPaint.setColor(0xFF9E9E9E);
        playbackPaint.setColor(0xFFFFFFFF);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Only the horizontal velocity is passed on.
                listener.waveformFling(vx);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        gains = soundFile.getFrameGains();
        // The largest gain is found once here, so draws scale against it without scanning again.
        maxGain = 1;
        for (int gain : gains) {
            maxGain = Math.max(maxGain, gain);
        }
    }

    public boolean isInitialized() {
        return soundFile != null;
    }

    public void setDensity(float density) {
        this.density = density;
        playbackPaint.setStrokeWidth(density);
    }

    public void setParameters(int start, int end, int offset) {
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /** The last pixel: one a frame. */
    public int maxPos() {
        // Equals the frame count, which at one frame per pixel is the waveform's length in pixels.
        return soundFile.getNumFrames();
    }

    private double framesPerSecond() {
        // Example: 44100 Hz MPEG 1 gives 44100 / 1152 = 38.28125 frames, and so pixels, per
        // second.
        return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public int secondsToFrames(double seconds) {
        // Rounds to the nearest frame: 2 seconds gives 76.5625 + 0.5, which truncates to 77.
        return (int) (seconds * framesPerSecond() + 0.5);
    }

    public int secondsToPixels(double seconds) {
        // Pixels and frames are the same unit here.
        return secondsToFrames(seconds);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / framesPerSecond();
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * framesPerSecond() / 1000 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        // Example: 77 pixels at 38.28125 frames per second is about 2011.4 ms, which rounds to
        // 2011.
        return (int) (pixels * 1000 / framesPerSecond() + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event the detector handles, such as the release that ends a fling, skips the touch
        // callbacks below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile != null) {
            int middle = getMeasuredHeight() / 2;
            // Draws from column 0 up to the width or the last frame, whichever comes first; column
            // x shows frame offset + x.
            for (int x = 0; x < getMeasuredWidth() && offset + x < gains.length; x++) {
                int frame = offset + x;
                // The selection is half-open: selectionStart is selected and selectionEnd is not.
                Paint paint = frame >= selectionStart && frame < selectionEnd ? selectedPaint : unselectedPaint;
                // Scales the loudest frame to reach within density pixels of the top and bottom;
                // with height 200 and density 2, a gain of half the maximum gives a half-height of
                // 49.
                float half = (float) gains[frame] / maxGain * (middle - density);
                canvas.drawLine(x, middle - half, x, middle + half, paint);
            }
            // The line is drawn only at or right of the scroll offset; a position past the width
            // falls off the canvas.
            if (playbackPos >= offset) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, getMeasuredHeight(), playbackPaint);
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }
}
