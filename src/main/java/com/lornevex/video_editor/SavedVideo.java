/*
 * Plays one saved video file from a path passed in the launching intent, with a seek bar, elapsed
 * and total time labels, a back button and a banner ad. The boolean isPlaying holds the play
 * state: the frame tap, the centre button and the bottom play button each start or pause the video
 * and then invert it, and completion and onPause flip it as well. While playing, progressUpdater
 * polls the video every 200 ms and pushes the position into the seek bar and start label. The seek
 * bar's max is set to the duration in milliseconds once the video is prepared, so progress and
 * position share one scale.
 */
package com.lornevex.video_editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.concurrent.TimeUnit;

public class SavedVideo extends Activity implements SeekBar.OnSeekBarChangeListener {
	VideoView videoView;
	FrameLayout videoFrame;
	String videoUrl;
	MediaController mediaController;
	SeekBar seekBar;
	ImageView playButton;
	TextView startTimeText, endTimeText, displayText;
	int[] sizes = new int[2];
	/**
	 * Total length in milliseconds, zero until onPrepared runs; progressUpdater compares each
	 * polled position against it.
	 */
	int duration = 0;
	String position;
	Handler handler = new Handler();
	/**
	 * True between a start and the next pause; every play/pause handler reads it to pick its
	 * branch and then inverts it.
	 */
	boolean isPlaying = false;
	ImageButton playButtonCenter;

	ImageView backButton;

