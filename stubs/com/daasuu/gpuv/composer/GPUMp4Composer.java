/*
 * Stand-in for the GPUVideo library's GPUMp4Composer. Its GL renderer is not rebuilt: start() writes
 * the source video to the destination unchanged on a background thread, then tells the listener
 * as the library does, from that thread.
 */
package com.daasuu.gpuv.composer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class GPUMp4Composer {

    public interface Listener {
        /** The video is written. */
        void onCompleted();

        void onProgress(double progress);

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private Listener listener;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        // The fill mode is ignored here, where the library uses it to fit each frame into the
        // output.
        return this;
    }

    /** filter is the GL filter that the renderer would draw each frame through. */
    public GPUMp4Composer filter(Object filter) {
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts writing. */
    public GPUMp4Composer start() {
        new Thread(() -> {
            try {
                Files.copy(new File(srcPath).toPath(), new File(destPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Progress is reported once, at 1.0, where the library reports it repeatedly as
                // frames are written.
                listener.onProgress(1.0);
                listener.onCompleted();
            } catch (IOException ex) {
                listener.onFailed(ex);
            }
        }).start();
        return this;
    }
}
