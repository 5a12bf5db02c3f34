package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

/**
 * A border sprite of the 2D map, saved as a MAP_BORDER row by name. x, y come from the map and are
 * not saved.
 */
public class BorderOnMap extends BorderOnMapDecoder implements Savable {
    private float x;
    private float y;

    public BorderOnMap() {
    }

    public BorderOnMap(BorderOnMapDecoder decoded) {
        super(decoded);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE MAP_BORDER SET TYPE = %d, VISIBLE = %d, UPDATED = %d WHERE NAME = '%s'",
                type, visible ? 1 : 0, updated ? 1 : 0, name);
    }
}
