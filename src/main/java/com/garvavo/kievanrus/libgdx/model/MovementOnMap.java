package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;

/**
 * One military action as a movement between two countries' points on the map. id is the action's
 * unique id.
 */
public class MovementOnMap {
    public int id;
    public MilitaryActionType militaryActionType;
    public int fromCountryId;
    public MovementType fromType;
    public int toCountryId;
    public MovementType toType;
    public int allDays;
    public int daysLeft;
    public Point startPoint;
    public Point endPoint;
}
