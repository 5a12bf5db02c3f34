/*
 * Drives the detachments of one unit type on the 3D battle grid. It builds them from army
 * potential, walks them cell by cell, plays melee, arrow, core and torch attacks, applies damage
 * and deaths, and draws them with instanced meshes. moveUnits loads pathTo, targetDetachment and
 * the flags isMove, isFight, isAttack and isAttackBoat, and render reads those flags every frame
 * to step letsGo, translateArrow, translateCore or translateTorch. Arrival, a fallback timer or
 * the end of a shot leads to isEnd or checkedHP, which applies damage and later hands the dead
 * units to removeDeadUnitsOfScene and removeDetachment. mergeModels must run before render so the
 * instance buffers and culling spheres exist.
 */
package com.garvavo.kievanrus.controllers;

import android.content.SharedPreferences;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Catapult;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.libgdx.model.Rider;
import com.garvavo.kievanrus.libgdx.model.WorldObjects;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.WoundObject;
import com.garvavo.kievanrus.shaders.InstancingShader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each setAnimation call registers this controller as the animation listener, but onLoop and onEnd
 * do nothing. Clip progress is therefore followed through timers and through clip time checks in
 * updateAnimation, not through these callbacks.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * Five-second fire timer created by translateTorch once a torch lands. While it is non-null a
     * second timer is not scheduled. checkedHP sets it back to null, so the next torch attack can
     * schedule its own.
     */
    private Timer.Task fireTask;
    /**
     * Fight-end timer. It runs seven seconds after an adjacent melee starts in moveUnits, or ten
     * seconds after a bot boat shot in attackBoat, and then calls checkedHP. checkedHP cancels it
     * first, so the damage of one fight is not applied twice.
     */
    private Timer.Task forFight;
    /**
     * Twelve-second fallback set by moveUnits. It jumps indexPath to the last cell and calls
     * isEnd(true), so a move ends even when letsGo never reports arrival. stopMove, isEnd,
     * startAttackTorch and pause cancel it and null the reference.
     */
    private Timer.Task move;
    /**
     * Half-second timer scheduled by checkedHP that passes the dead unit counts to setDeadUnits.
     * pause cancels it.
     */
    private Timer.Task task;
    /**
     * Gates renderDamageAnimation. addDeadUnits sets it when some models remain, stopWoundAnim
     * clears it once the wounds list is empty, and pause clears it outright.
     */
    public boolean isDead;
    /**
     * Set to true when an attack starts or a core shot resolves. attackBoat schedules its
     * ten-second boat fallback only while this is still false.
     */
    boolean isPlayerQueue;

    private ShaderProgram shaderProgram;
    public boolean isMove = false;
    /**
     * -1 means no cell of pathTo is current; stopMove reads pathTo.get(indexPath), so it must be
     * set to a valid index before stopMove runs.
     * -1 means no path is in progress. letsGo, move and getLastCellOnDirection read
     * pathTo.get(indexPath), so this must hold a valid index into pathTo before any of them runs.
     */
    private int indexPath = -1;

    /**
     * Whether the current action is an attack. moveUnits stores the caller's value, translateCore
     * and the fire timer clear it, and updateAnimation reads it to choose the core and torch
     * branches. isEnd also needs it to turn arrival at the last cell into a fight.
     */
    private boolean isAttack = false;
    /**
     * While true, render calls updateFightingAnimation every frame. Removal, shot resets,
     * removeTorch and the fight timers set it back to false.
     */
    boolean isFight = false;
    /**
     * Set to the attacker's unit count when an attack starts. setAnimationDeadBeforeTimer adds one
     * per dying or wounded unit unless the game is paused. removeTorch, pause and the fight timers
     * reset it to 0.
     */
    int countAnim = 0; // количество ожидаемых анимации

    /**
     * Guards the arrow flight. updateAnimation sets it when the archer attack clip passes 1.5
     * seconds, so the launch happens only once. render then calls translateArrow every frame, and
     * resetAfterArrowShot clears it when the shot resolves.
     */
    public boolean isArrowShot = false;
    /**
     * Starts at 2 and is set to 4 by updateAnimation.
     * Attack phase flag. It starts at 2, attackBoat sets it to 1 and both startAnimationCatapult
     * overloads set it to 0.
     */
    // 1 -- core shot in flight
    // 2 -- move to cell
    // 4 -- torch animation
    public int isAttackBoat = 2;

    public float animationSpeed = 4f;
    public float moveSpeed = 0.7f;
    public float UISpeed = 0.4f;
    /**
     * Counts updateAnimation calls. It is reset to 0 when a melee fight, core shot or arrow shot
     * ends.
     */
    public int countCallAnim = 0;

    /**
     * CopyOnWriteArrayList lets addSteps iterate over a snapshot while detachments are added or
     * removed, without ConcurrentModificationException.
     * Lists are created lazily per side, so a side that never got units has no entry.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    /**
     * Instance data for unit bodies and their weapons, seven floats per instance. mergeModels and
     * reBuildVisibleCache rebuild them. reBuildVisibleCache sets a buffer to null when nothing of
     * that kind is visible, and render skips the draw in that case.
     */
    private FloatBuffer offset, gunsOffset;
    /**
     * Interpolation factor for the floating decal during a move. updateUIPosition raises it each
     * frame, and every new cell or stop resets it to 0.
     */
    private float alpha2 = 0;

    /**
     * Cells of the current move or attack approach. Index 0 is the starting cell and the last
     * entry is the destination. moveUnits refills it, and stopMove, setInfoAfterMove and isEnd
     * read both ends, so it must not be empty while a move is being finished.
     */
    private ArrayList<Cell> pathTo = new ArrayList<>();

    /**
     * Shared singleton that gives formation slots, hand points and facing angles for every
     * placement in this controller.
     */
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    /**
     * Detachments taking part in the current action. translate, updateAnimation, the shot helpers
     * and render iterate it. setToFirstPositionDetachmentWhoNowMove keeps the side that is moving
     * at index 0, which the shot reset helpers rely on.
     */
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    private InstancingShader instancingShader;
    /**
     * Enemy detachment of the current attack. moveUnits resolves it from the index stored in the
     * last path cell. It is null for a plain move or for a shot at a cell without an enemy, in
     * which case finishCellTree holds the cell instead.
     */
    protected Detachment targetDetachment;

    /**
     * Point that the decal moves toward during a move: the centre of the next cell at height 400.
     * moveUnits and letsGo set it.
     */
    private Vector3 center = new Vector3();
    /**
     * Floating damage effects. A CopyOnWriteArrayList lets renderWoundAnimation and
     * checkForEndManyDamageAnimation remove finished entries while they iterate.
     */
    private CopyOnWriteArrayList<WoundObject> wounds;
    private Timer.Task taskNotDead, taskNotDead2;
    /**
     * The shader is compiled in the constructor, so an instance must be created on a thread that
     * owns the GL context. A failed compile throws GdxRuntimeException from initShader.
     */
    public BaseUnitsController() {
        initShader();
        wounds = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns null when this controller holds no BOT list. When the list exists it must not be
     * empty, because get(0) is read directly.
     */
    private Detachment getFirstBotDetachment() {
        return baseCollections.get(Side.BOT) == null ? null : baseCollections.get(Side.BOT).get(0);
    }

    /**
     * Delayed bot move scheduled by removeDetachment. While it is non-null no second one is
     * scheduled. setToNull drops the reference without cancelling the task, and resetTimer cancels
     * it.
     */
    private Timer.Task taskBot;
    public void setToNull(){
        taskBot = null;
    }

    /**
     * Null arguments are ignored. Entries are drawn by renderWoundAnimation until their animation
     * finishes.
     */
    public void addWoundObject(WoundObject woundObject) {
        if (woundObject != null) wounds.add(woundObject);

    }

    public void removeWoundObject(WoundObject woundObject) {
        if (woundObject != null) wounds.remove(woundObject);
    }
    /**
     * Moves this controller's first BOT detachment onto a land cell beside the given cell, shows
     * its weapons, makes it the target and turns the selected detachments toward it. Returns null
     * when there is no BOT detachment. The cell argument must lie on the grid, because its
     * neighbours are indexed directly.
     */
    public Detachment setBotDetachmentToCell(Cell cell) {

        Detachment bot = getFirstBotDetachment();
        Detachment detachment;

        if (bot != null) {
            detachment = bot;
            bot.addBones();
        } else return null;
        // The index that is carried over, and the cell that is cleared, come from the first BOT
        // detachment of swordsmanController read through GameController, not from the detachment
        // moved here.
        int indexCurrent = GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getIndexDetachment();
        GameController.ourInstance().cellController.getCells()[GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()]
                [GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow()].setIndexDetachment(-1);

        // Neighbours are tried in a fixed order: row+1, row-1, column-1, column+1. The first pass
        // needs land and no detachment; the second accepts an occupied land cell. Rows run 0 to 17
        // and columns 0 to 9. Example: for a cell in row 17, row+1 fails the bound check and row
        // 16 is tried next. If all four neighbours are Sea or Lake, the chosen cell stays null.
        Cell cellSetDetachment = null;
        if (cell.getRow() + 1 <= 17 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Lake
                && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getIndexDetachment() == -1) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1];

        } else if (cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Lake
                && cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getIndexDetachment() == -1) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1];

        } else if (cell.getColumn() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Lake
                && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getIndexDetachment() == -1) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()];

        } else if (cell.getColumn() + 1 <= 9 && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Lake
                && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getIndexDetachment() == -1) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()];

        } else if (cell.getRow() + 1 <= 17 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Lake) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1];


        } else if (cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Lake
                && cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Sea) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1];

        } else if (cell.getColumn() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Lake) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()];

        } else if (cell.getColumn() + 1 <= 9 && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Sea
                && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Lake) {
            cellSetDetachment = GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()];
        }

        // Each model is placed in the LEFT formation on the chosen cell, raised 150 for foot units
        // and 100 for riders. Its weapon is made visible again and moved to the hand point.
        for (int i = 0; i < detachment.getModels().size(); i++) {
            Vector3 v = controlPointOnMap.getControlPointUnits(Position.LEFT, detachment.getInfo().get(i).getNumberUnitsOnDetachment(),
                    cellSetDetachment, detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects());
            if (detachment.getInfo().get(i).getTypeObjects() != TypeObjects.Rider) {
                v.y += 150;
            } else v.y += 100;
            detachment.getModels().get(i).transform.setTranslation(v);
            detachment.getInfo().get(i).setPosition(v);
            detachment.getInfo().get(i).setCurrentCell(cellSetDetachment);

            detachment.getGuns().get(i).setRender(true);
            detachment.getGuns().get(i).setVisible(true);

            // The hand position uses the ground of the detachment's previous cell, because
            // setCellDetachment runs only after this loop. RIGHT facing uses the right hand and
            // every other facing the left.
            Vector3 translateRight = detachment.getDirection() == Position.RIGHT ? controlPointOnMap.getPositionRightHand(v, TypeObjects.Swordsman, detachment.getCellDetachment().getGround(), detachment.getInfo().size())
                    : controlPointOnMap.getPositionLeftHand(v, TypeObjects.Swordsman, detachment.getCellDetachment().getGround(), detachment.getInfo().size());

            detachment.getGuns().get(i).setPosition(translateRight);
        }
        // With the detachment in Act.TEST, setAnimationDeadBeforeTimer marks its dying units TEST
        // rather than DEAD, and removeDetachment removes both.
        detachment.setAct(Act.TEST);
        // The new cell records the carried index only while user detachments are not hidden, so
        // hidden placements leave the grid unchanged.
        if (!GameController.ourInstance().interactiveController.hideUserDetachment)
            cellSetDetachment.setIndexDetachment(indexCurrent);

        detachment.setCellDetachment(cellSetDetachment);
        // The decal sits above the centre of the new cell at height 400, the same height used
        // after every move.
        if (detachment.getTestDecalActors() != null) {
            detachment.getTestDecalActors().setIconEffect(detachment.getTypeObjects(), detachment);
            detachment.getTestDecalActors().updateUI();
            detachment.getTestDecalActors().
                    translate(new Vector3(cellSetDetachment.getX() + (cellSetDetachment.getX2() - cellSetDetachment.getX()) / 2f
                            , 400
                            , cellSetDetachment.getZ() + (cellSetDetachment.getZ2() - cellSetDetachment.getZ()) / 2f));
        }
        // The terrain effect is recalculated for the new cell before the detachment becomes the
        // target. FaceToFace then turns the selected detachments and this one toward each other.
        setEffect(detachment);
        targetDetachment = detachment;
        FaceToFace();
        return detachment;
    }

    /**
     * Recomputes every unit position for a facing and cell, adds per-type heights and offsets, and
     * rebuilds each model transform from the facing angle while keeping its scale. Boats use a
     * fixed angle by side instead of the facing table. The hill checks read the detachment's own
     * cell, not defaultCell.
     */
    private void setDetachmentOnDefaultSide(Detachment detachment, Position directionDetachment, Cell defaultCell, Vector3 defaultPosition, float y) {
        Vector3 v = new Vector3();
        for (int i = 0; i < detachment.getModels().size(); i++) {
            v.set(controlPointOnMap.getControlPointUnits(directionDetachment, detachment.getInfo().get(i).getNumberUnitsOnDetachment(),
                    defaultCell, detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects()));
            // Siege weapons are shifted in the ground plane by facing: TOP 240 back, DOWN 120 back
            // (both 40 right and 50 up), LEFT 230 back and 10 left. A RIGHT facing gets no shift.
            if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                if(directionDetachment == Position.DOWN || directionDetachment == Position.TOP) {
                    if(directionDetachment == Position.TOP) {
                        v.z -= 240f;
                        v.x += 40;
                        v.y += 50;
                    } else{
                        v.z -= 120f;
                        v.x += 40;
                        v.y += 50;
                    }
                } else if(directionDetachment == Position.LEFT) {
                    v.z -= 230;
                    v.x -= 10;
                }
            } else {
                // Swordsmen and archers are raised 110, other non-siege types 20, matching the
                // heights used when they first spawn.
                if(detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Archer) v.y += 110;
                else v.y += 20;
            }

            // Hill cells add height: unit number 2 gets 55 more, and detachments of at most two
            // units get 60 more unless they are siege weapons. Example: in a three-unit swordsman
            // detachment on a hill, unit 2 ends 110 plus 55 above its slot.
            if(detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 2) v.y += 55;
            if(detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().size() <= 2) v.y += detachment.getTypeObjects() != TypeObjects.Siege_Weapon  ? 60 : 0;

            detachment.getInfo().get(i).setPosition(v);
            // The facing is stored before the transform is built, so getDegreesByDirection below
            // reads the new facing.
            detachment.setDirection(directionDetachment);

            // Scale is read first because setFromEulerAngles replaces the whole matrix. The scale
            // is applied again at the end of the chain.
            Vector3 scale = detachment.getModels().get(i).transform.getScale(new Vector3());
            // Boats use 225 degrees on the BOT side and -315 on the PLAYER side. x and z are cast
            // to int, so fractions are dropped.
            detachment.getModels().get(i).transform
                    .setFromEulerAngles(detachment.getTypeObjects() != TypeObjects.Boat ? controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()) :
                            detachment.getSide() == Side.BOT ? 225f : -315f, 0, 0)
                    .setTranslation((int) v.x, v.y, (int) v.z)
                    .scale(scale.x, scale.y, scale.z);

            // This runs inside the loop, so the weapons of every model are placed again after each
            // unit moves.
            translateGuns(detachment, detachment.getTypeObjects());
        }
    }

    /**
     * Turns every model about the Y axis by ang degrees relative to its current rotation. Repeated
     * calls add up instead of setting an absolute angle.
     */
    private void setDegrees(Detachment detachment, float ang) {
        Matrix4 matrix = new Matrix4();
        for (Objects models : detachment.getModels()) {
            matrix.set(models.transform);
            models.transform.rotate(Vector3.Y, ang);
        }
    }

    // ======================== ДВИЖЕНИЕ ============================

    private float alpha = 0;

    /**
     * Per-frame movement step for selected detachments that are neither TEST nor DEAD. alpha grows
     * by the type's move speed times delta once for each such detachment, so with two detachments
     * it advances twice per frame.
     */
    private void translate(float delta) {
        for (Detachment detachment : selectedDetachment) {
            if (detachment.getAct() != Act.TEST && detachment.getAct() != Act.DEAD) {
                alpha += GameController.ourInstance().getmoveSpeed(detachment.getInfo().get(0).getTypeObjects()) * delta;
                if (isMove) {
                    // letsGo reports whether every model reached the current leg's target. isEnd
                    // then either moves on to the next leg or finishes the path.
                    isEnd(letsGo(detachment, delta), detachment);
                }
            }
        }
    }

    /**
     * Handles the end of a leg. The flag comes from letsGo, or is forced true by the fallback
     * timer and by pause. Whatever it is, the decal is refreshed and isGoPlayer mirrors isMove at
     * the end.
     */
    private void isEnd(boolean isEnd, Detachment detachment) {

        // Melee and siege detachments that reach the last path cell during an attack take that
        // cell, move into fight position, face the target and start their attack clip. Reaching
        // the last cell happens only after nextCellForMove has advanced indexPath to the end.
        if (isEnd) {
            // дошли до цели, атакуем
            if ((detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                    && isAttack && indexPath == this.pathTo.size() - 1) {

                // The index is read before setCellDetachment, because the new cell is then given
                // the same index.
                int indexCellCurrentBot = detachment.getCellDetachment().getIndexDetachment();

                detachment.setCellDetachment(pathTo.get(indexPath));
                detachment.getCellDetachment().setIndexDetachment(indexCellCurrentBot);
                setDetachmentToFightPosition(detachment, targetDetachment);

                switchDirection(detachment.getCellDetachment(), detachment);

                // Siege attackers do not add bones to their target.
                if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon)
                    targetDetachment.addBones();

                switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                stopAnimation(detachment.getModels());
                setAnimation(detachment, ConstantsMap.getAnimationAttackId(detachment.getTypeObjects(),
                        targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));

                // isFight makes render call updateFightingAnimation. countAnim becomes the
                // attacker's model count, and the melee sound plays only when music is enabled.
                isFight = true;

                isPlayerQueue = true;
                isMove = false;

                Vector3 v3 = new Vector3();
                v3.set(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f, 400
                        , detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f);
                detachment.getTestDecalActors().translate(v3);
                if(UserSettingsController.isPlayMusic())
                GameController.ourInstance().soundManager.playMelee();

                countAnim = detachment.getModels().size();
            }

            // More cells remain, so nextCellForMove advances indexPath and places the formation
            // again for the next leg.
            if (indexPath < this.pathTo.size() - 1) {
                nextCellForMove(detachment);

            } else {
                // A plain move finished. stopMove settles position and facing. The terrain icon is
                // then shown when the end cell gives a bonus: archer on a hill, rider on open
                // ground, or any listed unit type in trees.
                if (detachment.getAct() == Act.MOVE) {
                    stopMove(detachment);
                    setEffect(detachment);
                    if (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer
                            || pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Nothing && detachment.getTypeObjects() == TypeObjects.Rider
                            || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Tree && (detachment.getTypeObjects() == TypeObjects.Swordsman
                            || detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Spearmen
                            || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Siege_Weapon))) {
                        if (detachment.getTestDecalActors() != null)
                            detachment.getTestDecalActors().setIconEffect(pathTo.get(pathTo.size() - 1).getGround(), detachment);
                    }
                    // A BOT detachment spends all its remaining steps after one move.
                    if (detachment.getSide() == Side.BOT) detachment.setCountStep(0);
                    isMove = false;
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();

                    // СТИРАЕМ ЦЕЛЬ ШПИОНА
                    if (detachment.getSide() == Side.PLAYER && GameController.ourInstance().indexTargetDetachment == detachment.getCellDetachment().getIndexDetachment() && detachment.isEffectSpy()) {
                        GameController.ourInstance().indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(-1);
                        detachment.setEffect(Effect.SPY);
                        if (detachment.getTestDecalActors() != null) {
                            detachment.getTestDecalActors().setIconEffect(TypeObjects.Tree, detachment);
                            detachment.getTestDecalActors().updateUI();
                        }
                    }
                    // whoseMove runs only when no animation is running, nothing is active, the
                    // game is not paused and no military dialog is open.
                    if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isPause && !GameController.ourInstance().dialogMilitary) GameController.ourInstance().whoseMove();

                    // When the side whose turn it is has no moves left, the turn passes to the
                    // other side. This is skipped after the game ends or while paused.
                    if (!(GameController.ourInstance().isEndGame) && !GameController.ourInstance().isPause && GameController.ourInstance().isQueuePlayer &&
                            !GameController.ourInstance().isPlayerMovesLeft(false)) {
                        GameController.ourInstance().passingTheTurnToTheBot();

                    } else if (!(GameController.ourInstance().isEndGame) && !GameController.ourInstance().isPause && !GameController.ourInstance().isQueuePlayer &&
                            !GameController.ourInstance().isBotDetachmentAllowedLeft()) {
                        GameController.ourInstance().passingTheTurnToThePlayer();
                    }
                } else {
                    // Any other act, such as MOVE_AND_ATTACK: the fallback timer is cancelled and
                    // the cell indices move to the path end through setInfoAfterMove, without
                    // calling stopMove.
                    if (move != null) move.cancel();
                    move = null;
                    setInfoAfterMove(detachment);
                    setEffect(detachment);
                    if (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer
                            || pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Nothing && detachment.getTypeObjects() == TypeObjects.Rider
                            || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Tree && (detachment.getTypeObjects() == TypeObjects.Swordsman
                            || detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Spearmen
                            || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Siege_Weapon))) {
                        if (detachment.getTestDecalActors() != null)
                            detachment.getTestDecalActors().setIconEffect(pathTo.get(pathTo.size() - 1).getGround(), detachment);
                    }
                    if (detachment.getSide() == Side.BOT) detachment.setCountStep(0);
                    if (!GameController.ourInstance().isPause) GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                    isMove = false;
                }
            }

            // если нет новых ходов, то очищаем путь
            if (detachment.getAct() == Act.WAIT && !isMove) {
                // Once the detachment is waiting and no move continues, the path is cleared unless
                // the game is paused. The target is dropped unless an attack is still pending.
                if (!GameController.ourInstance().isPause)pathTo.clear();
                // если не атакуем, очищаем цель
                if (!isAttack) targetDetachment = null;
            }
        }
        if (detachment.getTestDecalActors() != null)
            detachment.getTestDecalActors().updateUI();
        // isGoPlayer mirrors isMove, so GameController can tell whether a player move is still
        // running.
        GameController.ourInstance().isGoPlayer = isMove;
    }

    /**
     * Turns two detachments to face each other, recomputes their unit positions and sets
     * GameController's fighting flag, plus rangedUnit for archers, siege weapons and boats. The
     * second detachment faces toward the first, and the first gets the opposite facing. Example:
     * first at row 5, column 3 and second at row 6, column 3 give the second LEFT and the first
     * RIGHT.
     */
    public void setDetachmentToFightPosition(Detachment detachmentFirst, Detachment detachmentSecond) {
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().isGoPlayer = true;
        }
        if (detachmentFirst.getInfo().get(0).getTypeObjects() == TypeObjects.Archer || detachmentFirst.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon || detachmentFirst.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            GameController.ourInstance().rangedUnit = true;
        }
        GameController.ourInstance().fighting = true;
        Position direction = Position.LEFT;
        Position last = Position.LEFT;
        Cell selectedOnTerritory = detachmentFirst.getCellDetachment();
        Cell toTerritory = detachmentSecond.getCellDetachment();
        // A diagonal facing is chosen only when both row and column differ. Otherwise the row
        // difference is checked before the column difference. Identical cells keep LEFT.
        int diagonalRow = Math.abs(selectedOnTerritory.getRow()-toTerritory.getRow());
        int diagonalColumn = Math.abs(selectedOnTerritory.getColumn()-toTerritory.getColumn());
        if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() < 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() < 0){
            direction = Position.DIAGONAL_TOP_LEFT;
        } else if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() < 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() > 0){
            direction = Position.DIAGONAL_DOWN_LEFT;
        } else if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() > 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() < 0){
            direction = Position.DIAGONAL_TOP_RIGHT;
        } else if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() > 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() > 0){
            direction = Position.DIAGONAL_DOWN_RIGHT;
        } else if (selectedOnTerritory.getRow() - toTerritory.getRow() > 0) {
            direction = Position.RIGHT;
        } else if (selectedOnTerritory.getRow() - toTerritory.getRow() < 0) {
            direction = Position.LEFT;
        } else if (selectedOnTerritory.getColumn() - toTerritory.getColumn() < 0) {
            direction = Position.TOP;
        } else if (selectedOnTerritory.getColumn() - toTerritory.getColumn() > 0) {
            direction = Position.DOWN;
        }

        // Only InstancedInfo positions change here. Model transforms follow from later calls such
        // as switchDirection.
        detachmentSecond.setDirection(direction);
        for (InstancedInfo infoFromSecond: detachmentSecond.getInfo()) {
            Vector3 pointOnTarget = controlPointOnMap.getControlPointUnits(detachmentSecond.getDirection(), infoFromSecond.getNumberUnitsOnDetachment(), infoFromSecond.getCurrentCell(), detachmentSecond.getInfo().size(), infoFromSecond.getTypeObjects());
            // Defender heights: siege units are set to an absolute 100, riders are raised 100 and
            // other units 150.
            if (infoFromSecond.getTypeObjects() == TypeObjects.Siege_Weapon) {
                pointOnTarget.y = 100;
            } else if (infoFromSecond.getTypeObjects() != TypeObjects.Rider) {
                pointOnTarget.y = pointOnTarget.y + 150;
            } else {
                pointOnTarget.y = pointOnTarget.y + 100;
            }
            infoFromSecond.setPosition(pointOnTarget);
        }

        if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() < 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() < 0){
            last = Position.DIAGONAL_DOWN_RIGHT;
        } else if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() < 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() > 0){
            last = Position.DIAGONAL_TOP_RIGHT;
        } else if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() > 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() < 0){
            last = Position.DIAGONAL_DOWN_LEFT;
        } else if (diagonalColumn > 0 && diagonalRow > 0 && selectedOnTerritory.getRow() - toTerritory.getRow() > 0 && selectedOnTerritory.getColumn() - toTerritory.getColumn() > 0){
            last = Position.DIAGONAL_TOP_LEFT;
        }else if (selectedOnTerritory.getRow() - toTerritory.getRow() > 0) {
            last = Position.LEFT;
        } else if (selectedOnTerritory.getRow() - toTerritory.getRow() < 0) {
            last = Position.RIGHT;
        } else if (selectedOnTerritory.getColumn() - toTerritory.getColumn() < 0) {
            last = Position.DOWN;
        } else if (selectedOnTerritory.getColumn() - toTerritory.getColumn() > 0) {
            last = Position.TOP;
        }

        // The attacker has no siege case, so every non-rider unit is raised 150 and riders 100.
        detachmentFirst.setDirection(last);
        for (InstancedInfo infoFromFirst: detachmentFirst.getInfo()) {
            Vector3 pointOnStart = controlPointOnMap.getControlPointUnits(detachmentFirst.getDirection(), infoFromFirst.getNumberUnitsOnDetachment(), infoFromFirst.getCurrentCell(), detachmentFirst.getInfo().size(), infoFromFirst.getTypeObjects());

            if (infoFromFirst.getTypeObjects() != TypeObjects.Rider) {
                pointOnStart.y = pointOnStart.y + 150;
            } else {
                pointOnStart.y = pointOnStart.y + 100;
            }
            infoFromFirst.setPosition(pointOnStart);
        }
    }

    /**
     * Finishes a move. It cancels the fallback timer, moves cell indices to the destination,
     * applies terrain effects, sets the final facing from the path's overall direction, recomputes
     * unit heights and updates turn state. It reads pathTo at indexPath and leaves indexPath at
     * -1.
     */
    public void stopMove(Detachment detachment) {
        alpha = 0;
        alpha2 = 0;
        if (move != null) {
            move.cancel();
        }
        move = null;
        // Boats and detachments without units skip the position and effect updates.
        if (detachment.getInfo().size() > 0 && detachment.getTypeObjects() != TypeObjects.Boat) {
            if (detachment.getAct() == Act.MOVE) {
                setInfoAfterMove(detachment);
                detachment.setIdAnim(null);
                stopAnimation(detachment.getModels());
                Vector3 position = new Vector3();
                position.set(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2, 400, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2);
                if (detachment.getTestDecalActors() != null)
                    detachment.getTestDecalActors().translate(position);
            }

            // Terrain bonus check on the current path cell: archer on a hill, any listed unit type
            // in trees, or rider on open ground. Any other cell clears the spy flag instead.
            if(detachment.getTypeObjects() == TypeObjects.Archer && pathTo.get(indexPath).getGround() == TypeObjects.Hill
            || (detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                    && pathTo.get(indexPath).getGround() == TypeObjects.Tree
            || detachment.getTypeObjects() == TypeObjects.Rider && pathTo.get(indexPath).getGround() == TypeObjects.Nothing) {

                if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && GameController.ourInstance().showCatapult != null && GameController.ourInstance().showCatapult.size() > 0) {
                    // Integer.valueOf makes remove delete the matching value, not the element at
                    // that position in the list.
                    GameController.ourInstance().showCatapult.remove(Integer.valueOf(detachment.getCellDetachment().getIndexDetachment()));
                }
                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().setIconEffect(pathTo.get(indexPath).getGround(), detachment);
                }
                setEffect(detachment);
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.updateIconEffect(detachment.getEffect(), detachment.getInfo().get(0).getTypeObjects());
                    }
                });
            } else {
                detachment.setEffectSpy(false);
            }
        }
        GameController.ourInstance().worldModelsController.checkForHideEffect(detachment.getCellDetachment());

        // MOVE_AND_ATTACK restores the cell values that were saved before the attack move.
        if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
            GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        }

        // final facing depends on how the path runs from its first cell to its last one
        Position direction = pathTo.get(0).getPosition();
        boolean reverceSide = false;
        // Examples: row 3 to row 17 gives LEFT with reversal, row 3 to row 8 gives RIGHT, and row
        // 1 to row 0 in another column gives RIGHT. In the same row, a column increase gives DOWN
        // with reversal. When start and end share row and column, the first cell's position is
        // kept without reversal.
        if (pathTo.get(0).getRow() < pathTo.get(pathTo.size() - 1).getRow() && pathTo.get(pathTo.size() - 1).getRow() == 17) {
            direction = Position.LEFT;
            reverceSide = true;
        } else if (pathTo.get(0).getRow() < pathTo.get(pathTo.size() - 1).getRow()) {
            direction = Position.RIGHT;
            reverceSide = false;
        } else if (pathTo.get(0).getRow() > pathTo.get(pathTo.size() - 1).getRow() && pathTo.get(0).getColumn() != pathTo.get(pathTo.size() - 1).getColumn() && pathTo.get(0).getRow() == 1 && pathTo.get(pathTo.size() - 1).getRow() == 0) {
            direction = Position.RIGHT;
            reverceSide = false;
        } else if (pathTo.get(0).getRow() > pathTo.get(pathTo.size() - 1).getRow()) {
            direction = Position.LEFT;
            reverceSide = true;
        } else if (pathTo.get(0).getColumn() < pathTo.get(pathTo.size() - 1).getColumn()) {
            direction = Position.DOWN;
            reverceSide = true;
        } else if (pathTo.get(0).getColumn() > pathTo.get(pathTo.size() - 1).getColumn()) {
            direction = Position.TOP;
            reverceSide = true;
        }
        detachment.setDirection(direction);
        switchDirection(detachment.getCellDetachment(), detachment);
        // setOppositeSide turns the detachment around only at a board edge where the current cell
        // faces outward.
        if (reverceSide) {
            setOppositeSide(pathTo.get(indexPath), detachment);
        }

        // From here on, pathTo must not be read through indexPath until moveUnits sets it again.
        indexPath = -1;
        // A BOT detachment finishing while the military dialog is open stops the game.
        if (detachment.getSide() == Side.BOT && GameController.ourInstance().dialogMilitary) {
            GameController.ourInstance().stopGame();
        }

        if (detachment.getTestDecalActors() != null)
            detachment.getTestDecalActors().translate(new Vector3(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2, 400, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2));
        if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
            pathTo.clear();
        }
        // A plain move ends in WAIT with its bones removed. MOVE_AND_ATTACK keeps its act for the
        // fight that follows.
        if (detachment.getAct() == Act.MOVE) {
            detachment.removeBones(true);
            detachment.setAct(Act.WAIT);
        }

        // Siege weapons facing DOWN use -180 and those facing TOP use 360 instead of the table
        // angle.
        float rotateToDegree = detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.DOWN
                ? -180 : detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.TOP
                ? 360 : controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects());

        changeInstancedRotate(detachment, rotateToDegree);

        // Final heights on a hill: rider unit 2 gets 150; single units get 150 for riders or 170
        // otherwise; pairs get 130 or 150; larger groups 130. On flat ground riders get 120 and
        // others 130. Siege weapons are shifted in x and z instead. Hills add 20 more, so a lone
        // archer on a hill ends 190 above its slot.
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            Vector3 pointLast = controlPointOnMap.getControlPointUnits(detachment.getDirection(), detachment.getInfo().get(i).getNumberUnitsOnDetachment(), detachment.getInfo().get(i).getCurrentCell(), detachment.getInfo().size(), detachment.getInfo().get(i).getTypeObjects());

            if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    if (detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 2 && detachment.getTypeObjects() == TypeObjects.Rider) {
                        pointLast.y = pointLast.y + 150;
                    } else if (detachment.getInfo().size() < 3) {
                        if (detachment.getInfo().size() == 1) {
                            pointLast.y = detachment.getTypeObjects() == TypeObjects.Rider ? pointLast.y + 150 : pointLast.y + 170;
                        } else {
                            pointLast.y = detachment.getTypeObjects() == TypeObjects.Rider ? pointLast.y + 130 : pointLast.y + 150;
                        }
                    } else {
                        pointLast.y = pointLast.y + 130;
                    }
                } else {
                    pointLast.y = detachment.getTypeObjects() == TypeObjects.Rider ? pointLast.y + 120 : pointLast.y + 130;
                }
            } else {
                if (detachment.getDirection() == Position.TOP) {
                    pointLast.x = pointLast.x + 40;
                    pointLast.z = pointLast.z - 240;
                } else if (detachment.getDirection() == Position.LEFT) {
                    pointLast.x = pointLast.x - 30;
                    pointLast.z = pointLast.z - 260;
                } else if (detachment.getDirection() == Position.DOWN) {
                    pointLast.x = pointLast.x + 50;
                    pointLast.z = pointLast.z - 100;
                }
            }

            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                pointLast.y = pointLast.y + 20;
            }
            detachment.getInfo().get(i).setPosition(pointLast);
        }



        // A player detachment left waiting ends the moving state. Any waiting detachment also
        // clears the selected cell.
        if (detachment.getSide() == Side.PLAYER && detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setMovingUnits(false);
        }

        if (detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setToNullSelectedCell();
        }

        // Outside the tutorial, after a player move, the turn button is re-enabled on the UI
        // thread when more detachments may still act and every animation has ended.
        if (GameController.ourInstance().interactiveController.getStep() == -1 && detachment.getSide() == Side.PLAYER) {
            if (!GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        if (GameController.ourInstance().isActive() == 0 && GameController.ourInstance().isAllAnimationEnded()) {
                            Map3DActivity.instance.enabledTurnButton();
                        }
                    }
                });
            }
        }
    }

    /**
     * Start-of-turn refill. Every detachment of the side is allowed to act again and gains its
     * type's steps. Nothing happens when the side has no list.
     */
    public void addSteps(Side side) {
        if (baseCollections != null && baseCollections.get(side) != null) {
            for (Detachment detachment: baseCollections.get(side)) {
                detachment.setAllowed(true);
                detachment.addSteps(ConstantsMap.getStepsByType(detachment.getTypeObjects()));
            }
        }
    }

    /**
     * Restores the saved cell values and places the formation again on the detachment's current
     * cell.
     */
    protected void setDefaultPositionDetachment(Detachment detachment) {
        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        switchDirection(detachment.getCellDetachment(), detachment);
    }

    // Resolves a fight between two detachments: damage, casualties, wounds, effects
    // and the delayed removal of dead units.
    protected void checkedHP(Detachment mainDetachment, Detachment enemyDettachment) {
        // The pending fight timer is cancelled, so it cannot call checkedHP a second time for the
        // same fight.
        if (forFight != null) {
            forFight.cancel();
        }
        forFight = null;

        Detachment defender = null;

        // Defender lookup. Boats use boatController.currentTarget and siege weapons use
        // catapultController.target. A player melee attacker uses the enemy's cell index, or the
        // tutorial bot during tutorial steps. A bot melee attacker uses the player's detachment on
        // the enemy cell. If nothing matches, the defender stays null and only the selection is
        // released.
        if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat &&
                mainDetachment.getSide() == Side.BOT) {
            defender = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(),
                    Side.PLAYER);
        } else if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat &&
                    mainDetachment.getSide() == Side.PLAYER) {
            defender = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(),
                    Side.BOT);
        }
        else if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                mainDetachment.getSide() == Side.BOT) {
            defender = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(),
                    Side.PLAYER);
        } else if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                mainDetachment.getSide() == Side.PLAYER) {
            defender = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(),
                    Side.BOT);
        }
        else if (mainDetachment.getSide() == Side.PLAYER) {
            if (GameController.ourInstance().interactiveController.getStep() == -1) {
                defender = getDetachmentByIndex(enemyDettachment.getCellDetachment().getIndexDetachment(), Side.BOT);
            } else {
                defender = GameController.ourInstance().interactiveController.getBot();
            }
        } else if (mainDetachment.getSide() == Side.BOT) {
            defender = getDetachmentByIndex(enemyDettachment.getCellDetachment().getIndexDetachment(), Side.PLAYER);
        }


        GameController.ourInstance().soundManager.stopAttack();
        if (defender != null) {
            fireTask = null;
            float tmpAttFactor = 1;
            // When both sides share a type only one checkAnimCount call is made, because both
            // detachments belong to the same controller.
            if (mainDetachment.getTypeObjects() != defender.getTypeObjects()) {
                GameController.ourInstance().checkAnimCount(mainDetachment);
                GameController.ourInstance().checkAnimCount(defender);
            } else {
                GameController.ourInstance().checkAnimCount(mainDetachment);
            }

            // Riders attacking from open ground get an attack factor of 1.1. A rider defender gets
            // 1.21 instead of the usual 1.1 when the attacker stands on open ground.
            if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Rider &&
                    mainDetachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
                tmpAttFactor = 1.1f;
            }
            float tmpDefFactor = 1.1f;
            if ((defender != null ? defender.getInfo().get(0).getTypeObjects() : null) == TypeObjects.Rider &&
                    mainDetachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
                tmpDefFactor = 1.21f;
            }


            BigDecimal countDeadUnitsAttack;
            BigDecimal countDeadUnitsDefence;
            BigDecimal defencePower;


            // defencePower is the damage dealt to the defender, attPower the counter damage dealt to the attacker
            defencePower = new BigDecimal(ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects())) * tmpAttFactor * 1.1 * mainDetachment.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);


            // The bot side's strength comes from the default strength times 1.1; the player's
            // comes from PlayerCountry with level and officers. Each is multiplied by the factor
            // and the striker's potential, divided by the target type's health and rounded up.
            // Example for a bot attacker: strength 10, factor 1, potential 30, health 20 gives 10
            // × 1.1 × 30 / 20 = 16.5, rounded up to 17.
            BigDecimal attPower = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects())).getStrengthWithLevelAndOfficers().intValue() * tmpDefFactor * defender.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);

            // For a player attacker the two sources swap, so each side always uses its own
            // strength source in both directions.
            if (mainDetachment.getSide() == Side.PLAYER) {
                defencePower = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects())).getStrengthWithLevelAndOfficers().intValue() * tmpAttFactor * mainDetachment.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);

                attPower = new BigDecimal(ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defender.getInfo().get(0).getTypeObjects())) * tmpDefFactor * 1.1 * defender.getArmyPotential().intValue() / ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(mainDetachment.getInfo().get(0).getTypeObjects()))).setScale(0, RoundingMode.UP);
            }

            // Damage is counted in potential units. How many models to remove is worked out
            // separately.
            countDeadUnitsDefence = defencePower;

            // Melee damage against a boat is halved and rounded up, so 17 becomes 9. Archers,
            // siege weapons and boats deal full damage to boats.
            if (defender.getInfo().get(0).getTypeObjects() == TypeObjects.Boat &&
                    (mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer)) {
                countDeadUnitsDefence = countDeadUnitsDefence.divide(new BigDecimal(2)).setScale(0, RoundingMode.UP);
            }

            TypeObjects typeObjects = defender.getInfo().get(0).getTypeObjects();
            WoundObject woundObjectDef = new WoundObject(typeObjects);
            TypeObjects typeObjects2 = mainDetachment.getInfo().get(0).getTypeObjects();
            WoundObject woundObjectAtt = new WoundObject(typeObjects2);

            // The defender survives only when damage is below its potential and no tutorial step
            // is running. Its potential drops by the damage, and getCountDead decides how many
            // models, 0 to 2, to remove.
            woundObjectDef.setDamage(countDeadUnitsDefence.toBigInteger());
            if (countDeadUnitsDefence.toBigInteger().compareTo(defender.getArmyPotential()) < 0 &&
                    GameController.ourInstance().interactiveController.getStep() <= -1) {
                GameController.ourInstance().countDefence = countDeadUnitsDefence.toBigInteger().intValue();
                defender.setArmyPotential(defender.getArmyPotential().subtract(countDeadUnitsDefence.toBigInteger()));
                countDeadUnitsDefence = getCountDead(defender, GameController.ourInstance().countDefence);
                if (!GameController.ourInstance().isPause) {
                    woundObjectDef.setPosition(defender.getCellDetachment());
                    GameController.ourInstance().addWound(defender.getInfo().get(0).getTypeObjects(), woundObjectDef);
                }
                // No model dies: the defender plays its wound clip, returns to WAIT and its fight
                // flag is set.
                if (countDeadUnitsDefence.compareTo(BigDecimal.ZERO) == 0 &&
                        !GameController.ourInstance().isPause) {
                    GameController.ourInstance().setFlagDead(defender.getInfo().get(0).getTypeObjects());
                    defender.setAct(Act.WAIT);
                    GameController.ourInstance().setOnlyWound(defender.getInfo().get(0).getTypeObjects());
                    GameController.ourInstance().setCountAnimWhenNotDead(defender.getInfo().get(0).getTypeObjects(),
                            defender.getInfo().size());
                    GameController.ourInstance().setAnimation(defender,
                            ConstantsMap.getAnimationWoundId(defender.getInfo().get(0).getTypeObjects()));
                    GameController.ourInstance().setFlagFight(defender.getInfo().get(0).getTypeObjects(), true);
                } else {
                    setDeadAnimationBeforeTimer(defender, countDeadUnitsDefence.intValue(), defender.getInfo().get(0).getTypeObjects());
                }
                // A non-rider spy that is hit loses its effect; a rider spy switches to POWER. A
                // player spy records a target index when none is set and isCatapultAndBoatLeft is
                // false.
                if (defender.getEffect() == Effect.SPY &&
                        defender.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                    defender.setEffect(Effect.NONE);
                    if (defender.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                    }
                    if (defender.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                            defender.getTestDecalActors() != null) {
                        defender.getTestDecalActors().updateUI();
                    }
                } else if (defender.getEffect() == Effect.SPY) {
                    defender.setEffect(Effect.POWER);
                    if (defender.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = defender.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(defender.getCellDetachment().getIndexDetachment());
                    }
                }
            } else {
                // Reached when damage reaches the potential or during tutorial steps. Every unit
                // dies, the potential becomes zero and the status bar is removed. A player
                // detachment also has its value stored under its cell index reset to 0.
                if (defender.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit()
                            .putInt(String.valueOf(defender.getCellDetachment().getIndexDetachment()), 0).apply();
                }
                countDeadUnitsDefence = new BigDecimal(defender.getInfo().size());
                GameController.ourInstance().countDefence = defender.getArmyPotential().intValue();
                defender.setArmyPotential(BigInteger.ZERO);
                GameController.ourInstance().healthController.removeStatusBar(defender.getKey());
                defender.setKey(-1);
                setDeadAnimationBeforeTimer(defender, countDeadUnitsDefence.intValue(), defender.getInfo().get(0).getTypeObjects());
            }

            BigDecimal finalCountDeadUnitsDefence = countDeadUnitsDefence;
            // Counter damage applies only outside the tutorial, for melee attackers against a
            // defender that is not a boat.
            if (GameController.ourInstance().interactiveController.getStep() == -1 &&
                    (mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon &&
                            defender.getInfo().get(0).getTypeObjects() != TypeObjects.Boat)) {

                woundObjectAtt.setDamage(attPower.toBigInteger());
                // Counter damage that reaches the attacker's potential kills the whole attacker.
                // The same reset of stored value, status bar and key follows.
                if (attPower.toBigInteger().compareTo(mainDetachment.getArmyPotential()) >= 0) {
                    if (mainDetachment.getSide() == Side.PLAYER) {
                        GameEngineController.getShared().edit()
                                .putInt(String.valueOf(mainDetachment.getCellDetachment().getIndexDetachment()), 0).apply();
                    }
                    countDeadUnitsAttack = new BigDecimal(mainDetachment.getInfo().size());
                    GameController.ourInstance().countAttack = mainDetachment.getArmyPotential().intValue();
                    mainDetachment.setArmyPotential(BigInteger.ZERO);
                    GameController.ourInstance().healthController.removeStatusBar(mainDetachment.getKey());
                    mainDetachment.setKey(-1);
                    setDeadAnimationBeforeTimer(mainDetachment, countDeadUnitsAttack.intValue(),
                            mainDetachment.getInfo().get(0).getTypeObjects());
                } else {
                    // Otherwise the attacker loses attPower and may lose 0 to 2 models. The wound,
                    // spy and target handling matches the defender's.
                    GameController.ourInstance().countAttack = attPower.toBigInteger().intValue();
                    mainDetachment.setArmyPotential(mainDetachment.getArmyPotential().
                            subtract(attPower.toBigInteger()));
                    countDeadUnitsAttack = getCountDead(mainDetachment, GameController.ourInstance().countAttack);
                    if (!GameController.ourInstance().isPause) {
                        woundObjectAtt.setPosition(mainDetachment.getCellDetachment());
                        GameController.ourInstance().addWound(mainDetachment.getInfo().get(0).getTypeObjects(), woundObjectAtt);
                    }
                    if (countDeadUnitsAttack.compareTo(BigDecimal.ZERO) == 0 &&
                            !GameController.ourInstance().isPause) {
                        GameController.ourInstance().setFlagDead(mainDetachment.getInfo().get(0).getTypeObjects());
                        mainDetachment.setAct(Act.WAIT);
                        GameController.ourInstance().setOnlyWound(mainDetachment.getInfo().get(0).getTypeObjects());
                        countAnim += mainDetachment.getInfo().size();
                        GameController.ourInstance().setAnimation(mainDetachment,
                                ConstantsMap.getAnimationWoundId(mainDetachment.getInfo().get(0).getTypeObjects()));
                        isFight = true;
                    } else {
                        setDeadAnimationBeforeTimer(mainDetachment, countDeadUnitsAttack.intValue(),
                                mainDetachment.getInfo().get(0).getTypeObjects());
                    }
                    if (mainDetachment.getEffect() == Effect.SPY &&
                            mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                        mainDetachment.setEffect(Effect.NONE);
                        if (mainDetachment.getSide() == Side.PLAYER &&
                                !GameController.ourInstance().isCatapultAndBoatLeft() &&
                                GameController.ourInstance().indexTargetDetachment == -1
                        ) {
                            GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                            UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                        }

                        if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                                mainDetachment.getTestDecalActors() != null) {
                            mainDetachment.getTestDecalActors().updateUI();
                        }
                    } else if (mainDetachment.getEffect() == Effect.SPY) {
                        mainDetachment.setEffect(Effect.POWER);
                        if (mainDetachment.getSide() == Side.PLAYER &&
                                !GameController.ourInstance().isCatapultAndBoatLeft() &&
                                GameController.ourInstance().indexTargetDetachment == -1
                        ) {
                            GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                            UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                        }
                    }
                }
            } else {
                // Ranged attacks and attacks on boats take no counter damage. The attacker goes
                // back to its position in WAIT, and both attacker and defender registries are
                // reset.
                mainDetachment.removeBones(true);
                mainDetachment.setAct(Act.WAIT);
                GameController.ourInstance().fighting = false;
                GameController.ourInstance().backPosition(mainDetachment);
                GameController.ourInstance().resetAttackersAndDefence(mainDetachment);
                GameController.ourInstance().resetAttackersAndDefence(defender);
                countDeadUnitsAttack = BigDecimal.ZERO;
                if (mainDetachment.getEffect() == Effect.SPY &&
                        mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                    mainDetachment.setEffect(Effect.NONE);
                    if (mainDetachment.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                    }

                    if (mainDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon &&
                            mainDetachment.getTestDecalActors() != null) {
                        mainDetachment.getTestDecalActors().updateUI();
                    }
                } else if (mainDetachment.getEffect() == Effect.SPY) {
                    mainDetachment.setEffect(Effect.POWER);
                    if (mainDetachment.getSide() == Side.PLAYER &&
                            !GameController.ourInstance().isCatapultAndBoatLeft() &&
                            GameController.ourInstance().indexTargetDetachment == -1
                    ) {
                        GameController.ourInstance().indexTargetDetachment = mainDetachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(mainDetachment.getCellDetachment().getIndexDetachment());
                    }
                }
            }

            BigDecimal finalCountDeadUnitsAttack = countDeadUnitsAttack;
            // isCalcDamage is 1 after damage is applied. removeDetachment sets 2 and then 0, and
            // the path with no deaths sets -1.
            GameController.ourInstance().isCalcDamage = 1;

            // The defender's saved cell values are restored except after an archer attack or when
            // the defender is a boat.
            if (mainDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer &&
                    defender.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                GameController.ourInstance().comeBackLastCellPrevValues(defender);
            }

            // In the tutorial the defender is put in TEST and the step advances. Otherwise the
            // attacker has spent its turn.
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                defender.setAct(Act.TEST);
                GameController.ourInstance().interactiveController.incStep();
            } else {
                mainDetachment.setCountStep(0);
                mainDetachment.setAllowed(false);
            }

            // Same type means one controller, so defence is registered before attackers. Otherwise
            // the attacker is registered first.
            if (mainDetachment.getTypeObjects() == defender.getTypeObjects()) {
                GameController.ourInstance().setDefence(defender.getTypeObjects(), defender.getCellDetachment().getIndexDetachment());
                GameController.ourInstance().setAttackers(defender.getTypeObjects(), mainDetachment.getCellDetachment().getIndexDetachment());
            } else {
                GameController.ourInstance().setAttackers(mainDetachment.getTypeObjects(), mainDetachment.getCellDetachment().getIndexDetachment());
                GameController.ourInstance().setDefence(defender.getTypeObjects(), defender.getCellDetachment().getIndexDetachment());
            }
            if (defender.getEffect() == Effect.SPY) {
                defender.setEffect(Effect.NONE);
            }

            if (mainDetachment.getEffect() == Effect.SPY) {
                mainDetachment.setEffect(Effect.NONE);
            }

            if (mainDetachment.getSide() == Side.PLAYER) {
                GameController.ourInstance().isPlayerAttack = true;
            }

            // A BOT spy with no clip playing is hidden again after the fight.
            if (mainDetachment.isEffectSpy()) {
                if (mainDetachment.getSide() == Side.BOT) {
                    if (mainDetachment.getIdAnim() == null) {
                        mainDetachment.hide();
                    }
                }
            }


            // The grouping is (no deaths on either side and no tutorial step) or paused, because
            // && binds tighter than ||.
            if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) <= 0 &&
                    finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) <= 0 &&
                    Interactive3DController.ourInstance().getStep() <= -1 || GameController.ourInstance().isPause) {
                // Paused with deaths: units are removed at once instead of after the half-second
                // delay.
                if (GameController.ourInstance().isPause &&
                        (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 ||
                                finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0)) {
                    removeDeadUnitsOfScene(mainDetachment, defender, -1);
                } else {
                    // Paused without deaths: both detachments go back to their saved cells and
                    // positions and lose their bones.
                    if (GameController.ourInstance().isPause) {
                        GameController.ourInstance().fighting = false;
                        GameController.ourInstance().comeBackLastCellPrevValues(defender);
                        defender.removeBones(true);
                        GameController.ourInstance().backPosition(defender);
                        GameController.ourInstance().comeBackLastCellPrevValues(mainDetachment);
                        mainDetachment.removeBones(true);
                        GameController.ourInstance().backPosition(mainDetachment);
                    }
                    if (Interactive3DController.ourInstance().getStep() == -1) {
                        mainDetachment.setAllowed(false);
                        mainDetachment.setCountStep(0);
                    }
                    defender.setAct(Act.WAIT);
                    mainDetachment.setAct(Act.WAIT);
                    isMove = false;
                    GameController.ourInstance().isCalcDamage = -1;
                    if (mainDetachment.getSide() == Side.PLAYER) {
                        GameController.ourInstance().setMovingUnits(false);
                    }
                    GameController.ourInstance().setToNullSelectedCell();
                    targetDetachment = null;
                    if (mainDetachment.getArmyPotential().intValue() > 0) {
                        mainDetachment.setAct(Act.WAIT);
                    }
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            }
            else {
                // A defender that keeps some units shows a wound effect. Half a second later
                // setDeadUnits starts the death step for each side with deaths, using 3 during the
                // tutorial.
                if (finalCountDeadUnitsDefence.compareTo(new BigDecimal(defender.getInfo().size())) < 0) {
                    woundObjectDef.setPosition(defender.getCellDetachment());
                    GameController.ourInstance().addWound(defender.getInfo().get(0).getTypeObjects(), woundObjectDef);
                }
                Detachment finalDefence = defender;
                Timer.schedule(task = new Timer.Task() {
                    @Override
                    public void run() {
                        if (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 &&
                                Interactive3DController.ourInstance().getStep() == -1) {
                            if (mainDetachment.getModels().size() == 0) {
                                mainDetachment.addBones();
                            }
                            setDeadUnits(mainDetachment.getInfo().get(0).getTypeObjects(),
                                    Interactive3DController.ourInstance().getStep() > -1 ? 3 : finalCountDeadUnitsAttack.intValue(),
                                    mainDetachment);
                        }
                        if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0 ||
                                Interactive3DController.ourInstance().getStep() > -1) {
                            setDeadUnits(finalDefence.getInfo().get(0).getTypeObjects(),
                                    Interactive3DController.ourInstance().getStep() > -1 ? 3
                                            : finalCountDeadUnitsDefence.intValue(), finalDefence);
                        }
                        task = null;
                    }
                }, 0.5f);
            }

            // UI counters: a player attacker reports countAttack as its own losses and
            // countDefence as enemy losses; a bot attacker reports the reverse. Both counters then
            // return to 0, so the next fight starts from zero.
            if (mainDetachment.getSide() == Side.PLAYER) {
                if (mainDetachment != null) {
                    Map3DActivity.instance.updatePlayerAdapter(mainDetachment.getTypeObjects(), GameController.ourInstance().countAttack);
                }
                if (defender != null) {
                    Map3DActivity.instance.updateEnemyAdapter(defender.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                mainDetachment.setTotalDestroyedUnits(GameController.ourInstance().countDefence);
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }
            else if (mainDetachment.getSide() == Side.BOT) {
                if (defender != null) {
                    Map3DActivity.instance.updatePlayerAdapter(defender.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                if (mainDetachment != null) {
                    Map3DActivity.instance.updateEnemyAdapter(mainDetachment.getTypeObjects(), GameController.ourInstance().countAttack);
                }
                defender.setTotalDestroyedUnits(GameController.ourInstance().countAttack);
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }

            // Outside the tutorial the attacker has no steps left this turn.
            if (mainDetachment != null) {
                if (Interactive3DController.ourInstance().getStep() == -1) {
                    mainDetachment.setAllowed(false);
                    mainDetachment.setCountStep(0);
                }
            }
            GameController.ourInstance().fighting = false;

            if (GameController.ourInstance().rangedUnit) {
                GameController.ourInstance().rangedUnit = false;
            }
            // The attacker's instances are turned back to the angle of its stored facing.
            if (mainDetachment != null) {
                changeInstancedRotate(mainDetachment, controlPointOnMap.getDegreesByDirection(mainDetachment.getDirection(),
                        mainDetachment.getTypeObjects()));
            }
        }
        else {
            // No defender was found. On the player's turn the selection is released.
            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().unSelectedCell(null);
                GameController.ourInstance().setToNullSelectedCell();
            }
        }
    }

    /**
     * Cancels the bot-move timer and both taskNotDead timers and drops their references.
     */
    public void resetTimer() {
        if (taskBot != null) {
            taskBot.cancel();
        }
        taskBot = null;
        if (taskNotDead != null) {
            taskNotDead.cancel();
        }
        taskNotDead = null;
        if (taskNotDead2 != null) {
            taskNotDead2.cancel();
        }
        taskNotDead2 = null;
    }

    /**
     * Starts death clips on the first count units and wound clips on the rest, adding one expected
     * animation per unit unless paused. Example: three units and count 1 give unit 0 the death
     * clip and units 1 and 2 wound clips, and countAnim rises by 3. count must not exceed the unit
     * count; 0 does nothing.
     */
    public void setAnimationDeadBeforeTimer(Detachment detachment, int count, TypeObjects type) {
        if (count > 0) {
            if (!GameController.ourInstance().isPause) {
                countAnim += count;
            }
            detachment.setIdAnim(ConstantsMap.getAnimationDeadId(type));
            // Bones are added when the detachment has no models, because the clips play on models.
            if (detachment.getModels().size() == 0) {
                detachment.addBones();
            }

            for (int i = 0; i < count; i++) {
                // Dying units of a TEST detachment are marked TEST instead of DEAD;
                // removeDetachment removes both.
                if (detachment.getAct() != com.garvavo.kievanrus.enums.Act.TEST) {
                    detachment.getInfo().get(i).setAct(Act.DEAD);
                } else {
                    detachment.getInfo().get(i).setAct(Act.TEST);
                }
                setAnimation(detachment.getModels().get(i), ConstantsMap.getAnimationDeadId(type), type);
            }

            for (int i = count; i < detachment.getInfo().size(); i++) {
                if (!GameController.ourInstance().isPause) {
                    countAnim += 1;
                }
                setAnimation(detachment.getModels().get(i), ConstantsMap.getAnimationWoundId(type), type);
            }
        }
    }

    /**
     * Decides how many models to remove, 0, 1 or 2, from how far the potential has fallen against
     * the detachment's share of the starting army. The first call per side and type stores the
     * potential before this hit in SharedPreferences, under the side name plus a type key.
     * Example: potential 20 left after a hit of 10 stores 30.
     */
    private BigDecimal getCountDead(Detachment detachment, int count) {
        int countDetachment = detachment.getInfo().size();
        String side = "enemy";
        if (detachment.getSide() == Side.PLAYER) {
            side = "player";
        }
        BigDecimal xCount = BigDecimal.ZERO;

        if (GameEngineController.getShared().getInt(side + "warship", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Boat) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "warship", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "siegeweapon", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "siegeweapon", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "swordsman", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Swordsman) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "swordsman", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "spearman", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Spearmen) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "spearman", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "archer", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Archer) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "archer", value + count).apply();
        } else if (GameEngineController.getShared().getInt(side + "horseman", 0) == 0 && detachment.getTypeObjects() == TypeObjects.Rider) {
            SharedPreferences.Editor editor = GameEngineController.getShared().edit();
            int value = detachment.getArmyPotential().intValue();
            editor.putInt(side + "horseman", value + count).apply();
        }

        // potential becomes the starting amount divided by the stored pre-hit potential, rounded
        // half up, and is raised to 1 if it rounds to 0. Example: amount 300 and stored 30 give
        // 10.
        List<ArmyUnit> army = Map3DActivity.instance.getStartStateArmy(side);
        if (army != null) {
            int potential = 1;
            for (ArmyUnit unit : army) {
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.WARSHIP) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "warship", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.SIEGE_WEAPON) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "siegeweapon", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.SWORDSMAN) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "swordsman", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.SPEARMAN) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "spearman", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.ARCHER) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "archer", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) && unit.getType() == ArmyUnitType.HORSEMAN) {
                    potential = new BigDecimal(unit.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(side + "horseman", 0)), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    break;
                }
            }
            // maxCount is one third of amount over potential. Example: 300 and 10 give 30, so
            // maxCount is 10. A three-unit detachment with 15 left loses one model, since 30 − 10
            // > 15; with 8 left it loses two, since 10 > 8 as well. A two-unit detachment loses
            // one model when 30 − 20 exceeds what remains.
            for (ArmyUnit unit : army) {
                if (unit.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()))) {

                    if (potential == 0) {
                        potential = 1;
                    }
                    int maxCount = new BigDecimal(unit.getAmount()).divide(new BigDecimal(potential), 0, BigDecimal.ROUND_HALF_UP).divide(new BigDecimal(3), 0, BigDecimal.ROUND_HALF_UP).intValue();
                    if (countDetachment == 3 && new BigDecimal(unit.getAmount()).divide(new BigDecimal(potential), 0, BigDecimal.ROUND_HALF_UP).intValue() - maxCount > detachment.getArmyPotential().intValue()) {
                        if (maxCount > detachment.getArmyPotential().intValue()) {
                            xCount = new BigDecimal(2);
                        } else {
                            xCount = BigDecimal.ONE;
                        }
                        break;
                    } else if (countDetachment == 2 && new BigDecimal(unit.getAmount()).divide(new BigDecimal(potential), 0, BigDecimal.ROUND_HALF_UP).intValue() - maxCount * 2 > detachment.getArmyPotential().intValue()) {
                        xCount = BigDecimal.ONE;
                        break;
                    }
                }
            }
        }
        // Stays 0 when the starting army is unavailable or no rule matched.
        return xCount;
    }

    /**
     * Routes death and wound clips to the controller of the detachment's type, so that
     * controller's countAnim is the one raised.
     */
    private void setDeadAnimationBeforeTimer(Detachment detachment, int count, TypeObjects type) {
        switch (type) {
            case Archer:
                GameController.ourInstance().archerController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Archer);
                break;
            case Spearmen:
                GameController.ourInstance().spearmenController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Spearmen);
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Swordsman);
                break;
            case Rider:
                GameController.ourInstance().riderController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Rider);
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Siege_Weapon);
                break;
            case Boat:
                GameController.ourInstance().boatController.setAnimationDeadBeforeTimer(detachment, count, TypeObjects.Boat);
                break;
        }
    }

    /**
     * Routes the dead-unit step to the controller of the type and passes the detachment's current
     * cell.
     */
    private void setDeadUnits(TypeObjects type, int count, Detachment detachment) {
        switch (type) {
            case Archer:
                GameController.ourInstance().archerController.addDeadUnits(detachment, count, TypeObjects.Archer, detachment.getCellDetachment());
                break;
            case Spearmen:
                GameController.ourInstance().spearmenController.addDeadUnits(detachment, count, TypeObjects.Spearmen, detachment.getCellDetachment());
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.addDeadUnits(detachment, count, TypeObjects.Swordsman, detachment.getCellDetachment());
                break;
            case Rider:
                GameController.ourInstance().riderController.addDeadUnits(detachment, count, TypeObjects.Rider, detachment.getCellDetachment());
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.addDeadUnits(detachment, count, TypeObjects.Siege_Weapon, detachment.getCellDetachment());
                break;
            case Boat:
                GameController.ourInstance().boatController.addDeadUnits(detachment, count, TypeObjects.Boat, detachment.getCellDetachment());
                break;
        }

    }

    /**
     * Effect from the current cell: trees give SPY to any type, hills give archers ATTACK, riders
     * off a hill get POWER, and every other case gets NONE. effectSpy then mirrors whether the
     * result is SPY.
     */
    private void setEffect(Detachment detachment) {
        if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
            detachment.setEffect(Effect.SPY);
        } else if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer) {
            detachment.setEffect(Effect.ATTACK);
        } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getCellDetachment().getGround() != TypeObjects.Hill) {
            detachment.setEffect(Effect.POWER);
        } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
            detachment.setEffect(Effect.NONE);
        } else {
            detachment.setEffect(Effect.NONE);
        }
        // On the player's turn, any result other than SPY clears the tree-cell highlight.
        if (detachment.getEffect() != Effect.SPY && GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().setTreeCellUnChecked();
        }
        if (detachment.getEffect() != Effect.SPY) {
            detachment.setEffectSpy(false);
        } else {
            detachment.setEffectSpy(true);
        }
    }

    /**
     * Moves the detachment's index from the path's first cell to its last. Every model's animation
     * info and the detachment itself then point at the last cell, whose position is set from
     * finishCellTree or else from the target's facing. pathTo must not be empty.
     */
    public void setInfoAfterMove(Detachment detachment) {
        int row;
        int column;
        int indexDetachment = detachment.getCellDetachment().getIndexDetachment();
        column = pathTo.get(pathTo.size() - 1).getColumn();
        row = pathTo.get(pathTo.size() - 1).getRow();
        GameController.ourInstance().cellController.getCells()[column][row].setIndexDetachment(indexDetachment);
        GameController.ourInstance().cellController.getCells()[pathTo.get(0).getColumn()][pathTo.get(0).getRow()].setIndexDetachment(-1);
        for (Objects objects : detachment.getModels()) {
            column = pathTo.get(pathTo.size() - 1).getColumn();
            row = pathTo.get(pathTo.size() - 1).getRow();
            objects.getAnimationController().info.setCurrentCell(GameController.ourInstance().cellController.getCells()[column][row]);
        }

        column = pathTo.get(pathTo.size() - 1).getColumn();
        row = pathTo.get(pathTo.size() - 1).getRow();
        detachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[column][row]);
        detachment.getCellDetachment().setIndexDetachment(indexDetachment);

        if (GameController.ourInstance().finishCellTree != null || targetDetachment != null) {
            detachment.getCellDetachment().setPosition(GameController.ourInstance().finishCellTree != null ? GameController.ourInstance().finishCellTree.getPosition() : targetDetachment.getDirection());
        }
    }

    /**
     * Steps to the next path cell, places the formation facing it and restarts both interpolations
     * from 0.
     */
    private void nextCellForMove(Detachment detachment) {
        indexPath += 1;
        switchDirection(pathTo.get(indexPath), detachment);
        alpha = 0f;
        alpha2 = 0f;
    }

    /**
     * Advances the clips of all selected detachments while a fight is shown.
     */
    private void updateFightingAnimation(float deltaTime, TypeObjects typeObjects) {
        for (Detachment detachment : selectedDetachment) {
            updateAnimation(deltaTime, detachment, typeObjects);
        }
    }

    /**
     * The first parameter shadows the targetDetachment field. At tutorial step 5, when neither the
     * tutorial nor the game is stopped, removal waits four seconds. Otherwise the loss counters go
     * to the UI and removeDetachment runs at once.
     */
    public void removeDeadUnitsOfScene(final Detachment targetDetachment, Detachment detachment, final int deadUnitsDefendingArmy) {
        if (Interactive3DController.ourInstance().getStep() == 5 && !Interactive3DController.ourInstance().isStop && !GameController.ourInstance().isPause) {
            GameController.ourInstance().interactiveController.fourSecondDead = new Timer.Task() {
                @Override
                public void run() {
                    stopAnimation(targetDetachment.getModels());
                    GameController.ourInstance().closeGridController.removeAllSwordsPicture();
                    GameEngineController.runOnUiThread(() -> {
                        if (Map3DActivity.instance != null) {
                            Map3DActivity.instance.setDamageText(targetDetachment.getInfo().size() > 0
                                    ? targetDetachment.getTypeObjects() : TypeObjects.Boat, 3);
                        }
                    });
                    removeDetachment(targetDetachment, detachment);
                    GameController.ourInstance().interactiveController.fourSecondDead = null;
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            };
            Timer.schedule(GameController.ourInstance().interactiveController.fourSecondDead, 4f);
        } else {
            // isPlayerAttack decides which counter goes to which adapter. Both counters and the
            // flag are reset afterwards.
            if (GameController.ourInstance().isPlayerAttack) {
                if (detachment != null) {

                    Map3DActivity.instance.updatePlayerAdapter(detachment.getTypeObjects(), GameController.ourInstance().countAttack);

                    detachment.setTotalDestroyedUnits(GameController.ourInstance().countDefence);
                }
                if (targetDetachment != null) {
                    Map3DActivity.instance.updateEnemyAdapter(targetDetachment.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
                GameController.ourInstance().isPlayerAttack = false;
                GameController.ourInstance().isGoPlayer = false;
            } else {
                if (targetDetachment != null) {
                    Map3DActivity.instance.updateEnemyAdapter(targetDetachment.getTypeObjects(), GameController.ourInstance().countAttack);
                }
                if (detachment != null) {
                    Map3DActivity.instance.updatePlayerAdapter(detachment.getTypeObjects(), GameController.ourInstance().countDefence);
                    detachment.setTotalDestroyedUnits(GameController.ourInstance().countAttack);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }

            if (GameController.ourInstance().interactiveController.getStep() != -1) {
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null && targetDetachment != null) {
                        Map3DActivity.instance.setDamageText(targetDetachment.getInfo().size() > 0
                                ? targetDetachment.getTypeObjects() : TypeObjects.Boat, 3);
                    }
                });
            }
            removeDetachment(targetDetachment, detachment);
            if (GameController.ourInstance() != null && GameController.ourInstance().interactiveController.getStep() == -1) {
                // Outside the tutorial, a surviving detachment that belongs to the side not moving
                // now is marked as having no steps.
                if (targetDetachment != null && ((GameController.ourInstance().isQueuePlayer && targetDetachment.getSide() == Side.BOT) || (targetDetachment.getSide() == Side.PLAYER && !GameController.ourInstance().isQueuePlayer))) {
                    targetDetachment.setAllowed(false);
                    targetDetachment.setCountStep(0);
                }
            }
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }
        }
        isFight = false;
    }

    /**
     * Removes DEAD and TEST units from both detachments and drops empty detachments from their
     * owner's collection before disposing them. Survivors are positioned again, the selected
     * detachment may move into a freed cell, and then the bot's turn is scheduled or the game
     * ends.
     */
    private void removeDetachment(Detachment attackerVal, Detachment deffenderVal) {
        Detachment firstDetacment = null, secondDetachment = null;

        if (attackerVal != null) {
            attackerVal.setIdAnim(null);

            // The selected detachment's index is captured before anything changes, so it can still
            // be found for a move into a freed cell.
            int selectIndex = -1;
            if (GameController.ourInstance().selectedDetachments != null) {
                selectIndex = GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment();
            }
            GameController.ourInstance().isCalcDamage = 2;

            // If the attacker belongs to the side whose turn it is, the defender becomes
            // firstDetacment and the attacker secondDetachment. Otherwise the order stays as
            // given.
            if (((GameController.ourInstance().isQueuePlayer && attackerVal.getSide() == Side.PLAYER) || (!GameController.ourInstance().isQueuePlayer && attackerVal.getSide() == Side.BOT)) && deffenderVal != null) {
                firstDetacment = deffenderVal;
                secondDetachment = attackerVal;
            } else {
                firstDetacment = attackerVal;
                secondDetachment = deffenderVal;
            }

            if (secondDetachment != null) {
                if (secondDetachment.getInfo().size() > 0) {
                    // Removal always takes index 0 of models, info and guns and then restarts the
                    // scan, relying on dying units being at the front as
                    // setAnimationDeadBeforeTimer marks them. Example: acts DEAD, DEAD, LIVE
                    // shrink to LIVE after two restarts.
                    for (int i = 0; i < secondDetachment.getInfo().size(); ) {

                        if (secondDetachment.getInfo().get(i).getAct() == Act.DEAD || secondDetachment.getInfo().get(i).getAct() == Act.TEST) {
                            if (secondDetachment.getModels().size() > 0) {
                                secondDetachment.getModels().remove(0);
                            }
                            if (secondDetachment.getInfo().size() > 0) {

                                GameEngineController.getSave3DRepository().update(secondDetachment.getInfo().get(i).deleteData());
                                GameEngineController.getSave3DRepository().update(secondDetachment.getInfo().get(i).deleteInfo());
                                secondDetachment.getInfo().remove(0);

                            }
                            if (secondDetachment.getGuns().size() > 0) {
                                secondDetachment.getGuns().remove(0);
                            }
                            i = 0;
                            continue;
                        }
                        i++;
                    }
                }

                if (secondDetachment.getInfo().size() == 0) {
                    GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                }
            }

            if (secondDetachment != null) {
                if (secondDetachment.getInfo().size() == 0) {
                    // Each type lives in its own controller, so an empty detachment is removed
                    // from that controller's list for its side.
                    switch (secondDetachment.getTypeObjects()) {
                        case Archer:
                            GameController.ourInstance().archerController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Spearmen:
                            GameController.ourInstance().spearmenController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Swordsman:
                            GameController.ourInstance().swordsmanController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Rider:
                            GameController.ourInstance().riderController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Siege_Weapon:
                            GameController.ourInstance().catapultController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                        case Boat:
                            GameController.ourInstance().boatController.baseCollections.get(secondDetachment.getSide()).remove(secondDetachment);
                            break;
                    }
                    // A player detachment that held the target index, or already lost its index,
                    // clears the stored target.
                    if (secondDetachment.getSide() == Side.PLAYER && (GameController.ourInstance().indexTargetDetachment == secondDetachment.getCellDetachment().getIndexDetachment() || secondDetachment.getCellDetachment().getIndexDetachment() == -1)) {
                        GameController.ourInstance().indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(-1);
                    }

                    if (!GameController.ourInstance().interactiveController.hideUserDetachment) {
                        GameController.ourInstance().cellController.getCells()[secondDetachment.getCellDetachment().getColumn()][secondDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                    }

                    // The per-detachment totalDead counter is reset to 0 in SharedPreferences.
                    if (secondDetachment.getSide() == Side.PLAYER) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(secondDetachment.getCellDetachment().getIndexDetachment()).concat("totalDead"), 0).apply();
                    }
                    secondDetachment.dispose();
                    // Setting the local to null makes the checks further down treat this
                    // detachment as gone.
                    secondDetachment = null;
                } else {
                    // A survivor keeps its remaining units, goes back to its cell, loses its bones
                    // and is renumbered from 0.
                    secondDetachment.setIdAnim(null);
                    setDefaultPositionDetachment(secondDetachment);
                    secondDetachment.removeBones(true);
                    GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                    secondDetachment.setAct(Act.WAIT);
                    updateIndex(secondDetachment);
                }
            }

            if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().setToNullSelectedCell();
            }

            for (int i = 0; i < firstDetacment.getInfo().size(); ) {
                if (firstDetacment.getInfo().get(i).getAct() == Act.DEAD || firstDetacment.getInfo().get(i).getAct() == Act.TEST) {
                    if (firstDetacment.getModels().size() > 0) {
                        firstDetacment.getModels().remove(0);
                    }
                    if (firstDetacment.getInfo().size() > 0) {
                        GameEngineController.getSave3DRepository().update(firstDetacment.getInfo().get(i).deleteData());
                        GameEngineController.getSave3DRepository().update(firstDetacment.getInfo().get(i).deleteInfo());
                        firstDetacment.getInfo().remove(0);
                    }
                    if (firstDetacment.getGuns().size() > 0) {
                        firstDetacment.getGuns().remove(0);
                    }
                    i = 0;
                    continue;
                }
                i++;
            }

            if (firstDetacment.getInfo().size() == 0) {
                GameController.ourInstance().removeSelectedDetachment(firstDetacment.getTypeObjects(), firstDetacment);
                switch (firstDetacment.getTypeObjects()) {
                    case Archer:
                        GameController.ourInstance().archerController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Spearmen:
                        GameController.ourInstance().spearmenController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Swordsman:
                        GameController.ourInstance().swordsmanController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Rider:
                        GameController.ourInstance().riderController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Siege_Weapon:
                        GameController.ourInstance().catapultController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                    case Boat:
                        GameController.ourInstance().boatController.baseCollections.get(firstDetacment.getSide()).remove(firstDetacment);
                        break;
                }
                if (firstDetacment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(firstDetacment.getCellDetachment().getIndexDetachment()).concat("totalDead"), 0).apply();
                }
            }

            // Remaining units are placed again for the detachment's facing, 150 up for foot units
            // and 100 for riders.
            for (InstancedInfo instancedInfo : firstDetacment.getInfo()) {
                Vector3 newPosition = controlPointOnMap.getControlPointUnits(firstDetacment.getDirection(), instancedInfo.getNumberUnitsOnDetachment(),
                        instancedInfo.getCurrentCell(), firstDetacment.getInfo().size(), instancedInfo.getTypeObjects());
                if (instancedInfo.getTypeObjects() != TypeObjects.Rider) {
                    newPosition.y = newPosition.y + 150f;
                } else {
                    newPosition.y = newPosition.y + 100f;
                }
                instancedInfo.setPosition(newPosition);
            }

            // secondDetachment is replaced by firstDetacment unless it is the player's turn, the
            // first is a player detachment and the second still exists.
            if (!GameController.ourInstance().isQueuePlayer || firstDetacment.getSide() != Side.PLAYER || secondDetachment == null) {
                secondDetachment = firstDetacment;
            }

            // True when the selected detachment should move into the cell of a destroyed
            // detachment.
            boolean isReInitTarget = false;

            if (GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && firstDetacment.getInfo().size() > 0 && firstDetacment.getTypeObjects() != TypeObjects.Siege_Weapon && firstDetacment.getTypeObjects() != TypeObjects.Boat && firstDetacment.getTypeObjects() != TypeObjects.Archer && firstDetacment.getTypeObjects() != TypeObjects.Boat) {
                isReInitTarget = true;
            } else if (GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && secondDetachment.getSide() == Side.BOT && secondDetachment.getInfo().size() == 0 && secondDetachment.getTypeObjects() != TypeObjects.Boat) {
                isReInitTarget = true;
            } else if (!GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && secondDetachment.getSide() == Side.PLAYER && secondDetachment.getInfo().size() == 0 && secondDetachment.getTypeObjects() != TypeObjects.Boat) {
                isReInitTarget = true;
            }

            if (isReInitTarget) {
                // The detachment that was selected before removal is the one that moves. Boats,
                // archers and siege weapons never move this way.
                Detachment detachmentByIndex = getDetachmentByIndex(selectIndex);
                if (detachmentByIndex != null && detachmentByIndex.getTypeObjects() != TypeObjects.Boat && detachmentByIndex.getTypeObjects() != TypeObjects.Archer && detachmentByIndex.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    // The move happens only after the 3D tutorial, while user detachments are
                    // shown, when the freed cell is not sea and the destroyed detachment's
                    // potential is below 1.
                    if ((!GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().interactiveController.hideUserDetachment) && secondDetachment.getCellDetachment().getGround() != TypeObjects.Sea && secondDetachment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(detachmentByIndex, secondDetachment.getCellDetachment());
                    } else if (!GameController.ourInstance().interactiveController.hideUserDetachment && firstDetacment.getCellDetachment().getGround() != TypeObjects.Sea && firstDetacment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(detachmentByIndex, firstDetacment.getCellDetachment());
                    } else {
                        isReInitTarget = false;
                    }
                    // isReInitTarget stays true only when a swap condition held. Otherwise, and for
                    // a non-qualifying detachment, it is cleared, so the cell below is freed.
                } else {
                    if (firstDetacment.getCellDetachment().getGround() == TypeObjects.Hill && firstDetacment.getInfo().size() == 0) {
                        WorldModelsController.ourInstance().showAllEffects(TypeObjects.Hill, false);
                    }

                    isReInitTarget = false;
                }
            }

            // The cell is freed only when no detachment moved into it.
            if (firstDetacment.getInfo().size() == 0) {
                if (!isReInitTarget && !GameController.ourInstance().interactiveController.hideUserDetachment) {
                    GameController.ourInstance().cellController.getCells()[firstDetacment.getCellDetachment().getColumn()][firstDetacment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                if (firstDetacment.getSide() == Side.PLAYER && (GameController.ourInstance().indexTargetDetachment == firstDetacment.getCellDetachment().getIndexDetachment() || firstDetacment.getCellDetachment().getIndexDetachment() == -1)) {
                    GameController.ourInstance().indexTargetDetachment = -1;
                    UserSettingsController.getInstance().setTargetBot(-1);
                }

                if (firstDetacment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(firstDetacment.getCellDetachment().getIndexDetachment()).concat("totalDead"), 0).apply();
                }

                firstDetacment.dispose();
            } else {
                firstDetacment.setIdAnim(null);
                updateIndex(firstDetacment);
                setDefaultPositionDetachment(firstDetacment);
                firstDetacment.removeBones(true);
                GameController.ourInstance().removeSelectedDetachment(firstDetacment.getTypeObjects(), firstDetacment);
                firstDetacment.setAct(Act.WAIT);
            }

            // Fight, move and fire flags are cleared on this controller and on GameController.
            isFight = false;
            isMove = false;
            GameController.ourInstance().isFire = false;

            // In the tutorial the game is saved and the sword markers are removed after each
            // removal.
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                GameController.ourInstance().saveGame(GameController.ourInstance().isPause);
                GameController.ourInstance().closeGridController.removeAllSwordsPicture();
            }

            if (GameController.ourInstance().interactiveController.getStep() > -1 && GameController.ourInstance().isAllAnimationEnded()) {
                targetDetachment = null;
            }
            if (!GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot() && Map3DActivity.instance != null) {
                Map3DActivity.instance.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0) {
                            Map3DActivity.instance.enabledTurnButton();
                        }
                    }
                });
            }

            // With both sides alive, a half-second timer may start the bot's turn. That needs all
            // animations ended, no pause, no tutorial step, and the player having taken the turn
            // or having no moves left. The timer checks again before calling moveBot.
            if (!GameController.ourInstance().isAllDeathBot() && !GameController.ourInstance().isAllDeathPlayer(true)) {
                if (!GameController.ourInstance().isPause && (GameController.ourInstance().interactiveController.getStep() == -1) && GameController.ourInstance().isAllAnimationEnded() && (GameController.ourInstance().isTakeTheTurn || !GameController.ourInstance().isPlayerMovesLeft(true)) && !GameController.ourInstance().dialogMilitary && !GameController.ourInstance().isCallBot) {
                    if (taskBot == null) {
                        taskBot = new Timer.Task() {
                            @Override
                            public void run() {
                                if (!GameController.ourInstance().dialogMilitary && GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isCallBot) {
                                    GameController.ourInstance().moveBot();
                                }
                                taskBot = null;
                            }
                        };
                        Timer.schedule(taskBot, 0.5f);
                    }
                } else if (GameController.ourInstance().dialogMilitary) {
                    GameController.ourInstance().setMovingUnits(false);
                } else if (GameController.ourInstance().isAllAnimationEnded()) {
                    targetDetachment = null;
                }
            } else {
                // Winner: when both sides are wiped out, or the player is the invader and the
                // invasion has no units left, the player wins only if it is not the invader.
                // Otherwise the player wins while it still has units.
                if ((GameController.ourInstance().isAllDeathBot() && GameController.ourInstance().isAllDeathPlayer(true)) || (Map3DActivity.instance.current.getInvaderCountryId() == PlayerCountry.getInstance().getId() && !isLiveUnits(Map3DActivity.instance.current))) {
                    if (Map3DActivity.instance.current.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
                        GameController.ourInstance().isPlayerWin = true;
                    } else {
                        GameController.ourInstance().isPlayerWin = false;
                    }
                } else if (!GameController.ourInstance().isAllDeathPlayer(true)) {
                    GameController.ourInstance().isPlayerWin = true;
                } else {
                    GameController.ourInstance().isPlayerWin = false;
                }

                // endGame is skipped while paused.
                if (!GameController.ourInstance().isPause) {
                    GameController.ourInstance().endGame(true);
                }
            }
        }
        // isCalcDamage returns to 0 once removal is done.
        if (GameController.ourInstance() != null) {
            GameController.ourInstance().isCalcDamage = 0;
        }
    }

    /**
     * True when any unit count of the invasion is above zero; false for null.
     */
    private boolean isLiveUnits(Invasion current) {
        boolean result = true;
        boolean res = false;
        if (current != null) {
            if (current.getSwordsmen().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getSpearmen().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getArchers().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getHorsemen().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getSiegeWeapon().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            if (current.getWarships().compareTo(BigInteger.ZERO) > 0) {
                res = true;
            }
            result = res;
        } else {
            result = false;
        }


        return result;
    }

    /**
     * Moves a detachment with at least one unit that is not dead into the given cell. The cell
     * indices move, the effect is recalculated (NONE in trees), bones are added if missing and the
     * formation is placed. The cell is then selected and the decal follows.
     */
    private void swapPosition(Detachment removeable, Cell cell) {
        if (isAliveOneUnit(removeable)) {
            int index = removeable.getCellDetachment().getIndexDetachment();
            GameController.ourInstance().cellController.getCells()[removeable.getCellDetachment().getColumn()][removeable.getCellDetachment().getRow()].setIndexDetachment(-1);
            GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow()].setIndexDetachment(index);
            removeable.setCellDetachment(GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow()]);
            if (cell.getGround() == TypeObjects.Tree) {
                removeable.setEffect(Effect.NONE);
            } else {
                setEffect(removeable);
            }

            if (removeable.getModels().size() == 0) {
                removeable.addOnlyBones();
            }
            setDetachmentOnDefaultSide(removeable, removeable.getDirection(), cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(removeable.getDirection(), removeable.getTypeObjects()));
            GameController.ourInstance().cellController.setSelectedCell(GameController.ourInstance().cellController.getCells()[removeable.getCellDetachment().getColumn()][removeable.getCellDetachment().getRow()]);
            removeable.updatePosition();
            GameController.ourInstance().trnCircle(removeable.getCellDetachment());

            for (Objects model : removeable.getModels()) {
                model.getAnimationController().info.setCurrentCell(removeable.getCellDetachment());
            }
            if (removeable.getTestDecalActors() != null) {
                removeable.getTestDecalActors().translate(new Vector3(removeable.getCellDetachment().getX() + (removeable.getCellDetachment().getX2() - removeable.getCellDetachment().getX()) / 2,
                        400f, removeable.getCellDetachment().getZ()
                        + (removeable.getCellDetachment().getZ2() - removeable.getCellDetachment().getZ()) / 2));
            }
        }
    }

    /**
     * True when at least one unit is not DEAD; false for an empty detachment.
     */
    private boolean isAliveOneUnit(Detachment secondDetachment) {
        boolean res = false;
        boolean deadAll = true;
        for (InstancedInfo info : secondDetachment.getInfo()) {
            if (info.getAct() != Act.DEAD) {
                deadAll = false;
                break;
            }
        }
        res = !deadAll;
        return res;
    }

    /**
     * alpha2 uses the move speed of the first selected detachment's type, so selectedDetachment
     * must not be empty. Each decal moves from its base position toward newPosition by alpha2.
     */
    private void updateUIPosition(Vector3 newPosition, float deltaTime) {
        alpha2 += deltaTime * GameController.ourInstance().getmoveSpeed(selectedDetachment.get(0).getInfo().get(0).getTypeObjects());
        for (Detachment detachment : selectedDetachment) {
            if (detachment.getTestDecalActors() != null) {
                detachment.getTestDecalActors().translate(new Vector3(detachment.getTestDecalActors().getPositionBase().lerp(newPosition, alpha2)));
            }
        }
    }

    /**
     * renderDamageAnimation passes GameController's camera axis value as the float named
     * deltaTime, and drawAnimation uses it as the decal and label rotation. Depth writes are
     * switched off so the effects do not hide the models behind them.
     */
    public void renderWoundAnimation(Camera camera, float deltaTime, TypeObjects typeObjects) {
        for (WoundObject woundObject : wounds) {
            Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl20.glDepthMask(false);
            // Siege weapons and boats use the explosion animation, advanced at 0.1 of frame time.
            // Other types use the wound animation at 0.2.
            if (typeObjects == TypeObjects.Siege_Weapon || typeObjects == TypeObjects.Boat) {
                if (!GameController.ourInstance().bangAnimation.isAnimationFinished(woundObject.getStateTime())) {
                    float deltaTime2 = Gdx.graphics.getDeltaTime() * 0.1f;
                    drawAnimation(GameController.ourInstance().bangAnimation, camera, deltaTime, deltaTime2, woundObject, typeObjects);
                } else {
                    // A finished entry is removed, other finished entries are swept, and isDead
                    // clears once none remain.
                    wounds.remove(woundObject);
                    checkForEndManyDamageAnimation(GameController.ourInstance().bangAnimation);
                    stopWoundAnim();
                }
            } else {
                if (!GameController.ourInstance().woundAnimation.isAnimationFinished(woundObject.getStateTime())) {
                    float deltaTime2 = Gdx.graphics.getDeltaTime() * 0.2f;
                    drawAnimation(GameController.ourInstance().woundAnimation, camera, deltaTime, deltaTime2, woundObject, typeObjects);
                } else {
                    wounds.remove(woundObject);
                    checkForEndManyDamageAnimation(GameController.ourInstance().woundAnimation);
                    stopWoundAnim();
                }
            }
        }
    }

    /**
     * Iterating the copy-on-write list works on a snapshot, so removing entries inside the loop is
     * allowed.
     */
    private void checkForEndManyDamageAnimation(Animation<TextureRegion> animation) {
        for (WoundObject woundObject : wounds) {
            if (animation.isAnimationFinished(woundObject.getStateTime())) {
                wounds.remove(woundObject);
            }
        }
    }

    /**
     * Draws one frame of an effect above the target cell, plus a label showing the damage. The x
     * position works out to the cell's X2 minus 200 and z to the cell centre minus 100. Each call
     * advances the entry's state time and lifts it 80 units per second; types other than siege
     * weapons and boats draw 500 higher.
     */
    private synchronized void drawAnimation(Animation<TextureRegion> animation, Camera camera, float rotationX, float stateTime, WoundObject woundObject, TypeObjects typeObjects) {

        //если позиция не null
        if (woundObject.getPosition() != null) {
            Vector3 position = new Vector3(woundObject.getPosition().getX() + (woundObject.getPosition().getX2() - woundObject.getPosition().getX() - 200), 600, woundObject.getPosition().getZ() + (woundObject.getPosition().getZ2() - woundObject.getPosition().getZ()) / 2 - 100);
            woundObject.setStateTime(woundObject.getStateTime() + stateTime);
            woundObject.setY(woundObject.getY() + Gdx.graphics.getDeltaTime() * 80);

            // The shared decal is flushed at once, so each entry is drawn before the next one
            // reuses it.
            GameController.ourInstance().decal.setTextureRegion(animation.getKeyFrame(woundObject.getStateTime()));

            GameController.ourInstance().cameraGroupStrategy.setCamera(camera);
            if ((typeObjects != TypeObjects.Boat) && (typeObjects != TypeObjects.Siege_Weapon)) {
                GameController.ourInstance().decal.setPosition(position.x, woundObject.getY() + 500, position.z);
            } else
                GameController.ourInstance().decal.setPosition(position.x, woundObject.getY(), position.z);
            GameController.ourInstance().decalBatch.setGroupStrategy(GameController.ourInstance().cameraGroupStrategy);
            GameController.ourInstance().decal.setRotation(0, rotationX, 0);
            GameController.ourInstance().decalBatch.add(GameController.ourInstance().decal);
            GameController.ourInstance().decalBatch.flush();

            GameController.ourInstance().spriteBatch.setProjectionMatrix(camera.combined);

            GameController.ourInstance().spriteBatch.getTransformMatrix().idt().trn(position.x + 50, woundObject.getY() + 500, position.z + 25).rotate(Vector3.X, rotationX);
            GameController.ourInstance().spriteBatch.begin();
            woundObject.getLabel().setText("- " + woundObject.getDamage());
            woundObject.getLabel().draw(GameController.ourInstance().spriteBatch, 1);
            GameController.ourInstance().spriteBatch.end();
        } else {
            // Entries without a cell are dropped.
            removeWoundObject(woundObject);
            stopWoundAnim();
        }

    }

    public void stopWoundAnim() {
        if (wounds.size() == 0) {
            isDead = false;
        }
    }

    /**
     * Per-frame clip update for one detachment. With a living target it also moves arrows, cores,
     * weapons and torches with the animated bones; without one it only keeps cores or weapons on
     * the bones. Any exception is logged under Error3D and ends the update for that frame.
     */
    private void updateAnimation(float delta, Detachment detachment, TypeObjects typeObject) {
        Vector3 translation = new Vector3();
        Matrix4 storeNodeRotation = new Matrix4();
        countCallAnim++;

        try {
            for (int i = 0; i < detachment.getModels().size(); i++) {
                // Weapons are hidden while a model carries a torch.
                if (detachment.getGuns().size() > 0) {

                    if (!detachment.getModels().get(i).isFire) {
                        detachment.getGuns().get(i).setRender(true);
                        detachment.getGuns().get(i).setVisible(true);
                    } else {
                        detachment.getGuns().get(i).setRender(false);
                        detachment.getGuns().get(i).setVisible(false);

                    }

                }
                if ((targetDetachment != null) && (targetDetachment.getInfo().size() > 0)) {
                    detachment.getModels().get(i).getAnimationController().update(delta);
                    // A dying rider also advances its separate rider controller.
                    if ((typeObject == TypeObjects.Rider) && (detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null)) {
                        if ((detachment.getModels().get(i).getAnimationController().current != null)
                                && (detachment.getModels().get(i).getAnimationController().current.animation.id
                                .contains(ConstantsMap.getAnimationDeadId(TypeObjects.Rider)))) {
                            ((Rider) detachment.getModels().get(i)).getController().update(delta);
                        }
                    }

                    // Before 1.5 seconds of the archer attack clip, the arrow follows bone 14 of
                    // the clip, lowered by 200.
                    if ((detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains("metarig.005|attck"))) && ((detachment.getModels().get(i).getAnimationController().current.time < 1.5f)) && (typeObject == TypeObjects.Archer)) {
                        storeNodeRotation.set(detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getTranslation(new Vector3()),
                                detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getRotation(new Quaternion(), true));
                        ((Archer) detachment.getModels().get(i)).getArrow().transform.set(detachment.getModels().get(i).transform.getTranslation(new Vector3()), detachment.getModels().get(i).transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
                        translation = ((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(translation);
                        translation.y -= 200;

                        ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(translation);

                        translateGuns(detachment, typeObject);
                    } else if ((detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains("metarig.005|attck"))) && ((detachment.getModels().get(i).getAnimationController().current.time > 1.5f)) && (typeObject == TypeObjects.Archer) && !isArrowShot) {
                        // After 1.5 seconds the arrow is launched once: targets are picked, the
                        // arrow is aimed and the shot sound plays. isArrowShot blocks a repeat.
                        setEverythingTarget(detachment);
                        setRotateForArrow(detachment);
                        GameController.ourInstance().setOnlyWound(TypeObjects.Archer);
                        setStartPositionArrow(detachment);
                        if (UserSettingsController.isPlayMusic()) {
                            GameController.ourInstance().soundManager.playArchery();
                        }
                        isArrowShot = true;
                    } else if ((isAttack) && ((detachment.getModels().get(i).getAnimationController().current != null)) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((typeObject == TypeObjects.Boat) || (typeObject == TypeObjects.Siege_Weapon))) {

                        // Boat and siege attacks keep the core on the launching bone.
                        trnCore(detachment.getModels().get(i), detachment.getTypeObjects());

                    } else if ((detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && (detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains(ConstantsMap.getAnimationAttackId(typeObject, false)) || detachment.getModels().get(i).getAnimationController().current.animation.id
                            .contains(ConstantsMap.getAnimationDeadId(typeObject))) && ((typeObject != TypeObjects.Boat) && (typeObject != TypeObjects.Siege_Weapon) && ((targetDetachment == null) || (targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat)))) {

                        // Melee attack and death clips keep weapons in the hands unless the target
                        // is a boat.
                        translateGuns(detachment, typeObject);
                    } else if (isAttack && ((typeObject != TypeObjects.Boat) && (typeObject != TypeObjects.Archer) && (typeObject != TypeObjects.Siege_Weapon)) && (detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null) && ((targetDetachment == null) || (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat))) {
                        // Melee units attacking a boat hold a torch at the left hand, offset by x
                        // −70, y +5 and z +50.
                        Node node = detachment.getModels().get(i).getNode("hand.L", true, true);

                        storeNodeRotation.set(detachment.getModels().get(i).transform).mul(node.globalTransform);
                        translation = storeNodeRotation.getTranslation(new Vector3());
                        translation.z += 50;
                        translation.x -= 70;
                        translation.y += 5;

                        detachment.getModels().get(i).getUnitsTorch().transform.setTranslation(translation);

                        // At 1.3 seconds isAttackBoat becomes 4, so render starts translateTorch
                        // and this fight update stops.
                        if ((detachment.getModels().get(i).getAnimationController().current.time >= 1.3f) && (isAttackBoat != 4)) {
                            isAttackBoat = 4;
                            isFight = false;
                            isMove = false;
                        }
                    }
                } else {
                    if ((detachment.getModels().get(i).getAnimationController().current != null)) {

                        if ((typeObject == TypeObjects.Boat) || (typeObject == TypeObjects.Siege_Weapon)) {
                            trnCore(detachment.getModels().get(i), detachment.getTypeObjects());

                        } else
                            translateGuns(detachment, typeObject);
                        if ((typeObject == TypeObjects.Rider) && (detachment.getModels().get(i).getAnimationController().current != null) && (detachment.getModels().get(i).getAnimationController().current.animation != null)) {

                            if ((detachment.getModels().get(i).getAnimationController().current != null)
                                    && (detachment.getModels().get(i).getAnimationController().current.animation.id
                                    .contains(ConstantsMap.getAnimationDeadId(TypeObjects.Rider)))) {
                                ((Rider) detachment.getModels().get(i)).getController().update(delta);
                            }
                        }

                        // Without a target the clip still advances after the attachments are
                        // placed.
                        detachment.getModels().get(i).getAnimationController().update(delta);
                    }
                }
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage());
        }

    }

    /**
     * Places a boat or catapult core on bone 1 of the current clip in world space, then lifts it
     * 50 and moves it 10 in z. The current animation must not be null.
     */
    private void trnCore(Objects models, TypeObjects typeObject) {
        Vector3 translation = new Vector3();
        Matrix4 storeNodeRotation = new Matrix4();


        if (typeObject == TypeObjects.Boat) {

            storeNodeRotation.set(models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getTranslation(new Vector3()),
                    models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getRotation(new Quaternion(), true));
            ((Boat) models).getCore().transform.set(models.transform.getTranslation(new Vector3()), models.transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
            translation = ((Boat) models).getCore().transform.getTranslation(translation);

        } else {
            storeNodeRotation.set(models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getTranslation(new Vector3()),
                    models.getAnimationController().current.animation.nodeAnimations.get(1).node.globalTransform.getRotation(new Quaternion(), true));
            ((Catapult) models).getCore().transform.set(models.transform.getTranslation(new Vector3()), models.transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
            translation = ((Catapult) models).getCore().transform.getTranslation(translation);

        }
        translation.y += 50;
        translation.z += 10;

        if (typeObject == TypeObjects.Boat) {
            ((Boat) models).getCore().transform.setTranslation(translation);

        } else
            ((Catapult) models).getCore().transform.setTranslation(translation);
    }

    /**
     * Places each weapon at its model's hand bone, hl for riders and hand.L for other types, in
     * world space; siege weapons and boats have none. Rotation follows only while a clip other
     * than walking is set. The guns list must be at least as long as the models list.
     */
    private void translateGuns(Detachment detachment, TypeObjects typeObject) {

        for (int i = 0; i < detachment.getModels().size(); i++) {
            if ((typeObject != TypeObjects.Siege_Weapon) && (typeObject != TypeObjects.Boat)) {
                Node node;
                Matrix4 storeNodeRotation = new Matrix4();
                if (typeObject == TypeObjects.Rider) {
                    node = detachment.getModels().get(i).getNode("hl", true, true);
                } else
                    node = detachment.getModels().get(i).getNode("hand.L", true, true);
                if (node != null) {
                    storeNodeRotation.set(detachment.getModels().get(i).transform).mul(node.globalTransform);
                    Vector3 vector = storeNodeRotation.getTranslation(new Vector3());


                    // Archer bows drop 20 and shift 25 in z for DOWN and TOP facings.
                    if (typeObject == TypeObjects.Archer) {
                        vector.y -= 20;
                        if (detachment.getDirection() == Position.DOWN) {
                            vector.z += 25;
                        } else if (detachment.getDirection() == Position.TOP) {
                            vector.z -= 25;
                        }
                    }

                    // On hills weapons drop 20. Three-model detachments get extra shifts by
                    // facing, and riders also by unit index.
                    if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                        vector.y -= 20;
                        if (detachment.getModels().size() == 3) {
                            if ((detachment.getDirection() == Position.LEFT) && (typeObject != TypeObjects.Rider)) {
                                vector.z += 15;
                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.RIGHT)) {
                                if (i < 2) {
                                    vector.z -= 15;
                                }
                                vector.x += 10;
                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.LEFT)) {
                                if (i < 2) {
                                    vector.z += 15;
                                }
                                vector.x += 10;
                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.TOP)) {
                                vector.x -= 10;
                                vector.y -= 30;

                            } else if ((typeObject == TypeObjects.Rider) && (detachment.getDirection() == Position.DOWN)) {
                                vector.x += 10;
                                vector.y -= 30;

                            }
                        }
                    }

                    detachment.getGuns().get(i).setPosition(vector);

                    // The world transform of the bone, without scale, feeds the weapon angles
                    // below.
                    if ((detachment.getIdAnim() != null) && (!detachment.getIdAnim().contains(ConstantsMap.getAnimationWalkId(typeObject)))) {

                        storeNodeRotation.set(node.globalTransform.getTranslation(new Vector3()), node.globalTransform.getRotation(new Quaternion(), true));
                        Matrix4 wsTransform = new Matrix4().set(detachment.getModels().get(i).transform.getTranslation(new Vector3()), detachment.getModels().get(i).transform.getRotation(new Quaternion(), true)).mul(storeNodeRotation);
                        //_________________________Rotate_weapon_____________________________
                        if (detachment.getTypeObjects() != TypeObjects.Rider) {
                            // Attack clips: archers and swordsmen take the bone roll, flipped or
                            // offset by π depending on facing, while archers facing DOWN or TOP
                            // get a fixed ±π/2 about z. Example: a left-facing swordsman with roll
                            // 0.3 gets π − 0.3, about 2.84.
                            if ((detachment.getIdAnim().contains(ConstantsMap.getAnimationAttackId(typeObject, false)))) {
                                if (((detachment.getTypeObjects() == TypeObjects.Archer) || (detachment.getTypeObjects() == TypeObjects.Swordsman))) {
                                    if ((detachment.getDirection() == Position.RIGHT) || (detachment.getDirection() == Position.VERTICAL_RIGHT) || (detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT) || (detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT)) {
                                        detachment.getGuns().get(i).setRotate(-wsTransform.getRotation(new Quaternion()).getRollRad(), 0, 0);
                                    } else if ((detachment.getDirection() == Position.LEFT) || (detachment.getDirection() == Position.VERTICAL_LEFT) || (detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) || (detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT)) {
                                        float angle = -wsTransform.getRotation(new Quaternion()).getRollRad();
                                        detachment.getGuns().get(i).setRotate((MathUtils.PI + angle), 0, 0);
                                    } else if ((detachment.getDirection() == Position.DOWN) || (detachment.getDirection() == Position.HORIZONTAL_DOWN)) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(i).setRotate(0, 0, -MathUtils.PI / 2);

                                        } else {
                                            float angle = detachment.getTypeObjects() == TypeObjects.Swordsman ? 0 : wsTransform.getRotation(new Quaternion()).getRollRad();
                                            detachment.getGuns().get(i).setRotate(angle, 0, 0);

                                        }
                                    } else if ((detachment.getDirection() == Position.TOP) || (detachment.getDirection() == Position.HORIZONTAL_TOP)) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(i).setRotate(0, 0, MathUtils.PI / 2);

                                        } else {
                                            float angle = wsTransform.getRotation(new Quaternion()).getRollRad();
                                            angle = detachment.getTypeObjects() == TypeObjects.Swordsman ? MathUtils.PI / 2 - angle : angle;
                                            detachment.getGuns().get(i).setRotate(angle, 0, 0);

                                        }
                                    }
                                }
                            } else if (detachment.getIdAnim().contains(ConstantsMap.getAnimationDeadId(typeObject))) {
                                // Death clips take the bone roll with a sign set by facing;
                                // spearmen use the opposite sign.
                                float angle = (typeObject == TypeObjects.Spearmen) ?
                                        ((detachment.getDirection() == Position.RIGHT) || (detachment.getDirection() == Position.DOWN)) ? -wsTransform.getRotation(new Quaternion()).getRollRad() : wsTransform.getRotation(new Quaternion()).getRollRad() :
                                        ((detachment.getDirection() == Position.RIGHT) || (detachment.getDirection() == Position.DOWN)) ? wsTransform.getRotation(new Quaternion()).getRollRad() : -wsTransform.getRotation(new Quaternion()).getRollRad();
                                detachment.getGuns().get(i).setRotate(angle, 0, 0);

                            } else
                                detachment.getGuns().get(i).setRotate(wsTransform.getRotation(new Quaternion()).getRollRad(), wsTransform.getRotation(new Quaternion()).getPitchRad(), wsTransform.getRotation(new Quaternion()).getYawRad());
                        } else {
                            // Riders take only the bone pitch: on x for RIGHT and LEFT, and on y
                            // for TOP and DOWN.
                            if (detachment.getDirection() == Position.RIGHT) {
                                detachment.getGuns().get(i).setRotate(wsTransform.getRotation(new Quaternion()).getPitchRad(), 0, 0);
                            } else if (detachment.getDirection() == Position.TOP) {
                                detachment.getGuns().get(i).setRotate(0, wsTransform.getRotation(new Quaternion()).getPitchRad(), 0);
                            } else if (detachment.getDirection() == Position.LEFT) {
                                detachment.getGuns().get(i).setRotate(-wsTransform.getRotation(new Quaternion()).getPitchRad(), 0, 0);
                            } else
                                detachment.getGuns().get(i).setRotate(0, -wsTransform.getRotation(new Quaternion()).getPitchRad(), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the clip on every model and records it as the detachment's clip. Attack and death clips
     * play at the type's speed and other clips 2 faster. Example: speed 3 gives walk and wound
     * clips a speed of 5.
     */
    public void setAnimation(Detachment detachment, String animName) {
        detachment.setIdAnim(animName);
        for (int i = 0; i < detachment.getModels().size(); i++) {
            detachment.getModels().get(i).getAnimationController().setAnimation(animName, 1, (!animName.contains(ConstantsMap.getAnimationAttackId(detachment.getTypeObjects(), false)) && !animName.contains(ConstantsMap.getAnimationDeadId(detachment.getTypeObjects()))) ?
                    GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()) + 2 :
                    GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()), this);
        }
    }

    /**
    * Module for add animate units in 3D model.
    * Creating a general detachment, arranging into sub-detachments, placing cells for battle formation, guns
    *
    * In the first cycle created 3 sub-detachments or fewer. In EnumMap add new detachment.
    * In the second cycle, if the common potential of detachment is less than 3.
    * The potential of each department must be greater than 0, so we create only 3 sub-detachments.
    * The following is the recording of the initial characteristics of the detachment -
    * potential, effects, etc.
    * Third cycle - review of all units in the sub-detachment. Add guns for each unit
    *
    */
    public void addUnits(Side side, float angle, Vector3 enemyTrainCargoPosition, TypeObjects typeObjects, int count, BigInteger armyPotential, boolean render) {
        BigInteger countBattleUnitsIncomingDetachmentCopy = armyPotential;

        // A bot with potential and no requested count gets 1 to 3 detachments at random.
        if (side == Side.BOT && countBattleUnitsIncomingDetachmentCopy.compareTo(BigInteger.ZERO) > 0 && count == 0)
            count = MathUtils.random(1, 3);

        // There are never more detachments than potential: below 3 at most 2, below 2 at most 1.
        // Example: potential 1 with count 3 becomes 1.
        if (countBattleUnitsIncomingDetachmentCopy.compareTo(new BigInteger(String.valueOf(3))) < 0 && count > 2) {
            count = 2;
        }

        if (countBattleUnitsIncomingDetachmentCopy.compareTo(new BigInteger(String.valueOf(2))) < 0 && count > 1) {
            count = 1;
        }

        for (int r = 0; r < count; r++) {
            Detachment d = new Detachment();
                Cell cell;
                if (typeObjects != TypeObjects.Boat) {
                     cell = GameController.ourInstance().worldModelsController.getFreeCell(side);
                } else {
                     cell = GameController.ourInstance().worldModelsController.getFreeCellForBoat(side, count);
                }
                d.setSide(side);
                d.setTypeObjects(typeObjects);
                // Three-way split: the last part rounds up. When potential % 3 is 1 the first two
                // round down; otherwise the first rounds down and the second up. Examples: 10
                // gives 3, 3, 4; 11 gives 3, 4, 4; 12 gives 4, 4, 4. A two-way split of 7 gives 3
                // and 4.
                if(count == 3) {
                    if (r == 2) {
                        d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, RoundingMode.UP).toBigInteger());
                    } else if (armyPotential.intValue() % 3 == 1) {
                        d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, RoundingMode.DOWN).toBigInteger());
                    } else {
                        RoundingMode roundingMode = r == 0 ? RoundingMode.DOWN : RoundingMode.UP;
                        d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, roundingMode).toBigInteger());
                    }
                } else if(count == 2) {
                    RoundingMode roundingMode = r == 0 ? RoundingMode.DOWN : RoundingMode.UP;
                    d.setArmyPotential(new BigDecimal(armyPotential).divide(BigDecimal.valueOf(count), 0, roundingMode).toBigInteger());
                } else {
                    d.setArmyPotential(armyPotential);
                }

                float z = 0;
                // Boats sit at the cell centre in z, shifted 100 toward one edge for the player
                // and 70 toward the other for the bot.
                if (typeObjects == TypeObjects.Boat && side == Side.PLAYER) {
                    z = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 - 100;
                } else if (typeObjects == TypeObjects.Boat && side == Side.BOT) {
                    z = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 + 70;
                }

                // Models per detachment: one for siege weapons and boats, otherwise 3 from
                // potential 3 up, 2 at potential 2 and 1 below that.
                BigInteger countBattleUnitsPerDetachment = BigInteger.ONE;
                if (typeObjects == TypeObjects.Siege_Weapon || typeObjects == TypeObjects.Boat) {
                    countBattleUnitsPerDetachment = BigInteger.ONE;
                } else {
                    if (d.getArmyPotential().compareTo(BigInteger.valueOf(3)) >= 0) {
                        countBattleUnitsPerDetachment = BigInteger.valueOf(3);
                    } else if (d.getArmyPotential().compareTo(BigInteger.valueOf(2)) < 0) {
                        countBattleUnitsPerDetachment = BigInteger.ONE;
                    } else if (d.getArmyPotential().compareTo(BigInteger.valueOf(3)) < 0) {
                        countBattleUnitsPerDetachment = BigInteger.valueOf(2);
                    } else {
                        countBattleUnitsPerDetachment = countBattleUnitsIncomingDetachmentCopy;
                    }
                }

                for (int j = 0; j < countBattleUnitsPerDetachment.intValue(); j++) {
                    // Bots form facing LEFT and players facing RIGHT. Boats sit at a fixed point
                    // near the cell centre instead of a formation slot.
                    if (typeObjects != TypeObjects.Boat) {
                        d.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeObjects, controlPointOnMap.getControlPointUnits(side == Side.BOT ? Position.LEFT : Position.RIGHT, j, cell, d.getArmyPotential().compareTo(BigInteger.valueOf(3)) > 0 ? 3 : countBattleUnitsPerDetachment.intValue(), typeObjects), cell, angle, enemyTrainCargoPosition, j));
                    } else {
                        d.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeObjects, new Vector3(cell.getX2() - (cell.getX2() - cell.getX()) / 2 + 80, 5, z), cell, angle, enemyTrainCargoPosition, j));
                    }
                }

                BigInteger potenialCount = BigInteger.ONE;
                // Each unit stores an equal share of the potential to ten decimals, plus the
                // starting potential. Example: 10 over three units gives 3.3333333333 each;
                // addUnitsAfterSave adds the shares back together.
                final BigDecimal divDetachmentPotential = new BigDecimal(d.getArmyPotential())
                                                       .divide(BigDecimal.valueOf(d.getInfo().size()),
                                                               10, RoundingMode.HALF_UP);
                final BigDecimal startArmyPotential = new BigDecimal(d.getArmyPotential());

                for (final InstancedInfo instancedInfo : d.getInfo()) {
                    instancedInfo.setPartDetachmentPotential(divDetachmentPotential);
                    instancedInfo.setPartStartArmyPotential(startArmyPotential);
                    instancedInfo.setAct(Act.LIVE);
                }

                // A side's list is created with its first detachment.
                if (!baseCollections.containsKey(side)) {
                    CopyOnWriteArrayList<Detachment> collectionDetachments = new CopyOnWriteArrayList<>();
                    collectionDetachments.add(d);
                    baseCollections.put(side, collectionDetachments);
                } else {
                    baseCollections.get(side).add(d);
                }

                // The initial effect follows the setEffect rules; boats always get NONE.
                if (typeObjects != TypeObjects.Boat) {
                    if (cell.getGround() == TypeObjects.Tree) {
                        d.setEffect(Effect.SPY);
                    } else if (cell.getGround() == TypeObjects.Hill && typeObjects == TypeObjects.Archer) {
                        d.setEffect(Effect.ATTACK);
                    } else if (d.getTypeObjects() == TypeObjects.Rider && cell.getGround() != TypeObjects.Hill) {
                        d.setEffect(Effect.POWER);
                    } else if (d.getTypeObjects() == TypeObjects.Rider && cell.getGround() == TypeObjects.Hill) {
                        d.setEffect(Effect.NONE);
                    } else {
                        d.setEffect(Effect.NONE);
                    }
                } else {
                    d.setEffect(Effect.NONE);
                }

                d.setCellDetachment(cell);
                // The detachment starts with its type's steps, facing LEFT for bots and RIGHT for
                // players.
                d.setCountStep(ConstantsMap.getStepsByType(typeObjects));
                d.setDirection(side == Side.BOT ? Position.LEFT : Position.RIGHT);
                d.updateHpDetachment();

                float offsetHeight = 0;
                float angleGun = 0;
                // Weapon tilt by type: 30 for swordsmen and riders, 90 for spearmen, and -90 for
                // archers, whose bows also sit 15 higher.
                if (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider) {
                    angleGun = 30f;
                } else if (typeObjects == TypeObjects.Spearmen) {
                    angleGun = 90f;
                } else if (typeObjects == TypeObjects.Archer) {
                    angleGun = -90f;
                    offsetHeight = 15f;
                }

                Vector3 group1;

                Vector3 gun;

                // One weapon per unit, placed at the hand point for the unit's facing and rotated
                // by rotateGuns.
                if (!(typeObjects == TypeObjects.Siege_Weapon) && !(typeObjects == TypeObjects.Boat)) {
                    for (int k = 0; k < d.getInfo().size(); k++) {
                        group1 = d.getInfo().get(k).getDirection() == Position.RIGHT ? controlPointOnMap.getPositionRightHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size()) :
                                d.getInfo().get(k).getDirection() == Position.LEFT ? controlPointOnMap.getPositionLeftHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size()) :
                                        d.getInfo().get(k).getDirection() == Position.TOP ? controlPointOnMap.getPositionTopHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size()) :
                                                controlPointOnMap.getPositionBottomHand(d.getInfo().get(k).getPosition(), d.getInfo().get(k).getTypeObjects(), d.getCellDetachment().getGround(), d.getInfo().size());
                        gun = group1;
                        d.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody(ConstantsMap.getGunByModel(typeObjects), gun, cell, offsetHeight, 0, angleGun));

                        rotateGuns(d.getGuns().get(k), d.getDirection(), d.getInfo().get(0).getTypeObjects());
                    }
                }

                // This uses the call's total potential, not this detachment's share: siege units
                // are placed again 10 higher.
                if (armyPotential.compareTo(BigInteger.valueOf(3)) <= 0) {
                    if (typeObjects == TypeObjects.Siege_Weapon) {
                        for (final InstancedInfo instancedInfo : d.getInfo()) {
                            final Vector3 offsetUnits = controlPointOnMap.getControlPointUnits(d.getDirection(),
                                                                                            instancedInfo.getNumberUnitsOnDetachment(),
                                                                                            instancedInfo.getCurrentCell(), d.getInfo().size(), instancedInfo.getTypeObjects());
                            offsetUnits.y += 10;
                            instancedInfo.setPosition(offsetUnits);
                        }
                    }
                }

                // Three-unit formations lift rider and swordsman weapons 20; swordsman weapons
                // also move 5 in z.
                if (d.getInfo().size() == 3 && !(d.getTypeObjects() == TypeObjects.Siege_Weapon) && !(d.getTypeObjects() == TypeObjects.Boat)) {
                    for (final InstancedInfo instancedInfo : d.getInfo()) {
                        final Vector3 offsetGun = new Vector3(d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).getPosition());
                        if (d.getTypeObjects() == TypeObjects.Rider) {
                            offsetGun.y += 20;
                        }

                        if (d.getTypeObjects() == TypeObjects.Swordsman) {
                            offsetGun.z += 5;
                            offsetGun.y += 20;
                        }

                        d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).setPosition(offsetGun);
                    }
                }

                // On hills, smaller formations lift swordsman weapons 10 and lower rider weapons
                // 10. Three-unit formations lower spearman weapons 20 and swordsman or rider
                // weapons 40.
                if (!(d.getTypeObjects() == TypeObjects.Siege_Weapon) && !(d.getTypeObjects() == TypeObjects.Boat) && d.getCellDetachment().getGround() == TypeObjects.Hill) {
                    // fix position guns in ground hill
                    for (final InstancedInfo instancedInfo : d.getInfo()) {
                        final Vector3 offsetGun = new Vector3(d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).getPosition());
                        if (d.getInfo().size() < 3) {
                            if (d.getTypeObjects() == TypeObjects.Swordsman) {
                                offsetGun.y += 10;
                            } else if (d.getTypeObjects() == TypeObjects.Rider) {
                                offsetGun.y -= 10;
                            }
                        } else {
                            if (d.getTypeObjects() == TypeObjects.Spearmen) {
                                offsetGun.y -= 20;
                            } else if (d.getTypeObjects() == TypeObjects.Swordsman || d.getTypeObjects() == TypeObjects.Rider) {
                                offsetGun.y -= 40;
                            }
                        }

                        d.getGuns().get(instancedInfo.getNumberUnitsOnDetachment()).setPosition(offsetGun);
                    }
                }

                // Hidden detachments are neither drawn nor counted as visible, and are put in
                // TEST.
                if (!render) {
                    for (int mi = 0; mi < d.getInfo().size(); mi++) {
                        d.getInfo().get(mi).setVisible(false);
                        d.getInfo().get(mi).setRender(false);

                        if (d.getGuns().size() > 0) {
                            d.getGuns().get(mi).setVisible(false);
                            d.getGuns().get(mi).setRender(false);
                        }

                        d.setAct(Act.TEST);
                    }
                }
        }
    }

    /**
     * Rotates a gun model according to the facing direction and the unit type.
     * */
    private void rotateGuns(InstancedInfo gun, Position position, TypeObjects typeObjects) {
        // Angles are in radians. Example: a swordsman facing LEFT gets a roll of -30 × π/180,
        // about -0.524.
        if (position == Position.TOP && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gun.setRotate(0, 30 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.DOWN && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gun.setRotate(0, -30 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.LEFT && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gun.setRotate(-30 * MathUtils.degreesToRadians, 0, 0);
        } else if (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider) {
            gun.setRotate(30 * MathUtils.degreesToRadians, 0, 0);
        } else if (position == Position.TOP && typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(0, 90 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.DOWN && typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(0, -90 * MathUtils.degreesToRadians, 0);
        } else if (position == Position.LEFT && typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(-90 * MathUtils.degreesToRadians, 0, 0);
        } else if (typeObjects == TypeObjects.Spearmen) {
            gun.setRotate(90 * MathUtils.degreesToRadians, 0, 0);
        } else if ((position == Position.TOP || position == Position.DOWN)
                && typeObjects == TypeObjects.Archer) {
            gun.setRotate(-90 * MathUtils.degreesToRadians,
                    90 * MathUtils.degreesToRadians, 0);
        } else if (typeObjects == TypeObjects.Archer) {
            gun.setRotate(-90 * MathUtils.degreesToRadians,
                    0, 5 * MathUtils.degreesToRadians);
        }
    }

    /**
     * Rebuilds one detachment from its saved unit rows. Units are renumbered and shown, and their
     * potential shares are added up. A total below 1 deletes the saved rows instead. Example:
     * three shares of 3.3333333333 add up to 9.9999999999, which rounds half up to 10.
     */
    public void addUnitsAfterSave(CopyOnWriteArrayList<InstancedInfo> instancedInfoArrayList) {
        if (instancedInfoArrayList.size() > 0) {
            BigDecimal armyPotential = BigDecimal.ZERO;
            for (int i = 0; i < instancedInfoArrayList.size(); i++) {
                instancedInfoArrayList.get(i).setNumberUnitsOnDetachment(i);
                instancedInfoArrayList.get(i).setRender(true);
                instancedInfoArrayList.get(i).setVisible(true);
                armyPotential = armyPotential.add(instancedInfoArrayList.get(i).getPartDetachmentPotential());
            }

            // toBigInteger truncates, so a total of 0.9 counts as zero and the rows are deleted.
            if (armyPotential.toBigInteger().compareTo(BigInteger.ZERO) > 0) {

                Detachment detachment = new Detachment();
                detachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[instancedInfoArrayList.get(0).getCurrentCell().getColumn()][instancedInfoArrayList.get(0).getCurrentCell().getRow()]);
                detachment.setSide(instancedInfoArrayList.get(0).getSide());
                detachment.addUnitsToDetachment(instancedInfoArrayList);

                detachment.setCountStep(instancedInfoArrayList.get(0).getSteps());
                detachment.setTypeObjects(instancedInfoArrayList.get(0).getTypeObjects());
                // The act of the first saved unit decides: TEST stays TEST, and anything else
                // becomes WAIT.
                if(instancedInfoArrayList.get(0).getAct() != Act.TEST) {
                    detachment.setAct(Act.WAIT);
                } else {
                    detachment.setAct(Act.TEST);
                }

                detachment.setDirection(instancedInfoArrayList.get(0).getDirection());
                detachment.setArmyPotential(armyPotential.setScale(0, RoundingMode.HALF_UP).toBigInteger());

                if (!baseCollections.containsKey(detachment.getSide())) {
                    CopyOnWriteArrayList<Detachment> collectionDetachments = new CopyOnWriteArrayList<>();
                    collectionDetachments.add(detachment);
                    baseCollections.put(detachment.getSide(), collectionDetachments);
                } else {
                    baseCollections.get(detachment.getSide()).add(detachment);
                }

                // Same effect rules as setEffect; a rider on a hill falls through to NONE.
                if (detachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                    detachment.setEffect(Effect.SPY);
                } else if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer) {
                    detachment.setEffect(Effect.ATTACK);
                } else if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getCellDetachment().getGround() != TypeObjects.Hill) {
                    detachment.setEffect(Effect.POWER);
                } else {
                    detachment.setEffect(Effect.NONE);
                }

                float offsetHeight = 0;
                float angleGun = 0;
                if (instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Swordsman || instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Rider) {
                    angleGun = 30f;
                } else if (instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Spearmen) {
                    angleGun = 90f;
                } else if (instancedInfoArrayList.get(0).getTypeObjects() == TypeObjects.Archer) {
                    offsetHeight = 5f;
                    angleGun = -90f;
                }

                Vector3 group1;

                Vector3 gun;
                if (!(detachment.getTypeObjects() == TypeObjects.Siege_Weapon) && !(detachment.getTypeObjects() == TypeObjects.Boat)) {
                    for (int k = 0; k < detachment.getInfo().size(); k++) {
                        group1 = detachment.getDirection() == Position.RIGHT ? controlPointOnMap.getPositionRightHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                                detachment.getDirection() == Position.LEFT ? controlPointOnMap.getPositionLeftHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                                        detachment.getDirection() == Position.TOP ? controlPointOnMap.getPositionTopHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size()) :
                                                controlPointOnMap.getPositionBottomHand(detachment.getInfo().get(k).getPosition(), detachment.getInfo().get(k).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                        gun = group1;
                        detachment.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody
                                (ConstantsMap.getGunByModel(detachment.getInfo().get(k).getTypeObjects()), gun,
                                        detachment.getInfo().get(k).getCurrentCell(), offsetHeight, 0, angleGun));

                        // Weapons are made visible only outside the tutorial.
                        if (GameController.ourInstance().interactiveController.getStep() == -1) {
                            detachment.getGuns().get(k).setRender(true);
                            detachment.getGuns().get(k).setVisible(true);
                        }

                        // Units are placed on the saved cell for the saved facing, 110 up.
                        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                        final Vector3 offsetUnits = controlPointOnMap.getControlPointUnits(detachment.getDirection(), k, detachment.getCellDetachment(), detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects());
                        offsetUnits.y += 110;
                        detachment.getInfo().get(k).setPosition(offsetUnits);

                        rotateGuns(detachment.getGuns().get(k), detachment.getDirection(), detachment.getInfo().get(0).getTypeObjects());
                    }
                }

                detachment.updateHpDetachment();
            } else {
                for (final InstancedInfo instancedInfo : instancedInfoArrayList) {
                    GameEngineController.getSave3DRepository().update(instancedInfo.deleteInfo());
                    GameEngineController.getSave3DRepository().update(instancedInfo.deleteData());
                }
                GameEngineController.getSave3DRepository().removeDetachmentByType(instancedInfoArrayList.get(0).getTypeObjects(), instancedInfoArrayList);
            }
        }
    }

    /**
     * Plays a clip once with a 0.2 blend. Attack and death clips run at speed 1 unless speed mode
     * is active; other clips run at 2. A dying rider also plays the rider's own death clip.
     */
    public void setAnimation(Objects model, String animAttack, TypeObjects typeObjects) {
        model.getAnimationController().animate(animAttack,
                1,

                (animAttack.contains(ConstantsMap.getAnimationAttackId(typeObjects, false)) ||
                        animAttack.contains(ConstantsMap.getAnimationDeadId(typeObjects))) && !GameController.ourInstance().isSpeedActive ?
                        1f :
                        2f,

                this, 0.2f);

        if (typeObjects == TypeObjects.Rider && animAttack.contains(ConstantsMap.getAnimationDeadId(typeObjects))) {
            ((Rider) model).getController().animate("character|death_character",
                    1,
                    !GameController.ourInstance().isSpeedActive ? 1f : 2f,
                    null, 0.2f);
        }
    }

    // Returns true once every model of the detachment has reached its target point
     private boolean letsGo(final Detachment detachment, float delta) {
        // The facing is captured at the start of the leg, because getLastCellOnDirection may
        // change it.
        Position direction = detachment.getDirection();
        Vector3 pos = new Vector3();
        boolean arrived = true;
        for (int i = 0; i < detachment.getModels().size(); i++) {
            // Each model iteration asks for the leg's end cell and moves the detachment's index
            // there at once, so the grid shows the detachment on the destination before its models
            // arrive.
            final Cell nextCell = getLastCellOnDirection(pathTo, detachment);
            int id = detachment.getCellDetachment().getIndexDetachment();
            detachment.getCellDetachment().setIndexDetachment(-1);

            GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
            detachment.setCellDetachment(nextCell);
            nextCell.setIndexDetachment(id);
            GameController.ourInstance().cellController.getCells()[nextCell.getColumn()][nextCell.getRow()].setIndexDetachment(id);

            // Effects are checked again for the new cell when it is not a tree and a decal exists,
            // or when the effect is neither SPY nor POWER.
            if (nextCell.getGround() != TypeObjects.Tree && detachment.getTestDecalActors() != null
                    || detachment.getEffect() != Effect.SPY && detachment.getEffect() != Effect.POWER) {
                detachment.getTestDecalActors().setRender(true);
                detachment.setEffectSpy(false);
                if (detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen
                        || detachment.getTypeObjects() == TypeObjects.Siege_Weapon || detachment.getTypeObjects() == TypeObjects.Archer) {
                    detachment.setEffect(Effect.NONE);
                    setEffect(detachment);
                } else {
                    detachment.setEffect(Effect.POWER);
                    setEffect(detachment);
                }
            }
            // The target point is the unit's formation slot on the leg's end cell, for the
            // direction of the current path cell.
            pos.set(controlPointOnMap.getControlPointUnits(pathTo.get(indexPath).getPosition(),
                    detachment.getInfo().get(i).getNumberUnitsOnDetachment(), nextCell, detachment.getModels().size(),
                    detachment.getInfo().get(0).getTypeObjects()));
             // Siege weapons get offsets from the end cell's position. Spearmen and riders get
             // none, and other types are raised 110.
             if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon){
                if(nextCell.getPosition() != Position.TOP){
                    pos.z -= 130;
                    pos.x += 30;
                } else {
                    pos.z -= 30;
                }
                if(nextCell.getPosition() == Position.LEFT){
                    pos.z -= 100;
                }
                if(nextCell.getPosition() == Position.RIGHT){
                    pos.z += 100;
                }
                if(nextCell.getPosition() == Position.DOWN){
                    pos.z -= 200;
                    pos.x += 30;
                }
            } else if (detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Rider){
                //position ok
            } else {
                pos.y += 110;
            }
            center.set(nextCell.getX() + ((nextCell.getX2() - nextCell.getX()) / 2), 400,
                    nextCell.getZ() + ((nextCell.getZ2() - nextCell.getZ()) / 2));

            move(detachment.getModels().get(i), pos, detachment.getInfo().get(i).getTypeObjects());
            // With no clip, after a diagonal step, a model counts as arrived within 50 of the
            // target; with the walk clip it must reach or pass it. Example: leg RIGHT, target x
            // 1000, model at 960: with the tolerance it stops, strictly it keeps walking.
            if (detachment.getModels().get(0).getAnimationController().current == null) {
                if (pathTo.get(indexPath).getPosition() == Position.RIGHT) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x < pos.x - 50)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.LEFT) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x > pos.x + 50)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.TOP) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z > pos.z + 50)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.DOWN) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z < pos.z - 50)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                }
            } else {
                if (pathTo.get(indexPath).getPosition() == Position.RIGHT) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x < pos.x)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.LEFT) {
                    // A siege weapon on a LEFT leg that did not start facing LEFT uses the
                    // RIGHT-leg comparison.
                    if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon && direction != Position.LEFT) {
                        if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x < pos.x)){
                            stopAnimation(detachment.getModels().get(i));
                        } else {
                            arrived = false;
                        }
                    } else {
                        if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x > pos.x)){
                            stopAnimation(detachment.getModels().get(i));
                        } else {
                            arrived = false;
                        }
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.TOP) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z > pos.z)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.DOWN) {
                    if(!((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z < pos.z)){
                        stopAnimation(detachment.getModels().get(i));
                    } else {
                        arrived = false;
                    }
                }
            }
            detachment.updatePosition();
        }
        // The decal is moved once per frame, after all models.
        updateUIPosition(center, delta);
        return arrived;
    }

    /**
     * Rebuilds the transform: facing from the current path cell, position moved from where the
     * model is toward the target by alpha, and original scale. Because every frame starts from the
     * new position with a larger alpha, the remaining distance shrinks faster than linearly: alpha
     * 0.1 then 0.2 leaves 0.9 and then 0.72 of it.
     */
    private void move(final Objects model, final Vector3 to, final TypeObjects tp) {
         Matrix4 test = new Matrix4();
        Vector3 scale = model.transform.getScale(new Vector3());
        test.setFromEulerAngles(controlPointOnMap.getDegreesByDirection(pathTo.get(indexPath).getPosition(), tp),0,0)
                .setTranslation(model.transform.getTranslation(new Vector3()).lerp(to,alpha))
                .scale(scale.x,scale.y,scale.z);
        model.transform.set(test);
    }

    /**
     * Finds the end of the current leg. A diagonal step, where row and column both change, returns
     * the next cell at once and stops the clip. A straight step starts the walk clip and looks for
     * the end of the straight run. Past the last index it returns the final cell.
     */
    public Cell getLastCellOnDirection(ArrayList<Cell> path, Detachment detachment) {
        if (indexPath + 1 <= path.size() - 1) {
            if (path.get(indexPath).getRow() != path.get(indexPath + 1).getRow() && path.get(indexPath).getColumn() != path.get(indexPath + 1).getColumn()) {
                Position position = path.get(indexPath + 1).getPosition();
                detachment.setDirection(position);
                stopAnimation(detachment.getModels());
                return path.get(indexPath + 1);
            } else {
                for (Objects obj : detachment.getModels()) {
                    obj.getAnimationController().setAnimation(ConstantsMap.getAnimationWalkId(detachment.getInfo().get(0).getTypeObjects()), -1, GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()), null);
                }
                return getLastCellOnPathWhenPathSmooth(path.get(indexPath), path, detachment);
            }
        } else {
            return path.get(path.size() - 1);
        }
    }

    /**
     * Scans forward for the first cell that differs from the current one in both row and column,
     * and makes indexPath the cell just before it. Example: (row, column) cells (0,0), (1,0),
     * (2,0), (2,1) from index 0 stop at index 2. When no such cell exists, indexPath jumps to the
     * end.
     */
    private Cell getLastCellOnPathWhenPathSmooth(Cell last, ArrayList<Cell> path, Detachment detachment) {
        if (indexPath + 1 <= path.size() - 1) {
            for (int i = indexPath + 1; i < path.size(); i++) {
                if (last.getColumn() != path.get(i).getColumn() && last.getRow() != path.get(i).getRow()) {
                    indexPath = i - 1;
                    Position position = path.get(indexPath).getPosition();
                    detachment.setDirection(position);
                    return path.get(indexPath);
                }
            }
        }
        indexPath = path.size() - 1;
        Position position = path.get(indexPath).getPosition();
        detachment.setDirection(position);
        return path.get(indexPath);
    }

    /**
     * Compiles the instanced vertex and fragment shaders from internal assets and initialises the
     * instancing shader. A compile error throws with the shader log.
     */
    public void initShader() {
        // init shader for instancing
        shaderProgram = new ShaderProgram(Gdx.files.internal("shaders/instanced-renderingVert.glsl"), Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        instancingShader = new InstancingShader();

        instancingShader.init();

        if (!shaderProgram.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: " + shaderProgram.getLog());
        }

    }

    /**
     * Boats keep their placement; other types are placed again on the target cell for their
     * current facing.
     */
    public void switchDirection(Cell target, Detachment detachment) {
        if(detachment.getTypeObjects() != TypeObjects.Boat) {
            setDetachmentOnDefaultSide(detachment, detachment.getDirection(), target, Vector3.Y, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
        }
    }

    /**
     * Prepares instanced rendering for one type. It counts all units, enables the instanced
     * attributes i_offset (3 floats) and rt (4 floats), so each instance takes 7 floats, and bakes
     * a per-type scale into the meshes. It then stores a culling sphere, fixes each unit's
     * rotation and height, fills the buffers and creates decals.
     */
    public void mergeModels(TypeObjects type) {
        Mesh mesh = ModelsCreatorByTypeController.ourInstance().getMeshByType(type, null);
        Mesh mesh2 = ModelsCreatorByTypeController.ourInstance().getMeshByType(type, ConstantsMap.getGunByModel(type));
        int size = 0;

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : this.baseCollections.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                size += entry.getValue().get(i).getInfo().size();
            }
        }
        // Both meshes are sized for every unit of every side, whether visible or not.
        mesh.enableInstancedRendering(true, size, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt"));
        if (type != TypeObjects.Boat) {
            mesh2.enableInstancedRendering(true, size, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt"));
        }

        offset = BufferUtils.newFloatBuffer(size * 7);
        gunsOffset = BufferUtils.newFloatBuffer(size * 7);
        int counter = 0;
        int counter2 = 0;
        float[] array = new float[size * 7];
        float[] array2 = new float[size * 7];
        Matrix4 matrix = new Matrix4();
        Matrix4 matrix2 = new Matrix4();
        // Mesh.transform changes the vertex data, so the per-type scale is baked into the mesh.
        if (type == TypeObjects.Swordsman) {
            matrix.scale(41.25f, 41.25f, 32.25f);
            matrix2.scale(26.25f, 26.25f, 17.25f);
        } else if (type == TypeObjects.Siege_Weapon) {
            matrix.scale(57.6f - 19.8f, 42.5f - 11f, 6.2999997f);
            matrix2.scale(51.9f - 9.9f, 41.2f - 8.2f, 2.8f + 3.9f);
        } else if (type == TypeObjects.Boat) {
            matrix.scale(97.5f, 102f, 97.5f);
            matrix2.scale(62f + 70f, 48f + 82f, 64f + 196f);
        } else if (type == TypeObjects.Archer) {
            matrix.scale(34.807503f, 33.247498f, 33.54f);
            matrix2.scale(43.875f, 39f, 36.074997f);
        } else if (type == TypeObjects.Rider) {
            matrix.scale(32.175f, 26.324999f, 26.324999f);
            matrix2.scale(43.875f, 39.0f, 36.074997f);
        } else {
            matrix.scale(33.75f, 34.5f, 33f);
            matrix2.scale(33.75f, 34.5f, 33f);
        }
        mesh.transform(matrix);
        if (type != TypeObjects.Boat) {
            mesh2.transform(matrix2);
        }
        WorldObjects worldObjects = ModelsCreatorByTypeController.ourInstance().getWorldByType(type);
        // Culling sphere: the centre of the scaled bounding box and half its diagonal. Example:
        // dimensions 30, 40, 0 give radius 25.
        BoundingBox bb = mesh.calculateBoundingBox();
        worldObjects.setCenter(bb.getCenter(new Vector3()));
        Vector3 vect = new Vector3();
        bb.getDimensions(vect);
        worldObjects.setRadius(vect.len() / 2f);
        if (type != TypeObjects.Boat && type != TypeObjects.Siege_Weapon) {
            WorldObjects worldObjects2 = ModelsCreatorByTypeController.ourInstance().getWorldByType(ConstantsMap.getGunByModel(type));
            BoundingBox bb2 = mesh2.calculateBoundingBox();
            worldObjects2.setCenter(bb2.getCenter(new Vector3()));
            Vector3 vect2 = new Vector3();
            bb2.getDimensions(vect2);
            worldObjects2.setRadius(vect2.len() / 2f);
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : this.baseCollections.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                for (InstancedInfo info : entry.getValue().get(i).getInfo()) {
                    info.setBoundingBox(bb);
                    if (entry.getValue().get(i).getSide() == Side.BOT) {
                        // BOT siege weapons are set 180 from the cell corner in x and z, except
                        // while paused.
                        if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Siege_Weapon && !GameController.ourInstance().isPause) {
                            Vector3 vector = new Vector3(info.getPosition());
                            vector.z = entry.getValue().get(i).getCellDetachment().getZ() + 180f;
                            vector.x = entry.getValue().get(i).getCellDetachment().getX() + 180f;
                            info.setPosition(vector);
                        }
                        // Instance rotation depends on side: BOT and PLAYER use mirrored angles,
                        // and boats have their own fixed pair.
                        if (info.getTypeObjects() != TypeObjects.Boat) {
                            info.setRotate(type != TypeObjects.Siege_Weapon ? 0f : (float) (Math.PI * 3f / 2f),  type != TypeObjects.Siege_Weapon ? (float) (-Math.PI / 2f) : 0f, type != TypeObjects.Siege_Weapon ? (float) (-Math.PI / 2f) : 0f);
                        } else {
                            info.setRotate(0f, (float) (-Math.PI / 2f), (float) (-3f / 4f * Math.PI));
                        }
                    } else {
                        if (info.getTypeObjects() != TypeObjects.Boat) {
                            info.setRotate(type != TypeObjects.Siege_Weapon ? 0f : (float) (Math.PI * 3f / 2f), type != TypeObjects.Siege_Weapon ? (float) (-Math.PI / 2f) : (float) Math.PI, type != TypeObjects.Siege_Weapon ? (float) (Math.PI / 2f) : 0f);
                        } else {
                            info.setRotate(0f, (float) (-Math.PI / 2f), 1.134464f);
                        }
                    }

                    // Foot and rider units get heights by terrain and formation size. Weapon
                    // heights get small corrections that depend on pause and the start button
                    // state.
                    if (info.getTypeObjects() != TypeObjects.Siege_Weapon && info.getTypeObjects() != TypeObjects.Boat) {

                        Vector3 vector = controlPointOnMap.getControlPointUnits(entry.getValue().get(i).getDirection(), info.getNumberUnitsOnDetachment(), info.getCurrentCell(), entry.getValue().get(i).getInfo().size(), info.getTypeObjects());
                        Vector3 vector2 = new Vector3(entry.getValue().get(i).getGuns().get(info.getNumberUnitsOnDetachment()).getPosition());
                        if (entry.getValue().get(i).getCellDetachment().getGround() == TypeObjects.Hill) {
                            if (info.getNumberUnitsOnDetachment() == 2 && entry.getValue().get(i).getTypeObjects() == TypeObjects.Rider) {
                                vector.y += 150f;
                            } else if (entry.getValue().get(i).getInfo().size() < 3) {
                                if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Rider) {
                                    vector.y += 150f;
                                    if (!GameController.ourInstance().isPause
                                            && !UserSettingsController.getInstance().getButtonPressStart()) {
                                        if (entry.getValue().get(i).getInfo().size() == 2) {
                                            vector2.y += 20f;
                                        }
                                    }
                                } else {
                                    vector.y += 180f;

                                    if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Archer) {
                                        if (!GameController.ourInstance().isPause) {
                                            vector2.y += 20f;
                                        }
                                    }
                                    if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Spearmen
                                            && entry.getValue().get(i).getDirection() == Position.DOWN
                                            && entry.getValue().get(i).getInfo().size() == 2) {
                                        vector2.y += 20f;
                                    }
                                }
                            } else {
                                vector.y += 130f;

                                if (info.getTypeObjects() == TypeObjects.Rider && UserSettingsController.getInstance().
                                        getButtonPressStart()) {
                                    vector2.y -= 30f;
                                }

                                if (!GameController.ourInstance().isPause) {
                                    if (info.getTypeObjects() == TypeObjects.Archer) {
                                        vector2.y -= 30f;
                                    }
                                    if (info.getTypeObjects() == TypeObjects.Rider) {
                                        if (!UserSettingsController.getInstance().getButtonPressStart()) {
                                            vector2.y -= 20f;
                                        }
                                    }
                                }

                                if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Spearmen) {
                                    if (!GameController.ourInstance().isPause && UserSettingsController.getInstance().getButtonPressStart()) {
                                        vector2.y -= 20f;
                                    }
                                }
                            }

                        } else if (entry.getValue().get(i).getInfo().size() == 3 &&
                                entry.getValue().get(i).getTypeObjects() != TypeObjects.Rider) {
                            vector.y += 130f;
                        } else if (entry.getValue().get(i).getInfo().size() == 3 &&
                                entry.getValue().get(i).getTypeObjects() == TypeObjects.Rider) {
                            vector.y += 130f;
                        } else {
                            if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Spearmen) {
                                if (!GameController.ourInstance().isPause) {
                                    vector2.y -= 20f;
                                }
                            }
                        }

                        entry.getValue().get(i).getGuns().get(info.getNumberUnitsOnDetachment()).setPosition(vector2);
                        info.setPosition(vector);
                    }

                    // Unit data is packed in the order side, detachment, unit; weapons are packed
                    // separately in the same order.
                    for (int j = 0; j < info.getData().length; j++) {
                        array[counter] = info.getData()[j];
                        counter++;
                    }

                }

                for (InstancedInfo info : entry.getValue().get(i).getGuns()) {
                    for (int j = 0; j < info.getData().length; j++) {
                        array2[counter2] = info.getData()[j];
                        counter2++;
                    }
                }

                changeInstancedRotate(entry.getValue().get(i), ControlPointOnMap.ourInstance().getDegreesByDirection(entry.getValue().get(i).getDirection(), entry.getValue().get(i).getTypeObjects()));
                if (entry.getValue().get(i).getTypeObjects() == TypeObjects.Archer
                        && entry.getValue().get(i).getCellDetachment().getGround() == TypeObjects.Hill) {
                    entry.getValue().get(i).setEffect(Effect.ATTACK);
                }

                // A decal showing potential and steps is created only for detachments with
                // potential left.
                if (entry.getValue().get(i).getArmyPotential().compareTo(BigInteger.ZERO) > 0) {
                    TestDecalActor font = new TestDecalActor(entry.getValue().get(i), String.valueOf(entry.getValue().get(i).getArmyPotential()), entry.getValue().get(i).getCountStep());
                    entry.getValue().get(i).setTestDecalActor(font);

                } else {
                    entry.getValue().get(i).setTestDecalActor(null);
                }
            }
        }

        // position(0) rewinds each buffer after put, so setInstanceData reads from the start.
        offset.put(array);
        ((Buffer) offset).position(0);

        gunsOffset.put(array2);
        ((Buffer) gunsOffset).position(0);

        mesh.setInstanceData(offset);
        if (type != TypeObjects.Boat && type != TypeObjects.Siege_Weapon) {
            mesh2.setInstanceData(gunsOffset);
        }
    }

    /**
     * Moves the core toward the target cell centre at height 1. alpha grows by delta for each
     * selected detachment. Once it passes 0.4, a core shot in flight (isAttackBoat 1) is resolved,
     * and isAttack is cleared.
     */
    private void translateCore(float delta) {

        for (Detachment detachment : selectedDetachment) {

            alpha += 1f * delta;
            if (detachment.getTypeObjects() == TypeObjects.Boat) {
                if (((Boat) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Boat) detachment.getModels().get(0)).getCore().transform.setTranslation(((Boat) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(new Vector3(GameController.ourInstance().boatController.currentTarget.getX() + (GameController.ourInstance().boatController.currentTarget.getX2() - GameController.ourInstance().boatController.currentTarget.getX()) / 2f, 1f, GameController.ourInstance().boatController.currentTarget.getZ() + (GameController.ourInstance().boatController.currentTarget.getZ2() - GameController.ourInstance().boatController.currentTarget.getZ()) / 2f), alpha));
                }
            } else {
                if (((Catapult) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Catapult) detachment.getModels().get(0)).getCore().transform.setTranslation(((Catapult) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(new Vector3(GameController.ourInstance().catapultController.target.getX() + (GameController.ourInstance().catapultController.target.getX2() - GameController.ourInstance().catapultController.target.getX()) / 2f, 1f, GameController.ourInstance().catapultController.target.getZ() + (GameController.ourInstance().catapultController.target.getZ2() - GameController.ourInstance().catapultController.target.getZ()) / 2f), alpha));
                }
            }

            if (alpha > (0.4f)) {
                if (isAttackBoat == 1) {
                    resetAfterCoreShot(selectedDetachment.get(0));
                }
                alpha = 0;
                isAttack = false;

            }
        }
    }

    /**
     * Ends a core shot. The explosion goes to finishCellTree when currentBehavior is neither 0 nor
     * 2, otherwise to the boat or catapult target. removeCore then applies damage, and on the
     * player's turn the selection is cleared.
     */
    public void resetAfterCoreShot(Detachment detachment) {
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        isPlayerQueue = true;

        GameController.ourInstance().setExplosionBang((GameController.ourInstance().currentBehavior != 0
                && GameController.ourInstance().currentBehavior != 2)
                ? GameController.ourInstance().finishCellTree : detachment.getTypeObjects() == TypeObjects.Boat
                ? GameController.ourInstance().boatController.currentTarget : GameController.ourInstance().catapultController.target);
        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playBang();
        }
        isAttackBoat = 0;

        removeCore(detachment);
        GameController.ourInstance().isGoPlayer = false;
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().unSelectedCell(null);
            GameController.ourInstance().setToNullSelectedCell();

            GameController.ourInstance().cellController.setSelectedCell(null);
            UserSettingsController.saveSelectedCell(-1, -1);

        }
    }

    /**
     * Hides BOT detachments that have the SPY effect, including their decals; showDetachmentsBot
     * reverses this.
     */
    public void hideDetachmentsBot() {
        if (baseCollections.get(Side.BOT) != null) {
            for (Detachment detachment : baseCollections.get(Side.BOT)) {
                if (detachment.getEffect() == Effect.SPY) {
                    for (InstancedInfo i : detachment.getInfo()) {
                        i.setRender(false);
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setRender(false);
                    }
                }
            }
        }
    }

    public void showDetachmentsBot() {
        if (baseCollections.get(Side.BOT) != null) {
            for (Detachment detachment : baseCollections.get(Side.BOT)) {
                if (detachment.getEffect() == Effect.SPY) {
                    for (InstancedInfo i : detachment.getInfo()) {
                        i.setRender(true);
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setRender(true);
                    }
                }
            }
        }
    }

    /**
     * Per-frame entry point. Delta is capped at 0.1 seconds so a stalled frame does not jump a
     * move. Order: movement, arrow, core, fight, torch, culling, buffer rebuild, instanced bodies,
     * instanced weapons, then full models of the selected detachments. Exceptions are logged under
     * Error3D.
     */
    public void render(ModelBatch modelBatch, float positionX, Camera camera, Environment environment, TypeObjects type, TypeObjects gunType) {

        try {
            if (GameController.ourInstance().isGameRunning()) {

                float delta = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);
                if (isMove) {
                    if (GameController.ourInstance().isQueuePlayer) {
                       GameController.ourInstance().isGoPlayer = isMove;
                    }
                    if (!isAttack) {
                        // The finish marker is drawn only during a plain move.
                        if (isAttackBoat == 2) {
                            modelBatch.render(GameController.ourInstance().getFinishCellModel());
                        }
                    }
                    if (isAttackBoat == 2) {
                        translate(delta);
                    }

                    for (Detachment detachment : selectedDetachment) {
                        updateAnimation(delta, detachment, type);
                    }
                }
                if (isArrowShot) {
                    translateArrow(delta);
                }
                // core shot of a boat or catapult
                if (isAttackBoat == 1) {
                    translateCore(delta);
                }
                if (isFight) {
                    updateFightingAnimation(delta, type);
                }
                if (isAttackBoat == 4) {
                    translateTorch(delta);
                }
                FrustumCullingWorld(camera);
                reBuildVisibleCache(type);

                // The instance buffers are null when nothing is visible, and the draw is skipped
                // then.
                if (baseCollections.size() > 0 && offset != null) {
                    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                    Gdx.gl.glDepthMask(true);

                    shaderProgram.begin();
                    if (type != TypeObjects.Boat) {
                        shaderProgram.setUniformf("light", 0.8f, 0.8f, 0.8f, 1.0f);
                    } else {
                        shaderProgram.setUniformf("light", 0.7f, 0.7f, 0.7f, 1.0f);
                    }

                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(type, null).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(type, null).render(shaderProgram, GL20.GL_TRIANGLES);

                    shaderProgram.end();
                    Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
                }
                if (baseCollections.size() > 0 && gunsOffset != null) {

                    Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                    Gdx.gl.glDepthMask(true);

                    shaderProgram.begin();
                    if (type != TypeObjects.Boat) {
                        shaderProgram.setUniformf("light", 0.8f, 0.8f, 0.8f, 1.0f);
                    } else {
                        shaderProgram.setUniformf("light", 0.7f, 0.7f, 0.7f, 1.0f);
                    }

                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(type, null).bind();
                    // Weapon instances are drawn with the gun mesh but the body texture.
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(type, gunType).render(shaderProgram, GL20.GL_TRIANGLES);

                    shaderProgram.end();
                    Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
                }

                if (selectedDetachment.size() > 0 && !GameController.ourInstance().isPause) {

                    if (type != TypeObjects.Boat && type != TypeObjects.Siege_Weapon) {

                        for (Detachment detachment : selectedDetachment) {
                            for (Objects object : detachment.getModels()) {
                                modelBatch.render(object);
                            }
                        }
                        // end and begin flush the batch before the fire pass changes blend and
                        // depth state.
                        modelBatch.end();
                        modelBatch.begin(camera);
                        for (Detachment det : selectedDetachment) {

                            for (Objects object : det.getModels()) {
                                // Torch carriers draw the torch with the fire shader and are drawn
                                // again. Archers also draw an arrow during the attack clip.
                                if (object.isFire) {
                                    Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
                                    Gdx.gl.glEnable(GL20.GL_BLEND);
                                    Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                                    Gdx.gl20.glDepthMask(false);
                                    modelBatch.render(object.getUnitsTorch(), GameController.ourInstance().getFireShader());
                                    modelBatch.render(object);
                                } else if (object instanceof Archer) {

                                    if (det.getIdAnim() != null && det.getIdAnim().contains(ConstantsMap.getAnimationAttackId(type, false))) {
                                        modelBatch.render(((Archer) object).getArrow());
                                    }
                                    modelBatch.render(object);
                                }
                            }
                        }
                    } else {

                        for (Detachment detachment : selectedDetachment) {
                            for (Objects object : detachment.getModels()) {
                                // boat or catapult
                                if (detachment.getTestDecalActors() != null) {
                                    detachment.getTestDecalActors().setRender(true);
                                }
                                // Boats and catapults draw the core only during the attack clip of
                                // a shot.
                                if ((isAttackBoat == 1) || isAttackBoat == 0) {

                                    if (detachment.getIdAnim() != null && detachment.getIdAnim().contains(ConstantsMap.getAnimationAttackId(type, false))) {
                                        modelBatch.render(type == TypeObjects.Boat ?((Boat) object).getCore() : ((Catapult) object).getCore());
                                    }
                                }
                                modelBatch.render(object);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage());
        }
    }

    /**
     * Draws wound and explosion effects only while isDead is set.
     */
    public void renderDamageAnimation(Camera camera, TypeObjects typeObjects) {
        if (isDead) {
            renderWoundAnimation(camera, GameController.ourInstance().getCurrentAxis(), typeObjects);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    /// MOVE UNITS AND ATTACK ANIMATION
    /////////////////////////////////////////////////////////////////////////////////
    private void translateTorch(float delta) {
        alpha += 1 * delta;
        for (final Detachment detachment : selectedDetachment) {
            if (targetDetachment != null) {
                Cell cell = targetDetachment.getCellDetachment();
                Vector3 position = new Vector3();
                for (Objects model : detachment.getModels()) {
                    position.set(model.getUnitsTorch().transform.getTranslation(new Vector3()));
                    model.getUnitsTorch().transform.setTranslation(position.lerp(new Vector3(cell.getX() + (cell.getX2() - cell.getX()) - 400, 100f,
                            cell.getZ() + (cell.getZ2() - cell.getZ()) / 2), alpha));
                }
                if (alpha >= 0.7f) {

                    removeTorch(detachment);

                    GameController.ourInstance().setPositionFire(new Vector3(cell.getX() - 100, 20.0f, cell.getZ() + 450));
                    GameController.ourInstance().isFire = true;

                    if (fireTask == null) {
                        fireTask = new Timer.Task() {
                            @Override
                            public void run() {
                                GameController.ourInstance().isFire = false;
                                GameController.ourInstance().timeFire = 0;

                                if (isAttack) {
                                    checkedHP(detachment, targetDetachment);
                                    stopAnimation(detachment.getModels());
                                    detachment.setIdAnim(null);
                                    // On the bot's turn, riders and spearmen are raised 120 after
                                    // going back to formation.
                                    if (!GameController.ourInstance().isQueuePlayer) {
                                        // switch direction for player
                                        switchDirection(detachment.getCellDetachment(), detachment);
                                        if (detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen) {
                                            // default position rider to Attack
                                            for (InstancedInfo instancedInfo : detachment.getInfo()) {
                                                instancedInfo.setPosition(new Vector3(instancedInfo.getPosition().x, instancedInfo.getPosition().y + 120, instancedInfo.getPosition().z));
                                            }
                                        }
                                    }
                                }
                                isAttack = false;
                            }
                        };
                        Timer.schedule(fireTask, 5);
                    }
                }
            }
        }
    }

    /**
     * Clears torches and ends the attacker's turn. isAttackBoat 2 stops translateTorch.
     */
    private void removeTorch(Detachment detachment) {
        for (Objects model : detachment.getModels()) {
            model.isFire = false;
        }
        countAnim = 0;
        detachment.setAllowed(false);
        detachment.setCountStep(0);
        isAttackBoat = 2;
        isMove = false;
    }

    /**
     * Arrow flight: alpha grows by 0.8 × delta for each detachment, and arrows move toward
     * archerController's target cell at height 1. At 0.23 the shot is resolved once through
     * resetAfterArrowShot, the arrows are parked at x −2000 and the detachment goes back to
     * formation.
     */
    private void translateArrow(float delta) {
        alpha += 0.8f * delta;
        for (final Detachment detachment : selectedDetachment) {
            Vector3 position = new Vector3();
            for (int i = 0; i < detachment.getModels().size(); ++i) {
                position.set(((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(position));
                position.y = ConstantsMap.YArrow;
                if (GameController.ourInstance().archerController.targetDetachment != null) {
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(new Vector3()).lerp(new Vector3(GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX()) / 2, 1.0f,
                            GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ()) / 2), alpha));
                }
            }
            if (alpha >= 0.23) {
                if (isArrowShot) {
                    resetAfterArrowShot(selectedDetachment.get(0));
                }
                removeArrowFromTheScene(detachment);
                setDefaultPositionDetachment(detachment);
            }
        }
    }

    /**
     * Ends the archer attack and applies damage against targetDetachment.
     */
    public void resetAfterArrowShot(Detachment detachment) {
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        stopAnimation(detachment.getModels());
        isArrowShot = false;
        isFight = false;
        countCallAnim = 0;
        checkedHP(detachment, targetDetachment);
    }

    // Puts the detachment of the side whose turn it is first in selectedDetachment.
    private void setToFirstPositionDetachmentWhoNowMove() {
        if (selectedDetachment.size() > 1) {
            // The first detachment belongs to the side that is not moving now: reverse the order
            if (GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.BOT
                    || !GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.PLAYER) {
                ArrayList<Detachment> data = new ArrayList<>(selectedDetachment);
                Collections.reverse(data);
                selectedDetachment.clear();
                selectedDetachment.addAll(data);
                data.clear();
            }
        }
    }

    /**
     * Starts a move or attack along path, whose last cell is the destination or the enemy. It
     * resets path state and finds the target from the last cell's index, or the tutorial bot.
     * Melee units walk and then fight, archers shoot, siege weapons fire a core, and a plain move
     * walks with a 12-second fallback.
     */
    protected void moveUnits(final ArrayList<Cell> path, boolean isAttack, Detachment detachment1) {
        indexPath = 0;
        pathTo.clear();
        alpha = 0;
        countAnim = 0;

        setToFirstPositionDetachmentWhoNowMove();

        if (path.size() > 0) {
            // The field is written before the check below, which clears only the parameter, so the
            // field keeps the caller's value.
            this.isAttack = isAttack;

            if (!isAttack) {
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }

            targetDetachment = GameController.ourInstance().interactiveController.getStep() == -1
                    ?
                    getDetachmentByIndex(path.get(path.size() - 1).getIndexDetachment())
                    :
                    GameController.ourInstance().interactiveController.getBot();

            if (targetDetachment != null) {
                GameController.ourInstance().isCalcDamage = 0;
                // The target is tied to the last path cell and takes that cell's index.
                targetDetachment.setCellDetachment(path.get(path.size() - 1));
                targetDetachment.getCellDetachment().setIndexDetachment(path.get(path.size() - 1).getIndexDetachment());
            } else {
                // add finish position in case if bot select tree
                GameController.ourInstance().finishCellTree = path.get(path.size() - 1);
            }

            // Only siege weapons and boats may attack a cell without an enemy
            if (detachment1.getTypeObjects() != TypeObjects.Siege_Weapon && detachment1.getTypeObjects() != TypeObjects.Boat) {
                if (targetDetachment == null || detachment1 == targetDetachment) {
                    // no enemy to attack, or the detachment itself
                    isAttack = false;
                }
            }

            if (isAttack) {
                if (detachment1.getTypeObjects() == TypeObjects.Swordsman || detachment1.getTypeObjects() == TypeObjects.Rider || detachment1.getTypeObjects() == TypeObjects.Spearmen) {
                    // Melee from more than one cell away: the enemy cell is dropped so the
                    // detachment walks up next to it, and the 12-second fallback calls isEnd.
                    if (path.size() > 2) {
                        Timer.schedule(move = new Timer.Task() {
                            @Override
                            public void run() {
                                indexPath = path.size() - 1;
                                isEnd(true, detachment1);
                            }
                        }, 12);

                        path.remove(path.size() - 1);

                        pathTo.addAll(path);
                        alpha = 0;
                        alpha2 = 0;

                        center.set(detachment1.getCellDetachment().getX() + (detachment1.getCellDetachment().getX2() - detachment1.getCellDetachment().getX()) / 2, 400
                                , detachment1.getCellDetachment().getZ() + (detachment1.getCellDetachment().getZ2() - detachment1.getCellDetachment().getZ()) / 2);

                        if (detachment1.getSide() == Side.PLAYER) {
                            detachment1.setAct(Act.MOVE_AND_ATTACK);
                        }

                        if (GameController.ourInstance().currentBehavior != 2) {
                            setDetachmentOnDefaultSide(detachment1, detachment1.getDirection(), GameController.ourInstance().cellController.getSelectedCell(), Vector3.Y, controlPointOnMap.getDegreesByDirection(path.get(indexPath).getPosition(), detachment1.getTypeObjects()));
                        }
                        changeInstancedRotate(detachment1, controlPointOnMap.getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                        isMove = targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat;

                        startAttackTorch(detachment1);

                        // Steps are reduced by the shortened path size. Example: a path of four
                        // cells becomes three, costing 3 steps.
                        detachment1.setCountStep(detachment1.getCountStep() - path.size());

                        if (detachment1.getCountStep() == 0) {
                            detachment1.setAllowed(false);
                        }
                    } else {
                        // Adjacent melee: fight positions are taken at once, and a seven-second
                        // timer resolves the fight through checkedHP.
                        if (detachment1.getTypeObjects() != TypeObjects.Siege_Weapon) {
                            targetDetachment.addBones();
                        }
                        setDetachmentToFightPosition(detachment1, targetDetachment);

                        //  switch direction for player
                        switchDirection(detachment1.getCellDetachment(), detachment1);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment1, controlPointOnMap.getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                        isMove = false;
                        countAnim = detachment1.getInfo().size();
                        isFight = true;
                        isPlayerQueue = true;
                        detachment1.setAct(Act.ATTACK);
                        if (UserSettingsController.isPlayMusic() && targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat)
                            GameController.ourInstance().soundManager.playMelee();

                        startAttackTorch(detachment1);
                        setAnimation(detachment1, ConstantsMap.getAnimationAttackId(detachment1.getTypeObjects(), targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));

                        Timer.schedule(forFight = new Timer.Task() {
                            @Override
                            public void run() {
                                stopAnimation(detachment1.getModels());
                                detachment1.setIdAnim(null);
                                isFight = false;
                                countAnim = 0;
                                countCallAnim = 0;
                                setDefaultPositionDetachment(detachment1);
                                forFight = null;
                                checkedHP(detachment1, targetDetachment);
                            }
                        }, 7);
                    }
                } else if (detachment1.getTypeObjects() == TypeObjects.Archer) {
                    // Archers shoot from where they stand; the arrow launches during the clip in
                    // updateAnimation.
                    targetDetachment.addBones();

                    //set tree render
                    if (detachment1 != null && detachment1.getTestDecalActors() != null && detachment1.getSide() == Side.BOT && detachment1.getCellDetachment().getGround() == TypeObjects.Tree) {
                        detachment1.getTestDecalActors().setRender(true);
                    }

                    setDetachmentToFightPosition(detachment1, targetDetachment);
                    //  switch direction for player
                    switchDirection(detachment1.getCellDetachment(), detachment1);
                    switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                    changeInstancedRotate(detachment1, controlPointOnMap
                            .getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                    changeInstancedRotate(targetDetachment, controlPointOnMap
                            .getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                    stopAnimation(detachment1.getModels());
                    isMove = false;
                    isPlayerQueue = true;
                    addArrowToScene(detachment1);
                    detachment1.setAct(Act.ATTACK);

                    setAnimation(detachment1, ConstantsMap.getAnimationAttackId(detachment1.getTypeObjects(), false));
                    isFight = true;
                } else if (detachment1.getTypeObjects() == TypeObjects.Siege_Weapon) {
                    // Siege weapons aim the core at the target cell, or at finishCellTree when
                    // there is no target.
                    if (targetDetachment != null) {
                        targetDetachment.addBones();
                        setDetachmentToFightPosition(detachment1, targetDetachment);
                        //  switch direction for player
                        switchDirection(detachment1.getCellDetachment(), detachment1);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment1, controlPointOnMap.getDegreesByDirection(detachment1.getDirection(), detachment1.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                    }

                    if (UserSettingsController.isPlayMusic())
                        GameController.ourInstance().soundManager.playCatapult();

                    stopAnimation(detachment1.getModels());

                    alpha = 0.0f;
                    alpha2 = 0.0f;

                    countAnim = detachment1.getInfo().size();

                    setAnimation(detachment1, ConstantsMap.getAnimationAttackId(detachment1.getTypeObjects(), false));

                    detachment1.setAct(Act.ATTACK);

                    if (targetDetachment != null) {
                        ((Catapult) detachment1.getModels().get(0)).setTargetCore(new Vector3(targetDetachment.getCellDetachment().getX() + (targetDetachment.getCellDetachment().getX2() - targetDetachment.getCellDetachment().getX()) / 2
                                , 1.0f, targetDetachment.getCellDetachment().getZ() + (targetDetachment.getCellDetachment().getZ2() - targetDetachment.getCellDetachment().getZ()) / 2));

                    } else {
                        // set direction by detachment --> to tree
                        ((Catapult) detachment1.getModels().get(0)).setTargetCore(new Vector3(GameController.ourInstance().finishCellTree.getX() + (GameController.ourInstance().finishCellTree.getX2() - GameController.ourInstance().finishCellTree.getX()) / 2
                                , 1.0f, GameController.ourInstance().finishCellTree.getZ() + (GameController.ourInstance().finishCellTree.getZ2() - GameController.ourInstance().finishCellTree.getZ()) / 2));
                    }

                    Vector3 targetCore = ((Catapult) detachment1.getModels().get(0)).getTargetCore();
                    setDirection(detachment1.getModels().get(0), targetCore);
                    // change sides on player
                    switchDirection(detachment1.getCellDetachment(), detachment1);
                    isMove = false;
                    isFight = true;
                }
            } else {

                // Plain move: the finish marker goes on the last cell, the walk clip starts and
                // isMove turns on for render.
                GameController.ourInstance().setPositionFinishCellModel(new Vector3(path.get(path.size() - 1).getX(), path.get(path.size() - 1).getY(), path.get(path.size() - 1).getZ()));

                center.set(detachment1.getCellDetachment().getX() + (detachment1.getCellDetachment().getX2() - detachment1.getCellDetachment().getX()) / 2
                        , 400, detachment1.getCellDetachment().getZ() + (detachment1.getCellDetachment().getZ2() - detachment1.getCellDetachment().getZ()) / 2);
                pathTo.addAll(path);
                alpha = 0;
                alpha2 = 0;

                isAttackBoat = 2;

                detachment1.setAct(Act.MOVE);
                // Steps fall by the number of cells walked, never below 0. Example: four cells
                // cost 3.
                detachment1.setCountStep(Math.max(detachment1.getCountStep() - (path.size() - 1), 0));

                if (detachment1.getCountStep() == 0) {
                    detachment1.setAllowed(false);
                }

                detachment1.setIdAnim(ConstantsMap.getAnimationWalkId(detachment1.getInfo().get(0).getTypeObjects()));
                for (Objects model : detachment1.getModels()) {
                    model.getAnimationController().setAnimation(ConstantsMap.getAnimationWalkId(detachment1.getInfo().get(0).getTypeObjects()), -1, GameController.ourInstance().getAnimSpeed(detachment1.getInfo().get(0).getTypeObjects()), null);
                }

                if (detachment1.getTypeObjects() == TypeObjects.Siege_Weapon) {
                    // siege weapon turns toward the first cell of the path
                    setDetachmentOnDefaultSide(detachment1, path.get(0).getPosition(), detachment1.getCellDetachment(), Vector3.Y, controlPointOnMap.getDegreesByDirection(path.get(0).getPosition(), detachment1.getTypeObjects()));
                }

                isMove = true;
                Timer.schedule(move = new Timer.Task() {
                    @Override
                    public void run() {
                        indexPath = path.size() - 1;
                        isEnd(true, detachment1);
                    }
                }, 12);
            }
        } else {
            // Empty path: bones are removed, the selection is released and, on the player's turn,
            // the turn button is enabled.
            detachment1.removeBones(true);
            GameController.ourInstance().setMovingUnits(false);
            GameController.ourInstance().setToNullSelectedCell();
            if (GameController.ourInstance().isQueuePlayer) {
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
        }
    }

    /**
     * Acts only when the target is a boat. Every model carries a torch, plays the boat attack clip
     * and turns toward the boat's first model. Weapons hide, the fallback timer is cancelled and
     * the detachment registers as a boat attacker.
     */
    public void startAttackTorch(Detachment detachment) {
        if (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            targetDetachment.addBones();

            if (detachment.getSide() == Side.PLAYER && detachment.getEffect() == Effect.SPY) {
                GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
            } else if (GameController.ourInstance().indexTargetDetachment == -1) {
                GameController.ourInstance().indexTargetDetachment = targetDetachment.getCellDetachment().getIndexDetachment();
            }

            // The facing is restored after setDetachmentToFightPosition and switchDirection change
            // it.
            Position position = detachment.getDirection();
            setDetachmentToFightPosition(detachment, targetDetachment);
            //  switch direction for player
            switchDirection(detachment.getCellDetachment(), detachment);

            detachment.setDirection(position);

            isMove = false;
            isFight = true;
            detachment.setAct(Act.ATTACK);

            if (UserSettingsController.isPlayMusic())
                GameController.ourInstance().soundManager.playArchery();

            GameController.ourInstance().setMovingUnits(true);

            for (InstancedInfo instancedInfo : detachment.getGuns()) {
                instancedInfo.setRender(false);
                instancedInfo.setVisible(false);
            }

            if (move != null) {
                move.cancel();
            }
            move = null;
            GameController.ourInstance().boatController.setAttackers(detachment.getCellDetachment().getIndexDetachment());
            countAnim = detachment.getInfo().size();
            for (Objects model : detachment.getModels()) {
                setAnimation(detachment, ConstantsMap.getAnimationAttackId(detachment.getInfo().get(0).getTypeObjects(), true));
                model.isFire = true;
                setDirection(model, targetDetachment.getModels().get(0).transform.getTranslation(new Vector3()));
            }
        }
    }

    /**
     * Sets instance rotations in radians. Player boats get (0, −π/2, π/4) and bot boats (0, −π/2,
     * −3π/4), on the first unit only. Siege weapons get (3π/2, (90 + degree) in radians, 0), and
     * other types (0, −π/2, degree in radians). Example: a swordsman at 90 degrees gets z 1.5708.
     */
    public void changeInstancedRotate(Detachment detachment, float rotateDegree) {
        if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.PLAYER) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2, (float) Math.PI / 4);
        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.BOT) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2, (float) (-3 * Math.PI / 4));
        } else {
            for (InstancedInfo instancedInfo : detachment.getInfo()) {
                instancedInfo.setRotate(detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? 4.71238898f : 0,
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? (90 + rotateDegree) * MathUtils.degreesToRadians : -(float) (Math.PI / 2),
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? 0 : rotateDegree * MathUtils.degreesToRadians);
            }
        }
    }

    /**
     * Turns selected detachments toward targetDetachment. In the same column rows are compared; in
     * the same row a larger column gives DOWN; everything else, diagonals included, falls to the
     * last branch. Models are rotated relative to their current angle, while the target's
     * instances are set absolutely. Without a selection, GameController.selectedDetachments and
     * the selected cell are used.
     */
    private void FaceToFace() {
        Detachment detachment = targetDetachment;
        if (selectedDetachment.size() > 0) {
            for (Detachment selected : selectedDetachment) {
                if (selected.getCellDetachment().getRow() < detachment.getCellDetachment().getRow() && selected.getCellDetachment().getColumn() == detachment.getCellDetachment().getColumn()) {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.RIGHT, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
                } else if (selected.getCellDetachment().getRow() > detachment.getCellDetachment().getRow() && selected.getCellDetachment().getColumn() == detachment.getCellDetachment().getColumn()) {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.LEFT, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
                } else if (selected.getCellDetachment().getRow() == detachment.getCellDetachment().getRow() && selected.getCellDetachment().getColumn() > detachment.getCellDetachment().getColumn()) {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.DOWN, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
                } else {
                    setDegrees(selected, controlPointOnMap.getDegreesByDirection(Position.TOP, selected.getTypeObjects()));
                    changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
                }
            }
        } else {
            if (GameController.ourInstance().cellController.getSelectedCell().getRow() < detachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == detachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.RIGHT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() > detachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == detachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.LEFT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() == detachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() > detachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.TOP, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            } else {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.DOWN, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            }
        }
    }

    /**
     * Aims each arrow at its archer's target for the current facing, then tilts it 90 degrees
     * about x.
     */
    private void setRotateForArrow(Detachment detachment) {
        for (Objects renderer : detachment.getModels()) {
            Archer model = (Archer) renderer;
            setDirection(model.getArrow(), model.getTarget(detachment.getDirection()));
            model.getArrow().transform.rotate(Vector3.X, 90);
        }
    }

    /**
     * Each archer gets a random unit of the target as its aim point.
     */
    public void setEverythingTarget(Detachment detachment) {
        Vector3 vector = new Vector3();
        for (Objects objects : detachment.getModels()) {
            vector.set(targetDetachment.getInfo().get(MathUtils.random(0, targetDetachment.getInfo().size() - 1)).getPosition());
            ((Archer) objects).setTarget(vector);
        }
    }

    /**
     * Rotates a model to face target while keeping its position and scale. sub and nor change the
     * passed vector in place, so target ends up holding the normalised direction.
     */
    private void setDirection(Objects model, Vector3 target) {
        Vector3 start = new Vector3();
        Vector3 translation = new Vector3();
        Vector3 scale = new Vector3();
        Vector3 direction = new Vector3();

        start.set(model.transform.getTranslation(new Vector3()));
        translation.set(model.transform.getTranslation(new Vector3()));
        scale.set(model.transform.getScale(new Vector3()));

        direction.set(target.sub(start).nor());

        direction.set(-direction.x, -direction.y, -direction.z);

        Quaternion q = new Quaternion();

        final Matrix4 lookAtMatrix = new Matrix4();
        // The look-at uses the reversed direction with up (0, −1, 0), then turns 180 degrees about
        // z.
        lookAtMatrix.setToLookAt(direction, new Vector3(0, -1, 0));

        lookAtMatrix.rotate(0, 0, 1, 180);
        lookAtMatrix.getRotation(q);

        model.transform.set(translation, q).
                scale(scale.x, scale.y, scale.z);
    }

    /**
     * Only restarts alpha for translateArrow.
     */
    public void addArrowToScene(Detachment detachment) {
        alpha = 0;
    }

    /**
     * scale multiplies the arrow's existing scale on every call.
     */
    public void setStartPositionArrow(Detachment detachment) {
        for (Objects objects : detachment.getModels())
            ((Archer) objects).getArrow().transform.setTranslation(objects.transform.getTranslation(new Vector3())).scale(1.2f, 1.5f, 1.5f);
    }

    /**
     * x −2000 parks the arrows out of view.
     */
    private void removeArrowFromTheScene(Detachment detachment) {
        for (Objects objects : detachment.getModels()) {
            ((Archer) objects).getArrow().transform.setTranslation(-2000, 0, 0);
        }
    }

    /**
     * Renumbers the remaining units 0, 1, 2 after removals.
     */
    public void updateIndex(Detachment detachment) {
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            detachment.getInfo().get(i).setNumberUnitsOnDetachment(i);
        }
    }

    /**
     * Flips outward facings at the board edges: column 0 TOP becomes DOWN, column 9 DOWN becomes
     * TOP, row 0 LEFT becomes RIGHT, and row 17 RIGHT becomes LEFT.
     */
    private void setOppositeSide(Cell cell, Detachment detachment) {
        if (cell.getColumn() == 0 && cell.getPosition() == Position.TOP) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.DOWN, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            detachment.setDirection(Position.DOWN);
        } else if (cell.getColumn() == 9 && cell.getPosition() == Position.DOWN) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.TOP, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            detachment.setDirection(Position.TOP);
        } else if (cell.getRow() == 0 && cell.getPosition() == Position.LEFT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.RIGHT, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            detachment.setDirection(Position.RIGHT);
        } else if (cell.getRow() == 17 && cell.getPosition() == Position.RIGHT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.LEFT, cell, Vector3.Y, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            detachment.setDirection(Position.LEFT);
        }
    }

    /**
     * Replaces all collections and vectors with new ones, then clears state.
     */
    public void init() {
        baseCollections = new EnumMap<>(Side.class);
        alpha2 = 0;
        pathTo = new ArrayList<>();
        controlPointOnMap = ControlPointOnMap.ourInstance();
        selectedDetachment = new CopyOnWriteArrayList<>();
        center = new Vector3();
        wounds = new CopyOnWriteArrayList<>();
        clear();
    }

    /**
     * Clears each clip and then updates the controller once with 1 second.
     */
    public void stopAnimation(List<Objects> objects) {
        for (Objects object : objects) {
            object.getAnimationController().setAnimation(null);
            object.getAnimationController().update(1f);
        }
    }

    public void stopAnimation(Objects objects) {
        objects.getAnimationController().setAnimation(null);
        objects.getAnimationController().update(1f);
    }

    /**
     * Starts a core shot from a boat or catapult at a cell. The shot target is stored, non-boats
     * turn toward it, and isAttackBoat 1 makes render run translateCore. A bot boat also gets a
     * ten-second fallback that calls checkedHP.
     */
    public void attackBoat(final Detachment detachment, final Cell finishCellTree) {
        alpha = 0;
        GameController.ourInstance().finishCellTree = finishCellTree;
        detachment.setAct(Act.WAIT);
        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
            GameController.ourInstance().setOnlyWound(TypeObjects.Siege_Weapon);
        if (detachment.getTypeObjects() != TypeObjects.Boat) {
            setDirection(detachment.getModels().get(0), setCorePosition(detachment, finishCellTree));
        } else {
            setCorePosition(detachment, finishCellTree);
        }
        isAttackBoat = 1;


        if (!isPlayerQueue && detachment.getTypeObjects() == TypeObjects.Boat) {
            forFight = new Timer.Task() {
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
            };
            Timer.schedule(forFight, 10);

        }
    }

    /**
     * The core's target point is the cell centre at height 1.
     */
    public Vector3 setCorePosition(final Detachment detachment, Cell finishCellTree) {
        final Vector3 targetCore;

        if (detachment.getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, (finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2)));
            targetCore = ((Boat) detachment.getModels().get(0)).getTargetCore();
        } else {
            ((Catapult) detachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, (finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2)));
            targetCore = ((Catapult) detachment.getModels().get(0)).getTargetCore();
        }
        return targetCore;
    }

    /**
     * Starts the launch clip of the detachment on GameController's selected cell and makes the
     * given detachment the target. The core is parked at x −2000 with scale 20 until translateCore
     * moves it.
     */
    public void startAnimationCatapult(Detachment detachment) {
        Detachment detachmentAttacked = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;
        targetDetachment = detachment;
        countAnim = 1;
        setAnimation(detachmentAttacked, ConstantsMap.getAnimationAttackId(detachmentAttacked.getInfo().get(0).getTypeObjects(), false));
        if (UserSettingsController.isPlayMusic()) GameController.ourInstance().soundManager.playCatapult();
        if (detachmentAttacked.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachmentAttacked.getModels().get(0)).getCore().transform.setToScaling(20f, 20f, 20f);
            ((Boat) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) detachmentAttacked.getModels().get(0)).getCore().transform.setToScaling(20f, 20f, 20f);
            ((Catapult) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        }
        isFight = true;
        isMove = false;
        isAttack = true;
    }

    /**
     * Same launch for a shot at a cell without an enemy: finishCellTree holds the cell, and the
     * core scale is left unchanged.
     */
    public void startAnimationCatapult(Cell finishCellTree) {
        Detachment detachmentAttacked = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;
        GameController.ourInstance().finishCellTree = finishCellTree;

        countAnim = 1;
        setAnimation(detachmentAttacked, ConstantsMap.getAnimationAttackId(detachmentAttacked.getInfo().get(0).getTypeObjects(), false));
        if (UserSettingsController.isPlayMusic()) GameController.ourInstance().soundManager.playCatapult();
        if (detachmentAttacked.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) detachmentAttacked.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        }
        isFight = true;
        isMove = false;
        isAttack = true;
    }

    /**
     * Searches each type controller's list for the side in fixed order (archer, swordsman,
     * spearmen, boat, rider, catapult). Returns the first detachment whose cell holds the index,
     * or null.
     */
    public Detachment getDetachmentByIndex(int index, Side side) {
        if (GameController.ourInstance().archerController.baseCollections.get(side) != null)
            for (Detachment det : GameController.ourInstance().archerController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().swordsmanController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().swordsmanController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().spearmenController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().spearmenController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().boatController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().boatController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().riderController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().riderController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }

        if (GameController.ourInstance().catapultController.baseCollections.get(side)!= null)
            for (Detachment det : GameController.ourInstance().catapultController.baseCollections.get(side)) {
                if (det.getCellDetachment().getIndexDetachment() == index)
                    return det;
            }
        return null;
    }

    /**
     * Same search over both sides; an index of −1 returns null at once. Order: archer, swordsman,
     * spearmen, rider, boat, catapult.
     */
    public Detachment getDetachmentByIndex(int index) {
        if (index != -1) {
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().archerController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index) {
                        return det;
                    }
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().swordsmanController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().spearmenController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().riderController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().boatController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }

            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> x : GameController.ourInstance().catapultController.baseCollections.entrySet()) {
                for (Detachment det : x.getValue()) {
                    if (det.getCellDetachment().getIndexDetachment() == index)
                        return det;
                }
            }
        }
        return null;
    }

    /**
     * Saves every unit of every detachment.
     */
    public void insertFirstDataToDb() {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment detachment : side.getValue()) {
                for (InstancedInfo info : detachment.getInfo()) {
                    GameEngineController.getSave3DRepository().insertInstancedInfo(info);
                }
            }
        }
    }

    /**
     * Numbers the side's detachments from index + 1 upward, writes the number to their cells and
     * units, saves the units and returns the last number. Example: index 4 and two detachments
     * give 5 and 6, and 6 is returned.
     */
    public int setIndex(int index, Side side) {
        if (baseCollections.get(side) != null) {
            for (Detachment detachment : baseCollections.get(side)) {
                detachment.getCellDetachment().setIndexDetachment(++index);
                for (InstancedInfo info : detachment.getInfo()) {
                    info.getCurrentCell().setIndexDetachment(index);
                    // Unit detachment ids are set only when no saved world exists.
                    if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                        info.setIdDetachment(info.getCurrentCell().getIndexDetachment());
                    }
                    GameEngineController.getSave3DRepository().insertInstancedInfo(info);
                }
            }
        }
        // The target takes the index now stored in the grid at its cell.
        if (targetDetachment != null) {
            if (targetDetachment.getCellDetachment().getIndexDetachment() > -1) {
                targetDetachment.getCellDetachment().setIndexDetachment(GameController.ourInstance().cellController.getCells()[targetDetachment.getCellDetachment().getColumn()][targetDetachment.getCellDetachment().getRow()].getIndexDetachment());
            }
        }
        return index;
    }

    /**
     * Cancels every timer and clears wounds and flags. Each selected detachment is then settled:
     * one still moving is finished at its last cell, and its clips stop.
     */
    public void pause() {
        isAttackBoat = 2;
        countAnim = 0;
        alpha = 0;
        alpha2 = 0;
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (forFight != null) {
            forFight.cancel();
            forFight = null;
        }
        if (fireTask != null) {
            fireTask.cancel();
            fireTask = null;
        }
        if (move != null) {
            move.cancel();
            move = null;
        }
        resetTimer();
        isDead = false;
        isMove = false;
        wounds.clear();
        for (Detachment detachment : selectedDetachment) {
            // A moving detachment jumps to the path end through isEnd, and the cells it passed are
            // freed.
            if ((detachment.getAct() == Act.MOVE || detachment.getAct() == Act.MOVE_AND_ATTACK) && pathTo.size() > 0) {
                indexPath = pathTo.size() - 1;
                isEnd(true, detachment);
                setFreeCellAfterPause();
            } else if (detachment.getAct() == Act.MOVE && pathTo.size() == 0) {
                detachment.removeBones(true);
            } else {
                // Bones are removed with the flag true only when isCalcDamage is -1.
                detachment.removeBones(GameController.ourInstance().isCalcDamage == -1);
            }
            for (Objects o : detachment.getModels()) {
                if (o.getAnimationController() != null) {
                    detachment.setIdAnim(null);
                    stopAnimation(o);
                }
            }
        }
        isFight = false;
    }

    /**
     * Frees every path cell except the last.
     */
    private void setFreeCellAfterPause() {
        for (int i = 0; i < pathTo.size() - 1; i++) {
            GameController.ourInstance().cellController.getCells()[pathTo.get(i).getColumn()][pathTo.get(i).getRow()].setIndexDetachment(-1);
        }
    }

    /**
     * Returns every detachment to its saved cell and position. Always returns false.
     */
    public boolean resume() {
        GameController.ourInstance().fighting = false;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment d : side.getValue()) {
                GameController.ourInstance().comeBackLastCellPrevValues(d);
                GameController.ourInstance().backPosition(d);
            }
        }
        return false;
    }

    /**
     * Marks a fight in progress and turns on damage effects when i is below the model count.
     */
    public void addDeadUnits(Detachment attackDetachment, int i, TypeObjects typeObjects, Cell cell) {
        isFight = true;
        if (i < attackDetachment.getModels().size()) {
            isDead = true;
        }
    }

    /**
     * Resolves a finished core shot. Outside the tutorial the attacker's turn ends. A target gets
     * checkedHP; a shot at an empty cell only releases the turn state.
     */
    public void removeCore(Detachment attackDetachment) {
        if (GameController.ourInstance().interactiveController.getStep() == -1) {
            attackDetachment.setCountStep(0);
            attackDetachment.setAllowed(false);
        }
        indexPath = -1;
        isFight = false;
        if (targetDetachment != null) {
            checkedHP(attackDetachment, targetDetachment);
        } else if (GameController.ourInstance().finishCellTree != null) {
            attackDetachment.removeBones(true);
            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
            GameController.ourInstance().isCalcDamage = 0;
            if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isPause && !GameController.ourInstance().dialogMilitary) {
                GameController.ourInstance().whoseMove();
            }
        }
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
    }

    @Override
    public void onLoop(ExtendAnimationController.AnimationDesc animation) {

    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects o, InstancedInfo info) {

    }

    /**
     * Disposes all detachments and the shader and resets state. FloatBuffer.clear only resets
     * position and limit; it does not erase the data.
     */
    @Override
    public void dispose() {
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entryS : baseCollections.entrySet()) {
            for (Detachment d : entryS.getValue()) {
                d.dispose();
            }
        }
        baseCollections.clear();
        if (offset != null) {
            offset.clear();
        }
        if (gunsOffset != null) {
            gunsOffset.clear();
        }
        shaderProgram.dispose();
        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    /**
     * Same as dispose, except that detachments are not disposed and the shader stays alive.
     */
    public void clear() {
        baseCollections.clear();
        if (offset != null) {
            offset.clear();
        }
        if (gunsOffset != null) {
            gunsOffset.clear();
        }
        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    /**
     * Drops the models and decals of every detachment but keeps the detachments themselves.
     */
    public void disposeModels() {
        if (offset != null) {
            offset.clear();
        }
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entryS : baseCollections.entrySet()) {
            for (Detachment d : entryS.getValue()) {
                d.removeModels();
                if (d.getTestDecalActors() != null) {
                    d.getTestDecalActors().dispose();
                }
            }
        }
    }

    /**
     * Only empties the collections.
     */
    public void disposeBoatModel() {
        baseCollections.clear();
    }

    /**
     * Counts units flagged visible or render. reBuildVisibleCache uses the same test, so its array
     * is filled exactly.
     */
    private int getVisibleObjectCount() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment detachment : side.getValue()) {
                for (InstancedInfo info : detachment.getInfo()) {
                    if (info.isVisible() || info.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private int getVisibleGuns() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> side : baseCollections.entrySet()) {
            for (Detachment detachment : side.getValue()) {
                for (InstancedInfo info : detachment.getGuns()) {
                    if (info.isVisible() || info.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Repacks the instance buffers from units and weapons flagged visible or render, seven floats
     * each, and sends them to the type's meshes. A count of zero sets the buffer to null.
     * Exceptions are ignored.
     */
    public void reBuildVisibleCache(TypeObjects typeObjects) {
        try {
            int count = getVisibleObjectCount();
            int countGuns = getVisibleGuns();
            int childrenCount = 0;
            // each visible instance contributes 7 floats of instance data
            if (count > 0) {
                float[] objects = new float[(count * 7)];
                offset = BufferUtils.newFloatBuffer(count * 7);
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> army : baseCollections.entrySet()) {
                    for (int j = 0; j < army.getValue().size(); j++) {
                        for (int v = 0; v < army.getValue().get(j).getInfo().size(); v++) {
                            if (army.getValue().get(j).getInfo().get(v).isVisible() || army.getValue().get(j).getInfo().get(v).isRender()) {
                                for (int i = 0; i < 7; i++) {
                                    objects[childrenCount] = army.getValue().get(j).getInfo().get(v).getData()[i];
                                    childrenCount++;
                                }
                            }
                        }
                    }
                }
                if (offset != null) {
                    offset.put(objects);
                    offset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, null).setInstanceData(offset);
                }
            } else {
                offset = null;
            }
            //BUILD GUNS
            if (countGuns > 0) {
                childrenCount = 0;
                float[] gunsArray = new float[(countGuns * 7)];
                gunsOffset = BufferUtils.newFloatBuffer(countGuns * 7);
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> army : baseCollections.entrySet()) {
                    for (int j = 0; j < army.getValue().size(); j++) {
                        for (int v = 0; v < army.getValue().get(j).getGuns().size(); v++) {
                            if (army.getValue().get(j).getGuns().get(v).isVisible() || army.getValue().get(j).getGuns().get(v).isRender()) {
                                for (int i = 0; i < 7; i++) {
                                    gunsArray[childrenCount] = army.getValue().get(j).getGuns().get(v).getData()[i];
                                    childrenCount++;
                                }
                            }
                        }
                    }
                }
                if (gunsOffset != null) {
                    gunsOffset.put(gunsArray);
                    gunsOffset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, ConstantsMap.getGunByModel(typeObjects)).setInstanceData(gunsOffset);
                }
            } else {
                gunsOffset = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Culls units flagged render against the camera frustum, using each type's sphere offset by
     * the unit's position. Inside: visible, render, weapon and decal are switched on. Outside:
     * only visible is cleared, so render stays set and reBuildVisibleCache still packs the unit.
     * Returns the number of units inside.
     */
    public int FrustumCullingWorld(Camera cam) {
        int visibleInstances = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> d : baseCollections.entrySet()) {
            for (Detachment detachment : d.getValue()) {
                for (int g = 0; g < detachment.getInfo().size(); g++) {
                    if (detachment.getInfo().get(g).isRender()) {
                        Vector3 center2 = new Vector3();
                        center2.set(detachment.getInfo().get(g).getPosition()).add(ModelsCreatorByTypeController.ourInstance().getWorlds().get(detachment.getInfo().get(g).getTypeObjects()).get(0).getCenter());
                        if (cam.frustum.sphereInFrustum(center2, ModelsCreatorByTypeController.ourInstance().getWorlds().get(detachment.getInfo().get(g).getTypeObjects()).get(0).getRadius())) {
                            visibleInstances++;
                            InstancedInfo info = detachment.getInfo().get(g);
                            info.setVisible(true);
                            info.setRender(true);
                            if (detachment.getTestDecalActors() != null) {
                                detachment.getTestDecalActors().setRender(true);
                            }
                            if (detachment.getGuns().size() > 0) {
                                detachment.getGuns().get(g).setVisible(true);
                                detachment.getGuns().get(g).setRender(true);
                            }
                        } else {
                            detachment.getInfo().get(g).setVisible(false);
                            if (detachment.getTestDecalActors() != null && !detachment.isAddBones()) {
                                detachment.getTestDecalActors().setRender(false);
                            }
                        }
                    } else if (detachment.getGuns().size() > 0 && detachment.getGuns().get(g).isVisible() && GameController.ourInstance().interactiveController.getStep() == -1) {
                        detachment.getGuns().get(g).setVisible(true);
                    }
                }
            }
        }

        return visibleInstances;
    }

}
