package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.garvavo.kievanrus.enums.Position;
import com.garvavo.kievanrus.enums.TypeObjects;

/**
 * One square of the battle grid, lying in the XZ plane from (x, z) to (x2, z2). It knows its
 * column and row in CellController's grid, its ground, the index of the detachment standing on it
 * (-1 for none), and the path-finding state: the wave value (step count from the start cell, -1
 * free and not reached, -2 blocked) and the direction a path leaves it in. Saved as JSON in the
 * tree massifs, so it holds plain values only.
 */
public class Cell {

    private float x;
    private float y;
    private float z;
    private float x2;
    private float y2;
    private float z2;
    private TypeObjects ground;
    private int id;
    private int column;
    private int row;
    private int indexDetachment = -1;
    private int value = -1;
    private Position position;
    private boolean checked;
    private boolean treeEffect;
    private boolean thereAnImageOfAnExplosion;

    public Cell(float x, float y, float z, float x2, float y2, float z2, TypeObjects ground) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.x2 = x2;
        this.y2 = y2;
        this.z2 = z2;
        this.ground = ground;
    }

    /**
     * A copy with the same bounds, grid place, ground and state, so path finding can keep a cell
     * while the grid cell changes.
     */
    public Cell cloneCurrentCell() {
        Cell cell = new Cell(x, y, z, x2, y2, z2, ground);
        cell.id = id;
        cell.column = column;
        cell.row = row;
        cell.indexDetachment = indexDetachment;
        cell.value = value;
        cell.position = position;
        cell.checked = checked;
        cell.treeEffect = treeEffect;
        cell.thereAnImageOfAnExplosion = thereAnImageOfAnExplosion;
        return cell;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public float getZ2() {
        return z2;
    }

    public TypeObjects getGround() {
        return ground;
    }

    public void setGround(TypeObjects ground) {
        this.ground = ground;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getIndexDetachment() {
        return indexDetachment;
    }

    public void setIndexDetachment(int indexDetachment) {
        this.indexDetachment = indexDetachment;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isTreeEffect() {
        return treeEffect;
    }

    public void setTreeEffect(boolean treeEffect) {
        this.treeEffect = treeEffect;
    }

    public boolean isThereAnImageOfAnExplosion() {
        return thereAnImageOfAnExplosion;
    }

    public void setThereAnImageOfAnExplosion(boolean thereAnImageOfAnExplosion) {
        this.thereAnImageOfAnExplosion = thereAnImageOfAnExplosion;
    }

    /**
     * Cells are the same when they stand on the same column and row, so a copy equals its grid
     * cell.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cell)) {
            return false;
        }
        Cell cell = (Cell) o;
        return column == cell.column && row == cell.row;
    }

    @Override
    public int hashCode() {
        return 31 * column + row;
    }
}
