/*
 * Lists the device's MP3 tracks, draws the chosen track as a scrollable waveform with start and
 * end markers, plays the span between them, and writes that span to a temporary file whose path
 * becomes the activity result. onCreate builds the views and runs LoadMusicTask, which queries
 * MediaStore and selects the first track; loadSoundFile then prepares a MediaPlayer and decodes a
 * SoundFile on two worker threads, and finishLoading places the markers on the main thread through
 * the shared Handler. startPos and endPos are pixel positions on the waveform, and
 * viewOffset/targetOffset hold the scroll; every touch, key and playback path changes them and
 * then calls updateDisplay, which eases the scroll and places the markers. textUpdater polls every
 * 100 ms to show marker times, and the done button runs saveSelection, whose worker thread writes
 * the span and hands off to finishWithSavedFile.
 */
package com.lornevex.video_editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.Editorfunctions.AddMusicEditor;
import com.lornevex.Editorfunctions.SoundFile;
import com.lornevex.Editorfunctions.SongItem;
import com.lornevex.Editorfunctions.SongMetadataReader;
import com.lornevex.view.MarkerView;
import com.lornevex.view.WaveformView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

// Class for edit music


@SuppressWarnings("ALL")
public class SongEditActivity extends Activity
        implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    // Members
    private boolean shouldReleaseOnBack = false;
    /**
     * Wall-clock time of the last progress bar update while decoding; the load listener only
     * touches the dialog when more than 100 ms have passed since this.
     */
    private long lastDialogUpdateMs;
    private ImageView rewindButton;
    private ImageView fastForwardButton;
    private ImageView playButton;
    private RecyclerView musicRecyclerView;
    TextView toolbarTitle;
    RelativeLayout toolbarLayout;
    ImageView doneButton, backButton;
    //for selected song path
    private String currentSongPath = "record";
    //to play, pause music
    private boolean isPlaying;
    private Uri tempMediaUri;
    private String tempFilePath;
    /**
     * Created and prepared on a background thread in loadSoundFile, released and set to null when
     * another song is selected or the activity is destroyed; startPlayback does nothing while it
     * is null.
     */
    private MediaPlayer mediaPlayer;
    //Custom view to show audio waveform
    private WaveformView waveformView;
    //Markers
    private MarkerView endMarker;
    private MarkerView startMarker;
    private TextView startTextView;
    private TextView endTextView;
    /**
     * File for currentSongPath, used to build the MediaPlayer source, the SoundFile and the
     * byte-range stream for subset playback.
     */
    private File audioFile;
    /**
     * Decoded audio of the current song; the waveform, the seekable byte offsets in startPlayback
     * and the written selection in saveSelection all read from it.
     */
    private SoundFile soundFile;
    /**
     * Suffix of the current song path including its dot, e.g. ".mp3"; saveSelection appends it to
     * the output name.
     */
    private String fileExtension;
    //for select audio path
    public static String savedAudioPath;
    /**
     * Shared by loading and saving; each of them replaces it with a new dialog before showing it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set true when a load starts and false when the load dialog is cancelled; the decode listener
     * hands it back on each progress report, and after decoding a false value finishes the
     * activity instead of showing the waveform.
     */
    private boolean keepLoading;
    /**
     * Set by taps in the song list so that finishLoading starts playback from startPos once the
     * new song is ready.
     */
    private boolean playWhenLoaded = false;
    /**
     * Holds milliseconds, not frames: the absolute time where the current playback began.
     */
    private int playStartFrame;
    /**
     * Absolute millisecond time at which updateDisplay stops playback and beyond which fast
     * forward cannot seek.
     */
    private int playEndFrame;
    /**
     * Mirrors whether the start marker is drawn opaque, so updateDisplay only changes the alpha
     * when visibility really changes.
     */
    private boolean startMarkerVisible;
    /**
     * Waveform pixel position of the end marker, kept within 0..maxFrame by clampFrame or explicit
     * caps.
     */
    private int endPos;
    /**
     * Waveform pixel position of the start marker, in the same units and range as endPos.
     */
    private int startPos;
    /**
     * endPos at the moment a marker drag began; drag moves add the finger delta to this fixed
     * origin rather than to the moving value.
     */
    private int endPosAtDragStart;
    /**
     * startPos at the moment a marker drag began, used the same way as endPosAtDragStart.
     */
    private int startPosAtDragStart;
    /**
     * Set by arrow-key marker nudges and cleared by markerFocus and markerKeyUp; while set,
     * waveformDraw does not keep easing the scroll toward targetOffset.
     */
    private boolean markerMoved;
    /**
     * Scroll position that updateDisplay moves viewOffset toward step by step; setTargetOffset
     * keeps it in range.
     */
    private int targetOffset;
    private String title;
    /**
     * Pixels-per-second style speed from a fling, negated so a left swipe scrolls right;
     * updateDisplay moves by a thirtieth of it per call and reduces it by 80 each time.
     */
    private int flingVelocity;
    /**
     * Measured width of the waveform, taken on every waveform draw; it stays 0 until the first
     * draw, so the half-width clamps have no effect before then.
     */
    private int viewWidth;
    /**
     * True while a finger is down on the waveform or a marker; setTargetOffset ignores requests
     * and updateDisplay does no scroll animation during that time.
     */
    private boolean isDragging;
    /**
     * viewOffset when the waveform touch began; moves are measured from it so the content tracks
     * the finger exactly.
     */
    private int offsetAtDragStart;
    /**
     * X coordinate where the current touch began; waveformTouchEnd also uses it as the tapped
     * point.
     */
    private float touchX;
    /**
     * Time of the waveform touch-down; a release within 300 ms counts as a tap.
     */
    private long touchDownTime;
    private boolean endMarkerVisible;
    /**
     * Density-scaled gap between the top of the layout and the start marker.
     */
    private int startMarkerTopMargin;
    /**
     * Density-scaled gap between the bottom of the waveform and the end marker.
     */
    private int endMarkerBottomMargin;
    /**
     * Density-scaled shift that moves the start marker left of its position so its pointer lines
     * up with startPos.
     */
    private int startMarkerXOffset;
    /**
     * Density-scaled shift applied to the end marker's x position in updateDisplay.
     */
    private int endMarkerXOffset;
    /**
     * Created on the main thread in onCreate; the worker threads post every UI change through it,
     * and textUpdater reschedules itself on it.
     */
    private Handler handler;
    /**
     * Result of the seek test; when true, startPlayback gives the player only the byte range of
     * the selection instead of the whole file.
     */
    private boolean seekSubsetEnabled;
    /**
     * Pixel position of the waveform shown at the left edge of the view.
     */
    private int viewOffset;
    /**
     * Millisecond time where the player's own position 0 lies: playStartFrame when a byte subset
     * is loaded, otherwise 0; adding it to getCurrentPosition gives the absolute time.
     */
    private int playPositionDuration;
    private ArrayList<SongItem> musicList;
    /**
     * Largest waveform pixel position, from waveformView.maxPos(); 0 until a song has loaded,
     * which pins every clamped position to 0.
     */
    private int maxFrame;
    /**
     * Display density, scales the marker offsets and margins and is passed to the waveform.
     */
    private float density;
    /**
     * Song the waveform was loaded from; finishWithSavedFile overwrites its path and duration with
     * the saved output.
     */
    private SongItem selectedSong;
    /**
     * Last endPos written into endTextView; -1 forces the next textUpdater run to write it.
     */
    private int lastEndDisplayed;
    /**
     * Adapter for the song list, created once LoadMusicTask has found at least one track.
     */
    private MusicListAdapter musicAdapter;
    /**
     * Last startPos written into startTextView; -1 forces the next textUpdater run to write it.
     */
    private int lastStartDisplayed;
    private String songTitle;

    /**
     * Turns typed seconds into marker positions; it only acts for the field that has focus, and
     * textUpdater only writes into fields without focus, so the two never feed each other.
     */
    private TextWatcher timeTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            if (startTextView.hasFocus()) {
                // Partial or invalid input such as an empty field or a lone "." fails to parse and
                // is ignored, leaving the marker where it was; valid input like "12.5" is
                // converted to pixels and clamped to 0..maxFrame.
                try {
                    startPos = clampFrame(waveformView.secondsToPixels(
                            Double.parseDouble(startTextView.getText().toString())));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
            if (endTextView.hasFocus()) {
                try {
                    endPos = clampFrame(waveformView.secondsToPixels(
                            Double.parseDouble(endTextView.getText().toString())));
                    updateDisplay();
                } catch (NumberFormatException e) {
                }
            }
        }
    };

    /**
     * Bounds a waveform pixel position to 0..maxFrame; e.g. with maxFrame 2000, -15 gives 0 and
     * 2400 gives 2000.
     */
    private int clampFrame(int frame) {
        if (frame < 0) {
            return 0;
        }
        if (frame > maxFrame) {
            return maxFrame;
        }
        return frame;
    }

    /**
     * Formats seconds with two rounded decimals: 3.456 gives 46 hundredths and "3.46"; 4.05 gives
     * "4.05" through the ".0" branch.
     */
    private String formatSeconds(double time) {
        int hundredths = (int) ((time - (int) time) * 100 + 0.5);
        int secs = (int) time;
        // A fraction of .995 or more rounds to 100 hundredths, e.g. 2.996 becomes 3 seconds and 0
        // hundredths, printed as "3.00"; since the fraction is below 1 the rounded value is at
        // most 100, so after subtracting it is always 0.
        if (hundredths >= 100) {
            secs++;
            hundredths -= 100;
            if (hundredths < 10) hundredths *= 10;
        }
        if (hundredths < 10) {
            return secs + ".0" + hundredths;
        }
        return secs + "." + hundredths;
    }

    @SuppressLint("NewApi")
    public static String formatTime(long millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
                ;
    }

    /**
     * Creates the temporary audio directory if needed and removes any earlier file with the same
     * name, so each save with the same name replaces the previous output.
     */
    private String getOutputPath(CharSequence text, String extension) {
        AppUtils.tempAudioDir.mkdirs();
        String outPath = null;
        File file = new File(AppUtils.tempAudioDir, text + extension);
        if (file.exists()) {
            AppUtils.deleteRecursive(file);
        }
        outPath = file.getAbsolutePath();
        return outPath;
    }

    /**
     * Renders an exception's stack trace into a string for logging.
     */
    private String stackTraceToString(Exception e) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(os, true);
        e.printStackTrace(writer);
        return os.toString();
    }

    /**
     * Writes the marked span of soundFile to the temporary directory under the given name on a
     * worker thread, behind a non-cancelable spinner, then continues on the main thread with
     * finishWithSavedFile or the error path.
     */
    private void saveSelection(final CharSequence text) {
        final String outPath = getOutputPath(text, fileExtension);
        if (outPath == null) {
            showErrorById(new Exception(), R.string.no_unique_filename);
            return;
        }
        // Marker pixels are converted to seconds and then to SoundFile frames, since writeFile
        // counts in the decoder's frames, not in waveform pixels.
        final double startTime = waveformView.pixelsToSeconds(startPos);
        final double endTime = waveformView.pixelsToSeconds(endPos);
        final int startFrame = waveformView.secondsToFrames(startTime);
        final int endFrame = waveformView.secondsToFrames(endTime);
        progressDialog = new ProgressDialog(SongEditActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(R.string.progress_dialog_saving);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Length in whole seconds, rounded; e.g. a span from 1.2 s to 11.9 s is 10.7 + 0.5 = 11.2,
        // stored as 11.
        final int duration = (int) (endTime - startTime + 0.5);
        Thread saveThread = new Thread() {
            public void run() {
                final File outFile = new File(outPath);
                try {
                    // Takes a start frame and a frame count, e.g. frames 50 to 500 become start 50
                    // and count 450.
                    soundFile.writeFile(outFile, startFrame, endFrame - startFrame);
                    class ContinueCallback implements SoundFile.ProgressListener {
                        @Override
                        public boolean reportProgress(double fraction) {
                            return true;
                        }
                    }
                    // Decodes the written file again with a listener that never asks to stop; the
                    // result is not kept, but any exception it throws sends the flow into the
                    // catch block below.
                    SoundFile.create(outPath, new ContinueCallback());
                    progressDialog.dismiss();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            finishWithSavedFile(text, outPath, outFile, duration);
                        }
                    };
                    // Finishing touches the activity result and dialogs, so it is posted to the
                    // main thread rather than run on the worker.
                    handler.post(runnable);
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    final CharSequence finalErrorMessage;
                    final Exception finalException;
                    // Only an exception whose message is exactly this text gets the no-space
                    // message and a null exception; every other failure keeps its exception and
                    // gets the general write message.
                    if ("No space left on device".equals(e.getMessage())) {
                        finalException = null;
                        finalErrorMessage = getResources().getText(R.string.no_space_error);
                    } else {
                        finalException = e;
                        finalErrorMessage = getResources().getText(R.string.write_error);
                    }
                    Runnable runnable = new Runnable() {
                        public void run() {
                            handleFatalError("WriteError", finalErrorMessage, finalException);
                        }
                    };
                    handler.post(runnable);
                }
            }
        };
        saveThread.start();
    }

    /**
     * Writes a single info log entry; none of its arguments are shown to the user, and the
     * activity is neither closed nor changed.
     */
    private void handleFatalError(
            final CharSequence errorInfo,
            final CharSequence userErrorMessage,
            final Exception exception) {
        Log.i("Ringdroid", "handleFatalError");
    }

    /**
     * Outputs of 512 bytes or less are deleted and reported with a failure alert, leaving the
     * activity open; larger outputs become the result.
     */
    private void finishWithSavedFile(
            CharSequence text, String outPath,
            File outFile, final int duration) {
        if (outFile.length() <= 512) {
            outFile.delete();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_failure)
                    .setMessage(R.string.too_small_error)
                    .setPositiveButton("ok", null)
                    .setCancelable(false)
                    .show();
            return;
        }

        // Size is read once here, after the small-file check has passed.
        final long fileSize = outFile.length();
        String artist = getResources().getString(R.string.artist_name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, outPath);
        values.put(MediaStore.MediaColumns.TITLE, text.toString());
        values.put(MediaStore.MediaColumns.SIZE, fileSize);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        Log.e("audio", "duaration is " + duration);
        //passing back selected song path
        selectedSong.path = outPath;
        // duration is in seconds and the list stores milliseconds, so 11 becomes 11000.
        selectedSong.duration = duration * 1000;
        // The same path is stored in the default shared preferences, in two static fields and in
        // the result intent, so callers can read it from any of them.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("audiopath", outPath).apply();

        Intent intent = new Intent();
        savedAudioPath = outPath;
        AddMusicEditor.musicPath = outPath;
        intent.putExtra("audiopath", outPath);
        // The result intent carries the path under the key "audiopath"; finish returns it to the
        // caller.
        setResult(RESULT_OK, intent);
        finish();


    }

    /**
     * Looks up the message text and shows it with showErrorDialog.
     */
    private void showErrorById(final Exception exception, int messageId) {
        showErrorDialog(exception, getResources().getText(messageId));
    }

    /**
     * A non-null exception logs the message and trace, uses the failure title and sets
     * RESULT_CANCELED; a null exception uses the success title. In both cases the dialog cannot be
     * dismissed except through OK, which finishes the activity.
     */
    private void showErrorDialog(final Exception exception, final CharSequence message) {
        final CharSequence title;
        if (null != exception) {
            Log.e("", "Error: " + message);
            Log.e("", stackTraceToString(exception));
            title = getResources().getText(R.string.alert_title_failure);
            setResult(RESULT_CANCELED, new Intent());
        } else {
            Log.i("Ringdroid", "Success: " + message);
            title = getResources().getText(R.string.alert_title_success);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * True only for paths ending in lower-case ".mp3"; "Song.MP3", null and empty paths all give
     * false.
     */
    private boolean isMp3File(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        if (filePath.endsWith(".mp3")) return true;
        return false;
    }

    /**
     * Returns the suffix from the last dot, dot included: "a.b.mp3" gives ".mp3". A name with no
     * dot makes lastIndexOf return -1 and substring throw, so callers pass paths that passed
     * isMp3File.
     */
    private String getExtension(String name) {
        return name.substring(name.lastIndexOf('.'), name.length());
    }

    /**
     * Queries the song list off the main thread, then on the main thread either builds the list
     * and loads the first song or shows a toast when nothing was found.
     */
    public class LoadMusicTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(SongEditActivity.this);
            dialog.setMessage("Loading...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the background thread but fills fields that onPostExecute reads on the main
            // thread once this returns.
            musicList = queryMusicFiles();
            if (musicList.size() > 0) {
                selectedSong = musicList.get(0);
                currentSongPath = selectedSong.getPath();
            } else {
                // "record" serves as the marker for no song, which onPostExecute checks instead of
                // the list size.
                currentSongPath = "record";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // A real path means at least one song was found, so the list is shown and the first
            // entry is decoded straight away.
            if (!currentSongPath.equals("record")) {
                setupMusicList();
                loadSoundFile();
            } else {
                if (musicList.size() == 0) {
                    Toast.makeText(getApplicationContext(), "No Music found in device\nPlease add music in sdCard"
                            , Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Vertical, non-reversed list using the default item animator.
     */
    private void setupMusicList() {
        musicAdapter = new MusicListAdapter(this, musicList);
        musicRecyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        musicRecyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        musicRecyclerView.setAdapter(musicAdapter);
    }

    /**
     * Asks MediaStore for external audio marked as music, sorted by title ascending, and keeps
     * only entries whose file path ends in ".mp3"; the kept order follows the query, so index 0 is
     * the first such title alphabetically.
     */
    private ArrayList<SongItem> queryMusicFiles() {
        ContentResolver musicResolver = getContentResolver();
        ArrayList<SongItem> songList = new ArrayList<SongItem>();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
        String sortOrder = MediaStore.Audio.Media.TITLE + " ASC";
        String[] audioFileProjection = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION};
        Cursor musicCursor = musicResolver.query(musicUri, audioFileProjection, selection, null, sortOrder);
        int idColumn = musicCursor.getColumnIndex
                (android.provider.MediaStore.Audio.Media._ID);
        int titleColumn = musicCursor.getColumnIndex
                (android.provider.MediaStore.Audio.Media.TITLE);
        int displayColumn = musicCursor.getColumnIndex
                (android.provider.MediaStore.Audio.Media.DISPLAY_NAME);
        int pathColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
        int durationColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);

        //add songs to list
        while (musicCursor.moveToNext()) {
            String selectedSongPath = musicCursor.getString(pathColumn);
            if (isMp3File(selectedSongPath)) {
                SongItem musicFile = new SongItem();
                musicFile.id = musicCursor.getLong(idColumn);
                musicFile.title = musicCursor.getString(titleColumn);
                musicFile.path = selectedSongPath;
                musicFile.duration = musicCursor.getLong(durationColumn);
                musicFile.displayName = musicCursor.getString(displayColumn);
                songList.add(musicFile);
            }
        }
        // Closed once every row has been read; only the copied SongItem objects leave this method.
        musicCursor.close();
        return songList;
    }

    /**
     * Shows one row per song with a check box; selectedItems holds exactly one true entry,
     * starting at position 0 to match the first song that LoadMusicTask loads.
     */
    public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder> {

        Context context;
        /**
         * Starts at 0 because position 0 is already loaded, so tapping that row again does not
         * reload it.
         */
        int lastSelectedPosition = 0;
        /**
         * Records the tapped position on each click.
         */
        int selectedIndex;
        SparseBooleanArray selectedItems = new SparseBooleanArray();

        /**
         * Marks row 0 as checked from the start, matching the initial selection.
         */
        public MusicListAdapter(Context context, ArrayList<SongItem> songs) {
            this.context = context;
            this.songs = songs;
            selectedItems.put(0, true);
        }

        private ArrayList<SongItem> songs;

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MusicViewHolder holder, int position) {
            bindSongRow(holder, position);
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        /**
         * Inflates one row without attaching it to the parent, as RecyclerView requires.
         */
        public MusicViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            MusicViewHolder holder = new MusicViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.music_list_items, parent, false));
            return holder;
        }

        /**
         * Fills a row and attaches the same click handling to the whole row, the name, the icon
         * and the check box, so a tap on any of them selects the song.
         */
        public void bindSongRow(final MusicViewHolder holder, final int position) {
            holder.nameText.setText(songs.get(position).displayName);
            // MediaStore duration is in milliseconds, the unit formatTime expects.
            holder.durationText.setText(""+formatTime(songs.get(position).duration));

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(60 * getResources().getDisplayMetrics().widthPixels / 1080,
                    60 * getResources().getDisplayMetrics().heightPixels / 1920);
            param.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Scales a 92 px icon from a 1080x1920 reference screen; multiplying before dividing
            // keeps precision, e.g. a 720 px wide screen gives 92 * 720 / 1080 = 61 px.
            RelativeLayout.LayoutParams iconViewParams = new RelativeLayout.LayoutParams(92 * getResources().getDisplayMetrics().widthPixels / 1080,
                    92 * getResources().getDisplayMetrics().heightPixels / 1920);
            iconViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            holder.iconView.setLayoutParams(iconViewParams);
            // The check state is set from selectedItems on every bind, since recycled rows may
            // carry the state of another song.
            holder.radioButton.setChecked(selectedItems.get(position, false));

            // startPlayback(-1) only stops playback that is running and otherwise does nothing,
            // because -1 skips the play branch; selectItem then loads the song if it differs from
            // the current one, and playWhenLoaded makes finishLoading start it. Tapping the
            // current song again only stops playback, as no load follows.
            holder.musicLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItems.clear();
                    selectedItems.put(position, true);
                    startPlayback(-1);
                    selectItem(position);
                    playWhenLoaded = true;
                    selectedIndex = position;
                    // Rebinding every row refreshes the check boxes and the positions captured by
                    // the listeners.
                    notifyDataSetChanged();

                }
            });
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItems.clear();
                    selectedItems.put(position, true);
                    startPlayback(-1);
                    selectItem(position);
                    playWhenLoaded = true;
                    selectedIndex = position;
                    notifyDataSetChanged();

                }
            });
            holder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItems.clear();
                    selectedItems.put(position, true);
                    startPlayback(-1);
                    selectItem(position);
                    playWhenLoaded = true;
                    selectedIndex = position;
                    notifyDataSetChanged();

                }
            });
            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedItems.clear();
                    selectedItems.put(position, true);
                    startPlayback(-1);
                    selectItem(position);
                    playWhenLoaded = true;
                    selectedIndex = position;
                    notifyDataSetChanged();

                }
            });

        }


        /**
         * Holds the views of one song row, found once when the row is inflated.
         */
        public class MusicViewHolder extends RecyclerView.ViewHolder {
            public CheckBox radioButton;
            public TextView nameText;
            public ImageView iconView;
            LinearLayout musicLinearLayout;
            public TextView durationText;

            public MusicViewHolder(View view) {
                super(view);
                radioButton = (CheckBox) view.findViewById(R.id.radioMusicName);
                nameText = (TextView) view.findViewById(R.id.songName);
                iconView = (ImageView) view.findViewById(R.id.music_icon);
                musicLinearLayout = (LinearLayout) view.findViewById(R.id.musicLinear);
                durationText=(TextView)view.findViewById(R.id.duration);
            }
        }

        /**
         * Only a different position triggers a reload; the position is recorded either way, so
         * repeat taps on the same row are ignored.
         */
        public void selectItem(int position) {
            if (lastSelectedPosition != position) {
                // the earlier song's player, stopped by the tap, is released before the next loads
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                selectedSong = musicList.get(position);
                currentSongPath = selectedSong.getPath();
                // Starts the two loading threads; the waveform and markers only change once
                // finishLoading runs.
                loadSoundFile(); // load the sound file of selected song
                notifyDataSetChanged();

            }
            lastSelectedPosition = position;
        }

    }

    /**
     * Builds the screen, sizes the markers for the display density, wires every button, then
     * starts the song query; setContentView must come first because every lookup below depends on
     * it.
     */
    private void initViews() {
        setContentView(R.layout.activity_add_music);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        Typeface font = Typeface.createFromAsset(getAssets(), "Montserrat-SemiBold.ttf");
        toolbarLayout = (RelativeLayout) findViewById(R.id.layoutToolbar);
        doneButton = (ImageView) findViewById(R.id.txtMusicDone);
        backButton = (ImageView) findViewById(R.id.ivBtnBack);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        // Density scaling; e.g. at density 2.0 the start offset is 92 px, the end offset 96 px and
        // both margins 20 px.
        startMarkerXOffset = (int) (46.0f * density);
        endMarkerXOffset = (int) (48.0f * density);
        startMarkerTopMargin = (int) (10 * density);
        endMarkerBottomMargin = (int) (10 * density);
        startTextView = (TextView) findViewById(R.id.starttext);
        // Both fields share one watcher, which uses focus to tell them apart.
        startTextView.addTextChangedListener(timeTextWatcher);
        endTextView = (TextView) findViewById(R.id.endtext);
        endTextView.addTextChangedListener(timeTextWatcher);
        playButton = (ImageView) findViewById(R.id.play);
        toolbarTitle.setTypeface(font);
        startTextView.setTypeface(font);
        endTextView.setTypeface(font);
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View sender) {
                        // Starts playback from the start marker, or stops it when already playing,
                        // since startPlayback toggles.
                        startPlayback(startPos);
                    }
                }
        );
        rewindButton = (ImageView) findViewById(R.id.rew);
        rewindButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View sender) {
                        if (isPlaying) {
                            // While playing, jump back 5 s but never before the play range start.
                            // When stopped, the button instead focuses the start marker and
                            // scrolls to it.
                            // The player counts from playPositionDuration when it plays a subset.
                            int newPosition = mediaPlayer.getCurrentPosition() - 5000;
                            // On a subset loaded at 30000 ms with the player at 2000, the result
                            // is -3000 and is raised to 30000 - 30000 = 0; on the full file
                            // starting at 30000 with the player at 32000, 27000 is raised to
                            // 30000.
                            if (newPosition < playStartFrame - playPositionDuration) newPosition = playStartFrame - playPositionDuration;
                            mediaPlayer.seekTo(newPosition);
                        } else {
                            startMarker.requestFocus();
                            markerFocus(startMarker);
                        }
                    }
                }
        );
        fastForwardButton = (ImageView) findViewById(R.id.ffwd);
        fastForwardButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View sender) {
                        // Mirrors rewind: while playing, jumps 5 s forward without passing
                        // playEndFrame; when stopped, focuses and scrolls to the end marker.
                        if (isPlaying) {
                            int newPosition = mediaPlayer.getCurrentPosition() + 5000;
                            // Capped at the end time in the player's own position, e.g. an end of
                            // 60000 ms on a subset from 30000 caps the seek at 30000.
                            if (newPosition > playEndFrame - playPositionDuration) newPosition = playEndFrame - playPositionDuration;
                            mediaPlayer.seekTo(newPosition);
                        } else {
                            endMarker.requestFocus();
                            markerFocus(endMarker);
                        }
                    }
                }
        );
        updatePlayButton();
        waveformView = (WaveformView) findViewById(R.id.waveform);
        waveformView.setListener(this);
        // No song is loaded yet, so positions start at 0 and the -1 values force the time fields
        // to be written on the first textUpdater run.
        maxFrame = 0;
        lastStartDisplayed = -1;
        lastEndDisplayed = -1;
        if (soundFile != null) {
            waveformView.setSoundFile(soundFile);
            waveformView.setDensity(density);
            maxFrame = waveformView.maxPos();
        }
        startMarker = (MarkerView) findViewById(R.id.startmarker);
        startMarker.setListener(this);
        // Alpha uses a 0..255 scale here; updateDisplay toggles between 0 and 255 to hide markers
        // scrolled off the left edge.
        startMarker.setAlpha(255);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;
        endMarker = (MarkerView) findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(255);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;
        // Places the markers at 0 before any audio is known.
        updateDisplay();
        musicRecyclerView = (RecyclerView) findViewById(R.id.rvMusicList);

        // Runs asynchronously; the listeners below are attached before any song has loaded.
        new LoadMusicTask().execute();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClicked();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reads the song's metadata for the window title, then prepares the MediaPlayer and decodes
     * the SoundFile on two separate threads. Errors on either thread go to handleFatalError
     * through the handler; a finished decode posts finishLoading unless the load dialog was
     * cancelled, in which case the activity finishes.
     */
    private void loadSoundFile() {
        audioFile = new File(currentSongPath);
        fileExtension = getExtension(currentSongPath);
        SongMetadataReader soundFileDetails = new SongMetadataReader(SongEditActivity.this, currentSongPath);
        title = soundFileDetails.title;
        songTitle = soundFileDetails.artist;
        // With an artist, "Song" by "Band" gives "Song - Band"; an empty or missing artist leaves
        // just the title.
        setTitle(songTitle != null && songTitle.length() > 0 ? title + " - " + songTitle : title);
        lastDialogUpdateMs = System.currentTimeMillis();
        keepLoading = true;
        progressDialog = new ProgressDialog(SongEditActivity.this);
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("Loading...");
        // Cancelling the dialog does not stop the threads directly; it clears keepLoading, which
        // the decode listener reports back.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        keepLoading = false;
                    }
                });
        progressDialog.show();
        final SoundFile.ProgressListener progressListener =
                new SoundFile.ProgressListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean reportProgress(double fractionComplete) {
                        // Updates the bar at most once per 100 ms; if the maximum is 100, a
                        // fraction of 0.42 sets 42.
                        long now = System.currentTimeMillis();
                        if (now - lastDialogUpdateMs > 100) {
                            progressDialog.setProgress(
                                    (int) (progressDialog.getMax() * fractionComplete));
                            lastDialogUpdateMs = now;
                        }
                        // Hands keepLoading back to the decoder on each call; it turns false once
                        // the load dialog is cancelled.
                        return keepLoading;
                    }
                };

        seekSubsetEnabled = false;
        Thread loadThread = new Thread() {
            public void run() {
                // The seek test reads and can store values in this activity's private preferences;
                // it runs here, off the main thread.
                seekSubsetEnabled = com.lornevex.view.SeekTest.canSeekAccurately(getPreferences(0));
                System.out.println("Seek test done_change, creating media player.");
                try {
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(audioFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    // The field only receives a player after prepare has succeeded, so
                    // startPlayback never sees a half-prepared player.
                    mediaPlayer = player;
                } catch (final java.io.IOException e) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            handleFatalError("ReadError", getResources().getText(
                                    R.string.read_error), e);
                        }
                    };
                    handler.post(runnable);
                    return;
                }
            }
        };
        loadThread.start();
        Thread loadSoundFileThread = new Thread() {
            public void run() {
                try {
                    // A null result is treated as an unsupported file type, and the message is
                    // built from the extension.
                    soundFile = SoundFile.create(audioFile.getAbsolutePath(), progressListener);
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        // "clip.wav" splits into ["clip", "wav"] and reports "wav"; "clip" alone
                        // has one part and gets the no-extension message.
                        String[] components = audioFile.getName().toLowerCase().split("\\.");
                        String err;
                        if (components.length < 2) {
                            err = getResources().getString(R.string.no_extension_error);
                        } else {
                            err = getResources().getString(R.string.bad_extension_error) + " " +
                                    components[components.length - 1];
                        }
                        final String finalErr = err;
                        Runnable runnable = new Runnable() {
                            public void run() {
                                handleFatalError("UnsupportedExtension", finalErr, new Exception());
                            }
                        };
                        handler.post(runnable);
                        return;
                    }
                    progressDialog.dismiss();
                    // Cancelling during decode leaves keepLoading false, so the activity finishes
                    // instead of showing the waveform.
                    if (keepLoading) {
                        class FinishLoadingRunnable implements Runnable {
                            public void run() {
                                finishLoading();
                            }
                        }
                        handler.post(new FinishLoadingRunnable());
                    } else {
                        finish();
                    }
                } catch (final Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            handleFatalError("ReadError", getResources().getText(
                                    R.string.read_error), e);
                        }
                    };
                    handler.post(runnable);
                }
            }
        };
        loadSoundFileThread.start();
    }

    /**
     * Runs on the main thread after decoding: gives the waveform its data, resets scroll and fling
     * state to the left edge, places the markers, caps endPos at maxFrame, redraws, and starts
     * playback if a list tap asked for it.
     */
    private void finishLoading() {
        waveformView.setSoundFile(soundFile);
        waveformView.setDensity(density);
        maxFrame = waveformView.maxPos();
        lastStartDisplayed = -1;
        lastEndDisplayed = -1;
        isDragging = false;
        viewOffset = 0;
        targetOffset = 0;
        flingVelocity = 0;
        setInitialMarkers();
        // Keeps the end marker within the waveform.
        if (endPos > maxFrame) endPos = maxFrame;
        updateDisplay();
        if (playWhenLoaded) startPlayback(startPos);
    }

    /**
     * Returns an empty string until the waveform has data, so the text fields stay blank while
     * loading.
     */
    private String formatFrameTime(int frame) {
        if (waveformView == null || !waveformView.isInitialized()) {
            return "";
        }
        double time = waveformView.pixelsToSeconds(frame);
        return formatSeconds(time);
    }

    /**
     * Sets a new scroll target and runs one display step; later steps come from waveformDraw until
     * viewOffset reaches the target.
     */
    private void scrollToFrame(int newOffset) {
        setTargetOffset(newOffset);
        updateDisplay();
    }

    /**
     * Ignored while dragging so it never fights the finger. The target is capped so the view
     * centre, target + viewWidth / 2, does not pass maxFrame, then raised to 0: with maxFrame 2000
     * and width 800, a request of 1800 becomes 1600. If maxFrame is under half the width the first
     * cap goes negative and the second sets 0.
     */
    private void setTargetOffset(int newOffset) {
        if (!isDragging) {
            targetOffset = newOffset;
            if (targetOffset + viewWidth / 2 > maxFrame)
                targetOffset = maxFrame - viewWidth / 2;
            if (targetOffset < 0)
                targetOffset = 0;
        }
    }

    /**
     * One animation step: follows the playhead while playing, advances a fling or eases toward
     * targetOffset, then pushes positions to the waveform and places both markers. It is
     * synchronized with startPlayback and stopPlayback, which it can call.
     */
    private synchronized void updateDisplay() {
        if (isPlaying) {
            // Player position plus the subset offset gives absolute milliseconds, e.g. 1500 into a
            // subset from 30000 is 31500; the scroll target keeps that point centred.
            int now = mediaPlayer.getCurrentPosition() + playPositionDuration;
            int frames = waveformView.millisecsToPixels(now);
            waveformView.setPlayback(frames);
            setTargetOffset(frames - viewWidth / 2);
            // Playback stops on the first step at or past the end time, so it can overrun slightly
            // between steps.
            if (now >= playEndFrame) {
                stopPlayback();
            }
        }
        if (!isDragging) {
            if (flingVelocity != 0) {
                // E.g. a velocity of 900 moves 30 px and drops to 820; once it is within ±80 it is
                // set to 0.
                int offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }
                viewOffset += offsetDelta;
                // Hitting either edge ends the fling at once.
                if (viewOffset + viewWidth / 2 > maxFrame) {
                    viewOffset = maxFrame - viewWidth / 2;
                    flingVelocity = 0;
                }
                if (viewOffset < 0) {
                    viewOffset = 0;
                    flingVelocity = 0;
                }
                // The target follows the fling so the easing branch does not pull the view back
                // afterwards.
                targetOffset = viewOffset;
            } else {
                // Moves a tenth of the remaining distance, or 1 px when 10 or less is left; e.g.
                // target 500 from 300 moves 20, a distance of 5 moves 1, and -25 moves -2 through
                // integer division.
                int offsetDelta = targetOffset - viewOffset;
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }
                viewOffset += offsetDelta;
            }
        }
        // The waveform is given the marker positions and scroll, then asked to redraw.
        waveformView.setParameters(startPos, endPos, viewOffset);
        waveformView.invalidate();
        startMarker.setContentDescription(
                getResources().getText(R.string.start_marker) + " " +
                        formatFrameTime(startPos));
        endMarker.setContentDescription(
                getResources().getText(R.string.end_marker) + " " +
                        formatFrameTime(endPos));
        // Marker x in view coordinates; once the marker's right edge is left of the view it is
        // made transparent and pinned at x 0 instead of sliding further off.
        int startX = startPos - viewOffset - startMarkerXOffset;
        if (startX + startMarker.getWidth() < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0);
                startMarkerVisible = false;
            }
            startX = 0;
        } else {
            if (!startMarkerVisible) {
                // Showing the marker again is posted to the handler rather than done inside this
                // call.
                Runnable runnable = new Runnable() {
                    public void run() {
                        startMarkerVisible = true;
                        startMarker.setAlpha(255);
                    }
                };
                handler.postDelayed(runnable, 0);
            }
        }
        // The end marker is placed by its right side: its width is subtracted and the end offset
        // added back, so its pointer sits at endPos.
        int endX = endPos - viewOffset - endMarker.getWidth() + endMarkerXOffset;
        if (endX + endMarker.getWidth() < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0);
                endMarkerVisible = false;
            }
            endX = 0;
        } else {
            if (!endMarkerVisible) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(255);
                    }
                };
                handler.postDelayed(runnable, 0);
            }
        }
        // AbsoluteLayout params place the start marker at the top margin and the end marker just
        // above the bottom margin of the waveform.
        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                startX,
                startMarkerTopMargin));
        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                endX,
                waveformView.getMeasuredHeight() - endMarker.getHeight() - endMarkerBottomMargin));
    }

    /**
     * Shows pause while playing and play otherwise, with a matching accessibility description.
     */
    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            playButton.setContentDescription(getResources().getText(R.string.stop));
        } else {
            playButton.setImageResource(android.R.drawable.ic_media_play);
            playButton.setContentDescription(getResources().getText(R.string.play));
        }
    }

    /**
     * The selection starts at 0 s; finishLoading caps endPos at maxFrame right after this.
     */
    private void setInitialMarkers() {
        startPos = waveformView.secondsToPixels(0.0);
        endPos = waveformView.secondsToPixels((double) maxFrame);
    }

    /**
     * Scrolls so the start marker sits in the centre of the view.
     */
    private void scrollToStartMarker() {
        int newOffset = startPos - viewWidth / 2;
        scrollToFrame(newOffset);
    }

    /**
     * Sets the scroll target only; the caller runs updateDisplay later.
     */
    private void setTargetToStart() {
        int newOffset = startPos - viewWidth / 2;
        setTargetOffset(newOffset);
    }

    @Override
    public void onBackPressed() {
        // The canceled result is set before the superclass handling finishes the activity, so the
        // caller receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        if (shouldReleaseOnBack)
            mediaPlayer.release();
    }

    /**
     * Scrolls so the end marker sits in the centre of the view.
     */
    private void scrollToEndMarker() {
        int newOffset = endPos - viewWidth / 2;
        scrollToFrame(newOffset);
    }

    /**
     * Sets the scroll target only, like setTargetToStart.
     */
    private void setTargetToEnd() {
        int newOffset = endPos - viewWidth / 2;
        setTargetOffset(newOffset);
    }

    /**
     * Acts as a toggle: while playing it only stops. Otherwise position is a waveform pixel, or -1
     * to do nothing. The end depends on where play starts: before the start marker it stops at the
     * start marker, past the end marker it runs to maxFrame, and inside the selection it stops at
     * the end marker.
     */
    private void startPlayback(int position) {
        synchronized (this) {
            if (isPlaying) {
                stopPlayback();
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (position != -1) try {
                playStartFrame = waveformView.pixelsToMillisecs(position);
                if (position < startPos) {
                    playEndFrame = waveformView.pixelsToMillisecs(startPos);
                } else if (position > endPos) {
                    playEndFrame = waveformView.pixelsToMillisecs(maxFrame);
                } else {
                    playEndFrame = waveformView.pixelsToMillisecs(endPos);
                }
                // Reset first so the full-file path is the default when no subset is loaded.
                playPositionDuration = 0;
                // Milliseconds go to seconds, then to SoundFile frames, then to byte offsets in
                // the file; a negative offset means that frame cannot be sought, and the whole
                // file is played instead.
                int startFrame = waveformView.secondsToFrames(playStartFrame * 0.001);
                int endFrame = waveformView.secondsToFrames(playEndFrame * 0.001);
                int startByte = soundFile.getSeekableFrameOffset(startFrame);
                int endByte = soundFile.getSeekableFrameOffset(endFrame);
                // With a byte range the player sees only that slice, so its position 0 is
                // playStartFrame; if loading the slice fails, the whole file is loaded again and
                // the offset goes back to 0.
                if (seekSubsetEnabled && startByte >= 0 && endByte >= 0) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        FileInputStream subsetInputStream = new FileInputStream(
                                audioFile.getAbsolutePath());
                        mediaPlayer.setDataSource(
                                subsetInputStream.getFD(), startByte, endByte - startByte);
                        mediaPlayer.prepare();
                        // The stream is closed only once prepare has returned.
                        subsetInputStream.close();
                        playPositionDuration = playStartFrame;
                    } catch (Exception e) {
                        System.out.println("Exception trying to play file subset");
                        mediaPlayer.reset();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        playPositionDuration = 0;
                    }
                }
                // Natural end of the source goes through stopPlayback, so the button and playhead
                // reset as for a manual stop.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public synchronized void onCompletion(MediaPlayer arg0) {
                        stopPlayback();
                    }
                });
                // Set before start so the updateDisplay call below already follows the playhead.
                isPlaying = true;
                // Only the full-file case needs a seek; a subset already begins at the start time.
                if (playPositionDuration == 0) {
                    mediaPlayer.seekTo(playStartFrame);
                }
                mediaPlayer.start();
                updateDisplay();
                updatePlayButton();
            } catch (Exception e) {
                showErrorById(e, R.string.play_error);
                return;
            }
        }
    }

    /**
     * Pauses rather than stops, so the player stays prepared for the next startPlayback; -1
     * removes the playhead from the waveform.
     */
    private synchronized void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        waveformView.setPlayback(-1);
        isPlaying = false;
        updatePlayButton();
    }

    // Sizes the toolbar and player buttons relative to a 1080x1920 reference screen
    void resizeViews() {
        // Full screen width, and 177 of 1920 reference pixels in height, e.g. 118 px on a 1280 px
        // tall screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(1080 * getResources().getDisplayMetrics().widthPixels / 1080,
                177 * getResources().getDisplayMetrics().heightPixels / 1920);
        toolbarLayout.setLayoutParams(layoutParams);

        // 90 px squares on the 1080x1920 reference, scaled separately on each axis.
        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(90 * getResources().getDisplayMetrics().widthPixels / 1080,
                90 * getResources().getDisplayMetrics().heightPixels / 1920);
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        backButton.setLayoutParams(backButtonParams);
        backButtonParams.leftMargin = 32;

        RelativeLayout.LayoutParams doneButtonParams = new RelativeLayout.LayoutParams(90 * getResources().getDisplayMetrics().widthPixels / 1080,
                90 * getResources().getDisplayMetrics().heightPixels / 1920);
        doneButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        doneButton.setLayoutParams(doneButtonParams);
        doneButtonParams.rightMargin = 32;

        RelativeLayout.LayoutParams rewindForwardParams = new RelativeLayout.LayoutParams(87 * getResources().getDisplayMetrics().widthPixels / 1080,
                87 * getResources().getDisplayMetrics().heightPixels / 1920);
        rewindForwardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rewindButton.setLayoutParams(rewindForwardParams);
        // One params object is shared by the rewind and fast-forward buttons.
        fastForwardButton.setLayoutParams(rewindForwardParams);

        // The play button is the largest control, 113 reference pixels square.
        RelativeLayout.LayoutParams playButtonLayout = new RelativeLayout.LayoutParams(113 * getResources().getDisplayMetrics().widthPixels / 1080,
                113 * getResources().getDisplayMetrics().heightPixels / 1920);
        playButtonLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        playButton.setLayoutParams(playButtonLayout);

    }

    @Override
    public void onCreate(Bundle instanceState) {
        // The screen is kept on while editing; state is reset and the handler created before
        // initViews, because the views and the worker threads started there post through it.
        super.onCreate(instanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tempFilePath = null;
        tempMediaUri = null;
        mediaPlayer = null;
        isPlaying = false;
        soundFile = null;
        markerMoved = false;
        handler = new Handler();
        initViews();
        resizeViews();
        // Starts the 100 ms loop that writes marker times into the text fields.
        handler.postDelayed(textUpdater, 100);
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the player, then removes textUpdater so it no longer reschedules
        // itself on a destroyed activity.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        handler.removeCallbacks(textUpdater);
        if (tempFilePath != null) {
            try {
                File f = new File(tempFilePath);
                if (!f.delete()) {
                    showErrorById(new Exception(), R.string.delete_tmp_error);
                }
                getContentResolver().delete(tempMediaUri, null, null);
            } catch (Exception e) {
                showErrorById(e, R.string.delete_tmp_error);
            }
        }
        super.onDestroy();
    }

    /**
     * Space toggles playback from the start marker; every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
                startPlayback(startPos);
                return true;
            default:
                return super.onKeyDown(keyCode, msg);
        }
    }

    /**
     * Every 100 ms writes each marker's time into its field, skipping a field while it has focus
     * so typing is not overwritten, and skipping unchanged values via the last-displayed fields.
     */
    private Runnable textUpdater = new Runnable() {
        public void run() {
            if (startPos != lastStartDisplayed &&
                    !startTextView.hasFocus()) {
                startTextView.setText(formatFrameTime(startPos));
                lastStartDisplayed = startPos;
            }
            if (endPos != lastEndDisplayed &&
                    !endTextView.hasFocus()) {
                endTextView.setText(formatFrameTime(endPos));
                lastEndDisplayed = endPos;
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Playback is stopped before saving, and the output always uses the name "temp", so each save
     * replaces the previous one.
     */
    private void saveClicked() {
        if (isPlaying) {
            stopPlayback();
        }
        saveSelection("temp");
    }

    //waveform view drag functions
    @Override
    public void waveformDraw() {
        // Called on every waveform draw; it records the width and keeps the animation going by
        // calling updateDisplay, which invalidates the waveform and so leads to another draw,
        // until the scroll reaches its target with no playback or fling.
        viewWidth = waveformView.getMeasuredWidth();
        if (targetOffset != viewOffset && !markerMoved) {
            updateDisplay();
        } else if (isPlaying || flingVelocity!=0) {
            updateDisplay();
        }
    }

    @Override
    public void waveformTouchStart(float x) {
        // Starting a drag freezes the scroll target and cancels any running fling.
        isDragging = true;
        touchX = x;
        offsetAtDragStart = viewOffset;
        flingVelocity = 0;
        touchDownTime = System.currentTimeMillis();
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left scrolls right: a touch starting at 500 and now at 400 adds 100 to the
        // start offset. The result is clamped to 0..maxFrame.
        viewOffset = clampFrame((int) (offsetAtDragStart + (touchX - x)));
        updateDisplay();
    }

    @Override
    public void waveformFling(float velocity) {
        // The fling takes over from the drag; the negated velocity makes a left swipe advance the
        // view.
        isDragging = false;
        targetOffset = viewOffset;
        flingVelocity = (int) -velocity;
        updateDisplay();
    }

    @Override
    public void waveformTouchEnd() {
        isDragging = false;
        targetOffset = viewOffset;
        // Only releases within 300 ms count as taps. While playing, a tap inside the play range
        // seeks there and a tap outside stops; when stopped, it starts playback from the tapped
        // pixel.
        if (System.currentTimeMillis() - touchDownTime < 300) {
            if (isPlaying) {
                // The touch x plus the scroll gives the waveform pixel; its absolute time is
                // turned into player time by subtracting the subset offset.
                int seekFrame = waveformView.pixelsToMillisecs((int) (touchX + viewOffset));
                if (seekFrame >= playStartFrame &&
                        seekFrame < playEndFrame) {
                    mediaPlayer.seekTo(seekFrame - playPositionDuration);
                } else {
                    stopPlayback();
                }
            } else {
                startPlayback((int) (touchX + viewOffset));
            }
        }
    }

    @Override
    public void markerDraw() {
    }

    @Override
    public void markerTouchEnd(MarkerView marker) {
        // After a marker drag the view scrolls to centre the marker that was moved.
        isDragging = false;
        if (marker == startMarker) {
            scrollToStartMarker();
        } else {
            scrollToEndMarker();
        }
    }

    @Override
    public void markerEnter(MarkerView marker) {
    }

    @Override
    public void markerFocus(MarkerView marker) {
        // Clears markerMoved so the scroll animation can run, sets the target on the focused
        // marker and redraws 100 ms later.
        markerMoved = false;
        if (marker == startMarker) {
            setTargetToStart();
        } else {
            setTargetToEnd();
        }
        Runnable runnable = new Runnable() {
            public void run() {
                updateDisplay();
            }
        };
        handler.postDelayed(runnable, 100);
    }

    @Override
    public void markerKeyUp() {
        // Releasing a nudge key lets waveformDraw resume easing toward the target.
        markerMoved = false;
        updateDisplay();
    }

    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        // Records the touch and both marker positions so moves are measured from a fixed origin.
        isDragging = true;
        touchX = x;
        startPosAtDragStart = startPos;
        endPosAtDragStart = endPos;
    }

    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        // Dragging the start marker moves the whole selection by the same delta, e.g. 100..400
        // moved by 50 gives 150..450, though each end is clamped separately so the span shrinks at
        // the edges. The end marker moves alone and cannot go below the start.
        float delta = x - touchX;
        if (marker == startMarker) {
            startPos = clampFrame((int) (startPosAtDragStart + delta));
            endPos = clampFrame((int) (endPosAtDragStart + delta));
        } else {
            endPos = clampFrame((int) (endPosAtDragStart + delta));
            if (endPos < startPos)
                endPos = startPos;
        }
        updateDisplay();
    }

    @Override
    public void markerLeft(MarkerView marker, int keyCode) {
        // keyCode is used as the step size in pixels. The start marker moves left and the end
        // follows by the distance actually moved: start 10 with a step of 30 goes to 0, so the end
        // moves 10, not 30.
        markerMoved = true;
        if (marker == startMarker) {
            int oldStart = startPos;
            startPos = clampFrame(startPos - keyCode);
            endPos = clampFrame(endPos - (oldStart - startPos));
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            // When the markers coincide, a left nudge on the end marker moves both together.
            if (endPos == startPos) {
                startPos = clampFrame(startPos - keyCode);
                endPos = startPos;
            } else {
                endPos = clampFrame(endPos - keyCode);
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public void markerRight(MarkerView marker, int keyCode) {
        // The start marker moves right up to maxFrame and the end follows by the same actual
        // shift, also capped at maxFrame; the end marker alone moves right up to maxFrame.
        markerMoved = true;
        if (marker == startMarker) {
            int oldStart = startPos;
            startPos += keyCode;
            if (startPos > maxFrame) {
                startPos = maxFrame;
            }
            endPos += (startPos - oldStart);

            if (endPos > maxFrame) {
                endPos = maxFrame;
            }
            scrollToStartMarker();
        }
        if (marker == endMarker) {
            endPos += keyCode;
            if (endPos > maxFrame) {
                endPos = maxFrame;
            }
            scrollToEndMarker();
        }
        updateDisplay();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }
}
