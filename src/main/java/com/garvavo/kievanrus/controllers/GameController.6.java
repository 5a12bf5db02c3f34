package com.garvavo.kievanrus.controllers;
import android.view.View;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.physics.bullet.collision.ClosestRayResultCallback;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.interfaces.BulletInitComplete;
import com.garvavo.kievanrus.libgdx.model.Cell;
import com.garvavo.kievanrus.libgdx.model.Detachment;
import java.util.ArrayList;

/**
 * The logic of params battle
 */
public class GameController implements Screen, GestureDetector.GestureListener, BulletInitComplete {

    public CellController cellController;
    public SwordsmanController swordsmanController;
    public SpearmenController spearmenController;
    public ArcherController archerController;
    public CatapultController catapultController;
    public BoatController boatController;
    public RiderController riderController;
    public CloseGridController closeGridController;
    public Interactive3DController interactiveController;
    public WorldModelsController worldModelsController;

    public Detachment selectedDetachments;
    public boolean isPlayerWin = false;
    public boolean isQueuePlayer = true;
    public int isCalcDamage = 0;

    public ClosestRayResultCallback closestRayResultCallback;
    public PerspectiveCamera camera;
    private boolean isExplosion = false;
    private boolean isMovingUnits = false;

    /*
     picks the tapped cell and selects, moves or attacks with a detachment
     */

