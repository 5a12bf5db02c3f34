/*
 * A RecyclerView decoration that insets items by a value fixed at construction.
 */
package com.garvavo.kievanrus.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The same space, in pixels, on every side of every item.
 */
public class EqualSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public EqualSpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Neighbouring items each add their own offset, so two items sit twice space apart, while
        // the outer edges get space once.
        outRect.set(space, space, space, space);
    }
}
