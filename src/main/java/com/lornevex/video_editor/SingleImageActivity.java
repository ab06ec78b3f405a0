/*
 * Shows one image file from storage, enlarged to suit the screen, under a title, with a back
 * button and a banner ad. onCreate reads the path from the "imageurl" extra, decodes the file,
 * passes the bitmap through scaleBitmap and puts the result into the image view.
 */
package com.lornevex.video_editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class SingleImageActivity extends Activity {

	ImageView image, backButton;
	String imageUrl;
	TextView titleText;

	/**
	 * Returns a copy scaled by the same factor on both axes, or null if anything throws, including
	 * a null bitmap when the file could not be decoded; the view is then given null.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		Bitmap bitmapScaled = null;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// For a 400×300 image on a 1080×1920 screen with scaledDensity 3: min(3, min(2.7,
			// 6.4)) = 2.7, so the copy is 1080×810. For a 2000×1500 photo the fit factor is below
			// 1, so the scale stays 1.
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// Enlarged by the density, but no further than the screen holds, and never shrunk.
			float scale = Math.max(1f, Math.min(dm.scaledDensity,
					Math.min((float) dm.widthPixels / w, (float) dm.heightPixels / h)));
			float scale_x = scale;
			float scale_y = scale;

			// Construct a matrix with the desired scale modifier
			Matrix matrix = new Matrix();
			matrix.postScale(scale_x, scale_y);

			// Create a new scaled bitmap
			bitmapScaled = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapScaled;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleimageactivity);
		image = (ImageView) findViewById(R.id.img);

		backButton = (ImageView) findViewById(R.id.btnbackpress1);

		titleText = (TextView) findViewById(R.id.texttitle);
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Montserrat-SemiBold.ttf");

		titleText.setTypeface(tf);

		// Scales a 90 px design size from 1080×1920 to this screen; a 720×1280 display gives 60×60
		// px.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				(getResources().getDisplayMetrics().widthPixels * 90) / 1080,
				(getResources().getDisplayMetrics().heightPixels * 90) / 1920);
		parms.gravity = Gravity.CENTER;

		backButton.setLayoutParams(parms);
		AdView adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to the system back handling, so this button and the back key behave
				// the same.
				SingleImageActivity.this.onBackPressed();

			}
		});
		imageUrl = getIntent().getStringExtra("imageurl");

		Bitmap bitmap = scaleBitmap(BitmapFactory.decodeFile(imageUrl));
		image.setImageBitmap(bitmap);
	}
}
