package com.garvavo.kievanrus.controllers3DBattle;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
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
import java.util.ArrayList;

/**
 * Drives one detachment along pathTo cell by cell and into melee. The path, path index and step
 * timer are held for a single move at a time.
 */
public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    boolean isPlayerQueue;

    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();

    protected Detachment targetDetachment;

    private ArrayList<Cell> pathTo = new ArrayList<>();
    private Timer.Task move;

    public boolean isMove = false;
    private boolean isAttack = false;

    boolean isFight = false;

    int countAnim = 0;

    private float alpha = 0;

    /**
     * Does nothing unless isFinish is true. Otherwise it either engages the target, steps to the
     * next cell, or ends the move.
     */
    private void isEnd(boolean isFinish, Detachment detachment) {
        if (isFinish) {

            // Melee and siege units that reach the last path cell with an attack pending take that
            // cell and engage the target from it.
            if ((detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Rider || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                    && isAttack && indexPath == pathTo.size() - 1) {
                // The index is carried from the old cell to the new one. Lookups by
                // getIndexDetachment, such as the target check further down, then still find this
                // detachment after it steps onto the last path cell.
                int index = detachment.getCellDetachment().getIndexDetachment();
                detachment.setCellDetachment(pathTo.get(indexPath));
                detachment.getCellDetachment().setIndexDetachment(index);
                setDetachmentToFightPosition(detachment, targetDetachment);
                switchDirection(detachment.getCellDetachment(), detachment);
                // Siege weapons do not add bones to the target.
                if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    targetDetachment.addBones();
                }
                switchDirection(targetDetachment.getCellDetachment(), targetDetachment);

                final float degreesForFight = controlPointOnMap.getDegreesByDirection(detachment.getDirection(), detachment.getTypeObjects());
                changeInstancedRotate(detachment, degreesForFight);

                final float degreesForFightEnemy = controlPointOnMap.getDegreesByDirection(targetDetachment.getDirection(), targetDetachment.getTypeObjects());
                changeInstancedRotate(targetDetachment, degreesForFightEnemy);

                stopAnimation(detachment.getModels());

                boolean nomads = false;
                // A target whose first unit is a Boat selects the attack animation variant passed
                // as nomads.
                if (targetDetachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
                    nomads = true;
                }
                setAnimation(detachment, Map3DConstants.getAnimationAttackId(detachment.getTypeObjects(), nomads));

                targetDetachment.correctWhenNotModelsGuns();

                isFight = true;
                isPlayerQueue = true;
                isMove = false;

                Vector3 position = new Vector3();
                // Cell centre: with X at 0 and X2 at 200, x is 100. The marker sits 400 above it.
                float x = detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2;
                float z = detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2;
                position.set(x, 400f, z);
                detachment.getTestDecalActors().translate(position);

                if (UserSettingsController.isPlayMusic()) {
                    GameController.ourInstance().soundManager.playMelee();
                }

                // One count per model of this detachment for the attack animation.
                countAnim = detachment.getModels().size();


            }


            if (indexPath < pathTo.size() - 1) {
                nextCellForMove(detachment);
            } else if (detachment.getAct() == Act.MOVE) {

                stopMove(detachment);
                setEffect(detachment);
                // Ground effect rule: Archer on Hill, Rider on Nothing, or any of Swordsman,
                // Archer, Spearmen, Rider and Siege_Weapon on Tree.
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


                isMove = false;
                GameController.ourInstance().hideDetachmentsBotWithEffectTree();


                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().updateUI();
                }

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
                // The turn is handed on only when nothing is animating, nothing is active, the
                // game is not paused and no military dialog is open.
                if (GameController.ourInstance().isAllAnimationEnded()
                        && GameController.ourInstance().isActive() == 0 && !GameController.ourInstance().isPause
                        && !GameController.ourInstance().dialogMilitary) {
                    GameController.ourInstance().whoseMove();
                }

                if (!GameController.ourInstance().isEndGame && !GameController.ourInstance().isPause) {
                    if (GameController.ourInstance().isQueuePlayer && !GameController.ourInstance().isPlayerMovesLeft(false)) {
                        GameController.ourInstance().passingTheTurnToTheBot();
                    } else if (!GameController.ourInstance().isQueuePlayer
                            && !GameController.ourInstance().isBotDetachmentAllowedLeft()) {
                        GameController.ourInstance().passingTheTurnToThePlayer();
                    }
                }
            } else {
                // Reaching the end without Act.MOVE only cancels the timer and updates info;
                // stopMove is not called here. Bots also get their step count reset.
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

                if (detachment.getSide() == Side.BOT) {
                    detachment.setCountStep(0);
                }

                if (!GameController.ourInstance().isPause) {
                    GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                }
                isMove = false;
                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().updateUI();
                }
            }

            // The path is kept while paused, and the target is kept while an attack is pending.
            if (detachment.getAct() == Act.WAIT && !isMove) {
                if (!GameController.ourInstance().isPause) {
                    pathTo.clear();
                }
                if (!isAttack) {
                    targetDetachment = null;
                }
            }

        }
    }

    /**
     * Index in pathTo of the cell being entered, or -1 when no move is in progress. Reaching
     * pathTo.size() - 1 marks the last cell.
     */
    private int indexPath = -1;

    public void setDetachmentToFightPosition(Detachment detachment, Detachment target) {
        if (detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Archer
                || detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Siege_Weapon
                || detachment.getInfo().get(0).getTypeObjects() == TypeObjects.Boat) {
            // rangedUnit is only set here, never cleared.
            GameController.ourInstance().rangedUnit = true;
        }
        GameController.ourInstance().fighting = true;
        Position position = Position.LEFT;
        Cell cell = detachment.getCellDetachment();
        Cell targetCell = target.getCellDetachment();
        // Example: an attacker at row 3, column 5 and a target at row 4, column 6 give rowDiff -1
        // and columnDiff -1. The target faces DIAGONAL_TOP_LEFT and the attacker
        // DIAGONAL_DOWN_RIGHT.
        int rowDiff = cell.getRow() - targetCell.getRow();
        int columnDiff = cell.getColumn() - targetCell.getColumn();
        // When both differences are zero, no branch matches, so both target and attacker keep
        // LEFT.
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
            // A siege target is placed at a fixed height of 100 rather than raised. Other units
            // are raised 150 and riders 100.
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
     * Ends the current move: cancels the step timer, settles position, facing and effects, and
     * resets indexPath to -1. Needs a non-empty pathTo.
     */
    public void stopMove(Detachment detachment) {
        alpha = 0;
        alpha2 = 0;
        if (move != null) {
            move.cancel();
        }
        move = null;

        // Boats and detachments with no units skip the arrival handling.
        if (detachment.getInfo().size() > 0 && detachment.getTypeObjects() != TypeObjects.Boat) {
            if (detachment.getAct() == Act.MOVE) {
                setInfoAfterMove(detachment);
                detachment.setIdAnim(null);
                stopAnimation(detachment.getModels());
                Vector3 position = new Vector3();
                float x = detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2;
                float z = detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2;
                position.set(x, 400f, z);

                if (detachment.getTestDecalActors() != null) {
                    detachment.getTestDecalActors().translate(position);
                }
                if (GameController.ourInstance().currentBehavior == 1) {
                    GameController.ourInstance().checkedTreeCell(detachment);
                }
            }

            // Needs indexPath to be a valid index of pathTo here; it is reset to -1 only further
            // down.
            if (detachment.getTypeObjects() == TypeObjects.Archer && pathTo.get(indexPath).getGround() == TypeObjects.Hill ||
                    ((detachment.getTypeObjects() == TypeObjects.Archer || detachment.getTypeObjects() == TypeObjects.Rider
                            || detachment.getTypeObjects() == TypeObjects.Swordsman || detachment.getTypeObjects() == TypeObjects.Spearmen || detachment.getTypeObjects() == TypeObjects.Siege_Weapon)
                            && pathTo.get(indexPath).getGround() == TypeObjects.Tree) ||
                    (detachment.getTypeObjects() == TypeObjects.Rider && pathTo.get(indexPath).getGround() == TypeObjects.Nothing)
            ) {
                if (detachment.getTypeObjects() == TypeObjects.Siege_Weapon && GameController.ourInstance().showCatapult != null
                        && GameController.ourInstance().showCatapult.size() > 0) {
                    while (GameController.ourInstance().showCatapult.contains(detachment.getCellDetachment().getIndexDetachment())) {
                        // The cast to Integer makes this remove(Object), which drops the value
                        // instead of the element at that position. The loop repeats until every
                        // copy of this detachment's index is gone.
                        GameController.ourInstance().showCatapult.remove((Integer) detachment.getCellDetachment().getIndexDetachment());
                    }
                }

                if (detachment.getTestDecalActors() != null) {//SET ICON STANDING ON TREE
                    detachment.getTestDecalActors().setIconEffect(pathTo.get(indexPath).getGround(), detachment);
                }
                setEffect(detachment);
                // UI work runs on the Android main thread. The activity is checked inside the
                // lambda because it may be gone by the time the task runs.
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
        if (detachment.getAct() == Act.MOVE_AND_ATTACK)
            GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        boolean setOppositeSide = false;
        // If start and end share both row and column, the first cell's own position is kept and no
        // opposite-side flip is applied.
        Position position = pathTo.get(0).getPosition();
        // Final facing, from the first to the last path cell. Rising in row and ending on row 17
        // gives LEFT. Going from row 1 to row 0 with a column change gives RIGHT. Any other drop
        // in row gives LEFT. The same row gives DOWN or TOP by column. Any other rise in row gives
        // RIGHT.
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
        // A move-and-attack keeps the facing that setDetachmentToFightPosition gave it.
        if (detachment.getAct() != Act.MOVE_AND_ATTACK) {
            detachment.setDirection(position);
        }
        switchDirection(detachment.getCellDetachment(), detachment);

        indexPath = -1;
        // A bot finishing its move while the military dialog is open stops the game.
        if (detachment.getSide() == Side.BOT && GameController.ourInstance().dialogMilitary) {
            GameController.ourInstance().stopGame();
        }
        if (detachment.getTestDecalActors() != null) {
            detachment.getTestDecalActors().translate(new Vector3(detachment.getCellDetachment().getX() + (detachment.getCellDetachment().getX2() - detachment.getCellDetachment().getX()) / 2,
                    400f,
                    detachment.getCellDetachment().getZ() + (detachment.getCellDetachment().getZ2() - detachment.getCellDetachment().getZ()) / 2));
        }
        if (setOppositeSide) {
            setOppositeSide(detachment.getCellDetachment(), detachment);
        }


        if (detachment.getAct() == Act.MOVE_AND_ATTACK) {
            pathTo.clear();
        }
        if (detachment.getAct() == Act.MOVE) {
            detachment.removeBones(true);
            // Switching to WAIT here, before the WAIT checks below, is what lets a finished plain
            // move clear the moving flag and the selected cell in the same call.
            detachment.setAct(Act.WAIT);
        }
        float degrees = GameController.ourInstance().getCorrectDegrees(detachment);
        changeInstancedRotate(detachment, degrees);

        // Units ending on a Hill get their position corrected after rotation.
        if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
            correctPositionAfterMove(detachment);
        }

        if (detachment.getSide() == Side.PLAYER && detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setMovingUnits(false);
        }

        if (detachment.getAct() == Act.WAIT) {
            GameController.ourInstance().setToNullSelectedCell();
            GameController.ourInstance().finishCellTree = null;
        }


        if (GameController.ourInstance().interactiveController.getStep() == -1 && detachment.getSide() == Side.PLAYER
                && !GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
            // The active count and animation state are checked again on the UI thread, since they
            // can change before the posted task runs.
            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null && GameController.ourInstance().isActive() == 0
                        && GameController.ourInstance().isAllAnimationEnded()) {
                    Map3DActivity.instance.enabledTurnButton();
                }
            });
        }
    }

    private float alpha2 = 0;

}
