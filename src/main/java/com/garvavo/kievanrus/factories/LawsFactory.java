/*
 * Holds fixed multipliers for production, building, trade prices and diplomacy as public
 * constants; the class has no methods, so how each value is applied depends on the code that reads
 * it.
 */
package com.garvavo.kievanrus.factories;

public class LawsFactory {
    /**
     * Civilian and military coefficients come in opposing pairs, one above 1 and one below it,
     * here 1.15 against 0.8.
     */
    public static final double PRODUCTION_CIVILIAN_PRODUCTS_COEFF = 1.15;
    public static final double PRODUCTION_MILITARY_PRODUCTS_COEFF = 0.8;
    /**
     * The civilian series steps down by 0.1 from two products (0.8) to six (0.4);
     * PRODUCTION_ONE_CIVILIAN_PRODUCTS_COEFF, declared further down, sits above it at 0.95.
     */
    public static final double PRODUCTION_TWO_CIVILIAN_PRODUCTS_COEFF = 0.8;
    public static final double PRODUCTION_THREE_CIVILIAN_PRODUCTS_COEFF = 0.7;
    public static final double PRODUCTION_FOUR_CIVILIAN_PRODUCTS_COEFF = 0.6;
    public static final double PRODUCTION_FIVE_CIVILIAN_PRODUCTS_COEFF = 0.5;
    public static final double PRODUCTION_SIX_CIVILIAN_PRODUCTS_COEFF = 0.4;
    /**
     * The military series rises from 1.05 for one product to 1.45 for five by steps of 0.1, then
     * by only 0.05 to 1.5 for six.
     */
    public static final double PRODUCTION_ONE_MILITARY_PRODUCTS_COEFF = 1.05;
    public static final double PRODUCTION_TWO_MILITARY_PRODUCTS_COEFF = 1.15;
    public static final double PRODUCTION_THREE_MILITARY_PRODUCTS_COEFF = 1.25;
    public static final double PRODUCTION_FOUR_MILITARY_PRODUCTS_COEFF = 1.35;
    public static final double PRODUCTION_FIVE_MILITARY_PRODUCTS_COEFF = 1.45;
    public static final double PRODUCTION_SIX_MILITARY_PRODUCTS_COEFF = 1.5;
    public static final double PRODUCTION_ONE_CIVILIAN_PRODUCTS_COEFF = 0.95;
    public static final double BUILDING_MILITARY_PRODUCTS_COEFF = 0.7;
    public static final double BUILDING_FACTORIES_MINES_COEFF = 1.15;
    /**
     * Import coefficients are both 0.8 and export coefficients both 1.2, so buy and sell prices
     * scale together in each direction.
     */
    public static final double IMPORT_BASE_BUY_PRICE_COEFF = 0.8;
    public static final double IMPORT_BASE_SALE_PRICE_COEFF = 0.8;
    public static final double EXPORT_BASE_BUY_PRICE_COEFF = 1.2;
    public static final double EXPORT_BASE_SALE_PRICE_COEFF = 1.2;
    public static final double DIPLOMACY_DAY_RELATIONS_IMPROVEMENT_COEFF = 0.02;
    public static final double GOODS_PRODUCTION_MILITARY_PRODUCTS_COEFF = 0.6;
    public static final double GOODS_PRODUCTION_CIVILIAN_PRODUCTS_COEFF = 1.3;
}
