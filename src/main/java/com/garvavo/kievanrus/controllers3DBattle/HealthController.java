/*
 * Draws a libGDX decal for each unit detachment in the 3D battle, and keeps those decals turned
 * and filtered. One shared instance comes from ourInstance, and init must give it the game
 * controller before updateDecalBatch or setLowQuality are called. Each public method walks the
 * same six unit controllers (archers, spearmen, swordsmen, riders, boats, catapults) and, for each
 * side's detachment list, works on that detachment's decal actor. updateDecalBatch sets the
 * decal's rotation, setLowQuality changes texture filtering and visibility, and render queues the
 * visible decals into one DecalBatch and flushes it once per call. dispose frees the batch and
 * drops the shared instance.
 */
package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.decals.CameraGroupStrategy;
import com.badlogic.gdx.graphics.g3d.decals.DecalBatch;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Disposable so its owner can release the batch's GPU resources. The class keeps no
 * detachment state of its own; it reads every detachment from GameController on each call.
 */
public class HealthController implements Disposable {

    /**
     * Shared instance returned by ourInstance. dispose sets it back to null, so the next
     * ourInstance call builds a new instance that has not been initialised.
     */
    private static HealthController healthController;

    /**
     * Created together with decalBatch on the first render call that finds the game running. The
     * strategy keeps the camera passed at that call, and later render calls never hand it a
     * different camera.
     */
    private CameraGroupStrategy cameraGroupStrategy;
    private DecalBatch decalBatch;

    /**
     * Set only by init. render checks it for null, but updateDecalBatch and setLowQuality use it
     * directly, so init must run before either of them.
     */
    private GameController gameController;

    /**
     * Creates the instance lazily on the first call. It does not call init, so the caller has to
     * do that before using methods that read gameController.
     */
    public static HealthController ourInstance() {
        if (healthController == null) {
            healthController = new HealthController();
        }
        return healthController;
    }

    /**
     * Caches the game controller singleton; calling init again just reads the same accessor again.
     */
    public void init() {
        gameController = GameController.ourInstance();
    }

