/*
 * Replacement for FFmpegAndroid's exception for a command handed over while another runs. The
 * replacement FFmpeg queues such commands instead, so it never throws this.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
