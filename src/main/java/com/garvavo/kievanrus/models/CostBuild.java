/*
 * Describes a build cost as a time, an optional per-day value and amounts per resource enum.
 * Amounts are filled fluently through put and read through getCost, which treats a missing
 * resource as zero.
 */
package com.garvavo.kievanrus.models;

import java.math.BigDecimal;
import java.util.HashMap;

public class CostBuild {

    private double time;
    private double perDay;
    /**
     * Keys may come from any enum type, so several resource enums can share one cost map.
     */
    private final HashMap<Enum, BigDecimal> costBuild = new HashMap<>();

    public CostBuild(double time) {
        this.time = time;
    }

    public CostBuild(double time, double perDay) {
        this.time = time;
        this.perDay = perDay;
    }

    public HashMap<Enum, BigDecimal> getCostBuild() {
        return costBuild;
    }

    public BigDecimal getCost(Enum resourcesType) {
        // A resource that was never put returns BigDecimal.ZERO rather than null.
        return costBuild.get(resourcesType) == null ? BigDecimal.ZERO : costBuild.get(resourcesType);
    }

    public double getTime() {
        return time;
    }

    public double getPerDay() {
        return perDay;
    }

    /**
     * Returns this so calls chain, e.g. new CostBuild(5).put(a, 10).put(b, 3); putting a key again
     * replaces its earlier amount.
     */
    public CostBuild put(Enum resourcesType, int amount) {
        costBuild.put(resourcesType, new BigDecimal(amount));
        return this;
    }
}
