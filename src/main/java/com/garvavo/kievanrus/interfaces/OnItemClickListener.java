/*
 * Single-method callback interface that passes an item's integer position to its implementer.
 */
package com.garvavo.kievanrus.interfaces;

public interface OnItemClickListener {
    void onItemClicked(int position);
}
