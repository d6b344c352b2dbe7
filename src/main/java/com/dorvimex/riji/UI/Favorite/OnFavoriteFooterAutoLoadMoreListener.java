/*
 * Declares a single no-argument, no-result callback, loadMore, for implementers.
 */
package com.dorvimex.riji.UI.Favorite;

public interface OnFavoriteFooterAutoLoadMoreListener {
    void loadMore();
}
