/*
 * Runs FastmotionEditor, SlowmotionEditor and RotateEditor under Robolectric on clips that ffmpeg
 * makes, presses their buttons, waits for DisplayVideo and inspects the file it receives through
 * Device.probe and pixel colours. The speed tests export twice from one screen and check that
 * picture and sound keep the length the speed gives and that the second export leaves the first
 * file unchanged. The rotate and flip tests check the frame size and where a coloured quarter ends
 * up.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.VideoView;

import com.lornevex.video_editor.Device;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Fast motion, slow motion and rotate render with ffmpeg and open DisplayVideo with the result. */
@RunWith(RobolectricTestRunner.class)
public class MotionEditorsTest {

    /**
     * Passes the clip path and the editor type as intent extras, runs the activity through resume
     * and prepares its VideoView as a 4000 ms video.
     */
    private static Activity open(Class<? extends Activity> editor, String type, File clip) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("videourl", clip.getPath()).putExtra("type", type);
        Activity screen = Robolectric.buildActivity(editor, start).setup().get();
        Device.prepare((VideoView) screen.findViewById(R.id.vv), clip.getPath(), 4000);
        return screen;
    }

    /** Opens the editor on the clip, presses the buttons in turn and returns the rendered file. */
    private static File render(Class<? extends Activity> editor, String type, File clip, int... buttons) throws Exception {
        return export(open(editor, type, clip), buttons);
    }

    /**
     * Clicks the buttons in the given order, then allows up to 120 s for the next activity, which
     * must be DisplayVideo; its filepath extra is returned.
     */
    private static File export(Activity screen, int... buttons) throws Exception {
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
        Intent result = Device.awaitNextActivity(screen, 120_000);
        assertEquals(DisplayVideo.class.getName(), result.getComponent().getClassName());
        return new File(result.getStringExtra("filepath"));
    }

    private static File clip() throws Exception {
        // A 4-second clip, so every expected length below is 4 s divided by the speed.
        return Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 4);
    }

    private static double videoSeconds(File file) throws Exception {
        return Double.parseDouble(Device.probe(file, "v", "duration"));
    }

    /** Asserts that the picture and the sound of the file both last the given seconds. */
    private static void lasts(double seconds, File file) throws Exception {
        // Both streams must match within 0.15 s, so sound that does not change speed along with
        // the picture fails.
        assertEquals(seconds, videoSeconds(file), 0.15);
        assertEquals(seconds, Double.parseDouble(Device.probe(file, "a", "duration")), 0.15);
    }

    /**
     * Exports at the first speed, then at the second from the same screen, and checks that each
     * file's picture and sound last as long as the speed gives, the first file kept.
     */
    private static void twoExportsKeepTheirLengths(Class<? extends Activity> editor, String type,
            int firstSpeed, double firstSeconds, int secondSpeed, double secondSeconds) throws Exception {
        Activity screen = open(editor, type, clip());
        File first = export(screen, firstSpeed, R.id.btn_done);
        lasts(firstSeconds, first);
        File second = export(screen, secondSpeed, R.id.btn_done);
        // Two exports from one screen must name different files, and the first is measured again
        // to show it was not overwritten.
        assertNotEquals(first, second);
        lasts(secondSeconds, second);
        lasts(firstSeconds, first);
    }

    @Test
    public void fastMotionSpeedsPictureAndSoundAlikeAndKeepsEachExport() throws Exception {
        // 2x, then 2.5x
        twoExportsKeepTheirLengths(FastmotionEditor.class, "fastmotion", R.id.btn_4x, 2.0, R.id.btn_8x, 1.6);
    }

    @Test
    public void slowMotionStretchesPictureAndSoundAlikeAndKeepsEachEncode() throws Exception {
        // the 0.75x button renders with setpts=2.0, the 0.5x one with setpts=4.0
        twoExportsKeepTheirLengths(SlowmotionEditor.class, "slowmotion", R.id.btn_2x, 8.0, R.id.btn_4x, 16.0);
    }

    @Test
    public void rotateLeftTurnsThePicture() throws Exception {
        File out = render(RotateEditor.class, "rotate", clip(), R.id.btn_left);
        // The probe returns width and height on separate lines; a quarter turn turns 160x120 into
        // 120x160.
        assertEquals("120\n160", Device.probe(out, "v", "width,height"));
    }

    @Test
    public void aFailedRotateSaysSo() throws Exception {
        File clip = clip();
        Activity screen = open(RotateEditor.class, "rotate", clip);
        // Spoiling the clip after it is opened makes only the rotate render fail.
        Device.spoil(clip);
        screen.findViewById(R.id.btn_left).performClick();
        assertEquals("Invalid file format...", Device.awaitToast(60_000));
    }

    /** True where the pixel of the file's first frame is blue rather than red. */
    private static boolean blueAt(File video, int x, int y) throws Exception {
        int[] rgb = Device.pixel(video, 0, 160, x, y);
        // Red is strongest in channel 0 and blue in channel 2, so comparing the two channels tells
        // the colours apart after encoding.
        return rgb[2] > rgb[0];
    }

    @Test
    public void eachFlipMirrorsThePictureAsItsNameSays() throws Exception {
        // red, with a blue top left quarter
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/quarter.mp4");
        clip.getParentFile().mkdirs();
        // A 2-second red 160x120 picture with a filled blue 80x60 box at the origin.
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "color=c=red:s=160x120:d=2,drawbox=x=0:y=0:w=80:h=60:color=blue:t=fill",
                "-pix_fmt", "yuv420p", clip.getPath());
        assertTrue(blueAt(clip, 20, 20));

        // the horizontal flip mirrors left and right: the blue quarter goes to the top right
        Activity screen = open(RotateEditor.class, "rotate", clip);
        // The flip button alone starts the render, with no press of done.
        File hflipped = export(screen, R.id.btn_hflip);
        assertEquals("160\n120", Device.probe(hflipped, "v", "width,height"));
        // (140, 20) lies in the top right quarter, the mirror of (20, 20) across the vertical
        // middle.
        assertTrue(blueAt(hflipped, 140, 20) && !blueAt(hflipped, 20, 20));

        // the vertical flip, on the same screen, mirrors top and bottom into a file of its own
        File vflipped = export(screen, R.id.btn_vflip);
        assertNotEquals(hflipped, vflipped);
        // (20, 100) lies in the bottom left quarter, the mirror of (20, 20) across the horizontal
        // middle.
        assertTrue(blueAt(vflipped, 20, 100) && !blueAt(vflipped, 20, 20));
        // The horizontal flip's file is checked again to show that the second export did not
        // replace it.
        assertTrue(blueAt(hflipped, 140, 20));
    }
}
