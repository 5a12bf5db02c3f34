package com.garvavo.kievanrus.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Each font file of the assets is loaded once and shared by all views.
 */
public class FontCache {

    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * Returns null when the asset cannot be loaded, which leaves a view on the default typeface.
     */
    public static synchronized Typeface getTypeface(Context context, String path) {
        Typeface typeface = fontCache.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (RuntimeException e) {
                KievanLog.error("FontCache -> getTypeface(" + path + "): " + e.getMessage());
                return null;
            }
            fontCache.put(path, typeface);
        }
        return typeface;
    }
}
