/*
 * Keeps the game's mission lists (repeatable standard missions, challenges, completed missions
 * waiting for reward pickup, and achievement entries) and moves missions between them as the game
 * reports progress. A single shared instance either loads missions from MissionsRepository or, on
 * a first run, builds the whole catalog. It then keeps up to DEFAULT_MISSIONS_AMOUNT standard
 * missions plus a challenge on offer, chosen by isMissionPossible against live game state. Game
 * code reports progress through updateMission and the check methods; completion copies a mission
 * into the complete list and puts the original on a cooldown that dayChangedEvent counts down.
 * pickUpReward and pickUpAchievementReward credit PlayerCountry, and changes are written back to
 * the repository and pushed to the registered listener and the current BaseActivity.
 */
package com.garvavo.kievanrus.controllers;

import android.os.Bundle;

import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.BigResearchFactory;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.MissionsFactory;
import com.garvavo.kievanrus.factories.PartyFactory;
import com.garvavo.kievanrus.factories.PopulationFactory;
import com.garvavo.kievanrus.fragments.MissionAchievementsFragment;
import com.garvavo.kievanrus.fragments.MissionResearchFragment;
import com.garvavo.kievanrus.fragments.MissionsFragment;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.Meeting;
import com.garvavo.kievanrus.models.Mission;
import com.garvavo.kievanrus.models.ParleyTradeItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.MissionsRepository;
import com.garvavo.kievanrus.updated.MissionsUpdated;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a GameControllerObserver, so the game loop delivers dayChangedEvent. The other public
 * methods are called directly by game code and by fragments, and several of the methods that
 * change the lists are synchronized on this instance.
 */
public class MissionsController implements GameControllerObserver {
    /**
     * Shared instance, created lazily by getInstance and cleared by reset. getController returns
     * it as it is, so it can be null before the first getInstance call or after reset.
     */
    private static MissionsController ourInstance;

    /**
     * Completed copies made by completeMission, each with its own ID and MISSION_COMPLETE status.
     * They stay here until pickUpReward pays them out and deletes them from the list and the
     * repository.
     */
    private List<Mission> completeMissions = new ArrayList<>();
    /**
     * Every challenge mission, active or not. Outside tutorial mode the selection code activates a
     * challenge here only when isActiveChallenge reports that none is active.
     */
    private List<Mission> challengeMissions = new ArrayList<>();
    /**
     * Full catalog of standard missions, including inactive ones on cooldown. dayChangedEvent,
     * updateMissionsAvailability and addMissionToShow all draw new active missions from this pool.
     */
    private List<Mission> standardMissionsAll = new ArrayList<>();
    /**
     * The subset of standardMissionsAll that is active and on screen. It is capped at
     * DEFAULT_MISSIONS_AMOUNT after startup and sorted ascending by order number after each
     * insertion.
     */
    private List<Mission> standardMissionsShown = new ArrayList<>();

    /**
     * Cached per-fossil availability for the player's country, filled lazily by
     * updateAvailableResources. isMissionPossible reads it for fossil BUILD and PRODUCE missions,
     * so it has to be loaded before any possibility check runs.
     */
    private EnumMap<FossilBuildingType, Boolean> availableFossilResources;
    /**
     * Items paid by the most recent pickUpReward. The list is rebuilt from empty on each call and
     * read afterwards through getLastRewardList.
     */
    private List<ParleyTradeItem> lastRewardList;

    /**
     * Screen currently showing missions. updateInterface forwards only to the missions and
     * research fragments, while updateAchievements forwards only to the achievements fragment.
     */
    private MissionsUpdated missionsUpdatedListener;

    /**
     * Status codes stored in Mission status. sortMissions uses them to split repository rows back
     * into lists, and checkMissionForCompletion treats MISSION_STANDARD as the standard list and
     * any other value as the challenge list.
     */
    public static final int MISSION_COMPLETE = 0;
    public static final int MISSION_STANDARD = 1;
    public static final int MISSION_CHALLENGE = 2;

    /**
     * Status values given to the Mission objects that loadAchievements builds from
     * AchievementController data rather than from the repository.
     */
    public static final int ACHIEVEMENTS_ACTIVE = 3;
    public static final int ACHIEVEMENTS_DONE = 4;

    /**
     * Upper bound on shown standard missions. After startup, every activation goes through
     * setStandardMissionActive, which refuses once the shown list reaches this size.
     */
    private static final int DEFAULT_MISSIONS_AMOUNT = 7;

    /**
     * Achievement entries rebuilt by loadAchievements. Active ones are unearned; done ones are
     * earned, and on a done entry isActive marks a reward still waiting to be claimed.
     */
    private List<Mission> achievementsActive = new ArrayList<>();
    private List<Mission> achievementsDone = new ArrayList<>();

    /**
     * Returns the current instance without creating one, so callers get null before getInstance
     * has run or after reset.
     */
    public static MissionsController getController() {
        return ourInstance;
    }

    /**
     * Synchronized so that two threads asking at once cannot both see null and build two
     * controllers, each of which would load the repository.
     */
    public static synchronized MissionsController getInstance() {
        if (null == ourInstance) {
            ourInstance = new MissionsController();
        }

        return ourInstance;
    }

    /**
     * Drops only the static reference; this object's lists stay untouched. The next getInstance
     * builds a fresh controller, which reloads everything from MissionsRepository.
     */
    public void reset() {
        ourInstance = null;
    }

    public MissionsController() {
        // Runs first because both initMissions and sortMissions call isMissionPossible, which
        // reads the fossil availability map for fossil BUILD and PRODUCE missions.
        updateAvailableResources(false);

        MissionsRepository missionsRepository = new MissionsRepository();
        List<Mission> allMissions = missionsRepository.loadAll();

        // A null or empty repository result is treated as a first run: the full catalog is
        // generated and saved. Otherwise the stored rows are split back into lists by their status
        // and a challenge is picked.
        if (allMissions == null || allMissions.size() == 0) {
            initMissions();
        } else {
            sortMissions(allMissions);
            setChallengeToShow();
        }

        // Rewards are filled for shown and completed missions. Because addReward keeps any nonzero
        // stored value, only keys that are missing or zero get freshly computed amounts here.
        for (Mission mission : standardMissionsShown) {
            setReward(mission);
        }

        for (Mission mission : completeMissions) {
            setReward(mission);
        }

        // Runs after the mission lists are filled, so the IDs generated for achievement entries
        // are checked against the loaded standard, complete and challenge missions.
        loadAchievements();
    }

    /**
     * Builds a new list from the internal lists, so adding to or removing from the result does not
     * change the controller's lists. The Mission objects themselves are shared.
     */
    public List<Mission> getAllMissions() {
        List<Mission> allMissions = new ArrayList<>();
        allMissions.addAll(completeMissions);
        allMissions.addAll(challengeMissions);
        allMissions.addAll(standardMissionsAll);
        allMissions.addAll(achievementsDone);
        allMissions.addAll(achievementsDone);
        return allMissions;
    }

    public void setMissionsUpdatedListener(MissionsUpdated listener) {
        missionsUpdatedListener = listener;
    }

    public void resetMissionsUpdatedListener() {
        missionsUpdatedListener = null;
    }

    /**
     * The instance checks leave out the achievements fragment, which updateAchievements notifies
     * separately. The missions button is refreshed whenever the current context is a BaseActivity,
     * whatever the listener is.
     */
    public void updateInterface() {
        if (missionsUpdatedListener != null &&
                (missionsUpdatedListener instanceof MissionsFragment ||
                missionsUpdatedListener instanceof MissionResearchFragment)) {
            missionsUpdatedListener.updateInterface(true);
        }

        if (GameEngineController.getContext() instanceof BaseActivity) {
            ((BaseActivity)GameEngineController.getContext()).updateMissionsButton();
        }
    }

    public List<ParleyTradeItem> getLastRewardList() {
        return lastRewardList;
    }

    /**
     * Active standard missions that are no longer possible are withdrawn at once.
     * setStandardMissionInactive may then activate a replacement from missions already placed in
     * standardMissionsAll earlier in this loop. Inactive standard missions stay only in the full
     * catalog, and rows with any other status are ignored.
     */
    private void sortMissions(List<Mission> allMissions) {
        for (Mission mission : allMissions) {
            if (mission.getStatus() == MISSION_COMPLETE) {
                completeMissions.add(mission);
            } else if (mission.getStatus() == MISSION_STANDARD) {
                standardMissionsAll.add(mission);
                if (mission.isActive()) {
                    if (isMissionPossible(mission.getMissionType(), mission.getObjectType())) {
                        standardMissionsShown.add(mission);
                    } else {
                        setStandardMissionInactive(mission);
                    }
                }
            } else if (mission.getStatus() == MISSION_CHALLENGE) {
                challengeMissions.add(mission);
            }
        }

        // The subtraction comparator sorts ascending by order number; for example, orders 3, 1, 2
        // become 1, 2, 3.
        Collections.sort(standardMissionsShown, (mission1, mission2) -> mission1.getOrderNumber() - mission2.getOrderNumber());
    }

