/*
 * Lists saved videos from the folder named by app_name under external storage, using the
 * MediaStore video table for names and paths, and lets the user open or delete them. loadVideoList
 * creates the folder if needed and requests a media scan of each file in it. It then queries
 * MediaStore for videos whose path contains the folder name, newest _ID first, and resolves each
 * row's path through getVideoPath. Only rows whose file exists go into the static videoItems list
 * as (name, content URI, path), which backs VideoListAdapter. onCreate wraps loadVideoList so that
 * a SecurityException leaves the grid empty.
 */
package com.lornevex.video_editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.lornevex.Editorfunctions.CacheKeyGenerator;
import com.lornevex.Editorfunctions.DisplayOptions;
import com.lornevex.Editorfunctions.ImageLoader;
import com.lornevex.Editorfunctions.ImageLoaderConfig;
import com.lornevex.Editorfunctions.MemoryCache;
import com.lornevex.Editorfunctions.VideoListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyVideoList extends Activity {
	TextView videoTitleView;
	LinearLayout videoProgressLayout, videoExitLayout;
	ImageView backButton;
	public static List<StringTriple> videoItems;
	ImageLoader videoImageLoader;
	GridView gridView;
	VideoListAdapter videoAdapter;
	Cursor videoCursor;

	/**
	 * Reads the _ID of the cursor's current row as a decimal string (42 becomes "42") for
	 * appending to the content URI. getColumnIndexOrThrow throws IllegalArgumentException if the
	 * column is absent.
	 */
	private String getVideoId(Cursor cursor) {
		return "" + cursor.getLong(cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
	}

	/**
	 * Returns false without sending anything on emulated storage, and true after sending
	 * otherwise. onCreate ignores the result.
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
		videoImageLoader = ImageLoader.getInstance();
		videoImageLoader.init(config);
	}

	/**
	 * Asks only for the DATA column of the given content URI and returns it from the first row.
	 * The finally block closes the cursor even when the lookup throws.
	 */
	public String getVideoPath(Context context, Uri uri) {

		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Video.Media.DATA};
			cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The folder under external storage whose videos are listed: app_name.
	 */
	protected String videoFolderName() {
		return getString(R.string.app_name);
	}

	/**
	 * mkdirs creates the videoFolderName() folder when it is absent. As a result, the no-videos toast
	 * appears only when the folder still does not exist afterwards.
	 */
	public void loadVideoList()
	{

		File file;
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/";
		file = new File(path + videoFolderName());

		file.mkdirs();

		if(file.exists()){
			File[] listFile=file.listFiles();
			if (listFile != null)
			{
				for (File values : listFile)
				{


					// Only regular files in the top level are scanned; subfolders are neither
					// scanned nor entered.
					if (values.isFile())
					{
						// scanFile starts the scan and returns at once; the MediaStore query below
						// runs without waiting for it.
						MediaScannerConnection.scanFile(MyVideoList.this, new String[] {
										values.getAbsolutePath() },
								null,
								new MediaScannerConnection.OnScanCompletedListener() {

									@Override
									public void onScanCompleted(String path, Uri uri) {


									}
								});
					}
				}
				// LIKE pattern: any path containing the folder name anywhere matches, not only files in
				// the folder above.
				String[] selectionArgs = { "%"+ videoFolderName()+ "%" };

				String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
						MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
						MediaStore.Video.Media.DURATION,MediaStore.Video.Media.DATE_ADDED};
				// Because the cursor comes from managedQuery, the activity manages its lifecycle,
				// and it is not closed here.
				videoCursor = managedQuery(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						projection,
						MediaStore.Video.Media.DATA + " like ? ",
						selectionArgs,
						MediaStore.Video.Media._ID + " DESC");
				videoCursor.moveToFirst();

				// moveToFirst returns false for an empty result. No rows are read then, but an
				// adapter over the empty list is still set.
				if (videoCursor.moveToFirst()) {
					do {
						// Get the field values
						Uri uri = Uri.withAppendedPath(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								getVideoId(videoCursor));

						int nameColumnIndex = videoCursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
						String name = videoCursor.getString(nameColumnIndex);

						File videoFile = new File(getVideoPath(
								getApplicationContext(), uri));
						// Rows whose file is no longer on disk are skipped, so the grid shows only
						// files that are still present.
						if (videoFile.exists())
						{
							// Each triple holds, in order, the display name, the content URI as a
							// string and the file path.
							videoItems.add(new StringTriple(name, uri
									.toString(), getVideoPath(
									getApplicationContext(), uri)));
						}
					} while (videoCursor.moveToNext());

				}

				// The adapter receives the same static list object that the loop above filled.
				videoAdapter = new VideoListAdapter(MyVideoList.this, videoItems);
				gridView.setAdapter(videoAdapter);
			}

		}
		else
		{
			Toast.makeText(getApplicationContext(),"No Saved Video ",Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * position must be the file's current row in the adapter. The row is removed only when the
	 * file existed and delete() returned true. The dialog closes either way, so a failed delete
	 * changes nothing visible.
	 */
	public void showDeleteDialog(final String filePath,final int position) {

		final Dialog dialog = new Dialog(MyVideoList.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.deletedialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView btnno = (TextView) dialog.findViewById(R.id.btnno);
		TextView btnyes = (TextView) dialog.findViewById(R.id.btnyes);
		videoExitLayout = (LinearLayout) dialog.findViewById(R.id.llexit);

		btnyes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				File file;
				file = new File(filePath);
				if (file.exists()) {
					if (file.delete()) {
						videoAdapter.removeItem(position);
						videoAdapter.notifyDataSetChanged();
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
	 * Opens SavedVideo with the path under "videourl" and "fromactivity" set to "other".
	 */
	public void openVideo(String filepath, int position) {
		Intent i=new Intent(MyVideoList.this,SavedVideo.class);
		i.putExtra("videourl",filepath);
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
		Intent i =new Intent(MyVideoList.this,MainActivity.class);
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
		setContentView(R.layout.my_videolist);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		videoTitleView=(TextView)findViewById(R.id.texttitle);
		videoProgressLayout=(LinearLayout)findViewById(R.id.pd1);
		Log.e("jdoe","hello");
		broadcastMediaMounted(MyVideoList.this);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Montserrat-SemiBold.ttf");
		videoTitleView.setTypeface(tf);
		// Replaced before loadVideoList appends to it, so each onCreate starts from an empty list.
		videoItems = new ArrayList<StringTriple>();
		gridView = (GridView) findViewById(R.id.list);
		backButton = (ImageView) findViewById(R.id.btnbackpress1);

		// Scales a 90x90 size laid out for a 1080x1920 screen to the real display. On a 540x960
		// screen, for example, 90*540/1080 = 45 and 90*960/1920 = 45.
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
				90 * getResources().getDisplayMetrics().widthPixels / 1080,
				90 * getResources().getDisplayMetrics().heightPixels / 1920);
		backParams.gravity = Gravity.CENTER;
		backButton.setLayoutParams(backParams);
		AdView adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
		LinearLayout bannerContainer=(LinearLayout)findViewById(R.id.banner_container);
		bannerContainer.addView(adView);
		adView.loadAd();
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(MyVideoList.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		initImageLoader();
		// Only SecurityException is caught. Any other exception from loadVideoList, such as
		// IllegalArgumentException for a missing column, still propagates out of onCreate.
		try
		{
			loadVideoList();
		} catch (SecurityException e) {
			// storage permission missing: leave the list empty
		}
	}
}
