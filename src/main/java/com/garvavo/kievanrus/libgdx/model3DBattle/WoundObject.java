package com.garvavo.kievanrus.libgdx.model3DBattle;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.helperClass.FontFactory;

import java.math.BigInteger;

/**
 * One damage popup over a hit detachment: the cell it rises from, the damage shown in its label,
 * the animation time of the wound (or bang) frames and the height it has risen to.
 */
public class WoundObject {

    private Cell position;
    private BigInteger damage = BigInteger.ZERO;
    private float stateTime;
    private float y;
    private Label label;

    /**
     * @param typeObjects - type of the detachment that takes the damage; the controller drawing
     *                    the popup already picks the wound or bang frames by it
     */
    public WoundObject(TypeObjects typeObjects) {
        label = new Label("", new Label.LabelStyle(FontFactory.ourInstance().getFont(), Color.RED));
    }

    public Cell getPosition() {
        return position;
    }

    public void setPosition(Cell position) {
        this.position = position;
    }

    public BigInteger getDamage() {
        return damage;
    }

    public void setDamage(BigInteger damage) {
        this.damage = damage;
    }

    public float getStateTime() {
        return stateTime;
    }

    public void setStateTime(float stateTime) {
        this.stateTime = stateTime;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Label getLabel() {
        return label;
    }
}
