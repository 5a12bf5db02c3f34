package com.garvavo.kievanrus.libgdx.model;

import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.models.Country;

import java.util.Locale;

/**
 * A country or colony on the 2D map. Map ids are "0" + id for countries and "!0" + id for
 * colonies. annexedById is the annexing country, or for a colony its colonizer; -1 means none. x, y
 * is the country's centre and colonyX, colonyY where a free colony's stub stands.
 */
public class CountryOnGdx extends CountryOnGdxDecoder implements Savable {
    private String mapId;
    private String fullName = "";
    private float x;
    private float y;
    private float colonyX;
    private float colonyY;

    public CountryOnGdx() {
    }

    public CountryOnGdx(int countryId, boolean isColony) {
        this.countryId = countryId;
        this.thisColony = isColony;
        this.mapId = (isColony ? "!0" : "0") + countryId;
    }

    public CountryOnGdx(CountryOnGdxDecoder decoded) {
        super(decoded);
        this.mapId = (thisColony ? "!0" : "0") + countryId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public void setAnnexedById(int annexedById) {
        this.annexedById = annexedById;
    }

    public void setStubUpdated(boolean stubUpdated) {
        this.stubUpdated = stubUpdated;
    }

    public void setHasAnnexedCountries(boolean hasAnnexedCountries) {
        this.hasAnnexedCountries = hasAnnexedCountries;
    }

    public boolean isAnnexed() {
        return annexedById != -1;
    }

    public boolean isColonized() {
        return thisColony && annexedById != -1;
    }

    /**
     * The owner's map id, for example "07" for a country annexed by 7.
     */
    public String getMapAnnexedById() {
        return "0" + annexedById;
    }

    /**
     * Only a living country can be barbarian; colonies never are.
     */
    public boolean isBarbarian() {
        if (thisColony) {
            return false;
        }
        Country country = CountriesController.getInstance().getCountryById(countryId);
        return country != null && country.isBarbarian();
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getColonyX() {
        return colonyX;
    }

    public void setColonyX(float colonyX) {
        this.colonyX = colonyX;
    }

    public float getColonyY() {
        return colonyY;
    }

    public void setColonyY(float colonyY) {
        this.colonyY = colonyY;
    }

    /**
     * Colonies are kept in MAP_COLONY, countries in MAP_COUNTRY.
     */
    @Override
    public String getUpdateString() {
        if (thisColony) {
            return String.format(Locale.US,
                    "UPDATE MAP_COLONY SET COLONIZED_BY_ID = %d, STUB_UPDATED = %d WHERE COLONY_ID = %d",
                    annexedById, stubUpdated ? 1 : 0, countryId);
        }
        return String.format(Locale.US,
                "UPDATE MAP_COUNTRY SET ANNEXED = %d, ANNEXED_BY_ID = %d WHERE COUNTRY_ID = %d",
                isAnnexed() ? 1 : 0, annexedById, countryId);
    }
}
