package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;

/**
 * libGDX AnimationController of one unit model that also knows the model and its battle info, and
 * hands both to its listeners when an animation ends. AnimationDesc is libGDX's own.
 */
public class ExtendAnimationController extends AnimationController {

    /**
     * The battle info of the animated unit (its cell, side, potential).
     */
    public InstancedInfo info;

    private final Objects objects;

    private boolean updating;
    private boolean stopAfterUpdate;

    public ExtendAnimationController(Objects objects, InstancedInfo info) {
        super(objects);
        this.objects = objects;
        this.info = info;
    }

    /**
     * The unit controllers stop the animation (setAnimation(null)) from its onEnd, which libGDX
     * calls inside update before it applies the current animation; so that stop waits until
     * update is done.
     */
    @Override
    public void update(float delta) {
        if (updating) {
            super.update(delta);
            return;
        }
        updating = true;
        try {
            super.update(delta);
        } finally {
            updating = false;
        }
        if (stopAfterUpdate) {
            stopAfterUpdate = false;
            super.setAnimation(null, 1, 1f, null);
            super.update(0f);
        }
    }

    @Override
    public AnimationDesc setAnimation(String id, int loopCount, float speed, AnimationController.AnimationListener listener) {
        stopAfterUpdate = updating && id == null;
        return stopAfterUpdate ? null : super.setAnimation(id, loopCount, speed, listener);
    }

    public AnimationDesc setAnimation(String id, int loopCount, float speed, AnimationListener listener) {
        return super.setAnimation(id, loopCount, speed, wrap(listener));
    }

    public AnimationDesc animate(String id, int loopCount, float speed, AnimationListener listener, float transitionTime) {
        return super.animate(id, loopCount, speed, wrap(listener), transitionTime);
    }

    private AnimationController.AnimationListener wrap(final AnimationListener listener) {
        if (listener == null) {
            return null;
        }
        return new AnimationController.AnimationListener() {
            @Override
            public void onEnd(AnimationDesc animation) {
                listener.onEnd(animation, objects, info);
            }

            @Override
            public void onLoop(AnimationDesc animation) {
                listener.onLoop(animation);
            }
        };
    }

    /**
     * Told when an animation of a unit ends, with the unit's model and battle info. It extends
     * libGDX's listener only so that a null listener picks the methods of this class.
     */
    public interface AnimationListener extends AnimationController.AnimationListener {

        void onEnd(AnimationDesc animation, Objects objects, InstancedInfo info);

        /**
         * Not called: this controller calls the three-argument onEnd instead.
         */
        @Override
        default void onEnd(AnimationDesc animation) {
        }
    }
}
