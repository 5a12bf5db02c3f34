/*
 * Keeps every army on the move as an Invasion record: attacks, armies marching home, and attacks
 * on bandits. The records sit in an in-memory list that is mirrored to InvasionRepository, and
 * dayChangedEvent advances them each day. When a returning army arrives, its record is deleted.
 * When an attack arrives, one of four routines settles it: the player attacking a country, a
 * country attacking the player (or an annexed land rising against the player), two bot countries
 * fighting, or the player fighting bandits. Battles with the player are either settled at once or
 * queued in invasionCount, which is saved to shared preferences, for a 3D battle whose outcome
 * comes back through resolvePlayersBattleAfter3DMap, startBattleOnPlayer and backArmy. Each result
 * becomes a message and a WarEndDialogItem, and the latest is held in currentWarEnd. The class
 * also starts random wars between bots and random attacks on the player.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.Bundle;

import com.badlogic.gdx.math.MathUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.factories.TravellingFactory;
import com.garvavo.kievanrus.helperClass.EnumMapToGson;
import com.garvavo.kievanrus.interfaces.InvasionFinishUpdated;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.messages.AttackMessage;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.MessageWithLosses;
import com.garvavo.kievanrus.messages.SeparatismMessage;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.messages.WarAlreadyAnnexedMessage;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.BaseCountry;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.models.WarEndDialogItem;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.BanditsRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.repository.DivisionRepository;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.WarEndDialogRepository;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reached only through getInstance. Call reset to make the next getInstance rebuild everything
 * from storage. The day loop enters through dayChangedEvent, which is synchronized on this
 * instance.
 */
public class InvasionController implements GameControllerObserver {

    /**
     * Created lazily by getInstance and dropped by reset. Everything else in the class goes
     * through this single object.
     */
    private static InvasionController ourInstance;

    /**
     * Every army under way, whether attacking or returning, in the order it was loaded or started.
     * Methods that add or drop an entry also save or delete the repository record, so keep both
     * sides in step when changing them. The list is public and is changed in place, so copies
     * returned by the filter methods go stale once an entry is removed.
     */
    public List<Invasion> invasions;
    /**
     * War-end items per country id that got a gem reward during the current day's battles.
     * giveGemsRewardAfterBattle uses it to top up rather than pay twice. dayChangedEvent replaces
     * it with an empty map after all armies have been processed.
     */
    private HashMap<Integer, WarEndDialogItem> warEndHashMap;
    /**
     * War-end items keyed by invasion id, filled when the player wins an attack while
     * GameEngineController.isGL30 is false. The WAR_END event then carries that invasion id, so
     * the handler can look the item up through getNotGL30Battle.
     */
    private final HashMap<Integer, WarEndDialogItem> notGL30Battle = new HashMap<>();

    public InvasionRepository repository;

    /**
     * Set by the constructor when the stored war-end record was still open at load time.
     * isShowEventFirstStart shows that dialog once and clears the flag.
     */
    public boolean alreadyVisibly;
    /**
     * Set to true in resolvePlayersBattle when the defender's loss multiplier goes above 0.99. No
     * code in this class sets it back to false.
     */
    public boolean isArmyLeft = false;
    /**
     * Invasion ids, as strings, whose battle is waiting for the 3D scene. call3DDialog adds to it,
     * and returnInvasion and clearAllAnnexInvasion remove from it. It is persisted as JSON under
     * "InvasionHashSetArray" only when updateHashSet runs.
     */
    private HashSet<String> invasionCount;
    /**
     * The war-end record produced by the last player battle, or restored at load. Dialog code
     * reads it, and generateUniqueWarId avoids reusing its id. removeWarEndDialog closes and
     * clears it.
     */
    private WarEndDialogItem currentWarEnd;
    /**
     * Cached copy of the "FirstLossWar" preference. isFirstLossWar re-reads the preference on
     * every call, so this field is only as fresh as the last read.
     */
    private boolean isFirstLossWar;

    /**
     * The order matters: the army list must be loaded first, then the war-end record with id 1 is
     * checked, then the queue of pending 3D battles is read. A null list from the repository is
     * treated as no armies rather than an error.
     */
    private InvasionController() {
        repository = new InvasionRepository();

        invasions = repository.listAll();
        if (invasions == null) {
            invasions = new ArrayList<>();
        }

        warEndHashMap = new HashMap<>();

        // Record id 1 acts as the one persistent war-end slot. If it is missing, an empty record
        // is written so that later updates have a row to change. If it is still open, it is
        // restored with its units so the dialog can be shown again after a restart.
        WarEndDialogItem warEndItem = new WarEndDialogRepository().findById(1);

        if (warEndItem == null) {
            WarEndDialogItem war = new WarEndDialogItem();
            war.createEmpty();
            new WarEndDialogRepository().save(war);
        } else if (!warEndItem.isClose()) {
            currentWarEnd = warEndItem;
            alreadyVisibly = true;
            warEndItem.loadUnit();
        }

        // Gson returns null for the empty default string, so on a fresh game the check below
        // replaces it with an empty set.
        invasionCount = new Gson().fromJson(GameEngineController.getShared()
                .getString("InvasionHashSetArray", ""), new TypeToken<HashSet<String>>() {}.getType());
        if (invasionCount == null) {
            invasionCount = new HashSet<>();
        }
    }

    /**
     * Builds the instance on first call. The constructor reads the repository and shared
     * preferences, so the first call does storage work.
     */
    public static InvasionController getInstance() {
        if (ourInstance == null) {
            ourInstance = new InvasionController();
        }
        return ourInstance;
    }

    /**
     * A null argument is ignored, so this cannot clear the current record. removeWarEndDialog does
     * that, and also marks it closed in storage.
     */
    public void setWarEnd(WarEndDialogItem warEnd) {
        if (warEnd != null) {
            currentWarEnd = warEnd;
        }
    }

    /**
     * Shows a pending war-end dialog once, either the one restored at load or the one marked by
     * isStartDialog. It only does so while the enemy country still exists and
     * UpdatesListener.getShowSell() is true. It stops the calendar and clicks, then picks WAR_END
     * or WAR_END_LOSE by checking whether the message linked to the record is a WarWinMessage.
     */
    public void isShowEventFirstStart() {
        if ((alreadyVisibly || (GameEngineController.getInstance().isStartDialog && currentWarEnd != null)) &&
                GameEngineController.getInstance().getCountriesController().getCountryById(currentWarEnd.getCountryId()) != null &&
                UpdatesListener.getShowSell()) {
            GameEngineController.disableClicks();
            CalendarController.getInstance().stopGame();

            if (GameEngineController.getInstance().getMessagesController().getMessageById(currentWarEnd.messageId) instanceof WarWinMessage) {
                GameEngineController.onEvent(EventType.WAR_END, null);
            } else {
                GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
            }
            // Cleared so the restored dialog is not raised again by a later call.
            alreadyVisibly = false;
        }
    }

    /**
     * Only the static reference is dropped. The next getInstance reloads armies and the
     * pending-battle set from storage, so unsaved changes in the old object are lost.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<Invasion> getInvasions() {
        return invasions;
    }

    /**
     * Linear search returning the first match, or null. Ids come from generateUniqueId and are
     * unique only among the armies in the list at the moment one is assigned.
     */
    public Invasion getInvasionById(int invasionId) {
        for (Invasion invasion : invasions) {
            if (invasion.getInvasionId() == invasionId) {
                return invasion;
            }
        }
        return null;
    }

    /**
     * Takes all warships out of an army. The count is read before it is zeroed, because the
     * player's warship total is reduced by that number in both branches below. If nothing remains
     * (getCount at or below zero), the record, the list entry and the map movement are all
     * removed; otherwise only a deferred database update is queued.
     */
    public void setZeroWarship(Invasion item) {
        BigDecimal warships = new BigDecimal(item.getWarships());
        item.setWarships(BigInteger.ZERO);
        if (item.getCount().compareTo(BigInteger.ZERO) <= 0) {
            repository.deleteInTransaction(item);
            invasions.remove(item);
            MapController.getInstance().deleteMovement(item.getInvasionId(), item.getMilitaryAction());
        } else {
            GameEngineController.addUpdateToDB(item);
        }
        PlayerCountry.getInstance().decArmyUnitByType(ArmyUnitType.WARSHIP, warships);
    }

