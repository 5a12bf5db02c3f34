/*
 * Keeps one Religion record per tracked territory: the player's own country, plus each missionary
 * campaign the player has sent to another country, annexed land or colony. The constructor loads
 * the records from ReligionRepository into religionList, and dayChangedEvent walks that list to
 * count pending entries down by one day. When the player's own countdown reaches zero, endZeroDay
 * finishes the conversion; when a campaign reaches zero, endZeroDayMissionary removes it, rolls
 * for success, spreads the player's religion and posts a message. Each campaign is mirrored on the
 * map as a MISSIONARY_WORK movement that is added, updated and deleted alongside the record, and
 * the player's record also drives three economic bonus coefficients.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.Bundle;

import com.garvavo.kievanrus.ColonyConstants;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.fragments.ReligionMissionaryFragment;
import com.garvavo.kievanrus.interfaces.IActionComplete;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.ReligionRepository;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lazily created singleton; the constructor reads PlayerCountry, so the player's country must be
 * set before the first getInstance call.
 */
public class ReligionController implements GameControllerObserver {

    /**
     * Entries are told apart by countryId together with the colony flag, because a colony and a
     * country may share the same id.
     */
    private List<Religion> religionList;
    /**
     * The player's own non-colony entry; the coefficient getters and addMissionaryCampaign read
     * it, so it must be non-null once the constructor has run.
     */
    private Religion religion;

    private static ReligionController ourInstance;

    public static ReligionController getInstance() {
        if (ourInstance == null) {
            ourInstance = new ReligionController();
        }
        return ourInstance;
    }

    /**
     * Clearing the static reference makes the next getInstance build a fresh instance that reloads
     * everything from the repository.
     */
    public void reset() {
        ourInstance = null;
    }

    private ReligionController() {
        ReligionRepository religionRepository = new ReligionRepository();
        religionList = religionRepository.load();
        // A null result from load is treated as an empty list.
        if (religionList == null) religionList = new ArrayList<>();
        religion = getReligionByCountryId(PlayerCountry.getInstance().getId());

        // if there is no data in the database
        if (religion == null) {
            religion = new Religion();
            // The starting religion comes from CountryConstants.religions indexed by the player's
            // country id, and that value is used as an ordinal into ReligionType.values(). Days
            // set to 0 means no change is pending, so the bonuses apply at once.
            religion.setCurrentReligion(ReligionType.values()[CountryConstants.religions[PlayerCountry.getInstance().getId()]]);
            religion.setDaysToReligionChange(0);
            religion.setCountryId(PlayerCountry.getInstance().getId());

            religionList.add(religion);
            religionRepository.save(religion);
        }
    }

    // all countries religions
    public List<Religion> getReligionList() {
        return religionList;
    }

    public Religion getReligionByCountryId(int id) {
        return getReligionByCountryId(id, false);
    }

    /**
     * Linear scan that returns the first entry whose id and colony flag both match, or null when
     * none does; the one-argument overload looks only at non-colony entries.
     */
    public Religion getReligionByCountryId(int id, boolean isColony) {
        int countriesSize = religionList.size();
        for (int i = 0; i < countriesSize; i++) {
            if (religionList.get(i).getCountryId() == id && religionList.get(i).isColony() == isColony) {
                return religionList.get(i);
            }
        }
        return null;
    }

    // player country religion
    public Religion getReligion() {
        return religion;
    }

    public void setReligion(Religion religion) {
        this.religion = religion;
    }

    public int getDaysToReligionChange() {
        return religion.getDaysToReligionChange();
    }

    public BigDecimal getProductionSpeedCoeff() {
        BigDecimal coeff = BigDecimal.ONE;
        // The 5% bonus holds only while no religion change is pending; while days are above zero
        // the coefficient falls back to 1. The two methods below follow the same rule.
        if (religion.getCurrentReligion().equals(ReligionType.BUDDHISM) && religion.getDaysToReligionChange() == 0) {
            coeff = BigDecimal.valueOf(1.05);
        }
        KievanLog.log("getProductionReligionCoeff: " + coeff);
        return coeff;
    }

    public BigDecimal getBasePriceSellCoeff() {
        BigDecimal coeff = BigDecimal.ONE;
        if (religion.getCurrentReligion().equals(ReligionType.CHRISTIANITY) && religion.getDaysToReligionChange() == 0) {
            coeff = BigDecimal.valueOf(1.05);
        }
        KievanLog.log("getSalePriceReligionCoeff: " + coeff);
        return coeff;
    }

