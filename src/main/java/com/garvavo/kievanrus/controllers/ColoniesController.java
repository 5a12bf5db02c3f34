/*
 * Keeps the game's colonies and the player's colonizations in memory, loads them from repositories
 * on first use, and persists every change. A colonization moves through preparation, travel and
 * exploration. dayChangedEvent drives it one day at a time through updateColonization, and
 * exploration ends in a random success roll. Each day may also let a bot country take a reachable
 * free colony. Colonizing, capturing, giving or selling a colony changes the owner's area, sea
 * access and population, then updates the libGDX map model and notifies listeners through
 * UpdatesListener. The colony and colonization lists are shared by all methods, and the singleton
 * holds them until reset.
 */
package com.garvavo.kievanrus.controllers;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.ColonyConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.ColonizationStage;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.fragments.ColoniesMapFragment;
import com.garvavo.kievanrus.interfaces.ColonyUpdated;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.messages.ColonizationResultMessage;
import com.garvavo.kievanrus.models.Colonization;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.ColonizationRepository;
import com.garvavo.kievanrus.repository.ColonyRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

public class ColoniesController implements GameControllerObserver {

    /**
     * Colony list loaded once in the constructor. Lookups scan it, and ownership changes edit its
     * elements in place and save them through ColonyRepository.
     */
    private List<Colony> colonies;
    /**
     * Colonizations, both running and finished. Finished ones have daysLeft below zero until the
     * next dayChangedEvent removes them, which is why most lookups filter on daysLeft >= 0.
     */
    private List<Colonization> colonizations;
    private static ColoniesController ourInstance;

    /**
     * Pairs a bot country with its distance to a target colony, so candidates can be sorted
     * nearest first in resolveColonizationByOtherCountry.
     */
    private class CountryWithWeight {

        private CountryWithWeight(Country country, int weight) {
            this.country = country;
            this.weight = weight;
        }

        Country country;
        int weight;
    }

    /**
     * Both repositories answer null when nothing is stored. In that case a default colony set is
     * built and saved, and an empty colonization list is used.
     */
    public ColoniesController() {
        ColonyRepository colonyRepository = new ColonyRepository();
        ColonizationRepository colonizationRepository = new ColonizationRepository();

        colonies = colonyRepository.listAll();
        colonizations = colonizationRepository.listAll();
        if (colonies == null) {
            colonies = loadDefaultColonies(true);
        }
        if (colonizations == null) {
            colonizations = new ArrayList<>();
        }
        // Reports the player's current colony count as a Crashlytics custom key. The same key is
        // refreshed whenever the player gains or loses a colony.
        FirebaseCrashlytics.getInstance().setCustomKey("Колоний игрока", getColoniesByColonizerId(PlayerCountry.getInstance().getId()).size());
    }

    /**
     * Lazy singleton: the first call builds the controller and loads from the repositories, and
     * later calls reuse it.
     */
    public static ColoniesController getInstance() {
        if (ourInstance == null) {
            ourInstance = new ColoniesController();
        }
        return ourInstance;
    }

    /**
     * Clears the static instance, so the next getInstance builds a fresh controller and reloads
     * its state from the repositories.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<Colony> getColonies() {
        return colonies;
    }

    public Colony getColonyById(int colonyId) {
        if (colonies == null) {
            return null;
        }
        // Scans from the end and returns the first match; returns null for an id not in the list.
        for (int i = colonies.size() - 1; i >= 0; i--) {
            if (colonies.get(i).getId() == colonyId) {
                return colonies.get(i);
            }
        }
        return null;
    }

    public List<Colonization> getColonizations() {
        return colonizations;
    }

    public Colonization getColonizationById(int invasionId) {
        if (colonizations == null) {
            return null;
        }
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            // Only running colonizations match, so a finished one with daysLeft -1 is not returned
            // even before it is removed.
            if (colonizations.get(i).getColonizationId() == invasionId && colonizations.get(i).getDaysLeft() >= 0) {
                return colonizations.get(i);
            }
        }
        return null;
    }

    public boolean isColonyColonizing(int colonyId) {
        // True while a running colonization targets this colony. Used to block starting a second
        // one and to exclude the colony from bot colonization.
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            if (colonizations.get(i).getTargetColonyId() == colonyId && colonizations.get(i).getDaysLeft() >= 0) {
                return true;
            }
        }
        return false;
    }

    public Colonization getColonizationByColonyId(int colonyId) {
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            if (colonizations.get(i).getTargetColonyId() == colonyId && colonizations.get(i).getDaysLeft() >= 0) {
                return colonizations.get(i);
            }
        }
        return null;
    }

    /**
     * Returns null when a running colonization already targets the colony, and also when no colony
     * has this id. Otherwise it returns the matching colony.
     */
    public Colony isStartColonizationAlready(int colonyId) {
        Colony result = null;
        for (Colonization colonization : colonizations) {
            if (colonization.getTargetColonyId() == colonyId && colonization.getDaysLeft() >= 0) {
                return result;
            }
        }
        for (int i = colonies.size() - 1; i >= 0; i--) {
            if (colonies.get(i).getId() == colonyId) {
                result = colonies.get(i);
            }
        }
        return result;
    }

