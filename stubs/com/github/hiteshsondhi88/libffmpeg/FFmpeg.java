/*
 * Replacement for FFmpegAndroid's FFmpeg, whose bundled binary runs only on Android devices: it
 * hands the same argument arrays to the machine's ffmpeg (Debian's package, or the path in the
 * system property "ffmpeg.binary"). One command runs at a time, on a background thread: as in the
 * library, a command handed over before the last one has finished is refused with
 * FFmpegCommandAlreadyRunningException. Every callback arrives on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpeg {

    private static final FFmpeg instance = new FFmpeg();

    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private volatile Process running;
    private volatile boolean busy;

    private FFmpeg() {
    }

    /**
     * The context is ignored; the library uses it to find where its binary is installed.
     */
    public static FFmpeg getInstance(Context context) {
        return instance;
    }

    private static List<String> command(String... args) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpeg.binary", "ffmpeg"));
        for (String arg : args) {
            command.add(arg);
        }
        return command;
    }

    private static Process start(String... args) throws IOException {
        return new ProcessBuilder(command(args))
                .redirectErrorStream(true)
                .redirectInput(new File("/dev/null"))
                .start();
    }

    /** Answers at once whether ffmpeg runs; throws where none can be started at all. */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        int status;
        try {
            Process process = start("-version");
            process.getInputStream().readAllBytes();
            status = process.waitFor();
        } catch (IOException e) {
            throw new FFmpegNotSupportedException(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = -1;
        }
        if (status == 0) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
    }

    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        // An empty cmd is not refused here: ffmpeg runs with no arguments and fails, so onFailure
        // follows, where the library throws IllegalArgumentException.
        if (busy) {
            throw new FFmpegCommandAlreadyRunningException("another command has not finished yet");
        }
        busy = true;
        final Handler main = new Handler(Looper.getMainLooper());
        queue.execute(new Runnable() {
            @Override
            public void run() {
                main.post(handler::onStart);
                StringBuilder output = new StringBuilder();
                int status;
                try {
                    running = start(cmd);
                    Reader reader = new InputStreamReader(running.getInputStream());
                    StringBuilder line = new StringBuilder();
                    int c;
                    while ((c = reader.read()) != -1) {
                        output.append((char) c);
                        // ffmpeg ends its progress lines with a carriage return
                        if (c == '\n' || c == '\r') {
                            deliverLine(main, handler, line);
                        } else {
                            line.append((char) c);
                        }
                    }
                    deliverLine(main, handler, line);
                    status = running.waitFor();
                } catch (IOException e) {
                    output.append(e.getMessage());
                    status = -1;
                } catch (InterruptedException e) {
                    status = -1;
                } finally {
                    running = null;
                    busy = false;
                }
                final String result = output.toString();
                final boolean success = status == 0;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.onSuccess(result);
                        } else {
                            handler.onFailure(result);
                        }
                        handler.onFinish();
                    }
                });
            }
        });
    }

    private static void deliverLine(Handler main, final ExecuteBinaryResponseHandler handler, StringBuilder line) {
        if (line.length() > 0) {
            final String text = line.toString();
            main.post(() -> handler.onProgress(text));
            line.setLength(0);
        }
    }

    public boolean isFFmpegCommandRunning() {
        return busy;
    }

    public boolean killRunningProcesses() {
        Process process = running;
        if (process != null) {
            process.destroy();
        }
        return process != null;
    }
}
