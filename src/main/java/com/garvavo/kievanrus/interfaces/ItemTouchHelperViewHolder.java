package com.garvavo.kievanrus.interfaces;

/**
 * View holder side of a swipe: told when its row is picked up and when it is let go.
 */
public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
