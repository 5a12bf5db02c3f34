package com.garvavo.kievanrus.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays out rows up to extraSpace pixels beyond the screen, so they are ready before they scroll
 * in. resetExtraSpace returns to the normal layout.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

    private int extraSpace;

    public PreCachingLayoutManager(Context context, int extraSpace) {
        super(context);
        this.extraSpace = extraSpace;
    }

    public void resetExtraSpace() {
        extraSpace = 0;
    }

    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        if (extraSpace > 0) {
            extraLayoutSpace[0] = extraSpace;
            extraLayoutSpace[1] = extraSpace;
        } else {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
        }
    }
}
