/*
 * Produces the fossil building table as text in Java array-literal form. Each count is copied from
 * CountryConstants.fossilBuildings only where the matching entry in availableFossilResources is
 * true, and 0 is written otherwise. Building columns are mapped to resource columns by the private
 * index table, and both arrays are indexed by the same row, so their rows must line up.
 */
package com.garvavo.kievanrus.utils;

import com.garvavo.kievanrus.CountryConstants;

/**
 * Helper class for update fossil buildings amount, according to true fossil resources
 */
public class FossilResourcesUpdateHelper {

    /**
     * Expects a non-empty table with at most six columns per row. An empty table fails on
     * fossilBuildings[0], and a seventh column makes the index mapping throw
     * IllegalArgumentException.
     */
    public static String updateFossilBuildingAmount(){
        int[][] mFossilBuildings = new int[CountryConstants.fossilBuildings.length
                ][ CountryConstants.fossilBuildings[0].length];

        StringBuilder fossilBuildingsString = new StringBuilder("{ ");
        for (int i = 0; i < CountryConstants.fossilBuildings.length; ++i) {
            fossilBuildingsString.append("{");

            for (int j = 0; j < CountryConstants.fossilBuildings[i].length; ++j) {
                int resourceIndex = getAvailabilityResIndexByBuildingIndex(j);
                boolean isResourceAvailable
                        = CountryConstants.availableFossilResources[i][resourceIndex];

                if (isResourceAvailable) {
                    mFossilBuildings[i][j] = CountryConstants.fossilBuildings[i][j];
                } else {
                    mFossilBuildings[i][j] = 0;
                }

                fossilBuildingsString.append(mFossilBuildings[i][j]);
                if (j < CountryConstants.fossilBuildings[i].length - 1) {
                    fossilBuildingsString.append(", ");
                }
            }

            fossilBuildingsString.append("}, ");
        }
        // The two deletions strip the comma and space left after the last row, turning "{ {5, 7},
        // " into "{ {5, 7}" before the closing brace is appended.
        fossilBuildingsString.deleteCharAt(fossilBuildingsString.length()-1);
        fossilBuildingsString.deleteCharAt(fossilBuildingsString.length()-1);

        fossilBuildingsString.append("}");

        return fossilBuildingsString.toString();
    }

    /**
     * Conformity building index to resource index
     *
     * @param buildingIndex index of building
     * @return index of available resource
     */
    private static int getAvailabilityResIndexByBuildingIndex(final int buildingIndex){
        switch (buildingIndex){
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 0;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                throw new IllegalArgumentException();
        }
    }
}
