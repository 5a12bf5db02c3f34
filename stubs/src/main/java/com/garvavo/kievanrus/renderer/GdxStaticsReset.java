// Part of the renderer stand-in: libGDX keeps its application, graphics, input, files and GL in
// static fields of Gdx, which Robolectric does not reset. This clears them between tests.
package com.garvavo.kievanrus.renderer;

import com.badlogic.gdx.Gdx;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class GdxStaticsReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        Gdx.app = null;
        Gdx.graphics = null;
        Gdx.audio = null;
        Gdx.input = null;
        Gdx.files = null;
        Gdx.net = null;
        Gdx.gl = null;
        Gdx.gl20 = null;
        Gdx.gl30 = null;
        Gdx.gl31 = null;
        Gdx.gl32 = null;
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
