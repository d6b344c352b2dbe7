/*
 * Small static helpers: the font scale and debug flag read from a context, a digits-only test, and
 * two modal spinner dialogs, one for search and one for export. Each dialog is kept in its own
 * static field. A show call first dismisses any dialog of its kind, so at most one of each is
 * tracked. The matching dismiss call closes it and clears the field.
 */
package com.dorvimex.riji.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Util {

    private static final String TAG = "Util";

    /**
     * These are held statically between show and dismiss, so a dialog outlives the call that
     * showed it.
     */
    private static ProgressDialog searchLoadingDialog;
    private static ProgressDialog exportLoadingDialog;

    /**
     * The system font scale (1.0 normal).
     */
    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * True for a debuggable build.
     */
    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // This tests the FLAG_DEBUGGABLE bit of the application flags; any exception while
            // reading them gives false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the text is one or more digits.
     */
    public static boolean isNumeric(String str) {
        // "", "-1" and "1.5" give false. There is no length limit, so a true result may not fit in
        // an int or a long.
        return str != null && str.matches("[0-9]+");
    }

    public static void showSearchLoadingDialog(Activity activity) {
        dismissSearchLoadingDialog(activity);
        searchLoadingDialog = showLoading(activity, "正在搜索...");
    }

    public static void dismissSearchLoadingDialog(Activity activity) {
        dismiss(searchLoadingDialog);
        searchLoadingDialog = null;
    }

    public static void showExportLoadingDialog(Activity activity) {
        dismissExportLoadingDialog(activity);
        exportLoadingDialog = showLoading(activity, "正在加载...");
    }

    public static void dismissExportLoadingDialog(Activity activity) {
        dismiss(exportLoadingDialog);
        exportLoadingDialog = null;
    }

    private static ProgressDialog showLoading(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        // Back presses and taps outside do not close it; only dismiss does.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void dismiss(ProgressDialog dialog) {
        // Only a showing dialog is dismissed. An exception from dismiss is logged and dropped, so
        // the caller goes on and the field is still cleared.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                MyLog.e(TAG, "dismiss " + e.getMessage());
            }
        }
    }
}
