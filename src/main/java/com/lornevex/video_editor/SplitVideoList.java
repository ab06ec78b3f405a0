/*
 * Turns the split's output pattern into a folder name: for "/x/parts/part%d.mp4" it returns
 * "parts", the parent directory's name.
 */
package com.lornevex.video_editor;

import java.io.File;

/**
 * Lists the parts that the split wrote, as My videos lists its folder: the "filepath" extra is
 * the parts' path pattern, and the parts are the videos in its folder.
 */
public class SplitVideoList extends MyVideoList {

	@Override
	protected String videoFolderName() {
		return new File(getIntent().getStringExtra("filepath")).getParentFile().getName();
	}
}
