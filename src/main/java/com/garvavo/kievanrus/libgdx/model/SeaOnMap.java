package com.garvavo.kievanrus.libgdx.model;

/**
 * Where a sea's name is written on the map. name is also the string resource of the text; rotation
 * is in degrees.
 */
public class SeaOnMap {
    private String name;
    private float x;
    private float y;
    private float rotation;

    public SeaOnMap(String name, float x, float y, float rotation) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
    }

    public String getName() {
        return name;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRotation() {
        return rotation;
    }
}
