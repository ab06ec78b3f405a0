/*
 * Runs each video_edit job type on a clip made with ffmpeg and checks the result screen and the
 * file it names. startJob builds the screen with "videourl" and "type" extras, hands its VideoView
 * a prepared player and presses done. runJob then waits up to 120 s for the next activity, and
 * output checks which screen that is and that its "filepath" exists. Probes then check size,
 * codec, length, frame colours or leftover folders. The failed reverse instead waits for a toast.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import com.lornevex.video_editor.Device;
import com.lornevex.video_editor.DisplayAudio;
import com.lornevex.video_editor.DisplayImage;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** video_edit's five jobs, each on a clip made here, end on their result screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {

    /**
     * The seconds set only the length the shadow player reports; the failed reverse passes 4 for a
     * one-second file it has spoiled.
     */
    private static video_edit startJob(String type, File clip, int seconds) throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), video_edit.class)
                .putExtra("videourl", clip.getPath()).putExtra("type", type);
        video_edit editor = Robolectric.buildActivity(video_edit.class, start).setup().get();
        Device.prepare((VideoView) editor.findViewById(R.id.vv), clip.getPath(), seconds * 1000);
        editor.findViewById(R.id.btn_done).performClick();
        return editor;
    }

    private static Intent runJob(String type, File clip, int seconds) throws Exception {
        return Device.awaitNextActivity(startJob(type, clip, seconds), 120_000);
    }

    private static File output(Intent result, Class<?> screen) {
        assertEquals(screen.getName(), result.getComponent().getClassName());
        File out = new File(result.getStringExtra("filepath"));
        assertTrue(out.exists());
        return out;
    }

    private static File clip(String name, int seconds) throws Exception {
        return Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/" + name), seconds);
    }

    @Test
    public void compressWrites160x120() throws Exception {
        // The source is 320x240; probe prints the width and height on separate lines, hence
        // "160\n120".
        File clip = Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/big.mp4"), 2, "320x240");
        File out = output(runJob("compress", clip, 2), DisplayVideo.class);
        assertEquals("160\n120", Device.probe(out, "v", "width,height"));
    }

    @Test
    public void extractImagesWritesAJpegASecond() throws Exception {
        File out = output(runJob("extractimages", clip("a.mp4", 3), 3), DisplayImage.class);
        // For extracted images "filepath" names the folder rather than a single file.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ExtractImages"), out);
        String[] images = out.list();
        // ffmpeg's one frame a second also keeps the first and the last frame
        assertTrue(images.length >= 3 && images.length <= 5);
        for (String image : images) {
            assertTrue(image.endsWith(".jpg"));
        }
    }

    @Test
    public void extractAudioWritesAnMp3() throws Exception {
        File out = output(runJob("extractaudio", clip("a.mp4", 2), 2), DisplayAudio.class);
        assertEquals("mp3", Device.probe(out, "a", "codec_name"));
        // The pipeline counts the lines of video stream indexes; "0" means the MP3 has no video
        // stream.
        assertEquals("0", Device.run("sh", "-c", "ffprobe -v error -select_streams v -show_entries stream=index -of csv=p=0 '" + out + "' | wc -l"));
    }

    @Test
    public void fadeKeepsTheClipsLength() throws Exception {
        File out = output(runJob("fadeinout", clip("a.mp4", 6), 6), DisplayVideo.class);
        assertEquals(6, Device.seconds(out), 0.3);
    }

    @Test
    public void reverseRunsTheClipBackwardsAndRemovesTheParts() throws Exception {
        // The DCIM folder is made up front; it is where the test looks afterwards for the
        // .VideoSplit and .VideoPartsReverse folders.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // red rises with time, so the reversed clip's red falls with it
        File clip = Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/long.mp4"),
                "color=c=black:size=160x120:rate=10:duration=14,geq=r='255*T/14':g='255-255*T/14':b='128'", "sine=duration=14");
        File out = output(runJob("reverse", clip, 14), DisplayVideo.class);
        assertEquals(14, Device.seconds(out), 0.5);
        for (double at : new double[]{0.5, 7, 13.5}) {
            // The reversed red at time t should be 255(14 - t)/14: about 246 at 0.5 s, 127.5 at 7
            // s and about 9 at 13.5 s, each within 20.
            assertEquals("red at " + at + " s", 255 * (14 - at) / 14, Device.pixel(out, at, 160, 80, 60)[0], 20);
        }
        assertFalse(new File(dcim, ".VideoSplit").exists());
        assertFalse(new File(dcim, ".VideoPartsReverse").exists());
    }

    @Test
    public void aFailedReverseClosesTheOverlayAndSaysSo() throws Exception {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        File notAVideo = clip("notes.mp4", 1);
        // The clip is written as a real video first and then overwritten with text, so the path
        // exists but holds no media.
        Device.spoil(notAVideo);
        video_edit editor = startJob("reverse", notAVideo, 4);
        assertEquals("Invalid file format...", Device.awaitToast(60_000));
        // After the failure the progress overlay must be hidden again.
        assertEquals(View.GONE, editor.findViewById(R.id.rl_prog).getVisibility());
    }
}
