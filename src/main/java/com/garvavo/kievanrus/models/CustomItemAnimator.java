package com.garvavo.kievanrus.models;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Item animator of the message list. A changed row (a message marked read) is redrawn in its own
 * view holder, so it updates in place instead of cross-fading; inserts and removals animate as
 * usual.
 */
public class CustomItemAnimator extends DefaultItemAnimator {

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
        return true;
    }
}
