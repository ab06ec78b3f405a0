/*
 * Opens CutVideoEditor on a 10-second clip and drags the two thumbs of its RangeSeekBarView to
 * chosen percentages of the track. It then checks what save produces: a clip of the chosen length
 * in DisplayVideo, a toast when the source no longer decodes, and a top seek bar that cannot leave
 * the chosen stretch.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.lornevex.video_editor.Device;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;
import com.lornevex.view.RangeSeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The thumbs choose the stretch of a 10-second clip that save cuts. */
@RunWith(RobolectricTestRunner.class)
public class CutVideoEditorTest {

    private File clip;

    private CutVideoEditor openOnAStretch(float startPercent, float endPercent) throws Exception {
        clip = Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/ten.mp4"), 10);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CutVideoEditor.class)
                .putExtra("videourl", clip.getPath()).putExtra("type", "cut");
        CutVideoEditor editor = Robolectric.buildActivity(CutVideoEditor.class, start).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Device.prepare((VideoView) editor.findViewById(R.id.video), clip.getPath(), 10_000);
        RangeSeekBarView bar = editor.findViewById(R.id.timeLineBar);
        int thumb = bar.getThumbs().get(0).getThumbWidth();
        // The track that both thumbs move along, less one thumb width at each end; with a
        // 1000-pixel bar and 50-pixel thumbs it is 900, and 25.5 % puts the start thumb at x =
        // 279.5.
        float span = bar.getWidth() - 2 * thumb;
        // The start thumb is picked up at x = thumb and the end thumb at thumb + span, where each
        // is taken to rest before any drag.
        drag(bar, thumb, thumb + span * startPercent / 100);
        drag(bar, thumb + span, thumb + span * endPercent / 100);
        return editor;
    }

    private static void drag(RangeSeekBarView bar, float fromX, float toX) {
        // Sends down, one move to the midpoint and up at the target, 10 ms apart, all at the bar's
        // vertical middle.
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void saveCutsTheStretchBetweenTheThumbs() throws Exception {
        CutVideoEditor editor = openOnAStretch(25.5f, 75.5f);
        editor.findViewById(R.id.btnsave).performClick();
        Intent result = Device.awaitNextActivity(editor, 120_000);
        assertEquals(DisplayVideo.class.getName(), result.getComponent().getClassName());
        // 2.55 s to 7.55 s: five whole seconds from second 2
        assertEquals(5, Device.seconds(new File(result.getStringExtra("filepath"))), 0.2);
    }

    @Test
    public void aFailedCutSaysSo() throws Exception {
        CutVideoEditor editor = openOnAStretch(25.5f, 75.5f);
        // The file is spoiled after the editor has loaded it, so only the cut that save runs meets
        // the bad input.
        Device.spoil(clip);
        editor.findViewById(R.id.btnsave).performClick();
        // Allows up to 60 s for the toast that the failed cut shows.
        assertEquals("Invalid file format...", Device.awaitToast(60_000));
    }

    @Test
    public void theSeekBarSnapsBackIntoTheStretch() throws Exception {
        CutVideoEditor editor = openOnAStretch(25.5f, 75.5f);
        SeekBar seekBar = editor.findViewById(R.id.handlerTop);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // the bar counts thousandths of the clip
        seekBar.setProgress(100);
        // setProgress from code reports fromUser as false, so the listener is called directly as
        // if a finger had moved the bar.
        listener.onProgressChanged(seekBar, 100, true);
        // 100 thousandths lies before the start thumb at 25.5 %, so the bar moves to 255; 900 lies
        // past 75.5 % and moves to 755.
        assertEquals(255, seekBar.getProgress(), 1);
        seekBar.setProgress(900);
        listener.onProgressChanged(seekBar, 900, true);
        assertEquals(755, seekBar.getProgress(), 1);
        // inside the stretch it stays
        seekBar.setProgress(500);
        listener.onProgressChanged(seekBar, 500, true);
        assertEquals(500, seekBar.getProgress());
    }
}
