/*
 * Reserves a strip under each row through getItemOffsets and paints it grey in onDraw. Both use
 * the same height, so the line fills the gap exactly.
 */
package com.dorvimex.riji.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin light-grey line (1dp) below each row of a vertical list.
 */
public class SimpleItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint;

    public SimpleItemDecoration() {
        super();
        paint = new Paint();
        paint.setColor(0xFFE0E0E0);
    }

    private static int dividerHeight(View view) {
        // This is the rounded density, never below 1 px: 2.625 gives 3 and 0.75 gives 1.
        return Math.max(1, Math.round(view.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(0, 0, 0, dividerHeight(view));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        int left = parent.getPaddingLeft();
        // The line spans the list between its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Adding translationY moves the line with its row during animations. onDraw runs
            // before the children are drawn, so the line sits beneath them.
            int top = child.getBottom() + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + dividerHeight(child), paint);
        }
    }
}
