/*
 * Tracks the player's spy divisions from dispatch to return. It keeps an in-memory list that is
 * loaded once from the division repository, and it writes changes back to the repository.
 * Divisions enter through sendDivision, which gives each one a random id and places an espionage
 * movement on the map. On each game day, dayChangedEvent counts them down, runs one capture roll
 * per mission, delivers a report when the outbound leg ends and removes the division when the
 * return leg ends. Map movements are keyed by division id, so state changes swap or update the
 * matching ESPIONAGE or ESPIONAGE_RETURN movement.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.SpiesFailedMessage;
import com.garvavo.kievanrus.messages.SpiesSucceedMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.SpyReportItem;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.DivisionRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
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
import java.util.List;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SpiesController implements GameControllerObserver {

    /**
     * Created lazily by getInstance and cleared by reset. After a reset, the next getInstance
     * builds a fresh controller that reloads the divisions from the repository.
     */
    private static SpiesController ourInstance;

    private DivisionRepository repository = new DivisionRepository();

    /**
     * Live list of every spy division, both outbound and returning. getSpyDivisions hands it out
     * as is, and the index-based loops below rely on removals keeping the remaining elements in
     * their order.
     */
    private List<Division> spyDivisions;

    private SpiesController() {
        spyDivisions = repository.listAll(DivisionType.SPY);

        // The repository may return null. An empty list lets the later loops and additions run
        // without null checks.
        if (spyDivisions == null) {
            spyDivisions = new ArrayList<>();
        }
    }

    public static SpiesController getInstance() {
        if (ourInstance == null) {
            ourInstance = new SpiesController();
        }
        return ourInstance;
    }

    /**
     * Only the static reference is dropped, so callers that still hold the old instance keep using
     * its list.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<Division> getSpyDivisions() {
        return spyDivisions;
    }

    /**
     * Returns 0 when the country id is unknown. Otherwise it returns the player's distance to the
     * target as computed by CountryDistances with the fixed factor passed here.
     */
    public int getReportTime(int countryId) {
        Country target = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (target != null) {
            return CountryDistances.getDistancePlayer(target.getId(), 0.16666666666666666);
        }
        return 0;
    }

    /**
     * Cost is the power divided by 12, cut by a quarter once the espionage-cost research is
     * finished. The scale argument is the ROUND_HALF_UP constant, which equals 4, so results carry
     * four decimals: power 30 gives 2.5000, or 1.8750 with the research (30 × 0.75 = 22.5, then /
     * 12).
     */
    public BigDecimal getCostPerSpy(int divisionPower) {
        BigDecimal power = new BigDecimal(String.valueOf(divisionPower));
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_ESPIONAGE_COSTS)) {
            power = power.multiply(new BigDecimal(0.75));
        }
        return power.divide(new BigDecimal("12"), BigDecimal.ROUND_HALF_UP, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * There are two dispatch modes. A division aimed at an invasion travels for half the
     * invasion's remaining days, truncated (21 left gives 10). It is refused when fewer than 10
     * days remain or when the invasion is not an attack. A division aimed at a country keeps the
     * daysLeft the caller set, copies it into totalDays and leaves its active flag as the caller
     * set it. If no invasion has the target id, nothing is sent and no message is shown.
     */
    public void sendDivision(Division division) {
        if (division.getTargetInvasionId() != 0) {
            List<Invasion> invasions = GameEngineController.getInstance().getInvasionController().getInvasions();
            for (Invasion next1 : invasions) {
                if (next1.getInvasionId() == division.getTargetInvasionId()) {
                    if (next1.getDaysLeft() < 10 || next1.getIsAttack() == 0) {
                        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.espionage_not_enough_days_left).get());
                        return;
                    } else {
                        division.setDaysLeft((int) (next1.getDaysLeft() / 2d));
                        division.setTotalDays((int) (next1.getDaysLeft() / 2d));
                        division.setType(DivisionType.SPY);
                        division.setIsActive(1);
                        addDivision(division);
                        showSpiesSentDialog();
                        break;
                    }
                }
            }
        } else {
            division.setType(DivisionType.SPY);
            division.setTotalDays(division.getDaysLeft());
            addDivision(division);
            showSpiesSentDialog();
        }
    }

    private void showSpiesSentDialog() {
        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.dialog_spies_dispatched_wait_result).get());
    }

    /**
     * The order matters. The id must be set before saving and before building the movement,
     * because the movement's unique id is the division id, and deleteMovement and getDivisionById
     * match on it later.
     */
    private void addDivision(Division division) {
        division.setId(generateUniqueId());
        repository.save(division);
        spyDivisions.add(division);
        MilitaryAction action = createMilitaryAction(division, MilitaryActionType.ESPIONAGE);
        GameEngineController.getInstance().getMapController().addMovement(action);
    }

    /**
     * Runs the capture check once per mission and returns true when the spies stay hidden. A draw
     * below 200 (150 once the success research is finished) counts as a capture. It also returns
     * false for a null division, and when the target country no longer exists; in that case the
     * outbound movement has already been removed but nothing else changes.
     */
    public boolean checkMissionSuccess(Division division) {
        if (division == null) {
            return false;
        }
        int chance = RandomHelper.randomBetween(0, 1000);
        int risk = 200;
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_ESPIONAGE_SUCCESS)) {
            risk = 150;
        }
        if (chance < risk) {
            GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.ESPIONAGE);

            Country country = GameEngineController.getInstance().getCountriesController().getCountryById(division.getTargetCountryId());
            if (country == null) {
                return false;
            }
            // Being caught cuts the target's relationship by 5%, so 40 becomes 38.
            country.setRelationship(0.95 * country.getRelationship());

            // Losses are a random whole number from 1 up to the whole division, so a capture may
            // wipe it out. With 10 spies and 4 dead, 6 are saved.
            BigDecimal dead = RandomHelper.randomBetween(BigDecimal.ONE, new BigDecimal(division.getAmount())).setScale(0, RoundingMode.HALF_UP);
            BigInteger saved = new BigDecimal(division.getAmount()).subtract(dead).toBigInteger();

            KievanLog.main("SpiesController -> Spies failed, dead = " + dead);

            PlayerCountry player = PlayerCountry.getInstance();
            // Dead spies are deducted from the player's SPIES population segment through the
            // player's resource stock.
            player.decResourcesByType(PopulationSegmentType.SPIES, dead);

            Message m = new SpiesFailedMessage();
            m.category = MessageCategory.ACTION;
            m.type = MessageType.SPIES_FAILED;
            m.date = CalendarController.getInstance().getCurrentDate().getTime();
            m.countryId = country.getId();
            m.countryName = country.getName();
            m.decision = DecisionType.NONE;
            m.dead = dead.toBigInteger();
            m.saved = saved;
            m.invasionId = division.getTargetInvasionId();
            GameEngineController.getInstance().getMessagesController().addMessage(m);

            // The amount string "0" means nobody survived. Otherwise the survivors turn home:
            // daysLeft stays as it stood, so the return takes as long as the outbound leg still
            // had to go, and totalDays is set to the same value.
            division.setAmount(saved.toString());
            if (division.getAmount().equalsIgnoreCase("0")) {
                repository.delete(division.getId());
                spyDivisions.remove(division);
            } else {
                division.setIsActive(0);
                int timeWay = division.getDaysLeft();
                division.setDaysLeft(timeWay);
                division.setTotalDays(timeWay);
                MilitaryAction action = createMilitaryAction(division, MilitaryActionType.ESPIONAGE_RETURN);
                GameEngineController.getInstance().getMapController().addMovement(action);
            }
            // Saves the player's resources, the target country and the division. The division
            // update runs even when the division was deleted above.
            MainResourcesRepository mainResourcesRepository = new MainResourcesRepository();
            mainResourcesRepository.update(player.getMainResources());

            CountryRepository countryRepository = new CountryRepository();
            countryRepository.update(country);

            DivisionRepository divisionRepository = new DivisionRepository();
            divisionRepository.update(division);
            return false;
        }
        return true;
    }

    /**
     * Only the in-memory list is pruned, walking backward so that removals don't shift indices not
     * yet visited. An id of 0 means no invasion and is ignored. Listeners are notified only if
     * something was removed.
     */
    public void deleteSpyOnArmy(int invasionId) {
        if (invasionId == 0)
            return;

        boolean update = false;
        for (int i = spyDivisions.size() - 1; i >= 0; i--) {
            if (spyDivisions.get(i).getTargetInvasionId() == invasionId) {
                spyDivisions.remove(i);
                update = true;
            }
        }
        if (update) {
            UpdatesListener.update(MilitaryActionsUpdated.class);
        }
    }

    /**
     * Sums the amounts of all divisions, outbound and returning, rounded to a whole number.
     */
    public BigDecimal getWorkingSpies() {
        BigDecimal result = BigDecimal.ZERO;

        for (Division division : spyDivisions) {
            result = result.add(new BigDecimal(division.getAmount()));
        }
        return result.setScale(0, RoundingMode.HALF_EVEN);
    }

    /**
     * Derives a random count from a division size: half its absolute value, times a fraction drawn
     * from 0 to 500 and divided by 500, truncated, plus 1. With 20 spies and a draw of 250: 10 ×
     * 0.5 = 5, so the result is 6. The result is at least 1, and endZeroDay compares it with 6.
     */
    private long getAvailableFieldsArmy(BigInteger amountIn) {
        BigDecimal baseArmy = BigDecimal.valueOf(Math.abs(amountIn.doubleValue())).multiply(BigDecimal.valueOf(0.5));
        BigDecimal amount = baseArmy.multiply(BigDecimal.valueOf(RandomHelper.randomBetween(0, 500) / 500d));
        return amount.toBigInteger().longValue() + 1;
    }

    /**
     * Builds one map action per division that still has spies: inactive divisions as returns,
     * active ones as outbound. Empty divisions, and those whose target is unknown, are skipped.
     * The list is filled backward and then reversed, so it ends up in list order.
     */
    public List<MilitaryAction> getActions() {
        List<MilitaryAction> list = new ArrayList<>();
        for (int i = spyDivisions.size() - 1; i >= 0; i--) {
            MilitaryAction militaryAction = null;
            Division division = spyDivisions.get(i);
            if (division.getIsActive() == 0 && new BigDecimal(division.getAmount()).compareTo(BigDecimal.ZERO) > 0) {
                militaryAction = createMilitaryAction(division, MilitaryActionType.ESPIONAGE_RETURN);
            } else if (new BigDecimal(division.getAmount()).compareTo(BigDecimal.ZERO) > 0) {
                militaryAction = createMilitaryAction(division, MilitaryActionType.ESPIONAGE);
            }
            if (militaryAction != null) {
                list.add(militaryAction);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Returns null when the target is neither a live nor an annexed country. A live country's name
     * comes from ResByName by id, while an annexed country uses its stored name. The unique id is
     * the division id, and the finish date is derived from daysLeft.
     */
    private MilitaryAction createMilitaryAction(Division division, MilitaryActionType type) {

        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(division.getTargetCountryId());
        AnnexedCountry annexedCountry = GameEngineController.getInstance().getAnnexationController().getAnnexedCountryById(division.getTargetCountryId());
        if (country == null && annexedCountry == null) {
            return null;
        }
        MilitaryAction action = new MilitaryAction();
        action.setType(type);
        action.setCountryName(country != null ? ResByName.stringById(country.getId()) : annexedCountry.getName());
        action.setCountryId(division.getTargetCountryId());
        action.setInvasionId(division.getTargetInvasionId());
        action.setFinishDate(CalendarController.getInstance().getFormatTime(division.getDaysLeft()));
        action.setUniqueId(division.getId());
        action.setDaysLeft(division.getDaysLeft());
        action.setTotalDays(division.getTotalDays());
        return action;
    }

    /**
     * DEFENCE actions are resolved by invasion id, because their unique id is compared with
     * targetInvasionId. Espionage and return actions are resolved by division id, and any other
     * type yields null.
     */
    public Division getDivision(MilitaryAction militaryAction) {
        if (militaryAction.getType(false) == MilitaryActionType.DEFENCE) {
            return getDefenceById(militaryAction.getUniqueId());
        } else if (militaryAction.getType(false) == MilitaryActionType.ESPIONAGE
                || militaryAction.getType(false) == MilitaryActionType.ESPIONAGE_RETURN) {
            return getDivisionById(militaryAction.getUniqueId());
        }
        return null;
    }

    public Division getDivisionById(int id) {
        for (int i = 0; i < spyDivisions.size(); i++) {
            if (spyDivisions.get(i).getId() == id) {
                return spyDivisions.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first division aimed at the given invasion; several divisions may share one
     * invasion.
     */
    public Division getDefenceById(int id) {
        for (int i = 0; i < spyDivisions.size(); i++) {
            if (spyDivisions.get(i).getTargetInvasionId() == id) {
                return spyDivisions.get(i);
            }
        }
        return null;
    }

    /**
     * Every division with the action's id is sent home. returnSpies ignores divisions that are
     * already returning.
     */
    public void cancelMilitaryAction(MilitaryAction action) {
        for (int i = 0; i < spyDivisions.size(); i++) {
            if (spyDivisions.get(i).getId() == action.getUniqueId()) {
                returnSpies(spyDivisions.get(i));
            }
        }
    }

    /**
     * Recalls every division aimed at the country. Divisions already on their way back are left as
     * they are.
     */
    public void cancelSpiesCampaigns(int countryId) {
        for (int i = 0; i < spyDivisions.size(); i++) {
            if (spyDivisions.get(i).getTargetCountryId() == countryId) {
                returnSpies(spyDivisions.get(i));
            }
        }
    }

    /**
     * Turns an outbound division around, and the return takes as long as the time already
     * travelled: a total of 10 with 7 left gives 3 days home. It then saves the division, replaces
     * the outbound movement with a return movement and notifies listeners.
     */
    private void returnSpies(Division division) {
        if (division.getIsActive() == 1) {
            division.setIsActive(0);
            division.setDaysLeft(division.getTotalDays() - division.getDaysLeft());
            division.setTotalDays(division.getTotalDays());

            DivisionRepository repository = new DivisionRepository();
            repository.update(division);
            GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.ESPIONAGE);
            MilitaryAction action = createMilitaryAction(division, MilitaryActionType.ESPIONAGE_RETURN);
            GameEngineController.getInstance().getMapController().addMovement(action);
            UpdatesListener.update(MilitaryActionsUpdated.class);
        }
    }

    /**
     * Runs when the return leg ends. It removes the division from the repository, the list and the
     * map, then posts news; null is ignored.
     */
    public void endZeroDayReturn(Division division) {
        if (division != null) {
            repository.delete(division.getId());
            spyDivisions.remove(division);
            GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.ESPIONAGE_RETURN);
            GameEngineController.getInstance().getNewsController().addNews(GameEngineController.getContext().getString(R.string.news_spies_are_back), 114);
        }
    }

    /**
     * Runs when the outbound leg ends. Both modes set the division inactive and reset daysLeft to
     * totalDays, so the trip home is as long as the full outbound trip.
     */
    public void endZeroDay(Division division) {
        if (division == null) {
            return;
        }
        GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.ESPIONAGE);

        // spies succeed
        if (division.getTargetInvasionId() == 0) {
            KievanLog.main("SpiesController -> Spies succeed");
            division.setIsActive(0);
            division.setDaysLeft(division.getTotalDays());
            DivisionRepository divisionRepository = new DivisionRepository();
            divisionRepository.update(division);

            // The country's resources and army are refreshed before they are read, so the report
            // shows current figures.
            Country country = CountriesController.getInstance().getCountryById(division.getTargetCountryId());
            if (country != null) {
                CountriesController.getInstance().updateCountryResources(country);
                CountriesController.getInstance().updateCountryArmy(country);
                SpiesSucceedMessage m = new SpiesSucceedMessage();
                m.category = MessageCategory.ACTION;
                m.type = MessageType.SPIES_SUCCEED;
                m.date = CalendarController.getInstance().getCurrentDate().getTime();
                m.countryId = country.getId();
                m.countryName = country.getName();
                m.decision = DecisionType.AGREED;
                m.amount = new BigDecimal(division.getAmount());
                m.report = new ArrayList<>();
                for (int i = 0; i < ArmyUnitType.values().length; i++) {
                    SpyReportItem r = new SpyReportItem();
                    r.type = String.valueOf(ArmyUnitType.values()[i]);
                    r.power = (int) country.getArmyUnitByType(ArmyUnitType.values()[i]).getStrengthWithLevel();
                    r.amount = new BigDecimal(country.getArmyUnitByType(ArmyUnitType.values()[i]).getAmount());
                    m.report.add(r);
                }
                for (int i = 0; i < FossilBuildingType.values().length; i++) {
                    SpyReportItem r = new SpyReportItem();
                    // The "-FACTORY" suffix separates building counts from the resource amounts
                    // further down, which use the same enum names.
                    r.type = FossilBuildingType.values()[i] + "-FACTORY";
                    r.amount = new BigDecimal(country.getFossilBuildingsByType(FossilBuildingType.values()[i]));
                    m.report.add(r);
                }
                for (int i = 0; i < DomesticBuildingType.values().length; i++) {
                    SpyReportItem r = new SpyReportItem();
                    r.type = DomesticBuildingType.values()[i] + "-FACTORY";
                    r.amount = new BigDecimal(country.getDomesticBuildingsByType(DomesticBuildingType.values()[i]));
                    m.report.add(r);
                }
                for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                    SpyReportItem r = new SpyReportItem();
                    r.type = String.valueOf(MilitaryBuildingType.values()[i]);
                    r.amount = country.getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i]);
                    m.report.add(r);
                }
                for (int i = 0; i < FossilBuildingType.values().length; i++) {
                    SpyReportItem r = new SpyReportItem();
                    r.type = String.valueOf(FossilBuildingType.values()[i]);
                    r.amount = country.getFossilResources().getAmountByType(FossilBuildingType.values()[i]);
                    m.report.add(r);
                }
                for (int i = 0; i < DomesticBuildingType.values().length; i++) {
                    SpyReportItem r = new SpyReportItem();
                    r.type = String.valueOf(DomesticBuildingType.values()[i]);
                    r.amount = country.getDomesticResources().getAmountByType(DomesticBuildingType.values()[i]);
                    m.report.add(r);
                }
                // The budget is reported as a single gold item at the end of the report.
                SpyReportItem r = new SpyReportItem();
                r.type = String.valueOf(OtherResourceType.GOLD);
                r.amount = new BigDecimal(String.valueOf(country.getMainResources().getBudget()));
                m.report.add(r);

                GameEngineController.getInstance().getMessagesController().addMessage(m);
                MilitaryAction action = createMilitaryAction(division, MilitaryActionType.ESPIONAGE_RETURN);
                GameEngineController.getInstance().getMapController().addMovement(action);
                // Counts one espionage toward the PERFORM_ESPIONAGE mission.
                MissionsController.getInstance().checkMissionForCompletion(MissionType.PERFORM_ESPIONAGE, MissionType.PERFORM_ESPIONAGE.toString(), 1);
                GameEngineController.getInstance().getNewsController().addNews(GameEngineController.getContext().getString(R.string.news_spies_completed_task), 113);
            }
        } else {
            // spies on an invading army report its forces and return
            division.setIsActive(0);
            division.setDaysLeft(division.getTotalDays());
            DivisionRepository divisionRepository = new DivisionRepository();
            divisionRepository.update(division);

            // In invasion mode, the amount in the report is this random count, not the division
            // size.
            long spyCount = getAvailableFieldsArmy(new BigInteger(division.getAmount()));
            // Runs before the invasion lookup, so other divisions are recalled even if the
            // invasion is gone.
            checkIfReceivedFullData(division, spyCount);

            Invasion invasion = GameEngineController.getInstance().getInvasionController().getInvasionById(division.getTargetInvasionId());
            if (invasion != null) {
                Country attacker = GameEngineController.getInstance().getCountriesController().getCountryById(division.getTargetCountryId());
                if (attacker != null) {
                    SpiesSucceedMessage m = new SpiesSucceedMessage();
                    m.category = MessageCategory.ACTION;
                    m.type = MessageType.SPIES_SUCCEED;
                    m.date = CalendarController.getInstance().getCurrentDate().getTime();
                    m.countryId = attacker.getId();
                    m.countryName = attacker.getName();
                    m.decision = DecisionType.DISAGREED;
                    m.amount = new BigDecimal(spyCount);
                    m.report = new ArrayList<>();
                    m.invasionId = division.getTargetInvasionId();

                    for (int i = 0; i < ArmyUnitType.values().length; i++) {
                        SpyReportItem r = new SpyReportItem();
                        r.type = String.valueOf(ArmyUnitType.values()[i]);
                        r.power = (int) attacker.getArmyUnitByType(ArmyUnitType.values()[i]).getStrengthWithLevel();
                        // Unit strength comes from the attacker's unit levels, but the amounts
                        // come from the invasion's own forces.
                        r.amount = new BigDecimal(invasion.getAmountByType(ArmyUnitType.values()[i]));
                        m.report.add(r);
                    }

                    GameEngineController.getInstance().getMessagesController().addMessage(m);

                    MilitaryAction action = createMilitaryAction(division, MilitaryActionType.ESPIONAGE_RETURN);
                    GameEngineController.getInstance().getMapController().addMovement(action);
                }
            } else {
                // If the invasion is gone, every division aimed at it drops from the list, this
                // one included, and no return movement is added.
                deleteSpyOnArmy(division.getTargetInvasionId());
            }
        }
        CalendarController.getInstance().updateMovementOnMapDialog();
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        boolean update = false;

        for (int i = spyDivisions.size() - 1; i >= 0; i--) {
            if (spyDivisions.size() == 0) {
                break;
            }
            Division division = spyDivisions.get(i);
            List<Division> unvisited = new ArrayList<>(spyDivisions.subList(0, i));

            Country addresseeCountry = GameEngineController.getInstance().getCountriesController().getCountryById(division.getTargetCountryId());

            // If the target country is gone while the spies are outbound, they turn back. Both
            // daysLeft and totalDays become the time already travelled: a total of 10 with 7 left
            // gives 3 and 3.
            if (addresseeCountry == null && division.getIsActive() == 1) {
                GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.ESPIONAGE);
                division.setIsActive(0);
                int daysLeft = division.getDaysLeft();
                division.setDaysLeft(division.getTotalDays() - daysLeft);
                division.setTotalDays(division.getTotalDays() - daysLeft);
                update = true;
            } else {
                // A returning division at 0 days or fewer is home.
                if (division.getIsActive() == 0 && division.getDaysLeft() <= 0) {
                    endZeroDayReturn(division);
                    update = true;
                } else {
                    // The capture roll happens on the day the check counter reads exactly 0.
                    if (division.getIsActive() == 1 && division.getDaysLeftToCheck() == 0) {
                        checkMissionSuccess(division);
                        update = true;
                    }

                    // The outbound leg ends at 1 day left, before the countdown below runs.
                    // endZeroDay resets daysLeft to totalDays, so the same day's countdown already
                    // starts the return leg.
                    if (division.getIsActive() == 1 && division.getDaysLeft() <= 1) {
                        endZeroDay(division);
                        update = true;
                    }

                    // The movement type is chosen from the current active flag, so a division that
                    // turned around today already updates its return movement.
                    if (division.getDaysLeft() >= 0) {
                        division.daysDec();
                        if (division.getIsActive() == 1) {
                            GameEngineController.getInstance().getMapController().updateMovement(division.getId(), MilitaryActionType.ESPIONAGE, division.getDaysLeft());
                        } else {
                            GameEngineController.getInstance().getMapController().updateMovement(division.getId(), MilitaryActionType.ESPIONAGE_RETURN, division.getDaysLeft());
                        }
                    }

                    // The check counter only drops while it is zero or more, so it stops at -1 and
                    // the success roll above fires once per mission, on the day it reads
                    // exactly 0.
                    if (division.getDaysLeftToCheck() >= 0) {
                        division.daysLeftToCheckDec();
                    }
                }
            }
            unvisited.retainAll(spyDivisions);
            i = unvisited.size();
        }
        if (update) {
            UpdatesListener.update(MilitaryActionsUpdated.class);
        }
    }

    /**
     * Spies that can still be sent: the SPIES segment count minus the spies already out.
     */
    public BigDecimal getMaxSpies() {
        BigDecimal segmentMax = PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.SPIES).getCount();
        return segmentMax.subtract(getWorkingSpies());
    }

    // when enough was found, recall the other active spy divisions sent to the same country
    private void checkIfReceivedFullData(Division divFound, long spyCount) {
        // Recalls start at a count of 6 or more. returnSpies only changes fields and never removes
        // elements, so this for-each loop over the list is not disturbed. The found division
        // itself and divisions already returning are skipped.
        if (spyCount >= 6) {
            for (Division division : spyDivisions) {
                if (division.getId() != divFound.getId() && division.getTargetCountryId() == divFound.getTargetCountryId() && division.getIsActive() == 1) {
                    cancelMilitaryAction(createMilitaryAction(division, MilitaryActionType.ESPIONAGE));
                }
            }
        }
    }

    /**
     * Draws ids from 1 to 1000 until one is free in both the spy and the saboteur lists, so the
     * two controllers share one id space.
     */
    public static int generateUniqueId() {
        int id;
        while (true) {
            id = RandomHelper.randomBetween(1, 1000);
            if (!idNotUnique(id)) {
                break;
            }
        }
        return id;
    }

    /**
     * Despite the variable name, it returns true when the id is already taken. Both lists are
     * copied before they are scanned.
     */
    public static boolean idNotUnique(int id) {
        boolean isUnique = false;
        ArrayList<Division> spyDivisions = new ArrayList<>(SpiesController.getInstance().getSpyDivisions());
        ArrayList<Division> saboteurDivisions = new ArrayList<>(SaboteurController.getInstance().getSaboteurDivisions());

        for (int i = 0; i < spyDivisions.size(); i++) {
            if (id == spyDivisions.get(i).getId()) {
                isUnique = true;
                break;
            }
        }
        for (int i = 0; i < saboteurDivisions.size(); i++) {
            if (id == saboteurDivisions.get(i).getId()) {
                isUnique = true;
                break;
            }
        }
        return isUnique;
    }
}
