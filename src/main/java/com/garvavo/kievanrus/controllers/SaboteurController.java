/*
 * Manages the player's saboteur divisions from dispatch to removal, and keeps the in-memory list,
 * the division repository and the map's movement lines in step. sendDivision stores a new division
 * and draws an outbound line. Each dayChangedEvent then runs the one-off failure roll in
 * checkMissionSuccess, settles arrival in endZeroDay and counts the trip down. When a division
 * comes home its amount is cleared and its line removed, and once its cooldown is over it is
 * deleted. Cancellation and a vanished target both turn an active division around, so the way back
 * takes as long as the distance already covered.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DivisionType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.SaboteursFailedMessage;
import com.garvavo.kievanrus.messages.SaboteursSucceedMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.DivisionRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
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

public class SaboteurController implements GameControllerObserver {

    /**
     * Repository whose SABOTEUR rows seed saboteurDivisions; the same instance deletes finished
     * divisions, while updates elsewhere go through fresh DivisionRepository objects.
     */
    private DivisionRepository repository;
    /**
     * In-memory mirror of the persisted saboteur divisions, both outbound (isActive 1) and
     * returning or cooling down (isActive 0); every lookup and the daily tick iterate it.
     */
    private List<Division> saboteurDivisions;

    private static SaboteurController ourInstance;

    private SaboteurController() {
        repository = new DivisionRepository();
        // A null result from the repository becomes an empty list, so later loops and add calls
        // need no null checks.
        saboteurDivisions = repository.listAll(DivisionType.SABOTEUR);
        if (saboteurDivisions == null) {
            saboteurDivisions = new ArrayList<>();
        }
    }

    public static SaboteurController getInstance() {
        if (ourInstance == null) {
            ourInstance = new SaboteurController();
        }
        return ourInstance;
    }

    /**
     * Only drops the singleton; the next getInstance builds a new controller that reloads
     * divisions from the repository.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<Division> getSaboteurDivisions() {
        return saboteurDivisions;
    }

    /**
     * Calculating time for saboteurs to come back
     * Get the distance between countries to be used as duration for saboteurs trip
     *
     * @param countryId - selected country Id
     * @return - trip duration, 0 if the country is not found
     */
    public int getReportTime(int countryId) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country != null) {
            return CountryDistances.getDistancePlayer(country.getId(),
                    0.16666666666666666);
        }
        return 0;
    }

    /**
     * Scans from the end of the list and returns the first positive cooldown for that target, so a
     * target with no cooling division gives 0.
     */
    public int getCooldownTime(int countryId) {
        for (int i = saboteurDivisions.size() - 1; i >= 0; i--) {
            Division division = saboteurDivisions.get(i);
            if (division.getTargetCountryId() == countryId && division.getDaysCooldown() > 0) {
                return division.getDaysCooldown();
            }
        }
        return 0;
    }

    /**
     * Scales the count down by ten, rounded half-up to one decimal, with a floor of 1. For
     * example, 25 gives 2.5, or 1.9 after the research (25 × 0.75 = 18.75, then 1.875 rounds to
     * 1.9), and 5 gives 0.5, which is raised to 1.
     */
    public BigDecimal getCostPerSaboteur(int newCount) {
        BigDecimal newCountBD = new BigDecimal(String.valueOf(newCount));
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_SABOTAGE_COSTS)) {
            newCountBD = newCountBD.multiply(new BigDecimal(0.75));
        }
        BigDecimal result = newCountBD.divide(new BigDecimal("10"), 1, BigDecimal.ROUND_HALF_UP);
        return result.compareTo(BigDecimal.ONE) < 0 ? BigDecimal.ONE : result;
    }

    /**
     * Send saboteurs to selected country
     *
     * @param division type: DivisionType.SABOTEUR
     */
    public void sendDivision(Division division) {
        // Stops before any state changes when the target is unknown, so nothing is saved or drawn
        // for it.
        Country targetCountry = GameEngineController.getInstance().getCountriesController().
                getCountryById(division.getTargetCountryId());
        if (targetCountry == null) {
            return;
        }
        division.setType(DivisionType.SABOTEUR);
        // The id is set before saving and adding so that map movements, getDivisionById and
        // cancellation can all find the division by it.
        division.setId(SpiesController.generateUniqueId());
        repository.save(division);
        saboteurDivisions.add(division);

        // The target was just found, so createMilitaryAction gets a country here and returns a
        // non-null action.
        MilitaryAction action = createMilitaryAction(division, MilitaryActionType.SABOTEUR);
        GameEngineController.getInstance().getMapController().addMovement(action);
    }

    /**
     * Checking Mission Success
     *
     * @return - success (true or false)
     */
    public boolean checkMissionSuccess(Division mission) {
        if (mission == null) {
            return false;
        }
        KievanLog.main("SaboteurController -> checking mission success...");
        Country world = GameEngineController.getInstance().getCountriesController().getCountryById(mission.getTargetCountryId());

        if (world == null) {
            return false;
        }

        if (new BigDecimal(mission.getAmount()).compareTo(BigDecimal.ONE) < 0) {
            return false;
        }

        int xOfValue = 250;
        if (BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FIVE_SABOTAGE_SUCCESS)) {
            xOfValue = 188;
        }

        // Only rolls below xOfValue fail the mission, so the roll decides failure and every roll
        // at or above it returns true. The research lowers that threshold from 250 to 188.
        if (RandomHelper.randomBetween(0, 1000) >= xOfValue) {
            return true;
        }

        // The outbound line is removed first, because on failure the division either dies or gets
        // a fresh return line.
        GameEngineController.getInstance().getMapController().
                deleteMovement(mission.getId(), MilitaryActionType.SABOTEUR);

        PlayerCountry player = PlayerCountry.getInstance();

        Message message = new SaboteursFailedMessage();
        message.category = MessageCategory.ACTION;
        message.type = MessageType.SABOTEURS_FAILED;
        message.date = CalendarController.getInstance().getCurrentDate().getTime();
        message.countryId = world.getId();
        message.countryName = world.getName();
        message.decision = DecisionType.NONE;

        // While at war the whole amount is taken from the player's saboteur population and the
        // message cost is set to -1. In peace only some saboteurs die, and the player also pays
        // gold and loses 5% of relations.
        if (InvasionController.getInstance().isPlayerInWarWithCountry(world.getId())) {
            // at war all saboteurs are lost
            message.dead = new BigInteger(mission.getAmount());
            message.cost = new BigDecimal(-1);
            player.decResourcesByType(PopulationSegmentType.SABOTEURS, new BigDecimal(mission.getAmount()));
            mission.setAmount("0");
        } else {
            world.setRelationship(world.getRelationship() * 0.95);
            // A random number of deaths between 1 and the amount is rounded to a whole number, and
            // the rest are saved. The gold cost is ten per sent saboteur, paid by the player to
            // the target: with 20 sent and 7 dead, 200 gold moves and 13 come back.
            BigDecimal dead = RandomHelper.randomBetween(BigDecimal.ONE, new BigDecimal(mission.getAmount()));
            dead = dead.setScale(0, BigDecimal.ROUND_HALF_UP);
            BigInteger saved = new BigDecimal(mission.getAmount()).subtract(dead).toBigInteger();
            KievanLog.main("SaboteurController -> Saboteurs failed, dead = " + dead);
            BigDecimal cost = new BigDecimal(mission.getAmount()).multiply(BigDecimal.valueOf(10));
            player.decResourcesByType(OtherResourceType.GOLD, cost);
            world.addResourcesByType(OtherResourceType.GOLD, cost);
            player.decResourcesByType(PopulationSegmentType.SABOTEURS, dead);
            mission.setAmount(String.valueOf(saved));
            message.dead = dead.toBigInteger();
            message.saved = saved;
            message.cost = cost;

            // A return line is drawn only if someone survived; a division with amount 0 is left to
            // the daily tick to delete.
            if (saved.compareTo(BigInteger.ZERO) > 0) {
                mission.setDaysLeft(mission.getTotalDays());
                MilitaryAction action = createMilitaryAction(mission, MilitaryActionType.SABOTEUR_RETURN);
                GameEngineController.getInstance().getMapController().addMovement(action);
            }

        }
        // On every failure path the division goes inactive with a full trip of daysLeft, and it is
        // persisted along with the target's changed relationship and gold.
        mission.setIsActive(0);
        mission.setDaysLeft(mission.getTotalDays());
        GameEngineController.getInstance().getMessagesController().addMessage(message);
        new CountryRepository().update(world);
        new DivisionRepository().update(mission);
        UpdatesListener.update(MilitaryActionsUpdated.class);
        return false;
    }

    /**
     * Calculation of total number among saboteurs working
     *
     * @return - total number among saboteurs working
     */
    public BigDecimal getWorkingSaboteurs() {
        BigDecimal saboteurs = BigDecimal.ZERO;
        for (Division d : saboteurDivisions) {
            saboteurs = saboteurs.add(new BigDecimal(d.getAmount()));
        }
        return saboteurs.setScale(0, BigDecimal.ROUND_HALF_EVEN);
    }

    /**
     * Calculation of Max number to send for saboteurs
     *
     * @return - max number to send for saboteurs
     */
    public BigDecimal getMaxSaboteurs() {
        PlayerCountry player = PlayerCountry.getInstance();
        return player.getSegmentByType(PopulationSegmentType.SABOTEURS).getCount().subtract(getWorkingSaboteurs());
    }

    /**
     * Iterates a copy backwards and then reverses the result, so actions come out in list order.
     * Inactive divisions with a positive amount map to SABOTEUR_RETURN, active ones to SABOTEUR,
     * and empty inactive ones are skipped.
     */
    public List<MilitaryAction> getActions() {
        List<MilitaryAction> actions = new ArrayList<>();
        List<Division> saboteurs = new ArrayList<>(saboteurDivisions);
        for (int i = saboteurs.size() - 1; i >= 0; i--) {
            Division division = saboteurs.get(i);
            MilitaryAction action = null;
            if (division.getIsActive() == 0 && new BigDecimal(division.getAmount()).compareTo(BigDecimal.ZERO) > 0) {
                action = createMilitaryAction(division, MilitaryActionType.SABOTEUR_RETURN);
            } else if (division.getIsActive() == 1) {
                action = createMilitaryAction(division, MilitaryActionType.SABOTEUR);
            }
            if (action != null) {
                actions.add(action);
            }
        }
        Collections.reverse(actions);
        return actions;
    }

    /**
     * Builds the map or UI action from the division's current countdown. It returns null when the
     * target is neither an existing nor an annexed country. The display name comes from a resource
     * looked up by country id, or from the annexed country's name.
     */
    private MilitaryAction createMilitaryAction(Division division, MilitaryActionType type) {
        Country countryTo = GameEngineController.getInstance().getCountriesController()
                .getCountryById(division.getTargetCountryId());
        AnnexedCountry annexedCountry = GameEngineController.getInstance().getAnnexationController()
                .getAnnexedCountryById(division.getTargetCountryId());
        if (countryTo == null && annexedCountry == null) {
            return null;
        }
        MilitaryAction targetAction = new MilitaryAction();
        targetAction.setType(type);
        targetAction.setCountryName(countryTo != null ? ResByName.stringById(countryTo.getId()) : annexedCountry.getName());
        targetAction.setCountryId(division.getTargetCountryId());
        targetAction.setFinishDate(CalendarController.getInstance().getFormatTime(division.getDaysLeft()));
        targetAction.setUniqueId(division.getId());
        targetAction.setDaysLeft(division.getDaysLeft());
        targetAction.setTotalDays(division.getTotalDays());
        return targetAction;
    }

    /**
     * Only saboteur action types resolve, and any other type gives null; the action's unique id is
     * the division id set in sendDivision.
     */
    public Division getDivision(MilitaryAction action) {
        if (action.getType(false) != MilitaryActionType.SABOTEUR && action.getType(false) != MilitaryActionType.SABOTEUR_RETURN) {
            return null;
        }
        return getDivisionById(action.getUniqueId());
    }

    public Division getDivisionById(int id) {
        for (int i = saboteurDivisions.size() - 1; i >= 0; i--) {
            if (saboteurDivisions.get(i).getId() == id) {
                return saboteurDivisions.get(i);
            }
        }
        return null;
    }

    /*
     * This method is handling cancellation of saboteur mission
     */
    public void cancelMilitaryAction(MilitaryAction action) {
        for (int i = saboteurDivisions.size() - 1; i >= 0; i--) {
            if (saboteurDivisions.get(i).getId() == action.getUniqueId()) {
                returnSaboteurs(saboteurDivisions.get(i));
            }
        }
    }

    /**
     * Turns back every division aimed at the given country; returnSaboteurs ignores those already
     * inactive.
     */
    public void cancelSaboteursCampaigns(int countryId) {
        for (int i = saboteurDivisions.size() - 1; i >= 0; i--) {
            if (saboteurDivisions.get(i).getTargetCountryId() == countryId) {
                returnSaboteurs(saboteurDivisions.get(i));
            }
        }
    }

    /*
     * This method performs the actual cancellation of the mission
     */
    private void returnSaboteurs(Division division) {
        if (division.getIsActive() == 1) {
            division.setIsActive(0);
            // The way home lasts as long as the part of the trip already travelled: with 10 total
            // days and 3 left, the return takes 7.
            division.setDaysLeft(division.getTotalDays() - division.getDaysLeft());
            division.setTotalDays(division.getTotalDays());
            new DivisionRepository().update(division);
            // The outbound line must be deleted before the SABOTEUR_RETURN line is added for the
            // same division id.
            GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.SABOTEUR);

            MilitaryAction action = createMilitaryAction(division, MilitaryActionType.SABOTEUR_RETURN);

            GameEngineController.getInstance().getMapController().addMovement(action);
            UpdatesListener.update(MilitaryActionsUpdated.class);
        }
    }
    
    /**
     * Settles a successful arrival: it damages one defending unit type of the target and sends the
     * division home. If the target no longer exists, the division just turns back.
     */
    public void endZeroDay(Division division) {
        if (division == null) {
            return;
        }
        KievanLog.main("SaboteurController -> Saboteurs succeed");

        GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.SABOTEUR);

        CountriesController controller = GameEngineController.getInstance().getCountriesController();
        Country world = controller.getCountryById(division.getTargetCountryId());

        if (world != null) {
            // The target's army is refreshed before the defenders are read, so the losses apply to
            // current numbers.
            controller.updateCountryArmy(world);


            BigDecimal numberToDecrease = BigDecimal.ONE;
            List<ArmyUnit> defendingArmy = GameEngineController.getInstance()
                    .getInvasionController().getDefendingArmyForCountry(world.getId());
            // Shuffling makes the damaged unit type random. The loop hits the first defender with
            // a positive amount and then breaks, so at most one type is reduced.
            Collections.shuffle(defendingArmy);
            for (ArmyUnit defender : defendingArmy) {
                division.setArmyUnitType(defender.getType());

                BigDecimal count = new BigDecimal(defender.getAmount());
                if (count.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                BigDecimal countOfDiv = new BigDecimal(division.getAmount());
                // The number of units destroyed is random, from 1 up to the saboteur count divided
                // by the saboteurs needed per unit of that type (rounded half-even, at least 1),
                // and never more than the defender has. With 30 saboteurs and 10 per unit, the
                // roll falls between 1 and 3.
                BigDecimal sab = countOfDiv.divide(BigDecimal.valueOf(ArmyUnitFactory.getSabouterForDestroy(division.getArmyUnitType())), 0, RoundingMode.HALF_EVEN);

                numberToDecrease = RandomHelper.randomBetween(BigDecimal.ONE, sab.max(BigDecimal.ONE));
                if (numberToDecrease.compareTo(count) > 0) {
                    numberToDecrease = new BigDecimal(count.toString());
                }
                world.decArmyUnitByType(division.getArmyUnitType(), numberToDecrease);
                break;
            }
            InvasionController.getInstance().updateCountryArmy(world);
            SaboteursSucceedMessage message = new SaboteursSucceedMessage(world, numberToDecrease, division.getArmyUnitType());
            GameEngineController.getInstance().getMessagesController().addMessage(message);

            // return them from target
            division.setIsActive(0);
            // A success gives a full-length return trip and counts toward the PERFORM_SABOTAGE
            // mission.
            division.setDaysLeft(division.getTotalDays());

            MissionsController.getInstance().checkMissionForCompletion(
                    MissionType.PERFORM_SABOTAGE,
                    MissionType.PERFORM_SABOTAGE.toString(), 1);

            String text = GameEngineController.getContext().getString(R.string.news_saboteurs_completed_task);
            GameEngineController.getInstance().getNewsController().addNews(text, 112);
        } else {
            // return them from target
            division.setIsActive(0);
            // When the target vanished, both the remaining and the total days become the days
            // already travelled, so the return line's progress starts from zero.
            int days = division.getDaysLeft();
            division.setDaysLeft(division.getTotalDays() - days);
            division.setTotalDays(division.getTotalDays() - days);
        }

        MilitaryAction action = createMilitaryAction(division, MilitaryActionType.SABOTEUR_RETURN);
        GameEngineController.getInstance().getMapController().addMovement(action);

        new DivisionRepository().update(division);
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    @Override
    public synchronized void dayChangedEvent(Date day) {
        /*
         * When saboteurs succeed, they are automatically sent back
         */
        for (int i = saboteurDivisions.size() - 1; i >= 0; i--) {
            Division division = saboteurDivisions.get(i);
            Country country = GameEngineController.getInstance().getCountriesController()
                    .getCountryById(division.getTargetCountryId());

            boolean invasionDefeated = false;

            // An active division whose target no longer exists is turned around here and skips the
            // rest of this tick's steps.
            if (country == null && division.getIsActive() == 1) {

                GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.SABOTEUR);
                division.setIsActive(0);
                int daysLeft = division.getDaysLeft();
                division.setDaysLeft(division.getTotalDays() - daysLeft);
                division.setTotalDays(division.getTotalDays() - daysLeft);
                GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(division, MilitaryActionType.SABOTEUR_RETURN));
                continue;
            }
            // The failure roll runs only on the tick when the check counter reads 0. If it fails,
            // the flag skips this tick's countdown, because the failed division was just given a
            // full return trip.
            if (division.getIsActive() == 1 && division.getDaysLeftToCheck() == 0) {
                checkMissionSuccess(division);
                if (division.getIsActive() == 0) {
                    invasionDefeated = true;
                }
            }

            // Arrival fires when one day or less is left. After it, the division is inactive with
            // a fresh return countdown, which the block below then starts to count down.
            if (division.getIsActive() == 1 && division.getDaysLeft() <= 1) {
                endZeroDay(division);
            }

            if (division.getDaysLeft() > 0 && !invasionDefeated) {
                division.daysDec();
                if (division.getIsActive() == 1) {
                    GameEngineController.getInstance().getMapController().updateMovement(
                            division.getId(),
                            MilitaryActionType.SABOTEUR,
                            division.getDaysLeft());
                } else {
                    GameEngineController.getInstance().getMapController().updateMovement(
                            division.getId(),
                            MilitaryActionType.SABOTEUR_RETURN,
                            division.getDaysLeft());
                }
            }
            // Cooldown reaching zero from 1 refreshes the countries screen, so targets become
            // selectable again at that moment.
            if (division.getDaysCooldown() == 1) {
                division.daysCooldownDec();
                UpdatesListener.updateFrag(CountriesActivity.class);
            } else if (division.getDaysCooldown() > 0) {
                division.daysCooldownDec();
            }
            // The check counter is not decremented once it is negative, which keeps the roll from
            // repeating after its day.
            if (division.getDaysLeftToCheck() >= 0) {
                division.daysLeftToCheckDec();
            }
            // Message if saboteurs go back
            if (division.getIsActive() == 0 && division.getDaysLeft() <= 0) {
                if (new BigDecimal(division.getAmount()).compareTo(BigDecimal.ZERO) > 0) {
                    division.setAmount("0");
                    String text = GameEngineController.getContext().getString(R.string.news_saboteurs_are_back);
                    GameEngineController.getInstance().getNewsController().addNews(text, 111);
                    UpdatesListener.update(MilitaryActionsUpdated.class);
                }
                if (!division.isDeletedMovementLine()) {
                    GameEngineController.getInstance().getMapController().deleteMovement(division.getId(), MilitaryActionType.SABOTEUR_RETURN);
                    division.setDeletedMovementLine(true);
                }
            }

            // deleting division itself when countdown is not on and division amount = 0
            if (division.getIsActive() == 0 && division.getDaysCooldown() <= 0
                    && new BigDecimal(division.getAmount()).compareTo(BigDecimal.ZERO) <= 0) {
                repository.delete(division.getId());
                saboteurDivisions.remove(division);
            }
        }
    }
}
