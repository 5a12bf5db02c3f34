/*
 * Keeps one military detachment: a list of per-unit InstancedInfo records, an optional parallel
 * list of weapon instances, and, while the detachment is shown as skinned models, a parallel list
 * of Objects built from those records. Setters for act, direction, steps and army potential push
 * the value into every unit record and refresh the TestDecalActor label where one is attached.
 * addBones and addOnlyBones create one model per unit and hide the unit instances; removeBones
 * shows them again, places the weapons, and uses updatePosition to copy model translations back
 * into the units before GameController restores its state. The lists info, models and guns are
 * read with the same index i, so their orders must stay aligned. Destroyed-unit totals live in the
 * store from GameEngineController.getShared(), keyed by the cell's detachment index.
 */
package com.garvavo.kievanrus.libgdx.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers.GameController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.TestDecalActor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.concurrent.CopyOnWriteArrayList;

public class Detachment implements Disposable {
	private TypeObjects typeObjects;
	private Act act;
	private Effect effect;
	private String idAnim;
	private int key;
	private TestDecalActor testDecalActor;
	/**
	 * Skinned models, one per unit while bones are on; entry i is built from info entry i, so both
	 * lists share an index.
	 */
	private CopyOnWriteArrayList<Objects> models;
	/**
	 * Unit records in insertion order; the single-unit addUnitsToDetachment stores each unit's
	 * index here as its number in the detachment.
	 */
	private CopyOnWriteArrayList<InstancedInfo> info;
	/**
	 * Weapon instances read as guns.get(i) for the same i as info and models whenever the list is
	 * non-empty, so it needs at least as many entries as they do.
	 */
	private CopyOnWriteArrayList<InstancedInfo> guns;
	/**
	 * Set by addBones and cleared at the end of removeBones.
	 */
	private boolean isAddBones;
	/**
	 * Starts at -1 so setArmyPotential can tell the first positive assignment from later ones.
	 */
	private BigInteger armyPotential;
	private int startOffset;
	private int endOffset;
	private float time;
	private ControlPointOnMap controlPointOnMap;
	private Cell cellDetachment;
	private Position direction;
	private int totalDestroyedUnits;
	private Side side;
	private boolean isEffectSpy;
	private int countryId;
	/**
	 * Lost health in hundreds of potential points, split evenly across the units by
	 * setArmyPotential.
	 */
	private float hpNormalize;
	/**
	 * Running sum of each unit's starting potential, built up by updateHpDetachment.
	 */
	private BigDecimal startTotalArmyPotential;

	public boolean isAllowed() {
		return isAllowed;
	}

	public void setAllowed(boolean allowed) {
		isAllowed = allowed;
	}

	/**
	 * True from the constructor until setAllowed changes it.
	 */
	private boolean isAllowed;

	public Detachment() {
		// Post-increments the shared counter, so each new detachment takes the next number; setKey
		// can overwrite it later.
		this.key = ConstantsMap.Key++;
		this.models = new CopyOnWriteArrayList<>();
		this.info = new CopyOnWriteArrayList<>();
		// -1 marks the potential as never set.
		this.armyPotential = BigInteger.valueOf(-1);
		this.guns = new CopyOnWriteArrayList<>();
		this.controlPointOnMap = new ControlPointOnMap();
		this.isAllowed = true;
		// info is still empty here, so this only stores the act.
		setAct(Act.WAIT);
		// -1 until setTime assigns a real value.
		this.time = -1f;
		this.isEffectSpy = false;
		this.startTotalArmyPotential = BigDecimal.ZERO;
	}

	public void setTypeObjects(TypeObjects typeObjects) {
		this.typeObjects = typeObjects;
	}

	public TypeObjects getTypeObjects() {
		return this.typeObjects;
	}

	public void setTime(float time) {
		this.time = time;
	}

	public float getTime() {
		return time;
	}

