/*
 * Keeps one country's stock of domestic goods as BigDecimal fields and lets callers reach each one
 * by DomesticBuildingType, so loops over the enum can read, replace or add amounts without naming
 * fields. getAmountByType and setAmountByType are the single mapping between constants and fields.
 * addAmountByType and addResources build on that mapping, and every nonzero add is also reported
 * to the MissionsController PRODUCE mission. getUpdateString turns the current amounts into an
 * UPDATE of the row chosen by countryId.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Savable stockpile of the twelve food and goods resources of one country. Each resource belongs
 * to the DomesticBuildingType of the same name (sheeps to SHEEP).
 */
public class DomesticResources implements Savable {
    /**
     * Picks the row in getUpdateString's WHERE clause. It stays 0 after the no-argument
     * constructor until setCountryId runs, and addResources never changes it.
     */
    private int countryId;
    /**
     * Every amount starts at zero, so a new holder can be added to and saved without a prior load.
     */
    private BigDecimal salt = BigDecimal.ZERO;
    private BigDecimal clothes = BigDecimal.ZERO;
    private BigDecimal hats = BigDecimal.ZERO;
    private BigDecimal fur = BigDecimal.ZERO;
    private BigDecimal bread = BigDecimal.ZERO;
    private BigDecimal meat = BigDecimal.ZERO;
    private BigDecimal wheat = BigDecimal.ZERO;
    private BigDecimal horses = BigDecimal.ZERO;
    private BigDecimal cows = BigDecimal.ZERO;
    private BigDecimal incense = BigDecimal.ZERO;
    private BigDecimal sheeps = BigDecimal.ZERO;
    private BigDecimal flour = BigDecimal.ZERO;

    public DomesticResources() {
    }

    /**
     * Copies the country and every amount. BigDecimal is immutable, so sharing the values is fine.
     */
    public DomesticResources(DomesticResources resources) {
        // The copy holds the same values as the source but has its own fields, so later sets or
        // adds on one do not change the other.
        this.countryId = resources.countryId;
        this.salt = resources.salt;
        this.clothes = resources.clothes;
        this.hats = resources.hats;
        this.fur = resources.fur;
        this.bread = resources.bread;
        this.meat = resources.meat;
        this.wheat = resources.wheat;
        this.horses = resources.horses;
        this.cows = resources.cows;
        this.incense = resources.incense;
        this.sheeps = resources.sheeps;
        this.flour = resources.flour;
    }

