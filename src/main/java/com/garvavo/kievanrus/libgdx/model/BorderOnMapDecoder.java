package com.garvavo.kievanrus.libgdx.model;

/**
 * The saved state of a map border as written to the cloud save. Names with "-" join two map ids
 * ("012-015"); names with "_" are the outside borders of one map id ("012_0"). type 1 is drawn in
 * the player's colour, 0 in the default one.
 */
public class BorderOnMapDecoder {
    protected String name;
    protected int type;
    protected boolean visible;
    protected boolean updated;

    public BorderOnMapDecoder() {
    }

    public BorderOnMapDecoder(BorderOnMapDecoder border) {
        this.name = border.name;
        this.type = border.type;
        this.visible = border.visible;
        this.updated = border.updated;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isUpdated() {
        return updated;
    }
}
