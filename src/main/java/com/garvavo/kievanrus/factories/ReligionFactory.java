/*
 * Constant multipliers for religion bonuses: base sell price, population growth and goods
 * production speed.
 */
package com.garvavo.kievanrus.factories;

public class ReligionFactory {

    public static final double CHRISTIANITY_BASE_SELL_PRICE_COEFF = 1.05;
    public static final double ISLAM_POPULATION_GROWTH_COEFF = 1.00005;
    public static final double BUDDHISM_GOODS_PRODUCTION_SPEED_COEFF = 1.05;
}
