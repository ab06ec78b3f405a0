/*
 * Shows a video and turns it into a rotated or flipped copy by running an FFmpeg command on it,
 * then opens the result in DisplayVideo. onCreate reads the "videourl" extra, starts loading the
 * FFmpeg binary and wires the buttons. Each edit button builds an argument array in ffmpegCommand,
 * pauses playback and calls startProcessing. startProcessing puts a fresh output file in the
 * array's last slot and hands it to executeFfmpeg, which runs it asynchronously. Its callbacks
 * show a progress overlay and load a native ad on start, and turn FFmpeg's "time=" output into a
 * percentage using videoDuration from the player's prepare callback. On success they scan the new
 * file and launch the viewer.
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

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.protyposis.android.mediaplayer.VideoView;
import net.protyposis.android.mediaplayer.MediaPlayer;

/**
 * Activity holding the player, the FFmpeg handle and the per-edit command; the fields below are
 * shared between onCreate's listeners and the FFmpeg callbacks.
 */
public class RotateEditor extends Activity {
    Uri videoUri;
    String videoUrl;
    private String outputPath;
    /**
     * Argument array for the next FFmpeg run; the output path must stay its last element, because
     * startProcessing overwrites that slot.
     */
    String[] ffmpegCommand;
    /**
     * Set in onPrepared to the player duration divided by 1000 with integer division, and used by
     * parseProgress as the divisor for the percentage.
     */
    private int videoDuration;
    /**
     * Percentage last computed by parseProgress; returned again for progress lines that carry no
     * "time=".
     */
    int lastProgress = 0;
    String editorType;
    /**
     * Matches a whole-word "time=" followed by a HH:MM:SS and a two-digit fraction, as found in
     * FFmpeg's progress lines.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    VideoView videoView;
    LinearLayout adLayout, loadingLayout;
    RelativeLayout progressLayout;
    ImageView playButton, backButton, doneButton, rotateLeftButton, rotateRightButton,
            horizontalFlipButton, verticalFlipButton;
    TextView progressText, headingText;
    /**
     * Playback position saved in onPause and restored in onResume.
     */
    private int savedPosition;
    private FFmpeg ffmpeg;
    private NativeAd nativeAd;

