// Stand-in for the LogReport crash-log library (com.wenming.library.LogReport), which no registry serves.
// Only the members MyApplication's crash-report methods call; nothing calls those methods, so it only logs.
package com.wenming.library;

import android.content.Context;
import android.util.Log;

import com.wenming.library.save.imp.CrashWriter;
import com.wenming.library.upload.ILogUpload;

/**
 * A lazily created singleton whose setters only store their values and return it for chaining;
 * init just logs the directory, cache size and Wi-Fi flag, and upload only logs the upload target.
 */
public class LogReport {
    private static final String TAG = "LogReport";
    private static LogReport instance;

    private long cacheSize;
    private String logDir;
    private boolean wifiOnly;
    private CrashWriter logSaver;
    private ILogUpload uploadType;

    private LogReport() {
    }

    public static synchronized LogReport getInstance() {
        if (instance == null) {
            instance = new LogReport();
        }
        return instance;
    }

    public LogReport setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
        return this;
    }

    public LogReport setLogDir(Context context, String logDir) {
        this.logDir = logDir;
        return this;
    }

    public LogReport setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public LogReport setLogSaver(CrashWriter logSaver) {
        this.logSaver = logSaver;
        return this;
    }

    public LogReport setUploadType(ILogUpload uploadType) {
        this.uploadType = uploadType;
        return this;
    }

    public void init(Context context) {
        Log.i(TAG, "init: logDir " + logDir + ", cacheSize " + cacheSize + ", wifiOnly " + wifiOnly);
    }

    public void upload(Context context) {
        Log.i(TAG, "upload: nothing is sent by this stand-in (" + uploadType + ")");
    }
}
