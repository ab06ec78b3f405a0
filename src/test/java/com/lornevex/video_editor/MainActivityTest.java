/*
 * Clicks MainActivity's buttons and checks the intents it starts. pick clicks a tool button and
 * takes the ACTION_GET_CONTENT request it started for a result. It answers that request with
 * RESULT_OK and the chosen uri, then returns the activity the screen starts next. The first test
 * covers a content uri resolved through Device's media store and a file uri; the second covers the
 * three list buttons.
 */
package com.lornevex.video_editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lornevex.Editorfunctions.video_edit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent pick(MainActivity main, int button, Uri picked) {
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result is delivered against the same request intent, so its request code matches the
        // one the screen asked with.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aToolOpensOnThePickedVideosPathWithItsType() throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
        video.getParentFile().mkdirs();
        video.createNewFile();
        // Registering the empty file gives it id 1, so the content uri from contentUri resolves to
        // its path through the store.
        Device.mediaStore(video);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // a content uri names its file in the media store
        Intent tool = pick(main, R.id.btn_reverse, Device.contentUri(video));
        assertEquals(video_edit.class.getName(), tool.getComponent().getClassName());
        assertEquals(video.getPath(), tool.getStringExtra("videourl"));
        assertEquals("reverse", tool.getStringExtra("type"));

        // a file uri is its own path
        tool = pick(main, R.id.btn_compress, Uri.fromFile(video));
        assertEquals(video.getPath(), tool.getStringExtra("videourl"));
        assertEquals("compress", tool.getStringExtra("type"));
    }

    @Test
    public void theListButtonsOpenTheSavedLists() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btn_myvideos, R.id.btn_myaudio, R.id.btn_myimages};
        Class<?>[] lists = {MyVideoList.class, MyAudioList.class, MyImagesList.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each started intent is consumed as it is read, so every turn sees only its own
            // button's screen.
            assertEquals(lists[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
