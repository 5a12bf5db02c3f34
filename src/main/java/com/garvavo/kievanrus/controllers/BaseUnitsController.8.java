package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Objects;
import com.garvavo.kievanrus.shaders.InstancingShader;
import java.util.ArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * -1 means no path is in progress. letsGo, move and getLastCellOnDirection read
     * pathTo.get(indexPath), so this must hold a valid index into pathTo before any of them runs.
     */
    private int indexPath = -1;
    private Timer.Task move;
    /**
     * Lerp factor used by move each step: 0 leaves a model where it is, 1 snaps it onto the target
     * point.
     */
    private float alpha = 0;
    private ArrayList<Cell> pathTo = new ArrayList<>();
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();
    private ShaderProgram shaderProgram;
    private Vector3 center = new Vector3();
    private InstancingShader instancingShader;

    // Returns true once every model of the detachment has reached its target point
     private boolean letsGo(final Detachment detachment, float delta) {
        Position direction = detachment.getDirection();
        Vector3 pos = Vector3.Zero;
        boolean arrived = true;
        for (int i = 0; i < detachment.getModels().size(); i++) {
            // This can advance indexPath, so later reads of pathTo.get(indexPath) in this
            // iteration see the segment it picked.
            final Cell nextCell = getLastCellOnDirection(pathTo, detachment);
            int id = detachment.getCellDetachment().getIndexDetachment();
            // The detachment id is moved from the old cell to the new one on both the detachment's
            // cell object and the grid entry, so both views stay in step.
            detachment.getCellDetachment().setIndexDetachment(-1);

            GameController.ourInstance().cellController.getCells()[detachment.getCellDetachment().getColumn()][detachment.getCellDetachment().getRow()].setIndexDetachment(-1);
            detachment.setCellDetachment(nextCell);
            nextCell.setIndexDetachment(id);
            GameController.ourInstance().cellController.getCells()[nextCell.getColumn()][nextCell.getRow()].setIndexDetachment(id);

            // && binds tighter than ||, so this reads as (not a tree and actors present) or
            // (effect is neither SPY nor POWER).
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
            // The target depends on the segment direction, this unit's number within the
            // detachment and the model count.
            pos.set(controlPointOnMap.getControlPointUnits(pathTo.get(indexPath).getPosition(),
                    detachment.getInfo().get(i).getNumberUnitsOnDetachment(), nextCell, detachment.getModels().size(),
                    detachment.getInfo().get(0).getTypeObjects()));
             // Offsets add up per side. TOP gives z-30. RIGHT gives z-30, x+30. LEFT gives z-230,
             // x+30. DOWN gives z-330, x+60.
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
                // All types except siege weapons, spearmen and riders are raised by 110 on y.
                pos.y += 110;
            }
            // Cell midpoint at a fixed height of 400, handed to updateUIPosition after the loop.
            center.set(nextCell.getX() + ((nextCell.getX2() - nextCell.getX()) / 2), 400,
                    nextCell.getZ() + ((nextCell.getZ2() - nextCell.getZ()) / 2));

            move(detachment.getModels().get(i), pos, detachment.getInfo().get(i).getTypeObjects());
            // With no current animation on the first model, a model counts as arrived within 50
            // units of the target. For example, moving RIGHT to x=1000, a model at x=960 stops,
            // because 960 < 950 is false. With an animation running, the exact coordinate is
            // required.
            if (detachment.getModels().get(0).getAnimationController().current == null) {
                if (pathTo.get(indexPath).getPosition() == Position.RIGHT) {
                    // The translation is truncated to int before it is compared.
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
                    // A siege weapon on a LEFT segment whose facing is not LEFT is checked with
                    // the RIGHT-style comparison.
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
        updateUIPosition(center, delta);
        return arrived;
    }

    /**
     * The transform is rebuilt from the direction's yaw, the lerped translation and the existing
     * scale. Any other rotation the model had is dropped.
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
     * If the next cell shares neither row nor column with the current one, this faces that cell,
     * stops the animation and returns it without moving indexPath. Otherwise it loops the walk
     * animation (-1) and skips to the end of the straight run. At the end of the path it returns
     * the last cell.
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
     * Sets indexPath to the cell just before the first later cell that shares neither column nor
     * row with last. For example, from (2,2) over (2,3),(2,4),(3,4), it stops on (2,4). If no such
     * cell exists, it ends on the final cell.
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

    public void initShader() {
        // init shader for instancing
        shaderProgram = new ShaderProgram(Gdx.files.internal("shaders/instanced-renderingVert.glsl"), Gdx.files.internal("shaders/instanced-renderingFrag.glsl"));
        instancingShader = new InstancingShader();

        instancingShader.init();

        // The compile check runs only after the instancing shader is initialised. A failure throws
        // with the GLSL log attached.
        if (!shaderProgram.isCompiled()) {
            throw new GdxRuntimeException("Shader compile error: " + shaderProgram.getLog());
        }

    }

    public void switchDirection(Cell target, Detachment detachment) {
        // Boats keep their current orientation.
        if(detachment.getTypeObjects() != TypeObjects.Boat) {
            setDetachmentOnDefaultSide(detachment, detachment.getDirection(), target, Vector3.Y, controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects()));
        }
    }
}
