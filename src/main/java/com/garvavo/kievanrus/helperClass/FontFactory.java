package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

/**
 * The bitmap font of the 3D battle (detachment plates and damage labels), libGDX's built-in font.
 * It is created with the shared instance, which the battle first asks for on the render thread,
 * and lives until dispose().
 */
public class FontFactory {

    private static FontFactory fontFactory;

    private BitmapFont font;

    private FontFactory() {
        font = new BitmapFont();
    }

    public static FontFactory ourInstance() {
        if (fontFactory == null) {
            fontFactory = new FontFactory();
        }
        return fontFactory;
    }

    public BitmapFont getFont() {
        return font;
    }

    public void dispose() {
        fontFactory = null;
        font.dispose();
    }
}
