/*
 * Replacement for FFmpegAndroid's ExecuteBinaryResponseHandler: the callbacks of one ffmpeg
 * command, each empty until a caller overrides it. FFmpeg delivers them on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
