/*
 * An Android screen that previews a video, offers gradient images from the app's "gradiant" asset
 * folder in a horizontal list, and burns the chosen gradient over the video with FFmpeg into a new
 * MP4, which then opens in DisplayVideo. onCreate reads the video path from the intent, starts
 * loading the FFmpeg binary and reads the first frame and its size. A tap on done writes the
 * selected bitmap to a PNG, and 500 ms later exportVideo builds the command and runFfmpegCommand
 * runs it. The static fields selectedGradient, videoFrame and overlayImageFile carry the picked
 * image, the scale size and the PNG path between these steps. durationSeconds, set when the player
 * is prepared, drives both the clip length and the progress percent.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calls that refer to other screens go through the static fields, and static fields outlive this
 * activity instance, which is why onCreate clears selectedGradient.
 */
public class Gradianteditor extends Activity {

    /**
     * Set by saveOverlayImage and read by exportVideo as the second FFmpeg input.
     */
    public static File overlayImageFile;
    public static Bitmap videoFrame;
    /**
     * Read by the done button and by updateFrameImage; onCreate clears it, so done refuses to
     * export until a gradient is picked in this session.
     */
    public static Bitmap selectedGradient;
    ImageView backButton, doneButton, playButton, frameImage;
    String[] gradientNames = null;
    RecyclerView gradientList;
    GradientAdapter gradientAdapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Used once in onCreate and released there.
     */
    MediaMetadataRetriever frameRetriever = new MediaMetadataRetriever();
    String videoUrl;
    LinearLayout adContainer;
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    /**
     * Last computed percent, returned again for progress lines that carry no time stamp, so the
     * label does not jump back to zero.
     */
    int progressPercent = 0;
    /**
     * Matches text such as "time=00:01:30.50" in FFmpeg's progress output.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    private String outputPath;
    LinearLayout progressContainer;
    private float durationSeconds;
    /**
     * Holds the delayed export; clearing it on each done tap means several quick taps start only
     * one export.
     */
    private final Handler doneHandler = new Handler();
    int videoWidth;
    TextView headingText, progressText;
    int videoHeight;
    String mediaType;
    RelativeLayout progressLayout;
    Uri videoUri;
    VideoView videoView;
    /**
     * Playback position kept across onPause and onResume.
     */
    private int savedPosition;

    /**
     * Turns one FFmpeg progress line into a percent of the whole clip, using the last time stamp
     * found in the line.
     */
    private int parseProgressPercent(String string) {
        Matcher matcher = Pattern.compile(timePattern).matcher(string);
        // Lines without "time=" keep the previous percent instead of resetting it.
        if (TextUtils.isEmpty(string) || !string.contains("time=")) {
            Log.e("time", "not contain time " + string);
            return progressPercent;
        }
        int percent = 0;
        // If several stamps appear, each overwrites percent, so the last one wins.
        while (matcher.find()) {
            String time = matcher.group();
            time = time.substring(time.lastIndexOf('=') + 1);
            String timeStrings[] = time.split(":");
            // Hours, minutes and seconds to seconds: "00:01:30.50" gives 0*3600 + 1*60 + 30.50 =
            // 90.5. With durationSeconds 181, percent is (90.5*100)/181 = 50.
            float totalSecond = Float.valueOf(timeStrings[0]) * 3600 + Float.valueOf(timeStrings[1]) * 60 +
                    Float.valueOf(timeStrings[2]);
            Log.e("time", "totalSecond:" + totalSecond);
            percent = (int) ((totalSecond * 100) / durationSeconds);
        }
        progressPercent = percent;
        return progressPercent;
    }

    /**
     * Sizes the overlay image view to the current on-screen size of the video view and centres it,
     * so the gradient preview covers the video exactly; FIT_XY stretches it to that box. A
     * position of 0 or less clears the image, any larger position shows selectedGradient.
     */
    public void updateFrameImage(int position) {

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(videoView.getWidth(), videoView.getHeight());
        frameImage.setScaleType(ImageView.ScaleType.FIT_XY);
        params1.gravity = Gravity.CENTER;
        frameImage.setLayoutParams(params1);
        frameImage.setImageBitmap(position > 0 ? selectedGradient : null);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the progress overlay is visible, which runFfmpegCommand keeps
        // shown from onStart to onFinish, so the export cannot be left halfway by the back key.
        if (progressLayout.getVisibility() == View.GONE) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so a long export or preview is not interrupted by sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.gradianteditor);
        backButton = findViewById(R.id.bck);
        doneButton = findViewById(R.id.btn_done);
        videoView = findViewById(R.id.vv);
        adContainer = findViewById(R.id.llad);
        playButton = findViewById(R.id.play);
        frameImage = (ImageView) findViewById(R.id.frame1);
        progressLayout = findViewById(R.id.rl_prog);
        progressContainer = findViewById(R.id.pd1);
        progressText = findViewById(R.id.txt);
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(typeface);
        headingText = findViewById(R.id.txtheading);
        headingText.setTypeface(typeface);
        gradientList = findViewById(R.id.rvgrd);
        gradientList.setHasFixedSize(true);


