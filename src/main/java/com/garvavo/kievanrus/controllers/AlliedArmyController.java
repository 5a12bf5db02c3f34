/*
 * Tracks armies that move between the player and allied countries: armies the player sends to help
 * an ally, and allied armies called in to help the player. Each army is held in an in-memory list
 * that is mirrored to a repository, and it moves through three stages: travelling, staying at the
 * target, and returning. The daily tick counts down each army's days and moves it between stages.
 * Each stage change swaps the army's marker on the map and notifies the interface listeners. The
 * class also settles battle losses against these armies, decides which allies can answer a call to
 * arms, and expires ally help requests the player can no longer meet in time, changing
 * relationship scores along the way.
 */
package com.garvavo.kievanrus.controllers;

import android.util.Pair;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AlliedArmyRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance whose list of armies is loaded once from the repository; every add or
 * remove also goes through the repository so the list and the stored data stay in step.
 */
public class AlliedArmyController implements GameControllerObserver {

    /**
     * Values stored as an army's movement stage; createMilitaryAction compares against the literal
     * 1, which must stay equal to STAYING.
     */
    public static final int TRAVELING = 0;
    public static final int STAYING = 1;
    public static final int RETURNING = 2;

    private static AlliedArmyController ourInstance;

    /**
     * Live list of all armies in every stage; loops in this class that remove entries while
     * iterating by index step the index back to avoid skipping the next army.
     */
    private List<AlliedArmy> alliedArmies;

    /**
     * Falls back to an empty list when the repository returns null, so the rest of the class can
     * iterate without null checks.
     */
    private AlliedArmyController() {
        AlliedArmyRepository repository = new AlliedArmyRepository();
        this.alliedArmies = repository.listAll();
        if (this.alliedArmies == null) {
            this.alliedArmies = new ArrayList<>();
        }
    }

    public static AlliedArmyController getInstance() {
        if (ourInstance == null) {
            ourInstance = new AlliedArmyController();
        }

        return ourInstance;
    }

