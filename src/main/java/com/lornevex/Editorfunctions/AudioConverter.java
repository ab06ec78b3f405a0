/*
 * Converts an audio file by running ffmpeg through the FFmpeg wrapper, and writes the result
 * beside the source with the chosen format's name as its extension. The builder setters only store
 * values, and convert() needs all three to be set. convert() builds the output path, starts the
 * command and reports the outcome through the stored callback.
 */
package com.lornevex.Editorfunctions;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.io.IOException;

/**
 * Converts an audio file with ffmpeg into another format, next to the source:
 * with(context).setFile(file).setFormat(format).setCallback(callback).convert().
 */
public class AudioConverter {

    private final Context context;
    private File audioFile;
    private AudioFormat format;
    private FileCallback callback;

    private AudioConverter(Context context) {
        this.context = context;
    }

    public static AudioConverter with(Context context) {
        return new AudioConverter(context);
    }

    /** The file to convert. */
    public AudioConverter setFile(File file) {
        this.audioFile = file;
        return this;
    }

    /** The format to convert to. */
    public AudioConverter setFormat(AudioFormat format) {
        this.format = format;
        return this;
    }

    /** Who hears the result. */
    public AudioConverter setCallback(FileCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Converts; the callback hears onSuccess with the new file or onFailure. */
    public void convert() {
        String name = audioFile.getName();
        // Only the last dot is cut, so track.live.wav gives the base track.live, and a name with
        // no dot is kept whole.
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // A source with no parent directory gives a File resolved against the working directory,
        // because a null parent is ignored.
        final File converted = new File(audioFile.getParentFile(), base + "." + format.name().toLowerCase());
        try {
            // -y lets ffmpeg overwrite an existing output file, and ffmpeg picks the output format
            // from the new extension.
            FFmpeg.getInstance(context).execute(new String[]{"-y", "-i", audioFile.getPath(), converted.getPath()},
                    new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onSuccess(String message) {
                            callback.onSuccess(converted);
                        }

                        @Override
                        public void onFailure(String message) {
                            callback.onFailure(new IOException(message));
                        }
                    });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // When another command is already running, the failure is reported at once on the
            // calling thread, before convert returns.
            callback.onFailure(e);
        }
    }
}
