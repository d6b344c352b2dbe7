/*
 * Declares the three usual view constructors and a touch-listener subclass, and forwards all of
 * them to SwipeItemLayout unchanged.
 */
package com.dorvimex.riji.UI.Trash;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvimex.riji.UI.Home.SwipeItemLayout;

/**
 * The trash row: the same sliding row as {@link SwipeItemLayout} (child 0 = main pane, further
 * children = the restore and delete buttons).
 */
public class TrashSwipeItemLayout extends SwipeItemLayout {

    public TrashSwipeItemLayout(Context context) {
        super(context);
    }

    public TrashSwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrashSwipeItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Drives the TrashSwipeItemLayout rows of the trash list.
     */
    public static class OnSwipeItemTouchListener extends SwipeItemLayout.OnSwipeItemTouchListener {

        /**
         * Only passes the context on; all touch handling is inherited.
         */
        public OnSwipeItemTouchListener(Context context) {
            super(context);
        }
    }
}
