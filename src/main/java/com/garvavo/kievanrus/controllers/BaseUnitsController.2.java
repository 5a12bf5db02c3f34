package com.garvavo.kievanrus.controllers;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.model.Archer;
import com.garvavo.kievanrus.libgdx.model.Boat;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.ConstantsMap;
import com.garvavo.kievanrus.libgdx.model.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import com.garvavo.kievanrus.libgdx.model.InstancedInfo;
import com.garvavo.kievanrus.libgdx.model.Rider;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds every detachment per side and the state of the move in progress; pathTo and indexPath are
 * shared, so only one move at a time is tracked.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * CopyOnWriteArrayList lets addSteps iterate over a snapshot while detachments are added or
     * removed, without ConcurrentModificationException.
     */
    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);

    /**
     * -1 means no cell of pathTo is current; stopMove reads pathTo.get(indexPath), so it must be
     * set to a valid index before stopMove runs.
     */
    private int indexPath = -1;

    private float alpha = 0, alpha2 = 0;
    private Timer.Task move;

    private ArrayList<Cell> pathTo = new ArrayList<>();

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();


    /**
     * The defender faces the computed direction and the attacker faces its mirror. Example:
     * attacker at row 2, col 3 and defender at row 4, col 5 gives defender DIAGONAL_TOP_LEFT and
     * attacker DIAGONAL_DOWN_RIGHT. With both on the same cell both keep LEFT. The attacker's info
     * list must not be empty.
     */
    public void setDetachmentToFightPosition(Detachment detachmentFirst, Detachment detachmentSecond) {
        if (GameController.ourInstance().isQueuePlayer) {
            GameController.ourInstance().isGoPlayer = true;
        }
        // Only the attacker's first unit type decides whether the attack counts as ranged.
        if (detachmentFirst.getInfo().get(0).getTypeObjects() == TypeObjects.Archer || detachmentFirst.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon || detachmentFirst.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            GameController.ourInstance().rangedUnit = true;
        }
        GameController.ourInstance().fighting = true;
        Position direction = Position.LEFT;
        Position last = Position.LEFT;
        Cell selectedOnTerritory = detachmentFirst.getCellDetachment();
        Cell toTerritory = detachmentSecond.getCellDetachment();
        int diagonalRow = Math.abs(selectedOnTerritory.getRow()-toTerritory.getRow());
        int diagonalColumn = Math.abs(selectedOnTerritory.getColumn()-toTerritory.getColumn());
        // Diagonals are tested first; the straight branches are reached only when row or column
        // match, and a row difference wins over a column difference.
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

        detachmentSecond.setDirection(direction);
        for (InstancedInfo infoFromSecond: detachmentSecond.getInfo()) {
            Vector3 pointOnTarget = controlPointOnMap.getControlPointUnits(detachmentSecond.getDirection(), infoFromSecond.getNumberUnitsOnDetachment(), infoFromSecond.getCurrentCell(), detachmentSecond.getInfo().size(), infoFromSecond.getTypeObjects());
            // Siege weapons get an absolute height of 100, not an offset; riders are raised 100
            // and the rest 150.
            if (infoFromSecond.getTypeObjects() == TypeObjects.Siege_Weapon) {
                pointOnTarget.y = 100;
            } else if (infoFromSecond.getTypeObjects() != TypeObjects.Rider) {
                pointOnTarget.y = pointOnTarget.y + 150;
            } else {
                pointOnTarget.y = pointOnTarget.y + 100;
            }
            infoFromSecond.setPosition(pointOnTarget);
        }

        // Each branch mirrors the matching branch above, so the two detachments face each other.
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

        detachmentFirst.setDirection(last);
        for (InstancedInfo infoFromFirst: detachmentFirst.getInfo()) {
            Vector3 pointOnStart = controlPointOnMap.getControlPointUnits(detachmentFirst.getDirection(), infoFromFirst.getNumberUnitsOnDetachment(), infoFromFirst.getCurrentCell(), detachmentFirst.getInfo().size(), infoFromFirst.getTypeObjects());

            // Unlike the defender loop there is no siege case, so an attacking siege weapon is
            // raised 150.
            if (infoFromFirst.getTypeObjects() != TypeObjects.Rider) {
                pointOnStart.y = pointOnStart.y + 150;
            } else {
                pointOnStart.y = pointOnStart.y + 100;
            }
            infoFromFirst.setPosition(pointOnStart);
        }
    }



    /**
     * Ends a move by cancelling the timer, snapping to the cell, applying terrain effects and
     * setting final facing and unit positions. pathTo must be non-empty and indexPath valid.
     */
    public void stopMove(Detachment detachment) {
        alpha = 0;
        alpha2 = 0;
        // Nulling the task after cancel lets the next check treat no move as running.
        if (move != null) {
            move.cancel();
        }
        move = null;
        // Boats and empty detachments skip snapping and terrain effects.
        if (detachment.getInfo().size() > 0 && detachment.getTypeObjects() != TypeObjects.Boat) {
            if (detachment.getAct() == Act.MOVE) {
                setInfoAfterMove(detachment);
                detachment.setIdAnim(null);
                stopAnimation(detachment.getModels());
                Vector3 position = new Vector3();
                // Decal goes to the cell centre at height 400; X=100, X2=300 gives x=200.
                position.set(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2, 400, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2);
                if (detachment.getTestDecalActors() != null)
                    detachment.getTestDecalActors().translate(position);
            }

            // && binds tighter than ||, so this is three cases: archer on a hill, any listed type
            // in trees, or rider on open ground.
            if(detachment.getTypeObjects() == TypeObjects.Archer && pathTo.get(indexPath).getGround() == TypeObjects.Hill
            || (detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                    && pathTo.get(indexPath).getGround() == TypeObjects.Tree
            || detachment.getTypeObjects() == TypeObjects.Rider && pathTo.get(indexPath).getGround() == TypeObjects.Nothing) {

                if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && GameController.ourInstance().showCatapult != null && GameController.ourInstance().showCatapult.size() > 0) {
                    // Boxing selects remove(Object), so the detachment index is removed as a
                    // value, not as a position.
                    GameController.ourInstance().showCatapult.remove(Integer.valueOf(detachment.getCellDetachment().getIndexDetachment()));
                }
                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().setIconEffect(pathTo.get(indexPath).getGround(), detachment);
                }
                setEffect(detachment);
                // The UI update is posted to the UI thread, and the activity may already be gone.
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

        if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
            GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        }

        // final facing depends on how the path runs from its first cell to its last one
        Position direction = pathTo.get(0).getPosition();
        boolean reverceSide = false;
        // Row 17 as the end of a rising path is handled apart. Example: rows 3 to 17 give LEFT
        // reversed, rows 3 to 10 give RIGHT. A path from row 1 to row 0 that also changes column
        // faces RIGHT.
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
        // This must run before indexPath is reset below, since it reads pathTo.get(indexPath).
        if (reverceSide) {
            setOppositeSide(pathTo.get(indexPath), detachment);
        }

        // The last read of indexPath in this method is above.
        indexPath = -1;
        if (detachment.getSide() == Side.BOT && GameController.ourInstance().dialogMilitary) {
            GameController.ourInstance().stopGame();
        }

        if (detachment.getTestDecalActors() != null)
            detachment.getTestDecalActors().translate(new Vector3(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2, 400, detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2));
        // pathTo is kept after a plain move and cleared only after move-and-attack.
        if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
            pathTo.clear();
        }
        // A finished plain move becomes WAIT here, which the WAIT checks below depend on.
        if (detachment.getAct() == Act.MOVE) {
            detachment.removeBones(true);
            detachment.setAct(Act.WAIT);
        }

        // Siege weapons use -180 facing DOWN and 360 facing TOP; every other case comes from the
        // direction table.
        float rotateToDegree = detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.DOWN
                ? -180 : detachment.getTypeObjects() == TypeObjects.Siege_Weapon && detachment.getDirection() == Position.TOP
                ? 360 : controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects());

        changeInstancedRotate(detachment, rotateToDegree);

        // Height offsets stack. Example: one non-rider unit on a hill gets +170 and then +20, so
        // +190; a rider off a hill gets +120.
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            Vector3 pointLast = controlPointOnMap.getControlPointUnits(detachment.getDirection(), detachment.getInfo().get(i).getNumberUnitsOnDetachment(), detachment.getInfo().get(i).getCurrentCell(), detachment.getInfo().size(), detachment.getInfo().get(i).getTypeObjects());

            if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    // A rider with numberUnitsOnDetachment 2 on a hill gets +150 whatever the
                    // detachment size.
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
                // Siege weapons keep their height and shift only in x and z; RIGHT and diagonal
                // facings are not shifted.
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



        if (detachment.getSide() == Side.PLAYER && detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setMovingUnits(false);
        }

        if (detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setToNullSelectedCell();
        }

        // The turn button is enabled only outside the interactive steps and when this is not the
        // last player detachment before the bot moves. Activity state is checked again on the UI
        // thread.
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
     * Called per turn; refills steps by unit type and re-allows action. A side with no list is
     * ignored.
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
     * Previous cell values are restored first so facing is recomputed from the restored cell.
     */
    protected void setDefaultPositionDetachment(Detachment detachment) {
        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        switchDirection(detachment.getCellDetachment(), detachment);
    }



}
