package com.garvavo.kievanrus.controllers;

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
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen and gesture listener for the 3D battle map, and the callback run once Bullet is ready. It
 * holds one controller per unit type and fans calls out to them.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public ArcherController archerController;
    public RiderController riderController;
    public BoatController boatController;
    public CatapultController catapultController;
    public PerspectiveCamera camera;
    public Interactive3DController interactiveController;
    public WorldModelsController worldModelsController;
    public HealthController healthController;
    public CellController cellController;
    public CloudBorderController cloudBorderController;
    public ClosestRayResultCallback closestRayResultCallback;
    private Vector3 position;
    private int dragY;
    private int dragX;
    private boolean isZoom = false;
    private float currentAxis = 0f;
    private ParticleEffect cloud2d;
    private DebugDrawer debugDrawer;
    private com.badlogic.gdx.graphics.g3d.particles.ParticleEffect groundExplosion;
    private boolean isExplosion = false;

    public Detachment selectedDetachments;

    public boolean isQueuePlayer = true;
    public boolean isEndGame = false;

    public int isCalcDamage = 0;

    @Override
    public void show() {

    }

    private void clearAllDetachments(){
    }

    /**
     * Gathers selected detachments into a separate list first, so changes to a controller's
     * selectedDetachment list during removeBones do not disturb this loop.
     */
    private void allRemoveBones(){
        CopyOnWriteArrayList<Detachment> detachmentCopyOnWriteArrayList = new CopyOnWriteArrayList<>();
        if(archerController != null && archerController.selectedDetachment != null && archerController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(archerController.selectedDetachment);
        }
        if(swordsmanController != null && swordsmanController.selectedDetachment != null && swordsmanController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(swordsmanController.selectedDetachment);
        }
        if(spearmenController != null && spearmenController.selectedDetachment != null && spearmenController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(spearmenController.selectedDetachment);
        }
        if(riderController != null && riderController.selectedDetachment != null && riderController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(riderController.selectedDetachment);
        }
        if(catapultController != null && catapultController.selectedDetachment != null && catapultController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(catapultController.selectedDetachment);
        }
        if(boatController != null && boatController.selectedDetachment != null && boatController.selectedDetachment.size() > 0){
            detachmentCopyOnWriteArrayList.addAll(boatController.selectedDetachment);
        }
        for (Detachment detachment: detachmentCopyOnWriteArrayList) {
            detachment.removeBones(true);
        }
    }

    /**
     * Runs only when the interactive step is -1. The acting pair is collected before the bot task
     * and attacker/defence state are reset. Removal of dead units happens only while isCalcDamage
     * is 1.
     */
    public void calcDamageAfterPause(){
        if(interactiveController.getStep() == -1) {
            ArrayList<Detachment> deds = getSelectedDetachments();
            setToNullTaskBot();
            resetAttackersAndDefence();
            checkAnimCount();
            if(deds.size() > 0) {
                if(isCalcDamage == 1) {
                    // The first detachment is the side whose turn it is; the second, if any, is
                    // its opponent, otherwise null.
                    callRemoveDetach(deds.get(0), deds.size() > 1 ? deds.get(1) : null);
                }
            }
            deds.clear();
        }
    }

    /**
     * Returns every selected detachment not in Act.MOVE, across all six controllers. It is ordered
     * so that index 0 belongs to the side whose turn it is. An empty list is returned as is.
     */
    public ArrayList<Detachment> getSelectedDetachments(){
        ArrayList<Detachment> deds = new ArrayList<>();
        if(archerController != null && archerController.selectedDetachment != null){
            for (Detachment detachment: archerController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(swordsmanController != null && swordsmanController.selectedDetachment != null){
            for (Detachment detachment: swordsmanController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(spearmenController != null && spearmenController.selectedDetachment != null){
            for (Detachment detachment: spearmenController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(riderController != null && riderController.selectedDetachment != null){
            for (Detachment detachment: riderController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(boatController != null && boatController.selectedDetachment != null){
            for (Detachment detachment: boatController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if(catapultController != null && catapultController.selectedDetachment != null){
            for (Detachment detachment: catapultController.selectedDetachment) {
                if(detachment.getAct() != Act.MOVE) {
                    deds.add(detachment);
                }
            }
        }
        if (deds.size() > 0) {
            // Reversing only when the first entry belongs to the waiting side puts the acting side
            // first. For a player and a bot detachment on the player's turn, a bot-first list
            // becomes player-first.
            if ((isQueuePlayer && deds.get(0).getSide() == Side.BOT) || (!isQueuePlayer && deds.get(0).getSide() == Side.PLAYER)) {
                Collections.reverse(deds);
            }
        }
        return deds;
    }

    private void callRemoveDetach(Detachment det, Detachment det2){
        switch (det.getTypeObjects()) {
            case Siege_Weapon:
                catapultController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Archer:
                archerController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Swordsman:
                swordsmanController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Spearmen:
                spearmenController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Rider:
                riderController.removeDeadUnitsOfScene(det, det2, -1);
                break;
            case Boat:
                boatController.removeDeadUnitsOfScene(det, det2, -1);
                break;
        }
    }

    /**
     * Returns null for any type outside the six handled here.
     */
    private Detachment getTarget(TypeObjects type){
        switch (type) {
            case Siege_Weapon:
                return catapultController.targetDetachment;
            case Archer:
                return archerController.targetDetachment;
            case Swordsman:
                return swordsmanController.targetDetachment;
            case Spearmen:
                return spearmenController.targetDetachment;
            case Rider:
                return riderController.targetDetachment;
            case Boat:
                return boatController.targetDetachment;
        }
        return null;
    }

    /**
     * With no explicit right, the controller's own targetDetachment is the opponent. If both are
     * null the HP check is skipped.
     */
    public void callCheckedHP(Detachment left, Detachment right){
        switch (left.getTypeObjects()) {
            case Siege_Weapon:
                if(right != null || catapultController.targetDetachment != null) {
                    catapultController.checkedHP(left, right == null ? catapultController.targetDetachment : right);
                }
                break;
            case Archer:
                if(right != null || archerController.targetDetachment != null) {
                    archerController.checkedHP(left, right == null ? archerController.targetDetachment : right);
                }
                break;
            case Swordsman:
                if(right != null || swordsmanController.targetDetachment != null) {
                    swordsmanController.checkedHP(left, right == null ? swordsmanController.targetDetachment : right);
                }
                break;
            case Spearmen:
                if(right != null || spearmenController.targetDetachment != null) {
                    spearmenController.checkedHP(left, right == null ? spearmenController.targetDetachment : right);
                }
                break;
            case Rider:
                if(right != null || riderController.targetDetachment != null) {
                    riderController.checkedHP(left, right == null ? riderController.targetDetachment : right);
                }
                break;
            case Boat:
                if(right != null || boatController.targetDetachment != null) {
                    boatController.checkedHP(left, right == null ? boatController.targetDetachment : right);
                }
                break;
        }
    }

    public void clearAllSelected(){
    }

    public void hideBotDetachments(){
    }

    public void close3dMap(){
        // A missing "isDispose" flag counts as false, so dispose runs unless the flag was set.
        if(!GameEngineController.getShared().getBoolean("isDispose", false)) {
            dispose();
        }
    }

    /**
     * Moving from step 2 advances the tutorial step once, before the bot detachment is placed.
     */
    public void randTypeObjectArmy(Cell cell){
        if(interactiveController.getStep() == 2){
            interactiveController.incStep();
        }
        Detachment dd = swordsmanController.setBotDetachmentToCell(cell);
        Position position = Position.LEFT;
        // The facing starts as LEFT. A row difference can turn it RIGHT, but the column checks
        // come later and override it.
        if(cell.getRow() - dd.getCellDetachment().getRow() > 0){
            position = Position.RIGHT;
        }
        if(cell.getColumn() - dd.getCellDetachment().getColumn() < 0){
            position = Position.TOP;
        }
        if(cell.getColumn() - dd.getCellDetachment().getColumn() > 0){
            position = Position.DOWN;
        }
        dd.setDirection(position);
      swordsmanController.switchDirection(dd.getCellDetachment(), dd);
      interactiveController.setBot(dd);
      dd.getTestDecalActors().setRender(true);
        CloseGridController.ourInstance().addSwordsUnderBotsUnits(dd.getCellDetachment());
    }

    /**
     * Indexes are handed out in one running sequence, all player detachments first and then all
     * bot ones, in a fixed controller order. Each controller starts from the value the previous
     * one returned. Changing the order changes every later index.
     */
    public void setIndexesDetachment(){
        int i = archerController.setIndex(0, Side.PLAYER);
        i = swordsmanController.setIndex(i, Side.PLAYER);
        i = spearmenController.setIndex(i, Side.PLAYER);
        i = boatController.setIndex(i, Side.PLAYER);
        i = riderController.setIndex(i, Side.PLAYER);
        i = catapultController.setIndex(i, Side.PLAYER);

        i = archerController.setIndex(i, Side.BOT);
        i = swordsmanController.setIndex(i, Side.BOT);
        i = spearmenController.setIndex(i, Side.BOT);
        i = boatController.setIndex(i, Side.BOT);
        i = riderController.setIndex(i, Side.BOT);
        i = catapultController.setIndex(i, Side.BOT);

        // The final value is stored so the total index count is kept with the other saved state.
        GameEngineController.getShared().edit().putInt("sumIndex", i).apply();

        if(UserSettingsController.getInstance().setSelectedCellAfterSave()) {
            selectedCell(cellController.getSelectedCell(), true);

            // After a save restore, a waiting detachment gets its close grid rebuilt from its step
            // count and is selected again.
            if(selectedDetachments != null && selectedDetachments.getAct() != null && selectedDetachments.getAct() == Act.WAIT ) {
                updateCloseGrid(cellController.getSelectedCell(), selectedDetachments.getCountStep(), selectedDetachments.getCountStep());
                selectBotDetachment(selectedDetachments);
            }
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public boolean touchDown(float x, float y, int count, int button) {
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
    public boolean pan(float fromX, float fromY, float toX, float toY) {
        // Panning is ignored while a pinch zoom is active. isZoom is cleared in panStop and
        // pinchStop.
        if(!isZoom && camera != null && !isEndGame) {
            // Finger movement is scaled by screen size, so the same swipe fraction moves the
            // camera the same map distance. A swipe of 1/10 of the width moves x by 300 units.
            float deltaX = (toX - dragX) / Gdx.graphics.getWidth();
            float deltaY = (dragY - toY) / Gdx.graphics.getHeight();
            dragX = (int) deltaX;
            dragY = (int) deltaY;

            float x = (position.x + -deltaX * 3000);
            float z = (position.z + deltaY * 3000);

            // The clamp bounds are changed by zoom, so how far the camera can pan depends on its
            // current height.
            if (x < ConstantsMap.leftX) {
                x = ConstantsMap.leftX;
            } else if (x > ConstantsMap.rightX) {
                x = ConstantsMap.rightX;
            }

            if (z < ConstantsMap.topZ) {
                z = ConstantsMap.topZ;
            } else if (z > ConstantsMap.bottomZ) {
                z = ConstantsMap.bottomZ;
            }
            camera.position.set(x, camera.position.y, z);
            position.set(camera.position);
            // The 2D cloud follows the camera, with z negated for its y position.
            cloud2d.setPosition(position.x, -position.z);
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
        if(camera != null && !isEndGame) {
            // Spreading fingers makes distance exceed initialDistance, which lowers the camera.
            // Going from 300 to 400 lowers y by 10.
            position.add(dragX, (initialDistance - distance) * 0.1f,dragY);
            if (position.y >= 1050 && position.y <= 2640) {
                // Orientation is reset before each rotation, so the tilt is absolute for this
                // height instead of adding up over zoom events.
                resetCamera();
                // Tilt maps linearly from height. At y=1050 it is -40 degrees, at y=2106 it is
                // -60, and at y=2640 it is about -70.1.
                float angle = -((position.y - 1050) / 52.8f + 40);
                // Past -60 degrees, which is above y=2106, the near plane moves out to 1000.
                if (angle < -60) {
                    camera.near = 1000;
                } else {
                    camera.near = 400;
                }
                if (angle > -71) {
                    ConstantsMap.bottomZ = 2700;
                    ConstantsMap.leftX = -3300;
                    ConstantsMap.rightX = 3300;
                } else {
                    ConstantsMap.bottomZ = 1500;
                    ConstantsMap.leftX = -2000;
                    ConstantsMap.rightX = 2000;
                }
                Matrix4 mx = new Matrix4();
                mx.setToRotation(Vector3.X, angle);
                camera.rotate(mx);
                isZoom = true;
                // The decal batch gets the same angle, so health decals stay aligned with the
                // camera tilt.
                healthController.updateDecalBatch(angle);
                currentAxis = angle;
            } else if(position.y > 2640) {
                resetCamera();
                camera.rotate(Vector3.X, ConstantsMap.CAMERA_ANGLE);
                camera.position.set(camera.position.x, 2640, camera.position.z);
                position.set(camera.position.x, 2640, camera.position.z);
                healthController.updateDecalBatch(ConstantsMap.CAMERA_ANGLE);
                camera.near = 1000;
                ConstantsMap.bottomZ = 2500;
            }else{
                camera.position.set(camera.position.x, 1050, camera.position.z);
                position.set(camera.position.x, 1050, camera.position.z);
                healthController.updateDecalBatch(currentAxis);
            }
            camera.update();
        }
        // Zoom reports the gesture as handled; the other gesture callbacks return false.
        return true;
    }

    @Override
    public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
        return false;
    }

    private void resetCamera() {
        if(camera != null && camera.up != null && camera.direction != null && !isEndGame) {
            camera.up.set(0f, 1f, 0f);
            camera.direction.set(0f, 0f, -1f);
        }
    }

    @Override
    public void pinchStop() {
        isZoom = false;
    }

    public void createBang(Cell cell) {
        isExplosion = true;
        Matrix4 mx = new Matrix4();
        mx.idt();
        // Places the explosion at the cell's centre in x and z, at the cell's y. For x=0 and
        // x2=400 it lands at x=200.
        mx.setToTranslation(new Vector3((cell.getX() + cell.getX2()) / 2f, cell.getY(), (cell.getZ() + cell.getZ2()) / 2f));
        groundExplosion.getControllers().first().transform.set(mx);
        if(cell.isThereAnImageOfAnExplosion()) {
            cellController.createExplosionOnCell(cell);
        }
    }

    public void trnCircle(Cell cell){
        cloudBorderController.setTranslateCircleUnderUnit(new Vector3(cell.getX2() - 197.5f, 1.5f, cell.getZ2() - 197.5f));
    }

    @Override
    public void completed() {
        // The ray callback is created here because it needs Bullet to be initialized.
        closestRayResultCallback = new ClosestRayResultCallback(Vector3.Zero, Vector3.Z);

        // Debug mode
        debugDrawer = new DebugDrawer();
        debugDrawer.setDebugMode(2);
        worldModelsController.getCollisionWorld().setDebugDrawer(debugDrawer);

    }

}
