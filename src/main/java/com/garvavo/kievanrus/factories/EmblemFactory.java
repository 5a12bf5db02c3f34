/*
 * Caches one Bitmap per country key in a lazily created singleton; getEmblemById returns null for
 * a key never added.
 */
package com.garvavo.kievanrus.factories;

import android.graphics.Bitmap;

import com.badlogic.gdx.utils.Disposable;

import java.util.HashMap;
import java.util.Map;

public class EmblemFactory implements Disposable{

    private static EmblemFactory emblemFactory;

    private Map<Integer, Bitmap> emblems = new HashMap<>();

    public static EmblemFactory ourInstance() {
        if (emblemFactory == null) {
            emblemFactory = new EmblemFactory();
        }
        return emblemFactory;
    }

    private EmblemFactory() {
    }

    public void addEmblem(int countryKey, Bitmap bitmap) {
        emblems.put(countryKey, bitmap);
    }

    public Bitmap getEmblemById(int countryKey) {
        return emblems.get(countryKey);
    }

    /**
     * Clears the cache and drops the singleton, so the next ourInstance call starts a new, empty
     * factory.
     */
    @Override
    public void dispose() {
        emblems.clear();
        emblemFactory = null;
    }
}
