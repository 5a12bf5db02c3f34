/*
 * Keeps the player's running mercenary and uprising campaigns as one in-memory list, loaded from
 * MercenariesRepository and kept in step with it. A new campaign gets a travel time from
 * CountryDistances, is saved, and is drawn on the map as a MilitaryAction. On each day event every
 * campaign counts down, and at zero it is removed and resolved. Type 0 lowers an annexed country's
 * tensity and takes population from the player, while other types roll for a successful uprising
 * that changes diplomacy and invasions. Both outcomes post an info message.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.libgdx.model.MovementOnMap;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.Mercenaries;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.MercenariesRepository;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Singleton observer: implementing GameControllerObserver is what delivers dayChangedEvent ticks
 * that advance the campaigns.
 */
public class MercenariesController implements GameControllerObserver {

    /**
     * Created lazily; after reset() the next getInstance call builds a fresh controller that
     * reloads campaigns from the repository.
     */
    private static MercenariesController ourInstance;
    /**
     * Mirrors the repository: add saves before the map is told, delete removes the stored row
     * before the in-memory entry.
     */
    private List<Mercenaries> mercenariesList;

    private MercenariesController() {
        mercenariesList = new MercenariesRepository().listAll();
        // A null result from the repository becomes an empty list, so no method below needs a null
        // check on the list.
        if (mercenariesList == null) {
            mercenariesList = new ArrayList<>();
        }
    }

    public static MercenariesController getInstance() {
        if (ourInstance == null) {
            ourInstance = new MercenariesController();
        }
        return ourInstance;
    }

    /**
     * Only drops the static reference; anyone still holding the old instance keeps its old list.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Hands out the live field, not a copy, so changes made by callers change this controller's
     * state.
     */
    public List<Mercenaries> getMercenariesList() {
        return mercenariesList;
    }

