/*
 * Drives the frame, gradient and split editor screens under Robolectric on clips that ffmpeg makes
 * on the host, then checks what they write by probing pixels, durations and keyframes. Each test
 * builds a clip and opens its screen through open, which registers the clip with the shadow media
 * retriever and player. It then clicks through the screen and waits on the main looper for the
 * next started activity, whose "filepath" extra names the result. Refusals are checked instead
 * through the latest toast and the lack of a started activity. The frame and gradient tests share
 * renderWithOverlay, and the split tests share enterLength.
 */
package com.lornevex.Editorfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.video_editor.Device;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;
import com.lornevex.video_editor.SplitVideoList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

/** Frame and gradient lay their overlay over the video; split cuts it into parts of a length. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAndSplitTest {

    /**
     * The retriever's width, height and frame are registered before the activity is built, because
     * setup() runs its creation. The unreadable-video test shows a screen closing during that step
     * when the retriever fails. The player is prepared only afterwards, since the VideoView exists
     * once the layout is inflated; seconds become milliseconds, so 2.5 gives 2500.
     */
    private static <T extends Activity> T open(Class<T> editor, File clip, double seconds) throws Exception {
        Device.retriever(clip.getPath(), 160, 120);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), editor)
                .putExtra("videourl", clip.getPath()).putExtra("type", "edit");
        T screen = Robolectric.buildActivity(editor, start).setup().get();
        Device.prepare((VideoView) screen.findViewById(R.id.vv), clip.getPath(), (int) (seconds * 1000));
        return screen;
    }

    /** A black clip with a tone. */
    private static File blackClip(double seconds) throws Exception {
        // Both lavfi sources last the given seconds, and Device.clip keeps the shorter, so the
        // clip is exactly that long; every call rewrites the same Movies/black.mp4.
        return Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/black.mp4"),
                "color=c=black:s=160x120:d=" + seconds, "sine=duration=" + seconds);
    }

    /**
     * Taps the overlay at position in the editor's row, presses done twice, as a quick finger
     * would, and returns the one rendered video, which keeps the whole 2.5 s clip.
     */
    private static File renderWithOverlay(Activity editor, int row, int position) throws Exception {
        RecyclerView list = editor.findViewById(row);
        // findViewHolderForAdapterPosition gives null for items that are not laid out, so the list
        // is measured and laid out at 1000x200 first so the tapped position has a holder.
        list.measure(1000, 200);
        list.layout(0, 0, 1000, 200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        editor.findViewById(R.id.btn_done).performClick();
        editor.findViewById(R.id.btn_done).performClick();
        // Rendering runs through ffmpeg, so up to 120 s of main-looper time is allowed before the
        // next screen must appear.
        Intent result = Device.awaitNextActivity(editor, 120_000);
        assertEquals(DisplayVideo.class.getName(), result.getComponent().getClassName());
        // No toast means the second press of done raised no complaint.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        File out = new File(result.getStringExtra("filepath"));
        assertEquals(2.5, Device.seconds(out), 0.15);
        return out;
    }

    @Test
    public void aFrameShowsItsColourAroundTheVideo() throws Exception {
        FrameEditor editor = open(FrameEditor.class, blackClip(2.5), 2.5);
        // frame1 is the red frame; its middle is open
        int[] edge = Device.pixel(renderWithOverlay(editor, R.id.rvfrm, 1), 0, 160, 2, 60);
        // Pixel x 2, y 60 of the first frame sits on the left edge, halfway down the 160x120
        // picture. The clip is black there, so red above 200 with green and blue below 100 can
        // only come from the overlay.
        assertTrue(Arrays.toString(edge), edge[0] > 200 && edge[1] < 100 && edge[2] < 100);
    }

    @Test
    public void aGradientTintsThePicture() throws Exception {
        Gradianteditor editor = open(Gradianteditor.class, blackClip(2.5), 2.5);
        // gradiant3 is a half-transparent blue
        int[] middle = Device.pixel(renderWithOverlay(editor, R.id.rvgrd, 3), 0, 160, 80, 60);
        // Pixel 80, 60 is the centre of the black picture, whose channels start at zero, so blue
        // above 80 with red kept under 60 shows the tint reached the middle.
        assertTrue(Arrays.toString(middle), middle[2] > 80 && middle[0] < 60);
    }

    @Test
    public void aVideoTheRetrieverCannotReadClosesEachOverlayAndSplitScreen() throws Exception {
        File clip = blackClip(2);
        // Any retriever call on this clip's data source now throws, and nothing else is registered
        // for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(clip.getPath()), new IllegalArgumentException());
        for (Class<? extends Activity> screen : Arrays.asList(FrameEditor.class, Gradianteditor.class, SplitEditor.class)) {
            // Resetting keeps the toast checked below to the one from this screen, not from the
            // previous turn of the loop.
            ShadowToast.reset();
            // This intent carries no "type" extra; each screen must still close on the retriever's
            // failure.
            Intent start = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("videourl", clip.getPath());
            Activity editor = Robolectric.buildActivity(screen, start).setup().get();
            assertTrue(screen.getSimpleName(), editor.isFinishing());
            assertEquals("Invalid file format...", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void doneWithNoOverlayChosenSaysSo() throws Exception {
        File clip = blackClip(2);
        // The clip is registered again by the second open on the same path, and each screen's own
        // refusal text is checked right after its done press.
        open(FrameEditor.class, clip, 2).findViewById(R.id.btn_done).performClick();
        assertEquals("Add Frame On Video...", ShadowToast.getTextOfLatestToast());
        open(Gradianteditor.class, clip, 2).findViewById(R.id.btn_done).performClick();
        assertEquals("Add Gradiant On Video...", ShadowToast.getTextOfLatestToast());
    }

    /** Enters the length and presses done; no view holds the focus as the device sees it. */
    private static void enterLength(SplitEditor editor, String seconds) {
        ((EditText) editor.findViewById(R.id.edt)).setText(seconds);
        editor.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void splitCutsPartsOfTheEnteredLengthAndListsThem() throws Exception {
        // A 10 s testsrc clip at 10 fps; with a length of 4 the parts are 4, 4 and 2 s, so three
        // files are expected.
        File clip = Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/ten.mp4"), 10);
        SplitEditor editor = open(SplitEditor.class, clip, 10);
        enterLength(editor, "4");
        Intent result = Device.awaitNextActivity(editor, 120_000);
        assertEquals(SplitVideoList.class.getName(), result.getComponent().getClassName());
        // The result names one part; its parent is the folder that holds every part.
        File folder = new File(result.getStringExtra("filepath")).getParentFile();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "SplitVideo"), folder);
        File[] parts = folder.listFiles();
        assertEquals(3, parts.length);
        // a 4 s part at 10 fps has its keyframe at its start and none after it
        assertEquals("1", Device.run("sh", "-c", "ffprobe -v error -select_streams v -skip_frame nokey -show_entries frame=pts -of csv=p=0 '"
                + parts[0] + "' | grep -c '[0-9]'"));

        // The parts are put in the media store before the list screen is built from the same
        // result intent, so its grid has rows to show.
        Device.mediaStore(parts);
        SplitVideoList list = Robolectric.buildActivity(SplitVideoList.class, result).setup().get();
        assertEquals(3, ((GridView) list.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void noLengthOrOneOutsideTheClipIsRefused() throws Exception {
        SplitEditor editor = open(SplitEditor.class, blackClip(10), 10);
        // the entry takes the focus when the screen opens, so done can hide its keyboard untouched
        assertSame(editor.findViewById(R.id.edt), editor.getWindow().getDecorView().findFocus());
        // The bounds themselves are refused: with a 10 s clip, both 1 and 10 give this text.
        String outside = "Enter duration between 1 to10";
        String[][] refusals = {{"", "Add segment Seconds..."}, {"1", outside}, {"10", outside}};
        for (String[] refusal : refusals) {
            enterLength(editor, refusal[0]);
            // Idling runs any work that done posted to the main thread before the toast and
            // started activity are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            // The same editor takes all three entries; getNextStartedActivity consumes what it
            // returns, so null here means this entry started nothing.
            assertEquals(null, shadowOf(editor).getNextStartedActivity());
        }
    }
}