    public BigDecimal getPopulationGrowthCoeff() {
        BigDecimal coeff = BigDecimal.ONE;
        if (religion.getCurrentReligion().equals(ReligionType.ISLAM) && religion.getDaysToReligionChange() == 0) {
            // This multiplier is much smaller than the others: a growth value of 1,000,000 becomes
            // 1,000,050.
            coeff = BigDecimal.valueOf(1.00005);
        }
        KievanLog.log("getPopulationGrowthReligionCoeff: " + coeff);
        return coeff;
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        // iterate over all religions
        for (int i = 0; i < religionList.size(); i++) {
            // The local shadows the player's religion field, so inside the loop religion means the
            // current entry.
            Religion religion = religionList.get(i);

            boolean actualOnReligionByCountry = false;

            // if religion change is in progress for a country
            int days = religion.getDaysToReligionChange();
            // Only entries with days above zero are touched, and each loses one day. The player's
            // own non-colony entry completes through endZeroDay; every other entry is a campaign
            // whose map movement gets the new count and which is resolved when it reaches zero.
            if (days > 0) {
                // if player's religion changed
                if (religion.getCountryId() == PlayerCountry.getInstance().getId() && !religion.isColony()) {
                    days--;
                    religion.setDaysToReligionChange(days);
                    if (religion.getDaysToReligionChange() == 0) {
                        endZeroDay(religion);
                    }
                } else {
                    days--;
                    religion.setDaysToReligionChange(days);

                    GameEngineController.getInstance().getMapController().
                            updateMovement(religion.getCountryId(), MilitaryActionType.MISSIONARY_WORK, religion.getDaysToReligionChange());

                    if (religion.getDaysToReligionChange() == 0) {
                        // This removes the entry from religionList, so the index steps back to
                        // the entry that slides into its place.
                        endZeroDayMissionary(religion);
                        i--;
                    }
                }
                actualOnReligionByCountry = true;
            }

            if (actualOnReligionByCountry) {
                // Each entry that ticked is queued for a database write.
                GameEngineController.addUpdateToDB(religion);
            }
        }
    }

    /**
     * Ends the player's own conversion by resetting days to 0 and writing the entry back through
     * the repository. The RELIGION achievement is granted only while its level is still 0, so
     * later conversions do not grant it again; this check runs even when religion is null.
     */
    public void endZeroDay(Religion religion) {
        if (religion != null) {
            religion.setDaysToReligionChange(0);

            ReligionRepository repository = new ReligionRepository();
            repository.update(religion);
        }

        // achievement check
        int currentReligionLvl = GameEngineController.getInstance().
                getAchievementController().getLocalAchievements().getReligion();
        if (currentReligionLvl == 0) { // applying only once
            AchievementController.getInstance().applyAchievement(AchievementType.RELIGION);
        }
    }