    /**
     * Linear scan returning the first campaign with that id, or null when none matches.
     */
    public Mercenaries getMercenariesById(int id) {
        for (int i = 0; i < mercenariesList.size(); i++) {
            if (mercenariesList.get(i).getMercenariesId() == id) {
                return mercenariesList.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first match only; addMercenariesCampaign does not stop two campaigns from
     * sharing a target.
     */
    public Mercenaries getMercenariesByTargetCountryId(int targetCountryId) {
        for (int i = 0; i < mercenariesList.size(); i++) {
            if (mercenariesList.get(i).getTargetCountryId() == targetCountryId) {
                return mercenariesList.get(i);
            }
        }
        return null;
    }

    // 0 - hire mercenaries, 1 - help uprising
    public int addMercenariesCampaign(int targetCountryId, int type) {
        Mercenaries mercenaries = new Mercenaries();
        int uniqueId = generateUniqueId();

        mercenaries.setMercenariesId(uniqueId);
        double coef;
        if (type == 1) {
            coef = 1.0/3.0; // insurrection
        } else {
            coef = 1.0/4.0; // mercenaries
        }
        // daysLeft and totalDays start equal; daysLeft counts down while totalDays stays for
        // progress display on the map.
        int daysToGo = CountryDistances.getDistancePlayer(targetCountryId, coef);
        mercenaries.setDaysLeft(daysToGo);
        mercenaries.setTotalDays(daysToGo);
        mercenaries.setTargetCountryId(targetCountryId);
        mercenaries.setType(type);

        // The list entry, the stored row and the UI refresh all happen before the map movement is
        // added.
        mercenariesList.add(mercenaries);
        new MercenariesRepository().save(mercenaries);
        UpdatesListener.update(MilitaryActionsUpdated.class);

        // The map movement is built from the same campaign, so its id matches the one later passed
        // to updateMovement and deleteMovement.
        GameEngineController.getInstance().getMapController().addMovement(createMilitaryAction(mercenaries));

        return uniqueId;
    }

    public boolean isCampaignToCountry(int targetCountryId) {
        for (int i = 0; i < mercenariesList.size(); i++) {
            if (mercenariesList.get(i).getTargetCountryId() == targetCountryId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns -1 when no campaign targets the country, since real ids start at 1.
     */
    public int getIdByCountry(int countryId) {
        for (int i = 0; i < mercenariesList.size(); i++) {
            if (mercenariesList.get(i).getTargetCountryId() == countryId) {
                return mercenariesList.get(i).getMercenariesId();
            }
        }
        return -1;
    }

    /**
     * Walks the list from the end, so the most recently added campaigns come first; campaigns
     * whose target cannot be found are left out.
     */
    public List<MilitaryAction> getActions(){
        List<MilitaryAction> militaryActionsOnMap = new ArrayList<>();
        for (int i = mercenariesList.size() - 1; i >= 0; i--) {
            MilitaryAction military = createMilitaryAction(mercenariesList.get(i));
            if (military != null) {
                militaryActionsOnMap.add(military);
            }
        }
        return militaryActionsOnMap;
    }

    private MilitaryAction createMilitaryAction(Mercenaries mercenaries) {
        String targetCountryName;

        // Type 0 takes its display name from the annexed country record; other types check that
        // the Country exists but take the name from a string resource looked up by id.
        if (mercenaries.getType() == 0) {
            AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(mercenaries.getTargetCountryId());
            if (annexedCountry == null) return null;
            targetCountryName = annexedCountry.getName();
        } else {
            Country country = CountriesController.getInstance().getCountryById(mercenaries.getTargetCountryId());
            if (country == null) return null;
            targetCountryName = ResByName.stringById(mercenaries.getTargetCountryId());
        }

        MilitaryAction military = new MilitaryAction();

        military.setType(mercenaries.getType() == 0 ? MilitaryActionType.MERCENARIES : MilitaryActionType.INSURRECTION);
        military.setCountryName(targetCountryName);
        military.setCountryId(mercenaries.getTargetCountryId());
        // The finish date is derived from the remaining days, so it moves as daysLeft changes.
        military.setFinishDate(CalendarController.getInstance().getFormatTime(mercenaries.getDaysLeft()));
        military.setUniqueId(mercenaries.getMercenariesId());
        military.setDaysLeft(mercenaries.getDaysLeft());
        military.setTotalDays(mercenaries.getTotalDays());

        return military;
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        for (int i = 0; i < mercenariesList.size(); i++) {
            Mercenaries mercenaries = mercenariesList.get(i);

            boolean needToUpdate = false;
            // A campaign already at zero, for example one created with zero travel days, is not
            // decremented but still resolves below on this tick.
            if (mercenaries.getDaysLeft() > 0) {
                mercenaries.setDaysLeft(mercenaries.getDaysLeft() - 1);
                GameEngineController.getInstance().getMapController().updateMovement(
                        mercenaries.getMercenariesId(),
                        (mercenaries.getType() == 0)
                                ? MilitaryActionType.MERCENARIES
                                : MilitaryActionType.INSURRECTION,
                        mercenaries.getDaysLeft()
                );
                needToUpdate = true;
            }

            // endZeroDay removes the campaign from the list, so i-- revisits the slot. For [A, B]
            // with A finishing at i=0: A is removed, B moves to 0, i becomes -1, the loop
            // increment gives 0, and B is processed.
            if (mercenaries.getDaysLeft() == 0) {
                endZeroDay(mercenaries);
                i--;
            }

            // A database write is queued only when the day count actually changed on this tick.
            if (needToUpdate) {
                GameEngineController.addUpdateToDB(mercenaries);
            }
        }
    }

    /**
     * Any non-zero type resolves as an uprising, matching how createMilitaryAction labels it.
     */
    public void endZeroDay(Mercenaries mercenaries) {
        if (mercenaries.getType() == 0) { // mercenaries
            endZeroDayMercenaries(mercenaries);
        } else {// uprising
            endZeroDayInsurrection(mercenaries);
        }
    }

    private void endZeroDayMercenaries(Mercenaries mercenaries) {
        // The campaign is removed first, so it is gone even when the annexed country is missing
        // and the method returns early.
        deleteMercenariesCampaign(mercenaries);
        AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(mercenaries.getTargetCountryId());
        // The reduction is 50 plus a random value between 0 and 50.
        int tensity = RandomHelper.randomBetween(0, 50) + 50;

        if (annexedCountry == null) return;
        int oldTensity = (int) annexedCountry.getTensityLevel();
        annexedCountry.setTensityLevel(annexedCountry.getTensityLevel() - tensity);
        new AnnexationRepository().update(annexedCountry);
        // The reported drop is capped at the old level. With an old level of 30 and a roll of 80,
        // the dialog gets 30 while the stored level is set to 30 - 80.
        UpdatesListener.updateFrag(AnnexedCountryDialog.class, Math.min(tensity, oldTensity));
        // change Player's resources
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // get all population of a target country
        long countryPopulation = AnnexationController.getInstance().getCountryPopulationById(mercenaries.getTargetCountryId()).longValue();
        // one percent of a population
        BigDecimal countryOnePercentPopulation = new BigDecimal(countryPopulation / 100);
        playerCountry.decResourcesByType(PopulationSegmentType.PEASANTS, countryOnePercentPopulation.multiply(new BigDecimal(0.7)));
        playerCountry.decResourcesByType(PopulationSegmentType.ARTISANS, countryOnePercentPopulation.multiply(new BigDecimal(0.25)));
        playerCountry.decResourcesByType(PopulationSegmentType.MERCHANTS, countryOnePercentPopulation.multiply(new BigDecimal(0.05)));
        // Merchants are kept at a minimum of one after the deduction.
        if (!playerCountry.getHaveResourcesByType(PopulationSegmentType.MERCHANTS, BigDecimal.ONE)) {
            playerCountry.setResourcesByType(PopulationSegmentType.MERCHANTS, BigDecimal.ONE);
        }

        UpdatesListener.update(PopulationUpdated.class);

        Message mes = new InfoMessage();
        mes.category = MessageCategory.MILITARY;
        mes.type = MessageType.MILITARY_INFO;
        mes.countryId = annexedCountry.getCountryId();
        mes.countryName = annexedCountry.getNonLocaleName();
        mes.resType = InfoMessageType.MERCENARIES_DONE.toString();
        // The message reports the whole one percent, not the separate segment shares.
        mes.amount = countryOnePercentPopulation;
        GameEngineController.getInstance().getMessagesController().addMessage(mes);

        UpdatesListener.update(AnnexedCountryUpdated.class, false);

        UpdatesListener.update(AnnexedCountryUpdated.class);
    }

    private void endZeroDayInsurrection(Mercenaries mercenaries) {
        deleteMercenariesCampaign(mercenaries);
        Country country = CountriesController.getInstance().getCountryById(mercenaries.getTargetCountryId());
        if (country == null) return;
        String resMes;

        // A value below 25 in 0 to 100 counts as success, about a one-in-four chance.
        if (RandomHelper.randomBetween(0, 100) < 25) {
            // On success, relations are reset to 75 to 100, the country is no longer angry, and a
            // parley runs until 360 days from now.
            country.setRelationship(RandomHelper.randomBetween(75.0, 100.0));
            DiplomacyController.getInstance().getDiplomacyAsset(country.getId()).setAngryCountry(false);
            DiplomacyController.getInstance().getDiplomacyAsset(country.getId()).setEndDayParley(CalendarController.getInstance().getAfterCurrentTime(360));

            // win
            for (Invasion invasion : InvasionController.getInstance().getPlayersDefences()) {
                if (invasion.getInvaderCountryId() == country.getId()) {
                    MapController.getInstance().deleteMovement(invasion.getInvasionId(), invasion.getMilitaryAction());
                    InvasionController.getInstance().cancelInvasion(invasion);
                    new InvasionRepository().update(invasion);
                    UpdatesListener.update(MilitaryActionsUpdated.class);
                }
            }

            // Allied bot armies are recalled only when the player has no defences left. i-- keeps
            // the index in step if deleteMovement removes the entry from movementsOnMap.
            if (InvasionController.getInstance().getPlayersDefences().size() == 0 && MapController.getInstance().movementsOnMap != null) {
                for (int i = 0; i < MapController.getInstance().movementsOnMap.size(); i++) {
                    MovementOnMap movementOnMap = MapController.getInstance().movementsOnMap.get(i);

                    if (movementOnMap.militaryActionType == MilitaryActionType.ALLIED_ARMY_BOT) {
                        MapController.getInstance().deleteMovement(movementOnMap.id, MilitaryActionType.ALLIED_ARMY_BOT);
                        AlliedArmyController.getInstance().returnAllAlliedBotArmies();
                        i--;
                        UpdatesListener.update(MilitaryActionsUpdated.class);
                    }
                }
            }
            resMes = InfoMessageType.INSURRECTION_SUCCESS.toString();
            UpdatesListener.updateFrag(MilitaryCampaignsActivity.class);
            UpdatesListener.update(ParleyWarUpdated.class);
            // A successful uprising counts one toward the MAKE_REVOLUTION mission.
            MissionsController.getInstance().checkMissionForCompletion(MissionType.MAKE_REVOLUTION, MissionType.MAKE_REVOLUTION.toString(), 1);
        } else {
            // lost
            country.setRelationship(country.getRelationship() / 2);
            resMes = InfoMessageType.INSURRECTION_FAIL.toString();
        }

        // The country is saved on both branches, since success and failure both change its
        // relationship.
        new CountryRepository().update(country);

        Message msg = new InfoMessage();
        msg.category = MessageCategory.MILITARY;
        msg.type = MessageType.INSURRECTION;
        msg.countryId = country.getId();
        msg.countryName = country.getName();
        msg.resType = resMes;
        GameEngineController.getInstance().getMessagesController().addMessage(msg);
    }

    /**
     * Iterates backwards so that removing an entry does not shift the entries still to be checked.
     */
    public void deleteAllMercenariesCampaign(int countryId) {
        for (int i = mercenariesList.size() - 1; i >= 0; i--) {
            if (mercenariesList.get(i).getTargetCountryId() == countryId) {
                deleteMercenariesCampaign(mercenariesList.get(i));
            }
        }
    }

    /**
     * The order is stored row, then list entry, then the map movement chosen by id and type, then
     * a refresh of the movement dialog.
     */
    public synchronized void deleteMercenariesCampaign(Mercenaries mercenaries) {
        new MercenariesRepository().deleteInTransaction(mercenaries);
        mercenariesList.remove(mercenaries);

        GameEngineController.getInstance().getMapController().deleteMovement(
                mercenaries.getMercenariesId(),
                (mercenaries.getType() == 0)
                        ? MilitaryActionType.MERCENARIES
                        : MilitaryActionType.INSURRECTION
        );
        CalendarController.getInstance().updateMovementOnMapDialog();
    }

    /**
     * Draws ids from 1 to 1000 and retries until no campaign in the list holds the drawn one, so
     * ids stay distinct within the list.
     */
    private int generateUniqueId() {
        int uniqueId;
        do {
            uniqueId = RandomHelper.randomBetween(1, 1000);
        } while (isNotUnique(uniqueId));
        return uniqueId;
    }

    /**
     * True when any campaign in the list already uses the candidate id.
     */
    private boolean isNotUnique(int uniqueId) {
        for (int i = mercenariesList.size() - 1; i >= 0; i--) {
            if (uniqueId == mercenariesList.get(i).getMercenariesId()) {
                return true;
            }
        }
        return false;
    }

}