    /**
     * Colony must be in the colony list, because getColonyById on its id is dereferenced below.
     */
    public void startColonizationByPlayer(Colony colony, long mercenaries) {
        Colonization colonization = new Colonization();
        colonization.setColonizationId(generateUniqueColonizationId());
        colonization.setMercenariesQuantity(mercenaries);
        colonization.setStage(ColonizationStage.PREPARATION);
        colonization.setTargetColonyId(colony.getId());

        // Example: prepare time 10 and distance 5 give daysLeft 15. With an exploration time of
        // 15, totalDays is 30.
        int daysLeft = colony.getPrepareTime() + ColonyConstants.getDistanceFromCountryToColony(PlayerCountry.getInstance().getId(), colonization.getTargetColonyId());
        int totalDays = daysLeft + getColonyById(colonization.getTargetColonyId()).getExplorationTime();
        // daysLeft counts only the current stage. updateColonization sets it again to the distance
        // and then to the exploration time as the stages change, while totalDays keeps the full
        // span.
        colonization.setDaysLeft(colony.getPrepareTime());
        colonization.setTotalDays(totalDays);
        colonizations.add(colonization);
        // Adds the map movement before saving. Its type comes from the PREPARATION stage set
        // above.
        GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(colonization));

        ColonizationRepository colonizationRepository = new ColonizationRepository();
        colonizationRepository.save(colonization);

