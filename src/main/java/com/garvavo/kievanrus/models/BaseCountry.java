/*
 * Holds one country's land, resource bundles, army units and votes. Every read and write of a
 * resource goes through a string type key that IndustryType maps to a category: military, fossil,
 * food, gold or army unit. A write first changes the in-memory bundle or unit and is then
 * persisted at once through the matching repository, so callers never save separately after a
 * change. Army figures can be read raw or net of the units that the InvasionController and
 * AlliedArmyController count as away. For the player's own country, army changes also adjust
 * PlayerCountry maintenance and mission progress. The resource bundles and the army list must be
 * set before any typed accessor is used, since each accessor dereferences them.
 */
package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.ResourcesCountry;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;

public class BaseCountry implements ResourcesCountry {

    protected BigInteger area;
    protected boolean seaAccess;
    protected MainResources mainResources;
    protected MilitaryResources militaryResources;
    protected FossilResources fossilResources;
    protected DomesticResources domesticResources;
    /**
     * getArmyUnits returns this list itself, and setArmyUnitByType writes each unit's amount as a
     * string that is parsed again with new BigDecimal on every read.
     */
    protected List<ArmyUnit> armyUnits;
    protected int votes;

    /**
     * Compared with PlayerCountry's id to decide whether army changes go through the player
     * repositories and maintenance, or through the unit's own update statement.
     */
    protected int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public BigInteger getArea() {
        return area;
    }

    public void setArea(BigInteger area) {
        this.area = area;
    }

    public boolean isSeaAccess() {
        return seaAccess;
    }

    public void setSeaAccess(boolean seaAccess) {
        this.seaAccess = seaAccess;
    }

    public void setMainResources(MainResources mainResources) {
        this.mainResources = mainResources;
    }

    public void setMilitaryResources(MilitaryResources militaryResources) {
        this.militaryResources = militaryResources;
    }

    public void setFossilResources(FossilResources fossilResources) {
        this.fossilResources = fossilResources;
    }

    public void setDomesticResources(DomesticResources domesticResources) {
        this.domesticResources = domesticResources;
    }

    @Override
    public MainResources getMainResources() {
        return mainResources;
    }

    public MilitaryResources getMilitaryResources() {
        return militaryResources;
    }

    public FossilResources getFossilResources() {
        return fossilResources;
    }

    @Override
    public DomesticResources getDomesticResources() {
        return domesticResources;
    }

    public List<ArmyUnit> getArmyUnits() {
        return armyUnits;
    }

    /**
     * Sums the raw amount of every unit, including units counted as invading or sent to allies; an
     * empty list gives zero.
     */
    public BigDecimal getArmyCount() {


        BigDecimal retValue = BigDecimal.ZERO;

        for (int i = armyUnits.size()-1; i >= 0; i-- ) {
            retValue = retValue.add(new BigDecimal(armyUnits.get(i).getAmount()));
        }
        return retValue;
    }

    /**
     * Like getArmyCount, but each type counts only what getArmyByTypeWithoutInv reports as at
     * home; for example, a unit of 100 with 20 invading and 15 sent to allies adds 65.
     */
    public BigDecimal getArmyCountWithoutInv() {
        BigDecimal retValue = BigDecimal.ZERO;

        for (int i = armyUnits.size()-1; i >= 0; i-- ) {
            retValue = retValue.add(getArmyByTypeWithoutInv(armyUnits.get(i).getType()));
        }
        return retValue;
    }

    /**
     * The same net count with WARSHIP units skipped, so only non-sea forces are summed.
     */
    public BigDecimal getArmyCountWithoutInvAndSea() {
        BigDecimal retValue = BigDecimal.ZERO;

        for (int i = armyUnits.size()-1; i >= 0; i-- ) {

            if(armyUnits.get(i).getType() == ArmyUnitType.WARSHIP) {
                continue;
            }

            retValue = retValue.add(getArmyByTypeWithoutInv(armyUnits.get(i).getType()));
        }
        return retValue;
    }

