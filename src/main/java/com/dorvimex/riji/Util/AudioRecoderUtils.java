/*
 * Records microphone audio into one fixed file path. startRecord builds, configures and starts a
 * new MediaRecorder, and stopRecord stops and releases it. The shared mMediaRecorder field is null
 * whenever no recording is running. startRecord must come before stopRecord, and a stop with
 * nothing running returns at once.
 */
package com.dorvimex.riji.Util;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records from the microphone into the given file as AMR-NB (.amr), the audio format the app stores.
 */
public class AudioRecoderUtils {

    private static final String TAG = "AudioRecoderUtils";

    private final String filePath;
    private MediaRecorder mMediaRecorder;

    public AudioRecoderUtils(String filePath) {
        this.filePath = filePath;
    }

    public void startRecord() {
        mMediaRecorder = new MediaRecorder();
        try {
            // The setters run in the order MediaRecorder requires: audio source, then output
            // format, then encoder, then output file, then prepare and start. Any other order
            // throws IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            MyLog.i(TAG, "startRecord " + filePath);
        } catch (IllegalStateException | IOException e) {
            MyLog.e(TAG, "startRecord failed: " + e.getMessage());
            // A failed setup releases the half-built recorder and clears the field, so a later
            // stopRecord sees null and does nothing.
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when it is called right after start(), before any data was written
            MyLog.e(TAG, "stopRecord: " + e.getMessage());
        }
        // Release runs even when stop threw. Clearing the field makes a second stopRecord a no-op.
        mMediaRecorder.release();
        mMediaRecorder = null;
        MyLog.i(TAG, "stopRecord " + filePath);
    }
}
