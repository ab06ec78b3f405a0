/*
 * Lets the user pick an image overlay for a chosen video, previews it over the playing video, and
 * burns it into a new MP4 with FFmpeg. onCreate reads the video path from the intent extras,
 * probes the first frame for its size, loads the FFmpeg binary and lists the images under the
 * asset folder "frames" for a horizontal picker. The done button writes the chosen bitmap to a PNG
 * in external storage. processVideo then builds an overlay command, and runFfmpeg runs it behind a
 * progress overlay that shows a percentage from parseProgress and a native ad. The static fields
 * frameBitmap, videoFrame and overlayFile carry the chosen overlay, the probed first frame and the
 * PNG between these steps, and on success the new file goes to the media scanner and opens in
 * DisplayVideo.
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

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameEditor extends Activity{

    /**
     * Fetched once in loadFfmpeg and reused for every encode; runFfmpeg assumes it is already set.
     */
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    VideoView videoView;
    ImageView frameImage,playButton,doneButton,backButton;
    String type;
    /**
     * Clip length in seconds, 0 until the VideoView's player is prepared.
     */
    private float duration;
    FrameAdapter frameAdapter;
    RecyclerView frameList;
    TextView txt,txtHeading;
    String videoUrl;
    Uri videoUri;
    /**
     * Playback position in milliseconds, kept across onPause and onResume.
     */
    private int savedPosition;
    /**
     * Created with the activity on the main thread, so its posted runnables, processVideo among
     * them, run on the UI thread.
     */
    private final Handler doneHandler = new Handler();
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    int videoWidth,videoHeight;
    RelativeLayout progressLayout;
    LinearLayout adLayout,pd_full;
    /**
     * Static, so these outlive the activity; onCreate clears frameBitmap so a frame left from an
     * earlier session does not count as chosen.
     */
    public static Bitmap videoFrame,frameBitmap;
    String[] frameNames = null;
    /**
     * Set by saveOverlayImage and read by processVideo as the second FFmpeg input.
     */
    public static File overlayFile;
    private String outputPath;
    /**
     * Last computed percentage, returned for FFmpeg lines that carry no time stamp so the shown
     * progress never drops to 0 between updates.
     */
    int lastProgress = 0;
    /**
     * Matches the elapsed-time field FFmpeg prints, such as "time=00:00:05.35"; the dot is
     * unescaped and so matches any character.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    private NativeAd nativeAd;   //Native ads
    RecyclerView.LayoutManager layoutManager;

    /**
     * Back is ignored while the progress overlay is visible, which runFfmpeg keeps from onStart to
     * onFinish, so the user cannot leave during an encode.
     */
    @Override
    public void onBackPressed() {
        if(progressLayout.getVisibility()==View.GONE)
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.frameeditor);

        backButton = (ImageView)findViewById(R.id.bck);
        doneButton = (ImageView)findViewById(R.id.btn_done);
        videoView=(VideoView)findViewById(R.id.vv);
        playButton=(ImageView)findViewById(R.id.play);
        progressLayout=(RelativeLayout)findViewById(R.id.rl_prog);
        frameImage=(ImageView)findViewById(R.id.frame1);
        adLayout=(LinearLayout)findViewById(R.id.llad);
        frameList = (RecyclerView)findViewById(R.id.rvfrm);
        txt=(TextView)findViewById(R.id.txt);
        Typeface tf = Typeface.createFromAsset(getAssets(),"Montserrat-SemiBold.ttf");
        txt.setTypeface(tf);
        txtHeading=(TextView)findViewById(R.id.txtheading);
        pd_full=(LinearLayout)findViewById(R.id.pd1);
        txtHeading.setTypeface(tf);
        frameList.setHasFixedSize(true);

        // getExtras may be null if the activity is started without extras, and "videourl" is
        // required for everything below.
        Bundle bundle=getIntent().getExtras();
        frameBitmap=null;
        videoUrl = bundle.getString("videourl");
        videoUri=Uri.parse(videoUrl);
        type=bundle.getString("type");

        // The binary starts loading here, so it is usually ready by the time the user taps done; a
        // load failure shows a dialog that closes the screen.
        loadFfmpeg();

        videoView.setVideoPath(videoUrl);
        videoView.seekTo(100);

        // Scales a 90 px size drawn for a 1080x1920 screen; multiplying before the integer
        // division keeps precision, so a 720x1280 screen gives 90*720/1080 = 60 by 90*1280/1920 =
        // 60.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(90 *getResources().getDisplayMetrics().widthPixels/1080, 90 * getResources().getDisplayMetrics().heightPixels/1920);
        params.gravity = Gravity.CENTER;
        backButton.setLayoutParams(params);
        doneButton.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(90 *getResources().getDisplayMetrics().widthPixels/1080, 90 * getResources().getDisplayMetrics().heightPixels/1920);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(params1);

        // Both the play icon and a tap on the video toggle playback; togglePlayback shows the icon
        // again when it pauses.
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
        try{
            retriever.setDataSource(videoUrl);
            // The first frame's width and height set the overlay scale in processVideo. A video
            // that the retriever cannot read leaves nothing to scale to, so the screen closes.
            videoFrame =retriever.getFrameAtTime();
            videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retriever.release();
             }catch(RuntimeException | IOException ex){
            Toast.makeText(getApplicationContext(),"Invalid file format...",Toast.LENGTH_LONG).show();
            finish();
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seconds with their fraction: a 12700 ms clip gives 12.7, and both parseProgress
                // and the -t limits use this value.
                duration=(mp.getDuration())/1000f;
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
                // Encoding needs a chosen frame. The overlay PNG is written first, and
                // processVideo runs on the main thread 500 ms after the last tap.
                if(frameBitmap!=null) {
                    if(videoView.isPlaying())
                    videoView.pause();
                    saveOverlayImage(frameBitmap);
                    if(videoUri!=null){

                        doneHandler.removeCallbacksAndMessages(null);
                        doneHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                processVideo();
                            }
                        },500);
                    }
                    else{
                        Toast.makeText(getApplicationContext(),"Please upload a video",Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),"Add Frame On Video...",Toast.LENGTH_LONG).show();
                }
            }

        });

        // If the folder cannot be listed, frameNames stays null and is handed to the adapter as it
        // is.
        try {
            frameNames = getAssets().list("frames");

        } catch (IOException e) {
            e.printStackTrace();
        }
        // One span with horizontal orientation lays the frame thumbnails out as a single scrolling
        // row.
        layoutManager =new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        frameList.setLayoutManager(layoutManager);
        frameAdapter = new FrameAdapter(this, frameNames);
        frameList.setAdapter(frameAdapter);

    }

    /**
     * Stores the position before pausing, because the VideoView's surface may be released while
     * the activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(videoView != null) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(videoView != null) {
            videoView.seekTo(savedPosition);
        }
    }


    /**
     * Scans a line of FFmpeg output for every time stamp and keeps the last one as a percentage of
     * duration. With duration 12.7 and "time=00:00:05.35", second = 0*3600 + 0*60 + 5.35 = 5.35
     * and 5.35*100/12.7 = 42.1, cast to 42. A line without "time=" returns lastProgress unchanged.
     */
    private int parseProgress(String line) {
        Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(line);
        int time = 0;
        if (!TextUtils.isEmpty(line) && line.contains("time=")) {
            float totalSecond = duration;
            while (matcher.find()) {
                String temp = matcher.group();
                int stop = temp.lastIndexOf('=');
                String progress = temp.substring(stop + 1);
                String[] tempTime = progress.split(":");
                // Hours, minutes and seconds with their fraction are summed into seconds; the
                // pattern guarantees three colon-separated fields.
                float second = Float.valueOf(tempTime[0])*3600 + Float.valueOf(tempTime[1])*60
                        + Float.valueOf(tempTime[2]);
                Log.e("time", "totalSecond:" + second);
                time = (int) ((second * 100 / totalSecond));
            }
            lastProgress = time;
            return time;
        } else {
            Log.e("time", "not contain time " + line);

            return lastProgress;
        }
    }


    /**
     * Play and pause must stay in step with the icon: it is visible only while paused.
     */
    private void togglePlayback() {
       if(videoView.isPlaying()){
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
        }
        else{
           playButton.setVisibility(View.GONE);
            videoView.start();
        }

    }

    /**
     * Writes the bitmap as a PNG in the folder overlay_img under the external storage root and
     * points overlayFile at it. The millisecond time stamp makes each name new, so the delete
     * matters only on a collision within one millisecond. PNG is lossless, so the quality value 90
     * has no effect. A write error is only printed, and overlayFile still names the path.
     */
    private void saveOverlayImage(Bitmap frame) {
        String path= Environment.getExternalStorageDirectory().getPath()+"/";
        File dir = new File(path + "overlay_img");
        dir.mkdirs();
        String fileName = "Image-" + System.currentTimeMillis()+".png";
        overlayFile = new File(dir, fileName);
        if(overlayFile.exists()){
            overlayFile.delete();
        }

        try(FileOutputStream output = new FileOutputStream(overlayFile)){
            frame.compress(Bitmap.CompressFormat.PNG, 90, output);
            output.flush();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Runs the command through the FFmpeg wrapper. The callbacks arrive in order: onStart shows
     * the progress overlay and requests an ad, onProgress updates the percentage text, then
     * onSuccess or onFailure, and onFinish hides the overlay. On success the output is scanned and
     * opened in DisplayVideo under the extra "filepath"; a failure is only logged.
     */
    private void runFfmpeg(String[] cmd) {

        try {
            ffmpeg.execute(cmd, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onProgress(String s) {
                    Log.d("Videofactory", "Started command : ffmpeg " + cmd);
                    Log.d("Videofactory","progress : "+ s);
                    int progress=parseProgress(s);
                    txt.setText("Processing Video..."+ progress+" %");
                }
                @Override
                public void onStart() {
                    Log.d("Videofactory", "Started command : ffmpeg " + cmd);
                    progressLayout.setVisibility(View.VISIBLE);
                    loadNativeAd();
                }

                @Override
                public void onFinish() {
                    Log.d("Videofactory", "Finished command : ffmpeg " + cmd);
                    progressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("Videofactory", "SUCCESS with output : " + s);
                    scanMediaFile(outputPath,FrameEditor.this);
                    Intent intent = new Intent(FrameEditor.this, DisplayVideo.class);
                    intent.putExtra("filepath", outputPath);
                    startActivity(intent);
                }

                @Override
                public void onFailure(String s) {
                    Log.d("Videofactory", "FAILED with output : " + s);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ex) {
            if (ffmpeg.isFFmpegCommandRunning()) {
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(),"Invalid file format...",Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * getInstance is called only when the field is null, so repeat calls reuse it. Both
     * loadBinary's onFailure and FFmpegNotSupportedException show the blocking dialog; any other
     * exception is only logged.
     */
    private void loadFfmpeg() {
        try {

            if (ffmpeg == null) {
                Log.d("Videofactory", "ffmpeg : era nulo");
                ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d("Videofactory", "ffmpeg : correct Loaded");
                }
            });

        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            Log.d("Videofactory", "EXception no controlada : " + e);
        }
    }

    /**
     * Asks the media scanner to index the new file, so it shows up in gallery apps without a
     * rescan.
     */
    private static void scanMediaFile ( String url, Context context){
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(new File(url)));
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Not cancelable, so OK is the only way out, and OK finishes the activity because nothing on
     * this screen works without FFmpeg.
     */
    private void showUnsupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FrameEditor.this.finish();
                    }
                })
                .create().show();
    }

    /**
     * Builds the output path and the overlay command, then hands it to runFfmpeg. Needs
     * overlayFile from saveOverlayImage and videoFrame from onCreate. The output goes to a folder
     * named after the app_name string under the external storage root, with a time-stamped name so
     * no earlier result is overwritten.
     */
    private void processVideo(){
        String inputVideoPath=videoUrl;
        String path= Environment.getExternalStorageDirectory().getPath()+"/";
        File dir = new File(path+getString(R.string.app_name));
        dir.mkdirs();

        String fileName = "video_" + System.currentTimeMillis()+".mp4";
        File outPutVideo = new File(dir, fileName);
        outputPath = outPutVideo.getAbsolutePath();

        // One array element per argument, so a path may hold any character. The overlay PNG is
        // scaled to the first frame's size and laid over the video's first video stream. The
        // output is encoded with x264 and AAC at 30 fps.
        String[] cmd= {"-y", "-ss", "00:00:00", "-t", "" + duration, "-i", inputVideoPath, "-i", "" + overlayFile,
                "-filter_complex", "[1]scale=" + videoFrame.getWidth() + ":" + videoFrame.getHeight()
                + ":-1[b];[0:v][b]overlay", "-vcodec", "libx264", "-acodec", "aac", "-r", "30", "-t", "" + duration,
                "-strict", "experimental", "-preset", "ultrafast", outputPath};
        runFfmpeg(cmd);
    }

    /**
     * Requests a fresh ad each time an encode starts; errors, clicks and impressions are ignored,
     * and only a loaded ad is shown.
     */
    private void loadNativeAd() {

        nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                populateAdView(nativeAd);
            }               //populate View

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Sizes the overlay view to the VideoView's current size and stretches the image to fill it.
     * Index 0 clears the overlay; any positive index shows whatever frameBitmap holds at that
     * moment.
     */
    public void updateFrameImage(int frameIndex) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoView.getWidth(), videoView.getHeight());
        frameImage.setScaleType(ImageView.ScaleType.FIT_XY);
        params.gravity = Gravity.CENTER;
        frameImage.setLayoutParams(params);
      if(frameIndex>0)
          frameImage.setImageBitmap(frameBitmap);
      else
          frameImage.setImageBitmap(null);
    }

    /**
     * Binds the loaded ad to a freshly inflated layout inside the ad container, replacing any
     * earlier ad view.
     */
    public void populateAdView(NativeAd nativeAd){  // populate View and show

        // Drops any earlier view binding before registering the new views below.
        nativeAd.unregisterView();

        NativeAdLayout nativeAdLayout = (NativeAdLayout) findViewById(R.id.native_ad_container);

        LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext());

        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);

        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        // The choices view goes in at index 0 after the container is emptied, so repeated loads do
        // not stack copies.
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(this.getApplicationContext(), nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        //Native ad Data
        AdIconView nativeAdIcon = (AdIconView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // Hidden with INVISIBLE rather than GONE, so the button still takes up its space in the
        // layout.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        ArrayList<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are clickable; the media and icon views are
        // passed separately in the registration below.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the MediaView and the icon for interaction
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

}