    /**
     * start religion conversion process
     */
    public void addMissionaryCampaign(int countryId, boolean isColony) {
        Religion religion = new Religion();
        religion.setCountryId(countryId);
        // The campaign carries the player's current religion, which becomes the target's religion
        // on success.
        religion.setCurrentReligion(this.religion.getCurrentReligion());
        int travelTime;
        if (isColony) {
            travelTime = getTravelingDaysToColony(countryId);
        } else {
            // Non-colony travel time comes from CountryDistances with a 0.25 factor;
            // createMilitaryAction makes the same call, so the map's total days match the starting
            // countdown.
            travelTime = CountryDistances.getDistancePlayer(countryId, 0.25);
        }
        religion.setDaysToReligionChange(travelTime);
        religion.setColony(isColony);

        // The entry goes into the list and the database, and MilitaryActionsUpdated listeners are
        // notified, before the map movement is created.
        religionList.add(religion);

        ReligionRepository religionRepository = new ReligionRepository();
        religionRepository.save(religion);
        UpdatesListener.update(MilitaryActionsUpdated.class);
        GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(religion));
    }

    public void endZeroDayMissionary(Religion religion) {
        // Deleting first removes the entry from religionList, the database and the map;
        // dayChangedEvent relies on this removal when it steps its index back.
        deleteMissionaryCampaign(religion);
        Context context = GameEngineController.getContext();

        String resultType;

        // A draw below 50 counts as success; otherwise only the failure message is posted.
        if (RandomHelper.randomBetween(0, 100) < 50) { //missionary success

            // colony
            if (religion.isColony()) {
                ColoniesController.getInstance().updateReligion(religion.getCurrentReligion(), religion.getCountryId());

                BigDecimal colonyPopulation = ColoniesController.getInstance().getColonyPopulationById(religion.getCountryId());
                // The rating gain is the colony population divided by 5 and rounded half-even to a
                // whole number, then divided by 10,000 and rounded half-up to two decimals. For
                // example, 123,456 gives 24,691 and then 2.47.
                BigDecimal gain = colonyPopulation
                                    .divide(new BigDecimal(5), 0, RoundingMode.HALF_EVEN)
                                    .divide(new BigDecimal(10000), 2, BigDecimal.ROUND_HALF_UP);
                MainResources localResources = PlayerCountry.getInstance().getMainResources();

                double rating = localResources.getRating();
                localResources.setRating(rating + gain.doubleValue());
            }

            // annexed country
            else if (AnnexationController.getInstance().getAnnexedCountryById(religion.getCountryId()) != null) {
                AnnexationController.getInstance().updateReligion(religion.getCurrentReligion(), religion.getCountryId());

                // Tensity drops by 25 plus a random draw between 0 and 75.
                int tensityDecrease = RandomHelper.randomBetween(0,75) + 25;
                AnnexationController.getInstance().decreaseTensity(religion.getCountryId(), tensityDecrease);
                UpdatesListener.updateFrag(AnnexedCountryDialog.class, AnnexationController.getInstance().tensityChangeGlobal);
            }

            // country
            else {
                // For an independent country, the conversion also spreads to every annexed land
                // and colony that country holds, and counts one step toward the MISSIONARY_WORK
                // mission.
                CountriesController.getInstance().updateReligion(religion.getCountryId());

                // all annexed countries of the given country
                List<AnnexedCountry> annexedCountries =
                        AnnexationController.getInstance().getAnnexedByCountryId(religion.getCountryId());
                for (int i = 0; i < annexedCountries.size(); i++) {
                    AnnexationController.getInstance().updateReligion(religion.getCurrentReligion(), annexedCountries.get(i).getCountryId());
                }

                // all colonies of the given country
                List<Colony> colonies =
                        ColoniesController.getInstance().getColoniesByColonizerId(religion.getCountryId());
                for (int i = 0; i < colonies.size(); i++) {
                    ColoniesController.getInstance().updateReligion(religion.getCurrentReligion(), colonies.get(i).getId());
                }
                MissionsController.getInstance().checkMissionForCompletion(MissionType.MISSIONARY_WORK, MissionType.MISSIONARY_WORK.toString(), 1);
            }

            resultType = InfoMessageType.MISSIONARY_SUCCESS.toString();

            // The game context must be a BaseActivity here, or the cast throws. A religion victory
            // is checked only after a success.
            BaseActivity activity = (BaseActivity) context;
            activity.checkOnReligionVictory();
        } else {
            resultType = InfoMessageType.MISSIONARY_FAIL.toString();
        }

        Message message = new InfoMessage();

        message.category = MessageCategory.COMMON;
        message.type = MessageType.MISSIONARY_WORK;
        // colony ids are shifted by 300 to keep them apart from country ids
        message.countryId = religion.isColony() ? religion.getCountryId() + 300 : religion.getCountryId();
        // The name comes from a different source in each branch: the translated colony name, the
        // annexed country's non-locale name, or the country's name.
        if (religion.isColony()) {
            message.countryName = getTerritoryName(religion);
        } else if (AnnexationController.getInstance().getAnnexedCountryById(religion.getCountryId()) != null) {
            message.countryName = AnnexationController.getInstance().getAnnexedCountryById(religion.getCountryId()).getNonLocaleName();
        } else {
            message.countryName = CountriesController.getInstance().getCountryById(religion.getCountryId()).getName();
        }
        message.resType = resultType;
        GameEngineController.getInstance().getMessagesController().addMessage(message);
        NewsController.getInstance().addNews(context.getString(R.string.missionaries_returned), 104);

        // Annexed-country and missionary-fragment listeners are refreshed for both outcomes.
        UpdatesListener.update(AnnexedCountryUpdated.class);
        UpdatesListener.updateFrag(ReligionMissionaryFragment.class);
    }

    /**
     * Returns "" for id -1, which createMilitaryAction treats as no movement. Colonies and annexed
     * lands take their names from their controllers, and other ids resolve through ResByName.
     */
    private String getTerritoryName(Religion religion) {
        String territoryName;
        if (religion.getCountryId() == -1) {
            territoryName = "";
        } else if (religion.isColony()) {
            territoryName = ColoniesController.getInstance().getColonyById(religion.getCountryId()).getNameTrans();
        } else if (AnnexationController.getInstance().getAnnexedCountryById(religion.getCountryId()) != null) {
            territoryName = AnnexationController.getInstance().getAnnexedCountryById(religion.getCountryId()).getName();
        } else {
            territoryName = ResByName.stringById(religion.getCountryId());
        }
        return territoryName;
    }

    public void deleteMissionaryCampaign(Religion religion) {
        // Removes the entry from memory, then from the database in a transaction, and finally
        // removes the map movement keyed by country id and MISSIONARY_WORK.
        religionList.remove(religion);

        ReligionRepository religionRepository = new ReligionRepository();
        religionRepository.deleteInTransaction(religion);

        GameEngineController.getInstance().getMapController().
                deleteMovement(religion.getCountryId(), MilitaryActionType.MISSIONARY_WORK);
    }

    private int getTravelingDaysToColony(int colonyId) {
        int days;
        days = ColonyConstants.getDistanceFromCountryToColony(PlayerCountry.getInstance().getId(), colonyId);
        return days;
    }

    public List<MilitaryAction> getActions() {
        List<MilitaryAction> actions = new ArrayList<>();
        // Walks the list from the end, so entries added last come out first. Only the player's own
        // non-colony entry is skipped; a colony entry with the player's id is kept.
        for (int i = religionList.size() - 1; i >= 0; i--) {
            Religion religion = religionList.get(i);

            boolean isPlayerCountryReligion = religion.getCountryId() == PlayerCountry.getInstance().getId();
            if (!isPlayerCountryReligion || religionList.get(i).isColony()) {
                MilitaryAction action = createMilitaryAction(religion);
                if (action != null) {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    private MilitaryAction createMilitaryAction(Religion religion) {
        String countryNameTrans = getTerritoryName(religion);
        // An empty name (id -1) yields no action, and getActions drops the null.
        if (countryNameTrans.equals("")) {
            return null;
        }
        // Colony ids get the same 300 shift as in the missionary message, while the unique id
        // keeps the unshifted id.
        int countryId = religion.isColony() ?
                religion.getCountryId() + 300 : religion.getCountryId();
        MilitaryAction action = new MilitaryAction();
        action.setType(MilitaryActionType.MISSIONARY_WORK);
        action.setCountryName(countryNameTrans);
        action.setCountryId(countryId);
        // Finish date and days left come from the remaining countdown, but total days is
        // recomputed from the distance, so progress is days left over total.
        action.setFinishDate(CalendarController.getInstance().getFormatTime(religion.getDaysToReligionChange()));
        action.setUniqueId(religion.getCountryId());
        action.setDaysLeft(religion.getDaysToReligionChange());
        int totalTravelingDays;
        if (religion.isColony()) {
            totalTravelingDays = getTravelingDaysToColony(religion.getCountryId());
        } else {
            totalTravelingDays = CountryDistances.getDistancePlayer(religion.getCountryId(), 0.25);
        }
        action.setTotalDays(totalTravelingDays);
        return action;
    }

    /**
     * The cost is a fifth of the population rounded half-up, with a floor of 500. For example,
     * 1,000 people give 200, which is raised to 500, and 10,000 people cost 2,000.
     */
    public BigDecimal getMissionaryCost(BigDecimal population) {
        return population
                .divide(new BigDecimal(5), 0, BigDecimal.ROUND_HALF_UP)
                .max(new BigDecimal(500));
    }

    public void showMissionaryDialog(Country country, IActionComplete actionComplete) {

        // An existing non-colony entry for this country id, such as a campaign already underway or
        // the player's own entry, sends an INSTANT_BUILD event instead of offering a new campaign.
        if (getInstance().getReligionByCountryId(country.getId()) != null) {
            GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil()
                    .type(MilitaryActionType.MISSIONARY_WORK.name()).id(country.getId()).get());
        } else {
            Bundle bundle = new BundleUtil()
                    .res(R.drawable.bg_missionary)
                    .mes(R.string.description_missionary_work).get();

            final BigDecimal missionaryCost = getInstance().getMissionaryCost(
                    new BigDecimal(country.getMainResources().getPopulation()));

            bundle.putSerializable("valueOne", missionaryCost);
            // Insufficient gold only turns the cost red; the dialog is still shown.
            if(!PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, missionaryCost)){
                bundle.putInt("valueOneColor", R.color.colorDarkRed);
            }
            // The confirm action is stored in StorageListener and passed to the dialog by id. On
            // confirm, gold is paid through GemsInstantController, and only its callback starts
            // the campaign, shows the dispatch info and notifies actionComplete.
            bundle.putInt("idConfirm", StorageListener.put(() -> {
                ResourceCostAdapter adapter = new ResourceCostAdapter(1);
                adapter.addResource(OtherResourceType.GOLD, missionaryCost);
                GemsInstantController.getInstance().buyResourceOnGems(adapter, country.getId(), 0, () -> {
                    getInstance().addMissionaryCampaign(country.getId(), false);
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                            .mes(R.string.diplomacy_missionaries_dispatched)
                            .res(R.drawable.bg_missionary).get());

                    if (actionComplete != null) {
                        actionComplete.actionComplete(country.getId());
                    }
                });
            }));
            GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        }
    }

    /**
     * Returns true as soon as one non-barbarian country has a religion other than the player's,
     * and false when the list is empty.
     */
    public boolean isFreeCountryWithDifferentReligion() {
        ReligionType playerCountryReligion = getReligion().getCurrentReligion();
        List<Country> countries = CountriesController.getInstance().getNonBarbarianCountries();
        for (Country next : countries) {
            if (!next.getReligion().equals(playerCountryReligion)) {
                return true;
            }
        }
        return false;
    }
}
