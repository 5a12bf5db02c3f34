package com.garvavo.kievanrus.interfaces;

/**
 * Adapter side of a swipe: the item at position was swiped away.
 */
public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);
}
