/*
 * An ItemTouchHelper callback for horizontal swipe-to-dismiss without drag. Swiping is allowed
 * only while MessagesController's flag is set. onChildDraw fades and shifts the swiped item, and
 * onSwiped passes its position to the adapter. View holders that implement
 * ItemTouchHelperViewHolder are told when they are selected and when they are cleared.
 */
package com.garvavo.kievanrus.widgets;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.interfaces.ItemTouchHelperAdapter;
import com.garvavo.kievanrus.interfaces.ItemTouchHelperViewHolder;

public class SimpleItemHelperCallback extends ItemTouchHelper.Callback {

    /**
     * The alpha restored in clearView after a swipe fade.
     */
    private static final float ALPHA_FULL = 1.0f;

    private final ItemTouchHelperAdapter adapter;

    public SimpleItemHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping needs both the default setting and the controller's flag.
        return super.isItemViewSwipeEnabled() && MessagesController.getInstance().getClickCount();
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // Reordering is refused, and the movement flags allow no drag anyway.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The position is read at the moment of the swipe. RecyclerView reports -1 if the holder
        // no longer has one.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // For example, with a 400 px wide item, dX = -100 gives an alpha of 0.75, and a swipe
            // across the full width gives 0.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drawing for states other than swipe is left to the default implementation.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Holders are notified only when a drag or swipe starts, not on the return to idle.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder =
                        (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        // onChildDraw changed the alpha during the swipe, so it is restored here before the holder
        // is reused.
        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder =
                    (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Both branches return the same flags: left and right swipes and no drag, whatever the
        // layout manager.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = 0;
            final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            final int dragFlags = 0;
            final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }
}
