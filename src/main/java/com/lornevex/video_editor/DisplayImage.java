/*
 * Changes only which folder MyImagesList lists, taking it from the intent's "filepath" extra.
 */
package com.lornevex.video_editor;

import java.io.File;

/**
 * Lists the images in the folder named by the "filepath" extra, as My images does its folder.
 */
public class DisplayImage extends MyImagesList {

	@Override
	protected File imageFolder() {
		return new File(getIntent().getStringExtra("filepath"));
	}
}
