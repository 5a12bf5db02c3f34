package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model3DBattle.Objects;
import com.garvavo.kievanrus.libgdx.model3DBattle.Rider;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.shaders.InstancingShader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base controller for all units (swordsmen, riders, spearmen, archers, siege weapons):
 * moves detachments along a path, animates them, places their guns and sets up shaders.
 */

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {
    /**
     * Index into pathTo of the cell the detachment is heading for; -1 until a path step is chosen.
     */
    private int indexPath = -1;
    /**
     * Lerp factor for move(): 0 leaves a model where it is, 1 puts it on the target at once.
     */
    private float alpha = 0;
    private Timer.Task move;
    /**
     * Detachments per side. A side's list is only created once a detachment of that side is
     * loaded.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private ArrayList<Cell> pathTo = new ArrayList<>();
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    /**
     * Midpoint of the current target cell, refilled on every letsGo call and passed to
     * updateUIPosition.
     */
    private Vector3 center = new Vector3();
    private ShaderProgram shaderProgram;
    private InstancingShader instancingShader;

    /**
     * Angles are radians: 0.5235988 is 30°, 1.5707964 is 90° and 0.08726646 is 5°. Branch order
     * matters: the fourth branch catches RIGHT and any other direction for Swordsman and Rider.
     * Siege_Weapon and Boat match no branch and keep their rotation.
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
            // Archers face the same way for TOP and DOWN, and the same way for LEFT and RIGHT.
            gunInfo.setRotate(-1.5707964f, 1.5707964f, 0);
        } else if (typeObjects == TypeObjects.Archer) {
            gunInfo.setRotate(-1.5707964f, 0, 0.08726646f);
        }
    }

    /**
     * Rebuilds one detachment from its saved unit infos. All infos are read as one detachment,
     * with side, type, cell, steps, act, direction and effect taken from the first. An empty
     * collection does nothing.
     */
    public void addUnitsAfterSave(CopyOnWriteArrayList<InstancedInfo> collection) {
        //Only when load.
        if (collection.size() > 0) {
            BigDecimal armyPotential = BigDecimal.ZERO;
            for (int i = 0; i < collection.size(); i++) {
                // A unit's slot in the formation is its index in the saved list.
                collection.get(i).setNumberUnitsOnDetachment(i);
                collection.get(i).setRender(true);
                collection.get(i).setVisible(true);
                armyPotential = armyPotential.add(collection.get(i).getPartDetachmentPotential());
            }
            // The total is truncated here but rounded HALF_UP when stored. A total of 0.7
            // truncates to 0 and the detachment is deleted. A total of 2.5 is kept and stored as
            // 3.
            if (armyPotential.toBigInteger().compareTo(BigInteger.ZERO) > 0) {
                Detachment detachment = new Detachment();
                detachment.setSide(collection.get(0).getSide());
                detachment.setTypeObjects(collection.get(0).getTypeObjects());
                //load from save, need set cell
                detachment.setCellDetachment(GameController.ourInstance().cellController.getCells()[collection.get(0).getCurrentCell().getColumn()][collection.get(0).getCurrentCell().getRow()]);
                detachment.addUnitsToDetachment(collection);
                detachment.setCountStep(collection.get(0).getSteps());
                // Any saved act other than TEST is loaded as WAIT.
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
                // Standing on Tree ground turns the spy effect on; any other ground turns it off.
                detachment.setEffectSpy(detachment.getCellDetachment().getGround() == TypeObjects.Tree);
                //offset for the gun
                float x = 0;
                //rotation offset for the gun
                float degree = 0;
                // Per-type gun offsets passed when the gun model is created: 30 for Swordsman and
                // Rider, 90 for Spearmen, and -90 with x 5 for Archer. Other types get 0 and 0.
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
                        // Guns are shown at once only when the interactive step is -1; otherwise
                        // their render and visible flags are left unset.
                        if (GameController.ourInstance().interactiveController.getStep() == -1) {
                            detachment.getGuns().get(i).setRender(true);
                            detachment.getGuns().get(i).setVisible(true);
                        }
                        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
                        Vector3 position = controlPointOnMap.getControlPointUnits(detachment.getDirection(), i, detachment.getCellDetachment(), detachment.getInfo().size(),
                                detachment.getInfo().get(0).getTypeObjects());
                        // Units are raised 110 above the control point, the same lift letsGo gives
                        // to non-spear, non-rider units.
                        position.y = position.y + 110;
                        detachment.getInfo().get(i).setPosition(position);
                        // Rotation uses the first unit's type for every gun, since one detachment
                        // holds one type.
                        rotateGuns(detachment.getGuns().get(i), detachment.getDirection(), detachment.getInfo().get(0).getTypeObjects());
                    }
                }
                detachment.updateHpDetachment();
            } else {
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
        // A rider's death also plays the character's own death animation, at speed 1, or 2 in
        // speed mode, with no listener.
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
        // Read before the loop, because getLastCellOnDirection can change the detachment's
        // direction.
        Position direction = detachment.getDirection();
        // Stays true only if every model has reached its target; any model still short makes this
        // call return false.
        boolean goBack = true;
        Vector3 position = new Vector3();
        for (int i = 0; i < detachment.getModels().size(); i++) {
            Cell cellPath = getLastCellOnDirection(pathTo, detachment);
            // Move the detachment index from the old cell to the new one, on both the detachment's
            // cell and the grid cell. The index must be read before the old cell is cleared.
            int index = detachment.getCellDetachment().getIndexDetachment();
            detachment.getCellDetachment().setIndexDetachment(-1);
            GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
            detachment.setCellDetachment(cellPath);
            detachment.getCellDetachment().setIndexDetachment(index);
            GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(index);
            // && binds tighter than ||. This reads as (not Tree and decals present) or (effect
            // neither SPY nor POWER).
            if (detachment.getCellDetachment().getGround() != TypeObjects.Tree && detachment.getTestDecalActors() != null
                    || detachment.getEffect() != Effect.SPY && detachment.getEffect() != Effect.POWER) {
                detachment.getTestDecalActors().setRender(true);
                detachment.setEffectSpy(false);
                // Riders, and any type not listed here, get POWER again after leaving cover; the
                // listed types drop to NONE.
                if (detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon || detachment.getTypeObjects() == TypeObjects.Archer) {
                    detachment.setEffect(Effect.NONE);
                } else {
                    detachment.setEffect(Effect.POWER);
                }
                setEffect(detachment);
            }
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
            // Cell midpoint at height 400. A cell from x 100 to 300 gives a center x of 200.
            center.set(cellPath.getX() + (cellPath.getX2() - cellPath.getX()) / 2f, 400f, cellPath.getZ() + (cellPath.getZ2() - cellPath.getZ()) / 2f);
            //Lerp position
            move(detachment.getModels().get(i), position, detachment.getInfo().get(i).getTypeObjects());
            if (detachment.getModels().get(0).getAnimationController().current == null) {
                //no animation running: stop within 50 units of the target
                if (pathTo.get(indexPath).getPosition() == Position.RIGHT) {
                    // The cast truncates the model coordinate before it is compared.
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
                    // A siege weapon whose target is to the LEFT while it faces another way is
                    // checked as if it were moving right.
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
            // Runs once per model, after that model has moved.
            detachment.updatePosition();
        }
        updateUIPosition(center, delta);
        return goBack;
    }

    /**
     * Builds a fresh transform from the path direction's rotation, the lerped translation and the
     * old scale. The scale is read first because set() replaces the whole matrix.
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
     * If there is a next cell on the same row or column, keep walking to the end of the straight
     * run. If it is diagonal, turn toward it and stop there. At the last path index, return the
     * last cell.
     */
    public Cell getLastCellOnDirection(ArrayList<Cell> pathTo, Detachment detachment) {
        // True only when a cell follows indexPath.
        if (indexPath + 1 <= pathTo.size() - 1) {
            if (pathTo.get(indexPath).getRow() == pathTo.get(indexPath + 1).getRow() || pathTo.get(indexPath).getColumn() == pathTo.get(indexPath + 1).getColumn()) {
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

    private Cell getLastCellOnPathWhenPathSmooth(Cell currentCell, ArrayList<Cell> paths, Detachment detachment) {
        // Scans ahead for the first cell that differs from currentCell in both column and row, and
        // stops on the cell before it. For the path (2,3),(3,3),(4,3),(4,4) from index 0, (4,4) is
        // first, so indexPath becomes 2 at (4,3).
        if (indexPath + 1 <= paths.size() - 1) {
            for (int i = indexPath + 1; i < paths.size(); i++) {
                if (currentCell.getColumn() != paths.get(i).getColumn() && currentCell.getRow() != paths.get(i).getRow()) {
                    indexPath = i - 1;
                    detachment.setDirection(paths.get(indexPath).getPosition());
                    return paths.get(indexPath);
                }
            }
        }
        // No turn found, so the run goes to the final cell.
        indexPath = paths.size() - 1;
        detachment.setDirection(paths.get(indexPath).getPosition());
        return paths.get(indexPath);
    }

    public void initShader() {
        shaderProgram = new ShaderProgram(Gdx.files.internal("shaders/instanced-renderingVert.glsl"),
                Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        instancingShader = new InstancingShader();
        instancingShader.init();
        // Compile status is checked only after the instancing shader is initialised; a failure
        // throws with the shader log.
        if (!shaderProgram.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: " + shaderProgram.getLog());
        }

    }

    public void switchDirection(Cell cellOk, Detachment detachment) {
        // Boats are never reset to the default side.
        if (detachment.getTypeObjects() != TypeObjects.Boat)
            setDetachmentOnDefaultSide(detachment, detachment.getDirection(), cellOk, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
    }
}
