/*
 * Keeps one lazily created instance with no other state or behaviour.
 */
package com.garvavo.kievanrus.controllers;

public class UnitStatisticsController {

    private static UnitStatisticsController unitStatisticsController = null;

    /**
     * Builds the instance on the first call and returns it afterwards.
     */
    public static UnitStatisticsController ourInstance() {
        if (unitStatisticsController == null) {
            unitStatisticsController = new UnitStatisticsController();
        }
        return unitStatisticsController;
    }
}