        // Refreshes every attached ColoniesMapFragment so the colony shows as being colonized.
        // Requires the context to be a BaseActivity, or the cast throws.
        List<Fragment> fragments = ((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof ColoniesMapFragment) {
                ((ColoniesMapFragment) fragment).refresh();
            }
        }
    }

    public boolean isColonizationPossibleByPlayer(int targetColonyId) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        MapController mapController = GameEngineController.getInstance().getMapController();

        // Reachable by sea only when the player has sea access and the colony's sea flag is 1.
        // Otherwise land reachability from the map controller decides.
        return (playerCountry.isSeaAccess() && ColonyConstants.sea[targetColonyId] == 1) || mapController.isColonizationPossibleByLand(targetColonyId);
    }

    /**
     * Builds a new list each call, so callers can change it without touching the stored colonies.
     */
    public List<Colony> getColoniesByColonizerId(int colonizedBy) {
        List<Colony> colonies = new ArrayList<>();
        for (Colony colony : this.colonies) {
            if (colony.getColonizedById() == colonizedBy) {
                colonies.add(colony);
            }
        }
        return colonies;
    }

    public List<MilitaryAction> getActions() {
        List<MilitaryAction> actions = new ArrayList<>();
        // Collects in reverse and then reverses again, so the returned actions follow the order of
        // the colonization list.
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            Colonization colonization = colonizations.get(i);
            if (colonization.getDaysLeft() >= 0) {
                actions.add(createMilitaryAction(colonization));
            }
        }

        Collections.reverse(actions);
        return actions;
    }

    private MilitaryAction createMilitaryAction(Colonization colonization) {
        MilitaryAction militaryAction = new MilitaryAction();
        // Colony ids are shifted by 300 in the action's country id. For example, colony 5 becomes
        // 305.
        militaryAction.setCountryId(colonization.getTargetColonyId() + 300);
        militaryAction.setInvasionId(colonization.getColonizationId());
        militaryAction.setUniqueId(colonization.getColonizationId());
        // Only the three stage values are mapped. Any other stage leaves the action type unset.
        switch (colonization.getStage()) {
            case PREPARATION:
                militaryAction.setType(MilitaryActionType.COLONIZATION_PREPARATION);
                break;
            case ON_WAY:
                militaryAction.setType(MilitaryActionType.COLONIZATION_ON_WAY);
                break;
            case EXPLORATION:
                militaryAction.setType(MilitaryActionType.COLONIZATION_EXPLORATION);
                break;
        }
        militaryAction.setCountryName(GameEngineController.getContext().getString(R.string.colonization_unknown));
        // The finish date uses daysLeft of the current stage, while the action's daysLeft uses the
        // colonization's total remaining days.
        militaryAction.setFinishDate(CalendarController.getInstance().getFormatTime(colonization.getDaysLeft()));
        militaryAction.setDaysLeft(colonization.getTotalDaysLeft());
        militaryAction.setTotalDays(colonization.getTotalDays());
        return militaryAction;
    }

    public List<Colony> getFreeColonies() {
        List<Colony> freeColonies = new ArrayList<>();
        for (int i = colonies.size() - 1; i >= 0; i--) {
            Colony colony = colonies.get(i);
            if (!colony.isColonized()) {
                freeColonies.add(colony);
            }
        }
        return freeColonies;
    }

    public List<Colony> getColonizedColonies() {
        List<Colony> colonizedColonies = new ArrayList<>();
        for (int i = colonies.size() - 1; i >= 0; i--) {
            Colony colony = colonies.get(i);
            if (colony.isColonized()) {
                colonizedColonies.add(colony);
            }
        }
        return colonizedColonies;
    }

    /**
     * Runs once per game day, synchronized so day processing for this controller does not overlap.
     * The loop runs backwards so removing an element does not shift the ones still to visit. A
     * colonization is removed in the same tick that its EXPLORATION stage sets daysLeft to -1. Bot
     * colonization is tried after all player colonizations advance.
     */
    @Override
    public synchronized void dayChangedEvent(Date date) {
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            Colonization colonization = colonizations.get(i);
            updateColonization(colonization, false);
            if (colonization.getDaysLeft() < 0) {
                ColonizationRepository colonizationRepository = new ColonizationRepository();
                colonizationRepository.deleteInTransaction(colonization);
                colonizations.remove(colonization);
            }
        }
        resolveColonizationByOtherCountry();
    }

    /**
     * Each call either advances or decrements a stage. A stage whose counter reaches 0 switches on
     * the next call, so a stage of N days takes N+1 calls. For example, 2 becomes 1, then 0, then
     * the next stage. Counters below 0 are ignored. With endFunctionality true, a result dialog
     * event is also sent when exploration ends; dayChangedEvent passes false.
     */
    public void updateColonization(Colonization colonization, boolean endFunctionality) {
        KievanLog.log("Colonization, colonyId=" + colonization.getTargetColonyId() + ", stage=" + colonization.getStage() + " " + colonization.getDaysLeft() + " days left");
        if (colonization.getDaysLeft() == 0) {
            Resources resources;
            switch (colonization.getStage()) {
                case PREPARATION:
                    colonization.setStage(ColonizationStage.ON_WAY);
                    // Travel time is the same distance table used when the colonization was
                    // created.
                    int daysLeft = ColonyConstants.getDistanceFromCountryToColony(PlayerCountry.getInstance().getId(), colonization.getTargetColonyId());
                    colonization.setDaysLeft(daysLeft);
                    ColonizationRepository colonizationRepository = new ColonizationRepository();
                    colonizationRepository.update(colonization);
                    // Moves the map movement and updates the open movement dialog so the shown
                    // remaining time follows the new stage.
                    GameEngineController.getInstance().getMapController().updateMovement(colonization.getColonizationId(), MilitaryActionType.COLONIZATION_ON_WAY, colonization.getTotalDaysLeft());
                    CalendarController.getInstance().updateMovementOnMapDialog();
                    break;
                case ON_WAY:
                    colonization.setStage(ColonizationStage.EXPLORATION);
                    daysLeft = getColonyById(colonization.getTargetColonyId()).getExplorationTime();
                    colonization.setDaysLeft(daysLeft);
                    colonizationRepository = new ColonizationRepository();
                    colonizationRepository.update(colonization);
                    GameEngineController.getInstance().getMapController().updateMovement(colonization.getColonizationId(), MilitaryActionType.COLONIZATION_ON_WAY, colonization.getTotalDaysLeft());
                    CalendarController.getInstance().updateMovementOnMapDialog();
                    break;
                case EXPLORATION:
                    // Resolves the outcome first, then marks the colonization finished with -1.
                    // The success check below reads the colony's colonized flag, which the roll
                    // set.
                    resolveColonizationByPlayer(colonization);
                    colonization.setDaysLeft(-1);
                    colonizationRepository = new ColonizationRepository();
                    colonizationRepository.update(colonization);
                    GameEngineController.getInstance().getMapController().deleteMovement(colonization.getColonizationId(), MilitaryActionType.COLONIZATION_ON_WAY);
                    boolean success = getColonyById(colonization.getTargetColonyId()).isColonized();
                    if (success && endFunctionality) {
                        resources = GameEngineController.getContext().getResources();
                        String message = resources.getString(R.string.colonization_success);
                        GameEngineController.onEvent(EventType.COLONIZATION_DETAIL_INFO, new BundleUtil().mes(message).id(colonization.getColonizationId()).get());
                    } else if (endFunctionality) {
                        resources = GameEngineController.getContext().getResources();
                        String message = resources.getString(R.string.colonization_fail);
                        GameEngineController.onEvent(EventType.COLONIZATION_DETAIL_INFO, new BundleUtil().mes(message).id(colonization.getColonizationId()).get());
                    }
                    // Refreshes map fragments so the colony's new owner or free state is drawn.
                    // Requires a BaseActivity context.
                    List<Fragment> fragments = ((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof ColoniesMapFragment) {
                            ((ColoniesMapFragment) fragment).refresh();
                        }
                    }
                    break;
            }
            // Military-action listeners are notified only on stage transitions. Plain countdown
            // days update just the map movement.
            UpdatesListener.update(MilitaryActionsUpdated.class);
        } else if (colonization.getDaysLeft() > 0) {
            colonization.decDays();
            GameEngineController.getInstance().getMapController().updateMovement(colonization.getColonizationId(), MilitaryActionType.COLONIZATION_ON_WAY, colonization.getTotalDaysLeft());
        }
    }

    /**
     * Power is a random roll between 0 and 50000 plus the mercenaries sent. Finished research
     * raises it by 20%, and the attempt succeeds above 30000. Example: a roll of 20000 with 6000
     * mercenaries gives 26000 and fails, but with the research it gives 31200 and succeeds.
     */
    private void resolveColonizationByPlayer(Colonization colonization) {
        long power = RandomHelper.randomBetween(0, 50000);
        power += colonization.getMercenariesQuantity();
        if (BigResearchController.getInstance().isFinish(BigResearchType.COLONIZATION_THREE_CONFIDENCE_SUCCESS)) {
            power = (int) (power * 1.2);
        }
        if (power > 30000L) {
            colonizeColony(colonization.getTargetColonyId(), PlayerCountry.getInstance().getId());
            GameEngineController.getInstance().getMessagesController().addMessage(new ColonizationResultMessage(MessageType.COLONIZATION_SUCCESS, colonization.getTargetColonyId()));
            // Checks the colonize mission at both levels 1 and 2 after each success.
            MissionsController.getInstance().checkMissionForCompletion(MissionType.COLONIZE, MissionType.COLONIZE.toString(), 1);
            MissionsController.getInstance().checkMissionForCompletion(MissionType.COLONIZE, MissionType.COLONIZE.toString(), 2);
            GameEngineController.getInstance().getNewsController().addNews(GameEngineController.getContext().getString(R.string.news_colonialists_expanded_boundaries), 110);
            // Refreshes the Crashlytics custom keys describing the player's colonies, sea access,
            // population, available resources and area after the gain.
            FirebaseCrashlytics.getInstance().setCustomKey("Колоний игрока", getColoniesByColonizerId(PlayerCountry.getInstance().getId()).size());
            FirebaseCrashlytics.getInstance().setCustomKey("Доступ к морю", PlayerCountry.getInstance().isSeaAccess());
            FirebaseCrashlytics.getInstance().setCustomKey("Население страны", PlayerCountry.getInstance().getMainResources().getPopulation().toString());
            FirebaseCrashlytics.getInstance().setCustomKey("Список доступных ресурсов", CountriesController.getInstance().getAvailableFossilString(PlayerCountry.getInstance().getId()));
            FirebaseCrashlytics.getInstance().setCustomKey("Площадь страны", PlayerCountry.getInstance().getArea().toString());
        } else {
            KievanLog.log("Colonization, failure colonization colonyId=" + colonization.getTargetColonyId());
            GameEngineController.getInstance().getMessagesController().addMessage(new ColonizationResultMessage(MessageType.COLONIZATION_FAIL, colonization.getTargetColonyId()));
            GameEngineController.getInstance().getNewsController().addNews(GameEngineController.getContext().getString(R.string.news_colonialists_failed), 109);
        }
    }

    private void resolveColonizationByOtherCountry() {
        KievanLog.log("ColoniesController resolveColonizationByOtherCountry()");
        // Bot colonization happens only on days when randomInWideRange(10000) returns below 30.
        if (RandomHelper.randomInWideRange(10000) < 30) {
            // The countries are copied so the local list can be read without affecting the
            // controller's own list.
            List<Country> countries = new ArrayList<>(GameEngineController.getInstance().getCountriesController().getCountries());
            List<Colony> colonies = getColoniesAvailableForColonization();
            if (countries.isEmpty() || colonies.isEmpty()) {
                return;
            }
            KievanLog.log("ColoniesController resolveColonizationByOtherCountry() colonization by bot");
            int randomColonyPosition = RandomHelper.randomBetween(0, colonies.size() - 1);
            Colony colony = colonies.get(randomColonyPosition);
            // If the map controller reports the colony as not reachable by land, only countries
            // with sea access become candidates.
            boolean seaColonyOnly = !GameEngineController.getInstance().getMapController().isColonizationPossibleByLand(colony.getId());
            KievanLog.log("ColoniesController resolveColonizationByOtherCountry() colonyId=" + colony.getId());
            List<CountryWithWeight> countriesWithWeight = new ArrayList<>();
            for (int i = countries.size() - 1; i >= 0; i--) {
                Country country = countries.get(i);
                if (!seaColonyOnly) {
                    countriesWithWeight.add(new CountryWithWeight(country, ColonyConstants.getDistanceFromCountryToColony(country.getId(), colony.getId())));
                } else if (country.isSeaAccess()) {
                    countriesWithWeight.add(new CountryWithWeight(country, ColonyConstants.getDistanceFromCountryToColony(country.getId(), colony.getId())));
                }
            }
            if (countriesWithWeight.isEmpty()) {
                KievanLog.log("ColoniesController resolveColonizationByOtherCountry() proper countries are not found");
                return;
            }
            // Sorts by distance ascending, keeps at most the five nearest, and picks one at
            // random. Example: with eight candidates at distances 3, 4, 6, 7, 9, 12, 15 and 20,
            // only the first five can be chosen.
            Collections.sort(countriesWithWeight, (o1, o2) -> o1.weight - o2.weight);
            List<CountryWithWeight> countriesWithWeightSub = new ArrayList<>();
            for (int i = 0; i < countriesWithWeight.size() && i < 5; i++) {
                countriesWithWeightSub.add(countriesWithWeight.get(i));
            }
            int randomCountryPosition = RandomHelper.randomBetween(0, countriesWithWeightSub.size() - 1);
            Country country = countriesWithWeightSub.get(randomCountryPosition).country;
            KievanLog.log("ColoniesController resolveColonizationByOtherCountry() colonizerCountryId=" + country.getId());
            colonizeColony(colony.getId(), country.getId());
            // Mission availability is updated after a bot takes a colony, so a colonize challenge
            // can react to fewer free colonies.
            MissionsController.getInstance().updateChallengeAvailability(MissionType.COLONIZE.toString());
        }
    }

    /**
     * Returns without any change when the colony id is unknown or a bot colonizer id is not found.
     * Otherwise the owner gains the colony's population, area and possibly sea access, and the
     * colony gets a random religion and today's date. The map is then updated and the activity
     * checks for a religion victory.
     */
    public void colonizeColony(int colonyId, int colonizerId) {
        Colony colony = getColonyById(colonyId);
        if (colony == null) {
            return;
        }
        if (colonizerId == PlayerCountry.getInstance().getId()) {
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            capturePopulation(colonyId, colonizerId);
            playerCountry.setArea(playerCountry.getArea().add(BigInteger.valueOf(colony.getArea())));
            // Sea access is only ever gained here. The owner keeps it if already held, or gets it
            // when the colony's sea flag is 1.
            playerCountry.setSeaAccess(playerCountry.isSeaAccess() || ColonyConstants.sea[colony.getId()] == 1);
            PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
            playerCountryRepository.update(playerCountry);
        } else {
            Country country = GameEngineController.getInstance().getCountriesController().getCountryById(colonizerId);
            if (country == null) {
                return;
            }
            capturePopulation(colonyId, colonizerId);
            country.setArea(country.getArea().add(BigInteger.valueOf(colony.getArea())));
            country.setSeaAccess(country.isSeaAccess() || ColonyConstants.sea[colony.getId()] == 1);
            CountryRepository countryRepository = new CountryRepository();
            countryRepository.update(country);
        }
        colony.setColonized(true);
        colony.setColonizedBy(colonizerId);
        // Picks a religion uniformly from all ReligionType values, with both bounds given to
        // randomBetween.
        colony.setReligionType(ReligionType.values()[RandomHelper.randomBetween(0, ReligionType.values().length - 1)]);
        colony.setDateColonized(CalendarController.getInstance().getCurrentDateTime());
        ColonyRepository colonyRepository = new ColonyRepository();
        colonyRepository.update(colony);
        colonizeColonyOnMap(colonyId, colonizerId, true);
        BaseActivity activityContext = (BaseActivity) GameEngineController.getContext();
        // Requires the game context to be a BaseActivity, as the cast would otherwise fail.
        activityContext.checkOnReligionVictory();
    }

    /**
     * Changes only the owner, leaving the colony's colonized flag, religion, population and area
     * accounting unchanged. The map update passes false, so no CountryAnnexed event fires.
     */
    public void captureColonyFromAnotherCountry(int colonyId, int colonizerId) {
        Colony colony = getColonyById(colonyId);
        if (colony == null) {
            return;
        }
        colony.setColonizedBy(colonizerId);
        ColonyRepository colonyRepository = new ColonyRepository();
        colonyRepository.update(colony);
        colonizeColonyOnMap(colonyId, colonizerId, false);
    }

    private void capturePopulation(int colonyId, int colonizerId) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // Uses the colony's stored population. Converting through a string builds the BigDecimal
        // from the exact integer value.
        BigDecimal population = new BigDecimal(String.valueOf(getColonyById(colonyId).getPopulation()));
        if (playerCountry.getId() == colonizerId) {
            // The player gains 80% of the colony population as peasants and 20% as artisans.
            // Example: 10000 gives 8000 peasants and 2000 artisans.
            for (PopulationSegment segment : playerCountry.getPopulationSegments()) {
                if (segment.getType() == PopulationSegmentType.PEASANTS) {
                    PlayerCountry.getInstance().addResourcesByType(segment.getType(), population.multiply(new BigDecimal(0.8)));
                } else if (segment.getType() == PopulationSegmentType.ARTISANS) {
                    PlayerCountry.getInstance().addResourcesByType(segment.getType(), population.multiply(new BigDecimal(0.2)));
                }
            }
            UpdatesListener.update(PopulationUpdated.class);
        } else {
            // A bot country gets the whole population as one POPULATION resource, with no segment
            // split. The country must exist, since it is dereferenced without a check.
            Country country = GameEngineController.getInstance().getCountriesController().getCountryById(colonizerId);
            BigDecimal adultPopulation = population;
            country.addResourcesByType(OtherResourceType.POPULATION, adultPopulation);
        }
    }

    /**
     * Updates the map model's annexing country. Only first-time colonization sends CountryAnnexed
     * with a one-element list, so captures between owners redraw quietly.
     */
    private void colonizeColonyOnMap(int colonyId, int colonizerId, boolean isFirstTimeColonized) {
        CountryOnGdx colonyModel = GameEngineController.getInstance().getMapController().getColonyOnMapById(colonyId);
        colonyModel.setAnnexedById(colonizerId);
        GameEngineController.getInstance().getMapController().updateColony(colonyModel);
        List<CountryOnGdx> countries = new ArrayList<>(1);
        countries.add(colonyModel);
        if (isFirstTimeColonized) {
            UpdatesListener.update(CountryAnnexed.class, countries);
        }
    }

    private List<Colony> getColoniesAvailableForColonization() {
        List<Colony> colonies = new ArrayList<>();
        MapController mapController = GameEngineController.getInstance().getMapController();
        for (int i = this.colonies.size() - 1; i >= 0; i--) {
            Colony colony = this.colonies.get(i);
            // A colony qualifies for bots when it is free, not targeted by a running player
            // colonization, and either has sea flag 1 or is reachable by land.
            if (!colony.isColonized() && !isColonyColonizing(colony.getId())
                    && (ColonyConstants.sea[colony.getId()] == 1 || mapController.isColonizationPossibleByLand(colony.getId()))) {
                colonies.add(colony);
            }
        }
        return colonies;
    }

    private List<Colony> loadDefaultColonies(boolean firstTime) {
        List<Colony> colonies = new ArrayList<>();
        // Colony ids run from 1 to areas.length - 1, and index 0 of the constant tables is never
        // used. Each colony starts free, with colonizedBy -1.
        for (int i = 1; i < ColonyConstants.areas.length; i++) {
            // Id 88 is skipped, so no colony with that id is created or saved.
            if (i == 88) {
                continue;
            }
            Colony colony = new Colony(i, ColonyConstants.areas[i], ColonyConstants.populations[i], false, -1);
            // Saving happens only when firstTime is true. Otherwise the list is built in memory
            // only.
            if (firstTime) {
                ColonyRepository colonyRepository = new ColonyRepository();
                colonyRepository.save(colony);
            }
            colonies.add(colony);
        }
        return colonies;
    }

    /**
     * Cost of a colonization: days of all stages, colony population and troops sent.
     */
    public BigDecimal calculateColonizationCost(Colony colony, BigDecimal troops) {
        // All inputs are read up front. The travel time uses the same distance table as the
        // colonization stages.
        int preparationDays = colony.getPrepareTime();
        int explorationDays = colony.getExplorationTime();
        int onWayDays = ColonyConstants.getDistanceFromCountryToColony(PlayerCountry.getInstance().getId(), colony.getId());
        int population = colony.getPopulation();

        // The three day counts are summed before being multiplied by 50. Example: 10 + 5 + 15 days
        // gives 1500, population 1000 × 0.75 adds 750, and 20 troops × 30 add 600, for 2850.
        BigDecimal cost = BigDecimal.valueOf(preparationDays)
                .add(BigDecimal.valueOf(onWayDays))
                .add(BigDecimal.valueOf(explorationDays))
                .multiply(BigDecimal.valueOf(50L))
                .add(BigDecimal.valueOf(population)
                .multiply(BigDecimal.valueOf(0.75)))
                .add(troops.multiply(BigDecimal.valueOf(30L)));
        return cost;
    }

    /**
     * Draws ids between 1 and 1000, retrying until no stored colonization has that id, finished
     * ones included.
     */
    private int generateUniqueColonizationId() {
        int result;
        do {
            result = RandomHelper.randomBetween(1, 1000);
        } while (idNotUnique(result));
        return result;
    }

    private boolean idNotUnique(int id) {
        for (int i = colonizations.size() - 1; i >= 0; i--) {
            if (id == colonizations.get(i).getColonizationId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether any colony, in any state, lists this country as its colonizer.
     */
    public boolean ifHasAnnexedColonies(int countryId) {
        for (int i = colonies.size() - 1; i >= 0; i--) {
            if (colonies.get(i).getColonizedById() == countryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * A colony under colonization opens its detail. A colony the player can reach opens the colony
     * screen. Any other colony shows the "impossible" info dialog.
     */
    public void onColonyClicked(int colonyId) {
        ColoniesController coloniesController = GameEngineController.getInstance().getColoniesController();
        if (coloniesController.isColonyColonizing(colonyId)) {
            Colonization colonization = coloniesController.getColonizationByColonyId(colonyId);
            GameEngineController.onEvent(EventType.COLONIZATION_DETAIL_INFO, new BundleUtil().id(colonization.getColonizationId()).get());
        } else if (coloniesController.isColonizationPossibleByPlayer(colonyId)) {
            GameEngineController.onEvent(EventType.COLONY_ON_MAP, new BundleUtil().id(colonyId).get());
        } else {
            GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().res(R.drawable.bg_colonization).mes(R.string.colonization_impossible).get());
        }
    }

    public EnumMap<FossilBuildingType, Boolean> getAvailableFossilResources(int id) {
        // The colony's row must have at least six flags. Positions 0 to 5 map to gold, iron,
        // copper, lead, sawmill and quarry in that order.
        boolean aAvailable[] = ColonyConstants.availableFossilResources[id];
        EnumMap<FossilBuildingType, Boolean> result = new EnumMap<>(FossilBuildingType.class);
        result.put(FossilBuildingType.GOLD_MINE, aAvailable[0]);
        result.put(FossilBuildingType.IRON_MINE, aAvailable[1]);
        result.put(FossilBuildingType.COPPER_MINE, aAvailable[2]);
        result.put(FossilBuildingType.PLUMBUM_MINE, aAvailable[3]);
        result.put(FossilBuildingType.SAWMILL, aAvailable[4]);
        result.put(FossilBuildingType.QUARRY, aAvailable[5]);

        return result;
    }

    public BigDecimal getColonyPopulationById(int id) {
        // Estimates a colony's share of the player's population by area, then halves it. Example:
        // population 100000, colony area 200 and player area 1000 give 20000, then 10000. Integer
        // division truncates before halving, and a zero player area makes divide throw
        // ArithmeticException.
        BigDecimal playerPopulation = new BigDecimal(PlayerCountry.getInstance().getMainResources().getPopulation());
        BigInteger colonyArea = BigInteger.valueOf(ColonyConstants.areas[id]);
        BigInteger playerArea = PlayerCountry.getInstance().getArea();
        BigInteger quarter = playerPopulation.toBigInteger().multiply(colonyArea).divide(playerArea);
        BigDecimal population = new BigDecimal(quarter).multiply(new BigDecimal(0.5).setScale(1, RoundingMode.UP)).setScale(0, RoundingMode.DOWN);
        return population;
    }

    public void updateReligion(ReligionType religionType, int colonyId) {
        // The colony id must exist, as the result of getColonyById is used without a null check.
        Colony colony = getColonyById(colonyId);
        colony.setReligionType(religionType);
        ColonyRepository colonyRepository = new ColonyRepository();
        colonyRepository.update(colony);
        UpdatesListener.update(ColonyUpdated.class);
    }

    public void applySendHelpEffect(String factoryType, BigDecimal quantity) {
        // Reputation gain is the help's buy price times quantity divided by 5000, rounded to two
        // decimals. Example: price 10 and quantity 1000 give 10000 / 5000, which adds 2.00 to the
        // rating.
        BigDecimal spendGold = new TradeRatesFactory().getBuyPriceForType(factoryType).multiply(quantity).divide(new BigDecimal(5000), 2, RoundingMode.HALF_UP);
        MainResources mainResources = PlayerCountry.getInstance().getMainResources();
        mainResources.setRating(mainResources.getRating() + spendGold.doubleValue());

        MainResourcesRepository mainResourcesRepository = new MainResourcesRepository();
        mainResourcesRepository.update(mainResources);

        // The rating display refreshes only when the context is a BaseActivity. The saved rating
        // changes in either case.
        if(GameEngineController.getContext() instanceof BaseActivity) ((BaseActivity) GameEngineController.getContext()).updateRating();
    }

    /**
     * Does nothing when the country id is unknown. Otherwise the colony passes to the country,
     * whose relationship is set to 100 with a cooldown of 730, and the country is saved.
     */
    public void giveColonyToCountry(int colonyId, int countryId) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null) {
            return;
        }
        transferColonyToCountry(colonyId, countryId);

        country.setRelationship(100);
        country.setRelationshipCooldown(730);

        CountryRepository countryRepository = new CountryRepository();
        countryRepository.update(country);
        UpdatesListener.update(ColonyUpdated.class);
    }

    /**
     * Like giving, but the player gets the price in gold and a gold cloud animation for its
     * integer value. The relationship is left unchanged.
     */
    public void sellColonyToCountry(int colonyId, int countryId, BigDecimal price) {
        Country country = CountriesController.getInstance().getCountryById(countryId);
        if (country == null) {
            return;
        }
        transferColonyToCountry(colonyId, countryId);
        PlayerCountry.getInstance().addResourcesByType(IndustryType.GOLD, price);
        BaseActivity activityContext = (BaseActivity) GameEngineController.getContext();
        activityContext.startCloudAnimation(true, false, price.intValue());
        UpdatesListener.update(ColonyUpdated.class);
    }

    /**
     * The order matters. Colony population is removed, and the player's fossil resources are
     * recorded before ownership changes. Area and sea access are then reduced, and colonizeColony
     * hands the colony to the new owner. Finally buildings are removed for resources that were
     * available before the transfer and are not available after it.
     */
    private void transferColonyToCountry(int colonyId, int countryId) {
        // The population removed is estimated from the current population and area ratio by
        // getColonyPopulationById, not taken from the colony's stored population.
        deleteColonyPopulation(colonyId);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        Colony colony = getColonyById(colonyId);
        EnumMap<FossilBuildingType, Boolean> allAvailableRes = CountriesController.getInstance().getAvailableFossilResources(playerCountry.getId());
        playerCountry.setArea(playerCountry.getArea().subtract(BigInteger.valueOf(colony.getArea())));
        // Sea access is recomputed by PlayerCountryController.checkSeaAccess with -1 and this
        // colony id, so it can be lost, unlike in colonizeColony.
        boolean checkSeaAccess = PlayerCountryController.getInstance().checkSeaAccess(-1, colonyId);
        playerCountry.setSeaAccess(checkSeaAccess);
        PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
        playerCountryRepository.update(playerCountry);

        // A missionary campaign tied to this colony's id is deleted before the colony changes
        // hands.
        Religion religion = ReligionController.getInstance().getReligionByCountryId(colony.getId(), true);
        if (religion != null) {
            ReligionController.getInstance().deleteMissionaryCampaign(religion);
        }
        colonizeColony(colonyId, countryId);
        stopBuildAndDeletedBuildings(CountriesController.getInstance().getAvailableFossilResources(playerCountry.getId()), allAvailableRes, playerCountry);
        FirebaseCrashlytics.getInstance().setCustomKey("Колоний игрока", getColoniesByColonizerId(playerCountry.getId()).size());
        FirebaseCrashlytics.getInstance().setCustomKey("Доступ к морю", playerCountry.isSeaAccess());
        FirebaseCrashlytics.getInstance().setCustomKey("Население страны", playerCountry.getMainResources().getPopulation().toString());
        FirebaseCrashlytics.getInstance().setCustomKey("Список доступных ресурсов", CountriesController.getInstance().getAvailableFossilString(playerCountry.getId()));
        FirebaseCrashlytics.getInstance().setCustomKey("Площадь страны", playerCountry.getArea().toString());
        // Military-action listeners are notified after the transfer, along with refreshed
        // Crashlytics keys for the player's reduced holdings.
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    private void stopBuildAndDeletedBuildings(EnumMap<FossilBuildingType, Boolean> afterRes,
                                              EnumMap<FossilBuildingType, Boolean> allRes,
                                              PlayerCountry playerCountry) {
        FossilBuildingController buildingController = GameEngineController.getInstance().getFossilBuildingController();
        // Only types available before and missing after lose their built buildings and queued
        // orders, the queued ones with compensation. Types available in both maps are untouched.
        for (FossilBuildingType resType : FossilBuildingType.getAllRes()) {
            if (allRes.get(resType) && !afterRes.get(resType)) {
                buildingController.removeAllBuilding(resType);
                buildingController.removeAllFromQueueWithCompensation(resType);
            }
        }
    }

    private void deleteColonyPopulation(int id) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal population = getColonyPopulationById(id);
        // Mirrors capturePopulation, with 80% taken from peasants and 20% from artisans. The
        // amounts come from the estimated share rather than the colony's stored value.
        for (PopulationSegment segment : playerCountry.getPopulationSegments()) {
            if (segment.getType() == PopulationSegmentType.PEASANTS) {
                playerCountry.decResourcesByType(segment.getType(), population.multiply(new BigDecimal(0.8)));
            } else if (segment.getType() == PopulationSegmentType.ARTISANS) {
                playerCountry.decResourcesByType(segment.getType(), population.multiply(new BigDecimal(0.2)));
            }
        }
        UpdatesListener.update(PopulationUpdated.class);
    }

    public List<BigDecimal> getSellColonyPriceList(List<Country> countries, int id) {
        List<BigDecimal> list = new ArrayList<>();
        // The base price is the colonization cost with zero troops.
        BigDecimal basicSellPrice = calculateColonizationCost(getColonyById(id), BigDecimal.ZERO);
        // The strongest country's potential, taken from the POWER_DOWN sort, is the divisor. The
        // country list must be non-empty and that potential nonzero, or get or divide throws.
        BigDecimal max = new BigDecimal(CountriesController.getInstance().getCountries(SortCountyType.POWER_DOWN).get(0).getMilitaryTotalPotential());
        for (Country country : countries) {
            BigDecimal countryPower = new BigDecimal(country.getMilitaryTotalPotential());
            // Each buyer's price scales with its power relative to the strongest, with a floor of
            // 1000, and is rounded to a whole number. Example: base 2000 and ratio 0.5 give 1500,
            // while ratio 0.25 gives 750, which is raised to 1000.
            BigDecimal countrySellCoef = countryPower.divide(max, 4, RoundingMode.HALF_UP);
            BigDecimal price = basicSellPrice.multiply(new BigDecimal(1.5)).multiply(countrySellCoef);
            if (price.compareTo(new BigDecimal(1000)) < 0) {
                price = new BigDecimal(1000);
            }
            list.add(price.setScale(0, RoundingMode.HALF_UP));
        }
        return list;
    }

    public int getLargestColonyArea() {
        int currentMax = 0;
        // Scans the whole area table including index 0, and returns 0 if no area is positive.
        for (int i = 0; i < ColonyConstants.areas.length; i++) {
            if (ColonyConstants.areas[i] > currentMax) {
                currentMax = ColonyConstants.areas[i];
            }
        }
        return currentMax;
    }

}
