/*
 * Unit object that lets the superclass set up render state and its own animation controller, then
 * keeps a second ExtendAnimationController for the same InstancedInfo, exposed by getController.
 */
package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.math.Matrix4;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;

public class Rider extends Objects {

    private ExtendAnimationController controller;
    private Objects sword;

    public ExtendAnimationController getController() {
        return controller;
    }

    public Rider(TypeObjects type, Matrix4 transform, Cell currentCell, InstancedInfo info) {
        super(type, transform, currentCell, info);
        controller = new ExtendAnimationController(this, info);
    }

    public Objects getSword() {
        return sword;
    }

}
