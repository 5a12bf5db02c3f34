package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.TypeObjects;

/**
 * An archer model with its own arrow model and the point its next arrow flies to.
 */
public class Archer extends Objects {

    /**
     * How far ahead of the arrow an untargeted shot aims.
     */
    private static final float RANGE = 1000f;

    private Objects arrow;
    private Vector3 target;

    public Archer(TypeObjects type, Matrix4 transform, Cell currentCell, InstancedInfo info) {
        super(type, transform, currentCell, info);
        arrow = new Objects(TypeObjects.Arrow);
    }

    public Objects getArrow() {
        return arrow;
    }

    /**
     * The point is copied, so one vector can be reused to target several archers.
     */
    public void setTarget(Vector3 target) {
        if (this.target == null) {
            this.target = new Vector3();
        }
        this.target.set(target);
    }

    /**
     * A copy of the target that the caller may change. Without a target the arrow aims straight
     * ahead in the given facing: RIGHT is +x, LEFT -x, DOWN +z and TOP -z.
     */
    public Vector3 getTarget(Position direction) {
        if (target != null) {
            return new Vector3(target);
        }
        Vector3 ahead = arrow.transform.getTranslation(new Vector3());
        if (direction == Position.RIGHT) {
            ahead.x += RANGE;
        } else if (direction == Position.LEFT) {
            ahead.x -= RANGE;
        } else if (direction == Position.TOP) {
            ahead.z -= RANGE;
        } else {
            ahead.z += RANGE;
        }
        return ahead;
    }

    @Override
    public void dispose() {
        arrow.dispose();
        super.dispose();
    }
}
