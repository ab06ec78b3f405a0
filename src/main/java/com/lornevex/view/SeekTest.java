/*
 * A plain stand-in for the device probe that would time whether the media player seeks
 * accurately within an MP3. No probe runs here: the answer is the one kept in the preferences,
 * false until one is kept, so that playback seeks in the whole file.
 */
package com.lornevex.view;

import android.content.SharedPreferences;

public class SeekTest {

    /**
     * Key of the boolean read here; nothing in this class stores it, so until something else
     * writes it the answer is false.
     */
    private static final String PREF_SEEK_TEST_RESULT = "seek_test_result";

    public static boolean canSeekAccurately(SharedPreferences prefs) {
        return prefs.getBoolean(PREF_SEEK_TEST_RESULT, false);
    }
}
