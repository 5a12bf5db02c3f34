package com.garvavo.kievanrus.interfaces;

/**
 * Called once the Bullet physics world of the 3D battle has been set up.
 */
public interface BulletInitComplete {
    void completed();
}
