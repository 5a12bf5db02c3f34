/*
 * Places, walks, fights and draws the detachments held by one controller, each a group of up to
 * three models with guns on the battle grid. addUnits and addUnitsAfterSave fill baseCollections;
 * mergeModels, reBuildVisibleCache and reBuildGuns pack seven floats per unit into buffers that
 * render draws as instanced meshes. moveUnits fills pathTo, then each frame render drives
 * translate, letsGo and isEnd until stopMove ends the walk. Attacks play arrow, core, torch or
 * melee animations, and checkedHP applies the losses before removeDetachment clears the dead. The
 * lerp factors, indexPath, pathTo, state flags and Timer task fields are shared by all these
 * steps.
 */
package com.garvavo.kievanrus.controllers3DBattle;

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
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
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
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Archer;
import com.garvavo.kievanrus.libgdx.model3DBattle.Boat;
import com.garvavo.kievanrus.libgdx.model3DBattle.Catapult;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Rider;
import com.garvavo.kievanrus.libgdx.model3DBattle.WorldObjects;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.shaders.InstancingShader;
import com.garvavo.kievanrus.utils.KievanLog;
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

/*
 * Battle unit handling: placing bot detachments on cells, positioning models
 * and guns, and moving detachments along their paths.
 * Controller has:
 * 1) dispose
 * 2) timers
 * 3) ExtendAnimationController
 */
public class BaseUnitsController  implements ExtendAnimationController.AnimationListener, Disposable {
    /**
     * Five-second task that translateTorch schedules once the torch has landed: it turns the fire
     * off and, if an attack is still pending, resolves it through checkedHP. While it is non-null
     * translateTorch schedules no second one. cancelTimerFight cancels it, and checkedHP drops the
     * reference once the fight is resolved.
     */
    private Timer.Task fireTask;
    /**
     * Delayed fight resolution. moveUnits schedules it 7 s after an adjacent melee attack starts,
     * and attackBoat schedules it 10 s after a bot boat fires. When it runs it stops the
     * attacker's clip, resets the fight counters, restores the attacker's position and calls
     * checkedHP. It clears its own reference when run.
     */
    private Timer.Task forFight;
    /**
     * Fallback timer from moveUnits. Twelve seconds after a walk or a long melee attack starts, it
     * sets indexPath to the end of the path and calls isEnd as if the models had arrived.
     * stopMove, isEnd, startAttackTorch and cancelTimerFight cancel it and clear it when the walk
     * ends some other way.
     */
    private Timer.Task move;
    /**
     * Half-second task from checkedHP that passes the casualty counts to the per-type controllers
     * through setDeadUnits. It clears itself when run, and cancelTimerFight cancels it.
     */
    private Timer.Task task;
    /**
     * Pending call to GameController.moveBot, scheduled by removeDetachment. While it is non-null
     * no second call is scheduled. resetTimer cancels it; setToNull only forgets it.
     */
    private Timer.Task taskBot;
    /**
     * In this class taskNotDead and taskNotDead2 are only cancelled and cleared, by resetTimer.
     */
    private Timer.Task taskNotDead;
    private Timer.Task taskNotDead2;
    /**
     * True while a walk is being animated. render calls translate and updateAnimation for the
     * selected detachments only while it is set. moveUnits sets it; it is cleared when the walk
     * ends, when a fight starts, when a torch lands and on pause.
     */
    public boolean isMove = false;
    /**
     * Gate for renderDamageAnimation. addDeadUnits sets it when only part of a detachment dies.
     * stopWoundAnim clears it once the wound list is empty, and pause clears it too.
     */
    public boolean isDead;
    /**
     * Set when an attack starts and after a core shot. attackBoat schedules the bot boat's delayed
     * checkedHP only while this is false.
     */
    boolean isPlayerQueue;
    /**
     * Detachment under attack in the current move or shot. moveUnits finds it from the index
     * stored on the last path cell, or takes the tutorial bot. isEnd, updateAnimation,
     * translateTorch and checkedHP dereference it, so it has to stay set until the fight has been
     * resolved. It is cleared when a plain move ends, when a fight ends with no casualties, and in
     * removeDetachment once animations have ended.
     */
    protected Detachment targetDetachment;
    /**
     * Index in pathTo of the cell being entered, or -1 when no move is in progress. Reaching
     * pathTo.size() - 1 marks the last cell.
     * Index into pathTo of the cell the detachment is heading for; -1 until a path step is chosen.
     */
    private int indexPath = -1;
    /**
     * The cell the current step of the move walks to: found once per step, cleared for the next.
     */
    private Cell cellStep;
    /**
     * Shared lerp factor. translate (walking), translateCore, translateArrow and translateTorch
     * each grow it every frame, and it is reset to 0 when a step or a shot starts or ends. move()
     * lerps from the model's current position by alpha, so at alpha 0.25 a model covers a quarter
     * of the remaining gap in that frame, and at 1 it lands on the target.
     */
    private float alpha = 0.0f;
    /**
     * Copied from moveUnits' attack argument. isEnd, updateAnimation and the torch fire task read
     * it to tell an attack from a plain move. translateCore and the fire task reset it once the
     * shot has resolved.
     */
    private boolean isAttack = false;
    /**
     * True while a fight or shot animation is playing. render then advances the selected
     * detachments' clips through updateFightingAnimation. removeDetachment, removeCore and pause
     * clear it.
     */
    boolean isFight = false;
    /**
     * Number of model animations started for the current fight. It is set to the attacker's unit
     * count when a fight starts, and setAnimationDeadBeforeTimer adds one per death or wound clip
     * it starts. moveUnits, the fight timers, removeTorch and pause reset it to 0.
     */
    int countAnim = 0;
    /**
     * Makes the archer release (target pick, sound, wound flag) happen once per shot. While it is
     * true, render moves the arrows through translateArrow. resetAfterArrowShot clears it.
     */
    public boolean isArrowShot = false;
    /**
     * Besides the states listed, 4 means a torch is in flight. updateAnimation sets it when a
     * torch attack passes 1.3 s, render then calls translateTorch, and removeTorch puts it back to
     * 2.
     */
    public int isAttackBoat = 2; // 0 attack catapult, 1 attack boat, 2 idle
    public float animationSpeed = 4f;
    public float moveSpeed = 0.7f;
    public float UISpeed = 0.4f;
    /**
     * Count of updateAnimation calls since the last reset. It goes back to 0 whenever a fight,
     * arrow shot or core shot ends.
     */
    public int countCallAnim = 0;
    /**
     * One list per side, created the first time addUnits runs for that side. CopyOnWriteArrayList
     * iterators work on a snapshot, so adding a detachment does not break a loop already walking
     * the list.
     * Detachments per side. A side's list is only created once a detachment of that side is
     * loaded.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections;
    private InstancingShader instancingShader;
    /**
     * Instance buffers holding seven floats per unit: three for the position offset and four for
     * rotation. One buffer is for the body mesh and one for the gun mesh. Both are rebuilt from
     * the visible instances while rendering and set to null when nothing is visible, and render
     * skips the matching draw while a buffer is null.
     */
    private FloatBuffer offset, gunsOffset;
    /**
     * Instanced-rendering program built from the two glsl files in initShader. For every instanced
     * draw, render binds a light colour and the camera's combined matrix to it. dispose frees it.
     */
    private ShaderProgram shaderProgram;

    /**
     * Separate lerp factor for the health decals sliding toward the step cell's centre in
     * updateUIPosition. It restarts at 0 with alpha at every step.
     */
    private float alpha2 = 0.0f;
    /**
     * Cells of the current move in walking order. setInfoAfterMove clears the index on the first
     * cell and writes it to the last. For a melee attack over more than two cells the target's own
     * cell is dropped, so the last entry is the cell next to the target. stopMove reads its first
     * and last entries, so it must stay filled until then.
     */
    private ArrayList<Cell> pathTo = new ArrayList<>();
    /**
     * Shared singleton that gives a unit's world position within a cell, gun hand positions and
     * the yaw for each direction.
     */
    private ControlPointOnMap controlPointOnMap;
    /**
     * Detachments whose full models are animated and drawn this frame, usually the mover and its
     * opponent. setToFirstPositionDetachmentWhoNowMove puts the side whose turn it is first,
     * because several steps read get(0).
     */
    public CopyOnWriteArrayList<Detachment> selectedDetachment;
    /**
     * Centre of the current step cell at height 400; letsGo slides the health decals toward it.
     */
    private Vector3 center = new Vector3();
    /**
     * Floating damage markers currently being drawn. renderWoundAnimation removes entries while
     * iterating; the copy-on-write list iterates over a snapshot, so this does not break the loop.
     */
    private CopyOnWriteArrayList<WoundObject> wounds;

    public BaseUnitsController() {
        // One list per side, created lazily by addUnits and addUnitsAfterSave.
        baseCollections = new EnumMap<>(Side.class);
        controlPointOnMap = ControlPointOnMap.ourInstance();
        selectedDetachment = new CopyOnWriteArrayList<>();
        // Compiling the shader needs a live GL context. A compile failure throws
        // GdxRuntimeException out of this constructor.
        initShader();
        wounds = new CopyOnWriteArrayList<>();
    }

    /**
     * Drops the pending bot-move task without cancelling it. That lets removeDetachment schedule a
     * new one, since it only schedules while taskBot is null.
     */
    public void setToNull() {
        taskBot = null;
    }

    /**
     * Null is ignored. A marker stays in the list until renderWoundAnimation sees its animation
     * finish.
     */
    public void addWoundObject(WoundObject o) {
        if (o != null) {
            wounds.add(o);
        }
    }

    public void removeWoundObject(WoundObject o) {
        if (o != null) {
            wounds.remove(o);
        }
    }

