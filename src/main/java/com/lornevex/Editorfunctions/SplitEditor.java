/*
 * An Android activity that previews a chosen video and splits it into parts of a length the user
 * enters. ffmpeg re-encodes the file into consecutive MP4 parts in one folder on external storage,
 * then SplitVideoList is opened. onCreate reads the "videourl" extra, loads the ffmpeg binary and
 * sets up playback. When the player is prepared, videoDuration is set in whole seconds. The done
 * button checks the typed length, stores it in segmentSeconds and calls splitVideo, which builds
 * the command for runFfmpeg. Progress lines from ffmpeg become percentages of videoDuration, a
 * native ad is requested when the command starts, and Back is ignored while the progress layout is
 * visible.
 */
package com.lornevex.Editorfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import com.lornevex.video_editor.MyVideoList;
import com.lornevex.video_editor.R;
import com.lornevex.video_editor.SplitVideoList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplitEditor extends Activity {
    /**
     * Filled from the retriever's width and height metadata in onCreate.
     */
    int videoWidth, videoHeight;
    VideoView videoView;
    /**
     * Whole seconds, set only in onPrepared. It is the divisor in parseProgress and the upper
     * bound for the typed segment length.
     */
    private int videoDuration;
    ImageView backButton, doneButton, playButton;
    String videoUrl;
    Uri videoUri;
    String mediaType;
    EditText segmentInput;
    TextView durationHint, progressText, headingText;
    /**
     * Used once in onCreate and released there after the thumbnail and size are read.
     */
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    public static Bitmap thumbnail;
    RelativeLayout progressLayout;
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    /**
     * After splitVideo runs, this holds the segment pattern path containing %03d. Both the media
     * scan and the SplitVideoList extra receive that pattern.
     */
    private String outputPath;
    private NativeAd nativeAd;
    LinearLayout loadingLayout, adLayout;
    int segmentSeconds;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    private int savedPosition;
    /**
     * Returned again for progress lines that carry no time, so the shown percentage does not fall
     * back to zero between updates.
     */
    int lastProgress = 0;
    /**
     * Matches "time=" followed by hours, minutes, seconds and hundredths, as ffmpeg prints while
     * encoding.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    /**
     * Turns one ffmpeg output line into a percent of videoDuration. If a line holds several times,
     * the last match wins. A line that contains "time=" but no full match yields 0, and that 0
     * also replaces lastProgress.
     */
    private int parseProgress(String line) {
        Pattern pattern = Pattern.compile(timePattern);

        Matcher matcher = pattern.matcher(line);

        if (TextUtils.isEmpty(line) || !line.contains("time=")) {
            Log.e("time", "not contain time " + line);
            return lastProgress;
        }

        int newProgress = 0;
        while (matcher.find()) {
            String time = matcher.group();
            // Keeps only the text after '='. For example, "time=00:01:30.00" splits into "00",
            // "01" and "30.00".
            String[] temp = time.substring(time.lastIndexOf('=') + 1).split(":");
            float totalSecond = Float.valueOf(temp[0]) * 3600 + Float.valueOf(temp[1]) * 60 + Float.valueOf(temp[2]);
            Log.e("time", "totalSecond:" + totalSecond);
            // Truncating percent: 90 seconds of a 180-second video gives 9000 / 180 = 50.
            newProgress = (int) ((totalSecond * 100) / videoDuration);
        }
        lastProgress = newProgress;
        return newProgress;
    }

    /**
     * Keeps the play overlay visible exactly while the video is paused.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
            videoView.start();
        }
    }

    /**
     * Starts the command asynchronously. The UI side effects run in the handler callbacks, not
     * after execute returns.
     */
    private void runFfmpeg(final String[] commands) {
        try {
            ffmpeg.execute(commands, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    Log.d("vidiofactory", "SUCCESS with output : " + message);
                    // Asks the media scanner to index the output path, then broadcasts a
                    // media-mounted refresh through MyVideoList.
                    scanMediaFile(outputPath, SplitEditor.this);
                    MyVideoList.broadcastMediaMounted(SplitEditor.this);
                    // SplitVideoList is started one second after success, with outputPath as the
                    // "filepath" extra.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(SplitEditor.this, SplitVideoList.class);
                            i.putExtra("filepath", outputPath);
                            startActivity(i);
                        }
                    }, 1000);
                }

                @Override
                public void onProgress(String message) {
                    Log.d("vidiofactory", "Started command : ffmpeg " + commands);
                    // Each progress line updates the percentage text. Lines without a time keep
                    // the previous value.
                    int progress = parseProgress(message);
                    progressText.setText("Processing Video..." + progress + " %");
                    Log.d("vidiofactory", "progress : " + message);

                }

                @Override
                public void onFailure(String message) {
                    Log.d("vidiofactory", "FAILED with output : " + message);
                    Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onStart() {
                    Log.d("vidiofactory", "Started command : ffmpeg " + commands);
                    // Showing this layout also makes onBackPressed ignore Back until onFinish
                    // hides it.
                    progressLayout.setVisibility(View.VISIBLE);
                    loadNativeAd();

                }

                @Override
                public void onFinish() {
                    Log.d("vidiofactory", "Finished command : ffmpeg " + commands);
                    progressLayout.setVisibility(View.GONE);

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The toast appears only when ffmpeg.isFFmpegCommandRunning() returns true.
            if (ffmpeg.isFFmpegCommandRunning()) {
                // Stops the running command so a later run can start.
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates the ffmpeg instance only once. Both the onFailure() callback and
     * FFmpegNotSupportedException lead to the same dialog, while any other exception is only
     * logged.
     */
    private void loadFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d("vidiofactory", "ffmpeg : era nulo");
                ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            }

            // Runs on every call, even when the instance already existed. Only a load failure
            // reaches the dialog.
            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("vidiofactory", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            Log.d("vidiofactory", "EXception no controlada : " + e);
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI so the media store picks up the
     * path.
     */
    private static void scanMediaFile(String outPutFilePath, Context context){
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(outPutFilePath));
        scanFileIntent.setData(contentUri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * The dialog cannot be dismissed with Back or an outside tap. Its OK button finishes the
     * activity.
     */
    private void showUnsupportedDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SplitEditor.this.finish();
                    }
                })
                .create().show();
    }


    private void splitVideo() {

        // Input file url
        String input = videoUrl;
        // Output goes to a folder named by the splitvideo string resource, directly under external
        // storage.
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
        File folder = new File(rootPath + getString(R.string.splitvideo));
        // Each run first deletes the files left in that folder, so parts from an earlier split are
        // lost.
        if (folder.isDirectory()) {
            String[] children = folder.list();
            for (int i = 0; i < children.length; i++) {
                new File(folder, children[i]).delete();
            }
        }

        // Creates the folder when it is missing. The call has no effect when it already exists.
        folder.mkdirs();


        String file_name = "video_" + System.currentTimeMillis() + ".mp4";
        outputPath = new File(folder, file_name).getAbsolutePath();
        outputPath = folder.getAbsolutePath();


        String desName = "compress_video";
        File f = new File(folder, desName + "%03d" + ".mp4");
        // Only this last assignment to outputPath takes effect. The segment muxer replaces %03d
        // with a zero-padded part number, producing compress_video000.mp4, compress_video001.mp4
        // and so on.
        outputPath = f.getAbsolutePath();

        // Keyframe spacing passed to -g is the frames of one segment at 30 fps, e.g. 30 s parts
        // give 900, so a part holds no keyframes but the one that -force_key_frames puts at its
        // start.
        int keyframeInterval = segmentSeconds * 30;


        // Re-encodes with libx264 at CRF 22 and keeps all streams through -map 0.
        // -reset_timestamps makes each part start at time zero. -sc_threshold 0 stops scene
        // changes from adding keyframes. The force_key_frames expression puts a keyframe at every
        // multiple of segmentSeconds, so with 10 the cuts fall at 10 s, 20 s, 30 s.
        final String[] commands = new String[]{
                "-y",
                "-i",
                input,
                "-c:v",
                "libx264",
                "-crf",
                "22",
                "-map",
                "0",
                "-segment_time",
                segmentSeconds + "",
                "-reset_timestamps",
                "1",
                "-g",
                keyframeInterval + "",
                "-sc_threshold",
                "0",
                "-force_key_frames",
                "expr:gte(t,n_forced*"+segmentSeconds+")",
                "-f",
                "segment",
                f.getAbsolutePath()

        };


        runFfmpeg(commands);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so the device does not sleep during a long encode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.spliteditor);

        backButton = (ImageView) findViewById(R.id.bck);
        doneButton = (ImageView) findViewById(R.id.btn_done);
        videoView = (VideoView) findViewById(R.id.vv);
        playButton = (ImageView) findViewById(R.id.play);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_prog);
        adLayout = (LinearLayout) findViewById(R.id.llad);
        durationHint = (TextView) findViewById(R.id.txt);
        segmentInput = (EditText) findViewById(R.id.edt);
        progressText = (TextView) findViewById(R.id.txt1);
        loadingLayout = (LinearLayout) findViewById(R.id.pd1);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(typeface);
        durationHint.setTypeface(typeface);
        headingText = (TextView) findViewById(R.id.txtheading);
        headingText.setTypeface(typeface);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras with a "videourl" path. Without any extras,
        // getString is called on null.
        videoUrl = bundle.getString("videourl");
        videoUri = Uri.parse(videoUrl);
        mediaType = bundle.getString("type");

        // Loading starts here so the binary is normally ready by the time the user presses done.
        loadFfmpeg();

        videoView.setVideoPath(videoUrl);
        // Shows a frame from just after the start instead of a blank view before playback.
        videoView.seekTo(100);
        // Button size is scaled from a 1080 x 1920 layout to the actual screen. A 720 x 1280
        // display gives 90 * 720 / 1080 = 60 by 90 * 1280 / 1920 = 60 pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        lp.gravity = Gravity.CENTER;
        backButton.setLayoutParams(lp);
        doneButton.setLayoutParams(lp);


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(params);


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

        videoView.setVideoPath(videoUrl);
        try {
            // Any failure to read the file or parse its dimensions shows the format toast and
            // finishes the activity.
            retriever.setDataSource(videoUrl);
            thumbnail = retriever.getFrameAtTime();
            videoWidth = Integer.valueOf(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retriever.release();
        } catch (RuntimeException | IOException ex) {
            Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            finish();
        }


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Integer division drops the fraction, so 125400 ms becomes 125 seconds.
                videoDuration = mediaPlayer.getDuration() / 1000;
                durationHint.setText("Enter Duration for each segment (1-" + videoDuration + ")");
                // Looping keeps the preview running until the user pauses it.
                mediaPlayer.setLooping(true);
                videoView.seekTo(0);

                final Handler handler = new Handler();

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
                // Hides the keyboard before validation so toasts and the progress view are not
                // covered.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(segmentInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);


                if (segmentInput.getText().toString().length() > 0) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    // The bounds are strict. For a 125-second video only values 2 through 124
                    // start a split.
                    if (Integer.parseInt(segmentInput.getText().toString()) > 1 && Integer.parseInt(segmentInput.getText().toString()) < videoDuration) {
                        // Must be stored before splitVideo, which reads segmentSeconds for both
                        // the segment time and the keyframe settings.
                        segmentSeconds = Integer.parseInt(segmentInput.getText().toString());
                        splitVideo();
                    } else {
                        Toast.makeText(getApplicationContext(), "Enter duration between 1 to" + videoDuration, Toast.LENGTH_LONG).show();
                    }


                } else {
                    Toast.makeText(getApplicationContext(), "Add segment Seconds...", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            // The position is read before pausing so onResume can seek back to the same frame.
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.seekTo(savedPosition);
        }
    }

    /**
     * Creates a new NativeAd on each call, using the native_ad_unit_Id resource. Only a successful
     * load has an effect, through populateAd; errors and the other events are ignored.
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
                populateAd(nativeAd);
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
        nativeAd.loadAd();
    }


    /**
     * Inflates the fbnative_ad layout into native_ad_container, replacing any earlier ad view. It
     * then fills the text fields and registers the ad for clicks.
     */
    public void populateAd(NativeAd nativeAd) {
        // Detaches this ad from views it was registered on before, so it can be bound to the newly
        // inflated layout.
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        // The options view is inserted at index 0 after the container is emptied, so repeated
        // loads leave exactly one.
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);

    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the progress layout is visible, which lasts from the command's
        // onStart to its onFinish.
        if (progressLayout.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

}
