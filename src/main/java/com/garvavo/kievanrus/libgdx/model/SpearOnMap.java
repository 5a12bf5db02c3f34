package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.enums.MovementType;

/**
 * The end point marker of a movement line in locationCountryId. The sprite is set once the map
 * draws it.
 */
public class SpearOnMap {
    public Point point;
    public MovementType type;
    public int locationCountryId;
    public SpriteIsRender spearSprite;
}
