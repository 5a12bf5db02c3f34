package com.garvavo.kievanrus;

/**
 * More per-country data, indexed by country id like CountryConstants.
 */
public class CountryConstantsTwo {

    /**
     * Position of each country on the small world map, as fractions (x, y) of the screen width
     * and height.
     */
    public static final float[][] coordinatesOnSmallMap = {
            {0.509f, 0.447f}, {0.513f, 0.51f}, {0.142f, 0.414f}, {0.447f, 0.438f}, {0.505f, 0.4f},
            {0.446f, 0.507f}, {0.455f, 0.396f}, {0.514f, 0.551f}, {0.382f, 0.445f}, {0.516f, 0.334f},
            {0.452f, 0.555f}, {0.579f, 0.564f}, {0.391f, 0.511f}, {0.394f, 0.396f}, {0.443f, 0.327f},
            {0.571f, 0.332f}, {0.392f, 0.556f}, {0.635f, 0.566f}, {0.398f, 0.339f}, {0.628f, 0.344f},
            {0.33f, 0.44f}, {0.513f, 0.288f}, {0.337f, 0.512f}, {0.329f, 0.395f}, {0.46f, 0.288f},
            {0.577f, 0.273f}, {0.333f, 0.563f}, {0.701f, 0.565f}, {0.336f, 0.344f}, {0.7f, 0.345f},
            {0.394f, 0.271f}, {0.63f, 0.287f}, {0.762f, 0.445f}, {0.518f, 0.223f}, {0.755f, 0.498f},
            {0.756f, 0.39f}, {0.446f, 0.23f}, {0.579f, 0.232f}, {0.334f, 0.271f}, {0.695f, 0.271f},
            {0.756f, 0.551f}, {0.216f, 0.418f}, {0.141f, 0.327f}, {0.214f, 0.323f}, {0.76f, 0.332f},
            {0.397f, 0.229f}, {0.633f, 0.231f}, {0.817f, 0.443f}, {0.755f, 0.276f}, {0.337f, 0.233f},
            {0.699f, 0.216f}, {0.517f, 0.173f}, {0.817f, 0.507f}, {0.809f, 0.394f}, {0.451f, 0.173f},
            {0.571f, 0.178f}, {0.819f, 0.562f}, {0.818f, 0.338f}, {0.399f, 0.167f}, {0.63f, 0.161f},
            {0.757f, 0.232f}, {0.813f, 0.272f}, {0.321f, 0.173f}, {0.691f, 0.171f}, {0.873f, 0.457f},
            {0.879f, 0.504f}, {0.874f, 0.386f}, {0.88f, 0.563f}, {0.873f, 0.335f}, {0.823f, 0.222f},
            {0.758f, 0.167f}, {0.872f, 0.274f}, {0.81f, 0.171f}, {0.872f, 0.234f}, {0.872f, 0.161f}
    };

    /**
     * Fossil resources found in each country; the same table as
     * CountryConstants.availableFossilResources (gold, iron, copper, plumbum, sawmill, quarry).
     */
    public static final boolean[][] availableFossilResources = CountryConstants.availableFossilResources;
}
