/*
 * Shows a short toast centred on the screen; the code argument is never read.
 */
package com.dorvimex.riji.Util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A toast shown in the middle of the screen (registration results). The last argument is the
 * caller's message code; every caller passes 11 and it does not change the display.
 */
public class BamToast {

    public static void show(Context context, String msg, int code) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // Gravity.CENTER with zero offsets moves the toast from its default place near the bottom
        // to the exact centre.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
