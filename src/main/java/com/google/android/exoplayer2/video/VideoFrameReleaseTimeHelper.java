/*
 * Smooths video frame release times and snaps them to the display's vsync. adjustReleaseTime keeps
 * a sync point, made of one frame's presentation and release times. Once six distinct frames have
 * passed, it projects each frame from the average frame duration since that point, and it resyncs
 * when the two clocks drift more than 20 ms apart. When a context supplied a WindowManager, the
 * result is then moved to the nearest vsync minus an offset, using times sampled by a process-wide
 * VSyncSampler and a period read from the default display. enable and disable must bracket
 * rendering so that the sampler and the display listener are registered and later released.
 */
package com.google.android.exoplayer2.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

import com.lornevex.Editorfunctions.AndroidUtil;

/**
 * Makes release timestamp adjustments to ensure smooth video rendering when playing at normal
 * speed.
 *
 * <p>Call {@link #enable()} when rendering starts, {@link #disable()} when it ends, and {@link
 * #adjustReleaseTime(long, long)} to get the adjusted release timestamp for each frame.
 */
@TargetApi(16)
public final class VideoFrameReleaseTimeHelper {

  /**
   * The margin to apply to a frame render time to ensure it is rendered on a VSYNC event, as a
   * percentage of the frame interval.
   */
  private static final long VSYNC_OFFSET_PERCENTAGE = 80;

  /**
   * Obtains the Choreographer on the handler thread.
   */
  private static final int MSG_CHOREOGRAPHER_INIT = 0;

  /**
   * Increases the number of times registered.
   */
  private static final int MSG_CHOREOGRAPHER_REGISTER = 1;

  /**
   * Decreases the number of times registered and unregisters when it reaches zero.
   */
  private static final int MSG_CHOREOGRAPHER_UNREGISTER = 2;

  /**
   * This is null when no context was given. The sampler and display listener are then null too,
   * and times are never snapped to vsync.
   */
  private final WindowManager windowManager;
  // Shared vsync sampler.
  private final VSyncSampler vsyncSampler;
  // Display listener, or null below API 17.
  private final DefaultDisplayListener displayListener;

  // Vsync duration and the offset applied before a vsync, in nanoseconds.
  private long vsyncDurationNs;
  /**
   * Both are written by updateDefaultDisplayRefreshRateParams, which runs from display-change
   * callbacks as well as from enable().
   */
  private long vsyncOffsetNs;

  // Last frame presentation time (us), previous and last adjusted frame times (ns).
  private long lastFramePresentationTimeUs;
  /**
   * adjustedLastFrameTimeNs is the previous distinct frame's adjusted time and is the base for the
   * next projection.
   */
  private long adjustedLastFrameTimeNs;
  private long pendingAdjustedFrameTimeNs;

  // Sync state: synced flag, synced release time (ns), synced frame time (ns), frames since sync.
  private boolean haveSync;
  /**
   * These are reset together whenever sync is established, in the !haveSync block of
   * adjustReleaseTime.
   */
  private long syncUnadjustedReleaseTimeNs;
  private long syncFramePresentationTimeNs;
  /**
   * frameCount is the divisor of the elapsed presentation time, and the average is only taken once
   * it reaches six, so it is never zero there.
   */
  private long frameCount;

  /** Creates an instance. */
  public VideoFrameReleaseTimeHelper() {
    // Without a context only the frame-time smoothing applies.
    this(null);
  }

  /**
   * With a context, system services come from its application context. A null context, or no
   * WindowManager, leaves snapping off for the whole life of this instance.
   */
  public VideoFrameReleaseTimeHelper(Context context) {
    if (context != null) {
      context = context.getApplicationContext();
      windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    } else {
      windowManager = null;
    }
    if (windowManager != null) {
      // Display change listening needs API 17. Below that the refresh rate is read only when
      // rendering starts.
      displayListener = AndroidUtil.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
          ? buildDisplayListener(context) : null;
      // All helpers share one sampler, so registrations from several instances are counted
      // together.
      vsyncSampler = VSyncSampler.getInstance();
    } else {
      displayListener = null;
      vsyncSampler = null;
    }
    // This value marks "unset" and is checked before any snapping.
    vsyncDurationNs = -9223372036854775807L;
    vsyncOffsetNs = -9223372036854775807L;
  }