    /**
     * Moves the first bot detachment of this controller onto a neighbour of the given cell, in
     * TEST state, and turns both sides toward each other. The start column, row and index of the
     * swordsman controller's first bot detachment are stored under botStartColumn, botStartRow and
     * botIndex, and that cell's index is cleared. The new cell then takes the index unless user
     * detachments are hidden. Returns null when this controller has no bot list.
     */
    public Detachment setBotDetachmentToCell(Cell cell) {
        Detachment botDetachment = getFirstBotDetachment();
        Cell defaultPosition = null;

        if (botDetachment != null) {
            botDetachment.addBones();

            // The index and start cell are always read from the swordsman controller's first bot
            // detachment, whatever type this controller holds, so that list must exist and hold at
            // least one detachment.
            int IndexDetachment = GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getIndexDetachment();
            GameEngineController.getShared().edit().putInt("botStartColumn", GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()).apply();
            GameEngineController.getShared().edit().putInt("botStartRow", GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow()).apply();
            GameEngineController.getShared().edit().putInt("botIndex", IndexDetachment).apply();
            // The detachment's old cell loses its index before a new cell is chosen, so the
            // free-cell tests below do not count it as occupied.
            GameController.ourInstance().cellController.getCells()[GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()]
                    [GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow()].setIndexDetachment(-1);

            // First pass: take the first neighbour that is land (neither Sea nor Lake) and holds
            // no detachment. The order is row+1 (facing LEFT), column-1 (DOWN), column+1 (TOP),
            // row-1 (RIGHT). Rows run from 0 to 17 and columns from 0 to 9. Example: for a cell at
            // column 4, row 17, the row+1 test fails its bound, so a free land cell at column 3 is
            // taken and the detachment faces DOWN.
            if (cell.getRow() + 1 <= 17 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Lake &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getIndexDetachment() == -1) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1];
                botDetachment.setDirection(Position.LEFT);

            } else if (cell.getColumn() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Lake &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getIndexDetachment() == -1) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()];
                botDetachment.setDirection(Position.DOWN);

            } else if (cell.getColumn() + 1 <= 9 && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Lake &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getIndexDetachment() == -1) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()];
                botDetachment.setDirection(Position.TOP);

            } else if (cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Lake &&
                        cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getIndexDetachment() == -1) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1];
                botDetachment.setDirection(Position.RIGHT);

            } else if (cell.getRow() + 1 <= 17 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Lake) {

                // Second pass: the same order and land test, now accepting a cell that already
                // holds a detachment.
                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() + 1];
                botDetachment.setDirection(Position.LEFT);

            } else if (cell.getColumn() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Lake) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn() - 1][cell.getRow()];
                botDetachment.setDirection(Position.DOWN);

            } else if (cell.getColumn() + 1 <= 9 && GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Sea &&
                        GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Lake) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn() + 1][cell.getRow()];
                botDetachment.setDirection(Position.TOP);

            } else if (cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Lake &&
                        cell.getRow() - 1 >= 0 && GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Sea) {

                defaultPosition = GameController.ourInstance().cellController.getCells()[cell.getColumn()][cell.getRow() - 1];
                botDetachment.setDirection(Position.RIGHT);
            }

            Vector3 position = new Vector3();

            // Every model is placed at its control point for a LEFT layout, whatever direction was
            // picked, and lifted 150 (100 for riders). Its info gets the same position and the
            // chosen cell.
            for (int i = 0; i < botDetachment.getModels().size(); i++) {
                position.set(controlPointOnMap.getControlPointUnits(Position.LEFT, botDetachment.getInfo().get(i).getNumberUnitsOnDetachment(), defaultPosition,
                        botDetachment.getInfo().size(), botDetachment.getInfo().get(0).getTypeObjects()));

                if (botDetachment.getInfo().get(i).getTypeObjects() != TypeObjects.Rider) {
                    position.y += 150;
                } else {
                    position.y += 100;
                }

                botDetachment.getModels().get(i).transform.setTranslation(position);
                botDetachment.getInfo().get(i).setPosition(position);
                botDetachment.getInfo().get(i).setCurrentCell(defaultPosition);
                // Guns are forced visible and put in the right hand when the direction is RIGHT,
                // otherwise in the left hand, always using the swordsman hand offsets, and are
                // then turned to their rest rotation.
                botDetachment.getGuns().get(i).setRender(true);
                botDetachment.getGuns().get(i).setVisible(true);
                botDetachment.getGuns().get(i).setPosition(
                        (botDetachment.getDirection() == Position.RIGHT) ? controlPointOnMap.getPositionRightHand(position, TypeObjects.Swordsman,
                                botDetachment.getCellDetachment().getGround(), botDetachment.getInfo().size()) : controlPointOnMap.getPositionLeftHand(position,
                                TypeObjects.Swordsman, botDetachment.getCellDetachment().getGround(), botDetachment.getInfo().size()));
                rotateGuns(botDetachment.getGuns().get(i), botDetachment.getDirection(), botDetachment.getTypeObjects());

            }

            // TEST marks a placed detachment that does not take part in walks. translate skips it,
            // and setAnimationDeadBeforeTimer marks its units TEST instead of DEAD.
            botDetachment.setAct(Act.TEST);
            // While hideUserDetachment is set, the new cell gets no index, so lookups by index
            // will not find the detachment there.
            if (!GameController.ourInstance().interactiveController.hideUserDetachment) {
                defaultPosition.setIndexDetachment(IndexDetachment);
            }
            // The detachment's cell is updated only after its models were placed, because the gun
            // placement above reads the ground of its previous cell.
            botDetachment.setCellDetachment(defaultPosition);
            if (botDetachment.getTestDecalActors() != null) {
                botDetachment.getTestDecalActors().setIconEffect(botDetachment.getTypeObjects(), botDetachment);
                botDetachment.getTestDecalActors().updateUI();
                // The decal goes above the cell centre: x + (x2 - x) / 2, height 400, z + (z2 - z)
                // / 2. A cell spanning x from 1000 to 1400 puts it at x 1200.
                botDetachment.getTestDecalActors().translate(new Vector3(defaultPosition.getX() + (defaultPosition.getX2() - defaultPosition.getX()) / 2f, 400, defaultPosition.getZ() + (defaultPosition.getZ2() - defaultPosition.getZ()) / 2f));
            }
            // The terrain effect is applied for the new cell, the bot becomes targetDetachment,
            // and FaceToFace turns the selected detachments toward it.
            setEffect(botDetachment);
            targetDetachment = botDetachment;
            FaceToFace();
        } else {
            return null;
        }

        return botDetachment;
    }

    /**
     * Returns null only when no BOT list has been created for this controller; otherwise it
     * returns the first entry of that list.
     */
    private Detachment getFirstBotDetachment() {
        Detachment botDetachment;
        botDetachment = baseCollections.get(Side.BOT) == null ? null : baseCollections.get(Side.BOT).get(0);
        return botDetachment;
    }

    /**
     * Puts every model of the detachment on its control point in the given cell, laid out for the
     * given direction, and applies per-type and hill height offsets. It rebuilds each model
     * transform from that direction's yaw while keeping the model's scale, stores the position in
     * the unit info and moves the guns to the hands. It also sets the detachment's direction.
     */
    private void setDetachmentOnDefaultSide(Detachment detachment, Position position, Cell defaultPosition, float degrees) {
        Vector3 worldPosition1 = new Vector3();

        for (int i = 0; i < detachment.getModels().size(); i++) {
            worldPosition1.set(controlPointOnMap.getControlPointUnits(position, detachment.getInfo().get(i).getNumberUnitsOnDetachment(), defaultPosition,
                    detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects()));

            // Siege weapons are shifted in x and z according to direction instead of being raised.
            // TOP and DOWN also add 50 in height; any other direction except LEFT gets no shift.
            if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                if (position == Position.DOWN || position == Position.TOP) {
                    if (position == Position.TOP) {
                        worldPosition1.z -= 240.0f;
                        worldPosition1.x += 40.0f;
                        worldPosition1.y += 50.0f;
                    } else {
                        worldPosition1.z -= 120.0f;
                        worldPosition1.x += 40.0f;
                        worldPosition1.y += 50.0f;
                    }
                } else if (position == Position.LEFT) {
                    worldPosition1.z -= 270.0f;
                    worldPosition1.x -= 10.0f;
                }
            } else if (detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Archer) {
                worldPosition1.y += 110.0f;
            } else {
                worldPosition1.y += 20.0f;
            }

            // Hill lifts add up. In a three-unit archer detachment on a hill outside TEST, unit 2
            // gets 110 + 55 = 165. In a two-unit archer detachment each unit gets 110 + 60 = 170.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 2 && detachment.getAct() != Act.TEST) {
                worldPosition1.y += 55.0f;
            }

            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().size() <= 2) {
                worldPosition1.y += (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) ? 60.0f : 0.0f;
            }

            // A lone unit of a TEST detachment on a hill is raised only 20.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 1 && detachment.getAct() == Act.TEST) {
                worldPosition1.y += 20.0f;
            }

            detachment.setDirection(position);

            // The scale is read first because setFromEulerAngles replaces the whole matrix. x and
            // z are truncated to whole units. Boats ignore the direction and use a fixed yaw per
            // side.
            Vector3 scale = detachment.getModels().get(i).transform.getScale(new Vector3());
            detachment.getModels().get(i).transform.setFromEulerAngles(detachment.getTypeObjects() != TypeObjects.Boat ?
                    controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()) :
                    detachment.getSide() == Side.BOT ? 225 : -315.0f, 0.0f, 0.0f)
                    .setTranslation((int) worldPosition1.x, worldPosition1.y, (int) worldPosition1.z).
                            scale(scale.x, scale.y, scale.z);

            // For riders the stored info height is set to 100 regardless of the offsets applied
            // above.
            if (detachment.getTypeObjects() == TypeObjects.Rider) {
                worldPosition1.y = 100.0f;
            }

            detachment.getInfo().get(i).setPosition(worldPosition1);
            // Guns follow the hand nodes of the newly placed models.
            translateGuns(detachment, detachment.getTypeObjects());
        }
    }

    /**
     * Adds a yaw of the given degrees about Y to each model's current transform. Unlike
     * changeInstancedRotate, it turns the full models rather than the instance data, and the
     * rotation adds to whatever the transform already held.
     */
    private void setDegrees(Detachment detachment, float degrees) {
        Matrix4 origRotation = new Matrix4();

        for (Objects model : detachment.getModels()) {
            origRotation.set(model.transform);
            model.transform.rotate(Vector3.Y, degrees);
        }
    }

    /**
     * Per-frame walk driver. For each selected detachment that is neither TEST nor DEAD, alpha
     * grows by the move speed of its first unit's type times delta; with two such detachments it
     * grows twice in one frame. While isMove holds, letsGo moves the models and its result tells
     * isEnd whether the step is finished.
     */
    private void translate(float delta) {
        for (Detachment model : selectedDetachment) {
            if (model.getAct() == Act.TEST || model.getAct() == Act.DEAD) {
                continue;
            }

            alpha += GameController.ourInstance().getmoveSpeed(model.getInfo().get(0).getTypeObjects()) * delta;
            if (isMove) {
                isEnd(letsGo(model, delta), model);
            }
        }
    }

    /**
     * Receives letsGo's result every frame, or true when forced by the fallback timer or by pause.
     * Nothing happens until isFinish is true. Then a melee or siege attacker at the last cell is
     * set up for the fight; the next step starts if cells remain; otherwise the move is closed
     * either as a plain MOVE (stopMove, effects, turn hand-over) or as any other act.
     */
    private void isEnd(boolean isFinish, Detachment detachment) {
        if (isFinish) {

            // Fight setup runs only for melee and siege types, only with an attack pending, and
            // only at the last path cell, which for melee is the cell next to the target.
            if ((detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                    && isAttack && indexPath == pathTo.size() - 1) {
                // The detachment's index moves to the final path cell before the fight positions
                // are computed from the two cells.
                int index = detachment.getCellDetachment().getIndexDetachment();
                detachment.setCellDetachment(pathTo.get(indexPath));
                detachment.getCellDetachment().setIndexDetachment(index);
                setDetachmentToFightPosition(detachment, targetDetachment);
                switchDirection(detachment.getCellDetachment(), detachment);
                // addBones is called on the target unless the attacker is a siege weapon.
                if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    targetDetachment.addBones();
                }
                switchDirection(targetDetachment.getCellDetachment(), targetDetachment);

                // The instance data of both sides is turned to the directions
                // setDetachmentToFightPosition chose for them.
                final float degreesForFight = controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects());
                changeInstancedRotate(detachment, degreesForFight);

                final float degreesForFightEnemy = controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects());
                changeInstancedRotate(targetDetachment, degreesForFightEnemy);

                stopAnimation(detachment.getModels());

                // nomads selects the attack clip variant used when the target is a boat.
                boolean nomads = false;
                if (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
                    nomads = true;
                }
                setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), nomads));

                targetDetachment.correctWhenNotModelsGuns();

                // From here render stops walking the detachment and advances the fight animations
                // instead; isPlayerQueue is set for the attack.
                isFight = true;
                isPlayerQueue = true;
                isMove = false;

                // The attacker's decal is recentred above its new cell at height 400.
                Vector3 position = new Vector3();
                float x = detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2;
                float z = detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2;
                position.set(x, 400f, z);
                detachment.getTestDecalActors().translate(position);

                // The melee sound plays only when music is enabled in the user settings.
                if (UserSettingsController.isPlayMusic()) {
                    GameController.ourInstance().soundManager.playMelee();
                }

                // countAnim restarts at the attacker's unit count for this fight.
                countAnim = detachment.getModels().size();


            }


            // Cells remain, so nextCellForMove starts the next step. After a fight setup indexPath
            // is already at the end, so this branch is skipped.
            if (indexPath < pathTo.size() - 1) {
                nextCellForMove(detachment);
            } else if (detachment.getAct() == Act.MOVE) {

                // A plain move has reached its last cell. stopMove does the cell bookkeeping,
                // facing and layout, and the terrain effect is then reapplied.
                stopMove(detachment);
                setEffect(detachment);
                // Terrain icons: an archer on a hill, a rider on open ground (Nothing), and any of
                // the five listed land types on a tree cell show that ground's icon.
                if (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer
                        || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Nothing && detachment.getTypeObjects() == TypeObjects.Rider)
                        || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Tree && (detachment.getTypeObjects() == TypeObjects.Swordsman
                        || detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Spearmen
                        || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                )) {
                    if (detachment.getTestDecalActors() != null) {//SET ICON STANDING ON TREE
                        detachment.getTestDecalActors().setIconEffect(pathTo.get(pathTo.size() - 1).getGround(), detachment);
                    }
                }


                // isMove is cleared before the turn checks below, so they see the walk as
                // finished.
                isMove = false;
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();


                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().updateUI();
                }

                // A player detachment that stops on the cell recorded as indexTargetDetachment and
                // is in cover clears that target and shows the SPY effect with a tree icon.
                if (detachment.getSide() == Side.PLAYER
                        && GameController.ourInstance().indexTargetDetachment == detachment.getCellDetachment().getIndexDetachment()) {
                    if (detachment.isEffectSpy()) {
                        GameController.ourInstance().indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(-1);
                        detachment.setEffect(Effect.SPY);
                        if (detachment.getTestDecalActors() != null) {
                            detachment.getTestDecalActors().setIconEffect(TypeObjects.Tree, detachment);
                            detachment.getTestDecalActors().updateUI();
                        }
                    }
                }
                // whoseMove runs only when every animation has ended, nothing is active, the game
                // is not paused and no military dialog is open.
                if (GameController.ourInstance().isAllAnimationEnded()
                        && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isPause
                        && !GameController.ourInstance().dialogMilitary) {
                    GameController.ourInstance().whoseMove();
                }

                // Unless the game is over or paused, the turn passes to the bot once the player
                // has no moves left, or to the player once no bot detachment may still act.
                if (!GameController.ourInstance().isEndGame && !GameController.ourInstance().isPause) {
                    if (GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().isPlayerMovesLeft(false)) {
                        GameController.ourInstance().passingTheTurnToTheBot();
                    } else if (!GameController.ourInstance().isQueuePlayer
                            && !GameController.ourInstance().isBotDetachmentAllowedLeft()) {
                        GameController.ourInstance().passingTheTurnToThePlayer();
                    }
                }
            } else {
                // Any act other than MOVE that reaches the end of its path: the fallback timer is
                // cancelled and the cell bookkeeping is done here directly, without stopMove.
                if (move != null) {
                    move.cancel();
                }
                move = null;
                setInfoAfterMove(detachment);
                setEffect(detachment);
                if (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer
                        || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Nothing && detachment.getTypeObjects() == TypeObjects.Rider)
                        || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Tree && (detachment.getTypeObjects() == TypeObjects.Swordsman
                        || detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Spearmen
                        || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                )) {
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setIconEffect(pathTo.get(pathTo.size() - 1).getGround(), detachment);
                    }
                }

                // A bot detachment gives up any remaining steps once its move ends.
                if (detachment.getSide() == Side.BOT) {
                    detachment.setCountStep(0);
                }

                // Bot detachments with the tree effect are re-hidden unless the game is paused.
                if (!GameController.ourInstance().isPause) {
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
                isMove = false;
                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().updateUI();
                }
            }

            // After a finished move the path is cleared, except during pause, because pause still
            // reads pathTo in setFreeCellAfterPause right after this call.
            if (detachment.getAct() == Act.WAIT && !isMove) {
                if (!GameController.ourInstance().isPause) {
                    pathTo.clear();
                }
                // The target is kept while an attack is pending, since the fight still needs it.
                if (!isAttack) {
                    targetDetachment = null;
                }
            }

        }
    }

    /**
     * Turns the target toward the attacker and the attacker the opposite way. One of eight
     * directions is chosen from the row and column differences between their cells, and every
     * unit's stored position is recomputed for the new facing. It also raises the global fighting
     * flag, plus rangedUnit when the attacker is an archer, siege weapon or boat.
     */
    public void setDetachmentToFightPosition(Detachment detachment, Detachment target) {
        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Archer
                || detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon
                || detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            GameController.ourInstance().rangedUnit = true;
        }
        GameController.ourInstance().fighting = true;
        Position position = Position.LEFT;
        Cell cell = detachment.getCellDetachment();
        Cell targetCell = target.getCellDetachment();
        // Example: attacker at row 5, column 2 and target at row 3, column 2 give rowDiff 2 and
        // columnDiff 0, so the target faces RIGHT and the attacker LEFT. rowDiff -1 with
        // columnDiff -1 gives the target DIAGONAL_TOP_LEFT and the attacker DIAGONAL_DOWN_RIGHT.
        // If both are on the same cell, both face LEFT.
        int rowDiff = cell.getRow() - targetCell.getRow();
        int columnDiff = cell.getColumn() - targetCell.getColumn();
        boolean diagonal = rowDiff != 0 && columnDiff != 0;

        // the target turns towards the attacker
        if (diagonal && rowDiff < 0 && columnDiff < 0) {
            position = Position.DIAGONAL_TOP_LEFT;
        } else if (diagonal && rowDiff < 0 && columnDiff > 0) {
            position = Position.DIAGONAL_DOWN_LEFT;
        } else if (diagonal && rowDiff > 0 && columnDiff < 0) {
            position = Position.DIAGONAL_TOP_RIGHT;
        } else if (diagonal && rowDiff > 0 && columnDiff > 0) {
            position = Position.DIAGONAL_DOWN_RIGHT;
        } else if (rowDiff > 0) {
            position = Position.RIGHT;
        } else if (rowDiff < 0) {
            position = Position.LEFT;
        } else if (columnDiff < 0) {
            position = Position.TOP;
        } else if (columnDiff > 0) {
            position = Position.DOWN;
        }
        target.setDirection(position);
        for (InstancedInfo info : target.getInfo()) {
            Vector3 controlPointUnits = controlPointOnMap.getControlPointUnits(target.getDirection(),
                    info.getNumberUnitsOnDetachment(), info.getCurrentCell(), target.getInfo().size(),
                    info.getTypeObjects());
            // A target siege weapon is pinned to height 100; other target units stand 150 above
            // their control point, riders 100.
            if (info.getTypeObjects() == TypeObjects.Siege_Weapon) {
                controlPointUnits.y = 100f;
            } else if (info.getTypeObjects() != TypeObjects.Rider) {
                controlPointUnits.y += 150f;
            } else {
                controlPointUnits.y += 100f;
            }
            info.setPosition(controlPointUnits);
        }

        // the attacker faces the opposite way
        if (diagonal && rowDiff < 0 && columnDiff < 0) {
            position = Position.DIAGONAL_DOWN_RIGHT;
        } else if (diagonal && rowDiff < 0 && columnDiff > 0) {
            position = Position.DIAGONAL_TOP_RIGHT;
        } else if (diagonal && rowDiff > 0 && columnDiff < 0) {
            position = Position.DIAGONAL_DOWN_LEFT;
        } else if (diagonal && rowDiff > 0 && columnDiff > 0) {
            position = Position.DIAGONAL_TOP_LEFT;
        } else if (rowDiff > 0) {
            position = Position.LEFT;
        } else if (rowDiff < 0) {
            position = Position.RIGHT;
        } else if (columnDiff < 0) {
            position = Position.DOWN;
        } else if (columnDiff > 0) {
            position = Position.TOP;
        }
        // The attacker gets no special case for siege weapons: it is lifted 150, or 100 for
        // riders.
        detachment.setDirection(position);
        for (InstancedInfo info : detachment.getInfo()) {
            Vector3 controlPointUnits = controlPointOnMap.getControlPointUnits(detachment.getDirection(),
                    info.getNumberUnitsOnDetachment(), info.getCurrentCell(), detachment.getInfo().size(),
                    info.getTypeObjects());
            if (info.getTypeObjects() != TypeObjects.Rider) {
                controlPointUnits.y += 150f;
            } else {
                controlPointUnits.y += 100f;
            }
            info.setPosition(controlPointUnits);
        }
    }

    /**
     * Ends a walk. It resets both lerp factors and cancels the fallback timer; for a plain move it
     * moves the index to the last path cell and stops the clips. It then applies cover effects,
     * picks a final facing from the path's first and last cells, lays out models and guns again,
     * and for a plain move returns the detachment to WAIT. pathTo must be filled and, for non-boat
     * detachments with units, indexPath must be a valid index into it.
     */
    public void stopMove(Detachment detachment) {
        alpha = 0;
        alpha2 = 0;
        if (move != null) {
            move.cancel();
        }
        move = null;

        // Boats and detachments without units skip the model handling and terrain-effect handling
        // below.
        if (detachment.getInfo().size() > 0 && detachment.getTypeObjects() != TypeObjects.Boat) {
            if (detachment.getAct() == Act.MOVE) {
                setInfoAfterMove(detachment);
                detachment.setIdAnim(null);
                stopAnimation(detachment.getModels());
                Vector3 position = new Vector3();
                // The decal is put back above the centre of the detachment's cell at height 400.
                float x = detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2;
                float z = detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2;
                position.set(x, 400f, z);

                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().translate(position);
                }
                // When currentBehavior is 1, the game checks tree cells for this detachment.
                if (GameController.ourInstance().currentBehavior == 1) {
                    GameController.ourInstance().checkedTreeCell(detachment);
                }
            }

            // Ending on ground that gives a bonus (an archer on a hill, a land unit in trees, a
            // rider on open ground) refreshes the effect and icon, including the activity's effect
            // icon. Any other ground clears the spy flag.
            if (detachment.getTypeObjects() == TypeObjects.Archer && pathTo.get(indexPath).getGround() == TypeObjects.Hill ||
                    ((detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Rider
                            || detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                            && pathTo.get(indexPath).getGround() == TypeObjects.Tree) ||
                    (detachment.getTypeObjects() == TypeObjects.Rider && pathTo.get(indexPath).getGround() == TypeObjects.Nothing)
            ) {
                // A siege weapon ending in such cover has every copy of its index removed from
                // showCatapult. The cast to Integer makes remove match by value rather than treat
                // the number as a list position.
                if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && GameController.ourInstance().showCatapult != null
                        && GameController.ourInstance().showCatapult.size() > 0) {
                    while (GameController.ourInstance().showCatapult.contains(detachment.getCellDetachment().getIndexDetachment())) {
                        GameController.ourInstance().showCatapult.remove((Integer) detachment.getCellDetachment().getIndexDetachment());
                    }
                }

                if (detachment.getTestDecalActors() != null) {//SET ICON STANDING ON TREE
                    detachment.getTestDecalActors().setIconEffect(pathTo.get(indexPath).getGround(), detachment);
                }
                setEffect(detachment);
                // The activity is touched only on the UI thread, and nothing happens there if the
                // activity instance is gone.
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.updateIconEffect(detachment.getEffect(), detachment.getInfo().get(0).getTypeObjects());
                    }
                });
            } else {
                detachment.setEffectSpy(false);
            }
        }
        // Effects tied to the end cell are checked even for boats and empty detachments.
        GameController.ourInstance().worldModelsController.checkForHideEffect(detachment.getCellDetachment());
        // A move-and-attack restores the cell values saved before the move.
        if (detachment.getAct() == Act.MOVE_AND_ATTACK)
            GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        // Final facing from the straight line between the first and last path cells. Rows 3 to 17
        // give LEFT; rows 5 to 2 give LEFT; rows 1 to 0 with a column change give RIGHT; the same
        // row with columns 2 to 6 gives DOWN, and 6 to 2 gives TOP; rows rising to anything other
        // than 17 give RIGHT. Each of these cases asks setOppositeSide to turn a detachment that
        // would face off the board.
        boolean setOppositeSide = false;
        Position position = pathTo.get(0).getPosition();
        if (pathTo.get(0).getRow() < pathTo.get(pathTo.size() - 1).getRow() && pathTo.get(pathTo.size() - 1).getRow() == 17) {
            position = Position.LEFT;
            setOppositeSide = true;
        } else if (pathTo.get(0).getRow() >= pathTo.get(pathTo.size() - 1).getRow()) {
            if (pathTo.get(0).getRow() > pathTo.get(pathTo.size() - 1).getRow() && pathTo.get(0).getColumn() != pathTo.get(pathTo.size() - 1).getColumn()
                    && pathTo.get(0).getRow() == 1 && pathTo.get(pathTo.size() - 1).getRow() == 0) {
                setOppositeSide = true;
                position = Position.RIGHT;
            } else if (pathTo.get(0).getRow() > pathTo.get(pathTo.size() - 1).getRow()) {
                position = Position.LEFT;
                setOppositeSide = true;
            } else if (pathTo.get(0).getColumn() < pathTo.get(pathTo.size() - 1).getColumn()) {
                position = Position.DOWN;
                setOppositeSide = true;
            } else if (pathTo.get(0).getColumn() > pathTo.get(pathTo.size() - 1).getColumn()) {
                position = Position.TOP;
                setOppositeSide = true;
            }
        } else {
            position = Position.RIGHT;
            setOppositeSide = true;
        }
        // In a move-and-attack the fight has already set the direction, so it is left as it is.
        if (detachment.getAct() != Act.MOVE_AND_ATTACK) {
            detachment.setDirection(position);
        }
        switchDirection(detachment.getCellDetachment(), detachment);

        // -1 means no walk is in progress.
        indexPath = -1;
        // A bot that finishes moving while a military dialog is open stops the game.
        if (detachment.getSide() == Side.BOT && GameController.ourInstance().dialogMilitary) {
            GameController.ourInstance().stopGame();
        }
        if (detachment.getTestDecalActors() != null) {
            detachment.getTestDecalActors().translate(new Vector3(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2,
                    400f,
                    detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2));
        }
        // Only a detachment at a board edge facing outward is turned by setOppositeSide.
        if (setOppositeSide) {
            setOppositeSide(detachment.getCellDetachment(), detachment);
        }


        // The path is cleared here only for a move-and-attack; a plain move keeps it until isEnd
        // clears it after the turn checks.
        if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
            pathTo.clear();
        }
        // Only a plain move drops the bones and goes back to WAIT; an attacker keeps its act for
        // the fight that follows.
        if (detachment.getAct() == Act.MOVE) {
            detachment.removeBones(true);
            detachment.setAct(Act.WAIT);
        }
        // The instance yaw is synced with the facing chosen above.
        float degrees = GameController.ourInstance().getCorrectDegrees(detachment);
        changeInstancedRotate(detachment, degrees);

        // A detachment ending on a hill gets the hill-specific unit and gun heights.
        if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
            correctPositionAfterMove(detachment);
        }

        // A player detachment that has finished unlocks unit movement, and any finished detachment
        // clears the selected cell and finishCellTree.
        if (detachment.getSide() == Side.PLAYER && detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setMovingUnits(false);
        }

        if (detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setToNullSelectedCell();
            GameController.ourInstance().finishCellTree = null;
        }


        // Outside the tutorial, a player move that does not end the player's turn re-enables the
        // turn button on the UI thread, once nothing is active and every animation has ended.
        if (GameController.ourInstance().interactiveController.getStep() == -1 && detachment.getSide() == Side.PLAYER
                && !GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null && GameController.ourInstance().isActive() == 0
                        && GameController.ourInstance().isAllAnimationEnded()) {
                    Map3DActivity.instance.enabledTurnButton();
                }
            });
        }
    }

    /**
     * Recomputes each unit's stored position and its gun position for the detachment's current
     * direction, with hand-tuned heights for hills. A lone rider on a hill gets 130 plus the
     * general hill 20, that is 150 above its control point. A three-unit archer detachment on a
     * hill gets 110 + 20 = 130.
     */
    private void correctPositionAfterMove(Detachment detachment) {
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            Vector3 vector3 = controlPointOnMap.getControlPointUnits(detachment.getDirection(), detachment.getInfo().get(i).getNumberUnitsOnDetachment()
                    , detachment.getInfo().get(i).getCurrentCell(), detachment.getInfo().size(), detachment.getInfo().get(i).getTypeObjects());
            // Non-siege units are raised: on a hill by unit count and type, elsewhere by 110 (100
            // for riders).
            if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    if (detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 2 && detachment.getTypeObjects() == TypeObjects.Rider) {
                        vector3.y += 130;
                    } else if (detachment.getInfo().size() < 3) {
                        if (detachment.getInfo().size() == 1) {
                            if (detachment.getTypeObjects() == TypeObjects.Rider) {
                                vector3.y += 130;
                            } else {
                                vector3.y += 150;
                            }
                        } else {
                            if (detachment.getTypeObjects() == TypeObjects.Rider) {
                                vector3.y += 110;
                            } else {
                                vector3.y += 140;
                            }
                        }
                    } else {
                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                            vector3.y += 110;
                        } else if (detachment.getTypeObjects() == TypeObjects.Swordsman) {
                            vector3.y += 125;
                        } else {
                            vector3.y += 130;
                        }
                    }
                } else {
                    if (detachment.getTypeObjects() == TypeObjects.Rider) {
                        vector3.y += 100;
                    } else {
                        vector3.y += 110;
                    }
                }
            } else {

                // Siege weapons are shifted in the ground plane by direction instead of being
                // raised; RIGHT gets no shift.
                if (detachment.getDirection() == Position.TOP) {
                    vector3.x += 40;
                    vector3.z -= 240;
                } else if (detachment.getDirection() == Position.LEFT) {
                    vector3.x -= 30;
                    vector3.z -= 260;
                } else if (detachment.getDirection() == Position.DOWN) {
                    vector3.x += 50;
                    vector3.z -= 100;
                }

            }
            // Every unit on a hill, siege weapons included, gets 20 more.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                vector3.y += +20;
            }
            detachment.getInfo().get(i).setPosition(vector3);
            // Guns go to the hand position for the current facing; any other facing leaves the
            // unit position as the base.
            if (detachment.getGuns() != null && detachment.getGuns().size() > 0) {
                if (detachment.getDirection() == Position.RIGHT) {
                    vector3 = controlPointOnMap.getPositionRightHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                } else if (detachment.getDirection() == Position.LEFT) {
                    vector3 = controlPointOnMap.getPositionLeftHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                } else if (detachment.getDirection() == Position.TOP) {
                    vector3 = controlPointOnMap.getPositionTopHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                } else if (detachment.getDirection() == Position.DOWN) {
                    vector3 = controlPointOnMap.getPositionBottomHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                }
                // On a hill a single unit's gun is raised 20, so a lone archer ends unchanged and
                // a pair of archers ends 10 lower. Three spearmen get 20 more.
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    if (detachment.getInfo().size() == 1) {
                        vector3.y += 20;
                    }
                    if (detachment.getTypeObjects() == TypeObjects.Archer && detachment.getInfo().size() == 1) {
                        vector3.y -= 20;
                    }
                    if (detachment.getTypeObjects() == TypeObjects.Archer && detachment.getInfo().size() == 2) {
                        vector3.y -= 10;
                    }
                    if (detachment.getTypeObjects() == TypeObjects.Spearmen && detachment.getInfo().size() == 3) {
                        vector3.y += 20;
                    }
                }
                // Three riders carry their guns 30 higher on any ground.
                if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getInfo().size() == 3) {
                    vector3.y += 30;
                }
                detachment.getGuns().get(i).setPosition(vector3);
            }
        }
    }

    /**
     * Start-of-turn refill: every detachment of the side may act again and gains its type's step
     * allowance. A side with no list is skipped.
     */
    public void addSteps(Side side) {
        if (baseCollections == null || baseCollections.get(side) == null) {
            return;
        }
        for (Detachment detachment : baseCollections.get(side)) {
            detachment.setAllowed(true);
            detachment.addSteps(Map3DConstants.getStepsByType(detachment.getTypeObjects()));
        }
    }

    /**
     * Restores the cell values saved before the fight, then lays the detachment out again on its
     * cell for its current direction.
     */
    protected void setDefaultPositionDetachment(Detachment detachment) {
        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        switchDirection(detachment.getCellDetachment(), detachment);
    }

    /**
     * Cancels every pending fight, fire, damage and walk timer and drops the references, so none
     * of them can fire after a fight has been resolved.
     */
    public void cancelTimerFight() {
        if (forFight != null) {
            forFight.cancel();
        }
        forFight = null;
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
    }

    // Resolves a fight: computes the damage both sides take, applies casualties,
    // schedules the death animations and updates the battle state afterwards.
    protected void checkedHP( Detachment detachment, Detachment cellDetachment) {
        // Pending timers are cancelled first, so a fallback timer cannot resolve the same fight a
        // second time.
        cancelTimerFight();
        // The defender is chosen by attacker type. A boat or siege weapon uses its controller's
        // current target cell. A player melee unit or archer uses the index on cellDetachment's
        // cell, or the tutorial bot. A bot uses the index on cellDetachment's cell. The defender
        // is always looked up on the opposite side.
        Detachment defenceDetachment = null;
        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                && detachment.getSide() == Side.BOT) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(), Side.PLAYER);
        } else if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat
                && detachment.getSide() == Side.PLAYER) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().boatController.currentTarget.getIndexDetachment(), Side.BOT);
        } else if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon
                && detachment.getSide() == Side.BOT) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(), Side.PLAYER);
        } else if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon
                && detachment.getSide() == Side.PLAYER) {
            defenceDetachment = getDetachmentByIndex(GameController.ourInstance().catapultController.target.getIndexDetachment(), Side.BOT);
        } else if (detachment.getSide() == Side.PLAYER) {
            if (GameController.ourInstance().interactiveController.getStep() == -1) {
                defenceDetachment = getDetachmentByIndex(cellDetachment.getCellDetachment().getIndexDetachment(), Side.BOT);
            } else {
                defenceDetachment = GameController.ourInstance().interactiveController.getBot();
            }
        } else if (detachment.getSide() == Side.BOT) {
            defenceDetachment = getDetachmentByIndex(cellDetachment.getCellDetachment().getIndexDetachment(), Side.PLAYER);
        }
        // Any attack sound is stopped before losses are applied.
        GameController.ourInstance().soundManager.stopAttack();
        // No defender found: on the player's turn the selection is released so the player can act
        // again, and the method returns without changing anything else.
        if (defenceDetachment == null) {

            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().unSelectedCell(null);
                GameController.ourInstance().setToNullSelectedCell();
            }

            return;
        }

        fireTask = null;

        // Animation counts are registered once when both sides are the same type, and once per
        // side otherwise.
        if (detachment.getTypeObjects() == defenceDetachment.getTypeObjects()) {
            GameController.ourInstance().checkAnimCount(detachment);
        } else {
            GameController.ourInstance().checkAnimCount(detachment);
            GameController.ourInstance().checkAnimCount(defenceDetachment);
        }

        // Multipliers: the attacker gets 1.1 when it is a rider standing on open ground. The
        // defender's return blow starts at 1.1 and becomes 1.21 when the defender is a rider and
        // the attacker stands on open ground.
        float powerDamagePercent = 1f;

        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Rider && detachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
            powerDamagePercent = 1.1f;
        }

        float powerDamagePercentDefence = 1.1f;
        if (defenceDetachment != null && defenceDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Rider) {
            if (detachment.getInfo().get(0).getCurrentCell().getGround() == TypeObjects.Nothing) {
                powerDamagePercentDefence = 1.21f;
            }
        }
        // Bot-attack formulas, each rounded up to whole units. Losses dealt = default strength ×
        // 1.1 × attacker potential / defender health; for strength 5, potential 10 and health 20
        // that is 2.75, so 3. Losses taken back = the player's levelled strength for the
        // defender's type × defender potential × defence multiplier / attacker health, to five
        // decimals, then rounded up.
        double power = ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects())) * powerDamagePercent;
        double playerArmyPotential = detachment.getArmyPotential().intValue();
        double defenceArmyPotential = ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects()));

        BigDecimal attackFormula = new BigDecimal(power * 1.1 * playerArmyPotential / defenceArmyPotential);

        attackFormula = attackFormula.setScale(0, RoundingMode.UP);
        BigDecimal defenceCountDead = PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects()))
                .getStrengthWithLevelAndOfficers().multiply(new BigDecimal(defenceDetachment.getArmyPotential().intValue() * powerDamagePercentDefence)).divide(new BigDecimal(ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()))), 5, RoundingMode.HALF_UP);

        defenceCountDead = defenceCountDead.setScale(0, RoundingMode.UP);
        // When the player attacks, the roles swap: the damage dealt uses the player's levelled
        // strength for the attacker's type, and the return blow uses the bot's default strength ×
        // 1.1. The attacker's destroyed-units counter is capped at the defender's potential.
        if (detachment.getSide() == Side.PLAYER) {
            attackFormula = PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()))
                    .getStrengthWithLevelAndOfficers().multiply(new BigDecimal(detachment.getArmyPotential().intValue() * powerDamagePercent)).divide(new BigDecimal(ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects()))), 5, RoundingMode.HALF_UP);

            attackFormula = attackFormula.setScale(0, RoundingMode.UP);

            double defencePower = ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(defenceDetachment.getInfo().get(0).getTypeObjects())) * powerDamagePercentDefence;
            double defencePotential = defenceDetachment.getArmyPotential().intValue();
            double attackHealth = ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment.getInfo().get(0).getTypeObjects()));
            defenceCountDead = new BigDecimal(defencePower * 1.1 * defencePotential / attackHealth);

            defenceCountDead = defenceCountDead.setScale(0, RoundingMode.UP);
            if (attackFormula.toBigInteger().compareTo(defenceDetachment.getArmyPotential()) >= 0) {
                detachment.setTotalDestroyedUnits(defenceDetachment.getArmyPotential().intValue());
            } else {
                detachment.setTotalDestroyedUnits(attackFormula.intValue());
            }
        } else if (detachment.getTypeObjects() != TypeObjects.Archer && detachment.getTypeObjects() != TypeObjects.Boat && detachment.getTypeObjects() != TypeObjects.Siege_Weapon && defenceDetachment.getTypeObjects() != TypeObjects.Boat) {
            // For a bot melee attack on a non-boat, the defender records how many attackers it
            // kills back, capped at the attacker's potential.
            if (defenceCountDead.toBigInteger().compareTo(detachment.getArmyPotential()) >= 0) {
                defenceDetachment.setTotalDestroyedUnits(detachment.getArmyPotential().intValue());
            } else {
                defenceDetachment.setTotalDestroyedUnits(defenceCountDead.intValue());
            }
        }
        // Melee hits on a boat do half damage, rounded up: 5 becomes 3.
        if (defenceDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat && (detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer)) {
            attackFormula = attackFormula.divide(new BigDecimal(2)).setScale(0, RoundingMode.UP);
        }

        // woundObject shows the damage taken by the defender, woundDefenceObject the damage taken
        // by the attacker.
        TypeObjects typeAttack = defenceDetachment.getInfo().get(0).getTypeObjects();
        WoundObject woundObject = new WoundObject(typeAttack);
        TypeObjects typeDefence = detachment.getInfo().get(0).getTypeObjects();
        WoundObject woundDefenceObject = new WoundObject(typeDefence);
        woundObject.setDamage(attackFormula.toBigInteger());
        BigDecimal countDefence;
        // The defender is wiped out when the damage reaches its potential, and always in the
        // tutorial. Every unit dies, potential drops to 0, the decal is hidden and the key becomes
        // -1. A player detachment's stored entry under its index is reset to 0.
        if (attackFormula.toBigInteger().compareTo(defenceDetachment.getArmyPotential()) >= 0 || GameController.ourInstance().interactiveController.getStep() > -1) {
            if (defenceDetachment.getSide() == Side.PLAYER) {
                GameEngineController.getShared().edit().putInt(String.valueOf(defenceDetachment.getCellDetachment().getIndexDetachment()), 0).apply();
            }
            countDefence = new BigDecimal(defenceDetachment.getInfo().size());
            // The defender's loss is recorded as its whole remaining potential: potential 7 hit
            // for 9 records 7.
            GameController.ourInstance().countDefence = defenceDetachment.getArmyPotential().intValue();
            defenceDetachment.setArmyPotential(BigInteger.ZERO);
            defenceDetachment.getTestDecalActors().setRender(false);
            defenceDetachment.setKey(-1);
            setDeadAnimationBeforeTimer(defenceDetachment, countDefence.intValue(), defenceDetachment.getInfo().get(0).getTypeObjects());
        } else {
            // Partial loss: potential 20 hit for 6 keeps 14 and records 6. getCountDead then turns
            // the remaining strength into a number of unit groups to kill.
            GameController.ourInstance().countDefence = attackFormula.toBigInteger().intValue();
            defenceDetachment.setArmyPotential(defenceDetachment.getArmyPotential().subtract(attackFormula.toBigInteger()));
            countDefence = getCountDead(defenceDetachment, GameController.ourInstance().countDefence);
            if (!GameController.ourInstance().isPause) {
                woundObject.setPosition(defenceDetachment.getCellDetachment());
                GameController.ourInstance().addWound(defenceDetachment.getInfo().get(0).getTypeObjects(), woundObject);
            }
            // When no group is lost, the defender only plays a wound clip and returns to WAIT, as
            // long as the game is not paused.
            if (countDefence.compareTo(BigDecimal.ZERO) == 0 && !GameController.ourInstance().isPause) {
                GameController.ourInstance().setFlagDead(defenceDetachment.getInfo().get(0).getTypeObjects());
                defenceDetachment.setAct(Act.WAIT);
                GameController.ourInstance().setOnlyWound(defenceDetachment.getInfo().get(0).getTypeObjects());
                GameController.ourInstance().setCountAnimWhenNotDead(defenceDetachment.getInfo().get(0).getTypeObjects(), defenceDetachment.getInfo().size());
                GameController.ourInstance().setAnimation(defenceDetachment, Map3DConstants.getAnimationWoundId(defenceDetachment.getInfo().get(0).getTypeObjects()));
                GameController.ourInstance().setFlagFight(defenceDetachment.getInfo().get(0).getTypeObjects(), true);
            } else {
                setDeadAnimationBeforeTimer(defenceDetachment, countDefence.intValue(), defenceDetachment.getInfo().get(0).getTypeObjects());
            }
            // Being hit breaks cover. A spying non-rider loses its effect, and a spying rider
            // falls back to POWER. If the defender is a player detachment, no catapult or boat is
            // left and no target is set, the player's target index is set: to the attacker's index
            // in the first case, the defender's in the second.
            if (defenceDetachment.getEffect() != null && defenceDetachment.getEffect() == Effect.SPY
                    && defenceDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                defenceDetachment.setEffect(Effect.NONE);
                if (defenceDetachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                }
                if (defenceDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                    if (defenceDetachment.getTestDecalActors() != null) {
                        defenceDetachment.getTestDecalActors().updateUI();
                    }
                }
            } else if (defenceDetachment.getEffect() != null && defenceDetachment.getEffect() == Effect.SPY) {
                defenceDetachment.setEffect(Effect.POWER);
                defenceDetachment.setEffectSpy(false);
                if (defenceDetachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = defenceDetachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(defenceDetachment.getCellDetachment().getIndexDetachment());
                }
            }
        }

        // Return blow only outside the tutorial, and only when the attacker is melee and the
        // defender is not a boat. It mirrors the defender's handling above, applied to the
        // attacker.
        BigDecimal countAttack;
        if ((GameController.ourInstance().interactiveController.getStep() == -1 && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Siege_Weapon) && defenceDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
            woundDefenceObject.setDamage(defenceCountDead.toBigInteger());
            if (defenceCountDead.toBigInteger().compareTo(detachment.getArmyPotential()) >= 0) {
                if (detachment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0).apply();
                }
                countAttack = new BigDecimal(detachment.getInfo().size());
                GameController.ourInstance().countAttack = detachment.getArmyPotential().intValue();
                detachment.setArmyPotential(BigInteger.ZERO);
                detachment.getTestDecalActors().setRender(false);
                detachment.setKey(-1);
                setDeadAnimationBeforeTimer(detachment, countAttack.intValue(), detachment.getInfo().get(0).getTypeObjects());
            } else {
                GameController.ourInstance().countAttack = defenceCountDead.toBigInteger().intValue();
                detachment.setArmyPotential(detachment.getArmyPotential().subtract(defenceCountDead.toBigInteger()));
                countAttack = getCountDead(detachment, GameController.ourInstance().countAttack);
                if (!GameController.ourInstance().isPause) {
                    woundDefenceObject.setPosition(detachment.getCellDetachment());
                    GameController.ourInstance().addWound(detachment.getInfo().get(0).getTypeObjects(), woundDefenceObject);
                }
                if (countAttack.compareTo(BigDecimal.ZERO) == 0 && !GameController.ourInstance().isPause) {
                    GameController.ourInstance().setFlagDead(detachment.getInfo().get(0).getTypeObjects());
                    detachment.setAct(Act.WAIT);
                    GameController.ourInstance().setOnlyWound(detachment.getInfo().get(0).getTypeObjects());
                    // The attacker's wound clips add its unit count to countAnim.
                    countAnim = countAnim + detachment.getInfo().size();
                    GameController.ourInstance().setAnimation(detachment, Map3DConstants.getAnimationWoundId(detachment.getInfo().get(0).getTypeObjects()));
                    isFight = true;
                } else {
                    setDeadAnimationBeforeTimer(detachment, countAttack.intValue(), detachment.getInfo().get(0).getTypeObjects());
                }
                if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY
                        && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                    detachment.setEffect(Effect.NONE);
                    if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                        GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                    }
                    if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                        if (detachment.getTestDecalActors() != null) {
                            detachment.getTestDecalActors().updateUI();
                        }
                    }
                } else if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY) {
                    detachment.setEffect(Effect.POWER);
                    detachment.setEffectSpy(false);
                    if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                        GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                        UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                    }
                }
            }
        } else {
            // Ranged attacks, hits on boats and tutorial attacks take no return damage. The
            // attacker goes straight back to WAIT at its previous position, and both sides'
            // attacker and defence registrations are reset.
            detachment.removeBones(true);
            detachment.setAct(Act.WAIT);
            GameController.ourInstance().fighting = false;
            GameController.ourInstance().backPosition(detachment);
            GameController.ourInstance().resetAttackersAndDefence(detachment);
            GameController.ourInstance().resetAttackersAndDefence(defenceDetachment);
            countAttack = BigDecimal.ZERO;

            if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY
                    && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Rider) {
                detachment.setEffect(Effect.NONE);
                if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                }
                if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon) {
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().updateUI();
                    }
                }
            } else if (detachment.getEffect() != null && detachment.getEffect() == Effect.SPY) {
                detachment.setEffect(Effect.POWER);
                detachment.setEffectSpy(false);
                if (detachment.getSide() == Side.PLAYER && !GameController.ourInstance().isCatapultAndBoatLeft() && GameController.ourInstance().indexTargetDetachment == -1) {
                    GameController.ourInstance().indexTargetDetachment = detachment.getCellDetachment().getIndexDetachment();
                    UserSettingsController.getInstance().setTargetBot(detachment.getCellDetachment().getIndexDetachment());
                }
            }
        }

        // Final copies for the delayed task below.
        BigDecimal finalCountDeadUnitsDefence = countDefence;
        BigDecimal finalCountDeadUnitsAttack = countAttack;
        // isCalcDamage 1 means losses have been computed. removeDetachment sets 2 while clearing
        // the dead and 0 at the end; a fight with no casualties sets -1.
        GameController.ourInstance().isCalcDamage = 1;
        // Melee and siege attacks restore the defender's saved cell values; archer shots and hits
        // on boats leave them.
        if (detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Archer
                && defenceDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
            GameController.ourInstance().comeBackLastCellPrevValues(defenceDetachment);
        }

        // In the tutorial the defender is parked in TEST and the tutorial advances one step;
        // otherwise the attacker's turn is over.
        if (GameController.ourInstance().interactiveController.getStep() > -1) {
            defenceDetachment.setAct(Act.TEST);
            GameController.ourInstance().interactiveController.incStep();
        } else {
            detachment.setCountStep(0);
            detachment.setAllowed(false);
        }

        if (detachment.getTypeObjects() == defenceDetachment.getTypeObjects()) {
            GameController.ourInstance().setDefence(defenceDetachment.getTypeObjects(), defenceDetachment.getCellDetachment().getIndexDetachment());
            GameController.ourInstance().setAttackers(detachment.getTypeObjects(), detachment.getCellDetachment().getIndexDetachment());
        } else {
            GameController.ourInstance().setAttackers(detachment.getTypeObjects(), detachment.getCellDetachment().getIndexDetachment());
            GameController.ourInstance().setDefence(defenceDetachment.getTypeObjects(), defenceDetachment.getCellDetachment().getIndexDetachment());
        }
        // Cover is gone for both sides after a fight.
        if (defenceDetachment.getEffect() == Effect.SPY) {
            defenceDetachment.setEffect(Effect.NONE);
        }
        if (detachment.getEffect() == Effect.SPY) {
            detachment.setEffect(Effect.NONE);
        }
        // removeDeadUnitsOfScene reads isPlayerAttack to decide which loss belongs to which table.
        if (detachment.getSide() == Side.PLAYER) {
            GameController.ourInstance().isPlayerAttack = true;
        }
        // A bot in cover with no clip running is hidden again after it has struck.
        if (detachment.isEffectSpy() && detachment.getSide() == Side.BOT && detachment.getIdAnim() == null) {
            detachment.hide();
        }
        // Nobody died outside the tutorial, or the game is paused: the fight is closed at once,
        // without the delayed removal below.
        if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) <= 0 && finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) <= 0 && Interactive3DController.ourInstance().getStep() <= -1 || GameController.ourInstance().isPause) {
            // Paused with casualties, the dead are removed immediately instead of after the delay.
            if (GameController.ourInstance().isPause && (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 || finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0)) {
                removeDeadUnitsOfScene(detachment, defenceDetachment, -1);
            } else {
                // Paused with no casualties: both sides go back to their saved cells and positions
                // and drop their bones.
                if (GameController.ourInstance().isPause) {
                    GameController.ourInstance().fighting = false;
                    GameController.ourInstance().comeBackLastCellPrevValues(defenceDetachment);
                    defenceDetachment.removeBones(true);
                    GameController.ourInstance().backPosition(defenceDetachment);
                    GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                    detachment.removeBones(true);
                    GameController.ourInstance().backPosition(detachment);
                }
                if (Interactive3DController.ourInstance().getStep() == -1) {
                    detachment.setAllowed(false);
                    detachment.setCountStep(0);
                }
                defenceDetachment.setAct(Act.WAIT);
                detachment.setAct(Act.WAIT);
                isMove = false;
                // -1 marks a fight that ended with no casualties, which pause uses when choosing
                // how to drop bones.
                GameController.ourInstance().isCalcDamage = -1;
                if (detachment.getSide() == Side.PLAYER) {
                    GameController.ourInstance().setMovingUnits(false);
                }
                GameController.ourInstance().setToNullSelectedCell();
                targetDetachment = null;
                if (detachment.getArmyPotential().intValue() > 0) {
                    detachment.setAct(Act.WAIT);
                }
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }
        } else {
            // A defender that keeps some units gets a damage marker at its cell.
            if (finalCountDeadUnitsDefence.compareTo(new BigDecimal(defenceDetachment.getInfo().size())) < 0) {
                woundObject.setPosition(defenceDetachment.getCellDetachment());
                GameController.ourInstance().addWound(defenceDetachment.getInfo().get(0).getTypeObjects(), woundObject);
            }

            Detachment finalDefenceDetachment = defenceDetachment;
            // Half a second later the per-type controllers start removing the dead. The attacker's
            // group count is used only outside the tutorial; in the tutorial the defender always
            // loses 3. An attacker without models gets its bones back first.
            Timer.schedule(this.task = new Timer.Task() {
                @Override
                public void run() {
                    if (finalCountDeadUnitsAttack.compareTo(BigDecimal.ZERO) > 0 && Interactive3DController.ourInstance().getStep() == -1) {
                        if(detachment.getModels().size() == 0 ){
                           detachment.addBones();
                        }
                        setDeadUnits(detachment.getInfo().get(0).getTypeObjects(), Interactive3DController.ourInstance().getStep() > -1 ? 3 : finalCountDeadUnitsAttack.intValue(), detachment);
                    }

                    if (finalCountDeadUnitsDefence.compareTo(BigDecimal.ZERO) > 0 || Interactive3DController.ourInstance().getStep() > -1) {
                        setDeadUnits(finalDefenceDetachment.getInfo().get(0).getTypeObjects(), Interactive3DController.ourInstance().getStep() > -1 ? 3 : finalCountDeadUnitsDefence.intValue(), finalDefenceDetachment);
                    }
                    task = null;
                }
            }, 0.50f);
        }
        // The activity's loss tables are updated: countAttack is the attacker's loss and
        // countDefence the defender's, mapped to the player and enemy tables by side. Both
        // counters are then reset.
        if (detachment.getSide() == Side.PLAYER) {

            if (detachment != null)
                Map3DActivity.instance.updatePlayerAdapter(detachment.getTypeObjects(), GameController.ourInstance().countAttack);

            if (defenceDetachment != null)
                Map3DActivity.instance.updateEnemyAdapter(defenceDetachment.getTypeObjects(), GameController.ourInstance().countDefence);
            GameController.ourInstance().countAttack = 0;
            GameController.ourInstance().countDefence = 0;
        } else if (detachment.getSide() == Side.BOT) {
            if (defenceDetachment != null)
                Map3DActivity.instance.updatePlayerAdapter(defenceDetachment.getTypeObjects(), GameController.ourInstance().countDefence);

            if (detachment != null)
                Map3DActivity.instance.updateEnemyAdapter(detachment.getTypeObjects(), GameController.ourInstance().countAttack);

            GameController.ourInstance().countAttack = 0;
            GameController.ourInstance().countDefence = 0;
        }
        // Outside the tutorial the attacker has used up its turn.
        if (detachment != null && Interactive3DController.ourInstance().getStep() == -1) {
            detachment.setAllowed(false);
            detachment.setCountStep(0);
        }

        // The fight is over: the global fighting and rangedUnit flags clear, and the attacker's
        // instance yaw is reset to its correct facing.
        GameController.ourInstance().fighting = false;
        if (GameController.ourInstance().rangedUnit) {
            GameController.ourInstance().rangedUnit = false;
        }
        if (detachment != null) {
            changeInstancedRotate(detachment, GameController.ourInstance().getCorrectDegrees(detachment));
        }
    }

    /**
     * Cancels the pending bot-move task and both not-dead tasks and forgets them.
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
     * Starts death clips on the first countDeadBuffer units and wound clips on the rest. With
     * three units and 1 dead, unit 0 dies, units 1 and 2 play the wound clip, and countAnim grows
     * by 3 unless the game is paused. Dead units are marked DEAD, or TEST in a TEST detachment,
     * and removeDetachment later strips them. Zero does nothing; the count must not exceed the
     * unit count.
     */
    public void setAnimationDeadBeforeTimer(Detachment detachment2, int countDeadBuffer, TypeObjects typeObjects) {
        if (countDeadBuffer > 0) {
            stopAnimation(detachment2.getModels());

            if (!GameController.ourInstance().isPause) {
                countAnim = countAnim + countDeadBuffer;
            }
            // The detachment's clip id becomes the death id; translateGuns and render read it.
            detachment2.setIdAnim(Map3DConstants.getAnimationDeadId(typeObjects));
            // A detachment with no models gets its bones back, because clips can only play on
            // existing models.
            if (detachment2.getModels().size() == 0) {
                detachment2.addBones();
            }
            for (int i = 0; i < countDeadBuffer; i++) {
                if (detachment2.getAct() != Act.TEST) {
                    detachment2.getInfo().get(i).setAct(Act.DEAD);
                } else {
                    detachment2.getInfo().get(i).setAct(Act.TEST);
                }
                setAnimation(detachment2.getModels().get(i), Map3DConstants.getAnimationDeadId(typeObjects), typeObjects);
            }
            for (int i = countDeadBuffer; i < detachment2.getInfo().size(); i++) {
                if (!GameController.ourInstance().isPause) {
                    countAnim = countAnim + 1;
                }
                setAnimation(detachment2.getModels().get(i), Map3DConstants.getAnimationWoundId(typeObjects), typeObjects);
            }
        }
    }

    // Stores the initial unit count per type on first use, then derives from the start army how many groups are lost
    private BigDecimal getCountDead(Detachment detachment2, int countBuffer) {
        // The first time a type takes losses on a side, its total before this hit (potential plus
        // countBuffer) is stored under the prefix plus the type key, for example enemyarcher.
        // Later calls keep that stored value.
        int countGroup = detachment2.getInfo().size();
        String prefix = "enemy";
        if (detachment2.getSide() == Side.PLAYER) {
            prefix = "player";
        }
        if (GameEngineController.getShared().getInt(prefix + "warship", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Boat) {
            GameEngineController.getShared().edit().putInt(prefix + "warship", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "siegeweapon", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Siege_Weapon) {
            GameEngineController.getShared().edit().putInt(prefix + "siegeweapon", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "swordsman", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Swordsman) {
            GameEngineController.getShared().edit().putInt(prefix + "swordsman", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "spearman", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Spearmen) {
            GameEngineController.getShared().edit().putInt(prefix + "spearman", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "archer", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Archer) {
            GameEngineController.getShared().edit().putInt(prefix + "archer", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        } else if (GameEngineController.getShared().getInt(prefix + "horseman", 0) == 0 && detachment2.getTypeObjects() == TypeObjects.Rider) {
            GameEngineController.getShared().edit().putInt(prefix + "horseman", detachment2.getArmyPotential().intValue() + countBuffer).apply();
        }
        // The start-army list comes from the activity; without it no group is lost.
        List<ArmyUnit> armyUnits = Map3DActivity.instance.getStartStateArmy(prefix);
        if (armyUnits != null) {
            int amountStart = 1;
            // amountStart is the start-army amount for this type divided by the stored total: 30
            // in the start army with 30 stored gives 1.
            for (ArmyUnit a : armyUnits) {
                if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.WARSHIP) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "warship", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.SIEGE_WEAPON) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "siegeweapon", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.SWORDSMAN) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "swordsman", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.SPEARMAN) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "spearman", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.ARCHER) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "archer", 0)), 0, 4).intValue();
                    break;
                } else if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))
                        && a.getType() == ArmyUnitType.HORSEMAN) {
                    amountStart = new BigDecimal(a.getAmount()).divide(new BigDecimal(GameEngineController.getShared().getInt(prefix + "horseman", 0)), 0, 4).intValue();
                    break;
                }
            }
            // second calculation: count for the current detachments
            for (ArmyUnit a : armyUnits) {
                if (a.getType().equals(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(detachment2.getInfo().get(0).getTypeObjects()))) {
                    // An amountStart of 0 is treated as 1, so the divisions below never divide by
                    // zero.
                    if (amountStart == 0) {
                        amountStart = 1;
                    }
                    // Share per group = amount / amountStart / 3, and amountOut = amount /
                    // amountStart minus one share. With 30 and amountStart 1 the share is 10 and
                    // amountOut is 20.
                    int amountDtach = new BigDecimal(a.getAmount()).divide(new BigDecimal(amountStart), 0, 4).intValue();
                    amountDtach = new BigDecimal(amountDtach).divide(new BigDecimal(3), 0, 4).intValue();

                    int amountOut = new BigDecimal(a.getAmount()).divide(new BigDecimal(amountStart), 0, 4).intValue() - amountDtach;
                    //all out?
                    if (countGroup == 3 && amountOut >= detachment2.getArmyPotential().intValue()) {
                        // Three groups at potential 18 lose 1 group (20 ≥ 18 but 10 < 18); at
                        // potential 8 they lose 2 (10 ≥ 8). Two groups lose 1 when 30 - 20 = 10
                        // exceeds the potential, for example at 8.
                        if (amountDtach >= detachment2.getArmyPotential().intValue()) {
                            return new BigDecimal(2);
                        } else {
                            return new BigDecimal(1);
                        }
                    } else if (countGroup == 2
                            && new BigDecimal(a.getAmount()).divide(new BigDecimal(amountStart), 0, 4).intValue() - (amountDtach * 2) > detachment2.getArmyPotential().intValue()) {
                        return new BigDecimal(1);
                    }
                }
            }
        }
        // No group lost: the hit shows only as a wound.
        return new BigDecimal(0);
    }

    /**
     * Passes the death setup to the controller of the unit's type, so that controller's countAnim
     * changes rather than this one's.
     */
    private void setDeadAnimationBeforeTimer(Detachment detachment2, int countDeadBuffer, TypeObjects typeObjects) {
        switch (typeObjects) {
            case Spearmen:
                GameController.ourInstance().spearmenController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Spearmen);
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Swordsman);
                break;
            case Rider:
                GameController.ourInstance().riderController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Rider);
                break;
            case Boat:
                GameController.ourInstance().boatController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Boat);
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Siege_Weapon);
                break;
            case Archer:
                GameController.ourInstance().archerController.setAnimationDeadBeforeTimer(detachment2, countDeadBuffer, TypeObjects.Archer);
                break;
        }
    }

    /**
     * The same routing for removing the dead after the delay; countDead is the number of groups to
     * remove.
     */
    private void setDeadUnits(TypeObjects typeObjects, int countDead, Detachment attackerDetachment) {
        switch (typeObjects) {
            case Archer:
                GameController.ourInstance().archerController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Spearmen:
                GameController.ourInstance().spearmenController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Swordsman:
                GameController.ourInstance().swordsmanController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Rider:
                GameController.ourInstance().riderController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Siege_Weapon:
                GameController.ourInstance().catapultController.addDeadUnits(attackerDetachment, countDead);
                break;
            case Boat:
                GameController.ourInstance().boatController.addDeadUnits(attackerDetachment, countDead);
                break;
        }
    }

    /**
     * Terrain effect rule applied after moves and placements. A tree gives SPY to any type, a hill
     * gives archers ATTACK, any ground other than a hill gives riders POWER, and anything else
     * gives NONE. The effectSpy flag then follows whether the effect is SPY.
     */
    private void setEffect(Detachment detachmentSrc) {
        // Entering a tree on the player's turn without already being SPY unchecks the tree cells
        // first.
        if (detachmentSrc.getCellDetachment().getGround() == TypeObjects.Tree) {
            if (detachmentSrc.getEffect() != Effect.SPY
                    && GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setTreeCellUnChecked();
            }
            detachmentSrc.setEffect(Effect.SPY);
        } else if (detachmentSrc.getCellDetachment().getGround() == TypeObjects.Hill
                && detachmentSrc.getTypeObjects() == TypeObjects.Archer) {
            detachmentSrc.setEffect(Effect.ATTACK);
        } else if (detachmentSrc.getTypeObjects() == TypeObjects.Rider
                && detachmentSrc.getCellDetachment().getGround() != TypeObjects.Hill) {
            detachmentSrc.setEffect(Effect.POWER);
        } else if (detachmentSrc.getTypeObjects() == TypeObjects.Rider
                && detachmentSrc.getCellDetachment().getGround() == TypeObjects.Hill) {
            detachmentSrc.setEffect(Effect.NONE);
        } else {
            detachmentSrc.setEffect(Effect.NONE);
        }
        if (detachmentSrc.getEffect() != Effect.SPY) {
            detachmentSrc.setEffectSpy(false);
        } else {
            detachmentSrc.setEffectSpy(true);
        }
    }

    /**
     * Moves the detachment's index from the first path cell to the last one in the grid, and
     * points the detachment and every model's info at the last cell. pathTo must still hold the
     * path when this runs.
     */
    public void setInfoAfterMove(Detachment entryDetach) {

        // The index is read before any cell changes, because the first path cell is cleared to -1
        // just below and may be the detachment's own cell.
        int indexDetachment = entryDetach.getCellDetachment().getIndexDetachment();

        GameController.ourInstance().cellController.getCells()[pathTo.get(pathTo.size() - 1).getColumn()][pathTo.get(pathTo.size() - 1).getRow()]
                .setIndexDetachment(indexDetachment);
        GameController.ourInstance().cellController.getCells()[pathTo.get(0).getColumn()][pathTo.get(0).getRow()]
                .setIndexDetachment(-1);

        for (Objects model : entryDetach.getModels()) {
            model.getAnimationController().info.setCurrentCell(GameController.ourInstance().cellController.getCells()
                    [pathTo.get(pathTo.size() - 1).getColumn()][pathTo.get(pathTo.size() - 1).getRow()]);
        }
        entryDetach.setCellDetachment(GameController.ourInstance().cellController.getCells()[pathTo.
                get(pathTo.size() - 1).getColumn()][pathTo.get(pathTo.size() - 1).getRow()]);
        entryDetach.getCellDetachment().setIndexDetachment(indexDetachment);
        // The last cell's stored position comes from finishCellTree when it is set, otherwise from
        // the target's direction.
        if (GameController.ourInstance().finishCellTree != null || targetDetachment != null) {
            entryDetach.getCellDetachment().setPosition(GameController.ourInstance().finishCellTree != null
                    ? GameController.ourInstance().finishCellTree.getPosition() : targetDetachment.getDirection());
        }
    }

    /**
     * Starts the next step: indexPath moves on by one, cellStep is cleared so letsGo searches the
     * next straight run, the detachment is laid out on that cell, and both lerp factors restart at
     * 0.
     */
    private void nextCellForMove(Detachment entryDetach) {
        indexPath = indexPath + 1;
        cellStep = null;
        switchDirection(pathTo.get(indexPath), entryDetach);

        alpha = 0;
        alpha2 = 0;
    }

    /**
     * Advances every selected detachment's clips during a fight; the caller's unit type picks the
     * type-specific branches in updateAnimation.
     */
    private void updateFightingAnimation(float dt, TypeObjects typeObjects) {
        for (Detachment d : selectedDetachment) {
            updateAnimation(dt, d, typeObjects);
        }
    }

    /**
     * Clears the dead from the board after a fight. At tutorial step 5, when the tutorial is not
     * stopped and the game is not paused, removal waits 4 s. Otherwise the loss counts go to the
     * activity's tables first, with the two detachments mapped to player and enemy by side; then
     * the dead are removed and the struck detachment on the side not taking its turn loses its
     * steps.
     */
    public void removeDeadUnitsOfScene(final Detachment attackerDetachment, final Detachment attackerDetach, int countDead) {
        if (Interactive3DController.ourInstance().getStep() == 5
                && !Interactive3DController.ourInstance().isStop
                && !GameController.ourInstance().isPause) {
            GameController.ourInstance().interactiveController.fourSecondDead = new Timer.Task() {
                @Override
                public void run() {
                    stopAnimation(attackerDetachment.getModels());
                    removeDetachment(attackerDetachment, attackerDetach);
                    GameController.ourInstance().closeGridController.removeAllSwordsPicture();
                    GameController.ourInstance().interactiveController.fourSecondDead = null;
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
            };
            Timer.schedule(GameController.ourInstance().interactiveController.fourSecondDead, 4f);
        } else {
            // isPlayerAttack decides which counter goes to which table. When the player attacked,
            // countAttack is the player's loss and countDefence the enemy's; when the bot
            // attacked, they swap.
            if (GameController.ourInstance().isPlayerAttack) {
                if (attackerDetach != null && attackerDetachment != null) {
                    Detachment player_;
                    Detachment enemy_;
                    //i attack
                    if (attackerDetach.getSide() == Side.PLAYER) {
                        player_ = attackerDetach;
                        enemy_ = attackerDetachment;
                        //i defend
                    } else {
                        player_ = attackerDetachment;
                        enemy_ = attackerDetach;
                    }
                    Map3DActivity.instance.updatePlayerAdapter(player_.getTypeObjects(), GameController.ourInstance().countAttack);
                    player_.setTotalDestroyedUnits(GameController.ourInstance().countDefence);
                    Map3DActivity.instance.updateEnemyAdapter(enemy_.getTypeObjects(), GameController.ourInstance().countDefence);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
                GameController.ourInstance().isPlayerAttack = false;
            } else {
                if (attackerDetach != null && attackerDetachment != null) {
                    Detachment player_;
                    Detachment enemy_;
                    //enemy attack
                    if (attackerDetach.getSide() == Side.PLAYER) {
                        player_ = attackerDetach;
                        enemy_ = attackerDetachment;
                    } else {
                        player_ = attackerDetachment;
                        enemy_ = attackerDetach;
                    }
                    Map3DActivity.instance.updateEnemyAdapter(enemy_.getTypeObjects(), GameController.ourInstance().countAttack);
                    Map3DActivity.instance.updatePlayerAdapter(player_.getTypeObjects(), GameController.ourInstance().countDefence);
                    player_.setTotalDestroyedUnits(GameController.ourInstance().countAttack);
                }
                GameController.ourInstance().countAttack = 0;
                GameController.ourInstance().countDefence = 0;
            }
            // In the tutorial a fixed damage text of 3 is shown on the UI thread for the selected
            // detachment's type, or for boats when that detachment has no units.
            if (GameController.ourInstance().interactiveController.getStep() != -1) {
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        if (attackerDetachment != null && GameController.ourInstance().selectedDetachments != null) {
                            TypeObjects typeObjects = TypeObjects.Boat;
                            if (GameController.ourInstance().selectedDetachments.getInfo().size() > 0) {
                                typeObjects = GameController.ourInstance().selectedDetachments.getTypeObjects();
                            }
                            Map3DActivity.instance.setDamageText(typeObjects, 3);
                        }
                    }
                });
            }
            removeDetachment(attackerDetachment, attackerDetach);
            if (GameController.ourInstance() != null) {
                if (GameController.ourInstance().interactiveController.getStep() == -1) {
                    // The struck detachment on the side not taking its turn loses its remaining
                    // steps.
                    if (attackerDetachment != null &&
                            ((GameController.ourInstance().isQueuePlayer && attackerDetachment.getSide() == Side.BOT) ||
                                    ((attackerDetachment.getSide() == Side.PLAYER) && !GameController.ourInstance().isQueuePlayer))
                    ) {
                        attackerDetachment.setAllowed(false);
                        attackerDetachment.setCountStep(0);
                    }
                }
            }
            if (GameController.ourInstance() != null) {
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
            }
        }
        isFight = false;
    }

    /**
     * Strips dead units from both fighting detachments, then either removes and disposes a
     * detachment with nothing left or puts it back in WAIT at its cell. Afterwards it settles the
     * selection, turn button, bot turn or end of game. When userDetachmentTemp is given,
     * firstDetachment is whichever of the two belongs to the side whose turn it is, and
     * secondDetachment is the other.
     */
    private void removeDetachment(Detachment targetDetachmentTemp, Detachment userDetachmentTemp) {
        if (targetDetachmentTemp != null) {

            Detachment d;
            int index = -1;
            boolean needUpdateModels = false;
            // Clip ids are cleared so translateGuns stops treating the detachment as animating.
            targetDetachmentTemp.setIdAnim(null);
            // index remembers the selected detachment's cell index; it is used below to reselect
            // that detachment.
            if (GameController.ourInstance().selectedDetachments != null) {
                d = GameController.ourInstance().selectedDetachments;
                index = d.getCellDetachment().getIndexDetachment();
            } else if (GameController.ourInstance().interactiveController.getStep() == -1 && GameController.ourInstance().isQueuePlayer) {
                d = GameController.ourInstance().getSelectedDetachments().get(0);
                index = d.getCellDetachment().getIndexDetachment();
            }

            GameController.ourInstance().isCalcDamage = 2;
            Detachment firstDetachment;
            Detachment secondDetachment;

            if ((GameController.ourInstance().isQueuePlayer && targetDetachmentTemp.getSide() == Side.PLAYER ||
                    !GameController.ourInstance().isQueuePlayer && targetDetachmentTemp.getSide() == Side.BOT)
                    && userDetachmentTemp != null) {
                firstDetachment = targetDetachmentTemp;
                secondDetachment = userDetachmentTemp;
            } else {
                firstDetachment = userDetachmentTemp;
                secondDetachment = targetDetachmentTemp;
            }

            if (firstDetachment != null) {
                // Units marked DEAD or TEST are dropped from the model, info and gun lists
                // together, and their saved records are deleted through DatabaseHelper.
                if (firstDetachment.getInfo().size() > 0) {
                    for (int i = 0; i < firstDetachment.getInfo().size(); i++) {
                        if (firstDetachment.getInfo().get(i).getAct() == Act.DEAD ||
                                firstDetachment.getInfo().get(i).getAct() == Act.TEST) {
                            if (firstDetachment.getModels().size() > 0) {
                                firstDetachment.getModels().remove(0);
                            }

                            if (firstDetachment.getInfo().size() > 0) {
                                DatabaseHelper.update(firstDetachment.getInfo().get(i).deleteInfo());
                                DatabaseHelper.update(firstDetachment.getInfo().get(i).deleteData());
                                firstDetachment.getInfo().remove(0);

                                needUpdateModels = true;
                            }

                            if (firstDetachment.getGuns().size() > 0) {
                                firstDetachment.getGuns().remove(0);
                            }
                            // начинаем проверку заново с первого элемента
                            i = -1;
                        }
                    }

                    //обновляем данние отряда
                    if (needUpdateModels && firstDetachment.getInfo().size() > 0) {
                        // The surviving units' share of potential is recomputed from the
                        // detachment's potential.
                        firstDetachment.setPartDetachmentPotential(firstDetachment.getArmyPotential());
                        needUpdateModels = false;
                    }
                }

                // An emptied detachment leaves the selection.
                if (firstDetachment.getInfo().size() == 0) {
                    GameController.ourInstance().removeSelectedDetachment(firstDetachment.getTypeObjects(), firstDetachment);
                }
            }
            // An emptied detachment leaves its per-type controller's list. It frees its grid cell
            // unless user detachments are hidden, clears the player's target index if that pointed
            // to it, resets its totalDead key and is disposed. In low-FPS mode the instanced model
            // for its type is rebuilt.
            if (firstDetachment != null) {
                if (firstDetachment.getInfo().size() == 0) {
                    switch (firstDetachment.getTypeObjects()) {
                        case Archer:
                            GameController.ourInstance().archerController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Spearmen:
                            GameController.ourInstance().spearmenController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Swordsman:
                            GameController.ourInstance().swordsmanController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Rider:
                            GameController.ourInstance().riderController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Siege_Weapon:
                            GameController.ourInstance().catapultController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                        case Boat:
                            GameController.ourInstance().boatController.baseCollections.get(firstDetachment.getSide()).remove(firstDetachment);
                            break;
                    }

                    if (firstDetachment.getSide() == Side.PLAYER) {
                        if (GameController.ourInstance().indexTargetDetachment == firstDetachment.getCellDetachment().getIndexDetachment() ||
                                firstDetachment.getCellDetachment().getIndexDetachment() == -1) {
                            GameController.ourInstance().indexTargetDetachment = -1;
                            UserSettingsController.getInstance().setTargetBot(-1);
                        }
                    }

                    if (!GameController.ourInstance().interactiveController.hideUserDetachment) {
                        GameController.ourInstance().cellController.getCells()[firstDetachment.getCellDetachment().getColumn()]
                                [firstDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                    }

                    if (firstDetachment.getSide() == Side.PLAYER) {
                        GameEngineController.getShared().edit().putInt(String.valueOf(firstDetachment.getCellDetachment().getIndexDetachment())
                                .concat("totalDead"), 0).apply();
                    }

                    if(Map3DConstants.isLowFPS){
                        GameController.ourInstance().updateInstancingModel(firstDetachment.getTypeObjects());
                    }

                    firstDetachment.dispose();
                    firstDetachment = null;
                } else {
                    // A surviving detachment goes back to its saved position, drops its bones,
                    // leaves the selection, returns to WAIT and renumbers its units from 0.
                    firstDetachment.setIdAnim(null);
                    setDefaultPositionDetachment(firstDetachment);

                    firstDetachment.removeBones(true);

                    GameController.ourInstance().removeSelectedDetachment(firstDetachment.getTypeObjects(), firstDetachment);
                    firstDetachment.setAct(Act.WAIT);
                    updateIndex(firstDetachment);
                }
            }


            //если анимация не запущена у того кто пошел то разблокируем ui

            if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
                // On the player's turn, once animations have ended and the turn is not about to
                // pass, the selection is released.
                GameController.ourInstance().setMovingUnits(false);
                GameController.ourInstance().setToNullSelectedCell();
            }


            // The second detachment gets the same dead-unit removal as the first.
            for (int i = 0; i < secondDetachment.getInfo().size(); i++) {
                if (secondDetachment.getInfo().get(i).getAct() == Act.DEAD ||
                        secondDetachment.getInfo().get(i).getAct() == Act.TEST) {
                    if (secondDetachment.getModels().size() > 0) {
                        secondDetachment.getModels().remove(0);
                    }
                    if (secondDetachment.getInfo().size() > 0) {
                        DatabaseHelper.update(secondDetachment.getInfo().get(i).deleteInfo());
                        DatabaseHelper.update(secondDetachment.getInfo().get(i).deleteData());
                        secondDetachment.getInfo().remove(0);
                        needUpdateModels = true;
                    }

                    if (secondDetachment.getGuns().size() > 0) {
                        secondDetachment.getGuns().remove(0);
                    }
                    // начинаем проверку заново с первого элемента
                    i = -1;
                }
            }

            if (needUpdateModels && secondDetachment.getInfo().size() > 0) {
                secondDetachment.setPartDetachmentPotential(secondDetachment.getArmyPotential());
            }


            // An emptied second detachment leaves the selection and its per-type list, and resets
            // its totalDead key on the player side.
            if (secondDetachment.getInfo().size() == 0) {
                GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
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
                if (secondDetachment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(secondDetachment.getCellDetachment().getIndexDetachment())
                            .concat("totalDead"), 0).apply();
                }
            }
            // Surviving units of the second detachment are laid out again for its direction, 150
            // above the control point, riders 100.
            for (InstancedInfo info : secondDetachment.getInfo()) {
                Vector3 e = controlPointOnMap.getControlPointUnits(secondDetachment.getDirection(),
                        info.getNumberUnitsOnDetachment(), info.getCurrentCell(), secondDetachment.getInfo().size(), info.getTypeObjects());

                if (info.getTypeObjects() != TypeObjects.Rider) {
                    e.y += 150;
                } else {
                    e.y += 100;
                }
                info.setPosition(e);
            }


            // первый отряд остаётся только если ходит игрок и второй отряд принадлежит игроку
            if (!GameController.ourInstance().isQueuePlayer || secondDetachment.getSide() != Side.PLAYER
                    || firstDetachment == null) {
                // firstDetachment now refers to the second detachment, unless it is the player's
                // turn, the second detachment belongs to the player and the first still exists.
                firstDetachment = secondDetachment;
            }

            //если удалили юнита юзера на котором мы стоим то после анимации встаем на другой отряд юзера
            boolean isDetSelected = false;
            // Reselection. After a fight that emptied a cell, d1 (found by the remembered index)
            // may be moved onto that cell by swapPosition. This requires that d1 is not a boat,
            // archer or siege weapon, that the cell is not sea, that the emptied detachment has
            // potential below 1, that user detachments are not hidden and that the 3D tutorial has
            // ended.
            if (GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 &&
                    secondDetachment.getInfo().size() > 0 && secondDetachment.getTypeObjects() != TypeObjects.Siege_Weapon &&
                    secondDetachment.getTypeObjects() != TypeObjects.Boat && secondDetachment.getTypeObjects() != TypeObjects.Archer && secondDetachment.getTypeObjects() != TypeObjects.Boat ||
                    GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && firstDetachment.getSide() == Side.BOT
                            && firstDetachment.getInfo().size() == 0 && firstDetachment.getTypeObjects() != TypeObjects.Boat ||
                    !GameController.ourInstance().isQueuePlayer && GameController.ourInstance().interactiveController.getStep() == -1 && firstDetachment.getSide() == Side.PLAYER
                            && firstDetachment.getInfo().size() == 0 && firstDetachment.getTypeObjects() != TypeObjects.Boat
            ) {
                // An index of -1 finds nothing, so nobody is moved.
                Detachment d1 = getDetachmentByIndex(index);
                if (d1 != null && d1.getTypeObjects() != TypeObjects.Boat && d1.getTypeObjects() != TypeObjects.Archer && d1.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    isDetSelected = true;

                    if (!GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().interactiveController.hideUserDetachment && firstDetachment.getCellDetachment().getGround() != TypeObjects.Sea && firstDetachment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(d1, firstDetachment.getCellDetachment());
                    } else if (!GameController.ourInstance().interactiveController.hideUserDetachment && secondDetachment.getCellDetachment().getGround() != TypeObjects.Sea && secondDetachment.getArmyPotential().intValue() < 1 && UserSettingsController.getInstance().is3DTutorialEnd()) {
                        swapPosition(d1, secondDetachment.getCellDetachment());
                    }
                }
            }

            // An emptied second detachment frees its cell, unless a unit was just moved onto it,
            // user detachments are hidden, or the game is paused.
            if (secondDetachment.getInfo().size() == 0) {
                if (!isDetSelected && !GameController.ourInstance().interactiveController.hideUserDetachment && !GameController.ourInstance().isPause) {
                    GameController.ourInstance().cellController.getCells()[secondDetachment.getCellDetachment().getColumn()]
                            [secondDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);
                }
                GameController.ourInstance().worldModelsController.checkForHideEffect(secondDetachment.getCellDetachment());

                if (secondDetachment.getSide() == Side.PLAYER) {

                    if (GameController.ourInstance().indexTargetDetachment == secondDetachment.getCellDetachment().getIndexDetachment() ||
                            secondDetachment.getCellDetachment().getIndexDetachment() == -1) {
                        GameController.ourInstance().indexTargetDetachment = -1;
                        UserSettingsController.getInstance().setTargetBot(-1);
                    }
                }


                if (secondDetachment.getSide() == Side.PLAYER) {
                    GameEngineController.getShared().edit().putInt(String.valueOf(secondDetachment.getCellDetachment().getIndexDetachment())
                            .concat("totalDead"), 0).apply();
                }

                if(Map3DConstants.isLowFPS){
                    GameController.ourInstance().updateInstancingModel(secondDetachment.getTypeObjects());
                }

                secondDetachment.dispose();
            } else {
                // A surviving second detachment renumbers its units before it is laid out again.
                secondDetachment.setIdAnim(null);
                updateIndex(secondDetachment);

                setDefaultPositionDetachment(secondDetachment);

                secondDetachment.removeBones(true);

                GameController.ourInstance().removeSelectedDetachment(secondDetachment.getTypeObjects(), secondDetachment);
                secondDetachment.setAct(Act.WAIT);
            }
            // The fight and walk flags clear and the fire effect is switched off.
            isFight = false;
            isMove = false;

            GameController.ourInstance().setFire(false);
            // In the tutorial the game is saved and the sword markers are removed after each
            // fight.
            if (GameController.ourInstance().interactiveController.getStep() > -1) {
                GameController.ourInstance().saveGame(GameController.ourInstance().isPause);
                GameController.ourInstance().closeGridController.removeAllSwordsPicture();

            }


            if (GameController.ourInstance().interactiveController.getStep() > -1 && GameController.ourInstance().isAllAnimationEnded()) {
                targetDetachment = null;
            }

            // Unless the turn is about to pass or every bot is dead, the turn button is re-enabled
            // on the UI thread once animations end and nothing is active.
            if (!GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot() && !GameController.ourInstance().isAllDeathBot() && Map3DActivity.instance != null) {
                Map3DActivity.instance.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null && GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }

            //если у бота\игрока умерли все отряды, заканчивам игру

            //если это кто то из игроков умер и все анимации смерти закончились, то мы вызываем бота

            //соответственно условием всегда будет проигрывания последней анимации смерти, которая очищает массив и если не всех обоих умерли.
            if (!GameController.ourInstance().isAllDeathBot() && !GameController.ourInstance().isAllDeathPlayer(true)) {

                //если в гостях любой пошел но не умер, то сразу же вызываем опять бота
                if (!GameController.ourInstance().isPause && GameController.ourInstance().interactiveController.getStep() == -1 &&
                        GameController.ourInstance().isAllAnimationEnded() && (GameController.ourInstance().isTakeTheTurn ||
                        !GameController.ourInstance().isPlayerMovesLeft(true)) && !GameController.ourInstance().dialogMilitary && !GameController.ourInstance().isCallBot
                ) {
                    // One bot move is scheduled half a second ahead when the player has taken the
                    // turn or has no moves left. The task checks the dialog, animations and
                    // activity again before calling moveBot, and the taskBot null check keeps a
                    // second one from being scheduled.
                    if (taskBot == null) {
                        taskBot = new Timer.Task() {
                            @Override
                            public void run() {
                                if (!GameController.ourInstance().dialogMilitary && GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0
                                        && !GameController.ourInstance().isCallBot) {
                                    GameController.ourInstance().moveBot();
                                }
                                taskBot = null;

                            }
                        };
                        Timer.schedule(taskBot, 0.5f);
                    }
                } else if (GameController.ourInstance().dialogMilitary) {
                    // With a military dialog open the units are released instead; otherwise the
                    // target is cleared once animations end.
                    GameController.ourInstance().setMovingUnits(false);
                } else if (GameController.ourInstance().isAllAnimationEnded()) {
                    targetDetachment = null;
                }
            } else {
                //все погибли или атаковал игрок и у него не осталось войск - определяем победителя
                if ((GameController.ourInstance().isAllDeathBot() && GameController.ourInstance().isAllDeathPlayer(true)) || (Map3DActivity.instance.current.getInvaderCountryId() == PlayerCountry.getInstance().getId()
                        && !isLiveUnits(Map3DActivity.instance.current))) {
                    // Winner: when both sides are dead, or the player is the invader and the
                    // invasion has no units left, the player wins only when it is not the invader.
                    // Otherwise the player wins while isAllDeathPlayer(true) is false. Example:
                    // the player invades and the invasion is empty, so the player loses.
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

                // endGame is not called while paused.
                if (!GameController.ourInstance().isPause) {
                    GameController.ourInstance().endGame(true);
                }
            }
        }
        // 0 ends the removal phase.
        if (GameController.ourInstance() != null) {
            GameController.ourInstance().isCalcDamage = 0;
        }
    }

    /**
     * True when the invasion lists a positive count for any of its six unit kinds; null gives
     * false.
     */
    private boolean isLiveUnits(Invasion current) {
      boolean needCalcAllKia = false;

        if (current != null) {
            if (current.getSwordsmen().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getSpearmen().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getArchers().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getHorsemen().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getSiegeWeapon().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
            if (current.getWarships().compareTo(BigInteger.ZERO) > 0) {
               needCalcAllKia = true;
            }
        }else{
            needCalcAllKia = false;
        }
        return needCalcAllKia;
    }

    /**
     * метод для хелпера, свапа двух отрядов
     */
    public void swapPosition(Detachment userDetachment, Cell newCell) {
        // Nothing happens unless at least one unit is not DEAD. The detachment's index leaves its
        // old grid cell and is written to the new cell, which becomes its cell.
        if (isAliveOneUnit(userDetachment)) {
            // нужно для расчета центра
            Cell oldCell = userDetachment.getCellDetachment();

            // берем текуший индекс
            int index = userDetachment.getCellDetachment().getIndexDetachment();

            //вешаем на нашу текущую клетку отрицательный индекс
            GameController.ourInstance().cellController.getCells()[userDetachment.getCellDetachment().getColumn()][userDetachment.getCellDetachment().getRow()].setIndexDetachment(-1);

            // Effects on the old cell are rechecked before the detachment leaves it.
            GameController.ourInstance().worldModelsController.checkForHideEffect(userDetachment.getCellDetachment());

            //вешаем юзеру индекс на которой стоял бот
            GameController.ourInstance().cellController.getCells()[newCell.getColumn()]
                    [newCell.getRow()].setIndexDetachment(index);


            //текущей клетке даем клетку на которой сейчас стоит бот
            userDetachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[newCell.getColumn()][newCell.getRow()]);

            // Arriving on a tree this way gives no cover (NONE); any other ground uses the usual
            // terrain rule.
            if (newCell.getGround() == TypeObjects.Tree) {
                userDetachment.setEffect(Effect.NONE);
            } else {
                setEffect(userDetachment);
            }


            //  на случай если удаление было максимальным и остались только кости
            if (userDetachment.getModels().size() == 0) {
               // When every model was removed, only the bones are added back so the detachment can
               // be laid out.
               userDetachment.addOnlyBones();
            }


            //назначаем правильную позицию по-умолчанию для текущего отряда
            setDetachmentOnDefaultSide(userDetachment, userDetachment.getDirection(), newCell, controlPointOnMap.getDegreesByDirection(userDetachment.getDirection(), userDetachment.getTypeObjects()));


            // The new cell becomes the selected cell, and trnCircle is called with it.
            GameController.ourInstance().cellController.setSelectedCell(GameController.ourInstance().cellController.getCells()[userDetachment.getCellDetachment().getColumn()][userDetachment.getCellDetachment().getRow()]);

            // Positions are pushed to the models before each model's info is pointed at the new
            // cell.
            userDetachment.updatePosition();


            GameController.ourInstance().trnCircle(userDetachment.getCellDetachment());
            for (Objects model : userDetachment.getModels()) {
                model.getAnimationController().info.setCurrentCell(userDetachment.getCellDetachment());
            }

            // The decal is recentred above the new cell at height 400.
            if (userDetachment.getTestDecalActors() != null)
                userDetachment.getTestDecalActors().translate(new Vector3(userDetachment.getCellDetachment().getX() + (userDetachment.getCellDetachment().getX2() - userDetachment.getCellDetachment().getX()) / 2, 400,
                        userDetachment.getCellDetachment().getZ() + (userDetachment.getCellDetachment().getZ2() - userDetachment.getCellDetachment().getZ()) / 2));

            // This condition holds whenever the old and new cells differ in row or column, so any
            // real move turns the detachment away from a board edge and recomputes hill heights.
            if ((oldCell.getRow() < newCell.getRow() && newCell.getRow() == 17) ||
                    oldCell.getRow() < newCell.getRow() ||
                    (oldCell.getRow() > newCell.getRow() && oldCell.getColumn() != newCell.getColumn() && oldCell.getRow() == 1 && newCell.getRow() == 0) ||
                    oldCell.getRow() > newCell.getRow() ||
                    oldCell.getColumn() < newCell.getColumn() ||
                    oldCell.getColumn() > newCell.getColumn()) {

                setOppositeSide(newCell, userDetachment);

                correctPositionAfterMove(userDetachment);
            }

            if (userDetachment.getTestDecalActors() != null)
                userDetachment.getTestDecalActors().updateUI();


            // In low-FPS mode the full models are dropped again after the swap.
            if (Map3DConstants.isLowFPS) {

                userDetachment.removeBones(true);
            }
        }
    }

    /**
     * True when any unit is not DEAD; false for a detachment with no units.
     */
    private boolean isAliveOneUnit(Detachment userDetachment) {
        boolean isAlive = false;
        NEXT:
        for (InstancedInfo info : userDetachment.getInfo()) {
            if (info.getAct() != Act.DEAD) {
                isAlive = true;
                break NEXT;
            }
        }
        return isAlive;
    }

    /**
     * Slides every selected detachment's health decal from its base position toward end by alpha2,
     * which grows at the move speed of the first selected detachment's type. At least one selected
     * detachment with units is required.
     */
    private void updateUIPosition(Vector3 end, float deltaTime) {
        alpha2 += deltaTime * GameController.ourInstance().getmoveSpeed(selectedDetachment.get(0).getInfo().get(0).getTypeObjects());
        for(Detachment detachment : selectedDetachment){
            if(detachment.getTestDecalActors()!=null) {
                detachment.getTestDecalActors().translate(new Vector3(detachment.getTestDecalActors().getPositionBase().lerp(end, alpha2)));
            }
        }
    }

    /**
     * Draws the wound (or bang, for boats and siege weapons) animation with the damage text
     */
    public void renderWoundAnimation(Camera camera, float angleRadY, TypeObjects typeObjects) {
        // The animation is chosen by the caller's type, not by the marker: siege and boat callers
        // use the bang at 0.1 of the frame time, all others use the wound at 0.2. A finished
        // marker is removed together with any other finished ones, and isDead clears when none
        // remain.
        for (WoundObject wounds : wounds) {
            if((typeObjects!=TypeObjects.Siege_Weapon && typeObjects!=TypeObjects.Boat)) {
                if (!GameController.ourInstance().woundAnimation.isAnimationFinished(wounds.getStateTime())) {
                    drawAnimation(GameController.ourInstance().woundAnimation, camera, angleRadY, Gdx.graphics.getDeltaTime() * 0.2f, wounds, typeObjects);
                } else {
                    this.wounds.remove(wounds);
                    checkForEndManyDamageAnimation(GameController.ourInstance().woundAnimation);
                    stopWoundAnim();
                }
            } else {
                if (!GameController.ourInstance().bangAnimation.isAnimationFinished(wounds.getStateTime())) {
                    drawAnimation(GameController.ourInstance().bangAnimation, camera, angleRadY, Gdx.graphics.getDeltaTime() * 0.1f, wounds, typeObjects);
                } else {
                    this.wounds.remove(wounds);
                    checkForEndManyDamageAnimation(GameController.ourInstance().bangAnimation);
                    stopWoundAnim();
                }
            }
        }
    }

    /**
     * Removes every marker whose state time has passed the end of the given animation.
     */
    private void checkForEndManyDamageAnimation(Animation<TextureRegion> texture) {
        for (WoundObject wounds : wounds) {
            if (texture.isAnimationFinished(wounds.getStateTime())) {
                this.wounds.remove(wounds);
            }
        }
    }

    /**
     * Draws one marker. It advances the marker's state time by speedCh, raises it by 80 units per
     * second, shows the current frame as a decal turned by angleRadY, and writes "- damage" beside
     * it with the sprite batch. A marker without a position is removed instead.
     */
    private synchronized void drawAnimation(Animation<TextureRegion> texture, Camera camera, float angleRadY, float speedCh, WoundObject wounds, TypeObjects typeObjects ) {
        if(wounds.getPosition()!=null) {
            // Anchor point: 200 in from the cell's far x edge and 100 before its z centre. The
            // decal and text are drawn 500 above the marker's rising height.
            Vector3 pointWound = new Vector3(wounds.getPosition().getX() + (wounds.getPosition().getX2() - wounds.getPosition().getX() - 200f), 600f, wounds.getPosition().getZ() + ((wounds.getPosition().getZ2() - wounds.getPosition().getZ()) / 2f) - 100f);
            wounds.setStateTime(wounds.getStateTime() + speedCh);
            wounds.setY(wounds.getY() + Gdx.graphics.getDeltaTime() * (80f));
            // The decal batch is flushed right away, so this frame's texture region is drawn
            // before the shared decal is reused for the next marker.
            GameController.ourInstance().decal.setTextureRegion(texture.getKeyFrame(wounds.getStateTime()));
            GameController.ourInstance().cameraGroupStrategy.setCamera(camera);
            GameController.ourInstance().decal.setPosition(pointWound.x, wounds.getY() + 500f, pointWound.z);
            GameController.ourInstance().decalBatch.setGroupStrategy(GameController.ourInstance().cameraGroupStrategy);
            GameController.ourInstance().decal.setRotation(0f, angleRadY, 0f);
            GameController.ourInstance().decalBatch.add(GameController.ourInstance().decal);
            GameController.ourInstance().decalBatch.flush();

            GameController.ourInstance().spriteBatch.setProjectionMatrix(camera.combined);
            GameController.ourInstance().spriteBatch.getTransformMatrix().idt().trn(pointWound.x + 50f, wounds.getY() + 500f, pointWound.z + 25f).rotate(Vector3.X, angleRadY);
            GameController.ourInstance().spriteBatch.begin();
            // The label text is rebuilt every frame from the marker's damage.
            wounds.getLabel().setText("- " + wounds.getDamage());
            wounds.getLabel().draw(GameController.ourInstance().spriteBatch, 1f);
            GameController.ourInstance().spriteBatch.end();
        }else{
            removeWoundObject(wounds);
            stopWoundAnim();
        }
    }

    /**
     * isDead turns off once no markers remain, which stops renderDamageAnimation.
     */
    public void stopWoundAnim() {
        if (wounds.size() == 0) {
            isDead = false;
        }
    }

    /**
     * update Animation
     * @param deltaTime
     * @param detachment
     */
    private void updateAnimation(float deltaTime, Detachment detachment, TypeObjects typeObjects) {
        // position bow
        Vector3 location = new Vector3();
        Matrix4 startpoint = new Matrix4();

        // Per-frame clip step for one detachment while walking or fighting. While the target has
        // units: arrows ride the bow hand for the first 1.5 s of the archer attack and are
        // released once after that; cores fly at 1.7 s for a catapult or 2.0 s for a boat, once
        // per shot; melee weapons follow the hands; and a torch attack hands over to the torch
        // flight at 1.3 s. Without a live target, cores and guns still follow the clip.
        countCallAnim++;

        for (int i = 0; i < detachment.getModels().size(); i++) {
            // guns are hidden while the unit is firing
            if (detachment.getGuns().size() > 0) {
                if (!detachment.getModels().get(i).isFire) {
                    detachment.getGuns().get(i).setRender(true);
                    detachment.getGuns().get(i).setVisible(true);
                } else {
                    detachment.getGuns().get(i).setRender(false);
                    detachment.getGuns().get(i).setVisible(false);
                }
            }

            // The animation controller is advanced only while targetDetachment still has units;
            // otherwise the branch below handles it.
            if(targetDetachment!=null && targetDetachment.getInfo().size()>0) {
                // During a death clip a Rider's separate controller is advanced as well.
                detachment.getModels().get(i).getAnimationController().update(deltaTime);
                if(typeObjects == TypeObjects.Rider && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation!=null && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Rider))){
                    ((Rider) detachment.getModels().get(i)).getController().update(deltaTime);
                }
                // ARROW
                if (detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains("metarig.005|attck") && detachment.getModels().get(i).getAnimationController().current.time < 1.5f && typeObjects == TypeObjects.Archer) {
                    // Node animation 14 of the attack clip gives the bow hand. The arrow's
                    // transform is the model transform times that node's global transform.
                    startpoint.set(detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getTranslation(new Vector3()), detachment.getModels().get(i).getAnimationController().current.animation.nodeAnimations.get(14).node.globalTransform.getRotation(new Quaternion(), true));
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.set(detachment.getModels().get(i).transform.getTranslation(new Vector3()), detachment.getModels().get(i).transform.getRotation(new Quaternion(), true)).mul(startpoint);
                    location = ((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(location);
                    // lower the arrow to the archer's hand
                    location.y = location.y - 200f;
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(location);
                    translateGuns(detachment, typeObjects);
                } else if (detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains("metarig.005|attck") && detachment.getModels().get(i).getAnimationController().current.time > 1.5f && typeObjects == TypeObjects.Archer && !isArrowShot) {
                    setEverythingTarget(detachment);// just shot
                    setRotateForArrow(detachment);
                    GameController.ourInstance().setOnlyWound(TypeObjects.Archer);
                    setStartPositionArrow(detachment);
                    if (UserSettingsController.isPlayMusic()) {
                        GameController.ourInstance().soundManager.playArchery();
                    }
                    isArrowShot = true;
                } else if(isAttack && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation!=null && (typeObjects == TypeObjects.Boat || typeObjects == TypeObjects.Siege_Weapon)){

                    // isAttackCore makes the explosion and attackBoat happen once per shot. Before
                    // the release time, trnCore keeps the core on the throwing bone.
                    if(detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), false))) {
                        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getModels().get(i).getAnimationController().current.time > 1.7f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().catapultController.target);
                            GameController.ourInstance().isAttackCore = true;
                        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getModels().get(i).getAnimationController().current.time > 2.0f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().boatController.currentTarget);
                            GameController.ourInstance().isAttackCore = true;
                        } else {
                            if(!GameController.ourInstance().isAttackCore){
                                trnCore(detachment.getModels().get(i), detachment.getTypeObjects());
                            }
                        }
                    }
                } else if ((detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && (detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationAttackId(typeObjects, false)) || detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationDeadId(typeObjects)))) && !(typeObjects == TypeObjects.Boat || typeObjects == TypeObjects.Siege_Weapon) && !(targetDetachment != null && targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                    // During attack and death clips, land units' weapons follow their hands,
                    // except when the target is a boat.
                    translateGuns(detachment, typeObjects);
                } else if (isAttack && !(typeObjects == TypeObjects.Boat || typeObjects == TypeObjects.Archer || typeObjects == TypeObjects.Siege_Weapon) && detachment.getModels().get(i).getAnimationController().current != null && detachment.getModels().get(i).getAnimationController().current.animation != null && (targetDetachment == null || targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat)) {
                    // keep the torch in the unit's left hand
                    Node node = detachment.getModels().get(i).getNode("hand.L", true, true);
                    Matrix4 multiply = startpoint.set(detachment.getModels().get(i).transform).mul(node.globalTransform);
                    location = multiply.getTranslation(new Vector3());
                    location.z = location.z + 50;
                    location.x = location.x - 70;
                    location.y = location.y + 5;
                    detachment.getModels().get(i).getUnitsTorch().transform.setTranslation(location);

                    // At 1.3 s into the clip the torch is let go: isAttackBoat becomes 4, so
                    // render calls translateTorch, and the fight and walk flags clear. The check
                    // against 4 keeps this from running again.
                    if (detachment.getModels().get(i).getAnimationController().current.time >= 1.3f && isAttackBoat != 4) {
                        isAttackBoat = 4;
                        isFight = false;
                        isMove = false;
                    }
                }
            } else if(detachment.getModels().get(i).getAnimationController().current!=null){
                // Without a live target, boats and catapults still track or release their core;
                // other types only move their guns.
                if(typeObjects== TypeObjects.Boat || typeObjects==TypeObjects.Siege_Weapon){
                    // TRN CORE
                    if(detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(),false))) {
                        if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getModels().get(i).getAnimationController().current.time > 1.7f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().catapultController.target);
                            GameController.ourInstance().isAttackCore = true;
                        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getModels().get(i).getAnimationController().current.time > 2.0f && !GameController.ourInstance().isAttackCore) {
                            GameController.ourInstance().particleSystem.add(GameController.ourInstance().getGroundExplosion());
                            attackBoat(detachment, GameController.ourInstance().boatController.currentTarget);
                            GameController.ourInstance().isAttackCore = true;
                        }else{
                            if(!GameController.ourInstance().isAttackCore){
                                trnCore(detachment.getModels().get(i), detachment.getTypeObjects());
                            }
                        }
                    }
                } else {
                    translateGuns(detachment, typeObjects);
                }
                if(typeObjects == TypeObjects.Rider && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation != null && detachment.getModels().get(i).getAnimationController().current!=null && detachment.getModels().get(i).getAnimationController().current.animation.id.contains(Map3DConstants.getAnimationDeadId(TypeObjects.Rider))){
                    ((Rider) detachment.getModels().get(i)).getController().update(deltaTime);
                }
                // The clip is advanced after the core and guns have been placed from the previous
                // pose.
                detachment.getModels().get(i).getAnimationController().update(deltaTime);
            }
        }
    }

    /**
     * Places the core at bone Bone.006 of the boat or catapult: the model transform times the
     * bone's global transform. On the player's turn a boat's core is shifted 120 in -x and 170 in
     * +z, and boat cores are turned -90 degrees about X. Catapult cores are raised 300.
     */
    private void trnCore(Objects detachment, TypeObjects typeObjects) {
        Vector3 location = new Vector3();
        Matrix4 startpoint = new Matrix4();
        if(typeObjects == TypeObjects.Boat) {
            startpoint.set(detachment.getNode("Bone.006").globalTransform.getTranslation(new Vector3()), detachment.getNode("Bone.006").globalTransform.getRotation(new Quaternion(), true));
            ((Boat) detachment).getCore().transform.set(detachment.transform.getTranslation(new Vector3()), detachment.transform.getRotation(new Quaternion(), true)).mul(startpoint);
            location = ((Boat) detachment).getCore().transform.getTranslation(location);
            if (GameController.ourInstance().isQueuePlayer) {
                location.x = location.x - 120f;
                location.z = location.z + 170f;
            }
        } else {
            startpoint.set(detachment.getNode("Bone.006").globalTransform.getTranslation(new Vector3()), detachment.getNode("Bone.006").globalTransform.getRotation(new Quaternion(), true));
            ((Catapult) detachment).getCore().transform.set(detachment.transform.getTranslation(new Vector3()), detachment.transform.getRotation(new Quaternion(), true)).mul(startpoint);
            location = ((Catapult) detachment).getCore().transform.getTranslation(location);
            location.y = location.y + 300f;
        }
        if(typeObjects == TypeObjects.Boat){
            ((Boat) detachment).getCore().transform.setTranslation(location).rotate(Vector3.X, -90f);
        } else {
            ((Catapult) detachment).getCore().transform.setTranslation(location);
        }
    }

    /**
     * Moves each unit's gun to its hand node (hl for riders, hand.L for the others) in world
     * space, with offsets for archers, hills and TEST placement. During clips other than walking
     * it also sets the gun's rotation from the hand's world rotation. Siege weapons and boats are
     * skipped, and a model without the node keeps its gun where it is.
     */
    private void translateGuns(Detachment detachment, TypeObjects typeUnit){
        for (int index = 0; index < detachment.getModels().size(); index++) {
            if (typeUnit != TypeObjects.Siege_Weapon && typeUnit != TypeObjects.Boat) {

                Node node;
                Matrix4 model = new Matrix4();
                if(typeUnit == TypeObjects.Rider){
                    node = detachment.getModels().get(index).getNode("hl", true, true);
                }else {
                    node = detachment.getModels().get(index).getNode("hand.L", true, true);
                }
                // World hand position = model transform times the node's global transform.
                if (node != null) {
                    model.set(detachment.getModels().get(index).transform).mul(node.globalTransform);
                    Vector3 position = model.getTranslation(new Vector3());
                    // Archer bows drop 20 and move 25 along z toward their facing.
                    if(typeUnit == TypeObjects.Archer){
                        position.y = position.y - 20;
                        if(detachment.getDirection() == Position.DOWN) {
                            position.z += 25;
                        }else if(detachment.getDirection() == Position.TOP) {
                            position.z -= 25;
                        }
                    }

                    // On a hill outside TEST, guns drop 20, and three-unit detachments get extra
                    // shifts by direction. Riders facing RIGHT or LEFT shift only units 0 and 1 in
                    // z.
                    if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getAct() != Act.TEST) {
                        position.y = position.y - 20;
                        if (detachment.getModels().size() == 3) {
                            if (detachment.getDirection() == Position.LEFT && typeUnit != TypeObjects.Rider) {
                                position.z += 15;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.RIGHT) {
                                if (index < 2) {
                                    position.z -= 15;
                                }
                                position.x += 10;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.LEFT) {
                                if (index < 2) {
                                    position.z += 15;
                                }
                                position.x += 10;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.TOP) {
                                position.x -= 10;
                                position.y -= 30;
                            } else if (typeUnit == TypeObjects.Rider && detachment.getDirection() == Position.DOWN) {
                                position.x += 10;
                                position.y -= 30;
                            }
                        }
                    }

                    // In TEST placement guns sit 40 lower and 10 back in x.
                    if(detachment.getAct() == Act.TEST){
                        position.y -= 40;
                        position.x -= 10;
                    }
                    detachment.getGuns().get(index).setPosition(position);

                    // While walking, or with no clip id, the rotation is left as it is. Otherwise
                    // the hand's world rotation is built from the model's translation and rotation
                    // times the node's local translation and rotation.
                    if (detachment.getIdAnim() != null && !detachment.getIdAnim().contains(Map3DConstants.getAnimationWalkId(typeUnit))) {
                        model.set(node.globalTransform.getTranslation(new Vector3()), node.globalTransform.getRotation(new Quaternion(), true));
                        Matrix4 nodeRoot = detachment.getModels().get(index).transform;
                        Matrix4 nodeAxisY = new Matrix4().set(nodeRoot.getTranslation(new Vector3()), nodeRoot.getRotation(new Quaternion(), true)).mul(model);
                        Quaternion rotation = nodeAxisY.getRotation(new Quaternion());

                        // Riders keep their gun rotation. Attacking archers and swordsmen roll the
                        // gun by the hand's roll, shifted by pi on left-facing directions, with
                        // fixed quarter turns for archers facing up or down.
                        if (detachment.getTypeObjects() != TypeObjects.Rider) {
                            if (detachment.getIdAnim().contains(Map3DConstants.getAnimationAttackId(typeUnit, false))) {
                                if (detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Swordsman) {
                                    if (detachment.getDirection() == Position.RIGHT || detachment.getDirection() == Position.VERTICAL_RIGHT
                                            || detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT || detachment.getDirection() == Position.DIAGONAL_DOWN_RIGHT) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad(), 0, 0);
                                    } else if (detachment.getDirection() == Position.LEFT || detachment.getDirection() == Position.VERTICAL_LEFT
                                            || detachment.getDirection() == Position.DIAGONAL_TOP_LEFT || detachment.getDirection() == Position.DIAGONAL_DOWN_LEFT) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad() + (float) Math.PI, 0, 0);
                                    } else if (detachment.getDirection() == Position.DOWN || detachment.getDirection() == Position.HORIZONTAL_DOWN) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(index).setRotate(0, 0, -(float) Math.PI / 2);
                                        } else {
                                            detachment.getGuns().get(index).setRotate(detachment.getTypeObjects() == TypeObjects.Swordsman ? 0 : rotation.getRollRad(), 0, 0);
                                        }
                                    } else if (detachment.getDirection() == Position.TOP || detachment.getDirection() == Position.HORIZONTAL_TOP) {
                                        if (detachment.getTypeObjects() == TypeObjects.Archer) {
                                            detachment.getGuns().get(index).setRotate(0, 0, (float) Math.PI / 2);
                                        } else {
                                            detachment.getGuns().get(index).setRotate(detachment.getTypeObjects() == TypeObjects.Swordsman ? (float) Math.PI / 2 - rotation.getRollRad() : rotation.getRollRad(), 0, 0);
                                        }
                                    }
                                } else if (detachment.getTypeObjects() == TypeObjects.Spearmen) {
                                    // spear tilted by 50 degrees while attacking
                                    if (detachment.getDirection() == Position.DOWN || detachment.getDirection() == Position.HORIZONTAL_DOWN) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad() + -0.87266463F, 0, 0);
                                    } else if (detachment.getDirection() == Position.TOP || detachment.getDirection() == Position.HORIZONTAL_TOP) {
                                        detachment.getGuns().get(index).setRotate(-rotation.getRollRad() + 0.87266463F, 0, 0);
                                    }
                                } else if (detachment.getIdAnim().contains(Map3DConstants.getAnimationDeadId(typeUnit))) {
                                    // For spearmen the roll is negated when facing RIGHT or DOWN;
                                    // for other types it is negated in the remaining directions.
                                    detachment.getGuns().get(index).setRotate(typeUnit == TypeObjects.Spearmen ?
                                            detachment.getDirection() == Position.RIGHT || detachment.getDirection() == Position.DOWN ?
                                                    -rotation.getRollRad() : rotation.getRollRad() :
                                            detachment.getDirection() == Position.RIGHT || detachment.getDirection() == Position.DOWN ?
                                                    rotation.getRollRad() : -rotation.getRollRad(), 0, 0);
                                } else {
                                    detachment.getGuns().get(index).setRotate(rotation.getRollRad(), rotation.getPitchRad(), rotation.getYawRad());
                                }
                            } else {
                                // Outside attacks the gun turns by the hand pitch on an axis
                                // chosen by facing: RIGHT and LEFT use positive and negative pitch
                                // on the first axis, TOP uses positive pitch on the second, and
                                // every other facing uses negative pitch on the second.
                                if (detachment.getDirection() == Position.RIGHT) {
                                    detachment.getGuns().get(index).setRotate(rotation.getPitchRad(), 0, 0);
                                } else if (detachment.getDirection() == Position.TOP) {
                                    detachment.getGuns().get(index).setRotate(0, rotation.getPitchRad(), 0);
                                } else if (detachment.getDirection() == Position.LEFT) {
                                    detachment.getGuns().get(index).setRotate(-rotation.getPitchRad(), 0, 0);
                                } else {
                                    detachment.getGuns().get(index).setRotate(0, -rotation.getPitchRad(), 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the clip once on every model of the detachment, with this controller as listener, and
     * records it as the detachment's clip id. Attack and death clips run at the type's animation
     * speed; any other clip runs 2 faster, so with speed 4 a wound clip runs at 6.
     */
    public void setAnimation(Detachment detachment, String id) {
        detachment.setIdAnim(id);

        for (int index = 0; index < detachment.getModels().size(); index++) {
            detachment.getModels().get(index).getAnimationController().setAnimation(
                    id,
                    1,
                    (id.contains(Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), false))
                            || id.contains(Map3DConstants.getAnimationDeadId(detachment.getTypeObjects())))
                            ? GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects())
                            : GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()) + 2,
                    this
            );
        }
    }

    /**
     * Creates countUnits detachments of one type for a side. Each takes a free cell from
     * worldModelsController and a share of startPotential, then gets its models, guns, effects and
     * visibility. A bot with positive potential and countUnits 0 gets a random 1 to 3 detachments.
     * A potential below 3 allows at most 2 detachments, and below 2 at most 1.
     */
    public void addUnits(Side side, float rotate, Vector3 position, TypeObjects typeUnit, int countUnits, BigInteger startPotential, boolean visible) {
        if (side == Side.BOT && startPotential.compareTo(BigInteger.ZERO) > 0 && countUnits == 0) {
            countUnits = MathUtils.random(1, 3);
        }
        if(startPotential.compareTo(new BigInteger(String.valueOf(3))) < 0 && countUnits > 2){
            countUnits = 2;
        }
        if(startPotential.compareTo(new BigInteger(String.valueOf(2))) < 0 && countUnits > 1){
            countUnits = 1;
        }
        for (int k = 0; k < countUnits; k++) {
            Detachment detachment = new Detachment();
            // Boats ask for a free cell that fits the number of boat detachments.
            Cell cell = typeUnit != TypeObjects.Boat
                            ? GameController.ourInstance().worldModelsController.getFreeCell(side)
                            : GameController.ourInstance().worldModelsController.getFreeCellForBoat(side, countUnits);
            detachment.setSide(side);
            detachment.setTypeObjects(typeUnit);

            // Splitting between three detachments: 10 gives 3, 3, 4 (remainder 1, so the first two
            // round down and the last rounds up); 11 gives 3, 4, 4; 12 gives 4, 4, 4. Two
            // detachments of 7 get 3 and 4. For two or three detachments the parts always add up
            // to startPotential.
            if (countUnits == 3) {
                if (k == 2) {
                    detachment.setArmyPotential(new BigDecimal(startPotential)
                            .divide(BigDecimal.valueOf(countUnits), 0, RoundingMode.UP).toBigInteger());
                } else if (startPotential.intValue() % 3 == 1) {
                    detachment.setArmyPotential(new BigDecimal(startPotential)
                            .divide(BigDecimal.valueOf(countUnits), 0, RoundingMode.DOWN).toBigInteger());
                } else {
                    detachment.setArmyPotential(new BigDecimal(startPotential)
                            .divide(BigDecimal.valueOf(countUnits), 0, k == 0 ? RoundingMode.DOWN : RoundingMode.UP).toBigInteger());
                }
            } else if (countUnits == 2) {
                detachment.setArmyPotential(new BigDecimal(startPotential)
                        .divide(BigDecimal.valueOf(countUnits), 0, k == 0 ? RoundingMode.DOWN : RoundingMode.UP).toBigInteger());
            } else {
                detachment.setArmyPotential(startPotential);
            }

            // Boats sit at the cell's z centre minus 100 for the player and plus 70 for the bot.
            float p1 = 0;
            if (typeUnit == TypeObjects.Boat) {
                if (side == Side.PLAYER) {
                    p1 = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 - 100;
                } else if (side == Side.BOT) {
                    p1 = cell.getZ2() - (cell.getZ2() - cell.getZ()) / 2 + 70;
                }
            }

            int countUnit = 0;

            // Models per detachment: 3 at potential 3 or more, 1 below 2, otherwise 2. Siege
            // weapons and boats always have one model.
            if (typeUnit != TypeObjects.Siege_Weapon && typeUnit != TypeObjects.Boat) {
                if (detachment.getArmyPotential().compareTo(BigInteger.valueOf(3)) >= 0) {
                    countUnit = 3;
                } else if (detachment.getArmyPotential().compareTo(BigInteger.valueOf(2)) < 0) {
                    countUnit = 1;
                } else if (detachment.getArmyPotential().compareTo(BigInteger.valueOf(3)) < 0) {
                    countUnit = 2;
                } else {
                    countUnit = startPotential.intValue();
                }
            } else {
                countUnit = 1;
            }

            for (int index = 0; index < countUnit; index++) {
                if (typeUnit != TypeObjects.Boat) {
                    // Bot units are laid out facing LEFT and player units facing RIGHT. The layout
                    // size passed is 3 when potential exceeds 3, otherwise the model count.
                    detachment.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeUnit,
                            controlPointOnMap.getControlPointUnits(
                                    side == Side.BOT ? Position.LEFT : Position.RIGHT,
                                    index,
                                    cell,
                                    detachment.getArmyPotential().compareTo(BigInteger.valueOf(3)) > 0 ? 3 : countUnit,
                                    typeUnit), cell, rotate, position, index));
                } else {
                    // Boats are placed 80 past the cell's x centre at height 5.
                    detachment.addUnitsToDetachment(GameController.ourInstance().worldModelsController.addUnits(typeUnit,
                            new Vector3(cell.getX2() - ((cell.getX2() - cell.getX()) / 2) + 80, 5, p1), cell, rotate, position, index));
                }
            }

            // Each unit carries an equal share of the potential to ten decimals (4 over three
            // units gives 1.3333333333 each) along with the detachment's starting potential.
            BigDecimal potential = new BigDecimal(detachment.getArmyPotential()).divide(BigDecimal.valueOf(detachment.getInfo().size()), 10, RoundingMode.HALF_UP);
            BigDecimal startArmyPotential = new BigDecimal(detachment.getArmyPotential());

            for (InstancedInfo info : detachment.getInfo()) {
                info.setPartDetachmentPotential(potential);
                info.setPartStartArmyPotential(startArmyPotential);
                info.setAct(Act.LIVE);
            }

            // The side's list is created on first use.
            if (!baseCollections.containsKey(side)) {
                CopyOnWriteArrayList<Detachment> detachments = new CopyOnWriteArrayList<>();
                detachments.add(detachment);
                baseCollections.put(side, detachments);
            } else {
                baseCollections.get(side).add(detachment);
            }

            // The starting effect follows the same terrain rule as setEffect; boats always start
            // with NONE.
            if (typeUnit != TypeObjects.Boat) {
                if (cell.getGround() == TypeObjects.Tree) {
                    detachment.setEffect(Effect.SPY);
                } else if (cell.getGround() == TypeObjects.Hill && typeUnit == TypeObjects.Archer) {
                    detachment.setEffect(Effect.ATTACK);
                } else if (detachment.getTypeObjects() == TypeObjects.Rider && cell.getGround() != TypeObjects.Hill) {
                    detachment.setEffect(Effect.POWER);
                } else if (detachment.getTypeObjects() == TypeObjects.Rider && cell.getGround() == TypeObjects.Hill) {
                    detachment.setEffect(Effect.NONE);
                } else {
                    detachment.setEffect(Effect.NONE);
                }
            } else {
                detachment.setEffect(Effect.NONE);
            }

            // New detachments start with full steps; bots face LEFT, players RIGHT, and a
            // detachment on a tree starts in cover.
            detachment.setCellDetachment(cell);
            detachment.setCountStep(Map3DConstants.getStepsByType(typeUnit));
            detachment.setDirection(side == Side.BOT ? Position.LEFT : Position.RIGHT);
            detachment.setEffectSpy(cell.getGround() == TypeObjects.Tree);

            detachment.updateHpDetachment();
            // Per-type gun offsets passed to addModelDoNotRigidBody: zz is 30 for swordsmen and
            // riders, 90 for spearmen, and -90 for archers, whose yy is 15.
            float yy = 0;
            float zz = 0;

            if(typeUnit == TypeObjects.Swordsman || typeUnit == TypeObjects.Rider){
                zz = 30;
            }else if(typeUnit == TypeObjects.Spearmen){
                zz = 90;
            }else if(typeUnit == TypeObjects.Archer){
                zz = -90;
                yy = 15;
            }

            // Each unit gets one gun at the hand for the unit's own direction, then rotateGuns
            // turns it for the detachment's direction.
            if (typeUnit != TypeObjects.Siege_Weapon && typeUnit != TypeObjects.Boat) {
                for (int index = 0; index < detachment.getInfo().size(); index++) {
                    Vector3 cpGunHand = detachment.getInfo().get(index).getDirection() == Position.RIGHT ?
                        controlPointOnMap.getPositionRightHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size()) :
                        detachment.getInfo().get(index).getDirection() == Position.LEFT ?
                        controlPointOnMap.getPositionLeftHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size()) :
                        detachment.getInfo().get(index).getDirection() == Position.TOP ?
                        controlPointOnMap.getPositionTopHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size()) :
                        controlPointOnMap.getPositionBottomHand(
                                detachment.getInfo().get(index).getPosition(),
                                detachment.getInfo().get(index).getTypeObjects(),
                                detachment.getCellDetachment().getGround(),
                                detachment.getInfo().size());

                    detachment.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody(Map3DConstants.getGunByModel(typeUnit), cpGunHand, cell, yy, 0, zz));
                    rotateGuns(detachment.getGuns().get(index), detachment.getDirection(), detachment.getInfo().get(0).getTypeObjects());
                }
            }

            // Siege units get positions for the detachment's direction, raised 10 when the
            // potential is 3 or less or the cell is a hill, and 20 for bots.
            if (typeUnit == TypeObjects.Siege_Weapon) {
                for (InstancedInfo unit : detachment.getInfo()) {
                    Vector3 position2 = controlPointOnMap.getControlPointUnits(
                            detachment.getDirection(),
                            unit.getNumberUnitsOnDetachment(),
                            unit.getCurrentCell(),
                            detachment.getInfo().size(),
                            unit.getTypeObjects());

                    if (startPotential.compareTo(BigInteger.valueOf(3)) <= 0
                            || detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                        position2.y += 10;
                        if (side == Side.BOT) {
                            position2.y = position2.y + 10;
                        }
                    }

                    unit.setPosition(position2);
                }
            }

            if (detachment.getInfo().size() == 3 && detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat) {
                for (InstancedInfo unit : detachment.getInfo()) {
                    Vector3 newPosition = new Vector3(detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).getPosition());

                    if (detachment.getTypeObjects() == TypeObjects.Rider) {
                        newPosition.y += 0f;
                    }

                    detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).setPosition(newPosition);
                }
            }

            // Hill gun heights: small swordsman detachments +10, small rider detachments -10;
            // three-unit spearmen -20, three-unit swordsmen and riders -40.
            if(detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat
                    && detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                for (InstancedInfo unit : detachment.getInfo()) {
                    Vector3 newPosition = new Vector3(detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).getPosition());

                    if(detachment.getInfo().size() < 3) {
                        if (detachment.getTypeObjects() == TypeObjects.Swordsman) {
                            newPosition.y += 10;
                        } else if(detachment.getTypeObjects() == TypeObjects.Rider) {
                            newPosition.y -= 10;
                        }
                    }else{
                        if(detachment.getTypeObjects() == TypeObjects.Spearmen) {
                            newPosition.y -= 20;
                        }else if(detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider) {
                            newPosition.y -= 40;
                        }
                    }

                    detachment.getGuns().get(unit.getNumberUnitsOnDetachment()).setPosition(newPosition);
                }
            }

            // An invisible detachment hides all units and guns and goes into TEST.
            if (!visible) {
                for (int j1 = 0; j1 < detachment.getInfo().size(); j1++) {
                    detachment.getInfo().get(j1).setVisible(false);
                    detachment.getInfo().get(j1).setRender(false);
                    if (detachment.getGuns().size() > 0) {
                        detachment.getGuns().get(j1).setVisible(false);
                        detachment.getGuns().get(j1).setRender(false);
                    }
                    detachment.setAct(Act.TEST);
                }
            }
        }
    }

    /**
     * Sets a gun's fixed rest rotation by direction and type. Swordsmen and riders share one
     * angle, spearmen use a larger one, and archers have one pair for TOP and DOWN and another for
     * every other direction. For swordsmen, riders and spearmen, RIGHT and any direction other
     * than TOP, DOWN and LEFT take the last case of their type. Other types leave the rotation
     * unchanged.
     */
    public void rotateGuns(InstancedInfo gunInfo, Position direction, TypeObjects typeObjects) {
        if (direction == Position.TOP && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gunInfo.setRotate(0, 0.5235988f, 0);
        } else if (direction == Position.DOWN && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gunInfo.setRotate(0, -0.5235988f, 0);
        } else if (direction == Position.LEFT && (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider)) {
            gunInfo.setRotate(-0.5235988f, 0, 0);
        } else if (typeObjects == TypeObjects.Swordsman || typeObjects == TypeObjects.Rider) {
            gunInfo.setRotate(0.5235988f, 0, 0);
        } else if (direction == Position.TOP && typeObjects == TypeObjects.Spearmen) {
            gunInfo.setRotate(0, 1.5707964f, 0);
        } else if (direction == Position.DOWN && typeObjects == TypeObjects.Spearmen) {
            gunInfo.setRotate(0, -1.5707964f, 0);
        } else if (direction == Position.LEFT && typeObjects == TypeObjects.Spearmen) {
            gunInfo.setRotate(-1.5707964f, 0, 0);
        } else if (typeObjects == TypeObjects.Spearmen) {
            gunInfo.setRotate(1.5707964f, 0, 0);
        } else if ((direction == Position.TOP || direction == Position.DOWN) && typeObjects == TypeObjects.Archer) {
            gunInfo.setRotate(-1.5707964f, 1.5707964f, 0);
        } else if (typeObjects == TypeObjects.Archer) {
            gunInfo.setRotate(-1.5707964f, 0, 0.08726646f);
        }
    }

    /**
     * Rebuilds one detachment from saved unit records when a game is loaded: renumbers them, makes
     * them visible and sums their potential shares. Shares 1.5 and 1.2 give 2.7, which truncates
     * to 2 > 0, so the detachment is kept with potential 3. Shares 0.4 and 0.4 give 0.8, which
     * truncates to 0, so the records are deleted instead.
     */
    public void addUnitsAfterSave(CopyOnWriteArrayList<InstancedInfo> collection) {
        //Only when load.
        if (collection.size() > 0) {
            BigDecimal armyPotential = BigDecimal.ZERO;
            for (int i = 0; i < collection.size(); i++) {
                collection.get(i).setNumberUnitsOnDetachment(i);
                collection.get(i).setRender(true);
                collection.get(i).setVisible(true);
                armyPotential = armyPotential.add(collection.get(i).getPartDetachmentPotential());
            }
            if (armyPotential.toBigInteger().compareTo(BigInteger.ZERO) > 0) {
                Detachment detachment = new Detachment();
                detachment.setSide(collection.get(0).getSide());
                detachment.setTypeObjects(collection.get(0).getTypeObjects());
                //load from save, need set cell
                detachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[collection.get(0).getCurrentCell().getColumn()][collection.get(0).getCurrentCell().getRow()]);
                detachment.addUnitsToDetachment(collection);
                // Steps, act (TEST is kept, anything else becomes WAIT) and direction come from
                // the first record.
                detachment.setCountStep(collection.get(0).getSteps());
                if (collection.get(0).getAct() != Act.TEST) {
                    detachment.setAct(Act.WAIT);
                } else {
                    detachment.setAct(Act.TEST);
                }
                detachment.setDirection(collection.get(0).getDirection());
                detachment.setArmyPotential(armyPotential.setScale(0, RoundingMode.HALF_UP).toBigInteger());
                if (!baseCollections.containsKey(detachment.getSide())) {
                    CopyOnWriteArrayList<Detachment> detachments = new CopyOnWriteArrayList<>();
                    detachments.add(detachment);
                    baseCollections.put(detachment.getSide(), detachments);
                } else {
                    baseCollections.get(detachment.getSide()).add(detachment);
                }
                //return effect.
                detachment.setEffect(collection.get(0).getEffect());
                // The saved effect is restored, and the spy flag follows whether the cell is a
                // tree.
                detachment.setEffectSpy(detachment.getCellDetachment().getGround() == TypeObjects.Tree);
                //offset for the gun
                float x = 0;
                //rotation offset for the gun
                float degree = 0;
                // The gun offset x (5 for archers) and rotation degree (30, 90 or -90 by type)
                // used when the guns are recreated.
                if (collection.get(0).getTypeObjects() == TypeObjects.Swordsman || collection.get(0).getTypeObjects() == TypeObjects.Rider) {
                    degree = 30f;
                } else if (collection.get(0).getTypeObjects() == TypeObjects.Spearmen) {
                    degree = 90;
                } else if (collection.get(0).getTypeObjects() == TypeObjects.Archer) {
                    x = 5f;
                    degree = -90;
                }
                //add guns
                if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat) {
                    // Each unit gets a gun at the hand for the saved direction, and guns are shown
                    // outside the tutorial. The unit's position is then reset to its control point
                    // 110 higher, and the gun is turned to rest.
                    for (int i = 0; i < detachment.getInfo().size(); i++) {
                        Vector3 positionGun;
                        //Offset pos while was turn in some direction.
                        if (detachment.getDirection() == Position.RIGHT)
                            positionGun = controlPointOnMap.getPositionRightHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                        else if (detachment.getDirection() == Position.LEFT)
                            positionGun = controlPointOnMap.getPositionLeftHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                        else if (detachment.getDirection() == Position.TOP)
                            positionGun = controlPointOnMap.getPositionTopHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                        else
                            positionGun = controlPointOnMap.getPositionBottomHand(detachment.getInfo().get(i).getPosition(), detachment.getInfo().get(i).getTypeObjects(), detachment.getCellDetachment().getGround(), detachment.getInfo().size());
                        detachment.addGun(GameController.ourInstance().worldModelsController.addModelDoNotRigidBody(Map3DConstants.getGunByModel(detachment.getInfo().get(i).getTypeObjects()), positionGun,
                                detachment.getInfo().get(i).getCurrentCell(), x, 0, degree));
                        if (GameController.ourInstance().interactiveController.getStep() == -1) {
                            detachment.getGuns().get(i).setRender(true);
                            detachment.getGuns().get(i).setVisible(true);
                        }
                        // Saved previous cell values are restored on every pass of this loop,
                        // before the unit position is recomputed.
                        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                        Vector3 position = controlPointOnMap.getControlPointUnits(detachment.getDirection(), i, detachment.getCellDetachment(), detachment.getInfo().size(),
                                detachment.getInfo().get(0).getTypeObjects());
                        position.y = position.y + 110;
                        detachment.getInfo().get(i).setPosition(position);
                        rotateGuns(detachment.getGuns().get(i), detachment.getDirection(), detachment.getInfo().get(0).getTypeObjects());
                    }
                }
                detachment.updateHpDetachment();
            } else {
                // Records whose potential rounds down to zero are deleted from the database and
                // removed from the save repository.
                for (InstancedInfo info : collection) {
                    DatabaseHelper.update(info.deleteInfo());
                    DatabaseHelper.update(info.deleteData());
                }
                GameEngineController.getSave3DRepository().removeDetachmentByType(collection.get(0).getTypeObjects(), collection);
            }

        }
    }

    //animate the model once, with this controller as listener
    public void setAnimation(Objects model, String animationName, TypeObjects typeObjects) {
        //attack and death animations run at normal speed unless speed mode is active
        model.getAnimationController().animate(
                animationName,
                1,
                (animationName.contains(Map3DConstants.getAnimationAttackId(typeObjects, false)) || animationName.contains(Map3DConstants.getAnimationDeadId(typeObjects))) && !GameController.ourInstance().isSpeedActive ? 1f : 2f,
                this, 0.2f);
        // A dying rider also plays the character's death clip on the Rider's own controller, with
        // no listener.
        if(typeObjects == TypeObjects.Rider) {
            if (animationName.contains(Map3DConstants.getAnimationDeadId(typeObjects))) {
                Rider rider = (Rider) model;
                rider.getController().animate("character|death_character", 1, !GameController.ourInstance().isSpeedActive ? 1 : 2f, null, 0.2f);
            }
        }
    }

    /**
     * Update coordinates unit, and start animation walk
     *
     * @param detachment - detachment for moving
     * @param delta  - time which was spent on render one frame
     */
    private boolean letsGo(Detachment detachment, float delta) {
        // Runs each frame for one walking detachment. It returns true only when no model is still
        // short of its target point for this step. The step cell is looked up once per step, and
        // the detachment's index moves to it at once, so the grid shows the detachment at its
        // destination while the models are still walking.
        Position direction = detachment.getDirection();
        boolean goBack = true;
        Vector3 position = new Vector3();
        // getLastCellOnDirection advances indexPath, so it runs once per step, not per model or frame.
        if (cellStep == null) {
            cellStep = getLastCellOnDirection(pathTo, detachment);
        }
        for (int i = 0; i < detachment.getModels().size(); i++) {
            Cell cellPath = cellStep;
            // The index moves from the current cell to the step cell. This repeats for every model
            // but gives the same result each time.
            int index = detachment.getCellDetachment().getIndexDetachment();
            detachment.getCellDetachment().setIndexDetachment(-1);
            GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
            detachment.setCellDetachment(cellPath);
            detachment.getCellDetachment().setIndexDetachment(index);
            GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(index);
            // When the step cell is not a tree, or the detachment has neither SPY nor POWER, its
            // decal is shown again and the terrain effect is recomputed.
            if (detachment.getCellDetachment().getGround() != TypeObjects.Tree && detachment.getTestDecalActors() != null
                    || detachment.getEffect() != Effect.SPY && detachment.getEffect() != Effect.POWER) {
                detachment.getTestDecalActors().setRender(true);
                detachment.setEffectSpy(false);
                if (detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon || detachment.getTypeObjects() == TypeObjects.Archer) {
                    detachment.setEffect(Effect.NONE);
                } else {
                    detachment.setEffect(Effect.POWER);
                }
                setEffect(detachment);
            }
            // Target point: the unit's control point in the step cell for the step's direction,
            // plus type offsets. Siege weapons shift in z and x by direction, spearmen and riders
            // get no offset, and every other type rises 110.
            position.set(controlPointOnMap.getControlPointUnits(pathTo.get(indexPath).getPosition(), detachment.getInfo().get(i).getNumberUnitsOnDetachment(), cellPath, detachment.getModels().size(),
                    detachment.getInfo().get(0).getTypeObjects()));
            //add some offset, this offset depends on direction
            if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon) {
                if (cellPath.getPosition() != Position.TOP) {
                    position.z = position.z - 130f;
                    position.x += 30f;

                } else {
                    position.z = position.z - 30f;
                }
                if (cellPath.getPosition() == Position.LEFT) {
                    position.z = position.z - 100f;
                }
                if (cellPath.getPosition() == Position.RIGHT) {
                    position.z = position.z + 100f;
                }
                if (cellPath.getPosition() == Position.DOWN) {
                    position.z = position.z - 200f;
                    position.x += 30f;
                }
            } else if (detachment.getTypeObjects() != TypeObjects.Spearmen && detachment.getTypeObjects() != TypeObjects.Rider) {
                position.y = position.y + 110;
            }
            // The decal target is the step cell's centre at height 400.
            center.set(cellPath.getX() + (cellPath.getX2() - cellPath.getX()) / 2f, 400f, cellPath.getZ() + (cellPath.getZ2() - cellPath.getZ()) / 2f);
            //Lerp position
            move(detachment.getModels().get(i), position, detachment.getInfo().get(i).getTypeObjects());
            // Arrival test along the step's direction. With no clip running, a model counts as
            // arrived within 50 of the target; while the clip runs it must reach or pass the
            // target coordinate. A model still short makes the method return false, and an arrived
            // model has its clip stopped.
            if (detachment.getModels().get(0).getAnimationController().current == null) {
                //no animation running: stop within 50 units of the target
                if (pathTo.get(indexPath).getPosition() == Position.RIGHT) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x < position.x - 50f) {
                        goBack = false;
                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.LEFT) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x > position.x + 50f) {
                        goBack = false;
                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.TOP) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z > position.z + 50f) {
                        goBack = false;
                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.DOWN) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z < position.z - 50f) {
                        goBack = false;
                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                }
            } else {

                if (pathTo.get(indexPath).getPosition() == Position.RIGHT) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x < position.x) {
                        goBack = false;

                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.LEFT) {
                    // A siege weapon on a LEFT step that is not itself facing LEFT is tested as
                    // though it were moving toward +x.
                    if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon && direction != Position.LEFT) {
                        if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x < position.x) {
                            goBack = false;
                        } else {
                            stopAnimation(detachment.getModels().get(i));
                        }

                    } else {
                        if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).x > position.x) {
                            goBack = false;
                        } else {
                            stopAnimation(detachment.getModels().get(i));
                        }
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.TOP) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z > position.z) {
                        goBack = false;

                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                } else if (pathTo.get(indexPath).getPosition() == Position.DOWN) {
                    if ((int) detachment.getModels().get(i).transform.getTranslation(new Vector3()).z < position.z) {
                        goBack = false;

                    } else {
                        stopAnimation(detachment.getModels().get(i));
                    }
                }
            }
            // Positions are pushed to the detachment after each model moves.
            detachment.updatePosition();
        }
        // The health decals follow toward the step cell's centre.
        updateUIPosition(center, delta);
        return goBack;
    }

    /**
     * Sets the model transform to the step direction's yaw at a point alpha of the way from its
     * current position to the target, keeping its scale. Because it restarts from the current
     * position each frame while alpha keeps growing, the model closes in quickly: at alpha 0.5 it
     * halves the remaining gap.
     */
    private void move(Objects model, Vector3 position, TypeObjects typeObjects) {
        //use lerp for walk, LERP() the matrix
        Matrix4 matrix = new Matrix4();
        Vector3 scale = model.transform.getScale(new Vector3());
        //set rotation in 3D
        matrix.setFromEulerAngles(controlPointOnMap.getDegreesByDirection(pathTo.get(indexPath).getPosition(), typeObjects), 0, 0)
                .setTranslation(model.transform.getTranslation(new Vector3())
                        .lerp(position, alpha)).scale(scale.x, scale.y, scale.z);
        model.transform.set(matrix);
    }

    /**
     * Picks the cell the current step walks to. If the next path cell continues in a straight
     * line, the walk clip starts looping and the step runs to the end of that straight run. A
     * diagonal next cell is returned directly, with the detachment turned toward it and its clips
     * stopped. At the path end the last cell is returned. indexPath must be 0 or more.
     */
    public Cell getLastCellOnDirection(ArrayList<Cell> pathTo, Detachment detachment) {
        if (indexPath + 1 <= pathTo.size() - 1) {
            if (pathTo.get(indexPath).getRow() == pathTo.get(indexPath + 1).getRow() || pathTo.get(indexPath).getColumn() == pathTo.get(indexPath + 1).getColumn()) {
                // A loop count of -1 makes the walk clip repeat until it is replaced.
                for (Objects model : detachment.getModels()) {
                    model.getAnimationController().setAnimation(
                            Map3DConstants.getAnimationWalkId(detachment.getInfo().get(0).getTypeObjects()),
                            -1,
                            GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()),
                            null);
                }
                //straight segment: walk on to its last cell
                return getLastCellOnPathWhenPathSmooth(pathTo.get(indexPath), pathTo, detachment);
            } else {
                //next cell is diagonal: turn the detachment and stop it there
                detachment.setDirection(pathTo.get(indexPath + 1).getPosition());
                stopAnimation(detachment.getModels());

                return pathTo.get(indexPath + 1);
            }
        }
        return pathTo.get(pathTo.size() - 1);
    }

    /**
     * Scans forward from the next cell for the first cell that shares neither row nor column with
     * currentCell, and stops one cell before it, setting indexPath and the facing there. For the
     * path (row, col) (0,0), (0,1), (0,2), (1,2) from index 0, (1,2) breaks the line, so indexPath
     * becomes 2 and (0,2) is returned. If nothing breaks the line, indexPath goes to the last
     * cell.
     */
    private Cell getLastCellOnPathWhenPathSmooth(Cell currentCell, ArrayList<Cell> paths, Detachment detachment) {
        if (indexPath + 1 <= paths.size() - 1) {
            for (int i = indexPath + 1; i < paths.size(); i++) {
                if (currentCell.getColumn() != paths.get(i).getColumn() && currentCell.getRow() != paths.get(i).getRow()) {
                    indexPath = i - 1;
                    detachment.setDirection(paths.get(indexPath).getPosition());
                    return paths.get(indexPath);
                }
            }
        }
        indexPath = paths.size() - 1;
        detachment.setDirection(paths.get(indexPath).getPosition());
        return paths.get(indexPath);
    }

    /**
     * Loads the instanced vertex and fragment shaders and initialises the InstancingShader. A
     * compile failure throws GdxRuntimeException with the shader log.
     */
    public void initShader() {
        shaderProgram = new ShaderProgram(Gdx.files.internal("shaders/instanced-renderingVert.glsl"),
                Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        instancingShader = new InstancingShader();
        instancingShader.init();
        if (!shaderProgram.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: " + shaderProgram.getLog());
        }

    }

    /**
     * Lays the detachment out again on the cell for its current direction; boats are left where
     * they are.
     */
    public void switchDirection(Cell cellOk, Detachment detachment) {
        if (detachment.getTypeObjects() != TypeObjects.Boat)
            setDetachmentOnDefaultSide(detachment, detachment.getDirection(), cellOk, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
    }

    /**
     * Builds the instanced body and gun meshes of one type from every unit in this controller. It
     * enables instancing with a 3-float i_offset and a 4-float rt attribute per instance, scales
     * the meshes, computes the cull sphere, fixes each unit's rotation, position and gun position,
     * creates health decals and uploads the packed data. Boats get no gun instancing, and siege
     * weapons have their gun data discarded.
     */
    public void mergeModels(TypeObjects typeObjects) {
        Mesh instancedMesh = ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, null);
        Mesh instancedMeshGun = ModelsCreatorByTypeController.ourInstance()
                .getMeshByType(typeObjects, Map3DConstants.getGunByModel(typeObjects));

        // Instance count over both sides. Each buffer holds count × 7 floats, so two detachments
        // of three units need 42.
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {
            for (Detachment detachment : entry.getValue()) {
                count += detachment.getInfo().size();
            }
        }

        instancedMesh.enableInstancedRendering(true, count, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt")
        );

        if (typeObjects != TypeObjects.Boat) {
            instancedMeshGun.enableInstancedRendering(true, count, new VertexAttribute(VertexAttributes.Usage.Position, 3, "i_offset"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "rt")
            );
        }

        offset = BufferUtils.newFloatBuffer(count * (3 + 4));
        gunsOffset = BufferUtils.newFloatBuffer(count * (3 + 4));

        float[] full = new float[count * (3 + 4)];
        float[] gunsFull = new float[count * (3 + 4)];

        int index = 0;
        int indexGun = 0;

        Matrix4 matrix4 = new Matrix4();
        Matrix4 matrixMeshGun = new Matrix4();

        // Per-type scales for body and gun. Mesh.transform applies the matrix to the mesh's
        // vertices.
        if (typeObjects == TypeObjects.Swordsman) {
            matrix4.scale(41.25f, 41.25f, 32.25f);
            matrixMeshGun.scale(26.25f, 26.25f, 17.25f);

        } else if (typeObjects == TypeObjects.Siege_Weapon) {
            matrix4.scale(37.8f, 31.5f, 6.2999997f);
            matrixMeshGun.scale(42, 33, 6.7f);

        } else if (typeObjects == TypeObjects.Boat) {
            matrix4.scale(97.5f, 102f, 97.5f);
            matrixMeshGun.scale(132, 130, 260f);
        } else if (typeObjects == TypeObjects.Rider) {
            matrix4.scale(32.175f, 26.324999f, 26.324999f);
            matrixMeshGun.scale(43.875f, 39f, 36.074997f);
        } else if (typeObjects == TypeObjects.Archer) {
            matrix4.scale(34.8075f, 33.247498f, 33.54f);
            matrixMeshGun.scale(43.875f, 39f, 36.074997f);
        } else {
            matrix4.scale(33.75f, 34.5f, 33);
            matrixMeshGun.scale(33.75f, 34.5f, 33);
        }

        instancedMesh.transform(matrix4);

        if (typeObjects != TypeObjects.Boat) {
            instancedMeshGun.transform(matrixMeshGun);
        }

        // Cull sphere: the bounding box centre, and half the box diagonal as radius. A 60 × 80 × 0
        // box gives radius 50. FrustumCullingWorld adds each unit's position to the centre.
        WorldObjects worldObjects = ModelsCreatorByTypeController.ourInstance().getWorldByType(typeObjects);
        BoundingBox bb = instancedMesh.calculateBoundingBox();
        worldObjects.setCenter(bb.getCenter(new Vector3()));
        Vector3 dims = new Vector3();
        bb.getDimensions(dims);
        worldObjects.setRadius(dims.len() / 2f);

        if (typeObjects != TypeObjects.Boat && typeObjects != TypeObjects.Siege_Weapon) {
            WorldObjects worldObjectsGun = ModelsCreatorByTypeController.ourInstance()
                    .getWorldByType(Map3DConstants.getGunByModel(typeObjects));
            BoundingBox bbGun = instancedMeshGun.calculateBoundingBox();
            worldObjectsGun.setCenter(bbGun.getCenter(new Vector3()));
            Vector3 dimsGun = new Vector3();
            bbGun.getDimensions(dimsGun);
            worldObjectsGun.setRadius(dimsGun.len() / 2f);
        }

        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> entry : baseCollections.entrySet()) {
            for (int ii = 0; ii < entry.getValue().size(); ii++) {
                for (InstancedInfo info : entry.getValue().get(ii).getInfo()) {
                    info.setBoundingBox(bb);

                    // Bot units get their own rotations. Siege weapons are also moved 180 in from
                    // the cell's corner in x and z unless the game is paused.
                    if (entry.getValue().get(ii).getSide() == Side.BOT) {

                        if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Siege_Weapon
                                && !GameController.ourInstance().isPause) {

                            Vector3 vector3 = new Vector3(info.getPosition());
                            vector3.z = entry.getValue().get(ii).getCellDetachment().getZ() + 180f;
                            vector3.x = entry.getValue().get(ii).getCellDetachment().getX() + 180f;
                            info.setPosition(vector3);
                        }

                        if (info.getTypeObjects() != TypeObjects.Boat) {

                            info.setRotate(typeObjects == TypeObjects.Siege_Weapon ? (float) (Math.PI * 1.5f) : 0,
                                    typeObjects == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI * -0.5f,
                                    typeObjects == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI * -0.5f);
                        } else {
                            info.setRotate(0, (float) Math.PI * -0.5f, (float) Math.PI * -0.75f);
                        }

                    } else {

                        // Player units get rotations that differ from the bot's; boats use one
                        // fixed angle.
                        if (info.getTypeObjects() != TypeObjects.Boat) {
                            info.setRotate(typeObjects == TypeObjects.Siege_Weapon ? (float) (Math.PI * 1.5f) : 0,
                                    typeObjects == TypeObjects.Siege_Weapon ? (float) Math.PI * 1f : (float) Math.PI * -0.5f,
                                    typeObjects == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI * 0.5f);
                        } else {
                            info.setRotate(0, (float) Math.PI * -0.5f, 1.134464f);
                        }
                    }

                    // Units with guns get their body height and gun height set by hill, size and
                    // type. Some gun offsets also depend on pause and on whether the start button
                    // was pressed.
                    if (info.getTypeObjects() != TypeObjects.Siege_Weapon && info.getTypeObjects() != TypeObjects.Boat) {
                        Vector3 unitVector3 = controlPointOnMap.getControlPointUnits(entry.getValue().get(ii).getDirection(),
                                info.getNumberUnitsOnDetachment(),
                                info.getCurrentCell(), entry.getValue().get(ii).getInfo().size(), info.getTypeObjects());

                        // The gun's current position is copied, so the offsets below change only
                        // the copy until it is written back.
                        Vector3 vector3 = new Vector3(entry.getValue().get(ii).getGuns().get(info.getNumberUnitsOnDetachment()).getPosition());


                        if (entry.getValue().get(ii).getCellDetachment().getGround() == TypeObjects.Hill) {

                            if (info.getNumberUnitsOnDetachment() == 2 && entry.getValue().get(ii).getTypeObjects() == TypeObjects.Rider) {
                                unitVector3.y += 150;

                            } else if (entry.getValue().get(ii).getInfo().size() < 3) {
                                if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Rider) {
                                    unitVector3.y += 150;

                                    if (!GameController.ourInstance().isPause && !UserSettingsController.getInstance().getButtonPressStart()
                                            && entry.getValue().get(ii).getInfo().size() == 2) {
                                        vector3.y += 20;
                                    }

                                } else {
                                    unitVector3.y += 170f;

                                    if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Archer
                                            && !GameController.ourInstance().isPause) {
                                        vector3.y += 10f;
                                    }
                                    if (!GameController.ourInstance().isPause && entry.getValue().get(ii).getInfo().size() == 1
                                            && (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Swordsman
                                            || entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen)) {
                                        vector3.y -= 10;
                                    }
                                    if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Swordsman
                                            && !GameController.ourInstance().isPause && entry.getValue().get(ii).getInfo().size() == 2) {
                                        vector3.y -= 10;
                                    }
                                    if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen
                                            && entry.getValue().get(ii).getDirection() == Position.DOWN && entry.getValue().get(ii).getInfo().size() == 2) {
                                        vector3.y += 40f;
                                    }
                                }
                            } else {
                                unitVector3.y += 130;

                                if (info.getTypeObjects() == TypeObjects.Rider
                                        && UserSettingsController.getInstance().getButtonPressStart()) {
                                    vector3.y -= 30;
                                }
                                if (!GameController.ourInstance().isPause &&
                                        info.getTypeObjects() == TypeObjects.Archer) {
                                    vector3.y -= 30;
                                }
                                if (!GameController.ourInstance().isPause &&
                                        info.getTypeObjects() == TypeObjects.Swordsman) {
                                    vector3.y -= 20;
                                }
                                if (!GameController.ourInstance().isPause &&
                                        info.getTypeObjects() == TypeObjects.Rider
                                        && !UserSettingsController.getInstance().getButtonPressStart()) {
                                    vector3.y -= 20;
                                }

                                if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen
                                        && !GameController.ourInstance().isPause
                                        && UserSettingsController.getInstance().getButtonPressStart()) {
                                    vector3.y -= 20f;
                                }
                            }

                        } else {

                            // On flat ground only three-unit detachments are raised (130, riders
                            // 100); smaller spearmen and archer detachments only have their guns
                            // shifted.
                            if (entry.getValue().get(ii).getInfo().size() == 3 &&
                                    entry.getValue().get(ii).getTypeObjects() != TypeObjects.Rider) {
                                unitVector3.y += 130;
                            } else if (entry.getValue().get(ii).getInfo().size() == 3 &&
                                    entry.getValue().get(ii).getTypeObjects() == TypeObjects.Rider) {
                                unitVector3.y += 100;
                            } else if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Spearmen
                                    && !GameController.ourInstance().isPause) {
                                vector3.y -= 20f;
                            } else if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Archer
                                    && !GameController.ourInstance().isPause) {
                                vector3.y += 20f;
                            }
                        }

                        entry.getValue().get(ii).getGuns().get(info.getNumberUnitsOnDetachment()).setPosition(vector3);
                        info.setPosition(unitVector3);


                    }

                    // Each unit's seven floats are appended in order; gunsFull follows the same
                    // order per detachment.
                    for (int i = 0; i < info.getData().length; i++) {
                        full[index] = info.getData()[i];
                        index++;
                    }
                }

                for (InstancedInfo info : entry.getValue().get(ii).getGuns()) {
                    for (int i = 0; i < info.getData().length; i++) {
                        gunsFull[indexGun] = info.getData()[i];
                        indexGun++;
                    }
                }

                // The final unit rotation comes from changeInstancedRotate for the detachment's
                // direction.
                changeInstancedRotate(
                        entry.getValue().get(ii), ControlPointOnMap.ourInstance().getDegreesByDirection(entry.getValue().get(ii).getDirection(),
                                entry.getValue().get(ii).getTypeObjects()));


                // Archers on a hill start with ATTACK.
                if (entry.getValue().get(ii).getTypeObjects() == TypeObjects.Archer &&
                        entry.getValue().get(ii).getCellDetachment().getGround() == TypeObjects.Hill) {
                    entry.getValue().get(ii).setEffect(Effect.ATTACK);
                }

                // Only detachments with potential above 0 keep a health decal, which shows
                // potential and steps.
                if (entry.getValue().get(ii).getArmyPotential().compareTo(BigInteger.ZERO) > 0) {
                    TestDecalActor testDecalActor = new TestDecalActor(entry.getValue().get(ii),
                            String.valueOf(entry.getValue().get(ii).getArmyPotential()), entry.getValue().get(ii).getCountStep());
                    entry.getValue().get(ii).setTestDecalActor(testDecalActor);
                } else {
                    entry.getValue().get(ii).setTestDecalActor(null);
                }
            }
        }

        // Each buffer is rewound so the mesh reads it from the start.
        offset.put(full);
        ((Buffer) offset).position(0);

        gunsOffset.put(gunsFull);
        ((Buffer) gunsOffset).position(0);

        instancedMesh.setInstanceData(offset);

        // Boats and siege weapons draw no instanced gun, so their gun buffer is dropped and render
        // skips that draw.
        if (typeObjects != TypeObjects.Boat && typeObjects != TypeObjects.Siege_Weapon) {
            instancedMeshGun.setInstanceData(gunsOffset);
        } else {
            gunsOffset = null;
        }
    }

    /**
     * Flies the boat or catapult core toward the centre of its controller's target cell at height
     * 1. alpha grows by delta each frame for each selected detachment; once it passes 0.4 the shot
     * resolves if isAttackBoat is 1, and isAttack clears. At 60 frames a second one detachment
     * takes about 24 frames.
     */
    private void translateCore(float deltaTime) {
        for (Detachment detachment : selectedDetachment) {
            alpha += (1 * deltaTime);
            if (detachment.getTypeObjects() == TypeObjects.Boat) {
                if (((Boat) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Boat) detachment.getModels().get(0)).getCore().transform.setTranslation(((Boat) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(
                            new Vector3(GameController.ourInstance().boatController.currentTarget.getX() +
                                    ((GameController.ourInstance().boatController.currentTarget.getX2() - GameController.ourInstance().boatController.currentTarget.getX()) / 2f), 1,
                                    GameController.ourInstance().boatController.currentTarget.getZ() +
                                            ((GameController.ourInstance().boatController.currentTarget.getZ2() - GameController.ourInstance().boatController.currentTarget.getZ()) / 2f)), alpha)
                    );
                }
            } else {
                if (((Catapult) detachment.getModels().get(0)).getTargetCore() != null) {
                    ((Catapult) detachment.getModels().get(0)).getCore().transform.setTranslation(((Catapult) detachment.getModels().get(0)).getCore().transform.getTranslation(new Vector3()).lerp(
                            new Vector3(GameController.ourInstance().catapultController.target.getX() +
                                    ((GameController.ourInstance().catapultController.target.getX2() - GameController.ourInstance().catapultController.target.getX()) / 2f), 1,
                                    GameController.ourInstance().catapultController.target.getZ() +
                                            ((GameController.ourInstance().catapultController.target.getZ2() - GameController.ourInstance().catapultController.target.getZ()) / 2f)), alpha)
                    );
                }
            }


            if (alpha > 0.4f) {
                if (isAttackBoat == 1) {
                    resetAfterCoreShot(selectedDetachment.get(0));
                }
                alpha = 0;
                isAttack = false;
            }
        }
    }

    /**
     * Ends a core shot. The detachment goes back to WAIT, and the explosion goes to the target
     * cell, or to finishCellTree when currentBehavior is neither 0 nor 2. The bang sound plays,
     * isAttackBoat becomes 0 and removeCore resolves the damage. On the player's turn the
     * selection and the saved selected cell are cleared.
     */
    public void resetAfterCoreShot(Detachment detachment) {
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        isPlayerQueue = true;

        if (!GameController.ourInstance().isPause) {
            GameController.ourInstance().setExplosionBang(GameController.ourInstance().currentBehavior != 0 && GameController.ourInstance().currentBehavior != 2 ?
                    GameController.ourInstance().finishCellTree :
                    (detachment.getTypeObjects() == TypeObjects.Boat ? GameController.ourInstance().boatController.currentTarget : GameController.ourInstance().catapultController.target));
        }

        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playBang();
        }

        isAttackBoat = 0;

        removeCore(detachment);

        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().unSelectedCell(null);
            GameController.ourInstance().setToNullSelectedCell();
            GameController.ourInstance().cellController.setSelectedCell(null);
            UserSettingsController.saveSelectedCell(-1, -1);
        }
    }

    /**
     * Makes every bot detachment with SPY, and its decal, render again.
     */
    public void showDetachmentsBot() {
        if (baseCollections.get(Side.BOT) != null) {
            for (Detachment detachment : baseCollections.get(Side.BOT)) {
                if (detachment.getEffect() == Effect.SPY) {
                    for (InstancedInfo info : detachment.getInfo()) {
                        info.setRender(true);
                    }
                    if (detachment.getTestDecalActors() != null) {
                        detachment.getTestDecalActors().setRender(true);
                    }
                }
            }
        }
    }

    /**
     * Per-frame pipeline for this controller's type. It advances walking, arrow, core, fight and
     * torch motion, culls and rebuilds the instance buffers, draws bodies and guns as instanced
     * meshes, then draws the selected detachments' full models with torches, arrows or cores. Any
     * exception is logged and the frame goes on.
     */
    public void render(ModelBatch modelBatch, Camera camera, Environment environment, TypeObjects typeObjects, TypeObjects typeGunObjects) {
        try {
            if (GameController.ourInstance().isGameRunning()) {

                // Capping delta at 0.1 s stops a stalled frame from throwing models far ahead: a
                // 0.5 s hitch counts as 0.1.
                float delta = Math.min(Gdx.graphics.getDeltaTime(), 0.1f);

                if (isMove) {

                    // The finish-cell marker is drawn only during a plain move.
                    if (!isAttack) {
                        if (isAttackBoat == 2) {
                            modelBatch.render(GameController.ourInstance().getFinishCellModel());
                        }
                    }

                    // Walking continues only in the idle state 2; during shots and torch flight
                    // the models are not walked.
                    if (isAttackBoat == 2) {
                        translate(delta);
                    }

                    for (Detachment detachment : selectedDetachment) {
                        updateAnimation(delta, detachment, typeObjects);
                    }
                }

                // Each motion runs from its own flag, so an arrow, a core, a fight and a torch can
                // advance in the same frame.
                if (isArrowShot) {
                    translateArrow(delta);
                }

                if (isAttackBoat == 1) {
                    translateCore(delta);
                }

                if (isFight) {
                    updateFightingAnimation(delta, typeObjects);
                }

                if (isAttackBoat == 4) {
                    translateTorch(delta);
                }

                // Culling and the body-buffer rebuild run here only at normal frame rates.
                if (!Map3DConstants.isLowFPS) {
                    FrustumCullingWorld(camera);
                    reBuildVisibleCache(typeObjects);
                }

                reBuildGuns(typeObjects);

                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthMask(true);

                // Bodies are lit at 0.8 for land types and 0.7 for boats, then drawn in one
                // instanced call with the type's texture.
                if (baseCollections.size() > 0 && offset != null) {
                    shaderProgram.begin();

                    shaderProgram.setUniformf("light",
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            1f);
                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(typeObjects).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, null).render(shaderProgram,
                            GL20.GL_TRIANGLES);
                    shaderProgram.end();
                }

                // Guns use the same program, light and texture, with the gun mesh for
                // typeGunObjects.
                if (baseCollections.size() > 0 && gunsOffset != null) {
                    shaderProgram.begin();

                    shaderProgram.setUniformf("light",
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            typeObjects != TypeObjects.Boat ? 0.8f : 0.7f,
                            1f);
                    shaderProgram.setUniformMatrix("u_projViewTrans", camera.combined);

                    TextureFactory.ourInstance().getTextureByType(typeObjects).bind();
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(typeObjects, typeGunObjects).render(shaderProgram,
                            GL20.GL_TRIANGLES);
                    shaderProgram.end();
                }

                // Full models are drawn only for selected detachments, and not while paused.
                if (selectedDetachment.size() > 0) {
                    if (!GameController.ourInstance().isPause) {

                        if (typeObjects != TypeObjects.Boat && typeObjects != TypeObjects.Siege_Weapon) {

                            for (Detachment detachment : selectedDetachment) {
                                for (Objects objects : detachment.getModels()) {
                                    modelBatch.render(objects);
                                }
                            }
                            // The caller must have begun modelBatch. It is ended here to flush the
                            // models, then begun again with the camera before the torches change
                            // the blending and depth state.
                            modelBatch.end();
                            modelBatch.begin(camera);

                            for (Detachment detachment : selectedDetachment) {
                                for (Objects objects : detachment.getModels()) {
                                    if (objects.isFire) {
                                        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);

                                        Gdx.gl.glEnable(GL20.GL_BLEND);
                                        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                                        // Torches are drawn blended with the fire shader and
                                        // without writing depth.
                                        Gdx.gl20.glDepthMask(false);
                                        modelBatch.render(objects.getUnitsTorch(), GameController.ourInstance().getFireShader());

                                    } else {
                                        // An archer's arrow is drawn only while the detachment's
                                        // attack clip is set.
                                        if (objects instanceof Archer && detachment.getIdAnim() != null
                                                && detachment.getIdAnim().contains(Map3DConstants.getAnimationAttackId(typeObjects, false))) {
                                            modelBatch.render(((Archer) objects).getArrow());
                                        }
                                    }
                                }
                            }

                        } else {
                            for (Detachment detachment : selectedDetachment) {
                                for (Objects objects : detachment.getModels()) {
                                    if (detachment.getTestDecalActors() != null) {
                                        detachment.getTestDecalActors().setRender(true);
                                    }

                                    // Boat and catapult cores are drawn while their attack clip is
                                    // set in state 0 or 1.
                                    if ((isAttackBoat == 1 || isAttackBoat == 0) && detachment.getIdAnim() != null
                                            && detachment.getIdAnim().contains(Map3DConstants.getAnimationAttackId(typeObjects, false))) {
                                        modelBatch.render(typeObjects == TypeObjects.Boat ? ((Boat) objects).getCore() :
                                                ((Catapult) objects).getCore());
                                    }

                                    modelBatch.render(objects);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are logged with the calling method and the frame carries on.
            Gdx.app.log("Error3D", e.getMessage() + "   " + KievanLog.getJumpMethod());
        }
    }

    /**
     * Draws damage markers only while isDead is set, facing the current camera axis.
     */
    public void renderDamageAnimation(Camera camera, TypeObjects typeAnim) {
        if(isDead) {
                renderWoundAnimation(camera, GameController.ourInstance().getCurrentAxis(), typeAnim);
        }
    }

    /**
     * Flies every torch of the selected detachments toward a point beside the target cell at
     * height 100, with alpha growing by delta. x is the cell's far x edge plus -500 for bots, +200
     * for players facing right and -200 otherwise; z is the cell centre, 200 less when facing up.
     * A cell spanning x from 1000 to 1400 with the player facing RIGHT gives x 1600.
     */
    private void translateTorch(float deltaTime) {
        alpha += deltaTime * 1f;
        for(Detachment detachment : selectedDetachment) {
            if (targetDetachment != null) {
                Cell dest = targetDetachment.getCellDetachment();
                Vector3 result = new Vector3();
                for (Objects model : detachment.getModels()) {
                    result.set(model.getUnitsTorch().transform.getTranslation(new Vector3()));
                    model.getUnitsTorch().transform.setTranslation(
                            result.lerp(
                            new Vector3(dest.getX() + (dest.getX2() - dest.getX())  + ((detachment.getSide() == Side.BOT) ? -500 : ((detachment.getDirection() == Position.VERTICAL_RIGHT) || (detachment.getDirection() == Position.RIGHT)) ? 200 : -200),
                            100, dest.getZ() + (dest.getZ2() - dest.getZ()) / 2f + (((detachment.getDirection() == Position.TOP) || (detachment.getDirection() == Position.DIAGONAL_TOP_LEFT) ||
                                    (detachment.getDirection() == Position.DIAGONAL_TOP_RIGHT)) ? -200 : 0)), alpha));
                }
                // At alpha 0.2 the torch is removed, the fire starts at the target, and one 5 s
                // task resolves the attack.
                if (alpha >= 0.2f) {
                    removeTorch(detachment);
                    // The fire sits at 190, -40, 200 from the target cell's corner.
                    GameController.ourInstance().setPositionFire(new Vector3(dest.getX() + 190,-40, dest.getZ() + 200));
                    GameController.ourInstance().setFire(true);
                    if (fireTask == null) {
                        Timer.schedule(fireTask = new Timer.Task() {
                            @Override
                            public void run() {
                                GameController.ourInstance().setFire(false);
                                if (isAttack) {
                                    checkedHP(detachment, targetDetachment);
                                    stopAnimation(detachment.getModels());
                                    detachment.setIdAnim(null);
                                    // On the bot's turn the attacker is laid out again and nudged:
                                    // spearmen up 120, player riders' guns down 100, bot riders'
                                    // guns down 30.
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
                                // isAttack clears even when there was nothing to resolve.
                                isAttack = false;
                            }
                        }, 5);
                    }
                }
            }
        }
    }

    /**
     * Ends the torch phase. Models stop carrying fire, the attacker's turn is used up,
     * isAttackBoat goes back to 2 so render stops calling translateTorch, and countAnim resets. In
     * low-FPS mode culling runs again here.
     */
    private void removeTorch(Detachment detachment) {
        for(Objects model : detachment.getModels()){
            model.isFire = false;
        }
        countAnim = 0;
        detachment.setAllowed(false);
        detachment.setCountStep(0);
        isAttackBoat = 2;
        isMove = false;
        if(Map3DConstants.isLowFPS) {
            FrustumCullingWorld(GameController.ourInstance().camera);
        }
    }

    /**
     * Flies each archer's arrow toward the centre of the archer controller's target cell at height
     * 1, with alpha growing by 0.8 × delta. At 60 frames a second alpha passes 0.23 after about 18
     * frames; then the shot resolves once, the arrows are parked off the board and the archers
     * return to their position.
     */
    private void translateArrow(float deltaTime) {
        alpha += deltaTime * 0.8f;
        Vector3 target;
        Vector3 origin;
        for(Detachment detachment : selectedDetachment) {
            origin = new Vector3();
            for (int i = 0; i < detachment.getModels().size(); i++) {
                target = origin.set(((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(origin));
                target.y = Map3DConstants.YArrow;
                // The arrow moves only while the archer controller has a target.
                if (GameController.ourInstance().archerController.targetDetachment != null) {
                    ((Archer) detachment.getModels().get(i)).getArrow().transform.setTranslation(
                            ((Archer) detachment.getModels().get(i)).getArrow().transform.getTranslation(new Vector3()).lerp(
                                    new Vector3(GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getX()) / 2f, 1,
                                            GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ() + (GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ2() - GameController.ourInstance().archerController.targetDetachment.getCellDetachment().getZ()) / 2f)
                                    , alpha));
                }
            }
            // isArrowShot makes the damage resolve once even if several detachments pass the
            // threshold.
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
     * Clears the shot state before resolving damage, so checkedHP starts with isArrowShot and
     * isFight already false.
     */
    public void resetAfterArrowShot(Detachment detachment){
        detachment.setIdAnim(null);
        detachment.setAct(Act.WAIT);
        stopAnimation(detachment.getModels());
        isArrowShot = false;
        isFight = false;
        countCallAnim = 0;
        checkedHP(detachment, targetDetachment);
    }

    /**
     * When the first selected detachment belongs to the side not moving, the list is reversed:
     * [bot, player] on the player's turn becomes [player, bot]. A list of one is left alone.
     */
    private void setToFirstPositionDetachmentWhoNowMove(){
        if(selectedDetachment.size() > 1) {
            if ((GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.BOT) || (!GameController.ourInstance().isQueuePlayer && selectedDetachment.get(0).getSide() == Side.PLAYER)) {
                ArrayList<Detachment> newList = new ArrayList<>(selectedDetachment);
                Collections.reverse(newList);
                selectedDetachment.clear();
                selectedDetachment.addAll(newList);
                newList.clear();
            }
        }
    }

    /**
     * Starts a move or attack along path, whose last cell is the destination or the target. It
     * resets the path state and picks the target from the last cell's index, or the tutorial bot.
     * Long melee attacks walk to the cell beside the target; adjacent melee fights at once with a
     * 7 s resolve; archers shoot; siege weapons fire at the target or finishCellTree; anything
     * else walks with a 12 s fallback. An empty path releases the selection.
     */
    protected void moveUnits(final ArrayList<Cell> path, boolean isAttack, final Detachment detachment){
        // Index 0 is the start of the walk; cellStep is cleared so the first step searches its
        // straight run.
        indexPath = 0;
        cellStep = null;
        pathTo.clear();
        alpha = 0f;
        countAnim = 0;
        setToFirstPositionDetachmentWhoNowMove();

        if(path.size() > 0) {
            this.isAttack = isAttack;

            if (GameController.ourInstance().interactiveController.getStep() == -1) {
                targetDetachment = getDetachmentByIndex(path.get(path.size() - 1).getIndexDetachment());
            } else {
                targetDetachment = GameController.ourInstance().interactiveController.getBot();
            }
            // The target's cell is resynced with the path's last cell. Without a target, that cell
            // becomes finishCellTree.
            if(targetDetachment != null) {
                GameController.ourInstance().isCalcDamage = 0;
                targetDetachment.setCellDetachment(path.get(path.size()-1));
                targetDetachment.getCellDetachment().setIndexDetachment(path.get(path.size()-1).getIndexDetachment());
            }else{
                GameController.ourInstance().finishCellTree = path.get(path.size()-1);
            }

            // For every type except siege weapons and boats, having no target, or targeting
            // itself, turns the call into a plain move.
            if(detachment.getTypeObjects() != TypeObjects.Siege_Weapon && detachment.getTypeObjects() != TypeObjects.Boat) {
                 if (targetDetachment == null || detachment == targetDetachment) {
                     isAttack = false;
                }
            }
            if (isAttack) {
                if (detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen) {
                    // A long melee attack drops the target's cell from the path, so the walk stops
                    // beside the target and isEnd starts the fight there. Steps are charged for
                    // the cells left: with 3 steps and 3 cells after the drop, the detachment may
                    // not act again.
                    if (path.size() > 2) {
                        Timer.schedule(move = new Timer.Task() {
                            @Override
                            public void run() {
                                indexPath = path.size() - 1;
                                isEnd(true, detachment);
                            }
                        }, 12);
                        path.remove(path.size() - 1);
                        pathTo.addAll(path);
                        alpha = 0f;
                        alpha2 = 0f;
                        center.set((detachment.getCellDetachment().getX()) + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f, 400f, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f);
                        // Only player detachments switch to MOVE_AND_ATTACK here.
                        if (detachment.getSide() == Side.PLAYER) {
                            detachment.setAct(Act.MOVE_AND_ATTACK);
                        }
                        // Unless currentBehavior is 2, the detachment is first laid out on the
                        // selected cell.
                        if (GameController.ourInstance().currentBehavior != 2) {
                            setDetachmentOnDefaultSide(detachment, detachment.getDirection(), GameController.ourInstance().cellController.getSelectedCell(), controlPointOnMap.getDegreesByDirection(path.get(indexPath).getPosition(), detachment.getTypeObjects()));
                        }
                        changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));
                        // Against a boat there is no walk; startAttackTorch begins the torch
                        // attack instead.
                        isMove = targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat;
                        startAttackTorch(detachment);
                        detachment.setCountStep(detachment.getCountStep() - path.size());
                        if (detachment.getCountStep() == 0) {
                            detachment.setAllowed(false);
                        }

                    }else {
                        // Adjacent melee: both sides face each other, the attack clip plays, and 7
                        // s later forFight stops it and resolves the damage.
                        if(detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                            targetDetachment.addBones();
                        }
                        setDetachmentToFightPosition(detachment, targetDetachment);
                        switchDirection(detachment.getCellDetachment(), detachment);
                        switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                        changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                        changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                        // In low-FPS mode the target's missing models and guns are not corrected
                        // here.
                        if(!Map3DConstants.isLowFPS) {
                            targetDetachment.correctWhenNotModelsGuns();
                        }

                        isMove = false;
                        countAnim = detachment.getInfo().size();
                        isFight = true;
                        isPlayerQueue = true;
                        detachment.setAct(Act.ATTACK);
                        if (UserSettingsController.isPlayMusic() && targetDetachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                            GameController.ourInstance().soundManager.playMelee();
                        }
                        startAttackTorch(detachment);
                        setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));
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
                    // Archers stay where they are: both sides turn, the attack clip plays, and
                    // updateAnimation releases the arrows after 1.5 s.
                    targetDetachment.addBones();
                    // A bot archer in trees shows its decal while it shoots.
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
                        // Without a target, a new empty Detachment on finishCellTree is used to
                        // work out the catapult's facing.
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
                    // The core aims at the target's cell centre at height 1 when there is a target
                    // and no finishCellTree; otherwise at finishCellTree's centre.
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
                // Plain move: the finish marker is placed on the last cell and steps are charged.
                // With 3 steps, a 3-cell path that starts on the detachment's own cell leaves 3 +
                // 1 - 3 = 1 step; a 3-cell path that starts elsewhere leaves 0.
                GameController.ourInstance().setPositionFinishCellModel(new Vector3(path.get(path.size()-1).getX(), path.get(path.size()-1).getY(), path.get(path.size()-1).getZ()));
                center.set((detachment.getCellDetachment().getX()) + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f, 400f, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f);
                pathTo.addAll(path);
                alpha = 0f;
                alpha2 = 0f;
                isAttackBoat = 2;
                detachment.setAct(Act.MOVE);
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
                // Every model loops the walk clip until arrival stops it.
                detachment.setIdAnim(Map3DConstants.getAnimationWalkId(detachment.getInfo().get(0).getTypeObjects()));
                for(Objects model : detachment.getModels()){
                    model.getAnimationController().setAnimation(Map3DConstants.getAnimationWalkId(detachment.getInfo().get(0).getTypeObjects()), -1, GameController.ourInstance().getAnimSpeed(detachment.getInfo().get(0).getTypeObjects()), null);
                }
                // Siege weapons are first turned toward the first step.
                if(detachment.getTypeObjects() == TypeObjects.Siege_Weapon){
                    setDetachmentOnDefaultSide(detachment, path.get(0).getPosition(), detachment.getCellDetachment(), controlPointOnMap.getDegreesByDirection(path.get(0).getPosition(), detachment.getTypeObjects()));
                }
                isMove = true;
                // Fallback: if the walk has not ended within 12 s, the move is forced to its end.
                Timer.schedule(move = new Timer.Task() {
                    @Override
                    public void run() {
                        indexPath = path.size() - 1;
                        isEnd(true, detachment);
                    }
                }, 12);
            }
        }else{
            // With no path to walk, the detachment drops its bones and the selection is released.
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

    // boat
    public void startAttackTorch(Detachment attackDetachment) {

        // Torch attack, used only when the target is a boat. The attacker's index (when it is a
        // spying player) or the boat's index becomes the player's target index. Both sides face
        // each other, the attacker's guns are hidden, the walk timer is cancelled, and every model
        // gets fire and the attack clip and turns toward the boat. The torch leaves the hand at
        // 1.3 s in updateAnimation.
        if (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {

            targetDetachment.addBones();

            if (attackDetachment.getSide() == Side.PLAYER && attackDetachment.getEffect() == Effect.SPY) {
                GameController.ourInstance().indexTargetDetachment = attackDetachment.getCellDetachment().getIndexDetachment();
            } else if (GameController.ourInstance().indexTargetDetachment == -1) {
                GameController.ourInstance().indexTargetDetachment = targetDetachment.getCellDetachment().getIndexDetachment();
            }

            setDetachmentToFightPosition(attackDetachment, targetDetachment);

            switchDirection(attackDetachment.getCellDetachment(), attackDetachment);

            isMove = false;
            isFight = true;

            attackDetachment.setAct(Act.ATTACK);

            if (UserSettingsController.isPlayMusic()) {
                GameController.ourInstance().soundManager.playArchery();
            }

            // Unit movement stays locked until the torch phase ends.
            GameController.ourInstance().setMovingUnits(true);

            for (InstancedInfo info : attackDetachment.getGuns()) {
                info.setRender(false);
                info.setVisible(false);
            }

            if (move != null) {
                move.cancel();
            }
            move = null;

            GameController.ourInstance().boatController.setAttackers(attackDetachment.getCellDetachment().getIndexDetachment());
            countAnim = attackDetachment.getInfo().size();

            for (Objects objects : attackDetachment.getModels()) {
                setAnimation(attackDetachment, Map3DConstants.getAnimationAttackId(attackDetachment.getInfo().get(0).getTypeObjects(), true));
                objects.isFire = true;
                setDirection(objects, targetDetachment.getModels().get(0).transform.getTranslation(new Vector3()));
            }

        }
    }

    /**
     * Sets the instance rotation, in radians, that the instanced draw uses. Boats get a fixed
     * angle per side on their single unit. Siege weapons get 270 degrees on x and 90 + degrees on
     * y, so degrees 90 gives pi. Other units get -pi/2 on y and degrees on z.
     */
    public void changeInstancedRotate(Detachment detachment, float degrees) {
        if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.PLAYER) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2f, 0.75049156f);
        } else if (detachment.getTypeObjects() == TypeObjects.Boat && detachment.getSide() == Side.BOT) {
            detachment.getInfo().get(0).setRotate(0, (float) -Math.PI / 2f, -2.3561945f);
        } else {
            for (InstancedInfo info : detachment.getInfo()) {
                info.setRotate(detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? (float) Math.PI / 180 * 270 : 0,
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? (float) Math.PI / 180 * (90 + degrees) : (float) -Math.PI / 2,
                        detachment.getTypeObjects() == TypeObjects.Siege_Weapon ? 0 : (float) Math.PI / 180 * degrees);
            }
        }
    }

    /**
     * Turns the selected detachments and targetDetachment toward each other from their cells. An
     * attacker in a lower row of the same column faces RIGHT and the target LEFT; a higher row
     * gives LEFT and RIGHT; the same row with a higher column gives DOWN and TOP; any other layout
     * gives TOP and DOWN. Selected detachments turn their full models with setDegrees and the
     * target turns its instances.
     */
    private void FaceToFace() {

        Detachment defenceDetachment = targetDetachment;

        if (selectedDetachment.size() > 0) {
            for (Detachment detachment : selectedDetachment) {

                if (detachment.getCellDetachment().getRow() < defenceDetachment.getCellDetachment().getRow() &&
                        detachment.getCellDetachment().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, defenceDetachment.getTypeObjects()));
                } else if (detachment.getCellDetachment().getRow() > defenceDetachment.getCellDetachment().getRow() &&
                        detachment.getCellDetachment().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, defenceDetachment.getTypeObjects()));
                } else if (detachment.getCellDetachment().getRow() == defenceDetachment.getCellDetachment().getRow() &&
                        detachment.getCellDetachment().getColumn() > defenceDetachment.getCellDetachment().getColumn()) {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.TOP, defenceDetachment.getTypeObjects()));
                } else {
                    setDegrees(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
                    changeInstancedRotate(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, defenceDetachment.getTypeObjects()));
                }
            }
        } else {
            // With nothing selected, the game's selected cell and selected detachment are used
            // instead, and both sides turn with setDegrees.
            if (GameController.ourInstance().cellController.getSelectedCell().getRow() < defenceDetachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.RIGHT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, defenceDetachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() > defenceDetachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() == defenceDetachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.LEFT, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, defenceDetachment.getTypeObjects()));
            } else if (GameController.ourInstance().cellController.getSelectedCell().getRow() == defenceDetachment.getCellDetachment().getRow() && GameController.ourInstance().cellController.getSelectedCell().getColumn() > defenceDetachment.getCellDetachment().getColumn()) {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.TOP, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, defenceDetachment.getTypeObjects()));
            } else {
                setDegrees(GameController.ourInstance().selectedDetachments, controlPointOnMap.getDegreesByDirection(Position.DOWN, GameController.ourInstance().selectedDetachments.getTypeObjects()));
                setDegrees(defenceDetachment, controlPointOnMap.getDegreesByDirection(Position.TOP, defenceDetachment.getTypeObjects()));
            }
        }
    }

    /**
     * Aims each archer's arrow at the archer's target for the detachment's direction, then tilts
     * it 90 degrees about X.
     */
    private void setRotateForArrow(Detachment defenceDetachment) {

        for (Objects objects : defenceDetachment.getModels()) {
            objects = (Archer) objects;
            setDirection(((Archer) objects).getArrow(), ((Archer) objects).getTarget(defenceDetachment.getDirection()));
            ((Archer) objects).getArrow().transform.rotate(Vector3.X, 90);
        }
    }

    /**
     * Each archer aims at a random unit of targetDetachment, which must have at least one unit.
     */
    public void setEverythingTarget(Detachment detachment) {
        Vector3 target = new Vector3();
        for (Objects objects : detachment.getModels()) {
            target.set(targetDetachment.getInfo().get(MathUtils.random(0, targetDetachment.getInfo().size() - 1)).getPosition());
            ((Archer) objects).setTarget(target);
        }
    }

    /**
     * Turns the model to look along the direction from itself to target while keeping its position
     * and scale. The negated unit direction goes to setToLookAt with up (0, -1, 0) and is then
     * turned 180 degrees about Z. target itself is changed in place by sub.
     */
    private void setDirection(Objects model, Vector3 target) {

        Vector3 tempPosition = new Vector3(), temPos = new Vector3(), tempScale = new Vector3(), destination = new Vector3();
        tempPosition.set(model.transform.getTranslation(new Vector3()));
        temPos.set(model.transform.getTranslation(new Vector3()));

        tempScale.set(model.transform.getScale(new Vector3()));

        destination.set(target.sub(tempPosition).nor());
        destination.set(-destination.x, -destination.y, -destination.z);

        Quaternion myQuaternion = new Quaternion();
        Matrix4 matrix4 = new Matrix4();
        matrix4.setToLookAt(destination, new Vector3(0, -1, 0));
        matrix4.rotate(0, 0, 1, 180);
        matrix4.getRotation(myQuaternion);

        model.transform.set(temPos, myQuaternion).scale(tempScale.x, tempScale.y, tempScale.z);
    }

    /**
     * Only restarts alpha for the arrow flight.
     */
    public void addArrowToScene() {
        alpha = 0;
    }

    /**
     * Each arrow starts at its archer's position.
     */
    public void setStartPositionArrow(Detachment defenceDetachment) {
        for (Objects objects : defenceDetachment.getModels()) {
            ((Archer) objects).getArrow().transform.setTranslation(objects.transform.getTranslation(new Vector3()))
                    .scale(1.2f, 1.5f, 1.5f);
        }
    }

    /**
     * Arrows are parked at x -2000, off the board, rather than removed from the model.
     */
    private void removeArrowFromTheScene(Detachment defenceDetachment) {
        for (Objects objects : defenceDetachment.getModels()) {
            ((Archer) objects).getArrow().transform.setTranslation(-2000, 0, 0);
        }
    }

    /**
     * Renumbers units from 0 after removals, so control-point slots and gun indexes line up again.
     */
    public void updateIndex(Detachment detachment) {
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            detachment.getInfo().get(i).setNumberUnitsOnDetachment(i);
        }
    }

    /**
     * Turns a detachment that faces off a board edge back inward. At column 0, TOP becomes DOWN;
     * at column 9, DOWN becomes TOP; at row 0, LEFT becomes RIGHT; at row 17, RIGHT becomes LEFT.
     * Any other case is left alone.
     */
    private void setOppositeSide(Cell cell, Detachment detachment) {
        if (cell.getColumn() == 0 && detachment.getDirection() == Position.TOP) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.DOWN, cell, controlPointOnMap.getDegreesByDirection(Position.DOWN, detachment.getTypeObjects()));
            detachment.setDirection(Position.DOWN);
        } else if (cell.getColumn() == 9 && detachment.getDirection() == Position.DOWN) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.TOP, cell, controlPointOnMap.getDegreesByDirection(Position.TOP, detachment.getTypeObjects()));
            detachment.setDirection(Position.TOP);
        } else if (cell.getRow() == 0 && detachment.getDirection() == Position.LEFT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.RIGHT, cell, controlPointOnMap.getDegreesByDirection(Position.RIGHT, detachment.getTypeObjects()));
            detachment.setDirection(Position.RIGHT);
        } else if (cell.getRow() == 17 && detachment.getDirection() == Position.RIGHT) {
            changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            setDetachmentOnDefaultSide(detachment, Position.LEFT, cell, controlPointOnMap.getDegreesByDirection(Position.LEFT, detachment.getTypeObjects()));
            detachment.setDirection(Position.LEFT);
        }
    }

    /**
     * Clears each model's clip and runs one update, so the change takes effect in the same frame.
     */
    public void stopAnimation(List<Objects> modelList) {
        for (Objects objects : modelList) {
            objects.getAnimationController().setAnimation(null);
            objects.getAnimationController().update(1f);
        }
    }

    public void stopAnimation(Objects objects) {
        objects.getAnimationController().setAnimation(null);
        objects.getAnimationController().update(1f);
    }

    /**
     * Fires a boat or catapult core at finishCellTree. It records the cell, returns the attacker
     * to WAIT, aims the catapult (at its core target when the target is a siege weapon), sets the
     * core target and switches isAttackBoat to 1, so render calls translateCore.
     */
    public void attackBoat(Detachment attackDetachment, Cell finishCellTree) {
        alpha = 0;

        GameController.ourInstance().finishCellTree = finishCellTree;

        attackDetachment.setAct(Act.WAIT);

        if (attackDetachment.getTypeObjects() == TypeObjects.Siege_Weapon)
            GameController.ourInstance().setOnlyWound(TypeObjects.Siege_Weapon);

        if (attackDetachment.getTypeObjects() != TypeObjects.Boat) {
            if (targetDetachment.getTypeObjects() != TypeObjects.Siege_Weapon)
                setDirection(attackDetachment.getModels().get(0), setCorePosition(attackDetachment, finishCellTree));
            else
                setDirection(attackDetachment.getModels().get(0), ((Catapult) attackDetachment.getModels().get(0)).getTargetCore());

        } else {
            setCorePosition(attackDetachment, finishCellTree);
        }

        isAttackBoat = 1;

        // A boat fired while isPlayerQueue is false also schedules a 10 s damage resolve through
        // forFight.
        if (!isPlayerQueue && attackDetachment.getTypeObjects() == TypeObjects.Boat)
            Timer.schedule(forFight = new Timer.Task() {
                // метод сработает через 10 сек
                @Override
                public void run() {
                    stopAnimation(attackDetachment.getModels());
                    attackDetachment.setIdAnim(null);
                    isFight = false;
                    countAnim = 0;
                    countCallAnim = 0;

                    setDefaultPositionDetachment(attackDetachment);
                    forFight = null;
                    checkedHP(attackDetachment, targetDetachment);
                }
            }, 10);
    }

    /**
     * Sets the core target on the attacker's first model to the cell centre at height 1 and
     * returns it.
     */
    public Vector3 setCorePosition(Detachment attackDetachment, Cell finishCellTree) {
        Vector3 targetVector;
        if (attackDetachment.getTypeObjects() == TypeObjects.Boat) {
            ((Boat) attackDetachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2));
            targetVector = ((Boat) attackDetachment.getModels().get(0)).getTargetCore();
        } else {
            ((Catapult) attackDetachment.getModels().get(0)).setTargetCore(new Vector3(finishCellTree.getX() + (finishCellTree.getX2() - finishCellTree.getX()) / 2, 1, finishCellTree.getZ() + (finishCellTree.getZ2() - finishCellTree.getZ()) / 2));
            targetVector = ((Catapult) attackDetachment.getModels().get(0)).getTargetCore();
        }
        return targetVector;
    }

    /**
     * Starts a core shot at a detachment. The selected detachment, found by its cell index, plays
     * its attack clip, the core is parked off the board until the throwing bone picks it up, and
     * the fight flags are set. countAnim is 1.
     */
    public void startAnimationCatapult(Detachment targetDetachment) {

        Detachment detachment = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;

        this.targetDetachment = targetDetachment;

        countAnim = 1;
        setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getInfo().get(0).getTypeObjects(), false));

        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playCatapult();
        }

        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) detachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) detachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);

        }
        isFight = true;
        isMove = false;
        isAttack = true;

    }

    /**
     * Same as above for a shot at a cell, which is recorded as finishCellTree.
     */
    public void startAnimationCatapult(Cell finishCellTree) {

        Detachment attackDetachment = getDetachmentByIndex(GameController.ourInstance().selectedDetachments.getCellDetachment().getIndexDetachment());
        isAttackBoat = 0;

        GameController.ourInstance().finishCellTree = finishCellTree;

        countAnim = 1;
        setAnimation(attackDetachment, Map3DConstants.getAnimationAttackId(attackDetachment.getInfo().get(0).getTypeObjects(), false));

        if (UserSettingsController.isPlayMusic()) {
            GameController.ourInstance().soundManager.playCatapult();
        }

        if (attackDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            ((Boat) attackDetachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);
        } else {
            ((Catapult) attackDetachment.getModels().get(0)).getCore().transform.setTranslation(-2000, 0, 0);

        }
        isFight = true;
        isMove = false;
        isAttack = true;

    }

    /**
     * Finds a detachment of one side by its cell index. It searches the per-type controllers in
     * the order archer, swordsman, spearmen, boat, rider, catapult, returns the first match, and
     * returns null if none matches.
     */
    public Detachment getDetachmentByIndex(int ind, Side side) {

        if (GameController.ourInstance().archerController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().archerController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind)
                    return detachment;
            }
        }

        if (GameController.ourInstance().swordsmanController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().swordsmanController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind)
                    return detachment;
            }
        }

        if (GameController.ourInstance().spearmenController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().spearmenController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        if (GameController.ourInstance().boatController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().boatController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        if (GameController.ourInstance().riderController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().riderController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        if (GameController.ourInstance().catapultController.baseCollections.get(side) != null) {
            for (Detachment detachment : GameController.ourInstance().catapultController.baseCollections.get(side)) {
                if (detachment.getCellDetachment().getIndexDetachment() == ind) {
                    return detachment;
                }
            }
        }

        return null;
    }

    public Detachment getDetachmentByIndex(int index) {
        if (index != -1) {
            Iterator it = GameController.ourInstance().archerController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().swordsmanController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().spearmenController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().riderController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().boatController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
            it = GameController.ourInstance().catapultController.baseCollections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
                for (Detachment o : pair.getValue()) {
                    if (o.getCellDetachment().getIndexDetachment() == index) {
                        return o;
                    }
                }
            }
        }
        return null;
    }

    public int setIndex(int indexDetachment, Side side) {
        if (baseCollections.get(side) != null) {
            for (Detachment detachment : baseCollections.get(side)) {
                detachment.getCellDetachment().setIndexDetachment(++indexDetachment);
                GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()]
                        .setIndexDetachment(indexDetachment);
                for (InstancedInfo instancedInfo : detachment.getInfo()) {
                    instancedInfo.getCurrentCell().setIndexDetachment(indexDetachment);
                    if (!GameEngineController.getSave3DRepository().isSavedWorld()) {
                        instancedInfo.setIdDetachment(instancedInfo.getCurrentCell().getIndexDetachment());
                    }
                    GameEngineController.getSave3DRepository().insertInstancedInfo(instancedInfo);
                }
            }
        }
        if (targetDetachment != null && targetDetachment.getCellDetachment().getIndexDetachment() > -1) {
            targetDetachment.getCellDetachment().setIndexDetachment(GameController.ourInstance().cellController.getCells()
                    [targetDetachment.getCellDetachment().getColumn()][targetDetachment.getCellDetachment().getRow()].getIndexDetachment());
        }
        return indexDetachment;
    }

    public void pause() {
        isAttackBoat = 2;
        countAnim = 0;
        alpha = 0f;
        alpha2 = 0f;
        resetTimer();
        isDead = false;
        isMove = false;
        wounds.clear();
        cancelTimerFight();
        for (Detachment model : selectedDetachment) {
            if ((model.getAct() == Act.MOVE || model.getAct() == Act.MOVE_AND_ATTACK) && pathTo.size() > 0) {
                indexPath = pathTo.size() - 1;
                isEnd(true, model);
                setFreeCellAfterPause();
            } else if (model.getAct() == Act.MOVE && pathTo.size() == 0) {
                model.removeBones(true);
            } else {
                model.removeBones(GameController.ourInstance().isCalcDamage == -1);
            }
            for (Objects k : model.getModels()) {
                if (k.getAnimationController() != null) {
                    model.setIdAnim(null);
                    stopAnimation(k);
                }
            }
        }
        isFight = false;
    }

    private void setFreeCellAfterPause() {
        for (int i = 0; i < pathTo.size() - 1; i++) {
            GameController.ourInstance().cellController.getCells()[pathTo.get(i).getColumn()]
                    [pathTo.get(i).getRow()].setIndexDetachment(-1);
        }
    }

    public boolean resume() {
        GameController.ourInstance().fighting = false;
        Iterator it = baseCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
            for (Detachment d : pair.getValue()) {
                GameController.ourInstance().comeBackLastCellPrevValues(d);
                GameController.ourInstance().backPosition(d);
            }
        }
        return false;
    }

    @Override
    public void onLoop(ExtendAnimationController.AnimationDesc animation) {
    }

    public void addDeadUnits(Detachment detachment, int countRemove) {
        isFight = true;
        if (countRemove < detachment.getModels().size()) {
            isDead = true;
        }
    }

    @Override
    public void onEnd(ExtendAnimationController.AnimationDesc animation, Objects objects, InstancedInfo instance) {
    }

    public void removeCore(Detachment currentDetachment) {
        if (GameController.ourInstance().interactiveController.getStep() == -1) {
            currentDetachment.setCountStep(0);
            currentDetachment.setAllowed(false);
        }
        indexPath = -1;
        isFight = false;
        GameController.ourInstance().isAttackCore = false;
        if (targetDetachment != null && targetDetachment.getArmyPotential().compareTo(BigInteger.ZERO) > 0) {
            checkedHP(currentDetachment, targetDetachment);
        } else if (GameController.ourInstance().finishCellTree != null) {
            currentDetachment.removeBones(true);
            changeInstancedRotate(currentDetachment, GameController.ourInstance().getCorrectDegrees(currentDetachment));
            if (GameController.ourInstance().isQueuePlayer) {
                GameController.ourInstance().setMovingUnits(false);
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null)
                        Map3DActivity.instance.enabledTurnButton();
                });
            }
            GameController.ourInstance().isCalcDamage = 0;
            if (currentDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                currentDetachment.setEffectSpy(false);
                currentDetachment.setEffect(Effect.NONE);
                currentDetachment.getTestDecalActors().updateUI();
            }
            if (!GameController.ourInstance().isPlayerMovesLeft(false)) {
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        if (!GameController.ourInstance().isPause && !GameController.ourInstance().dialogMilitary)
                            GameController.ourInstance().whoseMove();
                    }
                }, 0.5f);
            }
        }
        alpha = 0f;
        alpha2 = 0f;
        isMove = false;
        countCallAnim = 0;
    }

    @Override
    public void dispose() {
        Iterator it = baseCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            for (Detachment o : (CopyOnWriteArrayList<Detachment>) pair.getValue()) {
                o.dispose();
            }
        }
        baseCollections.clear();
        if (offset != null) offset.clear();
        if (gunsOffset != null) gunsOffset.clear();
        shaderProgram.dispose();

        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    public void clear() {
        baseCollections.clear();
        if (offset != null) offset.clear();
        if (gunsOffset != null) gunsOffset.clear();
        pathTo.clear();
        selectedDetachment.clear();
        alpha = 0;
        alpha2 = 0;
        isMove = false;
        countCallAnim = 0;
        isFight = false;
    }

    public void disposeModels() {
        if (offset != null) offset.clear();
        Iterator it = baseCollections.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
            for (Detachment o : pair.getValue()) {
                o.removeModels();
                if (o.getTestDecalActors() != null)
                    o.getTestDecalActors().dispose();
            }
        }
    }

    public void disposeBoatModel() {
        baseCollections.clear();
    }

    private int getVisibleObjectCount() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
            for (Detachment detachment : allUnitsIterator.getValue()) {
                for (InstancedInfo instancedInfo : detachment.getInfo()) {
                    if (instancedInfo.isVisible() || instancedInfo.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private int getVisibleGuns() {
        int count = 0;
        for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
            for (Detachment detachment : allUnitsIterator.getValue()) {
                for (InstancedInfo instancedInfo : detachment.getGuns()) {
                    if (instancedInfo.isVisible() || instancedInfo.isRender()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public void reBuildGuns(TypeObjects model) {
        int countOfVisibleUnits = getVisibleGuns();
        if (countOfVisibleUnits > 0) {
            float[] returnedValues = new float[(countOfVisibleUnits * 7)];
            gunsOffset = BufferUtils.newFloatBuffer(countOfVisibleUnits * 7);
            int i = 0;
            int k = 0;
            for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
                for (int ik = 0; ik < allUnitsIterator.getValue().size(); ik++) {
                    for (int im = 0; im < allUnitsIterator.getValue().get(ik).getGuns().size(); im++) {
                        if (allUnitsIterator.getValue().get(ik).getGuns().get(im).isVisible()
                                || allUnitsIterator.getValue().get(ik).getGuns().get(im).isRender()) {
                            k = 0;
                            while (k < 7) {
                                returnedValues[i] = allUnitsIterator.getValue().get(ik).getGuns().get(im).getData()[k];
                                k++;
                                i++;
                            }
                        }
                    }
                }
            }

            if (gunsOffset != null) {
                try {
                    gunsOffset.put(returnedValues);
                    gunsOffset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(model, Map3DConstants.getGunByModel(model))
                            .setInstanceData(gunsOffset);
                } catch (Exception e) {
                    KievanLog.error("BaseUnitsController - " + e);
                }
            }
        } else {
            gunsOffset = null;
        }
    }

    public void reBuildVisibleCache(TypeObjects model) {
        try {
            if (Map3DConstants.isLowFPS) FrustumCullingWorld(GameController.ourInstance().camera);
            int countOfVisibleUnits = getVisibleObjectCount();
            if (countOfVisibleUnits > 0) {
                float[] returnedValues = new float[(countOfVisibleUnits * 7)];
                offset = BufferUtils.newFloatBuffer(countOfVisibleUnits * 7);
                int i = 0;
                int k = 0;
                for (Map.Entry<Side, CopyOnWriteArrayList<Detachment>> allUnitsIterator : baseCollections.entrySet()) {
                    for (int ik = 0; ik < allUnitsIterator.getValue().size(); ik++) {
                        for (int im = 0; im < allUnitsIterator.getValue().get(ik).getInfo().size(); im++) {
                            if (allUnitsIterator.getValue().get(ik).getInfo().get(im).isVisible() || allUnitsIterator.getValue().get(ik).getInfo().get(im).isRender()) {
                                k = 0;
                                while (k < 7) {
                                    returnedValues[i] = allUnitsIterator.getValue().get(ik).getInfo().get(im).getData()[k];
                                    k++;
                                    i++;
                                }
                            }
                        }
                    }
                }
                if (offset != null) {
                    offset.put(returnedValues);
                    offset.position(0);
                    ModelsCreatorByTypeController.ourInstance().getMeshByType(model, null).setInstanceData(offset);
                }
            } else {
                offset = null;
            }
        } catch (Exception e) {
            KievanLog.error("BaseUnitsController - " + e);
        }
    }

    public int FrustumCullingWorld(Camera camera) {
        Iterator it = baseCollections.entrySet().iterator();
        int count = 0;
        while (it.hasNext()) {
            Map.Entry<Side, CopyOnWriteArrayList<Detachment>> pair = (Map.Entry) it.next();
            for (Detachment u : pair.getValue()) {
                if (u.getTestDecalActors() != null && !Map3DConstants.isLowFPS) {
                    if (!u.isAddBones() && (GameController.ourInstance().isAllUnitsBehindTheCamera(u))) {
                        u.getTestDecalActors().setRender(false);
                    } else {
                        u.getTestDecalActors().setRender(true);
                    }
                }
                for (int i = 0; i < u.getInfo().size(); i++) {
                    if (u.getInfo().get(i).isRender()) {
                        Vector3 center = new Vector3();
                        center.set(u.getInfo().get(i).getPosition()).add(
                                ModelsCreatorByTypeController.ourInstance().getWorlds().get(u.getInfo().get(i).getTypeObjects()).get(0).getCenter());
                        float radius = ModelsCreatorByTypeController.ourInstance().getWorlds().get(u.getInfo().get(i).getTypeObjects()).get(0).getRadius();
                        if (camera.frustum.sphereInFrustum(center, radius)) {
                            count++;
                            u.getInfo().get(i).setVisible(true);
                            u.getInfo().get(i).setRender(true);
                            if (u.getGuns().size() > 0) {
                                u.getGuns().get(i).setVisible(true);
                                u.getGuns().get(i).setRender(true);
                            }
                        } else {
                            u.getInfo().get(i).setVisible(false);
                        }
                    } else if (u.getGuns().size() > 0 && u.getGuns().get(i).isVisible()) {
                        if (GameController.ourInstance().interactiveController.getStep() == -1) {
                            u.getGuns().get(i).setVisible(true);
                        }
                    }
                }
            }
        }
        return count;
    }


}
