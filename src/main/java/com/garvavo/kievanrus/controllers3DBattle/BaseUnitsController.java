package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model3DBattle.Archer;
import com.garvavo.kievanrus.libgdx.model3DBattle.Boat;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Rider;
import com.garvavo.kievanrus.libgdx.model3DBattle.WoundObject;
import com.garvavo.kievanrus.shaders.InstancingShader;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Battle unit handling: placing bot detachments on cells, positioning models
 * and guns, and moving detachments along their paths.
 */
public class BaseUnitsController  implements ExtendAnimationController.AnimationListener, Disposable {
    private Timer.Task fireTask;
    private Timer.Task forFight;
    private Timer.Task move;
    private Timer.Task task;
    private Timer.Task taskBot;
    private Timer.Task taskNotDead;
    private Timer.Task taskNotDead2;
    public boolean isMove = false;
    public boolean isDead;
    boolean isPlayerQueue;
    protected Detachment targetDetachment;
    private int indexPath = -1;
    private float alpha = 0.0f;
    private boolean isAttack = false;
    boolean isFight = false;
    int countAnim = 0;
    public boolean isArrowShot = false;
    public int isAttackBoat = 2;
    public float animationSpeed = 4f;
    public float moveSpeed = 0.7f;
    public float UISpeed = 0.4f;
    public int countCallAnim = 0;
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections;
    private InstancingShader instancingShader;
    private FloatBuffer offset, gunsOffset;
    private ShaderProgram shaderProgram;

    private float alpha2 = 0.0f;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    private ControlPointOnMap controlPointOnMap;
    public CopyOnWriteArrayList<Detachment> selectedDetachment;
    private Vector3 center = new Vector3();
    private CopyOnWriteArrayList<WoundObject> wounds;

    public BaseUnitsController() {
        baseCollections = new EnumMap<>(Side.class);
        controlPointOnMap = ControlPointOnMap.ourInstance();
        selectedDetachment = new CopyOnWriteArrayList<>();
        initShader();
        wounds = new CopyOnWriteArrayList<>();
    }

    public void setToNull() {
        taskBot = null;
    }

