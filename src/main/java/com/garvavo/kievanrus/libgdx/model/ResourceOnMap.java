package com.garvavo.kievanrus.libgdx.model;

/**
 * A fossil resource icon on the map: name is the resource (wood, gold, plumbum, stone, copper,
 * iron), territoryId the map id of the country or colony it lies in, fullName the unique key
 * "name_territoryId".
 */
public class ResourceOnMap {
    public String fullName;
    public String name;
    public String territoryId;
    public float x;
    public float y;

    public ResourceOnMap(String fullName, float x, float y) {
        this.fullName = fullName;
        this.name = fullName.substring(0, fullName.indexOf('_'));
        this.territoryId = fullName.substring(fullName.indexOf('_') + 1);
        this.x = x;
        this.y = y;
    }
}
