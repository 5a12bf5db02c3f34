package com.garvavo.kievanrus.libgdx.model;

import com.badlogic.gdx.math.Rectangle;
import com.garvavo.kievanrus.enums.MilitaryActionType;

/**
 * The arrow of a movement, drawn from start towards end in allDays segments: the part for the days
 * passed in colour, the rest grey. The offsets are one segment's step along x and y.
 */
public class MovementLineOnMap {
    public MovementOnMap movementOnMap;
    public MilitaryActionType movementType;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int allDays;
    public int daysLeft;
    public float lengthOfSegment;
    public float rotation;
    public float xOffsetCoeff;
    public float yOffsetCoeff;
    public Rectangle viewBounds;
    public boolean isNoRender;
}
