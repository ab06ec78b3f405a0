/*
 * Fills the folders that the saved lists read with empty files, then checks each grid shows them
 * and deletes one through its confirm dialog. It also checks that SavedVideo keeps its progress
 * through pause and resume. It checks how SingleImageActivity scales an image at xxhdpi as well.
 * files and showsAndDeletes are shared by the video and audio tests; the image list is checked
 * inline.
 */
package com.lornevex.video_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Each saved list shows the files in its folder, and its delete asks, then removes one; a saved
 * video and a saved image show as they should.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListsTest {

    /**
     * Creates empty files with the given names in a folder under external storage; a file that
     * already exists is kept as it is.
     */
    private static File[] files(String folder, String... names) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(dir, names[i]);
            files[i].createNewFile();
        }
        return files;
    }

    /** Checks the list shows the files, deletes the first row through its dialog, and checks it is gone. */
    private static void showsAndDeletes(Activity list, File... files) {
        GridView grid = list.findViewById(R.id.list);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(files.length, adapter.getCount());
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew with a null convert view; names are compared as sets, so
            // the grid's order does not matter.
            shown.add(((TextView) adapter.getView(i, null, grid).findViewById(R.id.textViewName)).getText().toString());
        }
        Set<String> names = new HashSet<>();
        for (File f : files) {
            names.add(f.getName());
        }
        assertEquals(names, shown);

        // The first row's name is read before its delete icon is clicked, since the row is gone
        // afterwards.
        String first = ((TextView) adapter.getView(0, null, grid).findViewById(R.id.textViewName)).getText().toString();
        adapter.getView(0, null, grid).findViewById(R.id.deleteIcon).performClick();
        // Confirming in the latest dialog must remove the row from the same adapter, so its count
        // drops by one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        assertEquals(files.length - 1, adapter.getCount());
        for (File f : files) {
            // Only the file named in the first row may be gone from disk; every other file must
            // remain.
            assertEquals(f.getName().equals(first), !f.exists());
        }
    }

    @Test
    public void myVideosListsTheAppFolder() throws Exception {
        File[] videos = files("Video Editor", "video_1.mp4", "video_2.mp4");
        // The video files are also registered in the media store before the list is built.
        Device.mediaStore(videos);
        showsAndDeletes(Robolectric.buildActivity(MyVideoList.class).setup().get(), videos);
    }

    @Test
    public void myAudioListsTheAudioFolder() throws Exception {
        // An empty store is registered, yet both songs must be shown, so this list's rows must
        // come from the folder.
        Device.mediaStore();
        File[] songs = files("ExtractAudio", "audio_1.mp3", "audio_2.mp3");
        showsAndDeletes(Robolectric.buildActivity(MyAudioList.class).setup().get(), songs);
    }

    @Test
    public void myImagesListsTheImageFolder() throws Exception {
        files("ExtractImages", "extract_picture001.jpg", "extract_picture002.jpg");
        MyImagesList list = Robolectric.buildActivity(MyImagesList.class).setup().get();
        GridView grid = list.findViewById(R.id.list);
        assertEquals(2, grid.getAdapter().getCount());
        // The image adapter's items are path strings.
        File first = new File((String) grid.getAdapter().getItem(0));
        assertTrue(first.exists());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.deleteIcon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(first.exists());
    }

    @Test
    public void leavingASavedVideoPausesItWhereItWas() throws Exception {
        File video = Device.clip(new File(Environment.getExternalStorageDirectory(), "Video Editor/v.mp4"), 4);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SavedVideo.class).putExtra("videourl", video.getPath());
        ActivityController<SavedVideo> screen = Robolectric.buildActivity(SavedVideo.class, start).setup();
        VideoView view = screen.get().findViewById(R.id.video1);
        Device.prepare(view, video.getPath(), 4000);
        screen.get().findViewById(R.id.btnPlayVideo).performClick();
        // Half a second of looper time lets playback and the seek bar's updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the screen goes to the background, and the device lets the video view's player go
        screen.pause();
        view.stopPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the pause and the released player, the seek bar must still hold a point short of
        // the 4000 ms end.
        assertTrue(((SeekBar) screen.get().findViewById(R.id.sbVideo)).getProgress() < 4000);

        screen.resume();
        screen.get().findViewById(R.id.btnPlayVideo).performClick();
        // After resuming, one press of play must start the same view playing again.
        assertTrue(view.isPlaying());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aSavedImageIsEnlargedByTheDensityNoFurtherThanTheScreen() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ExtractImages");
        dir.mkdirs();
        File[] images = {new File(dir, "small.jpg"), new File(dir, "photo.jpg")};
        // Two single-frame red JPEGs, 160x120 and 2000x1500.
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=160x120", "-frames:v", "1", images[0].getPath());
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=2000x1500", "-frames:v", "1", images[1].getPath());
        // xxhdpi scales by 3: the 160-wide image is expected at 480, while the 2000-wide one is
        // expected to stay 2000 rather than become 6000.
        int[] widths = {480, 2000};
        for (int i = 0; i < images.length; i++) {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), SingleImageActivity.class).putExtra("imageurl", images[i].getPath());
            ImageView shown = Robolectric.buildActivity(SingleImageActivity.class, start).setup().get().findViewById(R.id.img);
            assertEquals(widths[i], ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        }
    }
}
