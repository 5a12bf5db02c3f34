/*
 * Keeps the per-research progress table for the player's country and turns each new game day into
 * research progress. A lazily built singleton loads the table from the repository, or seeds and
 * saves it on first run, then reads the current research from PlayerCountry to pick its picture.
 * Each day, dayChangedEvent advances the current research; when it reaches its total days,
 * endZeroDay marks it finished, saves it, applies its one-time effect in oneTimeComplite, and
 * notifies listeners, news and missions. Switching research through setCurrentResearch saves the
 * old entry's in-memory day count first, because daily progress is held only in memory.
 */
package com.garvavo.kievanrus.controllers;

import android.graphics.Bitmap;

import com.garvavo.kievanrus.dialogs.NotResourceDialog;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.BigResearchRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BigResearchController implements GameControllerObserver {

    /**
     * The only instance, created by getInstance and dropped by reset.
     */
    private static BigResearchController instance;

    /**
     * Builds the table: each value is the days already spent, 0 for not started, and -1 for
     * finished.
     */
    private BigResearchController() {
        BigResearchRepository bigResearchRepository = new BigResearchRepository();
        // A null result means nothing has been saved yet, and that triggers the seeding below.
        researchHashMap = bigResearchRepository.listAllHashMap();
        //инциализация исследований
        if (researchHashMap == null) {
            researchHashMap = new HashMap<>();
            for (int i = 0; i < BigResearchType.values().length; i++) {
                BigResearchType key = BigResearchType.values()[i];
                // Grouping types such as ALL_TWO_LEVEL and RESEARCH_NOTHING get no entry, so
                // isFinish is false for them and getDays gives 0.
                if (key != BigResearchType.RESEARCH_NOTHING &&
                        key != BigResearchType.ALL_TWO_LEVEL &&
                        key != BigResearchType.ALL_THREE_LEVEL &&
                        key != BigResearchType.ANY_THREE_LEVEL &&
                        key != BigResearchType.ALL_FOUR_LEVEL &&
                        key != BigResearchType.SPECIFIC_FIVE_LEVEL &&
                        key != BigResearchType.ALL_FIVE_LEVEL) {
                    Integer val = 0;
                    // The first-level military researches are seeded as already finished (-1), so
                    // they count as done from the start of the game.
                    if (key == BigResearchType.MILITARY_ONE_ARCHES ||
                            key == BigResearchType.MILITARY_ONE_HORSEMEN ||
                            key == BigResearchType.MILITARY_ONE_SPEARMEN ||
                            key == BigResearchType.MILITARY_ONE_SWORDSMAN ||
                            key == BigResearchType.MILITARY_ONE_THROWING_WEAPONS ||
                            key == BigResearchType.MILITARY_ONE_WARSHIPS) {
                        val = -1;
                    }
                    researchHashMap.put(key, val);
                    bigResearchRepository.save(key, val);
                }
            }
        }

        // Restores the relation floor that DIPLOMACY_FOUR_TRUST_BASED_RELATIONS sets once it
        // finishes, so it survives a reload.
        if (isFinish(BigResearchType.DIPLOMACY_FOUR_TRUST_BASED_RELATIONS)) {
            minRelative = 30;
        } else {
            minRelative = 0;
        }

        BigResearchType research = PlayerCountry.getInstance().getCurrentResearch();
        if (research != BigResearchType.RESEARCH_NOTHING) {
            BigResearchGdxType gdx = BigResearchFactory.getResearchGdx(research);
            bitmapResearch = BigResearchFactory.getPartResearch(research, BigResearchFactory.getFrame(gdx));
        }
    }

    /**
     * The null check is not locked, so the first call should come from one thread.
     */
    public static BigResearchController getInstance() {
        if (instance == null) {
            instance = new BigResearchController();
        }
        return instance;
    }

    /**
     * Clears only the static reference; the next getInstance reloads the table and the flags from
     * storage.
     */
    public void reset() {
        instance = null;
    }

    /**
     * Shared table of research type to days spent, or -1 when finished. dayChangedEvent changes it
     * only in memory, and updateBigResearch writes one entry to the database.
     */
    private HashMap<BigResearchType, Integer> researchHashMap;
    /**
     * Relation floor: 30 after DIPLOMACY_FOUR_TRUST_BASED_RELATIONS is finished, otherwise 0.
     */
    private int minRelative;
    private List<Bitmap> bitmapFrameList;
    private Bitmap bitmapResearch;

    public boolean isFinish(BigResearchType researchType) {
        Integer val = researchHashMap.get(researchType);
        return val != null && val == -1;
    }

    /**
     * A finished research returns -1 here, not its total, so callers must test isFinish or handle
     * -1.
     */
    public int getDays(BigResearchType researchType) {
        Integer val = researchHashMap.get(researchType);
        return val != null ? val : 0;
    }

    /**
     * Days still to go. Example: a total of 20 with 5 spent gives 15, and a finished entry (-1)
     * counts as full, giving 0.
     */
    public int getLeftDays(BigResearchType researchType) {
        int full = BigResearchFactory.getTotalDays(researchType);
        int left = BigResearchController.getInstance().getDays(researchType);
        if (left == -1) {
            left = full;
        }
        return full - left;
    }

    /**
     * Integer percentage that rounds down: 7 of 20 days gives 700/20 = 35, and a finished entry
     * gives 100.
     */
    public int getProcentProgress(BigResearchType researchType) {
        int full = BigResearchFactory.getTotalDays(researchType);
        int left = BigResearchController.getInstance().getDays(researchType);
        if (left == -1) {
            left = full;
        }
        return (left * 100) / full;
    }

    /**
     * Returns the live table, so changes made by a caller alter this controller's state and are
     * not saved.
     */
    public HashMap<BigResearchType, Integer> getResearchHashMap() {
        return researchHashMap;
    }

    /**
     * Walks every enum value and counts the finished ones whose graphics group, from
     * BigResearchFactory, equals the argument.
     */
    public int getCountFinish(BigResearchGdxType bigResearchGdxType) {
        int count = 0;
        for (int i = 0; i < BigResearchType.values().length; i++) {
            BigResearchType key = BigResearchType.values()[i];
            Integer val = researchHashMap.get(key);
            if (val != null && val == -1) {
                BigResearchGdxType gdx = BigResearchFactory.getResearchGdx(key);
                if (gdx == bigResearchGdxType) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public synchronized void dayChangedEvent(Date newDate) {
        // RESEARCH_NOTHING has no entry, so the null check makes days with no active research do
        // nothing.
        BigResearchType type = PlayerCountry.getInstance().getCurrentResearch();
            Integer value = researchHashMap.get(type);
            if (value != null) {
                value++;
                // Example: a total of 10 with 9 days stored becomes 10, so endZeroDay runs and the
                // entry becomes -1 instead of 10.
                if (value >= BigResearchFactory.getTotalDays(type)) {
                    endZeroDay(type);
                } else {
                    // Only the in-memory table is updated; setCurrentResearch or endZeroDay writes
                    // it to the database.
                    researchHashMap.put(type, value);
                }
            }
    }

    /**
     * Raises the unit's research level by one and saves the unit at once.
     */
    public void upgradeArmyUnit(ArmyUnit armyUnit){
        armyUnit.setResearchLevel(armyUnit.getResearchLevel() + 1);
        ArmyUnitRepository armyUnitRepository = new ArmyUnitRepository();
        armyUnitRepository.update(armyUnit);
    }

    /**
     * Applies the lasting effect of a research that has just finished. It is called from
     * endZeroDay after the entry is set to -1.
     */
    public void oneTimeComplite(BigResearchType research) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        switch (research) {
            // Each of these military levels, two to four, raises the matching unit type's research
            // level by one more step.
            case MILITARY_TWO_GOOD_GUNNER:
            case MILITARY_THREE_INCREASED_FIRING:
            case MILITARY_FOUR_FORTIFIED_CONSTRUCTION:
                ArmyUnit armyUnit;
                armyUnit = playerCountry.getArmyUnitByType(ArmyUnitType.SIEGE_WEAPON);
                upgradeArmyUnit(armyUnit);
                break;
            case MILITARY_TWO_OPEN_RANGE:
            case MILITARY_THREE_STAKES_FRONT:
            case MILITARY_FOUR_WHISTLING_SHOT:
                armyUnit = playerCountry.getArmyUnitByType(ArmyUnitType.ARCHER);
                upgradeArmyUnit(armyUnit);
                break;
            case MILITARY_TWO_CAVALRY_ATTACK:
            case MILITARY_THREE_MANEUVER_TACTICS:
            case MILITARY_FOUR_PEDIGREED_HORSES:
                armyUnit = playerCountry.getArmyUnitByType(ArmyUnitType.HORSEMAN);
                upgradeArmyUnit(armyUnit);
                break;
            case MILITARY_TWO_FENCING:
            case MILITARY_THREE_WALL_SHIELDS:
            case MILITARY_FOUR_REGIMENTATION:
                armyUnit = playerCountry.getArmyUnitByType(ArmyUnitType.SWORDSMAN);
                upgradeArmyUnit(armyUnit);
                break;
            case MILITARY_TWO_ATTACKING_FORMATION:
            case MILITARY_THREE_ROW_SPEARS:
            case MILITARY_FOUR_LONG_SPEARS:
                armyUnit = playerCountry.getArmyUnitByType(ArmyUnitType.SPEARMAN);
                upgradeArmyUnit(armyUnit);
                break;

            case MILITARY_TWO_BOARDING:
            case MILITARY_THREE_RAMMING:
            case MILITARY_FOUR_SHIP_ARSON:
                armyUnit = playerCountry.getArmyUnitByType(ArmyUnitType.WARSHIP);
                upgradeArmyUnit(armyUnit);
                break;
            // Adds, for the maintenance days still to pay, the cost difference between the two
            // maintenance rates over all units. Example: rates of 2 (flag true) and 3 (flag
            // false), 10 days and 5 units give 100 - 150 = -50 added to the stored cost, kept to 4
            // decimals.
            case MILITARY_TWO_PROCUREMENT_MANAGER:
                int days = playerCountry.getMaintenanceDaysLeftArmy();
                if (days > 0) {
                    List<ArmyUnit> unitList = playerCountry.getArmyUnits();
                    BigDecimal result = BigDecimal.ZERO;
                    for (int i = unitList.size() - 1; i >= 0; i--) {
                        armyUnit = unitList.get(i);
                        BigDecimal one = new BigDecimal(ArmyUnitFactory.getMaintenanceCost(armyUnit.getType(), true) * days).multiply(new BigDecimal(armyUnit.getAmount()));
                        BigDecimal two = new BigDecimal(ArmyUnitFactory.getMaintenanceCost(armyUnit.getType(), false) * days).multiply(new BigDecimal(armyUnit.getAmount()));
                        result = result.add(one).subtract(two);
                    }
                    playerCountry.setMaintenanceGoldCost(result.add(playerCountry.getMaintenanceGoldCost()).setScale(4, RoundingMode.HALF_EVEN));
                    PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
                    playerCountryRepository.update(playerCountry);
                    UpdatesListener.update(ArmyUnitUpdated.class);
                }
                break;
            case ECONOMY_FOUR_COPPER_PRODUCTION:
            case ECONOMY_FOUR_GOLD_PRODUCTION:
            case ECONOMY_FOUR_LEAD_PRODUCTION:
            case ECONOMY_FOUR_QUARRYING:
            case ECONOMY_FOUR_IRON_PRODUCTION:
            case ECONOMY_FOUR_WOOD_PRODUCTION:
                // Any of the six fourth-level resource researches passes one to the fossil
                // building controller's days-left counter.
                GameEngineController.getInstance().getFossilBuildingController().changeDaysLeft(BigDecimal.ONE);
                break;
            case DIPLOMACY_TWO_BENEFITS_EMBASSY:
                // Adds embassy maintenance cost, worked out with factor 2 (8 for foreign policy
                // below), as daily gold, rounded to a whole number with half-even rounding.
                playerCountry.addResourcesByType(OtherResourceType.GOLD_PER_DAY, DiplomacyController.getInstance().calculateTotalEmbassyMaintainCost(2).setScale(0, RoundingMode.HALF_EVEN));
                break;
            case DIPLOMACY_THREE_FOREIGN_POLICY:
                playerCountry.addResourcesByType(OtherResourceType.GOLD_PER_DAY, DiplomacyController.getInstance().calculateTotalEmbassyMaintainCost(8).setScale(0, RoundingMode.HALF_EVEN));
                break;
            case DIPLOMACY_FOUR_RESPECT_AFRAID:
                CountriesController.getInstance().decRelationAllCountries(-30);
                break;
            case DIPLOMACY_FOUR_TRUST_BASED_RELATIONS:
                // Sets the floor at once, so getMinRelative reflects it without a reload.
                minRelative = 30;
                CountriesController.getInstance().decRelationAllCountries(0);
                break;
            case DIPLOMACY_TWO_FORM_MAJORITY:
                playerCountry.setVotes(playerCountry.getVotes() + 20);
                PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
                playerCountryRepository.update(playerCountry);
                break;
            case DIPLOMACY_FOUR_DOMINATING_STAGE:
                playerCountry.setVotes(playerCountry.getVotes() + 100);
                playerCountryRepository = new PlayerCountryRepository();
                playerCountryRepository.update(playerCountry);
                break;

            default:
                break;
        }

        // Closes any open NotResourceDialog after every completion, whichever effect ran.
        UpdatesListener.close(NotResourceDialog.class);
    }

    /**
     * Finishes a research. If it was the current one, the player's current research is cleared and
     * saved first.
     */
    public void endZeroDay(BigResearchType type) {
        if (type == PlayerCountry.getInstance().getCurrentResearch()) {
            PlayerCountry.getInstance().setCurrentResearch(BigResearchType.RESEARCH_NOTHING);
            PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
            playerCountryRepository.update(PlayerCountry.getInstance());
        }
        // The -1 must be stored before updateBigResearch, which writes whatever the table holds
        // for this type.
        researchHashMap.put(type, -1);
        updateBigResearch(type);
        oneTimeComplite(type);

        UpdatesListener.update(BigResearchUpdated.class, type);

        NewsController.getInstance().addNews("[img src=ic_news_research/] " + GameEngineController.getString(BigResearchFactory.getTitleText(type)), 160);

        MissionsController.getInstance().checkMissionForCompletion(MissionType.RESEARCH, type.toString(), 1);
    }

    /**
     * Saves the outgoing research's day count first; without this, the progress built up in memory
     * by dayChangedEvent would be lost.
     */
    public void setCurrentResearch(BigResearchType research) {
        updateBigResearch(PlayerCountry.getInstance().getCurrentResearch());
        PlayerCountry.getInstance().setCurrentResearch(research);

        PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
        playerCountryRepository.update(PlayerCountry.getInstance());
        // Loads the picture for the new research through the Bitmap overload; choosing
        // RESEARCH_NOTHING keeps the previous picture.
        if (research != BigResearchType.RESEARCH_NOTHING) {
            setCurrentResearch(BigResearchFactory.getPartResearch(research));
        }

        // Listeners get RESEARCH_NOTHING as the payload here, while endZeroDay sends the finished
        // type.
        UpdatesListener.update(BigResearchUpdated.class, BigResearchType.RESEARCH_NOTHING);

    }

    /**
     * Writes one entry's in-memory day count to the BIG_RESEARCH row named by the enum's name;
     * Locale.US keeps the %d digits in plain ASCII.
     */
    public void updateBigResearch(BigResearchType type) {
        String query = "UPDATE BIG_RESEARCH " +
                "SET  " +
                " DAYS_RESEARCH = %d " +
                "WHERE BIG_RESEARCH_TYPE = '%s'";

        DatabaseHelper.update(String.format(Locale.US, query
                , researchHashMap.get(type)
                , String.valueOf(type)));
    }

    public int getMinRelative() {
        return minRelative;
    }

    public List<Bitmap> getBitmapFrame() {
        if (bitmapFrameList == null) {
            bitmapFrameList = new ArrayList<>();
        }
        return bitmapFrameList;
    }

    /**
     * Empties the old list before replacing it, so passing the list that getBitmapFrame returned
     * would store it with no frames left.
     */
    public void setBitmapFrame(List<Bitmap> bitmapFrameList) {
        clearBitmapFrame();
        this.bitmapFrameList = bitmapFrameList;
    }

    public void clearBitmapFrame() {
        if (bitmapFrameList != null && bitmapFrameList.size() > 0) {
            bitmapFrameList.clear();
        }
    }

    public Bitmap getBitmapResearch() {
        return bitmapResearch;
    }

    public void setCurrentResearch(Bitmap currentResearch) {
        this.bitmapResearch = currentResearch;
    }

    /**
     * Lists researches whose requirements are met and that are not finished (value at or above 0,
     * so in-progress ones count), minus the current one. The order follows the HashMap and is not
     * fixed.
     */
    public List<BigResearchType> getAvailableResearches() {
        List<BigResearchType> researches = new ArrayList<>();

        for (Map.Entry<BigResearchType, Integer> entry : researchHashMap.entrySet()) {
            if (!BigResearchFactory.isRequirementsDisable(entry.getKey()) && entry.getValue() >= 0) {
                researches.add(entry.getKey());
            }
        }
        researches.remove(PlayerCountry.getInstance().getCurrentResearch());
        return researches;
    }
}
