/*
 * Wires each tool button to a video picker and each list button straight to its list screen. A
 * tool click stores the target class and a type string in fields, then starts a GET_CONTENT
 * picker. onActivityResult reads those fields back and starts that class, passing the picked
 * video's file path as "videourl" and the type as "type". Several buttons share video_edit and
 * differ only by type. Storage permissions are requested on each creation while write access is
 * missing.
 */
package com.lornevex.video_editor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.lornevex.Editorfunctions.AddMusicEditor;
import com.lornevex.Editorfunctions.CutVideoEditor;
import com.lornevex.Editorfunctions.FastmotionEditor;
import com.lornevex.Editorfunctions.FrameEditor;
import com.lornevex.Editorfunctions.Gradianteditor;
import com.lornevex.Editorfunctions.RotateEditor;
import com.lornevex.Editorfunctions.SlowmotionEditor;
import com.lornevex.Editorfunctions.SplitEditor;
import com.lornevex.Editorfunctions.video_edit;

/**
 * The start screen: a button for each tool, which asks for a video and opens the tool on it, and
 * one for each saved list.
 */
public class MainActivity extends Activity {

	/**
	 * Request code that ties the picker's result to a tool click; results under any other code
	 * open nothing.
	 */
	private static final int PICK_VIDEO = 1;

	/**
	 * Set on every tool click and read when the picker returns, so the last click before the
	 * result decides which tool opens.
	 */
	private Class<?> pickedTool;
	private String pickedType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The check runs only from API 23 on and tests only write access; when write access is
		// missing, read and write are requested together.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		}
		tool(R.id.btn_addmusic, AddMusicEditor.class, "addmusic");
		tool(R.id.btn_cut, CutVideoEditor.class, "cut");
		tool(R.id.btn_fastmotion, FastmotionEditor.class, "fastmotion");
		tool(R.id.btn_slowmotion, SlowmotionEditor.class, "slowmotion");
		tool(R.id.btn_rotate, RotateEditor.class, "rotate");
		tool(R.id.btn_frame, FrameEditor.class, "frame");
		tool(R.id.btn_gradient, Gradianteditor.class, "gradient");
		tool(R.id.btn_split, SplitEditor.class, "split");
		tool(R.id.btn_effects, VideoEffect.class, "effects");
		// These five share video_edit and reach it only through different type strings.
		tool(R.id.btn_compress, video_edit.class, "compress");
		tool(R.id.btn_extractimages, video_edit.class, "extractimages");
		tool(R.id.btn_extractaudio, video_edit.class, "extractaudio");
		tool(R.id.btn_fadeinout, video_edit.class, "fadeinout");
		tool(R.id.btn_reverse, video_edit.class, "reverse");
		list(R.id.btn_myvideos, MyVideoList.class);
		list(R.id.btn_myaudio, MyAudioList.class);
		list(R.id.btn_myimages, MyImagesList.class);
	}

	private void tool(int buttonId, final Class<?> tool, final String type) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickedTool = tool;
				pickedType = type;
				// Any app that can return video content may answer; its result comes back through
				// onActivityResult under PICK_VIDEO.
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("video/*");
				startActivityForResult(pick, PICK_VIDEO);
			}
		});
	}

	private void list(int buttonId, final Class<?> list) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, list));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no uri, opens nothing.
		if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Intent intent = new Intent(this, pickedTool);
			intent.putExtra("videourl", videoPath(data.getData()));
			intent.putExtra("type", pickedType);
			startActivity(intent);
		}
	}

	/** A file uri's own path, or a content uri's DATA column in the media store. */
	private String videoPath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Only the first row of the query is read, and the cursor closes when the try ends.
		try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		}
	}
}