	public String getIdAnim() {
		return idAnim;
	}

	public void setIdAnim(String idAnim) {
		this.idAnim = idAnim;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public void setTotalDestroyedUnits(int units) {
		// Adds to the stored total instead of replacing it: with 4 stored and units = 3, 7 is
		// written back. Needs a cell, because the key is its detachment index followed by
		// "totalDead".
		totalDestroyedUnits = GameEngineController.getShared().getInt(String.valueOf(getCellDetachment().getIndexDetachment()) + "totalDead", 0);
		totalDestroyedUnits += units;
		// apply() queues the write rather than waiting for it; the field already holds the new
		// total for this object.
		GameEngineController.getShared().edit().putInt(String.valueOf(getCellDetachment().getIndexDetachment()) + "totalDead", totalDestroyedUnits).apply();
	}

	public int getTotalDestroyedUnits() {
		// Always re-reads the store, so the field is only a cache of the last read.
		totalDestroyedUnits = GameEngineController.getShared().getInt(String.valueOf(getCellDetachment().getIndexDetachment()) + "totalDead", 0);
		return totalDestroyedUnits;
	}

	public int getCountryId() {
		return this.countryId;
	}

	public void setCountryId(int countryId) {
		this.countryId = countryId;
	}

	public void setArmyPotential(BigInteger armyPotential) {
		// Only a strictly positive value takes this branch; zero or negative input is clamped to
		// zero below.
		if (armyPotential.compareTo(BigInteger.ZERO) > 0) {
			// Skipped on the first positive assignment, when the field still holds -1, so
			// hpNormalize keeps its old value (0 at start). Example: start total 1000, new
			// potential 400, gives (1000 - 400) / 100 = 6.00000.
			if (this.armyPotential.compareTo(BigInteger.valueOf(-1)) > 0) {
				hpNormalize = startTotalArmyPotential
						.subtract(new BigDecimal(armyPotential))
						.divide(new BigDecimal(100), 5, RoundingMode.HALF_UP).floatValue();
			}
			this.armyPotential = armyPotential;
			// Splits both values evenly; with 3 units and the example above each gets partHp 2.0
			// and part potential 133.33333. With no units the loop never runs, so there is no
			// division by zero.
			for (InstancedInfo instancedInfo : info) {
				instancedInfo.setPartHp(hpNormalize / getInfo().size());
				instancedInfo.setPartDetachmentPotential(new BigDecimal(this.armyPotential).divide(new BigDecimal(getInfo().size()), 5, RoundingMode.HALF_UP));
			}
		} else {
			// Every unit is set to zero health and zero potential, and the label will show 0.
			this.armyPotential = BigInteger.ZERO;
			hpNormalize = 0;
			for (InstancedInfo instancedInfo : info) {
				instancedInfo.setPartHp(0);
				instancedInfo.setPartDetachmentPotential(BigDecimal.ZERO);
			}
		}
		// The label shows the clamped or new potential as text.
		if (testDecalActor != null) {
			testDecalActor.setCount(String.valueOf(this.armyPotential));
			testDecalActor.updateUI();
		}
	}

	public BigInteger getArmyPotential() {
		return armyPotential;
	}

	public CopyOnWriteArrayList<InstancedInfo> getInfo() { return info; }

	public Act getAct() {
		return act;
	}

	/**
	 * Every unit record gets the same act as the detachment.
	 */
	public void setAct(Act act) {
		this.act = act;
		for (InstancedInfo instancedInfo : info) {
			instancedInfo.setAct(act);
		}
	}

	public Effect getEffect() {
		return effect;
	}

	public void setEffect(Effect effect) {
		// Switching to NONE also clears the effect on the label before the field changes.
		if (effect == Effect.NONE && testDecalActor != null) {
			testDecalActor.setNoneEffect();
		}
		this.effect = effect;
	}

	public boolean isAddBones() {
		return isAddBones;
	}

	public void setAddBones(boolean addBones) {
		isAddBones = addBones;
	}

	public CopyOnWriteArrayList<Objects> getModels() {
		return models;
	}

	/**
	 * Adds each unit's starting potential onto the current sum; the sum is not reset here, so each
	 * call adds the parts again. setArmyPotential reads this sum for hpNormalize.
	 */
	public void updateHpDetachment() {
		if (testDecalActor != null) {
			testDecalActor.updateUI();
		}
		for (InstancedInfo instancedInfo : info) {
			startTotalArmyPotential = startTotalArmyPotential.add(instancedInfo.getPartStartArmyPotential());
		}
	}

	public void setCellDetachment(Cell cellDetachment) {
		this.cellDetachment = cellDetachment;
		// Units take the new cell only when the interactive controller's step is -1; otherwise
		// only the detachment's own cell changes.
		if (GameController.ourInstance().interactiveController.getStep() == -1) {
			for (InstancedInfo instancedInfo : info) {
				instancedInfo.setCurrentCell(cellDetachment);
			}
		}
	}

	public Side getSide() {
		return side;
	}

	public void setSide(Side side) {
		this.side = side;
	}

	public Position getDirection() {
		return direction;
	}

	public void setDirection(Position direction) {
		this.direction = direction;
		for (InstancedInfo instancedInfo : info) {
			instancedInfo.setDirection(direction);
		}
	}

	/**
	 * Default step count before any setter runs.
	 */
	private int countStep = 6;

	public int getCountStep() {
		return countStep;
	}

	public void setCountStep(int countStep) {
		// Pushes the count to every unit and updates the label at once on the calling thread.
		this.countStep = countStep;
		for (InstancedInfo instancedInfo : info) {
			instancedInfo.setSteps(countStep);
		}
		if (testDecalActor != null) {
			testDecalActor.setCountSteps(countStep);
			testDecalActor.updateUI();
		}
	}

	/**
	 * Assigns the count rather than adding to it, like setCountStep, but posts the label update to
	 * the libGDX render thread through Gdx.app.postRunnable.
	 */
	public void addSteps(int countStep) {
		this.countStep = countStep;
		for (InstancedInfo instancedInfo : info) {
			instancedInfo.setSteps(countStep);
		}
		if (testDecalActor != null) {
			testDecalActor.setCountSteps(this.countStep);
			Gdx.app.postRunnable(() -> testDecalActor.updateUI());
		}
	}

	public Cell getCellDetachment() {
		return cellDetachment;
	}

	public void setTestDecalActor(TestDecalActor testDecalActor) {
		this.testDecalActor = testDecalActor;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public TestDecalActor getTestDecalActors() {
		return testDecalActor;
	}

	public void hide() {
		// Hides each unit and, when guns exist, the gun with the same index; the label's render
		// flag is switched off on each pass.
		for (int i = 0; i < info.size(); i++) {
			info.get(i).setRender(false);
			info.get(i).setVisible(false);
			getTestDecalActors().setRender(false);
			if (getGuns().size() > 0) {
				getGuns().get(i).setRender(false);
				getGuns().get(i).setVisible(false);
			}
		}
	}

	public boolean isEffectSpy() {
		return isEffectSpy;
	}

	public void setEffectSpy(boolean effectSpy) {
		isEffectSpy = effectSpy;
	}

	public void addUnitsToDetachment(InstancedInfo newCell) {
		if (newCell != null) {
			// The first unit added supplies the detachment's cell if none is set yet.
			if (cellDetachment == null) {
				cellDetachment = newCell.getCurrentCell();
			}
			info.add(newCell);
			// Side and direction are copied at add time, so they should be set before units are
			// added.
			newCell.setSide(side);
			newCell.setDirection(direction);
			// The unit's number is its zero-based index in info.
			newCell.setNumberUnitsOnDetachment(info.size() - 1);
			// Player riders numbered 0 or 1 shift 75 along x; every bot rider shifts -70; a bot
			// boat is placed 200 along x and 180 along z from the cell.
			if (newCell.getTypeObjects() == TypeObjects.Rider && (newCell.getNumberUnitsOnDetachment() == 0 || newCell.getNumberUnitsOnDetachment() == 1) && side == Side.PLAYER) {
				newCell.getPosition().x += 75f;
			} else if (newCell.getTypeObjects() == TypeObjects.Rider && side == Side.BOT) {
				newCell.getPosition().x -= 70;
			} else if (newCell.getTypeObjects() == TypeObjects.Boat && side == Side.BOT) {
				Vector3 positionBoat = new Vector3(newCell.getPosition());
				positionBoat.z = getCellDetachment().getZ() + 180f;
				positionBoat.x = getCellDetachment().getX() + 200f;
				newCell.setPosition(positionBoat);
			}
		}
	}

	public void addUnitsToDetachment(CopyOnWriteArrayList<InstancedInfo> infos) {
		if (infos != null) {
			// Bulk adds copy no side, direction or unit number.
			info.addAll(infos);
		}
	}

	public CopyOnWriteArrayList<InstancedInfo> getGuns() {
		return guns;
	}

	public void addGun(InstancedInfo gun) {
		// A new gun is rendered and visible at once.
		guns.add(gun);
		gun.setRender(true);
		gun.setVisible(true);

	}

	/**
	 * Leaves model mode. With models present it walks the models; with none it walks the units.
	 * Each path shows the units, sets each gun at the hand point for the facing (RIGHT, LEFT, TOP,
	 * or bottom for any other value), then runs the same controller steps.
	 */
	public void removeBones(boolean isSelectDetach) {
	if (models.size() > 0) {
		for (int i = 0; i < models.size(); i++) {
			if (i <= info.size() - 1) {
				info.get(i).setRender(true);
				info.get(i).setVisible(true);
				if (i <= guns.size() - 1) {
					Vector3 gunsPos = direction == Position.RIGHT ? controlPointOnMap.getPositionRightHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()) :
							direction == Position.LEFT ? controlPointOnMap.getPositionLeftHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()) :
									direction == Position.TOP ? controlPointOnMap.getPositionTopHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()) :
											controlPointOnMap.getPositionBottomHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
					// Siege weapons and boats leave their gun position unchanged.
					if (info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon && info.get(i).getTypeObjects() != TypeObjects.Boat) {
						guns.get(i).setPosition(gunsPos);
					}
				}
			}
			// Turning is skipped for boats and siege weapons.
			if (getTypeObjects() != TypeObjects.Boat && getTypeObjects() != TypeObjects.Siege_Weapon) {
				models.get(i).transform.getRotation(new Quaternion()).setFromAxis(Vector3.Y, controlPointOnMap.getDegreesByDirection(getDirection(), getTypeObjects()));
				// In this branch the type is never Siege_Weapon, so the call resolves to (0, -π/2,
				// direction angle × 0.017453292), which converts degrees to radians.
				info.get(i).setRotate(getTypeObjects() == TypeObjects.Siege_Weapon ? (float) (Math.PI * 1.5) : 0, getTypeObjects() == TypeObjects.Siege_Weapon ? (controlPointOnMap.getDegreesByDirection(getDirection(), getTypeObjects()) +
						90f) * 0.017453292f : (float) -(Math.PI / 2f),
						getTypeObjects() == TypeObjects.Siege_Weapon ? 0 : controlPointOnMap.getDegreesByDirection(getDirection(), getTypeObjects()) * 0.017453292f);
			}
		}
		// Uses info.get(0), so at least one unit must exist to deselect.
		if (isSelectDetach) {
			GameController.ourInstance().removeSelectedDetachment(info.get(0).getTypeObjects(), this);
		}
		// updatePosition must run before the bounding boxes are rebuilt, since the boxes use the
		// positions it copies from the models.
		GameController.ourInstance().fighting = false;
		GameController.ourInstance().comeBackLastCellPrevValues(this);
		updatePosition();
		for (InstancedInfo infoAfterBones : getInfo()) {
			infoAfterBones.updateBoundingBox();
		}
		GameController.ourInstance().backPosition(this);
	} else if (info.size() > 0) {
		for (int i = 0; i < info.size(); i++) {
			info.get(i).setRender(true);
			info.get(i).setVisible(true);
			if (i <= guns.size() - 1) {
				Vector3 gunsPos = direction == Position.RIGHT ? controlPointOnMap.getPositionRightHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()) :
						direction == Position.LEFT ? controlPointOnMap.getPositionLeftHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()) :
								direction == Position.TOP ? controlPointOnMap.getPositionTopHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()) :
										controlPointOnMap.getPositionBottomHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());

				if (info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon && info.get(i).getTypeObjects() != TypeObjects.Boat) {
					guns.get(i).setPosition(gunsPos);
				}
			}
		}
		if (isSelectDetach) {
			GameController.ourInstance().removeSelectedDetachment(info.get(0).getTypeObjects(), this);
		}
		GameController.ourInstance().fighting = false;
		GameController.ourInstance().comeBackLastCellPrevValues(this);
		updatePosition();
		for (InstancedInfo infoAfterBones : getInfo()) {
			infoAfterBones.updateBoundingBox();
		}
		GameController.ourInstance().backPosition(this);
	}
	// Cleared on every path, including when both lists are empty.
	isAddBones = false;
}

	/**
	 * Deselects the detachment, then turns the turn button on only when the activity exists,
	 * isActive() is 0 and all animations have ended.
	 */
	public void GL20Update() {
		GameController.ourInstance().removeSelectedDetachment(getTypeObjects(), this);
		if (Map3DActivity.instance != null) {
			if (GameController.ourInstance().isActive() == 0 && GameController.ourInstance().isAllAnimationEnded()) {
				Map3DActivity.instance.enabledTurnButton();
			}
		}
	}

	/**
	 * Copies each model's translation into the matching unit, adding back height offsets: spearmen
	 * +110 and riders +80 reverse the -110 and -80 from addBones. A rider numbered 2 in a
	 * three-unit detachment on a hill gets +130 instead.
	 */
	public void updatePosition() {
		for (int i = 0; i < models.size(); i++) {
			// A fresh vector is filled, so changing pos never alters the model transform.
			Vector3 pos = models.get(i).transform.getTranslation(new Vector3());
			if (i <= info.size() - 1) {
			if (info.get(i).getTypeObjects() == TypeObjects.Spearmen) {
				pos.y += 110f;
			} else if (info.get(i).getTypeObjects() == TypeObjects.Rider || info.get(i).getTypeObjects() == TypeObjects.Archer) {
				if (info.get(i).getTypeObjects() == TypeObjects.Rider) {
					if (info.get(i).getNumberUnitsOnDetachment() == 2 && getCellDetachment().getGround() == TypeObjects.Hill && info.size() == 3) {
						pos.y += 130f;
					} else {
						pos.y += 80f;
					}
				} else {
					// A lone archer on a hill gets +140, one of two gets +80; archers elsewhere
					// keep the model height.
					if (models.size() == 2 && getCellDetachment().getGround() == TypeObjects.Hill) {
						pos.y += 80f;
					}
					if (models.size() == 1 && getCellDetachment().getGround() == TypeObjects.Hill) {
						pos.y += 140f;
					}
				}
			} else if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
				// Siege weapons shift by facing: LEFT moves z by -40, TOP moves x by -40, any
				// other facing moves x by +30 and z by -20.
				if (direction == Position.LEFT) {
					pos.z -= 40f;
				} else if (direction == Position.TOP) {
					pos.x -= 40f;
				} else {
					pos.x += 30f;
					pos.z -= 20f;
				}
			} else if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
				// Boats get a fixed height of 55 whatever the model height.
				pos.y = 55f;
			}
				info.get(i).setPosition(pos);
			}
			// guns.get(i) and info.get(i) are read for every model index here, outside the size
			// check above, so guns and info must be at least as long as models.
			if (guns.size() > 0) {
				if (direction == Position.RIGHT) {
					guns.get(i).setPosition(controlPointOnMap.getPositionRightHand(pos, info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
				} else if (direction == Position.LEFT) {
					guns.get(i).setPosition(controlPointOnMap.getPositionLeftHand(pos, info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
				} else if (direction == Position.TOP) {
					guns.get(i).setPosition(controlPointOnMap.getPositionTopHand(pos, info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
				} else {
					guns.get(i).setPosition(controlPointOnMap.getPositionBottomHand(pos, info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
				}
				// The gun tilt depends on the first unit's type and the facing; 0.5235988 is 30°
				// and 1.5707964 is 90° in radians.
				if (direction == Position.TOP && (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider)) {
					guns.get(i).setRotate(0f, 0.5235988f, 0f);
				} else if (direction == Position.DOWN && (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider)) {
					guns.get(i).setRotate(0f, -0.5235988f, 0f);
				} else if (direction == Position.LEFT && (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider)) {
					guns.get(i).setRotate(-0.5235988f, 0f, 0f);
				} else if (((getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider))) {
					guns.get(i).setRotate(0.5235988f, 0f, 0f);
				} else if (direction == Position.TOP && getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen) {
					guns.get(i).setRotate(0f, 1.5707964f, 0f);
				} else if (direction == Position.DOWN && getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen) {
					guns.get(i).setRotate(0f, -1.5707964f, 0f);
				} else if (direction == Position.LEFT && getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen) {
					guns.get(i).setRotate(-1.5707964f, 0f, 0f);
				} else if (getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen) {
					guns.get(i).setRotate(1.5707964f, 0f, 0f);
				} else if ((direction == Position.TOP || direction == Position.DOWN) && getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
					guns.get(i).setRotate(-1.5707964f, 1.5707964f, 0f);
				} else if (getInfo().get(0).getTypeObjects() == TypeObjects.Archer) {
					// Archers facing sideways get a further 0.08726646 radians, which is 5°.
					guns.get(i).setRotate(-1.5707964f, 0f, 0.08726646f);
				}
			}
			}
	}

	/**
	 * Enters model mode and adds the detachment to the controller's selection.
	 */
	public void addBones() {
		isAddBones = true;
		if (testDecalActor != null) {
			testDecalActor.setRender(true);
		}
		// Models are built only when the counts differ; one is appended for every unit, so index
		// alignment needs models to be empty first, as removeModels leaves it.
		if (info.size() != models.size()) {
			for (int i = 0; i < info.size(); i++) {
				Matrix4 matrix4 = new Matrix4();
				Objects obj;
					if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
						// Each model takes the first unit's type as its detachment type, and its
						// own unit record; riders get a Rider here, unlike in addOnlyBones.
						obj = new Boat(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
					} else if (info.get(i).getTypeObjects() == TypeObjects.Rider) {
						obj = new Rider(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
					} else if (info.get(i).getTypeObjects() == TypeObjects.Archer || info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
						if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
							obj = new Catapult(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
						} else {
							obj = new Archer(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), i, info.get(i));
						}
					} else {
						obj = new Objects(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
					}
				obj.setTexture(TextureFactory.ourInstance().getTextureByType(info.get(i).getTypeObjects(), null));
				// The height is lowered here and restored by updatePosition: spearmen -110, riders
				// -80, boats set to 45, a lone archer +50.
				Vector3 pos = info.get(i).getPosition();
					if (info.get(i).getTypeObjects() == TypeObjects.Spearmen) {
						pos.y -= 110f;
					} else if (info.get(i).getTypeObjects() == TypeObjects.Rider) {
						pos.y -= 80f;
					} else if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
						pos.y = 45f;
					} else if (info.size() == 1 && info.get(i).getTypeObjects() == TypeObjects.Archer) {
						pos.y += 50f;
					}
				info.get(i).setPosition(pos);
				models.add(obj);
				// Any act other than null, DEAD or TEST becomes LIVE.
				if (info.get(i).getAct() != null && info.get(i).getAct() != Act.DEAD && info.get(i).getAct() != Act.TEST) {
					info.get(i).setAct(Act.LIVE);
				}
					if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && getInfo().get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
						obj.setTorch();
					}
				Vector3 vec3 = new Vector3();
				// Bots face -90 and players 90; boats instead use -315 for players and 225 (-135 +
				// 360) for bots.
				float rotate = getSide() == Side.BOT ? -90 : 90;
					if (side == Side.PLAYER && info.get(i).getTypeObjects() == TypeObjects.Boat) {
						rotate = -315;
					} else if (side == Side.BOT && info.get(i).getTypeObjects() == TypeObjects.Boat) {
						rotate = -135 + 360;
					}
					// Scale comes from the first unit's type; any type not listed, such as a siege
					// weapon, gets 1.05.
					if (info.get(0).getTypeObjects() == TypeObjects.Rider) {
						vec3.set(0.53625f, 0.53625f, 0.53625f);
					} else if (info.get(0).getTypeObjects() == TypeObjects.Swordsman) {
						vec3.set(0.315f, 0.315f, 0.315f);
					} else if (info.get(0).getTypeObjects() == TypeObjects.Archer || info.get(0).getTypeObjects() == TypeObjects.Spearmen) {
						vec3.set(0.33749998f, 0.33749998f, 0.33749998f);
					} else if (info.get(0).getTypeObjects() == TypeObjects.Boat) {
						vec3.set(0.345f, 0.345f, 0.345f);
					} else {
						vec3.set(1.05f, 1.05f, 1.05f);
					}
					// The transform is built as rotation about the first Euler axis, then
					// translation, then scale.
					models.get(i).transform.setFromEulerAngles(rotate, 0f, 0f).setTranslation(pos).scale(vec3.x, vec3.y, vec3.z);
					if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && getInfo().get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
						obj.getUnitsTorch().transform.setFromEulerAngles(180f, 0f, 0f).scale(15f, 15f, 15f);
					}
				// The unit instance is hidden while its model is drawn.
				info.get(i).setRender(false);
				info.get(i).setVisible(false);
			}
		} else {
			for (int i = 0; i < info.size(); i++) {
				info.get(i).setRender(false);
				info.get(i).setVisible(false);
			}
		}
		// Needs at least one unit, since it reads info.get(0).
		GameController.ourInstance().addSelectedDetachment(info.get(0).getTypeObjects(), this);
	}

	/**
	 * Builds models like addBones without setting the flag, touching the label or selecting the
	 * detachment, and it also shows the guns at each index.
	 */
	public void addOnlyBones() {
		if (info.size() != models.size()) {
			for (int i = 0; i < info.size(); i++) {
				Matrix4 matrix4 = new Matrix4();
				Objects obj;
				// Riders get a plain Objects here rather than a Rider.
				if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
					obj = new Boat(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
				} else if (info.get(i).getTypeObjects() == TypeObjects.Archer || info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
					if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
						obj = new Catapult(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
					} else {
						obj = new Archer(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), i, info.get(i));
					}
				} else {
					obj = new Objects(info.get(0).getTypeObjects(), matrix4, info.get(i).getCurrentCell(), info.get(i));
				}
				obj.setTexture(TextureFactory.ourInstance().getTextureByType(info.get(i).getTypeObjects(), null));
				// Unlike addBones, pos is never passed back through setPosition here; it goes only
				// into the model transform.
				Vector3 pos = info.get(i).getPosition();
				if (info.get(i).getTypeObjects() == TypeObjects.Spearmen) {
					pos.y -= 110f;
				} else if (info.get(i).getTypeObjects() == TypeObjects.Rider) {
					pos.y -= 80f;
				} else if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
						// Siege weapons are offset by facing; other facings get no shift.
						if (direction == Position.RIGHT) {
							pos.x += 150f;
							pos.y -= 150f;
						} else if (direction == Position.LEFT) {
							pos.z += 130f;
							pos.x -= 150f;
							pos.y -= 5f;
						} else if (direction == Position.DOWN) {
							pos.x += 180f;
							pos.z -= 60f;
						} else if (direction == Position.TOP) {
							pos.x -= 100f;
							pos.z += 200f;
						}
				} else if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
					pos.z += 80f;
					pos.x -= 50f;
					pos.y -= 20f;
				}
				models.add(obj);
				// Only null and DEAD are kept; TEST becomes LIVE here, unlike in addBones.
				if (info.get(i).getAct() != null && info.get(i).getAct() != Act.DEAD) {
					info.get(i).setAct(Act.LIVE);
				}
					if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && getInfo().get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
						obj.setTorch();
					}
				Vector3 vec3 = new Vector3();
				float rotate = getSide() == Side.BOT ? -90 : 90;
				// Boats use -295 for players and 135 (-225 + 360) for bots instead of the addBones
				// angles.
				if (side == Side.PLAYER && info.get(i).getTypeObjects() == TypeObjects.Boat) {
					rotate = -295;
				} else if (side == Side.BOT && info.get(i).getTypeObjects() == TypeObjects.Boat) {
					rotate = -225 + 360;
				}
					if (info.get(0).getTypeObjects() == TypeObjects.Rider) {
						vec3.set(0.53625f, 0.53625f, 0.53625f);
					} else if (info.get(0).getTypeObjects() == TypeObjects.Swordsman) {
						vec3.set(0.315f, 0.315f, 0.315f);
					} else if (info.get(0).getTypeObjects() == TypeObjects.Archer || info.get(0).getTypeObjects() == TypeObjects.Spearmen) {
						vec3.set(0.33749998f, 0.33749998f, 0.33749998f);
					} else if (info.get(0).getTypeObjects() == TypeObjects.Boat) {
						vec3.set(0.345f, 0.345f, 0.345f);
					} else {
						vec3.set(1.05f, 1.05f, 1.05f);
					}
					models.get(i).transform.setFromEulerAngles(rotate, 0f, 0f).setTranslation(pos).scale(vec3.x, vec3.y, vec3.z);
					if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && getInfo().get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
						obj.getUnitsTorch().transform.setFromEulerAngles(180f, 0f, 0f).scale(15f, 15f, 15f);
					}
				info.get(i).setRender(false);
				info.get(i).setVisible(false);
				// guns.get(i) is read for every unit index, so guns needs as many entries as info.
				if (guns.size() > 0) {
					guns.get(i).setRender(true);
					guns.get(i).setVisible(true);
				}
			}
		} else {
			for (int i = 0; i < info.size(); i++) {
				info.get(i).setRender(false);
				info.get(i).setVisible(false);
				if (guns.size() > 0) {
					guns.get(i).setRender(true);
					guns.get(i).setVisible(true);
				}
			}
		}
	}

	@Override
	public void dispose() {
		for (Objects instance : models) {
		}
		models.clear();
		info.clear();
		effect = null;
		if (testDecalActor != null) {
			testDecalActor.dispose();
		}
	}

	/**
	 * Drops only the models, so the next addBones or addOnlyBones rebuilds them from info.
	 */
	public void removeModels() {
		for (Objects instance : models) {
		}
		models.clear();
	}
}