    /**
     * Sets every detachment decal to rotation (0, angle, 0) across the six unit controllers, in
     * the fixed order archers, spearmen, swordsmen, riders, boats, catapults. Decal.setRotation
     * takes yaw, pitch and roll and replaces the whole orientation, so angle goes into the pitch
     * slot and any earlier yaw or roll is cleared. For example, angle 30 leaves every decal
     * pitched 30 degrees whatever its prior state. A missing controller, collection, detachment,
     * actor or base is skipped without error.
     */
    public void updateDecalBatch(float angle) {
        if (gameController.archerController != null && gameController.archerController.baseCollections != null) {
            // Iterating a CopyOnWriteArrayList walks a snapshot. Detachments added or removed
            // elsewhere while this loop runs cause no ConcurrentModificationException, and those
            // changes are seen on the next call.
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.archerController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null) {
                        detachment.getTestDecalActors().getBase().setRotation(0, angle, 0);
                    }
                }
            }
        }

        if (gameController.spearmenController != null && gameController.spearmenController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.spearmenController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null) {
                        detachment.getTestDecalActors().getBase().setRotation(0, angle, 0);
                    }
                }
            }
        }

        if (gameController.swordsmanController != null && gameController.swordsmanController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.swordsmanController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null) {
                        detachment.getTestDecalActors().getBase().setRotation(0, angle, 0);
                    }
                }
            }
        }

        if (gameController.riderController != null && gameController.riderController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.riderController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null) {
                        detachment.getTestDecalActors().getBase().setRotation(0, angle, 0);
                    }
                }
            }
        }

        if (gameController.boatController != null && gameController.boatController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.boatController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null) {
                        detachment.getTestDecalActors().getBase().setRotation(0, angle, 0);
                    }
                }
            }
        }

        if (gameController.catapultController != null && gameController.catapultController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.catapultController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null) {
                        detachment.getTestDecalActors().getBase().setRotation(0, angle, 0);
                    }
                }
            }
        }
    }

    /**
     * Walks the same six controllers and, for each detachment whose base decal has a texture
     * region, switches that texture to nearest filtering and sets the visibility flag. Detachments
     * missing an actor, base or region are left untouched.
     */
    public void setLowQuality() {
        if (gameController.archerController != null && gameController.archerController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.archerController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null) {
                        // The filter is set on the Texture object itself, so every region or decal
                        // that shares this texture is affected, not only this detachment's decal.
                        detachment.getTestDecalActors().getBase().getTextureRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

                        // Visibility is set on the actor of the detachment this actor points back
                        // to. A test actor is hidden and an ordinary actor is shown. A spy actor
                        // keeps whatever render flag it already had, because neither branch
                        // touches it.
                        if (detachment.getTestDecalActors().isTest()) {
                            detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(false);
                        } else {
                            if (!detachment.getTestDecalActors().isSpy()) {
                                detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(true);
                            }
                        }
                    }
                }
            }
        }
        if (gameController.spearmenController != null && gameController.spearmenController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.spearmenController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null) {
                        detachment.getTestDecalActors().getBase().getTextureRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

                        if (detachment.getTestDecalActors().isTest()) {
                            detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(false);
                        } else {
                            if (!detachment.getTestDecalActors().isSpy()) {
                                detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(true);
                            }
                        }
                    }
                }
            }
        }
        if (gameController.swordsmanController != null && gameController.swordsmanController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.swordsmanController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null) {
                        detachment.getTestDecalActors().getBase().getTextureRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

                        if (detachment.getTestDecalActors().isTest()) {
                            detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(false);
                        } else {
                            if (!detachment.getTestDecalActors().isSpy()) {
                                detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(true);
                            }
                        }
                    }
                }
            }
        }
        if (gameController.riderController != null && gameController.riderController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.riderController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null) {
                        detachment.getTestDecalActors().getBase().getTextureRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

                        if (detachment.getTestDecalActors().isTest()) {
                            detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(false);
                        } else {
                            if (!detachment.getTestDecalActors().isSpy()) {
                                detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(true);
                            }
                        }
                    }
                }
            }
        }
        if (gameController.boatController != null && gameController.boatController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.boatController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null) {
                        detachment.getTestDecalActors().getBase().getTextureRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

                        if (detachment.getTestDecalActors().isTest()) {
                            detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(false);
                        } else {
                            if (!detachment.getTestDecalActors().isSpy()) {
                                detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(true);
                            }
                        }
                    }
                }
            }
        }
        if (gameController.catapultController != null && gameController.catapultController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.catapultController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    if (detachment != null && detachment.getTestDecalActors() != null && detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null) {
                        detachment.getTestDecalActors().getBase().getTextureRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);

                        if (detachment.getTestDecalActors().isTest()) {
                            detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(false);
                        } else {
                            if (!detachment.getTestDecalActors().isSpy()) {
                                detachment.getTestDecalActors().getDetachment().getTestDecalActors().setRender(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns without drawing until the game is running. The batch is built as soon as that holds,
     * but nothing is queued or flushed until the world models controller exists and reports that
     * loading has finished.
     */
    public void render(Camera camera) {
        if (gameController == null || !gameController.isGameRunning()) {
            return;
        }
        // Lazy creation ties the batch to the camera of this first call. It also means dispose
        // followed by another render on the same instance builds a fresh batch and strategy.
        if (decalBatch == null) {
            cameraGroupStrategy = new CameraGroupStrategy(camera);
            decalBatch = new DecalBatch(cameraGroupStrategy);
        }

        if (gameController == null || gameController.worldModelsController == null) {
            return;
        }
        // While world models are still loading, this early return also skips the flush, so nothing
        // from this class is drawn in those frames.
        if (!gameController.worldModelsController.isLoadingCompleted()) {
            return;
        }

        // Decals from all six controllers go into the one batch, so the single flush at the end
        // sorts and draws them together through the camera strategy.
        if (gameController.archerController != null && gameController.archerController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.archerController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    addPanelToBatch(detachment);
                }
            }
        }

        if (gameController.spearmenController != null && gameController.spearmenController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.spearmenController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    addPanelToBatch(detachment);
                }
            }
        }

        if (gameController.swordsmanController != null && gameController.swordsmanController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.swordsmanController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    addPanelToBatch(detachment);
                }
            }
        }

        if (gameController.riderController != null && gameController.riderController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.riderController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    addPanelToBatch(detachment);
                }
            }
        }

        if (gameController.boatController != null && gameController.boatController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.boatController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    addPanelToBatch(detachment);
                }
            }
        }

        if (gameController.catapultController != null && gameController.catapultController.baseCollections != null) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : gameController.catapultController.baseCollections.entrySet()) {
                for (Detachment detachment : entry.getValue()) {
                    addPanelToBatch(detachment);
                }
            }
        }
        // Draws everything added in this call and empties the batch. Decals added by runnables
        // that addPanelToBatch posted during this frame are added after this flush, so they are
        // drawn at the next one.
        decalBatch.flush();
    }

    /**
     * Queues one detachment's base decal when it is complete, meaning it has a material, a texture
     * region and a texture. Null detachments, detachments with no actor, and actors whose render
     * flag is off are skipped. An incomplete decal is rebuilt only when the detachment's info list
     * is non-empty; with an empty list nothing is queued or rebuilt this frame.
     */
    private void addPanelToBatch(Detachment detachment) {
        if (detachment == null || detachment.getTestDecalActors() == null) return;
        if (!detachment.getTestDecalActors().isRender()) return;
        if (detachment.getTestDecalActors().getBase() != null && detachment.getTestDecalActors().getBase().getMaterial() != null && detachment.getTestDecalActors().getBase().getTextureRegion() != null && detachment.getTestDecalActors().getBase().getTextureRegion().getTexture() != null) {
            decalBatch.add(detachment.getTestDecalActors().getBase());
        } else if (detachment.getTestDecalActors().getDetachment().getInfo().size() > 0) {
            // Decal is incomplete: rebuild it on the render thread
            Gdx.app.postRunnable(() -> {
                // Runs on the application thread before the next frame, after this frame's flush.
                // The old actor's resources are released before a new TestDecalActor is built from
                // the detachment, its army potential as a string, and its step count.
                detachment.getTestDecalActors().dispose();
                detachment.getTestDecalActors().getDetachment().setTestDecalActor(
                        new TestDecalActor(detachment.getTestDecalActors().getDetachment(),
                        String.valueOf(detachment.getTestDecalActors().getDetachment().getArmyPotential()),
                        detachment.getTestDecalActors().getDetachment().getCountStep())
                );
                // The batch can be disposed and set to null between posting and running, so the
                // add is skipped in that case. Otherwise the decal of whatever actor the
                // detachment now holds is queued for the next flush.
                if (decalBatch != null) {
                    decalBatch.add(detachment.getTestDecalActors().getBase());
                }
            });
        }
    }

    /**
     * Releases the batch and the strategy and clears the shared instance, so every later
     * ourInstance call starts from a new, uninitialised object.
     */
    @Override
    public void dispose() {
        // Nulling decalBatch after disposing it makes the runnable posted by addPanelToBatch skip
        // its add, and makes render rebuild the batch if it is called again on this object.
        if (decalBatch != null) {
            decalBatch.dispose();
            decalBatch = null;
        }
        if (cameraGroupStrategy != null) {
            cameraGroupStrategy.dispose();
        }
        // A new instance made after this has gameController null until init runs. render returns
        // early in that state, while updateDecalBatch and setLowQuality need init first.
        healthController = null;
    }

    /**
     * Maps an index to a fixed, falling value. Index 0 gives 1240, 4 gives 740 and 8 gives 220,
     * and any other index, including 9 or a negative one, gives 100. The gaps between neighbouring
     * results are not uniform: they range from 120 to 140.
     */
    private int getOffset(int i) {
        switch (i) {
            case 0:
                return 1240;
            case 1:
                return 1120;
            case 2:
                return 990;
            case 3:
                return 870;
            case 4:
                return 740;
            case 5:
                return 610;
            case 6:
                return 480;
            case 7:
                return 360;
            case 8:
                return 220;
            default:
                return 100;
        }
    }
}
