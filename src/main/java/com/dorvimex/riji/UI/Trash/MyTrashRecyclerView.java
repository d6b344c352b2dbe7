/*
 * A MyFavoriteRecyclerView whose load-more registration takes an OnTrashFooterAutoLoadMoreListener
 * and adapts it to the parent's listener through a method reference to loadMore.
 */
package com.dorvimex.riji.UI.Trash;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.dorvimex.riji.UI.Favorite.MyFavoriteRecyclerView;

/**
 * The trash list: the favorites list's load-more at the list's end, asked through the trash's
 * own listener type.
 */
public class MyTrashRecyclerView extends MyFavoriteRecyclerView {

    public MyTrashRecyclerView(Context context) {
        super(context);
    }

    public MyTrashRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTrashRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFooterAutoLoadMoreListener(OnTrashFooterAutoLoadMoreListener listener) {
        // listener::loadMore is evaluated here, so a null listener throws at registration, not at
        // load time.
        super.addFooterAutoLoadMoreListener(listener::loadMore);
    }
}
