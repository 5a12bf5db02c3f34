package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.garvavo.kievanrus.enums.TypeObjects;

/**
 * An effect icon over a landscape cell (the spy icon over a tree massif, the attack icon over a
 * hill): its decal, the cell and ground type it belongs to, and whether it is drawn.
 */
public class Effects {

    private Decal decal;
    private Cell cell;
    private TypeObjects typeObjects;
    private boolean isRender;

    public Decal getDecal() {
        return decal;
    }

    public void setDecal(Decal decal) {
        this.decal = decal;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public TypeObjects getTypeObjects() {
        return typeObjects;
    }

    public void setTypeObjects(TypeObjects typeObjects) {
        this.typeObjects = typeObjects;
    }

    public boolean isRender() {
        return isRender;
    }

    public void setRender(boolean render) {
        isRender = render;
    }
}