    @Override
    public boolean tap(float x, float y, int count, int button) {

        // Taps are consumed without effect while units move, before the battle starts (startBattle
        // still visible), or on the bot's turn, except at tutorial steps 2 and 3.
        if ((!isQueuePlayer && interactiveController.getStep() != 3 && interactiveController.getStep() != 2) || isMovingUnits || closestRayResultCallback == null
                || Map3DActivity.instance == null || Map3DActivity.instance.startBattle == null
                || Map3DActivity.instance.startBattle.getVisibility() != View.INVISIBLE) {
            return true;
        }

        if (Map3DActivity.instance != null) {
            // The turn button is disabled before the tap is handled, and every branch that ends
            // without an action enables it again. The activity is checked again inside the
            // runnable because it may be gone by the time the UI thread runs it.
            GameEngineController.runOnUiThread(() -> {
                if (Map3DActivity.instance != null) {
                    Map3DActivity.instance.disabledTurnButton();
                }
            });
        }

        if(interactiveController.getStep() > 5){
            interactiveController.findClickRect(x, y);
        }

        Ray ray = camera.getPickRay(x, y);
        Vector3 from = new Vector3();
        Vector3 to = new Vector3();
        from.set(ray.origin);
        // getPickRay returns a unit direction, so the ray ends 7000 world units from the camera;
        // anything farther away is never hit.
        to.set(ray.direction).scl(7000).add(from);
        // The callback is reused between taps, so its hit object and closest fraction are reset
        // first; without this, hasHit() could report the previous tap's hit.
        closestRayResultCallback.setCollisionObject(null);
        closestRayResultCallback.setClosestHitFraction(1f);
        closestRayResultCallback.setRayFromWorld(from);
        closestRayResultCallback.setRayToWorld(to);
        worldModelsController.getCollisionWorld().rayTest(from, to, closestRayResultCallback);
        // A detachment model or panel hit takes priority; the map cell from the ray is used only
        // when this returns null.
        Cell cell = tapOnModelOrPanel(ray);//tap on detachment

        if (closestRayResultCallback.hasHit() || cell != null) {
            Vector3 worldHit = new Vector3();
            closestRayResultCallback.getHitPointWorld(worldHit);
            if (cell == null) {
                cell = cellController.getTapCell(worldHit.x, worldHit.z);//tap on map
            }

            // Cell actions run only on the player's turn or once the tutorial has started;
            // otherwise the turn button is just enabled again.
            if (cell != null && (isQueuePlayer || interactiveController.isTutorialStart)  ) {

                /*tap when select free place*/
                if (interactiveController.getStep() == 2 || interactiveController.getStep() == 3 || interactiveController.getStep() == -1) {
                        /*
                        you try to select the place of the detachment on the lake or during an explosion
                         */
                    if (isExplosion || cell.getGround() == TypeObjects.Sea || cell.getGround() == TypeObjects.Lake) {
                        // Taps on a lake, or any tap during an explosion, stop here unless the
                        // ground is Sea. Sea cells go on so boats can still be selected and
                        // targeted. At step -1 the current selection is also cleared.
                        if (cell.getGround() != TypeObjects.Sea) {
                            if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                unSelectedCell(cell);
                                cellController.setSelectedCell(null);
                                setToNullSelectedCell();
                                if (Map3DActivity.instance != null) {
                                    GameEngineController.runOnUiThread(() -> {
                                        if (Map3DActivity.instance != null) {
                                            Map3DActivity.instance.enabledTurnButton();
                                        }
                                    });
                                }
                            }
                            return true;
                        }
                    }

                    // Only a player detachment is looked up here, so a bot detachment on the
                    // tapped cell leaves this null.
                    Detachment detachment = getDetachmentByIndex(cell.getIndexDetachment(), Side.PLAYER);
                    Cell selectCellController = cellController.getSelectedCell();
                    if (selectCellController == null) {
                        /*detachment on this cell */
                        if (cell.getIndexDetachment() != -1 && detachment != null) {

                            /*tutorial step and the detachment is not a boat*/
                            if (interactiveController.getStep() == 2 && detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                                // Besides its result, this may hide a neighbouring player
                                // detachment and record its index in the user settings.
                                if (isAccessCellForSelected(cell)) {
                                    selectedCell(cell, true);
                                    updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                    // isMoveBot is kept in shared preferences, so the first
                                    // tutorial selection runs randTypeObjectArmy only once across
                                    // sessions.
                                    if (GameEngineController.getShared().getBoolean("isMoveBot", false) && interactiveController.secretDetachmentIsNear()) {
                                        interactiveController.showHideDetachment();
                                    } else {
                                        GameEngineController.getShared().edit().putBoolean("isMoveBot", true).apply();
                                        randTypeObjectArmy(cell);
                                    }
                                    selectBotDetachment(detachment);
                                }
                            } else if (interactiveController.getStep() == -1) {
                                /*select only if the detachment still has steps left*/
                                if (detachment.getCountStep() > 0 && detachment.isAllowed()) {
                                    updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                    // Boats are passed false here and get no close grid in the
                                    // switch branch below.
                                    selectedCell(cell, detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat);
                                    hideDetachmentsBotWithEffectTree();
                                    selectBotDetachment(detachment);
                                } else {
                                    if (Map3DActivity.instance != null) {
                                        GameEngineController.runOnUiThread(() -> {
                                            if (Map3DActivity.instance != null) {
                                                Map3DActivity.instance.enabledTurnButton();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            //free cell - unselect cell
                            if (interactiveController.getStep() == -1) {
                                unSelectedCell(cell);
                                cellController.setSelectedCell(null);
                                setToNullSelectedCell();
                                if (Map3DActivity.instance != null) {
                                    GameEngineController.runOnUiThread(() -> {
                                        if (Map3DActivity.instance != null) {
                                            Map3DActivity.instance.enabledTurnButton();
                                        }
                                    });
                                }
                                return true;
                            }
                        }
                    } else if (cellController.getSelectedCell().equals(cell)) {
                        /*tap on the already selected cell - unselect cell*/
                        if (interactiveController.getStep() == -1) {
                            unSelectedCell(cell);
                            setToNullSelectedCell();
                            if (Map3DActivity.instance != null) {
                                GameEngineController.runOnUiThread(() -> {
                                    if (Map3DActivity.instance != null) {
                                        Map3DActivity.instance.enabledTurnButton();
                                    }
                                });
                            }
                            return true;
                        }
                    } else if (cellController.getSelectedCell() != null) {
                        // A tap outside the highlighted grid is still handled when it lands on
                        // another player detachment, or when the selected unit is a siege weapon
                        // or a boat. Any other such tap clears the selection.
                        if (!closeGridController.isSelectedCellOnGrid(cell)) {
                            if (detachment != null || (selectedDetachments != null && (selectedDetachments.getTypeObjects() == TypeObjects.Siege_Weapon || selectedDetachments.getTypeObjects() == TypeObjects.Boat))) {

                            } else {
                                    if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                        unSelectedCell(cell);
                                        cellController.setSelectedCell(null);
                                        setToNullSelectedCell();
                                        if (Map3DActivity.instance != null) {
                                            GameEngineController.runOnUiThread(() -> {
                                                if (Map3DActivity.instance != null) {
                                                    Map3DActivity.instance.enabledTurnButton();
                                                }
                                            });
                                        }
                                    }
                                return true;
                            }
                        }

                        // This is read before the deselection below, so the siege weapon branch
                        // sees the grid as it was when the cell was tapped.
                        boolean isSelectedCellOnGrid = closeGridController.isSelectedCellOnGrid(cell);


                        // Tapping another player detachment switches the selection, except at step
                        // 3. If that detachment cannot act, the old selection is cleared and
                        // nothing new is selected.
                        if ((detachment != null && interactiveController.getStep() != 3)) {
                            if (interactiveController.getStep() == -1 && !isMovingUnits) {
                                unSelectedCell(cell);
                                cellController.setSelectedCell(null);
                                if (detachment.isAllowed() && detachment.getCountStep() > 0) {
                                    if (detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat) {
                                        updateCloseGrid(cell, detachment.getCountStep(), detachment.getCountStep());
                                    }

                                    selectedCell(cell, detachment.getInfo().get(0).getTypeObjects() != TypeObjects.Boat);
                                    hideDetachmentsBotWithEffectTree();

                                    selectBotDetachment(detachment);
                                }
                            }
                        } else {


                            // unSelectedCell must leave the controller's selected cell in place,
                            // because the next line reads its detachment index.
                            if (interactiveController.getStep() == -1) {
                                unSelectedCell(cell);
                            /*reset the saved selected cell*/
                                UserSettingsController.saveSelectedCell(-1, -1);
                            }
                            TypeObjects typeDetachmentPlayer = getTypeObjects(cellController.getSelectedCell().getIndexDetachment(), Side.PLAYER);
                            Detachment detachmentBot = null;
                            // An index of -1 marks an empty cell, so no bot lookup is done for it.
                            if (cell.getIndexDetachment() > -1) {
                                detachmentBot = getDetachmentByIndex(cell.getIndexDetachment(), Side.BOT);
                            }
                            // Go on only when a player unit is selected and the cell is empty or
                            // holds a living bot detachment with decal actors. During the
                            // tutorial, a bot detachment with an animation id counts only when
                            // isBoatAlone is set.
                            if (typeDetachmentPlayer != null && (detachmentBot == null || (detachmentBot != null &&
                                    detachmentBot.getAct() != Act.DEAD &&
                                    (detachmentBot.getIdAnim() == null ||
                                            UserSettingsController.getInstance().is3DTutorialEnd() ||
                                            (!UserSettingsController.getInstance().is3DTutorialEnd() && ourInstance().isBoatAlone)) && detachmentBot.getTestDecalActors() != null))) {

                                // The bot's decal is shown only for units on the bot grid that are
                                // not under the SPY effect. Riders are given POWER and the others
                                // have their effect cleared.
                                if (detachmentBot != null && detachmentBot.getTestDecalActors() != null && CloseGridController.ourInstance().isBotUnit(detachmentBot.getCellDetachment()) && detachmentBot.getEffect() != Effect.SPY) {
                                    detachmentBot.getTestDecalActors().setRender(true);
                                    if (detachmentBot.getTypeObjects() == TypeObjects.Rider) {
                                        detachmentBot.setEffect(Effect.POWER);
                                    } else {
                                        detachmentBot.getTestDecalActors().setNoneEffect();
                                    }
                                    detachmentBot.getTestDecalActors().updateUI();
                                }
                                // At step 3 a bot detachment counts as the target only if it
                                // stands on the tapped cell; otherwise the tap is treated as a
                                // move to an empty cell.
                                if (detachmentBot != null && interactiveController.getStep() == 3 && detachmentBot.getCellDetachment() != cell) {
                                    detachmentBot = null;
                                }
                                ArrayList<Cell> path = closeGridController.getPath(cell, typeDetachmentPlayer == TypeObjects.Siege_Weapon, selectedDetachments, typeDetachmentPlayer, detachmentBot != null && detachmentBot.getInfo().get(0).getTypeObjects() == TypeObjects.Boat);

                                // A boat attacks an occupied Nothing, Hill or Sea cell, or any
                                // Tree cell whether it is occupied or not. No path is used in this
                                // case.
                                if ((typeDetachmentPlayer == TypeObjects.Boat &&
                                        (cell.getGround() == TypeObjects.Nothing || cell.getGround() == TypeObjects.Hill || cell.getGround() == TypeObjects.Sea) &&
                                        cell.getIndexDetachment() > -1) ||
                                        (typeDetachmentPlayer == TypeObjects.Boat && cell.getGround() == TypeObjects.Tree)) {
                                    /*the boat attacks the tapped cell*/
                                    if (detachmentBot != null && detachmentBot.getCellDetachment().getGround() == TypeObjects.Tree) {
                                        /*show the bot detachment's decal*/
                                        detachmentBot.getTestDecalActors().setRender(true);
                                    }

                                    boatController.attack(cell);
                                } else if ((path != null && typeDetachmentPlayer != TypeObjects.Boat) || typeDetachmentPlayer == TypeObjects.Archer) {
                                    if (path == null) {
                                        path = new ArrayList<>();

                                    }

                                    // A bot boat at sea is appended as the last path cell, so the
                                    // attacker's path ends on the boat.
                                    if (detachmentBot != null && detachmentBot.getInfo().get(0).getTypeObjects() == TypeObjects.Boat && cell.getGround() == TypeObjects.Sea) {
                                        path.add(cell);
                                    }

                                    // At step 3 only the first bot swordsman detachment is an
                                    // accepted target; at step -1 any target is. At other steps
                                    // nothing happens here and the turn button stays disabled.
                                    if ((interactiveController.getStep() == 3 && detachmentBot != null && swordsmanController.baseCollections.get(Side.BOT) != null &&
                                            !swordsmanController.baseCollections.get(Side.BOT).isEmpty() &&
                                            detachmentBot.equals(swordsmanController.baseCollections.get(Side.BOT).get(0))) || interactiveController.getStep() == -1) {

                                        if (Interactive3DController.ourInstance().close != null) {
                                            Interactive3DController.ourInstance().close.setClickable(false);
                                        }
                                        // Tutorial steps advance once for each accepted move or
                                        // attack; step -1 is never incremented.
                                        if (interactiveController.getStep() > -1) {
                                            interactiveController.incStep();
                                        }

                                        if (typeDetachmentPlayer == TypeObjects.Rider) {
                                            riderController.moveRider(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Archer) {
                                            // With no path to a target, the archer gets a two-cell
                                            // path from its own cell to the target. For example,
                                            // the selected cell followed by the tapped cell gives
                                            // a path of size 2.
                                            if (path.size() == 0 && detachmentBot != null) {
                                                path.add(cellController.getSelectedCell());
                                                path.add(cell);
                                            }
                                            if (detachmentBot != null && detachmentBot.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                detachmentBot.getTestDecalActors().setRender(true);
                                            }
                                            archerController.moveArcher(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Swordsman) {
                                            swordsmanController.move(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Spearmen) {
                                            spearmenController.moveSpearman(path, detachmentBot != null);
                                        } else if (typeDetachmentPlayer == TypeObjects.Siege_Weapon) {
                                            // A siege weapon fires along a two-cell path, from the
                                            // selected cell to the tapped one, when getPath gives
                                            // none.
                                            if (path.size() == 0) {
                                                path.add(cellController.getSelectedCell());
                                                path.add(cell);
                                            }
                                            /*empty cell within the grid*/
                                            if (detachmentBot == null && isSelectedCellOnGrid) {
                                                // isCalcDamage is set to -2 whenever the catapult
                                                // fires at a cell with no bot detachment.
                                                isCalcDamage = -2;
                                                catapultController.move(path, false);
                                            } else if (detachmentBot == null && cell.getGround() != TypeObjects.Tree) {
                                                //destroy bones
                                                removeBones();
                                                // Here the cell is empty, outside the grid and not a
                                                // tree, so no shot is fired; the selection is
                                                // cleared instead.
                                                unSelectedCell(cell);
                                                cellController.setSelectedCell(null);
                                                if (Map3DActivity.instance != null) {
                                                    GameEngineController.runOnUiThread(() -> {
                                                        if (Map3DActivity.instance != null) {
                                                            Map3DActivity.instance.enabledTurnButton();
                                                        }
                                                    });
                                                }
                                            } else {
                                                // This covers a tree cell or a bot target. The
                                                // catapult is moved with true, and isCalcDamage is
                                                // set to -2 only when the cell has no bot
                                                // detachment.
                                                if (detachmentBot == null)                              {
                                                    isCalcDamage = -2;
                                                }
                                                if (detachmentBot != null && detachmentBot.getCellDetachment().getGround() == TypeObjects.Tree) {
                                                    detachmentBot.getTestDecalActors().setRender(true);
                                                }
                                                catapultController.move(path, true);
                                            }
                                        }
                                    }
                                } else {
                                    if (interactiveController.getStep() == -1) {
                                        /*free cell - unselect cell and set null*/
                                        unSelectedCell(cell);
                                        cellController.setSelectedCell(null);
                                        setToNullSelectedCell();
                                        if (Map3DActivity.instance != null) {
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
                } else if (interactiveController.getStep() == -1 && !isMovingUnits) {
                    unSelectedCell(cell);
                    cellController.setSelectedCell(null);
                    setToNullSelectedCell();
                    if (Map3DActivity.instance != null) {
                        GameEngineController.runOnUiThread(() -> {
                            if (Map3DActivity.instance != null) {
                                Map3DActivity.instance.enabledTurnButton();
                            }
                        });
                    }
                }
            } else {
                if (Map3DActivity.instance != null) {
                    GameEngineController.runOnUiThread(() -> {
                        if (Map3DActivity.instance != null) {
                            Map3DActivity.instance.enabledTurnButton();
                        }
                    });
                }
            }
        } else {
                    /*if tap not cell model*/
            if (Map3DActivity.instance != null) {
                GameEngineController.runOnUiThread(() -> {
                    if (Map3DActivity.instance != null) {
                        Map3DActivity.instance.enabledTurnButton();
                    }
                });
            }
        }

        return true;
    }

    /**
     * This reveals a bot detachment's models, guns and decal. Guns share the index i with
     * getInfo(), so a non-empty gun list must be at least as long as the info list. The decal
     * actors must not be null.
     */
    public void showDetachment(int indexCell) {
        Detachment detachment = getDetachmentByIndex(indexCell, Side.BOT);
        if (detachment != null) {
            for (int i = 0; i < detachment.getInfo().size(); i++) {
                detachment.getInfo().get(i).setVisible(true);
                detachment.getInfo().get(i).setRender(true);
                if (detachment.getGuns().size() > 0) {
                    detachment.getGuns().get(i).setVisible(true);
                    detachment.getGuns().get(i).setRender(true);
                }
            }
            detachment.getTestDecalActors().setRender(true);
        }
    }

    /* test if no more units Player */
    public boolean isAllDeathPlayer(boolean isSeaBattle) {
        // A side whose list is null or empty counts as having no units. Boats count only in a sea
        // battle.
        boolean isAllDeath = true;

        if (archerController.baseCollections.get(Side.PLAYER) != null && archerController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (swordsmanController.baseCollections.get(Side.PLAYER) != null && swordsmanController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (spearmenController.baseCollections.get(Side.PLAYER) != null && spearmenController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (riderController.baseCollections.get(Side.PLAYER) != null && riderController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if (catapultController.baseCollections.get(Side.PLAYER) != null && catapultController.baseCollections.get(Side.PLAYER).size() > 0) {
            isAllDeath = false;
        }
        if(isSeaBattle) {
            if (boatController.baseCollections.get(Side.PLAYER) != null && boatController.baseCollections.get(Side.PLAYER).size() > 0) {
                isAllDeath = false;
            }
        }
        // This only ever clears isPlayerWin; it never sets it to true.
        if(isAllDeath){
            isPlayerWin = false;
        }
        return isAllDeath;
    }

    /*
    returns true at once if a neighbouring cell is free land; otherwise hides a neighbouring player detachment
     */
    private boolean isAccessCellForSelected(Cell cell) {
        // The hidden detachment index is reset first, so one hidden on an earlier tap is not kept
        // when a free neighbour is found.
        UserSettingsController.getInstance().setHideDetachment(-1);
        // Cells are indexed [column][row], with rows 0 to 17 and columns 0 to 9. A neighbour is
        // free when it is neither Sea nor Lake and has detachment index -1.
        if ((cell.getRow() + 1 <= 17 && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()][cell.getRow()+1].getIndexDetachment() == -1)) {
            return true;
        }
        if ((cell.getRow() - 1 >= 0 && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()][cell.getRow()-1].getIndexDetachment() == -1)) {
            return true;
        }
        if ((cell.getColumn() - 1 >= 0 && cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()-1][cell.getRow()].getIndexDetachment() == -1)) {
            return true;
        }
        if ((cell.getColumn() + 1 <= 9 && cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Sea && cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getGround() != TypeObjects.Lake && cellController.getCells()[cell.getColumn()+1][cell.getRow()].getIndexDetachment() == -1)) {
            return true;
        }
        // Without a free neighbour, a player detachment next to the cell is looked up instead,
        // starting with the row above.
        Detachment detachment = cell.getRow() + 1 <= 17
                ? getDetachmentByIndex(cellController.getCells()[cell.getColumn()][cell.getRow() + 1].getIndexDetachment(), Side.PLAYER)
                : null;
        if (detachment == null && cell.getColumn() - 1 >= 0) {
            detachment = getDetachmentByIndex(cellController.getCells()[cell.getColumn() - 1][cell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (detachment == null && cell.getColumn() + 1 <= 9) {
            detachment = getDetachmentByIndex(cellController.getCells()[cell.getColumn() + 1][cell.getRow()].getIndexDetachment(), Side.PLAYER);
        } else if (detachment == null && cell.getRow() - 1 >= 0) {
            detachment = getDetachmentByIndex(cellController.getCells()[cell.getColumn()][cell.getRow() - 1].getIndexDetachment(), Side.PLAYER);
        }
        if (detachment != null) {
            /* hide the neighbouring player detachment and remember it */
            UserSettingsController.getInstance().setHideDetachment(detachment.getCellDetachment().getIndexDetachment());
            // Guns are indexed with i, so they must match the info entries one to one.
            for (int i = 0; i < detachment.getInfo().size(); i++) {
                detachment.getInfo().get(i).setRender(false);
                detachment.getInfo().get(i).setVisible(false);
                if (detachment.getGuns().size() > 0) {
                    detachment.getGuns().get(i).setVisible(false);
                    detachment.getGuns().get(i).setRender(false);
                }
            }
            detachment.getTestDecalActors().setRender(false);
            detachment.getTestDecalActors().updateUI();
            // This flag, together with the index saved above, records that a player detachment was
            // hidden.
            interactiveController.hideUserDetachment = true;
        }
        return true;
    }
}
