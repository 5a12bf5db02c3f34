package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.enums.TypeObjects;

/**
 * A siege weapon model with the core it fires and the point the core flies to, null until a
 * shot is aimed.
 */
public class Catapult extends Objects {

    private Objects core;
    private Vector3 targetCore;

    public Catapult(TypeObjects type, Matrix4 transform, Cell currentCell, InstancedInfo info) {
        super(type, transform, currentCell, info);
        core = new Objects(TypeObjects.Core);
    }

    public Objects getCore() {
        return core;
    }

    public Vector3 getTargetCore() {
        return targetCore;
    }

    public void setTargetCore(Vector3 targetCore) {
        this.targetCore = targetCore;
    }

    @Override
    public void dispose() {
        core.dispose();
        super.dispose();
    }
}
