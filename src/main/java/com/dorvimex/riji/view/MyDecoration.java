/*
 * Adds an empty strip under every row, the last one included, by setting only the bottom item
 * offset.
 */
package com.dorvimex.riji.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the set height (px) below each row.
 */
public class MyDecoration extends RecyclerView.ItemDecoration {

    /**
     * The height is in pixels and is 0 until setDividerHeight is called, which means no gap.
     */
    private int dividerHeight = 0;

    public MyDecoration() {
        super();
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set replaces whatever the superclass wrote, so only the bottom offset is ever non-zero.
        outRect.set(0, 0, 0, dividerHeight);
    }
}