    /**
     * Gives each incoming mission an ID that is unique among the standard, complete and challenge
     * lists and appends it to the catalog only. Nothing is shown or saved here; dayChangedEvent,
     * updateMissionsAvailability or addMissionToShow can pick the mission up later.
     */
    public void addMissionToList(List<Mission> newMissions) {
        for (int i = 0; i < newMissions.size(); i++) {
            Mission mission = newMissions.get(i);
            mission.setMissionId(generateUniqueId());
            standardMissionsAll.add(mission);
        }
    }

    /**
     * Each stored achievement value maps to an entry. A value of 0 gives an unearned, active
     * achievement. An absolute value of 1 gives an earned achievement whose reward can still be
     * claimed, and an absolute value of 2 gives an earned achievement already claimed.
     * pickUpAchievementReward writes 2 after paying out.
     */
    private void loadAchievements() {
        for (Map.Entry<String, Integer> entry : AchievementController.getInstance().getLocalAchievements().getAchievementsMap().entrySet()) {
            String type = entry.getKey();
            if (entry.getValue() == 0) {
                Mission mission = new Mission(generateUniqueId(), MissionType.fromString(type), type, ACHIEVEMENTS_ACTIVE);
                setAchievementsReward(mission);
                achievementsActive.add(mission);
            } else {
                Mission mission = null;
                // The sign is ignored, so both 1 and -1 produce a done entry whose reward is still
                // claimable.
                if (Math.abs(entry.getValue()) == 1) {
                    mission = new Mission(generateUniqueId(), MissionType.fromString(type), type, ACHIEVEMENTS_DONE);
                    mission.setActive(true);
                } else if (Math.abs(entry.getValue()) == 2) {
                    mission = new Mission(generateUniqueId(), MissionType.fromString(type), type, ACHIEVEMENTS_DONE);
                    mission.setActive(false);
                }
                setAchievementsReward(mission);
                achievementsDone.add(mission);
            }
        }
    }

    /**
     * Rebuilds both achievement lists from scratch so they reflect AchievementController's current
     * values. It then refreshes the achievements fragment and the missions button, and animates
     * the button when asked.
     */
    public void updateAchievements(boolean animate) {
        achievementsActive.clear();
        achievementsDone.clear();

        loadAchievements();

        if (missionsUpdatedListener != null && missionsUpdatedListener instanceof MissionAchievementsFragment) {
            missionsUpdatedListener.updateInterface(animate);
        }

        if (GameEngineController.getContext() instanceof BaseActivity) {
            ((BaseActivity)GameEngineController.getContext()).updateMissionsButton();
        }

        // The button animation runs only when animate is true and the current screen is not the 3D
        // map activity.
        if (GameEngineController.getContext() instanceof BaseActivity && !(GameEngineController.getContext() instanceof Map3DActivity) && animate) {
            ((BaseActivity)GameEngineController.getContext()).startMissionsButtonAnimation();
        }
    }

    /**
     * First-run catalog: BUILD missions for each fossil, domestic and army building type, and
     * PRODUCE missions for each fossil type except GOLD_MINE and for each domestic type. A pass
     * over the standard mission types then adds the rest. After the shown missions are chosen, one
     * challenge per challenge type is created and everything is saved.
     */
    private void initMissions() {
        for (FossilBuildingType fossilBuildingType : FossilBuildingType.values()) {
            Mission buildMission = new Mission(generateUniqueId(), MissionType.BUILD, fossilBuildingType.toString(), MISSION_STANDARD);
            standardMissionsAll.add(buildMission);
            if (!fossilBuildingType.equals(FossilBuildingType.GOLD_MINE)) {
                Mission produceMission = new Mission(generateUniqueId(), MissionType.PRODUCE, fossilBuildingType.toString(), MISSION_STANDARD);
                standardMissionsAll.add(produceMission);
            }
        }

        for (DomesticBuildingType domesticBuildingType : DomesticBuildingType.values()) {
            Mission buildMission = new Mission(generateUniqueId(), MissionType.BUILD, domesticBuildingType.toString(), MISSION_STANDARD);
            standardMissionsAll.add(buildMission);
            Mission produceMission = new Mission(generateUniqueId(), MissionType.PRODUCE, domesticBuildingType.toString(),MISSION_STANDARD);
            standardMissionsAll.add(produceMission);
        }

        for (ArmyBuildType armyBuildType : ArmyBuildType.values()) {
            Mission buildMission = new Mission(generateUniqueId(), MissionType.BUILD, armyBuildType.toString(), MISSION_STANDARD);
            standardMissionsAll.add(buildMission);
        }

        // BUILD is skipped here because its missions were created above. PRODUCE adds one mission
        // per military building, CONDUCT one per party type, and GET_WARSHIPS one with the WARSHIP
        // unit as its object. Any other type gets a single mission whose object type is the type's
        // own name.
        for (MissionType standardMissionType : MissionType.getStandardMissions()) {
            switch (standardMissionType) {
                case BUILD:
                    break;
                case PRODUCE:
                    for (MilitaryBuildingType militaryBuildingType : MilitaryBuildingType.values()) {
                        Mission produceMission = new Mission(generateUniqueId(), standardMissionType,
                                militaryBuildingType.toString(), MISSION_STANDARD);
                        standardMissionsAll.add(produceMission);
                    }
                    break;
                case CONDUCT:
                    for (PartyType partyType : PartyType.values()) {
                        Mission conductMission = new Mission(generateUniqueId(), standardMissionType,
                                partyType.toString(), MISSION_STANDARD);
                        standardMissionsAll.add(conductMission);
                    }
                    break;
                case GET_WARSHIPS: {
                    Mission warshipMission = new Mission(generateUniqueId(), standardMissionType,
                            ArmyUnitType.WARSHIP.toString(), MISSION_STANDARD);
                    standardMissionsAll.add(warshipMission);
                    break;
                }
            default:
                    Mission standardMission = new Mission(generateUniqueId(), standardMissionType,
                            standardMissionType.toString(), MISSION_STANDARD);
                    standardMissionsAll.add(standardMission);
                    break;
            }
        }

        // Must run before saveAll, so that the tutorial missions it appends to standardMissionsAll
        // are saved along with the catalog.
        setMissionsToShow();

        for (MissionType challengeMissionType : MissionType.getChallengeMissions()) {
            Mission challengeMission = new Mission(generateUniqueId(), challengeMissionType,
                    challengeMissionType.toString(), MISSION_CHALLENGE);
            challengeMissions.add(challengeMission);
        }

        // Also placed before saving, so that a tutorial diplomacy challenge added here is already
        // in challengeMissions when the list is written out.
        setChallengeToShow();

        //save all missions to repository
        MissionsRepository missionsRepository = new MissionsRepository();
        missionsRepository.saveAll(standardMissionsAll);
        missionsRepository.saveAll(challengeMissions);
    }

