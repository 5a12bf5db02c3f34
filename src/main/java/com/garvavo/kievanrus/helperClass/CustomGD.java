package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.input.GestureDetector;

/**
 * Gesture detector of the 3D battle. The tap square grows with the screen density, so a finger
 * that wobbles a little on a dense screen still taps a cell instead of panning the camera.
 */
public class CustomGD extends GestureDetector {

    public CustomGD(GestureListener listener) {
        super(20 * Math.max(1f, Gdx.graphics.getDensity()), 0.4f, 1.1f, 0.15f, listener);
    }
}
