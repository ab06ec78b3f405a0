/*
 * Previews the video whose path arrives in the "videourl" extra and, when the done button is
 * pressed, runs one ffmpeg job chosen by the "type" extra: compress, extract one frame per second,
 * extract audio, add a fade in and out, or reverse. Reverse is a chain of jobs: split into
 * 6-second segments, reverse each segment one job at a time from pendingParts, then concatenate
 * them, with type rewritten at each stage to steer runFfmpeg's onSuccess. The final job of a task
 * scans the shared outputPath and opens a result activity with it as "filepath". Progress comes
 * from ffmpeg's "time=" output measured against the clip's duration.
 */
package com.lornevex.Editorfunctions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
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
import com.lornevex.video_editor.DisplayAudio;
import com.lornevex.video_editor.DisplayImage;
import com.lornevex.video_editor.DisplayVideo;
import com.lornevex.video_editor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class video_edit extends Activity {

    /**
     * The play icon is shown while the preview is paused and hidden while it plays.
     */
    ImageView bck,done,play;
    VideoView videoView;
    TextView txt,txtheading;
    private TextView leftTime, rightTime;
    LinearLayout loadingLayout,llad;
    RelativeLayout rl_prog;
    Uri videoFileUrl;
    String videoUrl,type;
    /**
     * Last percentage from getProgress, returned again for output lines that carry no "time="
     * value so the label keeps its number.
     */
    int lastProgress = 0;
    /**
     * current is the playback position in milliseconds, saved in onPause and restored in onResume;
     * duration is the clip length in whole seconds, set once the player is prepared and 0 before
     * that.
     */
    private int current, duration;
    /**
     * Matches ffmpeg progress text such as "time=00:01:30.50": hours, minutes, seconds and
     * hundredths.
     */
    String timePattern = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";

    /**
     * Converts the last "time=" stamp in an ffmpeg output chunk into a percentage of duration. For
     * "time=00:01:30.50" the seconds are 0*3600 + 1*60 + 30.5 = 90.5, and with a duration of 181
     * the result is 9050 / 181 = 50. Each match overwrites the one before, so only the last stamp
     * in the chunk counts.
     */
    private int getProgress(String content) {

        Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(content);
        String temp = null;

        if (!TextUtils.isEmpty(content) && content.contains("time=")) {
            int tempProgress = 0;
            while (matcher.find()) {
                temp = matcher.group();
                temp = temp.substring(temp.lastIndexOf('=') + 1);
                String[] strings = temp.split(":");
                float second = Float.valueOf(strings[0]) * 3600 + Float.valueOf(strings[1]) * 60 + Float.valueOf(strings[2]);
                Log.e("time", "totalSecond:" + second);
                tempProgress = (int) (second * 100 / (float) duration);
            }
            // If the text contains "time=" but no stamp matches the pattern, tempProgress stays 0
            // and that 0 also replaces lastProgress.
            lastProgress = tempProgress;
            return tempProgress;
        } else {
            Log.e("time", "not contain time " + content);
            return lastProgress;
        }

    }

    /**
     * Formats a count of seconds as HH:MM:SS; 3725 gives 1 hour with 125 left, then 2 minutes and
     * 5 seconds, so "01:02:05". Hours of 100 or more print with more than two digits.
     */
    private String getShowTime(int duration){
        int hour = duration/3600;
        int left = duration%3600;
        int minute = left/60;
        int second = left%60;

        return String.format("%02d", hour) + ":" + String.format("%02d", minute) +":"+ String.format("%02d", second);
    }

    /**
     * Toggles playback, and the icon comes back only when this call pauses. Both click listeners
     * hide the icon before calling here, so a pause makes it visible again.
     */
    private void onPlayButtonClick(){
        if (videoView.isPlaying()) {
            videoView.pause();
            play.setVisibility(View.VISIBLE);
        }
        else {
            play.setVisibility(View.GONE);
            videoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        // ignore back while an ffmpeg job is showing its progress overlay
        if (rl_prog.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the activity is in front, so it does not sleep during long
        // ffmpeg jobs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_edit);
        bck = (ImageView) findViewById(R.id.bck);
        done = (ImageView) findViewById(R.id.btn_done);
        videoView = (VideoView) findViewById(R.id.vv);
        leftTime=(TextView)findViewById(R.id.tvLeft);
        rightTime=(TextView)findViewById(R.id.tvRight);
        rl_prog = (RelativeLayout) findViewById(R.id.rl_prog);
        loadingLayout=(LinearLayout)findViewById(R.id.pd1);
        llad=(LinearLayout)findViewById(R.id.llad);
        txt=(TextView)findViewById(R.id.txt);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        txt.setTypeface(typeface);
        txtheading=(TextView)findViewById(R.id.txtheading);
        txtheading.setTypeface(typeface);
        play=findViewById(R.id.play);
        Bundle extras = getIntent().getExtras();
        // The same string serves as the VideoView path, the ffmpeg input and, once parsed, the Uri
        // checked before each job.
        videoUrl = extras.getString("videourl");
        Log.e("videopath",videoUrl);
        videoFileUrl = Uri.parse(videoUrl);
        type=extras.getString("type");
        // Loads the ffmpeg binary before any job can be started from the done button.
        initFfmpeg();
        // Icon sizes scale from a 1080 by 1920 reference where they are 90 px; on a 720 by 1280
        // screen both sides become 720*90/1080 = 60 and 1280*90/1920 = 60 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        params.gravity = Gravity.CENTER;
        bck.setLayoutParams(params);
        done.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 90 / 1080, getResources().getDisplayMetrics().heightPixels * 90 / 1920);
        params1.addRule(RelativeLayout.CENTER_IN_PARENT);
        play.setLayoutParams(params1);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play.setVisibility(View.GONE);
                onPlayButtonClick();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play.setVisibility(View.GONE);
                onPlayButtonClick();
            }
        });
        videoView.setVideoPath(videoUrl);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Integer division keeps whole seconds, so a 12800 ms clip gives 12; getProgress,
                // fadeinOut and the right-hand time label all rely on this value.
                duration=mp.getDuration()/1000;
                leftTime.setText("00:00:00");
                rightTime.setText(getShowTime(mp.getDuration()/1000));
               // Loops the preview and puts it back at the first frame.
               mp.setLooping(true);
                videoView.seekTo(0);
            }
        });
        bck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses the preview, then runs the job named by type; a type that matches no
                // branch does nothing.
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
                if (type.equalsIgnoreCase("compress")) {
                    if (videoFileUrl != null) {
                        compressVideo();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                } else if (type.equalsIgnoreCase("extractimages")) {
                    if (videoFileUrl != null) {
                        extractImages(0,duration);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                }
                else if (type.equalsIgnoreCase("extractaudio")) {
                    if (videoFileUrl != null) {
                        extractAudio();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                }
                else if (type.equalsIgnoreCase("fadeinout")) {
                    if (videoFileUrl != null) {

                        fadeinOut();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                }
                else if (type.equalsIgnoreCase("reverse")) {
                    if (videoFileUrl != null) {
                        // Reverse starts with the split job; runFfmpeg's onSuccess carries the
                        // chain on from there.
                        splitVideo(videoUrl);

                    } else {
                        Toast.makeText(getApplicationContext(), "Please upload a video", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (videoView != null) {
                // Saves the position so onResume can seek back to it when the activity returns.
                current = videoView.getCurrentPosition();
                videoView.pause();
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (videoView != null)
                videoView.seekTo(current);
        } catch (NullPointerException e) {
        }
    }
    private void extractImages(int start, int end) {
            File dest = Environment.getExternalStorageDirectory();
            String realPath = videoUrl;
            File extractedImages = new File(dest, "ExtractImages");
            int i = 0;
            // pick the first free folder: ExtractImages, ExtractImages1, ExtractImages2, ...
            while(extractedImages.exists()){
                i++;
                extractedImages = new File(dest, "ExtractImages"+i);
            }
            extractedImages.mkdir();
            // For this task outputPath is the new folder, not one file; that folder is what gets
            // scanned and passed to DisplayImage.
            outputPath = extractedImages.getAbsolutePath();
            // %03d is ffmpeg's image sequence counter, giving extract_picture001.jpg,
            // extract_picture002.jpg and so on inside the folder.
            File extracted_images = new File(extractedImages, "extract_picture" + "%03d" + ".jpg");


            Log.d(TAG, "startTrim: src: " + realPath);
            Log.d(TAG, "startTrim: dest: " + extracted_images.getAbsolutePath());
        // -an drops audio and -r 1 writes one frame per second of video, so a 10-second clip
        // yields about 10 pictures; -y overwrites without asking.
        String[] cmd = {"-y", "-i", realPath,"-an","-r","1", extracted_images.getAbsolutePath()};
            runFfmpeg(cmd);

    }

    /**
     * Starts one ffmpeg job with a handler whose branches depend on the shared type, outputPath,
     * lastCommand and pendingParts. The library calls onStart, onProgress while running, then
     * onSuccess or onFailure, then onFinish, so a type change made in onSuccess already applies
     * when onFinish runs.
     */
    private void runFfmpeg(final String[] cmd) {
        try {
            ffmpeg.execute(cmd, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : ffmpeg "+cmd);
                   // The overlay stays up until onFinish or onFailure hides it, and onBackPressed
                   // is ignored meanwhile.
                   rl_prog.setVisibility(View.VISIBLE);
                   // A new native ad is requested at every job start, so a reverse chain asks for
                   // one per split, segment and join job.
                   loadNativeAd();
                }

                @Override
                public void onSuccess(String s) {

                    Log.d(TAG, "SUCCESS with output : "+s);


                    Intent intent;
                    // For these tasks the single job is the whole task: the output is scanned and
                    // the matching result activity opens.
                    if(type.equalsIgnoreCase("compress") ||type.equalsIgnoreCase("fadeinout")) {
                        notifyMediaScanner(outputPath, video_edit.this);
                        intent = new Intent(video_edit.this, DisplayVideo.class);
                    }
                    else if(type.equalsIgnoreCase("extractimages")){
                        notifyMediaScanner(outputPath, video_edit.this);
                        intent = new Intent(video_edit.this, DisplayImage.class);
                    }
                    else if(type.equalsIgnoreCase("extractaudio")) {
                        notifyMediaScanner(outputPath, video_edit.this);
                        intent = new Intent(video_edit.this, DisplayAudio.class);
                    }
                    else if(type.equalsIgnoreCase("reverse")){
                        // The split job's output drives the chain: the type becomes "split" so
                        // that every part job below falls through to the lastCommand check, and
                        // reverseParts starts the first segment's job.
                        type="split";
                        reverseParts();
                        return;
                    }
                    else if(Arrays.equals(cmd, lastCommand)){
                        type="lastreversed";
                        Log.e("editlog","lastreversed");
                        joinReversedParts();
                        return;
                    }
                    else if(type.equalsIgnoreCase("lastreversed")){
                        // The join has finished, so both temporary folders under DCIM are removed
                        // before the result opens.
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        File reversevideos = new File(path, ".VideoPartsReverse");
                        File splitvideos = new File(path, ".VideoSplit");
                        if(splitvideos.exists()) {
                            deleteRecursive(splitvideos);
                        }
                        if(reversevideos.exists()) {
                            deleteRecursive(reversevideos);
                        }
                        // Once the type is "eleven", later calls of this callback hit the final
                        // else and return, and onFinish() hides the overlay again.
                        type="eleven";
                        notifyMediaScanner(outputPath, video_edit.this);
                        intent = new Intent(video_edit.this,DisplayVideo.class);

                    }
                    else {
                        // the next part's job starts once this one has finished
                        if (!pendingParts.isEmpty()) {
                            runFfmpeg(pendingParts.remove(0));
                        }
                        return;
                    }
                    // outputPath is the file or folder of the job that just ended; for the reverse
                    // chain it was set by joinReversedParts.
                    intent.putExtra("filepath", outputPath);
                    startActivity(intent);

                }

                @Override
                public void onFailure(String s) {
                    Log.d(TAG, "FAILED with output : "+s);
                    // a failed job ends the whole chain: the overlay goes and the user is told
                    pendingParts.clear();
                    rl_prog.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),"Invalid file format...",Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg "+cmd);
                    // During the reverse chain the overlay stays visible between jobs; it is
                    // hidden here for the single-job tasks and after onSuccess has moved type on
                    // to "eleven".
                    if(!type.equalsIgnoreCase("reverse") && !type.equalsIgnoreCase("split") && !type.equalsIgnoreCase("lastreversed"))
                        rl_prog.setVisibility(View.GONE);

                }

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, "Started command : ffmpeg "+cmd);
                    // The first split job still has type "reverse" and shows the generic label;
                    // segment jobs run with type "split" and show the splitting label, and the
                    // join shows the joining label.
                    int progress = getProgress(message);

                        txt.setText("Processing Video..."+progress+ " %");
                    if(type.equalsIgnoreCase("split")) {
                        txt.setText("Spliting  Video..." + progress + " %");
                    }
                    if(type.equalsIgnoreCase("lastreversed")) {
                        txt.setText("Joining reverse Video..." + progress + " %");
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {

            // The toast appears only when ffmpeg.isFFmpegCommandRunning() returns true.
            if(ffmpeg.isFFmpegCommandRunning()){
                ffmpeg.killRunningProcesses();
                Toast.makeText(getApplicationContext(),"Invalid file format...",Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Arguments of the final segment's reverse job, set by reverseParts and compared in onSuccess
     * to know when to join.
     */
    private String lastCommand[];
    /**
     * Queue of segment jobs still to run; its head is removed and started each time a segment job
     * succeeds, and it is emptied on any failure.
     */
    private final ArrayList<String[]> pendingParts = new ArrayList<>();
    /**
     * Output of the current job, written by each task method just before runFfmpeg and read in
     * onSuccess.
     */
    private String outputPath;
    private NativeAd nativeAd;

    /**
     * Deletes depth first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place. A plain file, or a directory whose listing is null, goes straight
     * to delete().
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursive(new File(fileOrDirectory, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Joins three arrays in order A, B, C; lengths 4, 3 and 7 give a 14-element array with B
     * starting at index 4 and C at index 7.
     */
    public static String[] concatArrays(String[] A, String[] B, String[] C) {
        String[] answer = new String[A.length + B.length + C.length];
        System.arraycopy(A, 0, answer, 0, A.length);
        System.arraycopy(B, 0, answer, A.length, B.length);
        System.arraycopy(C, 0, answer, A.length + B.length, C.length);
        return answer;
    }


    /**
     * Created in initFfmpeg only while still null; runFfmpeg needs it set.
     */
    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg;
    private void fadeinOut(){
        String realPath = videoUrl;
        String dest= Environment.getExternalStorageDirectory().getPath() + "/";
        File folder = new File(dest + getString(R.string.app_name));
        folder.mkdirs();
        // The millisecond timestamp gives each run its own file in the app folder.
        String fileName="video_"+System.currentTimeMillis()+".mp4";
        File fadeinoutvideo = new File(folder, fileName);
        outputPath = fadeinoutvideo.getAbsolutePath();
        // The fade-out starts 5 s before the end, or at the start of a shorter clip. A duration of
        // 30 gives st=25, so the fade ends at 30. Both fades last 5 s.
        String fadeOutStart = String.valueOf(Math.max(duration - 5, 0));
        // -acodec copy passes the audio through unchanged while the video is re-encoded through
        // the two fade filters.
        String[] cmd = {"-y", "-i", realPath, "-acodec", "copy", "-vf","fade=t=in:st=0:d=5,fade=t=out:st=" + fadeOutStart + ":d=5", outputPath};

        runFfmpeg(cmd);
    }
    private void initFfmpeg() {
        try {
            if (ffmpeg == null) {
                Log.d(TAG, "ffmpeg : era nulo");
                ffmpeg = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(this);

            }

            // The listener's onFailure() and the FFmpegNotSupportedException path both end in the
            // same dialog.
            ffmpeg.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    showUnsupportedDialog();
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "ffmpeg : correct Loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            showUnsupportedDialog();
        } catch (Exception e) {
            Log.d(TAG, "EXception no controlada : " + e);
        }
    }

    private void extractAudio() {
        String realPath = videoUrl;
        String dest= Environment.getExternalStorageDirectory().getPath() + "/";
        File folder = new File(dest + getString(R.string.audio_list));
        folder.mkdirs();
        String fileName="audio_"+System.currentTimeMillis()+".mp3";
        File audio = new File(folder, fileName);
        outputPath = audio.getAbsolutePath();
        // -vn drops the video; audio is resampled to 44.1 kHz stereo and encoded as 256 kbit/s
        // mp3.
        String[] cmd = {"-y", "-i", realPath, "-vn", "-ar", "44100", "-ac", "2", "-b:a", "256k", "-f", "mp3", audio.getAbsolutePath()};
        runFfmpeg(cmd);
    }

    private void splitVideo(String filePath) {
        File trimmed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File reversevideos = new File(trimmed, ".VideoSplit");
        // Clears earlier segments so the folder holds only this clip's parts when reverseParts
        // lists it.
        if(reversevideos.exists()) {
            deleteRecursive(reversevideos);
        }
        reversevideos.mkdir();
        // Re-encodes with libx264 and forces a key frame every 6 s, with -sc_threshold 0 so scene
        // cuts add none, letting the segment muxer cut every 6 s; a 20-second clip gives about
        // four parts, split_video000 to split_video003. -map 0 keeps every stream, audio included,
        // which the later concat needs.
        String[] cmd = { "-i", filePath, "-c:v", "libx264", "-crf", "22", "-map", "0", "-segment_time", "6", "-g", "9", "-sc_threshold", "0", "-force_key_frames", "expr:gte(t,n_forced*6)", "-f", "segment", new File(reversevideos, "split_video" + "%03d" + ".mp4").getAbsolutePath() };

                runFfmpeg(cmd);

    }

    private static void notifyMediaScanner(String filePath,Context context) {
        // Asks the media scanner to index the path so the result shows up in gallery and media
        // apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    private void showUnsupportedDialog() {
        // Not cancelable, so the only way out is OK, which finishes the activity.
        new androidx.appcompat.app.AlertDialog.Builder(video_edit.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Not Supported")
                .setMessage("Device Not Supported")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        video_edit.this.finish();
                    }
                })
                .create()
                .show();
    }

    private void joinReversedParts() {
        File trimmed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File reversevideos = new File(trimmed, ".VideoPartsReverse");

        // Parts are sorted with FileOrder.comparator; that order becomes both the input order and
        // the concat order.
        File listAllFiles[] = reversevideos.listFiles();
        if(listAllFiles != null && listAllFiles.length > 1) {
            Arrays.sort(listAllFiles, FileOrder.comparator);
        }
        // builder collects the -i arguments and builder2 the filter graph, each as comma-separated
        // text that is split into argument arrays below.
        StringBuilder builder = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();

        builder2.append("-filter_complex,");
        // For three parts the graph reads "[0:v] [0:a] [1:v] [1:a] [2:v] [2:a] concat=n=3:v=1:a=1
        // [v] [a]", one video and one audio stream per input, so every part needs both.
        for(int i=0;i<listAllFiles.length;i++){
            builder.append("-i,"+listAllFiles[i].getAbsolutePath()+",");
            builder2.append("[");
            builder2.append(i);
            builder2.append(":v");
            builder2.append("] [");
            builder2.append(i);
            builder2.append(":a");
            builder2.append("] ");
        }
        builder2.append("concat=n=");
        builder2.append(listAllFiles.length);
        builder2.append(":v=1:a=1 [v] [a]");

        // The trailing comma of builder leaves an empty last piece, which String.split drops.
        // builder2 splits into exactly two elements, "-filter_complex" and the graph, because the
        // graph itself holds no commas.
        String part_1[] = builder.toString().split(","); // will input all the inputs
        String part_2[] = builder2.toString().split(","); // will make all concat for the inputs
        String dest= Environment.getExternalStorageDirectory().getPath() + "/";
        File folder = new File(dest + getString(R.string.app_name));
        folder.mkdirs();
        String fileName="video_"+System.currentTimeMillis()+".mp4";
        File output = new File(folder, fileName);

        outputPath = output.getAbsolutePath();
        // Maps the concat outputs [v] and [a] into the final file.
        final String last_part[] = {"-map", "[v]", "-map", "[a]", "-preset", "ultrafast",output.getAbsolutePath()};

        final String cmd[] = concatArrays(part_1,part_2,last_part);

        runFfmpeg(cmd);

    }

    private void reverseParts() {
        File trimmed = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File reversevideos= new File(trimmed, ".VideoSplit");
        File allreverse_split[] = reversevideos.listFiles();
        File reverse = new File(trimmed, ".VideoPartsReverse");
        // outputPath briefly names the parts folder; joinReversedParts replaces it with the final
        // file.
        outputPath=reverse.getAbsolutePath();
        // Cleared and recreated so only this run's reversed parts are joined.
        if(reverse.exists()) {
            deleteRecursive(reverse);
        }
        reverse.mkdir();
        // One job per segment from the last segment to the first, each started when the one
        // before it has finished; reverse_video0, reverse_video1, and so on follow that order, so
        // the join runs the clip backwards.
        Arrays.sort(allreverse_split, Collections.reverseOrder(FileOrder.comparator));
        for (int i = 0; i < allreverse_split.length; i++) {
            File reverse_each = new File(reverse, "reverse_video" + i + ".mp4");
            // -vf reverse and -af areverse reverse the video and audio of one segment; these
            // filters buffer their whole input, so short segments keep each job small.
            String [] cmd = { "-i", allreverse_split[i].getAbsolutePath(), "-vf", "reverse", "-af", "areverse","-preset", "ultrafast", reverse_each.getAbsolutePath() };
            // remember the last part's command so its success triggers the join
            if(i == (allreverse_split.length -1)){
                lastCommand = cmd;
            }
            pendingParts.add(cmd);
        }
        // Starts the first queued job; onSuccess starts each following one.
        runFfmpeg(pendingParts.remove(0));

    }

    private void compressVideo()
    {
        String realPath = videoUrl;
        String dest= Environment.getExternalStorageDirectory().getPath() + "/";
        File folder = new File(dest + getString(R.string.app_name));
        folder.mkdirs();
        String fileName="video_"+System.currentTimeMillis()+".mp4";
        File compressedvideo = new File(folder, fileName);
        outputPath = compressedvideo.getAbsolutePath();
        // Scales to 160x120 at 25 fps with mpeg4 video at 150 kbit/s, and stereo audio at 22.05
        // kHz and 48000 bit/s.
        final String complexCommand[] = {"-y", "-i", realPath, "-s", "160x120", "-r", "25", "-vcodec", "mpeg4", "-b:v", "150k", "-b:a", "48000", "-ac", "2", "-ar", "22050", compressedvideo.getAbsolutePath()};
        runFfmpeg(complexCommand);
    }
    private final static String TAG = "MediaStudio";

    /**
     * Requests a new native ad for the unit id in resources; only onAdLoaded acts, binding the ad
     * into the layout, so a failed load leaves the container as it was.
     */
    private void loadNativeAd() {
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

                bindNativeAd(nativeAd);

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

    /**
     * Inflates the ad layout into native_ad_container, replacing any earlier ad view, and fills
     * its fields from the loaded ad.
     */
    public void bindNativeAd(NativeAd nativeAd) {
        // Unregister last ad
        nativeAd.unregisterView();
        NativeAdLayout nativeAdLayout = findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.fbnative_ad, nativeAdLayout, false);
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);

        AdOptionsView adOptionsView;
        // The options view goes first in ad_choices_container, which is emptied each time so
        // repeated binds do not stack copies.
        adOptionsView = new AdOptionsView(getApplicationContext(), nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);


        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);

        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);

        TextView sponsoredLabel=adView.findViewById(R.id.native_ad_sponsored_label);


        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

// Setting the Text
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

// You can use the following to specify the clickable areas.
        ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and call-to-action button are registered as clickable; the media and icon
        // views are passed separately.
        nativeAd.registerViewForInteraction(adView, nativeAdMedia, nativeAdIcon, clickableViews);
    }

}
