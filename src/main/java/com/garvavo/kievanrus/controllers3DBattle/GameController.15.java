package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.bullet.DebugDrawer;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Battle screen and gesture listener. It routes per-type calls to the six unit controllers and
 * moves the perspective camera for pan and pinch-zoom.
 */
public class GameController  implements Screen, GestureDetector.GestureListener, BulletInitComplete {


    public CloudBorderController cloudBorderController;
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;

    public ClosestRayResultCallback closestRayResultCallback;
    public CellController cellController;
    private ParticleEffect cloud2d;

    private ControlPointOnMap controlPointOnMap;


    public PerspectiveCamera camera;

    private Vector3 position;

    private int dragX;
    private int dragY;

    private boolean isZoom = false;

    private float currentAxis = 0;

    public HealthController healthController;

    public boolean isQueuePlayer = true;
    public Detachment selectedDetachments;
    public boolean isEndGame = false;

    public WorldModelsController worldModelsController;

    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public ArcherController archerController;
    public RiderController riderController;
    public BoatController boatController;
    public CatapultController catapultController;

    private DebugDrawer debugDrawer;

    public Interactive3DController interactiveController;

    private boolean isExplosion = false;

    /**
     * Collects detachments from the six unit controllers in a fixed order (archer, swordsman,
     * spearmen, rider, boat, catapult), skipping those whose act is MOVE. Null controllers or
     * lists are skipped. The result is an empty list when nothing qualifies.
     */
    public ArrayList<Detachment> getSelectedDetachments() {

        ArrayList<Detachment> detachments = new ArrayList<>();

        if (archerController != null && archerController.selectedDetachment != null) {
            for (Detachment selectedDetachment : archerController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (swordsmanController != null && swordsmanController.selectedDetachment != null) {
            for (Detachment selectedDetachment : swordsmanController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (spearmenController != null && spearmenController.selectedDetachment != null) {
            for (Detachment selectedDetachment : spearmenController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (riderController != null && riderController.selectedDetachment != null) {
            for (Detachment selectedDetachment : riderController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (boatController != null && boatController.selectedDetachment != null) {
            for (Detachment selectedDetachment : boatController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }
        if (catapultController != null && catapultController.selectedDetachment != null) {
            for (Detachment selectedDetachment : catapultController.selectedDetachment) {
                if(selectedDetachment.getAct() != Act.MOVE) {
                    detachments.add(selectedDetachment);
                }
            }
        }


        // the side whose turn it is goes first
        if (detachments.size() > 0 && ((isQueuePlayer && detachments.get(0).getSide() == Side.BOT)
                || (!isQueuePlayer && detachments.get(0).getSide() == Side.PLAYER) )) {
            Collections.reverse(detachments);
        }
        return detachments;
    }

    /**
     * Dispatches by the first detachment's type. Types not listed are ignored.
     */
    private void callRemoveDetach(Detachment detachmentA, Detachment detachmentT) {
        switch (detachmentA.getTypeObjects()) {
            case Spearmen:
                spearmenController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Archer:
                archerController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Swordsman:
                swordsmanController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Rider:
                riderController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Boat:
                boatController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
            case Siege_Weapon:
                catapultController.removeDeadUnitsOfScene(detachmentA, detachmentT, -1);
                break;
        }
    }


    public void swapPositionByType(Detachment detachment, Cell cell) {
        switch (detachment.getTypeObjects()) {
            case Spearmen:
                spearmenController.swapPosition(detachment, cell);
                break;
            case Archer:
                archerController.swapPosition(detachment, cell);
                break;
            case Swordsman:
                swordsmanController.swapPosition(detachment, cell);
                break;
            case Rider:
                riderController.swapPosition(detachment, cell);
                break;
            case Boat:
                boatController.swapPosition(detachment, cell);
                break;
            case Siege_Weapon:
                catapultController.swapPosition(detachment, cell);
                break;
        }
    }

    /**
     * Falls back to the controller's own targetDetachment when no target is passed. Nothing
     * happens if both are null.
     */
    public void callCheckedHP(Detachment detachmentA, Detachment detachmentT) {
        switch (detachmentA.getTypeObjects()) {
            case Spearmen:
                if (detachmentT != null || spearmenController.targetDetachment != null) {
                    spearmenController.checkedHP(detachmentA, detachmentT == null ? spearmenController.targetDetachment : detachmentT);
                }
                break;
            case Archer:
                if (detachmentT != null || archerController.targetDetachment != null) {
                    archerController.checkedHP(detachmentA, detachmentT == null ? archerController.targetDetachment : detachmentT);
                }
                break;
            case Swordsman:
                if (detachmentT != null || swordsmanController.targetDetachment != null) {
                    swordsmanController.checkedHP(detachmentA, detachmentT == null ? swordsmanController.targetDetachment : detachmentT);
                }
                break;
            case Rider:
                if (detachmentT != null || riderController.targetDetachment != null) {
                    riderController.checkedHP(detachmentA, detachmentT == null ? riderController.targetDetachment : detachmentT);
                }
                break;
            case Boat:
                if (detachmentT != null || boatController.targetDetachment != null) {
                    boatController.checkedHP(detachmentA, detachmentT == null ? boatController.targetDetachment : detachmentT);
                }
                break;
            case Siege_Weapon:
                if (detachmentT != null || catapultController.targetDetachment != null) {
                    catapultController.checkedHP(detachmentA, detachmentT == null ? catapultController.targetDetachment : detachmentT);
                }
                break;
        }

    }

    public void close3dMap() {
        // Disposes only while the shared flag isDispose is false or absent.
        if (!GameEngineController.getShared().getBoolean("isDispose", false)) {
            dispose();
        }
    }

    public void randTypeObjectArmy(Cell cell) {
        // Advances the interactive step only when it is exactly 2.
        if (interactiveController.getStep() == 2) {
            interactiveController.incStep();

        }

        Detachment detachment = swordsmanController.setBotDetachmentToCell(cell);

        // Later checks override earlier ones, so any column difference wins over the row
        // difference. LEFT remains only when the row difference is zero or negative and the
        // columns match.
        Position p = Position.LEFT;
        if (cell.getRow() - detachment.getCellDetachment().getRow() > 0) {
            p = Position.RIGHT;
        }
        if (cell.getColumn() - detachment.getCellDetachment().getColumn() < 0) {
            p = Position.TOP;
        }
        if (cell.getColumn() - detachment.getCellDetachment().getColumn() > 0) {
            p = Position.DOWN;
        }

        detachment.setDirection(p);

        for (int i = 0; i < detachment.getInfo().size(); i++) {

            Vector3 controlPointUnits = controlPointOnMap.getControlPointUnits(detachment.getDirection(),
                    i, detachment.getCellDetachment(),
                    detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects());

            // Only RIGHT uses right-hand positions; every other direction uses left-hand ones.
            // TypeObjects.Swordsman is passed for every unit.
            detachment.getGuns().get(i).setPosition(detachment.getDirection() ==
                    Position.RIGHT ?
                    controlPointOnMap.getPositionRightHand(controlPointUnits, TypeObjects.Swordsman,
                            detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                    controlPointOnMap.getPositionLeftHand(controlPointUnits, TypeObjects.Swordsman,
                            detachment.getCellDetachment().getGround(), detachment.getInfo().size()));
        }

        swordsmanController.switchDirection(detachment.getCellDetachment(), detachment);
        interactiveController.setBot(detachment);
        detachment.getTestDecalActors().setRender(true);
        CloseGridController.ourInstance().addSwordsUnderBotsUnits(detachment.getCellDetachment());
    }

    public void setIndexesDetachment() {
        // Indexes run on from one controller to the next, all player detachments first and then
        // all bot ones. Reordering these calls renumbers every detachment.
        int index = archerController.setIndex(0, Side.PLAYER);
        index = swordsmanController.setIndex(index, Side.PLAYER);
        index = spearmenController.setIndex(index, Side.PLAYER);
        index = boatController.setIndex(index, Side.PLAYER);
        index = riderController.setIndex(index, Side.PLAYER);
        index = catapultController.setIndex(index, Side.PLAYER);

        index = archerController.setIndex(index, Side.BOT);
        index = swordsmanController.setIndex(index, Side.BOT);
        index = spearmenController.setIndex(index, Side.BOT);
        index = boatController.setIndex(index, Side.BOT);
        index = riderController.setIndex(index, Side.BOT);
        index = catapultController.setIndex(index, Side.BOT);

        // -1 marks an unset value, so the total from the first call is kept and later calls do not
        // overwrite it.
        if(GameEngineController.getShared().getInt("sumIndex", -1) == -1)
            GameEngineController.getShared().edit().putInt("sumIndex", index).apply();

        // Restores the saved selection only while the world models are not done. A waiting
        // detachment also gets its close grid and bot selection rebuilt.
        if(UserSettingsController.getInstance().setSelectedCellAfterSave()
                && !worldModelsController.isDone()) {
            selectedCell(cellController.getSelectedCell(), true);

            if(selectedDetachments != null && selectedDetachments.getAct() != null) {
                if(selectedDetachments.getAct() == Act.WAIT) {
                    updateCloseGrid(cellController.getSelectedCell(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                    selectBotDetachment(selectedDetachments);
                }
            }
        }
    }

    public void createBang(Cell cell) {
        isExplosion = true;
        Matrix4 m = new Matrix4();
        m.idt();
        // Centres the explosion on the cell in x and z, at the cell's y.
        m.setToTranslation(new Vector3((cell.getX() + cell.getX2()) / 2,
                cell.getY(),
                (cell.getZ() + cell.getZ2()) / 2));
        groundExplosion.getControllers().first().transform.set(m);

        if (cell.isThereAnImageOfAnExplosion()) cellController.createExplosionOnCell(cell);
    }

    public void trnCircle(Cell cell) {
        // Places the circle 197.5 units in from the cell's X2/Z2 corner on both axes, at height
        // 1.5.
        cloudBorderController.setTranslateCircleUnderUnit(
                new Vector3(cell.getX2() - 197.5f, 1.5f, cell.getZ2() - 197.5f));
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {

        // Ignored while a zoom is in progress, before the camera exists, or after the game ends.
        if (!isZoom && camera != null && !isEndGame) {

            float dX = (deltaX - dragX);

            dX = dX / Gdx.graphics.getWidth();
            float dY = (dragY - deltaY) / Gdx.graphics.getHeight();

            dragX = (int) dX;
            dragY = (int) dY;

            // Scales a fraction of the screen to world units, so a drag across the full width
            // moves 3000 units. x is negated so the map follows the finger.
            dX = -dX * 3000;
            dY = dY * 3000;

            float x3D = position.x + dX;
            float z3D = position.z + dY;

            // Clamps to the bounds that zoom() last set for the current height.
            if (x3D < Map3DConstants.leftX) {
                x3D = Map3DConstants.leftX;
            } else if (x3D > Map3DConstants.rightX) {
                x3D = Map3DConstants.rightX;
            }
            if (z3D < Map3DConstants.topZ) {
                z3D = Map3DConstants.topZ;
            } else if (z3D > Map3DConstants.bottomZ) {
                z3D = Map3DConstants.bottomZ;
            }

            camera.position.set(x3D, camera.position.y, z3D);
            // The 2D cloud layer uses the negated z as its y.
            cloud2d.setPosition(x3D, -z3D);
            // Keeps the cached position equal to the camera so the next zoom starts from it.
            position.set(camera.position);
            camera.update();
        }

        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        isZoom = false;
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {

        if (camera != null && !isEndGame) {

            float dZ = initialDistance - distance;

            // Height changes by a tenth of the change in pinch distance. Fingers spreading by 200
            // pixels lower the camera by 20 units, and pinching in raises it.
            position.add(dragX, dZ * 0.1f, dragY);


            // Heights from 1050 to 2640 map to a tilt of -40 at the bottom and about -70.1 at the
            // top, because 1590 / 52.8 ≈ 30.1 and 40 is added.
            if (position.y >= 1050f && position.y <= 2640f) {

                // Up and direction are reset first so rotateAround tilts from a level view.
                // Without the reset, each zoom event would add its angle to the previous one.
                resetCamera();

                // tilt angle grows with camera height
                float delta = -((position.y - 1050f) / 52.8f + 40f);

                // delta drops below -60 once the height passes 1050 + 20 * 52.8 = 2106, so the
                // near plane is 1000 above that height and 400 below it.
                if (delta < -60) {
                    camera.near = 1000f;
                } else {
                    camera.near = 400f;
                }

                // These pan bounds are shared static values read by pan(), so the change outlasts
                // this zoom.
                if (delta > -71) {

                    Map3DConstants.bottomZ = 2700f;
                    Map3DConstants.leftX = -3300f;
                    Map3DConstants.rightX = 3300f;
                } else {
                    Map3DConstants.bottomZ = 1500f;
                    Map3DConstants.leftX = -2000f;
                    Map3DConstants.rightX = 2000f;
                }

                camera.rotateAround(camera.position, Vector3.X, delta);
                // Blocks pan() until panStop or pinchStop clears the flag, so a pinch does not
                // also slide the map.
                isZoom = true;

                healthController.updateDecalBatch(delta);
                currentAxis = delta;
            } else if (position.y > 2640f) {
                resetCamera();
                camera.rotateAround(camera.position, Vector3.X, Map3DConstants.CAMERA_ANGLE);
                camera.position.set(camera.position.x, 2640f, camera.position.z);
                position.set(camera.position.x, 2640f, camera.position.z);

                healthController.updateDecalBatch(Map3DConstants.CAMERA_ANGLE);

                camera.near = 1000f;

                Map3DConstants.bottomZ = 2500f;

            } else {

                // Below the range, the height is pinned at 1050 without resetting orientation, so
                // the last tilt stays and the decals get that same tilt from currentAxis.
                camera.position.set(camera.position.x, 1050f, camera.position.z);
                position.set(camera.position.x, 1050f, camera.position.z);

                healthController.updateDecalBatch(currentAxis);
            }

            camera.update();
        }
        // Returning true consumes the zoom gesture, unlike the other gesture handlers here.
        return true;
    }

    private void resetCamera() {
        if (camera == null || camera.up == null || camera.direction == null || isEndGame) {
            return;
        }

        camera.up.set(0, 1, 0);
        camera.direction.set(0, 0, -1);
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
        isZoom = false;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    private void clearAllDetachments() {
    }

    public void clearAllSelected() {
    }

    public void hideBotDetachments() {
    }

    @Override
    public void completed() {
        // Bullet objects are created here, once initialisation is reported complete.
        closestRayResultCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Z);

        debugDrawer = new DebugDrawer();
        // Mode 2 is Bullet's AABB drawing mode.
        debugDrawer.setDebugMode(2);
        worldModelsController.getCollisionWorld().setDebugDrawer(debugDrawer);
    }
}
