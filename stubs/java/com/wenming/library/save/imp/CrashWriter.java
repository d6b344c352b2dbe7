// Stand-in for the LogReport crash-log library (com.wenming.library.save.imp.CrashWriter): the log saver,
// constructed by MyApplication's crash-report method; it saves nothing.
package com.wenming.library.save.imp;

import android.content.Context;

public class CrashWriter {
    public CrashWriter(Context context) {
    }
}