    /**
     * Reads a stock through the enum; a null type throws NullPointerException from the switch, as
     * Java does for a null enum.
     */
    public BigDecimal getAmountByType(DomesticBuildingType type) {
        switch (type) {
            case SALT:
                return salt;
            case CLOTHES:
                return clothes;
            case HATS:
                return hats;
            case FUR:
                return fur;
            case BREAD:
                return bread;
            case MEAT:
                return meat;
            case WHEAT:
                return wheat;
            case HORSES:
                return horses;
            case COWS:
                return cows;
            case INCENSE:
                return incense;
            case SHEEP:
                return sheeps;
            case FLOUR:
                return flour;
            // Any constant without a field here reads as zero, so addAmountByType and addResources
            // treat it as nothing to add.
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * Replaces the stored amount rather than adding to it, and reports nothing to the missions; a
     * type that falls through to default changes nothing.
     */
    public void setAmountByType(DomesticBuildingType type, BigDecimal amount) {
        switch (type) {
            case SALT:
                salt = amount;
                break;
            case CLOTHES:
                clothes = amount;
                break;
            case HATS:
                hats = amount;
                break;
            case FUR:
                fur = amount;
                break;
            case BREAD:
                bread = amount;
                break;
            case MEAT:
                meat = amount;
                break;
            case WHEAT:
                wheat = amount;
                break;
            case HORSES:
                horses = amount;
                break;
            case COWS:
                cows = amount;
                break;
            case INCENSE:
                incense = amount;
                break;
            case SHEEP:
                sheeps = amount;
                break;
            case FLOUR:
                flour = amount;
                break;
            default:
                break;
        }
    }

    /**
     * Zero adds are skipped so they never reach the mission controller; any other add counts
     * towards the PRODUCE mission of the type (the fraction dropped).
     */
    public void addAmountByType(DomesticBuildingType type, BigDecimal amount) {
        // compareTo ignores scale, so 0.00 is skipped too; equals would see BigDecimal.ZERO and
        // 0.00 as different and let the add through.
        if (amount.compareTo(BigDecimal.ZERO) == 0) return;
        // Reads, adds and writes back through the enum mapping; for example, 12.5 held and 2.75
        // added leaves 15.25.
        setAmountByType(type, getAmountByType(type).add(amount));
        // longValue truncates towards zero, so an add of 2.75 counts 2 towards the mission, 0.4
        // counts 0, and a negative add such as -1.5 counts -1.
        MissionsController.getInstance().updateMission(MissionType.PRODUCE, type.toString(), amount.longValue());
    }

    /**
     * Merges another holder into this one type by type. Only the amounts are taken and the other's
     * countryId is ignored, and each nonzero amount also counts as production for the missions.
     */
    public void addResources(DomesticResources resources) {
        // Loops over every enum constant, so a constant without a field here passes through
        // getAmountByType as zero and is skipped.
        for (DomesticBuildingType type : DomesticBuildingType.values()) {
            addAmountByType(type, resources.getAmountByType(type));
        }
    }

    /**
     * countryId is kept, so the next save zeroes this country's row.
     */
    public void dropResources() {
        this.salt = BigDecimal.ZERO;
        this.clothes = BigDecimal.ZERO;
        this.hats = BigDecimal.ZERO;
        this.fur = BigDecimal.ZERO;
        this.bread = BigDecimal.ZERO;
        this.meat = BigDecimal.ZERO;
        this.wheat = BigDecimal.ZERO;
        this.horses = BigDecimal.ZERO;
        this.cows = BigDecimal.ZERO;
        this.incense = BigDecimal.ZERO;
        this.sheeps = BigDecimal.ZERO;
        this.flour = BigDecimal.ZERO;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public BigDecimal getSalt() {
        return salt;
    }

    public void setSalt(BigDecimal salt) {
        this.salt = salt;
    }

    public BigDecimal getClothes() {
        return clothes;
    }

    public void setClothes(BigDecimal clothes) {
        this.clothes = clothes;
    }

    public BigDecimal getHats() {
        return hats;
    }

    public void setHats(BigDecimal hats) {
        this.hats = hats;
    }

    public BigDecimal getFur() {
        return fur;
    }

    public void setFur(BigDecimal fur) {
        this.fur = fur;
    }

    public BigDecimal getBread() {
        return bread;
    }

    public void setBread(BigDecimal bread) {
        this.bread = bread;
    }

    public BigDecimal getMeat() {
        return meat;
    }

    public void setMeat(BigDecimal meat) {
        this.meat = meat;
    }

    public BigDecimal getWheat() {
        return wheat;
    }

    public void setWheat(BigDecimal wheat) {
        this.wheat = wheat;
    }

    public BigDecimal getHorses() {
        return horses;
    }

    public void setHorses(BigDecimal horses) {
        this.horses = horses;
    }

    public BigDecimal getCows() {
        return cows;
    }

    public void setCows(BigDecimal cows) {
        this.cows = cows;
    }

    public BigDecimal getIncense() {
        return incense;
    }

    public void setIncense(BigDecimal incense) {
        this.incense = incense;
    }

    public BigDecimal getSheeps() {
        return sheeps;
    }

    public void setSheeps(BigDecimal sheeps) {
        this.sheeps = sheeps;
    }

    public BigDecimal getFlour() {
        return flour;
    }

    public void setFlour(BigDecimal flour) {
        this.flour = flour;
    }

    @Override
    public String getUpdateString() {
        // Amounts go in as quoted BigDecimal.toString text and countryId goes in through %d;
        // Locale.US keeps the %d digits plain whatever the device locale.
        return String.format(Locale.US,
                "UPDATE DOMESTIC_RESOURCES SET " +
                        " SALT = '%s', CLOTHES = '%s', HATS = '%s', FUR = '%s', BREAD = '%s', MEAT = '%s', WHEAT = '%s', HORSES = '%s', COWS = '%s', INCENSE = '%s', SHEEPS = '%s', FLOUR = '%s'" +
                        " WHERE COUNTRY_ID = %d",
                this.salt,
                this.clothes,
                this.hats,
                this.fur,
                this.bread,
                this.meat,
                this.wheat,
                this.horses,
                this.cows,
                this.incense,
                this.sheeps,
                this.flour,
                this.countryId);
    }
}
