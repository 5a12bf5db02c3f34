/*
 * On create, loads all pixmaps through the inherited loader, using the Android context passed in.
 */
package com.garvavo.kievanrus.libgdx.core;

import android.content.Context;

public class GdxLoaded extends GdxBase {
    Context context;

    public GdxLoaded(Context context) {
        this.context = context;
    }

    @Override
    public void create() {
        loadAllPixmap(context);
    }
}
