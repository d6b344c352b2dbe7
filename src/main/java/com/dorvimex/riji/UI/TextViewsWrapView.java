/*
 * Places children in rows. onMeasure and onLayout walk the children in the same order and apply
 * the same rule: wrap when the next child plus spacing would pass the available width. The rows
 * found while measuring therefore match the rows laid out, and GONE children are skipped in both
 * passes. The measured size is the widest row by the sum of the row heights, plus padding.
 */
package com.dorvimex.riji.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children (the TextView chips of a diary, the search-history tags) left to right and
 * starts a new row when the next one does not fit. Children keep their own size (wrap_content
 * when added without LayoutParams) and are spaced 6dp apart in both directions.
 */
public class TextViewsWrapView extends ViewGroup {

    /**
     * Gap in px between neighbours in a row and between rows: 6dp rounded, for example 15 px at
     * density 2.5.
     */
    private int spacing;

    public TextViewsWrapView(Context context) {
        this(context, null);
    }

    public TextViewsWrapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewsWrapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = Math.round(6 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        // With no width limit every child fits on one row; otherwise the limit is the width left
        // after horizontal padding.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

        int lineWidth = 0;
        int lineHeight = 0;
        int totalHeight = 0;
        int widest = 0;
        boolean lineHasChild = false;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // lineHasChild keeps a child wider than the limit alone on its own row rather than
            // leaving an empty row. Example: limit 200, spacing 12, children 120 and 90 gives
            // 120+12+90=222 > 200, so the second child starts row two.
            if (lineHasChild && lineWidth + spacing + w > maxLineWidth) {
                widest = Math.max(widest, lineWidth);
                // Spacing is added only between rows; the last row is closed after the loop
                // without it.
                totalHeight += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
                lineHasChild = false;
            }
            lineWidth += (lineHasChild ? spacing : 0) + w;
            lineHeight = Math.max(lineHeight, h);
            lineHasChild = true;
        }
        if (lineHasChild) {
            widest = Math.max(widest, lineWidth);
            totalHeight += lineHeight;
        }

        // resolveSize caps the wanted size at an AT_MOST limit and takes an EXACTLY size as given.
        int width = resolveSize(widest + paddingH, widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // The right edge is in the view's own coordinates; rows break exactly as in onMeasure when
        // the final width equals the measured spec size.
        int maxRight = r - l - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        boolean lineHasChild = false;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The same wrap test as in onMeasure, done on absolute x positions.
            if (lineHasChild && x + spacing + w > maxRight) {
                x = left;
                y += lineHeight + spacing;
                lineHeight = 0;
                lineHasChild = false;
            }
            if (lineHasChild) {
                x += spacing;
            }
            // Children are top-aligned within their row; a shorter child is not centred.
            child.layout(x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
            lineHasChild = true;
        }
    }
}
