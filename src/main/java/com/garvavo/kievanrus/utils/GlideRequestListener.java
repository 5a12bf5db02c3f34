package com.garvavo.kievanrus.utils;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Runs onFailed when Glide cannot load the image and onReady once it is loaded. Both return
 * false, so Glide still puts the result into its target.
 */
public class GlideRequestListener<T> implements RequestListener<T> {

    private final Runnable onFailed;
    private final Runnable onReady;

    public GlideRequestListener(Runnable onFailed, Runnable onReady) {
        this.onFailed = onFailed;
        this.onReady = onReady;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
        KievanLog.error("GlideRequestListener -> onLoadFailed: " + e);
        onFailed.run();
        return false;
    }

    @Override
    public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
        onReady.run();
        return false;
    }
}