	@SuppressLint("DefaultLocale")
	public static String formatTime(long milliSeconds) {
		// Minutes are not wrapped into hours, and seconds are the remainder after whole minutes:
		// 125000 ms gives 2 min and 125 − 120 = 5 s, so "02:05", and 3900000 ms gives "65:00".
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(milliSeconds),
				TimeUnit.MILLISECONDS.toSeconds(milliSeconds)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		// Keeps the display awake while this screen is shown, so screen timeout does not cut into
		// playback.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		playButtonCenter = (ImageButton) findViewById(R.id.play5);
		backButton = (ImageView) findViewById(R.id.btnback1);
		videoView = (VideoView) findViewById(R.id.video1);
		videoFrame = (FrameLayout) findViewById(R.id.frame);

		seekBar = (SeekBar) findViewById(R.id.sbVideo);
		seekBar.setOnSeekBarChangeListener(this);

		startTimeText = (TextView) findViewById(R.id.tvStartVideo);
		endTimeText = (TextView) findViewById(R.id.tvEndVideo);
		playButton = (ImageView) findViewById(R.id.btnPlayVideo);
		displayText = (TextView) findViewById(R.id.displtxt);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Montserrat-SemiBold.ttf");

		displayText.setTypeface(tf);
		endTimeText.setTypeface(tf);
		startTimeText.setTypeface(tf);
		AdView adView = new AdView(this, getString(R.string.banner_ad_unit_id), AdSize.BANNER_HEIGHT_50);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
		adContainer.addView(adView);
		adView.loadAd();
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the video list and finishes this screen, so this screen is not left on the
				// back stack.
				Intent intent = new Intent(SavedVideo.this, MyVideoList.class);
				startActivity(intent);

				finish();

			}
		});

		mediaController = new MediaController(this);
		// The launching intent must carry extras, since getExtras() is dereferenced directly;
		// "videourl" is the file path handed to the view.
		videoUrl = getIntent().getExtras().getString("videourl");

		videoView.setVideoPath(videoUrl);
		// Places playback at 100 ms rather than at zero before anything plays; the completion
		// listener returns here as well.
		videoView.seekTo(100);

		position = getIntent().getExtras().getString("pos");

		// Scales a 90 px design size from a 1080×1920 layout to this screen with integer division:
		// a 720×1280 display gives 60×60 px, and one params object is shared by both buttons.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				(getResources().getDisplayMetrics().widthPixels * 90) / 1080,
				(getResources().getDisplayMetrics().heightPixels * 90) / 1920);

		parms.gravity = Gravity.CENTER;

		backButton.setLayoutParams(parms);

		playButton.setLayoutParams(parms);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				(getResources().getDisplayMetrics().widthPixels * 90) / 1080,
				(getResources().getDisplayMetrics().heightPixels * 90) / 1920);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		playButtonCenter.setLayoutParams(p);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer arg0) {
				// The duration is only known once the video is prepared; as the seek bar max it
				// makes progress units milliseconds, so positions go straight into setProgress and
				// seekTo.
				duration = videoView.getDuration();
				seekBar.setMax(duration);

				startTimeText.setText("00:00");
				try {
					endTimeText.setText(formatTime(duration) + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		});

		// A tap anywhere on the frame toggles playback; starting resumes from the seek bar's
		// progress, which holds wherever a drag or the updater left it, and queues the first
		// update 200 ms later.
		videoFrame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isPlaying) {

					playButtonCenter.setBackground(null);

					videoView.seekTo(seekBar.getProgress());
					videoView.start();
					handler.postDelayed(progressUpdater, 200);
					videoView.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.VISIBLE);
					playButton
							.setImageResource(android.R.drawable.ic_media_pause);

				} else {
					playButtonCenter
							.setImageResource(android.R.drawable.ic_media_play);

					videoView.pause();
					// Removing the queued update stops the polling loop while paused.
					handler.removeCallbacks(progressUpdater);
					playButton.setVisibility(View.VISIBLE);
					playButton
							.setImageResource(android.R.drawable.ic_media_play);

				}
				isPlaying = !isPlaying;
			}

		});

		// Resets the controls to the play icon, the bar to zero and the video to 100 ms. isPlaying
		// is inverted rather than set, so it ends false only if it was true when playback
		// finished.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				playButton.setImageResource(android.R.drawable.ic_media_play);
				playButton.setVisibility(View.VISIBLE);
				playButtonCenter
						.setImageResource(android.R.drawable.ic_media_play);
				videoView.seekTo(100);
				seekBar.setProgress(0);
				startTimeText.setText("00:00");
				handler.removeCallbacks(progressUpdater);
				isPlaying = !isPlaying;
			}
		});

		playButton.setOnClickListener(playClickListener);
		// Same toggle as playClickListener; unlike the frame tap, its pausing branch does not set
		// the centre image.
		playButtonCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				playButtonCenter.setBackground(null);
				if (!isPlaying) {

					videoView.seekTo(seekBar.getProgress());
					videoView.start();
					handler.postDelayed(progressUpdater, 200);
					videoView.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.VISIBLE);
					playButton
							.setImageResource(android.R.drawable.ic_media_pause);

				} else {
					videoView.pause();
					handler.removeCallbacks(progressUpdater);
					playButton.setVisibility(View.VISIBLE);
					playButton
							.setImageResource(android.R.drawable.ic_media_play);

				}
				isPlaying = !isPlaying;
			}

		});

	}

	/** Leaving the screen pauses the video as the pause button does, so play goes on from here. */
	@Override
	protected void onPause() {
		super.onPause();
		if (isPlaying) {
			// With isPlaying true only the pausing branch runs, which removes the queued update
			// and leaves isPlaying false.
			playClickListener.onClick(playButton);
		}
	}

	/**
	 * Play/pause toggle for the bottom button, also called directly from onPause.
	 */
	View.OnClickListener playClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.e("", "play status " + isPlaying);
			playButtonCenter.setBackground(null);
			if (!isPlaying) {

				videoView.seekTo(seekBar.getProgress());
				videoView.start();
				handler.postDelayed(progressUpdater, 200);
				videoView.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				playButton.setImageResource(android.R.drawable.ic_media_pause);

			} else {
				videoView.pause();
				handler.removeCallbacks(progressUpdater);
				playButton.setVisibility(View.VISIBLE);
				playButton.setImageResource(android.R.drawable.ic_media_play);

			}
			isPlaying = !isPlaying;
		}
	};

	/**
	 * Reposts itself every 200 ms while the video plays, unless the polled position equals the
	 * duration exactly, in which case the bar and label go back to zero. If the video is not
	 * playing when it runs, the bar and label are filled to the duration instead.
	 */
	Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (videoView.isPlaying()) {
				int position = videoView.getCurrentPosition();
				seekBar.setProgress(position);
				try {
					startTimeText.setText(formatTime(position) + "");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (position != duration) {
					handler.postDelayed(progressUpdater, 200);
					return;
				} else {
					seekBar.setProgress(0);

					startTimeText.setText("00:00");

				}
			} else {
				seekBar.setProgress(duration);
				try {
					startTimeText.setText(formatTime(duration) + "");
				} catch (ParseException e) {

					e.printStackTrace();
				}
			}

			// Drops any other queued copy, so the loop ends on every path that does not repost.
			handler.removeCallbacks(progressUpdater);

		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags seek the video; the updater's own setProgress calls arrive with fromUser
		// false, so they do not seek the playing video back.
		if (fromUser) {
			videoView.seekTo(progress);
			try {
				startTimeText.setText(formatTime(progress) + "");
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
