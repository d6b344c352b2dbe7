package com.dorvimex.riji.Util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Records from the microphone into the given file as AMR-NB (.amr), the audio format the app
 * stores. While recording it reports the sound level (dB) and the elapsed time every 100 ms to
 * its listener, and the file path once stopped.
 */
public class AudioRecoderUtils {

    private static final String TAG = "AudioRecoderUtils";

    private static final int UPDATE_INTERVAL = 100;

    private final String filePath;
    private MediaRecorder mMediaRecorder;
    private long startTime;
    private OnAudioStatusUpdateListener audioStatusUpdateListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mUpdateStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateStatus();
        }
    };

    public interface OnAudioStatusUpdateListener {
        /**
         * @param db   sound level in dB
         * @param time elapsed time in ms
         */
        void onUpdate(double db, long time);

        void onStop(String filePath);
    }

    public AudioRecoderUtils(String filePath) {
        this.filePath = filePath;
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener listener) {
        this.audioStatusUpdateListener = listener;
    }

    public void startRecord() {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            startTime = System.currentTimeMillis();
            updateStatus();
            MyLog.i(TAG, "startRecord " + filePath);
        } catch (IllegalStateException | IOException e) {
            MyLog.e(TAG, "startRecord failed: " + e.getMessage());
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Stops and saves the recording.
     *
     * @return the recorded length in ms (0 when nothing was recording)
     */
    public long stopRecord() {
        if (mMediaRecorder == null) {
            return 0L;
        }
        long endTime = System.currentTimeMillis();
        mHandler.removeCallbacks(mUpdateStatusTimer);
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when it is called right after start(), before any data was written
            MyLog.e(TAG, "stopRecord: " + e.getMessage());
        }
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        MyLog.i(TAG, "stopRecord " + filePath);
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onStop(filePath);
        }
        return endTime - startTime;
    }

    private void updateStatus() {
        if (mMediaRecorder == null) {
            return;
        }
        double ratio = (double) mMediaRecorder.getMaxAmplitude();
        double db = 0;
        if (ratio > 1) {
            db = 20 * Math.log10(ratio);
        }
        if (audioStatusUpdateListener != null) {
            audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
        }
        mHandler.postDelayed(mUpdateStatusTimer, UPDATE_INTERVAL);
    }
}
