/*
 * Checks two pieces of the video renderer. VideoFrameReleaseTimeHelper, once it has sampled a
 * vsync, must move release times onto a grid spaced by the display's refresh period.
 * EventDispatcher must deliver each call to the listener on the looper of the handler it was built
 * with, and in the order the calls were made. The first test advances the main looper's clock
 * until the helper starts adjusting times; the second waits on a latch that the last event opens.
 */
package com.google.android.exoplayer2.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.Format;
import com.lornevex.Editorfunctions.DecoderCounters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * VideoFrameReleaseTimeHelper snaps frame release times to the display's vsync; the listener's
 * EventDispatcher hands renderer events to a handler.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameReleaseTest {

    @Test
    public void releaseTimesSnapToTheSampledVsync() throws Exception {
        VideoFrameReleaseTimeHelper helper =
                new VideoFrameReleaseTimeHelper(RuntimeEnvironment.getApplication());
        helper.enable();
        long base = 1_000_000_000L;
        // wait for the sampler's first vsync
        long deadline = System.currentTimeMillis() + 10_000;
        // Until a vsync is sampled, the helper hands the time back unchanged; each pass advances
        // the paused main looper 20 ms and sleeps 5 ms of real time, and the loop gives up after
        // 10 s.
        while (helper.adjustReleaseTime(0, base) == base && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        double refreshRate = RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class).getDefaultDisplay().getRefreshRate();
        // The period in nanoseconds: at 60 Hz it is 16_666_666, and the offset below comes to
        // 13_333_332.
        long vsync = (long) (1_000_000_000 / refreshRate);
        long offset = vsync * 80 / 100;
        long first = helper.adjustReleaseTime(0, base);
        assertNotEquals(base, first);
        // every release time lands on the same vsync grid, at the nearest vsync less the offset
        for (long step = 0; step < 2 * vsync; step += vsync / 7) {
            long adjusted = helper.adjustReleaseTime(0, base + step);
            // floorMod keeps the remainder non-negative when adjusted lies before first.
            assertEquals(0, Math.floorMod(adjusted - first, vsync));
            // With the offset added back, the result lies within half a period of the time asked
            // for; at 60 Hz that is within 8_333_333 ns.
            assertTrue(Math.abs(adjusted + offset - (base + step)) <= vsync / 2);
        }
        helper.disable();
    }

    @Test
    public void eventsArriveOnTheHandlersThread() throws Exception {
        HandlerThread thread = new HandlerThread("events");
        thread.start();
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        VideoRendererEventListener listener = new VideoRendererEventListener() {
            private void record(String event) {
                // Fails the call if it runs on any thread other than the handler's thread.
                assertEquals(thread, Thread.currentThread());
                events.add(event);
            }

            @Override
            public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializedDurationMs) {
                record("initialized " + decoderName);
            }

            @Override
            public void onVideoInputFormatChanged(Format format) {
                record("format");
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                record("size " + width + "x" + height);
            }

            @Override
            public void onDroppedFrames(int count, long elapsedMs) {
                record("dropped " + count);
            }

            @Override
            public void onRenderedFirstFrame(Surface surface) {
                record("surface");
            }

            @Override
            public void onVideoEnabled(DecoderCounters counters) {
                record("enabled");
            }

            @Override
            public void onVideoDisabled(DecoderCounters counters) {
                record("disabled");
                // disabled is dispatched last, so with one handler running the calls in order, the
                // latch opens only after every earlier event has been recorded.
                done.countDown();
            }
        };
        VideoRendererEventListener.EventDispatcher dispatcher =
                new VideoRendererEventListener.EventDispatcher(new Handler(thread.getLooper()), listener);
        DecoderCounters counters = new DecoderCounters();
        dispatcher.enabled(counters);
        dispatcher.decoderInitialized("avc", 1, 2);
        dispatcher.inputFormatChanged(new Format());
        dispatcher.videoSizeChanged(160, 120, 0, 1f);
        dispatcher.droppedFrames(3, 40);
        dispatcher.renderedFirstFrame(null);
        dispatcher.disabled(counters);
        // Gives the background thread up to five seconds to reach onVideoDisabled.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("enabled", "initialized avc", "format", "size 160x120", "dropped 3",
                "surface", "disabled"), events);
        // Stops the thread's looper so the thread can end.
        thread.quit();
    }
}
