/*
 * Declares a single no-argument, no-result callback, loadMore, for implementers.
 */
package com.dorvimex.riji.UI.Home;

public interface OnFooterAutoLoadMoreListener {
    void loadMore();
}
