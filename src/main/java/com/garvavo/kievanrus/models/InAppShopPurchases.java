/*
 * Holds the player's purchase state as one BigInteger, a set of boolean flags and two long times,
 * filled through setters and written back as a whole by getUpdateString. The three timed disables
 * can also be reached by InAppPurchaseType through getPurchaseDisabled and setPurchaseDisabled.
 * Their finish times live in the shared preferences reached through
 * GameEngineController.getShared, not in this object. The gold gems subscription counts as active
 * only while its flag is set and its stored finish time is later than the CurrentTimeAndroid
 * preference.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.interfaces.Savable;

import java.math.BigInteger;
import java.util.Locale;

/**
 * What the player has bought, kept as the single PURCHASES row: the daily income, the timed
 * disables, the non-consumables, the officers and the gold gems subscription.
 */
public class InAppShopPurchases implements Savable {
    /**
     * Starts at zero rather than null and is written as quoted decimal text.
     */
    private BigInteger dailyIncome = BigInteger.ZERO;
    /**
     * Every flag starts false on a new object, so anything not loaded or set reads as off.
     */
    private boolean epidemiesDisabled;
    private boolean attacksDisabled;
    private boolean riotsDisabled;
    private boolean premiumEnabled;
    private boolean accelerationEnabled;
    private boolean adsDisabled;
    /**
     * The six officer flags are independent booleans, each saved to its own column.
     */
    private boolean navyOfficer;
    private boolean militaryOfficer;
    private boolean generalOfficer;
    private boolean tributeOfficer;
    private boolean tradeOfficer;
    private boolean buildingOfficer;
    /**
     * firstPurchase and firstPurchaseGems are saved to IS_FIRST_PURCHASE_DONE and
     * IS_FIRST_PURCHASE_GEMS_DONE.
     */
    private boolean firstPurchase;
    private boolean firstPurchaseGems;
    /**
     * The bare flag is what isGoldGemsSubscription returns; isGoldGemsSubscriptionAndTime also
     * checks the finish time.
     */
    private boolean goldGemsSubscription;
    /**
     * Only the finish time takes part in isGoldGemsSubscriptionAndTime; the start time is kept and
     * saved but read by nothing here.
     */
    private long goldGemsSubStartTime;
    private long goldGemsSubFinishTime;

    public BigInteger getDailyIncome() {
        return dailyIncome;
    }

    public void setDailyIncome(BigInteger dailyIncome) {
        this.dailyIncome = dailyIncome;
    }

    public boolean getEpidemiesDisabled() {
        return epidemiesDisabled;
    }

    /**
     * Setting a disable flag here does not touch its finish time in the shared preferences; the
     * two are kept apart.
     */
    public void setEpidemiesDisabled(boolean epidemiesDisabled) {
        this.epidemiesDisabled = epidemiesDisabled;
    }

    public boolean getAttacksDisabled() {
        return attacksDisabled;
    }

    public void setAttacksDisabled(boolean attacksDisabled) {
        this.attacksDisabled = attacksDisabled;
    }

    public boolean getRiotsDisabled() {
        return riotsDisabled;
    }

    public void setRiotsDisabled(boolean riotsDisabled) {
        this.riotsDisabled = riotsDisabled;
    }

    public boolean getPremiumEnabled() {
        return premiumEnabled;
    }

    public void setPremiumEnabled(boolean premiumEnabled) {
        this.premiumEnabled = premiumEnabled;
    }

    public boolean getAccelerationEnabled() {
        return accelerationEnabled;
    }

    public void setAccelerationEnabled(boolean accelerationEnabled) {
        this.accelerationEnabled = accelerationEnabled;
    }

    public boolean getAdsDisabled() {
        return adsDisabled;
    }

    public void setAdsDisabled(boolean adsDisabled) {
        this.adsDisabled = adsDisabled;
    }

    public boolean getNavyOfficer() {
        return navyOfficer;
    }

    public void setNavyOfficer(boolean navyOfficer) {
        this.navyOfficer = navyOfficer;
    }

    public boolean getMilitaryOfficer() {
        return militaryOfficer;
    }

    public void setMilitaryOfficer(boolean militaryOfficer) {
        this.militaryOfficer = militaryOfficer;
    }

    public boolean getGeneralOfficer() {
        return generalOfficer;
    }

    public void setGeneralOfficer(boolean generalOfficer) {
        this.generalOfficer = generalOfficer;
    }

    public boolean getTributeOfficer() {
        return tributeOfficer;
    }

    public void setTributeOfficer(boolean tributeOfficer) {
        this.tributeOfficer = tributeOfficer;
    }

    public boolean getTradeOfficer() {
        return tradeOfficer;
    }

    public void setTradeOfficer(boolean tradeOfficer) {
        this.tradeOfficer = tradeOfficer;
    }

    public boolean getBuildingOfficer() {
        return buildingOfficer;
    }

    public void setBuildingOfficer(boolean buildingOfficer) {
        this.buildingOfficer = buildingOfficer;
    }