        // The caller must pass "videourl"; the same string serves as the player path, the URI and
        // the retriever source.
        Bundle bundle = getIntent().getExtras();
        selectedGradient = null;
        videoUrl= bundle.getString("videourl");
        videoUri = Uri.parse(videoUrl);
        mediaType = bundle.getString("type");

        // Loading starts here, well before done can be tapped, because exportVideo needs the
        // binary.
        loadFfmpeg();

        videoView.setVideoPath(videoUrl);
        videoView.seekTo(100);


        // Scales the button size from a 1080x1920 design, e.g. a 1080x1920 screen gives 90x90
        // pixels and a 720x1280 screen gives 60x60, with integer division.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 90) / 1080, (getResources().getDisplayMetrics().heightPixels * 90) / 1920);
        params.gravity = Gravity.CENTER;

        backButton.setLayoutParams(params);
        doneButton.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 90) / 1080, (getResources().getDisplayMetrics().heightPixels * 90) / 1920);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(params1);


        // Both the play button and a tap on the video toggle playback; togglePlayback shows the
        // play button again when it pauses.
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
            frameRetriever.setDataSource(videoUrl);
            // Kept in a static field; exportVideo uses its width and height as the overlay scale
            // size. A video that the retriever cannot read leaves nothing to scale to, so the
            // screen closes.
            videoFrame = frameRetriever.getFrameAtTime();


            videoWidth = Integer.valueOf(frameRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(frameRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            frameRetriever.release();
        } catch (RuntimeException | IOException ex) {
            Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            finish();
        }
        // Fires once the video is loaded; durationSeconds stays 0 until then.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Seconds with their fraction, e.g. 12,750 ms becomes 12.75. Both the -t limit and
                // the progress percent use this value, so the export keeps the whole clip.
                durationSeconds = mp.getDuration() / 1000f;
                // Looping keeps the preview playing under the overlay.
                mp.setLooping(true);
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

                // Without a chosen gradient nothing is saved and only a hint is shown.
                if (selectedGradient != null) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }
                    // The PNG must be written before exportVideo runs, because the command reads
                    // the static overlayImageFile set here. The export starts 500 ms after the
                    // last tap.
                    saveOverlayImage(selectedGradient);
                    if (videoUri != null) {
                        doneHandler.removeCallbacksAndMessages(null);
                        doneHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exportVideo();
                            }
                        }, 500);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(getApplicationContext(), "Add Gradiant On Video...", Toast.LENGTH_LONG).show();

            }
        });


        try {
            // An IOException leaves gradientNames null and the adapter receives null.
            gradientNames = getAssets().list("gradiant");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // One span laid out horizontally gives a single scrolling row of gradients.
        layoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
        gradientList.setLayoutManager(layoutManager);
        gradientAdapter = new GradientAdapter(this, gradientNames);
        gradientList.setAdapter(gradientAdapter);
    }

    /**
     * Gets the shared FFmpeg instance once and loads its binary; a device without a usable binary
     * gets the not supported dialog, which closes the screen.
     */
    private void loadFfmpeg() {

        try {
            if (ffmpeg == null) {
                Log.d("lornevex", "ffmpeg : era nulo");
                ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    showNotSupportedDialog();
                }

                @Override
                public void onSuccess() {


                    Log.d("lornevex", "ffmpeg : correct Loaded");


                }

            });

        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            showNotSupportedDialog();

        } catch (Exception e) {
            Log.d("lornevex", "EXception no controlada : " + e);
        }
    }

    /**
     * Asks the system media scanner to index the new file so it appears in gallery apps.
     */
    private static void scanMediaFile(String path, final Context context) {

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    // function to show a Dialog to the user with a message if FFmpeg is not supported by device.
    private void showNotSupportedDialog() {

        // Not cancelable, so the only way out is OK, which finishes the activity.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onPause() {
        // The position is saved before pausing so onResume can return to the same frame.
        super.onPause();
        if (videoView != null) {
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
     * Pauses a playing video and shows the play button, or hides it and starts playback.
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
     * Builds the export command for the current video and the saved overlay PNG and hands it to
     * runFfmpegCommand.
     */
    private void exportVideo() {

        String video = videoUrl;


        // The result goes to a folder named after the app at the root of external storage, created
        // if absent.
        String path = Environment.getExternalStorageDirectory().getPath() + "/";
        File file = new File(path + getString(R.string.app_name));
        file.mkdirs();
        // A millisecond timestamp in the name keeps each export as a separate file, e.g.
        // video_<millis>.mp4.
        String filename = "video_" + System.currentTimeMillis() + ".mp4";
        File outPutfile = new File(file, filename);
        // Stored in a field because the success callback reads it to scan and open the file.
        outputPath = outPutfile.getAbsolutePath();

        // One array element per argument, in order, starting with "-y", so a path may hold any
        // character. The overlay is scaled to the retrieved frame's size, e.g. a 1280x720 frame
        // gives scale=1280:720, and placed at the default top-left position.
        String[] command = {"-y", "-ss", "00:00:00", "-t", "" + durationSeconds, "-i", video, "-i", "" + overlayImageFile,
                "-filter_complex", "[1]scale=" + videoFrame.getWidth() + ":" + videoFrame.getHeight() + ":-1[b];[0:v][b]overlay", "-vcodec", "libx264", "-acodec", "aac", "-r", "30", "-t", "" + durationSeconds, "-strict", "experimental", "-preset", "ultrafast", outputPath};

        runFfmpegCommand(command);


    }

    /**
     * Runs the command and drives the UI from its callbacks: onStart shows the progress overlay
     * and loads an ad, onProgress updates the percent label, onSuccess indexes the file and opens
     * DisplayVideo with it, and onFinish hides the overlay.
     */
    private void runFfmpegCommand(final String[] command) {
        try {

            ffmpeg.execute(command, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String s) {

                    Log.d("lornevex", "SUCCESS with output : " + s);
                    // Indexing happens before DisplayVideo opens, so the file is already known to
                    // the media store.
                    scanMediaFile(outputPath, Gradianteditor.this);
                    Intent intent = new Intent(Gradianteditor.this, DisplayVideo.class);
                    // DisplayVideo reads the result path from the "filepath" extra.
                    intent.putExtra("filepath", outputPath);
                    startActivity(intent);
                }

                @Override
                public void onFinish() {
                    Log.d("lornevex", "Finished command : ffmpeg " + command);

                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onProgress(String s) {
                    Log.d("lornevex", "Started command : ffmpeg " + command);
                    Log.d("lornevex", "progress : " + s);


                    // Each output line goes through parseProgressPercent; lines without a time
                    // keep the last percent.
                    int progress = parseProgressPercent(s);
                    progressText.setText("Processing Video..." + progress + " %");
                }

                @Override
                public void onStart() {
                    Log.d("lornevex", "Started command : ffmpeg " + command);
                    // Showing the overlay here also blocks back presses until onFinish.
                    progressLayout.setVisibility(View.VISIBLE);
                    loadNativeAd();
                }

                @Override
                public void onFailure(String s) {
                    Log.d("lornevex", "FAILED with output : " + s);
                    Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
                }
            });


        } catch (FFmpegCommandAlreadyRunningException e) {
            // When another command is still running, it is killed and the user is told, so a later
            // done tap can start cleanly.
            if (ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            }
        }

    }

    private NativeAd nativeAd;

    /**
     * Requests a native ad for the unit id in resources while the export runs; only a successful
     * load changes the screen, through populateAdView.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));
        NativeAdListener nativeAdListener = new NativeAdListener() {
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
        };

        // load a new ad
        nativeAd.setAdListener(nativeAdListener);
        nativeAd.loadAd();
    }

    /**
     * Fills the native ad container with a fresh ad layout from the loaded ad's text and media.
     */
    public void populateAdView(NativeAd nativeAd) {
        // Unregister last ad
        nativeAd.unregisterView();

        // Add the AdOptionsView
        NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        // Each run puts a new ad layout in the container in place of the earlier one.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        // Clearing first keeps a single options view in the choices container.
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
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and call to action react to taps; the other views are shown but not
        // clickable.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Writes the given bitmap as a PNG under an "overlay_img" folder at the root of external
     * storage and points overlayImageFile at it for exportVideo.
     */
    private void saveOverlayImage(Bitmap selectedGradient) {

        String path = Environment.getExternalStorageDirectory().getPath() + "/";
        File file = new File(path + "overlay_img");
        file.mkdirs();
        // The millisecond timestamp gives each save its own file name.
        String filename = "Image-" + System.currentTimeMillis() + ".png";

        overlayImageFile = new File(file, filename);
        if (overlayImageFile.exists())
            overlayImageFile.delete();

        // try-with-resources closes the stream even if compress throws; exceptions are only
        // printed.
        try (FileOutputStream out = new FileOutputStream(overlayImageFile)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
            selectedGradient.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