    /**
     * Only armies still advancing count (isAttack 1). An army that has turned back from the
     * player's border does not make the player "under attack".
     */
    public boolean getPlayerUnderAttack() {
        for (Invasion invasion : getInvasions()) {
            if (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() && invasion.getIsAttack() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite the parameter name, this matches any target id. It includes armies with either value
     * of isAttack and returns a new list, so callers may change it freely.
     */
    public List<Invasion> getInvasionsOnCountry(int playerId) {
        List<Invasion> invasions = new ArrayList<>();
        for (int i = 0; i < this.invasions.size(); i++) {
            if (this.invasions.get(i).getTargetCountryId() == playerId) {
                invasions.add(this.invasions.get(i));
            }
        }
        return invasions;
    }

    /**
     * Checks only the list it is given, not the field. It is true as soon as one entry's invader
     * is the player.
     */
    public boolean isPlayerInvasionOnCountry(List<Invasion> invasions) {
        for (Invasion invasion : invasions) {
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filters by invader, including the country's armies that are already marching home.
     * returnArmyForDefence relies on this to find armies that could come back in time.
     */
    public List<Invasion> getInvasionsByCountry(int countryId) {
        List<Invasion> invasions = new ArrayList<>();
        for (int i = 0; i < this.invasions.size(); i++) {
            if (this.invasions.get(i).getInvaderCountryId() == countryId) {
                invasions.add(this.invasions.get(i));
            }
        }
        return invasions;
    }

    /**
     * The id must be set before save, because the repository stores it and later lookups, map
     * movements and messages all key on it. The army is then appended to the live list, so the day
     * loop picks it up from the next dayChangedEvent.
     */
    public void startInvasion(Invasion invasion) {
        invasion.setInvasionId(generateUniqueId());

        repository.save(invasion);

        invasions.add(invasion);

        KievanLog.main("InvasionController -> startInvasion, id " + invasion.getInvasionId()
                + ", from " + invasion.getInvaderCountryId() + ", to " + invasion.getTargetCountryId()
                + ", daysLeft " + invasion.getDaysLeft());
        KievanLog.main("... archers=" + invasion.getArchers() + ", swordsman=" + invasion.getSwordsmen() + ", spearman=" + invasion.getSpearmen());
        KievanLog.main("... horseman=" + invasion.getHorsemen() + ", siege=" + invasion.getSiegeWeapon() + ", ships=" + invasion.getWarships());

        int idCountryTo = invasion.getTargetCountryId();

        // Ids that resolve to bandits get no newspaper entry. Every attack between countries,
        // including bot wars, produces a MILITARY_WAR_START news item.
        Bandits bandits = BanditsController.getInstance().getBanditsById(idCountryTo);
        if (bandits == null){
            NewspaperController controller = GameEngineController.getInstance().getNewspaperController();
            NewspaperNews news = new NewspaperNews(controller.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_START, 0,
                    invasion.getInvaderCountryId(), invasion.getTargetCountryId(), null, null, null, "", 0, null, null);
            controller.addNewspaperNews(news);
        }

        CountriesController countriesController = GameEngineController.getInstance().getCountriesController();

        // A map movement is added only when the player is one side. It is skipped for an army on
        // the player's border that is already returning, and for an attacker that no longer exists
        // as a country. getActions uses the same filter, so the map and the campaign list agree.
        if ((invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() ||
                invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) &&
                !(invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() && invasion.getIsAttack() == 0) &&
                !(invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() &&
                        countriesController.getCountryById(invasion.getInvaderCountryId()) == null)) {
            GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));
            // Chooses the other side's id, so that caravans to or from the country now at war with
            // the player are dropped.
            int idCountry = invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ?
                    invasion.getTargetCountryId() : invasion.getInvaderCountryId();

            CaravanController.getInstance().deleteCaravanFromAttackCountry(idCountry);
        }
    }

    /**
     * Builds an attacking army but does not save it; callers pass it to startInvasion. Each of the
     * six unit types must be present in armyHash as a decimal integer string, otherwise the
     * BigInteger constructor throws. Total and remaining days start equal, so the march is
     * measured from day zero.
     */
    public Invasion createInvasion(Map<ArmyUnitType, String> armyHash, int invaderCountryId, int targetCountryId, int countMillitaryDaysAway, boolean fromQuery) {
        Invasion invasion = new Invasion();
        invasion.setTargetCountryId(targetCountryId);
        invasion.setInvaderCountryId(invaderCountryId);
        invasion.setTotalDays(countMillitaryDaysAway);
        invasion.setDaysLeft(countMillitaryDaysAway);
        invasion.setIsAttack(1);
        invasion.setQueried(fromQuery);
        invasion.setParleyWar(ParleyWarType.NOTHING);
        invasion.setSwordsmen(new BigInteger(armyHash.get(ArmyUnitType.SWORDSMAN)));
        invasion.setSpearmen(new BigInteger(armyHash.get(ArmyUnitType.SPEARMAN)));
        invasion.setArchers(new BigInteger(armyHash.get(ArmyUnitType.ARCHER)));
        invasion.setHorsemen(new BigInteger(armyHash.get(ArmyUnitType.HORSEMAN)));
        invasion.setWarships(new BigInteger(armyHash.get(ArmyUnitType.WARSHIP)));
        invasion.setSiegeWeapon(new BigInteger(armyHash.get(ArmyUnitType.SIEGE_WEAPON)));
        // When a bot is the target, it may recall its own armies to defend before the new attack
        // arrives. Attacks on the player never trigger a recall.
        if (targetCountryId != PlayerCountry.getInstance().getId()) {
            returnArmyForDefence(invaderCountryId, targetCountryId, invasion);
        }
        return invasion;
    }

    /**
     * Lets a threatened bot pull back armies it has sent out. It sums the power of those that can
     * get home before the attacker arrives, adds its home defence, and compares that with the
     * attacker's whole military potential. If the defender is stronger, each counted army that is
     * not aimed at the player and has days left is turned around. The changes are written straight
     * to the repository.
     */
    public void returnArmyForDefence(int invaderCountryId, int targetCountryId, Invasion invasion) {
        int idPlayer = PlayerCountry.getInstance().getId();
        BigInteger countryDefence = BigInteger.ZERO;
        List<Invasion> invasions = new ArrayList<>();
        int invasionTime = invasion.getTotalDays();
        // armies sent out by the target country that can be back in time
        List<Invasion> list = getInvasionsByCountry(targetCountryId);
        for (Invasion item : list) {
            // An army that has marched total minus left days needs as many days to come back. For
            // example, a new attack of 10 days and an outgoing army with total 12 and 5 left has
            // marched 7, and 10 minus 7 = 3 is not negative, so it is counted.
            if ((invasionTime - (item.getTotalDays() - item.getDaysLeft())) >= 0) {
                invasions.add(item);
                // Strengths come from the target country's own units, because the army belongs to
                // the target.
                countryDefence = countryDefence.add(getMilitaryPotentialInvasion(item,
                        targetCountryId));
            }
        }
        // General defence
        if (invasions.size() > 0) {
            BigInteger defenseAttacking = BigInteger.ZERO;
            List<ArmyUnit> armyUnits = getDefendingArmyForCountry(targetCountryId);
            for (ArmyUnit unit : armyUnits) {
                // Each unit's power is its amount times its strength with level, cut to an int per
                // unit type before being summed. For example, 15.0 archers at strength 2.5 give
                // 37.
                int potentialUnit = (int) (Double.parseDouble(unit.getAmount()) * unit.getStrengthWithLevel());
                defenseAttacking = defenseAttacking.add(BigInteger.valueOf(potentialUnit));
            }

            // The attacker's whole potential is used for the comparison, not only the part sent in
            // this invasion. The player's comes from PlayerCountry and a bot's from its Country
            // record.
            if (defenseAttacking.add(countryDefence).compareTo(
                    invaderCountryId == idPlayer ?
                            PlayerCountry.getInstance().getMilitaryPotential(null) :
                            CountriesController.getInstance().getCountryById(invaderCountryId).getMilitaryPotential()) > 0) {

                for (Invasion inv : invasions) {
                    if (inv.getTargetCountryId() != idPlayer && inv.getDaysLeft() != 0) {
                        // The march so far becomes the new total and the days left, so the way
                        // home takes as long as the way out did. For example, total 12 and left 5
                        // becomes total 7 and left 7, with isAttack 0 marking it as returning.
                        inv.setTotalDays(inv.getTotalDays() - inv.getDaysLeft());
                        inv.setDaysLeft(inv.getTotalDays());
                        inv.setIsAttack(0);
                        new InvasionRepository().update(inv);
                    }
                }
            }
        }
    }

    /**
     * Get the military potential of an invasion
     *
     * @param countryId id of the country whose unit strengths are used
     */
    public BigInteger getMilitaryPotentialInvasion(Invasion invasion, int countryId) {
        BigInteger resultPotentialTroops = BigInteger.ZERO;

        Country country = CountriesController.getInstance().getCountryById(countryId);

        for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {

            int potentialUnit = (int) country.getArmyUnitByType(armyUnitType).getStrengthWithLevel();
            BigInteger count = invasion.getAmountByType(armyUnitType);
            resultPotentialTroops = resultPotentialTroops.add(count.multiply(BigInteger.valueOf(potentialUnit)));
        }
        return resultPotentialTroops;
    }

    /**
     * Number of units of one type that a country has sent out on invasions
     * @param armyUnitType type of military units
     * @param countryId    id of the invading country
     */
    public BigInteger getInvadersByType(ArmyUnitType armyUnitType, int countryId) {
        BigInteger invaders = BigInteger.ZERO;
        if (invasions != null) {
            for (int i = invasions.size() - 1; i >= 0; i--) {
                Invasion invasion = invasions.get(i);
                if (invasion == null) {
                    continue;
                }
                if (invasion.getInvaderCountryId() == countryId) {
                    invaders = invaders.add(invasion.getAmountByType(armyUnitType));
                }
            }
        }
        return invaders;
    }

    /**
     * Despite its name, this returns the highest speed among unit types whose count is not the
     * string "0". It returns 1 when no type is present, so a multiplier built on it never becomes
     * zero. Every ArmyUnitType must be a key in armyHash.
     */
    public double calculateInvasionTravelTimeCoefficient(Map<ArmyUnitType, String> armyHash) {
        double speed = 0;

        for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
            ArmyUnitType armyUnitType = ArmyUnitType.values()[i];

            if (!armyHash.get(armyUnitType).equals("0") && speed < ArmyUnitFactory.getArmyUnitSpeed(armyUnitType)) {
                speed = ArmyUnitFactory.getArmyUnitSpeed(armyUnitType);
            }
        }

        if (speed == 0) {
            speed = 1;
        }
        return speed;
    }

    /**
     * Builds the player's campaign entries from a snapshot of the list. The contains check skips
     * any entry that is no longer present in the live list. Entries with negative days left are
     * skipped.
     */
    public List<MilitaryAction> getActions() {
        List<MilitaryAction> actions = new ArrayList<>();

        List<Invasion> tempInvasions = new ArrayList<>(invasions);

        for (int i = tempInvasions.size() - 1; i >= 0; i--) {
            Invasion invasion = tempInvasions.get(i);
            if (!invasions.contains(invasion)) {
                continue;
            }
            if (invasion.getDaysLeft() < 0) {
                continue;
            }
            CountriesController countriesController = GameEngineController.getInstance().getCountriesController();

            // These are the same rules as in startInvasion: the player must be a side, an army
            // already turning back from the player's border is hidden, and so is an attack from a
            // country that no longer exists.
            if (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() ||
                    invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                if (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() && invasion.getIsAttack() == 0) {
                    continue;
                }

                if (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() &&
                        countriesController.getCountryById(invasion.getInvaderCountryId()) == null) {
                    continue;
                }

                actions.add(createMilitaryAction(invasion));
            }
        }

        // The loop ran from the end of the list, so reversing restores the list's own order.
        Collections.reverse(actions);

        return actions;
    }

    /**
     * Attacks between bots on one of the player's defensive allies that are still advancing.
     * deleteBotMovement uses these to find the map entries to drop.
     */
    public List<MilitaryAction> getBotActions() {
        List<MilitaryAction> actions = new ArrayList<>();
        for (int i = 0; i < invasions.size(); i++) {
            Invasion invasion = invasions.get(i);
            if (invasion.getTargetCountryId() != PlayerCountry.getInstance().getId() &&
                    invasion.getIsAttack() == 1 && isAlly(invasion.getTargetCountryId())) {
                actions.add(createMilitaryAction(invasion));
            }
        }
        return actions;
    }

    /**
     * Converts an army into the view model used by the map and the campaign list. Its unique id is
     * always the invasion id. Which name and country id it shows depends on the action type
     * Invasion reports; types other than the four handled below get days and dates but no name.
     */
    public MilitaryAction createMilitaryAction(Invasion invasion) {
        MilitaryAction action = new MilitaryAction();
        action.setType(invasion.getMilitaryAction());

        if (action.getType(false) == MilitaryActionType.DEFENCE) {
            action.setCountryName(ResByName.stringById(invasion.getInvaderCountryId()));
            action.setCountryId(invasion.getInvaderCountryId());
            action.setInvasionId(invasion.getInvasionId());
        } else if (action.getType(false) == MilitaryActionType.RETURN) {
            // Ids below 1000 are looked up as country names through resources. Higher ids are
            // treated as bandits and named by their bandit type.
            if (invasion.getTargetCountryId() < 1000) {
                action.setCountryName(ResByName.stringById(invasion.getTargetCountryId()));
            } else {
                Bandits bandits = BanditsController.getInstance().getBanditsById(invasion.getTargetCountryId());
                action.setCountryName(BanditsController.getInstance().getBanditsNameByType(bandits.getType()));
            }
            action.setCountryId(invasion.getTargetCountryId());
        } else if (action.getType(false) == MilitaryActionType.INVASION) {
            if (invasion.getTargetCountryId() < 1000) {
                action.setCountryName(ResByName.stringById(invasion.getTargetCountryId()));
            } else {
                Bandits bandits = BanditsController.getInstance().getBanditsById(invasion.getTargetCountryId());
                action.setCountryName(BanditsController.getInstance().getBanditsNameByType(bandits.getType()));
            }
            action.setCountryId(invasion.getTargetCountryId());
        } else if (action.getType(false) == MilitaryActionType.INVASION_BOT) {
            action.setCountryId(invasion.getInvaderCountryId());
            action.setTargetCountryId(invasion.getTargetCountryId());
            action.setCountryName(ResByName.stringById(invasion.getTargetCountryId()));
        }

        action.setDaysLeft(invasion.getDaysLeft());
        action.setTotalDays(invasion.getTotalDays());
        // The finish date is computed from today's calendar plus the remaining days, so it has to
        // be rebuilt whenever daysLeft changes.
        action.setFinishDate(CalendarController.getInstance().getFormatTime(invasion.getDaysLeft()));
        action.setUniqueId(invasion.getInvasionId());

        return action;
    }

    /**
     * Sums unseen armies from two lists that cannot overlap, since one holds only DEFENCE actions
     * and the other only INVASION actions.
     */
    public Integer getNotSeeInvasion() {
        int invasion = 0;
        for (Invasion item : getInvasionDefencePlayer()) {
            if (!item.isSeeInvasion()) invasion++;
        }
        for (Invasion item : getInvasionAttackPlayer()) {
            if (!item.isSeeInvasion()) invasion++;
        }
        return invasion;
    }

    /**
     * Marks every army with a parley chance as seen, whatever its action type. Nothing is written
     * to the repository here.
     */
    public void seeInvasionAttackPlayer() {
        for (Invasion item : invasions) {
            if (!item.isSeeInvasion() && item.getParleyWar() == ParleyWarType.HAVE_CHANCE) {
                item.setSeeInvasion(true);
            }
        }
    }

    /**
     * The player's armies still advancing on a target. Returning armies are left out, so
     * isPlayerInWarWithCountry stops reporting a war once the player's army turns back.
     */
    public List<Invasion> getPlayersAttacks() {
        List<Invasion> result = new ArrayList<>();
        for (Invasion item : invasions) {
            if (item.getIsAttack() == 1 && item.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Enemy armies still advancing on the player.
     */
    public List<Invasion> getPlayersDefences() {
        List<Invasion> result = new ArrayList<>();
        for (Invasion item : invasions) {
            if (item.getIsAttack() == 1 && item.getTargetCountryId() == PlayerCountry.getInstance().getId()) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Player attacks that have a parley chance, keeping only one army per target. An entry is
     * dropped when an army already in the result shares its target but has a different id. For
     * example, two armies on target 5 yield only the first one.
     */
    public ArrayList<Invasion> getInvasionAttackPlayer() {
        ArrayList<Invasion> invasions = new ArrayList<>();
        for (Invasion item : this.invasions) {
            if (item.getMilitaryAction() == MilitaryActionType.INVASION &&
                    item.getParleyWar() == ParleyWarType.HAVE_CHANCE) {
                boolean isAdd = true;
                for (Invasion attackPlayer : invasions) {
                    if (item.getMilitaryAction() == MilitaryActionType.INVASION &&
                            item.getParleyWar() == ParleyWarType.HAVE_CHANCE &&
                            attackPlayer.getTargetCountryId() == item.getTargetCountryId() &&
                            attackPlayer.getInvasionId() != item.getInvasionId()) {
                        isAdd = false;
                    }
                }
                if (isAdd) {
                    invasions.add(item);
                }
            }
        }
        return invasions;
    }

    /**
     * Used together with getInvasionDefencePlayer in makeRandomAttack to exclude countries already
     * at war with the player. In the outer test, && groups before ||, so entries whose parley
     * state is FAIL qualify whatever their action type.
     */
    public ArrayList<Invasion> getInvasionDefencePlayers() {
        ArrayList<Invasion> invasions = new ArrayList<>();
        for (Invasion item : this.invasions) {
            if (item.getMilitaryAction() == MilitaryActionType.DEFENCE && item.getParleyWar() == ParleyWarType.NOTHING ||
                    item.getParleyWar() == ParleyWarType.FAIL) {
                boolean isAdd = true;
                for (Invasion defencePlayer : invasions) {
                    if (item.getMilitaryAction() == MilitaryActionType.DEFENCE && item.getParleyWar() == ParleyWarType.NOTHING ||
                            item.getParleyWar() == ParleyWarType.FAIL &&
                            defencePlayer.getTargetCountryId() == item.getTargetCountryId()) {
                        isAdd = false;
                    }
                }
                if (isAdd) {
                    invasions.add(item);
                }
            }
        }
        return invasions;
    }

    /**
     * Marks as seen only the entries that getInvasionDefencePlayer returns, so a second army from
     * the same invader keeps its unseen state.
     */
    public void seeInvasionDefencePlayer() {
        for (Invasion item : getInvasionDefencePlayer()) {
            if (!item.isSeeInvasion()) {
                item.setSeeInvasion(true);
            }
        }
    }

    /**
     * Attacks on the player with no parley yet, one per invader. The labelled continue skips an
     * army as soon as an earlier kept entry has the same invader.
     */
    public ArrayList<Invasion> getInvasionDefencePlayer() {
        ArrayList<Invasion> invasions = new ArrayList<>();
        invasionRoot:
            for (Invasion item : this.invasions) {

                if (item.getMilitaryAction() == MilitaryActionType.DEFENCE &&
                        item.getParleyWar() == ParleyWarType.NOTHING) {
                    for (Invasion defencePlayer : invasions) {
                        if (item.getMilitaryAction() == MilitaryActionType.DEFENCE &&
                                item.getParleyWar() == ParleyWarType.NOTHING &&
                                defencePlayer.getInvaderCountryId() == item.getInvaderCountryId() &&
                                defencePlayer.getInvasionId() != item.getInvasionId()) {
                            continue invasionRoot;
                        }
                    }
                    invasions.add(item);
                }
            }
        return invasions;
    }

    /**
     * Every army with the same invader and target that is still advancing, including the given one
     * itself. The parley and power code uses it to treat several armies on one target as one
     * front.
     */
    public ArrayList<Invasion> getEqualInvasionAttack(Invasion invasion) {
        ArrayList<Invasion> invasions = new ArrayList<>();
        for (Invasion item : this.invasions) {
            if (item.getTargetCountryId() == invasion.getTargetCountryId() && item.getInvaderCountryId() == invasion.getInvaderCountryId() && item.getIsAttack() == 1) {
                invasions.add(item);
            }
        }
        return invasions;
    }

    /**
     * Returns the player's power and the other side's power for a parley estimate, using the
     * potential calculator. Action types other than DEFENCE and INVASION leave both sides at zero,
     * which becomes 1 and 1 below.
     */
    public PowerTwoCountry createPowerTwoCountry(Invasion invasion) {
        BigDecimal invasionCountryA = BigDecimal.ZERO;
        BigDecimal playerCountryA = BigDecimal.ZERO;
        int timeDayPlayer = 0;
        CountryPotentialCalculator potentialCalculator = new CountryPotentialCalculator();
        if (invasion.getMilitaryAction() == MilitaryActionType.DEFENCE) {
            Country enemy;

            enemy = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
            CountriesController.getInstance().updateCountryArmy(enemy);
            int invasionTurn = 0;

            // All enemy armies on this front are summed. invasionTurn records the latest arrival
            // among them, which is the deadline for reinforcements.
            for (Invasion invasionEnemy : getEqualInvasionAttack(invasion)) {
                invasionCountryA = invasionCountryA.add(new BigDecimal(potentialCalculator.getMilitaryPotentialInvasion(invasionEnemy, true)));
                if (invasionEnemy.getDaysLeft() > invasionTurn) {
                    invasionTurn = invasionEnemy.getDaysLeft();
                }
            }

            // Player defence counts allied armies that have come to help and leaves out troops
            // that are away on campaigns.
            playerCountryA = new BigDecimal(potentialCalculator.getMilitaryPotential(getDefendingArmyForPlayerCountry(), true, null, true));
            timeDayPlayer = invasionTurn;
            for (Invasion invasionPlayer : invasions) {
                // A returning player army joins the defence only if it is home no later than the
                // last enemy army arrives. For example, with the enemy 8 days away, a returning
                // army with 6 days left is counted and one with 9 is not.
                if (invasionPlayer.getMilitaryAction() == MilitaryActionType.RETURN && timeDayPlayer >= invasionPlayer.getDaysLeft()) {
                    playerCountryA = playerCountryA.add(new BigDecimal(potentialCalculator.getMilitaryPotentialInvasion(invasionPlayer, true)));
                }
            }
        } else if (invasion.getMilitaryAction() == MilitaryActionType.INVASION) {
            int invasionTurn = 0;
            for (Invasion invasionPlayer : getEqualInvasionAttack(invasion)) {
                playerCountryA = playerCountryA.add(new BigDecimal(potentialCalculator.getMilitaryPotentialInvasion(invasionPlayer, true)));
                if (invasionPlayer.getDaysLeft() > invasionTurn) {
                    invasionTurn = invasionPlayer.getDaysLeft();
                }
            }
            Country country = CountriesController.getInstance().getCountryById(invasion.getTargetCountryId());
            CountriesController.getInstance().updateCountryArmy(country);
            // The target's home army, minus its outgoing armies and its first allied army, is the
            // base of its defence.
            invasionCountryA = new BigDecimal(potentialCalculator.getMilitaryPotential(getDefendingArmyForCountry(country.getId()), false, null, true));
            timeDayPlayer = invasionTurn;
            for (Invasion enemyDefence : invasions) {
                // The target's own armies marching home that arrive no later than the player's
                // slowest army are added, as in the defence case.
                if (enemyDefence.getInvaderCountryId() == invasion.getTargetCountryId() &&
                        enemyDefence.getIsAttack() == 0 && timeDayPlayer >= enemyDefence.getDaysLeft()) {
                    invasionCountryA = invasionCountryA.add(new BigDecimal(potentialCalculator.getMilitaryPotentialInvasion(enemyDefence, true)));
                }
            }
        }
        // Both powers are raised to at least 1, so the ratio and percentage methods below never
        // divide by zero.
        if (invasionCountryA.compareTo(BigDecimal.ZERO) <= 0) {
            invasionCountryA = BigDecimal.ONE;
        }
        if (playerCountryA.compareTo(BigDecimal.ZERO) <= 0) {
            playerCountryA = BigDecimal.ONE;
        }
        return new PowerTwoCountry(playerCountryA, invasionCountryA);
    }

    /**
     * Reads the preference every time, so changes made through another path are seen.
     */
    public boolean isFirstLossWar(){
        isFirstLossWar = (GameEngineController.getShared().getBoolean("FirstLossWar", false));
        return isFirstLossWar;
    }

    /**
     * Writes only while the preference is still false. Once it is true it cannot be set back
     * through this method, and passing false while it is false writes nothing new.
     */
    public void setFirstLossWar(boolean firstLossWar){
        if (!isFirstLossWar()) {
            GameEngineController.getShared().edit().putBoolean("FirstLossWar", firstLossWar).apply();
            isFirstLossWar = firstLossWar;
        }
    }

    /**
     * Returns the stronger side's power divided by the weaker's, kept between 1 and 100 and scaled
     * to between 0.01 and 1. The sign is positive when the player is strictly stronger and
     * negative otherwise.
     */
    public BigDecimal getRatioPowerProcent(Invasion invasion) {
        BigDecimal result;
        PowerTwoCountry powerTwoCountry = createPowerTwoCountry(invasion);
        if (powerTwoCountry.playerPower.compareTo(powerTwoCountry.countryPower) > 0) {
            // Rounding mode 6 is BigDecimal.ROUND_HALF_EVEN. For example, player 300 against 100
            // gives 3.0000, which is scaled to 0.0300. Equal powers give 1, then 0.0100, negated
            // to -0.0100.
            result = powerTwoCountry.playerPower.divide(powerTwoCountry.countryPower, 4, 6);
        } else {
            result = powerTwoCountry.countryPower.divide(powerTwoCountry.playerPower, 4, 6);
        }
        result = result.max(BigDecimal.ONE);
        result = result.min(BigDecimal.valueOf(100));
        result = result.divide(BigDecimal.valueOf(100), 4, 6);
        if (powerTwoCountry.playerPower.compareTo(powerTwoCountry.countryPower) > 0) {
            return result;
        } else {
            return result.negate();
        }
    }

    //finds the difference in power between the armies as a percentage
    public BigDecimal getProcentPowerInvasion(Invasion invasion) {
        // Computes (player minus other) divided by other, to two decimals, times 100. For example,
        // 150 against 100 gives 50.00 and 80 against 100 gives -20.00. Because of the two-decimal
        // division, results move in whole-percent steps.
        PowerTwoCountry powerTwoCountry = createPowerTwoCountry(invasion);
        return powerTwoCountry.playerPower.subtract(powerTwoCountry.countryPower).divide(
                powerTwoCountry.countryPower, 2, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
    }

    /**
     * Maps the power gap to a success threshold, adds 10 when the persuasion research is done, and
     * succeeds when the random roll is below that threshold. Against an army on the player's
     * border the threshold is never below 15. For the player's own attack it is at most 65 before
     * the research bonus.
     */
    public boolean getLuckyChance(Invasion invasion) {
        final BigDecimal powerInvasion = getProcentPowerInvasion(invasion);
        int extraPoints;
        if (invasion.getMilitaryAction() == MilitaryActionType.DEFENCE) {
            // A gap of exactly zero falls to the non-positive branch. That gives 55 for defence
            // and 5 for an attack.
            if (powerInvasion.compareTo(BigDecimal.ZERO) > 0) {
                // longValue drops the fraction, so 9.99 counts as 9 and lands in the first band,
                // and -10.5 counts as -10 and still gets 55.
                if (powerInvasion.longValue() < 10) {
                    extraPoints = 55;
                } else if (powerInvasion.longValue() < 20) {
                    extraPoints = 60;
                } else if (powerInvasion.longValue() < 40) {
                    extraPoints = 65;
                } else if (powerInvasion.longValue() < 60) {
                    extraPoints = 70;
                } else if (powerInvasion.longValue() < 80) {
                    extraPoints = 75;
                } else if (powerInvasion.longValue()< 100){
                    extraPoints = 80;
                } else {
                    extraPoints = 85;
                }
            } else {
                if (powerInvasion.longValue() >= -10){
                    extraPoints = 55;
                } else if (powerInvasion.longValue() >= -20){
                    extraPoints = 50;
                } else if (powerInvasion.longValue() >= -30) {
                    extraPoints = 45;
                } else if (powerInvasion.longValue() >= -40) {
                    extraPoints = 40;
                } else if (powerInvasion.longValue() >= -50) {
                    extraPoints = 35;
                } else if (powerInvasion.longValue() >= -60) {
                    extraPoints = 30;
                } else if (powerInvasion.longValue() >= -70) {
                    extraPoints = 25;
                } else if (powerInvasion.longValue() >= -80) {
                    extraPoints = 20;
                } else {
                    extraPoints = 15;
                }
            }
        } else if (invasion.getMilitaryAction() == MilitaryActionType.INVASION) {
            if (powerInvasion.compareTo(BigDecimal.ZERO) > 0) {
                // A positive edge under 10 percent earns only 5, the same as being up to 10
                // percent weaker.
                if (powerInvasion.longValue() >= 10) {
                    if (powerInvasion.longValue() < 20) {
                        extraPoints = 15;
                    } else if (powerInvasion.longValue() < 40) {
                        extraPoints = 25;
                    } else if (powerInvasion.longValue() < 60) {
                        extraPoints = 35;
                    } else if (powerInvasion.longValue() < 80) {
                        extraPoints = 45;
                    } else if (powerInvasion.longValue() < 100) {
                        extraPoints = 55;
                    } else {
                        extraPoints = 65;
                    }
                } else {
                    extraPoints = 5;
                }
            } else {
                // Being more than 20 percent weaker while attacking leaves a threshold of 0. Only
                // the research bonus can give a chance then.
                if (powerInvasion.longValue() >= -10) {
                    extraPoints = 5;
                } else if (powerInvasion.longValue() >= -20){
                    extraPoints = 3;
                } else {
                    extraPoints = 0;
                }
            }
        } else {
            extraPoints = 0;
        }

        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_ONE_PERSUASION)) {
            extraPoints = extraPoints + 10;
        }

        // For example, defence with a 30 percent edge gives 65, plus 10 with research gives 75.
        // The parley then succeeds when randomBetween(0, 100) returns a value below 75.
        int count = RandomHelper.randomBetween(0,100);
        return count < extraPoints;
    }

    /**
     * Writes the parley outcome to the whole front. For a defence, that is every army sharing the
     * invader; for an attack, every army sharing the target. Matching armies that are already
     * returning also get the new state but are not cancelled again.
     */
    public void setResultParley(Invasion invasion, ParleyWarType parleyWar) {
        MilitaryActionType militaryAction = invasion.getMilitaryAction();
        for (Invasion item : invasions) {
            if (militaryAction == MilitaryActionType.DEFENCE &&
                    invasion.getInvaderCountryId() == item.getInvaderCountryId() ||
                    militaryAction == MilitaryActionType.INVASION &&
                            invasion.getTargetCountryId() == item.getTargetCountryId()) {

                item.setParleyWar(parleyWar);
                if (parleyWar == ParleyWarType.SUCCESS && item.getIsAttack() == 1) {
                    // Success turns back each still-advancing army. Allied armies are then checked
                    // because the war they came for may have ended.
                    cancelInvasion(item);
                    AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
                    List<Division> divisions = SpiesController.getInstance().getSpyDivisions();
                    for (Division spy : divisions) {
                        // Spies are matched against the invasion passed in, not the loop item.
                        // Their march is turned around the same way an army's is.
                        if (invasion.getInvasionId() == spy.getTargetInvasionId()) {
                            spy.setIsActive(0);
                            spy.setDaysLeft(spy.getTotalDays() - spy.getDaysLeft());
                            new DivisionRepository().update(spy);
                        }
                    }
                }
                // Saved for every matching army, whether or not it was cancelled.
                new InvasionRepository().update(item);
            }
        }

        if (militaryAction == MilitaryActionType.INVASION) {
            // Only the player's own attacks affect diplomacy here. The target is angry unless the
            // parley succeeded, and a new parley date is set 360 calendar days ahead.
            final DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance()
                    .getDiplomacyAsset(invasion.getTargetCountryId());

            if (parleyWar == ParleyWarType.SUCCESS) {
                // This running count of successes is what resolveInvasionActions compares against
                // when it decides whether to offer more parley chances.
                EventController.getInstance().getEvents()
                        .setParleySuccess(EventController.getInstance().getEvents().getParleySuccess() + 1);

                diplomacyAsset.setAngryCountry(false);
            } else {
                diplomacyAsset.setAngryCountry(true);
            }
            diplomacyAsset.setEndDayParley(CalendarController.getInstance().getAfterCurrentTime(360));

            new DiplomacyRepository().update(diplomacyAsset);
        }

        MissionsController.getInstance().updateChallengeAvailability(MissionType.DEFEND_COUNTRY.toString());

        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    /**
     * Turns an advancing army around without saving it; callers persist the record. The bot map
     * movement must be removed first, because getBotActions only lists armies with isAttack 1 and
     * would no longer find this one afterwards.
     */
    public void cancelInvasion(Invasion invasion) {
        deleteBotMovement(invasion);

        invasion.setIsAttack(0);
        // The march so far becomes the return time, while the total is kept. For example, total 10
        // with 4 left means 6 days back.
        invasion.setDaysLeft(invasion.getTotalDays() - invasion.getDaysLeft());

        disableQueryHelpMessages(invasion);
    }

    /**
     * Help requests from allies about this army are marked obsolete and saved, so they can no
     * longer be answered. The current screen is told when it implements MessagesUpdated.
     */
    private void disableQueryHelpMessages(Invasion invasion) {
        List<Message> queryMessages = MessagesController.getInstance().getAllyHelpQueryMessages();
        for (Message message : queryMessages) {
            if (message.invasionId == invasion.getInvasionId() && !message.obsolete) {
                message.obsolete = true;
                new MessagesRepository().update(message);

                if (GameEngineController.getContext() instanceof MessagesUpdated) {
                    ((MessagesUpdated)
                            GameEngineController.getContext()).messageUpdated(message);
                }
            }
        }
    }

    /**
     * Matches by invasion id, which createMilitaryAction stores as the unique id.
     */
    private void deleteBotMovement(Invasion invasion) {
        for (MilitaryAction item : getBotActions()) {
            if (item.getUniqueId() == invasion.getInvasionId()) {
                GameEngineController.getInstance().getMapController().deleteMovement(item.getUniqueId(), item.getType(false));
            }
        }
    }

    /**
     * Only INVASION and RETURN actions map back to an army here. A DEFENCE action returns null
     * even when an army with that id exists.
     */
    public Invasion getInvasion(MilitaryAction action) {
        if (action.getType(false) != MilitaryActionType.INVASION &&
                action.getType(false) != MilitaryActionType.RETURN) {
            return null;
        }

        for (Invasion item : invasions) {
            if (item.getInvasionId() == action.getUniqueId()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Recalls the player's army behind a map action. It walks backwards and checks the bound on
     * each pass, because setZeroWarship can remove the entry it works on.
     */
    public void cancelMilitaryAction(MilitaryAction action) {
        for (int i = invasions.size() - 1; i >= 0; i--) {
            if (i < invasions.size()) {
                Invasion item = invasions.get(i);
                if (item.getInvasionId() == action.getUniqueId()) {
                    // cancelInvasion is called first so that createMilitaryAction below builds the
                    // return movement rather than the attack.
                    cancelInvasion(item);
                    new InvasionRepository().update(item);

                    GameEngineController.getInstance().getMapController().deleteMovement(
                            item.getInvasionId(),
                            MilitaryActionType.INVASION);

                    GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(item));
                    // FAIL ends any parley chance for this army, and it is saved a second time
                    // after that.
                    item.setParleyWar(ParleyWarType.FAIL);

                    UpdatesListener.update(ParleyWarUpdated.class);
                    UpdatesListener.update(MilitaryActionsUpdated.class);

                    new InvasionRepository().update(item);
                    // Without sea access, the warships are dropped from the returning army and
                    // from the player's total.
                    if (!PlayerCountry.getInstance().isSeaAccess()){
                        getInstance().setZeroWarship(item);
                    }
                }
            }
        }
    }

    /**
     * Gives a country's home army as clones, so callers may change the amounts without touching
     * the real units. Amounts are rounded to whole units, then each army the country has sent out
     * is subtracted. A null result means the id is neither the player nor a known country.
     */
    public List<ArmyUnit> getDefendingArmyForCountry(int countryId) {
        CountriesController countriesController = CountriesController.getInstance();

        if (countriesController.getCountryById((long) countryId) == null &&
                PlayerCountry.getInstance().getId() != countryId) {
            return null;
        }

        List<ArmyUnit> army = new ArrayList<>();

        if (PlayerCountry.getInstance().getId() == countryId) {
            army = PlayerCountry.getInstance().getArmyUnits();
        } else {
            army = CountriesController.getInstance().getCountryById((long) countryId).getArmyUnits();
        }

        //Create a copy
        List<ArmyUnit> heroes = new ArrayList<>();
        for (ArmyUnit unit : army) {
            heroes.add(unit.clone());
        }

        // Armies still advancing and armies marching home are both subtracted, since neither is at
        // home.
        for (Invasion invasion : invasions) {
            if (invasion.getInvaderCountryId() != countryId) {
                continue;
            }
            for (ArmyUnit unit : heroes) {
                BigInteger count = new BigDecimal(unit.getAmount())
                        .setScale(0, RoundingMode.HALF_UP).toBigInteger();
                BigInteger result = count.subtract(invasion.getAmountByType(unit.getType()));
                // A subtraction that would go below zero is skipped, so the amount stays unrounded
                // and unchanged for that army.
                if (result.compareTo(BigInteger.ZERO) >= 0) {
                    unit.setAmount(result.toString());
                }
            }
        }

        if (AlliedArmyController.getInstance().getAlliedArmies().size() > 0) {
            for (AlliedArmy item : AlliedArmyController.getInstance().getAlliedArmies()) {
                // Only the first allied army aimed at this country is subtracted, because of the
                // break below.
                if (countryId == item.getTargetCountryId()) {
                    for (ArmyUnit unit : heroes) {
                        BigInteger count = new BigDecimal(unit.getAmount())
                                .setScale(0, RoundingMode.HALF_UP).toBigInteger();
                        BigInteger result = count.subtract(item.getAmountByType(unit.getType()));
                        if (result.compareTo(BigInteger.ZERO) >= 0) {
                            unit.setAmount(result.toString());
                        }
                    }
                    break;
                }
            }
        }
        return heroes;
    }

    /**
     * Return the player's defending army, including allied armies that came to help
     */
    public List<ArmyUnit> getDefendingArmyForPlayerCountry() {
        List<ArmyUnit> army = PlayerCountry.getInstance().getArmyUnits();

        List<ArmyUnit> heroes = new ArrayList<>();

        ArrayList<HashMap<ArmyUnitType, BigInteger>> maps = new ArrayList<>();

        // An allied army counts only when the campaign list shows it as ALLIED_ARMY_CAME_BOT. Its
        // counts are read by the action's unique id.
        for (int i = 0; i < CampaignsViewController.getInstance().getActionList().size(); i++) {
            if (CampaignsViewController.getInstance().getActionList().get(i).getType(true).equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
                AlliedArmy army2 = AlliedArmyController.getInstance().getAlliedArmyById(CampaignsViewController.getInstance().getActionList().get(i).getUniqueId());
                HashMap<ArmyUnitType, BigInteger> map2 = new HashMap<>();
                for (ArmyUnitType typee : ArmyUnitType.values()) {
                    map2.put(typee, army2.getAmountByType(typee));
                }
                maps.add(map2);
            }
        }

        for (ArmyUnit unit : army) {
            ArmyUnit item = unit.clone();
            // Amounts exclude troops away on invasions, so the figure is what can defend today.
            item.setAmount(String.valueOf(PlayerCountry.getInstance().getArmyByTypeWithoutInv(unit.getType())));
            heroes.add(item);
        }
         /*
        Let's check whether to include allied troops in the defense
         */
        if (maps.size() > 0) {
            // Each allied count is added to the matching type. A type the player has no unit for
            // gets a new unit with the default strength.
            for (HashMap<ArmyUnitType, BigInteger> map : maps) {
                for (ArmyUnitType type : ArmyUnitType.values()) {
                    if (map.get(type) != null) {
                        boolean chek = false;
                        for (int g = 0; g < heroes.size(); g++) {

                            if (heroes.get(g).getType().equals(type)) {
                                heroes.get(g).setAmount(new BigInteger(heroes.get(g).getAmount()).add(map.get(type)).toString());
                                chek = true;
                            }
                        }
                        if (!chek) {
                            heroes.add(new ArmyUnit(PlayerCountry.getInstance().getId(), type, map.get(type).toString(), ArmyUnitFactory.getDefaultStrengthForType(type)));
                        }
                    }
                }
            }
        }
        return heroes;
    }

    /**
     * Military action to initiate a war between two countries
     *
     * @param fromBarbariansOnly military action taken only from the barbarians
     * @return result of operation: true - the war has started, false - the war hasn't started
     */
    public boolean makeRandomForeignWar(boolean fromBarbariansOnly) {

        // Starts a war between two random bots and returns whether an army was actually sent.
        CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
        List<Country> countries;

        if (fromBarbariansOnly) {
            countries = new ArrayList<>(countriesController.getBarbarianCountries());
        } else {
            countries = new ArrayList<>(countriesController.getCountryNonSort());
        }

        // At least two candidates are needed: one attacker and one other to pick from.
        if (countries.size() > 1) {
            /* Get the country that will attack
             */
            int res = RandomHelper.randomBetween(0, countries.size() - 1);
            // The attacker is removed from the list, so the target picker below cannot choose it.
            Country country1 = countries.get(res);
            int idCountry = country1.getId();

            /* Delete it from the list
             */
            int sizeCountries = countries.size() - 1;
            for (int i = sizeCountries; i >= 0; i--) {
                Country country = countries.get(i);
                if (country.getId() == idCountry) {
                    countries.remove(i);
                    break;
                }
            }

            // The target is one of the nearest remaining countries, weighted by religion. If none
            // qualifies, the result is -1 and no war starts.
            int idAttack = chooseRandomCountryForAttack(idCountry, countries, false);

            if (idAttack == -1) {
                return false;
            }

            countriesController = GameEngineController.getInstance().getCountriesController();

            Country attackCountry = countriesController.getCountryById(idCountry);
            Country enemyCountry = countriesController.getCountryById(idAttack);

            /* Generate army for the attack, move it there
             */
            countriesController.updateCountryArmy(attackCountry);
            countriesController.updateCountryArmy(enemyCountry);
            // A divider of 1 sends a random 50 to 99 percent of each free unit type. Passing true
            // means an attack on the player's ally can ask the player for help.
            boolean isUpdatePeasants = generationRandomArmyAndInvasion(attackCountry, enemyCountry, true, 1, false);

            if (isUpdatePeasants) {
                NewsController newsController = GameEngineController.getInstance().getNewsController();
                newsController.addNews(GameEngineController.getString(
                        R.string.news_countries_war,
                        ResByName.stringById(attackCountry.getId()),
                        ResByName.stringById(enemyCountry.getId())), 80);

                return true;
            }
        }
        return false;
    }

    /**
     * Starts attacks on the player from up to three nearest countries with poor relations
     */
    public void makeParleyRandomAttack(int excludeId) {
        boolean noWars = MeetingsController.getInstance().getNoWars();
        CountriesController countriesController = CountriesController.getInstance();
        List<Country> countries = new ArrayList<>(countriesController.getCountries()); // copy, entries are removed below
        for (int i = (countries.size() - 1); i >= 0; i--) {
            Country country = countries.get(i);
            // While MeetingsController.getNoWars() is on, countries with votes are also excluded.
            // The && pairs noWars with the votes check.
            if (country.getRelationship() > 19.0 || country.getTravellingDays() > 150 ||
                    excludeId == country.getId() || noWars && country.getVotes() > 0) {
                countries.remove(country);
                continue;
            }
            // Any army from this country aimed at the player, advancing or returning, rules it
            // out.
            for (int inv = invasions.size() - 1; inv >= 0; inv--) {
                if (invasions.get(inv).getTargetCountryId() == PlayerCountry.getInstance().getId()
                    && invasions.get(inv).getInvaderCountryId() == country.getId()){
                    countries.remove(country);
                    break;
                }
            }
        }

        // With more than three candidates, only the three with the fewest travelling days remain.
        if (countries.size() > 3) {
            Collections.sort(countries, (o1, o2) -> o1.getTravellingDays() - o2.getTravellingDays());
            List<Country> listCountry = new ArrayList<>();
            listCountry.add(countries.get(0));
            listCountry.add(countries.get(1));
            listCountry.add(countries.get(2));
            countries = listCountry;
        }

        // Each candidate is passed alone, so chooseRandomCountryForAttack can only return that
        // country, or -1 when its id is the player's.
        for (Country countryCrete : countries) {
            List<Country> createdCountry = new ArrayList<>();
            createdCountry.add(countryCrete);
            createAttackCountry(createdCountry);
        }
    }

    /**
     * Military action to create a random two countries invasion military action
     *
     * @param country1 initiating a military action
     * @param country2 the one with which held the military actions
     * @return whether an invasion was started
     */
    public boolean generationRandomArmyAndInvasion(final BaseCountry country1, BaseCountry country2,
                                                   boolean attackOnAlly, double divider, boolean fromQuery) {
        /* Take 50-99% of the free army, or the given share of it
         */
        boolean isUpdateResource = false;
        Map<ArmyUnitType, String> armyHash = ArmyUnitFactory.getArmyHashDefoult();

        // Amounts come from the free part of each unit type, so troops already on campaign are
        // never sent twice. Warships are skipped unless both sides have sea access.
        for (int i = country1.getArmyUnits().size() - 1; i >= 0; i--) {
            ArmyUnit unit = country1.getArmyUnits().get(i);

            /* Warships only go when both countries have sea access
             */
            if (unit.getType() == ArmyUnitType.WARSHIP && (!country1.isSeaAccess() || !country2.isSeaAccess())) {
                continue;
            }

            BigDecimal count = country1.getArmyByTypeWithoutInv(unit.getType());

            if (count.compareTo(BigDecimal.ZERO) > 0) {
                // With divider 1, the amount is a random value between half and 99 percent of the
                // free troops, cut to a whole number; for example, 200 free archers send 100 to
                // 198. Any other divider sends that exact share rounded down; for example, 0.3 of
                // 200 sends 60.
                if (divider == 1) {
                    BigDecimal division = count.multiply(new BigDecimal(0.5));
                    BigDecimal countRandom = RandomHelper.randomBetween(division, count.multiply(new BigDecimal(0.99)));

                    armyHash.put(unit.getType(), String.valueOf(countRandom.toBigInteger()));
                } else {
                    /*
                     * Send the given share of the army.
                     */
                    armyHash.put(unit.getType(), String.valueOf(count.multiply(new BigDecimal(divider))
                            .setScale(0, RoundingMode.DOWN)));
                }
            }
        }

        /* Check that at least one unit is sent
         */
        boolean armyDefine = false;
        // If every type ended at zero, no invasion is created and the method returns false.
        for (Map.Entry<ArmyUnitType, String> item : armyHash.entrySet()) {
            if (new BigDecimal(item.getValue()).compareTo(BigDecimal.ZERO) > 0) {
                armyDefine = true;
                break;
            }
        }

        if (armyDefine) {

            // The march length comes from the countries' military travel days. createInvasion
            // stores it as both total and remaining days.
            int countMillitaryDaysAway = CountriesController.getInstance().getMilitaryTravelingDays
                    (country1.getId(), country2.getId());

            Invasion invasion = createInvasion(armyHash, country1.getId(), country2.getId(),
                    countMillitaryDaysAway, fromQuery);
            startInvasion(invasion);
            isUpdateResource = true;

            /*
            If you are attacking an ally of the player then there is a chance to start an allied campaign
             */
            if (attackOnAlly && isAlly(country2.getId())) {
                // When a bot attacks the player's ally, the player sees news and a map movement
                // even though the player is not a side.
                NewsController.getInstance().addNews(GameEngineController.getContext().getString(R.string.dialog_enemies_attack_our_ally), 105);
                GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));

                // A help request is sent only if the player can reach the ally in time and no
                // allied army is already going there. The request carries the invasion id, so
                // disableQueryHelpMessages can retire it later.
                if (AlliedArmyController.getInstance().isPlayerHaveEnoughTime(country2.getId(), invasion.getInvasionId()) &&
                        AlliedArmyController.getInstance().getAlliedArmyToCountry(country2.getId(), false) == null) {
                    sendAllyHelpQueryMessage((Country) country2, invasion.getInvasionId());
                }
            }
        }
        return isUpdateResource;
    }

    /**
     * The invasion id stored on the message is the link disableQueryHelpMessages uses to mark it
     * obsolete once the attack ends.
     */
    private void sendAllyHelpQueryMessage(Country item, int invasionId) {
        Message helpMsg = new InfoMessage();
        helpMsg.category = MessageCategory.MILITARY;
        helpMsg.type = MessageType.DEFENSIVE_ALLIANCE;
        helpMsg.countryId = item.getId();
        helpMsg.countryName = item.getName();
        helpMsg.invasionId = invasionId;
        helpMsg.resType = InfoMessageType.STATE_REQUEST_HELP.name();

        GameEngineController.getInstance().getMessagesController().addMessage(helpMsg);
    }

    /**
     * Military action of attack
     *
     * @param array list of countries that are already selected
     */
    public boolean createAttackCountry(List<Country> array) {
        // An empty list means no attack. Otherwise one country is picked by its distance from the
        // player and sends a full-sized attack.
        boolean isAttack = false;
        if (array.size() == 0) {
            return isAttack;
        }

        int idPlayer = PlayerCountry.getInstance().getId();
        // Distances are measured from the player and the same-religion check uses the player's
        // religion, because isPlayer is true.
        int idAttack = chooseRandomCountryForAttack(idPlayer, array, true);

        if (idAttack == -1) {
            return false;
        }

        return createAttackAgainstPlayer(idAttack, 1.0);
    }

    /**
     * We are looking for a military action against a player
     *
     * @param idAttack id of the country that will attack
     * @return true - if an attack is generated if not - false
     */
    public boolean createAttackAgainstPlayer(int idAttack, double attackSize) {

        // Launches an attack from one country on the player. It succeeds only if the country
        // exists and has a free army that can reach the player: land units, or warships when both
        // sides have sea access. attackSize 1.0 takes the random 50 to 99 percent path.
        boolean isAttack = false;
        CountriesController controller = CountriesController.getInstance();
        Country enemy = controller.getCountryById(idAttack);

        if (enemy == null) {
            return isAttack;
        }

        controller.updateCountryArmy(enemy);

        // The && chain stops early, so no army is generated unless the capability checks pass.
        if (enemy.getArmyCountWithoutInv().compareTo(BigDecimal.ZERO) > 0
                && (enemy.getArmyCountWithoutInvAndSea().compareTo(BigDecimal.ZERO) > 0
                || ((enemy.isSeaAccess() && PlayerCountry.getInstance().isSeaAccess())))
                && generationRandomArmyAndInvasion(enemy, PlayerCountry.getInstance(), false, attackSize, false)) {
            isAttack = true;

            Message messageInfo = new AttackMessage();
            messageInfo.category = MessageCategory.MILITARY;
            messageInfo.type = MessageType.ATTACK;
            messageInfo.date = CalendarController.getInstance().getCurrentDate().getTime();
            messageInfo.countryId = enemy.getId();
            messageInfo.countryName = enemy.getName();
            messageInfo.decision = DecisionType.NONE;
            GameEngineController.getInstance().getMessagesController().addMessage(messageInfo);

            // When BigResearchController.getMinRelative() returns exactly 30, the attacker's
            // embassy is destroyed.
            if (BigResearchController.getInstance().getMinRelative() == 30) {
                DiplomacyController.getInstance().embassyDestroy(idAttack);
            }
            // The attacker's relationship is set to 0, and the notification flag is stored in
            // preferences for the UI to pick up.
            enemy.setRelationship(0.0);
            GameEngineController.getShared().edit().putBoolean("NotificationUpdate", true).apply();
            UpdatesListener.update(MilitaryActionsUpdated.class);
            UpdatesListener.update(ParleyWarUpdated.class);

            MissionsController.getInstance().updateChallengeAvailability(MissionType.DEFEND_COUNTRY.toString());
        }
        return isAttack;
    }

    /**
     * Collects countries that may attack the player and hands them to createAttackCountry.
     * foDayAttack tightens the relationship limit from 59 to 2 and skips the check for armies
     * already advancing.
     */
    public boolean makeRandomAttack(boolean fromBarbariansOnly, boolean foDayAttack) {

        CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
        List<Country> countries;

        if (fromBarbariansOnly) {
            countries = new ArrayList<>(countriesController.getBarbarianCountries());
        } else {
            countries = new ArrayList<>(countriesController.getNonBarbarianCountries());
        }

        List<Country> array = new ArrayList<>();

        DiplomacyController controller = DiplomacyController.getInstance();
        List<Invasion> killInvasions = new ArrayList<>();

        // Countries already named in either list of attacks on the player are dropped from the
        // pool. Removing one that is not in the pool has no effect.
        killInvasions.addAll(getInstance().getInvasionDefencePlayer());
        killInvasions.addAll(getInstance().getInvasionDefencePlayers());
        if (killInvasions.size() > 0) {
            for (Invasion item : killInvasions) {
                countries.remove(CountriesController.getInstance().getCountryById(item.getInvaderCountryId()));
            }
        }

        killInvasions.clear();

        // The loop goes backwards, but only builds a second list and never removes from countries.
        for (int i = countries.size() - 1; i >= 0; i--) {
            boolean otherInvasions = false;
            if (!foDayAttack) {
                for (Invasion invasion : getInstance().getPlayersDefences()) {
                    if (invasion.getInvaderCountryId() == countries.get(i).getId()) {
                        otherInvasions = true;
                    }
                }
            }
            // The limit is strict, so a relationship of exactly 59 (or 2) keeps a country out.
            int maxRelative = foDayAttack ? 2 : 59;

            // Barbarians skip the treaty and relationship checks. Every candidate must still be
            // free of current attacks on the player (when checked) and must not be a defensive
            // ally.
            if ((fromBarbariansOnly || controller.getDiplomacyAsset(countries.get(i).getId()).getPeaceTreatyTerm() == 0
                    && countries.get(i).getRelationship() < maxRelative) && !otherInvasions && !isAlly(countries.get(i).getId())) {
                array.add(countries.get(i));
            }
        }
        return createAttackCountry(array);
    }

    public HashMap<Integer, WarEndDialogItem> getNotGL30Battle() {
        return notGL30Battle;
    }

    /**
     * Picks one of the countries nearest to the given country
     * @param invaderCountryId id of the country the distances are measured from
     * @param array            list of candidate countries
     * @param isPlayer         whether the id is the player's
     */
    public int chooseRandomCountryForAttack(int invaderCountryId, List<Country> array, boolean isPlayer) {

        List<CountryWithWeight> countriesWithWeights = new ArrayList<>();

        /* Weight every candidate by its distance
         */
        for (int i = array.size() - 1; i >= 0; i--) {
            Country country = array.get(i);
            // The weight is the table distance from the invader to the candidate, so both ids must
            // be valid indexes into CountryDistances.distances.
            int weight = CountryDistances.distances[invaderCountryId][country.getId()];
            countriesWithWeights.add(new CountryWithWeight(country, weight));
        }

        // Sorted farthest first, so the loop below reads the nearest entries from the end.
        Collections.sort(countriesWithWeights, (item1, item2) -> item2.weight - item1.weight);

        /* Keep at most the ten nearest countries
         */
        List<CountryWithWeight> temp = new ArrayList<>();
        for (int i = countriesWithWeights.size() - 1; i >= 0; i--) {
            // The loop stops once it reaches index size minus 11, so at most the ten last
            // (nearest) entries are read. The invader's own entry, if present, is skipped.
            if (countriesWithWeights.size() - 11 >= i) {
                break;
            }

            if (countriesWithWeights.get(i).country.getId() == invaderCountryId) {
                continue;
            }
            temp.add(countriesWithWeights.get(i));
        }

        // Countries of the same religion get double weight
        if (isPlayer) {
            // Doubling a weight pushes a same-religion country back in the ascending sort, which
            // makes it less likely to fall in the half that is picked from.
            ReligionController controller = ReligionController.getInstance();
            for (CountryWithWeight item : temp) {
                if (item.country.getReligion() == controller.getReligion().getCurrentReligion()) {
                    item.weight = item.weight * 2;
                }
            }
        } else {
            CountriesController controller = GameEngineController.getInstance().getCountriesController();
            Country country = controller.getCountryById(invaderCountryId);
            for (CountryWithWeight item : temp) {
                if (item.country.getReligion() == country.getReligion()) {
                    item.weight = item.weight * 2;
                }
            }
        }

        if (temp.size() == 0) {
            return -1;
        }


        // After the religion change, the list is re-sorted nearest first.
        Collections.sort(temp, (item1, item2) -> item1.weight - item2.weight);

        // Half of the list, with at least one; for example, 7 candidates give count 3, so one of
        // the three lightest is chosen.
        int count = temp.size() / 2;
        if (count == 0) {
            count = 1;
        }

        int idRes = RandomHelper.randomBetween(0, count - 1);

        return temp.get(idRes).country.getId();
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {

        // The player's own armies are handled first, in a pass of their own. The loop runs
        // backwards and re-checks the bound because resolving a battle can remove entries from the
        // list.
        for (int i = invasions.size() - 1; i >= 0; i--) {
            if (i >= invasions.size() || invasions.get(i).getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
                continue;
            }
            
            // A player army that is marching home and arrives today gets a completion news item
            // before its record is deleted.
            if (invasions.get(i).getIsAttack() == 0 && invasions.get(i).getDaysLeft() <= 1) {
                NewsController controller = GameEngineController.getInstance().getNewsController();
                controller.addNews(GameEngineController.getContext().getString(R.string.news_campaign_completed), 115);
                endZeroReturnArmy(invasions.get(i));
            }
            else {
                resolveInvasionActions(invasions.get(i));
            }
        }

        // The second pass handles every other army: bot wars, attacks on the player, and their
        // returns.
        for (int i = invasions.size() - 1; i >= 0; i--) {
            if (i >= invasions.size() || invasions.get(i).getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                continue;
            }
            resolveInvasionActions(invasions.get(i));
        }

        // All battles of the day are now settled, so the gem-reward memory starts empty for the
        // next day.
        warEndHashMap = new HashMap<>();

        // When GameEngineController.isGL30 is set, battles queued during the day are saved to
        // preferences and the 3D battle is started with the calendar stopped. With nothing queued,
        // clicks are simply enabled again.
        if (GameEngineController.isGL30) {
            if (invasionCount.size() > 0) {
                updateHashSet();
                CalendarController.getInstance().stopGame();
                GameEngineController.onEvent(EventType.START_WAR3D, null);
                ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);
            } else {
                GameEngineController.enableClicks();
            }
        }
    }

    /**
     * Must run after invasionCount changes that should survive a restart, since the constructor
     * reads this preference back.
     */
    public void updateHashSet(){
        GameEngineController.getShared().edit()
                .putString("InvasionHashSetArray", new Gson().toJson(invasionCount)).apply();
    }

    /**
     * Removes an army that has reached home. This covers spies following it, its record, its list
     * entry and its map movement.
     */
    public void endZeroReturnArmy(Invasion invasion) {

        if (invasion != null) {

            KievanLog.main("InvasionController -> invasion returned, deleting; id = " + invasion.getInvasionId());

            GameEngineController.getInstance().getSpiesController().deleteSpyOnArmy(invasion.getInvasionId());

            // The record is removed from the list before the bandits check, because
            // deleteDefeatedBandits treats any remaining army on the same target as still
            // fighting.
            repository.deleteInTransaction(invasion);
            invasions.remove(invasion);

            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());

            // Ids above 1000 are bandit groups, which may now be removable.
            if (invasion.getTargetCountryId() > 1000) {
                deleteDefeatedBandits(invasion);
            }
        }
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    /**
     * Deletes a bandit group only when its status is 2 or 3 and no army, advancing or returning,
     * still has it as the target.
     */
    public void deleteDefeatedBandits(Invasion invasion) {
        Bandits bandits = BanditsController.getInstance().getBanditsById(invasion.getTargetCountryId());
        boolean defend = true;
        for (Invasion item : invasions) {
            if (item.getTargetCountryId() == invasion.getTargetCountryId()) {
                defend = false;
            }
        }

        if (bandits != null && (bandits.getStatus() == 2 || bandits.getStatus() == 3) && defend) {
            BanditsController.getInstance().deleteBandits(invasion.getTargetCountryId());
        }
    }

    /**
     * Settles the player's army on arrival. A country target is fought now or queued for the 3D
     * scene, depending on GameEngineController.isGL30. A bandit target is always fought at once.
     */
    public void endZeroInvasionArmy(Invasion invasion) {

        if (invasion != null) {

            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());

            KievanLog.main("InvasionController -> resolving Players attack, id = " + invasion.getInvasionId());

            // Clicks stay disabled until the battle flow enables them again.
            GameEngineController.disableClicks();

            if (invasion.getTargetCountryId() < 1000) {
                if (!GameEngineController.isGL30) {
                    startBattleOnPlayer(invasion.getInvasionId());
                } else {
                    call3DDialog(invasion);
                }
            } else {
                resolvePlayerAgainstBanditsBattle(invasion);
            }
            CalendarController.getInstance().updateMovementOnMapDialog();
        }
    }

    /**
     * Entry point for results coming back from the 3D scene. The before and after unit lists
     * replace the computed armies in the message and dialog numbers.
     */
    public void resolvePlayersBattleAfter3DMap(Invasion invasion, List<ArmyUnit> playerBefore, List<ArmyUnit> playerAfter, List<ArmyUnit> enemyAfter) {
        if (invasion != null) {
            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());

            KievanLog.main("InvasionController -> resolving Players 3d attack, id = " + invasion.getInvasionId());

            GameEngineController.disableClicks();

            resolvePlayersBattle(invasion, playerBefore, playerAfter, enemyAfter);
        }
    }

    /**
     * For an attack on the player, when every defending unit amount is the string "0", the battle
     * is settled at once, without the 3D scene, and true is returned. In every other case nothing
     * happens and the result is false.
     */
    public boolean playerNotHaveArmy(Invasion invasion) {

        if (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId()) {
            boolean noArmy = true;
            List<ArmyUnit> armyUnits = getDefendingArmyForPlayerCountry();
            for (ArmyUnit army : armyUnits) {
                if (!army.getAmount().equals("0")) {
                    noArmy = false;
                    break;
                }
            }
            if (!noArmy){
                return false;
            }
            // The defending army is built again for this call. Passing no after-lists means only
            // the formula losses apply.
            resolveOnPlayerBattle(invasion, false, CountriesController.getInstance()
                    .getCountryById(invasion.getInvaderCountryId()), getDefendingArmyForPlayerCountry(), null, null);
            return true;
        }
        return false;
    }

    /**
     * Only queues the id. dayChangedEvent saves the set with updateHashSet and then starts the 3D
     * event.
     */
    private void call3DDialog(Invasion invasion) {
        invasionCount.add(String.valueOf(invasion.getInvasionId()));
    }

    public HashSet<String> getInvasionCount() {
        return invasionCount;
    }

    /**
     * Moves to the next queued battle, or resumes the game when none is left. In 3D mode the event
     * is raised again, with an exit bundle after loot. Otherwise the first id the HashSet iterator
     * yields is fought directly, and that order is unspecified.
     */
    public void getNextSaveDialogTimeWar(boolean afterLoot) {

        if (getInvasionCount().size() > 0) {
            if (GameEngineController.isGL30) {
                BundleUtil bundle = null;
                if (afterLoot) {
                    bundle = new BundleUtil().exit();
                }
                GameEngineController.onEvent(EventType.START_WAR3D, bundle != null ? bundle.get() : null);
            } else {
                Iterator<String> it = invasionCount.iterator();
                if (it.hasNext()) {
                    // The id is read here but not removed from invasionCount by this method.
                    int key = Integer.parseInt(it.next());
                    startBattleOnPlayer(key);
                }
            }

        } else {
            CalendarController.getInstance().resumeGame();
            GameEngineController.enableClicks();
            UpdatesListener.update(ParleyWarUpdated.class);
        }
    }

    /**
     * Chooses which queued battle to show next. Ids with no army left are skipped. The player's
     * own attacks come before attacks on the player, and within each group the largest
     * getTravelInvasion value wins. Ties among the player's attacks go to the one earlier in the
     * invasions list. When no id matches, the queue is cleared and 0 is returned.
     */
    public int getNextSaveWar() {
        Invasion nextInvasion = null;
        for (String iHash : invasionCount) {
            Invasion item = getInvasionById(Integer.parseInt(iHash));
            if (item == null){
                continue;
            }
            if (nextInvasion == null) {
                nextInvasion = item;
            } else {
                // The candidate replaces the current pick when the current one has a smaller
                // travel value, or an equal value but a later list position.
                if (item.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                    if (nextInvasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                        if (!(getTravelInvasion(nextInvasion) < getTravelInvasion(item))) {
                            if (!(getTravelInvasion(nextInvasion) == getTravelInvasion(item) &&
                                    invasions.indexOf(nextInvasion) > invasions.indexOf(item))) {
                                continue;
                            }
                        }
                    }
                } else {
                    // An attack on the player never replaces one of the player's own attacks.
                    // Among attacks on the player, only a strictly larger travel value replaces
                    // the pick.
                    if (nextInvasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ||
                            !(getTravelInvasion(nextInvasion) < getTravelInvasion(item))) {
                        continue;
                    }
                }
                nextInvasion = item;
            }
        }
        if (nextInvasion == null){
            invasionCount.clear();
            return 0;
        }
        return nextInvasion.getInvasionId();
    }

    /**
     * Multiplies the fastest speed among unit types present in the army (1 when none) by the
     * TravellingFactory time between the two countries.
     */
    public double getTravelInvasion(Invasion invasion){
        double speed = 0;
        for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
            ArmyUnitType armyUnitType = ArmyUnitType.values()[i];

            if (invasion.getAmountByType(armyUnitType).compareTo(BigInteger.ZERO) > 0
                    && speed < ArmyUnitFactory.getArmyUnitSpeed(armyUnitType)) {
                speed = ArmyUnitFactory.getArmyUnitSpeed(armyUnitType);
            }
        }

        if (speed == 0) {
            speed = 1;
        }
        return speed * TravellingFactory.getTime(invasion.getInvaderCountryId(), invasion.getTargetCountryId());
    }

    private void resolveInvasionActions(Invasion invasion) {
        // Armies with one day or less left are settled today. Others only count down and may gain
        // a parley chance.
        if (invasion.getDaysLeft() <= 1) {

            /* When returning on the last day, the army returns
             */
            if (invasion.getIsAttack() == 0) {
                // A returning army reaching home is deleted here without news. The player's own
                // returning armies never reach this point, because dayChangedEvent handles them
                // first.
                endZeroReturnArmy(invasion);
            }

            /* Check invading player or the player is defending his country
             */
            else if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {

                /* Update invasion and get battle results
                 */
                invasion.decDays();
                // The day is counted down before the battle, so any code reading daysLeft during
                // it sees the final value.
                endZeroInvasionArmy(invasion);
            } else if (invasion.getTargetCountryId() == PlayerCountry.getInstance().getId()) {

                KievanLog.main("InvasionController -> resolving Players defence, id = " +
                        invasion.getInvasionId());

                // For an attack on the player the day is counted down too, and the battle is
                // fought now or queued for the 3D scene.
                invasion.decDays();
                GameEngineController.disableClicks();

                if (!GameEngineController.isGL30) {
                    startBattleOnPlayer(invasion.getInvasionId());
                } else {
                    call3DDialog(invasion);
                }
            } else {
                /* The battle does not concern the player
                 */
                KievanLog.main("InvasionController -> resolving Foreign Battle, id = " +
                        invasion.getInvasionId());

                // Neither side is the player, so the battle is settled at once with no scene.
                resolveEnemyBattle(invasion);
            }

        } else {

            /* Army still attacking a country (not bandits)
             */
            if (invasion.getIsAttack() == 1 && invasion.getTargetCountryId() < 1000) {

                //Check own possibility to change the political situation
                if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {

                    // The parley chance is checked once, at 10% of the way
                    if (invasion.getDaysLeft() == (int) (invasion.getTotalDays() * 0.9) &&
                            invasion.getParleyWar() == ParleyWarType.NOTHING &&
                            EventController.getInstance().getEvents().getParleySuccess() <
                                    (3 - getInvasionAttackPlayer().size())) {
                        // The check runs only on the day daysLeft equals 90 percent of the total,
                        // cut to an int; for a 20-day march that is day 18. A 1-day march never
                        // qualifies, since that day is 0. Fewer chances are offered as more fronts
                        // already have one: with 1 past success and 1 listed chance, 1 < 2 still
                        // allows it.
                        boolean isAdd = false;

                        // Another army on the same target may already have a parley chance
                        for (Invasion attackPlayer : getEqualInvasionAttack(invasion)) {
                            if (attackPlayer.getParleyWar() == ParleyWarType.HAVE_CHANCE) {
                                isAdd = true;
                            }
                        }
                        // If another army on the same front already has a chance, this one gets it
                        // without a roll.
                        if (isAdd || getLuckyChance(invasion)) {
                            // Share the parley chance with all armies on the same target
                            invasion.setParleyWar(ParleyWarType.HAVE_CHANCE);

                            // The whole front shares the chance, so every army on the same target
                            // shows the same parley state.
                            for (Invasion potentialInvasion : getEqualInvasionAttack(invasion)) {
                                if (potentialInvasion.getParleyWar() != ParleyWarType.HAVE_CHANCE) {
                                    potentialInvasion.setParleyWar(ParleyWarType.HAVE_CHANCE);
                                }
                            }
                            UpdatesListener.update(ParleyWarUpdated.class);
                        }
                    }
                }

                // Runs for every attack on a country, not only the player's. An attack on a
                // country annexed meanwhile turns around here, before today's count-down.
                returnInvasion(invasion);
            }

            /* Count down one day
             */
            invasion.decDays();

            /* Update the movement on the map
             */
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId() ||
                    invasion.getTargetCountryId() == PlayerCountry.getInstance().getId() ||
                    isAlly(invasion.getTargetCountryId())) {

                // The map is updated only for movements shown on it: those where the player is a
                // side, or the target is the player's ally.
                GameEngineController.getInstance().getMapController().updateMovement(
                        invasion.getInvasionId(),
                        invasion.getMilitaryAction(),
                        invasion.getDaysLeft());
            }
        }
    }

    public void returnInvasionOnBandits(Invasion invasion) {
        // Only armies that are still attacking
        if (invasion.getIsAttack() == 1) {
            // Attacks on bandits that another army has already beaten are recalled. The map
            // movement is removed before cancelling so that the old INVASION entry is the one
            // deleted.
            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());

            // cancelInvasion makes the return time equal the days already marched, and the record
            // is saved right away.
            cancelInvasion(invasion);
            new InvasionRepository().update(invasion);

            // Only the player's armies get a new return movement, since only they are drawn on the
            // map.
            if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));
            }
        }
    }

    /**
     * Turns back an attack on a country that has been annexed meanwhile
     */
    public void returnInvasion(Invasion invasion) {

        // Attacks on the player are never turned back here. For any other target, a record in
        // AnnexationController means the country has been annexed since the army set out.
        if (invasion.getIsAttack() == 1) {
            // The target has been annexed meanwhile
            if (invasion.getTargetCountryId() != PlayerCountry.getInstance().getId() &&
                    AnnexationController.getInstance().getAnnexedCountryById(invasion.getTargetCountryId()) != null) {

                // The player gets a message and loses the attack movement. Bots turn back
                // silently.
                if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                    GameEngineController.getInstance().getMessagesController().
                            addMessage(new WarAlreadyAnnexedMessage(invasion.getTargetCountryId(),
                                    getTargetCountryName(invasion.getTargetCountryId())));

                    GameEngineController.getInstance().getMapController().deleteMovement(
                            invasion.getInvasionId(),
                            invasion.getMilitaryAction());
                }
                cancelInvasion(invasion);

                new InvasionRepository().update(invasion);

                // A queued 3D battle for this army is dropped from the in-memory set. The change
                // is saved only when updateHashSet next runs.
                invasionCount.remove(String.valueOf(invasion.getInvasionId()));

                if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                    GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));
                }
            }
        }
    }

    // Deletes all armies of the given country and turns back attacks on annexed countries
    public void clearAllAnnexInvasion(int idCountry) {
        // Armies belonging to idCountry are erased outright, with no march home. Every other army
        // is passed to returnInvasion, which recalls those aiming at annexed countries. The
        // backward index loop keeps positions valid while entries are removed.
        InvasionController invasionController = getInstance();
        for (int i = invasions.size() - 1; i >= 0; i--) {
            Invasion item = invasions.get(i);
            if (item.getInvaderCountryId() == idCountry){
                repository.deleteInTransaction(item);
                invasions.remove(i);
                getInstance().getInvasionCount().remove(String.valueOf(item.getInvasionId()));
                GameEngineController.getInstance().getMapController().deleteMovement(item.getInvasionId(), item.getMilitaryAction());
                disableQueryHelpMessages(item);
            } else {
                returnInvasion(item);
            }
        }
        // The queue of pending 3D battles is saved once at the end, covering all removals made in
        // the loop.
        invasionController.updateHashSet();
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    /**
     * Reduces the player's artisans and peasants after a war
     *
     * @param segments population segments of the player
     * @param losses   percentage decline
     */
    public void decreasingCountryPopulation(List<PopulationSegment> segments, double losses) {
        PlayerCountry country = PlayerCountry.getInstance();
        BigDecimal res;

        for (int i = 0; i < segments.size(); i++) {
            if (segments.get(i).getType().equals(PopulationSegmentType.ARTISANS) ||
                    segments.get(i).getType().equals(PopulationSegmentType.PEASANTS)) {

                // losses is a percentage; for example, 2.0 takes 20 from 1000 peasants.
                res = country.getResourcesByType(segments.get(i).getType()).multiply(new BigDecimal(losses / 100));
                country.decResourcesByType(segments.get(i).getType(), res);
            }
        }
    }

    public void decreasingCountryPopulation(Country country, double lossesPercentage) {
        // A bot loses the same percentage of its whole population; for example, 1.5 takes 15 from
        // 1000.
        BigDecimal res = country.getResourcesByType(OtherResourceType.POPULATION)
                .multiply(BigDecimal.valueOf(lossesPercentage / 100));
        country.decResourcesByType(OtherResourceType.POPULATION, res);
    }

    /**
     * Settles the player's attack on a country. The before and after lists come from the 3D scene
     * when present and are null otherwise. It applies losses to both sides and population, records
     * a message and the war-end dialog, pays gems on a win, and then sends survivors home or
     * deletes the army.
     */
    private void resolvePlayersBattle(Invasion invasion, List<ArmyUnit> armyUnits,
                                         List<ArmyUnit> armyUnitsAfter, List<ArmyUnit> armyEnemyUnitsAfter) {

        // Becomes true only when at least one unit type keeps some survivors. It decides below
        // whether the army marches home or is deleted.
        boolean armyLeft = false;

        /* Check whether there still is the country or she was annexed
         */
        Country enemy = GameEngineController.getInstance().getCountriesController().getCountryById(invasion.getTargetCountryId());

        // A missing enemy means it was annexed before the army arrived. No battle is fought; the
        // branch after this block sends the army home.
        if (enemy != null) {

            PlayerCountry playerCountry = PlayerCountry.getInstance();

            CountriesController.getInstance().updateCountryResources(enemy);
            CountriesController.getInstance().updateCountryArmy(enemy);

            // Sea access on either side lets warships count in both power sums.
            boolean isSeaAccess = (enemy.isSeaAccess() || playerCountry.isSeaAccess());
            // Defence numbers from the 3D scene take priority over the computed home army.
            List<ArmyUnit> defendingArmy = armyUnits != null ? armyUnits : getDefendingArmyForCountry(invasion.getTargetCountryId());

            /* Calculate military power
             */
            CountryPotentialCalculator potentialCalculator = new CountryPotentialCalculator();
            BigDecimal troopsCountryEnemy = new BigDecimal(potentialCalculator.getMilitaryPotential(defendingArmy, false, null, isSeaAccess));
            BigDecimal invasionUnit = new BigDecimal(potentialCalculator.getMilitaryPotentialInvasion(invasion, isSeaAccess));

            double percentPopulationPlayer;
            double percentPopulationEnemy;
            boolean playerWin;

            // Greater than -1 means greater or equal, so a tie goes to the player.
            if (invasionUnit.compareTo(troopsCountryEnemy) > -1) { //invasion won
                // The loser gives up 1 to 3 percent of population and the winner 0.1 to 1 percent.
                percentPopulationPlayer = RandomHelper.randomBetween(1, 10) / 10.0;
                percentPopulationEnemy = RandomHelper.randomBetween(1, 3);

                playerCountry.getMainResources().setRatingAfterWar(true);
                playerWin = true;
            } else {
                percentPopulationPlayer = RandomHelper.randomBetween(1, 3);
                percentPopulationEnemy = RandomHelper.randomBetween(1, 10) / 10.0;

                playerCountry.getMainResources().setRatingAfterWar(false);
                playerWin = false;
            }

            // Gems are priced on both countries' total potential before any losses are applied.
            int gemsReward = getGemsReward(new BigDecimal(playerCountry.getMilitaryTotalPotential()),
                    new BigDecimal(enemy.getMilitaryTotalPotential()));

            // Player population is reduced through the artisan and peasant segments, and the
            // enemy's whole population through the bot overload.
            decreasingCountryPopulation(playerCountry.getPopulationSegments(), percentPopulationPlayer);
            decreasingCountryPopulation(enemy, percentPopulationEnemy);

            //************************************************
            // List of hashMap with troops losses
            //************************************************
            HashMap<ArmyUnitType, BigInteger> lossesInvasionInHash = new HashMap<>();

            //************************************************
            // Calculate the losses of the invading troops
            //************************************************
            BigDecimal multiplierTroopsInvasion;
            // An undefended country costs the attacker nothing.
            if (troopsCountryEnemy.compareTo(BigDecimal.ZERO) == 0) {
                multiplierTroopsInvasion = BigDecimal.ZERO;
            } else {
                // If the attacker is so weak that the ratio rounds to 0.000, the multiplier
                // becomes 1 and every attacking unit is lost.
                multiplierTroopsInvasion = invasionUnit.divide(troopsCountryEnemy, 3, RoundingMode.HALF_UP);
                if (multiplierTroopsInvasion.compareTo(BigDecimal.ZERO) == 0) {
                    multiplierTroopsInvasion = BigDecimal.ONE;
                } else {
                    // Loss share is about 0.4 divided by the power ratio, using a numerator a hair
                    // above 0.4. For example, attack 300 against defence 100 gives ratio 3.000, so
                    // about 0.133, and 100 swordsmen lose 13.
                    multiplierTroopsInvasion = BigDecimal.valueOf(0.4000000059604644775390625).divide(
                            multiplierTroopsInvasion, 3, RoundingMode.HALF_UP);
                }
            }

            for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                BigDecimal lossesUnitsInvasion = new BigDecimal(invasion.getAmountByType(armyUnitType))
                        .multiply(multiplierTroopsInvasion).setScale(0, RoundingMode.HALF_UP);

                BigDecimal unitDefendAfter = BigDecimal.ZERO;
                // Losses are capped at the units present. Only a type that keeps units marks the
                // army as surviving.
                if (lossesUnitsInvasion.toBigInteger().compareTo(invasion.getAmountByType(armyUnitType)) >= 0) {
                    lossesUnitsInvasion = new BigDecimal(invasion.getAmountByType(armyUnitType));
                } else {
                    armyLeft = true;
                }
                // With 3D results, the shown loss also includes the change between the scene's
                // after-count and the count sent, taken before the count is reduced below.
                if (armyUnitsAfter != null) {
                    for (ArmyUnit item : armyUnitsAfter) {
                        if (item.getType() == armyUnitType) {
                            unitDefendAfter = new BigDecimal(item.getAmount()).subtract(new BigDecimal(invasion.getAmountByType(armyUnitType)));
                        }
                    }
                }
                // The map for the message holds formula loss plus the 3D change. Only the formula
                // loss is taken from the player's army and the invasion.
                lossesInvasionInHash.put(armyUnitType, lossesUnitsInvasion.toBigInteger().add(unitDefendAfter.toBigInteger()));
                playerCountry.decArmyUnitByType(armyUnitType, lossesUnitsInvasion);

                //Decreasing the size of the army that attacks
                invasion.setAmountByType(armyUnitType, invasion.getAmountByType(armyUnitType).subtract(lossesUnitsInvasion.toBigInteger()));
            }

            HashMap<ArmyUnitType, BigInteger> lossesEnemyInHash = new HashMap<>(); // troop losses

            //************************************************
            // Calculate the losses of defensive troops
            //************************************************
            BigDecimal multiplierTroopsCountry;
            // A country facing an attack with zero power takes no losses.
            if (invasionUnit.compareTo(BigDecimal.ZERO) == 0) {
                multiplierTroopsCountry = BigDecimal.ZERO;
            } else {
                // The same 0.4 over ratio rule, here capped at 1. For example, defence 100 against
                // attack 300 gives 0.333, then 1.201, which is capped to 1, so the whole defence
                // is lost.
                multiplierTroopsCountry = troopsCountryEnemy.divide(invasionUnit, 3, RoundingMode.HALF_UP);
                if (multiplierTroopsCountry.compareTo(BigDecimal.ZERO) == 0) {
                    multiplierTroopsCountry = BigDecimal.ONE;
                } else {
                    multiplierTroopsCountry = BigDecimal.valueOf(0.4).divide(multiplierTroopsCountry, 3, RoundingMode.HALF_UP);
                }
            }
            if (multiplierTroopsCountry.compareTo(BigDecimal.ONE) > 0) {
                multiplierTroopsCountry = BigDecimal.ONE;
            }

            // A multiplier above 0.99 means the defence is all but wiped out, which sets the
            // class-wide isArmyLeft flag.
            if (multiplierTroopsCountry.compareTo(new BigDecimal("0.99")) > 0) {
                isArmyLeft = true;
            }

            // The defending list holds copies, so the losses must be applied to the enemy country
            // itself with decArmyUnitByType.
            for (ArmyUnit unit : defendingArmy) {
                BigDecimal lossesCountryUnits = new BigDecimal(unit.getAmount());
                BigDecimal multiplier = lossesCountryUnits.multiply(multiplierTroopsCountry).setScale(0, RoundingMode.HALF_UP);

                // The rounded loss is used only when it does not exceed the unit count. Otherwise
                // the full count is lost.
                if (multiplier.compareTo(lossesCountryUnits) <= 0) {
                    lossesCountryUnits = multiplier;
                }

                BigDecimal unitDefendAfter = BigDecimal.ZERO;
                if (armyEnemyUnitsAfter != null) {
                    for (ArmyUnit item : armyEnemyUnitsAfter) {
                        if (item.getType() == unit.getType()) {
                            unitDefendAfter = new BigDecimal(item.getAmount()).subtract(new BigDecimal(unit.getAmount()));
                        }
                    }
                }
                lossesEnemyInHash.put(unit.getType(), lossesCountryUnits.toBigInteger().add(unitDefendAfter.toBigInteger()));

                //Reducing the size of the defense
                enemy.decArmyUnitByType(unit.getType(), lossesCountryUnits);
            }

            // Uses this class's updateCountryArmy, which hands the country to
            // CountriesController.setMinArmy.
            updateCountryArmy(enemy);

            KievanLog.main("InvasionController -> Players attack resolved, won = " + (playerWin ? 1 : 0) + ", armyLeft = " + (armyLeft ? 1 : 0));

            MessageWithLosses msg;
            // The message stores both loss maps. Its id is linked to the war-end record below so
            // the dialog can find it.
            if (playerWin) {
                msg = new WarWinMessage(enemy.getId(), enemy.getName(), lossesInvasionInHash, lossesEnemyInHash);
            } else {
                msg = new WarLoseMessage(enemy.getId(), enemy.getName(), lossesInvasionInHash, lossesEnemyInHash);
            }
            GameEngineController.getInstance().getMessagesController().addMessage(msg);

            GameEngineController.disableClicks();

            // The dialog data is four lists, one unit per type and in reverse enum order, each
            // tagged with its own fixed country id.
            WarEndDialogItem warEnd = new WarEndDialogItem();
            ArrayList<ArmyUnit> unitsPlayer = new ArrayList<>();
            ArrayList<ArmyUnit> armyBeforePlayer = new ArrayList<>();
            ArrayList<ArmyUnit> unitsEnemy = new ArrayList<>();
            ArrayList<ArmyUnit> armyBeforeEnemy = new ArrayList<>();

            for (int r = ArmyUnitType.values().length - 1; r >= 0; r--) {
                ArmyUnitType type = ArmyUnitType.values()[r];
                unitsPlayer.add(new ArmyUnit(10000, type, String.valueOf(lossesInvasionInHash.get(type)), 0));
                unitsEnemy.add(new ArmyUnit(10002, type, String.valueOf(lossesEnemyInHash.get(type)), 0));

                // The player's before-count is the survivors plus the recorded losses, worked out
                // after the invasion was reduced.
                armyBeforePlayer.add(new ArmyUnit(10001, type, String.valueOf(invasion.getAmountByType(type).add(lossesInvasionInHash.get(type))), 0));
                for (ArmyUnit armyUnit : defendingArmy) {
                    if (armyUnit.getType() == type) {
                        armyBeforeEnemy.add(new ArmyUnit(10003, type, armyUnit.getAmount(), 0));
                        break;
                    }
                }
            }

            // When the scene sent after-lists, they replace the before-lists and are retagged with
            // the matching fixed ids.
            ArrayList<ArmyUnit> after = (ArrayList<ArmyUnit>) armyUnitsAfter;
            if (after != null) {
                for (ArmyUnit unit : after) {
                    unit.setCountryId(10001);
                }
                armyBeforePlayer = after;
            }

            after = (ArrayList<ArmyUnit>) armyEnemyUnitsAfter;
            if (after != null) {
                for (ArmyUnit unit : after) {
                    unit.setCountryId(10003);
                }
                armyBeforeEnemy = after;
            }

            // A random war id from 1 to 1000 that differs only from the current record's id.
            warEnd.setWarId(generateUniqueWarId());
            warEnd.setDaysReturn(invasion.getTotalDays());
            warEnd.setCountryId(enemy.getId());
            warEnd.setInvasionId(invasion.getInvasionId());
            warEnd.setCasualtiesPlayer(unitsPlayer);
            warEnd.setBeforePlayer(armyBeforePlayer);
            warEnd.setBeforeEnemy(armyBeforeEnemy);
            warEnd.setCasualtiesEnemy(unitsEnemy);
            warEnd.setMessageId(msg.getMessageId());

            // Gems are paid only on a win, limited by giveGemsRewardAfterBattle's weekly and
            // same-day rules.
            if (playerWin) {
                giveGemsRewardAfterBattle(enemy, warEnd, gemsReward);
            }

            // The record becomes current before it is saved, so isShowEventFirstStart and
            // removeWarEndDialog act on this battle.
            currentWarEnd = warEnd;
            new WarEndDialogRepository().update(warEnd);
            warEnd.updateUnit();

            UpdatesListener.update(MilitaryActionsUpdated.class);
            UpdatesListener.update(InvasionFinishUpdated.class, invasion);

            // The flag is set on the 3D GameController only when an instance exists.
            if (playerWin) {
                if (GameController.ourInstance() != null) {
                    GameController.ourInstance().isPlayerWin = true;
                }

                // The dialog event is raised only outside Map3DActivity and while no start dialog
                // is pending. isStartDialog then takes the isGL30 value, so in 3D mode the dialog
                // is marked as pending.
                if (!(GameEngineController.getContext() instanceof Map3DActivity) && !GameEngineController.getInstance().isStartDialog) {
                    GameEngineController.getInstance().isStartDialog = GameEngineController.isGL30;

                    // Without isGL30, the record is stored in notGL30Battle and its invasion id is
                    // put in the event bundle.
                    if (!GameEngineController.isGL30) {
                        notGL30Battle.put(warEnd.getInvasionId(), warEnd);
                        GameEngineController.onEvent(EventType.WAR_END, new BundleUtil().id(warEnd.getInvasionId()).get());
                    } else {
                        GameEngineController.onEvent(EventType.WAR_END, null);
                    }
                }

            } else {
                if (GameController.ourInstance() != null) {
                    GameController.ourInstance().isPlayerWin = false;
                }

                // The first lost war adds one volunteers message, and the flag stops it from being
                // sent again.
                if (!isFirstLossWar()) {
                    setFirstLossWar(true);
                    GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
                }

                if (!(GameEngineController.getContext() instanceof Map3DActivity) && !GameEngineController.getInstance().isStartDialog) {
                    GameEngineController.getInstance().isStartDialog = GameEngineController.isGL30;
                    GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
                }

            }

            // the country is angry after any battle, won or lost
            final DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance()
                    .getDiplomacyAsset(enemy.getId());

            // The enemy is angry after any battle, and a new parley date is set 360 days ahead.
            diplomacyAsset.setAngryCountry(true);
            diplomacyAsset.setEndDayParley(CalendarController.getInstance().getAfterCurrentTime(360));
        }

        // No survivors means the army is erased. If the enemy was annexed meanwhile, a message is
        // sent and the full army marches home over its whole original route.
        if (!armyLeft && enemy != null) {
            repository.deleteInTransaction(invasion);
            invasions.remove(invasion);
            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());
        } else if (enemy == null) {
            GameEngineController.getInstance().getMessagesController().
                    addMessage(new WarAlreadyAnnexedMessage(invasion.getTargetCountryId(),
                            getTargetCountryName(invasion.getTargetCountryId())));

            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);
            GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));

            new InvasionRepository().update(invasion);
        } else {
            //The army still alive. Do return the journey
            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());

            // Survivors return over the whole original route length, starting from the day of the
            // battle.
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);
            GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));

            new InvasionRepository().update(invasion);
        }

        // Once no advancing army stands between the player and this country in either direction,
        // its relationship is reset to 5 plus randomBetween(0, 10).
        if (enemy != null && !isPlayerInWarWithCountry(invasion.getTargetCountryId())) {
            enemy.setRelationship(RandomHelper.randomBetween(0, 10) + 5);
        }

        //Update achievements
        AchievementController.getInstance().countPlayerBattle();
        // The battle counter, the map dialog and the war history are updated, and the game is
        // saved, even when no battle was fought.
        CalendarController.getInstance().updateMovementOnMapDialog();

        WarHistoryController warHistoryController = WarHistoryController.getInstance();
        warHistoryController.addWarHistory(invasion.getInvaderCountryId(),
                invasion.getTargetCountryId());

        ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);
    }

    /**
     * A stronger or equal enemy pays 25 gems. Otherwise the player's percentage advantage,
     * rounded, picks the tier. For example, 150 against 100 is 50 percent, which pays 10, and 300
     * against 100 is 200 percent, which pays 5.
     */
    public int getGemsReward(BigDecimal playerPower, BigDecimal enemyPower) {
        int gems;
        if (enemyPower.compareTo(playerPower) >= 0) {
            gems = 25;
        } else {
            int power = playerPower.subtract(enemyPower).multiply(BigDecimal.valueOf(100)).divide(enemyPower, 0, RoundingMode.HALF_EVEN).intValue();
            if (power >= 100) {
                gems = 5;
            } else if (power >= 50) {
                gems = 10;
            } else if (power >= 20) {
                gems = 15;
            } else {
                gems = 20;
            }
        }
        return gems;
    }

    /**
     * Pays gems for a win. The first win against a country needs the current date to be past its
     * last reward date, which is then set 7 days ahead and saved. A later win against the same
     * country on the same day only adds the difference when the new reward is higher.
     */
    public void giveGemsRewardAfterBattle(Country country, WarEndDialogItem warEnd, int gems) {
        final CalendarController calendarController = CalendarController.getInstance();
        WarEndDialogItem prevWarEnd = warEndHashMap.get(country.getId());
        if (calendarController.getCurrentDateTime().after(DateFormatHelper.parseDateCountryUpdate(country.getLastRewardGemsDate()))
                && prevWarEnd == null) {
            country.setLastRewardGemsDate(DateFormatHelper.formatDateCountryUpdate(calendarController.getAfterCurrentTime(7)));
            new CountryRepository().update(country);

            warEnd.setGemsReward(gems);
            PlayerCountry.getInstance().addResourcesByType(IndustryType.GEMS, new BigDecimal(gems));
            warEndHashMap.put(country.getId(), warEnd);

        } else if (prevWarEnd != null && gems > prevWarEnd.getGemsReward()) {
            warEnd.setGemsReward(gems);
            PlayerCountry.getInstance().addResourcesByType(IndustryType.GEMS, new BigDecimal(gems - prevWarEnd.getGemsReward()));
            prevWarEnd.setGemsReward(gems);
            warEndHashMap.put(country.getId(), warEnd);
        }
    }

    /**
     * Settles an attack on the player, or an annexed country's uprising when separatism is true,
     * in which case the passed country is the enemy and its population is not reduced. armyUnits
     * is the player's defending army. The after-lists come from the 3D scene or are null. Allied
     * armies share losses when present and separatism is false.
     */
    synchronized public void resolveOnPlayerBattle(Invasion invasion, boolean separatism, Country country, List<ArmyUnit> armyUnits, List<ArmyUnit> armyUnitsAfter, List<ArmyUnit> armyEnemyUnitsAfter) {

        // alliesFought makes allied armies be checked again at the end.
        boolean playerWin = false, armyLeft = false, alliesFought = false;

        Country enemy;

        // Defense on the country
        if (separatism) {
            // In an uprising the annexed country is passed in directly, because it is no longer a
            // normal country to look up.
            enemy = country;
        } else {

            /* Check whether there still is the country or she was annexed
             */
            enemy = GameEngineController.getInstance().getCountriesController().getCountryById(
                    invasion.getInvaderCountryId());

            // A missing invader is passed on as null here, and the if below then skips the battle.
            CountriesController.getInstance().updateCountryResources(enemy);
            CountriesController.getInstance().updateCountryArmy(enemy);
        }

        if (enemy != null) {

            PlayerCountry playerCountry = PlayerCountry.getInstance();

            /* Calculating loses
             */
            CountryPotentialCalculator potentialCalculator = new CountryPotentialCalculator();

            // Sea access on either side lets warships count in the power sums.
            boolean isSeaAccess = (enemy.isSeaAccess() || playerCountry.isSeaAccess());
            BigDecimal defendTroops = new BigDecimal(potentialCalculator.getMilitaryPotential(armyUnits, true, null, isSeaAccess));

            // Allied units already at the player's country. In an uprising with allies present,
            // the defence is rebuilt from getDefendingArmyForCountry.
            List<ArmyUnit> listArmyUnits = AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(invasion.getTargetCountryId(), true, true);
            if (separatism && listArmyUnits != null && listArmyUnits.size() > 0) {
                defendTroops = new BigDecimal(potentialCalculator.getMilitaryPotential(getDefendingArmyForCountry(playerCountry.getId()), true, null, isSeaAccess));
            }

            /* Calculate military power of the allied troops
             */
            BigDecimal potentialCountryAlly = new BigDecimal(potentialCalculator.getMilitaryPotential(listArmyUnits, false, null, isSeaAccess));

            // The invading army's power, computed with the same sea-access rule as the defence.
            BigDecimal invasionTroops = new BigDecimal(potentialCalculator.getMilitaryPotentialInvasion(invasion, isSeaAccess));

            // Fortification research gives the defence a 20% bonus
            if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_THREE_FORTIFICATION)) {
                // For example, a defence of 500 becomes 600, so an attack of 550 now loses.
                defendTroops = defendTroops.multiply(new BigDecimal(1.2));
            }

            double percentPopulationEnemy;
            double percentPopulationPlayer;

            // The invader must be strictly stronger, so a tie goes to the player.
            if (invasionTroops.compareTo(defendTroops) > 0) { //invasion won

                // The loser loses 1 to 3 percent of population and the winner 0.1 to 1 percent.
                percentPopulationEnemy = RandomHelper.randomBetween(1, 10) / 10.0;
                percentPopulationPlayer = RandomHelper.randomBetween(1, 3);

                playerCountry.getMainResources().setRatingAfterWar(false);
                playerWin = false;
            } else {
                percentPopulationEnemy = RandomHelper.randomBetween(1, 3);
                percentPopulationPlayer = RandomHelper.randomBetween(1, 10) / 10.0;

                playerCountry.getMainResources().setRatingAfterWar(true);
                playerWin = true;
            }

            // In an uprising only the player's population is reduced.
            decreasingCountryPopulation(playerCountry.getPopulationSegments(), percentPopulationPlayer);

            if (!separatism) {
                decreasingCountryPopulation(enemy, percentPopulationEnemy);
            }

            /* List of hashMap with troops losses
             */

            HashMap<ArmyUnitType, BigInteger> lossesPlayersInHash = new HashMap<>(); // Losses of the invading troops

            /* Calculate the losses of the invading troops
             */
            BigDecimal multiplierTroopsPlayer;

            // Losses of the invading army, using the 0.4 over ratio rule capped at 1. With zero
            // defence the invaders lose nothing.
            if (defendTroops.compareTo(BigDecimal.ZERO) == 0) {
                multiplierTroopsPlayer = BigDecimal.ZERO;
            } else {
                multiplierTroopsPlayer = invasionTroops.divide(defendTroops, 3, RoundingMode.HALF_UP);
                if (multiplierTroopsPlayer.compareTo(BigDecimal.ZERO) == 0) {
                    multiplierTroopsPlayer = BigDecimal.ONE;
                } else {
                    multiplierTroopsPlayer = BigDecimal.valueOf(0.4).divide(multiplierTroopsPlayer, 3, RoundingMode.HALF_UP);
                }

                if (multiplierTroopsPlayer.compareTo(BigDecimal.ONE) > 0) {
                    multiplierTroopsPlayer = BigDecimal.ONE;
                }
            }

            // Every unit type is processed whether or not the invasion carries it.
            for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                BigDecimal lossesUnitsPlayer = new BigDecimal(invasion.getAmountByType(armyUnitType))
                        .multiply(multiplierTroopsPlayer).setScale(0, RoundingMode.HALF_UP);
                BigDecimal unitAfter = BigDecimal.ZERO;

                // With 3D results, the scene's change is added to the formula loss, and the total
                // is capped at the after-count shown by the scene.
                if (armyEnemyUnitsAfter != null) {
                    for (ArmyUnit item : armyEnemyUnitsAfter) {
                        if (item.getType() == armyUnitType) {
                            unitAfter = (new BigDecimal(item.getAmount()).subtract(new BigDecimal(invasion.getAmountByType(armyUnitType))));
                            lossesUnitsPlayer = lossesUnitsPlayer.add(unitAfter);

                            if (lossesUnitsPlayer.compareTo(new BigDecimal(item.getAmount())) >= 0) {
                                lossesUnitsPlayer = new BigDecimal(item.getAmount());
                            }
                        }
                    }
                }
                lossesPlayersInHash.put(armyUnitType, lossesUnitsPlayer.toBigInteger());

                // In a normal attack only the formula part comes off the attacking country's own
                // army, because the scene's change is added to the loss and subtracted again here.
                if (!separatism) {
                    // Take the lost units from the attacking country
                    enemy.decArmyUnitByType(armyUnitType, lossesUnitsPlayer.subtract(unitAfter));
                }
            }

            // lossesInvasionInHash holds player losses and lossesAllies holds allied losses. diff,
            // minus and difference track per type the 3D change, the allied share to remove, and
            // the player's own units.
            HashMap<ArmyUnitType, BigInteger> lossesInvasionInHash = new HashMap<>(); // Losses of the player's troops
            HashMap<ArmyUnitType, BigInteger> lossesAllies = new HashMap<>(); // Losses Allies
            ArrayList<HashMap<ArmyUnitType, BigInteger>> warShipLoses = new ArrayList<>();
            HashMap<ArmyUnitType, BigDecimal> diff = new HashMap<>();
            HashMap<ArmyUnitType, BigDecimal> minus = new HashMap<>();
            HashMap<ArmyUnitType, BigDecimal> difference = new HashMap<>();

            /* Calculate the losses of defensive troops
             */
            BigDecimal multiplierTroopsInvasion;

            // Defender losses use the same capped 0.4 over ratio rule, with zero loss against a
            // powerless attack.
            if (invasionTroops.compareTo(BigDecimal.ZERO) == 0) {
                multiplierTroopsInvasion = BigDecimal.ZERO;
            } else {
                multiplierTroopsInvasion = defendTroops.divide(invasionTroops, 3, RoundingMode.HALF_UP);
                if (multiplierTroopsInvasion.compareTo(BigDecimal.ZERO) == 0) {
                    multiplierTroopsInvasion = BigDecimal.ONE;
                } else {
                    multiplierTroopsInvasion = BigDecimal.valueOf(0.4).divide(multiplierTroopsInvasion, 3, RoundingMode.HALF_UP);
                }

                if (multiplierTroopsInvasion.compareTo(BigDecimal.ONE) > 0) {
                    multiplierTroopsInvasion = BigDecimal.ONE;
                }
            }

            // For each defending unit type, this works out the player's own count and the part of
            // the loss that falls on allies.
            for (ArmyUnit unit : armyUnits) {
                BigDecimal defendUnits = new BigDecimal(unit.getAmount());
                BigDecimal defendUnitsMin = new BigDecimal(unit.getAmount());

                // The rounded formula loss is used only when it does not exceed the units present.
                BigDecimal multiplier = defendUnitsMin.multiply(multiplierTroopsInvasion).setScale(0, RoundingMode.HALF_UP);

                if (multiplier.compareTo(defendUnitsMin) <= 0) {
                    defendUnitsMin = multiplier;
                }
                BigDecimal unitAfter = BigDecimal.ZERO;
                BigDecimal troopsDefMin = BigDecimal.ZERO;

                // With 3D results, the after-count of this type is compared with the allied units
                // of the same type.
                if (armyUnitsAfter != null) {
                    for (ArmyUnit item : armyUnitsAfter) {
                        if (item.getType() == unit.getType()) {
                            defendUnits = new BigDecimal(item.getAmount());

                            unitAfter = defendUnits.subtract(new BigDecimal(unit.getAmount()));
                            diff.put(unit.getType(), unitAfter);

                            // defendUnits becomes the after-count minus the allied units.
                            // checkArmy is allied over own, or 1 when no own units are left.
                            for (ArmyUnit alliedUnit : listArmyUnits) {
                                if (alliedUnit.getType() == unit.getType()) {
                                    // Own units of this type without the allied ones
                                    defendUnits = new BigDecimal(item.getAmount())
                                            .subtract(new BigDecimal(alliedUnit.getAmount()));
                                    BigDecimal checkArmy = BigDecimal.ONE;
                                    if (defendUnits.compareTo(BigDecimal.ZERO) > 0) {
                                        checkArmy = (new BigDecimal(alliedUnit.getAmount()))
                                                .divide(defendUnits, 3, RoundingMode.HALF_UP);
                                    }

                                    // Allies fewer than own units take that ratio of the change,
                                    // rounded up. Otherwise they take their share of the
                                    // after-count, or all their units when the change equals the
                                    // after-count.
                                    if (checkArmy.compareTo(BigDecimal.ONE) < 0) {
                                        troopsDefMin = (unitAfter).multiply(checkArmy).setScale(0, RoundingMode.UP);
                                    } else {
                                        // Calculate a multiplier
                                        BigDecimal multiplierAllies;
                                        if (new BigDecimal(item.getAmount()).compareTo(BigDecimal.ZERO) == 0) {
                                            multiplierAllies = BigDecimal.ONE;
                                        } else {
                                            multiplierAllies = (new BigDecimal(alliedUnit.getAmount())).divide(
                                                    new BigDecimal(item.getAmount()), 3, RoundingMode.HALF_UP);
                                        }

                                        if (unitAfter.compareTo(new BigDecimal(item.getAmount())) == 0) {
                                            troopsDefMin = new BigDecimal(alliedUnit.getAmount());
                                        } else {
                                            troopsDefMin = unitAfter.multiply(multiplierAllies).setScale(0, RoundingMode.HALF_UP);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without 3D results, the player's own part of a type is the defending count
                    // minus the allied count of that type.
                    for (ArmyUnit alliU : listArmyUnits) {
                        if (alliU.getType() == unit.getType()) {
                            defendUnits = new BigDecimal(unit.getAmount()).subtract(new BigDecimal(alliU.getAmount()));
                            difference.put(unit.getType(), defendUnits);
                            BigDecimal ownLosses = (difference.get(unit.getType())).multiply(multiplierTroopsInvasion)
                                    .setScale(0, RoundingMode.HALF_UP);

                            if ((unit.getType() != ArmyUnitType.WARSHIP || isSeaAccess) && separatism) {
                                lossesInvasionInHash.put(unit.getType(), ownLosses.toBigInteger());
                            }
                        }
                    }
                }

                // In a normal attack the recorded loss is the formula loss plus the scene's
                // change.
                if (!separatism) {
                    BigDecimal lossUnit = defendUnitsMin.add(unitAfter);
                    lossesInvasionInHash.put(unit.getType(), lossUnit.toBigInteger());
                }

                // minus holds, per type, the share of allied units to remove, to ten decimals.
                // decreaseAlliedArmies uses it below.
                if (troopsDefMin.compareTo(BigDecimal.ZERO) > 0) {
                    for (ArmyUnit alliU : listArmyUnits) {
                        ArmyUnitType type = alliU.getType();
                        if (type == unit.getType()) {
                            minus.put(type, (troopsDefMin).divide(
                                    (new BigDecimal(alliU.getAmount())), 10, RoundingMode.HALF_UP));
                        }
                    }
                } else {
                    minus.put(unit.getType(), BigDecimal.ZERO);
                }

                // difference ends as the player's own units of the type, which later caps the
                // player's shown losses.
                difference.put(unit.getType(), defendUnits);

                // In an uprising, losses come from the player's own units only. Warships count
                // only with sea access.
                if (separatism) {
                    difference.put(unit.getType(), defendUnits);
                    BigDecimal ownLosses = (difference.get(unit.getType())).multiply(multiplierTroopsInvasion).setScale(0, RoundingMode.HALF_UP);

                    if (unit.getType() != ArmyUnitType.WARSHIP || isSeaAccess) {
                        lossesInvasionInHash.put(unit.getType(), ownLosses.toBigInteger());
                    }
                }
            }

            // *************
            // Share the losses between the player's and the allied armies
            // *************

            if (potentialCountryAlly.compareTo(BigDecimal.ZERO) > 0 && !separatism) {
                // Allies are reduced twice: first by the shares from the 3D change, then by the
                // defender multiplier for every unit type. Both calls add into lossesAllies.
                AlliedArmyController.getInstance().decreaseAlliedArmies(lossesAllies, minus, warShipLoses);

                HashMap<ArmyUnitType, BigDecimal> minusEnemy = new HashMap<>();
                for (int t = ArmyUnitType.values().length - 1; t >= 0; t--) {
                    minusEnemy.put(ArmyUnitType.values()[t], multiplierTroopsInvasion);
                }
                AlliedArmyController.getInstance().decreaseAlliedArmies(lossesAllies, minusEnemy, warShipLoses);

                for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                    ArmyUnitType armyUnitType = ArmyUnitType.values()[i];
                    if (difference.get(armyUnitType) != null && difference.get(armyUnitType).compareTo(BigDecimal.ZERO) > 0) {
                        // For types the player holds, the player's amount becomes the current
                        // amount minus the recorded loss plus the allied part. For example, 100
                        // held, 30 lost of which 10 allied, leaves 80.
                        BigDecimal newCount = new BigDecimal(playerCountry.getArmyUnitByType(armyUnitType).getAmount())
                                .subtract(new BigDecimal(lossesInvasionInHash.get(armyUnitType))
                                        .subtract(new BigDecimal(lossesAllies.get(armyUnitType))));

                        playerCountry.setArmyUnitByType(armyUnitType, newCount);
                    } else {
                        // When the player holds none of a type, the allied loss is what gets
                        // reported for it.
                        if (new BigDecimal(lossesAllies.get(armyUnitType)).compareTo(BigDecimal.ZERO) > 0) {
                            lossesInvasionInHash.put(armyUnitType, lossesAllies.get(armyUnitType));
                        }
                    }
                }
                alliesFought = true;
            } else {
                // With no allies involved, or in an uprising, the recorded loss comes straight off
                // the player's army, minus the scene's change when there is one.
                for (int i = ArmyUnitType.values().length - 1; i >= 0; i--) {
                    ArmyUnitType armyUnitType = ArmyUnitType.values()[i];
                    // Remove the lost units from the player's army
                    if (difference.get(armyUnitType) != null) {
                        // Warships are only touched when either side has sea access.
                        if (isSeaAccess || armyUnitType != ArmyUnitType.WARSHIP) {
                            if (lossesInvasionInHash.get(armyUnitType) != null) {
                                if (diff.get(armyUnitType) != null) {
                                    playerCountry.decArmyUnitByType(armyUnitType,
                                            new BigDecimal(lossesInvasionInHash.get(armyUnitType)).subtract(diff.get(armyUnitType)));
                                } else {
                                    playerCountry.decArmyUnitByType(armyUnitType,
                                            new BigDecimal(lossesInvasionInHash.get(armyUnitType)));
                                }
                            }
                        }
                    }
                }
            }

            String playerResult = "";

            // Saved before the outcome, so the uprising message can list fossil resources lost
            // with the country.
            EnumMap<FossilBuildingType, Boolean> playerFossilsBeforeInvasion = GameEngineController.getInstance().getCountriesController()
                    .getAvailableFossilResources(PlayerCountry.getInstance().getId());

            BigDecimal tensionTxt = BigDecimal.ZERO;
            // An independence
            if (separatism) {
                // The tension level is read before a lost uprising frees the country, since the
                // annexation record is needed for it.
                tensionTxt = new BigDecimal(AnnexationController.getInstance().getAnnexedCountryById(enemy.getId()).getRoundedTensityLevel());
                if (!playerWin) {
                    playerResult = "SeparatismLose";
                    AnnexationController.getInstance().freeCountry(enemy.getId(), true);
                } else {
                    playerResult = "SeparatismWin";
                }
            } else {
                if (!playerWin) {
                    int prob2 = 1;
                    enemy.isBarbarian();

                    // The roll chooses between plunder (case 1) and a plain defeat notice (case
                    // 2).
                    int plunder = RandomHelper.randomBetween(1, prob2);
                    switch (plunder) {
                        case 1:
                            MilitaryResources plunderMilitary = playerCountry.getMilitaryResources();
                            BigDecimal limitMilitary = GameEngineController.getInstance().getStorageController().getMaxResourcesInStorages(StorageType.MILITARY);
                            for (int g = MilitaryBuildingType.values().length - 1; g >= 0; g--) {
                                MilitaryBuildingType military = MilitaryBuildingType.values()[g];
                                BigDecimal resource = plunderMilitary.getAmountByType(military);

                                // Only the amount above the military storage limit can be
                                // plundered. The player keeps the limit, and the enemy gets 10 to
                                // 50 percent of the excess. For example, 1500 swords with a limit
                                // of 1000 and a roll of 70 give the enemy 150.
                                if (limitMilitary.compareTo(resource) <= 0) {
                                    BigDecimal plunderRes = resource.subtract(limitMilitary);
                                    playerCountry.getMilitaryResources().setAmountByType(military, resource.subtract(plunderRes));

                                    double plunderResPlayer = plunderRes.doubleValue();
                                    // The roll is between 50 and 90, so 100 minus roll leaves 10
                                    // to 50 percent of the plundered excess.
                                    int rand = RandomHelper.randomBetween(50, 90);
                                    plunderResPlayer = plunderResPlayer * (100 - rand) / 100;

                                    BigDecimal res = BigDecimal.valueOf(plunderResPlayer);
                                    enemy.getMilitaryResources().setAmountByType(military, enemy.getMilitaryResources().getAmountByType(military).add(res));
                                } else if (limitMilitary.compareTo(BigDecimal.ZERO) == 0) { // If the storage is missing pillage all resources
                                    enemy.getMilitaryResources().setAmountByType(military, enemy.getMilitaryResources().getAmountByType(military).add(resource));
                                    playerCountry.getMilitaryResources().setAmountByType(military, BigDecimal.ZERO);
                                }
                            }

                            // Fossil resources follow the same rule against the fossil storage
                            // limit.
                            FossilResources plunderFossil = playerCountry.getFossilResources();
                            BigDecimal limitFossil = GameEngineController.getInstance().getStorageController().getMaxResourcesInStorages(StorageType.FOSSIL);
                            for (int g = FossilBuildingType.values().length - 1; g >= 0; g--) {
                                FossilBuildingType fossil = FossilBuildingType.values()[g];
                                BigDecimal resource = plunderFossil.getAmountByType(fossil);
                                if (limitFossil.compareTo(resource) <= 0) {
                                    BigDecimal plunderRes = resource.subtract(limitFossil);
                                    playerCountry.getFossilResources().setAmountByType(fossil, resource.subtract(plunderRes));

                                    double plunderResPlayer = plunderRes.doubleValue();
                                    int rand = RandomHelper.randomBetween(50, 90);
                                    plunderResPlayer = plunderResPlayer * (100 - rand) / 100;

                                    BigDecimal res = BigDecimal.valueOf(plunderResPlayer);
                                    enemy.getFossilResources().setAmountByType(fossil, enemy.getFossilResources().getAmountByType(fossil).add(res));
                                } else if (limitFossil.compareTo(BigDecimal.ZERO) == 0) { // If the storage is missing pillage all resources
                                    enemy.getFossilResources().setAmountByType(fossil, enemy.getFossilResources().getAmountByType(fossil).add(resource));
                                    playerCountry.getFossilResources().setAmountByType(fossil, BigDecimal.ZERO);
                                }
                            }

                            // Domestic resources follow the same rule against the domestic storage
                            // limit.
                            DomesticResources plunderDomestic = playerCountry.getDomesticResources();
                            BigDecimal limitDomestic = GameEngineController.getInstance().getStorageController().getMaxResourcesInStorages(StorageType.DOMESTIC);
                            for (int g = DomesticBuildingType.values().length - 1; g >= 0; g--) {
                                DomesticBuildingType domestic = DomesticBuildingType.values()[g];
                                BigDecimal resource = plunderDomestic.getAmountByType(domestic);
                                if (limitDomestic.compareTo(resource) <= 0) {
                                    BigDecimal plunderRes = resource.subtract(limitDomestic);
                                    playerCountry.getDomesticResources().setAmountByType(domestic, resource.subtract(plunderRes));

                                    double plunderResPlayer = plunderRes.doubleValue();
                                    int rand = RandomHelper.randomBetween(50, 90);
                                    plunderResPlayer = (plunderResPlayer * (100 - rand) / 100);

                                    BigDecimal res = BigDecimal.valueOf(plunderResPlayer);
                                    enemy.getDomesticResources().setAmountByType(domestic, enemy.getDomesticResources().getAmountByType(domestic).add(res));
                                } else if (limitDomestic.compareTo(BigDecimal.ZERO) == 0) { // If the storage is missing pillage all resources
                                    enemy.getDomesticResources().setAmountByType(domestic, enemy.getDomesticResources().getAmountByType(domestic).add(resource));
                                    playerCountry.getDomesticResources().setAmountByType(domestic, BigDecimal.ZERO);
                                }
                            }

                            MainResources plunderMain = playerCountry.getMainResources();
                            BigDecimal limitGold = GameEngineController.getInstance().getStorageController().getMaxResourcesInStorages(StorageType.GOLD);
                            // Gold is read from the budget and checked against the gold storage
                            // limit. The excess is taken with decResourcesByType.
                            BigDecimal resource = (new BigDecimal(plunderMain.getBudget().doubleValue()));
                            if (limitGold.compareTo(resource) <= 0) {
                                BigDecimal plunderRes = resource.subtract(limitGold);
                                playerCountry.decResourcesByType(OtherResourceType.GOLD, plunderRes);

                                double plunderResPlayer = plunderRes.doubleValue();
                                int rand = RandomHelper.randomBetween(50, 90);
                                plunderResPlayer = plunderResPlayer * (100 - rand) / 100;

                                BigDecimal res = BigDecimal.valueOf(plunderResPlayer);
                                enemy.addResourcesByType(OtherResourceType.GOLD, res);
                            } else if (limitGold.compareTo(BigDecimal.ZERO) == 0) { // If the storage is missing pillage all resources
                                double plunderResPlayer = resource.doubleValue();
                                int rand = RandomHelper.randomBetween(50, 90);
                                plunderResPlayer = plunderResPlayer * (100 - rand) / 100;

                                BigDecimal res = BigDecimal.valueOf(plunderResPlayer);
                                enemy.addResourcesByType(OtherResourceType.GOLD, res);
                                playerCountry.setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);
                            }
                            // Military, fossil and domestic resources of both sides are saved.
                            // Gold goes through the country resource calls instead.
                            new MilitaryResourcesRepository().update(playerCountry.getMilitaryResources());
                            new FossilResourcesRepository().update(playerCountry.getFossilResources());
                            new DomesticResourcesRepository().update(playerCountry.getDomesticResources());

                            new MilitaryResourcesRepository().update(enemy.getMilitaryResources());
                            new FossilResourcesRepository().update(enemy.getFossilResources());
                            new DomesticResourcesRepository().update(enemy.getDomesticResources());
                            // This result string later turns the message type into
                            // WAR_LOSE_PLUNDER.
                            playerResult = "PlayerPlundered";
                            NewspaperController controller = GameEngineController.getInstance().getNewspaperController();
                            NewspaperNews news = new NewspaperNews(controller.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN_PLUNDER, 0,
                                    enemy.getId(), PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null);
                            controller.addNewspaperNews(news);
                            break;

                        case 2:
                            playerResult = "PlayerDefeated";
                            NewspaperController controller2 = GameEngineController.getInstance().getNewspaperController();
                            NewspaperNews news2 = new NewspaperNews(controller2.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN, 0,
                                    enemy.getId(), PlayerCountry.getInstance().getId(), null, null, null, "", 0, null, null);
                            controller2.addNewspaperNews(news2);
                            break;

                        default:
                            break;

                    }
                } else {
                    playerResult = "PlayerWon";

                    // A won defence changes relations with all countries by -2 with the worthy
                    // respect research and by -1 without it, through decRelationAllCountries.
                    if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_TWO_WORTHY_RESPECT)) {
                        CountriesController.getInstance().decRelationAllCountries(-2.0);
                    } else {
                        CountriesController.getInstance().decRelationAllCountries(-1.0);
                    }

                    // Check the mission
                    MissionsController.getInstance().checkMissionForCompletion(MissionType.DEFEND_COUNTRY, MissionType.DEFEND_COUNTRY.toString(), 2);
                }
            }

            MessageWithLosses msg = null;

            // The enemy movement is removed whatever the outcome.
            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());

            // Updating dialog
            WarEndDialogItem warEnd = new WarEndDialogItem();
            ArrayList<ArmyUnit> casualtiesPlayer = new ArrayList<>();
            ArrayList<ArmyUnit> beforePlayer = new ArrayList<>();
            ArrayList<ArmyUnit> casualtiesEnemy = new ArrayList<>();
            ArrayList<ArmyUnit> beforeEnemy = new ArrayList<>();

            for (int r = ArmyUnitType.values().length - 1; r >= 0; r--) {

                ArmyUnitType type = ArmyUnitType.values()[r];

                // Missing types are filled with zero, so the lists and the survivor step below
                // never read null.
                if (!lossesInvasionInHash.containsKey(type)) {
                    lossesInvasionInHash.put(type, BigInteger.ZERO);
                }

                if (!lossesPlayersInHash.containsKey(type)) {
                    lossesPlayersInHash.put(type, BigInteger.ZERO);
                }

                casualtiesPlayer.add(new ArmyUnit(10000, type, String.valueOf(lossesInvasionInHash.get(type)), 0));
                casualtiesEnemy.add(new ArmyUnit(10002, type, String.valueOf(lossesPlayersInHash.get(type)), 0));

                // The enemy's before-count is read from the invasion before survivors are worked
                // out below.
                beforeEnemy.add(new ArmyUnit(10003, type, String.valueOf(invasion.getAmountByType(type)), 0));

                for (ArmyUnit unit : armyUnits) {
                    if (unit.getType() == type) {
                        beforePlayer.add(new ArmyUnit(10001, type, unit.getAmount(), 0));
                        break;
                    }
                }
            }

            // With allies, the player's shown loss for a type becomes the recorded loss minus the
            // allied loss, not below zero and not above the player's own units. This runs after
            // the dialog lists were built, so only the message gets the split numbers.
            if (potentialCountryAlly.compareTo(BigDecimal.ZERO) > 0 && !separatism) {
                for (int g = ArmyUnitType.values().length - 1; g >= 0; g--) {
                    if (lossesAllies.get(ArmyUnitType.values()[g]) != null
                            && lossesAllies.get(ArmyUnitType.values()[g]).compareTo(BigInteger.ZERO) > 0) {
                        BigInteger alliesLosses = (lossesInvasionInHash.get(ArmyUnitType.values()[g]))
                                .subtract(lossesAllies.get(ArmyUnitType.values()[g]));
                        if (alliesLosses.compareTo(BigInteger.ZERO) < 0) {
                            alliesLosses = BigInteger.ZERO;
                        }

                        if (difference.get(ArmyUnitType.values()[g]) != null
                                && alliesLosses.compareTo(difference.get(ArmyUnitType.values()[g]).toBigInteger()) > 0) {
                            alliesLosses = difference.get(ArmyUnitType.values()[g]).toBigInteger();
                        }
                        lossesInvasionInHash.put(ArmyUnitType.values()[g], alliesLosses);
                    }
                }
            }

            // Notification of armies
            if (separatism) {
                // The uprising message records fossil resources lost by comparing availability
                // before and after, and carries the tension level as its amount.
                msg = new SeparatismMessage(enemy, lossesInvasionInHash, lossesPlayersInHash);

                EnumMap<FossilBuildingType, Boolean> playerFossilsAfterInvasion = GameEngineController.getInstance().getCountriesController()
                        .getAvailableFossilResources(PlayerCountry.getInstance().getId());

                ((SeparatismMessage) msg).lostFossilResources = GameEngineController.getInstance().getCountriesController()
                        .getLostFossilResources(playerFossilsBeforeInvasion, playerFossilsAfterInvasion);
                msg.amount = tensionTxt;

            } else {
                // Notification of fighting
                if (playerWin) {
                    msg = new WarWinMessage(enemy.getId(), enemy.getName(),
                            lossesInvasionInHash, lossesPlayersInHash);
                } else {
                    msg = new WarLoseMessage(enemy.getId(), enemy.getName(),
                            lossesInvasionInHash, lossesPlayersInHash);
                }

                // A defence win is WAR_WIN_DEFENCE. A loss is WAR_LOSE_PLUNDER when resources were
                // taken and WAR_LOSE_DEFENCE otherwise.
                if (playerWin) {
                    msg.type = MessageType.WAR_WIN_DEFENCE;
                } else {
                    msg.type = playerResult.equals("PlayerPlundered") ? MessageType.WAR_LOSE_PLUNDER : MessageType.WAR_LOSE_DEFENCE;
                }
            }

            // The decision field stores the outcome: AGREED for a player win, DISAGREED for a
            // loss.
            msg.decision = playerWin ? DecisionType.AGREED : DecisionType.DISAGREED;
            msg.targetCountryId = enemy.getId();
            msg.alliedArmyCasualties = lossesAllies;

            GameEngineController.getInstance().getMessagesController().addMessage(msg);

            // A lost uprising can be the first lost war and then also adds the volunteers message.
            if (!isFirstLossWar() && separatism && !playerWin) {
                setFirstLossWar(true);

                GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
            }

            // Survivors are the invasion counts minus the enemy's recorded losses, not below zero.
            // Any survivor makes the army march home.
            for (ArmyUnitType type : ArmyUnitType.values()) {
                BigInteger count = invasion.getAmountByType(type);

                count = count.subtract(lossesPlayersInHash.get(type));
                count = count.max(BigInteger.ZERO);

                invasion.setAmountByType(type, count);

                if (invasion.getAmountByType(type).compareTo(BigInteger.ZERO) > 0) {
                    armyLeft = true;
                }
            }

            // The scene's lists, when present, replace the before-lists and are retagged with the
            // fixed ids.
            if (armyUnitsAfter != null) {
                beforePlayer = (ArrayList<ArmyUnit>) armyUnitsAfter;
                for (ArmyUnit item : beforePlayer) {
                    item.setCountryId(10001);
                }
            }

            if (armyEnemyUnitsAfter != null) {
                beforeEnemy = (ArrayList<ArmyUnit>) armyEnemyUnitsAfter;
                for (ArmyUnit item : beforeEnemy) {
                    item.setCountryId(10003);
                }
            }

            // Uprisings produce no war-end record. Normal battles store the result and raise the
            // matching event.
            if (!separatism) {
                warEnd.setWarId(generateUniqueWarId());
                warEnd.setDaysReturn(invasion.getTotalDays());
                warEnd.setCountryId(enemy.getId());
                warEnd.setInvasionId(invasion.getInvasionId());
                warEnd.setCasualtiesPlayer(casualtiesPlayer);
                warEnd.setBeforePlayer(beforePlayer);
                warEnd.setBeforeEnemy(beforeEnemy);
                warEnd.setCasualtiesEnemy(casualtiesEnemy);
                warEnd.setMessageId(msg.getMessageId());
                warEnd.setResultWar(playerWin ? 1 : 0);

                // As in resolvePlayersBattle, the record becomes current before it is saved.
                currentWarEnd = warEnd;
                new WarEndDialogRepository().update(warEnd);
                warEnd.updateUnit();

                UpdatesListener.update(InvasionFinishUpdated.class, invasion);
                UpdatesListener.update(MilitaryActionsUpdated.class);

                //Update achievements
                AchievementController.getInstance().countPlayerBattle();

                // isStartDialog takes the isGL30 value before the event, unlike the attack path,
                // which checks it first.
                GameEngineController.getInstance().isStartDialog = GameEngineController.isGL30;

                if (playerWin) {
                    if (GameController.ourInstance() != null) {
                        GameController.ourInstance().isPlayerWin = true;
                    }

                    GameEngineController.onEvent(EventType.WAR_END, null);

                } else {

                    if (GameController.ourInstance() != null) {
                        GameController.ourInstance().isPlayerWin = false;
                    }

                    if (!isFirstLossWar()) {
                        setFirstLossWar(true);
                        GameEngineController.getInstance().getMessagesController().addMessage(new VolunteersMessage(true));
                    }

                    // The lose dialog is skipped while the 3D activity is in front.
                    if (!(GameEngineController.getContext() instanceof Map3DActivity)) {
                        GameEngineController.onEvent(EventType.WAR_END_LOSE, null);
                    }
                }
            }

            if (!(GameEngineController.getContext() instanceof Map3DActivity)) {
                GameEngineController.enableClicks();
            }
        }

        // Survivors go home over the whole original route and are saved. Otherwise the army is
        // erased, which also covers an invader that no longer exists.
        if (armyLeft) {
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);

            new InvasionRepository().update(invasion);

        } else {
            repository.deleteInTransaction(invasion);
            invasions.remove(invasion);
        }

        MissionsController.getInstance().updateChallengeAvailability(MissionType.DEFEND_COUNTRY.toString());


        // Allied armies are checked once they have fought, since the war they came for may be
        // over.
        if (alliesFought) {
            AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        }

        // Raise the relationship enemy
        if (enemy != null && !separatism) {
            // Once the enemy has no army left advancing on the player and the player none on it,
            // its relationship is reset to 5 plus randomBetween(0, 10).
            if (!isPlayerInWarWithCountry(invasion.getInvaderCountryId())) {
                enemy.setRelationship(RandomHelper.randomBetween(0, 10) + 5);
            }
        }

        //Save the results in the history of military operations

        WarHistoryController warHistoryController = WarHistoryController.getInstance();
        // War history records the invader and the target, then the game is saved.
        warHistoryController.addWarHistory(invasion.getInvaderCountryId(), invasion.getTargetCountryId());

        ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);

        // Clicks come back here unless the 3D activity is in front.
        if (!(GameEngineController.getContext() instanceof Map3DActivity)) {
            GameEngineController.enableClicks();
        }
    }

    /**
     * Resolves a battle between two countries that are not the player
     */
    private void resolveEnemyBattle(Invasion invasion) {
        // Settles a battle between two bots. If either country no longer exists, no battle is
        // fought and the army turns back. Annexation deletes the army; any other outcome sends it
        // home.
        int prob1 = 0;

        /* Check whether there still is the country or she was annexed
         */
        Country invaderCountry = CountriesController.getInstance().getCountryById(invasion.getInvaderCountryId());
        Country targetCountry = CountriesController.getInstance().getCountryById(invasion.getTargetCountryId());
        // Both countries must still exist, otherwise the block is skipped and prob1 stays 0.
        if (invaderCountry != null && targetCountry != null) {

            CountriesController.getInstance().updateCountryResources(targetCountry);
            CountriesController.getInstance().updateCountryResources(invaderCountry);

            CountriesController.getInstance().updateCountryArmy(targetCountry);
            CountriesController.getInstance().updateCountryArmy(invaderCountry);

            // Sea access on either side lets warships count in both power sums.
            boolean isSeaAccess = (invaderCountry.isSeaAccess() || targetCountry.isSeaAccess());

            /* Calculate military power
             */
            CountryPotentialCalculator potentialCalculator = new CountryPotentialCalculator();
            // The defence is the target's home army plus any allied army sent to it.
            BigInteger troopsTargetCountry = potentialCalculator.getMilitaryPotential(
                    getDefendingArmyForCountry(invasion.getTargetCountryId()),
                    false,
                    null, isSeaAccess);

            BigInteger troopsTargetCountryAllies = potentialCalculator.getMilitaryPotential(
                    AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(invasion.getTargetCountryId(), false, true),
                    true,
                    null, isSeaAccess);

            BigInteger allTroopsTargetCountry = troopsTargetCountry.add(troopsTargetCountryAllies);

            BigInteger troopsInvasion = potentialCalculator.getMilitaryPotentialInvasion(invasion, isSeaAccess);

            Context context = GameEngineController.getContext();

            String enemyName = ResByName.stringById(invasion.getTargetCountryId());
            String invaderName = ResByName.stringById(invasion.getInvaderCountryId());
            String template;
            double percentPopulationEnemy;
            double percentPopulationPlayer;
            boolean won;

            // Greater than -1 means a tie goes to the attacker.
            if (troopsInvasion.compareTo(allTroopsTargetCountry) > -1) { //invasion won
                percentPopulationEnemy = RandomHelper.randomBetween(1, 10) / 10.0;
                percentPopulationPlayer = RandomHelper.randomBetween(1, 3);
                won = true;

            } else { //invasion lost
                percentPopulationEnemy = RandomHelper.randomBetween(1, 3);
                percentPopulationPlayer = RandomHelper.randomBetween(1, 10) / 10.0;

                won = false;
            }

            // The loser loses 1 to 3 percent of population and the winner 0.1 to 1 percent. For
            // example, when the invader wins, the target loses 1 to 3 percent.
            decreasingCountryPopulation(targetCountry, percentPopulationPlayer);
            decreasingCountryPopulation(invaderCountry, percentPopulationEnemy);

            /* List with losses from enemy units
             */
            HashMap<ArmyUnitType, BigInteger> lossesInvasionInHash = new HashMap<>(); // Losses invasion units
            HashMap<ArmyUnitType, BigInteger> lossesDefenceInHash = new HashMap<>(); // Losses defence units
            HashMap<ArmyUnitType, BigInteger> lossesAllies = new HashMap<>(); // Losses Allies

            // Both powers are turned into BigDecimal through double for the ratios below.
            BigDecimal troopsI =
                    BigDecimal.valueOf(troopsInvasion.doubleValue());

            BigDecimal troopsD =
                    BigDecimal.valueOf(allTroopsTargetCountry.doubleValue());

            /* Calculate the losses of the invading troops
             */
            BigDecimal lossCoef;

            if (troopsD.compareTo(BigDecimal.ZERO) == 0) {
                lossCoef = BigDecimal.ZERO;
            } else {
                // The same 0.4 over ratio rule as the player's battles, here without a cap at 1.
                // The per-type cap below stops losses from exceeding the army.
                lossCoef = troopsI.divide(troopsD, 3, RoundingMode.HALF_UP);
                if (lossCoef.compareTo(BigDecimal.ZERO) == 0) {
                    lossCoef = BigDecimal.ONE;
                } else {
                    lossCoef = BigDecimal.valueOf(0.4).divide(lossCoef, 3, RoundingMode.HALF_UP);
                }
            }

            // The invasion's units are tracked through the invader's own unit list. Losses come
            // off both the invasion and the country's stored amounts.
            for (ArmyUnit unit : invaderCountry.getArmyUnits()) {
                ArmyUnitType type = unit.getType();

                BigDecimal result = new BigDecimal(invasion.getAmountByType(type)).multiply(lossCoef);

                if (result.toBigInteger().compareTo(invasion.getAmountByType(type)) >= 0) {
                    result = new BigDecimal(invasion.getAmountByType(type));
                }

                //Reducing the size of the attack
                BigInteger subtract = invasion.getAmountByType(type).subtract(result.toBigInteger());
                invasion.setAmountByType(type, subtract);
                BigDecimal bigDecimal = new BigDecimal(unit.getAmount());
                bigDecimal = bigDecimal.subtract(result);
                unit.setAmount(String.valueOf(bigDecimal));

                // Losses are recorded only when the player's allied army fought, since only then
                // is a message sent.
                if (troopsTargetCountryAllies.compareTo(BigInteger.ZERO) > 0) {
                    lossesInvasionInHash.put(type, result.toBigInteger()); // HashMap with losses
                }
            }

            /* Calculate the losses of defensive troops
             */
            BigDecimal lossCoefD;

            if (troopsI.compareTo(BigDecimal.ZERO) == 0) {
                lossCoefD = BigDecimal.ZERO;
            } else {
                lossCoefD = troopsD.divide(troopsI, 3, RoundingMode.HALF_UP);
                if (lossCoefD.compareTo(BigDecimal.ZERO) == 0) {
                    lossCoefD = BigDecimal.ONE;
                } else {
                    lossCoefD = BigDecimal.valueOf(0.4).divide(lossCoefD, 3, RoundingMode.HALF_UP);
                }
            }

            // Defender losses are taken from a fresh defending-army copy, but written to the
            // target's real units.
            for (ArmyUnit unit : getDefendingArmyForCountry(targetCountry.getId())) {
                BigDecimal unitCount = new BigDecimal(unit.getAmount());
                BigDecimal unitLoss = unitCount.multiply(lossCoefD);

                if (unitLoss.compareTo(unitCount) <= 0) {

                    unitCount = unitLoss;
                }

                //Reducing the size of the defense
                BigDecimal bigDecimal = new BigDecimal(targetCountry.getArmyUnitByType(unit.getType()).getAmount());
                // The loss is rounded down and never negative before being subtracted from the
                // country's units.
                BigDecimal subtract = bigDecimal.subtract(unitCount.setScale(0, BigDecimal.ROUND_DOWN).max(BigDecimal.ZERO));
                targetCountry.getArmyUnitByType(unit.getType()).setAmount(subtract.toString());

                if (troopsTargetCountryAllies.compareTo(BigInteger.ZERO) > 0) {
                    lossesDefenceInHash.put(unit.getType(), unitCount.toBigInteger()); // HashMap losses
                }
            }
            updateCountryArmy(targetCountry);

            //*************************
            //* Lose a Allies Army
            //*************************

            // The player's allied army took part in the defence
            if (troopsTargetCountryAllies.compareTo(BigInteger.ZERO) > 0) {
                // The player's allied army loses units by the defender multiplier, and a loss
                // report goes to the player.
                boolean isBot = AlliedArmyController.getInstance().decreasePlayerAlliedArmy(lossesAllies, invasion.getTargetCountryId(), lossCoefD);

                MessageWithLosses msg;

                msg = new MessageWithLosses();
                msg.category = MessageCategory.MILITARY;
                msg.type = MessageType.ALLIED_ARMY;
                msg.date = CalendarController.getInstance().getCurrentDate().getTime();
                msg.countryId = targetCountry.getId();
                msg.countryName = targetCountry.getName();
                msg.targetCountryId = invaderCountry.getId();
                msg.allyCountryId = targetCountry.getId();
                // The decision field carries the flag returned by decreasePlayerAlliedArmy.
                msg.decision = isBot ? DecisionType.AGREED : DecisionType.DISAGREED;
                msg.playerCasualties = lossesAllies;  // Losses of the player's allied army
                msg.countryCasualties = lossesInvasionInHash;  // Invasion losses
                msg.alliedArmyCasualties = lossesDefenceInHash;  // Defense losses
                GameEngineController.getInstance().getMessagesController().addMessage(msg);
            }

            // A winning invader either plunders (1) or annexes (2). Annexation is only possible
            // when the no-annexation meeting rule is off and the invader is not barbarian.
            if (won) {

                /* The attackers won over. To resolve the consequences, throw bones
                 */
                if (!GameEngineController.getInstance().getMeetingsController().getNoAnnexations() &&
                        !invaderCountry.isBarbarian()) {
                    prob1 = RandomHelper.randomBetween(1, 2);
                } else {
                    prob1 = RandomHelper.randomBetween(1, 1);
                }
                //*****************************************************
                //Plunder or ANNEXATION
                //*****************************************************

                NewsController controller = GameEngineController.getInstance().getNewsController();

                switch (prob1) {
                    //*************************************************
                    //Plunder
                    //*************************************************
                    case 1:
                        // For each resource, the invader gains 10 to 50 percent of the target's
                        // stock, and then the target's stock is dropped.
                        for (int i = MilitaryBuildingType.values().length - 1; i >= 0; i--) {
                            MilitaryBuildingType armyUnit = MilitaryBuildingType.values()[i];
                            BigDecimal count = targetCountry.getMilitaryResources().getAmountByType(armyUnit);
                            invaderCountry.getMilitaryResources().addAmountByType(armyUnit,
                                    calculatingResourcesPlunderByBot(count));
                        }

                        targetCountry.getMilitaryResources().dropResources();

                        for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
                            DomesticBuildingType armyUnit = DomesticBuildingType.values()[i];
                            BigDecimal count = targetCountry.getDomesticResources().getAmountByType(armyUnit);
                            invaderCountry.getDomesticResources().addAmountByType(armyUnit,
                                    calculatingResourcesPlunderByBot(count));
                        }

                        targetCountry.getDomesticResources().dropResources();

                        for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
                            FossilBuildingType armyUnit = FossilBuildingType.values()[i];
                            BigDecimal count = targetCountry.getFossilResources().getAmountByType(armyUnit);
                            invaderCountry.getFossilResources().addAmountByType(armyUnit,
                                    calculatingResourcesPlunderByBot(count));
                        }
                        targetCountry.getFossilResources().dropResources();

                        // Gold follows the same rule, and the target's gold is set to zero.
                        BigDecimal count = targetCountry.getResourcesByType(OtherResourceType.GOLD);
                        invaderCountry.addResourcesByType(OtherResourceType.GOLD, calculatingResourcesPlunderByBot(count));
                        targetCountry.setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);

                        template = context.getString(R.string.news_countries_peace, invaderName, enemyName);
                        controller.addNews(template, 40);

                        // Both countries and their three resource groups are saved at once.
                        DatabaseRepositoryImpl databaseRepository = new DatabaseRepositoryImpl();
                        databaseRepository.update(invaderCountry);
                        databaseRepository.update(targetCountry);

                        databaseRepository.update(invaderCountry.getMilitaryResources());
                        databaseRepository.update(targetCountry.getMilitaryResources());

                        databaseRepository.update(invaderCountry.getDomesticResources());
                        databaseRepository.update(targetCountry.getDomesticResources());

                        databaseRepository.update(invaderCountry.getFossilResources());
                        databaseRepository.update(targetCountry.getFossilResources());

                        // One of two newspaper items is picked at random for the same plunder.
                        int plunder = RandomHelper.randomBetween(1, 2);
                        switch (plunder) {
                            case 1:
                                NewspaperController controller2 = GameEngineController.getInstance().getNewspaperController();
                                NewspaperNews news2 = new NewspaperNews(controller2.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_WIN_PLUNDER, 0,
                                        invaderCountry.getId(), targetCountry.getId(), null, null, null, "", 0, null, null);
                                controller2.addNewspaperNews(news2);
                                break;

                            case 2:
                                NewspaperController controller3 = GameEngineController.getInstance().getNewspaperController();
                                NewspaperNews news3 = new NewspaperNews(controller3.generateNewNewsId(), 0, 0, NewspaperNewsType.MILITARY_WAR_LOOSE_PLUNDER, 0,
                                        targetCountry.getId(), -1, null, null, null, "", 0, null, null);
                                controller3.addNewspaperNews(news3);
                                break;

                            default:
                                break;

                        }
                        break;

                    //********************************************************
                    //Annexation
                    //********************************************************
                    case 2:
                        // Annexation moves the target's votes, area, sea access and population to
                        // the invader, then deletes the target country.
                        AnnexationController annexationController = AnnexationController.getInstance();
                        annexationController.annex(targetCountry.getId(), invaderCountry.getId(), targetCountry.getName());
                        annexationController.updateAnnexedById(targetCountry.getId(), invaderCountry.getId());
                        invaderCountry.setVotes(invaderCountry.getVotes() + targetCountry.getVotes());
                        invaderCountry.setArea(invaderCountry.getArea().add(targetCountry.getArea()));
                        invaderCountry.setSeaAccess(invaderCountry.isSeaAccess() || targetCountry.isSeaAccess());
                        invaderCountry.addResourcesByType(String.valueOf(OtherResourceType.POPULATION),
                                targetCountry.getResourcesByType(String.valueOf(OtherResourceType.POPULATION)));
                        GameEngineController.getInstance().getCountriesController().deleteCountry(targetCountry.getId());

                        //Notification of annexation
                        template = context.getString(R.string.news_annexation, enemyName);
                        GameEngineController.getInstance().getNewsController().addNews(template, 120);

                        // All missions are re-checked, since a country has disappeared.
                        MissionsController.getInstance().updateAllMissionsAvailability(null);
                        break;

                    default:
                        break;
                }

                KievanLog.main("InvasionController -> Foreign battle resolved, invader won, AI decision = " + prob1);
            } else {

                template = context.getString(R.string.news_countries_peace, invaderName, enemyName);
                GameEngineController.getInstance().getNewsController().addNews(template, 40);

                KievanLog.main("InvasionController -> Foreign battle resolved, invader lost");
            }
        }

        // Movements toward the player's ally were drawn on the map, so the arriving one is
        // removed.
        if (isAlly(invasion.getTargetCountryId())) {
            GameEngineController.getInstance().getMapController().deleteMovement(
                    invasion.getInvasionId(),
                    invasion.getMilitaryAction());
        }
        CalendarController.getInstance().updateMovementOnMapDialog();

        /* Return the surviving troops
         */
        boolean annexationSuccess = (prob1 == 2);
        // An annexation ends the war, so the army is erased and allied armies are checked. In
        // every other case the survivors return over the whole route.
        if (annexationSuccess) {
            repository.deleteInTransaction(invasion);
            invasions.remove(invasion);

            AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        } else {
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);
        }

        // War history is recorded and the game saved even when no battle was fought.
        WarHistoryController warHistoryController = WarHistoryController.getInstance();
        warHistoryController.addWarHistory(invasion.getInvaderCountryId(), invasion.getTargetCountryId());

        ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);
    }

    /**
     * Keeps 10 to 50 percent of the amount, since 100 minus a roll of 50 to 90 is applied. For
     * example, 1000 with a roll of 60 gives 400.
     */
    private BigDecimal calculatingResourcesPlunderByBot(BigDecimal count) {
        double res = count.doubleValue();
        double rand = RandomHelper.randomBetween(50, 90);
        res = res * (100 - rand) / 100;
        return BigDecimal.valueOf(res);
    }

    /**
     * Settles the player's attack on bandits. Robbers fight only land units and other bandits only
     * warships. On a win, loot travels home as a caravan tied to the victory message.
     */
    private void resolvePlayerAgainstBanditsBattle(Invasion invasion) {

        // Only unit types that actually fought can set this.
        boolean armyLeft = false;

        KievanLog.log("Players attack comes to a bandits!");

        /* Check whether there still is the bandits
         */
        Bandits bandits = BanditsController.getInstance().getBanditsById(invasion.getTargetCountryId());
        // If the bandits are already gone, the army simply returns home.
        if (bandits != null) {

            boolean playerWin;
            PlayerCountry playerCountry = PlayerCountry.getInstance();

            /* Compare the military power of both sides
             */
            CountryPotentialCalculator potentialCalculator = new CountryPotentialCalculator();
            List<ArmyUnit> units = bandits.getArmyUnits();
            BigInteger invasionFoo = potentialCalculator.getMilitaryPotentialInvasion(invasion, true);
            BigInteger defenseFooPirates = potentialCalculator.getMilitaryPotential(units, false, null, true);

            // A tie goes to the player. Beating a bandit type that has influence raises the
            // player's rating by 3.
            if (invasionFoo.compareTo(defenseFooPirates) > -1) { //invasion won
                if ((bandits.getType().equals(BanditType.PIRATES_NEAR) && BanditsController.getInstance().isPiratesHaveInfluence()) ||
                        bandits.getType().equals(BanditType.ROBBERS) && BanditsController.getInstance().isRobbersHaveInfluence()) {
                    playerCountry.getMainResources().setRating(playerCountry.getMainResources().getRating() + 3.0);
                }
                playerWin = true;

            } else {
                playerWin = false;
            }

            /* List with losses from player units
             */
            HashMap<ArmyUnitType, BigInteger> lossesInvasionInHash = new HashMap<>(); // Losses invasion units

            /*  Calculate losses to units attacking
             */
            BigDecimal losssesCoeffinent;

            // Despite their names, troopsD holds the player's power and troopsI the bandits'
            // power.
            BigDecimal troopsD =
                    BigDecimal.valueOf(invasionFoo.doubleValue());

            BigDecimal troopsI =
                    BigDecimal.valueOf(defenseFooPirates.doubleValue());

            if (troopsI.compareTo(BigDecimal.ZERO) == 0) {
                losssesCoeffinent = BigDecimal.ZERO;
            } else {
                // The same ratio rule as in the other battles, here with a numerator a hair above
                // 0.4.
                losssesCoeffinent = troopsD.divide(troopsI, 3, RoundingMode.HALF_UP);
                if (losssesCoeffinent.compareTo(BigDecimal.ZERO) == 0) {
                    losssesCoeffinent = BigDecimal.ONE;
                } else {
                    losssesCoeffinent = BigDecimal.valueOf(0.4000000059604644775390625).divide(losssesCoeffinent, 3, RoundingMode.HALF_UP);
                }
            }

            // Types that do not match the bandit kind take no losses and stay with the invasion
            // unchanged.
            for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {

                // Robbers fight only land units, other bandits only warships
                if (!bandits.getType().equals(BanditType.ROBBERS) && armyUnitType.equals(ArmyUnitType.WARSHIP) ||
                        bandits.getType().equals(BanditType.ROBBERS) && !armyUnitType.equals(ArmyUnitType.WARSHIP))
                {
                    BigInteger troops = invasion.getAmountByType(armyUnitType);
                    BigDecimal result = new BigDecimal(troops).multiply(losssesCoeffinent);

                    // Check whether the sum of losses in excess of the sum of the army
                    if (result.toBigInteger().compareTo(troops) >= 0) {
                        // Losses are capped at the units present. Only a fighting type with
                        // survivors keeps the army alive.
                        result = new BigDecimal(invasion.getAmountByType(armyUnitType));
                    } else {
                        armyLeft = true;
                    }

                    lossesInvasionInHash.put(armyUnitType, result.toBigInteger()); // the losses HashMAp

                    //Reducing the size of the attack
                    invasion.setAmountByType(armyUnitType, invasion.getAmountByType(armyUnitType).subtract(result.toBigInteger()));
                }
            }

            // Remove the lost units from the player's army
            for (Map.Entry<ArmyUnitType, BigInteger> type : lossesInvasionInHash.entrySet()) {
                // The player's stored army loses exactly the recorded amounts.
                BigDecimal newCount = new BigDecimal(type.getValue());
                playerCountry.decArmyUnitByType(type.getKey(), newCount);
            }

            HashMap<ArmyUnitType, BigInteger> lossesDefenceInHash = new HashMap<>(); // the losses HashMAp
            /* Calculate the losses of defensive troops
             */
            BigDecimal losssesCoeffinentD;

            BigDecimal troopsD2 =
                    BigDecimal.valueOf(defenseFooPirates.doubleValue());

            BigDecimal troopsI2 =
                    BigDecimal.valueOf(invasionFoo.doubleValue());

            if (troopsI2.compareTo(BigDecimal.ZERO) == 0) {
                losssesCoeffinentD = BigDecimal.ZERO;
            } else {
                losssesCoeffinentD = troopsD2.divide(troopsI2, 3, RoundingMode.HALF_UP);
                if (losssesCoeffinentD.compareTo(BigDecimal.ZERO) == 0) {
                    losssesCoeffinentD = BigDecimal.ONE;
                } else {
                    losssesCoeffinentD = BigDecimal.valueOf(0.4).divide(losssesCoeffinentD, 3, RoundingMode.HALF_UP);
                }
            }

            // Robbers report zero losses for every land unit type
            if (bandits.getType().equals(BanditType.ROBBERS)) {
                // Robbers report every land type, even at zero, so the loot loop below covers each
                // of them.
                for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                    if (!armyUnitType.equals(ArmyUnitType.WARSHIP)) {
                        lossesDefenceInHash.put(armyUnitType, BigInteger.ZERO);
                    }
                }
            }

            // A player win wipes out every bandit unit. A loss removes the defender multiplier's
            // share, capped at the unit count.
            for (ArmyUnit unit : bandits.getArmyUnits()) {
                BigDecimal bigDecimal = new BigDecimal(unit.getAmount());

                if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal result;

                    if (playerWin) {
                        result = bigDecimal;
                    } else {
                        result = bigDecimal.multiply(losssesCoeffinentD);
                    }

                    if (result.compareTo(bigDecimal) <= 0) {
                        bigDecimal = result;
                    }

                    lossesDefenceInHash.put(unit.getType(), bigDecimal.toBigInteger());
                    // The remaining count is rounded down to a whole number.
                    unit.setAmount(String.valueOf(new BigDecimal(unit.getAmount()).subtract(bigDecimal)
                            .setScale(0, BigDecimal.ROUND_DOWN)));
                }
            }

            //Inform the player
            bandits.addArmyUnitsPlayerCasualties(lossesInvasionInHash);

            String banditsName = BanditsController.getInstance().getBanditsNameByType(bandits.getType());
            MessageWithLosses msg;

            if (playerWin) {
                msg = new WarWinMessage(bandits.getBanditsId(), banditsName,
                        lossesInvasionInHash, lossesDefenceInHash);
            } else {
                msg = new WarLoseMessage(bandits.getBanditsId(), banditsName,
                        lossesInvasionInHash, lossesDefenceInHash);
            }
            // The bandit type lets the message show bandit wording.
            msg.banditsType = bandits.getType();

            /* Loot after a won battle
             */
            if (playerWin) {
                TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();
                MilitaryResources andOtherMilitaryResource = new MilitaryResources();
                FossilResources andOtherFossilResources = new FossilResources();
                andOtherFossilResources.dropResources();
                DomesticResources andOtherDomesticResources = new DomesticResources();

                BigDecimal andSilver = BigDecimal.ZERO;
                int andGems;
                boolean isLuck;
                BigDecimal andCurrency;
                BigDecimal andShips = BigDecimal.ZERO;

                // Buy prices of five resource types price a ship in the pirate loot.
                BigDecimal costBuildFossil1 = tradeRatesFactory.getBuyPriceForType("IRON_MINE");
                BigDecimal costBuildFossil2 = tradeRatesFactory.getBuyPriceForType("COPPER_MINE");
                BigDecimal costBuildFossil3 = tradeRatesFactory.getBuyPriceForType("PLUMBUM_MINE");
                BigDecimal costBuildDomestic1 = tradeRatesFactory.getBuyPriceForType("SAWMILL");
                BigDecimal costBuildDomestic2 = tradeRatesFactory.getBuyPriceForType("QUARRY");

                // Loot from robbers: a share of the equipment of their lost units
                if (bandits.getType().equals(BanditType.ROBBERS)) {
                    BigDecimal costMilitary;
                    BigDecimal costEc;
                    // Each robber unit lost is valued at its build cost in shields, helmets,
                    // swords, bows and horses. For example, 10 lost units that each cost 2 swords
                    // add 20 swords before the share below.
                    for (Map.Entry<ArmyUnitType, BigInteger> type : lossesDefenceInHash.entrySet()) {
                        BigDecimal count = new BigDecimal(type.getValue());
                        CostBuild costBuild = ArmyUnitFactory.costBuild(type.getKey());
                        MilitaryResources resource = new MilitaryResources();
                        costMilitary = costBuild.getCost(MilitaryBuildingType.SHIELD);
                        resource.setShields(costMilitary.multiply(count));
                        costMilitary = costBuild.getCost(MilitaryBuildingType.HELMET);
                        resource.setHelmets(costMilitary.multiply(count));
                        costMilitary = costBuild.getCost(MilitaryBuildingType.SWORD);
                        resource.setSwords(costMilitary.multiply(count));
                        costMilitary = costBuild.getCost(MilitaryBuildingType.BOW);
                        resource.setBows(costMilitary.multiply(count));
                        andOtherMilitaryResource.addResources(resource);

                        DomesticResources resource2 = new DomesticResources();
                        costEc = costBuild.getCost(DomesticBuildingType.HORSES);
                        resource2.setHorses(costEc.multiply(count));
                        andOtherDomesticResources.addResources(resource2);
                    }
                    // Only 5-20% of it is taken
                    BigDecimal koef = RandomHelper.randomBetween(new BigDecimal(5), new BigDecimal(20)).divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP);
                    // The shared 5 to 20 percent share is applied to each resource and rounded to
                    // whole units.
                    andOtherMilitaryResource.setShields(andOtherMilitaryResource.getShields().multiply(koef).setScale(0, BigDecimal.ROUND_HALF_UP));
                    andOtherMilitaryResource.setHelmets(andOtherMilitaryResource.getHelmets().multiply(koef).setScale(0, BigDecimal.ROUND_HALF_UP));
                    andOtherMilitaryResource.setSwords(andOtherMilitaryResource.getSwords().multiply(koef).setScale(0, BigDecimal.ROUND_HALF_UP));
                    andOtherMilitaryResource.setBows(andOtherMilitaryResource.getBows().multiply(koef).setScale(0, BigDecimal.ROUND_HALF_UP));

                    andOtherDomesticResources.setHorses(andOtherDomesticResources.getHorses().multiply(koef).setScale(0, BigDecimal.ROUND_HALF_UP));

                    // Silver for every unit the player lost to the bandits
                    for (Map.Entry<ArmyUnitType, Long> type : bandits.getArmyUnitsPlayerCasualties().entrySet()) {
                        // Silver is paid for every unit the player has lost to these robbers so
                        // far: 430 per swordsman, 460 per spearman, 400 per archer, 730 per
                        // horseman and 1600 per siege weapon. Warships pay nothing. For example,
                        // 10 swordsmen and 2 horsemen give 5760.
                        switch (type.getKey()) {
                            case SWORDSMAN:
                                andSilver = andSilver.add(new BigDecimal(430).multiply(new BigDecimal(type.getValue().longValue())));
                                break;

                            case SPEARMAN:
                                andSilver = andSilver.add(new BigDecimal(460).multiply(new BigDecimal(type.getValue().longValue())));
                                break;

                            case ARCHER:
                                andSilver = andSilver.add(new BigDecimal(400).multiply(new BigDecimal(type.getValue().longValue())));
                                break;

                            case HORSEMAN:
                                andSilver = andSilver.add(new BigDecimal(730).multiply(new BigDecimal(type.getValue().longValue())));
                                break;

                            case SIEGE_WEAPON:
                                andSilver = andSilver.add(new BigDecimal(1600).multiply(new BigDecimal(type.getValue().longValue())));
                                break;

                            default:
                                break;
                        }
                    }
                    andCurrency = andSilver.setScale(0, BigDecimal.ROUND_HALF_UP);
                } else { // Loot from pirates
                    // Pirates return 10 to 40 percent of the warships the player has lost to them,
                    // at least one. For example, 20 lost with a factor of 25 return 5.
                    BigDecimal playerLostShips = new BigDecimal((bandits.getArmyUnitsPlayerCasualties().get(ArmyUnitType.WARSHIP)).longValue());
                    BigDecimal factor = new BigDecimal(RandomHelper.randomBetween(10, 40));
                    andShips = playerLostShips.divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP).multiply(factor).setScale(0, BigDecimal.ROUND_HALF_UP);
                    if (andShips.compareTo(BigDecimal.ONE) < 0) {
                        andShips = BigDecimal.ONE;
                    }

                    // The ships not returned, at least one, are paid for in gold instead.
                    BigDecimal playerShipsAfter = new BigDecimal((bandits.getArmyUnitsPlayerCasualties().get(ArmyUnitType.WARSHIP)).longValue()).subtract(andShips);
                    if (playerShipsAfter.compareTo(BigDecimal.ONE) < 0) {
                        playerShipsAfter = BigDecimal.ONE;
                    }

                    // Each unreturned ship is valued at 80 iron, 40 copper, 40 plumbum, 160
                    // sawmill and 120 quarry units at buy prices. The bandits' total costs are
                    // added, the sum is raised by 25 percent, and the fraternity adds another 15
                    // percent.
                    BigDecimal costEp = (costBuildFossil1.multiply(new BigDecimal(80)))
                            .add(costBuildFossil2.multiply(new BigDecimal(40)))
                            .add(costBuildFossil3.multiply(new BigDecimal(40)))
                            .add(costBuildDomestic1.multiply(new BigDecimal(160)))
                            .add(costBuildDomestic2.multiply(new BigDecimal(120)));

                    costEp = costEp.multiply(playerShipsAfter);

                    // plus the total costs of the bandits
                    costEp = costEp.add(new BigDecimal(bandits.getTotalCosts()));

                    // plus 25%
                    costEp = costEp.multiply(new BigDecimal(1.25)).setScale(0, BigDecimal.ROUND_HALF_UP);

                    // The pirate fraternity gives 15% more
                    if (bandits.getType().equals(BanditType.PIRATE_FRATERNITY)) {
                        costEp = costEp.add(costEp.multiply(new BigDecimal(0.15))).setScale(0, BigDecimal.ROUND_HALF_UP);
                    }

                    andCurrency = costEp;
                }


                // The pirate fraternity always gives gems and has a small chance to double all loot
                if (bandits.getType().equals(BanditType.PIRATE_FRATERNITY)) {
                    // The fraternity always gives 50 to 200 gems. A roll below 10 doubles the
                    // ships, gold and gems.
                    andGems = RandomHelper.randomBetween(50, 200);
                    int luck = RandomHelper.randomBetween(1, 100);
                    if (luck < 10) {
                        isLuck = true;
                    } else {
                        isLuck = false;
                    }

                    if (isLuck) {
                        andShips = andShips.multiply(new BigDecimal(2));
                        andCurrency = andCurrency.multiply(new BigDecimal(2));
                        andGems = andGems * 2;
                    }
                } else { // Other bandits give gems in 80% of cases
                    // Other bandits give gems on a roll below 81: 10 to 50 for robbers and 15 to
                    // 50 for other kinds.
                    int luck = RandomHelper.randomBetween(1, 100);
                    if (luck < 81) {
                        if (bandits.getType().equals(BanditType.ROBBERS)) {
                            andGems = RandomHelper.randomBetween(10, 50);
                        } else {
                            andGems = RandomHelper.randomBetween(15, 50);
                        }
                    } else {
                        andGems = 0;
                    }
                    isLuck = false;
                }

                // The bandits are defeated, other armies sent against them return
                BanditsController.getInstance().defeatBandits(bandits.getBanditsId());
                // Once the bandits are beaten, every other army sent against them is recalled.
                for (Invasion item : invasions) {
                    if (item.getTargetCountryId() == bandits.getBanditsId() && item.getInvasionId() != invasion.getInvasionId()) {
                        getInstance().returnInvasionOnBandits(item);
                    }
                }

                //Send loot a caravan to the player
                Caravan caravan = new Caravan();
                // The caravan takes one day more than the army's march out.
                int loot = invasion.getTotalDays() + 1;

                caravan.setDaysLeft(loot);
                caravan.setTotalDays(loot);
                caravan.setIsTrade(0);
                caravan.setCountryId(PlayerCountry.getInstance().getId());
                caravan.setInvasionId(invasion.getInvasionId());
                caravan.setGoldResources(andCurrency.toString());
                caravan.setGems(String.valueOf(andGems));
                caravan.setMilitaryResources(andOtherMilitaryResource);
                caravan.setFossilResources(andOtherFossilResources);
                caravan.setDomesticResources(andOtherDomesticResources);
                caravan.setReturnedShips(andShips.longValue());
                caravan.setLuck(isLuck);
                caravan.setBindToMessage(true);
                // The message is a WarWinMessage in this branch. It is marked as a bandit battle,
                // given the caravan id and saved, so the loot can be claimed through it.
                GameEngineController.getInstance().getCaravanController().sendCaravan(caravan);
                ((WarWinMessage) msg).isBattleAgainstBandits = true;
                ((WarWinMessage) msg).caravanId = caravan.getCaravanId();
                DatabaseHelper.update(((WarWinMessage) msg).getUpdateWarWin());
                new MessagesRepository().update(msg);
                // The bandits' influence may have changed
                Context context = GameEngineController.getContext();
                // The bandits' influence is checked again, since this group has been beaten.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).checkBanditsInfluence();
                }

                // Updating achievements
                if (AchievementController.getInstance().getLocalAchievements().getMilitaryFirstWin() == 0) {

                    // The first-win achievement is granted only while it has not been recorded.
                    AchievementController.getInstance().applyAchievement(AchievementType.MILITARY_FIRST_WIN);
                }

                AchievementController.getInstance().countPlayerBattleWin();

            } else {
                // After a loss the bandits keep their reduced army and added player casualties,
                // and are saved.
                BanditsRepository bandRepo = new BanditsRepository();
                bandRepo.update(bandits);
            }

            GameEngineController.getInstance().getMessagesController().addMessage(msg);

        }

        // An army with no fighting survivors is erased. Otherwise, and whenever the bandits were
        // already gone, it marches home over the whole route with a new map movement.
        if (!armyLeft && bandits != null) {
            repository.deleteInTransaction(invasion);
            invasions.remove(invasion);
        } else {
            // The surviving army returns home
            invasion.setDaysLeft(invasion.getTotalDays());
            invasion.setIsAttack(0);
            GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));
            new InvasionRepository().update(invasion);
        }

        //Update achievements
        AchievementController.getInstance().countPlayerBattle();

        UpdatesListener.update(MilitaryActionsUpdated.class);

        GameEngineController.enableClicks();

        ((BaseActivity) GameEngineController.getContext()).saveGame(true, false);
    }

    /**
     * Pairs the player's power with the other side's for the parley math. Both values are at least
     * 1 when built by createPowerTwoCountry, and the outer class reads the fields directly.
     */
    public class PowerTwoCountry {
        private final BigDecimal playerPower;
        private final BigDecimal countryPower;

        PowerTwoCountry(BigDecimal playerPower, BigDecimal countryPower) {
            this.playerPower = playerPower;
            this.countryPower = countryPower;
        }
    }

    /**
     * Gives the player's name, a live country's name, or the name kept in the annexation record
     * for a country that no longer exists.
     */
    public String getTargetCountryName(int targetCountryId) {
        String result;
        if (targetCountryId == PlayerCountry.getInstance().getId()) {
            result = PlayerCountry.getInstance().getName();
        } else {
            CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
            AnnexationController annexationController = GameEngineController.getInstance().getAnnexationController();

            if (countriesController.getCountryById((long) targetCountryId) != null) {
                result = countriesController.getCountryById((long) targetCountryId).getName();
            } else {
                result = annexationController.getAnnexedCountryById(targetCountryId).getCountryName();
            }
        }
        return result;
    }

    /**
     * Draws random ids from 1 to 1000 until none of the current armies uses it. The ids of deleted
     * armies can come back.
     */
    public int generateUniqueId() {
        int result;
        do {
            result = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(result));

        return result;
    }

    private boolean idNotUnique(int newId) {
        int sizeInvasion = invasions.size();
        for (int i = sizeInvasion - 1; i >= 0; i--) {
            if (newId == invasions.get(i).getInvasionId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws random ids from 1 to 1000 that differ only from the current war-end record's id.
     */
    public int generateUniqueWarId() {
        int result;
        do {
            result = RandomHelper.randomBetween(1, 1000);
        } while (idWarNotUnique(result));

        return result;
    }

    private boolean idWarNotUnique(int newId) {
        if (currentWarEnd == null) {
            return false;
        } else if (newId == currentWarEnd.getWarId()) {
            return true;
        }
        return false;
    }

    /**
     * Marks the current record closed and saves it, so the constructor will not show it again
     * after a restart.
     */
    public void removeWarEndDialog() {
        if (currentWarEnd != null) {
            currentWarEnd.setClose(true);
            new WarEndDialogRepository().update(currentWarEnd);
            currentWarEnd = null;
        }
    }

    public WarEndDialogItem getCurrentWarEnd() {
        return currentWarEnd;
    }

    /**
     * An ally here means the diplomacy asset's defensive alliance flag equals 1.
     */
    public boolean isAlly(int countryId) {
        return DiplomacyController.getInstance().getDiplomacyAsset(countryId).getHasDefensiveAlliance() == 1;
    }

    /**
     * True while either side still has an army advancing on the other. Returning armies do not
     * count.
     */
    public boolean isPlayerInWarWithCountry(int countryId) {
        for (Invasion item : getPlayersAttacks()) {
            if (item.getTargetCountryId() == countryId) {
                return true;
            }
        }
        for (Invasion item : getPlayersDefences()) {
            if (item.getInvaderCountryId() == countryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used after a battle with this country. It builds the defending army and then passes the
     * country to CountriesController.setMinArmy with true.
     */
    public void updateCountryArmy(Country country) {
        boolean anyArmy = false;
        List<ArmyUnit> armyUnits = getDefendingArmyForCountry(country.getId());

        for (ArmyUnit item : armyUnits) {
            BigDecimal amount = new BigDecimal(item.getAmount());

            if (amount.compareTo(BigDecimal.ONE) >= 0 &&
                    !item.getType().equals(ArmyUnitType.SIEGE_WEAPON) &&
                    !item.getType().equals(ArmyUnitType.WARSHIP) &&
                    !PlayerCountry.getInstance().isSeaAccess()) {
                anyArmy = true;
                break;
            } else if (country.getId() != PlayerCountry.getInstance().getId() && amount.compareTo(BigDecimal.ONE) >= 0) {
                anyArmy = true;
                break;
            }
        }

        CountriesController.getInstance().setMinArmy(country, true);
    }

    /**
     * Handles the march home after a 3D battle: losses holds the surviving counts. On a roll below
     * 8 from MathUtils.random(0, 100), each type loses 1 to 10 percent of its count, or 1 unit
     * when that share is at most 1. The loss comes off the map, the invasion and the player's
     * army, and a losses dialog is shown.
     */
    public void backArmy(HashMap<ArmyUnitType, BigInteger> losses, int invasionId) {
        int rand = MathUtils.random(0, 100);
        HashMap<ArmyUnitType, String> units = new HashMap<>();
        Invasion invasion = getInvasionById(invasionId);
        for (Map.Entry<ArmyUnitType, BigInteger> item : losses.entrySet()) {
            units.put(item.getKey(), String.valueOf(item.getValue()));
        }
        Map<ArmyUnitType, String> losesUnits = new EnumMap<>(ArmyUnitType.class);
        if (rand < 8) {
            for (Map.Entry<ArmyUnitType, String> value : units.entrySet()) {
                BigDecimal loss;
                int random = MathUtils.random(1, 10);
                // For example, 50 archers with a roll of 4 lose 2. 30 archers with a roll of 3
                // make 0.9, which becomes 0, so one unit is lost instead.
                loss = new BigDecimal(value.getValue()).divide(BigDecimal.valueOf(100))
                        .multiply(BigDecimal.valueOf(random)).setScale(0, RoundingMode.DOWN);

                if (loss.compareTo(BigDecimal.ONE) > 0) {
                    BigDecimal combo = new BigDecimal(value.getValue());
                    combo = combo.subtract(loss);
                    value.setValue(String.valueOf(combo));
                    losesUnits.put(value.getKey(), String.valueOf(loss));

                    BigInteger startInvasion = invasion.getAmountByType(value.getKey());
                    startInvasion = startInvasion.subtract(loss.toBigInteger());
                    invasion.setAmountByType(value.getKey(), startInvasion);
                    PlayerCountry.getInstance().decArmyUnitByType(value.getKey(), loss);
                } else {
                    BigDecimal combo = new BigDecimal(value.getValue());
                    combo = combo.subtract(BigDecimal.ONE);
                    value.setValue(String.valueOf(combo));
                    losesUnits.put(value.getKey(), String.valueOf(BigInteger.ONE));

                    BigInteger startInvasion = invasion.getAmountByType(value.getKey());
                    startInvasion = startInvasion.subtract(BigInteger.ONE);
                    invasion.setAmountByType(value.getKey(), startInvasion);
                    PlayerCountry.getInstance().decArmyUnitByType(value.getKey(), BigDecimal.ONE);
                }
            }
            // The army turns home and the dialog gets the per-type losses as JSON.
            if (units.size() > 0) {
                startReturnArmy(units, invasionId);
                Bundle bundle = new Bundle();
                bundle.putString("losses", EnumMapToGson.outInstance().getGson().toJson(losesUnits));
                GameEngineController.onEvent(EventType.LOSSES_DIALOG, bundle);
            }
        } else {
            // With at most one battle queued, the game resumes before moving on.
            // getNextSaveDialogTimeWar then shows the next battle or ends the flow.
            if (invasionCount.size() <= 1) {
                CalendarController.getInstance().resumeGame();
                GameEngineController.enableClicks();
            }
            startReturnArmy(units, invasionId);
            getInstance().getNextSaveDialogTimeWar(true);
        }
    }

    /**
     * Despite the name, this settles either side: the player's own attack or an attack on the
     * player. Outside 3D mode the calendar is stopped first. The id must match an army in the
     * list.
     */
    public void startBattleOnPlayer(int key) {
        if (!GameEngineController.isGL30) {
            CalendarController.getInstance().workUpdateDay = false;
            CalendarController.getInstance().stopGame();
        }

        Invasion invasion = getInvasionById(key);

        if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            resolvePlayersBattle(invasion, null, null, null);
        } else {
            resolveOnPlayerBattle(invasion, false, null, getDefendingArmyForPlayerCountry(), null, null);
        }
    }

    /**
     * Turns the army around over its whole route and saves it. The counts in armyHash only decide
     * whether a return movement is drawn. When they are all zero, the record is deleted right
     * after being saved.
     */
    private void startReturnArmy(HashMap<ArmyUnitType, String> armyHash, int invasionId) {
        Invasion invasion = getInvasionById(invasionId);

        MapController.getInstance().deleteMovement(invasion.getInvasionId(), invasion.getMilitaryAction());

        invasion.setDaysLeft(invasion.getTotalDays());
        boolean armyEmpty = true;
        invasion.setIsAttack(0);
        for (Map.Entry<ArmyUnitType, String> value : armyHash.entrySet()) {
            if (new BigDecimal(value.getValue()).compareTo(BigDecimal.ZERO) > 0) {
                GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(invasion));
                armyEmpty = false;

                break;
            }

        }

        new InvasionRepository().update(invasion);
        if (armyEmpty) {
            repository.deleteInTransaction(invasion);
            invasions.remove(invasion);
        }
        UpdatesListener.update(MilitaryActionsUpdated.class);
        CalendarController.getInstance().updateMovementOnMapDialog();
    }

    /**
     * True while any battle is queued for the 3D scene.
     */
    public boolean isPlayerBattleToday() {
        return invasionCount.size() > 0;
    }

    /**
     * Turns back every enemy army advancing on the player. The records are not saved here.
     */
    public void cancelInvasionOnPlayer() {
        for (Invasion invasion : getPlayersDefences()) {
            cancelInvasion(invasion);
        }
        UpdatesListener.update(ParleyWarUpdated.class);
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    /**
     * Adds swordsman volunteers: 100 per barracks minus the player's swordsmen, spearmen and
     * archers, kept between 100 and 300. For example, 5 barracks and 250 troops give 250, and 1
     * barracks with 400 troops gives 100. If there are several barracks entries, the last one's
     * amount is used.
     */
    public BigDecimal countNumberVolunteers() {
        BigDecimal numberBarracks = BigDecimal.ZERO;
        for (ArmyBuilding barracks : PlayerCountry.getInstance().getArmyBuildings()) {
            if (barracks.getType().equals(ArmyBuildType.BARRACKS)) {
                numberBarracks = BigDecimal.valueOf(barracks.getAmount());
            }
        }
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal swordsmen = new BigDecimal(playerCountry.getArmyUnitByType(ArmyUnitType.SWORDSMAN).getAmount());
        BigDecimal spearmen = new BigDecimal(playerCountry.getArmyUnitByType(ArmyUnitType.SPEARMAN).getAmount());
        BigDecimal archers = new BigDecimal(playerCountry.getArmyUnitByType(ArmyUnitType.ARCHER).getAmount());

        BigDecimal countPlayerArmy = swordsmen.add(spearmen).add(archers);

        /* The calculation of the upcoming number of volunteers
         */
        BigDecimal result =
                numberBarracks
                        .multiply(BigDecimal.valueOf(100))
                        .subtract(countPlayerArmy).min(BigDecimal.valueOf(300))
                        .max(BigDecimal.valueOf(100));

        /* Increase the player's troops
         */
        playerCountry.addArmyUnitByType(ArmyUnitType.SWORDSMAN, result);

        return result;
    }

    /**
     * Holds a candidate with a mutable weight, so the religion rule can double it in place before
     * the second sort.
     */
    private class CountryWithWeight {
        Country country;
        int weight;

        private CountryWithWeight(Country country, int weight) {
            this.country = country;
            this.weight = weight;
        }
    }
}
