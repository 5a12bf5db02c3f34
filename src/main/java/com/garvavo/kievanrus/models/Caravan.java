/*
 * Describes one caravan: the fossil, domestic and military resources it holds, its gold and gems
 * as strings, and two day countdowns. The counters are lowered by daysDec and daysLeftToCheckDec,
 * and resources can be merged in with the add methods. getUpdateString renders the whole state as
 * a single UPDATE statement keyed by caravanId, so all three resource bundles must be present
 * before it is called.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.interfaces.Savable;

import java.util.Locale;

public class Caravan implements Savable {

    private int caravanId;
    private FossilResources fossilResources;
    private DomesticResources domesticResources;
    private MilitaryResources militaryResources;
    /**
     * Gold and gems are kept as strings and are replaced with "0" on first read when unset.
     */
    private String goldResources;
    private String gems;
    private int daysLeft;
    /**
     * A second countdown, lowered separately from daysLeft by daysLeftToCheckDec.
     */
    private int daysLeftToCheck;
    private int attackType;
    private int totalDays;
    private int countryId;
    private int invasionId;
    private double priceForType;
    /**
     * Kept and written as an int flag rather than a boolean.
     */
    private int isTrade;
    /**
     * Written to the WARSHIP column by getUpdateString.
     */
    private long returnedShips;
    /**
     * This flag and isBindToMessage are written to the database as 1 or 0.
     */
    private boolean isLuck;
    private boolean isBindToMessage;

    public int getIsTrade() {
        return isTrade;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public void setIsTrade(int isTrade) {
        this.isTrade = isTrade;
    }

    public FossilResources getFossilResources() {
        return fossilResources;
    }

    public void setFossilResources(FossilResources fossilResources) {
        this.fossilResources = fossilResources;
    }

    public DomesticResources getDomesticResources() {
        return domesticResources;
    }

    public void setDomesticResources(DomesticResources domesticResources) {
        this.domesticResources = domesticResources;
    }

    public MilitaryResources getMilitaryResources() {
        return militaryResources;
    }

    public void setMilitaryResources(MilitaryResources militaryResources) {
        this.militaryResources = militaryResources;
    }

    /**
     * Replaces null with "0" in the field itself, so later reads and the update statement never
     * see null.
     */
    public String getGoldResources() {
        if(this.goldResources == null) {
            this.goldResources = "0";
        }
        return goldResources;
    }

    public void setGoldResources(String goldResources) {
        this.goldResources = goldResources;
    }

    public String getGems() {
        if(this.gems == null){
            this.gems = "0";
        }
        return gems;
    }

    public void setGems(String gems) {
        this.gems = gems;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public int getDaysLeftToCheck() {
        return daysLeftToCheck;
    }

    public void setDaysLeftToCheck(int daysLeftToCheck) {
        this.daysLeftToCheck = daysLeftToCheck;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getAttackType() {
        return attackType;
    }

    public void setAttackType(int attackType) {
        this.attackType = attackType;
    }

    /**
     * Decrements with no lower bound, so the count can pass below zero if called after it reaches
     * zero.
     */
    public void daysDec(){
        daysLeft--;
    }

    public void daysLeftToCheckDec(){
        daysLeftToCheck--;
    }

    public int getCaravanId() {
        return caravanId;
    }

    public void setCaravanId(int caravanId) {
        this.caravanId = caravanId;
    }

    public double getPriceForType() {
        return priceForType;
    }

    public void setPriceForType(double priceForType) {
        this.priceForType = priceForType;
    }

    public long getReturnedShips() {
        return returnedShips;
    }

    public void setReturnedShips(long returnedShips) {
        this.returnedShips = returnedShips;
    }

    public int getInvasionId() {
        return invasionId;
    }

    public void setInvasionId(int invasionId) {
        this.invasionId = invasionId;
    }

    public boolean isLuck() {
        return isLuck;
    }

    public void setLuck(boolean luck) {
        isLuck = luck;
    }

    public boolean isBindToMessage() {
        return isBindToMessage;
    }

    public void setBindToMessage(boolean bindToMessage) {
        isBindToMessage = bindToMessage;
    }

    /**
     * When no fossil resources are held yet, the given object itself is stored, so later additions
     * change that same instance; otherwise its amounts are added into the current bundle.
     */
    public void addFossilResources(FossilResources resources) {
        if(fossilResources == null) {
            setFossilResources(resources);
        } else {
            fossilResources.addResources(resources);
        }
    }

    /**
     * Same merge rule as addFossilResources, applied to the domestic bundle.
     */
    public void addDomesticResources(DomesticResources resources) {
        if(domesticResources == null) {
            setDomesticResources(resources);
        } else {
            domesticResources.addResources(resources);
        }
    }




    /**
     * Locale.US keeps the %d values in ASCII digits whatever the device locale, and priceForType
     * goes through String.valueOf, so 2.5 appears as 2.5. Resource amounts, gold and gems are
     * quoted as text, while counters, flags and the returned ship count go in as integers. The
     * argument order must match the column order exactly, or values land in the wrong columns.
     */
    @Override
    public String getUpdateString() {
        return String.format(Locale.US,
                "UPDATE CARAVAN SET" +
                        "  DAYS_LEFT = %d" +
                        ", DAYS_LEFT_TO_CHECK = %d" +
                        ", TOTAL_DAYS = %d" +
                        ", ATTACK_TYPE = %d" +
                        ", IS_TRADE = %d" +
                        ", COUNTRY_ID = %d" +
                        ", INVASION_ID = %d" +
                        ", PRICE_FOR_TYPE = %s" +
                        ", GOLD = '%s'" +
                        ", GEMS = '%s'" +

                        ", BOWS = '%s'" +
                        ", HELMETS = '%s'" +
                        ", SHIELDS = '%s'" +
                        ", SHIPS = '%s'" +
                        ", SPEARS = '%s'" +
                        ", SWORDS = '%s'" +

                        ", COPPER = '%s'" +
                        ", IRON = '%s'" +
                        ", PLUMBUM = '%s'" +
                        ", STONE = '%s'" +
                        ", WOOD = '%s'" +

                        ", BREAD = '%s'" +
                        ", CLOTHES = '%s'" +
                        ", COWS = '%s'" +
                        ", FLOUR = '%s'" +
                        ", FUR = '%s'" +
                        ", HATS = '%s'" +
                        ", HORSES = '%s'" +
                        ", INCENSE = '%s'" +
                        ", MEAT = '%s'" +
                        ", SALT = '%s'" +
                        ", SHEEPS = '%s'" +
                        ", WHEAT = '%s'" +

                        ", WARSHIP = %d" +
                        ", LUCK = %d" +
                        ", BIND_TO_MESSAGE = %d" +
                        " WHERE CARAVAN_ID = %d",
                daysLeft, daysLeftToCheck, totalDays, attackType, isTrade, countryId, invasionId, String.valueOf(priceForType), getGoldResources(), getGems(),

                String.valueOf(militaryResources.getBows()), String.valueOf(militaryResources.getHelmets()),
                String.valueOf(militaryResources.getShields()), String.valueOf(militaryResources.getShips()),
                String.valueOf(militaryResources.getSpears()), String.valueOf(militaryResources.getSwords()),

                String.valueOf(fossilResources.getCopper()), String.valueOf(fossilResources.getIron()),
                String.valueOf(fossilResources.getPlumbum()), String.valueOf(fossilResources.getStone()),
                String.valueOf(fossilResources.getWood()),

                String.valueOf(domesticResources.getBread()), String.valueOf(domesticResources.getClothes()),
                String.valueOf(domesticResources.getCows()), String.valueOf(domesticResources.getFlour()),
                String.valueOf(domesticResources.getFur()), String.valueOf(domesticResources.getHats()),
                String.valueOf(domesticResources.getHorses()), String.valueOf(domesticResources.getIncense()),
                String.valueOf(domesticResources.getMeat()), String.valueOf(domesticResources.getSalt()),
                String.valueOf(domesticResources.getSheeps()), String.valueOf(domesticResources.getWheat()),

                returnedShips, isLuck ? 1 : 0, isBindToMessage ? 1 : 0, caravanId);

    }

}
