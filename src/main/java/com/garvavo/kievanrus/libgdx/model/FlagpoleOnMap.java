package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.enums.FlagpoleType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;

/**
 * A flagpole at one end of a movement: the emblem of flagCountryId standing in locationCountryId,
 * with a type icon above it. The sprites are set once the map draws it.
 */
public class FlagpoleOnMap {
    public Point point;
    public FlagpoleType type;
    public MilitaryActionType actionType;
    public MovementType movementType;
    public int flagCountryId;
    public int locationCountryId;
    public SpriteIsRender flagpoleSprite;
    public SpriteIsRender typeSprite;
}
