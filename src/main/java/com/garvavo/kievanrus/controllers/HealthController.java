/*
 * Gathers the status-bar decal of every detachment from the archer, spearmen, swordsman, rider,
 * boat and catapult controllers into one map keyed by detachment key. It turns all of them to a
 * shared yaw and draws those that are flagged for rendering. init must run before render, because
 * render reads the map and builds its DecalBatch only on its first call while the game is running.
 * dispose clears the map, frees the batch and resets the singleton.
 */
package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.model.Detachment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HealthController implements Disposable {

  /**
   * Created on first use by ourInstance and cleared by dispose.
   */
  private static HealthController healthController;

  private DecalBatch decalBatch;
  private HashMap<Integer, TestDecalActor> testDecalActorMap;
  private GameController gameController;
  private CameraGroupStrategy cameraGroupStrategy;

  public static HealthController ourInstance() {
    if (healthController == null) {
      healthController = new HealthController();
    }
    return healthController;
  }

  public HealthController() {
  }

  /**
   * Before init the map is null and the call does nothing.
   */
  public void removeStatusBar(int key) {
    if(testDecalActorMap != null) {
      testDecalActorMap.remove(key);
    }
  }

  /**
   * Replaces any earlier map, so calling it again rebuilds the set from the controllers' current
   * detachments.
   */
  public void init() {
    testDecalActorMap = new HashMap<>();
    gameController = GameController.ourInstance();
    initStatusBar();
  }

  private void initStatusBar() {
    // Each controller's map is walked for every Side, and a detachment key that is already present
    // is overwritten by a later entry.
    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.archerController.baseCollections.entrySet()) {
      for (Detachment det : entry.getValue()) {
        testDecalActorMap.put(det.getKey(), det.getTestDecalActors());
      }
    }
    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.spearmenController.baseCollections.entrySet()) {
      for (Detachment det : entry.getValue()) {
        testDecalActorMap.put(det.getKey(), det.getTestDecalActors());
      }
    }
    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.swordsmanController.baseCollections.entrySet()) {
      for (Detachment det : entry.getValue()) {
        testDecalActorMap.put(det.getKey(), det.getTestDecalActors());
      }
    }
    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.riderController.baseCollections.entrySet()) {
      for (Detachment det : entry.getValue()) {
        testDecalActorMap.put(det.getKey(), det.getTestDecalActors());
      }
    }
    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.boatController.baseCollections.entrySet()) {
      for (Detachment det : entry.getValue()) {
        testDecalActorMap.put(det.getKey(), det.getTestDecalActors());
      }
    }
    for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.catapultController.baseCollections.entrySet()) {
      for (Detachment det : entry.getValue()) {
        testDecalActorMap.put(det.getKey(), det.getTestDecalActors());
      }
    }
  }

  /**
   * Sets only the yaw to the given angle, with pitch and roll zeroed, on every bar that has a base
   * decal.
   */
  public void updateDecalBatch(float rotation) {
    if(testDecalActorMap != null) {
      for (Map.Entry<Integer, TestDecalActor> entry : testDecalActorMap.entrySet()) {
        if (entry.getValue() != null && entry.getValue().getBase() != null) {
          entry.getValue().getBase().setRotation(0, rotation, 0);
        }
      }
    }
  }

  public void render(Camera camera) {
    if (gameController != null && gameController.isGameRunning()) {

      // The batch is built once, sized to the map at that moment and tied to the first camera
      // passed in.
      if (decalBatch == null) {
        cameraGroupStrategy = new CameraGroupStrategy(camera);
        decalBatch = new DecalBatch(testDecalActorMap.size(), cameraGroupStrategy);
      }

      for (Map.Entry<Integer, TestDecalActor> entry : testDecalActorMap.entrySet()) {

        // Skips entries that are null, not flagged to render, or missing either a base decal or
        // that decal's material.
        if (entry.getValue() != null && entry.getValue().isRender() && entry.getValue() != null &&
                entry.getValue().getBase() != null && entry.getValue().getBase().getMaterial() != null) {
          decalBatch.add(entry.getValue().getBase());
        }
      }
      // flush draws and empties the batch, so the bars are added again on every frame.
      decalBatch.flush();
    }
  }

  @Override
  public void dispose() {
    if (decalBatch != null) {
      decalBatch.dispose();
      decalBatch = null;
    }
    if(testDecalActorMap != null) testDecalActorMap.clear();
    if(cameraGroupStrategy != null)cameraGroupStrategy.dispose();
    healthController = null;
  }
}
