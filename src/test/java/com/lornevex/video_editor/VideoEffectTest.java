/*
 * Tests the VideoEffect screen under Robolectric: open starts it on a clip, and tap clicks one
 * thumbnail in its effect list. The tests then check the preview's filter and the chosen index,
 * what Done hands to DisplayVideo, that effects and thumbnail assets match in number, the failure
 * path when nothing can be written, and the swap of the preview view each time playback ends. Done
 * renders through the GPUMp4Composer stub, which copies the source unchanged, so the output can be
 * checked against the clip by length.
 */
package com.lornevex.video_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.Editorfunctions.EffectType;
import com.lornevex.Editorfunctions.PlayerGlView;
import com.lornevex.Editorfunctions.VideoFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoEffectTest {

    /**
     * The clip's path is registered with ShadowMediaPlayer as 2000 ms long with no preparation
     * delay before the activity starts, because Robolectric's player fails setDataSource on a
     * source it has no media info for.
     */
    private VideoEffect open(File clip) throws Exception {
        // the preview player reads the same file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip.getPath())),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        Device.mediaStore();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoEffect.class)
                .putExtra("videourl", clip.getPath()).putExtra("type", "effects");
        // setup() runs create, start and resume, so the effect list and the preview exist before
        // open returns.
        VideoEffect effect = Robolectric.buildActivity(VideoEffect.class, start).setup().get();
        Device.prepare((VideoView) effect.findViewById(R.id.vv), clip.getPath(), 2000);
        return effect;
    }

    /**
     * RecyclerView binds view holders only in a layout pass, which Robolectric does not run by
     * itself, so the list is measured and laid out at 2000 by 200 first; without that,
     * findViewHolderForAdapterPosition returns null and the click throws.
     */
    private static void tap(VideoEffect effect, int position) {
        RecyclerView row = effect.findViewById(R.id.rveffect);
        row.measure(2000, 200);
        row.layout(0, 0, 2000, 200);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aTappedThumbnailShowsItsEffectOnThePreviewAndPicksIt() throws Exception {
        VideoEffect effect = open(Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 2));
        tap(effect, 2);
        RelativeLayout rl = effect.findViewById(R.id.rl);
        // The preview is taken to be rl's last child, so the screen must add its player view after
        // the others.
        PlayerGlView preview = (PlayerGlView) rl.getChildAt(rl.getChildCount() - 1);
        VideoFilter filter = ReflectionHelpers.getField(preview, "filter");
        // Filters are compared by fragment shader because each createFilter call makes a new
        // object; the private field "filter" is read by reflection, so renaming it breaks this
        // test.
        assertEquals(EffectType.createFilter(EffectType.createEffectList().get(2), effect).getFragmentShader(),
                filter.getFragmentShader());
        assertEquals(2, effect.selectedIndex);
    }

    @Test
    public void doneRendersThePickedEffectAndShowsIt() throws Exception {
        File clip = Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 2);
        VideoEffect effect = open(clip);
        tap(effect, 1);
        effect.findViewById(R.id.btn_done1).performClick();
        Intent result = Device.awaitNextActivity(effect, 30_000);
        assertEquals(DisplayVideo.class.getName(), result.getComponent().getClassName());
        File out = new File(result.getStringExtra("filepath"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Video Editor"), out.getParentFile());
        // Equal lengths hold because the composer stub copies the source byte for byte.
        assertEquals(clip.length(), out.length());
    }

    @Test
    public void theEffectsAndTheirThumbnailsAgreeInNumber() throws Exception {
        // Each effect needs exactly one file under the Thumb assets, and there must be more than
        // one effect.
        assertTrue(EffectType.createEffectList().size() > 1);
        assertEquals(EffectType.createEffectList().size(), RuntimeEnvironment.getApplication().getAssets().list("Thumb").length);
    }

    @Test
    public void aFailedRenderClosesTheOverlayAndSaysSo() throws Exception {
        VideoEffect effect = open(Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 2));
        // the output folder's name is taken by a file, so nothing can be written there
        new File(Environment.getExternalStorageDirectory(), "Video Editor").createNewFile();
        tap(effect, 1);
        effect.findViewById(R.id.btn_done1).performClick();
        assertEquals("Invalid file format...", Device.awaitToast(30_000));
        assertEquals(View.GONE, effect.findViewById(R.id.rl_prog).getVisibility());
    }

    @Test
    public void eachEndOfThePreviewPutsOneNewPlayerViewInPlaceOfTheLast() throws Exception {
        VideoEffect effect = open(Device.clip(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 2));
        VideoView video = effect.findViewById(R.id.vv);
        ViewGroup rl = effect.findViewById(R.id.rl);
        PlayerGlView first = previewIn(rl);
        // The completion listener is fired twice by hand, with null as its player, to stand for
        // two ends of playback.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        PlayerGlView last = previewIn(rl);
        assertTrue(first != last);
        assertEquals(-1, rl.indexOfChild(first));
    }

    /** The one player view in rl. */
    private static PlayerGlView previewIn(ViewGroup rl) {
        PlayerGlView found = null;
        for (int i = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i) instanceof PlayerGlView) {
                // A second PlayerGlView in rl fails the test here, so the old view must be gone
                // once the new one is added; null is returned when rl holds none.
                assertEquals(null, found);
                found = (PlayerGlView) rl.getChildAt(i);
            }
        }
        return found;
    }
}
