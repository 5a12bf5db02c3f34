/*
 * Supplies item offsets to a RecyclerView so that each item gets a gap above it.
 */
package com.garvavo.kievanrus.models;

import android.graphics.Rect;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 *  Top padding for each item of a RecyclerView
 */
public class StatisticsItemDecorator extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The value is in pixels, not dp, so the gap looks smaller on denser screens.
        outRect.top = 10;
    }
}