    /**
     * In tutorial mode (the stored preference flag is false, its default) this shows a fixed
     * sequence at orders 1 to 7. The sequence is: the ECONOMY_ONE_TREASURY research, a meeting
     * offer, a BREAD build with task amount 10, colonize, attack any state, save game, and the
     * carnival party. Colonize, attack and save game are created here. Otherwise the possible
     * missions are shuffled and up to DEFAULT_MISSIONS_AMOUNT are activated at orders 1, 2, 3 and
     * so on.
     */
    private void setMissionsToShow() {
        if (!GameEngineController.getShared().getBoolean("GoogleSignInTried", false)) {
            for (Mission mission : standardMissionsAll) {
                if (mission.getMissionType().equals(MissionType.RESEARCH)) {
                    addTutorialMission(mission, 1, BigResearchType.ECONOMY_ONE_TREASURY.toString());
                } else if (mission.getMissionType().equals(MissionType.MEETING_OFFER)) {
                    addTutorialMission(mission, 2, null);
                } else if (mission.getMissionType().equals(MissionType.BUILD) && mission.getObjectType().equals(DomesticBuildingType.BREAD.toString())) {
                    mission.setTaskAmount(10);
                    addTutorialMission(mission, 3, null);
                } else if (mission.getMissionType().equals(MissionType.CONDUCT) && mission.getObjectType().equals(PartyType.CARNIVAL.toString())) {
                    addTutorialMission(mission, 7, null);
                }
            }

            Mission coloniseMission = new Mission(generateUniqueId(), MissionType.COLONIZE, MissionType.COLONIZE.toString(), MISSION_STANDARD);
            addTutorialMission(coloniseMission, 4, null);
            standardMissionsAll.add(coloniseMission);

            Mission attackStateMission = new Mission(generateUniqueId(), MissionType.ATTACK_ANY_STATE, MissionType.ATTACK_ANY_STATE.toString(), MISSION_STANDARD);
            addTutorialMission(attackStateMission, 5, null);
            standardMissionsAll.add(attackStateMission);

            Mission saveGameMission = new Mission(generateUniqueId(), MissionType.SAVE_GAME, MissionType.SAVE_GAME.toString(), MISSION_STANDARD);
            addTutorialMission(saveGameMission, 6, null);
            standardMissionsAll.add(saveGameMission);
        } else {
            List<Mission> possibleMissions = new ArrayList<>();

            for (Mission mission : standardMissionsAll) {
                if (isMissionPossible(mission.getMissionType(), mission.getObjectType())) {
                    possibleMissions.add(mission);
                }
            }

            Collections.shuffle(possibleMissions);
            // With 12 possible missions, the first 7 after shuffling are shown; with 4, all 4 are
            // shown.
            int missionsAmount = Math.min(possibleMissions.size(), DEFAULT_MISSIONS_AMOUNT);
            for (int i = 0; i < missionsAmount; i++) {
                Mission newMission = possibleMissions.get(i);
                newMission.setActive(true);
                newMission.setOrderNumber(i + 1);
                // A RESEARCH mission gets a random available research as its object. The list is
                // non-empty here because isMissionPossible for RESEARCH requires at least one
                // available research.
                if (newMission.getMissionType().equals(MissionType.RESEARCH)) {
                    List<BigResearchType> availableResearches = BigResearchController.getInstance().getAvailableResearches();
                    String objectType = availableResearches.get(RandomHelper.randomBetween(0, availableResearches.size() - 1)).toString();
                    newMission.setObjectType(objectType);
                }
                standardMissionsShown.add(newMission);
            }
        }
        // Sorting puts the tutorial missions, which are added in catalog order, into their fixed
        // order numbers.
        Collections.sort(standardMissionsShown, (mission1, mission2) -> mission1.getOrderNumber() - mission2.getOrderNumber());
    }

    /**
     * Marks the mission as tutorial, so setReward gives it a flat gem reward. It also activates
     * the mission at the given display position and, when type is not null, replaces its object
     * type. The shown-mission cap is not checked here.
     */
    private void addTutorialMission(Mission mission, int number, String type) {
        mission.setTutorial(true);
        mission.setActive(true);
        mission.setOrderNumber(number);
        if (type != null) {
            mission.setObjectType(type);
        }
        standardMissionsShown.add(mission);
    }

    /**
     * At most one challenge is active at a time. In tutorial mode a new MISSION_DIPLOMACY tutorial
     * challenge is created, activated and added unless one is already present. Otherwise the list is
     * shuffled and the first possible challenge with no cooldown is activated.
     */
    private void setChallengeToShow() {
        if (!GameEngineController.getShared().getBoolean("GoogleSignInTried", false)) {
            for (Mission mission : challengeMissions) {
                if (mission.getMissionType().equals(MissionType.MISSION_DIPLOMACY)) {
                    return;
                }
            }
            Mission diplomacyMission = new Mission(generateUniqueId(), MissionType.MISSION_DIPLOMACY, MissionType.MISSION_DIPLOMACY.toString(), MISSION_CHALLENGE);
            diplomacyMission.setTutorial(true);
            setChallengeActive(diplomacyMission);
            challengeMissions.add(diplomacyMission);
            return;
        }

        if (isActiveChallenge()) {
            return;
        }

        Collections.shuffle(challengeMissions);
        for (Mission newMission : challengeMissions) {
            // Challenges still on cooldown are skipped. Because the list was shuffled, the first
            // possible challenge found is a random pick.
            if (newMission.getCooldown() != 0) {
                continue;
            }

            if (isMissionPossible(newMission.getMissionType(), newMission.getObjectType())) {
                // A COLONIZE challenge is passed over while a COLONIZE standard mission is on
                // screen, as in the tutorial sequence, so this method does not offer both at the
                // same time.
                if (!newMission.getMissionType().equals(MissionType.COLONIZE)) {
                    setChallengeActive(newMission);
                    break;
                }

                if (isColonizationStandard()) {
                    continue;
                }

                setChallengeActive(newMission);
                break;
            }
        }
    }

