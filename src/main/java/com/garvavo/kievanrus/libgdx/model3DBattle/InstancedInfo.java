/*
 * Holds the per-instance state of one battle-map object: its placement in a seven-float data array
 * and a copied transform, its map cell, side, detachment membership, health, strength, action and
 * effect. Constructors fill the position from the transform's translation and take an id from the
 * shared counter Map3DConstants.ID_INSTANCED. Position changes go through setPosition, setX, setY
 * and setRotate, and updateBoundingBox has to be called afterwards to move the world box. The
 * persistence methods turn the state into SQL text for INSTANCED_INFO and DATA rows keyed by the
 * same id.
 */
package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.garvavo.kievanrus.enums.Act;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.libgdx.Map3DConstants;

import java.math.BigDecimal;
import java.util.Locale;

public class InstancedInfo implements Savable {
    private TypeObjects typeObjects;
    private int id;
    /**
     * Layout: indexes 0 to 2 hold x, y, z; indexes 4 to 6 hold rotation about x, y, z in radians;
     * index 3 is not written by this class.
     */
    private float[] data;
    private Cell currentCell;
    private Position direction;
    private Matrix4 transform;
    private Side side;
    private int idDetachment;
    private int steps;
    private BigDecimal partDetachmentPotential;
    private BigDecimal partStartArmyPotential;
    private boolean isVisible;
    /**
     * Stays -1 until the detachment constructor or setNumberIndexDetachment assigns an index.
     */
    private int numberIndexDetachment = -1;
    private int numberUnitsOnDetachment;
    private float hp;
    public float partHp;
    private int strength;
    private Act act;
    private Effect effect;
    private boolean isRender = true;
    /**
     * boundingBox is the model-local box given to setBoundingBox; boundingBox2 is a copy of it
     * lifted by 70 and moved to the current position, and is what getBoundingBox returns.
     */
    private BoundingBox boundingBox;
    private BoundingBox boundingBox2;


    /**
     * With a null matrix4 only act is set: data, transform and typeObjects stay null and no id is
     * taken. Each non-null build takes the next Map3DConstants.ID_INSTANCED value.
     */
    public InstancedInfo(TypeObjects typeObjects, Matrix4 matrix4, Cell currentCell) {
        if (matrix4 != null) {
            data = new float[7];
            transform = new Matrix4(matrix4);
            Vector3 position = transform.getTranslation(new Vector3());
            data[0] = position.x;
            data[1] = position.y;
            data[2] = position.z;
            this.typeObjects = typeObjects;
            this.currentCell = currentCell;
            this.isVisible = true;
            this.partStartArmyPotential = BigDecimal.ZERO;
            // Post-increment, so the id is the counter value before this call and ids rise by one
            // for each instance built with a non-null matrix.
            this.setId(Map3DConstants.ID_INSTANCED++);
        }
        act = Act.LIVE;
    }

    /**
     * The parameters arrive in Z, Y, X order but go to setRotate as X, Y, Z, each converted from
     * degrees to radians; for example rotateY = 90 stores about 1.5708 in data[5].
     */
    public InstancedInfo(TypeObjects typeObjects, Matrix4 matrix4, Cell currentCell, float rotateZ, float rotateY, float rotateX) {
        if (matrix4 != null) {
            data = new float[7];
            transform = new Matrix4(matrix4);
            Vector3 position = transform.getTranslation(new Vector3());
            data[0] = position.x;
            data[1] = position.y;
            data[2] = position.z;
            setRotate(rotateX * MathUtils.degreesToRadians, rotateY * MathUtils.degreesToRadians, rotateZ * MathUtils.degreesToRadians);
            this.typeObjects = typeObjects;
            this.currentCell = currentCell;
            this.isVisible = true;
            this.setId(Map3DConstants.ID_INSTANCED++);
        }
        act = Act.LIVE;
    }