    /**
     * Turns one FFmpeg output message into a whole percentage of videoDuration and records it in
     * lastProgress.
     */
    private int parseProgress(String output) {
        Matcher timeMatcher;
        timeMatcher = Pattern.compile(timePattern).matcher(output);
        float totalSecond;
        if (!TextUtils.isEmpty(output) && output.contains("time=")) {
            int progress = 0;
            int totalMillis = videoDuration;
            float second;
            float minuteSecond;
            float hourSecond;
            // A message can hold several timestamps; each match overwrites progress, so the last
            // one wins. If "time=" is present but nothing matches, progress stays 0 and
            // lastProgress is reset to 0.
            while (timeMatcher.find()) {
                String timeString = timeMatcher.group();
                int startPosition = timeString.lastIndexOf('=') + 1;

                timeString = timeString.substring(startPosition);

                // The matched text after '=' splits into hours, minutes and seconds-with-fraction.
                String[] hourMinSecArray = timeString.split(":");
                hourSecond = (float) Float.valueOf(hourMinSecArray[0]) * 3600;
                minuteSecond = (float) Float.valueOf(hourMinSecArray[1]) * 60;
                second = Float.valueOf(hourMinSecArray[2]);
                totalSecond = hourSecond + minuteSecond + second;
                Log.e("time", "totalSecond:" + totalSecond);
                // Example: time=00:01:30.50 gives 0*3600 + 1*60 + 30.5 = 90.5 seconds; with
                // videoDuration 181 that is 90.5*100/181 = 50, truncated by the int cast.
                progress = (int) (totalSecond * 100 / totalMillis);
            }
            lastProgress = progress;
            return progress;
        } else {
            Log.e("time", "not contain time " + output);
            // No timestamp in this message, so the previous value is shown again rather than
            // dropping back to zero.
            return lastProgress;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is in front, so the screen does not sleep
        // during a long encode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.rotateeditor);
        backButton = findViewById(R.id.bck);
        doneButton = findViewById(R.id.btn_done);
        videoView = findViewById(R.id.vv);
        playButton = findViewById(R.id.play);
        adLayout = findViewById(R.id.llad);
        rotateRightButton = findViewById(R.id.btn_right);
        horizontalFlipButton = findViewById(R.id.btn_hflip);
        verticalFlipButton = findViewById(R.id.btn_vflip);
        rotateLeftButton = findViewById(R.id.btn_left);
        progressLayout = findViewById(R.id.rl_prog);
        loadingLayout = findViewById(R.id.pd1);
        progressText = findViewById(R.id.txt);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(tf);
        headingText = findViewById(R.id.txtheading);
        headingText.setTypeface(tf);
        Bundle bundleObject = getIntent().getExtras();
        // Requires a "videourl" string extra; it is both played in the VideoView and used as the
        // FFmpeg input path.
        videoUrl = bundleObject.getString("videourl");
        Log.e("videopath", videoUrl);
        videoUri = Uri.parse(videoUrl);
        editorType = bundleObject.getString("type");

        // Starts the asynchronous binary load as early as possible; failure closes the activity
        // through showUnsupportedDialog.
        loadFfmpeg();

        // Scales a 90-pixel design size against a 1080x1920 reference: a 1080x1920 screen gets
        // 90x90, a 720x1280 screen gets 60x60.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080,
                getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        params1.gravity = Gravity.CENTER;

        backButton.setLayoutParams(params1);
        doneButton.setLayoutParams(params1);
        rotateRightButton.setLayoutParams(params1);
        rotateLeftButton.setLayoutParams(params1);
        verticalFlipButton.setLayoutParams(params1);
        horizontalFlipButton.setLayoutParams(params1);
        RelativeLayout.LayoutParams playbutton_params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080,
                getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        playbutton_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playbutton_params);

        // Tapping the play icon or the video itself both hide the icon and toggle playback.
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
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @SuppressLint("WrongConstant")
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The duration is taken here, so percentages computed before the player is
                // prepared divide by 0.
                videoDuration = mediaPlayer.getDuration() / 1000;
                // Looping keeps the preview running until the user pauses it or starts an edit.
                mediaPlayer.setLooping(true);
                videoView.seekTo(0);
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
            }
        });
        // Final copy so the anonymous listeners below can capture the input path.
        final String inputPath = videoUrl;
        String desiredPath = Environment.getExternalStorageDirectory().getPath() + "/";
        File docsFolder = new File(desiredPath + getString(R.string.app_name));
        // mkdirs creates the app-named folder and any missing parents under external storage.
        if (!docsFolder.exists()) {
            docsFolder.mkdirs();
        }
        String outputFileName = "video_" + System.currentTimeMillis() + ".mp4";
        // The output folder; startProcessing names a new file in it for each operation.
        outputPath = new File(docsFolder, outputFileName).getAbsolutePath();


        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // transpose=2 rotates 90 degrees counter-clockwise; -t 90.0 keeps only the first
                // 90 seconds, video is re-encoded with libx264 and audio set to two channels at
                // 64k.
                ffmpegCommand = new String[]{"-y", "-i", inputPath, "-t", "90.0", "-vf", "transpose=2", "-c:v", "libx264", "-ac", "2", "-b:a", "64k", "-preset", "ultrafast", "-strict", "-2", outputPath};
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                if (videoUri != null) {
                    startProcessing();
                } else {
                    Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                }
            }
        });


        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // transpose=1 rotates 90 degrees clockwise, with the same 90-second limit and
                // encoding settings as the left rotation.
                ffmpegCommand = new String[]{"-y", "-i", inputPath, "-t", "90.0", "-vf", "transpose=1", "-c:v", "libx264", "-ac", "2", "-b:a", "64k", "-preset", "ultrafast", "-strict", "-2", outputPath};

                if (videoUri != null) {
                    startProcessing();
                } else {
                    Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                }
            }
        });

        horizontalFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                // hflip mirrors left to right; the audio stream is copied unchanged and no
                // duration limit is applied.
                ffmpegCommand = new String[]{"-y", "-i", inputPath, "-vf", "hflip", "-c:a", "copy", "-preset", "ultrafast", outputPath};

                if (videoUri != null) {
                    startProcessing();
                } else {
                    Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                }
            }
        });

        verticalFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // vflip turns the picture upside down; like the horizontal flip, audio is copied
                // and the full length is kept.
                ffmpegCommand = new String[]{"-y", "-i", inputPath, "-vf", "vflip", "-c:a", "copy", "-preset", "ultrafast", outputPath};

                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                if (videoUri != null) {
                    startProcessing();
                } else {
                    Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Flips between playing and paused and keeps the play icon visible only while paused.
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
     * Runs the command asynchronously; the overlay shown in onStart is hidden again in onFinish,
     * whether the run succeeded or failed.
     */
    private void executeFfmpeg(String[] command) {

        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {


                @Override
                public void onSuccess(String message) {
                    Log.d("lornevex", "SUCCESS with output : " + message);
                    // The broadcast asks the media scanner to index the new file before the viewer
                    // is opened with its path.
                    scanMediaFile(outputPath, RotateEditor.this);
                    Intent i = new Intent(RotateEditor.this, DisplayVideo.class);
                    i.putExtra("filepath", outputPath);
                    startActivity(i);
                }

                @Override
                public void onStart() {
                    Log.d("lornevex", "Started command : ffmpeg " + command);
                    progressLayout.setVisibility(View.VISIBLE);
                    // A new ad is requested on every command start. Each load puts its inflated
                    // view in the container in place of the earlier one.
                    loadNativeAd();
                }


                @Override
                public void onProgress(String message) {
                    Log.d("lornevex", "Started command : ffmpeg " + command);
                    Log.d("lornevex", "progress : " + message);
                    // Each output chunk updates the overlay text, e.g. "Processing Video...50 %".
                    int progress = parseProgress(message);

                    progressText.setText("Processing Video..."+progress + " %");
                }


                @Override
                public void onFailure(String message) {
                    Log.d("lornevex", "FAILED with output : " + message);
                    // Any failed run is reported with the same message, whatever FFmpeg printed.
                    Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                    Log.d("lornevex", "Finished command : ffmpeg " + command);
                    // Hiding the overlay also re-enables the back key, since onBackPressed checks
                    // this visibility.
                    progressLayout.setVisibility(View.GONE);
                }

            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Thrown when another command is still active; running processes are killed and the
            // message shown, and the requested command is not retried.
            if (ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startProcessing() {
        // each operation gets a file of its own, so an earlier one is kept
        outputPath = new File(new File(outputPath).getParent(), "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        // Writes the new path into the shared array, so a second tap on the same button encodes to
        // yet another file.
        ffmpegCommand[ffmpegCommand.length - 1] = outputPath;
        executeFfmpeg(ffmpegCommand);
    }


    private static void scanMediaFile(String path, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Creates the FFmpeg instance only once and asks it to load its binary; an unsupported device,
     * by exception or by the failure callback, gets the blocking dialog.
     */
    private void loadFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d("lornevex", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }


                @Override
                public void onSuccess() {
                    Log.d("lornevex", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException ex) {
            showUnsupportedDialog();
        } catch (Exception ex) {
            Log.d("lornevex", "EXception no controlada : " + ex);
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    private void showUnsupportedDialog() {
        new AlertDialog.Builder(RotateEditor.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RotateEditor.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Requests a native ad with the unit id from resources; only a successful load has an effect,
     * filling the container through populateNativeAd.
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
                populateNativeAd(nativeAd);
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

    /**
     * Unregisters the ad's previous views, swaps a freshly inflated layout into the container so
     * only one ad view is present, then binds text and click targets.
     */
    public void populateNativeAd(NativeAd nativeAd) {
        // Unregister last ad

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
        // The ad-options view is placed at index 0 of its container after clearing it, so repeated
        // loads never stack them.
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
        // Only the title and the call-to-action button are registered as clickable, along with the
        // media and icon views.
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
        // Back is ignored while the progress overlay is visible, i.e. between a command's start
        // and finish.
        if (progressLayout.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                // Saves the position before pausing so onResume can seek back to the same frame.
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();

            }
        } catch (NullPointerException ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                // Seeks back to the saved position; playback is not restarted, so the user resumes
                // it with the play control.
                videoView.seekTo(savedPosition);
            }
        } catch (NullPointerException ex) {
        }
    }

}