  /**
   * Adjusts a frame release timestamp.
   *
   * @param framePresentationTimeUs The frame's presentation time, in microseconds.
   * @param unadjustedReleaseTimeNs The frame's unadjusted release time, in nanoseconds and in the
   *     same time base as {@link System#nanoTime()}.
   * @return The adjusted frame release timestamp, in nanoseconds and in the same time base as
   *     {@link System#nanoTime()}.
   */
  public long adjustReleaseTime(long framePresentationTimeUs, long unadjustedReleaseTimeNs) {
    // Example: 33,333 us becomes 33,333,000 ns.
    long framePresentationTimeNs = framePresentationTimeUs * 1000;

    // Until we know better, the adjustment will be a no-op.
    long adjustedFrameTimeNs = framePresentationTimeNs;
    // With no sync yet, this call becomes the sync point below and returns its own release time,
    // snapped if possible.
    long adjustedReleaseTimeNs = unadjustedReleaseTimeNs;

    // Example with presentation times 0, 33, 67, 100, 133, 167 and 200 ms after sync: at 200 ms
    // frameCount is 6 and the average is 200,000,000 / 6 = 33,333,333 ns. The previous frame's
    // time of 167,000,000 ns is then projected to 200,333,333 ns, and the frame is released that
    // long after the sync release time.
    if (haveSync) {
      // See if we've advanced to the next frame.
      if (framePresentationTimeUs != lastFramePresentationTimeUs) {
        // frameCount counts distinct frames. Repeated calls with the same presentation time neither
        // advance it nor move adjustedLastFrameTimeNs.
        frameCount++;
        // The previous result becomes the base only when a new frame arrives, so a repeat of the
        // same frame projects from the same base again.
        adjustedLastFrameTimeNs = pendingAdjustedFrameTimeNs;
      }
      // At least six frames since sync are needed before the average is used.
      if (frameCount >= 6) {
        // We're synced and have waited the required number of frames to apply an adjustment.
        // Calculate the average frame time across all the frames we've seen since the last sync.
        long averageFrameDurationNs =
            (framePresentationTimeNs - syncFramePresentationTimeNs) / frameCount;
        // Project the adjusted frame time forward using the average.
        long candidateAdjustedFrameTimeNs = adjustedLastFrameTimeNs + averageFrameDurationNs;

        // A drift over 20 ms drops sync. This frame keeps its unadjusted times and becomes the new
        // sync point below.
        if (isDriftTooLarge(candidateAdjustedFrameTimeNs, unadjustedReleaseTimeNs)) {
          // The projected time, not the raw presentation time, is checked against the real release
          // clock.
          haveSync = false;
        } else {
          // Apply an adjustment, subject to the frame time and release time still being valid.
          adjustedFrameTimeNs = candidateAdjustedFrameTimeNs;
          // Adds the adjusted frame's distance from the sync frame to the release time recorded at
          // sync.
          adjustedReleaseTimeNs =
              syncUnadjustedReleaseTimeNs + adjustedFrameTimeNs - syncFramePresentationTimeNs;
        }
      } else {
        // We're synced but haven't waited the required number of frames to apply an adjustment.
        // Check for a very large discontinuity before waiting for further frames.
        if (isDriftTooLarge(framePresentationTimeNs, unadjustedReleaseTimeNs)) {
          // Before six frames, only a jump of more than 20 ms in raw times is caught; for example,
          // a frame presented 100 ms after sync but released 125 ms after the sync release.
          haveSync = false;
        }
      }
    }

    // Sync anchors on this frame: its presentation and release times become the reference and the
    // frame count restarts at zero.
    if (!haveSync) {
      syncFramePresentationTimeNs = framePresentationTimeNs;
      syncUnadjustedReleaseTimeNs = unadjustedReleaseTimeNs;
      frameCount = 0;
      haveSync = true;
    }

    // This is recorded on every call, so the next call can tell a new frame from a repeat.
    lastFramePresentationTimeUs = framePresentationTimeUs;
    // Becomes adjustedLastFrameTimeNs once the next distinct frame arrives.
    pendingAdjustedFrameTimeNs = adjustedFrameTimeNs;

    // Snapping needs both the sampler and a known vsync duration; otherwise the smoothed time is
    // returned.
    if (vsyncSampler == null || vsyncDurationNs == -9223372036854775807L) {
      return adjustedReleaseTimeNs;
    }
    // The value is read once into a local, because the sampler's thread may change or clear the
    // volatile field between the check and its use.
    long sampledVsyncTimeNs = vsyncSampler.sampledVsyncTimeNs;
    // No vsync has been sampled yet, or sampling was stopped and the sample cleared.
    if (sampledVsyncTimeNs == -9223372036854775807L) {
      return adjustedReleaseTimeNs;
    }

    // Find the timestamp of the closest vsync. This is the vsync that we're targeting.
    long snappedTimeNs =
        closestVsync(adjustedReleaseTimeNs, sampledVsyncTimeNs, vsyncDurationNs);
    // Apply an offset so that we release before the target vsync, but after the previous one.
    return snappedTimeNs - vsyncOffsetNs;
  }

