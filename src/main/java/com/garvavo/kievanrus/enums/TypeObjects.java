package com.garvavo.kievanrus.enums;

/**
 * Kinds of object placed on the 3D battlefield: units, their weapons and effects, and landscape.
 */
public enum TypeObjects {

    Spearmen,
    Swordsman,
    Archer,
    Rider,
    Siege_Weapon,
    Boat,
    Spear,
    Sword,
    Bow,
    Arrow,
    Core,
    Torch,
    Tree,
    Hill,
    Lake,
    Sea,
    Locked,
    Nothing
}
