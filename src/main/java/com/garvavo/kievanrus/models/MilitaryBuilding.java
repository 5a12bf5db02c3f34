package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.MilitaryBuildingType;

/**
 * What one military good costs to make: its build time in days and the fossil resources it uses.
 */
public class MilitaryBuilding {
    private MilitaryBuildingType type;
    private double buildingTime;
    private int iron;
    private int copper;
    private int plumbum;
    private int wood;
    private int stone;

    public void setType(MilitaryBuildingType type) {
        this.type = type;
    }

    public void setBuildingTime(double buildingTime) {
        this.buildingTime = buildingTime;
    }

    public void setIron(int iron) {
        this.iron = iron;
    }

    public void setCopper(int copper) {
        this.copper = copper;
    }

    public void setPlumbum(int plumbum) {
        this.plumbum = plumbum;
    }

    public void setWood(int wood) {
        this.wood = wood;
    }

    public void setStone(int stone) {
        this.stone = stone;
    }
}
