/*
 * Copies the "filepath" extra into the intent's "videourl" extra before SavedVideo's onCreate
 * runs, so the copy is already there for it.
 */
package com.lornevex.video_editor;

import android.os.Bundle;

/**
 * Plays the video that an editor saved, named by the "filepath" extra, in SavedVideo's player.
 */
public class DisplayVideo extends SavedVideo {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("videourl", getIntent().getStringExtra("filepath"));
		super.onCreate(savedInstanceState);
	}
}
