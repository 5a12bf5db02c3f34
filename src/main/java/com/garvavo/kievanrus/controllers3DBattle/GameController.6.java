package com.garvavo.kievanrus.controllers3DBattle;
import android.view.View;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model3DBattle.Cell;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import java.util.ArrayList;

/**
 * Game screen and gesture listener for the 3D battle. tap() turns a screen touch into selecting,
 * moving or attacking with a player detachment, and it also drives the tutorial steps.
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    /**
     * Used to build pick rays from screen coordinates in tap().
     */
    public PerspectiveCamera camera;

    /**
     * A single callback is reused for every tap, so tap() resets its hit state before each ray
     * test.
     */
    public ClosestRayResultCallback closestRayResultCallback;
    public CellController cellController;
    public CloseGridController closeGridController;
    public ArcherController archerController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public RiderController riderController;
    public CatapultController catapultController;
    public BoatController boatController;
    public WorldModelsController worldModelsController;
    public Interactive3DController interactiveController;

    public Detachment selectedDetachments;

    private boolean isExplosion = false;
    private boolean isMovingUnits = false;
    public boolean isPlayerWin = false;
    public boolean isQueuePlayer = true;

    /**
     * Set to -2 whenever a catapult acts without an enemy target.
     */
    public int isCalcDamage = 0;

    @Override
    public boolean tap(float x, float y, int count, int button) {
        // Taps are handled only when no units are moving, and only on the player's turn or at
        // tutorial steps 2 and 3.
        if ((isQueuePlayer && !isMovingUnits)
                || (interactiveController.getStep() == 3 && !isMovingUnits)
                || (interactiveController.getStep() == 2 && !isMovingUnits)) {
            if (closestRayResultCallback != null) {
                // Input is ignored while startBattle is visible.
                if (Map3DActivity.instance != null && Map3DActivity.instance.startBattle != null && Map3DActivity.instance.startBattle.getVisibility() == View.INVISIBLE) {
                    // The turn button is disabled first. The branches that end without a move turn
                    // it back on.
                    GameEngineController.runOnUiThread(() -> {
                        if (Map3DActivity.instance != null) {
                            Map3DActivity.instance.disabledTurnButton();
                        }
                    });
                    // Click rectangles are tested only for tutorial steps above 5.
                    if (interactiveController.getStep() > 5) {
                        interactiveController.findClickRect(x, y);
                    }
                    // находим точки взаимодействия x,y на экране и в игровом мире (на объектах)
                    Ray ray = camera.getPickRay(x, y);
                    Vector3 rayFrom = new Vector3();
                    Vector3 rayTo = new Vector3();
                    rayFrom.set(ray.origin);
                    // The ray runs 7000 world units from the camera along the pick direction.
                    rayTo.set(ray.direction).scl(7000f).add(rayFrom);
                    // Clearing the collision object and setting the hit fraction back to 1 removes
                    // the previous tap's result. Without this, hasHit() could report a stale hit.
                    closestRayResultCallback.setCollisionObject(null);
                    closestRayResultCallback.setClosestHitFraction(1f);
                    closestRayResultCallback.setRayFromWorld(rayFrom);
                    closestRayResultCallback.setRayToWorld(rayTo);
                    // тест взаимодействия с мирами (collisionWorld), в данном случае тайлами
                    worldModelsController.getCollisionWorld().rayTest(rayFrom, rayTo, closestRayResultCallback);
                    if (closestRayResultCallback.hasHit()) {
                        Vector3 pos = new Vector3();
                        // находим точки взаимодействия в игровом мире (на тайлах)
                        closestRayResultCallback.getHitPointWorld(pos);
                        // находим тайл с которым произошел контакт
                        Cell cell = cellController.getTapCell(pos.x, pos.z);
                        // A hit needs a cell, plus either the player's turn or a started tutorial.
                        if (cell != null && (isQueuePlayer || interactiveController.isTutorialStart)) {

                            // Only steps 2, 3 and -1 reach the selection logic. At other steps the
                            // hit does nothing more.
                            if (interactiveController.getStep() == 2 || interactiveController.getStep() == 3 || interactiveController.getStep() == -1) {
                                //selected cell
                                if (!isExplosion && cell.getGround() != TypeObjects.Sea && cell.getGround() != TypeObjects.Lake || cell.getGround() == TypeObjects.Sea) {

                                    // Looked up on the player side only. It is null when the cell
                                    // is empty or holds a bot detachment.
                                    Detachment detachment = getDetachmentByIndex(cell.getIndexDetachment(), Side.PLAYER);

                                    if (cellController.getSelectedCell() == null) {
                                        if (cell.getIndexDetachment() != -1 && detachment != null) {
                                            // At step 2 a boat cannot be selected.
                                            if (interactiveController.getStep() == 2 && ((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects() != TypeObjects.Boat) {

                                                // This always returns true. Its real effect is to
                                                // hide a neighbouring player detachment when every
                                                // adjacent cell is blocked.
                                                if (isAccessCellForSelected(cell)) {
                                                    selectedCell(cell, true);
                                                    updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                                    // "isMoveBot" is false the first time. That first
                                                    // time sets it and calls randTypeObjectArmy. Later
                                                    // taps show the hidden detachment only when it is
                                                    // near. backHideUserDetachment clears the flag
                                                    // again.
                                                    if (GameEngineController.getShared().getBoolean("isMoveBot", false) && interactiveController.secretDetachmentIsNear()) {
                                                        interactiveController.showHideDetachment();
                                                    } else {
                                                        GameEngineController.getShared().edit().putBoolean("isMoveBot", true).apply();
                                                        randTypeObjectArmy(cell);
                                                    }
                                                    selectBotDetachment(detachment);
                                                }
                                            } else {
                                                if (interactiveController.getStep() == -1) {
                                                    // A detachment with no steps left, or one that is
                                                    // not allowed, is not selected. Only the turn button
                                                    // comes back.
                                                    if (detachment.getCountStep() > 0 && detachment.isAllowed()) {
                                                        // Boats pass false as the second argument. Every
                                                        // other type passes true.
                                                        selectedCell(cell, !(((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat));
                                                        updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                                        hideDetachmentsBotWithEffectTree();
                                                        selectBotDetachment(detachment);
                                                    } else {
                                                        GameEngineController.runOnUiThread(() -> {
                                                            if (Map3DActivity.instance != null) {
                                                                Map3DActivity.instance.enabledTurnButton();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } else {
                                            if (interactiveController.getStep() == -1) {
                                                unSelectedCell(cell);

                                                cellController.setSelectedCell(null);
                                                setToNullSelectedCell();

                                                GameEngineController.runOnUiThread(() -> {
                                                    if (Map3DActivity.instance != null) {
                                                        Map3DActivity.instance.enabledTurnButton();
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // Tapping the already selected cell at step -1 deselects
                                        // it.
                                        if (cellController.getSelectedCell().equals(cell)) {
                                            if (interactiveController.getStep() == -1) {
                                                unSelectedCell(cell);

                                                setToNullSelectedCell();
                                                GameEngineController.runOnUiThread(() -> {
                                                    if (Map3DActivity.instance != null) {
                                                        Map3DActivity.instance.enabledTurnButton();
                                                    }
                                                });
                                            }
                                        } else {
                                            if (cellController.getSelectedCell() != null) {

                                                boolean selectedOnGrid;

                                                // An empty cell off the move grid ends the tap here.
                                                // The exception is a selected siege weapon or boat,
                                                // which goes on because it can target such cells.
                                                // The early return happens at every step, but the
                                                // selection is cleared only at step -1.
                                                if (!closeGridController.isSelectedCellOnGrid(cell) && detachment == null) {
                                                    if (selectedDetachments == null || (!(selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon) && !(selectedDetachments.getTypeObjects() == TypeObjects.Boat))) {
                                                        if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                                            unSelectedCell(cell);
                                                            cellController.setSelectedCell(null);

                                                            setToNullSelectedCell();

                                                            GameEngineController.runOnUiThread(() -> {
                                                                if (Map3DActivity.instance != null) {
                                                                    Map3DActivity.instance.enabledTurnButton();
                                                                }
                                                            });
                                                        }
                                                        return true;
                                                    }
                                                }

                                                // Computed after the early return, so any cell
                                                // reaching this point is on the grid or has a siege
                                                // weapon or boat selected.
                                                selectedOnGrid = closeGridController.isSelectedCellOnGrid(cell);

                                                // Tapping another player detachment switches the
                                                // selection at step -1. Boats are reselected without
                                                // rebuilding the grid. At step 3 this branch is
                                                // skipped, so the tap goes on to the attack path.
                                                if (detachment != null && interactiveController.getStep() != 3) {

                                                    if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                                        unSelectedCell(cell);
                                                        cellController.setSelectedCell(null);
                                                        if (detachment.isAllowed() && detachment.getCountStep() > 0) {
                                                            selectedCell(cell, !(((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat));

                                                            if (!(((InstancedInfo) detachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat)) {
                                                                updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                                            }
                                                            hideDetachmentsBotWithEffectTree();
                                                            selectBotDetachment(detachment);
                                                        }
                                                    }

                                                } else {

                                                    if (interactiveController.getStep() == -1) {
                                                        unSelectedCell(cell);
                                                        UserSettingsController.saveSelectedCell(-1, -1);
                                                    }

                                                    // The type of the currently selected player
                                                    // detachment. If it is null, the tap does nothing
                                                    // further.
                                                    TypeObjects type = getTypeObjects(cellController.getSelectedCell().getIndexDetachment(), Side.PLAYER);
                                                    Detachment enemyDetachment = null;
                                                    // At step 3 the bot lookup runs even for an empty
                                                    // cell, so it may receive index -1.
                                                    if (cell.getIndexDetachment() > -1 || interactiveController.getStep() == 3) {
                                                        enemyDetachment = getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT);
                                                    }

                                                    if (type != null) {
                                                        // враг не найден, можно передвинуться на выбранную клетку
                                                        // или враг найден и он живой и если он есть в "фальшивых", то с 3D туториалом
                                                        if (enemyDetachment == null || (enemyDetachment != null && enemyDetachment.getAct() != Act.DEAD &&
                                                                (enemyDetachment.getIdAnim() == null ||
                                                                        UserSettingsController.getInstance().is3DTutorialEnd() ||
                                                                        !UserSettingsController.getInstance().is3DTutorialEnd() && ourInstance().isBoatAlone)) &&
                                                                enemyDetachment.getTestDecalActors() != null) {
                                                            // An enemy bot unit on the grid shows its decal
                                                            // unless it carries SPY. Riders get POWER, and every
                                                            // other type has its effect cleared.
                                                            if (enemyDetachment != null && enemyDetachment.getTestDecalActors() != null && CloseGridController.ourInstance().isBotUnit(enemyDetachment.getCellDetachment()) && enemyDetachment.getEffect() != Effect.SPY) {
                                                                enemyDetachment.getTestDecalActors().setRender(true);
                                                                if (enemyDetachment.getTypeObjects() == TypeObjects.Rider) {
                                                                    enemyDetachment.setEffect(Effect.POWER);
                                                                } else {
                                                                    enemyDetachment.getTestDecalActors().setNoneEffect();
                                                                }
                                                                enemyDetachment.getTestDecalActors().updateUI();
                                                            }

                                                            if (enemyDetachment != null) {
                                                                if (interactiveController.getStep() == 3) {
                                                                    // At step 3 the enemy counts only if it stands on
                                                                    // the tapped cell itself.
                                                                    if (enemyDetachment.getCellDetachment() != cell) {
                                                                        enemyDetachment = null;
                                                                    }
                                                                }
                                                            }

                                                            ArrayList<Cell> pathCells = closeGridController.getPath(cell, type == TypeObjects.Siege_Weapon, selectedDetachments, type, enemyDetachment != null && ((InstancedInfo) enemyDetachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat);
                                                            // есть противник и на него можно напасть или кликнули для туториала в воду где желтый квадрат с морем у кегли
                                                            if ((type == TypeObjects.Boat && (cell.getGround() == TypeObjects.Nothing || cell.getGround() == TypeObjects.Hill || cell.getGround() == TypeObjects.Sea)
                                                                    && cell.getIndexDetachment() > -1)
                                                                    || (type == TypeObjects.Boat && cell.getGround() == TypeObjects.Tree)) {

                                                                // An enemy in trees has its decal forced visible
                                                                // before the attack.
                                                                if (enemyDetachment != null && enemyDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                                    enemyDetachment.getTestDecalActors().setRender(true);
                                                                }
                                                                boatController.attack(cell);

                                                            } else if (pathCells != null && !(type == TypeObjects.Boat) || type == TypeObjects.Archer) {
                                                                if (pathCells == null) {
                                                                    pathCells = new ArrayList<>();
                                                                }

                                                                // When the target is a boat on Sea, its cell is
                                                                // added as the last path cell.
                                                                if (enemyDetachment != null && ((InstancedInfo) enemyDetachment.getInfo().get(0)).getTypeObjects() == TypeObjects.Boat && cell.getGround() == TypeObjects.Sea) {
                                                                    pathCells.add(cell);
                                                                }

                                                                // At step 3 the action runs only when the target is
                                                                // the first bot swordsman. At step -1 it always
                                                                // runs.
                                                                if (interactiveController.getStep() == 3 && enemyDetachment != null &&
                                                                        swordsmanController.baseCollections.get(Side.BOT) != null &&
                                                                        !swordsmanController.baseCollections.get(Side.BOT).isEmpty() &&
                                                                        enemyDetachment.equals(swordsmanController.baseCollections.get(Side.BOT).get(0)) ||
                                                                        (interactiveController.getStep() == -1)) {

                                                                    if (Interactive3DController.ourInstance().close != null)
                                                                        Interactive3DController.ourInstance().close.setClickable(false);

                                                                    // Tutorial steps advance only after an accepted
                                                                    // move. At step -1 they stay put.
                                                                    if (interactiveController.getStep() > -1) {
                                                                        interactiveController.incStep();
                                                                    }

                                                                    if (type == TypeObjects.Rider) {

                                                                        riderController.moveRider(pathCells, enemyDetachment != null);

                                                                    } else if (type == TypeObjects.Archer) {
                                                                        // An archer with no path but with an enemy gets the
                                                                        // path [selected cell, target], so it shoots from
                                                                        // where it stands.
                                                                        if (pathCells.size() == 0 && enemyDetachment != null) {
                                                                            pathCells.add(cellController.getSelectedCell());
                                                                            pathCells.add(cell);
                                                                        }

                                                                        if (enemyDetachment != null && enemyDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                                            enemyDetachment.getTestDecalActors().setRender(true);
                                                                        }

                                                                        archerController.moveArcher(pathCells, enemyDetachment != null);
                                                                    } else if (type == TypeObjects.Swordsman) {
                                                                        swordsmanController.move(pathCells, enemyDetachment != null);
                                                                    } else if (type == TypeObjects.Spearmen) {
                                                                        spearmenController.moveSpearman(pathCells, enemyDetachment != null);
                                                                    } else if (type == TypeObjects.Siege_Weapon) {
                                                                        // A siege weapon always gets [selected cell, target]
                                                                        // when the path is empty, whether or not there is an
                                                                        // enemy.
                                                                        if (pathCells.size() == 0) {
                                                                            pathCells.add(cellController.getSelectedCell());
                                                                            pathCells.add(cell);
                                                                        }
                                                                        // With no enemy, a catapult moves along the path
                                                                        // when the cell is on the grid (second argument
                                                                        // false).
                                                                        if (enemyDetachment == null && selectedOnGrid) {
                                                                            isCalcDamage = -2;
                                                                            catapultController.move(pathCells, false);
                                                                        } else if (enemyDetachment == null && cell.getGround() != TypeObjects.Tree) {
                                                                            removeBones();
                                                                            unSelectedCell(cell);
                                                                            cellController.setSelectedCell(null);
                                                                            GameEngineController.runOnUiThread(() -> {
                                                                                if (Map3DActivity.instance != null) {
                                                                                    Map3DActivity.instance.enabledTurnButton();
                                                                                }
                                                                            });
                                                                        } else {
                                                                            // The remaining cases are an enemy target or a Tree
                                                                            // cell. Both call move with true, and the no-enemy
                                                                            // case also sets isCalcDamage to -2.
                                                                            if (enemyDetachment == null) {
                                                                                isCalcDamage = -2;
                                                                            }
                                                                            if (enemyDetachment != null && enemyDetachment.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                                                enemyDetachment.getTestDecalActors().setRender(true);
                                                                            }
                                                                            catapultController.move(pathCells, true);
                                                                        }

                                                                    }
                                                                }

                                                            } else {
                                                                if (interactiveController.getStep() == -1) {
                                                                    unSelectedCell(cell);
                                                                    cellController.setSelectedCell(null);
                                                                    setToNullSelectedCell();

                                                                    GameEngineController.runOnUiThread(() -> {
                                                                        if (Map3DActivity.instance != null) {
                                                                            Map3DActivity.instance.enabledTurnButton();
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                        unSelectedCell(cell);

                                        cellController.setSelectedCell(null);
                                        setToNullSelectedCell();
                                        GameEngineController.runOnUiThread(() -> {
                                            if (Map3DActivity.instance != null) {
                                                Map3DActivity.instance.enabledTurnButton();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // No cell was found, or it is not the player's turn and the tutorial
                            // has not started, so only the turn button is restored.
                            GameEngineController.runOnUiThread(() -> {
                                if (Map3DActivity.instance != null) {
                                    Map3DActivity.instance.enabledTurnButton();
                                }
                            });
                        }
                    } else {
                        // The ray hit nothing, so the turn button comes back.
                        GameEngineController.runOnUiThread(() -> {
                            if (Map3DActivity.instance != null) {
                                Map3DActivity.instance.enabledTurnButton();
                            }
                        });
                    }
                }
            }
        }
        // Always true, so the gesture is consumed whatever happened.
        return true;
    }

    /**
     * Returns true only when all six controllers exist and every player collection is null or
     * empty. Boats count only when isIncludeBoat is set. An all-dead result also clears
     * isPlayerWin.
     */
    public boolean isAllDeathPlayer(boolean isIncludeBoat) {
        boolean isAllDead = true;

        if (archerController != null && archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (swordsmanController != null && swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (spearmenController != null && spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (riderController != null && riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (catapultController != null && catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDead = false;
        }
        if (isIncludeBoat) {
            if (boatController != null && boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
                isAllDead = false;
            }
        }
        // If any controller is missing, the result is "not all dead", even when the checks above
        // found nothing.
        if (archerController == null || spearmenController == null || swordsmanController == null || riderController == null || catapultController == null || boatController == null) {
            isAllDead = false;
        }
        if (isAllDead) {
            isPlayerWin = false;
        }
        return isAllDead;
    }


    /**
     * The bounds checks imply rows 0..17 and columns 0..9. Neighbours are tested in this order:
     * row+1, row-1, column-1, column+1. The first free non-Sea, non-Lake cell returns true at
     * once.
     */
    private boolean isAccessCellForSelected(Cell oldCell) {
        // The hide index is cleared up front, so a stale value cannot survive a tap that finds a
        // free neighbour.
        UserSettingsController.getInstance().setHideDetachment(-1);

        if (oldCell.getRow() + 1 <= 17 &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getIndexDetachment() == -1
        ) {
            return true;
        } else if (oldCell.getRow() - 1 >= 0 &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getIndexDetachment() == -1
        ) {
            return true;
        } else if (oldCell.getColumn() - 1 >= 0 &&
                cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getIndexDetachment() == -1
        ) {
            return true;
        } else if (oldCell.getColumn() + 1 <= 9 &&
                cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getGround() != TypeObjects.Sea &&
                cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getGround() != TypeObjects.Lake &&
                cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getIndexDetachment() == -1
        ) {
            return true;
        }

        // поиск отряда рядом, все ячейки заняты
        Detachment playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn()][oldCell.getRow() + 1].getIndexDetachment(), Side.PLAYER);
        if (playerDetachment == null && oldCell.getColumn() - 1 >= 0) {
            playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn() - 1][oldCell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (playerDetachment == null && oldCell.getColumn() + 1 <= 9) {
            playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn() + 1][oldCell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (playerDetachment == null && oldCell.getRow() - 1 >= 0) {
            playerDetachment = getDetachmentByIndex(cellController.getCells()[oldCell.getColumn()][oldCell.getRow() - 1].getIndexDetachment(), Side.PLAYER);
        }
        if (playerDetachment != null) {
            // The index is stored so backHideUserDetachment can find and restore this detachment
            // later.
            UserSettingsController.getInstance().setHideDetachment(playerDetachment.getCellDetachment().getIndexDetachment());

            for (int u = 0; u < playerDetachment.getInfo().size(); u++) {
                ((InstancedInfo) playerDetachment.getInfo().get(u)).setRender(false);
                ((InstancedInfo) playerDetachment.getInfo().get(u)).setVisible(false);
                // Siege weapons are skipped when hiding guns. Every other type has its gun models
                // hidden along with the unit models.
                if (playerDetachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                    ((InstancedInfo) playerDetachment.getGuns().get(u)).setVisible(false);
                    ((InstancedInfo) playerDetachment.getGuns().get(u)).setRender(false);
                }
            }

            playerDetachment.getTestDecalActors().setRender(false);
            playerDetachment.getTestDecalActors().updateUI();

            // Flags the interactive controller that a player detachment is hidden.
            interactiveController.hideUserDetachment = true;
        }
        // Reached whether or not a detachment was hidden, so this method never returns false.
        return true;
    }

    /**
     * Shows again the detachment hidden by isAccessCellForSelected and resets "isMoveBot". If the
     * first bot swordsman is in the TEST act, it also puts both sides back on their stored cells.
     */
    public void backHideUserDetachment() {
        Detachment playerDetachment = getDetachmentByIndex(UserSettingsController.getInstance().getHideIndex(), Side.PLAYER);
        if (playerDetachment != null) {
            // Only the unit models are made visible again here. Gun models are left as they are.
            for (int u = 0; u < playerDetachment.getInfo().size(); u++) {
                ((InstancedInfo) playerDetachment.getInfo().get(u)).setRender(true);
                ((InstancedInfo) playerDetachment.getInfo().get(u)).setVisible(true);
            }

            playerDetachment.getTestDecalActors().setRender(true);

            interactiveController.hideUserDetachment = false;
            GameEngineController.getShared().edit().putBoolean("isMoveBot", false).apply();
            if (swordsmanController.baseCollections.get(Side.BOT) != null &&
                    swordsmanController.baseCollections.get(Side.BOT).size() > 0 &&
                    swordsmanController.baseCollections.get(Side.BOT).get(0).getAct() == Act.TEST) {

                // This must run before setHideDetachment(-1), because it reads the player's index
                // from getHideIndex().
                ourInstance().cellController.getCells()[playerDetachment.getCellDetachment().getColumn()][playerDetachment.getCellDetachment().getRow()].setIndexDetachment(UserSettingsController.getInstance().getHideIndex());
                UserSettingsController.getInstance().setHideDetachment(-1);
                // The bot swordsman goes back to the cell stored under "botStartColumn" and
                // "botStartRow". That cell then gets the stored "botIndex" again.
                swordsmanController.baseCollections.get(Side.BOT).get(0).setCellDetachment(cellController.getCells()[GameEngineController.getShared().getInt("botStartColumn", -1)][GameEngineController.getShared().getInt("botStartRow", -1)]);
                swordsmanController.baseCollections.get(Side.BOT).get(0).getCellDetachment().setIndexDetachment(GameEngineController.getShared().getInt("botIndex", -1));

            }
        }
    }
}
