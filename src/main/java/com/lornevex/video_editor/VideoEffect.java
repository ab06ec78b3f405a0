/*
 * Shows a picked video with a live effect preview and exports it with the chosen effect applied.
 * The video path comes in the starting intent; an ExoPlayer plays it into a PlayerGlView laid over
 * the layout, while a VideoView loads the same path and loops. The fields player, gpuView and
 * positionTicker are created together and replaced together when the VideoView completes.
 * applyEffect sets the preview filter and remembers its index; the done button builds a fresh
 * filter from that index and hands it to GPUMp4Composer, which writes an MP4, registers it with
 * the media store and opens DisplayVideo. A native ad is requested each time an export starts.
 */
package com.lornevex.video_editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daasuu.gpuv.composer.FillMode;
import com.daasuu.gpuv.composer.GPUMp4Composer;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.lornevex.Editorfunctions.VideoFilter;
import com.lornevex.Editorfunctions.CombinedFilter;
import com.lornevex.Editorfunctions.FirstDefaultFilter;
import com.lornevex.Editorfunctions.SecondDefaultFilter;
import com.lornevex.Editorfunctions.PlayerGlView;
import com.lornevex.Editorfunctions.BandwidthEstimator;
import com.lornevex.Editorfunctions.MediaDataSourceFactory;
import com.lornevex.Editorfunctions.AndroidUtil;
import com.lornevex.Editorfunctions.EffectAdapter;
import com.lornevex.Editorfunctions.EffectSettings;
import com.lornevex.Editorfunctions.EffectType;
import com.lornevex.Editorfunctions.PlayerTimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.VideoView;

public class VideoEffect extends Activity {
    ImageView backButton;

    ImageView doneButton;
    VideoView videoView;
    ImageView playButton;
    float playbackSpeed = 1.0f;

    private NativeAd nativeAd;

    /**
     * Back is ignored while progressLayout is showing, which covers a running export; the
     * ExoPlayer is paused either way and the play button shown again.
     */
    @Override
    public void onBackPressed() {
        if (progressLayout.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the VideoView, not the ExoPlayer that drives the GL preview; the play button is
     * shown only while the VideoView is paused.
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

    public static void addVideoToGallery(Context context, String videoPath) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, videoPath);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
    }

    TextView processingText;
    TextView headingText;

    /**
     * Index into effects of the last effect passed to applyEffect; it stays 0 until one is chosen,
     * so an export without a choice uses the first effect in the list.
     */
    int selectedIndex;
    RelativeLayout progressLayout;
    // Default filter until an effect is chosen
    private VideoFilter currentFilter = new CombinedFilter(new FirstDefaultFilter(), new SecondDefaultFilter());

    private FFmpeg ffmpeg;
    private EffectSettings effectFilter;

    private GPUMp4Composer videoComposer;
    List<EffectType> effects;
    RecyclerView effectRecycler;
    EffectAdapter effectAdapter;
    LinearLayout adContainer, loadingLayout;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Asset names under Thumb, handed to the adapter; left null if listing the assets throws.
     */
    String[] thumbNames = null;

    String videourl, type;
    Uri videoUri;

    MediaPlayer mediaPlayer;
    /**
     * VideoView position in milliseconds, saved in onPause and sought to in onResume; 0 before the
     * first pause.
     */
    private int savedPosition;
    private String outputPath;

