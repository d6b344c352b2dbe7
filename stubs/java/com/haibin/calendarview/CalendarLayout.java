// Stand-in for the CalendarView library (com.haibin.calendarview), which no registry serves.
// Own code written from the app's callers: the vertical container of the CalendarView and the content
// below it. This stand-in never shrinks the month to a week row, so it stays expanded.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {
    private boolean expand = true;

    public CalendarLayout(Context context) {
        this(context, null);
    }

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** True when the whole month is shown. */
    public boolean isExpand() {
        return expand;
    }

    /** Shows the whole month. */
    public boolean expand() {
        // Only sets the flag: nothing moves on screen, unlike the library, which animates the
        // month open.
        expand = true;
        return true;
    }
}