    /**
     * The flag of a timed disable (EPIDEMIES, ATTACKS or RIOTS); false for any other type.
     */
    public boolean getPurchaseDisabled(InAppPurchaseType type) {
        // A switch on a null type throws NullPointerException before any case is tried.
        switch (type) {
            case EPIDEMIES:
                return epidemiesDisabled;
            case ATTACKS:
                return attacksDisabled;
            case RIOTS:
                return riotsDisabled;
            default:
                return false;
        }
    }

    /**
     * Types other than the three timed disables fall to default and change nothing, so flags such
     * as adsDisabled must be set through their own setters.
     */
    public void setPurchaseDisabled(InAppPurchaseType type, boolean disabled) {
        switch (type) {
            case EPIDEMIES:
                epidemiesDisabled = disabled;
                break;
            case ATTACKS:
                attacksDisabled = disabled;
                break;
            case RIOTS:
                riotsDisabled = disabled;
                break;
            default:
                break;
        }
    }

    /**
     * Finish time in ms of a timed disable, kept in the shared preferences under key; 0 when not
     * bought.
     */
    public long getPurchaseDisabledFinishTime(String key) {
        // Reads no field of this object; the caller's key alone chooses which disable's finish
        // time is returned.
        return GameEngineController.getShared().getLong(key, 0L);
    }

    public boolean isFirstPurchase() {
        return firstPurchase;
    }

    public void setFirstPurchase(boolean firstPurchase) {
        this.firstPurchase = firstPurchase;
    }

    public boolean isFirstPurchaseGems() {
        return firstPurchaseGems;
    }

    public void setFirstPurchaseGems(boolean firstPurchaseGems) {
        this.firstPurchaseGems = firstPurchaseGems;
    }

    public boolean isGoldGemsSubscription() {
        return goldGemsSubscription;
    }

    public void setGoldGemsSubscription(boolean goldGemsSubscription) {
        this.goldGemsSubscription = goldGemsSubscription;
    }

    /**
     * Subscribed and the subscription not yet expired, measured against the stored
     * CurrentTimeAndroid like InAppShopController.getSubscriptionTimeLeft.
     */
    public boolean isGoldGemsSubscriptionAndTime() {
        // The comparison is strict. With a finish time of 5000 and a CurrentTimeAndroid of 4000
        // the result is true, and at 5000 it is false. If the preference was never written it
        // reads 0, so any positive finish time passes while the flag is set.
        return goldGemsSubscription
                && goldGemsSubFinishTime > GameEngineController.getShared().getLong("CurrentTimeAndroid", 0L);
    }

    public long getGoldGemsSubStartTime() {
        return goldGemsSubStartTime;
    }

    public void setGoldGemsSubStartTime(long goldGemsSubStartTime) {
        this.goldGemsSubStartTime = goldGemsSubStartTime;
    }

    public long getGoldGemsSubFinishTime() {
        return goldGemsSubFinishTime;
    }

    public void setGoldGemsSubFinishTime(long goldGemsSubFinishTime) {
        this.goldGemsSubFinishTime = goldGemsSubFinishTime;
    }

    /**
     * dailyIncome goes in quoted through %s as decimal text, and the two subscription times go in
     * through %d as raw longs.
     */
    @Override
    public String getUpdateString() {
        // The table holds one row, so no WHERE clause. Flags are written as 1 or 0.
        return String.format(Locale.US,
                "UPDATE PURCHASES SET " +
                        " DAILY_INCOME = '%s', EPIDEMIES_DISABLED = %d, ATTACKS_DISABLED = %d, RIOTS_DISABLED = %d," +
                        " PREMIUM_ENABLED = %d, ACCELERATION_ENABLED = %d, ADS_DISABLED = %d, NAVY_OFFICER = %d," +
                        " MILITARY_OFFICER = %d, GENERAL_OFFICER = %d, TRIBUTE_OFFICER = %d, TRADE_OFFICER = %d," +
                        " BUILDING_OFFICER = %d, IS_FIRST_PURCHASE_DONE = %d, IS_FIRST_PURCHASE_GEMS_DONE = %d," +
                        " GOLD_GEMS_SUB = %d, GOLD_GEMS_START_TIME = %d, GOLD_GEMS_FINISH_TIME = %d",
                this.dailyIncome,
                this.epidemiesDisabled ? 1 : 0,
                this.attacksDisabled ? 1 : 0,
                this.riotsDisabled ? 1 : 0,
                this.premiumEnabled ? 1 : 0,
                this.accelerationEnabled ? 1 : 0,
                this.adsDisabled ? 1 : 0,
                this.navyOfficer ? 1 : 0,
                this.militaryOfficer ? 1 : 0,
                this.generalOfficer ? 1 : 0,
                this.tributeOfficer ? 1 : 0,
                this.tradeOfficer ? 1 : 0,
                this.buildingOfficer ? 1 : 0,
                this.firstPurchase ? 1 : 0,
                this.firstPurchaseGems ? 1 : 0,
                this.goldGemsSubscription ? 1 : 0,
                this.goldGemsSubStartTime,
                this.goldGemsSubFinishTime);
    }
}
