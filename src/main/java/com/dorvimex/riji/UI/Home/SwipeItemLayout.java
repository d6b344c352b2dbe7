/*
 * Two cooperating pieces. The layout measures and places its children so the buttons start just
 * past the main pane's right edge, and brings them into view only by changing scrollX. scrollTo
 * clamps scrollX between 0 and getMenuWidth, and open, close and slideTo animate it. The touch
 * listener, one per RecyclerView, follows each gesture from finger-down, decides whether it is a
 * horizontal drag on a row, feeds the drag into that row's scrollTo, settles the row on release,
 * and keeps the single open row across gestures.
 */
package com.dorvimex.riji.UI.Home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that slides left to show its buttons.
 * Child 0 is the main pane: it gets the full width of the row. Every further child is a button
 * (or any view) laid out side by side to the right of the main pane, in XML order, at its own
 * layout width and at the height of the main pane. Sliding is done with the row's scrollX, from 0
 * (closed) to the sum of the button widths (open). Children take no margins.
 * The row is driven by {@link OnSwipeItemTouchListener}, added to the RecyclerView.
 */
public class SwipeItemLayout extends ViewGroup {

    /**
     * Length of an open or close slide, in milliseconds.
     */
    private static final int ANIM_DURATION = 200;

    /**
     * At most one slide runs at a time; a new slide, a new drag or detaching cancels it.
     */
    private ValueAnimator mAnimator;

    public SwipeItemLayout(Context context) {
        super(context);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is taken as the row width whatever its mode, so the row expects a
        // bounded width from the list.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        if (getChildCount() == 0) {
            // With no children the row is only as tall as its vertical padding.
            setMeasuredDimension(width, resolveSize(paddingV, heightMeasureSpec));
            return;
        }
        // Clamped so that padding wider than the row yields 0, never a negative size.
        int contentWidth = Math.max(0, width - paddingH);

