/*
 * Points the "ffmpeg.binary" system property at a path that does not exist and opens video_edit
 * for a compress job. It then checks the alert it shows and that confirming it finishes the
 * screen. The property is cleared after each test so later tests in the same JVM start ffmpeg
 * again.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Where no ffmpeg can be started, an editor says so and closes. */
@RunWith(RobolectricTestRunner.class)
public class UnsupportedTest {

    @After
    public void restoreFfmpeg() {
        System.clearProperty("ffmpeg.binary");
    }

    @Test
    public void anEditorWithoutFfmpegSaysNotSupportedAndCloses() {
        System.setProperty("ffmpeg.binary", "/nonexistent/ffmpeg");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), video_edit.class)
                .putExtra("videourl", "/sdcard/clip.mp4").putExtra("type", "compress");
        // The clip path is never created; the screen must give up on ffmpeg before it needs the
        // file.
        video_edit editor = Robolectric.buildActivity(video_edit.class, start).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Device Not Supported", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's click posts work to the main looper, which must run before isFinishing is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
