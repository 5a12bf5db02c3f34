package com.garvavo.kievanrus.models;

import java.util.ArrayList;

/**
 * Map drawing data of one country as CountriesOnMapFactory builds it: its tag, label and map
 * pixel index, label movement, layer level and text orientation, colour, name and polygon
 * resource names and the tags of its group.
 */
public class CountryOnMap {
    private final String tag;
    private final String label;
    private final int pixel;
    private final int movement;
    private final int level;
    private final int textOrientation;
    private final float r;
    private final float g;
    private final float b;
    private final String countryName;
    private final String polygon;
    private final ArrayList<String> countryGroupTags;

    public CountryOnMap(String tag, String label, int pixel, int movement, int level, int textOrientation,
                        float r, float g, float b, String countryName, String polygon,
                        ArrayList<String> countryGroupTags) {
        this.tag = tag;
        this.label = label;
        this.pixel = pixel;
        this.movement = movement;
        this.level = level;
        this.textOrientation = textOrientation;
        this.r = r;
        this.g = g;
        this.b = b;
        this.countryName = countryName;
        this.polygon = polygon;
        this.countryGroupTags = countryGroupTags;
    }
}
