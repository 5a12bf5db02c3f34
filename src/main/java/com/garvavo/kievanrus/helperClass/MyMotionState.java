package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.bullet.linearmath.btMotionState;

/**
 * Bullet motion state backed by a libGDX matrix: Bullet reads the body's start transform from
 * transform and writes every simulated move back into it. Set transform to a model's own matrix
 * and the model follows its body.
 */
public class MyMotionState extends btMotionState {
    public Matrix4 transform;

    @Override
    public void getWorldTransform(Matrix4 worldTrans) {
        worldTrans.set(transform);
    }

    @Override
    public void setWorldTransform(Matrix4 worldTrans) {
        transform.set(worldTrans);
    }
}
