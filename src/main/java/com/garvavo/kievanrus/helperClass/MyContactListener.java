package com.garvavo.kievanrus.helperClass;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.collision.ContactListener;
import com.badlogic.gdx.physics.bullet.collision.btCollisionObject;
import com.badlogic.gdx.physics.bullet.dynamics.btRigidBody;

/**
 * Contact callback of the battle's dynamics world. Unit bodies carry the custom-material flag and
 * contact filter 512, so Bullet reports when two units touch; both are then stopped, so a moving
 * unit never pushes another one off its cell.
 */
public class MyContactListener extends ContactListener {

    @Override
    public boolean onContactAdded(btCollisionObject colObj0, int partId0, int index0,
                                  btCollisionObject colObj1, int partId1, int index1) {
        stop(colObj0);
        stop(colObj1);
        return true;
    }

    private void stop(btCollisionObject object) {
        if (object instanceof btRigidBody) {
            ((btRigidBody) object).setLinearVelocity(Vector3.Zero);
            ((btRigidBody) object).setAngularVelocity(Vector3.Zero);
        }
    }
}
