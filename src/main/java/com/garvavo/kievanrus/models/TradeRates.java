package com.garvavo.kievanrus.models;

/**
 * A country's own buy prices for every good, grouped like the resource stocks they price. The
 * three groups exist from construction on, with every price 0 until set.
 */
public class TradeRates {
    private int countryId;
    private MilitaryResources military = new MilitaryResources();
    private FossilResources fossil = new FossilResources();
    private DomesticResources domestic = new DomesticResources();

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public MilitaryResources getMilitary() {
        return military;
    }

    public FossilResources getFossil() {
        return fossil;
    }

    public DomesticResources getDomestic() {
        return domestic;
    }
}
