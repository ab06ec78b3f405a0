/*
 * Previews a chosen video and re-encodes it with ffmpeg so that it plays slower. onCreate reads
 * the video path and edit type from the intent extras, sets up a looping preview, loads the ffmpeg
 * binary and builds a default command that leaves timing unchanged. Each speed button replaces
 * that command and sets two values: playbackSpeed, which drives the preview, and stretch, which
 * drives the progress maths. The done button, which acts only for the "slowmotion" type, calls
 * startEncoding, which puts a fresh output path in the command's last slot and hands it to
 * runFfmpeg. Progress lines pass through parseProgress using videoDuration from the prepared
 * preview, and a successful run opens DisplayVideo with the new file while a native ad fills the
 * progress overlay.
 */
package com.lornevex.Editorfunctions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.protyposis.android.mediaplayer.VideoView;

public class SlowmotionEditor extends Activity {
    /**
     * Edit type from the intent's "type" extra; the done button acts only for "slowmotion", and
     * onFinish keeps the progress overlay up for "reverse", "split" and "lastreversed".
     */
    String editType;
    VideoView videoView;
    String videoUrl;
    ImageView playButton, backButton, doneButton;
    Button button2x, button4x, button8x, button0x;
    /**
     * Arguments for the next encode; every array assigned here ends with the output path, which
     * startEncoding overwrites in that last slot before running.
     */
    String[] ffmpegCommand;
    Uri videoUri;
    RelativeLayout progressLayout;
    LinearLayout progressContainer;
    TextView progressText, headingText;
    /**
     * Source length in seconds, filled in by onPrepared and used as the base for progress
     * percentages.
     */
    private float videoDuration;
    /**
     * Absolute path of the output file; startEncoding keeps its folder but gives it a new file
     * name for each encode.
     */
    private String outputPath;
    private NativeAd nativeAd;
    /**
     * Preview position in milliseconds saved by onPause and sought back to by onResume.
     */
    private int savedPosition = 0;
    LinearLayout adLayout;
    /**
     * Preview speed; it is reapplied whenever playback is toggled, paused, resumed or prepared, so
     * the preview keeps the chosen speed.
     */
    float playbackSpeed = 1.0f;
    // how many times longer the chosen command makes the video
    float stretch = 1.0f;

    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;

