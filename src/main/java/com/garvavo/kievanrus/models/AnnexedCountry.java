package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.utils.ResByName;

import java.util.Locale;
import java.util.Map;

/**
 * A country annexed by another one (a province), a row of ANNEXED_COUNTRIES matched by
 * COUNTRY_ID. countryName is the string resource name of the country; a custom name given by the
 * player replaces it on screen. tensityLevel stays between 0 and 100.
 */
public class AnnexedCountry implements Savable {

    private int countryId;
    private int annexedById;
    private String countryName;
    private Map<FossilBuildingType, Integer> fossilBuildings;
    private Map<DomesticBuildingType, Integer> domesticBuildings;
    private boolean annexedAfterPopulationUpdate;
    private ReligionType religionType;
    private double tensityLevel;
    private int riotsPerYear;
    private int riotsTotal;
    private int promisesPerYear;
    private int robberiesPerYear;
    private int intimidatePerYear;
    private boolean payingTribute;
    private String customName;
    private int daysToHelp;

    public AnnexedCountry() {
    }

    public AnnexedCountry(int countryId, int annexedById, String countryName,
                          Map<FossilBuildingType, Integer> fossilBuildings,
                          Map<DomesticBuildingType, Integer> domesticBuildings) {
        this.countryId = countryId;
        this.annexedById = annexedById;
        this.countryName = countryName;
        this.fossilBuildings = fossilBuildings;
        this.domesticBuildings = domesticBuildings;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getAnnexedById() {
        return annexedById;
    }

    public void setAnnexedById(int annexedById) {
        this.annexedById = annexedById;
    }

    /**
     * The string resource name of the country.
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * The name shown to the player: the custom name when one is set, else the localized name.
     */
    public String getName() {
        if (hasCustomName()) {
            return customName;
        }
        return ResByName.stringByName(countryName);
    }

    /**
     * The custom name when one is set, else the resource name, which readers resolve later.
     */
    public String getNonLocaleName() {
        return hasCustomName() ? customName : countryName;
    }

    private boolean hasCustomName() {
        return customName != null && !customName.isEmpty();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public Map<FossilBuildingType, Integer> getFossilBuildings() {
        return fossilBuildings;
    }

    public Map<DomesticBuildingType, Integer> getDomesticBuildings() {
        return domesticBuildings;
    }

    public boolean isAnnexedAfterPopulationUpdate() {
        return annexedAfterPopulationUpdate;
    }

    public void setAnnexedAfterPopulationUpdate(boolean annexedAfterPopulationUpdate) {
        this.annexedAfterPopulationUpdate = annexedAfterPopulationUpdate;
    }

    public ReligionType getReligionType() {
        return religionType;
    }

    public void setReligionType(ReligionType religionType) {
        this.religionType = religionType;
    }

    public double getTensityLevel() {
        return tensityLevel;
    }

    /**
     * Clamped to 0..100, so lowering by more than the level leaves 0.
     */
    public void setTensityLevel(double tensityLevel) {
        this.tensityLevel = Math.max(0, Math.min(100, tensityLevel));
    }

    /**
     * The level rounded half up: 20.5 gives 21.
     */
    public int getRoundedTensityLevel() {
        return (int) Math.round(tensityLevel);
    }

    public int getRiotsPerYear() {
        return riotsPerYear;
    }

    public void setRiotsPerYear(int riotsPerYear) {
        this.riotsPerYear = riotsPerYear;
    }

    public int getRiotsTotal() {
        return riotsTotal;
    }

    public void setRiotsTotal(int riotsTotal) {
        this.riotsTotal = riotsTotal;
    }

    public int getPromisesPerYear() {
        return promisesPerYear;
    }

    public void setPromisesPerYear(int promisesPerYear) {
        this.promisesPerYear = promisesPerYear;
    }

    public int getRobberiesPerYear() {
        return robberiesPerYear;
    }

    public void setRobberiesPerYear(int robberiesPerYear) {
        this.robberiesPerYear = robberiesPerYear;
    }

    public int getIntimidatePerYear() {
        return intimidatePerYear;
    }

    public void setIntimidatePerYear(int intimidatePerYear) {
        this.intimidatePerYear = intimidatePerYear;
    }

    public boolean isPayingTribute() {
        return payingTribute;
    }

    public void setPayingTribute(boolean payingTribute) {
        this.payingTribute = payingTribute;
    }

    public int getDaysToHelp() {
        return daysToHelp;
    }

    public void setDaysToHelp(int daysToHelp) {
        this.daysToHelp = daysToHelp;
    }

    /**
     * Building counts never change after annexation, so only the state columns are written. An
     * apostrophe in the custom name is stored as '*', which AnnexationRepository.load turns back.
     */
    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE ANNEXED_COUNTRIES SET " +
                        " ANNEXED_BY_ID = %d, IS_ANNEXED_AFTER_POPULATION_UPDATE = %d, RELIGION = '%s', TENSITY = %f," +
                        " RIOTS_PER_YEAR = %d, RIOTS_TOTAL = %d, PROMISES = %d, ROBBERIES_PER_YEAR = %d," +
                        " INTIMIDATE_PER_YEAR = %d, IS_TRIBUTE = %d, CUSTOM_NAME = '%s', DAYS_TO_HELP = %d" +
                        " WHERE COUNTRY_ID = %d",
                this.annexedById,
                this.annexedAfterPopulationUpdate ? 1 : 0,
                this.religionType,
                this.tensityLevel,
                this.riotsPerYear,
                this.riotsTotal,
                this.promisesPerYear,
                this.robberiesPerYear,
                this.intimidatePerYear,
                this.payingTribute ? 1 : 0,
                this.customName == null ? "" : this.customName.replace("'", "*"),
                this.daysToHelp,
                this.countryId);
    }
}
