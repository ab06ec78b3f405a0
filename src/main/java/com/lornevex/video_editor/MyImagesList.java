/*
 * Shows the entries of the image_list folder under external storage in a grid, where the user can
 * open or delete them. onCreate sets up the title, banner and back button, configures the shared
 * ImageLoader, and then calls loadImageList. loadImageList reads one level of the folder from
 * imageFolder() into imagePaths and hands that list, reversed, to ImageListAdapter. openImage
 * counts each open in AppUtils.displayCount before starting SingleImageActivity. showDeleteDialog
 * removes a row only after its file is deleted, and both back paths lead to MainActivity.
 */
package com.lornevex.video_editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.lornevex.Editorfunctions.CacheKeyGenerator;
import com.lornevex.Editorfunctions.DisplayOptions;
import com.lornevex.Editorfunctions.ImageListAdapter;
import com.lornevex.Editorfunctions.ImageLoader;
import com.lornevex.Editorfunctions.ImageLoaderConfig;
import com.lornevex.Editorfunctions.MemoryCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyImagesList extends Activity {

	ImageLoader imageLoader;
	GridView gridView;
	/**
	 * onCreate resets this to an empty list, and nothing in this class adds to it.
	 */
	public static List<StringTriple> imageItems;
	ImageListAdapter imageAdapter;
	ImageView backButton;
	/**
	 * Holds the most recent listFiles result, which is null when the folder could not be read.
	 */
	File[] imageFiles;

	/**
	 * loadImageList appends to this without clearing it, and the same object is given to
	 * ImageListAdapter.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	TextView imageTitleView;
	LinearLayout imageProgressLayout, imageExitLayout;

	/**
	 * Returns false without sending anything on emulated storage, and true after sending
	 * otherwise. onCreate ignores the result, and loadImageList reads the folder directly.
	 */
	public static boolean broadcastMediaMounted(Context context) {
		if (Environment.isExternalStorageEmulated()) {
			return false;
		}
		// ask the system to rescan the non-emulated external storage; MEDIA_MOUNTED is the
		// system's own broadcast, which an app may not send
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri
				.parse("file://" + Environment.getExternalStorageDirectory());
		intent.setData(uri);
		context.sendBroadcast(intent);

		return true;
	}

	/**
	 * Configures the process-wide ImageLoader singleton with memory and disk caching and
	 * 2-byte-per-pixel RGB_565 bitmaps.
	 */
	private void initImageLoader()
	{
		DisplayOptions defaultOptions = new DisplayOptions.DisplayOptionsBuilder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.memoryCache(new MemoryCache(400))
				.build();
		ImageLoaderConfig config = new ImageLoaderConfig.Builder(
				getApplicationContext())
				.cacheKeyGenerator(new CacheKeyGenerator())
				.defaultDisplayOptions(defaultOptions).build();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}
	/**
	 * The folder whose images are listed: image_list under external storage.
	 */
	protected File imageFolder() {
		String storagePath = Environment.getExternalStorageDirectory()
				+ "";
		return new File(storagePath, getResources().getString(
				R.string.image_list)
		);
	}

	/**
	 * Lists only the top level of imageFolder() and adds every entry without filtering by
	 * type. If the folder is not a directory, no adapter is set and the grid stays empty.
	 */
	public void loadImageList() {

		File imageDir = imageFolder();
		if (imageDir.isDirectory()) {

			imageFiles = imageDir.listFiles();
			// listFiles answers null where the folder cannot be read
			for (int i = 0; imageFiles != null && i < imageFiles.length; i++) {
				imagePaths.add(imageFiles[i].getAbsolutePath());
			}
			// listFiles guarantees no particular order, so the grid shows the filesystem's listing
			// reversed. A listing of [x, y, z] is displayed as [z, y, x].
			Collections.reverse(imagePaths);
			imageAdapter = new ImageListAdapter(MyImagesList.this, imagePaths);
			gridView.setAdapter(imageAdapter);

		}
	}

	/**
	 * position must be the file's current row in the adapter. The row is removed only when the
	 * file existed and delete() returned true. The dialog closes either way, so a failed delete
	 * changes nothing visible.
	 */
	public void showDeleteDialog(final String filePath, final int position) {

		final Dialog dialog = new Dialog(MyImagesList.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.deletedialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView btnno = (TextView) dialog.findViewById(R.id.btnno);
		TextView btnyes = (TextView) dialog.findViewById(R.id.btnyes);
		imageExitLayout = (LinearLayout) dialog.findViewById(R.id.llexit);

		btnyes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				File file;
				file = new File(filePath);
				if (file.exists()) {

					if (file.delete()) {
						imageAdapter.removeItem(position);
						imageAdapter.notifyDataSetChanged();
					}
				}
				dialog.dismiss();

			}
		});
		btnno.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View arg0) {

				dialog.dismiss();
			}
		});
		dialog.show();
	}




	/**
	 * Increments the static AppUtils.displayCount on every call, before the viewer starts.
	 */
	public void openImage(String filepath, int position) {
		AppUtils.displayCount++;
		Intent i = new Intent(MyImagesList.this, SingleImageActivity.class);
		i.putExtra("imageurl",filepath);
		i.putExtra("fromactivity", "other");
		i.putExtra("pos","pos");
		startActivity(i);

	}

	/**
	 * The title-bar back button starts MainActivity with no flags, while the system back key adds
	 * CLEAR_TOP and CLEAR_TASK before finishing.
	 */
	@Override
	public void onBackPressed() {
		Intent i =new Intent(MyImagesList.this,MainActivity.class);
		i.addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
		);
		startActivity(i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_imagelist);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		imageTitleView = (TextView) findViewById(R.id.texttitle);
		imageProgressLayout=(LinearLayout)findViewById(R.id.pd1);
		broadcastMediaMounted(MyImagesList.this);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Montserrat-SemiBold.ttf");
		imageTitleView.setTypeface(tf);
		imageItems = new ArrayList<StringTriple>();
		gridView = (GridView) findViewById(R.id.list);
		backButton = (ImageView) findViewById(R.id.btnbackpress1);
		AdView adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
		LinearLayout bannerContainer=(LinearLayout)findViewById(R.id.banner_container);
		bannerContainer.addView(adView);
		adView.loadAd();

		// Scales a 90x90 size laid out for a 1080x1920 screen to the real display. On a 1440x2560
		// screen, for example, 90*1440/1080 = 120 and 90*2560/1920 = 120.
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
				90 * getResources().getDisplayMetrics().widthPixels / 1080,
				90 * getResources().getDisplayMetrics().heightPixels / 1920);
		backParams.gravity = Gravity.CENTER;
		backButton.setLayoutParams(backParams);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(MyImagesList.this, MainActivity.class);
				startActivity(intent);
				finish();

			}
		});
		initImageLoader();

		// Runs after initImageLoader, so the loader is set up before the adapter exists.
		loadImageList();

	}
}