  /**
   * Enables the helper. Called when rendering starts.
   */
  public void enable() {
    // Forces a resync on the next frame so stale reference times are not reused.
    haveSync = false;
    if (windowManager != null) {
      // addObserver only queues a message, so sampling starts later on the sampler's thread and
      // the first frames come back unsnapped.
      vsyncSampler.addObserver();
      if (displayListener != null) {
        displayListener.register();
      }
      // The refresh rate is read after the listener is registered, so any later change triggers
      // another read.
      updateDefaultDisplayRefreshRateParams();
    }
  }

  /**
   * Disables the helper. Called when rendering stops.
   */
  public void disable() {
    // Each enable() must be matched by one disable() so the sampler's registration count returns
    // to zero.
    if (windowManager != null) {
      if (displayListener != null) {
        displayListener.unregister();
      }
      // Like addObserver, this only queues a message, and the sample is cleared on the sampler's
      // thread once the count reaches zero.
      vsyncSampler.removeObserver();
    }
  }

  /** Returns the vsync time closest to the given release time. */
  private static long closestVsync(long releaseTime, long sampledVsyncTime, long vsyncDuration) {
    // Division truncates toward zero, so snappedTimeNs can fall on either side of releaseTime. The
    // branch below picks the vsyncs just before and after it.
    long vsyncCount = (releaseTime - sampledVsyncTime) / vsyncDuration;
    // vsyncCount is the number of whole periods between the sample and the release. Example with a
    // sample at 100, a period of 16 and a release at 75: (75 - 100) / 16 = -1, so snappedTimeNs is
    // 84, which falls after the release.
    long snappedTimeNs = sampledVsyncTime + (vsyncDuration * vsyncCount);
    long snappedBeforeNs;
    long snappedAfterNs;
    // A release exactly on snappedTimeNs takes this branch and, since its after-distance is zero,
    // gets snappedTimeNs itself.
    if (releaseTime <= snappedTimeNs) {
      snappedBeforeNs = snappedTimeNs - vsyncDuration;
      snappedAfterNs = snappedTimeNs;
    } else {
      snappedBeforeNs = snappedTimeNs;
      snappedAfterNs = snappedTimeNs + vsyncDuration;
    }
    // For the release at 75, the candidates are 84 at distance 9 and 68 at distance 7, so 68 is
    // returned.
    long snappedAfterDiff = snappedAfterNs - releaseTime;
    long snappedBeforeDiff = releaseTime - snappedBeforeNs;
    // Example with vsyncs every 16 ns from 0: a release at 45 snaps to 48. A release at 40 is
    // equally far from 32 and 48 and goes to the earlier 32.
    return snappedAfterDiff < snappedBeforeDiff ? snappedAfterNs : snappedBeforeNs;
  }