    /**
     * Null wounds are ignored on add and remove.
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

    public Detachment setBotDetachmentToCell(Cell cell) {
        Detachment botDetachment = getFirstBotDetachment();
        Cell defaultPosition = null;

        if (botDetachment != null) {
            botDetachment.addBones();

            // The start cell and index are taken from the swordsman controller's first BOT
            // detachment, not from this controller's own collection. That cell is stored and then
            // marked empty (-1), so the first search pass can pick it again.
            int IndexDetachment = GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getIndexDetachment();
            GameEngineController.getShared().edit().putInt("botStartColumn", GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()).apply();
            GameEngineController.getShared().edit().putInt("botStartRow", GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow()).apply();
            GameEngineController.getShared().edit().putInt("botIndex", IndexDetachment).apply();
            GameController.ourInstance().cellController.getCells()[GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getColumn()]
                    [GameController.ourInstance().swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().getRow()].setIndexDetachment(-1);

            // Neighbour search order is row+1 (faces LEFT), column-1 (DOWN), column+1 (TOP), row-1
            // (RIGHT). This first pass accepts only land cells with no detachment (index -1). Rows
            // are bounded 0..17 and columns 0..9.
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

            for (int i = 0; i < botDetachment.getModels().size(); i++) {
                // Control points are always computed for Position.LEFT, whatever direction was
                // just chosen, and the unit type always comes from the first info entry.
                position.set(controlPointOnMap.getControlPointUnits(Position.LEFT, botDetachment.getInfo().get(i).getNumberUnitsOnDetachment(), defaultPosition,
                        botDetachment.getInfo().size(), botDetachment.getInfo().get(0).getTypeObjects()));

                // Non-riders are lifted 150 and riders 100 above the control point.
                if (botDetachment.getInfo().get(i).getTypeObjects() != TypeObjects.Rider) {
                    position.y += 150;
                } else {
                    position.y += 100;
                }

                botDetachment.getModels().get(i).transform.setTranslation(position);
                botDetachment.getInfo().get(i).setPosition(position);
                botDetachment.getInfo().get(i).setCurrentCell(defaultPosition);
                botDetachment.getGuns().get(i).setRender(true);
                botDetachment.getGuns().get(i).setVisible(true);
                // Guns go in the right hand when facing RIGHT and in the left hand otherwise. Hand
                // offsets always use Swordsman, whatever the detachment type.
                botDetachment.getGuns().get(i).setPosition(
                        (botDetachment.getDirection() == Position.RIGHT) ? controlPointOnMap.getPositionRightHand(position, TypeObjects.Swordsman,
                                botDetachment.getCellDetachment().getGround(), botDetachment.getInfo().size()) : controlPointOnMap.getPositionLeftHand(position,
                                TypeObjects.Swordsman, botDetachment.getCellDetachment().getGround(), botDetachment.getInfo().size()));
                rotateGuns(botDetachment.getGuns().get(i), botDetachment.getDirection(), botDetachment.getTypeObjects());

            }

            // TEST changes the hill offsets in setDetachmentOnDefaultSide, and translate skips
            // detachments in TEST, so this bot does not move along a path.
            botDetachment.setAct(Act.TEST);
            // The placement cell is only marked with the bot's index while user detachments are
            // shown.
            if (!GameController.ourInstance().interactiveController.hideUserDetachment) {
                defaultPosition.setIndexDetachment(IndexDetachment);
            }
            botDetachment.setCellDetachment(defaultPosition);
            if (botDetachment.getTestDecalActors() != null) {
                botDetachment.getTestDecalActors().setIconEffect(botDetachment.getTypeObjects(), botDetachment);
                botDetachment.getTestDecalActors().updateUI();
                // Centres the decal over the cell at height 400. For example, x = 100 and x2 = 300
                // give 200.
                botDetachment.getTestDecalActors().translate(new Vector3(defaultPosition.getX() + (defaultPosition.getX2() - defaultPosition.getX()) / 2f, 400, defaultPosition.getZ() + (defaultPosition.getZ2() - defaultPosition.getZ()) / 2f));
            }
            setEffect(botDetachment);
            targetDetachment = botDetachment;
            FaceToFace();
        } else {
            return null;
        }

        return botDetachment;
    }

    private Detachment getFirstBotDetachment() {
        Detachment botDetachment;
        // Returns null only when there is no BOT list. An empty list throws
        // IndexOutOfBoundsException from get(0).
        botDetachment = baseCollections.get(Side.BOT) == null ? null : baseCollections.get(Side.BOT).get(0);
        return botDetachment;
    }

    private void setDetachmentOnDefaultSide(Detachment detachment, Position position, Cell defaultPosition, float degrees) {
        Vector3 worldPosition1 = new Vector3();

        for (int i = 0; i < detachment.getModels().size(); i++) {
            worldPosition1.set(controlPointOnMap.getControlPointUnits(position, detachment.getInfo().get(i).getNumberUnitsOnDetachment(), defaultPosition,
                    detachment.getInfo().size(), detachment.getInfo().get(0).getTypeObjects()));

            // Siege weapons get fixed offsets for TOP, DOWN and LEFT. RIGHT keeps the raw control
            // point.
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

            // The three hill adjustments stack. For example, a swordsman unit number 2 on a hill,
            // not in TEST, in a detachment of 2 gets 110 + 55 + 60 = 225 added to y.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 2 && detachment.getAct() != Act.TEST) {
                worldPosition1.y += 55.0f;
            }

            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().size() <= 2) {
                worldPosition1.y += (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) ? 60.0f : 0.0f;
            }

            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill && detachment.getInfo().get(i).getNumberUnitsOnDetachment() == 1 && detachment.getAct() == Act.TEST) {
                worldPosition1.y += 20.0f;
            }

            detachment.setDirection(position);

            // setFromEulerAngles replaces the whole matrix with a pure rotation, so the scale is
            // read first and re-applied afterwards; otherwise every model would reset to scale 1.
            // Boats ignore direction: bot boats yaw 225 degrees, others -315, which is the same
            // heading as 45.
            Vector3 scale = detachment.getModels().get(i).transform.getScale(new Vector3());
            detachment.getModels().get(i).transform.setFromEulerAngles(detachment.getTypeObjects() != TypeObjects.Boat ?
                    controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()) :
                    detachment.getSide() == Side.BOT ? 225 : -315.0f, 0.0f, 0.0f)
                    .setTranslation((int) worldPosition1.x, worldPosition1.y, (int) worldPosition1.z).
                            scale(scale.x, scale.y, scale.z);

            // Riders store y = 100 in their info even though the model was placed at the offset
            // height above.
            if (detachment.getTypeObjects() == TypeObjects.Rider) {
                worldPosition1.y = 100.0f;
            }

            detachment.getInfo().get(i).setPosition(worldPosition1);
            // Called once per model, and each call receives the whole detachment.
            translateGuns(detachment, detachment.getTypeObjects());
        }
    }

    /**
     * Rotates each model about Y, relative to its current orientation, so repeated calls add up.
     */
    private void setDegrees(Detachment detachment, float degrees) {
        Matrix4 origRotation = new Matrix4();

        for (Objects model : detachment.getModels()) {
            origRotation.set(model.transform);
            model.transform.rotate(Vector3.Y, degrees);
        }
    }

    /**
     * Advances every selected detachment that is not in TEST or DEAD. The shared alpha grows once
     * per detachment per frame, using the speed of each detachment's first unit type. The
     * CopyOnWriteArrayList loop works on a snapshot, so changes to the selection during the loop
     * take effect next frame.
     */
    private void translate(float delta) {
        for (Detachment model : selectedDetachment) {
            if (model.getAct() == Act.TEST || model.getAct() == Act.DEAD) {
                continue;
            }

            alpha += GameController.ourInstance().getmoveSpeed(model.getInfo().get(0).getTypeObjects()) * delta;
            if (isMove) {
                // The path step runs only while isMove is set. alpha still accumulates when it is
                // not.
                isEnd(letsGo(model, delta), model);
            }
        }
    }


}
