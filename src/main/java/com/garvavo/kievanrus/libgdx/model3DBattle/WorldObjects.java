/*
 * Pairs an Objects instance with a mesh and optional overrides for center and radius; the getters
 * fall back to the instance's center when none is set and to its radius when the override is zero.
 */
package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Vector3;

public class WorldObjects {
    private Objects instance;
    private Mesh mesh;
    private Vector3 center;
    private float radius;

    public float getRadius() {
        return (radius == 0) ? instance.radius : radius;
    }

    public Vector3 getCenter() {
        return (center == null) ? instance.center : center;
    }

    public void setCenter(Vector3 center) {
        this.center = center;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public Mesh getMesh() {
        return mesh;
    }

    public Objects getInstance() {
        return instance;
    }

    public WorldObjects(Objects instance, Mesh mesh) {
        this.instance = instance;
        this.mesh = mesh;
    }
}
