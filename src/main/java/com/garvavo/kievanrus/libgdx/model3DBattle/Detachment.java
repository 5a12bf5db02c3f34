/*
 * Groups unit instances (InstancedInfo) on one map cell with their weapons, plus one skeletal
 * model (Objects) per unit while the detachment is shown in full. The setters for act, effect,
 * direction, steps and cell push each new value to every unit, and some also refresh the floating
 * decal label. addBones builds the models and hides the instanced units, then registers the
 * detachment with GameController; removeBones shows the units again, realigns weapons and hands
 * position restore back to GameController. The lists info, models and guns are read with the same
 * index i, so entry i of each belongs to the same soldier. Army potential is split evenly across
 * units, and the kill count is kept in the store from GameEngineController.getShared(), keyed by
 * the cell's detachment index.
 */
package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.TextureFactory;
import com.garvavo.kievanrus.helperClass.TestDecalActor;
import com.garvavo.kievanrus.libgdx.Map3DConstants;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.concurrent.CopyOnWriteArrayList;

public class Detachment implements Disposable {

    private Side side;
    private Position direction;
    private Act act;
    /**
     * Besides being stored here, the effect is copied to every unit by setEffect and drives the
     * decal's icon.
     */
    private Effect effect;

    /**
     * Set by setCellDetachment, or taken from the first joined unit when still null; its index
     * keys the kill counter and its ground picks weapon positions and height offsets, so most
     * methods need it non-null.
     */
    private Cell cellDetachment;
    private TypeObjects typeObjects;
    /**
     * True from addBones until removeBones; addOnlyBones leaves it untouched.
     */
    private boolean isAddBones;
    private TestDecalActor testDecalActor;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean isEffectSpy;

    /**
     * Cache of the stored kill count; every read and write goes back to the shared store first.
     */
    private int totalDestroyedUnits;

    //how many turn
    private int countStep = 6;
    //detachment id
    private int key = Map3DConstants.Key++;

    /**
     * When filled by addBones, models.get(i) is the skeleton for info.get(i); updatePosition and
     * removeBones rely on that pairing.
     */
    private CopyOnWriteArrayList<Objects> models = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<InstancedInfo> info = new CopyOnWriteArrayList<>();

    /**
     * -1 means "never set": setArmyPotential skips the hpNormalize step on the first positive
     * value, and once a value is stored it is never negative again.
     */
    private BigInteger armyPotential = BigInteger.valueOf(-1);
    /**
     * Weapon instances. Whenever this list is non-empty, guns.get(i) is read for each unit index,
     * so it must then hold at least as many entries as info.
     */
    private CopyOnWriteArrayList<InstancedInfo> guns = new CopyOnWriteArrayList<>();
    /**
     * Supplies hand positions, per-index unit positions and facing angles from direction, unit
     * type and ground.
     */
    private ControlPointOnMap controlPointOnMap = new ControlPointOnMap();
    private String idAnim;
    /**
     * Lost strength divided by 100, kept to five decimals; set to 0 when the detachment is wiped
     * out.
     */
    private float hpNormalize;
    private boolean isAllowed = true;
    /**
     * Starts at zero and only grows, by each unit's start potential, in updateHpDetachment;
     * hpNormalize measures losses against it.
     */
    private BigDecimal startTotalArmyPotential;

    public Detachment() {
        // info is still empty here, so setAct only stores WAIT and reaches no unit.
        this.setAct(Act.WAIT);
        this.isEffectSpy = false;
        this.startTotalArmyPotential = BigDecimal.ZERO;
    }

    public void setTypeObjects(TypeObjects typeObjects){
        this.typeObjects = typeObjects;
    }

    public TypeObjects getTypeObjects(){
        return typeObjects;
    }

    public String getIdAnim() {
        return idAnim;
    }

    public void setIdAnim(String idAnim) {
        this.idAnim = idAnim;
    }

    public void setTotalDestroyedUnits(int totalDestroyedUnits){
        // Adds to the stored total instead of replacing it: with 3 stored under "<index>totalDead"
        // and an argument of 2, the field and the store both become 5. The key comes from the
        // cell, so setCellDetachment must have run first.
        this.totalDestroyedUnits = GameEngineController.getShared().getInt(String.valueOf(getCellDetachment().getIndexDetachment()).concat("totalDead"), 0);
        this.totalDestroyedUnits = this.totalDestroyedUnits + totalDestroyedUnits;
        GameEngineController.getShared().edit().putInt(String.valueOf(getCellDetachment().getIndexDetachment()).concat("totalDead"), this.totalDestroyedUnits).apply();
    }

