/*
 * Shows the mp3 files under the audio_list folder of external storage in a grid, where the user
 * can play or delete them. onCreate sets up the title, banner and back button, configures the
 * shared ImageLoader, and then calls loadAudioList. loadAudioList walks the folder recursively
 * through scanDirectory, collects paths into audioPaths and hands that list, reversed, to
 * AudioListAdapter. playAudio and showDeleteDialog each act on a file path and grid position. A
 * confirmed delete removes the file first and drops its row only after that succeeds, and both
 * back paths return to MainActivity.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.lornevex.Editorfunctions.AudioListAdapter;
import com.lornevex.Editorfunctions.CacheKeyGenerator;
import com.lornevex.Editorfunctions.DisplayOptions;
import com.lornevex.Editorfunctions.ImageLoader;
import com.lornevex.Editorfunctions.ImageLoaderConfig;
import com.lornevex.Editorfunctions.MemoryCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyAudioList extends Activity {
	TextView audioTitleView;
	LinearLayout audioProgressLayout, audioExitLayout;
	ImageView backButton;

    /**
     * Only scanDirectory fills this list, and it appends without clearing. The same list object is
     * then passed to AudioListAdapter.
     */
    private ArrayList<String> audioPaths = new ArrayList<String>();
    /**
     * Each entry is tested with endsWith against the full path, so the test is case-sensitive and
     * needs no leading dot: "a.mp3" matches and "a.MP3" does not.
     */
    String[] audioExtensions={"mp3"};

    /**
     * Walks depth-first, entering each subfolder at the point where listFiles returns it, so a
     * subfolder's files sit between its siblings' entries. A path that is not a directory adds
     * nothing, and neither does an empty or unreadable one, because listFiles then returns null or
     * an empty array.
     */
    private  void scanDirectory(String path){
        File file=new File(path);
        if(file.isDirectory())
        {
            File[] listFile=file.listFiles();

            if (listFile != null && listFile.length>0) {

                for (File values : listFile)
                {

                    if(values.isDirectory())
                    {
                        scanDirectory(values.getAbsolutePath());
                    }
                    else
                    {
                        // A path that ends in several listed extensions is added once for each
                        // match. With the single entry here, each file is added at most once.
                        for(int counter=0;counter<audioExtensions.length;counter++)
                        {
                            if(values.getAbsolutePath().endsWith(audioExtensions[counter])){
                                audioPaths.add(values.getAbsolutePath());
                            }
                        }
                    }
                }

            }

        }

    }

	/**
	 * onCreate resets this to an empty list, and nothing in this class adds to it.
	 */
	public static List<StringTriple> audioItems;
	ImageLoader audioImageLoader;
	GridView gridView;
	AudioListAdapter audioAdapter;
	Cursor audioCursor;

	public static boolean broadcastMediaMounted(Context context) {
		if (Environment.isExternalStorageEmulated()) {
			return false;
		}
		// ask the system to rescan the non-emulated external storage
		Intent intent = new Intent(
				Intent.ACTION_MEDIA_MOUNTED);
		Uri uri = Uri
				.parse("file://" + Environment.getExternalStorageDirectory());
		intent.setData(uri);
		context.sendBroadcast(intent);

		return true;
	}

	/**
	 * Configures the process-wide ImageLoader singleton with memory and disk caching and RGB_565
	 * bitmaps. RGB_565 uses 2 bytes per pixel, where ARGB_8888 uses 4.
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
		audioImageLoader = ImageLoader.getInstance();
		audioImageLoader.init(config);
	}

	/**
	 * Scans the folder at the external storage root + "/" + the audio_list string, the same string
	 * that is used as the LIKE pattern in the media query.
	 */
	public void loadAudioList()

	{
		audioCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " like ? ", new String[]{"%" + getString(R.string.audio_list) + "%"}, null);
		audioCursor.moveToFirst();
		audioCursor.close();
		String path= Environment.getExternalStorageDirectory().getPath() + "/";
		File f=new File(path+getString(R.string.audio_list));
		scanDirectory(f.getAbsolutePath());
		// Reverses the scan order so the last file found is shown first; for example, a scan order
		// of [a, b, c] is displayed as [c, b, a].
		Collections.reverse(audioPaths);
		audioAdapter = new AudioListAdapter(MyAudioList.this, audioPaths);
		gridView.setAdapter(audioAdapter);
	}

	/**
	 * position must be the file's current row in the adapter. The row is removed only when the
	 * file existed and delete() returned true. The dialog is dismissed in every case, so a failed
	 * delete leaves the grid as it was and shows no message.
	 */
	public void showDeleteDialog(final String filePath, final int position) {

		final Dialog dialog = new Dialog(MyAudioList.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.deletedialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView btnno = (TextView) dialog.findViewById(R.id.btnno);
		TextView btnyes = (TextView) dialog.findViewById(R.id.btnyes);
		audioExitLayout = (LinearLayout) dialog.findViewById(R.id.llexit);

		btnyes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				File file;
				file = new File(filePath);
				if (file.exists()) {

					if (file.delete()) {
						audioAdapter.removeItem(position);
						audioAdapter.notifyDataSetChanged();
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
	 * Opens DisplayAudio with the path under "filepath" and "fromactivity" set to "other".
	 */
	public void playAudio(String filepath, int position)
	{
		Intent i=new Intent(MyAudioList.this,DisplayAudio.class);
		i.putExtra("filepath",filepath);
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
		Intent i =new Intent(MyAudioList.this,MainActivity.class);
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
		setContentView(R.layout.my_audiolist);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		audioTitleView=(TextView)findViewById(R.id.texttitle);
		audioProgressLayout=(LinearLayout)findViewById(R.id.pd1);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Montserrat-SemiBold.ttf");
		audioTitleView.setTypeface(tf);
		// loadAudioList reads files straight from disk, so the list does not depend on this
		// broadcast.
		broadcastMediaMounted(MyAudioList.this);

		AdView adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
		LinearLayout bannerContainer=(LinearLayout)findViewById(R.id.banner_container);
		bannerContainer.addView(adView);
		adView.loadAd();
		audioItems = new ArrayList<StringTriple>();
		gridView = (GridView) findViewById(R.id.list);
		backButton = (ImageView) findViewById(R.id.btnbackpress1);

		// Scales a 90x90 size laid out for a 1080x1920 screen to the real display. On a 720x1280
		// screen, for example, 90*720/1080 = 60 and 90*1280/1920 = 60, and integer division
		// truncates any remainder.
		LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
				90 * getResources().getDisplayMetrics().widthPixels / 1080,
				90 * getResources().getDisplayMetrics().heightPixels / 1920);
		backParams.gravity = Gravity.CENTER;
		backButton.setLayoutParams(backParams);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(MyAudioList.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// The image loader is configured before loadAudioList creates the adapter.
		initImageLoader();
		loadAudioList();

	}
}