    /**
     * Last percentage computed, returned again when an output line carries no time stamp, so the
     * progress text never drops back to zero between stamps.
     */
    int progressPercent = 0;
    /**
     * Matches ffmpeg's "time=HH:MM:SS.xx" progress stamp, with exactly two digits in each field.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    // Converts the last "time=" value of ffmpeg output into a percentage of the expected output length
    private int parseProgress(String information) {
        // The pattern is compiled again on every call from the string field, which this local name
        // shadows.
        Pattern timePattern = Pattern.compile(this.timePattern);
        Matcher matcher = timePattern.matcher(information);
        float totalSecond = 0;
        // Lines without "time=" skip the calculation and fall through to the stored percentage.
        if (!TextUtils.isEmpty(information) && information.contains("time=")) {
            // The expected output length is the source length in seconds times the stretch. For a
            // 30 s source stretched by 2, time=00:00:15.00 gives 15 * 100 / 60 = 25 %.
            float totalTime = videoDuration * stretch;
            int progress = 0;
            // Only the last match in a line counts, so a line holding several stamps reports the
            // latest one.
            while (matcher.find()) {
                String time = matcher.group();
                int index = time.lastIndexOf('=') + 1;
                time = time.substring(index);
                String[] timeArr = time.split(":");
                // Hours, minutes and seconds are summed into seconds, for example "01:02:03.50"
                // gives 3600 + 120 + 3.5 = 3723.5.
                totalSecond = Float.valueOf(timeArr[0]) * 3600 + Float.valueOf(timeArr[1]) * 60 + Float.valueOf(timeArr[2]);
                Log.e("time", "totalSecond:" + totalSecond);
                // The cast truncates, so 24.9 % shows as 24. If totalTime is still 0, a nonzero
                // time gives infinity, which casts to Integer.MAX_VALUE, while a zero time gives
                // NaN, which casts to 0.
                progress = (int) (totalSecond * 100 / totalTime);
            }
            progressPercent = progress;
            return progress;
        }
        Log.e("time", "not contain time " + information);
        return progressPercent;
    }

    /**
     * Switches the preview between playing and paused, applying playbackSpeed on both branches;
     * the play icon is shown only in the paused branch.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoView.setPlaybackSpeed(playbackSpeed);
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
            videoView.setPlaybackSpeed(playbackSpeed);
            videoView.start();
        }
    }

    /**
     * Hands the command to the ffmpeg library, whose callbacks drive the progress overlay and, on
     * success, move on to the result screen.
     */
    private void runFfmpeg(final String[] command) {
        try {
            ffmpeg.execute(command, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    Log.d("ClipForge", "FAILED with output : " + s);
                }

                @Override
                public void onStart() {
                    Log.d("ClipForge", "Started command : ffmpeg " + command);
                    // Showing the overlay also blocks the back key, because onBackPressed only
                    // acts while it is GONE.
                    progressLayout.setVisibility(View.VISIBLE);
                    loadNativeAd();
                }

                @Override
                public void onProgress(String message) {
                    Log.d("ClipForge", "Started command : ffmpeg " + command);
                    // Each chunk of ffmpeg output is turned into a percentage, and the stored
                    // value is used when the chunk has no time stamp.
                    int progress = parseProgress(message);
                    progressText.setText("Processing Video..." + progress + " %");
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("ClipForge", "SUCCESS with output : " + s);
                    // The new file is registered with the media scanner before DisplayVideo is
                    // opened with its path in the "filepath" extra.
                    scanMediaFile(outputPath, SlowmotionEditor.this);

                    Intent i = new Intent(SlowmotionEditor.this, DisplayVideo.class);
                    i.putExtra("filepath", outputPath);

                    startActivity(i);
                }

                @Override
                public void onFinish() {
                    Log.d("ClipForge", "Finished command : ffmpeg " + command);
                    // The overlay is hidden here unless the type is one of the three listed, so a
                    // "slowmotion" run always clears it at the end.
                    if (!editType.equalsIgnoreCase("reverse") && !editType.equalsIgnoreCase("split") && !editType.equalsIgnoreCase("lastreversed"))
                        progressLayout.setVisibility(View.GONE);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The toast appears only when ffmpeg.isFFmpegCommandRunning() returns true.
            if (ffmpeg.isFFmpegCommandRunning()) {
                // Stops the command that is already running, and the toast then tells the user
                // about it.
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Prepares the output path and starts the current command, so it reflects whichever speed
     * button was pressed last.
     */
    private void startEncoding() {
        // each encode gets a file of its own, so an earlier one is kept
        outputPath = new File(new File(outputPath).getParent(), "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        // The array from the last speed button is changed in place, so the fresh path replaces the
        // one captured when that array was built.
        ffmpegCommand[ffmpegCommand.length - 1] = outputPath;
        runFfmpeg(ffmpegCommand);
    }

    private static void scanMediaFile(String input, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(input));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * The ffmpeg instance is created only once per activity. Both the load-failure callback and
     * FFmpegNotSupportedException end in a dialog that closes the activity, while any other
     * exception is only logged.
     */
    private void initFfmpeg() {
        try {
            // getInstance runs only on the first call; later calls reuse the instance but still
            // call loadBinary again.
            if (ffmpeg == null) {
                Log.d("ClipForge", "ffmpeg : era nulo");
                ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    showNotSupportedDialog();
                }

                @Override
                public void onSuccess() {
                    // A successful load only logs, and encoding relies on it having finished
                    // before done is pressed.
                    Log.d("ClipForge", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedDialog();
        } catch (Exception e) {
            Log.d("ClipForge", "EXception no controlada : " + e);
        }
    }

    /**
     * The dialog cannot be cancelled, so its OK button, which closes the activity, is the only way
     * out.
     */
    private void showNotSupportedDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(SlowmotionEditor.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SlowmotionEditor.this.finish();
                    }
                }).create().show();
    }

    /**
     * Builds a new native ad with the unit id from resources each time an encode starts; only
     * onAdLoaded acts, and it fills the overlay's ad container.
     */
    private void loadNativeAd() {

        nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                populateAdView(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    public void populateAdView(NativeAd nativeAd) {
        // Releases any views the ad was bound to before it is bound to the new layout.
        nativeAd.unregisterView();

        NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        // A freshly inflated layout takes the place of the earlier one in the container.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);
        // Add the AdChoices icon
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        // The ad-options view goes at index 0 of its container after that container has been
        // cleared, so repeated loads leave only one icon.
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        // Only the title and the call-to-action button are registered as clickable, together with
        // the media and icon views passed alongside them.
        ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress overlay is visible, that is, from onStart until
        // onFinish hides it.
        if (progressLayout.getVisibility() == View.GONE)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole activity, so a long encode is not interrupted by the
        // display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.slowmotioneditor);
        backButton = findViewById(R.id.bck);
        doneButton = findViewById(R.id.btn_done);
        videoView = (VideoView) findViewById(R.id.vv);
        playButton = findViewById(R.id.play);
        button2x = findViewById(R.id.btn_2x);
        button4x = findViewById(R.id.btn_4x);
        button8x = findViewById(R.id.btn_8x);
        button0x = findViewById(R.id.btn_0x);
        adLayout = findViewById(R.id.llad);
        progressLayout = findViewById(R.id.rl_prog);
        progressContainer = (LinearLayout) findViewById(R.id.pd1);
        progressText = (TextView) findViewById(R.id.txt);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(myTypeface);
        headingText = findViewById(R.id.txtheading);
        headingText.setTypeface(myTypeface);
        // The activity expects the "videourl" and "type" extras; the same path feeds the preview
        // and the ffmpeg input.
        Bundle bundle = getIntent().getExtras();
        videoUrl = bundle.getString("videourl");
        Log.e("videopath", videoUrl);
        videoUri = Uri.parse(videoUrl);
        editType = bundle.getString("type");
        initFfmpeg();
        // Button sizes are scaled from a 1080 × 1920 reference; on a 720 × 1280 screen, 90 × 720 /
        // 1080 = 60 px wide and 90 × 1280 / 1920 = 60 px high.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        layoutParams1.gravity = Gravity.CENTER;
        backButton.setLayoutParams(layoutParams1);
        doneButton.setLayoutParams(layoutParams1);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(layoutParams2);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.GONE);
                togglePlayback();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButton.setVisibility(View.GONE);
                togglePlayback();
            }
        });
        // Preparing this path triggers onPrepared, which supplies videoDuration; progress is
        // measured against it only after that point.
        videoView.setVideoPath(videoUrl);
        videoView.setOnPreparedListener(new net.protyposis.android.mediaplayer.MediaPlayer.OnPreparedListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onPrepared(net.protyposis.android.mediaplayer.MediaPlayer mp) {
                // Seconds with their fraction, so 12 500 ms becomes 12.5.
                // parseProgress reads this value, so it stays 0 until the video is prepared.
                videoDuration = mp.getDuration() / 1000f;
                // The preview loops, so a speed button's seekTo(0) and start always play the clip
                // from its beginning.
                mp.setLooping(true);
                videoView.seekTo(0);
                Handler handler = new Handler();
                videoView.setPlaybackSpeed(playbackSpeed);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the slowmotion type, the preview is paused before encoding so that playback
                // and ffmpeg do not compete for the device.
                if (editType.equalsIgnoreCase("slowmotion")) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    if (videoUri != null) {
                        startEncoding();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Captured as final so the speed-button listeners can put it in their commands.
        final String videoToEncode = videoUrl;

        // The output folder; startEncoding names a new file in it for each encode.
        String path = Environment.getExternalStorageDirectory().getPath() + "/";

        // The output folder sits under external storage and is named after the app; mkdirs creates
        // any missing parents.
        File outputFolder = new File(path + getString(R.string.app_name));
        outputFolder.mkdirs();
        long timeStamp = System.currentTimeMillis();

        String fileName = "video_" + timeStamp + ".mp4";
        File outputVideoFile = new File(outputFolder, fileName);
        // Initial output path; startEncoding keeps this folder but swaps in a new time-stamped
        // file name.
        outputPath = outputVideoFile.getAbsolutePath();

        // The default command leaves video and audio timing unchanged (setpts=1.0, atempo=1.0).
        // The output is mpeg4 at 2097k and 60 fps.
        ffmpegCommand = new String[]{"-y", "-i", videoToEncode, "-filter_complex", "[0:v]setpts=1.0*PTS[v];[0:a]atempo=1.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};
        // Each speed button sets the preview speed and the stretch together, restarts the preview
        // from zero and replaces the whole command.
        button2x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setPlaybackSpeed(0.75f);
                playbackSpeed = 0.75f;
                stretch = 2.0f;
                videoView.seekTo(0);
                videoView.start();
                // The video is stretched by 2.0 while the preview plays at 0.75. The audio is
                // slowed by the same 2.0, in steps of at most half each.
                ffmpegCommand = new String[]{"-y", "-i", videoToEncode, "-filter_complex", "[0:v]setpts=2.0*PTS[v];[0:a]atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};
            }
        });
        // The stretch is 4.0, and two atempo steps of 0.5 give an audio tempo of 0.25, which
        // matches the video stretch; the preview plays at 0.5.
        button4x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setPlaybackSpeed(0.5f);
                playbackSpeed = 0.5f;
                stretch = 4.0f;
                videoView.seekTo(0);
                videoView.start();
                ffmpegCommand = new String[]{"-y", "-i", videoToEncode, "-filter_complex", "[0:v]setpts=4.0*PTS[v];[0:a]atempo=0.5,atempo=0.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};
            }
        });
        // This button stretches the output by 6.0. The audio chain 0.5 × 0.5 × 0.6667 ≈ 0.1667,
        // about 1/6, keeps the audio length in line with the video, while the preview plays at
        // 0.25.
        button8x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setPlaybackSpeed(0.25f);
                playbackSpeed = 0.25f;
                stretch = 6.0f;
                videoView.seekTo(0);
                videoView.start();
                ffmpegCommand = new String[]{"-y", "-i", videoToEncode, "-filter_complex", "[0:v]setpts=6.0*PTS[v];[0:a]atempo=0.5,atempo=0.5,atempo=0.6667[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};
            }
        });
        // Restores unchanged timing, the same command that onCreate builds as the default, with
        // stretch 1 for the progress maths.
        button0x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.setPlaybackSpeed(1.0f);
                playbackSpeed = 1.0f;
                stretch = 1.0f;
                videoView.seekTo(0);
                videoView.start();
                ffmpegCommand = new String[]{"-y", "-i", videoToEncode, "-filter_complex", "[0:v]setpts=1.0*PTS[v];[0:a]atempo=1.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is saved before pausing so onResume can seek back to it.
            savedPosition = videoView.getCurrentPosition();
            videoView.setPlaybackSpeed(playbackSpeed);
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // Seeks back and restores the speed but does not start playback; the user resumes it
            // by tapping.
            videoView.seekTo(savedPosition);
            videoView.setPlaybackSpeed(playbackSpeed);
        }
    }
}
