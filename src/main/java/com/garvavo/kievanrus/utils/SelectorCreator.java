/*
 * Builds button drawables: a pressed/normal selector, and a building image with a progress image
 * layered on top, flattened into one bitmap sized from the screen density. combineDrawables passes
 * its LayerDrawable to getSingleDrawable, which reads resources through
 * GameEngineController.getContext(), so that context must already be set.
 */
package com.garvavo.kievanrus.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;

import com.garvavo.kievanrus.controllers.GameEngineController;

public class SelectorCreator {

    /**
     * Build StateListDrawable from two drawables
     *
     * @param normal   drawable for the default state
     * @param pressed  drawable for the pressed state
     * @return selector drawable
     */
    public static StateListDrawable makeSelector(Drawable normal, Drawable pressed) {
        StateListDrawable res = new StateListDrawable();
        res.setExitFadeDuration(100);
        // Pressed is added before the empty state set because the empty set matches every state
        // and the first matching entry wins.
        res.addState(new int[]{android.R.attr.state_pressed}, pressed);
        res.addState(new int[]{}, normal);
        return res;
    }

    /**
     * Combine building drawable and progress drawable
     *
     * @param buildingDrawable  buildings drawable
     * @param progressDrawable  progress drawable
     * @return  combined drawable
     */
    public static Drawable combineDrawables(Drawable buildingDrawable, Drawable progressDrawable){
        // The offset is the width difference, for example 100 - 60 = 40, and it is used as both
        // the left and right inset of the progress layer.
        int offset = (buildingDrawable.getIntrinsicWidth() - progressDrawable.getIntrinsicWidth());

        final LayerDrawable layerDrawable
                = new LayerDrawable(new Drawable[]{ buildingDrawable, progressDrawable});
        layerDrawable.setLayerInset(1, offset, buildingDrawable.getIntrinsicHeight(),
                offset, 0);

        layerDrawable.setLayerInset(1, offset, progressDrawable.getIntrinsicHeight(),
                offset, 0);

        return getSingleDrawable(layerDrawable);
    }

    private static Drawable getSingleDrawable(LayerDrawable layerDrawable) {
        // For a densityDpi of 480 this gives 432 by 384. Multiplying before dividing stops 136/153
        // from truncating to zero.
        int displayWidth
                = (int) (GameEngineController.getContext().getResources().getDisplayMetrics().densityDpi * 0.9f);
        int displayHeight = displayWidth * 136/153;
        // Clears the progress layer's insets, so both layers are drawn across the whole bitmap.
        layerDrawable.setLayerInset(1, 0, 0, 0, 0);

        Bitmap bmp = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        layerDrawable.setBounds(0, 0, displayWidth, displayHeight);
        layerDrawable.draw(canvas);

        BitmapDrawable resultDrawable
                = new BitmapDrawable(GameEngineController.getContext().getResources(),
                bmp);
        resultDrawable.setBounds(0, 0, displayWidth, displayHeight);

        return resultDrawable;
    }
}
