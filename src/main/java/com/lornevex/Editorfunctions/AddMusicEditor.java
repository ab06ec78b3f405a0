/*
 * Lets the user preview a video, pick an audio track, and merge that track into the video with
 * FFmpeg, then opens the result in a player screen. onCreate reads the video path from the
 * launching intent, loads the FFmpeg binary and wires the buttons. The done button may first
 * convert the chosen audio to MP3, then calls mergeMusic, which builds the output path and hands
 * the command to runFfmpeg. parseProgress turns FFmpeg's progress lines into a percentage using
 * the clip length captured when the video is prepared. While a command runs, a progress panel is
 * shown, a native ad is loaded into it, and the back key is ignored.
 */
package com.lornevex.Editorfunctions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;
import com.lornevex.video_editor.SongEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddMusicEditor extends Activity {

    /**
     * Path of the audio track to merge; null means none has been chosen, and the done button
     * refuses to go on. Being static, its value is shared by every instance of this screen and
     * outlives any single one.
     */
    public static String musicPath;
    VideoView videoView;
    ImageView backButton, doneButton, playButton;
    Button textButton;
    RelativeLayout progressLayout;
    LinearLayout adLayout;
    String videoUrl;
    Uri videoUri;
    String mediaType;
    LinearLayout loadingLayout;
    TextView progressText, headingText;
    /**
     * Whole seconds of the video, set in onPrepared; parseProgress divides by it, so it must be
     * set before a merge reports progress.
     */
    private int durationSeconds;
    /**
     * Matches FFmpeg status text such as time=00:01:30.50, with two digits each for hours,
     * minutes, seconds and fraction.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
    /**
     * Percentage last reported, returned again for progress lines that carry no time stamp so the
     * shown value does not fall back to zero.
     */
    int lastProgress = 0;
    /**
     * Absolute path of the file being written, set by mergeMusic before the command runs and
     * passed to the player screen on success.
     */
    private String outputPath;
    private FFmpeg ffmpeg;
    private NativeAd nativeAd;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    private int savedPosition;

    /**
     * Finds every time= stamp in the log text, converts the last one to seconds and scales it
     * against the clip length. For time=00:01:30.50 and a 181 second clip: 0*3600 + 1*60 + 30.50 =
     * 90.5, and 90.5*100/181 = 50, so 50 is returned. Empty text, or text without time=, yields
     * the previous percentage instead.
     */
    private int parseProgress(String messageLog) {

        Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(messageLog);
        if (!TextUtils.isEmpty(messageLog) && messageLog.contains("time=")) {
            int progress = 0;
            // When one chunk holds several stamps, only the last one's value survives the loop.
            while (matcher.find()) {
                String group = matcher.group();
                String time = group.substring(group.lastIndexOf('=') + 1);
                String[] hms = time.split(":");
                float totalSecond = Float.valueOf(hms[0]) * 3600 + Float.valueOf(hms[1]) * 60 + Float.valueOf(hms[2]);
                Log.e("time", "totalSecond:" + totalSecond);
                progress = ((int) ((totalSecond * 100) / durationSeconds));
            }
            // Remembered so the else branch can repeat it for lines without a stamp.
            lastProgress = progress;
            return progress;
        } else {
            Log.e("time", "not contain time " + messageLog);
            return lastProgress;
        }
    }

    /**
     * The play icon is shown exactly while playback is paused. The click handlers hide it first,
     * and this method shows it again only when it pauses.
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
     * Runs an FFmpeg command asynchronously and drives the UI from its callbacks. The progress
     * panel appears on start, the percentage text updates for each output line, and onFinish hides
     * the panel again.
     */
    private void runFfmpeg(String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

                @Override
                public void onSuccess(String s) {
                    Log.d("Videofactory", "SUCCESS with output : " + s);
                    // outputPath must already point at the written file; mergeMusic sets it before
                    // calling here.
                    Intent intent = new Intent(AddMusicEditor.this, DisplayVideo.class);
                    intent.putExtra("filepath", outputPath);
                    startActivity(intent);

                }


                @Override
                public void onStart() {
                    Log.d("Videofactory", "Started command : ffmpeg " + command);
                    progressLayout.setVisibility(View.VISIBLE);
                    // A fresh ad is requested for every command so it fills the progress panel
                    // while that panel is visible.
                    loadNativeAd();

                }


                @Override
                public void onFinish() {
                    Log.d("Videofactory", "Finished command : ffmpeg " + command);
                    progressLayout.setVisibility(View.GONE);

                }
                @Override
                public void onProgress(String s) {
                    Log.d("Videofactory", "Started command : ffmpeg " + command);
                    // Each output line is parsed on its own; lines without a time stamp keep the
                    // previous percentage.
                    int currentDuration = parseProgress(s);
                    progressText.setText("Processing Video..." + currentDuration + " %");
                    Log.d("Videofactory", "progress : " + s);

                }
                @Override
                public void onFailure(String s) {
                    Log.d("Videofactory", "FAILED with output : " + s);
                    Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The toast appears only when ffmpeg.isFFmpegCommandRunning() returns true.
            if (ffmpeg.isFFmpegCommandRunning()) {
                // Stops the command that is already running; the new command is not retried.
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gets the shared FFmpeg instance once, then loads its binary on every call. A failure
     * reported to the handler, or a thrown not-supported exception, shows a dialog that closes the
     * screen. Any other exception is only logged and leaves the screen open.
     */
    private void loadFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d("Videofactory", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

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
     * The dialog cannot be dismissed with back or outside taps, so OK is the only way out, and it
     * finishes the activity.
     */
    private void showUnsupportedDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AddMusicEditor.this.finish();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Writes into a folder named after the app under the external storage root and creates that
     * folder if needed. A millisecond time stamp in the file name keeps repeated merges from
     * overwriting each other.
     */
    private void mergeMusic() {
        String filepath = videoUrl;
        String path = Environment.getExternalStorageDirectory().getPath() + "/";
        File datafolder = new File(path + getString(R.string.app_name));
        datafolder.mkdirs();

        String name = "video_" + System.currentTimeMillis() + ".mp4";

        File outputfile = new File(datafolder, name);
        // Stored in the field so the success callback in runFfmpeg can pass it on.
        outputPath = outputfile.getAbsolutePath();

        // Copies the video stream untouched from the first input and encodes the first audio
        // stream of the second input to AAC. -shortest ends the output with the shorter input, and
        // -y overwrites any file of the same name.
        runFfmpeg(new String[]{"-y", "-i", filepath, "-i", musicPath, "-c:v", "copy", "-c:a", "aac", "-shortest", "-strict", "experimental", "-map", "0:v:0", "-map", "1:a:0", outputPath});
    }

    /**
     * Creates a new ad object on each call, replacing the field, and shows it only once it has
     * loaded. Load errors are ignored and leave the panel as it was.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));
        final NativeAdListener adListener = new NativeAdListener() {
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

        nativeAd.setAdListener(adListener);
        nativeAd.loadAd();
    }

    /**
     * Inflates the ad layout into the container, replacing any earlier ad, and fills its views
     * from the ad's text. unregisterView comes first so the ad can be bound again to the new
     * views. Only the title and the call-to-action button are registered as clickable; the media
     * and icon views are passed separately.
     */
    public void showNativeAd(NativeAd nativeAd) {
        nativeAd.unregisterView();
        NativeAdLayout bigNativeAdLayout = findViewById(R.id.native_ad_container);
        LinearLayout adView = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.fbnative_ad, bigNativeAdLayout, false);
        bigNativeAdLayout.removeAllViews();
        bigNativeAdLayout.addView(adView);
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, bigNativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // Invisible rather than gone keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Back is ignored while the progress panel is visible, so the screen cannot be left mid-merge.
     * The back arrow calls this too and gets the same guard.
     */
    @Override
    public void onBackPressed() {
        if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this activity is visible, through both preview and merge.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.addmusiceditor);
        backButton = findViewById(R.id.bck);
        doneButton = findViewById(R.id.btn_done);
        videoView = findViewById(R.id.vv);
        playButton = (ImageView) findViewById(R.id.play);
        textButton = (Button) findViewById(R.id.btn_txt);
        adLayout = (LinearLayout) findViewById(R.id.llad);
        progressLayout = findViewById(R.id.rl_prog);
        progressText = findViewById(R.id.txt);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(typeface);
        headingText = findViewById(R.id.txtheading);
        headingText.setTypeface(typeface);

        Bundle bundle = getIntent().getExtras();
        loadingLayout = (LinearLayout) findViewById(R.id.pd1);

        // The launching intent must carry the video path under videourl and a type string under
        // type.
        videoUrl = bundle.getString("videourl");
        videoUri = Uri.parse(videoUrl);

        mediaType = bundle.getString("type");

        // Loaded early so the binary is ready by the time the user taps done.
        loadFfmpeg();

        videoView.setVideoPath(videoUrl);
        videoView.seekTo(100);

        // Sizes scale from a 1080 by 1920 reference screen, giving 90 px there. On a 720 by 1280
        // screen, 720*90/1080 = 60 wide and 1280*90/1920 = 60 high. The back and done buttons
        // share the same params object.
        LinearLayout.LayoutParams backButtonLayoutParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        backButtonLayoutParams.gravity = Gravity.CENTER;
        backButton.setLayoutParams(backButtonLayoutParams);
        doneButton.setLayoutParams(backButtonLayoutParams);

        RelativeLayout.LayoutParams playButtonLayoutParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        playButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playButtonLayoutParams);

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
        // getDuration gives milliseconds and integer division truncates, so 61500 ms becomes 61
        // seconds. Looping keeps the preview repeating, and seeking to 0 rewinds to the start.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                durationSeconds = mp.getDuration() / 1000;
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
                // Without a chosen track the merge is refused with a toast.
                if (musicPath == null) {
                    Toast.makeText(getApplicationContext(), "Select Music...", Toast.LENGTH_SHORT).show();
                } else {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    }

                    // The preview is paused first, and the merge starts 500 ms after the tap.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // These formats are converted to MP3 first, and every other path is
                            // merged as is. The check finds the extension anywhere in the path,
                            // not only at its end.
                            if (musicPath.contains(".ogg") || musicPath.contains(".amr") || musicPath.contains(".aac") || musicPath.contains(".wav")) {

                                File source = new File(musicPath);

                                FileCallback fileCallback = new FileCallback() {
                                    @Override
                                    public void onSuccess(File convertedFile) {
                                        // The converted file replaces the chosen path, so later
                                        // merges use the MP3.
                                        musicPath = convertedFile.getAbsolutePath();

                                        Handler handler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                mergeMusic();
                                            }
                                        };

                                        // mergeMusic runs 200 ms after the conversion reports
                                        // success.
                                        handler.sendMessageDelayed(new Message(), 200);

                                    }

                                    @Override
                                    public void onFailure(Exception error) {
                                        // If conversion fails, nothing is merged and the user only
                                        // sees a toast.
                                        Toast.makeText(getApplicationContext(), "Something Went Wrong",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                };

                                AudioConverter.with(AddMusicEditor.this).setFile(source)
                                        .setFormat(AudioFormat.MP3).setCallback(fileCallback).convert();

                            } else {
                                mergeMusic();
                            }
                        }
                    }, 500);
                }
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddMusicEditor.this, SongEditActivity.class);
                // Opens the song screen with request code 11.
                startActivityForResult(intent, 11);
            }
        });
    }

    /**
     * Saves the position before pausing so onResume can return to it.
     */
    @Override
    protected void onPause() {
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
            // Restores only the position; playback is not restarted.
            videoView.seekTo(savedPosition);
        }
    }
}
