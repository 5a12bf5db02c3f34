/*
 * Holds one country's five fossil stocks as BigDecimal fields and maps FossilBuildingType
 * constants onto them, so callers can read or replace a stock by the building that yields it. The
 * fields are protected so subclasses can use them directly; the class itself has no add or save
 * logic.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.FossilBuildingType;

import java.math.BigDecimal;

/**
 * Stocks of the five fossil resources of one country. Each resource belongs to the building type
 * that produces it; GOLD_MINE has no stock here.
 */
public class FossilResourcesDecoder {
    /**
     * countryId stays 0 until setCountryId runs. Every stock starts at zero, so a new object reads
     * zero rather than null.
     */
    protected int countryId;
    protected BigDecimal iron = BigDecimal.ZERO;
    protected BigDecimal copper = BigDecimal.ZERO;
    protected BigDecimal plumbum = BigDecimal.ZERO;
    protected BigDecimal stone = BigDecimal.ZERO;
    protected BigDecimal wood = BigDecimal.ZERO;

    /**
     * The mapping goes by producer, not by resource name: QUARRY reads stone and SAWMILL reads
     * wood.
     */
    public BigDecimal getAmountByType(FossilBuildingType type) {
        switch (type) {
            case IRON_MINE:
                return iron;
            case COPPER_MINE:
                return copper;
            case PLUMBUM_MINE:
                return plumbum;
            case QUARRY:
                return stone;
            case SAWMILL:
                return wood;
            // A sum over all FossilBuildingType values is not changed by types without a stock,
            // since they read as zero here.
            default:
                return BigDecimal.ZERO;
        }
    }

    /**
     * A type without a stock here (GOLD_MINE) is ignored.
     */
    public void setAmountByType(FossilBuildingType type, BigDecimal amount) {
        // Replaces the stock outright; no mission or other side effect runs here.
        switch (type) {
            case IRON_MINE:
                iron = amount;
                break;
            case COPPER_MINE:
                copper = amount;
                break;
            case PLUMBUM_MINE:
                plumbum = amount;
                break;
            case QUARRY:
                stone = amount;
                break;
            case SAWMILL:
                wood = amount;
                break;
            default:
                break;
        }
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public BigDecimal getIron() {
        return iron;
    }

    public void setIron(BigDecimal iron) {
        this.iron = iron;
    }

    public BigDecimal getCopper() {
        return copper;
    }

    public void setCopper(BigDecimal copper) {
        this.copper = copper;
    }

    public BigDecimal getPlumbum() {
        return plumbum;
    }

    public void setPlumbum(BigDecimal plumbum) {
        this.plumbum = plumbum;
    }

    public BigDecimal getStone() {
        return stone;
    }

    public void setStone(BigDecimal stone) {
        this.stone = stone;
    }

    public BigDecimal getWood() {
        return wood;
    }

    public void setWood(BigDecimal wood) {
        this.wood = wood;
    }
}
