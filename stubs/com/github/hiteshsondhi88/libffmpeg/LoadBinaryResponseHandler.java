/*
 * Replacement for FFmpegAndroid's LoadBinaryResponseHandler: whether the ffmpeg binary runs here.
 */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Has no onStart or onFinish, unlike the library's handler.
 */
public class LoadBinaryResponseHandler {

    public void onFailure() {
    }

    public void onSuccess() {
    }
}
