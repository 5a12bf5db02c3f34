package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.libgdx.model.Rider;
import com.garvavo.kievanrus.models.WoundObject;
import com.garvavo.kievanrus.shaders.InstancingShader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Moves, places and starts fights for detachments kept per side. One path, one target and one move
 * flag are shared by all selected detachments.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    private Timer.Task fireTask;
    private Timer.Task forFight;
    private Timer.Task move;
    private Timer.Task task;
    public boolean isDead;
    boolean isPlayerQueue;

    private ShaderProgram shaderProgram;
    public boolean isMove = false;
    private int indexPath = -1;

    private boolean isAttack = false;
    boolean isFight = false;
    int countAnim = 0; // количество ожидаемых анимации

    public boolean isArrowShot = false;
    public int isAttackBoat = 2;

    public float animationSpeed = 4f;
    public float moveSpeed = 0.7f;
    public float UISpeed = 0.4f;
    public int countCallAnim = 0;

    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private FloatBuffer offset, gunsOffset;
    private float alpha2 = 0;

    private ArrayList<Cell> pathTo = new ArrayList<>();

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    public CopyOnWriteArrayList<Detachment> selectedDetachment = new CopyOnWriteArrayList<>();
    private InstancingShader instancingShader;
    protected Detachment targetDetachment;

    private Vector3 center = new Vector3();
    private CopyOnWriteArrayList<WoundObject> wounds;
    private Timer.Task taskNotDead, taskNotDead2;
    public BaseUnitsController() {
        initShader();
        wounds = new CopyOnWriteArrayList<>();
    }

    private Detachment getFirstBotDetachment() {
        // Returns null only when there is no BOT list; an empty list throws on get(0).
        return baseCollections.get(Side.BOT) == null ? null : baseCollections.get(Side.BOT).get(0);
    }

    private Timer.Task taskBot;
    /**
     * This only drops the reference; the task is not cancelled here.
     */
    public void setToNull(){
        taskBot = null;
    }

    public void addWoundObject(WoundObject woundObject) {
        // Null is ignored. The copy-on-write list lets wounds be iterated while others are added
        // or removed.
        if (woundObject != null) wounds.add(woundObject);

    }

    public void removeWoundObject(WoundObject woundObject) {
        if (woundObject != null) wounds.remove(woundObject);
    }
    /**
     * Moves the first BOT detachment next to the given cell, makes it the target, turns both sides
     * to face each other and returns it. Returns null when there is no BOT detachment.
     */
    public Detachment setBotDetachmentToCell(Cell cell) {

        Detachment bot = getFirstBotDetachment();
        Detachment detachment;

        if (bot != null) {
            detachment = bot;
            bot.addBones();
        } else return null;
        // The cell index comes from the swordsman controller's first BOT detachment, not from the
        // bot taken above. That detachment's current cell is then marked empty with -1.
        int indexCurrent = GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getIndexDetachment();
        GameController.ourInstance().cellController.getCells()[GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()]
                [GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow()].setIndexDetachment(-1);

        // Neighbours are tried in the order below, above, left, right. The first pass wants a cell
        // that is neither Sea nor Lake and holds no detachment. The second pass repeats the order
        // and accepts an occupied land cell. Rows are bounded by 0 and 17, columns by 0 and 9.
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

        // Models, info and guns are indexed together, so all three lists need the same length.
        // Non-riders rise 150 and riders 100.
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

            // The gun goes to the right hand only when facing RIGHT, and is always placed as for a
            // Swordsman. The ground read here is still the previous cell's, because
            // setCellDetachment runs further down.
            Vector3 translateRight = detachment.getDirection() == Position.RIGHT ? controlPointOnMap.getPositionRightHand(v, TypeObjects.Swordsman, detachment.getCellDetachment().getGround(), detachment.getInfo().size())
                    : controlPointOnMap.getPositionLeftHand(v, TypeObjects.Swordsman, detachment.getCellDetachment().getGround(), detachment.getInfo().size());

            detachment.getGuns().get(i).setPosition(translateRight);
        }
        detachment.setAct(Act.TEST);
        // When user detachments are hidden, the new cell does not get this detachment's index.
        if (!GameController.ourInstance().interactiveController.hideUserDetachment)
            cellSetDetachment.setIndexDetachment(indexCurrent);

        detachment.setCellDetachment(cellSetDetachment);
        if (detachment.getTestDecalActors() != null) {
            detachment.getTestDecalActors().setIconEffect(detachment.getTypeObjects(), detachment);
            detachment.getTestDecalActors().updateUI();
            // The UI decal sits at the cell centre, 400 up. For X=100 and X2=300, x is 200.
            detachment.getTestDecalActors().
                    translate(new Vector3(cellSetDetachment.getX() + (cellSetDetachment.getX2() - cellSetDetachment.getX()) / 2f
                            , 400
                            , cellSetDetachment.getZ() + (cellSetDetachment.getZ2() - cellSetDetachment.getZ()) / 2f));
        }
        setEffect(detachment);
        targetDetachment = detachment;
        FaceToFace();
        return detachment;
    }

    private void setDetachmentOnDefaultSide(Detachment detachment, Position directionDetachment, Cell defaultCell, Vector3 defaultPosition, float y) {
        Vector3 v = new Vector3();
        for (int i = 0; i < detachment.getModels().size(); i++) {
            v.set(controlPointOnMap.getControlPointUnits(directionDetachment, detachment.getInfo().get(i).getNumberUnitsOnDetachment(),
                    defaultCell, detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects()));
            // Siege weapons shift by direction: TOP pulls z back 240, DOWN 120, LEFT 230. Other
            // types rise 110 for swordsmen and archers and 20 otherwise.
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
                if(detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Archer) v.y += 110;
                else v.y += 20;
            }

            if(detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 2) v.y += 55;
            // On a Hill, unit number 2 rises 55. Detachments with at most two units rise a further
            // 60 unless they are siege weapons. Both can apply, so the second unit of a two-unit
            // detachment rises 115 in total.
            if(detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().size() <= 2) v.y += detachment.getTypeObjects() != TypeObjects.Siege_Weapon  ? 60 : 0;

            detachment.getInfo().get(i).setPosition(v);
            // Direction must be set before the rotation below, because the rotation reads it back
            // through getDirection().
            detachment.setDirection(directionDetachment);

            // Scale is read first because setFromEulerAngles replaces the whole matrix with a pure
            // rotation. The saved scale is applied again after the translation so the model keeps
            // its size.
            Vector3 scale = detachment.getModels().get(i).transform.getScale(new Vector3());
            // Boats ignore direction: BOT boats face 225 degrees and all others -315. The x and z
            // values are truncated to int.
            detachment.getModels().get(i).transform
                    .setFromEulerAngles(detachment.getTypeObjects() != TypeObjects.Boat ? controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()) :
                            detachment.getSide() == Side.BOT ? 225f : -315f, 0, 0)
                    .setTranslation((int) v.x, v.y, (int) v.z)
                    .scale(scale.x, scale.y, scale.z);

            translateGuns(detachment, detachment.getTypeObjects());
        }
    }

    private void setDegrees(Detachment detachment, float ang) {
        Matrix4 matrix = new Matrix4();
        for (Objects models : detachment.getModels()) {
            matrix.set(models.transform);
            // The rotation is relative to the current transform, so repeated calls add up.
            models.transform.rotate(Vector3.Y, ang);
        }
    }

    // ======================== ДВИЖЕНИЕ ============================

    private float alpha = 0;

    /**
     * alpha grows for every selected detachment that is neither TEST nor DEAD, by its type's speed
     * times delta, even while isMove is false.
     */
    private void translate(float delta) {
        for (Detachment detachment : selectedDetachment) {
            if (detachment.getAct() != Act.TEST && detachment.getAct() != Act.DEAD) {
                alpha += GameController.ourInstance().getmoveSpeed(detachment.getInfo().get(0).getTypeObjects()) * delta;
                if (isMove) {
                    isEnd(letsGo(detachment, delta), detachment);
                }
            }
        }
    }

    private void isEnd(boolean isEnd, Detachment detachment) {

        // This runs when letsGo reports the step finished. A fight starts only for swordsmen,
        // riders, spearmen and siege weapons, and only while attacking and standing on the last
        // path cell.
        if (isEnd) {
            // дошли до цели, атакуем
            if ((detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                    && isAttack && indexPath == this.pathTo.size() - 1) {

                // The detachment's index is carried to the final path cell before fighting, so
                // that cell records who stands on it.
                int indexCellCurrentBot = detachment.getCellDetachment().getIndexDetachment();

                detachment.setCellDetachment(pathTo.get(indexPath));
                detachment.getCellDetachment().setIndexDetachment(indexCellCurrentBot);
                setDetachmentToFightPosition(detachment, targetDetachment);

                switchDirection(detachment.getCellDetachment(), detachment);

                // Siege weapons do not add bones to their target.
                if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon)
                    targetDetachment.addBones();

                switchDirection(targetDetachment.getCellDetachment(), targetDetachment);
                changeInstancedRotate(detachment, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
                changeInstancedRotate(targetDetachment, controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects()));

                stopAnimation(detachment.getModels());
                // A different attack animation is chosen when the target is a boat.
                setAnimation(detachment, ConstantsMap.getAnimationAttackId(detachment.getTypeObjects(),
                        targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat));

                isFight = true;

                isPlayerQueue = true;
                isMove = false;

                Vector3 v3 = new Vector3();
                v3.set(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2f, 400
                        , detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2f);
                detachment.getTestDecalActors().translate(v3);
                if(UserSettingsController.isPlayMusic())
                GameController.ourInstance().soundManager.playMelee();

                // One attack animation runs per model, so the fight waits for as many animation
                // ends as there are models.
                countAnim = detachment.getModels().size();
            }

            if (indexPath < this.pathTo.size() - 1) {
                nextCellForMove(detachment);

            } else {
                if (detachment.getAct() == Act.MOVE) {
                    stopMove(detachment);
                    setEffect(detachment);
                    // The ground becomes the icon for archers on a Hill, for riders on Nothing,
                    // and for the five listed types in a Tree.
                    if (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Hill && detachment.getTypeObjects() == TypeObjects.Archer
                            || pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Nothing && detachment.getTypeObjects() == TypeObjects.Rider
                            || (pathTo.get(pathTo.size() - 1).getGround() == TypeObjects.Tree && (detachment.getTypeObjects() == TypeObjects.Swordsman
                            || detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Spearmen
                            || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Siege_Weapon))) {
                        if (detachment.getTestDecalActors() != null)
                            detachment.getTestDecalActors().setIconEffect(pathTo.get(pathTo.size() - 1).getGround(), detachment);
                    }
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
                    // The next side is chosen only after all animations have ended, nothing is
                    // active, the game is not paused and no military dialog is open.
                    if (GameController.ourInstance().isAllAnimationEnded() && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isPause && !GameController.ourInstance().dialogMilitary) GameController.ourInstance().whoseMove();

                    // The turn passes to the bot when the player has no moves left, and back to
                    // the player when no bot detachment may still act. Both are skipped on pause
                    // or at game end.
                    if (!(GameController.ourInstance().isEndGame) && !GameController.ourInstance().isPause && GameController.ourInstance().isQueuePlayer &&
                            !GameController.ourInstance().isPlayerMovesLeft(false)) {
                        GameController.ourInstance().passingTheTurnToTheBot();

                    } else if (!(GameController.ourInstance().isEndGame) && !GameController.ourInstance().isPause && !GameController.ourInstance().isQueuePlayer &&
                            !GameController.ourInstance().isBotDetachmentAllowedLeft()) {
                        GameController.ourInstance().passingTheTurnToThePlayer();
                    }
                } else {
                    // Outside the MOVE act, the move timer is cancelled and released before the
                    // info is updated.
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
                if (!GameController.ourInstance().isPause)pathTo.clear();
                // если не атакуем, очищаем цель
                if (!isAttack) targetDetachment = null;
            }
        }
        if (detachment.getTestDecalActors() != null)
            detachment.getTestDecalActors().updateUI();
        // isGoPlayer mirrors isMove after every call, including calls where isEnd is false.
        GameController.ourInstance().isGoPlayer = isMove;
    }

}
