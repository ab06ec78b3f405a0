package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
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

    /** Opens the editor on the clip, presses the buttons in turn and returns the rendered file. */
    private static File render(Class<? extends Activity> editor, String type, File clip, int... buttons) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("videourl", clip.getPath()).putExtra("type", type);
        Activity screen = Robolectric.buildActivity(editor, start).setup().get();
        Device.prepare((VideoView) screen.findViewById(R.id.vv), clip.getPath(), 4000);
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
        Intent result = Device.awaitNextActivity(screen, 120_000);
        assertEquals(DisplayVideo.class.getName(), result.getComponent().getClassName());
        return new File(result.getStringExtra("filepath"));
    }

    private static File clip() throws Exception {
        return Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 4);
    }

    private static double videoSeconds(File file) throws Exception {
        return Double.parseDouble(Device.probe(file, "v", "duration"));
    }

    @Test
    public void fastMotionShortensTheVideoByItsSetptsFactor() throws Exception {
        // the 2x button renders with setpts=0.25
        File out = render(FastmotionEditor.class, "fastmotion", clip(), R.id.btn_4x, R.id.btn_done);
        assertEquals(1.0, videoSeconds(out), 0.15);
    }

    @Test
    public void slowMotionStretchesTheVideoByItsSetptsFactor() throws Exception {
        // the 0.75x button renders with setpts=2.0
        File out = render(SlowmotionEditor.class, "slowmotion", clip(), R.id.btn_2x, R.id.btn_done);
        assertEquals(8.0, videoSeconds(out), 0.15);
    }

    @Test
    public void rotateLeftTurnsThePicture() throws Exception {
        File out = render(RotateEditor.class, "rotate", clip(), R.id.btn_left);
        assertEquals("120\n160", Device.probe(out, "v", "width,height"));
    }

    /** True where the pixel of the file's first frame is blue rather than red. */
    private static boolean blueAt(File video, int x, int y) throws Exception {
        int[] rgb = Device.pixel(video, 0, 160, x, y);
        return rgb[2] > rgb[0];
    }

    @Test
    public void eachFlipMirrorsThePictureAsItsFilterSays() throws Exception {
        // red, with a blue top left quarter
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/quarter.mp4");
        clip.getParentFile().mkdirs();
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "color=c=red:s=160x120:d=2,drawbox=x=0:y=0:w=80:h=60:color=blue:t=fill",
                "-pix_fmt", "yuv420p", clip.getPath());
        assertTrue(blueAt(clip, 20, 20));

        // btn_hflip runs vflip: the blue quarter goes to the bottom left
        File vflipped = render(RotateEditor.class, "rotate", clip, R.id.btn_hflip);
        assertEquals("160\n120", Device.probe(vflipped, "v", "width,height"));
        assertTrue(blueAt(vflipped, 20, 100) && !blueAt(vflipped, 20, 20));

        // btn_vflip runs hflip: the blue quarter goes to the top right
        File hflipped = render(RotateEditor.class, "rotate", clip, R.id.btn_vflip);
        assertTrue(blueAt(hflipped, 140, 20) && !blueAt(hflipped, 20, 20));
    }
}
