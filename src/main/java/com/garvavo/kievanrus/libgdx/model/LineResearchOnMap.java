package com.garvavo.kievanrus.libgdx.model;

import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * A connector line or section background of the research tree, stretched to width by heigth.
 */
public class LineResearchOnMap {
    public NinePatchDrawable patchDrawable;
    public float x;
    public float y;
    public float width;
    public float heigth;

    public LineResearchOnMap(NinePatchDrawable patchDrawable, float x, float y, float width, float heigth) {
        this.patchDrawable = patchDrawable;
        this.x = x;
        this.y = y;
        this.width = width;
        this.heigth = heigth;
    }
}
