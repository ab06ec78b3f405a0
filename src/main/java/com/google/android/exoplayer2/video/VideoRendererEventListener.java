/*
 * Defines the video renderer event callbacks, each empty by default so that a listener overrides
 * only what it needs, and EventDispatcher, which the renderer calls. Each dispatcher method
 * captures its arguments in a lambda and posts it to a handler. The listener therefore hears
 * events later, in the order they were posted, on that handler's thread. A dispatcher built with a
 * null listener ignores every call.
 */
package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.lornevex.Editorfunctions.DecoderCounters;
import com.lornevex.Editorfunctions.HandlerWrapper;

/**
 * Callback to be notified of video renderer events. Every method does nothing by default.
 */
public interface VideoRendererEventListener {

    /**
     * Posted by EventDispatcher.enabled with the counters object itself.
     */
    default void onVideoEnabled(DecoderCounters counters) {}

    /**
     * Posted by EventDispatcher.disabled after the counters' ensureUpdated call.
     */
    default void onVideoDisabled(DecoderCounters counters) {}

    /**
     * Posted by EventDispatcher.renderedFirstFrame with the surface it was given.
     */
    default void onRenderedFirstFrame(Surface surface) {}

    /**
     * Receives the three values given to EventDispatcher.decoderInitialized, unchanged.
     */
    default void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializedDurationMs) {}

    default void onVideoInputFormatChanged(Format format) {}

    /**
     * Receives the four values given to EventDispatcher.videoSizeChanged, in the same order.
     */
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}

    /**
     * Receives the count and elapsed time given to EventDispatcher.droppedFrames.
     */
    default void onDroppedFrames(int count, long elapsedMs) {}

    /**
     * Dispatches events to a {@link VideoRendererEventListener}.
     */
    final class EventDispatcher {

        /**
         * Null exactly when listener is null.
         */
        private final Handler handler;
        /**
         * Every public method checks this. The private notify methods assume it is non-null
         * because only those posts reach them.
         */
        private final VideoRendererEventListener listener;

        /**
         * @param handler  A handler for dispatching events, or null if creating a dummy instance.
         * @param listener The listener to which events should be dispatched, or null if creating a dummy instance.
         */
        public EventDispatcher(Handler handler, VideoRendererEventListener listener) {
            // The handler is created only when there is a listener. Every public method checks
            // listener before posting, since handler is null otherwise.
            this.handler = listener != null ? HandlerWrapper.createHandler(handler) : null;
            this.listener = listener;
        }

        /**
         * The private methods run on the handler's thread and deliver to the listener there.
         */
        private void notifyDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
            listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        private void notifyInputFormatChanged(Format format) {
            listener.onVideoInputFormatChanged(format);
        }

        private void notifyDroppedFrames(int droppedFrameCount, long elapsedMs) {
            listener.onDroppedFrames(droppedFrameCount, elapsedMs);
        }

        private void notifyVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        private void notifyRenderedFirstFrame(Surface surface) {
            listener.onRenderedFirstFrame(surface);
        }

        private void notifyEnabled(DecoderCounters decoderCounters) {
            listener.onVideoEnabled(decoderCounters);
        }

        /**
         * Updates the counters before passing them on.
         */
        private void notifyDisabled(DecoderCounters decoderCounters) {
            // Refreshes the counters before the listener reads them.
            decoderCounters.ensureUpdated();
            listener.onVideoDisabled(decoderCounters);
        }

        public void videoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (listener != null) {
                // Posting returns at once. The listener gets the event later on the handler's
                // thread, after anything posted earlier.
                handler.post(() -> notifyVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio));
            }
        }

        /**
         * Primitive arguments are captured by value, so the listener gets the values as they were
         * at the time of the call.
         */
        public void droppedFrames(final int droppedFrameCount, final long elapsedMs) {
            if (listener != null) {
                handler.post(() -> notifyDroppedFrames(droppedFrameCount, elapsedMs));
            }
        }

        /**
         * The surface reference is posted as given, so a null surface reaches the listener as
         * null.
         */
        public void renderedFirstFrame(final Surface surface) {
            if (listener != null) {
                handler.post(() -> notifyRenderedFirstFrame(surface));
            }
        }

        /**
         * The counters object itself is posted, so the listener sees its state when the post runs,
         * not when it was queued.
         */
        public void enabled(final DecoderCounters decoderCounters) {
            if (listener != null) {
                handler.post(() -> notifyEnabled(decoderCounters));
            }

        }

        public void decoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
            if (listener != null) {
                handler.post(() -> notifyDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs));
            }
        }
        /**
         * The same Format object reaches the listener, and no copy is made here.
         */
        public void inputFormatChanged(final Format format) {
            if (listener != null) {
                handler.post(() -> notifyInputFormatChanged(format));
            }
        }
        /**
         * Unlike enabled(DecoderCounters), this path calls ensureUpdated before the listener is told.
         */
        public void disabled(final DecoderCounters decoderCounters) {
            // ensureUpdated therefore runs on the handler's thread just before the listener call,
            // not on the calling thread.
            if (listener != null) {
                handler.post(() -> notifyDisabled(decoderCounters));
            }
        }
    }

}
