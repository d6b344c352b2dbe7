/*
 * RecyclerView with a single load-more hook. The owner registers a listener, and each time a
 * scroll settles with the list at its bottom and at least one row in the adapter, the listener's
 * loadMore is called.
 */
package com.dorvimex.riji.UI.Favorite;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The favorites list, and through MyTrashRecyclerView the trash list. When a scroll of the list
 * ends and the list cannot scroll further down (its last row is shown), it asks the registered
 * listener for more rows.
 */
public class MyFavoriteRecyclerView extends RecyclerView {

    /**
     * Holds at most one listener; a later addFooterAutoLoadMoreListener call replaces the earlier
     * one.
     */
    private OnFavoriteFooterAutoLoadMoreListener footerAutoLoadMoreListener;

    public MyFavoriteRecyclerView(Context context) {
        super(context);
    }

    public MyFavoriteRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyFavoriteRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFooterAutoLoadMoreListener(OnFavoriteFooterAutoLoadMoreListener listener) {
        footerAutoLoadMoreListener = listener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Called only on a change of state: IDLE here means a drag or fling has just ended.
        if (state == SCROLL_STATE_IDLE && footerAutoLoadMoreListener != null
                && getAdapter() != null && getAdapter().getItemCount() > 0
                && !canScrollVertically(1)) {
            // canScrollVertically(1) is false at the bottom. Every later settle at the bottom
            // calls loadMore again, so repeated calls reach the listener.
            footerAutoLoadMoreListener.loadMore();
        }
    }
}
