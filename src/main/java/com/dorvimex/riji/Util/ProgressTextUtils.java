/*
 * Turns milliseconds into clock text; integer division drops fractions of a second.
 */
package com.dorvimex.riji.Util;

import java.util.Locale;

/**
 * Duration text for audio: "mm:ss", or "h:mm:ss" from one hour on.
 */
public class ProgressTextUtils {

    public static String getProgressText(long millis) {
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05". 65000 ms gives
            // "01:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