    public int getTotalDestroyedUnits(){
        // Re-reads the store on every call, so it also reflects counts written by any other
        // detachment whose cell has the same index.
        this.totalDestroyedUnits = GameEngineController.getShared().getInt(String.valueOf(getCellDetachment().getIndexDetachment()).concat("totalDead"), 0);
        return totalDestroyedUnits;
    }

    public void setArmyPotential(BigInteger armyPotential) {
        // Zero and negative values are handled alike: both set the potential to zero and mark
        // every unit as empty.
        if (armyPotential.compareTo(BigInteger.ZERO) > 0) {
            //detachment already exist
            if (this.armyPotential.compareTo(BigInteger.valueOf(-1)) > 0){
                // Example: start total 1000 and new value 700 give (1000 - 700) / 100 = 3.00000.
                // If updateHpDetachment never ran, the start total is 0 and the result is
                // negative.
                float hpNormalize = startTotalArmyPotential.subtract(new BigDecimal(armyPotential)).divide(new BigDecimal(100), 5, RoundingMode.HALF_UP).floatValue();
                this.hpNormalize = hpNormalize;
            }

            this.armyPotential = armyPotential;
            for (InstancedInfo instancedInfo : info){
                // Even split at five decimals, half up: 700 over 3 units gives 233.33333 each.
                // With no units the loop body never runs, so the divisor is never zero.
                instancedInfo.setPartDetachmentPotential(new BigDecimal(this.armyPotential).divide(new BigDecimal(getInfo().size()),5, RoundingMode.HALF_UP));
            }
        }else{
            // The stored value is clamped to zero, so the label below shows 0 rather than a
            // negative count.
            this.armyPotential = BigInteger.ZERO;
            hpNormalize = 0;
            //unit killed
            for (InstancedInfo instancedInfo : info){
                instancedInfo.setPartDetachmentPotential(BigDecimal.ZERO);
            }
        }
        // The label shows the clamped stored value, not the argument.
        if (testDecalActor != null){
            testDecalActor.setCount(String.valueOf(this.armyPotential));
            testDecalActor.updateUI();
        }
    }

    /**
     * set the army strength for detachment
     * @param armyPotential - new value on army strength
     */
    public void setPartDetachmentPotential(BigInteger armyPotential){
        for (InstancedInfo instancedInfo : info){
            // Only the per-unit shares change; armyPotential, hpNormalize and the label keep their
            // old values. Example: 90 over 3 units gives 30.00000 each.
            instancedInfo.setPartDetachmentPotential(new BigDecimal(armyPotential).divide(new BigDecimal(getInfo().size()),5, RoundingMode.HALF_UP));
        }
    }

    public BigInteger getArmyPotential(){
        return armyPotential;
    }

    /**
     * return detachment units models
     * @return - CopyOnWriteArrayList<InstancedInfo>
     */
    public CopyOnWriteArrayList<InstancedInfo> getInfo() {
        return info;
    }


    public Act getAct() {
        return act;
    }

    /**
     * set up animation for all unit that in detachment
     * @param act - type of animations
     */
    public void setAct(Act act) {
        // Stored first, then copied to every current unit; units joined later get no act from
        // here.
        this.act = act;
        for (InstancedInfo instancedInfo : info){
            instancedInfo.setAct(act);
        }
    }

    public Effect getEffect() {
        return effect;
    }

