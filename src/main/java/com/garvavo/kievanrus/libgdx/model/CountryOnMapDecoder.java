package com.garvavo.kievanrus.libgdx.model;

/**
 * A map country as older cloud saves wrote it ("mapCountriesDecoder"): its id and the country that
 * annexed it (-1 for none).
 */
public class CountryOnMapDecoder {
    protected int countryId;
    protected int annexedById = -1;

    public CountryOnMapDecoder() {
    }

    public int getCountryId() {
        return countryId;
    }

    public int getAnnexedById() {
        return annexedById;
    }
}
