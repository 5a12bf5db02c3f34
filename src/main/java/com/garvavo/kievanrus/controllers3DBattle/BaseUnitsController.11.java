package com.garvavo.kievanrus.controllers3DBattle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Archer;
import com.garvavo.kievanrus.libgdx.model3DBattle.Catapult;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    private int indexPath = -1;
    private float alpha = 0.0f;
    private float alpha2 = 0.0f;
    private boolean isAttack = false;
    boolean isPlayerQueue;
    boolean isFight = false;
    int countAnim = 0;
    public boolean isMove = false;
    public boolean isArrowShot = false;
    public int isAttackBoat = 2;
    public int countCallAnim = 0;
    public boolean isDead;
    private Timer.Task move;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    protected Detachment targetDetachment;
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    private Vector3 center = new Vector3();
    public void renderDamageAnimation(Camera camera, TypeObjects typeAnim) {
        if(isDead) {
                renderWoundAnimation(camera, GameController.ourInstance().getCurrentAxis(), typeAnim);
        }
    }

    private Timer.Task fireTask;
    private void translateTorch(float deltaTime) {
        // The torch flies for about 0.2 s of frame time before it lands at the threshold below.
        // Lerping from the current position by a growing alpha eases it in, so the movement is not
        // linear.
        alpha += deltaTime * 1f;
        for(Detachment detachment : selectedDetachment) {
            if (targetDetachment != null) {
                Cell dest = targetDetachment.getCellDetachment();
                Vector3 result = new Vector3();
                for (Objects model : detachment.getModels()) {
                    result.set(model.getUnitsTorch().transform.getTranslation(new Vector3()));
                    // The target x is dest X2 plus a side offset: -500 for bots, +200 when facing
                    // right, -200 otherwise. The target z is the cell's centre, moved by -200 when
                    // facing any top direction.
                    model.getUnitsTorch().transform.setTranslation(
                            result.lerp(
                            new Vector3(dest.getX() + (dest.getX2() - dest.getX())  + ((detachment.getSide() == Side.BOT) ? -500 : ((detachment.getDirection() == Position.VERTICAL_RIGHT) || (detachment.getDirection() == Position.RIGHT)) ? 200 : -200),
                            100, dest.getZ() + (dest.getZ2() - dest.getZ()) / 2f + (((detachment.getDirection() == Position.TOP) || (detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) ||
                                    (detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT)) ? -200 : 0)), alpha));
                }
                if (alpha >= 0.2f) {
                    removeTorch(detachment);
                    GameController.ourInstance().setPositionFire(new Vector3(dest.getX() + 190,-40, dest.getZ() + 200));
                    GameController.ourInstance().setFire(true);
                    // This check stops the fire task from being scheduled again on later frames,
                    // because alpha stays at or above 0.2 after it is first reached.
                    if (fireTask == null) {
                        // Fire burns for 5 seconds. After that the hit is applied only if the move
                        // was an attack.
                        Timer.schedule(fireTask = new Timer.Task() {
                            @Override
                            public void run() {
                                GameController.ourInstance().setFire(false);
                                if (isAttack) {
                                    checkedHP(detachment, targetDetachment);
                                    stopAnimation(detachment.getModels());
                                    detachment.setIdAnim(null);
                                    // These position changes are made only on the bot's turn.
                                    // Spearmen models are raised by 120, player riders' guns are
                                    // lowered by 100, and other riders' guns are lowered by 30.
                                    if(!GameController.ourInstance().isQueuePlayer) {
                                        switchDirection(detachment.getCellDetachment(), detachment);
                                        if (detachment.getTypeObjects() == TypeObjects.Spearmen) {
                                            for (InstancedInfo info : detachment.getInfo()) {
                                                info.setPosition(new Vector3(info.getPosition().x, info.getPosition().y + 120, info.getPosition().z));
                                            }
                                        } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getSide() == Side.PLAYER) {
                                            for (InstancedInfo info : detachment.getGuns()) {
                                                info.setPosition(new Vector3(info.getPosition().x, info.getPosition().y - 100, info.getPosition().z));
                                            }
                                        } else if (detachment.getTypeObjects() == TypeObjects.Rider) {
                                            for (InstancedInfo info : detachment.getGuns()) {
                                                info.setPosition(new Vector3(info.getPosition().x, info.getPosition().y - 30, info.getPosition().z));
                                            }
                                        }
                                    }
                                }
                                isAttack = false;
                            }
                        }, 5);
                    }
                }
            }
        }
    }

    private void removeTorch(Detachment detachment) {
        for(Objects model : detachment.getModels()){
            model.isFire = false;
        }
        // Ends the torch attack. The attacker loses its remaining steps and is disallowed for this
        // turn.
        countAnim = 0;
        detachment.setAllowed(false);
        detachment.setCountStep(0);
        isAttackBoat = 2;
        isMove = false;
        // On low-FPS devices visibility is recomputed once the torch is gone.
        if(Map3DConstants.isLowFPS) {
            FrustumCullingWorld(GameController.ourInstance().camera);
        }
    }


    private void translateArrow(float deltaTime) {
        // At 0.8 per second, alpha reaches 0.23 after about 0.29 s.
        alpha += deltaTime * 0.8f;
        Vector3 target;
        Vector3 origin;
        for(Detachment detachment : selectedDetachment) {
            origin = new Vector3();
            for (int i = 0; i < detachment.getModels().size(); i++) {
                target = origin.set(((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(origin));
                target.y = Map3DConstants.YArrow;
                // The arrow aims at the centre of the archer controller's target cell at height 1.
                // It does not aim at this controller's targetDetachment.
                if (GameController.ourInstance().archerController.targetDetachment != null) {
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(
                            ((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(new Vector3()).lerp(
                                    new Vector3(GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX()) / 2f, 1,
                                            GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ()) / 2f)
                                    , alpha));
                }
            }
            if (alpha >= 0.23) {
                // Only the first detachment is reset. Clearing isArrowShot makes sure later
                // detachments in the same loop do not reset it again.
                if (isArrowShot) {
                    resetAfterArrowShot(selectedDetachment.get(0));
                }
                removeArrowFromTheScene(detachment);
                setDefaultPositionDetachment(detachment);
            }
        }
    }

    private Timer.Task forFight;

    public void resetAfterArrowShot(Detachment detachment){
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        stopAnimation(detachment.getModels());
        isArrowShot = false;
        isFight = false;
        countCallAnim = 0;
        // The HP check runs last, after the animation and fight flags are cleared.
        checkedHP(detachment, targetDetachment);
    }


    private void setToFirstPositionDetachmentWhoNowMove(){
        if(selectedDetachment.size() > 1) {
            // Puts the detachment of the side whose turn it is first. Code that reads index 0
            // relies on this, for example the arrow reset. The reordering is done only when there
            // are two or more detachments.
            if ((GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.BOT) || (!GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.PLAYER)) {
                ArrayList<Detachment> newList = new ArrayList<>(selectedDetachment);
                Collections.reverse(newList);
                // clear and addAll are separate writes, so a reader iterating at that moment keeps
                // its own snapshot of the list.
                selectedDetachment.clear();
                selectedDetachment.addAll(newList);
                newList.clear();
            }
        }
    }

    protected void moveUnits(final ArrayList<Cell> path, boolean isAttack, final Detachment detachment){
        // The per-move state is reset before anything else. indexPath stays -1 until the first
        // move.
        indexPath = 0;
        pathTo.clear();
        alpha = 0f;
        countAnim = 0;
        setToFirstPositionDetachmentWhoNowMove();

        if(path.size() > 0) {
            this.isAttack = isAttack;

            // A step of -1 means the target is whatever detachment stands on the last path cell.
            // Otherwise the target comes from the interactive controller's bot.
            if (GameController.ourInstance().interactiveController.getStep() == -1) {
                targetDetachment = getDetachmentByIndex(path.get(path.size() - 1).getIndexDetachment());
            } else {
                targetDetachment = GameController.ourInstance().interactiveController.getBot();
            }
            if(targetDetachment != null) {
                GameController.ourInstance().isCalcDamage = 0;
                // The target is bound to the final path cell and keeps that cell's detachment
                // index. With no target, the final cell is kept as finishCellTree instead.
                targetDetachment.setCellDetachment(path.get(path.size()-1));
                targetDetachment.getCellDetachment().setIndexDetachment(path.get(path.size()-1).getIndexDetachment());
            }else{
                GameController.ourInstance().finishCellTree = path.get(path.size()-1);
            }

            // Only siege weapons and boats keep an attack with no target or with themselves as
            // target. Every other type falls through to a plain move.
            if(detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat) {
                 if (targetDetachment == null || detachment == targetDetachment) {
                     isAttack = false;
                }
            }
            if (isAttack) {
                if (detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen) {
                    // A melee unit walks first only when the path is longer than two cells. With
                    // two cells or fewer it fights from where it stands.
                    if (path.size() > 2) {
                        // This is a fallback that forces the end of the move after 12 seconds.
                        Timer.schedule(move = new Timer.Task() {
                            @Override
                            public void run() {
                                // This runs when the timer fires, after the last cell was removed
                                // below, so it points at the new last cell. For example, a 5-cell
                                // path shrinks to 4 and indexPath becomes 3.
                                indexPath = path.size() - 1;
                                isEnd(true, detachment);
                            }
                        }, 12);
                        // The last cell holds the target, so it is dropped and the unit stops next
                        // to the enemy. The walk, the step count and the 12-second fallback all
                        // use the shortened list.
                        path.remove(path.size() - 1);
                        pathTo.addAll(path);
                        alpha = 0f;
                        alpha2 = 0f;
                        center.set((detachment.getCellDetachment().getX()) + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f, 400f, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f);
                        if (detachment.getSide() == Side.PLAYER) {
                            detachment.setAct(Act.MOVE_AND_ATTACK);
                        }
                        if (GameController.ourInstance().currentBehavior != 2) {
                            setDetachmentOnDefaultSide(detachment, detachment.getDirection(), GameController.ourInstance().cellController.getSelectedCell(), controlPointOnMap.getDegreesByDirection(path.get(indexPath).getPosition(), detachment.getTypeObjects()));
                        }
                        changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                        // Attacks on boats do not animate a walk.
                        isMove = targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat;
                        startAttackTorch(detachment);
                        // Steps are reduced by the cells actually walked. For example, 5 steps
                        // left and 4 cells walked leaves 1, and 0 disables the detachment for the
                        // rest of the turn.
                        detachment.setCountStep(detachment.getCountStep() - path.size());
                        if (detachment.getCountStep() == 0) {
                            detachment.setAllowed(false);
                        }

                    }else {
                        if(detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                            targetDetachment.addBones();
                        }
                        setDetachmentToFightPosition(detachment, targetDetachment);
                        switchDirection(detachment.getCellDetachment(), detachment);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                        // This adjustment is skipped on low-FPS devices.
                        if(!Map3DConstants.isLowFPS) {
                            targetDetachment.correctWhenNotModelsGuns();
                        }

                        isMove = false;
                        // One animation per instanced unit is expected before the fight is counted
                        // as played.
                        countAnim = detachment.getInfo().size();
                        isFight = true;
                        isPlayerQueue = true;
                        detachment.setAct(Act.ATTACK);
                        if (UserSettingsController.isPlayMusic() && targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                            GameController.ourInstance().soundManager.playMelee();
                        }
                        startAttackTorch(detachment);
                        setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));
                        // A melee fight lasts 7 seconds. After that the attacker is returned to
                        // its default position and HP is checked last.
                        Timer.schedule(forFight = new Timer.Task() {
                            @Override
                            public void run() {
                                stopAnimation(detachment.getModels());
                                detachment.setIdAnim(null);
                                isFight = false;
                                countAnim = 0;
                                countCallAnim = 0;
                                setDefaultPositionDetachment(detachment);
                                forFight = null;
                                checkedHP(detachment, targetDetachment);
                            }
                        }, 7);
                    }
                }else if(detachment.getTypeObjects() == TypeObjects.Archer){
                    targetDetachment.addBones();
                    // A bot archer standing on a tree cell makes its decal actors visible.
                    if(detachment != null && detachment.getTestDecalActors() != null && detachment.getSide() == Side.BOT && detachment.getCellDetachment().getGround() == TypeObjects.Tree){
                        detachment.getTestDecalActors().setRender(true);
                    }
                    setDetachmentToFightPosition(detachment, targetDetachment);
                    switchDirection(detachment.getCellDetachment(), detachment);
                    switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                    changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                    stopAnimation(detachment.getModels());
                    isMove = false;
                    isPlayerQueue = true;
                    addArrowToScene();
                    detachment.setAct(Act.ATTACK);
                    setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), false));
                    isFight = true;
                }else if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon){
                    if(targetDetachment != null) {
                        targetDetachment.addBones();
                        setDetachmentToFightPosition(detachment, targetDetachment);
                        switchDirection(detachment.getCellDetachment(), detachment);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                    }else {
                        // A siege weapon firing at an empty cell gets a bare placeholder
                        // detachment on finishCellTree, so the fight-position and direction code
                        // has a target to work with.
                        targetDetachment = new Detachment();
                        targetDetachment.setCellDetachment(GameController.ourInstance().finishCellTree);
                        setDetachmentToFightPosition(detachment, targetDetachment);
                        switchDirection(detachment.getCellDetachment(), detachment);
                    }
                    if(UserSettingsController.isPlayMusic()) {
                        GameController.ourInstance().soundManager.playCatapult();
                    }
                    stopAnimation(detachment.getModels());
                    alpha = 0f;
                    alpha2 = 0f;
                    countAnim = detachment.getInfo().size();
                    setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), false));
                    detachment.setAct(Act.ATTACK);
                    // When finishCellTree is set, the core is aimed at the centre of that cell,
                    // even if a target detachment exists.
                    if(targetDetachment != null && GameController.ourInstance().finishCellTree == null) {
                        ((Catapult) detachment.getModels().get(0)).setTargetCore(new Vector3(targetDetachment.getCellDetachment().getX() + (targetDetachment.getCellDetachment().getX2() - targetDetachment.getCellDetachment().getX()) / 2f,
                                1,
                                targetDetachment.getCellDetachment().getZ() + (targetDetachment.getCellDetachment().getZ2() - targetDetachment.getCellDetachment().getZ()) / 2f));
                    }else{
                        ((Catapult) detachment.getModels().get(0)).setTargetCore(new Vector3(GameController.ourInstance().finishCellTree.getX() + (GameController.ourInstance().finishCellTree.getX2() - GameController.ourInstance().finishCellTree.getX()) / 2f,
                                1,
                                GameController.ourInstance().finishCellTree.getZ() + (GameController.ourInstance().finishCellTree.getZ2() - GameController.ourInstance().finishCellTree.getZ()) / 2f));
                    }
                    isMove = false;
                    isFight = true;
                }
            }
            else{
                GameController.ourInstance().setPositionFinishCellModel(new Vector3(path.get(path.size()-1).getX(), path.get(path.size()-1).getY(), path.get(path.size()-1).getZ()));
                center.set((detachment.getCellDetachment().getX()) + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f, 400f, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f);
                pathTo.addAll(path);
                alpha = 0f;
                alpha2 = 0f;
                isAttackBoat = 2;
                detachment.setAct(Act.MOVE);
                // The first path cell is not counted as a step when it is the detachment's own
                // cell. For example, 3 steps left and a 3-cell path starting on its own cell
                // leaves 1. A path as long as the steps left whose first cell differs in both row
                // and column uses up all steps. Any other path subtracts its full length.
                if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getCountStep() == path.size() && (path.get(0).getColumn() != detachment.getCellDetachment().getColumn()) && (path.get(0).getRow() != detachment.getCellDetachment().getRow())) {
                    detachment.setCountStep(0);
                } else if ((path.get(0).getColumn() == detachment.getCellDetachment().getColumn() && path.get(0).getRow() == detachment.getCellDetachment().getRow())) {
                    detachment.setCountStep(detachment.getCountStep() + 1 - path.size());
                } else {
                    detachment.setCountStep(detachment.getCountStep() - path.size());
                }
                if (detachment.getCountStep() == 0) {
                    detachment.setAllowed(false);
                }
                detachment.setIdAnim(Map3DConstants.getAnimationWalkId(detachment.getInfo().get(0).getTypeObjects()));
                for(Objects model : detachment.getModels()){
                    // A loop count of -1 plays the walk animation until it is replaced.
                    model.getAnimationController().setAnimation(Map3DConstants.getAnimationWalkId(detachment.getInfo().get(0).getTypeObjects()), -1, GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()), null);
                }
                // Only siege weapons are turned to face along the first path cell before walking.
                if(detachment.getTypeObjects() == TypeObjects.Siege_Weapon){
                    setDetachmentOnDefaultSide(detachment, path.get(0).getPosition(), detachment.getCellDetachment(), controlPointOnMap.getDegreesByDirection(path.get(0).getPosition(), detachment.getTypeObjects()));
                }
                isMove = true;
                // Forces the move to end 12 seconds after it starts, at the last cell of the path.
                Timer.schedule(move = new Timer.Task() {
                    @Override
                    public void run() {
                        indexPath = path.size() - 1;
                        isEnd(true, detachment);
                    }
                }, 12);
            }
        }else{
            // An empty path cancels the move. It clears the selection and, on the player's turn,
            // re-enables the turn button on the UI thread if the activity still exists.
            detachment.removeBones(true);
            GameController.ourInstance().setMovingUnits(false);
            GameController.ourInstance().setToNullSelectedCell();
            if(GameController.ourInstance().isQueuePlayer){
                GameEngineController.runOnUiThread(() -> {
                    if(Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
        }
    }
}
