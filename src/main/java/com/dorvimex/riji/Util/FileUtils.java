/*
 * copyAssetsToSD starts a new thread that runs copyAsset, then posts onSuccess or onFailed through
 * a main-looper Handler. The callback field is read only inside the posted runnable, so setting it
 * right after copyAssetsToSD returns is still seen in time. The application context is kept rather
 * than the caller's, so a running copy does not hold on to an Activity.
 */
package com.dorvimex.riji.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Copies a file from the app's assets to a path on storage, on a worker thread. The result is
 * reported on the main thread to the callback set after the call:
 *   FileUtils.getInstance(ctx).copyAssetsToSD(asset, path).setFileOperateCallback(cb);
 * Each getInstance call gives its own FileUtils, so every copy reports to its own callback.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public interface FileOperateCallback {
        void onSuccess();

        void onFailed(String error);
    }

    private final Context context;
    /**
     * Bound to the main looper, so both results run on the UI thread whichever thread started the
     * copy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileOperateCallback callback;

    private FileUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FileUtils getInstance(Context context) {
        return new FileUtils(context);
    }

    public FileUtils copyAssetsToSD(final String assetName, final String destPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copyAsset(assetName, destPath);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With no callback set, success is dropped silently; a failure is
                            // still logged.
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                } catch (final Exception e) {
                    MyLog.e(TAG, "copyAssetsToSD " + assetName + " failed: " + e.getMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // String.valueOf turns an exception with no message into the text
                                // "null" instead of passing null to onFailed.
                                callback.onFailed(String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        }).start();
        return this;
    }

    public FileUtils setFileOperateCallback(FileOperateCallback callback) {
        this.callback = callback;
        return this;
    }

    private void copyAsset(String assetName, String destPath) throws Exception {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        // Missing parent folders are created first. If that fails, opening the FileOutputStream
        // throws and the failure reaches onFailed.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // A missing asset makes open throw, which is reported through onFailed. CommonUtil.copy
        // closes both streams.
        CommonUtil.copy(context.getAssets().open(assetName), new FileOutputStream(dest));
    }
}
