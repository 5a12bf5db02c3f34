package com.garvavo.kievanrus.utils;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager whose auto-measure can be switched off; GridLayoutManager itself always
 * auto-measures.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

    private boolean autoMeasure = true;

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setAutoMeasureEnabled(boolean enabled) {
        autoMeasure = enabled;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return autoMeasure;
    }
}
