package com.google.android.exoplayer2.video;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.Format;
import com.lornevex.Editorfunctions.DecoderCounters;
import com.lornevex.Editorfunctions.HandlerWrapper;

/**
 * Callback to be notified of video renderer events. Every method does nothing by default.
 */
public interface g {

    default void a(DecoderCounters counters) {}

    default void b(DecoderCounters counters) {}

    default void a(Surface surface) {}

    default void a(String decoderName, long initializedTimestampMs, long initializedDurationMs) {}

    default void a(Format format) {}

    default void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {}

    default void a(int count, long elapsedMs) {}

    /**
     * Dispatches events to a {@link g}.
     */
    final class a {

        private final Handler a;
        private final g b;

        /**
         * @param handler  A handler for dispatching events, or null if creating a dummy instance.
         * @param listener The listener to which events should be dispatched, or null if creating a dummy instance.
         */
        public a(Handler handler, g listener) {
            // The handler is created only when there is a listener. Every public method checks b
            // before posting, since a is null otherwise.
            this.a = listener != null ? HandlerWrapper.createHandler(handler) : null;
            this.b = listener;
        }

        /**
         * The private methods run on the handler's thread and deliver to the listener there.
         */
        private void b(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
            b.a(decoderName, initializedTimestampMs, initializationDurationMs);
        }

        private void b(Format format) {
            b.a(format);
        }

        private void b(int droppedFrameCount, long elapsedMs) {
            b.a(droppedFrameCount, elapsedMs);
        }

        private void b(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            b.a(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }

        private void b(Surface surface) {
            b.a(surface);
        }

        private void d(DecoderCounters decoderCounters) {
            b.a(decoderCounters);
        }

        /**
         * Updates the counters before passing them on.
         */
        private void c(DecoderCounters decoderCounters) {
            // Refreshes the counters before the listener reads them.
            decoderCounters.ensureUpdated();
            b.b(decoderCounters);
        }

        public void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (b != null) {
                // Posting returns at once. The listener gets the event later on the handler's
                // thread, after anything posted earlier.
                a.post(() -> b(width, height, unappliedRotationDegrees, pixelWidthHeightRatio));
            }
        }

        public void a(final int droppedFrameCount, final long elapsedMs) {
            if (b != null) {
                a.post(() -> b(droppedFrameCount, elapsedMs));
            }
        }

        public void a(final Surface surface) {
            if (b != null) {
                a.post(() -> b(surface));
            }
        }

        /**
         * The counters object itself is posted, so the listener sees its state when the post runs,
         * not when it was queued.
         */
        public void a(final DecoderCounters decoderCounters) {
            if (b != null) {
                a.post(() -> d(decoderCounters));
            }

        }

        public void a(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
            if (b != null) {
                a.post(() -> b(decoderName, initializedTimestampMs, initializationDurationMs));
            }
        }
        public void a(final Format format) {
            if (b != null) {
                a.post(() -> b(format));
            }
        }
        /**
         * Unlike a(DecoderCounters), this path calls ensureUpdated before the listener is told.
         */
        public void b(final DecoderCounters decoderCounters) {
            if (b != null) {
                a.post(() -> c(decoderCounters));
            }
        }
    }

}
