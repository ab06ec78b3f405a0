/*
 * Lets the user pick a time window of a video and exports that window as a new MP4 with the FFmpeg
 * library. onCreate loads the FFmpeg binary, opens the video named by the videourl extra and wires
 * the controls. Once the player is prepared, durationMs and the selection are set. From then on
 * the range thumbs keep startPosition and endPosition in milliseconds, while a 0 to 1000 seek bar
 * follows playback. Save turns the window into whole seconds in static fields and, a second later,
 * cutVideo builds the command that runFfmpeg executes, which shows progress parsed from ffmpeg
 * output and on success scans the file into the media store and opens DisplayVideo.
 */
package com.lornevex.Editorfunctions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.IntHolder;
import com.lornevex.video_editor.R;
import com.lornevex.view.ProgressBarView;
import com.lornevex.view.RangeSeekBarView;
import com.lornevex.view.TimeLineView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CutVideoEditor extends Activity
{
    private SeekBar seekBar;
    VideoView videoView;
    public static RelativeLayout rootLayout;
    ProgressDialog progressDialog;
    /**
     * Percentage from the last ffmpeg message that carried a time; it is returned again for
     * messages without one, so the on-screen figure holds between time reports.
     */
    int lastProgress = 0;
    boolean started = false;
    private ProgressBarView progressBarView;
    private RangeSeekBarView rangeSeekBar;
    private IntHolder editorState = new IntHolder();
    /**
     * Order matters: index 0 forwards to this activity's onTimeChanged and index 1 is the progress
     * bar view, and updateListeners(false) notifies index 1 alone.
     */
    private List<TimeChangeListener> listeners;
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    ImageView playButton;
    FrameLayout originalFrame;
    FrameLayout playerFrame;
    LinearLayout saveLoader;
    LinearLayout adLayout;

    private TimeLineView timeLineView;
    private String outputPath;
    ImageView backButton,saveButton;
    private NativeAd nativeAd;
    TextView progressText;
    RelativeLayout progressLayout;
    LinearLayout editorProgress;
    LinearLayout processingLayout;

    TextView titleText;
    /**
     * Matches ffmpeg's progress token, e.g. time=00:01:05.50: two digits each for hours, minutes
     * and seconds, then two fraction digits.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    /**
     * Set from the launching intent's videourl extra; static, so it outlives this instance and
     * other classes can read it.
     */
    public static String videoUrl;

    /**
     * Clip length in milliseconds from the player; it stays 0 until the video is prepared, and the
     * seek math checks for that before dividing by it.
     */
    private int durationMs = 0;
    /**
     * The selected window, in milliseconds from the start of the clip, kept in step with the two
     * range thumbs.
     */
    private int startPosition = 0;
    private int endPosition = 0;
    /**
     * Width of the first selection in milliseconds; onPrepared sets it to the full duration.
     */
    private int minSelection;
    /**
     * When true, the next play first jumps to startPosition; it is set again once playback reaches
     * endPosition.
     */
    private boolean atStart = true;
    String selectedDuration,videoDuration;
    public static String durationText;
    /**
     * Filled by the save button just before cutting: the window start and length in whole seconds,
     * passed to ffmpeg; durationSecond is also the 100 percent mark in parseProgress.
     */
    public static int startSecond, durationSecond;

    /**
     * Turns one line of ffmpeg output into a percentage of the cut. Every time= match is read and
     * the last one wins; e.g. time=00:01:05.50 gives 0 * 3600 + 1 * 60 + 5.5 = 65.5 s, and with
     * durationSecond 131 the result is (int)(6550 / 131) = 50. A message that has time= but no
     * pattern match gives 0 and resets lastProgress; a message without time= returns lastProgress
     * unchanged.
     */
    private int parseProgress(String msg)
    {

        Matcher matcher = Pattern.compile(timePattern).matcher(msg);

        if (!TextUtils.isEmpty(msg) && msg.contains("time="))
        {
            // ffmpeg reports the time relative to the start of the cut, so the total is the cut duration
            int totalSecond = durationSecond;
            int progress = 0;
            while (matcher.find())
            {
                String msgGroup = matcher.group();
                int pos = msgGroup.lastIndexOf('=');
                String time = msgGroup.substring(pos + 1);
                String[] spl = time.split(":");
                // Each part is parsed as a float so the fraction after the seconds is kept.
                float totalCurrentSecond = Float.valueOf(spl[0]) * 3600 + Float.valueOf(spl[1]) * 60 + Float.valueOf(spl[2]);
                Log.e("time", "totalSecond:" + totalCurrentSecond);
                progress = (int) (totalCurrentSecond * 100.0f / totalSecond);
            }
            lastProgress = progress;
            return progress;
        } else
            {
            Log.e("time", "not contain time " + msg);
            return lastProgress;
        }
    }

    /**
     * Gets the shared FFmpeg instance once and unpacks its binary asynchronously. Failure, whether
     * reported through onFailure or thrown as FFmpegNotSupportedException, shows the dialog that
     * closes this screen; any other exception is only logged, and success only logs.
     */
    private void loadFfmpeg()
    {
        try
        {
            if (ffmpeg == null) {
                Log.d("lornevex", "ffmpeg : era nulo");
                ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);
            }
            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {

                @Override
                public void onFailure()
                {
                    showNotSupportedDialog();

                }

                @Override
                public void onSuccess()
                {
                        Log.d("lornevex", "ffmpeg : correct Loaded");


                }
            });
        } catch (FFmpegNotSupportedException e)
            {
            showNotSupportedDialog();
        } catch (Exception e)
            {
            Log.d("lornevex", "EXception no controlada : " + e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cutvideo_editor);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_prog);
        adLayout = (LinearLayout) findViewById(R.id.llad);

        originalFrame = (FrameLayout) findViewById(R.id.frame_orig);
        playerFrame = (FrameLayout) findViewById(R.id.frame1);
        videoView = (VideoView) findViewById(R.id.video);
        backButton = (ImageView) findViewById(R.id.btnback11);
        processingLayout = (LinearLayout) findViewById(R.id.pd1);
        saveButton = (ImageView) findViewById(R.id.btnsave);
        saveLoader = (LinearLayout) findViewById(R.id.saveloader);
        editorProgress = (LinearLayout) findViewById(R.id.pdeditor);
        timeLineView = (TimeLineView) findViewById(R.id.timeLineView);
        seekBar = (SeekBar) findViewById(R.id.handlerTop);
        playButton = (ImageView) findViewById(R.id.play_orig);
        rootLayout = (RelativeLayout) findViewById(R.id.layout);
        titleText = (TextView) findViewById(R.id.textView1);
        progressText= (TextView) findViewById(R.id.txt);
        // The font file must exist in the app's assets, or createFromAsset throws.
        Typeface myfont = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        progressText.setTypeface(myfont);
        titleText.setTypeface(myfont);

        // Buttons are sized against a 1080 x 1920 reference screen where they are 90 px; on a 720
        // x 1280 screen each is 90 * 720 / 1080 = 60 wide by 90 * 1280 / 1920 = 60 high.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(90 * getResources().getDisplayMetrics().widthPixels / 1080, 90 * getResources().getDisplayMetrics().heightPixels / 1920);
        buttonParams.gravity = Gravity.CENTER;
        backButton.setLayoutParams(buttonParams);
        saveButton.setLayoutParams(buttonParams);

        // Same scaling for the play button, which is centred in its parent.
        RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(90 * getResources().getDisplayMetrics().widthPixels / 1080, 90 * getResources().getDisplayMetrics().heightPixels / 1920);
        playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playButtonParams);

        // Loading is asynchronous; its result arrives in loadFfmpeg's handler while setup here
        // carries on.
        loadFfmpeg();

        progressBarView = (ProgressBarView) findViewById(R.id.timeVideoView);
        rangeSeekBar = (RangeSeekBarView) findViewById(R.id.timeLineBar);
         // Requires the launching intent to carry extras with a videourl string; with no extras at
         // all getExtras() returns null and this line throws.
         videoUrl = getIntent().getExtras().getString("videourl");

        editorState.setValue(0);

        videoView.setVideoPath(videoUrl);
        // Opens at 100 ms; the duration and selection are only known after onPrepared runs.
        videoView.seekTo(100);
        timeLineView.setVideo(Uri.parse(videoUrl));

        // Builds the list that updateListeners reads once durationMs is set; setupLayoutMargins
        // then reads thumb widths to line the strips up.
        setupListeners();
        setupLayoutMargins();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                // The whole clip is the window, so both thumbs go to its ends. The duration is
                // read here, once the player knows it, for save's fallback text as well.
                minSelection = videoView.getDuration();
                videoDuration = "" + videoView.getDuration();
                onVideoPrepared(mediaPlayer);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // When playback ends the player goes back to 100 ms, the same point it opens at.
                videoView.seekTo(100);

            }
        });


        originalFrame.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Goes through onBackPressed so the on-screen button is blocked during processing
                // just like the back key.
                onBackPressed();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hidden here; togglePlayback shows it again if this tap paused the video.
                playButton.setVisibility(View.GONE);
                togglePlayback();
            }
        });

        // A SeekBar keeps a single change listener, so this one replaces the identical listener
        // set in setupListeners.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The bar runs 0 to 1000 (see updateSeekBar), so progress maps to milliseconds
                // through durationMs; the long cast keeps durationMs * progress from overflowing
                // int for clips longer than about 2147483 ms, some 35 minutes.
                int desiredTimeMsec = (int) ((long) durationMs * progress / 1000L);
                if (fromUser)
                {
                    // A drag outside the window snaps the bar back to its edge: durationMs 10000,
                    // startPosition 2000 and progress 100 give 1000 ms, so the bar is set to 200.
                    // Only the bar moves; the player seeks when the drag ends.
                    if (desiredTimeMsec < startPosition)
                    {
                        desiredTimeMsec = startPosition;
                        updateSeekBar(desiredTimeMsec);
                    } else if (desiredTimeMsec > endPosition)
                    {
                        desiredTimeMsec = endPosition;
                        updateSeekBar(desiredTimeMsec);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

                // Playback stops while dragging, and only the progress bar view (listener index 1)
                // is refreshed.
                videoView.pause();
                updateListeners(false);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

                videoView.pause();

                // Recomputed from the bar's final progress, which already carries any snap to the
                // window edges.
                int desiredTimeMsec = (int) ((long) durationMs * seekBar.getProgress() / 1000L);
                videoView.seekTo(desiredTimeMsec);
                updateListeners(false);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (videoView.isPlaying())
                {
                    videoView.pause();
                }
                // Milliseconds to whole seconds by truncation, e.g. 2500 ms becomes 2.
                startSecond = startPosition / 1000;
                // Integer division runs before Math.ceil: a 7800 ms window gives 7, then the
                // string 7.0; any window under 1000 ms gives 0.0.
                selectedDuration = "" + Math.ceil((endPosition - startPosition) / 1000);
                // A 0.0 length falls back to videoDuration, the player's duration in milliseconds
                // as text; 30 is used if the text still reads 0.0.
                durationText = selectedDuration.equalsIgnoreCase("0.0") ? videoDuration : selectedDuration;
                if (durationText.equalsIgnoreCase("0.0"))
                    durationText = "30";
                // Parsed as a double and truncated, so 7.0 becomes 7.
                durationSecond = Double.valueOf(Double.parseDouble(durationText)).intValue();

                // The Handler binds to the main thread's looper, so cutVideo runs on the UI thread
                // one second after the tap.
                Handler handler = new Handler()
                {
                   @Override
                    public void handleMessage(Message msg)
                    {
                        if (videoUrl != null) {
                            cutVideo(startSecond, durationSecond);
                        } else {
                            // Without a source path no command is built.
                            Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                handler.sendMessageDelayed(new Message(), 1000);
            }
        });
    }




    /**
     * Starts an ffmpeg job and drives the screen from its callbacks: onStart shows the progress
     * overlay and requests a native ad, onProgress turns each output line into a percentage,
     * onSuccess registers the file with the media scanner and opens DisplayVideo, and onFinish
     * hides the overlay. If a command is already running, that job is killed, a toast is shown and
     * this command is not started.
     */
    private void runFfmpeg(final String[] command)
    {
        try
        {
            ffmpeg.execute(command, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String s)
                {
                    Log.d("lornevex", "SUCCESS with output : " + s);

                    // Reads the outputPath field, which cutVideo set just before this job began.
                    scanMediaFile(outputPath, CutVideoEditor.this);
                    try
                    {
                        processingLayout.setVisibility(View.GONE);
                        Intent intent = new Intent(CutVideoEditor.this, DisplayVideo.class);
                        // DisplayVideo receives the new file's absolute path under the filepath
                        // extra.
                        intent.putExtra("filepath", outputPath);
                        startActivity(intent);

                    } catch (NullPointerException e)
                    {
                        processingLayout.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Null Video Path", Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(String s)
                {
                    Log.d("lornevex", "FAILED with output : " + s);
                    // Only a toast here; the overlay is still hidden by onFinish.
                    Toast.makeText(getApplicationContext(), "Invalid file format...", Toast.LENGTH_LONG).show();


                }

                @Override
                public void onProgress(String s)
                {
                    Log.d("lornevex", "Started command : ffmpeg " + command);
                    Log.d("lornevex", "progress : " + s);

                    int value = parseProgress(s);

                    progressText.setText("Processing Video..." + value + " %");
                }

                @Override
                public void onStart()
                {
                    // While this overlay is visible, onBackPressed ignores the back key.
                    progressLayout.setVisibility(View.VISIBLE);

                    Log.d("lornevex", "Started command : ffmpeg " + command);

                    // A new ad request is made for every job.
                    loadNativeAd();
                }

                @Override
                public void onFinish()
                {
                    progressLayout.setVisibility(View.GONE);
                    Log.d("lornevex", "Finished command : ffmpeg " + command);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e)
        {
            if (ffmpeg.isFFmpegCommandRunning())
            {
                ffmpeg.killRunningProcesses();

                Toast.makeText(getApplicationContext(),"Invalid file format...",Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Wires the time listener list, taps on the video, the range thumbs and the seek bar. The
     * order of listeners.add matters, since updateListeners(false) reaches index 1 only, which
     * must be the progress bar view.
     */
    private void setupListeners()
    {
        listeners = new ArrayList<TimeChangeListener>();

        listeners.add(new TimeChangeListener()
        {
            @Override
            public void onTimeChanged(int newTime, int progress, float timeInSec)
            {
                CutVideoEditor.this.onTimeChanged(newTime);

            }
        });
        listeners.add(progressBarView);
        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    // Only a confirmed single tap, not part of a double tap, plays or pauses.
                    public boolean onSingleTapConfirmed(MotionEvent ev) {
                        togglePlayback();
                        return true;
                    }
                });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                // Returning true consumes every touch on the video, so the detector receives the
                // whole gesture from the first down event.
                return true;
            }
        });
        rangeSeekBar.addOnRangeSeekBarListener(new RangeSeekListener() {
            public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
            }

            public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                // Each thumb movement updates the matching window edge.
                onRangeChanged(index, value);
            }

            public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
            }

            public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                // release stop play
                videoView.pause();
            }
        });
        // The progress bar view also receives thumb events directly.
        rangeSeekBar.addOnRangeSeekBarListener(progressBarView);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int desiredTimeMsec = (int) ((long) durationMs * progress / 1000L);
                if (fromUser)
                {
                    if (desiredTimeMsec < startPosition)
                    {
                        desiredTimeMsec = startPosition;
                        updateSeekBar(desiredTimeMsec);
                    } else if (desiredTimeMsec > endPosition)
                    {
                        desiredTimeMsec = endPosition;
                        updateSeekBar(desiredTimeMsec);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

                videoView.pause();
                updateListeners(false);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

                videoView.pause();

                int desiredTimeMsec = (int) ((long) durationMs * seekBar.getProgress() / 1000L);
                videoView.seekTo(desiredTimeMsec);
                updateListeners(false);
            }
        });

    }

    /**
     * Converts a thumb position in percent into milliseconds: durationMs 20000 and value 25 give
     * 20000 * 25 / 100 = 5000. Index 0 is the start thumb and also seeks the player there; index 1
     * only moves the end. The seek bar is then placed at the start in both cases.
     */
    private void onRangeChanged(int index, float value) {
        switch (index) {
            case 0:
                startPosition = (int) (durationMs * value / 100L);
                videoView.seekTo(startPosition);
                break;
            case 1:
                endPosition = (int) (durationMs * value / 100L);
                break;
        }
        updateSeekBar(startPosition);
    }

    /**
     * Reports the player position to listeners as (position ms, durationMs, percent); a position
     * of 4500 in 9000 gives 50. It returns early while durationMs is 0. With seek false only the
     * progress bar view at index 1 is told; with true every listener is, including the one that
     * calls this activity's onTimeChanged.
     */
    void updateListeners(boolean seek) {
        if (durationMs == 0) {
            return;
        }
        int p = videoView.getCurrentPosition();
        if(seek) {
            for (TimeChangeListener lis : listeners) {
                lis.onTimeChanged(p, durationMs, p * 100 / durationMs);
            }
        } else {
            listeners.get(1).onTimeChanged(p, durationMs, p * 100 / durationMs);
        }
    }

    /**
     * Builds the output path and ffmpeg arguments for a cut from startSecond lasting duration
     * seconds. The file goes into a folder named after the app at the root of external storage,
     * named video_ plus the current time in milliseconds, and its path is kept in outputPath for
     * the success callback.
     */
    private void cutVideo(int startSecond, int duration)
    {

        String inputFile = videoUrl;
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        // mkdirs returns false when the folder already exists; the result is not checked.
        File destDir = new File(root + getString(R.string.app_name));
        destDir.mkdirs();//在外部设备中创建相应目录
        String outputFile = "video_" + System.currentTimeMillis() + ".mp4";
        //对文件名包括路径进行保存   路径+"/"+文件名
        File fileName = new File(destDir, outputFile); //封装成一个File
        outputPath = fileName.getAbsolutePath();

        // -ss before -i seeks the input to startSecond, -y overwrites without asking, and -t
        // limits output to duration seconds; video is encoded as MPEG-4 at 2097152 bit/s (2 x 1024
        // x 1024), audio at 48000 bit/s in two channels at 22050 Hz.
        String cmd[] = new String[]{"-ss", "" + startSecond, "-y", "-i", inputFile, "-t", "" + duration, "-vcodec", "mpeg4",
                "-b:v", "2097152", "-b:a", "48000", "-ac", "2", "-ar", "22050", outputPath};

        runFfmpeg(cmd);

    }

    /**
     * Runs once the player knows its length: stores durationMs, lays out the selection, then seeks
     * to 0, which overrides the seek to startPosition that initSelection just made.
     */
    private void onVideoPrepared(MediaPlayer player)
    {
        durationMs = videoView.getDuration();
        initSelection();
        videoView.seekTo(0);
    }

    /**
     * Centres a window of minSelection milliseconds in the clip and sets the thumbs to match in
     * percent. With minSelection equal to the duration, integer halving gives start 0 and an end
     * of durationMs or one less: for 9001 ms, 4500 - 4500 = 0 and 4500 + 4500 = 9000, so the end
     * thumb sits at 9000 * 100 / 9001 = 99. A clip shorter than minSelection takes the whole clip
     * and leaves the thumbs where they were.
     */
    private void initSelection()
    {
        if (durationMs >= minSelection)
        {
            startPosition = durationMs / 2 - minSelection / 2;
            endPosition = durationMs / 2 + minSelection / 2;
            rangeSeekBar.setThumbValue(0, startPosition * 100 / durationMs);
            rangeSeekBar.setThumbValue(1, endPosition * 100 / durationMs);
        } else
            {
            startPosition = 0;
            endPosition = durationMs;
        }
        updateSeekBar(startPosition);
        videoView.seekTo(startPosition);
        rangeSeekBar.refreshThumbs();

    }

    /**
     * Receives the player position in ms through the first time listener and shows it in a toast
     * on every call. At or past endPosition it pauses and sets atStart so the next play restarts
     * at the window start; otherwise it moves the seek bar.
     */
    private void onTimeChanged(int newTime) {
        Toast.makeText(getApplicationContext(),"0"+newTime,Toast.LENGTH_LONG).show();
        if (videoView == null)
            return;

        if (newTime >= endPosition)
        {
            videoView.pause();
            atStart = true;
        } else
            {
            if (seekBar != null) {
                updateSeekBar(newTime);
            }
        }
    }

    /**
     * Maps milliseconds onto the bar's 0 to 1000 scale: 2500 of 10000 ms gives 250. Nothing
     * happens before the duration is known.
     */
    private void updateSeekBar(int newTime) {
        if (durationMs > 0) {
            long pos = 1000L * newTime / durationMs;
            seekBar.setProgress((int) pos);
        }
    }

    /**
     * Plays or pauses, keeping the play button visible only while paused. The first play, and the
     * first after the end of the window was reached, starts from startPosition instead of the
     * current frame.
     */
    private void togglePlayback() {
        if (videoView.isPlaying())
        {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
        } else
            {
            playButton.setVisibility(View.GONE);
            if (atStart)
            {
                atStart = false;
                videoView.seekTo(startPosition);
            }
            videoView.start();
        }
    }
    /**
     * SeekBar.getThumb needs API 16, hence the lint suppression. The timeline and progress bar are
     * inset by the range thumb width on both sides; the seek bar's inset is smaller by half its
     * own thumb width, so its thumb centre travels the same span.
     */
    @SuppressLint("NewApi")
    private void setupLayoutMargins() {
        int offset = rangeSeekBar.getThumbs().get(0).getThumbWidth();
        int seekPos = seekBar.getThumb().getMinimumWidth() / 2;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                seekBar.getLayoutParams();
        lp.setMargins(offset - seekPos, 0, offset - seekPos, 0);
        seekBar.setLayoutParams(lp);

        lp = (RelativeLayout.LayoutParams) timeLineView.getLayoutParams();
        lp.setMargins(offset, 0, offset, 0);
        timeLineView.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) progressBarView.getLayoutParams();
        lp.setMargins(offset, 0, offset, 0);
        progressBarView.setLayoutParams(lp);
    }
    /**
     * Asks the media scanner to index the new file so gallery apps can list it.
     */
    private static void scanMediaFile(String paths, Context context)
    {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(paths)));
        context.sendBroadcast(intent);
    }

    /**
     * The dialog cannot be cancelled; its only button finishes the activity.
     */
    private void showNotSupportedDialog()
    {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")

                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()   {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while the ffmpeg overlay is showing, between the job's onStart and
        // onFinish.
        if(progressLayout.getVisibility()==View.GONE){
            super.onBackPressed();
        }
    }

/**
 * Requests a native ad for the unit id in resources; only onAdLoaded acts, and load errors leave
 * the ad area as it was.
 */
private void loadNativeAd()
{
    nativeAd = new NativeAd(getApplicationContext(), getString(R.string.native_ad_unit_Id));
    nativeAd.setAdListener(new NativeAdListener()
    {
        @Override
        public void onMediaDownloaded(Ad ad)
        {
        }

        @Override
        public void onError(Ad ad, AdError adError)
        {
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            // Native ad is loaded and ready to be displayed
            populateNativeAd(nativeAd);


        }

        @Override
        public void onAdClicked(Ad ad)
        {
        }

        @Override
        public void onLoggingImpression(Ad ad)
        {
        }
    });

    // Request an ad
    nativeAd.loadAd();
}

    /**
     * Replaces the contents of native_ad_container with a freshly inflated fbnative_ad layout and
     * fills it from the ad's metadata, placing the AdOptionsView first in ad_choices_container.
     */
    public void populateNativeAd(NativeAd ad)
    {
        // Unregister last ad
        ad.unregisterView();

        NativeAdLayout adContainer = (NativeAdLayout) findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        LinearLayout adView;
        adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, adContainer, false);
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = (LinearLayout) findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getApplicationContext(), ad, adContainer);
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
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space, and its text is set either way.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Media and icon views are passed for the ad to render into; only the title and button
        // take clicks.
        ad.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
        }
    }
}
