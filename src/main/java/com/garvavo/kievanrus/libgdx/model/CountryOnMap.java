package com.garvavo.kievanrus.libgdx.model;

/**
 * A map country of older cloud saves ("mapCountries"); a save read now turns it into a
 * CountryOnGdx.
 */
public class CountryOnMap extends CountryOnMapDecoder {

    public CountryOnMap() {
    }

    public CountryOnMap(CountryOnMapDecoder decoded) {
        this.countryId = decoded.countryId;
        this.annexedById = decoded.annexedById;
    }
}
