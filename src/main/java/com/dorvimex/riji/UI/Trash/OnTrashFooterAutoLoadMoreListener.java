/*
 * Callback that TrashFragment implements and registers with its list view to load more trash
 * entries.
 */
package com.dorvimex.riji.UI.Trash;

public interface OnTrashFooterAutoLoadMoreListener {
    void loadMore();
}