    /**
     * Drops the shared instance so the next getInstance call builds a new one and reloads the
     * armies from the repository.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<AlliedArmy> getAlliedArmies() {
        return alliedArmies;
    }

    public AlliedArmy getAlliedArmyById(int alliedArmyId) {
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            if (this.alliedArmies.get(i).getAlliedArmyId() == alliedArmyId) {
                return this.alliedArmies.get(i);
            }
        }
        return null;
    }

    /**
     * Returns help armies (flag set) whose ally id is the player and which are still on the road;
     * callToArms creates these with the player's id as the ally id.
     */
    public List<AlliedArmy> getAllAlliedArmyTravelingToPlayer() {
        List<AlliedArmy> alliedArmyList = new ArrayList<>();
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            if (this.alliedArmies.get(i).getAllyCountryId() == PlayerCountry.getInstance().getId()
                    && this.alliedArmies.get(i).getMovementStage() == TRAVELING && this.alliedArmies.get(i).isPlayerTakesHelp()) {
                alliedArmyList.add(this.alliedArmies.get(i));
            }
        }
        return alliedArmyList;
    }

    /**
     * Returns the first army the player sent (help flag clear) toward the given country; unless
     * forceViewAll is true, armies already heading home are ignored. Returns null when none match.
     */
    public AlliedArmy getAlliedArmyToCountry(int countryId, boolean forceViewAll) {
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            AlliedArmy armyObject = this.alliedArmies.get(i);
            if (!armyObject.isPlayerTakesHelp() && armyObject.getTargetCountryId() == countryId
                    && (forceViewAll || armyObject.getMovementStage() != RETURNING)) {
                return armyObject;
            }
        }
        return null;
    }

    /**
     * For help armies the target id holds the helping country (see callToArms), so this finds the
     * help army from that country in the requested stage, or null.
     */
    public AlliedArmy getAlliedArmyFromCountry(int fromCountryId, int movement) {
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            AlliedArmy armyObject = this.alliedArmies.get(i);
            if (armyObject.isPlayerTakesHelp() && armyObject.getTargetCountryId() == fromCountryId
                    && armyObject.getMovementStage() == movement) {
                return armyObject;
            }
        }
        return null;
    }

    /**
     * With isSentToTheAlly true the target id is ignored and every help army is returned, which is
     * why callers pass -1; with false only the player's armies aimed at countryIdTarget match.
     * Returning armies are always left out.
     */
    public List<AlliedArmy> getSentArmies(int countryIdTarget, boolean isSentToTheAlly) {
        List<AlliedArmy> alliedArmiesList = new ArrayList<>();
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            AlliedArmy alliedArmy = this.alliedArmies.get(i);
            if (alliedArmy.isPlayerTakesHelp() == isSentToTheAlly
                    && (alliedArmy.getTargetCountryId() == countryIdTarget || isSentToTheAlly)
                    && alliedArmy.getMovementStage() != RETURNING) {
                alliedArmiesList.add(alliedArmy);
            }
        }
        return alliedArmiesList;
    }

    /**
     * Creates a travelling army with a fresh id, persists it, puts it on the map and counts it
     * toward the send-army mission; totalDays keeps the full trip length so a later recall can
     * work out the way back.
     */
    public void sendAlliedArmy(
            Map<ArmyUnitType,
                    BigInteger> armyUnits,
            int countryIdFrom,
            int countryIdTarget,
            int daysLeft,
            boolean isSentToTheAlly) {

        AlliedArmy alliedArmy = new AlliedArmy();
        alliedArmy.setAlliedArmyId(generateUniqueId());
        alliedArmy.setAllyCountryId(countryIdFrom);
        alliedArmy.setTargetCountryId(countryIdTarget);
        alliedArmy.setDaysLeft(daysLeft);
        alliedArmy.setTotalDays(daysLeft);
        alliedArmy.setMovementStage(TRAVELING);
        alliedArmy.setPlayerTakesHelp(isSentToTheAlly);
        // Each unit type is copied from the map by key, so callers are expected to supply an
        // amount for all six types.
        alliedArmy.setAmountByType(ArmyUnitType.SWORDSMAN, armyUnits.get(ArmyUnitType.SWORDSMAN));
        alliedArmy.setAmountByType(ArmyUnitType.SPEARMAN, armyUnits.get(ArmyUnitType.SPEARMAN));
        alliedArmy.setAmountByType(ArmyUnitType.ARCHER, armyUnits.get(ArmyUnitType.ARCHER));
        alliedArmy.setAmountByType(ArmyUnitType.HORSEMAN, armyUnits.get(ArmyUnitType.HORSEMAN));
        alliedArmy.setAmountByType(ArmyUnitType.WARSHIP, armyUnits.get(ArmyUnitType.WARSHIP));
        alliedArmy.setAmountByType(ArmyUnitType.SIEGE_WEAPON, armyUnits.get(ArmyUnitType.SIEGE_WEAPON));
        alliedArmies.add(alliedArmy);
        new AlliedArmyRepository().save(alliedArmy);

        // When the player answers an open help request by sending troops, the target's
        // relationship rises by 5 and the request is marked agreed.
        if (!isSentToTheAlly && isThereActiveHelpQuery(countryIdTarget)) {
            Country country = CountriesController.getInstance().getCountryById(countryIdTarget);
            country.setRelationship(country.getRelationship() + 5);
            updateQueryMessage(countryIdTarget, DecisionType.AGREED);
        }

        GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(alliedArmy));
        MissionsController.getInstance().checkMissionForCompletion(MissionType.SEND_ALLIED_ARMY, MissionType.SEND_ALLIED_ARMY.toString(), 1);
        updateInterface();
    }

    /**
     * True when the country has at least one request that is not obsolete and not yet agreed; the
     * loop keeps scanning after a match but the result stays true.
     */
    private boolean isThereActiveHelpQuery(int countryId) {
        boolean isThere = false;
        List<Message> requests = MessagesController.getInstance().getAllyHelpQueryMessages();
        for (Message queryMessage : requests) {
            if (queryMessage.countryId == countryId && !queryMessage.obsolete
                    && queryMessage.decision != DecisionType.AGREED) {
                isThere = true;
            }
        }
        return isThere;
    }

    /**
     * Unlike the active check, this ignores the obsolete flag: any agreed request from the country
     * counts.
     */
    private boolean isThereAgreedHelpQuery(int countryId) {
        boolean isThere = false;
        List<Message> requests = MessagesController.getInstance().getAllyHelpQueryMessages();
        for (Message queryMessage : requests) {
            if (queryMessage.countryId == countryId && queryMessage.decision == DecisionType.AGREED) {
                isThere = true;
            }
        }
        return isThere;
    }

    /**
     * Sets the decision on every help request from the country, not only the newest, then persists
     * each one and refreshes it in the messages screen if that screen is the current context.
     */
    private void updateQueryMessage(int countryId, DecisionType decisionType) {
        List<Message> requests = MessagesController.getInstance().getAllyHelpQueryMessages();
        for (Message queryMessage : requests) {
            if (queryMessage.countryId == countryId) {
                queryMessage.decision = decisionType;

                MessagesRepository repository = new MessagesRepository();
                repository.update(queryMessage);

                if (GameEngineController.getContext() instanceof MessagesUpdated) {
                    ((MessagesUpdated)GameEngineController.getContext()).messageUpdated(queryMessage);
                }
            }
        }
    }

    /**
     * Builds a list of unit entries for display or strength calculation, summing the unit counts
     * of the selected armies by type. Example: a staying army with 100 swordsmen and a travelling
     * one with 50 give 100 when only staying armies are shown, or 150 otherwise.
     */
    public List<ArmyUnit> getAlliedArmyUnitsToCountry(int countryIdTarget, boolean isForPlayer,
                                                      boolean isShowOnlyStaying) {
        List<ArmyUnit> unitsOfAllies = new ArrayList<>();
        List<AlliedArmy> armiesObjects = getSentArmies(countryIdTarget, isForPlayer);
        if (armiesObjects.size() == 0) {
            return unitsOfAllies;
        }

        boolean isHaveAtLeastOneStaying = false;
        for (AlliedArmy armyObject : armiesObjects) {
            if (armyObject.getMovementStage() == STAYING) {
                isHaveAtLeastOneStaying = true;
                break;
            }
        }

        boolean isHaveTraveling = false;
        for (AlliedArmy armyObject : armiesObjects) {
            if (armyObject.getMovementStage() == TRAVELING) {
                isHaveTraveling = true;
                break;
            }
        }

        // Nothing to show when no army has arrived and either none is on the way or only arrived
        // armies were asked for.
        if (!isHaveAtLeastOneStaying && (!isHaveTraveling || isShowOnlyStaying)) {
            return unitsOfAllies;
        }

        // The unit entries are cloned from an existing army list so they keep each type's other
        // properties; for help armies the template is the target country of the first army found.
        List<ArmyUnit> playerUnitList;
        if (!isForPlayer) {
            playerUnitList = PlayerCountry.getInstance().getArmyUnits();
        } else {
            Country countryTo =
                    CountriesController.getInstance().getCountryById(armiesObjects.get(0).getTargetCountryId());
            if (countryTo == null) {
                return unitsOfAllies;
            }
            playerUnitList = countryTo.getArmyUnits();
        }
        Map<ArmyUnitType, Long> staying = new HashMap<>();

        for (AlliedArmy armyObject : armiesObjects) {
            // The map is filled only from the armies that pass this filter; at this point at least
            // one army passes, so every type gets an entry before the lookups below.
            if (armyObject.getMovementStage() != STAYING && isShowOnlyStaying) {
                continue;
            }
            for (ArmyUnitType type : ArmyUnitType.values()) {
                if (staying.containsKey(type)) {
                    staying.put(type,
                            staying.get(type) + armyObject.getAmountByType(type).longValue());
                } else {
                    staying.put(type,
                            armyObject.getAmountByType(type).longValue());
                }
            }
        }
        for (ArmyUnit playerUnit : playerUnitList) {
            ArmyUnit unit = playerUnit.clone();
            // The summed long is stored back as a decimal string, the format the unit's amount
            // uses.
            unit.setAmount(String.valueOf(staying.get(playerUnit.getType())));
            unitsOfAllies.add(unit);
        }
        return unitsOfAllies;
    }

    /**
     * Applies one battle's losses to every help army. Losses are added to receivedUnits across all
     * armies, and one loss map per surviving-country army is appended to amountLostAlly. The same
     * units are taken off the helping country's own army count.
     */
    public void decreaseAlliedArmies(HashMap<ArmyUnitType, BigInteger> receivedUnits,
                                     HashMap<ArmyUnitType, BigDecimal> lostHealthPercent,
                                     List<HashMap<ArmyUnitType, BigInteger>> amountLostAlly) {
        // Removing a destroyed army below changes alliedArmies, not this separate list, so the
        // loop over it is not disturbed.
        List<AlliedArmy> enemies = this.getSentArmies(-1, true);

        for (AlliedArmy army : enemies) {
            Country country = CountriesController.getInstance().getCountryById(army.getTargetCountryId());
            HashMap<ArmyUnitType, BigInteger> lostInThisAlly = new HashMap<>();

            // An army whose country no longer exists is dropped without recording any losses for
            // it.
            if (country == null) {
                this.removeDestroyedArmy(army);
                continue;
            }

            boolean toRemove = true;
            for (ArmyUnitType type : ArmyUnitType.values()) {
                BigDecimal amount = new BigDecimal(army.getAmountByType(type));
                // Losses round half down, so 10 archers at a 0.35 loss give 3.5, which becomes 3
                // and leaves 7; a result that reaches or passes the amount is capped at the whole
                // amount.
                BigDecimal lostAmount = amount.multiply(lostHealthPercent.get(type)).setScale(0, BigDecimal.ROUND_HALF_DOWN);
                if (lostAmount.compareTo(amount) >= 0) {
                    lostAmount = amount;
                } else {
                    // The army survives as long as at least one type keeps part of its count. A
                    // type with zero units counts as fully lost, so the army is removed only when
                    // every type is wiped out.
                    toRemove = false;
                }

                lostInThisAlly.put(type, lostAmount.toBigInteger());
                army.setAmountByType(type, amount.subtract(lostAmount).toBigInteger());

                country.decArmyUnitByType(type, lostAmount);

                if (receivedUnits.containsKey(type)) {
                    receivedUnits.put(type, receivedUnits.get(type).add(lostAmount.toBigInteger()));
                } else {
                    receivedUnits.put(type, lostAmount.toBigInteger());
                }
            }
            amountLostAlly.add(lostInThisAlly);

            if (toRemove) {
                this.removeDestroyedArmy(army);
            }
            CountryRepository countryRepository= new CountryRepository();
            countryRepository.update(country);
        }
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    /**
     * Applies a single loss share to the player's army sent to countryIdTarget and takes the same
     * units off the player's totals. It returns true when the army was wiped out and removed, and
     * false when it survived or no such army exists.
     */
    public boolean decreasePlayerAlliedArmy(HashMap<ArmyUnitType,
            BigInteger> receivedUnits, int countryIdTarget, BigDecimal lostHealthPercent) {

        AlliedArmy armyObject = getAlliedArmyToCountry(countryIdTarget, false);
        if (armyObject == null) {
            return false;
        }
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        boolean armyDestroyed = true;
        for (ArmyUnitType type : ArmyUnitType.values()) {
            BigDecimal amount = new BigDecimal(armyObject.getAmountByType(type));
            // Rounds down, so 10 units at 0.35 lose 3; unlike decreaseAlliedArmies, each type's
            // entry in receivedUnits is overwritten rather than added to.
            BigDecimal lostAmount = amount.multiply(lostHealthPercent).setScale(0, BigDecimal.ROUND_DOWN);
            if (lostAmount.compareTo(amount) >= 0) {
                lostAmount = amount;
            } else {
                armyDestroyed = false;
            }
            armyObject.setAmountByType(type, amount.subtract(lostAmount).toBigInteger());
            playerCountry.decArmyUnitByType(type, lostAmount);

            receivedUnits.put(type, lostAmount.toBigInteger());
        }

        if (armyDestroyed) {
            this.removeDestroyedArmy(armyObject);
        }
        PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
        playerCountryRepository.update(playerCountry);

        UpdatesListener.update(MilitaryActionsUpdated.class);
        return armyDestroyed;
    }

    /**
     * Builds map actions from the newest army back to the oldest; help armies that are heading
     * home produce no action and are skipped.
     */
    public List<MilitaryAction> getActions() {
        List<MilitaryAction> actions = new ArrayList<>();
        for (int i = this.alliedArmies.size() - 1; i >= 0; i--) {
            MilitaryAction militaryAction = createMilitaryAction(alliedArmies.get(i));
            if (militaryAction != null) {
                actions.add(militaryAction);
            }
        }
        return actions;
    }

    /**
     * Returns null for a help army on its way home, so such armies never get a map marker from
     * here.
     */
    private MilitaryAction createMilitaryAction(AlliedArmy alliedArmy) {
        MilitaryActionType militaryActionType = getActionType(alliedArmy.getMovementStage(),
                alliedArmy.isPlayerTakesHelp());
        if (militaryActionType.equals(MilitaryActionType.ALLIED_ARMY_RETURN_BOT)) {
            return null;
        }
        String targetCountryName = ResByName.stringById(alliedArmy.getTargetCountryId());
        // Arrived armies have daysLeft set to -1, so they show a dash instead of an arrival date.
        String shortArrivalDate = alliedArmy.getMovementStage() != 1 ?
                CalendarController.getInstance().getFormatTime(alliedArmy.getDaysLeft()) :
                "—";

        MilitaryAction militaryAction = new MilitaryAction();
        militaryAction.setType(militaryActionType);
        militaryAction.setCountryName(targetCountryName);
        militaryAction.setCountryId(alliedArmy.getTargetCountryId());
        militaryAction.setFinishDate(shortArrivalDate);
        militaryAction.setUniqueId(alliedArmy.getAlliedArmyId());
        militaryAction.setDaysLeft(alliedArmy.getDaysLeft());
        militaryAction.setTotalDays(alliedArmy.getTotalDays());
        return militaryAction;
    }

    /**
     * Maps a stage and the help flag to the marker type; the default branch covers TRAVELING.
     */
    private MilitaryActionType getActionType(int movement, boolean isSentToTheAlly) {
        switch (movement) {
            case STAYING:
                return isSentToTheAlly ? MilitaryActionType.ALLIED_ARMY_CAME_BOT
                        : MilitaryActionType.ALLIED_ARMY_CAME;
            case RETURNING:
                return isSentToTheAlly ? MilitaryActionType.ALLIED_ARMY_RETURN_BOT
                        : MilitaryActionType.ALLIED_ARMY_RETURN;
            default:
                return isSentToTheAlly ? MilitaryActionType.ALLIED_ARMY_BOT
                        : MilitaryActionType.ALLIED_ARMY;
        }
    }

    /**
     * Converts a player-side marker type to its help-army counterpart when the flag is set;
     * otherwise the type is returned unchanged.
     */
    private MilitaryActionType getActionType(MilitaryActionType type, boolean isSentToTheAlly) {
        switch (type) {
            case ALLIED_ARMY_CAME:
                return isSentToTheAlly ? MilitaryActionType.ALLIED_ARMY_CAME_BOT : type;
            case ALLIED_ARMY_RETURN:
                return isSentToTheAlly ? MilitaryActionType.ALLIED_ARMY_RETURN_BOT : type;
            default:
                return isSentToTheAlly ? MilitaryActionType.ALLIED_ARMY_BOT : type;
        }
    }

    /**
     * Runs once per game day: advances every army, then expires help requests the player can no
     * longer answer in time. It is synchronized so the list is not walked by two day events at
     * once.
     */
    @Override
    public synchronized void dayChangedEvent(Date todayDate) {
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            AlliedArmy alliedArmy = this.alliedArmies.get(i);
            boolean isChanged = false;
            // Arrived armies hold -1 and are never counted down; any army with days left loses one
            // and has its map marker updated to the new count.
            if (alliedArmy.getDaysLeft() > 0) {
                alliedArmy.decDays();
                isChanged = true;

                if (alliedArmy.getMovementStage() == TRAVELING) {
                    GameEngineController.getInstance().getMapController().updateMovement(
                            alliedArmy.getAlliedArmyId(),
                            getActionType(MilitaryActionType.ALLIED_ARMY, alliedArmy.isPlayerTakesHelp()),
                            alliedArmy.getDaysLeft());
                } else if (alliedArmy.getMovementStage() == RETURNING) {
                    GameEngineController.getInstance().getMapController().updateMovement(
                            alliedArmy.getAlliedArmyId(),
                            getActionType(MilitaryActionType.ALLIED_ARMY_RETURN, alliedArmy.isPlayerTakesHelp()),
                            alliedArmy.getDaysLeft());
                }
            }
            // This check runs after the countdown, so an army with one day left arrives, or
            // finishes returning, on the same tick.
            if (alliedArmy.getDaysLeft() == 0) {
                if (alliedArmy.getMovementStage() == TRAVELING) {
                    endZeroDay(alliedArmy);
                } else if (alliedArmy.getMovementStage() == RETURNING) {
                    endZeroDayReturn(alliedArmy);
                    // the army was removed from the list, so the next one now sits at this index
                    i--;
                }
            }
            if (isChanged) {
                GameEngineController.addUpdateToDB(alliedArmy);
            }
        }

        List<Message> requests = MessagesController.getInstance().getAllyHelpQueryMessages();
        for (Message queryMessage : requests) {
            // A request expires once the player's forces can no longer reach the country before
            // the invasion ends. An unanswered request also costs 5 relationship and is marked
            // refused, while one already answered only becomes obsolete.
            if (!queryMessage.obsolete && !isPlayerHaveEnoughTime(queryMessage.countryId, queryMessage.invasionId)) {
                if (queryMessage.decision == DecisionType.NONE) {
                    Country country = CountriesController.getInstance().getCountryById(queryMessage.countryId);
                    country.setRelationship(country.getRelationship() - 5);
                    queryMessage.decision = DecisionType.DISAGREED;
                }
                queryMessage.obsolete = true;
                GameEngineController.addUpdateToDB(queryMessage);

                if (GameEngineController.getContext() instanceof MessagesUpdated) {
                    ((MessagesUpdated)GameEngineController.getContext()).messageUpdated(queryMessage);
                }
            }
        }
    }

    /**
     * Looks the army up by id and hands it to the overload; the id is expected to belong to a
     * listed army.
     */
    public void endZeroDay(int alliedArmyId) {
        endZeroDay(getAlliedArmyById(alliedArmyId));
    }

    /**
     * Marks an army as arrived: -1 days keeps the daily countdown from touching it again, and the
     * travel marker is replaced by the arrived marker. A news item is added only for help armies
     * reaching the player.
     */
    public void endZeroDay(AlliedArmy alliedArmy) {
        alliedArmy.setMovementStage(STAYING);
        alliedArmy.setDaysLeft(-1);

        AlliedArmyRepository repository = new AlliedArmyRepository();
        repository.update(alliedArmy);

        GameEngineController.getInstance().getMapController().deleteMovement(
                alliedArmy.getAlliedArmyId(),
                getActionType(MilitaryActionType.ALLIED_ARMY, alliedArmy.isPlayerTakesHelp()));
        GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(alliedArmy));
        updateInterface();

        if (alliedArmy.isPlayerTakesHelp()) {
            NewsController.getInstance().addNews(
                    GameEngineController.getString(R.string.diplomacy_allied_army_arrived_and_preparing_for_battle), 149);
        }
    }

    public void endZeroDayReturn(int alliedArmyId) {
        endZeroDayReturn(getAlliedArmyById(alliedArmyId));
    }

    /**
     * Finishes a return: the army is deleted from the list and the repository, and its return
     * marker is cleared. Callers walking alliedArmies by index must step back afterwards.
     */
    public void endZeroDayReturn(AlliedArmy alliedArmy) {
        removeAlliedArmy(alliedArmy);
        MapController.getInstance().deleteMovement(
                alliedArmy.getAlliedArmyId(),
                getActionType(MilitaryActionType.ALLIED_ARMY_RETURN, alliedArmy.isPlayerTakesHelp()));
        updateInterface();
    }
    public void cancelMilitaryAction(int uniqueId) {
        cancelMilitaryAction(getAlliedArmyById(uniqueId));
    }

    /**
     * Recalls an army that is travelling or has arrived; armies already returning are left as they
     * are.
     */
    public void cancelMilitaryAction(AlliedArmy alliedArmy) {
        if (alliedArmy.getMovementStage() == RETURNING) {
            return;
        }

        // The old marker type must be worked out before the stage changes, because it is needed to
        // delete the existing map marker.
        MilitaryActionType oldType;
        if (alliedArmy.getMovementStage() == STAYING) {
            oldType = getActionType(MilitaryActionType.ALLIED_ARMY_CAME, alliedArmy.isPlayerTakesHelp());
        } else {
            oldType = getActionType(MilitaryActionType.ALLIED_ARMY, alliedArmy.isPlayerTakesHelp());
        }

        // An arrived army needs the whole trip back, while one still travelling needs only the
        // days already spent. Example: total 10 with 4 left means 6 days back.
        int daysToReturn = alliedArmy.getMovementStage() == STAYING ?
                alliedArmy.getTotalDays() :
                alliedArmy.getTotalDays() - alliedArmy.getDaysLeft();
        alliedArmy.setDaysLeft(daysToReturn);
        alliedArmy.setMovementStage(RETURNING);

        AlliedArmyRepository repository = new AlliedArmyRepository();
        repository.update(alliedArmy);

        // Pulling back the player's troops from a country whose help request was agreed costs 5
        // relationship and turns the request into a refusal.
        if (!alliedArmy.isPlayerTakesHelp() && isThereAgreedHelpQuery(alliedArmy.getTargetCountryId())) {
            Country country = CountriesController.getInstance().getCountryById(alliedArmy.getTargetCountryId());
            country.setRelationship(country.getRelationship() - 5);
            updateQueryMessage(alliedArmy.getTargetCountryId(), DecisionType.DISAGREED);
        }

        GameEngineController.getInstance().getMapController().deleteMovement(alliedArmy.getAlliedArmyId(), oldType);
        GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(alliedArmy));
        UpdatesListener.update(MilitaryActionsUpdated.class);

        updateInterface();
    }

    /**
     * Clears the markers of invasions on the country, then recalls every army aimed at it; with
     * isBotArmy the return finishes at once and the army is deleted, so the index steps back.
     */
    public void cancelAllActionsWithCountry(int countryId, boolean isBotArmy) {
        List<Invasion> botInvasions = InvasionController.getInstance().getInvasionsOnCountry(countryId);
        for (int i = 0; i < botInvasions.size(); i++) {
            MapController.getInstance().deleteMovement(botInvasions.get(i).getInvasionId(), MilitaryActionType.INVASION_BOT);
        }

        for (int i = 0; i < this.alliedArmies.size(); i++) {
            AlliedArmy armyObject = this.alliedArmies.get(i);
            if (armyObject.getTargetCountryId() == countryId) {
                cancelMilitaryAction(armyObject);
                if (isBotArmy) {
                    endZeroDayReturn(armyObject);
                    // the army was removed from the list, so the next one now sits at this index
                    i--;
                }
            }
        }
    }

    /**
     * Recalls every help army that has not started home yet and reports whether any was recalled;
     * nothing is removed here, so the forward index stays valid.
     */
    public boolean returnAllAlliedBotArmies() {
        boolean isAnyEnded = false;
        for (int i = 0; i < this.alliedArmies.size(); i++) {
            AlliedArmy armyObject = this.alliedArmies.get(i);
            if (armyObject.isPlayerTakesHelp()
                    && (armyObject.getMovementStage() == STAYING
                    || armyObject.getMovementStage() == TRAVELING)) {
                cancelMilitaryAction(armyObject);
                isAnyEnded = true;
            }
        }
        return isAnyEnded;
    }

    /**
     * Deletes an army lost in battle together with its arrived marker, the marker an army in
     * combat is expected to have.
     */
    public void removeDestroyedArmy(AlliedArmy armyObject) {
        removeAlliedArmy(armyObject);
        MapController.getInstance().deleteMovement(
                armyObject.getAlliedArmyId(),
                getActionType(MilitaryActionType.ALLIED_ARMY_CAME, armyObject.isPlayerTakesHelp()));
    }

    private void removeAlliedArmy(AlliedArmy armyObject) {
        this.alliedArmies.remove(armyObject);
        AlliedArmyRepository repository = new AlliedArmyRepository();
        repository.deleteInTransaction(armyObject);
    }

    /**
     * For the player's own id this sums every army the player sent out, in every stage and to any
     * target. For any other id it sums the help armies tied to that country, including ones
     * heading home.
     */
    public BigInteger getSentUnitsByType(ArmyUnitType type, int countryIdTarget) {
        BigInteger amount = BigInteger.ZERO;

        if (alliedArmies != null) {
            for (int i = this.alliedArmies.size() - 1; i >= 0; i--) {
                AlliedArmy army = this.alliedArmies.get(i);

                if (countryIdTarget == PlayerCountry.getInstance().getId()
                        && !army.isPlayerTakesHelp()) {
                    amount = amount.add(army.getAmountByType(type));
                } else if (army.getTargetCountryId() == countryIdTarget
                        && army.isPlayerTakesHelp()) {
                    amount = amount.add(army.getAmountByType(type));
                }
            }
        }
        return amount;
    }

    /**
     * Compares the ally's travel days with the player's defence that has the most days left; for
     * defences with 5 and 12 days and an 8-day trip, 12 > 8 gives true. Returns false when the
     * player has no defences.
     */
    public boolean isArmyHaveEnoughTime(int forCountryId) {
        CountriesController countriesController = CountriesController.getInstance();
        int days = countriesController.getMilitaryTravelingDays(forCountryId);

        ArrayList<Invasion> playersDefences = new ArrayList<>(InvasionController.getInstance().getPlayersDefences());
        if (playersDefences.size() > 0) {
            int minStay = playersDefences.get(0).getDaysLeft();
            for (Invasion defence : playersDefences) {
                if (defence.getDaysLeft() > minStay) {
                    minStay = defence.getDaysLeft();
                }
            }
            return minStay > days;
        }

        return false;
    }

    /**
     * True only when the invasion exists and the ally's trip is strictly shorter than its
     * remaining days.
     */
    public boolean isArmyHaveEnoughTime(int invasionId, int forCountryId) {
        Invasion playersDefence = InvasionController.getInstance().getInvasionById(invasionId);
        int days = CountriesController.getInstance().getMilitaryTravelingDays(forCountryId);

        return playersDefence != null && days < playersDefence.getDaysLeft();
    }

    /**
     * Estimates how long the player's current army needs to reach the country, using a speed
     * factor from its unit mix that is cut by a quarter once the research is finished. With
     * invasionId -1, any invasion on the country that lasts longer than that trip is enough.
     */
    public boolean isPlayerHaveEnoughTime(int countryIdTarget, int invasionId) {
        Country country = CountriesController.getInstance().getCountryById(countryIdTarget);
        int invDefDays;
        Map<ArmyUnitType, String> armyUnits = new HashMap<>();
        for (ArmyUnit au : PlayerCountry.getInstance().getArmyUnits()) {
            armyUnits.put(au.getType(), au.getAmount());
        }
        double koef =
                InvasionController.getInstance().calculateInvasionTravelTimeCoefficient(armyUnits);

        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_DOUBLE_TIME)) {
            koef = 0.75 * koef;
        }
        invDefDays = CountryDistances.getDistancePlayer(country.getId(), koef);

        if (invasionId == -1) {
            List<Invasion> defences = InvasionController.getInstance().
                    getInvasionsOnCountry(countryIdTarget);
            if (defences.size() == 0) {
                return false;
            }
            for (Invasion defence : defences) {
                if (defence.getDaysLeft() > invDefDays) {
                    return true;
                }
            }
        } else {
            Invasion playersDefence = InvasionController.getInstance().getInvasionById(invasionId);
            return playersDefence != null && playersDefence.getDaysLeft() > invDefDays;
        }

        return false;
    }

    /**
     * The free army (not out on invasions) must be at least half the total, rounded half up, and
     * at least one. Example: a total of 7 needs 4 free.
     */
    public boolean isCountryHaveEnoughArmy(int countryId) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        return country.getArmyCountWithoutInv()
                .compareTo(country.getArmyCount().divide(new BigDecimal(2), 0, BigDecimal.ROUND_HALF_UP)) >= 0
                && country.getArmyCountWithoutInv().compareTo(BigDecimal.ONE) >= 0;
    }

    /**
     * Keeps allies that exist, can arrive before the given invasion ends, have enough free army,
     * and have no help army already on the way or staying.
     */
    private List<Integer> getCountriesAvailableToCallToArms(int invasionId) {
        List<Integer> allies = DiplomacyController.getInstance().getAllAlliedCountries();
        List<Integer> availableAllies = new ArrayList<>();

        for (Integer allyId : allies) {
            if (CountriesController.getInstance().getCountryById(allyId) == null) {
                continue;
            }
            if (!isArmyHaveEnoughTime(invasionId, allyId)) {
                continue;
            }
            if (!isCountryHaveEnoughArmy(allyId)) {
                continue;
            }
            if (getAlliedArmyFromCountry(allyId,
                    TRAVELING) != null) {
                continue;
            }
            if (getAlliedArmyFromCountry(allyId,
                    STAYING) != null) {
                continue;
            }
            availableAllies.add(allyId);
        }
        return availableAllies;
    }

    public boolean isPossibleCallToArms(int invasionId) {
        return getCountriesAvailableToCallToArms(invasionId).size() > 0;
    }

    public void callToArmsAllAllies(int invasionId) {
        List<Integer> allies = getCountriesAvailableToCallToArms(invasionId);
        for (Integer allyId : allies) {
            callToArms(allyId);
        }
    }

    /**
     * Shows when the country's forces are free: the help armies' total is compared with the
     * largest invasion launched from the country by unit count. If the allies are strictly larger,
     * the date comes from the returning help army; otherwise it comes from that invasion.
     */
    public String getArmyReturnDate(int countryId) {
        long alliedArmyCount = getAlliedArmyCount(countryId);

        Pair<Invasion, Long> maxInvasionCount = new Pair<>(null, 0L);
        List<Invasion> invasions = InvasionController.getInstance().getInvasionsByCountry(countryId);
        for (Invasion invasion : invasions) {
            long count = 0;
            count += invasion.getSwordsmen().longValue();
            count += invasion.getSpearmen().longValue();
            count += invasion.getArchers().longValue();
            count += invasion.getHorsemen().longValue();
            count += invasion.getWarships().longValue();
            count += invasion.getSiegeWeapon().longValue();
            if (count > maxInvasionCount.second) {
                maxInvasionCount = new Pair<>(invasion, count);
            }
        }

        if (alliedArmyCount > maxInvasionCount.second) {
            AlliedArmy ally = getAlliedArmyFromCountry(countryId, RETURNING);
            return CalendarController.getInstance().getFormatTime(ally.getDaysLeft());
        } else {
            return CalendarController.getInstance().getFormatTime(maxInvasionCount.first.getDaysLeft());
        }
    }

    private long getAlliedArmyCount(int countryId) {
        long alliedArmyCount = 0L;
        for (ArmyUnitType type : ArmyUnitType.values()) {
            alliedArmyCount += getSentUnitsByType(type, countryId).longValue();
        }
        return alliedArmyCount;
    }

    /**
     * Sends a help army from the ally, made of a random 30 to 80 percent of each free unit type,
     * truncated. Example: 10 archers at 0.45 give 4; a type with at least one free unit sends at
     * least one, so 1 archer at 0.3 still sends 1.
     */
    public void callToArms(int allyCountryId) {
        Country country = CountriesController.getInstance().getCountryById(allyCountryId);
        Map<ArmyUnitType, BigInteger> armyUnits = new HashMap<>();

        // Warships are only included when both the ally and the player have sea access; otherwise
        // only land types are drawn.
        boolean isSeaAvailable = country.isSeaAccess()
                && PlayerCountry.getInstance().isSeaAccess();
        ArmyUnitType[] types = isSeaAvailable ? ArmyUnitType.values() : ArmyUnitType.land();
        for (ArmyUnitType type : types) {
            BigDecimal randKoef = new BigDecimal(RandomHelper.randomBetween(0.3, 0.8));
            BigDecimal amount = new BigDecimal(country.getArmyByTypeWithoutInv(type)
                    .multiply(randKoef).toBigInteger());
            if (amount.compareTo(BigDecimal.ONE) < 0
                    && country.getArmyByTypeWithoutInv(type).compareTo(BigDecimal.ZERO) > 0) {
                amount = BigDecimal.ONE;
            }

            armyUnits.put(type, amount.toBigInteger());
        }

        // The player's id goes in as the ally id and the helping country as the target, which is
        // how the lookups for help armies find this army later.
        this.sendAlliedArmy(armyUnits, PlayerCountry.getInstance().getId(), allyCountryId,
                CountriesController.getInstance().getMilitaryTravelingDays(country.getId()), true);
        InvasionController.getInstance().updateCountryArmy(country);
    }

    /**
     * Sends all help armies home when the player has no defences left or their combined strength
     * is zero, and posts a message if any were recalled. It then recalls any still-travelling help
     * army that cannot arrive before the longest defence ends.
     */
    public void checkInvasionsAndReturnAllies() {
        List<ArmyUnit> alliedArmiesAllUnits = AlliedArmyController.getInstance().
                getAlliedArmyUnitsToCountry(PlayerCountry.getInstance().getId(), true, false);
        CountryPotentialCalculator potentialCalculator = new CountryPotentialCalculator();
        BigDecimal alliedArmiesPotential =
                new BigDecimal(potentialCalculator.getMilitaryPotential(alliedArmiesAllUnits,
                        false, null, true));
        if (InvasionController.getInstance().getPlayersDefences().size() == 0
                || alliedArmiesPotential.compareTo(BigDecimal.ZERO) == 0) {
            if (returnAllAlliedBotArmies()) {
                Message message = new InfoMessage();
                message.category = MessageCategory.MILITARY;
                message.type = MessageType.ALLIED_ARMIES_DONE;
                message.countryId = 76;
                message.countryName = "title_allies";
                message.resType = InfoMessageType.ALLIES_DONE_DUTY.toString();

                GameEngineController.getInstance().getMessagesController().addMessage(message);
            }
        }
        for (AlliedArmy ally : getAllAlliedArmyTravelingToPlayer()) {
            if (!isArmyHaveEnoughTime(ally.getTargetCountryId())) {
                cancelMilitaryAction(ally);
            }
        }
    }

    /**
     * Draws random ids until one is not used by any listed army; ids therefore stay within the
     * random range and are unique only among armies currently in the list.
     */
    private int generateUniqueId() {
        int uniqueId;
        do {
            uniqueId = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(uniqueId));
        return uniqueId;
    }

    private boolean idNotUnique(int uniqueId) {
        for (int i = alliedArmies.size() - 1; i >= 0; i--) {
            if (uniqueId == alliedArmies.get(i).getAlliedArmyId()) return true;
        }
        return false;
    }

    /**
     * Refreshes both the military actions and the relations views, since army moves can change
     * relationship scores.
     */
    private void updateInterface() {
        UpdatesListener.update(MilitaryActionsUpdated.class);
        UpdatesListener.update(RelationsUpdated.class);
    }
}
