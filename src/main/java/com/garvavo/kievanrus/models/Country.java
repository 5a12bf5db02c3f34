/*
 * Models one country, loaded from a CountryDecoder and saved through SQL UPDATE strings.
 * setRelationship clamps the score and then triggers diplomacy, message and UI updates, while
 * setRelationshipDB assigns it with no side effects. The four resource getters create, save and
 * cache a default record on first access when the decoder supplied none. Military potentials and
 * building counts combine the country's units, annexed territories and per-id rows of
 * CountryConstants, so id must index those tables. updateNameTrans must run before getNameTrans
 * returns anything but null.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.activities.MapActivity;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.interfaces.Territory;
import com.garvavo.kievanrus.messages.NonaggressionCancelRelationMessage;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Country extends BaseCountry implements Savable, Territory {

    /**
     * Localized display name, filled only by updateNameTrans from the string resource listed for
     * this id.
     */
    private String nameTrans;
    private ReligionType religion;
    private int travellingDays;
    private int populationGrowth;
    /**
     * Score capped at 100; its floor depends on whether an embassy exists (see setRelationship).
     */
    private double relationship;
    private boolean barbarian;
    private String name;
    private String lastUpdateDateResources;
    private String lastUpdateDateArmy;
    /**
     * Plain flag with a getter and setter; getUpdateString does not write it.
     */
    private boolean isUpateLastDateArmy;
    private String lastRewardGemsDate;

    public int getRelationshipCooldown() {
        return relationshipCooldown;
    }

    public void setRelationshipCooldown(int relationshipCooldown) {
        this.relationshipCooldown = relationshipCooldown;
    }

    /**
     * Loaded from the decoder and written by getUpdateString.
     */
    private int relationshipCooldown;

    private TradesRatesOld tradeRates;
    private TradeRates tradeRatesNew;

    private int surrenderDemandsAmount; // surrender demands
    private int robberiesPerYear;
    private int upholdSovereigntyAmount; // uphold the sovereignty amount
    private int sendAttackPerYear;

    /**
     * Copies scalar fields from the decoder, wraps each of the four resource sets in a new
     * resource object and converts every decoded army unit into an ArmyUnit. decoder.getArmyUnits
     * must return a list, or the loop throws.
     */
    public Country(CountryDecoder decoder) {
        this.id = decoder.getId();
        this.name = decoder.getName();
        this.religion = decoder.getReligion();
        this.area = decoder.getArea();
        this.travellingDays = decoder.getTravellingDays();
        this.populationGrowth = decoder.getPopulationGrowth();
        this.votes = decoder.getVotes();
        this.relationship = decoder.getRelationship();
        this.seaAccess = decoder.isSeaAccess();
        this.barbarian = decoder.isBarbarian();
        this.lastUpdateDateResources = decoder.getLastUpdateDateResources();
        this.lastUpdateDateArmy = decoder.getLastUpdateDateArmy();
        this.lastRewardGemsDate = decoder.getLastRewardGemsDate();
        this.relationshipCooldown = decoder.getRelationshipCooldown();

        this.surrenderDemandsAmount = decoder.getSurrenderDemandsAmount();
        this.robberiesPerYear = decoder.getRobberiesPerYear();
        this.upholdSovereigntyAmount = decoder.getUpholdSovereigntyAmount();
        this.sendAttackPerYear = decoder.getSendAttackPerYear();

        mainResources = new MainResources(decoder.getMainResources());
        militaryResources = new MilitaryResources(decoder.getMilitaryResources());
        fossilResources = new FossilResources(decoder.getFossilResources());
        domesticResources = new DomesticResources(decoder.getDomesticResources());

        // prefer trade rates stored in the old format when present
        if(decoder.getTradeRates() != null) {
            // Either branch fills tradeRatesNew; the old-format tradeRates field itself is not
            // assigned here.
            this.tradeRatesNew = decoder.getTradeRates().getTrade();
        } else {
            this.tradeRatesNew = decoder.getTradeRatesNew();
        }

        // A fresh list, so the loaded units belong to this instance.
        this.armyUnits = new ArrayList<>();

        for (ArmyUnitDecoder unit : decoder.getArmyUnits()) {
            this.armyUnits.add(new ArmyUnit(unit));
        }
    }

    public Country() {

    }

    @Override
    public int getId() {
        return id;
    }

    public double getRelationship() {
        return relationship;
    }

    /**
     * Floors rather than rounds, so 49.9 is shown as 49.
     */
    public double getRoundedRelationship() {
        return Math.floor(relationship);
    }

    /**
     * Defaults to sending the general RelationsUpdated event after the change.
     */
    public void setRelationship(double relationship) {
        setRelationship(relationship, true);
    }

    /**
     * Clamps first, then picks side effects from the stored value. Above 100 becomes 100. With an
     * embassy the floor is the research-dependent minimum, so with a minimum of 20 an input of 5
     * stores 20; without one, negatives become 0.
     */
    public void setRelationship(double newRelationship, boolean notify) {
        // Compares rounded values taken before clamping: 55.2 to 54.8 rounds to 55 both times and
        // counts as no change, while 55.4 to 55.6 goes from 55 to 56 and counts.
        boolean relationsChangedVisually = Math.round(this.relationship) != Math.round(newRelationship);

        if (newRelationship > 100) {
            this.relationship = 100;
        } else {
            DiplomacyController diplomacyController = DiplomacyController.getInstance();

            if (diplomacyController.getDiplomacyAsset(this.id).getHasEmbassy() == 1) {
                double min = BigResearchController.getInstance().getMinRelative();
                this.relationship = newRelationship < min ? min : newRelationship;
            } else if (newRelationship < 0) {
                this.relationship = 0;
            } else {
                this.relationship = newRelationship;
            }
        }

        // At 19 or below these steps run even without a visible change: an existing embassy is
        // destroyed with a cancellation message and refresh, the map is refreshed, and below 10 a
        // low-relations warning is sent.
        if (relationship <= 19) {
            DiplomacyController diplomacyController = DiplomacyController.getInstance();
            if (diplomacyController.embassyDestroy(id)) {
                MessagesController controller = GameEngineController.getInstance().getMessagesController();
                controller.addMessage(new NonaggressionCancelRelationMessage(this));
                UpdatesListener.update(RelationsUpdated.class);
            }

            updateRelationOnMap();

            if (this.relationship < 10) {
                MessagesController.getInstance().sendLowRelationsMessage();
            }
        } else if (relationsChangedVisually && this.relationship < 50) {
            // Between 19 and 50, only a visible change breaks a defensive alliance with this
            // country.
            DiplomacyController.getInstance().breakDefensiveAlliance(this.id, true, false);
            updateRelationOnMap();
        } else if (relationsChangedVisually) {
            // From 50 up, a visible change sends a targeted update, and below 70 it also ends any
            // research contract.
            UpdatesListener.update(RelationsUpdated.class, id, relationship);

            if(relationship < 70) {
                DiplomacyController.getInstance().breakResearchContract(this.id);
            }
        }

        // Runs after every branch, so with notify true a general update follows even when a
        // targeted one was already sent.
        if(notify) {
            UpdatesListener.update(RelationsUpdated.class);
        }
    }

    private void updateRelationOnMap() {
        // Targeted updates here fire only while the current context is the map screen.
        if (GameEngineController.getContext() instanceof MapActivity) {
            UpdatesListener.update(RelationsUpdated.class, id, relationship);
        }
    }

    /**
     * Raw assignment for loading from storage: no clamping, messages or updates.
     */
    public void setRelationshipDB(double relationship) {
        this.relationship = relationship;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ReligionType getReligion() {
        return religion;
    }

    public void setReligion(ReligionType religion) {
        this.religion = religion;
    }

    public int getTravellingDays() {
        return travellingDays;
    }

    public void setTravellingDays(int travellingDays) {
        this.travellingDays = travellingDays;
    }

    public int getPopulationGrowth() {
        return populationGrowth;
    }

    public void setPopulationGrowth(int populationGrowth) {
        this.populationGrowth = populationGrowth;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getNameTrans() {
        return nameTrans;
    }

    public void updateNameTrans() {
        // namesId is indexed by id, so an id outside that array throws.
        nameTrans = GameEngineController.getString(CountryConstants.namesId[getId()]);
    }

    public boolean isBarbarian() {
        return barbarian;
    }

    public void setIsBarbarian(boolean barbarian) {
        this.barbarian = barbarian;
    }

    public TradeRates getTradeRatesNew() {
        return tradeRatesNew;
    }

    public void setTradeRatesNew(TradeRates tradeRates) {
        this.tradeRatesNew = tradeRates;
    }

    public TradesRatesOld getTradeRates() {
        return tradeRates;
    }

    @Override
    public MainResources getMainResources() {
        // With no loaded record, builds a default with zero budget, growth and population taken
        // from the per-id constants, and rating 1.0. It is saved at once, so later reads get the
        // same stored record.
        if (mainResources == null) {
            mainResources = new MainResources();
            mainResources.setCountryId(id);
            mainResources.setBudget(0.0, false);
            mainResources.setBudgetGrowth((double) CountryConstants.incomes[id]);
            mainResources.setBudgetGoldMine(0.0);
            mainResources.setPopulation(new BigInteger(String.valueOf(CountryConstants.populations[id])));
            mainResources.setRating(1.0);
            MainResourcesRepository repository = new MainResourcesRepository();
            repository.save(mainResources);
        }
        return mainResources;
    }

    @Override
    public MilitaryResources getMilitaryResources() {
        // Same lazy pattern: resources emptied through dropResources, tagged with the id and
        // saved.
        if (militaryResources == null) {
            militaryResources = new MilitaryResources();
            militaryResources.dropResources();
            militaryResources.setCountryId(id);
            MilitaryResourcesRepository repository = new MilitaryResourcesRepository();
            repository.save(militaryResources);
        }
        return militaryResources;
    }

    @Override
    public FossilResources getFossilResources() {
        // Lazily creates, empties, tags and saves fossil resources the same way.
        if (fossilResources == null) {
            fossilResources = new FossilResources();
            fossilResources.dropResources();
            fossilResources.setCountryId(id);
            FossilResourcesRepository repository = new FossilResourcesRepository();
            repository.save(fossilResources);
        }
        return fossilResources;
    }

    @Override
    public DomesticResources getDomesticResources() {
        // Lazily creates, empties, tags and saves domestic resources the same way.
        if (domesticResources == null) {
            domesticResources = new DomesticResources();
            domesticResources.dropResources();
            domesticResources.setCountryId(id);
            DomesticResourcesRepository repository = new DomesticResourcesRepository();
            repository.save(domesticResources);
        }
        return domesticResources;
    }

    /**
     * Counts only the current army units, with no buildings.
     */
    public BigInteger getMilitaryPotential() {
        CountryPotentialCalculator calculator = new CountryPotentialCalculator();
        return calculator.getMilitaryPotential(armyUnits, false, null, true);
    }

    /**
     * Builds the five military building types with levels from row id of militaryBuildings,
     * columns 0 to 4 in the order stable, barracks, shipyard, forge, workshop, and combines them
     * with this country's own units.
     */
    public BigInteger getMilitaryTotalPotential() {
        CountryPotentialCalculator calculator = new CountryPotentialCalculator();
        List<ArmyBuilding> armyBuildings = new ArrayList<>();
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.STABLE, CountryConstants.militaryBuildings[id][0]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.BARRACKS, CountryConstants.militaryBuildings[id][1]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.SHIPYARD, CountryConstants.militaryBuildings[id][2]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.FORGE, CountryConstants.militaryBuildings[id][3]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.WORKSHOP, CountryConstants.militaryBuildings[id][4]));
        return calculator.getMilitaryTotalPotential(armyUnits, armyBuildings, false);
    }

    /**
     * Uses the same building list but a given unit list, such as a general's army, instead of the
     * country's own units.
     */
    public BigInteger getMilitaryTotalPotential(List<ArmyUnit> generals_army) {
        CountryPotentialCalculator calculator = new CountryPotentialCalculator();
        List<ArmyBuilding> armyBuildings = new ArrayList<>();
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.STABLE, CountryConstants.militaryBuildings[id][0]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.BARRACKS, CountryConstants.militaryBuildings[id][1]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.SHIPYARD, CountryConstants.militaryBuildings[id][2]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.FORGE, CountryConstants.militaryBuildings[id][3]));
        armyBuildings.add(new ArmyBuilding(id, ArmyBuildType.WORKSHOP, CountryConstants.militaryBuildings[id][4]));
        return calculator.getMilitaryTotalPotential(generals_army, armyBuildings, false);
    }

    /**
     * Adds up this building type across every country annexed by this one, skipping entries with
     * no count for it, then adds the base count at the type's ordinal in this id's row: annexed 2
     * and 3 plus base 4 gives 9.
     */
    public int getFossilBuildingsByType(FossilBuildingType type) {
        int count = 0;
        List<AnnexedCountry> annexed = AnnexationController.getInstance().getAnnexedByCountryId(id);
        for (int i = annexed.size() - 1; i >= 0; i--) {
            Integer integer = annexed.get(i).getFossilBuildings().get(type);
            if (integer != null) {
                count += integer;
            }
        }
        return count + CountryConstants.fossilBuildings[id][type.ordinal()];
    }

    /**
     * Same sum for domestic buildings: annexed counts plus the base count from this id's row at
     * the type's ordinal.
     */
    public int getDomesticBuildingsByType(DomesticBuildingType type) {
        int count = 0;
        List<AnnexedCountry> annexed = AnnexationController.getInstance().getAnnexedByCountryId(id);
        for (int i = annexed.size() - 1; i >= 0; i--) {
            Integer integer = annexed.get(i).getDomesticBuildings().get(type);
            if (integer != null) {
                count += integer;
            }
        }
        return count + CountryConstants.domesticBuildings[id][type.ordinal()];
    }

    public String getLastUpdateDateResources() {
        return lastUpdateDateResources;
    }

    public void setLastUpdateDateResources(String lastUpdateDateResources) {
        this.lastUpdateDateResources = lastUpdateDateResources;
    }

    public String getLastUpdateDateArmy() {
        return lastUpdateDateArmy;
    }

    public void setLastUpdateDateArmy(String lastUpdateDateArmy) {
        this.lastUpdateDateArmy = lastUpdateDateArmy;
    }

    public boolean isUpateLastDateArmy() {
        return isUpateLastDateArmy;
    }

    public void setUpateLastDateArmy(boolean upateLastDateArmy) {
        isUpateLastDateArmy = upateLastDateArmy;
    }

    public String getLastRewardGemsDate() {
        return lastRewardGemsDate;
    }

    public void setLastRewardGemsDate(String lastRewardGemsDate) {
        this.lastRewardGemsDate = lastRewardGemsDate;
    }

    public int getSurrenderDemandsAmount() {
        return surrenderDemandsAmount;
    }

    public void setSurrenderDemandsAmount(int surrenderDemandsAmount) {
        this.surrenderDemandsAmount = surrenderDemandsAmount;
    }

    public int getRobberiesPerYear() {
        return robberiesPerYear;
    }

    public void setRobberiesPerYear(int robberiesPerYear) {
        this.robberiesPerYear = robberiesPerYear;
    }

    public int getUpholdSovereigntyAmount() {
        return upholdSovereigntyAmount;
    }

    public void setUpholdSovereigntyAmount(int upholdSovereigntyAmount) {
        this.upholdSovereigntyAmount = upholdSovereigntyAmount;
    }

    public int getSendAttackPerYear() {
        return sendAttackPerYear;
    }

    public void setSendAttackPerYear(int sendAttackPerYear) {
        this.sendAttackPerYear = sendAttackPerYear;
    }

    @Override
    public String getUpdateString() {
        // Locale.US fixes the decimal point for %f, which prints the relationship with six
        // decimals. The area is passed as text for its %s slot, and seaAccess is written as 1 or
        // 0.
        return String.format(Locale.US, "UPDATE COUNTRY SET " +
                        " RELIGION = '%s', AREA = %s, TRAVELLING_DAYS = %d, POPULATION_GROWTH = %d, VOTES = %d, RELATIONSHIP = %f, SEA_ACCESS = %d, "
                        + "LAST_UPDATE_DATE_RESOURCES = '%s', LAST_UPDATE_DATE_ARMY = '%s', LAST_REWARD_GEMS_DATE = '%s', "
                        + "RELATIONSHIP_COOLDOWN = %d, SURRENDER_DEMANDS = %d, ROBBERIES = %d, UPHOLD_AMOUNT = %d, SEND_ATTACK = %d"
                        + " WHERE ID = %d",

                religion,
                String.valueOf(area),
                travellingDays,
                populationGrowth,
                votes,
                relationship,
                seaAccess ? 1 : 0,

                lastUpdateDateResources,
                lastUpdateDateArmy,
                lastRewardGemsDate,
                relationshipCooldown,

                surrenderDemandsAmount,
                robberiesPerYear,
                upholdSovereigntyAmount,
                sendAttackPerYear,

                getId());
    }

    /**
     * Writes only the relationship column, so a relationship change can be saved without the full
     * row.
     */
    public String getUpdateRelationshipString() {
        return String.format(Locale.US, "UPDATE COUNTRY SET " +
                        " RELATIONSHIP = %f" +
                        " WHERE ID = %d",
                relationship, getId());
    }
}