    public void setArmyUnits(List<ArmyUnit> units) {
        armyUnits = units;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    /**
     * Read-modify-write through getResourcesByType, so for military, fossil and food types the
     * fractional part of the stock is dropped before adding; setResourcesByType then persists the
     * result.
     */
    public void addResourcesByType(String type, BigDecimal value){
        BigDecimal amount = getResourcesByType(type).add(value);
        setResourcesByType(type, amount);
    }

    /**
     * The enum overloads key on the constant's toString through String.valueOf, so that text must
     * match the string keys IndustryType understands.
     */
    public void addResourcesByType(Enum type, BigDecimal value){
        addResourcesByType(String.valueOf(type), value);
    }

    /**
     * Gold per day may go below zero; every other type is clamped at zero, so 5 minus 8 stores 0
     * rather than -3.
     */
    public void decResourcesByType(String type, BigDecimal value){
        if(IndustryType.getOther(type) == OtherResourceType.GOLD_PER_DAY){
            BigDecimal amount = getResourcesByType(type).subtract(value);
            setResourcesByType(type, amount);
        } else {
            BigDecimal amount = getResourcesByType(type).subtract(value).max(BigDecimal.ZERO);
            setResourcesByType(type, amount);
        }
    }

    public void decResourcesByType(Enum type, BigDecimal value){
        decResourcesByType(String.valueOf(type), value);
    }

    /**
     * Compares whole units: the stock is rounded down and the demand rounded up, so 9.7 on hand
     * against a need of 9.2 compares 9 with 10 and fails. Gold per day is checked against the
     * budget growth, experience against PlayerCountry's experience without rounding, and every
     * other type against getResourcesByType.
     */
    public boolean getHaveResourcesByType(String type, BigDecimal value){
        boolean result = true;

        if (IndustryType.getOther(type) == OtherResourceType.GOLD_PER_DAY) {
            if (new BigDecimal(mainResources.getBudgetGrowth().doubleValue()).setScale(0, RoundingMode.DOWN).
                    compareTo(value.setScale(0, RoundingMode.UP)) < 0)
                result = false;
        } else if(IndustryType.getOther(type) == OtherResourceType.EXPERIENCE) {
            if(new BigDecimal(PlayerCountry.getInstance().getExperience()).compareTo(value) < 0) {
                result = false;
            }
        } else {
            if (getResourcesByType(type).setScale(0, RoundingMode.DOWN).
                    compareTo(value.setScale(0, RoundingMode.UP)) < 0) {
                result = false;
            }
        }

        return result;
    }

    public boolean getHaveResourcesByType(Enum type, BigDecimal value){
        return getHaveResourcesByType(String.valueOf(type), value);
    }

    /**
     * Military, fossil and food amounts and gold per day are truncated to whole numbers. Gold and
     * population are returned as stored, and a gold-category type that is none of the three yields
     * zero.
     */
    public BigDecimal getResourcesByType(String type) {
        BigDecimal value;

        switch (IndustryType.getInd(type)){
            case MILITARY:
                value = getMilitaryResources().getAmountByType(IndustryType.getMilitary(type)).
                        setScale(0, RoundingMode.DOWN);
                break;
            case FOSSIL:
                value = getFossilResources().getAmountByType(IndustryType.getFossil(type)).
                        setScale(0, RoundingMode.DOWN);
                break;
            case FOOD:
                value = getDomesticResources().getAmountByType(IndustryType.getFood(type)).
                        setScale(0, RoundingMode.DOWN);
                break;
            case GOLD:
                if(IndustryType.getOther(type) == OtherResourceType.GOLD){
                    value = new BigDecimal(getMainResources().getBudget());
                } else if(IndustryType.getOther(type) == OtherResourceType.GOLD_PER_DAY) {
                    value = new BigDecimal(getMainResources().getBudgetMinus()).setScale(0, RoundingMode.DOWN);
                } else if(IndustryType.getOther(type) == OtherResourceType.POPULATION) {
                    value = new BigDecimal(getMainResources().getPopulation());
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
            // Returns the first unit whose type text equals the key; with no match the case falls
            // through into default and yields zero.
            case ARMY_UNIT:
                for(ArmyUnit armyUnit : armyUnits){
                    if(armyUnit.getType().toString().equals(type)){
                        value = new BigDecimal(armyUnit.getAmount());
                        return value;
                    }
                }
            default:
                value = BigDecimal.ZERO;
        }

        return value;
    }

    public BigDecimal getResourcesByType(Enum type) {
      return getResourcesByType(String.valueOf(type));
    }

    /**
     * Each branch changes the in-memory bundle and then writes that whole bundle back with a
     * repository update; a category not listed here leaves everything unchanged. Gold is stored as
     * a double, gold per day as a long and population as a BigInteger, so the last two lose any
     * fraction.
     */
    public void setResourcesByType(String type, BigDecimal value) {
        switch (IndustryType.getInd(type)) {
            case MILITARY:
                getMilitaryResources().setAmountByType(IndustryType.getMilitary(type), value);
                new MilitaryResourcesRepository().update(getMilitaryResources());
                break;
            case FOSSIL:
                getFossilResources().setAmountByType(IndustryType.getFossil(type), value);
                new FossilResourcesRepository().update(getFossilResources());
                break;
            case FOOD:
                getDomesticResources().setAmountByType(IndustryType.getFood(type), value);
                new DomesticResourcesRepository().update(getDomesticResources());
                break;
            case GOLD:
                if (IndustryType.getOther(type) == OtherResourceType.GOLD) {
                    getMainResources().setBudget(value.doubleValue());
                } else if (IndustryType.getOther(type) == OtherResourceType.GOLD_PER_DAY) {
                    getMainResources().setBudgetMinus(value.longValue());
                } else if(IndustryType.getOther(type) == OtherResourceType.POPULATION) {
                    getMainResources().setPopulation(value.toBigInteger());
                }
                // The main resources row is updated even when the type matched none of the three
                // gold branches.
                new MainResourcesRepository().update(getMainResources());
                break;
            case ARMY_UNIT:
                setArmyUnitByType(ArmyUnitType.fromString(type), value);
                break;
        }
    }

    public void setResourcesByType(Enum type, BigDecimal value){
        setResourcesByType(String.valueOf(type), value);
    }

    /**
     * Scans from the end of the list and returns the first match found there, or null when no unit
     * has that type.
     */
    public ArmyUnit getArmyUnitByType(ArmyUnitType type){
        for(int i = armyUnits.size()-1; i >= 0; i--){
            ArmyUnit armyUnit = armyUnits.get(i);
            if(armyUnit.getType().equals(type)){
                return armyUnit;
            }
        }

        return null;
    }

    /**
     * Units at home are the stored amount minus the units the invasion controller counts as
     * invading for this country, minus those the allied army controller counts as sent, rounded to
     * a whole number. A unit of the given type must exist in armyUnits.
     */
    public BigDecimal getArmyByTypeWithoutInv(ArmyUnitType type){

        ArmyUnit armyUnit = getArmyUnitByType(type);
        InvasionController invasionController = GameEngineController.getInstance().getInvasionController();
        return new BigDecimal(armyUnit.getAmount()).subtract(
                new BigDecimal(invasionController.getInvadersByType(type, getId())))
                .subtract(new BigDecimal(AlliedArmyController.getInstance().getSentUnitsByType(type, id))).setScale(0, RoundingMode.HALF_EVEN);
    }

    /**
     * Removes at most what is at home and returns the amount actually removed; asking for 50 with
     * 30 at home removes and returns 30.
     */
    public BigDecimal getDecArmyByTypeWithoutInv( ArmyUnitType type, BigDecimal value) {
        BigDecimal currentArmy = getArmyByTypeWithoutInv(type);

        if(currentArmy.compareTo(value) <= 0) {
            value = currentArmy;
        }

        decArmyUnitByType(type, value);
        return value;
    }

    /**
     * Negative values are stored as zero. The player's own units are saved through
     * ArmyUnitRepository and other countries' units through the unit's own update statement. Only
     * the last matching entry is changed, and an unknown type changes nothing.
     */
    public void setArmyUnitByType(ArmyUnitType type, BigDecimal value) {
        for (int i = armyUnits.size()-1; i >= 0; i--) {

            ArmyUnit armyUnit = armyUnits.get(i);
            if (armyUnit.getType().equals(type)) {

                if (BigDecimal.ZERO.compareTo(value) > 0)
                    value = BigDecimal.ZERO;

                armyUnit.setAmount(String.valueOf(value));

                if(id == PlayerCountry.getInstance().id) {
                    new ArmyUnitRepository().update(armyUnit);
                } else {
                    DatabaseHelper.update(armyUnit.getUpdateStringForCountry());
                }
                break;
            }
        }
    }

    /**
     * The new amount is truncated to a whole number. For the player, maintenance is reduced by the
     * full requested value and the player row is saved.
     */
    public void decArmyUnitByType(ArmyUnitType type, BigDecimal value){
        ArmyUnit armyUnit = getArmyUnitByType(type);
        BigDecimal armyToSet = new BigDecimal(armyUnit.getAmount()).subtract(value).setScale(0, RoundingMode.DOWN);
        setArmyUnitByType(type, armyToSet);

        if(id == PlayerCountry.getInstance().id) {
            PlayerCountry.getInstance().updateAddMaintenanceArmy(type, value.negate());
            new PlayerCountryRepository().update(PlayerCountry.getInstance());
        }
    }

    /**
     * For the player, adding units also raises maintenance and saves the player row. Warships also
     * advance the GET_WARSHIPS mission by the added count, truncated to a long, and army missions
     * are rechecked after every addition of any type.
     */
    public void addArmyUnitByType(ArmyUnitType type, BigDecimal value){
        ArmyUnit armyUnit = getArmyUnitByType(type);
        BigDecimal armyToSet = new BigDecimal(armyUnit.getAmount()).add(value);
        setArmyUnitByType(type, armyToSet);

        if(id == PlayerCountry.getInstance().id) {
            PlayerCountry.getInstance().updateAddMaintenanceArmy(type, value);
            new PlayerCountryRepository().update(PlayerCountry.getInstance());
        }

        if(type.equals(ArmyUnitType.WARSHIP)){
            MissionsController.getInstance().updateMission(MissionType.GET_WARSHIPS, ArmyUnitType.WARSHIP.toString(), value.longValue());
        }

            MissionsController.getInstance().checkArmyMissionForCompletion();
    }

    /**
     * Writes all four resource bundles with save rather than the update used elsewhere, so each
     * bundle must be non-null.
     */
    public void allResourceSaveToDB(){
        MainResourcesRepository resourcesRepository = new MainResourcesRepository();
        resourcesRepository.save(mainResources);

        FossilResourcesRepository fossilResourcesRepository = new FossilResourcesRepository();
        fossilResourcesRepository.save(fossilResources);

        DomesticResourcesRepository domesticResourcesRepository = new DomesticResourcesRepository();
        domesticResourcesRepository.save(domesticResources);

        MilitaryResourcesRepository militaryResourcesRepository = new MilitaryResourcesRepository();
        militaryResourcesRepository.save(militaryResources);
    }
}
