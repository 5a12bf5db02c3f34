/*
 * A plain holder for one shield label. The constructor sets only the text, so the position stays
 * 0, 0, the country id 0 and the rectangle null until the setters are called.
 */
package com.garvavo.kievanrus.libgdx.model;

import com.badlogic.gdx.math.Rectangle;

/**
 * The relation level shown as text on a country's shield. rectangle is the shield's tap area.
 */
public class RelationOnMap {
    public String relationLevel;
    public float x;
    public float y;
    public boolean isNoRender;
    private int countryId;
    /**
     * Stays null until setRectangle is called, so any tap check must wait until it has been set.
     */
    private Rectangle rectangle;

    public RelationOnMap(String relationLevel) {
        this.relationLevel = relationLevel;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }
}