  /**
   * Called only from the constructor and only on API 17 or above. A null result leaves
   * display-change tracking off, while vsync snapping still works.
   */
  @TargetApi(17)
  private DefaultDisplayListener buildDisplayListener(Context context) {
    DisplayManager displayManager =
        (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    return displayManager == null ? null : new DefaultDisplayListener(displayManager);
  }

  /** Returns whether the frame time and the release time have drifted more than 20 ms apart. */
  private boolean isDriftTooLarge(long adjustedFrameTimeNs, long unadjustedReleaseTimeNs) {
    // Compares the time elapsed since the sync point on both clocks; 20,000,000 ns is 20 ms.
    long actualFrameDurationNs = adjustedFrameTimeNs - syncFramePresentationTimeNs;
    long releaseTimeDurationNs = unadjustedReleaseTimeNs - syncUnadjustedReleaseTimeNs;
    return Math.abs(releaseTimeDurationNs - actualFrameDurationNs) > 20000000;
  }

  /** Updates the vsync duration and offset from the default display's refresh rate. */
  private void updateDefaultDisplayRefreshRateParams() {
    // The default display is read each time, so after a display change the new rate applies to the
    // next snapped frame.
    Display display = windowManager.getDefaultDisplay();
    // If no display is returned, the previous values, possibly unset, remain.
    if (display != null) {
      // getRefreshRate gives frames per second, so a 50 Hz display gives 20,000,000 ns and an
      // offset of 16,000,000 ns.
      double displayRefreshRate = display.getRefreshRate();
      // At 60 Hz this gives 16,666,666 ns and an offset of 13,333,332 ns, so release lands 80% of
      // an interval before the target vsync.
      vsyncDurationNs = (long) (1000000000 / displayRefreshRate);
      vsyncOffsetNs = (vsyncDurationNs * VSYNC_OFFSET_PERCENTAGE) / 100;
    }
  }

  /**
   * Samples display vsync timestamps. A single instance using a single {@link Choreographer} is
   * shared across all {@link VideoFrameReleaseTimeHelper} instances.
   */
  private static final class VSyncSampler
      implements Handler.Callback, Choreographer.FrameCallback {

    /**
     * One sampler per process. This class never quits its handler thread.
     */
    private static final VSyncSampler INSTANCE = new VSyncSampler();

    // Last sampled vsync time in nanoseconds, or unset.
    public volatile long sampledVsyncTimeNs;

    private final HandlerThread choreographerOwnerThread;
    /**
     * Every message sent here is handled by this sampler through Handler.Callback on the looper of
     * choreographerOwnerThread.
     */
    private final Handler handler;

    /**
     * Set by the first message on the handler thread and used only there.
     */
    private Choreographer choreographer;
    // Number of active registrations.
    private int observerCount;

    /** Return singleton instance. */
    public static VSyncSampler getInstance() {
      return INSTANCE;
    }

    private VSyncSampler() {
      sampledVsyncTimeNs = -9223372036854775807L;
      // Created and started once, when the class builds its single instance.
      choreographerOwnerThread = new HandlerThread("ChoreographerOwner:Handler");
      choreographerOwnerThread.start();
      // Register, unregister and frame callbacks all run on this thread, so observerCount and
      // choreographer need no locking. Only sampledVsyncTimeNs, which other threads read, is
      // volatile.
      handler =
          AndroidUtil.createHandler(choreographerOwnerThread.getLooper(), /* callback= */ this);
      // Choreographer.getInstance() returns the instance for the calling thread's looper, so it is
      // fetched on the handler thread. This message is queued first, so choreographer is set
      // before any register message runs.
      handler.sendEmptyMessage(MSG_CHOREOGRAPHER_INIT);
    }

    /**
     * Records the frame time and asks for the next callback after 500 ms.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
      // Runs on the handler thread, and the volatile write makes the time visible to the threads
      // that call adjustReleaseTime.
      sampledVsyncTimeNs = frameTimeNanos;
      // Sampling every 500 ms keeps the vsync time recent without a callback on every frame.
      choreographer.postFrameCallbackDelayed(this, 500);
    }

    // Handler.Callback implementation

    @Override
    public boolean handleMessage(Message message) {
      // Returning false for an unknown kind lets the Handler fall back to its own handleMessage.
      switch (message.what) {
        case MSG_CHOREOGRAPHER_INIT:
          createChoreographerInstance();
          return true;
        case MSG_CHOREOGRAPHER_REGISTER:
          addObserverInternal();
          return true;
        case MSG_CHOREOGRAPHER_UNREGISTER:
          removeObserverInternal();
          return true;
        default:
          return false;
      }
    }

    /**
     * This only posts a message, so the call returns at once and the count changes later on the
     * handler thread.
     */
    public void addObserver() {
      handler.sendEmptyMessage(MSG_CHOREOGRAPHER_REGISTER);
    }

    public void removeObserver() {
      handler.sendEmptyMessage(MSG_CHOREOGRAPHER_UNREGISTER);
    }

    private void createChoreographerInstance() {
      choreographer = Choreographer.getInstance();
    }

    private void addObserverInternal() {
      observerCount++;
      // Only the first registration starts callbacks; later ones just count.
      if (observerCount == 1) {
        choreographer.postFrameCallback(this);
      }
    }

    private void removeObserverInternal() {
      observerCount--;
      // The last unregistration stops callbacks and clears the sample so an old vsync time is not
      // used for snapping.
      if (observerCount == 0) {
        choreographer.removeFrameCallback(this);
        sampledVsyncTimeNs = -9223372036854775807L;
      }
    }
  }

  /**
   * An inner class, so onDisplayChanged can update this helper's vsync fields directly.
   */
  @TargetApi(17)
  private final class DefaultDisplayListener implements DisplayManager.DisplayListener {

    private final DisplayManager displayManager;

    public DefaultDisplayListener(DisplayManager displayManager) {
      this.displayManager = displayManager;
    }

    public void register() {
      // A null handler delivers callbacks on the calling thread's looper.
      displayManager.registerDisplayListener(this, null);
    }

    public void unregister() {
      displayManager.unregisterDisplayListener(this);
    }

    @Override
    public void onDisplayAdded(int displayId) {
      // Do nothing.
    }

    @Override
    public void onDisplayRemoved(int displayId) {
      // Do nothing.
    }

    @Override
    public void onDisplayChanged(int displayId) {
      // Only the default display's refresh rate is used for snapping.
      if (displayId == Display.DEFAULT_DISPLAY) {
        // This can run between frames, so the next snapped release uses the new period and offset.
        updateDefaultDisplayRefreshRateParams();
      }
    }
  }

}
