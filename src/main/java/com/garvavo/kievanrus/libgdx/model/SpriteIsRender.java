package com.garvavo.kievanrus.libgdx.model;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A sprite the map renderers skip while isNoRender is set. Borders are tinted with the player or
 * the default colour; the alpha already set is kept.
 */
public class SpriteIsRender extends Sprite {

    private static final Color PLAYER_COLOR = new Color(1f, 0.84f, 0f, 1f);
    private static final Color DEFAULT_COLOR = new Color(0.35f, 0.22f, 0.1f, 1f);

    public boolean isNoRender;

    public SpriteIsRender(Texture texture) {
        super(texture);
    }

    public SpriteIsRender(TextureRegion region) {
        super(region);
    }

    public boolean isNoRender() {
        return isNoRender;
    }

    public void setNoRender(boolean noRender) {
        isNoRender = noRender;
    }

    public void setPlayerColor() {
        setColor(PLAYER_COLOR.r, PLAYER_COLOR.g, PLAYER_COLOR.b, getColor().a);
    }

    public void setDefaultColor() {
        setColor(DEFAULT_COLOR.r, DEFAULT_COLOR.g, DEFAULT_COLOR.b, getColor().a);
    }
}
