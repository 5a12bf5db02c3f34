/*
 * Records one screen for the game's back stack. The screen class is fixed when the element is
 * made, and each optional extra starts at a marker value. Code that rebuilds the Intent can
 * therefore tell which extras were set. Numeric fields start at UNSET, tabId starts at -1, the
 * booleans start at false and the object fields start at null.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.OrderCountryType;
import com.garvavo.kievanrus.enums.ParleyDialogType;

/**
 * An entry of the game's own back stack: the screen class and the extras to rebuild its Intent
 * with. Numbers below -1 (tabId below 0) and null values mean "not set" and are not copied.
 */
public class StackElement {
    /**
     * -2 rather than -1 marks "not set", so -1 stays a real value. For example, flag -2 is
     * skipped, while flag -1 counts as set and is copied.
     */
    private static final int UNSET = -2;

    /**
     * The only final field; it is the class the rebuilt Intent opens.
     */
    private final Class<?> name;
    private int flag = UNSET;
    private int actionId = UNSET;
    private int countryId = UNSET;
    private int invasionId = UNSET;
    private int lastSpeed = UNSET;
    /**
     * Uses -1 because, for tabs, any value below 0 counts as unset; 0 is the first real tab.
     */
    private int tabId = -1;
    /**
     * Booleans have no unset state apart from false, so false and "not given" look the same.
     */
    private boolean banditsInfluence;
    private boolean createCaravan;
    private String actionType;
    /**
     * Boxed Double, so null can mark it unset where a primitive would need a marker number.
     */
    private Double coefTrade;
    private String mission;
    private String resourcesOffer;
    private String banditsType;
    private BigResearchGdxType bigResearchGdxType;
    private OrderCountryType countryType;
    private ParleyDialogType dialogType;

    /**
     * Takes only the screen class; each extra stays at its marker until a setter changes it.
     */
    public StackElement(Class<?> name) {
        this.name = name;
    }

    public Class<?> getName() {
        return name;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getActionId() {
        return actionId;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public int getInvasionId() {
        return invasionId;
    }

    public int getLastSpeed() {
        return lastSpeed;
    }

    public void setLastSpeed(int lastSpeed) {
        this.lastSpeed = lastSpeed;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public boolean isBanditsInfluence() {
        return banditsInfluence;
    }

    public void setBanditsInfluence(boolean banditsInfluence) {
        this.banditsInfluence = banditsInfluence;
    }

    public boolean isCreateCaravan() {
        return createCaravan;
    }

    public String getActionType() {
        return actionType;
    }

    public Double getCoefTrade() {
        return coefTrade;
    }

    public String getMission() {
        return mission;
    }

    public void setMission(String mission) {
        this.mission = mission;
    }

    public String getResourcesOffer() {
        return resourcesOffer;
    }

    public String getBanditsType() {
        return banditsType;
    }

    public void setBanditsType(String banditsType) {
        this.banditsType = banditsType;
    }

    public BigResearchGdxType getBigResearchGdxType() {
        return bigResearchGdxType;
    }

    public void setBigResearchGdxType(BigResearchGdxType bigResearchGdxType) {
        this.bigResearchGdxType = bigResearchGdxType;
    }

    public OrderCountryType getCountryType() {
        return countryType;
    }

    public void setCountryType(OrderCountryType countryType) {
        this.countryType = countryType;
    }

    public ParleyDialogType getDialogType() {
        return dialogType;
    }
}
