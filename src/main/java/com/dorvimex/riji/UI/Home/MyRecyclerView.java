/*
 * Changes only measurement. An UNSPECIFIED height is replaced by a very large AT_MOST bound before
 * RecyclerView's own measure runs, so a wrap-content list grows to the height of all its rows.
 */
package com.dorvimex.riji.UI.Home;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The diary list of Home and Calendar and the picture grid of Media.
 * In Home and Media it sits inside a NestedScrollView whose bottom drives loadMore, so when the
 * parent measures it without a height limit (a scroll parent) it lays out every row and takes
 * their full height; the NestedScrollView then does the scrolling. Under a bounded parent it
 * behaves like a plain RecyclerView.
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            // A scroll parent passes UNSPECIFIED (possibly with its own height as size): ask for
            // all the height the rows need.
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