    private boolean isColonizationStandard() {
        for (Mission mission : standardMissionsShown) {
            if (mission.getMissionType().equals(MissionType.COLONIZE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For DOUBLE_UP_ARMY, the player's current military potential is recorded in objectsAmount.
     * checkArmyMissionForCompletion later compares against this baseline, so 1500 now means
     * completion at 3000.
     */
    private void setChallengeActive(Mission newMission) {
        newMission.setActive(true);
        if (newMission.getMissionType().equals(MissionType.DOUBLE_UP_ARMY)) {
            newMission.setObjectsAmount(PlayerCountry.getInstance().getMilitaryPotential(null).longValue());
        }
        // The reward is computed after the baseline is set, and then saved together with the
        // active flag.
        setReward(newMission);
        MissionsRepository missionsRepository = new MissionsRepository();
        missionsRepository.update(newMission);
    }

    /**
     * Returns a challenge that became impossible to the pool with cooldown 0, so it can come back
     * as soon as it is possible again. Because the mission is marked inactive first,
     * setChallengeToShow can then pick a replacement.
     */
    private void setChallengeInactive(Mission mission) {
        mission.setActive(false);
        mission.setCooldown(0);
        mission.setObjectsAmount(0);
        mission.clearRewards();
        setChallengeToShow();
        MissionsRepository missionsRepository = new MissionsRepository();
        missionsRepository.update(mission);
    }

    private boolean isActiveChallenge() {
        for (Mission mission : challengeMissions) {
            if (mission.isActive()) {
                return true;
            }
        }
        return false;
    }

    public List<Mission> getCompleteMissions() {
        return completeMissions;
    }

    /**
     * Lists done achievements whose reward has not been claimed yet. It works on a copy of
     * achievementsDone and returns a new list.
     */
    public List<Mission> getActiveAchievement() {
        List<Mission> achievements = new ArrayList<>(achievementsDone);
        List<Mission> activeAchievement = new ArrayList<>();
        for (Mission mission : achievements) {
            if( mission.isActive()) {
                activeAchievement.add(mission);
            }
        }
        return activeAchievement;
    }

    /**
     * Returns a list with at most one element, the first active challenge in list order.
     */
    public List<Mission> getChallengeMissions() {
        List<Mission> resultChallengeMissions = new ArrayList<>();
        for (int i = 0; i < challengeMissions.size(); i++) {
            if (challengeMissions.get(i).isActive()) {
                resultChallengeMissions.add(challengeMissions.get(i));
                break;
            }
        }
        return resultChallengeMissions;
    }

    public List<Mission> getStandardMissionsShown() {
        return standardMissionsShown;
    }

    public List<Mission> getAchievementsActive() {
        return achievementsActive;
    }

    public List<Mission> getAchievementsDone() {
        return achievementsDone;
    }

    /**
     * Decides from live game state whether a mission can be pursued now; any type not listed in
     * the switch is possible. It is used before activating a mission, and in the availability
     * passes to withdraw active missions that became impossible.
     */
    private boolean isMissionPossible(MissionType missionType, String objectType) {
        switch (missionType) {
            case BUILD:
            case PRODUCE:
                // For building and producing, the industry of the object type decides. Fossil
                // missions need that fossil available to the player, and shipyard missions need
                // sea access. Forge missions need the allowed forge count to reach the mission's
                // task amount, so 3 allowed forges cover a task of 3 but not 4. Anything else is
                // possible.
                switch (IndustryType.getInd(objectType)) {
                    case FOSSIL:
                        return availableFossilResources.get(IndustryType.getFossil(objectType));
                    case ARMY_BUILDING:
                        if (ArmyBuildType.fromString(objectType).equals(ArmyBuildType.SHIPYARD)) {
                            return PlayerCountry.getInstance().isSeaAccess();
                        }
                        if (ArmyBuildType.fromString(objectType).equals(ArmyBuildType.FORGE)) {
                            int forgeMaxAmount = PlayerCountry.getInstance().getMaxAvailableForgesAmount();
                            // The task amount is read from the catalog entry with this type and
                            // object, found by getStandardMissionByType.
                            long tasksNumber = getStandardMissionByType(missionType, objectType).getTaskAmount();
                            return forgeMaxAmount >= tasksNumber;
                        }
                        return true;
                    default:
                        return true;
                }
            case GET_WARSHIPS:
                return PlayerCountry.getInstance().isSeaAccess();
            case BUILD_EMBASSY:
                // Possible while at least one non-barbarian country has getHasEmbassy() equal to
                // 0.
                for (Country country : CountriesController.getInstance().getNonBarbarianCountries()) {
                    if (DiplomacyController.getInstance().getDiplomacyAsset(country.getId()).getHasEmbassy() == 0) {
                        return true;
                    }
                }
                return false;
            case MEETING_OFFER:
                // Needs at least two non-barbarian countries.
                return GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries().size() >= 2;
            case VOTE:
                // Possible while some pending meeting still has getPlayerAgreed() equal to -1.
                for (Meeting meeting : GameEngineController.getInstance().getMeetingsController().getPendingMeetings()) {
                    if (meeting.getPlayerAgreed() == -1) {
                        return true;
                    }
                }
                return false;
            case PERFORM_ESPIONAGE:
            case PERFORM_SABOTAGE:
            case ANNEX_COUNTRY:
                return CountriesController.getInstance().getCountryNonSort().size() > 0;
            case HELP_COUNTRY:
                if (CountriesController.getInstance().getNonBarbarianCountries().size() <= 0) {
                    return false;
                }

                // Possible when some diplomacy asset has both a nonzero requested product type and
                // a nonzero requested amount. The non-short-circuit & evaluates both getters,
                // which for these two booleans gives the same result as &&.
                List<DiplomacyAssets> diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAssets();
                for (int i = 0; i < diplomacyAssets.size(); i++) {
                    boolean hasMissingResources = (diplomacyAssets.get(i).getRequestedProductType() != 0) &
                                                  (diplomacyAssets.get(i).getRequestedProductAmount() != 0);
                    if (hasMissingResources) {
                        return true;
                    }
                }
                return false;
            case FREE_COUNTRY:
                return AnnexationController.getInstance().getAnnexedByCountryId(PlayerCountry.getInstance().getId()).size() > 0;
            case COLONIZE:
                return ColoniesController.getInstance().getFreeColonies().size() > 0;
            case DESTROY_PIRATES:
                // Pirates of either range count, but both pirate checks also require sea access;
                // the robbers check does not.
                return (BanditsController.getInstance().getActiveBanditsAmountByType(BanditType.PIRATES_NEAR) > 0 ||
                        BanditsController.getInstance().getActiveBanditsAmountByType(BanditType.PIRATES_FAR) > 0) &&
                        PlayerCountry.getInstance().isSeaAccess();
            case DESTROY_ROBBERS:
                return BanditsController.getInstance().getActiveBanditsAmountByType(BanditType.ROBBERS)> 0;
            case DESTROY_PIRATES_FRATERNITY:
                return BanditsController.getInstance().getActiveBanditsAmountByType(BanditType.PIRATE_FRATERNITY)> 0 &&
                        PlayerCountry.getInstance().isSeaAccess();
            case DEFEND_COUNTRY:
                 return InvasionController.getInstance().getPlayerUnderAttack();
            case CHANGE_LAW:
                // A zero countdown on either the economic or the military law is enough.
                return LawsController.getInstance().getDaysLeftForEconomicLaw() == 0 ||
                       LawsController.getInstance().getDaysLeftForMilitaryLaw() == 0;
            case RESEARCH:
                return BigResearchController.getInstance().getAvailableResearches().size() > 0;
            case STANDARD_NONAGRESSION:
                return DiplomacyController.getInstance().isCountryWithNoTreaty();
            case STANDARD_TRADE_AGREEMENT:
                return DiplomacyController.getInstance().isCountryWithNoTrade();
            case DEFENCIVE_ALLIANCE:
                return DiplomacyController.getInstance().isCountryWithNoDefenciveAlliance();
            case RESEARCH_CONTRACT:
                return DiplomacyController.getInstance().isCountryWithNoResearchContract();
            case OFFEND_STATE:
            case MAKE_REVOLUTION:
                return CountriesController.getInstance().getNonBarbarianCountries().size() > 0;
            case SEND_ALLIED_ARMY:
                return DiplomacyController.getInstance().hasAlliedCountries();
            case MISSIONARY_WORK:
                return ReligionController.getInstance().isFreeCountryWithDifferentReligion();
            case ROB_PROVINCE:
            case INTIMIDATE_PROVINCE:
            case SEND_MERCENARIES:
            case HELP_PROVINCE:
                // All four of these types need getAnnexedByPlayerAmount to be above zero.
                return AnnexationController.getInstance().getAnnexedByPlayerAmount() > 0;
            default:
                return true;
        }
    }

    //daily
    @Override
    public synchronized void dayChangedEvent(Date date) {
        // Inactive standard missions have their cooldown counted down through decreaseCooldown and
        // saved. Ready, possible missions are activated until the shown list is full. Challenges
        // follow the same steps, but one is activated only while no challenge is active. Active
        // missions are skipped, so cooldowns run only for missions off screen.
        for (int i = 0; i < standardMissionsAll.size(); i++) {
            Mission tmpMission = standardMissionsAll.get(i);
            if (tmpMission.isActive()) {
                continue;
            }

            // With false, this loads the cache only if it is still null. Fossil availability here
            // therefore stays as last loaded until updateMissionsAvailability forces a refresh.
            updateAvailableResources(false);
            if (tmpMission.getCooldown() > 0) {
                tmpMission.decreaseCooldown();
                MissionsRepository missionsRepository = new MissionsRepository();
                missionsRepository.update(tmpMission);
            }

            // The check follows the countdown, so a mission whose cooldown reaches zero in this
            // pass can be activated on the same day.
            if (standardMissionsShown.size() < DEFAULT_MISSIONS_AMOUNT &&
                    tmpMission.getCooldown() == 0 &&
                    isMissionPossible(tmpMission.getMissionType(), tmpMission.getObjectType())) {
                setStandardMissionActive(tmpMission);
                updateInterface();
            }
        }

        for (int i = 0; i < challengeMissions.size(); i++) {
            Mission tmpMission = challengeMissions.get(i);
            if (tmpMission.isActive()) {
                continue;
            }

            if (tmpMission.getCooldown() > 0) {
                tmpMission.decreaseCooldown();
                MissionsRepository missionsRepository = new MissionsRepository();
                missionsRepository.update(tmpMission);
            }

            // isActiveChallenge is re-read on each iteration. Once a challenge is activated in
            // this loop, the remaining challenges only have their cooldowns counted down.
            if (isActiveChallenge() ||
                    tmpMission.getCooldown() != 0 ||
                    !isMissionPossible(tmpMission.getMissionType(), tmpMission.getObjectType())) {
                continue;
            }

            setChallengeActive(tmpMission);
            updateInterface();
        }

        // The listener is refreshed without animation, whatever its type.
        if (missionsUpdatedListener != null) {
            missionsUpdatedListener.updateInterface(false);
        }
    }

    /**
     * Tutorial missions get a flat gem reward: 100 for the diplomacy challenge and 30 for the
     * rest. Other missions get a reward by type, some fixed and some derived from costs,
     * population, budget growth, army levels or task amounts. Types not listed get no new entries.
     * All values go through addReward, which keeps existing nonzero entries.
     */
    private void setReward(Mission newMission) {
        if (newMission.isTutorial()) {
            if (newMission.getMissionType().equals(MissionType.MISSION_DIPLOMACY)) {
                addReward(newMission, IndustryType.GEMS.toString(), 100);
            } else {
                addReward(newMission, IndustryType.GEMS.toString(), 30);
            }
            return;
        }

        BigDecimal costGold = BigDecimal.ZERO;
        BigDecimal costSawmill = BigDecimal.ZERO;
        BigDecimal costQuarry = BigDecimal.ZERO;
        BigDecimal rewardGold;
        BigDecimal rewardSawmill;
        BigDecimal rewardQuarry;

        switch (newMission.getMissionType()) {
            // Scales each building cost by the task amount and 0.2. For example, a gold cost of
            // 500 with a task amount of 4 gives 500 × 4 × 0.2 = 400 gold, and longValue drops any
            // fraction.
            case BUILD:
                CostBuild cost;
                if (IndustryType.getInd(newMission.getObjectType()).equals(IndustryType.FOSSIL)) {
                    cost = FossilBuildFactory.costBuild(IndustryType.getFossil(newMission.getObjectType()));
                    costGold = cost.getCost(OtherResourceType.GOLD);
                    costSawmill = cost.getCost(FossilBuildingType.SAWMILL);
                    costQuarry = cost.getCost(FossilBuildingType.QUARRY);
                } else if (IndustryType.getInd(newMission.getObjectType()).equals(IndustryType.FOOD)) {
                    cost = DomesticBuildFactory.costBuild(IndustryType.getFood(newMission.getObjectType()));
                    costGold = cost.getCost(OtherResourceType.GOLD);
                    costSawmill = cost.getCost(FossilBuildingType.SAWMILL);
                    costQuarry = cost.getCost(FossilBuildingType.QUARRY);
                } else {
                    cost = ArmyBuildingFactory.costBuild(IndustryType.getArmyBuild(newMission.getObjectType()));
                    costSawmill = cost.getCost(FossilBuildingType.SAWMILL);
                    costQuarry = cost.getCost(FossilBuildingType.QUARRY);
                }

                BigDecimal tasksAmount = new BigDecimal(newMission.getTaskAmount());
                BigDecimal coefficient = new BigDecimal(0.2);
                rewardGold = costGold.multiply(tasksAmount).multiply(coefficient);
                rewardSawmill = costSawmill.multiply(tasksAmount).multiply(coefficient);
                rewardQuarry = costQuarry.multiply(tasksAmount).multiply(coefficient);

                addReward(newMission, OtherResourceType.GOLD.toString(), rewardGold.longValue());
                addReward(newMission, FossilBuildingType.SAWMILL.toString(), rewardSawmill.longValue());
                addReward(newMission, FossilBuildingType.QUARRY.toString(), rewardQuarry.longValue());
                break;
            case PRODUCE:
            case GET_WARSHIPS: {
                addReward(newMission, IndustryType.GEMS.toString(), 5);
                // Pays 5 gems plus a fifth of the task amount in the produced resource itself,
                // using integer division: a task of 23 gives 4.
                addReward(newMission, newMission.getObjectType(), newMission.getTaskAmount() / 5);
                break;
            }
            case CONDUCT: {
                // The party price is the larger of the party's minimum price and population
                // divided by the party's divider; the gold reward is a tenth of it. With a minimum
                // of 1000, a population of 50000 and a divider of 20, the price is max(1000, 2500)
                // = 2500, giving 250 gold.
                BigInteger basePrice = BigInteger.valueOf(Math.max(PartyFactory.getMinPrice(PartyType.fromString(newMission.getObjectType())),
                        PlayerCountry.getInstance().getMainResources().getPopulation()
                                .divide(BigInteger.valueOf(PartyFactory.getDivider(PartyType.fromString(newMission.getObjectType())))).longValue()));
                addReward(newMission, OtherResourceType.GOLD.toString(), basePrice.divide(BigInteger.TEN).longValue());
                addReward(newMission, IndustryType.GEMS.toString(), 5);
                break;
            }
            case VOTE:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
            case PERFORM_SABOTAGE:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
            case BUILD_EMBASSY:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
            case PERFORM_ESPIONAGE:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
            case MEETING_OFFER:
            case HELP_COUNTRY:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
            case ANNEX_COUNTRY:
                addReward(newMission, OtherResourceType.GOLD.toString(), 25000);
                addReward(newMission, IndustryType.GEMS.toString(), 25);
                break;
            case FREE_COUNTRY:
                addReward(newMission, OtherResourceType.GOLD.toString(), 10000);
                addReward(newMission, IndustryType.GEMS.toString(), 50);
                break;
            case COLONIZE:
                addReward(newMission, OtherResourceType.GOLD.toString(), 25000);
                addReward(newMission, IndustryType.GEMS.toString(), 50);
                break;
            case DESTROY_PIRATES:
                // Gold is fifteen times the budget growth, with a floor of 5000. Growth of 200
                // gives 3000, which is raised to 5000; growth of 400 gives 6000.
                addReward(newMission, OtherResourceType.GOLD.toString(), Math.max(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().longValue() * 15, 5000));
                addReward(newMission, IndustryType.GEMS.toString(), 50);
                break;
            case DESTROY_ROBBERS:
                addReward(newMission, OtherResourceType.GOLD.toString(), Math.max(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().longValue() * 15, 5000));
                addReward(newMission, IndustryType.GEMS.toString(), 25);
                break;
            case DESTROY_PIRATES_FRATERNITY:
                // Here budget growth is taken as an int before it is multiplied by 30, with a
                // floor of 10000.
                addReward(newMission, OtherResourceType.GOLD.toString(), Math.max(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().intValue() * 30, 10000));
                addReward(newMission, IndustryType.GEMS.toString(), 100);
                break;
            case DEFEND_COUNTRY:
                addReward(newMission, OtherResourceType.GOLD.toString(), Math.max(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().longValue() * 30, 15000));
                addReward(newMission, IndustryType.GEMS.toString(), 25);
                break;
            case CHANGE_LAW:
                addReward(newMission, OtherResourceType.GOLD.toString(), 10000);
                addReward(newMission, IndustryType.GEMS.toString(), 25);
                break;
            case RESEARCH:
                int totalDays = BigResearchFactory.getTotalDays(BigResearchType.fromString(newMission.getObjectType()));
                // One gem per ten research days, rounded down, so 95 days give 9 gems.
                addReward(newMission, IndustryType.GEMS.toString(), totalDays / 10);
                break;
            case MAKE_REVOLUTION:
            case SEND_ALLIED_ARMY:
            case MISSIONARY_WORK:
                addReward(newMission, IndustryType.GEMS.toString(), 30);
                break;
            case STANDARD_NONAGRESSION:
            case STANDARD_TRADE_AGREEMENT:
            case DEFENCIVE_ALLIANCE:
            case RESEARCH_CONTRACT:
            case OFFEND_STATE:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
            case INCREASE_UNIT_LEVEL: {
                // Levels summing to 12 give 12 / 6 × 5 + 10 = 20 gems after truncation.
                double avgLevel = 0;
                List<ArmyUnit> armyUnits = PlayerCountry.getInstance().getArmyUnits();
                for (int i = 0; i < armyUnits.size(); i++) {
                    avgLevel += (double)armyUnits.get(i).getLevel();
                }
                // sum of levels spread over six unit types
                addReward(newMission, IndustryType.GEMS.toString(), (int)(avgLevel / 6 * 5 + 10));
                break;
            }
            case HIRE_SPIES:
            case HIRE_SABOTEURS: {
                // A fifth of the hiring cost in gold: 10 specialists at a price of 50 give 100
                // gold, plus 5 gems.
                double amount = newMission.getTaskAmount();
                double specialistPrice = new PopulationFactory().getGoldCost(newMission.getMissionType() == MissionType.HIRE_SPIES
                        ? PopulationSegmentType.SPIES : PopulationSegmentType.SABOTEURS);
                addReward(newMission, OtherResourceType.GOLD.toString(), (int)(amount * specialistPrice / 5));
                addReward(newMission, IndustryType.GEMS.toString(), 5);
                break;
            }
            case DOUBLE_UP_ARMY:
                // Sixty times the budget growth, with a floor of 20000.
                addReward(newMission, OtherResourceType.GOLD.toString(), Math.max(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().longValue() * 60, 20000));
                addReward(newMission, IndustryType.GEMS.toString(), 50);
                break;
            case ROB_PROVINCE:
            case INTIMIDATE_PROVINCE:
            case SEND_MERCENARIES:
            case HELP_PROVINCE:
                addReward(newMission, IndustryType.GEMS.toString(), 10);
                break;
        }
    }

    /**
     * Writes the value only when the key is absent, null or zero. A reward already set, for
     * example one loaded from the repository, therefore survives later setReward calls. Callers
     * that need fresh values clear the rewards first, as setStandardMissionActive and
     * completeMission do.
     */
    private void addReward(Mission mission, String key, long value) {
        if(!mission.getRewards().containsKey(key) || mission.getRewards().get(key) == null || mission.getRewards().get(key) == 0) {
            mission.addReward(key, value);
        }
    }

    /**
     * Fixed gem and experience amounts per achievement type. In every listed case the experience
     * is one fifth of the gems, for example 600 gems with 120 experience. Types not listed get no
     * reward.
     */
    private void setAchievementsReward(Mission mission) {
        switch (mission.getMissionType()){
            case GOLD_INCOME_1:
            case GOLD_AMOUNT_1:
            case MILITARY_FIRST_WIN:
            case MILITARY_WINS_1:
                mission.addReward(IndustryType.GEMS.toString(), 15L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 3);
                break;
            case MILITARY_BARBARIANS_1:
            case MILITARY_ANNEX_1:
                mission.addReward(IndustryType.GEMS.toString(), 20L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 4);
                break;
            case GOLD_INCOME_2:
            case GOLD_AMOUNT_2:
                mission.addReward(IndustryType.GEMS.toString(), 600L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 120);
                break;
            case GOLD_INCOME_3:
            case GOLD_AMOUNT_3:
                mission.addReward(IndustryType.GEMS.toString(), 1800L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 360);
                break;
            case HELP:
            case DIPLOMAT:
            case AMBASSADOR:
            case MERCHANT:
            case NONAGRESSION:
                mission.addReward(IndustryType.GEMS.toString(), 10L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 2);
                break;
            case LAWMAKER:
            case MILITARY_RANK_2:
                mission.addReward(IndustryType.GEMS.toString(), 25L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 5);
                break;
            case RELIGION:
            case MILITARY_RANK_3:
                mission.addReward(IndustryType.GEMS.toString(), 50L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 10);
                break;
            case MILITARY_INDEPENDENCE:
                mission.addReward(IndustryType.GEMS.toString(), 30L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 6);
                break;
            case MILITARY_BARBARIANS_2:
                mission.addReward(IndustryType.GEMS.toString(), 100L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 20);
                break;
            case MILITARY_ANNEX_2:
                mission.addReward(IndustryType.GEMS.toString(), 200L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 40);
                break;
            case MILITARY_RANK_1:
                mission.addReward(IndustryType.GEMS.toString(), 5L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 1);
                break;
            case MILITARY_ANNEX_3:
                mission.addReward(IndustryType.GEMS.toString(), 1200L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 240);
                break;
            case MILITARY_RANK_4:
                mission.addReward(IndustryType.GEMS.toString(), 250L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 50);
                break;
            case MILITARY_WINS_2:
                mission.addReward(IndustryType.GEMS.toString(), 75L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 15);
                break;
            case MILITARY_WINS_3:
                mission.addReward(IndustryType.GEMS.toString(), 150L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 30);
                break;
            case MILITARY_WINS_4:
                mission.addReward(IndustryType.GEMS.toString(), 750L);
                mission.addReward(IndustryType.EXPERIENCE.toString(), 150);
                break;
        }
    }

    /**
     * Cooldown a mission receives when completed. dayChangedEvent reduces it through
     * decreaseCooldown on each day the mission is inactive. For example, a completed RESEARCH
     * mission gets 10 and DOUBLE_UP_ARMY gets 1800.
     */
    private int getMissionCoolDown(MissionType missionType, String objectType) {
        switch (missionType) {
            case PRODUCE:
                // Producing military objects waits 180; producing anything else waits 90.
                switch (IndustryType.getInd(objectType)) {
                    case MILITARY:
                        return 180;
                    default:
                        return 90;
                }
            case CONDUCT:
                return 365;
            case GET_WARSHIPS:
                return 180;
            case VOTE:
                return 365;
            case PERFORM_ESPIONAGE:
                return 600;
            case PERFORM_SABOTAGE:
                return 600;
            case BUILD_EMBASSY:
                return 365;
            case MEETING_OFFER:
                return 1000;
            case DESTROY_PIRATES:
                return 180;
            case DESTROY_ROBBERS:
                return 180;
            case FREE_COUNTRY:
                return 365;
            case DEFEND_COUNTRY:
                return 350;
            case DESTROY_PIRATES_FRATERNITY:
                return 180;
            case HELP_COUNTRY:
                return 90;
            case RESEARCH:
                return 10;
            case CHANGE_LAW:
                return 700;
            case ANNEX_COUNTRY:
                return 1000;
            case COLONIZE:
                return 365;
            case DOUBLE_UP_ARMY:
                return 1800;
            case STANDARD_NONAGRESSION:
            case STANDARD_TRADE_AGREEMENT:
            case DEFENCIVE_ALLIANCE:
            case RESEARCH_CONTRACT:
            case OFFEND_STATE:
            case MAKE_REVOLUTION:
            case SEND_ALLIED_ARMY:
            case MISSIONARY_WORK:
            case HIRE_SPIES:
            case HIRE_SABOTEURS:
            case ROB_PROVINCE:
            case INTIMIDATE_PROVINCE:
            case SEND_MERCENARIES:
            case HELP_PROVINCE:
                return 1000;
            case INCREASE_UNIT_LEVEL:
                return 180;
            default:
                // build missions and everything else: army buildings take longer
                switch (IndustryType.getInd(objectType)) {
                    case ARMY_BUILDING:
                        return 180;
                    default:
                        return 90;
                }
        }
    }

    //events
    public void updateAllMissionsAvailability(String filterType) {
        // Runs the standard pass first, then the challenge pass. With a filter, only missions
        // whose object type equals it are examined; null examines all of them.
        updateMissionsAvailability(filterType);
        updateChallengeAvailability(filterType);
    }

    public synchronized void updateMissionsAvailability(String filterType) {
        // Forces a fresh read of fossil availability, so that possibility checks below see
        // resources gained or lost since the cache was filled.
        updateAvailableResources(true);

        for (int i = 0; i < standardMissionsAll.size(); i++) {
            Mission tmpMission = standardMissionsAll.get(i);

            if (filterType != null && !tmpMission.getObjectType().equals(filterType)) {
                continue;
            }

            // Inactive, ready and possible missions are activated while the shown list has room.
            if (standardMissionsShown.size() < DEFAULT_MISSIONS_AMOUNT && !tmpMission.isActive() &&
                    tmpMission.getCooldown() == 0 &&
                    isMissionPossible(tmpMission.getMissionType(), tmpMission.getObjectType())) {
                setStandardMissionActive(tmpMission);
                updateInterface();
                // continue, so that a mission just activated is not re-tested for withdrawal in
                // the same iteration.
                continue;
            }

            // An active mission that became impossible is withdrawn. setStandardMissionInactive
            // then tries to fill the freed slot through addMissionToShow.
            if (tmpMission.isActive() &&
                    !isMissionPossible(tmpMission.getMissionType(), tmpMission.getObjectType())) {
                setStandardMissionInactive(tmpMission);
                updateInterface();
            }
        }
    }

    /**
     * The active-challenge state is read before the loop and kept current as challenges are
     * activated. A null filter checks all challenges.
     */
    public void updateChallengeAvailability(String filterType) {
        boolean isActiveChallenge = isActiveChallenge();

        for (int i = 0; i < challengeMissions.size(); i++) {
            Mission tmpMission = challengeMissions.get(i);

            // The filter compares object types, so a call for a building type skips every
            // challenge whose object type is its own type name.
            if (filterType != null && !tmpMission.getObjectType().equals(filterType)) {
                continue;
            }

            if (!isActiveChallenge && !tmpMission.isActive() &&
                    tmpMission.getCooldown() == 0 &&
                    isMissionPossible(tmpMission.getMissionType(), tmpMission.getObjectType())) {
                setChallengeActive(tmpMission);
                isActiveChallenge = true;
                updateInterface();
                continue;
            }

            // An active challenge that became impossible is withdrawn with cooldown 0, and
            // setChallengeInactive looks for a replacement.
            if (tmpMission.isActive() && !isMissionPossible(tmpMission.getMissionType(), tmpMission.getObjectType())) {
                setChallengeInactive(tmpMission);
                updateInterface();
            }
        }
    }

    private synchronized void setStandardMissionActive(Mission mission) {
        // Repeats the cap check, so no caller can push the shown list past
        // DEFAULT_MISSIONS_AMOUNT.
        if (standardMissionsShown.size() >= DEFAULT_MISSIONS_AMOUNT) {
            return;
        }

        mission.setActive(true);
        mission.setCooldown(0);
        mission.setObjectsAmount(0);
        // Places the mission after the highest order currently shown, so newly activated missions
        // appear at the end.
        mission.setOrderNumber(getNextOrderNumber());
        // Clearing before setReward matters because addReward will not overwrite a nonzero value
        // left from an earlier activation.
        mission.clearRewards();
        // Callers have already passed isMissionPossible, which for RESEARCH requires a non-empty
        // list to pick from.
        if (mission.getMissionType().equals(MissionType.RESEARCH)) {
            List<BigResearchType> availableResearches = BigResearchController.getInstance().getAvailableResearches();
            String objectType = availableResearches.get(RandomHelper.randomBetween(0, availableResearches.size() - 1)).toString();
            mission.setObjectType(objectType);
        }
        setReward(mission);
        standardMissionsShown.add(mission);
        Collections.sort(standardMissionsShown, (mission1, mission2) -> mission1.getOrderNumber() - mission2.getOrderNumber());
        MissionsRepository missionsRepository = new MissionsRepository();
        missionsRepository.update(mission);
    }

    /**
     * Withdraws a shown mission with no cooldown and order number 0, then tries to fill the freed
     * slot from other ready missions.
     */
    private void setStandardMissionInactive(Mission mission) {
        mission.setActive(false);
        mission.setCooldown(0);
        mission.setObjectsAmount(0);
        mission.clearRewards();
        mission.setOrderNumber(0);
        standardMissionsShown.remove(mission);
        addMissionToShow();
        MissionsRepository missionsRepository = new MissionsRepository();
        missionsRepository.update(mission);
    }

    /**
     * Walks the catalog and adds progress to each matching mission, saving it and checking
     * completion; an inactive match ends the call. Zero amounts are ignored. Forge progress also
     * re-runs the availability pass for forge missions, because whether they are possible depends
     * on the task amount.
     */
    public void updateMission(MissionType missionType, String objectType, double amount) {
        if (amount == 0) {
            return;
        }

        for (int i = 0; i < standardMissionsAll.size(); i++) {
            Mission tmpMission = standardMissionsAll.get(i);
            if (!tmpMission.getMissionType().equals(missionType) ||
                    !tmpMission.getObjectType().equals(objectType)) {
                continue;
            }

            if (!tmpMission.isActive()) {
                return;
            }

            tmpMission.setObjectsAmount(tmpMission.getObjectsAmount() + amount);
            MissionsRepository missionsRepository = new MissionsRepository();
            missionsRepository.update(tmpMission);

            checkMissionForCompletion(tmpMission.getMissionType(), tmpMission.getObjectType(), MISSION_STANDARD);
            if (objectType.equals(ArmyBuildType.FORGE.toString())) {
                updateMissionsAvailability(objectType);
            }
        }
    }

    /**
     * For standard missions, the first catalog entry with this type and object decides: it
     * completes when it is active and its progress reaches the task amount. For challenges, a
     * matching active challenge completes with no progress check. INCREASE_UNIT_LEVEL also runs
     * checkArmyMissionForCompletion, which looks at an active DOUBLE_UP_ARMY challenge.
     */
    public boolean checkMissionForCompletion(MissionType missionType, String objectType, int missionList) {
        if (missionType.equals(MissionType.INCREASE_UNIT_LEVEL)) {
            checkArmyMissionForCompletion();
        }

        if (missionList == MISSION_STANDARD) {
            for (int i = 0; i < standardMissionsAll.size(); i++) {
                Mission tmpMission = standardMissionsAll.get(i);
                if (!tmpMission.getMissionType().equals(missionType) ||
                        !tmpMission.getObjectType().equals(objectType)) {
                    continue;
                }

                if (tmpMission.isActive() && checkIfEnoughToComplete(tmpMission)) {
                    completeMission(tmpMission);
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < challengeMissions.size(); i++) {
                Mission tmpMission = challengeMissions.get(i);
                if (!tmpMission.getMissionType().equals(missionType) ||
                        !tmpMission.getObjectType().equals(objectType)) {
                    continue;
                }

                if (!tmpMission.isActive()) {
                    return false;
                }

                completeMission(tmpMission);
                return true;
            }
        }

        return false;
    }

    /**
     * Both pirate ranges complete the same DESTROY_PIRATES challenge; bandit types not listed do
     * nothing.
     */
    public void checkBanditsMissionForCompletion(BanditType objectType) {
        if (objectType.equals(BanditType.PIRATES_NEAR) ||
                objectType.equals(BanditType.PIRATES_FAR)) {
            checkMissionForCompletion(MissionType.DESTROY_PIRATES, MissionType.DESTROY_PIRATES.toString(), MISSION_CHALLENGE);
        } else if (objectType.equals(BanditType.ROBBERS)) {
            checkMissionForCompletion(MissionType.DESTROY_ROBBERS, MissionType.DESTROY_ROBBERS.toString(), MISSION_CHALLENGE);
        } else if (objectType.equals(BanditType.PIRATE_FRATERNITY)) {
            checkMissionForCompletion(MissionType.DESTROY_PIRATES_FRATERNITY, MissionType.DESTROY_PIRATES_FRATERNITY.toString(), MISSION_CHALLENGE);
        }
    }

    /**
     * Only the first active DOUBLE_UP_ARMY challenge is examined. With a baseline of 1500 stored
     * at activation, a current potential of 2999 leaves it open and 3000 completes it.
     */
    public void checkArmyMissionForCompletion() {
        for (int i = 0; i < challengeMissions.size(); i++) {
            Mission tmpMission = challengeMissions.get(i);
            if (!tmpMission.isActive() || !tmpMission.getMissionType().equals(MissionType.DOUBLE_UP_ARMY)) {
                continue;
            }

            if (PlayerCountry.getInstance().getMilitaryPotential(null).longValue() >= 2 * tmpMission.getObjectsAmount()) {
                completeMission(tmpMission);
            }
            return;
        }
    }

    /**
     * A task amount of zero or less counts as met at once. Otherwise progress must reach it; for
     * example, a task of 10 needs an objectsAmount of at least 10.
     */
    private boolean checkIfEnoughToComplete(Mission mission) {
        boolean isComplete = true;
        if (mission.getTaskAmount() <= 0) {
            return isComplete;
        }

        isComplete = mission.getObjectsAmount() >= mission.getTaskAmount();
        return isComplete;
    }

    /**
     * Saves a MISSION_COMPLETE copy under a new ID for reward pickup, then retires the original.
     * Attack, save-game and rob-province missions and the diplomacy challenge are deleted
     * outright. The rest return to the pool on a cooldown with progress, order and rewards reset
     * and doubleUpTaskAmount applied. A replacement is then chosen from the matching list.
     */
    private void completeMission(Mission mission) {
        Mission completeMission = new Mission(generateUniqueId(), mission.getMissionType(), mission.getObjectType(),
                mission.isActive(), MISSION_COMPLETE, mission.getTaskAmount(), mission.getRewards());
        completeMissions.add(completeMission);
        MissionsRepository missionsRepository = new MissionsRepository();
        missionsRepository.save(completeMission);

        if (mission.getMissionType().equals(MissionType.ATTACK_ANY_STATE) ||
                mission.getMissionType().equals(MissionType.SAVE_GAME) ||
                mission.getMissionType().equals(MissionType.ROB_PROVINCE)) {
            standardMissionsAll.remove(mission);
            missionsRepository.delete(mission.getMissionId());
        } else if (mission.getMissionType().equals(MissionType.MISSION_DIPLOMACY)) {
            challengeMissions.remove(mission);
            missionsRepository.delete(mission.getMissionId());
        } else {
            mission.setActive(false);
            // The cooldown is set before the replacement is chosen below, which keeps
            // addMissionToShow and setChallengeToShow from picking this same mission again
            // straight away.
            mission.setCooldown(getMissionCoolDown(mission.getMissionType(), mission.getObjectType()));
            mission.doubleUpTaskAmount();
            mission.setObjectsAmount(0);
            mission.clearRewards();
            mission.setOrderNumber(0);
            // The tutorial BREAD build mission, set to 10 for the tutorial, takes its task amount
            // from MissionsFactory instead of keeping the doubled tutorial value.
            if (mission.isTutorial() && mission.getMissionType().equals(MissionType.BUILD) && mission.getObjectType().equals(DomesticBuildingType.BREAD.toString())) {
                mission.setTaskAmount(MissionsFactory.getAmountForType(mission.getMissionType(), mission.getObjectType()));
            }
            mission.setTutorial(false);
            missionsRepository.update(mission);
        }

        // The status is read from the original object, so the check still works for missions just
        // removed from their list.
        if (mission.getStatus() == MissionsController.MISSION_STANDARD) {
            standardMissionsShown.remove(mission);
            addMissionToShow();
        } else {
            setChallengeToShow();
        }
        updateInterface();

        if (GameEngineController.getContext() instanceof BaseActivity) {
            ((BaseActivity)GameEngineController.getContext()).startMissionsButtonAnimation();
        }
    }

    /**
     * The break right after the removal stops the for-each loop from going on over the changed
     * list. A new challenge is then picked; in tutorial mode, setChallengeToShow adds a fresh
     * diplomacy challenge when none is left.
     */
    public void removeTutorialMission() {
        for(Mission challengeMission : challengeMissions) {
            if(challengeMission.getMissionType().equals(MissionType.MISSION_DIPLOMACY)) {
                challengeMissions.remove(challengeMission);
                MissionsRepository missionsRepository = new MissionsRepository();
                missionsRepository.delete(challengeMission.getMissionId());
                break;
            }
        }
        setChallengeToShow();
    }

    /**
     * Pays out the first completed mission with this type and object. Experience is added first,
     * then the rewards, which fill lastRewardList. The entry is then dropped from the list and the
     * repository, and a FREE_EVERYDAY_RESOURCE event flagged isMissionReward is raised.
     */
    public void pickUpReward(MissionType missionType, String objectType) {
        for (int i = 0; i < completeMissions.size(); i++) {
            Mission tmpMission = completeMissions.get(i);
            if (!tmpMission.getMissionType().equals(missionType) ||
                    !tmpMission.getObjectType().equals(objectType)) {
                continue;
            }

            // Reset before applyReward, whose choice of animation reads the list size and its
            // first two entries.
            lastRewardList = new ArrayList<>();
            PlayerCountry.getInstance().increaseExperience(getExperienceForMission(tmpMission));
            applyReward(tmpMission, true);

            completeMissions.remove(tmpMission);
            updateInterface();

            MissionsRepository missionsRepository = new MissionsRepository();
            missionsRepository.delete(tmpMission.getMissionId());
            Bundle bundle = new Bundle();
            bundle.putBoolean("isMissionReward", true);
            GameEngineController.onEvent(EventType.FREE_EVERYDAY_RESOURCE, bundle);
            return;
        }
    }

    /**
     * Pays every claimable done achievement of this type and marks it claimed in memory. It stores
     * 2 in AchievementController, so loadAchievements will rebuild the entry as done and claimed.
     */
    public void pickUpAchievementReward(MissionType missionType) {
        for (int i = 0; i < achievementsDone.size(); i++) {
            Mission mission = achievementsDone.get(i);
            if (!mission.getMissionType().equals(missionType) || !mission.isActive()) {
                continue;
            }
            applyReward(mission, false);
            mission.setActive(false);
            AchievementController.getInstance().setLocalAchievementByType(missionType.toString(), 2);
            if (missionsUpdatedListener != null) {
                missionsUpdatedListener.updateExperience();
            }
        }
    }

    /**
     * Adds each nonzero reward to the player. For a mission reward, each entry is also recorded
     * and a cloud animation started. The first entry animates as gold or gems. Later entries
     * animate gems alone when the first item is gems, or the second item's gems together with the
     * first item when the second is gems. Achievement rewards animate gems only.
     */
    private void applyReward(Mission mission, boolean isDailyReward) {
        for (Map.Entry<String, Long> rewardEntry : mission.getRewards().entrySet()) {
            if (rewardEntry.getValue() == 0) {
                continue;
            }

            PlayerCountry.getInstance().addResourcesByType(rewardEntry.getKey(), new BigDecimal(rewardEntry.getValue()));
            if (isDailyReward) {
                lastRewardList.add(new ParleyTradeItem(rewardEntry.getKey(), new BigDecimal(rewardEntry.getValue())));

                if (lastRewardList.size() == 1) {
                    if (rewardEntry.getKey().equals(IndustryType.GOLD.toString())) {
                        ((BaseActivity)GameEngineController.getContext()).startCloudAnimation(true, false, rewardEntry.getValue());
                    } else if (rewardEntry.getKey().equals(IndustryType.GEMS.toString())) {
                        ((BaseActivity)GameEngineController.getContext()).startCloudAnimation(false, true, rewardEntry.getValue());
                    }
                } else {
                    if (lastRewardList.get(0).getNameType().equals(IndustryType.GEMS.toString())) {
                        ((BaseActivity)GameEngineController.getContext()).startCloudAnimation(false, true, lastRewardList.get(0).getAmmount().longValue());
                    } else if (lastRewardList.get(1).getNameType().equals(IndustryType.GEMS.toString())) {
                        ((BaseActivity)GameEngineController.getContext()).startCloudAnimation(false, true, lastRewardList.get(1).getAmmount().longValue());
                        ((BaseActivity)GameEngineController.getContext()).startCloudAnimation(true, false, lastRewardList.get(0).getAmmount().longValue());
                    }
                }
            } else {
                if (rewardEntry.getKey().equals(IndustryType.GEMS.toString())) {
                    ((BaseActivity)GameEngineController.getContext()).startCloudAnimation(false, true, rewardEntry.getValue());
                }
            }
        }
    }

    /**
     * Fills one free slot with a random mission that is inactive, off cooldown and possible. It
     * activates at most one mission per call.
     */
    private void addMissionToShow() {
        if (standardMissionsShown.size() >= DEFAULT_MISSIONS_AMOUNT) {
            return;
        }

        updateAvailableResources(false);
        List<Mission> availableStandardMissions = new ArrayList<>();
        for (Mission mission : standardMissionsAll) {
            if (mission.isActive() || mission.getCooldown() != 0 ||
                    !isMissionPossible(mission.getMissionType(), mission.getObjectType())) {
                continue;
            }

            availableStandardMissions.add(mission);
        }

        if (availableStandardMissions.size() > 0) {
            setStandardMissionActive(availableStandardMissions.get(RandomHelper.randomBetween(0, availableStandardMissions.size() - 1)));
        }
    }

    /**
     * Loads the fossil availability map when it is missing, and reloads it whenever forceUpdate is
     * true.
     */
    private void updateAvailableResources(boolean forceUpdate) {
        if (availableFossilResources == null || forceUpdate) {
            availableFossilResources = CountriesController.getInstance().getAvailableFossilResources(PlayerCountry.getInstance().getId());
        }
    }

    /**
     * Returns the first catalog mission with this type and object, or null when there is none.
     */
    private Mission getStandardMissionByType(MissionType missionType, String objectType) {
        for (int i = 0; i < standardMissionsAll.size(); i++) {
            Mission tmpMission = standardMissionsAll.get(i);
            if (tmpMission.getMissionType().equals(missionType) && tmpMission.getObjectType().equals(objectType)) {
                return tmpMission;
            }
        }
        return null;
    }

    /**
     * Mission types in the challenge list pay 5 experience, or 2 for a tutorial COLONIZE. Other
     * missions pay 2, except MISSION_DIPLOMACY, which pays 5 when it is not in the challenge list.
     */
    public int getExperienceForMission(Mission mission) {
        boolean isChallenge = false;
        for (MissionType missionType : MissionType.getChallengeMissions()) {
            if (missionType.equals(mission.getMissionType())) {
                isChallenge = true;
                break;
            }
        }

        if (isChallenge) {
            if (mission.getMissionType().equals(MissionType.COLONIZE) && mission.isTutorial()) {
                return 2;
            } else {
                return 5;
            }
        } else {
            if (mission.getMissionType().equals(MissionType.MISSION_DIPLOMACY)) {
                return 5;
            }

            return 2;
        }
    }

    /**
     * Standard missions on screen plus one if a challenge is active; for example, 6 shown and an
     * active challenge give 7.
     */
    public int getAvailableMissionsAmount() {
        return standardMissionsShown.size() + (isActiveChallenge() ? 1 : 0);
    }

    /**
     * Next display position after the highest among shown missions. An empty list gives 1, and
     * orders 1, 3, 5 give 6.
     */
    private int getNextOrderNumber() {
        int maxOrderNumber = 0;
        for(int i = 0; i < standardMissionsShown.size(); i++) {
            if(standardMissionsShown.get(i).getOrderNumber() > maxOrderNumber) {
                maxOrderNumber = standardMissionsShown.get(i).getOrderNumber();
            }
        }
        return ++maxOrderNumber;
    }

    /**
     * Draws random IDs from RandomHelper with bounds 1 and 10000 until one is unused in the
     * standard catalog, the complete list and the challenge list. Achievement entries are not
     * consulted.
     */
    private int generateUniqueId() {
        int missionId;
        do {
            missionId = RandomHelper.randomBetween(1, 10000);
        }while(idNotUnique(missionId));

        return missionId;
    }

    private boolean idNotUnique(int id) {
        boolean isIdNotUnique = false;

        for(int i = standardMissionsAll.size()-1; i >=0; i--) {
            if(id == standardMissionsAll.get(i).getMissionId()) {
                isIdNotUnique = true;
                break;
            }
        }

        for(int i = completeMissions.size()-1; i >=0; i--) {
            if(id == completeMissions.get(i).getMissionId()) {
                isIdNotUnique = true;
                break;
            }
        }

        for(int i = challengeMissions.size()-1; i >=0; i--) {
            if(id == challengeMissions.get(i).getMissionId()) {
                isIdNotUnique = true;
                break;
            }
        }

        return isIdNotUnique;
    }

    /**
     * IDs assigned here are checked only against externalList, not against the controller's own
     * lists.
     */
    public void addMissionsToExternalList(List<Mission> externalList, List<Mission> newMissions) {
        for (int i = 0; i < newMissions.size(); i++) {
            Mission mission = newMissions.get(i);
            mission.setMissionId(generateUniqueId(externalList));
            externalList.add(mission);
        }
    }

    private int generateUniqueId(List<Mission> allMissions) {
        int missionId;
        do {
            missionId = RandomHelper.randomBetween(1, 10000);
        }while(idNotUnique(allMissions, missionId));

        return missionId;
    }

    /**
     * Scans the given list from the end and reports whether any mission there already has this ID.
     */
    private boolean idNotUnique(List<Mission> allMissions, int id) {
        boolean isIdNotUnique = false;

        for(int i = allMissions.size()-1; i >=0; i--) {
            if(id == allMissions.get(i).getMissionId()) {
                isIdNotUnique = true;
                break;
            }
        }
        return isIdNotUnique;
    }
}