    /**
     * matrix4 and currentCell are used without a null check, and typeObjects feeds the strength
     * switch, so all three have to be non-null; the cell is given the same detachment index so the
     * cell and the unit agree.
     */
    public InstancedInfo(TypeObjects typeObjects, Matrix4 matrix4, Cell currentCell, int numberIndex) {
        data = new float[7];
        transform = new Matrix4(matrix4);
        Vector3 position = transform.getTranslation(new Vector3());
        data[0] = position.x;
        data[1] = position.y;
        data[2] = position.z;
        this.typeObjects = typeObjects;
        this.currentCell = currentCell;

        act = Act.LIVE;
        this.numberIndexDetachment = numberIndex;
        this.currentCell.setIndexDetachment(numberIndex);
        setStrength(typeObjects);
        this.isVisible = true;
        this.partStartArmyPotential = BigDecimal.ZERO;
        // setHealth stores the Map3DConstants value, then the setHp call below replaces it with
        // the ArmyUnitFactory value, so the latter is the hp that remains.
        setHealth(typeObjects);
        this.setId(Map3DConstants.ID_INSTANCED++);
        this.setHp(ArmyUnitFactory.getHealthByType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(typeObjects)));
    }

    public BoundingBox getBoundingBox() {
        return boundingBox2;
    }

    /**
     * Until this is called, getBoundingBox returns null and updateBoundingBox does nothing.
     */
    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        boundingBox2 = new BoundingBox();
        updateBoundingBox();
    }

    /**
     * Rebuilds the world box from the local box: both corners are raised by 70 on y and shifted by
     * the current position, for example local min (-1, 0, -1) at position (10, 5, 20) gives min
     * (9, 75, 19); new vectors are built so the local box itself is not changed.
     */
    public void updateBoundingBox() {
        if (boundingBox2 != null) {
            Vector3 min = boundingBox.min;
            Vector3 max = boundingBox.max;
            min = new Vector3(min.x, min.y + 70f, min.z);
            min = min.add(getPosition());
            max = new Vector3(max.x, max.y + 70f, max.z);
            max = max.add(getPosition());
            boundingBox2.set(min, max);
        }
    }

    public void setIdDetachment(int idDetachment) {
        this.idDetachment = idDetachment;
    }

    public int getIdDetachment() {
        return idDetachment;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public BigDecimal getPartDetachmentPotential() {
        return partDetachmentPotential;
    }

    public void setPartDetachmentPotential(BigDecimal partDetachmentPotential) {
        this.partDetachmentPotential = partDetachmentPotential;
    }

    public void setPartStartArmyPotential(BigDecimal partStartArmyPotential) {
        this.partStartArmyPotential = partStartArmyPotential;
    }

    public BigDecimal getPartStartArmyPotential() {
        return partStartArmyPotential;
    }

    public Act getAct() {
        return act;
    }

    public void setAct(Act act) {
        this.act = act;
    }

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    public void setPartHp(float partHp) {
        this.partHp = partHp;
    }

    public void setRender(boolean render) {
        isRender = render;
    }

    public Side getSide() {
        return side;
    }

    public void setSide(Side side) {
        this.side = side;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * Adds to the current count; a negative argument lowers it.
     */
    public void addSteps(int steps) {
        this.steps += steps;
    }

    public void setHp(float hp) {
        this.hp = hp;
    }

    public boolean isRender() {
        return isRender;
    }

    public int getNumberIndexDetachment() {
        return numberIndexDetachment;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public int getNumberUnitsOnDetachment() {
        return numberUnitsOnDetachment;
    }

    public void setTypeObjects(TypeObjects typeObjects) {
        this.typeObjects = typeObjects;
    }

    public int getStrength() {
        return strength;
    }

    public int getSteps() {
        return steps;
    }

    public void setDirection(Position direction) {
        this.direction = direction;
    }

    public void setNumberIndexDetachment(int numberIndexDetachment) {
        this.numberIndexDetachment = numberIndexDetachment;
    }

    public void setNumberUnitsOnDetachment(int numberUnitsOnDetachment) {
        this.numberUnitsOnDetachment = numberUnitsOnDetachment;
    }

    public Position getDirection() {
        return direction;
    }

    public Matrix4 getTransform() {
        return transform;
    }

    public float[] getData() {
        return data;
    }

    public void setCurrentCell(Cell currentCell) {
        this.currentCell = currentCell;
    }


    public TypeObjects getTypeObjects() {
        return typeObjects;
    }

    /**
     * x and z are always replaced, while a y of exactly zero leaves the stored height as it is;
     * for example stored y 12 with position (3, 0, 4) keeps y at 12.
     */
    public void setPosition(Vector3 position) {
        data[0] = position.x;
        if (position.y == 0) {
            data[1] += position.y;
        } else {
            data[1] = position.y;
        }
        data[2] = position.z;

    }

    public Cell getCurrentCell() {
        return currentCell;
    }

    /**
     * Returns a new vector each call, so changing the result does not move the instance.
     */
    public Vector3 getPosition() {
        return new Vector3(data[0], data[1], data[2]);
    }

    public void setY(float y) {
        data[1] = y;
    }

    public void setX(float x) {
        data[0] = x;
    }

    public void setRotate(float x, float y, float z) {
        data[4] = x;
        data[5] = y;
        data[6] = z;
    }

    /**
     * Public, so hp can be reset to the Map3DConstants value after construction.
     */
    public void setHealth(TypeObjects object) {
        hp = Map3DConstants.getHealthByType(object);
    }

    /**
     * Types not listed leave strength unchanged, which is 0 on a fresh instance; a null type
     * throws NullPointerException when the switch runs.
     */
    private void setStrength(TypeObjects object) {
        switch (object) {
            case Swordsman:
                strength = 10;
                break;
            case Archer:
                strength = 11;
                break;
            case Rider:
                strength = 11;
                break;
            case Spearmen:
                strength = 13;
                break;
            case Boat:
                strength = 23;
                break;
            case Siege_Weapon:
                strength = 20;
                break;
        }
    }

    @Override
    public String getUpdateString() {
        // Locale.US keeps a dot as the decimal separator in the %f values, which print with six
        // decimals. currentCell, both potentials and act have to be non-null here; a null effect
        // is written as NONE and visibility as 1 or 0.
        String str = String.format(Locale.US, "UPDATE INSTANCED_INFO SET " +
                        "ROWS = %d," + //1
                        "COLUMNS = %d," + //2
                        "IS_VISIBLE = %d," +//3
                        "NUMBER_INDEX_OF_DETACHMENT = %d," +//4
                        "NUMBER_UNITS_OF_DETACHMENT = %d," +//5
                        "POSITION = '%s'," +//6
                        "STEPS = %d," +//7
                        "PART_DETACHMENT_POTENTIAL = %f," +//8
                        "PART_START_ARMY_POTENTIAL = %f," +//9
                        "ACT = '%s'," +//10
                        "EFFECT = '%s'" +//11
                        " WHERE ID = %d",//12
                currentCell.getRow(), //1
                currentCell.getColumn(), //2
                (isVisible) ? 1 : 0, //3
                numberIndexDetachment, //4
                numberUnitsOnDetachment, //5
                direction, //6
                steps, //7
                partDetachmentPotential.doubleValue(), //8
                partStartArmyPotential.doubleValue(), //9
                act.name(), //10
                effect != null ? effect.name() : Effect.NONE.name(), //11
                getId() //12
        );
        return str;
    }

    public String updateData() {
        // Writes the position and rotation slots of the data array, skipping index 3, into the
        // DATA row with this instance's id.
        String str = String.format(Locale.US, "UPDATE DATA SET " +
                        "X = %f," + //1
                        "Y = %f," + //2
                        "Z = %f," +//3
                        "ROTATE_X = %f," +//4
                        "ROTATE_Y = %f," +//5
                        "ROTATE_Z = %f" +//6
                        " WHERE ID = %d",//7
                data[0], //1
                data[1], //2
                data[2], //3
                data[4], //4
                data[5], //5
                data[6], //6
                getId() //7
        );
        return str;
    }

    public String deleteInfo() {
        // Targets the INSTANCED_INFO row; deleteData targets the DATA row with the same id.
        String str = String.format(Locale.US, "DELETE FROM INSTANCED_INFO  WHERE ID = %d",
                getId()
        );
        return str;
    }

    public String deleteData() {
        String str = String.format(Locale.US, "DELETE FROM DATA  WHERE ID = %d",
                getId()
        );
        return str;
    }


}
