/*
 * Drives AddMusicEditor and SongEditActivity under Robolectric against media files that ffmpeg
 * writes to the emulated external storage. A silent 4-second clip is opened in the editor, and a
 * 6-second sine song either is picked and trimmed in SongEditActivity or is written straight into
 * the static AddMusicEditor.musicPath. Pressing done then renders and opens DisplayVideo, and the
 * loudness of the output shows whether the song replaced the clip's sound. Further tests cover
 * done without music and how the song list ticks one row and releases its MediaPlayer objects.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.video_editor.AppUtils;
import com.lornevex.video_editor.Device;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;
import com.lornevex.video_editor.SongEditActivity;
import com.lornevex.view.MarkerView;
import com.lornevex.view.WaveformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A song, cut to a stretch in SongEditActivity, becomes the video's sound. */
@RunWith(RobolectricTestRunner.class)
public class AddMusicTest {

    private File clip;

    @Before
    public void silentClip() throws Exception {
        // musicPath is static and outlives each test, so it is cleared before any editor opens.
        AddMusicEditor.musicPath = null;
        // The picture comes from testsrc and the sound from anullsrc, both 4 seconds long, so any
        // loud track in the output must come from the music.
        clip = Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/silent.mp4"),
                "testsrc=duration=4:size=160x120:rate=10", "anullsrc=duration=4");
    }

    private static File song(String name) throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        song.getParentFile().mkdirs();
        // A 6-second 440 Hz sine at 44.1 kHz in stereo, encoded in the format that the file name's
        // extension selects.
        Device.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=6",
                "-ar", "44100", "-ac", "2", song.getPath());
        return song;
    }

    private AddMusicEditor openEditor() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AddMusicEditor.class)
                .putExtra("videourl", clip.getPath()).putExtra("type", "addmusic");
        // setup() runs create, start and resume; the VideoView is then prepared for the clip as a
        // 4000 ms video.
        AddMusicEditor editor = Robolectric.buildActivity(AddMusicEditor.class, start).setup().get();
        Device.prepare((VideoView) editor.findViewById(R.id.vv), clip.getPath(), 4000);
        return editor;
    }

    /** Merges musicPath into the clip and returns the result, checking that its sound is the music's. */
    private static File merge(AddMusicEditor editor) throws Exception {
        editor.findViewById(R.id.btn_done).performClick();
        Intent result = Device.awaitNextActivity(editor, 120_000);
        assertEquals(DisplayVideo.class.getName(), result.getComponent().getClassName());
        File out = new File(result.getStringExtra("filepath"));
        // the clip's own sound is silent: a loud track is the music
        Matcher mean = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(
                Device.run("ffmpeg", "-i", out.getPath(), "-map", "0:a", "-af", "volumedetect", "-f", "null", "-"));
        assertTrue(mean.find());
        // A mean above -30 dB counts as music; the measured value becomes the failure message.
        assertTrue(mean.group(1), Double.parseDouble(mean.group(1)) > -30);
        return out;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        // Each pass advances the paused main looper 50 ms and sleeps 20 ms of real time so work on
        // other threads can go on, for at most 60 seconds.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aSongCutBetweenTheMarkersBecomesTheVideosSound() throws Exception {
        File song = song("song.mp3");
        Device.mediaStore(song);
        // Gives the shadow player a 6000 ms duration and no preparation delay for this path, so
        // SongEditActivity can prepare the song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        AddMusicEditor editor = openEditor();

        editor.findViewById(R.id.btn_txt).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(SongEditActivity.class.getName(), pick.getComponent().getClassName());
        SongEditActivity songs = Robolectric.buildActivity(SongEditActivity.class, pick).setup().get();
        WaveformView waveform = songs.findViewById(R.id.waveform);
        waitFor(waveform::isInitialized);
        // The song's length in waveform frames, which the trimmed file is measured against.
        int frames = waveform.maxPos();

        // the stretch starts at the song's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView startTime = songs.findViewById(R.id.starttext);
        assertEquals("0.00", startTime.getText().toString());

        // a finger drags the start marker 77 pixels, that is frames, to the right, where it shows;
        // the end is carried along until it stops at the song's end
        MarkerView start = songs.findViewById(R.id.startmarker);
        int[] at = new int[2];
        start.getLocationInWindow(at);
        // The marker's bounds are clipped to the window so the touch lands on a part of the marker
        // that shows.
        int left = Math.max(at[0], 0);
        int right = Math.min(at[0] + start.getWidth(), songs.getWindow().getDecorView().getWidth());
        assertTrue("the start marker shows", right > left);
        float x = (left + right) / 2f, y = at[1] + start.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        songs.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        songs.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 77, y, 0));
        songs.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 77, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotEquals("0.00", startTime.getText().toString());
        songs.findViewById(R.id.txtMusicDone).performClick();
        waitFor(songs::isFinishing);

        File saved = new File(AppUtils.tempAudioDir, "temp.mp3");
        assertEquals(saved.getPath(), AddMusicEditor.musicPath);
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
        // Moving the start 77 frames in, with the end at the song's end, leaves 77 fewer frames,
        // within one; if maxPos were 500, the saved file would hold about 423.
        assertEquals(frames - 77, SoundFile.create(saved.getPath(), fraction -> true).getNumFrames(), 1);

        merge(editor);
    }

    @Test
    public void aWavSongIsConvertedToMp3First() throws Exception {
        // Setting the path directly skips the picker, so the editor must handle the wav itself.
        AddMusicEditor.musicPath = song("song.wav").getPath();
        merge(openEditor());
        // The converted copy sits beside the wav under the same base name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3").exists());
    }

    @Test
    public void doneWithNoMusicSaysSo() throws Exception {
        openEditor().findViewById(R.id.btn_done).performClick();
        // With musicPath null, the editor shows a toast instead of rendering.
        assertEquals("Select Music...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTappedSongAloneIsTickedAndEachSongsPlayerIsFreed() throws Exception {
        File[] songs = {song("first.mp3"), song("second.mp3")};
        Device.mediaStore(songs);
        for (File song : songs) {
            // Each song needs its own media info for the shadow player to prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        }
        // Started with no intent, the screen lists the songs registered in the media store.
        ActivityController<SongEditActivity> screen = Robolectric.buildActivity(SongEditActivity.class).setup();
        SongEditActivity list = screen.get();
        // The screen holds a player once the list has loaded; that player is kept so the test can
        // check later that it is released.
        waitFor(() -> ReflectionHelpers.getField(list, "mediaPlayer") != null);
        MediaPlayer firstPlayer = ReflectionHelpers.getField(list, "mediaPlayer");
        RecyclerView rows = list.findViewById(R.id.rvMusicList);
        for (int row : new int[]{0, 1}) {
            // The RecyclerView is laid out by hand before each tap so that view holders exist for
            // both rows.
            rows.measure(1000, 1000);
            rows.layout(0, 0, 1000, 1000);
            rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.radioMusicName).performClick();
        }
        waitFor(() -> ReflectionHelpers.getField(list, "mediaPlayer") != null);
        // Tapping a second song must release the first song's player, which the shadow reports as
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());
        rows.measure(1000, 1000);
        rows.layout(0, 0, 1000, 1000);
        assertEquals(false, ((CheckBox) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.radioMusicName)).isChecked());
        assertEquals(true, ((CheckBox) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radioMusicName)).isChecked());

        // leaving the screen frees the second song's player too
        MediaPlayer secondPlayer = ReflectionHelpers.getField(list, "mediaPlayer");
        // Tearing down the activity must release the player it still holds.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(secondPlayer).getState());
    }
}
