/*
 * Gives the tests the device's side. ffmpeg and ffprobe run on the host to make clips and read
 * back sizes, durations and pixels. Answers are registered with Robolectric's shadow media player
 * and retriever, and the main looper is pumped until an activity starts or a toast shows. An
 * in-memory provider answers MediaStore queries from a static file list. mediaStore must run
 * before a screen queries the store, and contentUri reads that same list, so ids agree only until
 * the next call to mediaStore.
 */
package com.lornevex.video_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the device's part in the tests: ffmpeg makes and measures media, the media store answers
 * from the files that a test registers, and a video view's player gets prepared.
 */
public final class Device {

    private Device() {
    }

    /** Runs ffmpeg (or ffprobe) and returns what it printed. */
    public static String run(String... command) throws IOException, InterruptedException {
        // Errors are merged into the output so one stream is read to its end before waitFor, so a
        // full pipe cannot stall the process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The command's output is the failure message, so a failed ffmpeg shows what it printed;
        // trimming lets "0\n" compare as "0".
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    /** A test clip of the given length: 160x120 pictures at 10 fps with a sine tone. */
    public static File clip(File out, int seconds) throws Exception {
        // 160x120 is the default picture size; the three-argument form takes another, e.g.
        // "320x240".
        return clip(out, seconds, "160x120");
    }

    public static File clip(File out, int seconds, String size) throws Exception {
        return clip(out, "testsrc=duration=" + seconds + ":size=" + size + ":rate=10", "sine=duration=" + seconds);
    }

    /** A clip of the given ffmpeg lavfi picture and sound sources, as long as the shorter. */
    public static File clip(File out, String picture, String sound) throws Exception {
        // The folder, such as Movies, may not exist yet; -y overwrites an earlier file, and
        // -shortest ends the clip with the shorter source.
        out.getParentFile().mkdirs();
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", picture, "-f", "lavfi", "-i", sound,
                "-pix_fmt", "yuv420p", "-shortest", out.getAbsolutePath());
        return out;
    }

    /** One entry of ffprobe about the first stream of the given kind, e.g. ("v", "width"). */
    public static String probe(File file, String stream, String entry) throws Exception {
        // stream + ":0" picks the first stream of that kind, and nw=1:nk=1 prints bare values one
        // per line, so "width,height" gives "160\n120".
        return run("ffprobe", "-v", "error", "-select_streams", stream + ":0", "-show_entries",
                "stream=" + entry, "-of", "default=nw=1:nk=1", file.getAbsolutePath());
    }

    /** The red, green and blue of a pixel of the video's frame at the given second, which is width pixels wide. */
    public static int[] pixel(File video, double seconds, int width, int x, int y) throws Exception {
        // -ss before -i seeks the input, and one frame is decoded to raw rgb24 on standard output,
        // three bytes a pixel, row by row.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(seconds), "-i", video.getPath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // For x 2, y 60 in a 160-wide frame the offset is (60 * 160 + 2) * 3 = 28806. width must
        // equal the video's own width, while the height is never needed.
        int at = (y * width + x) * 3;
        // Masking with 0xFF turns Java's signed bytes into 0 to 255.
        return new int[]{rgb[at] & 0xFF, rgb[at + 1] & 0xFF, rgb[at + 2] & 0xFF};
    }

    public static double seconds(File file) throws Exception {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()));
    }

    /** Hands the video view a prepared player for its file, as the device would. */
    public static void prepare(VideoView view, String path, int durationMs) throws IOException {
        // Registering the duration for the path lets prepare() succeed on the shadow player. The
        // listener the screen set on the view is then called directly with that player, so the
        // screen must already have set one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(view).setDuration(durationMs);
        shadowOf(view).getOnPreparedListener().onPrepared(player);
    }

    /** Registers what the device's media retriever answers for the video: its size and a first frame. */
    public static void retriever(String path, int width, int height) {
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // A blank ARGB bitmap of the video's size is registered as the frame at time 1.
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** Lets the main thread run until the activity starts another one, and returns that intent. */
    public static Intent awaitNextActivity(Activity activity, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Intent next;
        // The loop ends as soon as an intent appears or the deadline passes;
        // getNextStartedActivity consumes the intent it returns.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            // Looper time advances 50 ms and the thread also sleeps 50 ms of real time, so work on
            // other threads such as ffmpeg runs can finish and post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A timeout fails the test here, whereas awaitToast hands back null.
        assertNotNull("no activity was started", next);
        return next;
    }

    /** Lets the main thread run until a toast shows, and returns its text. */
    public static String awaitToast(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The latest toast stays null until a toast is shown after the last reset.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Makes the file hold text, which no player or ffmpeg reads as media. */
    public static void spoil(File file) throws IOException {
        Files.write(file.toPath(), "no video here".getBytes(StandardCharsets.US_ASCII));
    }

    /** Registers a media store whose video and audio tables hold the given files. */
    public static void mediaStore(File... files) {
        // The file list is replaced by a new copy of the arguments, so with no files the store
        // answers with no rows.
        MediaStoreProvider.files = new ArrayList<>(Arrays.asList(files));
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static Uri contentUri(File file) {
        // The id is the file's place in the list plus one; an unregistered file gives index -1 and
        // so id 0, which matches no row.
        return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(MediaStoreProvider.files.indexOf(file) + 1));
    }

    /** The device's media store: a row per registered file, its _ID its place in the list plus one. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test thread fills it and the provider instance Robolectric creates reads
         * the same list.
         */
        static List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The same columns are returned whatever projection is asked; the duration and date
            // added are 0, and the title and artist are null.
            String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
                    MediaStore.Video.Media.DURATION, MediaStore.MediaColumns.DATE_ADDED,
                    MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.ARTIST};
            MatrixCursor cursor = new MatrixCursor(columns);
            String id = uri.getLastPathSegment();
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // An all-digit last segment is an id and picks only row i + 1. Any other uri keeps
                // rows whose path contains the first selection argument with its % signs removed,
                // so "%Video Editor%" matches .../Video Editor/video_1.mp4. With no arguments
                // every row is kept, and the selection text itself is ignored.
                boolean wanted = id.matches("\\d+") ? id.equals(String.valueOf(i + 1))
                        : selectionArgs == null || f.getPath().contains(selectionArgs[0].replace("%", ""));
                if (wanted) {
                    cursor.addRow(new Object[]{i + 1, f.getPath(), f.getName(), f.length(), 0, 0, null, null});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No type, insert, delete or update is carried out; the last two always report 0 rows
            // changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
