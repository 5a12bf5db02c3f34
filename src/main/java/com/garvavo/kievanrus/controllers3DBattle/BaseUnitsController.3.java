package com.garvavo.kievanrus.controllers3DBattle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.Timer;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.ExtendAnimationController;
import com.garvavo.kievanrus.libgdx.Map3DConstants;
import com.garvavo.kievanrus.libgdx.model3DBattle.ControlPointOnMap;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.libgdx.model3DBattle.InstancedInfo;
import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaseUnitsController implements ExtendAnimationController.AnimationListener, Disposable {

    /**
     * Controller has:
     * 1) dispose
     * 2) timers
     * 3) ExtendAnimationController
     */

    public EnumMap<Side, CopyOnWriteArrayList<Detachment>> baseCollections = new EnumMap<>(Side.class);
    private ControlPointOnMap controlPointOnMap = ControlPointOnMap.ourInstance();

    private Timer.Task task;
    private Timer.Task forFight;
    private Timer.Task fireTask;
    private Timer.Task move;

    /**
     * Recomputes every unit's position from its control point for the detachment's direction, cell
     * and size. It then adds height offsets by ground and type, and places each weapon relative to
     * its unit.
     */
    private void correctPositionAfterMove(Detachment detachment) {
        for (int i = 0; i < detachment.getInfo().size(); i++) {
            Vector3 vector3 = controlPointOnMap.getControlPointUnits(detachment.getDirection(), detachment.getInfo().get(i).getNumberUnitsOnDetachment()
                    , detachment.getInfo().get(i).getCurrentCell(), detachment.getInfo().size(), detachment.getInfo().get(i).getTypeObjects());
            if (detachment.getTypeObjects() != TypeObjects.Siege_Weapon) {
                if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                    // A Rider with unit number 2 on a hill takes this offset before any
                    // detachment-size check, so it ignores the size branches below.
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

                // Siege weapons get no height offset here, and RIGHT gets no x/z shift.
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
            // This hill lift applies to every unit, siege weapons included, and stacks on the
            // offsets above. For example, a lone Rider on a hill gets 130 + 20 = 150.
            if (detachment.getCellDetachment().getGround() == TypeObjects.Hill) {
                vector3.y += +20;
            }
            // Each unit's position is stored before its weapon is placed, because the hand
            // position below is computed from getInfo().get(i).getPosition(). Moving this line
            // after the weapon block would place weapons from the unit's old position.
            detachment.getInfo().get(i).setPosition(vector3);
            // With null or empty guns, only unit positions are updated.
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
                if (detachment.getTypeObjects() == TypeObjects.Rider && detachment.getInfo().size() == 3) {
                    vector3.y += 30;
                }
                // Guns are indexed with the same i as info, so the guns list must hold at least as
                // many entries as info, or this throws IndexOutOfBoundsException.
                detachment.getGuns().get(i).setPosition(vector3);
            }
        }
    }

    /**
     * Returns without change when there is no map or no list for the side.
     */
    public void addSteps(Side side) {
        if (baseCollections == null || baseCollections.get(side) == null) {
            return;
        }
        // CopyOnWriteArrayList iterates over a snapshot, so detachments added during this loop get
        // no steps this call.
        for (Detachment detachment : baseCollections.get(side)) {
            detachment.setAllowed(true);
            detachment.addSteps(Map3DConstants.getStepsByType(detachment.getTypeObjects()));
        }
    }

    protected void setDefaultPositionDetachment(Detachment detachment) {
        // The previous cell values are restored before the detachment is reoriented to its cell.
        GameController.ourInstance().comeBackLastCellPrevValues(detachment);
        switchDirection(detachment.getCellDetachment(), detachment);
    }

    /**
     * Cancels and clears all four tasks, so a repeated call does nothing.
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

}
