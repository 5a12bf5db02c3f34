/*
 * Keeps the list of annexed provinces and runs every change to it: annexing a beaten country,
 * freeing a province, the daily tensity tick, and player actions on provinces. The list is loaded
 * from AnnexationRepository when the singleton is first built, and each record is tagged with the
 * id of the country that annexed it. annexCountry is the full path for a player conquest. It
 * clears invasions, lowers rating and relations, captures population and calls annex. annex picks
 * a random gold-budgeted set of buildings, stores the record, and moves colonies and sub-provinces
 * to the winner. The resulting buildings, gold, votes and area then go to the player. freeCountry
 * undoes the player side of this, and the tensity methods all act on the same shared records.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.dialogs.MilitaryInfoDialogWithCasualties;
import com.garvavo.kievanrus.dialogs.WarEndDialog;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.WarWinMessage;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.models.Religion;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.ArmyBuildingRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.InvasionRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MessagesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.updated.AnnexedCountryUpdated;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnexationController implements GameControllerObserver {

    /**
     * Holds a record for each annexed country, whoever annexed it; annexedById tells the owner.
     * The lookup and filter methods scan it linearly. Methods that remove from it iterate
     * backwards so a removal does not shift unvisited indices. If the repository returns null on
     * load, the constructor replaces it with an empty synchronized list.
     */
    private List<AnnexedCountry> annexedCountries;
    /**
     * Last tensity change reported to readers outside this class. decreaseTensity sets it to the
     * smaller of the amount and the old rounded tensity, so a province at rounded tensity 3
     * lowered by 5 reports 3. The intimidation callbacks then overwrite it with -1 after their own
     * decrease.
     */
    public int tensityChangeGlobal = 0;
    /**
     * Lazily created singleton; getInstance builds it and reset clears it, so the next getInstance
     * reloads the list from the repository.
     */
    private static AnnexationController ourInstance;

    /**
     * Only drops the static reference: callers that still hold the old object keep using its list,
     * and the next getInstance call constructs and reloads a fresh controller.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Private so that getInstance is the only way to build the controller. It needs PlayerCountry
     * to be available, because the crash-report key is computed from the player's id.
     */
    private AnnexationController() {
        // A null result from the repository is handled just below, so later code can assume the
        // list is never null.
        annexedCountries = new AnnexationRepository().load();
        if (annexedCountries == null) {
            annexedCountries = Collections.synchronizedList(new ArrayList<>());
        }
        // Reports how many provinces the player holds to crash reports, using the same sorted
        // filter that annexation and freeing use afterwards.
        FirebaseCrashlytics.getInstance().setCustomKey("Захвачено игроком стран", getAnnexedByCountryId(PlayerCountry.getInstance().getId()).size());
    }

    public List<AnnexedCountry> getAnnexedCountries () {
        return annexedCountries;
    }

    /**
     * Scans from the end and returns the first match found, so if several records share a country
     * id the last one added wins. It returns null when the country is not annexed.
     * decreaseTensity, increaseTensity, giveHope, updateTributeObligation, updateReligion and
     * createRobbedResources dereference the result directly, so callers must pass an annexed id.
     */
    public AnnexedCountry getAnnexedCountryById (int countryId) {
        for (int i = annexedCountries.size() - 1; i >= 0; i--) {
            if (annexedCountries.get(i).getCountryId() == countryId) {
                return annexedCountries.get(i);
            }
        }
        return null;
    }

    /**
     * Counts every record whose owner is the player's current id; annex passes this count to the
     * annexation achievement check.
     */
    public int getAnnexedByPlayerAmount() {
        int amount = 0;
        for (int i = 0; i < annexedCountries.size(); i++) {
            if (annexedCountries.get(i).getAnnexedById() == PlayerCountry.getInstance().getId()) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Counts player-owned records whose country has zero in CountryConstants.votes, indexed by
     * country id. Each stored country id must therefore be a valid index into that array.
     */
    public int getBarbarianAnnexedByPlayerAmount() {
        int amount = 0;
        for (int i = 0; i < annexedCountries.size(); i++) {
            AnnexedCountry annexedCountry = annexedCountries.get(i);
            short votes = CountryConstants.votes[annexedCountry.getCountryId()];
            if (annexedCountry.getAnnexedById() == PlayerCountry.getInstance().getId() && votes == 0) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Not synchronized: the check and the assignment are separate steps, so the first call is
     * expected on one thread.
     */
    public static AnnexationController getInstance() {
        if (ourInstance == null) {
            ourInstance = new AnnexationController();
        }
        return ourInstance;
    }

    @Override
    public synchronized void dayChangedEvent(Date currentDate) {
        // Looks at the player's tribute income as a whole, not at any single province: it is true
        // when the total income computed by TributeController is strictly positive.
        boolean payingTribute = TributeController
                .getInstance()
                .calculateTributeIncome()
                .compareTo(BigDecimal.ZERO) > 0;
        boolean needUpdate = false;
        for (int i = 0; i < annexedCountries.size(); i++) {
            AnnexedCountry annexedCountry = annexedCountries.get(i);
            // Taken before the change, so the comparison below can tell whether this day's 0.02
            // step moved the rounded value.
            int roundedTensityLevel = annexedCountry.getRoundedTensityLevel();
            // Tensity falls only when tribute income is positive and this province is not itself
            // paying tribute. In every other case it rises, including when the province pays. For
            // example, a paying province at 5.00 goes to 5.02, while a non-paying one goes to 4.98
            // as long as there is income.
            if (payingTribute && !annexedCountry.isPayingTribute()) {
                annexedCountry.setTensityLevel(annexedCountry.getTensityLevel() - 0.02);
            } else {
                annexedCountry.setTensityLevel(annexedCountry.getTensityLevel() + 0.02);
            }

            if (roundedTensityLevel != annexedCountry.getRoundedTensityLevel()) {
                needUpdate = true;
            }

            // The countdown starts at 30. It falls by one a day while positive, and the reset
            // branch runs on the day it is already 0. That gives one diplomacy-asset reset every
            // 31 days after addAnnexedCountry or the previous reset.
            if (annexedCountry.getDaysToHelp() > 0) {
                annexedCountry.setDaysToHelp(annexedCountry.getDaysToHelp() - 1);
            } else {
                // Resets this province's diplomacy asset, restarts the countdown and asks an open
                // AnnexedCountryDialog to refresh.
                DiplomacyController.getInstance().resetAnnexedDiplomacyAsset(annexedCountry.getCountryId());
                annexedCountry.setDaysToHelp(30);
                UpdatesListener.updateFrag(AnnexedCountryDialog.class);
            }

            // Queues the record for the engine's database writes; this method does not write
            // directly.
            GameEngineController.addUpdateToDB(annexedCountry);
        }
        if (needUpdate) {
            // The false argument is passed through to UpdatesListener. Only one broadcast is sent
            // however many records changed.
            UpdatesListener.update(AnnexedCountryUpdated.class, false);
        }
    }

    /**
     * Collects the matching records with their list positions, sorts them by name ignoring case,
     * then builds a new list from those positions. It returns an empty list when nothing matches.
     * The positions refer to the shared list, so it must not change between the scan and the copy.
     * The returned list is new, but its elements are the live records.
     */
    public List<AnnexedCountry> getAnnexedByCountryId(int id) {
        List<CountryWithName> namesLatin = new ArrayList<>();
        for (int i = annexedCountries.size() - 1; i >= 0; i--) {
            if (annexedCountries.get(i).getAnnexedById() == id) {
                namesLatin.add(new CountryWithName(i, annexedCountries.get(i).getName()));
            }
        }
        // Sorting by getName gives a stable alphabetical order for the UI and for the counts
        // reported to crash logs.
        Collections.sort(namesLatin,(nameA, nameB) -> nameA.name.compareToIgnoreCase(nameB.name));
        List<AnnexedCountry> annexedCountriesCopy = new ArrayList<>();
        for (int i = 0; i < namesLatin.size(); i++) {
            annexedCountriesCopy.add(annexedCountries.get(namesLatin.get(i).index));
        }
        return annexedCountriesCopy;
    }

    /**
     * Returns on the first record owned by the given id, so it is cheaper than
     * getAnnexedByCountryId when only presence matters.
     */
    public boolean ifHasAnnexedCounties(int id) {
        for (int i = annexedCountries.size() - 1; i >= 0; i--) {
            if (annexedCountries.get(i).getAnnexedById() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Despite its name, continentId is the id of the annexed country. The record starts with
     * tensity from getTensity, the country's current religion, tribute paying on, and the 30-day
     * help countdown. It is appended to the list, saved, and the country's map object is
     * rewritten. CountriesController must know the id, because the country is dereferenced right
     * away.
     */
    public void addAnnexedCountry(int continentId, int annexedId, String countryName, HashMap<FossilBuildingType, Integer> annexedFossilBuildings, HashMap<DomesticBuildingType, Integer> annexedDomesticBuildings) {
        Country country = CountriesController.getInstance().getCountryById(continentId);
        AnnexedCountry annexedCountry = new AnnexedCountry(continentId, annexedId, countryName, annexedFossilBuildings, annexedDomesticBuildings);
        // Initial tensity depends on whether the annexed country shares the player's current
        // religion; see getTensity.
        annexedCountry.setTensityLevel(getTensity(country));
        annexedCountry.setReligionType(country.getReligion());
        annexedCountry.setPayingTribute(true);
        annexedCountry.setDaysToHelp(30);
        annexedCountries.add(annexedCountry);
        // Clears this province's diplomacy asset when annexation starts, the same reset the daily
        // countdown performs.
        DiplomacyController.getInstance().resetAnnexedDiplomacyAsset(continentId);

        AnnexationRepository annexationRepository = new AnnexationRepository();
        KievanLog.main("AnnexationController -> annex() -> addAnnexedCountry() saving to DB");
        KievanLog.main("AnnexationController -> annex() -> addAnnexedCountry() annexedCountry ID = " + annexedCountry.getCountryId());
        KievanLog.main("AnnexationController -> annex() -> addAnnexedCountry() annexedCountry annexed by ID = " + annexedCountry.getAnnexedById());
        // Saves the record right away, so the record exists in storage before annex goes on to
        // cancel campaigns and move colonies.
        annexationRepository.save(annexedCountry);
        KievanLog.main("AnnexationController -> annex() -> addAnnexedCountry() annexation saved");

        DatabaseRepositoryImpl repository = new DatabaseRepositoryImpl();
        // The map object is fetched by the same id and written through DatabaseRepositoryImpl, so
        // the stored map state matches the new annexation.
        CountryOnGdx countryOnGdx = GameEngineController.getInstance().getMapController().getCountryOnMapById(continentId);
        repository.update(countryOnGdx);
    }

    /**
     * Integer division gives 10 / 2 = 5 when the country's religion equals the player's current
     * religion and 10 / 1 = 10 otherwise. The int is then widened to the double tensity.
     */
    private double getTensity(Country country) {
        int x = 2;
        if (!ReligionController.getInstance().getReligion().getCurrentReligion().equals(country.getReligion())) {
            x = 1;
        }
        return 10 / x;
    }

    /**
     * Removes every record with this country id, deleting each from the repository as it goes.
     * Backward iteration keeps indices valid after a removal. The map flag is set even if nothing
     * matched, so the map redraws annexed regions either way.
     */
    public void deleteAnnexedCountry(int id) {
        for (int i = annexedCountries.size() - 1; i >= 0; i--) {
            if (annexedCountries.get(i).getCountryId() == id) {
                annexedCountries.remove(i);
                AnnexationRepository annexationRepository = new AnnexationRepository();
                annexationRepository.delete(id);
            }
        }
        GdxMap.isAnnexedCountriesUpdated = true;
    }

    /**
     * Moves ownership of all records held by oldId to newId. It only changes the in-memory
     * records; it writes nothing to the repository itself.
     */
    public void updateAnnexedById (int oldId, int newId) {
        KievanLog.main("AnnexationController -> annex() -> updateAnnexedById() updating IDs");
        for (int i = annexedCountries.size() - 1; i >= 0; i--) {
            if (annexedCountries.get(i).getAnnexedById() == oldId) {
                KievanLog.main("AnnexationController -> annex() -> updateAnnexedById() country " + annexedCountries.get(i).getCountryId() + "updating ID from " + oldId + " to " + newId);
                annexedCountries.get(i).setAnnexedById(newId);
            }
        }
    }

    /**
     * Takes a third of the country's population, kept to four decimals and rounded down, so 1000
     * becomes 333.3333. capturePopulation then splits this among the player's segments.
     */
    private BigDecimal getCapturedPopulationAmount (int countryId) {
        Country capturedCountry = CountriesController.getInstance().getCountryById(countryId);
        BigDecimal population = new BigDecimal(capturedCountry.getMainResources().getPopulation());
        return population.divide(new BigDecimal(3), 4, BigDecimal.ROUND_DOWN).setScale(4, BigDecimal.ROUND_DOWN);
    }

    /**
     * Works out how much population freeing a province takes from the player, never going below a
     * floor. The floor is a tenth of the player's entry in CountryConstants.populations, rounded
     * half up to two decimals. The returned amount is then spread over the segments by
     * removePopulation.
     */
    public BigDecimal getRemovedPopulationAmount(int countryId) {
        BigDecimal removedPopulationAmount = BigDecimal.ZERO;
        MainResources playerResources = PlayerCountry.getInstance().getMainResources();
        BigDecimal minPopulationLimit = new BigDecimal(String.valueOf(CountryConstants.populations[PlayerCountry.getInstance().getId()])).divide(new BigDecimal(10), 2, BigDecimal.ROUND_HALF_UP);
        BigDecimal searchedCountryPopulation = getCountryPopulationById(countryId);
        BigDecimal population = BigDecimal.valueOf(playerResources.getPopulation().doubleValue());
        BigDecimal populationAfterUpdate = population.subtract(searchedCountryPopulation);
        // If the player is already below the floor, nothing is removed. If removing the full share
        // would cross the floor, only the part above it goes. Otherwise the whole share goes.
        // Example: floor 100, population 500 and share 450 leave 50 < 100, so 500 - 100 = 400 is
        // removed.
        if (population.compareTo(minPopulationLimit) < 0) {
            removedPopulationAmount = BigDecimal.ZERO;
        } else if (populationAfterUpdate.compareTo(minPopulationLimit) < 0) {
            removedPopulationAmount = population.subtract(minPopulationLimit);
        } else {
            removedPopulationAmount = searchedCountryPopulation;
        }
        return removedPopulationAmount;
    }

    /**
     * Adds a third of the annexed country's population to the player, split 70% peasants, 25%
     * artisans and 5% merchants. For a population of 3000 that is 1000, shared as 700, 250 and 50.
     * The returned long is the truncated total, which annexCountry shows in the trophy and the war
     * message. One PopulationUpdated broadcast follows.
     */
    public long capturePopulation(int countryId) {
        KievanLog.main("AnnexationController -> capturePopulation()");
        BigDecimal amount = getCapturedPopulationAmount(countryId);
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        playerCountry.addResourcesByType(PopulationSegmentType
                .PEASANTS, amount.multiply(new BigDecimal(0.7)));
        playerCountry.addResourcesByType(PopulationSegmentType
                .ARTISANS, amount.multiply(new BigDecimal(0.25)));
        playerCountry.addResourcesByType(PopulationSegmentType
                .MERCHANTS, amount.multiply(new BigDecimal(0.05)));

        UpdatesListener.update(PopulationUpdated.class);
        return amount.longValue();
    }

    /**
     * Removes the amount from getRemovedPopulationAmount with the same 70/25/5 split that
     * capturePopulation uses. It returns early when that amount is zero or negative, so there is
     * no broadcast in that case. Each segment is matched by type while iterating the player's
     * segment list.
     */
    public void removePopulation(int countryId) {
        KievanLog.main("AnnexationController -> removePopulation()");
        BigDecimal amount = getRemovedPopulationAmount(countryId);
        if(amount.compareTo(BigDecimal.ZERO) <= 0) return;
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        for (PopulationSegment populationSegment : playerCountry.getPopulationSegments()) {
            if(populationSegment.getType() == PopulationSegmentType.PEASANTS) {
                playerCountry.decResourcesByType(populationSegment.getType(),
                        amount.multiply(new BigDecimal(0.7)));
            } else if(populationSegment.getType() == PopulationSegmentType.ARTISANS) {
                playerCountry.decResourcesByType(populationSegment.getType(),
                        amount.multiply(new BigDecimal(0.25)));
            } else if (populationSegment.getType() == PopulationSegmentType.MERCHANTS) {
                playerCountry.decResourcesByType(populationSegment.getType(),
                        amount.multiply(new BigDecimal(0.05)));

                // Only the merchant segment gets a floor: if fewer than one merchant remains after
                // the decrement, the count is set back to exactly one.
                if (!playerCountry.getHaveResourcesByType(populationSegment.getType(), BigDecimal.ONE)) {
                    playerCountry.setResourcesByType(populationSegment.getType(), BigDecimal.ONE);
                }
            }
        }
        UpdatesListener.update(PopulationUpdated.class);
    }

    /**
     * Transfers a country to annexedById and returns a two-element list: index 0 holds the fossil
     * building counts and index 1 the domestic counts taken from it. It picks the buildings,
     * records the province, and clears everything aimed at the country: invasions, meetings, news,
     * spies, saboteurs, military actions, and allied, missionary and mercenary actions. Colonies
     * and the country's own provinces move to the winner, and achievements and victory checks run
     * at the end.
     */
    public List<HashMap> annex(int annexedCountryId, int annexedById, String countryName) {
        KievanLog.main("AnnexationController -> annex() STARTED");
        KievanLog.main("AnnexationController -> annex() country ID = " + annexedCountryId + ", annexed by ID = " + annexedById + ", country name = " + countryName);
        CountriesController countriesController = GameEngineController
                .getInstance()
                .getCountriesController();
        Country country = countriesController.getCountryById(annexedCountryId);
        // Refreshes the country's resource state before buildings are drawn from it.
        CountriesController.getInstance().updateCountryResources(country);

        // Gold budget for the buildings taken; the loop below stops once the summed gold cost
        // reaches it.
        int sum = RandomHelper.randomBetween(500, 2000);

        List<HashMap> result = new ArrayList<>();
        HashMap<FossilBuildingType, Integer> domesticFossilBuildings = new HashMap<>();
        HashMap<DomesticBuildingType, Integer> domesticDomesticBuildings = new HashMap<>();
        // The maps are added to the result before they are filled, so the returned list contains
        // the final counts.
        result.add(domesticFossilBuildings);
        result.add(domesticDomesticBuildings);

        // Candidate pools; a type is removed from its pool once it can no longer be taken, either
        // because the country owns no more of it or because it would overshoot the budget.
        List<FossilBuildingType> annexedFossilBuildings = new ArrayList<>(Arrays.asList(FossilBuildingType.values()));
        List<DomesticBuildingType> annexedDomesticBuildings = new ArrayList<>(Arrays.asList(DomesticBuildingType.values()));

        int financeCost = 0;

        // Each round picks a pool at random, then a type in it, and tries to take one more
        // building of that type. The loop ends when the spent cost reaches the budget or both
        // pools are empty. Drawing an empty pool just retries, which is fine while the other pool
        // still has candidates. Example: budget 1200 and a type costing 500 gives totals of 500,
        // then 1000; a third would make 1500 > 1200, so the type is dropped.
        while (financeCost < sum) {
            if (annexedDomesticBuildings.size() == 0
                    && annexedFossilBuildings.size() == 0) {
                break;
            }
            int which = RandomHelper.randomBetween(1, 2);
            if (which == 1) {
                if (annexedFossilBuildings.size() == 0) {
                    continue;
                }
                int index = RandomHelper.randomBetween(0, annexedFossilBuildings.size() - 1);
                FossilBuildingType buildingType = annexedFossilBuildings.get(index);
                // Gold costs are compared through Math.abs, so the sign convention of the
                // factory's cost does not matter.
                int fossilCost = FossilBuildFactory.costBuild(buildingType)
                        .getCost(OtherResourceType.GOLD)
                        .intValue();

                // buffer is the count this type would have if taken now: 1 for the first pick,
                // previous count plus one after that.
                Integer buffer = domesticFossilBuildings.get(buildingType);
                if (buffer == null) {
                    buffer = 1;
                } else {
                    buffer++;
                }
                // Drops the type if the country does not own buffer buildings of it, or if adding
                // its cost would go over the budget; otherwise it records the new count and adds
                // the cost.
                if (country.getFossilBuildingsByType(buildingType) < buffer
                        || Math.abs(fossilCost) + financeCost > sum) {
                    annexedFossilBuildings.remove(index);
                } else {
                    financeCost += Math.abs(fossilCost);
                    domesticFossilBuildings.put(buildingType, buffer);
                }
            } else if (which == 2) {
                if (annexedDomesticBuildings.size() == 0) {
                    continue;
                }
                int index = RandomHelper.randomBetween(0, annexedDomesticBuildings.size() - 1);
                DomesticBuildingType buildingType = annexedDomesticBuildings.get(index);
                // Domestic costs come back as BigDecimal and are reduced to an int through
                // BigInteger; the checks below mirror the fossil branch.
                BigInteger domestickCost = DomesticBuildFactory.costBuild(buildingType)
                        .getCost(OtherResourceType.GOLD)
                        .toBigInteger();

                Integer buffer = domesticDomesticBuildings.get(buildingType);
                if (buffer == null) {
                    buffer = 1;
                } else {
                    buffer++;
                }
                if (country.getDomesticBuildingsByType(buildingType) < buffer
                        || Math.abs(domestickCost.intValue()) + financeCost > sum) {
                    annexedDomesticBuildings.remove(index);
                } else {
                    financeCost += Math.abs(domestickCost.intValue());
                    domesticDomesticBuildings.put(buildingType, buffer);
                }
            }
        }

        KievanLog.main("AnnexationController -> annex() SAVING ANNEXATION, starting addAnnexedCountry()");
        KievanLog.main("AnnexationController -> annex() SAVING ANNEXATION, annexed Country ID = " + annexedCountryId + ", annexed by ID = " + annexedById + ", country name = " + countryName);
        // Saves the province with the chosen building maps before the follow-up clean-up, which
        // relies on the record already being present.
        addAnnexedCountry(annexedCountryId, annexedById, countryName, domesticFossilBuildings, domesticDomesticBuildings);

        //Проверяем есть ли инвазии на захваченую страну
        InvasionController.getInstance().clearAllAnnexInvasion(annexedCountryId);

        //Удаляем все встречи захваченного государства
        GameEngineController
                .getInstance()
                .getMeetingsController()
                .changeMeetingsOfAnnexedCountry(annexedCountryId);

        //Удаляем новости с названием захваченной страны
        GameEngineController
                .getInstance()
                .getNewsController()
                .removeNewsWithString(ResByName.stringById(country.getId()));
        //Добавляем в газету новость об аннексии
        NewspaperController newspaperController = GameEngineController.getInstance().getNewspaperController();
        // Posts an annexation item naming both the annexed country and the annexer. The zeros,
        // nulls and empty string fill fields that this news type does not use.
        newspaperController.addNewspaperNews(new NewspaperNews(
                newspaperController.generateNewNewsId(),
                0,
                0,
                NewspaperNewsType.MILITARY_WAR_ANNEX,
                0,
                annexedCountryId,
                annexedById,
                null,
                null,
                null,
                "",
                0,
                null,
                null
        ));
        // Stops spy, saboteur and military-action campaigns that target the country now that it is
        // a province.
        SpiesController.getInstance().cancelSpiesCampaigns(annexedCountryId);
        SaboteurController.getInstance().cancelSaboteursCampaigns(annexedCountryId);
        DiplomacyController.getInstance().cancelMilitaryActionsForCountry(annexedCountryId);

        // Gathers the country's own record and every province it held, so all of them can be
        // redrawn under the new owner. It runs before updateAnnexedById, so the annexed country's
        // sub-provinces are still found by their old owner id.
        List<AnnexedCountry> annexedCountryCaptured = new ArrayList<>();
        for (int i = 0; i < annexedCountries.size(); i++) {
            AnnexedCountry annexedCountry = annexedCountries.get(i);
            if (annexedCountry.getCountryId() == annexedCountryId
                    || annexedCountry.getAnnexedById() == annexedCountryId) {
                annexedCountryCaptured.add(annexedCountry);
            }
        }

        ColoniesController coloniesController = GameEngineController.getInstance().getColoniesController();
        // Each colony of the annexed country is given to the annexer, and its map object is
        // collected after the capture so the map update shows the new owner.
        List<Colony> colonies = coloniesController.getColoniesByColonizerId(annexedCountryId);
        List<CountryOnGdx> coloniesOnMap = new ArrayList<>();
        for (Colony colony : colonies) {
            coloniesController.captureColonyFromAnotherCountry(colony.getId(), annexedById);

            CountryOnGdx coloniesOnGdx = GameEngineController.getInstance().getMapController().getColonyOnMapById(colony.getId());
            coloniesOnMap.add(coloniesOnGdx);
        }

        // Redraws the gathered countries and colonies under annexedById in one CountryAnnexed
        // broadcast.
        annexCountryOnMap(annexedCountryCaptured, coloniesOnMap, annexedById);

        // Only after the map step are the sub-provinces reassigned in memory; annexCountry relies
        // on this, which is why it reads them before calling annex.
        updateAnnexedById(annexedCountryId, annexedById);
        // Counts are taken after the reassignment, so inherited provinces count toward the
        // annexation achievements.
        AchievementController.getInstance().checkAchievementsAnnexation(getAnnexedByPlayerAmount(), getBarbarianAnnexedByPlayerAmount());
        ((BaseActivity)GameEngineController.getContext()).checkOnMilitaryVictory();
        ((BaseActivity)GameEngineController.getContext()).checkOnReligionVictory();
        BanditsController.getInstance().checkIfBanditsHaveInfluence();
        // The flag tells AlliedArmyController whether the player is the annexer.
        AlliedArmyController.getInstance().cancelAllActionsWithCountry(annexedCountryId, annexedById == PlayerCountry.getInstance().getId());
        deleteMovementsToAnnexedCountry(annexedCountryId);
        KievanLog.main("AnnexationController -> annex() FINISHED");
        return result;
    }

    /**
     * For each record, sets the map object's full name from the string resource named by the
     * record's country name and assigns the new owner. It then calls MapController.update for that
     * country. The country objects and the colony objects are sent together in a single
     * CountryAnnexed update.
     */
    private void annexCountryOnMap(List<AnnexedCountry> annexedCountryCaptured,
                                   List<CountryOnGdx> coloniesOnMap,
                                   int annexedById) {
        Context context = GameEngineController.getContext();
        List<CountryOnGdx> updatedCountries = new ArrayList<>();
        for (AnnexedCountry annexedCountry : annexedCountryCaptured) {
            int countryId = annexedCountry.getCountryId();
            String name = annexedCountry.getCountryName();
            // The record's country name is used as a resource name and resolved in the app's own
            // package to get the display name.
            String fullName = ResByName.stringByName(name, context.getPackageName(), context);
            KievanLog.log("AnnexationController annexCountry: " + fullName + ", annexedBy: " + annexedById);

            CountryOnGdx annexedCountryOnGdx = GameEngineController.getInstance().getMapController().getCountryOnMapById(countryId);
            annexedCountryOnGdx.setFullName(fullName);
            annexedCountryOnGdx.setAnnexedById(annexedById);

            updatedCountries.add(annexedCountryOnGdx);
            MapController.getInstance().update(countryId);
        }

        updatedCountries.addAll(coloniesOnMap);
        //обновляем регион
        UpdatesListener.update(CountryAnnexed.class, updatedCountries);
    }

    /**
     * Treats a missing map value as zero; any other value is unboxed through an Integer cast, so a
     * non-Integer value would throw ClassCastException.
     */
    private int noNulls(Object o) {
        if (o == null) {
            return 0;
        }
        return (int) o;
    }

    /**
     * Builds fresh maps holding the six listed fossil types and twelve listed domestic types. Each
     * starts from the incoming data, with missing entries becoming 0. Keys in data that are not
     * listed here are left out of the result. Then the counts of every province currently annexed
     * by countryId are added.
     */
    public List<HashMap> addFactories (int countryId, List<HashMap> data) {
        List<HashMap> result = new ArrayList<>();
        HashMap<FossilBuildingType, Integer> domesticFossilBuildings = new HashMap<>();
        HashMap<DomesticBuildingType, Integer> domesticDomesticBuildings = new HashMap<>();
        // data must have the fossil map at index 0 and the domestic map at index 1, as annex
        // returns them.
        domesticFossilBuildings.put(FossilBuildingType.IRON_MINE, noNulls(data.get(0).get(FossilBuildingType.IRON_MINE)));
        domesticFossilBuildings.put(FossilBuildingType.COPPER_MINE, noNulls(data.get(0).get(FossilBuildingType.COPPER_MINE)));
        domesticFossilBuildings.put(FossilBuildingType.PLUMBUM_MINE, noNulls(data.get(0).get(FossilBuildingType.PLUMBUM_MINE)));
        domesticFossilBuildings.put(FossilBuildingType.GOLD_MINE, noNulls(data.get(0).get(FossilBuildingType.GOLD_MINE)));
        domesticFossilBuildings.put(FossilBuildingType.SAWMILL, noNulls(data.get(0).get(FossilBuildingType.SAWMILL)));
        domesticFossilBuildings.put(FossilBuildingType.QUARRY, noNulls(data.get(0).get(FossilBuildingType.QUARRY)));
        domesticDomesticBuildings.put(DomesticBuildingType.BREAD, noNulls(data.get(1).get(DomesticBuildingType.BREAD)));
        domesticDomesticBuildings.put(DomesticBuildingType.CLOTHES, noNulls(data.get(1).get(DomesticBuildingType.CLOTHES)));
        domesticDomesticBuildings.put(DomesticBuildingType.COWS, noNulls(data.get(1).get(DomesticBuildingType.COWS)));
        domesticDomesticBuildings.put(DomesticBuildingType.FLOUR, noNulls(data.get(1).get(DomesticBuildingType.FLOUR)));
        domesticDomesticBuildings.put(DomesticBuildingType.FUR, noNulls(data.get(1).get(DomesticBuildingType.FUR)));
        domesticDomesticBuildings.put(DomesticBuildingType.HATS, noNulls(data.get(1).get(DomesticBuildingType.HATS)));
        domesticDomesticBuildings.put(DomesticBuildingType.HORSES, noNulls(data.get(1).get(DomesticBuildingType.HORSES)));
        domesticDomesticBuildings.put(DomesticBuildingType.INCENSE, noNulls(data.get(1).get(DomesticBuildingType.INCENSE)));
        domesticDomesticBuildings.put(DomesticBuildingType.MEAT, noNulls(data.get(1).get(DomesticBuildingType.MEAT)));
        domesticDomesticBuildings.put(DomesticBuildingType.SALT, noNulls(data.get(1).get(DomesticBuildingType.SALT)));
        domesticDomesticBuildings.put(DomesticBuildingType.SHEEP, noNulls(data.get(1).get(DomesticBuildingType.SHEEP)));
        domesticDomesticBuildings.put(DomesticBuildingType.WHEAT, noNulls(data.get(1).get(DomesticBuildingType.WHEAT)));
        // When called from annexCountry after annex, no records are owned by countryId any more,
        // so this loop adds nothing and the method only fills in zeros.
        List<AnnexedCountry> annexedCountries = getAnnexedByCountryId(countryId);
        for (int i = 0; i < annexedCountries.size(); i++) {
            // Province maps are read without null handling here, so a province reaching this loop
            // must hold every listed type, or unboxing a missing value throws.
            domesticFossilBuildings.put(FossilBuildingType.IRON_MINE, domesticFossilBuildings.get(FossilBuildingType.IRON_MINE) + annexedCountries.get(i).getFossilBuildings().get(FossilBuildingType.IRON_MINE));
            domesticFossilBuildings.put(FossilBuildingType.COPPER_MINE, domesticFossilBuildings.get(FossilBuildingType.COPPER_MINE) + annexedCountries.get(i).getFossilBuildings().get(FossilBuildingType.COPPER_MINE));
            domesticFossilBuildings.put(FossilBuildingType.PLUMBUM_MINE, domesticFossilBuildings.get(FossilBuildingType.PLUMBUM_MINE) + annexedCountries.get(i).getFossilBuildings().get(FossilBuildingType.PLUMBUM_MINE));
            domesticFossilBuildings.put(FossilBuildingType.GOLD_MINE, domesticFossilBuildings.get(FossilBuildingType.GOLD_MINE) + annexedCountries.get(i).getFossilBuildings().get(FossilBuildingType.GOLD_MINE));
            domesticFossilBuildings.put(FossilBuildingType.SAWMILL, domesticFossilBuildings.get(FossilBuildingType.SAWMILL) + annexedCountries.get(i).getFossilBuildings().get(FossilBuildingType.SAWMILL));
            domesticFossilBuildings.put(FossilBuildingType.QUARRY, domesticFossilBuildings.get(FossilBuildingType.QUARRY) + annexedCountries.get(i).getFossilBuildings().get(FossilBuildingType.QUARRY));
            domesticDomesticBuildings.put(DomesticBuildingType.BREAD, domesticDomesticBuildings.get(DomesticBuildingType.BREAD) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.BREAD));
            domesticDomesticBuildings.put(DomesticBuildingType.CLOTHES, domesticDomesticBuildings.get(DomesticBuildingType.CLOTHES) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.CLOTHES));
            domesticDomesticBuildings.put(DomesticBuildingType.COWS, domesticDomesticBuildings.get(DomesticBuildingType.COWS) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.COWS));
            domesticDomesticBuildings.put(DomesticBuildingType.FLOUR, domesticDomesticBuildings.get(DomesticBuildingType.FLOUR) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.FLOUR));
            domesticDomesticBuildings.put(DomesticBuildingType.FUR, domesticDomesticBuildings.get(DomesticBuildingType.FUR) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.FUR));
            domesticDomesticBuildings.put(DomesticBuildingType.HATS, domesticDomesticBuildings.get(DomesticBuildingType.HATS) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.HATS));
            domesticDomesticBuildings.put(DomesticBuildingType.HORSES, domesticDomesticBuildings.get(DomesticBuildingType.HORSES) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.HORSES));
            domesticDomesticBuildings.put(DomesticBuildingType.INCENSE, domesticDomesticBuildings.get(DomesticBuildingType.INCENSE) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.INCENSE));
            domesticDomesticBuildings.put(DomesticBuildingType.MEAT, domesticDomesticBuildings.get(DomesticBuildingType.MEAT) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.MEAT));
            domesticDomesticBuildings.put(DomesticBuildingType.SALT, domesticDomesticBuildings.get(DomesticBuildingType.SALT) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.SALT));
            domesticDomesticBuildings.put(DomesticBuildingType.SHEEP, domesticDomesticBuildings.get(DomesticBuildingType.SHEEP) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.SHEEP));
            domesticDomesticBuildings.put(DomesticBuildingType.WHEAT, domesticDomesticBuildings.get(DomesticBuildingType.WHEAT) + annexedCountries.get(i).getDomesticBuildings().get(DomesticBuildingType.WHEAT));
        }
        result.add(domesticFossilBuildings);
        result.add(domesticDomesticBuildings);
        return result;
    }

    /**
     * Subtracts a province's building counts from the player's totals, type by type, never going
     * below zero. Types missing from the province maps are skipped, and a province with either map
     * null is left untouched. freeCountry calls this before deleting the record.
     */
    public void removeAnnexedFactories(AnnexedCountry annexedCountry) {
        if (annexedCountry.getFossilBuildings() == null || annexedCountry.getDomesticBuildings() == null) {
            return;
        }

        for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
            FossilBuildingType type = FossilBuildingType.values()[i];
            if (annexedCountry.getFossilBuildings().get(FossilBuildingType.values()[i]) != null) {
                // Example: the player has 3 iron mines and the province contributed 5, so 3 - 5 =
                // -2 is clamped to 0.
                long amount = PlayerCountry.getInstance().getFossilBuildingByType(type).getAmount() - annexedCountry.getFossilBuildings().get(type);
                PlayerCountry.getInstance().getFossilBuildingByType(type).setAmount(Math.max(amount, 0));
            }
        }

        for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
            DomesticBuildingType type = DomesticBuildingType.values()[i];
            if (annexedCountry.getDomesticBuildings().get(DomesticBuildingType.values()[i]) != null) {
                long amount = PlayerCountry.getInstance().getDomesticBuildingByType(type).getAmount() - annexedCountry.getDomesticBuildings().get(type);
                PlayerCountry.getInstance().getDomesticBuildingByType(type).setAmount(Math.max(amount, 0));
            }
        }
    }

    /**
     * Frees a player-owned province and undoes the player-side effects of annexation. It removes
     * population, the province's buildings and its record, then restores the country. It zeroes
     * buildings for resources no longer available and resets diplomacy, religion, votes, area and
     * sea access. Changes go to the database in one batch before listeners, the map, achievements
     * and messages are updated. isPeace chooses between the two relationship values and controls
     * the war-only achievement, mission and message.
     */
    public void freeCountry (int countryId, boolean isPeace) {
        // The player's available fossil resources are captured before anything changes, so they
        // can be compared with the set left after the country is restored.
        EnumMap<FossilBuildingType, Boolean> oldFossilResources = GameEngineController.getInstance().getCountriesController().getAvailableFossilResources(PlayerCountry.getInstance().getId());
        List<String> changeableData = new ArrayList<>();
        AnnexedCountry annexedCountry = GameEngineController.getInstance().getAnnexationController().getAnnexedCountryById(countryId);
        // Returns without side effects if the id is not annexed; only the available-resources
        // snapshot above has been taken.
        if (annexedCountry == null) {
            return;
        }

        // Population is removed only for provinces flagged as annexed after a population update;
        // the amount follows the floor rule in getRemovedPopulationAmount.
        if (annexedCountry.isAnnexedAfterPopulationUpdate()) {
            AnnexationController.getInstance().removePopulation(countryId);
        }

        AnnexationController.getInstance().removeAnnexedFactories(annexedCountry);
        // Order matters: the factories are subtracted while the record still exists, then the
        // record is deleted and the country restored before the new resource set is read.
        AnnexationController.getInstance().deleteAnnexedCountry(countryId);
        CountriesController.getInstance().restoreCountry(countryId);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        EnumMap<FossilBuildingType, Boolean> newFossilResources = GameEngineController.getInstance().getCountriesController().getAvailableFossilResources(PlayerCountry.getInstance().getId());
        for (FossilBuildingType key : newFossilResources.keySet()) {
            // A resource that was available before freeing and is not now loses all its buildings,
            // along with any queued builds of that type. The old map is unboxed directly, so it
            // must hold every key in the new one.
            if (oldFossilResources.get(key) && !newFossilResources.get(key)) {
                PlayerCountry.getInstance().getFossilBuildingByType(key).setAmount(0);
                BigInteger queueBuildings = FossilBuildingController.getInstance().getFossilBuildingQueueItemsByType(key);
                if(!queueBuildings.equals(BigInteger.ZERO)) {
                    FossilBuildingController.getInstance().removeBuildingsFromQueue(key, queueBuildings);
                }
            }
        }
        Country country = CountriesController.getInstance().getCountryById(countryId);
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        // Relationship with the freed country is reset to 75 when freed by war and 25 when freed
        // by peace.
        if (!isPeace) {
            country.setRelationship(75);
        } else {
            country.setRelationship(25);
        }
        // Embassy and trade-agreement state are cleared, and the asset's update string joins the
        // batch written below.
        diplomacyAssets.setHasEmbassy(0);
        diplomacyAssets.setEmbassyBuildDays(0);
        diplomacyAssets.setHasTradeAgreement(0);
        diplomacyAssets.setTradeAgreementRequestDays(0);
        changeableData.add(diplomacyAssets.getUpdateString());
        // The country gets back the religion stored on its province record, which updateReligion
        // may have changed while it was annexed.
        country.setReligion(annexedCountry.getReligionType());

        // Sea access is captured before it is recalculated, so warships are removed only when
        // access is actually lost in this call.
        boolean seaAccess = playerCountry.isSeaAccess();
        // Votes use the restored country's value, while the area subtracted comes from the
        // CountryConstants.areas table by country id.
        playerCountry.setVotes(playerCountry.getVotes() - country.getVotes());
        playerCountry.setArea(playerCountry.getArea().subtract(new BigInteger(String.valueOf(CountryConstants.areas[country.getId()]))));
        playerCountry.setSeaAccess(PlayerCountryController.getInstance().checkSeaAccess(country.getId(), -1));
        if (!playerCountry.isSeaAccess() && seaAccess) {
            removeWarshipWithLossSea();
        }
        // Collects update strings for the country, the player, main resources, every building,
        // population segments and the fossil build queue, then writes them in a single
        // DatabaseHelper.update call.
        changeableData.add(country.getUpdateString());
        changeableData.add(playerCountry.getUpdateString());
        changeableData.add(playerCountry.getMainResources().getUpdateString());
        for (int i = playerCountry.getFossilBuildings().size() - 1; i >= 0; i--) {
            changeableData.add(playerCountry.getFossilBuildings().get(i).getUpdateString());
        }
        for (int i = playerCountry.getDomesticBuildings().size() - 1; i >= 0; i--) {
            changeableData.add(playerCountry.getDomesticBuildings().get(i).getUpdateString());
        }
        for (int i = playerCountry.getPopulationSegments().size() - 1; i >= 0; i--) {
            changeableData.add(playerCountry.getPopulationSegments().get(i).getUpdateString());
        }

        FossilBuildingController fossilBuildingController = GameEngineController.getInstance().getFossilBuildingController();

        for (int i = fossilBuildingController.getFossilBuildingQueueItems().size() - 1; i >= 0; i--) {
            changeableData.add(fossilBuildingController.getFossilBuildingQueueItems().get(i).getUpdateString());
        }
        DatabaseHelper.update(changeableData);
        deleteMovementsToAnnexedCountry(countryId);
        // Listeners are notified only after the batch write, so the UI reads the saved state.
        UpdatesListener.update(CountryDeleted.class, countryId);
        UpdatesListener.update(ParleyWarUpdated.class);
        UpdatesListener.update(MilitaryActionsUpdated.class);
        MapController.getInstance().update(countryId);

        // Only a war-time liberation counts toward the independence achievement, which is applied
        // once while its local counter is zero, and the free-country mission.
        if(!isPeace) {
            AchievementController achievementController
                    = GameEngineController.getInstance().getAchievementController();
            if (achievementController.getLocalAchievements().getMilitaryIndependence() == 0) {
                achievementController.applyAchievement(AchievementType.MILITARY_INDEPENDENCE);
            }
            MissionsController.getInstance().checkMissionForCompletion(MissionType.FREE_COUNTRY,
                    MissionType.FREE_COUNTRY.toString(), 2);
        }

        // Mission availability is refreshed for both peace and war.
        MissionsController.getInstance().updateAllMissionsAvailability(null);

        CountriesController instance = CountriesController.getInstance();
        if (!isPeace) {
            // Lists fossil resources that getLostFossilResources reports between the current
            // available set and the set without this country. If there are any, their production
            // names are joined into the info message; otherwise a plain decision message is shown.
            List<FossilBuildingType> onlyOldResourcesToLoss = instance.getLostFossilResources(instance.getAvailableFossilResources(PlayerCountry.getInstance().getId()), instance.getAvailableFossilResourcesWithoutCountry(PlayerCountry.getInstance().getId(), countryId));
            if (!onlyOldResourcesToLoss.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (FossilBuildingType res : onlyOldResourcesToLoss) {
                    sb.append(GameEngineController.getContext().getString(StringsFactory.getProduction(String.valueOf(res))));
                    sb.append(", ");
                }

                // Drops the trailing comma and space left by the loop, so the names "iron, copper,
                // " become "iron, copper".
                String summ = sb.substring(0, sb.length() - 2);

                String text = GameEngineController.getString(R.string.diplomacy_right_decision) + "\n\n";
                text += GameEngineController.getString(R.string.resources_have_been_lost, summ);
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .res(R.drawable.bg_diplomat)
                        .mes(text).get());
            } else {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .res(R.drawable.bg_diplomat)
                        .mes(R.string.diplomacy_right_decision).get());
            }
        }

        // Updates the crash-report keys with the player's state after freeing: province count, sea
        // access, population, resources, area, votes and country count.
        FirebaseCrashlytics.getInstance().setCustomKey("Захвачено игроком стран", getAnnexedByCountryId(playerCountry.getId()).size());
        FirebaseCrashlytics.getInstance().setCustomKey("Доступ к морю", playerCountry.isSeaAccess());
        FirebaseCrashlytics.getInstance().setCustomKey("Население страны", playerCountry.getMainResources().getPopulation().toString());
        FirebaseCrashlytics.getInstance().setCustomKey("Список доступных ресурсов", instance.getAvailableFossilString(playerCountry.getId()));
        FirebaseCrashlytics.getInstance().setCustomKey("Площадь страны", playerCountry.getArea().toString());
        FirebaseCrashlytics.getInstance().setCustomKey("Голоса на собрании", playerCountry.getVotes());
        FirebaseCrashlytics.getInstance().setCustomKey("Число стран", CountriesController.getInstance().getCountryNonSort().size());
    }

    /**
     * Clears the player's naval strength after sea access is lost. Warships are zeroed in
     * returning and invading forces and in every allied army. The player's own warships are
     * removed, along with the queued warships and shipyards. An allied army left with no land
     * units is removed; otherwise it is queued for a database write.
     */
    public void removeWarshipWithLossSea() {
        List<Invasion> invasions = InvasionController.getInstance().getInvasions();
        for (int i = invasions.size() -1; i >= 0; i--) {
            Invasion invasion = invasions.get(i);
            if (invasion.getMilitaryAction() == MilitaryActionType.RETURN
                    || invasion.getMilitaryAction() == MilitaryActionType.INVASION) {
                InvasionController.getInstance().setZeroWarship(invasion);
            }
        }
        List<AlliedArmy> alliedArmies = AlliedArmyController.getInstance().getAlliedArmies();
        for (int i = alliedArmies.size() -1; i >= 0; i--) {
            AlliedArmy alliedArmy = alliedArmies.get(i);
            alliedArmy.setAmountByType(ArmyUnitType.WARSHIP, BigInteger.ZERO);
            // Sums the five land unit counts; if nothing is left once warships are zeroed, the
            // army is removed instead of saved.
            if (alliedArmy.getSwordsmen()
                    .add(alliedArmy.getSpearmen())
                .add(alliedArmy.getArchers())
                .add(alliedArmy.getHorsemen())
                .add(alliedArmy.getSiegeWeapon()).compareTo(BigInteger.ZERO) <= 0) {
                AlliedArmyController.getInstance().removeDestroyedArmy(alliedArmy);
            } else {
                GameEngineController.addUpdateToDB(alliedArmy);
            }
        }
        // Removes the player's entire non-invasion warship count.
        PlayerCountry.getInstance().decArmyUnitByType(ArmyUnitType.WARSHIP,
                PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.WARSHIP));

        ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(GameEngineController.getContext());
        // The queued count is read before removeFromQueue. The adapter receives the warship cost
        // and that count, and addAllResource runs before the queue is cleared.
        BigDecimal queueUnits = new BigDecimal(DraftController.getInstance()
            .getArmyUnitsInQueue(ArmyUnitType.WARSHIP));

        if (queueUnits.compareTo(BigDecimal.ZERO) > 0) {
            resourceCostAdapter.addResourceCancel(ArmyUnitFactory.costBuild(ArmyUnitType.WARSHIP));
            resourceCostAdapter.setCount(queueUnits);
            resourceCostAdapter.addAllResource();

            DraftController.getInstance().removeFromQueue(ArmyUnitType.WARSHIP);
            UpdatesListener.update(ArmyUnitUpdated.class);
        }

        // Shipyards are set to zero and written straight through ArmyBuildingRepository, not
        // through the batched update.
        PlayerCountry.getInstance().getArmyBuildingByType(ArmyBuildType.SHIPYARD).setAmount(0);
        ArmyBuildingRepository repository = new ArmyBuildingRepository();
        repository.update(PlayerCountry.getInstance().getArmyBuildingByType(ArmyBuildType.SHIPYARD));

        ResourceCostAdapter buildingCostAdapter = new ResourceCostAdapter(GameEngineController.getContext());
        // Queued shipyards are handled like queued warships: cost and count go to a separate
        // adapter before the queue is emptied.
        BigDecimal queueBuildings = new BigDecimal(ArmyBuildingController.getInstance()
                .getArmyBuildingQueueItemsByType(ArmyBuildType.SHIPYARD));
        if (queueBuildings.compareTo(BigDecimal.ZERO) > 0) {
            buildingCostAdapter.addResourceCancel(ArmyBuildingFactory.costBuild(ArmyBuildType.SHIPYARD));
            buildingCostAdapter.setCount(queueBuildings);
            buildingCostAdapter.addAllResource();
            ArmyBuildingController.getInstance().removeAllFromQueue(ArmyBuildType.SHIPYARD);
        }
        UpdatesListener.updateFrag(DraftBuildFragment.class);
    }

    /**
     *  Контроллер ещё не создан.
     */

    public static boolean isNotLoadedFirstGame() {

        // True only while no instance exists, that is, before the first getInstance call or after
        // reset.
        if (ourInstance == null) {
            return true;
        }


        return false;
    }

    /**
     * Estimates how much of the player's population lives in a given country, in proportion to
     * area. The sum of the three segments is truncated to an integer, multiplied by the country's
     * area and divided by the total area. It is then scaled by 0.7 and floored. The total is the
     * player's area plus the country's area when CountriesController knows the country, otherwise
     * just the player's area.
     */
    public BigDecimal getCountryPopulationById(int countryId) {
        Country searchingCountry = CountriesController.getInstance().getCountryById(countryId);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal population = playerCountry.getSegmentByType(PopulationSegmentType.MERCHANTS)
                .getCount()
                .add(playerCountry.getSegmentByType(PopulationSegmentType.ARTISANS)
                        .getCount())
                .add(playerCountry.getSegmentByType(PopulationSegmentType.PEASANTS)
                        .getCount());
        BigInteger searchingCountryArea = BigInteger.valueOf(CountryConstants.areas[countryId]);
        BigInteger totalArea = PlayerCountry.getInstance().getArea();
        if (searchingCountry != null){
            totalArea = totalArea.add(searchingCountryArea);
        }
        // Example: population 10000, country area 200 and player area 800 give 10000 * 200 / 1000
        // = 2000, times 0.7 = 1400. BigInteger division truncates, and the 0.7 factor is first
        // rounded to exactly one decimal.
        return new BigDecimal(population.toBigInteger().multiply(searchingCountryArea).divide(totalArea)).multiply
                (new BigDecimal(0.7).setScale(1, BigDecimal.ROUND_UP)).setScale(0, BigDecimal.ROUND_DOWN);
    }

    /**
     * Pairs a position in annexedCountries with the record's name, so getAnnexedByCountryId can
     * sort by name and still find the record.
     */
    private class CountryWithName {

        private CountryWithName(int index, String name) {
            this.index = index;
            this.name = name;
        }

        int index;
        String name;
    }

    /**
     * Returns the player's provinces whose rounded tensity is 21 or more, in list order. The local
     * list shadows the field, so the field is reached through this.
     */
    public List<AnnexedCountry> getTenseCountries () {
        List<AnnexedCountry> annexedCountries = new ArrayList<>();
        for (int i = 0; i < this.annexedCountries.size(); i++) {
            AnnexedCountry annexedCountry = this.annexedCountries.get(i);
            if (annexedCountry.getAnnexedById() == PlayerCountry.getInstance().getId() && annexedCountry.getRoundedTensityLevel() >= 21) {
                annexedCountries.add(annexedCountry);
            }
        }
        return annexedCountries;
    }

    /**
     * Zeroes the per-year counters of every record and queues each for saving, followed by one
     * broadcast. This makes robbery and hope available again, since isCountriesForRobberyAvailable
     * and isCountriesForHopeAvailable check those counters.
     */
    public void resetDataForYear () {
        for (int i = 0; i < annexedCountries.size(); i++) {
            AnnexedCountry annexedCountry = annexedCountries.get(i);
            annexedCountry.setRiotsPerYear(0);
            annexedCountry.setPromisesPerYear(0);
            annexedCountry.setRobberiesPerYear(0);
            annexedCountry.setIntimidatePerYear(0);
            GameEngineController.addUpdateToDB(annexedCountry);
        }
        UpdatesListener.update(AnnexedCountryUpdated.class);
    }

    /**
     * Lowers tensity by amount, saves the record at once and notifies listeners with the country
     * id. The country must be annexed. tensityChangeGlobal gets the smaller of the amount and the
     * previous rounded tensity.
     */
    public void decreaseTensity (int countryId, int amount) {
        AnnexedCountry annexedCountry = getAnnexedCountryById(countryId);
        int oldTensity = annexedCountry.getRoundedTensityLevel();
        annexedCountry.setTensityLevel(annexedCountry.getTensityLevel() - amount);
        tensityChangeGlobal = Math.min(amount, oldTensity);
        AnnexationRepository repository = new AnnexationRepository();
        repository.update(annexedCountry);
        UpdatesListener.update(AnnexedCountryUpdated.class, countryId);
    }

    /**
     * Mirror of decreaseTensity without touching tensityChangeGlobal. It saves immediately, so
     * robAnnexedCountriesResources does not need to batch the tensity change.
     */
    public void increaseTensity (int countryId, int amount) {
        AnnexedCountry annexedCountry = getAnnexedCountryById(countryId);
        annexedCountry.setTensityLevel(annexedCountry.getTensityLevel() + amount);
        AnnexationRepository repository = new AnnexationRepository();
        repository.update(annexedCountry);
        UpdatesListener.update(AnnexedCountryUpdated.class, countryId);
    }

    /**
     * Counts one promise for the year, then lowers tensity by randomBetween(1, 3) plus one and
     * returns that value for display. The raised promise counter makes isCountriesForHopeAvailable
     * skip this province until resetDataForYear.
     */
    public int giveHope (int countryId) {
        AnnexedCountry annexedCountry = getAnnexedCountryById(countryId);
        annexedCountry.setPromisesPerYear(annexedCountry.getPromisesPerYear() + 1);
        int value = RandomHelper.randomBetween(1, 3) + 1;
        decreaseTensity(countryId, value);
        return value;
    }

    /**
     * Converts goods sent to a province into a tensity drop: buy price times quantity bought,
     * divided by 1000 and rounded down, with a minimum of 1. Example: price 50 and quantity 100
     * give 5; quantity 10 gives 0.5, which becomes 0 and is raised to 1.
     */
    public void applySendHelpEffect(int countryId, String type, BigDecimal importPartBought) {
        TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();
        BigDecimal buyPrice = tradeRatesFactory.getBuyPriceForType(type);
        BigDecimal price = buyPrice.multiply(importPartBought).divide(new BigDecimal(1000), 0, BigDecimal.ROUND_DOWN);
        decreaseTensity(countryId, (price.compareTo(BigDecimal.ONE) < 0 ? BigDecimal.ONE : price).intValue());
        MissionsController.getInstance().checkMissionForCompletion(MissionType.HELP_PROVINCE,
                MissionType.HELP_PROVINCE.toString(), 1);
    }

    /**
     * Saves the new tribute flag before TributeController recomputes budget growth, so the
     * recomputation and the next daily tensity tick both see the new flag.
     */
    public void updateTributeObligation (int countryId, boolean isPaying) {
        AnnexedCountry annexedCountry = getAnnexedCountryById(countryId);
        annexedCountry.setPayingTribute(isPaying);
        AnnexationRepository repository = new AnnexationRepository();
        repository.update(annexedCountry);
        TributeController.getInstance().updateBudgetGrowth();
        UpdatesListener.baseBudgetUpdated();
    }

    /**
     * Stores the province's religion; freeCountry later gives this value back to the restored
     * country.
     */
    public void updateReligion (ReligionType type, int countryId) {
        AnnexedCountry annexedCountry = getAnnexedCountryById(countryId);
        annexedCountry.setReligionType(type);
        AnnexationRepository repository = new AnnexationRepository();
        repository.update(annexedCountry);
        UpdatesListener.update(AnnexedCountryUpdated.class);
    }

    /**
     * Robs one province outright: its loaded domestic and fossil resource objects are overwritten
     * with random amounts from createRobbedResources, and its military resources are dropped. The
     * caravan is sent and finished on day zero. A robbery message bound to the caravan is added,
     * and the caravan id is returned.
     */
    public int robAnnexedCountryResources(int countryId) {
        Country annexedCountry = CountriesController.getInstance().loadCountry(countryId);
        AnnexedCountry annexed = getAnnexedCountryById(annexedCountry.getId());
        DomesticResources robbedDomesticResources = annexedCountry.getDomesticResources();
        FossilResources robbedFossilResources = annexedCountry.getFossilResources();
        MilitaryResources robbedMilitaryResources = annexedCountry.getMilitaryResources();
        robbedMilitaryResources.dropResources();

        createRobbedResources(annexedCountry, robbedDomesticResources, robbedFossilResources);

        Caravan caravan = new Caravan();
        caravan.setIsTrade(0);
        caravan.setCountryId(PlayerCountry.getInstance().getId());
        caravan.setDomesticResources(robbedDomesticResources);
        caravan.setFossilResources(robbedFossilResources);
        caravan.setMilitaryResources(robbedMilitaryResources);
        caravan.setBindToMessage(true);
        caravan.setReturnedShips(-1L);
        CaravanController.getInstance().sendCaravan(caravan);
        // endZeroDay follows sendCaravan directly, so this caravan completes in the same call.
        CaravanController.getInstance().endZeroDay(caravan);

        WarWinMessage message = new WarWinMessage();
        message.category = MessageCategory.MILITARY;
        message.type = MessageType.ROB_RESOURCES;
        message.date = CalendarController.getInstance().getCurrentDate().getTime();
        message.countryId = annexedCountry.getId();
        // The message shows the province's non-localized name and links to the caravan through its
        // id.
        message.countryName = annexed.getNonLocaleName();
        message.caravanId = caravan.getCaravanId();
        message.playerCasualties = new HashMap<>();
        message.countryCasualties = new HashMap<>();
        message.alliedArmyCasualties = new HashMap<>();

        GameEngineController
                .getInstance()
                .getMessagesController()
                .addRobResourcesMessage(message,
                                        caravan);
        MissionsController.getInstance().checkMissionForCompletion(MissionType.ROB_PROVINCE,
                MissionType.ROB_PROVINCE.toString(), 1);
        return caravan.getCaravanId();
    }

    /**
     * Robs every player province not yet robbed this year. Each robbed province gets its own
     * caravan bound to a message, while a summary caravan collects copies of all their goods. Each
     * province's tensity rises by 25 plus randomBetween(0, 20) and its robbery counter goes up.
     * The counters are saved in one batch, and the summary caravan is sent last. The returned id
     * is the summary caravan's.
     */
    public int robAnnexedCountriesResources() {
        Caravan caravan = new Caravan();
        caravan.setIsTrade(0);
        caravan.setCountryId(PlayerCountry.getInstance().getId());
        caravan.setBindToMessage(false);
        caravan.setReturnedShips(-1L);
        caravan.setDaysLeft(-1);
        // One dropped military-resources object is shared by the summary caravan and every
        // per-province caravan.
        MilitaryResources militaryResources = new MilitaryResources();
        militaryResources.dropResources();
        caravan.setMilitaryResources(militaryResources);
        List<AnnexedCountry> annexedCountries = getAnnexedByCountryId(PlayerCountry.getInstance().getId());
        List<String> updateStrings = new ArrayList<>();
        for (AnnexedCountry annexed: annexedCountries) {
            // Provinces already robbed this year are skipped; the same test drives
            // isCountriesForRobberyAvailable.
            if (annexed.getRobberiesPerYear() > 0) {
                continue;
            }
            Country annexedCountry = CountriesController.getInstance().loadCountry(annexed.getCountryId());
            DomesticResources robbedDomesticResources = annexedCountry.getDomesticResources();
            FossilResources robbedFossilResources = annexedCountry.getFossilResources();
            createRobbedResources(annexedCountry, robbedDomesticResources, robbedFossilResources);

            Caravan caravanPerCountry = new Caravan();
            caravanPerCountry.setIsTrade(0);
            caravanPerCountry.setCountryId(PlayerCountry.getInstance().getId());
            caravanPerCountry.setBindToMessage(true);
            caravanPerCountry.setReturnedShips(-1L);
            caravanPerCountry.setMilitaryResources(militaryResources);
            caravanPerCountry.setDomesticResources(robbedDomesticResources);
            caravanPerCountry.setFossilResources(robbedFossilResources);

            // The summary gets copies of the amounts, built through the copy constructors, while
            // the per-province caravan keeps the country's own objects.
            caravan.addDomesticResources(new DomesticResources(robbedDomesticResources));
            caravan.addFossilResources(new FossilResources(robbedFossilResources));
            CaravanController.getInstance().sendCaravan(caravanPerCountry);

            // increaseTensity saves the tensity right away; the robbery counter set next is saved
            // through the batched update strings.
            int tensityIncrease = RandomHelper.randomBetween(0, 20) + 25;
            increaseTensity(annexed.getCountryId(), tensityIncrease);
            annexed.setRobberiesPerYear(annexed.getRobberiesPerYear() + 1);
            updateStrings.add(annexed.getUpdateString());

            WarWinMessage message = new WarWinMessage();
            message.category = MessageCategory.MILITARY;
            message.type = MessageType.ROB_RESOURCES;
            message.date = CalendarController.getInstance().getCurrentDate().getTime();
            message.countryId = annexedCountry.getId();
            message.countryName = annexed.getNonLocaleName();
            message.caravanId = caravanPerCountry.getCaravanId();
            message.playerCasualties = new HashMap<>();
            message.countryCasualties = new HashMap<>();
            message.alliedArmyCasualties = new HashMap<>();
            GameEngineController.getInstance().getMessagesController().addMessage(message);
        }
        MissionsController.getInstance().checkMissionForCompletion(MissionType.ROB_PROVINCE,
                MissionType.ROB_PROVINCE.toString(), 1);
        // The summary caravan goes out after all per-province caravans, so its totals include
        // every province robbed in this call.
        CaravanController.getInstance().sendCaravan(caravan);
        DatabaseHelper.update(updateStrings);
        return caravan.getCaravanId();
    }

    /**
     * True as soon as one player province has no robbery this year; false for an empty list or
     * when all have been robbed.
     */
    public boolean isCountriesForRobberyAvailable() {
        List<AnnexedCountry> annexedCountries = getAnnexedByCountryId(PlayerCountry.getInstance().getId());
        for (AnnexedCountry annexed: annexedCountries) {
            if (annexed.getRobberiesPerYear() > 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Same test as isCountriesForRobberyAvailable, but for promises made this year, which gives
     * whether giveHope may still be offered.
     */
    public boolean isCountriesForHopeAvailable() {
        List<AnnexedCountry> annexedCountries = getAnnexedByCountryId(PlayerCountry.getInstance().getId());
        for (AnnexedCountry annexed: annexedCountries) {
            if (annexed.getPromisesPerYear() > 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the resource objects with random loot for an annexed country. For each domestic type
     * the province holds, the amount is a random building count times per-day output times a
     * random day count. Fossil types other than gold follow the same rule when held. A fossil type
     * the country can access without holding buildings gets 3 to 20 buildings' worth instead.
     * Every other type is set to zero, and all amounts are rounded half up to integers.
     */
    private void createRobbedResources(Country robbedCountry, DomesticResources robbedDomesticResources, FossilResources robbedFossilResources) {
        AnnexedCountry annexed = getAnnexedCountryById(robbedCountry.getId());
        for (DomesticBuildingType type: DomesticBuildingType.values()) {
            BigDecimal amount = BigDecimal.ZERO;
            if (annexed.getDomesticBuildings().containsKey(type) && annexed.getDomesticBuildings().get(type) > 0) {
                // size comes from the CountryConstants table for this country and type; the random
                // count lies between max(size / 2, 5) and max(size * 3, 30).
                int size = CountryConstants.domesticBuildings[robbedCountry.getId()][type.ordinal()];
                BigDecimal buildCount = RandomHelper.randomBetween(new BigDecimal(Math.max(size / 2, 5)), new BigDecimal(Math.max(size * 3, 30)));
                BigDecimal dailyProduction = new BigDecimal(DomesticBuildFactory.costBuild(type).getPerDay());
                // Example: size 4 gives a count between 5 and 30; a count of 10 with output 2 and
                // 20 + 10 = 30 days yields 10 * 2 * 30 = 600.
                BigDecimal dayCount = new BigDecimal(20).add(RandomHelper.randomBetween(BigDecimal.ZERO, new BigDecimal(30)));
                amount = buildCount.multiply(dailyProduction).multiply(dayCount);
            }
            robbedDomesticResources.setAmountByType(type, amount.setScale(0, BigDecimal.ROUND_HALF_UP));
        }
        for (FossilBuildingType type: FossilBuildingType.getResButGold()) {
            BigDecimal amount = BigDecimal.ZERO;
            if (annexed.getFossilBuildings().containsKey(type) && annexed.getFossilBuildings().get(type) > 0) {
                byte size = CountryConstants.fossilBuildings[robbedCountry.getId()][type.ordinal()];
                BigDecimal buildCount = RandomHelper.randomBetween(new BigDecimal(Math.max(size / 2, 5)), new BigDecimal(Math.max(size * 3, 30)));
                BigDecimal dailyProduction = new BigDecimal(FossilBuildFactory.costBuild(type).getPerDay());
                BigDecimal dayCount = new BigDecimal(20).add(RandomHelper.randomBetween(BigDecimal.ZERO, new BigDecimal(30)));
                amount = buildCount.multiply(dailyProduction).multiply(dayCount);
            } else if (CountryConstants.getAvailableById(type, robbedCountry.getId())) {
                BigDecimal buildCount = new BigDecimal(RandomHelper.randomBetween(3, 20));
                BigDecimal dailyProduction = new BigDecimal(FossilBuildFactory.costBuild(type).getPerDay());
                BigDecimal dayCount = new BigDecimal(20).add(RandomHelper.randomBetween(BigDecimal.ZERO, new BigDecimal(30)));
                amount = buildCount.multiply(dailyProduction).multiply(dayCount);
            }
            robbedFossilResources.setAmountByType(type, amount.setScale(0, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * Removes the missionary campaign of the religion bound to this country, if there is one, and
     * all mercenary campaigns for it. Both annex and freeCountry call it.
     */
    public void deleteMovementsToAnnexedCountry(int countryId) {
        Religion religion = ReligionController.getInstance().getReligionByCountryId(countryId);
        if(religion != null) {
            ReligionController.getInstance().deleteMissionaryCampaign(religion);
        }
        MercenariesController.getInstance().deleteAllMercenariesCampaign(countryId);
    }

    /**
     * Completes a player conquest of country. It first closes WarEndDialogs for the country, then
     * removes every invasion involving it and applies the rating and relations penalties.
     * Population and buildings are captured through annex, and buildings, votes, area, sea access
     * and gold go to the player. If a message id is given, the spoils are attached to that message
     * as a caravan. A trophy event, allied recall and mission check follow. messageId -1 means no
     * message is updated.
     */
    public void annexCountry (Country country, int invasionId, int messageId) {
        // Starts at -1, so after the scan it is one less than the number of matching dialogs: one
        // dialog gives 0 and two give 1.
        int showedDialogs = -1;
        BaseActivity context = (BaseActivity) GameEngineController.getContext();
        List<Fragment> fragments = context.getSupportFragmentManager().getFragments();
        for (Fragment fragment: fragments) {
            if(fragment instanceof WarEndDialog) {
                WarEndDialog warEndDialog = (WarEndDialog) fragment;
                if(warEndDialog.getCountryId() == country.getId()) {
                    KievanLog.main("AnnexationController -> annexCountry() - close WarEndDialog dialog");
                    showedDialogs++;
                    warEndDialog.removeInvasionAnnex();
                }
            }
        }
        // When isGL30 is false, resumeGame is called once per extra dialog, based on the count
        // above.
        if(!GameEngineController.isGL30) {
            for (int i = 0; i < showedDialogs; i++) {
                CalendarController.getInstance().resumeGame();
            }
        }

        // The triggering invasion id is in the invasion-count collection during the scan and is
        // removed right after it, together with the ids of every invasion deleted here.
        InvasionController
                .getInstance()
                .getInvasionCount()
                .add(String.valueOf(invasionId));
        //Проверяем есть ли инвазии с Annexing country
        ArrayList<String> invations = new ArrayList<>();
        // Iterates backwards because matching invasions are removed from the same list inside the
        // loop.
        for (int i = InvasionController
                .getInstance()
                .getInvasions().size() - 1; i >= 0; i--) {

            Invasion invasion = InvasionController
                    .getInstance()
                    .getInvasions()
                    .get(i);

            // Any invasion where the country is invader or target is deleted from the database,
            // the controller's list and the map movements, and its id is recorded.
            if (invasion.getInvaderCountryId() == country.getId() ||
                    invasion.getTargetCountryId() == country.getId()) {

                InvasionRepository invasionRepository = new InvasionRepository();
                invasionRepository.deleteInTransaction(invasion);

                InvasionController
                        .getInstance()
                        .getInvasions()
                        .remove(invasion);

                GameEngineController
                        .getInstance()
                        .getMapController()
                        .deleteMovement(invasion.getInvasionId(), invasion.getMilitaryAction());

                invations.add(String.valueOf(invasion.getInvasionId()));
            }
        }

        InvasionController
                .getInstance()
                .getInvasionCount()
                .remove(String.valueOf(invasionId));

        // The hash set is rebuilt only if some invasion was actually removed.
        if (invations.size() > 0) {
            InvasionController
                    .getInstance()
                    .getInvasionCount()
                    .removeAll(invations);

            InvasionController.getInstance().updateHashSet();
        }
        UpdatesListener.update(MilitaryActionsUpdated.class);
        PlayerCountry playerCountry = PlayerCountry
                .getInstance();

        MainResources mainResources = playerCountry
                .getMainResources();
        //Понижаем рейтинг.
        mainResources
                .setRating(mainResources.getRating() - RandomHelper.randomBetween(2,6));

        // The relation drop to all countries is halved when that research is finished.
        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_THREE_VICTORS_JUDGED)) {
            CountriesController.getInstance().decRelationAllCountries(0.5);
        } else {
            CountriesController.getInstance().decRelationAllCountries(1.0);
        }

        // Read before annex(), which moves the provinces held by this country to the player.
        List<AnnexedCountry> inherited = getAnnexedByCountryId(country.getId());
        // Population is captured before annex runs; the returned count goes into the trophy bundle
        // and the war message.
        long capturedPopulation = capturePopulation(country.getId());
        // The name comes from the country as CountriesController holds it; annex returns the
        // fossil map at index 0 and the domestic map at index 1.
        List<HashMap> data = annex(country.getId(), PlayerCountry.getInstance().getId(), GameEngineController.getInstance().getCountriesController().getCountryById(country.getId()).getName());
        // annex() has already moved countries annexed by this one to the player, so their
        // buildings were read into inherited beforehand and are added here.
        data = addFactories(country.getId(), data);
        // Province maps may lack types (GOLD_MINE is not stored), so only the types they hold are
        // added.
        for (AnnexedCountry province : inherited) {
            // Each inherited province's fossil and domestic maps are paired with indices 0 and 1
            // of data; null maps are skipped and values are summed through noNulls.
            List<Map> buildings = Arrays.asList(province.getFossilBuildings(), province.getDomesticBuildings());
            for (int k = 0; k < data.size(); k++) {
                if (buildings.get(k) != null) {
                    for (Object key : buildings.get(k).keySet()) {
                        data.get(k).put(key, noNulls(data.get(k).get(key)) + noNulls(buildings.get(k).get(key)));
                    }
                }
            }
        }

        // Hands the merged counts to the building controllers, which add them to the player.
        GameEngineController.getInstance().getFossilBuildingController().addFossilBuildings(data.get(0));
        GameEngineController.getInstance().getDomesticBuildingController().addDomesticBuildings(data.get(1));

        // Reads the country again by id to get the state annex left it in.
        Country annexedCountry = GameEngineController.getInstance().getCountriesController().getCountryById(country.getId());

        // Votes and area are added to the player, and sea access becomes true if either side had
        // it.
        playerCountry.setVotes(annexedCountry.getVotes() + playerCountry.getVotes());
        playerCountry.setArea(playerCountry.getArea().add(annexedCountry.getArea()));
        playerCountry.setSeaAccess(playerCountry.isSeaAccess() || annexedCountry.isSeaAccess());

        // All of the country's gold goes to the player and is zeroed on the country, so it is paid
        // only once.
        BigDecimal amount = annexedCountry.getResourcesByType(OtherResourceType.GOLD);
        playerCountry.addResourcesByType(OtherResourceType.GOLD, amount);

        annexedCountry.setResourcesByType(OtherResourceType.GOLD, BigDecimal.ZERO);

        //переносим захваченные дочерние регионы
        for (int i = 0; i < annexedCountries.size(); i++) {
            // annex already moved these provinces through updateAnnexedById, so any record still
            // owned by the annexed country is moved to the player here too.
            if (annexedCountries.get(i).getAnnexedById() == annexedCountry.getId()) {
                annexedCountries.get(i).setAnnexedById(PlayerCountry.getInstance().getId());
            }
        }
        // Looks for any other country with relationship below 10; if none remains, the
        // low-relations message is deleted.
        boolean haveLowRelations = false;
        List<Country> allCountriesWithPlayer = CountriesController.getInstance().getCountries();
        for (Country target: allCountriesWithPlayer) {
            if (annexedCountry == target) {
                continue;
            }
            if (target.getRelationship() < 10) {
                haveLowRelations = true;
                break;
            }
        }
        if (!haveLowRelations) {
            MessagesController.getInstance().deleteLowRelationsMessage();
        }


        // The player and main resources, including the new votes, area, gold and lowered rating,
        // are saved before the trophy event fires.
        PlayerCountryRepository playerCountryRepository = new PlayerCountryRepository();
        playerCountryRepository.update(playerCountry);

        MainResourcesRepository mainResourcesRepository = new MainResourcesRepository();
        mainResourcesRepository.update(playerCountry.getMainResources());
        if (messageId != -1) {
            FossilResources fossilResources = new FossilResources();
            // Each captured building count becomes a resource amount of the same type in the
            // caravan. The unchecked casts rely on annex putting typed maps at indices 0 and 1.
            for (Map.Entry<FossilBuildingType, Integer> item: ((HashMap<FossilBuildingType, Integer>) data.get(0)).entrySet()) {
                fossilResources.setAmountByType(item.getKey(), new BigDecimal(item.getValue()));
            }
            DomesticResources domesticResources = new DomesticResources();
            for (Map.Entry<DomesticBuildingType, Integer> item: ((HashMap<DomesticBuildingType, Integer>) data.get(1)).entrySet()) {
                domesticResources.setAmountByType(item.getKey(), new BigDecimal(item.getValue()));
            }
            MilitaryResources militaryResources = new MilitaryResources();

            Caravan caravan = new Caravan();
            // Days left set to -1 makes the caravan arrive at once, as the note says; the gold
            // taken travels in it as a string.
            caravan.setDaysLeft(-1); //Приходит сразу же
            caravan.setIsTrade(0); //Просто караван
            caravan.setGoldResources(amount.toString());
            caravan.setFossilResources(fossilResources);
            caravan.setDomesticResources(domesticResources);
            caravan.setMilitaryResources(militaryResources);
            caravan.setBindToMessage(true);
            caravan.setReturnedShips(-1L);
            GameEngineController.getInstance().getCaravanController().sendCaravan(caravan);
            Message message = MessagesController.getInstance().getMessageById(messageId);
            // Only a WarWinMessage gets the caravan id, the annexation flag and the formatted
            // population, written both through DatabaseHelper and MessagesRepository.
            if(message instanceof WarWinMessage) {
                WarWinMessage warWinMessage = (WarWinMessage) message;
                warWinMessage.caravanId = caravan.getCaravanId();
                warWinMessage.isAnnexation = true;
                warWinMessage.populationAmountString = NumberHelp.get(capturedPopulation);
                DatabaseHelper.update(warWinMessage.getUpdateWarWin());
                MessagesRepository messagesRepository = new MessagesRepository();
                messagesRepository.update(warWinMessage);
            }
        }

        // The trophy event carries the country id, gold, captured population and both building
        // maps under fixed keys.
        Bundle b = new BundleUtil()
                .id(annexedCountry.getId())
                .get();
        b.putBoolean("annexation", true);
        b.putDouble("gold", amount.doubleValue());
        b.putLong("capturedPopulation", capturedPopulation);
        b.putSerializable("fossil", data.get(0));
        b.putSerializable("domestic", data.get(1));
        GameEngineController.onEvent(EventType.TROPHY, b);
        AlliedArmyController.getInstance().checkInvasionsAndReturnAllies();
        // If the annexed country is the only one getNonBarbarianCountries returns, every
        // low-relations warning is marked obsolete and saved.
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 1 &&
                CountriesController.getInstance().getNonBarbarianCountries().get(0).getId() == annexedCountry.getId()) {
            for (Message mes: MessagesController.getInstance().getAllMessages()) {
                if (mes.getType() == MessageType.WARNING_LOW_RELATIONS) {
                    mes.obsolete = true;
                    DatabaseHelper.update(mes.getUpdateString());
                }
            }
        }
        MissionsController.getInstance().checkMissionForCompletion(MissionType.ANNEX_COUNTRY,
                MissionType.ANNEX_COUNTRY.toString(), 2);
        // Updates the crash-report keys after annexation, in the same way freeCountry does after
        // freeing.
        FirebaseCrashlytics.getInstance().setCustomKey("Захвачено игроком стран", getAnnexedByCountryId(playerCountry.getId()).size());
        FirebaseCrashlytics.getInstance().setCustomKey("Доступ к морю", playerCountry.isSeaAccess());
        FirebaseCrashlytics.getInstance().setCustomKey("Население страны", PlayerCountry.getInstance().getMainResources().getPopulation().toString());
        FirebaseCrashlytics.getInstance().setCustomKey("Список доступных ресурсов", CountriesController.getInstance().getAvailableFossilString(playerCountry.getId()));
        FirebaseCrashlytics.getInstance().setCustomKey("Площадь страны", playerCountry.getArea().toString());
        FirebaseCrashlytics.getInstance().setCustomKey("Голоса на собрании", playerCountry.getVotes());
        FirebaseCrashlytics.getInstance().setCustomKey("Число стран", CountriesController.getInstance().getCountryNonSort().size());
    }

    /**
     * On a draw below 25 from randomBetween(0, 100), the player chooses a punishment in a dialog
     * and the intimidation mission is checked. Otherwise tensity rises by one to three, and rebels
     * kill part of one random land unit type. That part ranges from one up to a tenth of that
     * type's count, rounded up, and a casualty dialog reports it. The failure branch needs at
     * least one land unit type with a positive count.
     */
    public void intimidateCountry(AnnexedCountry annexedCountry) {
        int random = RandomHelper.randomBetween(0, 100);
        if (random < 25) {
            chooseIntimidationMethod(annexedCountry);
            MissionsController.getInstance().checkMissionForCompletion(MissionType.INTIMIDATE_PROVINCE,
                    MissionType.INTIMIDATE_PROVINCE.toString(), 1);
        } else {
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            int tensityIncrease = RandomHelper.randomBetween(1, 3);
            AnnexationController.getInstance().increaseTensity(annexedCountry.getCountryId(), tensityIncrease);
            List<ArmyUnitType> units = new ArrayList<>();
            for (ArmyUnitType armyUnitType : ArmyUnitType.land()) {
                if (playerCountry.getArmyByTypeWithoutInv(armyUnitType)
                        .compareTo(BigDecimal.ZERO) > 0) {
                    units.add(armyUnitType);
                }
            }

            // Picks a random unit type from those the player has outside invasions.
            int indexOfUnit = RandomHelper.randomBetween(0, units.size() - 1);
            ArmyUnitType randomUnit = units.get(indexOfUnit);

            BigDecimal armyAmount = playerCountry.getArmyByTypeWithoutInv(randomUnit);
            // Rounding mode 0 rounds up, so 25 units give a tenth of 3 and 5 units give 1; the
            // loss is then drawn between 1 and that value.
            BigDecimal tenPercent = armyAmount.divide(BigDecimal.TEN, 0, 0);
            BigDecimal removeAmount = RandomHelper.randomBetween(BigDecimal.ONE, tenPercent);
            // The drawn loss is rounded to a whole number before it is taken from the army and put
            // in the dialog bundle.
            removeAmount = removeAmount.setScale(0, RoundingMode.HALF_EVEN);
            playerCountry.decArmyUnitByType(randomUnit, removeAmount);

            Bundle bundle = new BundleUtil()
                    .mes(R.string.description_rebels_killed_our_military)
                    .get();
            bundle.putString("unitType", randomUnit.toString());
            bundle.putLong("amount", removeAmount.longValue());

            MilitaryInfoDialogWithCasualties dialog = new MilitaryInfoDialogWithCasualties();
            dialog.setArguments(bundle);

            FragmentManager fm = ((BaseActivity) GameEngineController.getContext()).getSupportFragmentManager();
            // The casualty dialog is shown straight through the activity's fragment manager with
            // the unit type and loss amount.
            dialog.show(fm, "dialog-military-info");
        }
    }

    /**
     * Shows a non-cancellable choice whose callbacks are registered in StorageListener. The
     * confirm action lowers tensity by 10 to 30 and the negative action by 5 to 15. Each then sets
     * tensityChangeGlobal to -1, overriding the value decreaseTensity stored. The yearly
     * intimidation counter is raised in memory when the dialog is requested, before either choice
     * is made.
     */
    private void chooseIntimidationMethod (AnnexedCountry annexedCountry) {
        ConfirmPositive runnable = () -> {
            int puttedToDeathAmount = RandomHelper.randomBetween(10, 30);
            decreaseTensity(annexedCountry.getCountryId(), puttedToDeathAmount);
            // Goes through getInstance, so after a reset the flag is written on whichever
            // controller is current when the button is pressed.
            getInstance().tensityChangeGlobal = -1;
        };
        ConfirmPositive runnable2 = () -> {
            int puttedToDeathAmount = RandomHelper.randomBetween(5, 15);
            decreaseTensity(annexedCountry.getCountryId(), puttedToDeathAmount);
            getInstance().tensityChangeGlobal = -1;
        };
        Bundle bundle = new BundleUtil()
                .mes(R.string.description_intimidation_result)
                .no(R.string.war_end_dialog_btn_title_liberate)
                .yes(R.string.title_put_to_death)
                .isCancelable(false)
                .confirm(StorageListener.put(runnable))
                .negate(StorageListener.put(runnable2))
                .get();
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle);
        annexedCountry.setIntimidatePerYear(annexedCountry.getIntimidatePerYear() + 1);
    }
}
