package com.garvavo.kievanrus.libgdx.model;

/**
 * The saved state of a country or colony on the map as written to the cloud save: who annexed or
 * colonized it (-1 for nobody) and its flags. Positions and names come from the map and are not
 * saved.
 */
public class CountryOnGdxDecoder {
    protected int countryId;
    protected int annexedById = -1;
    protected boolean thisColony;
    protected boolean stubUpdated;
    protected boolean hasAnnexedCountries;

    public CountryOnGdxDecoder() {
    }

    public CountryOnGdxDecoder(CountryOnGdxDecoder country) {
        this.countryId = country.countryId;
        this.annexedById = country.annexedById;
        this.thisColony = country.thisColony;
        this.stubUpdated = country.stubUpdated;
        this.hasAnnexedCountries = country.hasAnnexedCountries;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getAnnexedById() {
        return annexedById;
    }

    public boolean isThisColony() {
        return thisColony;
    }

    public boolean isStubUpdated() {
        return stubUpdated;
    }

    public boolean isHasAnnexedCountries() {
        return hasAnnexedCountries;
    }
}