    /**
     * set up visual effects for all unit that in detachment
     * @param effect - type of visual effect
     */
    public void setEffect(Effect effect) {

        // Any value other than NONE, including null, takes the icon branch below. That branch
        // reads the cell's ground, so a cell must be set when a decal is attached.
        if (effect == Effect.NONE) {
            if (testDecalActor != null) {
                testDecalActor.setNoneEffect();
            }
        } else if (testDecalActor != null){
            // The decal is updated before this.effect changes, so anything it reads back through
            // getEffect() during this call sees the previous effect.
            testDecalActor.setIconEffect(cellDetachment.getGround(), this);
        }

        this.effect = effect;
        for (InstancedInfo instancedInfo : info){
            instancedInfo.setEffect(effect);
        }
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


    public void updateHpDetachment() {
        if (testDecalActor != null){
            testDecalActor.updateUI();
        }
        for (InstancedInfo instancedInfo : info){
            // Adds to the running total without resetting it, so each call adds every unit's start
            // share again. Example: three units starting at 300 add 900 per call.
            startTotalArmyPotential = startTotalArmyPotential.add(instancedInfo.getPartStartArmyPotential());
        }
    }

    /**
     * set up detachment position on map
     * @param cellDetachment - position on map
     */
    public void setCellDetachment(Cell cellDetachment) {
        this.cellDetachment = cellDetachment;
        for (InstancedInfo instancedInfo : info){
            // Each unit gets the same cell object, so the whole detachment moves between cells
            // together.
            instancedInfo.setCurrentCell(cellDetachment);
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

    /**
     * set up side of detachment
     * @param direction - type of side
     */
    public void setDirection(Position direction) {
        this.direction = direction;
        for (InstancedInfo instancedInfo : info){
            // Units joined later through the list overload keep their own direction; the
            // single-unit overload copies it at join time.
            instancedInfo.setDirection(direction);
        }
    }


    public int getCountStep() {
        return countStep;
    }

    public void setCountStep(int countStep) {
        this.countStep = countStep;
        // Refreshes the label right away on the calling thread, whereas addSteps defers the
        // refresh.
        for (InstancedInfo instancedInfo : info){
            instancedInfo.setSteps(countStep);
        }
        if (testDecalActor != null) {
            testDecalActor.setCountSteps(countStep);
            testDecalActor.updateUI();
        }
    }

    public void addSteps(int countStep) {
        // Assigns the given count rather than adding it to the current one; only the UI refresh
        // differs from setCountStep.
        this.countStep = countStep;
        for (InstancedInfo instancedInfo : info){
            instancedInfo.setSteps(countStep);
        }

        if (testDecalActor != null) {
            testDecalActor.setCountSteps(this.countStep);
            // The refresh is queued with Gdx.app.postRunnable, so it runs on the render thread at
            // the start of a later frame.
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

    /**
     * hide whole detachment on current cell
     */
    public void hide() {
        for (int i = 0; i < info.size(); i ++){
            // Both flags are cleared so the instanced unit is neither drawn nor counted visible.
            info.get(i).setRender(false);
            info.get(i).setVisible(false);
            if (getTestDecalActors() != null){
                getTestDecalActors().setRender(false);
            }
            // The matching weapon is hidden at the same index, which needs an entry per unit
            // whenever guns is non-empty.
            if (getGuns().size() > 0){
                getGuns().get(i).setRender(false);
                getGuns().get(i).setVisible(false);
            }
        }
    }

    public boolean isEffectSpy() {
        return isEffectSpy;
    }

    public void setEffectSpy(boolean effectSpy) {
        this.isEffectSpy = effectSpy;
    }

    /**
     * can be set the detachment position in this time
     * @return - true if yes
     */
    public boolean isAllowed() {
        return isAllowed;
    }

    public void setAllowed(boolean allowed) {
        isAllowed = allowed;
    }

    /**
     * join the detachment from units to another detachment
     * @param instancedInfo - unit that joins to detachment
     */
    public void addUnitsToDetachment(InstancedInfo instancedInfo) {
        if (instancedInfo != null){
            // The first unit to join supplies the cell when none was set, so a detachment built
            // from units alone gets a position.
            if (cellDetachment == null){
                cellDetachment = instancedInfo.getCurrentCell();
            }
            info.add(instancedInfo);
            // Side and direction are copied at join time, so setSide and setDirection must run
            // before units are added for them to take effect.
            instancedInfo.setSide(side);
            instancedInfo.setDirection(direction);
            // Zero-based place in the list: the first unit gets 0, the third gets 2.
            instancedInfo.setNumberUnitsOnDetachment(info.size() - 1);

            // Player riders in slots 0 and 1 get 75 added to the x of the vector returned by
            // getPosition(); later player riders are left as they are.
            if (instancedInfo.getTypeObjects() == TypeObjects.Rider && (instancedInfo.getNumberUnitsOnDetachment() == 0 || instancedInfo.getNumberUnitsOnDetachment() == 1) && side == Side.PLAYER){
                instancedInfo.getPosition().x = instancedInfo.getPosition().x + 75f;
            }else if (instancedInfo.getTypeObjects() == TypeObjects.Rider && side == Side.BOT){
                instancedInfo.getPosition().x = instancedInfo.getPosition().x - 70f;
            }else if (instancedInfo.getTypeObjects() == TypeObjects.Boat && side == Side.BOT){
                // Bot boats keep their own y but are placed at cell x + 200 and cell z + 180,
                // through a new vector passed to setPosition.
                Vector3 currentPos = new Vector3(instancedInfo.getPosition());
                currentPos.z = getCellDetachment().getZ() + 180f;
                currentPos.x = getCellDetachment().getX() + 200f;
                instancedInfo.setPosition(currentPos);
            }
        }
    }

    /**
     * join the detachment from detachment to another detachment
     * @param detachment - units that move to another detachment
     */
    public void addUnitsToDetachment(CopyOnWriteArrayList<InstancedInfo> detachment) {
        if (detachment != null){
            // Appends the units as they are: unlike the single-unit overload it sets no side,
            // direction, slot number or cell.
            info.addAll(detachment);
        }
    }

    public CopyOnWriteArrayList<InstancedInfo> getGuns() {
        return guns;
    }

    /**
     * add weapon that use by unit in detachment
     * @param info - weapon instance
     */
    public void addGun(InstancedInfo info) {
        guns.add(info);
        // New weapons are made drawable and visible at once, whether or not the detachment is
        // currently shown with models.
        info.setRender(true);
        info.setVisible(true);
    }

    /**
     * remove models from scene and activate gun on unit
     * @param withBones - also remove the detachment from the selected ones
     */
    public void removeBones(boolean withBones) {
        // Two branches run the same restore steps. With models present, the loop runs over the
        // models; without them, it runs over the units. Both finish by restoring positions through
        // GameController.
        if (models.size() > 0){
            for (int i = 0; i < models.size(); i ++) {
                // Units beyond the number of models are skipped in this part of the loop.
                if (i <= info.size() - 1){
                    info.get(i).setRender(true);
                    info.get(i).setVisible(true);
                    if (i <= guns.size() - 1) {
                        Vector3 positionHand;
                        if (direction == Position.RIGHT){
                            // The hand helper is chosen by facing; DOWN and any other value fall
                            // to the bottom-hand helper.
                            positionHand = controlPointOnMap.getPositionRightHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }else if (direction == Position.LEFT){
                            positionHand = controlPointOnMap.getPositionLeftHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }else if (direction == Position.TOP){
                            positionHand = controlPointOnMap.getPositionTopHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }else{
                            positionHand = controlPointOnMap.getPositionBottomHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }

                        // Siege weapons and boats keep their weapon where it is; every other type
                        // moves it to the computed hand point.
                        if (info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon && info.get(i).getTypeObjects() != TypeObjects.Boat){
                            guns.get(i).setPosition(positionHand);
                        }
                    }
                }

                // Boat detachments skip re-orientation. The angles below are converted from
                // degrees to radians with MathUtils.degRad.
                if (getTypeObjects() != TypeObjects.Boat) {
                    models.get(i).transform.getRotation(new Quaternion()).setFromAxis(Vector3.Y, controlPointOnMap.getDegreesByDirection(getDirection(), getTypeObjects()));
                    // For siege weapons the three angles are 270°, correction + 90° and 0; for all
                    // other types they are 0, -90° and the correction. The correction comes from
                    // GameController.getCorrectDegrees.
                    info.get(i).setRotate(getTypeObjects() != TypeObjects.Siege_Weapon ? 0 : 270 * MathUtils.degRad, getTypeObjects() != TypeObjects.Siege_Weapon ? -90f * MathUtils.degRad : (GameController.ourInstance().getCorrectDegrees(this) + 90) * MathUtils.degRad, getTypeObjects() != TypeObjects.Siege_Weapon ? GameController.ourInstance().getCorrectDegrees(this) * MathUtils.degRad : 0);
                }
            }
            if (withBones){
                // Deselection reads the first unit's type, so withBones needs at least one unit.
                GameController.ourInstance().removeSelectedDetachment(info.get(0).getTypeObjects(), this);

            }

            // Fighting is cleared and last-cell values are restored before positions are
            // recomputed. updatePosition comes before the bounding-box refresh so that the boxes
            // match the restored positions.
            GameController.ourInstance().fighting = false;
            GameController.ourInstance().comeBackLastCellPrevValues(this);

            updatePosition();
            for (InstancedInfo instancedInfo : getInfo()){ //update bounding box
                instancedInfo.updateBoundingBox();
            }

            GameController.ourInstance().backPosition(this);

        }else {
            // With no models and no units, nothing is restored, but isAddBones is still cleared
            // below.
            if (info.size() > 0) {
                for (int i = 0; i < info.size(); i ++) {
                    info.get(i).setRender(true);
                    info.get(i).setVisible(true);
                    if (i <= guns.size() - 1) {
                        Vector3 positionHand;
                        if (direction == Position.RIGHT){
                            positionHand = controlPointOnMap.getPositionRightHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }else if (direction == Position.LEFT){
                            positionHand = controlPointOnMap.getPositionLeftHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }else if (direction == Position.TOP){
                            positionHand = controlPointOnMap.getPositionTopHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }else{
                            positionHand = controlPointOnMap.getPositionBottomHand(info.get(i).getPosition(), info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size());
                        }

                        if (info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon && info.get(i).getTypeObjects() != TypeObjects.Boat){
                            guns.get(i).setPosition(positionHand);
                        }
                    }
                }
                if (withBones){
                    // Same rule as the models branch: a non-empty unit list is needed for the type
                    // lookup.
                    GameController.ourInstance().removeSelectedDetachment(info.get(0).getTypeObjects(), this);
                }

                GameController.ourInstance().fighting = false;
                GameController.ourInstance().comeBackLastCellPrevValues(this);

                updatePosition();
                for (InstancedInfo instancedInfo : getInfo()){ //update bounding box
                    instancedInfo.updateBoundingBox();
                }

                GameController.ourInstance().backPosition(this);

            }
        }

        // Reached from both branches, so the detachment always counts as shown without models
        // afterwards.
        isAddBones = false;
        // In low-FPS mode the instanced batch for this type is rebuilt so the units that are
        // visible again get drawn.
        if (Map3DConstants.isLowFPS) {
            GameController.ourInstance().updateInstancingModel(typeObjects);
        }
    }

    /**
     * correct position when group add or removed models
     */
    public void updatePosition() {
        // Copies each model's translation back to its unit and undoes the height offsets applied
        // in addBones. Example: a spearman at unit y 200 is drawn at model y 90 and comes back as
        // 200.
        if (models.size() >= 1){
            for (int i = 0; i < models.size(); i ++){
                Vector3 posCurrent = models.get(i).transform.getTranslation(new Vector3());
                if (i <= info.size() - 1) {
                    if (info.get(i).getTypeObjects() == TypeObjects.Spearmen) {
                        // Reverses the 110 taken off in addBones.
                        posCurrent.y = posCurrent.y + 110f;
                    }else if (info.get(i).getTypeObjects() == TypeObjects.Rider || info.get(i).getTypeObjects() == TypeObjects.Archer){
                        if (info.get(i).getTypeObjects() == TypeObjects.Rider) {
                            // Only the third rider of a three-rider detachment on a hill gets 130;
                            // every other rider gets back the 80 removed by addBones.
                            if (info.get(i).getNumberUnitsOnDetachment() == 2 && getCellDetachment().getGround() == TypeObjects.Hill && info.size() == 3) {
                                posCurrent.y += 130f;
                            } else {
                                posCurrent.y += 80f;
                            }
                        }else{
                            // Archers are raised only on hills: by 80 when there are two models
                            // and by 140 when there is one. On other ground they keep the model
                            // height.
                            if (models.size() == 2 && getCellDetachment().getGround() == TypeObjects.Hill){
                                posCurrent.y += 80f;
                            }
                            if (models.size()  == 1 && getCellDetachment().getGround() == TypeObjects.Hill){
                                posCurrent.y = posCurrent.y + 140f;
                            }
                        }
                    }else if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon){
                        // Siege weapons get a fixed height of 100 whatever the model height;
                        // facing TOP also moves them 40 back on x.
                        posCurrent.y = 100f;
                        if (direction == Position.LEFT){
                            posCurrent.z -= 0;
                        }else if (direction == Position.TOP){
                            posCurrent.x -= 40f;
                        }


                    }else if (info.get(i).getTypeObjects() == TypeObjects.Boat){
                        // Boats get a fixed height of 55, which differs from the 45 used for the
                        // model.
                        posCurrent.y = 55f;

                    }
                    info.get(i).setPosition(posCurrent);
                }
            }
        }
        // Runs even with no models, so weapons always follow the units' current positions.
        correctWhenNotModelsGuns();

    }

    public void correctModelsPos(){
        // Siege and boat detachments keep their positions; this test uses the detachment's own
        // type, not each unit's.
        if (typeObjects != TypeObjects.Siege_Weapon && typeObjects != TypeObjects.Boat) {
            for (int i = 0; i < info.size(); i++) {
                // Each unit gets the control point for its slot in the current list size, so
                // removing a unit shifts the slots of the ones after it.
                Vector3 position = controlPointOnMap.getControlPointUnits(direction, i, cellDetachment, info.size(), typeObjects);
                info.get(i).setPosition(position);
            }
        }
    }

    /**
     * correct position for models weapon when detachment exist on cell map
     */
    public void correctWhenNotModelsGuns() {
        for (int i = 0; i < info.size(); i ++) {
            // This check sits inside the per-unit loop, so a non-empty weapon list must match the
            // units one to one.
            if (guns.size() > 0) {
                if (direction == Position.RIGHT){
                    guns.get(i).setPosition(controlPointOnMap.getPositionRightHand(info.get(i).getPosition(),info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
                }else if (direction == Position.LEFT){
                    guns.get(i).setPosition(controlPointOnMap.getPositionLeftHand(info.get(i).getPosition(),info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
                }else if (direction == Position.TOP){
                    guns.get(i).setPosition(controlPointOnMap.getPositionTopHand(info.get(i).getPosition(),info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
                }else{
                    guns.get(i).setPosition(controlPointOnMap.getPositionBottomHand(info.get(i).getPosition(),info.get(i).getTypeObjects(), getCellDetachment().getGround(), getInfo().size()));
                }

                // The weapon angle is picked from the first unit's type and the facing. Swordsmen
                // and riders tilt by 30°, spearmen by 90°, and archers use fixed pairs; any other
                // type gets a position but no new rotation.
                if (direction == Position.TOP && (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider)){
                    guns.get(i).setRotate(0, 30 * MathUtils.degRad, 0);
                }else if (direction == Position.DOWN && (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider)){
                    guns.get(i).setRotate(0, -30 * MathUtils.degRad, 0);
                }else if (direction == Position.LEFT && (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider)){
                    guns.get(i).setRotate(-30 * MathUtils.degRad, 0, 0);
                }else if (getInfo().get(0).getTypeObjects() == TypeObjects.Swordsman || getInfo().get(0).getTypeObjects() == TypeObjects.Rider){
                    guns.get(i).setRotate(30 * MathUtils.degRad, 0, 0);
                }else if (direction == Position.TOP && getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen){
                    guns.get(i).setRotate(0, 90 * MathUtils.degRad, 0);
                }else if (direction == Position.DOWN && getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen) {
                    guns.get(i).setRotate(0, -90 * MathUtils.degRad, 0);
                }else if (direction == Position.LEFT && getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen){
                    guns.get(i).setRotate(-90 * MathUtils.degRad, 0, 0);
                } else if (getInfo().get(0).getTypeObjects() == TypeObjects.Spearmen){
                    guns.get(i).setRotate(90 * MathUtils.degRad, 0, 0);
                }else if ((direction == Position.TOP || direction == Position.DOWN) && getInfo().get(0).getTypeObjects() == TypeObjects.Archer){
                    guns.get(i).setRotate(-90 * MathUtils.degRad, 90 * MathUtils.degRad, 0);
                }else if (getInfo().get(0).getTypeObjects() == TypeObjects.Archer){
                    guns.get(i).setRotate(-90 * MathUtils.degRad, 0, 5 * MathUtils.degRad);
                }
            }
        }
    }

    /**
     * add model bones to the scene in unit position
     */
    public void addBones() {
        isAddBones = true;
        if (getTestDecalActors() != null){
            getTestDecalActors().setRender(true);
        }
        // The list is emptied before models are appended, so models.get(i) matches info.get(i).
        if (info.size() != models.size() ) {
            // Models are rebuilt only when the counts differ; when they match, the existing models
            // are kept and the units are just hidden.
            removeModels();
            for (int i = 0; i < info.size(); i++) {

                Matrix4 position = new Matrix4();
                Objects model;

                if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
                    // The model class is chosen per unit (boat, rider, catapult for siege, archer,
                    // otherwise the base type), but every constructor receives the first unit's
                    // type.
                    model = new Boat(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                }else if (info.get(i).getTypeObjects() == TypeObjects.Rider){
                    model = new Rider(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                }else if (info.get(i).getTypeObjects() == TypeObjects.Archer || info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon){
                    if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
                        model = new Catapult(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                    }else{
                        model = new Archer(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                    }
                }else{
                    model = new Objects(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                }

                model.setTexture(TextureFactory.ourInstance().getTextureByType(info.get(i).getTypeObjects()));
                Vector3 posInst = info.get(i).getPosition();

                // The model is placed lower than the unit by a type-specific offset: 110 for
                // spearmen and 80 for riders. updatePosition adds these back.
                if (info.get(i).getTypeObjects() == TypeObjects.Spearmen){
                    posInst.y = posInst.y - 110f;
                }else if (info.get(i).getTypeObjects() == TypeObjects.Rider){
                    posInst.y = posInst.y - 80f;
                }else if (info.get(i).getTypeObjects() == TypeObjects.Boat){
                    // Boats get a fixed height of 45, and a lone archer is raised by 50.
                    posInst.y = 45f;
                }else if (info.size() == 1 && info.get(i).getTypeObjects() == TypeObjects.Archer){
                    posInst.y += 50f;
                }

                // The adjusted vector is written back to the unit, so the unit's stored position
                // now holds the model height until updatePosition restores it.
                info.get(i).setPosition(posInst);
                models.add(model);

                // Moves living units to LIVE, but leaves null, DEAD and TEST acts unchanged.
                if (info.get(i).getAct() != null && info.get(i).getAct() != Act.DEAD && info.get(i).getAct() != Act.TEST){
                    info.get(i).setAct(Act.LIVE);
                }

               // Torches go on every unit except siege weapons and any unit of a detachment whose
               // first unit is a boat.
               if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
                    model.setTorch();
                }


                // Bot units face -90° and player units 90°. Boats override this: player boats use
                // -315° and bot boats use 225°.
                float additionAngleRotate = getSide() == Side.BOT ? -90f : 90f;
                if (side == Side.PLAYER && info.get(i).getTypeObjects() == TypeObjects.Boat){
                    additionAngleRotate = -270f - 45f;
                }else if (side == Side.BOT && info.get(i).getTypeObjects() == TypeObjects.Boat){
                    additionAngleRotate = 180f + 45f;
                }
                // The scale is picked from the first unit's type: riders 0.53625, swordsmen 0.315,
                // archers and spearmen 0.3375, boats 0.345, and anything else 1.05.
                Vector3 scale = info.get(0).getTypeObjects() == TypeObjects.Rider ? new Vector3(0.53625f, 0.53625f, 0.53625f) : info.get(0).getTypeObjects() == TypeObjects.Swordsman ? new Vector3(0.315f, 0.315f, 0.315f) : info.get(0).getTypeObjects() == TypeObjects.Archer || info.get(0).getTypeObjects() == TypeObjects.Spearmen ? new Vector3(0.33749998f, 0.33749998f, 0.33749998f) : info.get(0).getTypeObjects() == TypeObjects.Boat ? new Vector3(0.345f, 0.345f, 0.345f) : new Vector3(1.05f, 1.05f, 1.05f);
                // setFromEulerAngles replaces the whole matrix, so the translation must be set
                // after it and the scale applied last.
                models.get(i).transform.setFromEulerAngles(additionAngleRotate, 0, 0).setTranslation(posInst).scale(scale.x, scale.y, scale.z);

                if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
                    // The torch matrix is rebuilt the same way, turned 180° and scaled by 15, so
                    // any translation it carried is cleared.
                    model.getUnitsTorch().transform.setFromEulerAngles(180f, 0, 0).scale(15f, 15f, 15f);
                }

                // The instanced unit is hidden while its skeletal model stands in for it.
                info.get(i).setRender(false);
                info.get(i).setVisible(false);
            }
        }else{
            for (int i = 0; i < info.size(); i ++) {
                info.get(i).setRender(false);
                info.get(i).setVisible(false);
            }
        }

        // Reads the first unit's type, so addBones needs at least one unit in the detachment.
        GameController.ourInstance().addSelectedDetachment(info.get(0).getTypeObjects(), this);

        // In low-FPS mode the instanced batch for this type is rebuilt without the units that are
        // now hidden.
        if (Map3DConstants.isLowFPS) {
            GameController.ourInstance().updateInstancingModel(typeObjects);
        }
    }


    public void addOnlyBones() {
        // Unlike addBones, models is not cleared first, so new models are appended after any
        // already present. The detachment is also not registered as selected, and isAddBones is
        // left as it was.
        if (info.size() != models.size() ) {
            for (int i = 0; i < info.size(); i ++) {

                Matrix4 position = new Matrix4();
                Objects model;

                // There is no rider branch here, so riders get the base model type.
                if (info.get(i).getTypeObjects() == TypeObjects.Boat) {
                    model = new Boat(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                }else if (info.get(i).getTypeObjects() == TypeObjects.Archer || info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon){
                    if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon) {
                        model = new Catapult(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                    }else{
                        model = new Archer(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                    }
                }else{
                    model = new Objects(info.get(0).getTypeObjects(), position, info.get(i).getCurrentCell(), info.get(i));
                }

                model.setTexture(TextureFactory.ourInstance().getTextureByType(info.get(i).getTypeObjects()));
                // The offsets are applied to the vector from getPosition() and used for the model;
                // unlike addBones, setPosition is never called with it.
                Vector3 posInst = info.get(i).getPosition();

                if (info.get(i).getTypeObjects() == TypeObjects.Spearmen){
                    posInst.y = posInst.y - 110f;
                }else if (info.get(i).getTypeObjects() == TypeObjects.Rider){
                    posInst.y = posInst.y - 80f;
                }else if (info.get(i).getTypeObjects() == TypeObjects.Siege_Weapon){
                    // Siege weapons are shifted by a fixed amount for each facing; any other
                    // facing leaves them unshifted.
                    if (direction == Position.RIGHT){
                        posInst.x += 150;
                        posInst.y -= 150;
                    }else if (direction == Position.LEFT){
                        posInst.z += 130;
                        posInst.x -= 150;
                        posInst.y -= 5;
                    }else if (direction == Position.DOWN){
                        posInst.x += 180;
                        posInst.z -= 60;
                    }else if (direction == Position.TOP){
                        posInst.x -= 100;
                        posInst.z += 200;
                    }

                }else if (info.get(i).getTypeObjects() == TypeObjects.Boat){
                    // Boats are moved 80 along z, -50 along x and -20 in height.
                    posInst.z = posInst.z + 80;
                    posInst.x = posInst.x - 50;
                    posInst.y = posInst.y - 20;
                }

                models.add(model);

                // Unlike addBones, a TEST act is also replaced by LIVE here.
                if (info.get(i).getAct() != null && info.get(i).getAct() != Act.DEAD){
                    info.get(i).setAct(Act.LIVE);
                }

                if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
                    model.setTorch();
                }


                float additionAngleRotate = getSide() == Side.BOT ? -90f : 90f;
                if (side == Side.PLAYER && info.get(i).getTypeObjects() == TypeObjects.Boat){
                    // Boat angles here differ from addBones: player boats use -295° and bot boats
                    // use 135°.
                    additionAngleRotate = -295f;
                }else if (side == Side.BOT && info.get(i).getTypeObjects() == TypeObjects.Boat){
                    additionAngleRotate = 180f - 45f;
                }
                Vector3 scale = info.get(0).getTypeObjects() == TypeObjects.Rider ? new Vector3(0.53625f, 0.53625f, 0.53625f) : info.get(0).getTypeObjects() == TypeObjects.Swordsman ? new Vector3(0.315f, 0.315f, 0.315f) : info.get(0).getTypeObjects() == TypeObjects.Archer || info.get(0).getTypeObjects() == TypeObjects.Spearmen ? new Vector3(0.33749998f, 0.33749998f, 0.33749998f) : info.get(0).getTypeObjects() == TypeObjects.Boat ? new Vector3(0.345f, 0.345f, 0.345f) : new Vector3(1.05f, 1.05f, 1.05f);
                models.get(i).transform.setFromEulerAngles(additionAngleRotate, 0, 0).setTranslation(posInst).scale(scale.x, scale.y, scale.z);

                if (getInfo().get(0).getTypeObjects() != TypeObjects.Boat && info.get(i).getTypeObjects() != TypeObjects.Siege_Weapon) {
                    model.getUnitsTorch().transform.setFromEulerAngles(180f, 0, 0).scale(15f, 15f, 15f);
                }

                info.get(i).setRender(false);
                info.get(i).setVisible(false);

                // Weapons are shown next to the models, which again needs an entry per unit
                // whenever the list is non-empty.
                if (guns.size() > 0){
                    guns.get(i).setRender(true);
                    guns.get(i).setVisible(true);
                }
            }
        }else{
            for (int i = 0; i < info.size(); i ++) {
                info.get(i).setRender(false);
                info.get(i).setVisible(false);

                if (guns.size() > 0){
                    guns.get(i).setRender(true);
                    guns.get(i).setVisible(true);
                }
            }
        }
    }

    @Override
    public void dispose() {
        for (Objects model : models){
        }
        // Models and units are only dropped from the lists; the decal is the one object disposed
        // here.
        models.clear();
        info.clear();
        effect = null;

        if (testDecalActor != null){
            testDecalActor.dispose();
        }
    }

    /**
     * remove units from scene
     */
    public void removeModels() {
        for (Objects model : models){
        }
        // Only the list is emptied; isAddBones and the units' visibility are left unchanged.
        models.clear();
    }
}
