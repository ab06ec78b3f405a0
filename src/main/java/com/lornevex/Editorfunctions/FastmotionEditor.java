/*
 * Lets the user preview a chosen video at 1x, 1.5x, 2x or 2.5x, then re-encode it at that speed
 * with ffmpeg. Each speed button sets the preview rate, records playbackSpeed and rebuilds
 * ffmpegCommand. The done button puts a new output path into the command's last slot and runs it.
 * While ffmpeg runs, its log lines become a percentage in progressText and a native ad loads into
 * the progress screen. On success the file is sent to the media scanner and opened in
 * DisplayVideo.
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

public class FastmotionEditor extends Activity {

    /**
     * Bound to R.id.btn_2x but sets 1.5x. The buttons below map btn_4x to 2x, btn_8x to 2.5x and
     * btn_0x to 1x.
     */
    Button speed15Button;
    Button speed2Button;
    Button speed25Button;
    Button normalSpeedButton;
    ImageView playButton,backButton,doneButton;
    LinearLayout processingLayout,mainLayout,adLayout;
    VideoView videoView;
    Uri videoUri;
    /**
     * Absolute path of the next export. It starts as a timestamped file in the app folder and is
     * replaced on each done tap.
     */
    private String outputPath;
    /**
     * ffmpeg arguments for the chosen speed. The last element must stay the output path, because
     * the done handler overwrites that index.
     */
    String[] ffmpegCommand;
    /**
     * Speed last chosen. parseProgress uses it to shorten the expected output length, and it stays
     * 1 until a speed button is tapped.
     */
    float playbackSpeed=1f;

    /**
     * Preview position in milliseconds, saved in onPause and restored in onResume.
     */
    private int playbackPosition;
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    String editType;
    TextView progressText,headingText;
    RelativeLayout progressLayout;
    /**
     * Most recent percentage, returned again for log lines that carry no time stamp.
     */
    int lastProgress = 0;
    /**
     * Source length in whole seconds, set once the player is prepared. It is 0 until then.
     */
    private int videoDurationSeconds;
    String videoUrl;
    private NativeAd nativeAd;
    /**
     * Matches ffmpeg's "time=HH:MM:SS.xx" progress field. The unescaped dot matches any character
     * in that position.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    /**
     * Turns one ffmpeg log message into a percentage measured against the output's length, the
     * source duration divided by the chosen speed. With a 30 s clip at 2x, "time=00:00:15.00"
     * gives 15 * 100 / 15 = 100. Messages without "time=" return the previous value unchanged.
     */
    private int parseProgress(String message) {

        Pattern pattern  = Pattern.compile(timePattern);

        Matcher matcher  = pattern.matcher(message);

        // Both the empty check and the "time=" test must pass before any time is parsed; otherwise
        // the last value is reused.
        if(!TextUtils.isEmpty(message) && message.contains("time=")) {
            // Length of the re-timed output in seconds, e.g. 45 s at 1.5x gives 30. Before the
            // player is prepared this is 0, and the float division below then gives infinity (or
            // NaN for a zero time), which the int cast turns into Integer.MAX_VALUE (or 0).
            float seconds = videoDurationSeconds / playbackSpeed;
            int progress = 0;
            // When one message holds several stamps, only the last match sets progress. A message
            // with "time=" but no full match yields 0, which is also stored.
            while (matcher.find()) {

                String time = matcher.group();

                String timeText = time.substring(time.lastIndexOf('=') + 1);

                String[] durationKeys = timeText.split(":");

                // Hours, minutes and seconds are summed, e.g. "01:02:03.50" gives 3600 + 120 + 3.5
                // = 3723.5.
                float totalSecond = (Float.valueOf(durationKeys[0])*3600)
                        + (Float.valueOf(durationKeys[1])*60)
                        + Float.valueOf(durationKeys[2]);
                Log.e("time","totalSecond:"+totalSecond);
                progress = (int) (totalSecond * 100/seconds);

            }
            lastProgress = progress;
            return progress;
        }
        else {
            Log.e("time", "not contain time " + message);
            return lastProgress;
        }

    }

    /**
     * Flips the preview between playing and paused; the play icon is shown only after a pause. Any
     * NullPointerException raised here is swallowed.
     */
    private void togglePlayback() {

        try {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
                videoView.start();
            }
        }catch (NullPointerException e){

        }
    }

    /**
     * Runs the arguments through the ffmpeg wrapper asynchronously, and results arrive in the
     * handler callbacks below. If the library reports that a command is already running, that
     * process is killed and the error toast is shown.
     */
    private void runCommand(final String[] commands) {
        try {
            ffmpeg.execute(commands, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String s) {
                    Log.d("lornevex", "SUCCESS with output : " + s);

                    // The file is broadcast first, so it is indexed before DisplayVideo receives
                    // its path under "filepath".
                    scanMediaFile(outputPath, FastmotionEditor.this);

                    Intent it=new Intent(FastmotionEditor.this,DisplayVideo.class);
                    it.putExtra("filepath",outputPath);
                    startActivity(it);
                }

                @Override
                public void onFailure(String s) {

                    Toast.makeText(getApplicationContext(), "Invalid file format...",
                            Toast.LENGTH_LONG).show();

                    Log.d("lornevex", "FAILED with output : " + s);
                }

                @Override
                public void onProgress(String s) {
                    Log.d("lornevex", "Started command : ffmpeg " + commands);
                    Log.d("lornevex", "progress : " + s);
                    // Each log line becomes a percentage; lines without a time stamp repeat the
                    // previous value.
                    int progress = parseProgress(s);
                    progressText.setText("Processing Video..." +progress+" %");
                }

                @Override
                public void onStart() {
                    Log.d("lornevex", "Started command : ffmpeg " + commands);
                    // Swapping to the progress screen hides the editing controls for the run.
                    // onBackPressed ignores back while progressLayout is not GONE.
                    progressLayout.setVisibility(View.VISIBLE);
                    mainLayout.setVisibility(View.INVISIBLE);

                    // A new ad request is made on every run, and it fills the container in the
                    // progress screen once it loads.
                    loadNativeAd();

                }

                @Override
                public void onFinish() {
                    Log.d("lornevex", "Finished command : ffmpeg " + commands);

                    // For the reverse, split and lastreversed types the progress screen stays up
                    // after the run, so back stays ignored in this activity.
                    if(!editType.equalsIgnoreCase("reverse") && !editType.equalsIgnoreCase("split") && !editType.equalsIgnoreCase("lastreversed") ) {
                        progressLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            if (ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(), "Invalid file format...",
                        Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Wraps runCommand so that any exception thrown while starting the command ends in a toast
     * instead of propagating.
     */
    private void runCommandSafely(){
        try {

            runCommand(ffmpegCommand );
        }catch(Exception e){

            Toast.makeText(getApplicationContext(), "Invalid file format...",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the system media scanner to index the file at path, so media apps can list it.
     */
    private static void scanMediaFile(String path,Context context) {

        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(scanFileIntent);

    }

    /**
     * Gets the ffmpeg wrapper instance once and loads its binary; runCommand relies on the field
     * set here. Unsupported devices get a dialog that closes the activity, while other exceptions
     * are only logged.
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
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("lornevex", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            Log.d("lornevex", "EXception no controlada : " + e);
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which finishes the activity.
     */
    private void showUnsupportedDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FastmotionEditor.this.finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Creates a new NativeAd on each call and replaces the field. The listener renders the ad only
     * when it loads, and errors are ignored.
     */
    private void loadNativeAd(){
        nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

                showNativeAd(nativeAd);

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        nativeAd.setAdListener(nativeAdListener);
        nativeAd.loadAd();
    }


    public void showNativeAd(NativeAd nativeAd) {
        // Detaches views from any earlier registration before binding this ad to new ones.
        nativeAd.unregisterView();

        NativeAdLayout nativeAdLayout = (NativeAdLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        // Old content is cleared so that repeated loads do not stack ad views.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // The call-to-action keeps its layout space but is invisible when the ad has none.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        // Create a list of clickable views
        ArrayList<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action respond to taps; the body and social text are not
        // registered.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Registering clickable elements for interaction.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);

    }

    @Override
    public void onBackPressed() {
        // Back is honoured only when the progress screen is GONE, so it cannot leave an encode in
        // progress.
        if (progressLayout.getVisibility()==View.GONE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen awake while this activity is shown.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fastmotioneditor);

        backButton=(ImageView)findViewById(R.id.bck);
        doneButton=(ImageView)findViewById(R.id.btn_done);
        adLayout=(LinearLayout)findViewById(R.id.llad) ;
        videoView=(VideoView)findViewById(R.id.vv);
        playButton = (ImageView)findViewById(R.id.play );
        speed15Button=(Button)findViewById(R.id.btn_2x) ;
        speed2Button=(Button)findViewById(R.id.btn_4x) ;
        speed25Button=(Button)findViewById(R.id.btn_8x) ;
        normalSpeedButton=(Button)findViewById(R.id.btn_0x) ;
        processingLayout=(LinearLayout)findViewById(R.id.pd1) ;
        mainLayout = (LinearLayout) findViewById(R.id.llmain);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_prog);
        progressText = (TextView) findViewById(R.id.txt);
        Typeface fontVideo = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(fontVideo);

        headingText = (TextView) findViewById(R.id.txtheading);
        headingText.setTypeface(fontVideo);

        // The extras must carry "videourl" with the source path and "type" with the edit kind; a
        // missing extras bundle throws here.
        Bundle bundle = getIntent().getExtras();

        videoUrl = bundle.getString("videourl");
        Log.e("videopath", videoUrl);
        videoUri=Uri.parse(videoUrl);


        editType= bundle.getString("type");
        // Binary loading starts here, asynchronously, before the user picks a speed.
        loadFfmpeg();

        int displayMetricsWidth  = getResources().getDisplayMetrics().widthPixels;
        int displayMetricsHeight  = getResources().getDisplayMetrics().heightPixels;

        // Icons are 90 px on a 1080x1920 reference screen, scaled to the device, e.g. 90*720/1080
        // = 60 and 90*1280/1920 = 60 on a 720x1280 screen.
        int iconWidth = (90 * displayMetricsWidth) / 1080;
        int iconHeight = (90 * displayMetricsHeight) / 1920;
        LinearLayout.LayoutParams iconParams= new LinearLayout.LayoutParams(iconWidth, iconHeight);
        iconParams.gravity= Gravity.CENTER;
        backButton.setLayoutParams(iconParams);
        doneButton.setLayoutParams(iconParams);

        int playButtonHeight=(90*displayMetricsHeight)/1920;
        int playButtonWidth=(90*displayMetricsWidth)/1080;
        RelativeLayout.LayoutParams playButtonParams=new RelativeLayout.LayoutParams(playButtonWidth,playButtonHeight);
        playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playButtonParams);

        // Both the play icon and the video surface toggle playback.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButton.setVisibility(View.GONE);
                togglePlayback();

            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButton.setVisibility(View.GONE);
                togglePlayback();

            }
        });

        // The preview plays the source file directly, and the speed buttons change its rate live
        // without re-encoding.
        videoView.setVideoPath(videoUrl);

        videoView.setOnPreparedListener(new net.protyposis.android.mediaplayer.MediaPlayer.OnPreparedListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onPrepared(net.protyposis.android.mediaplayer.MediaPlayer mediaPlayer) {
                // Duration is truncated to whole seconds, e.g. 45900 ms becomes 45.
                // parseProgress divides by this value.
                videoDurationSeconds = mediaPlayer.getDuration()/1000;
                // Looping lets the preview repeat while the user compares speeds.
                mediaPlayer.setLooping(true);
                videoView.seekTo(0);

            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                if(videoUri!=null )
                {
                    // each export gets a file of its own, so an earlier one is kept
                    outputPath = new File(new File(outputPath).getParent(), "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
                    // Only the last argument is replaced; the rest of the command keeps the speed
                    // last chosen, or 1x if none was.
                    ffmpegCommand[ffmpegCommand.length - 1] = outputPath;
                    runCommandSafely();
                }
                else {
                    Toast.makeText(getApplicationContext(),"Please upload a video",Toast.LENGTH_LONG).show();
                }
            }
        });

        // The output folder; done names a new file in it for each export.
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
        final File directory = new File(rootPath + getString(R.string.app_name));

        // The result of mkdirs is ignored; if the folder already exists nothing changes.
        directory.mkdirs();
        long timestamp = System.currentTimeMillis();

        String fileName = "video_" + timestamp + ".mp4";

        final File outputfile = new File(directory, fileName);
        outputPath = outputfile.getAbsolutePath();

        // Default 1x command. setpts factor 1.0 keeps frame timing and atempo 1.0 keeps the audio
        // rate. -y lets ffmpeg overwrite the target, -b:v 2097k and -r 60 set video bitrate and
        // frame rate, and mpeg4 is the video codec.
        ffmpegCommand=new String[]{"-y", "-i", videoUrl, "-filter_complex", "[0:v]setpts=1.0*PTS[v];[0:a]atempo=1.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};

        normalSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.setPlaybackSpeed(1f);
                playbackSpeed=1.0f;
                // Each speed choice restarts the preview from the beginning at the new rate.
                videoView.seekTo(0);
                videoView.start();

                ffmpegCommand=new String[]{"-y", "-i", videoUrl, "-filter_complex", "[0:v]setpts=1.0*PTS[v];[0:a]atempo=1.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};

            }
        });
        speed15Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.setPlaybackSpeed(1.5f);
                playbackSpeed=1.5f;
                videoView.seekTo(0);
                videoView.start();

                // The video factor is the inverse of the speed, 1/1.5 ≈ 0.6667, so frames play in
                // two thirds of the time while atempo speeds the audio by 1.5.
                ffmpegCommand=new String[]{"-y", "-i", videoUrl, "-filter_complex", "[0:v]setpts=0.6667*PTS[v];[0:a]atempo=1.5[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};

            }
        });
        speed2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.setPlaybackSpeed(2.0f);
                playbackSpeed=2.0f;
                videoView.seekTo(0);
                videoView.start();

                ffmpegCommand=new String[]{"-y", "-i", videoUrl, "-filter_complex", "[0:v]setpts=0.5*PTS[v];[0:a]atempo=2.0[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};

            }
        });
        speed25Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoView.setPlaybackSpeed(2.5f);
                playbackSpeed=2.5f;
                videoView.seekTo(0);
                videoView.start();

                // The audio rate comes from two chained atempo stages, 2.0 × 1.25 = 2.5, matching
                // setpts 0.4 = 1/2.5 on the video.
                ffmpegCommand=new String[]{"-y", "-i", videoUrl, "-filter_complex", "[0:v]setpts=0.4*PTS[v];[0:a]atempo=2.0,atempo=1.25[a]", "-map", "[v]", "-map", "[a]", "-b:v", "2097k", "-r", "60", "-vcodec", "mpeg4", outputPath};

            }
        });


    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                // The position is kept so that onResume can return to the same spot.
                playbackPosition = videoView.getCurrentPosition();
                videoView.pause();
            }
        } catch (NullPointerException e) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            if (videoView != null) {
                // Only seeks back to the saved position; playback is not restarted here.
                videoView.seekTo(playbackPosition);
            }
        } catch (NullPointerException e) {

        }
    }
}