    private SimpleExoPlayer player;
    private PlayerTimer positionTicker;
    private PlayerGlView gpuView;
    private int durationSeconds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.effectvideo);

        backButton = (ImageView) findViewById(R.id.bck);
        doneButton = (ImageView) findViewById(R.id.btn_done1);
        videoView = (VideoView) findViewById(R.id.vv);
        playButton = (ImageView) findViewById(R.id.play);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_prog);
        adContainer = (LinearLayout) findViewById(R.id.llad);
        loadingLayout = (LinearLayout) findViewById(R.id.pd1);
        processingText = (TextView) findViewById(R.id.txt);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        processingText.setTypeface(typeface);


        headingText = (TextView) findViewById(R.id.txtheading);
        headingText.setTypeface(typeface);
        effectRecycler = (RecyclerView) findViewById(R.id.rveffect);
        effectRecycler.setHasFixedSize(true);

        // The starting intent must carry extras with a videourl string, since Uri.parse throws on
        // null. The same string feeds the ExoPlayer, the VideoView and the composer.
        Bundle extra = getIntent().getExtras();
        videourl = extra.getString("videourl");
        Log.e("videopath", videourl);
        videoUri = Uri.parse(videourl);
        type = extra.getString("type");
        // Loads the FFmpeg binary now; on an unsupported device a dialog ends the activity.
        initFfmpeg();
        // This is a one-row horizontal grid, not reversed, used as a sideways strip of effect
        // thumbnails.
        layoutManager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        effectRecycler.setLayoutManager(layoutManager);
        try {
            thumbNames = getAssets().list("Thumb");
        } catch (IOException e) {
            e.printStackTrace();
        }
        effects = EffectType.createEffectList();
        effectAdapter = new EffectAdapter(this, effects, thumbNames);
        effectRecycler.setAdapter(effectAdapter);
        // preparePlayer must run before addGlView, which binds the new player to the GL view, and
        // before startPositionTicker, whose listener reads player.
        preparePlayer();
        addGlView();
        startPositionTicker();
        // preparePlayer leaves the player set to start; this switches it off so the screen opens
        // paused.
        player.setPlayWhenReady(false);

        // Each time the VideoView completes, a new player, GL view and ticker take the place of the
        // earlier ones, which are released, removed and stopped.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                player.release();
                ((RelativeLayout) findViewById(R.id.rl)).removeView(gpuView);
                positionTicker.stop();
                preparePlayer();
                addGlView();
                startPositionTicker();
            }
        });
        // Buttons scale from 90 px on a 1080x1920 screen; multiplying before dividing keeps
        // integer precision. On a 720x1280 screen both sides come out as 60 px.
        int width = getResources().getDisplayMetrics().widthPixels * 90 / 1080;
        int height = getResources().getDisplayMetrics().heightPixels * 90 / 1920;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER;
        backButton.setLayoutParams(layoutParams);
        doneButton.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(width, height);
        layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(layoutParams1);
        // playButton is hidden after player.setPlayWhenReady(true) and shown after
        // player.setPlayWhenReady(false), matching the rl handler below.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    player.setPlayWhenReady(true);
                    playButton.setVisibility(View.GONE);

                }
            }
        });
        // A tap on the VideoView toggles only the VideoView; the ExoPlayer preview is toggled
        // through playButton and rl.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }

        });
        videoView.setVideoPath(videourl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onPrepared(MediaPlayer mediaPlayer) {
                // getDuration is in milliseconds and integer division truncates, so 95400 ms
                // becomes 95 seconds.
                VideoEffect.this.durationSeconds = mediaPlayer.getDuration() / 1000;
                mediaPlayer.setLooping(true);
                // Kept so onResume and onPause can start and pause it; it stays null until
                // preparation finishes, which both methods check.
                VideoEffect.this.mediaPlayer = mediaPlayer;
                videoView.seekTo(0);

            }
        });
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
        // Same toggle as playButton, so a tap anywhere on the preview area plays or pauses the
        // ExoPlayer.
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    player.setPlayWhenReady(true);
                    playButton.setVisibility(View.GONE);
                }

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
                // The preview is paused and the play button restored before the export begins.
                player.setPlayWhenReady(false);
                playButton.setVisibility(View.VISIBLE);

                int currentVersionSDK = Build.VERSION.SDK_INT;
                // Exporting runs only on API 21 and later; older versions get a toast and no file
                // is written.
                if (currentVersionSDK >= Build.VERSION_CODES.LOLLIPOP) {
                    // Output goes to a folder at the storage root named after the app_name string,
                    // created if missing.
                    String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
                    String fileFolder = rootPath + getString(R.string.app_name);
                    File root = new File(fileFolder);
                    root.mkdirs();
                    // The name embeds the current time in milliseconds, giving video_<millis>.mp4,
                    // so each export gets its own file unless two start in the same millisecond.
                    String filePath = "video_" + System.currentTimeMillis() + ".mp4";
                    File out = new File(root, filePath);
                    outputPath = out.getAbsolutePath();

                    // A fresh filter is built for the composer from selectedIndex rather than
                    // reusing the preview filter held by gpuView.
                    currentFilter = EffectType.createFilter(effects.get(selectedIndex), getApplicationContext());
                    videoComposer = null;
                    // Showing progressLayout also makes onBackPressed ignore back until the export
                    // ends.
                    progressLayout.setVisibility(View.VISIBLE);
                    // A new native ad is requested on every export; see loadAds.
                    loadAds();
                    // PRESERVE_ASPECT_CROP keeps the frame's aspect ratio and crops what
                    // overflows; progress, completion and failure arrive only through this
                    // listener.
                    videoComposer = new GPUMp4Composer(videourl, outputPath)
                            .fillMode(FillMode.PRESERVE_ASPECT_CROP)
                            .filter(currentFilter).listener(new GPUMp4Composer.Listener() {
                                @Override
                                public void onCompleted() {
                                    Log.d("clipworks", "onCompleted()");
                                    // The file is registered twice: addVideoToGallery inserts a
                                    // row and broadcasts a scan, and scanMediaFile broadcasts
                                    // another scan for the same file URI.
                                    addVideoToGallery(VideoEffect.this, outputPath);
                                    scanMediaFile(Uri.fromFile(new File(outputPath)));
                                    // DisplayVideo receives the output path under the filepath
                                    // key; this activity is not finished, so it stays in the back
                                    // stack.
                                    Intent i = new Intent(VideoEffect.this, DisplayVideo.class);
                                    i.putExtra("filepath", outputPath);
                                    startActivity(i);
                                    // The Thread is used only as a Runnable: runOnUiThread calls
                                    // its run, which runs the inner Runnable on the UI thread, and
                                    // no thread is started.
                                    runOnUiThread(new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            progressLayout.setVisibility(View.GONE);
                                        }
                                    }));
                                }

                                @Override
                                public void onProgress(final double progress) {
                                    Log.d("clipworks", "onProgress = " + progress);
                                    VideoEffect.this.runOnUiThread(new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Progress is turned into a whole percent by
                                            // truncation, so 0.437 shows as 43 %.
                                            int i = (int) (progress * 100);
                                            processingText.setText("Processing Video..." + i + " %");
                                        }
                                    }));

                                }

                                @Override
                                public void onFailed(Exception exception) {
                                    Log.e("clipworks", "onFailed()", exception);
                                    // Any failure, whatever its cause, hides the progress screen
                                    // and shows the same toast.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressLayout.setVisibility(View.GONE);
                                            Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }).start();
                } else {
                    Toast.makeText(getApplicationContext(), "Your Phone Version is not Support this Effects...", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Builds a new ExoPlayer for videourl on each call and assigns it to player, so the earlier
     * one must be released first, as the completion listener does. It is set to play at once.
     */
    private void preparePlayer() {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector();
        BandwidthEstimator bandwidthEstimator = new BandwidthEstimator();
        MediaDataSourceFactory dataSourceFactory = new MediaDataSourceFactory(VideoEffect.this, AndroidUtil.getUserAgent(VideoEffect.this, "yourApplicationName"), bandwidthEstimator);

        ExtractorMediaSource source = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videourl));

        player = ExoPlayerFactory.newSimpleInstance(VideoEffect.this, trackSelector);

        player.prepare(source);
        player.setPlayWhenReady(true);
        // Repeat mode 2 is ExoPlayer's repeat-all, so the clip loops.
        player.setRepeatMode(2);
    }

    /**
     * The dialog can't be cancelled; OK is the only way out, and it finishes the activity.
     */
    private void showNotSupportedDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * From KitKat on, asks the scanner to scan just this file; on older versions it broadcasts
     * MEDIA_MOUNTED for the whole external storage root instead.
     */
    public void scanMediaFile(Uri photoUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(photoUri);
            sendBroadcast(mediaScanIntent);
        } else {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Creates and starts a new PlayerTimer on each call, replacing the field, so the earlier one
     * must be stopped first, as the completion listener does; onDestroy stops only the latest.
     */
    private void startPositionTicker() {
        positionTicker = new PlayerTimer();
        positionTicker.setListener(new PlayerTimer.Listener() {
            @Override
            public void onTick(long position) {
                player.getCurrentPosition();
                if (player.getDuration() <= 0) {

                }
            }
        });

        positionTicker.start();
    }

    /**
     * Adds a full-size PlayerGlView after the existing children of rl, bound to whatever player
     * holds now, so it must follow preparePlayer. Each call adds a new view; the completion
     * listener removes the earlier one first.
     */
    private void addGlView() {

        gpuView = new PlayerGlView(this);
        gpuView.setPlayer(player);

        gpuView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);

        rl.addView(gpuView);
        gpuView.onResume();
    }

    /**
     * Switches the live preview to the effect at index and remembers the index for export; index
     * must be within effects, or get throws IndexOutOfBoundsException. The settings object is kept
     * in effectFilter.
     */
    public void applyEffect(int index) {
        selectedIndex = index;

        currentFilter = null;

        currentFilter = EffectType.createFilter(effects.get(index), getApplicationContext());
        effectFilter = EffectType.createSettings(effects.get(index));
        gpuView.setGlFilter(currentFilter);

    }

    /**
     * Fills native_ad_container with a freshly inflated view for the given ad. unregisterView
     * first detaches the ad from views bound earlier, and removeAllViews on both containers keeps
     * a single ad view and a single options view. Only the title and the call-to-action are
     * clickable; the call-to-action turns INVISIBLE, keeping its space, when the ad has none.
     */
    public void populateNativeAd(NativeAd nativeAd) {
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        NativeAdLayout nativeAdLayout = (NativeAdLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // Inflate the Ad view.
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Creates and loads a new NativeAd, replacing the field. When a load finishes, the layout is
     * filled from the field, so it shows whichever ad was created last; a load error leaves the ad
     * area as it was.
     */
    private void loadAds() {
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
        nativeAd.loadAd();
    }

    /**
     * Gets the FFmpeg instance once and loads its binary. An unsupported device, reported by the
     * exception or by the load callback, gets the dialog that finishes the activity; any other
     * exception is only logged.
     */
    private void initFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d("clipworks", "ffmpeg : era nulo");
                ffmpeg = FFmpeg.getInstance(this);
            }

            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showNotSupportedDialog();
                }

                @Override
                public void onSuccess() {

                    Log.d("clipworks", "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showNotSupportedDialog();
        } catch (Exception e) {
            Log.d("clipworks", "EXception no controlada : " + e);
        }
    }

    /**
     * Returns the VideoView to the position saved in onPause and restarts its player once
     * prepared; the ExoPlayer is not restarted, so the preview stays paused until tapped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.seekTo(this.savedPosition);
        }
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    /**
     * Stops the latest ticker and releases the latest player before super; earlier ones were
     * already handled by the completion listener.
     */
    @Override
    protected void onDestroy() {
        positionTicker.stop();
        player.release();
        super.onDestroy();
    }

    /**
     * Saves the VideoView position for onResume, pauses both players, and shows the play button if
     * the ExoPlayer was set to play.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            playButton.setVisibility(View.VISIBLE);
        }
    }
}