        View main = getChildAt(0);
        LayoutParams mainLp = main.getLayoutParams();
        main.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, paddingV, mainLp.height));
        int mainHeight = main.getMeasuredHeight();

        // Buttons are forced to exactly the main pane's height, so they line up with it.
        int buttonHeightSpec = MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            // Example: a button with layout width 80 is measured at exactly 80. wrap_content or
            // match_parent (negative values) lets it take at most the content width.
            int widthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
            child.measure(widthSpec, buttonHeightSpec);
        }

        // Example: a main pane 120 high with padding 8 + 8 asks for 136, which resolveSize then
        // fits to the parent's spec.
        setMeasuredDimension(width, resolveSize(mainHeight + paddingV, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View main = getChildAt(0);
        main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());

        // Each button starts where the previous one ends, beginning at the main pane's right edge,
        // off screen while scrollX is 0.
        int x = left + main.getMeasuredWidth();
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Keeps an open row inside the new range after a relayout.
        scrollTo(getScrollX(), 0);
    }

    /**
     * Total width of the buttons, i.e. how far the row slides when open.
     */
    int getMenuWidth() {
        // Built from measured widths, so it is 0 before the first measure and for a row without
        // visible buttons. Such a row cannot open: scrollTo clamps it to 0, and the listener never
        // starts a drag on it.
        int w = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                w += child.getMeasuredWidth();
            }
        }
        return w;
    }

    /**
     * Right edge of the main pane in this row's content coordinates.
     */
    int getMainRight() {
        if (getChildCount() == 0) {
            return 0;
        }
        // Children are laid out in this row's own coordinates, so getRight is already in content
        // coordinates; the listener adds scrollX to a touch x before comparing with it.
        return getChildAt(0).getRight();
    }

    boolean isOpen() {
        // Any partial slide counts as open, not only a fully open row.
        return getScrollX() > 0;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Example with buttons 160 wide: x 200 becomes 160 and x -30 becomes 0. y is always forced
        // to 0. scrollBy ends here too, so it is clamped the same way.
        int max = getMenuWidth();
        if (x > max) {
            x = max;
        }
        if (x < 0) {
            x = 0;
        }
        super.scrollTo(x, 0);
    }

    void open(boolean animate) {
        slideTo(getMenuWidth(), animate);
    }

    void close(boolean animate) {
        slideTo(0, animate);
    }

    private void slideTo(int target, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // With animation off, or already at the target, the row jumps there in one step.
        if (!animate || getScrollX() == target) {
            scrollTo(target, 0);
            return;
        }
        // Each frame goes through scrollTo, so a target changed by a relayout is still clamped.
        mAnimator = ValueAnimator.ofInt(getScrollX(), target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        mAnimator.start();
    }

    private void stopSlide() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A recycled row comes back closed.
        stopSlide();
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * Drives the SwipeItemLayout rows of one RecyclerView: a horizontal drag slides the row under
     * the finger, on release the row opens or closes (by fling direction, else by how far it was
     * pulled). Only one row is open at a time: a touch anywhere outside the open row closes it and
     * is used up by that; a tap on the open row's main pane also just closes it; a tap on one of
     * its buttons reaches the button, and the row closes afterwards. Other taps, long presses and
     * vertical scrolling pass through untouched.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {

        /**
         * These three thresholds are taken from ViewConfiguration, scaled to the screen density.
         */
        private final int mTouchSlop;
        private final int mMinFlingVelocity;
        private final int mMaxFlingVelocity;

        /**
         * mOpenItem is the one open row, shared across gestures; mTouchItem is the row under the
         * current finger-down, null when the finger is not on a SwipeItemLayout.
         */
        private SwipeItemLayout mOpenItem;
        private SwipeItemLayout mTouchItem;
        private float mDownX;
        private float mDownY;
        private float mLastX;
        private boolean mDragging;
        /**
         * Once set, the rest of the gesture passes through untouched until up or cancel.
         */
        private boolean mIgnoreGesture;
        private boolean mCloseOnUp;
        private VelocityTracker mVelocityTracker;

        public OnSwipeItemTouchListener(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            mTouchSlop = configuration.getScaledTouchSlop();
            mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Both callbacks feed the tracker. After interception, events arrive only in
            // onTouchEvent, so each event is recorded once.
            trackVelocity(e);
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    mDownX = x;
                    mDownY = y;
                    mLastX = x;
                    mDragging = false;
                    mIgnoreGesture = false;
                    mCloseOnUp = false;
                    mTouchItem = findItem(rv, x, y);

                    if (mOpenItem != null && !mOpenItem.isOpen()) {
                        // Closed meanwhile (e.g. recycled).
                        mOpenItem = null;
                    }
                    if (mOpenItem != null) {
                        // A touch on another row, or outside every row, closes the open row.
                        // Returning true makes the RecyclerView send the rest of the gesture to
                        // onTouchEvent, where mDragging is false, so the gesture is used up.
                        if (mOpenItem != mTouchItem) {
                            mOpenItem.close(true);
                            mOpenItem = null;
                            mIgnoreGesture = true;
                            return true;
                        }
                        // Converts the touch into row content coordinates. Example: row left 0,
                        // scrollX 160, main right 1080. A touch at x 300 gives 460, on the main
                        // pane, so the row closes. A touch at x 1000 gives 1160, on a button.
                        float xInRow = x - mTouchItem.getLeft() + mTouchItem.getScrollX();
                        if (xInRow < mTouchItem.getMainRight()) {
                            mTouchItem.close(true);
                            mOpenItem = null;
                            mIgnoreGesture = true;
                            return true;
                        }
                        // On a button: the button gets the tap, the row closes after it.
                        mCloseOnUp = true;
                    }
                    // The down event is not taken, so the child under the finger still receives
                    // it.
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mIgnoreGesture || mTouchItem == null) {
                        return false;
                    }
                    float dx = x - mDownX;
                    float dy = y - mDownY;
                    // Vertical wins if the list is already being dragged, or if vertical movement
                    // passes the slop and exceeds horizontal.
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                            || (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx))) {
                        // A vertical scroll: leave it alone until the finger is lifted.
                        mIgnoreGesture = true;
                        return false;
                    }
                    // Either horizontal direction starts a drag. Dragging right on a closed row
                    // simply stays clamped at 0.
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                            && mTouchItem.getMenuWidth() > 0) {
                        mDragging = true;
                        mCloseOnUp = false;
                        // Tracking restarts from here, so the slop distance does not make the row
                        // jump.
                        mLastX = x;
                        // Stops a running open or close, so the finger takes over from the current
                        // position.
                        mTouchItem.stopSlide();
                        if (mOpenItem != null && mOpenItem != mTouchItem) {
                            mOpenItem.close(true);
                            mOpenItem = null;
                        }
                        // Keeps the list's own parent from taking over the drag, such as a scroll
                        // container around it.
                        ViewParent parent = rv.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                    // The button already got its tap, because the down event was not intercepted;
                    // the row closes only now.
                    if (mCloseOnUp && mOpenItem != null) {
                        mOpenItem.close(true);
                        mOpenItem = null;
                    }
                    reset();
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    reset();
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            trackVelocity(e);
            float x = e.getX();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (mDragging && mTouchItem != null) {
                        // Finger moving left gives a positive dx and opens the row. Example: last
                        // x 500, new x 470 gives +30 to scrollX.
                        int dx = (int) (mLastX - x);
                        mTouchItem.scrollTo(mTouchItem.getScrollX() + dx, 0);
                        mLastX = x;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDragging && mTouchItem != null) {
                        float velocityX = 0;
                        if (mVelocityTracker != null) {
                            // Velocity in pixels per second, capped at the maximum fling velocity.
                            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                            velocityX = mVelocityTracker.getXVelocity();
                        }
                        boolean open;
                        // A fast fling decides by direction: negative (leftward) opens, positive
                        // closes. Anything slower decides by distance.
                        if (velocityX < -mMinFlingVelocity) {
                            open = true;
                        } else if (velocityX > mMinFlingVelocity) {
                            open = false;
                        } else {
                            // Integer half of the menu width. Example: buttons 160 wide, so 90
                            // opens and 70 closes; with 161 the threshold is 80.
                            open = mTouchItem.getScrollX() > mTouchItem.getMenuWidth() / 2;
                        }
                        if (open) {
                            mTouchItem.open(true);
                            mOpenItem = mTouchItem;
                        } else {
                            mTouchItem.close(true);
                            if (mOpenItem == mTouchItem) {
                                mOpenItem = null;
                            }
                        }
                    }
                    // mOpenItem is not cleared by reset, so the open row is remembered into the
                    // next gesture.
                    reset();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private static SwipeItemLayout findItem(RecyclerView rv, float x, float y) {
            // findChildViewUnder returns a direct child of the list, so a row is found only when
            // the SwipeItemLayout is the item's root view.
            View child = rv.findChildViewUnder(x, y);
            if (child instanceof SwipeItemLayout) {
                return (SwipeItemLayout) child;
            }
            return null;
        }

        private void trackVelocity(MotionEvent e) {
            // A new gesture drops the previous gesture's samples.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }
            mVelocityTracker.addMovement(e);
        }

        private void reset() {
            mDragging = false;
            mIgnoreGesture = false;
            mCloseOnUp = false;
            mTouchItem = null;
            if (mVelocityTracker != null) {
                // The tracker is recycled at the end of each gesture, and trackVelocity obtains a
                // fresh one on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
        }
    }
}
