/*
 * Flattens a Country into a value-only record and gives the values back through getters. The
 * Country constructor reads each number, flag, date text and resource object through Country's
 * getters, and rebuilds the army as a list of ArmyUnitDecoder wrappers, one per unit, in the
 * country's order. There are no setters, so once built, a snapshot changes only through the
 * objects its getters hand out, such as the army list.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.enums.ReligionType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain snapshot of a Country for the cloud save: the values only, without Country's side
 * effects (relationship notifications, resource records created on first access). Country's
 * CountryDecoder constructor turns it back into a country.
 */
public class CountryDecoder {
    private int id;
    private String name;
    private ReligionType religion;
    private BigInteger area;
    private int travellingDays;
    private int populationGrowth;
    private int votes;
    private double relationship;
    private boolean seaAccess;
    private boolean barbarian;
    private String lastUpdateDateResources;
    private String lastUpdateDateArmy;
    private String lastRewardGemsDate;
    private int relationshipCooldown;
    private int surrenderDemandsAmount;
    private int robberiesPerYear;
    private int upholdSovereigntyAmount;
    private int sendAttackPerYear;
    private MainResources mainResources;
    private MilitaryResources militaryResources;
    /**
     * Typed as FossilResourcesDecoder, which is the type Country.getFossilResources returns.
     */
    private FossilResourcesDecoder fossilResources;
    private DomesticResources domesticResources;
    /**
     * Both trade rate forms are carried: tradeRates holds the TradesRatesOld form and
     * tradeRatesNew holds the TradeRates form, each from its matching Country getter.
     */
    private TradesRatesOld tradeRates;
    private TradeRates tradeRatesNew;
    /**
     * Never null after the Country constructor, and empty when the country's unit list is empty or
     * null.
     */
    private List<ArmyUnitDecoder> armyUnits;

    /**
     * With no setters, an instance made here keeps the Java defaults (0, false, null, so armyUnits
     * is null too) unless its fields are filled directly.
     */
    public CountryDecoder() {
    }

    public CountryDecoder(Country country) {
        this.id = country.getId();
        this.name = country.getName();
        this.religion = country.getReligion();
        this.area = country.getArea();
        this.travellingDays = country.getTravellingDays();
        this.populationGrowth = country.getPopulationGrowth();
        this.votes = country.getVotes();
        this.relationship = country.getRelationship();
        this.seaAccess = country.isSeaAccess();
        this.barbarian = country.isBarbarian();
        this.lastUpdateDateResources = country.getLastUpdateDateResources();
        this.lastUpdateDateArmy = country.getLastUpdateDateArmy();
        this.lastRewardGemsDate = country.getLastRewardGemsDate();
        this.relationshipCooldown = country.getRelationshipCooldown();
        this.surrenderDemandsAmount = country.getSurrenderDemandsAmount();
        this.robberiesPerYear = country.getRobberiesPerYear();
        this.upholdSovereigntyAmount = country.getUpholdSovereigntyAmount();
        this.sendAttackPerYear = country.getSendAttackPerYear();
        this.mainResources = country.getMainResources();
        this.militaryResources = country.getMilitaryResources();
        this.fossilResources = country.getFossilResources();
        this.domesticResources = country.getDomesticResources();
        this.tradeRates = country.getTradeRates();
        this.tradeRatesNew = country.getTradeRatesNew();
        // A new list, so adding or removing wrappers here leaves the country's own unit list as it
        // is.
        this.armyUnits = new ArrayList<>();
        // A null unit list on the country is taken as no units rather than failing.
        if (country.getArmyUnits() != null) {
            for (ArmyUnit unit : country.getArmyUnits()) {
                // Each unit is wrapped, so the snapshot holds ArmyUnitDecoder values instead of
                // the ArmyUnit objects themselves.
                this.armyUnits.add(new ArmyUnitDecoder(unit));
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ReligionType getReligion() {
        return religion;
    }

    public BigInteger getArea() {
        return area;
    }

    public int getTravellingDays() {
        return travellingDays;
    }

    public int getPopulationGrowth() {
        return populationGrowth;
    }

    public int getVotes() {
        return votes;
    }

    public double getRelationship() {
        return relationship;
    }

    public boolean isSeaAccess() {
        return seaAccess;
    }

    public boolean isBarbarian() {
        return barbarian;
    }

    public String getLastUpdateDateResources() {
        return lastUpdateDateResources;
    }

    public String getLastUpdateDateArmy() {
        return lastUpdateDateArmy;
    }

    public String getLastRewardGemsDate() {
        return lastRewardGemsDate;
    }

    public int getRelationshipCooldown() {
        return relationshipCooldown;
    }

    public int getSurrenderDemandsAmount() {
        return surrenderDemandsAmount;
    }

    public int getRobberiesPerYear() {
        return robberiesPerYear;
    }

    public int getUpholdSovereigntyAmount() {
        return upholdSovereigntyAmount;
    }

    public int getSendAttackPerYear() {
        return sendAttackPerYear;
    }

    public MainResources getMainResources() {
        return mainResources;
    }

    public MilitaryResources getMilitaryResources() {
        return militaryResources;
    }

    public FossilResourcesDecoder getFossilResources() {
        return fossilResources;
    }

    public DomesticResources getDomesticResources() {
        return domesticResources;
    }

    public TradesRatesOld getTradeRates() {
        return tradeRates;
    }

    public TradeRates getTradeRatesNew() {
        return tradeRatesNew;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this snapshot.
     */
    public List<ArmyUnitDecoder> getArmyUnits() {
        return armyUnits;
    }
}
