/*
 * Keeps each country's diplomatic state (embassy, trade agreement, non-aggression term, defensive
 * alliance, research contract and pending help request) in one in-memory list of DiplomacyAssets
 * that is mirrored to DiplomacyRepository. Nearly every operation goes through getDiplomacyAsset,
 * which finds a country's record or creates and saves a blank one, then changes fields and writes
 * the record back with update. dayChangedEvent is the daily driver: it counts down pending request
 * days and hands finished requests to treatyResult, tradeAgreementResult, endZeroEmbassyDay and
 * endZeroAllianceDay, which post messages, remove map movements and notify the UI. Other methods
 * create AI-side events such as help offers, resource or gold requests, and treaty or trade
 * offers, or run the player's diplomatic actions. saveDiplomacyState and resetDiplomacyState form
 * a pair that snapshots one country's record and later puts it back.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MessagesActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.dialogs.AnnexedCountryDialog;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.DiplomacyEmbassyDialog;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.dialogs.TradeAgreementDialog;
import com.garvavo.kievanrus.dialogs.TradeDealBuySellDialog;
import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.RelationType;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.messages.HelpGoldMessage;
import com.garvavo.kievanrus.messages.HelpResourcesMessage;
import com.garvavo.kievanrus.messages.HelpWarMessage;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.NonaggressionApprovedMessage;
import com.garvavo.kievanrus.messages.NonaggressionCancelTermMessage;
import com.garvavo.kievanrus.messages.NonaggressionDeniedMessage;
import com.garvavo.kievanrus.messages.NonaggressionOfferMessage;
import com.garvavo.kievanrus.messages.TradeAgreementApprovedMessage;
import com.garvavo.kievanrus.messages.TradeAgreementDeniedMessage;
import com.garvavo.kievanrus.messages.TradeAgreementMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.DiplomacyAssetsDecoder;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Game-wide diplomacy controller reached through getInstance; as a GameControllerObserver it
 * receives dayChangedEvent once per game day.
 */
public class DiplomacyController implements GameControllerObserver {

    /**
     * Created on the first getInstance call and set back to null by reset, so the next getInstance
     * builds a new controller from the repository.
     */
    private static DiplomacyController ourInstance;

    /**
     * One record per country id in normal use. Every lookup scans from the end, so if an id ever
     * appears twice the most recently added record wins. getActions and
     * cancelMilitaryActionsForCountry lock on this list while they walk it.
     */
    private List<DiplomacyAssets> diplomacyAssetsList;

    /**
     * Set at the end of the constructor on both paths, because the fresh-game branch returns
     * early.
     */
    private CountriesController countriesController;
    /**
     * Snapshot taken by saveDiplomacyState and consumed by resetDiplomacyState; null when there is
     * no snapshot. Only one snapshot is held, so a second save replaces the first.
     */
    private DiplomacyAssetsDecoder copyAssetDecoder;

    /**
     * Loads saved records first. Only when the repository gives no list does it decide between
     * seeding a new game and starting empty.
     */
    private DiplomacyController() {
        SharedPreferences prefDay = GameEngineController.getContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // Persistent flag that stops the base agreements from being seeded again after a later
        // empty load.
        boolean initialized = prefDay.getBoolean("NewGameDiplomacyInitialised", false);
        diplomacyAssetsList = new DiplomacyRepository().loadAll();

        if (diplomacyAssetsList == null) {
            // The base agreements are seeded only for a brand-new game: the flag is unset and no
            // country has been annexed yet.
            if (!initialized && getDiplomacyAssets() == null
                && GameEngineController.getInstance().getAnnexationController().getAnnexedCountries().size() == 0) {
                // The list has to exist before initBaseAgreement runs, because getDiplomacyAsset
                // appends new records to it.
                diplomacyAssetsList = Collections.synchronizedList(new ArrayList<>());
                initBaseAgreement();
                // The flag is written only after seeding, so a game that never reaches this branch
                // can still be seeded later.
                prefDay.edit().putBoolean("NewGameDiplomacyInitialised", true).apply();
                countriesController = GameEngineController.getInstance().getCountriesController();
                return;
            }
            diplomacyAssetsList = Collections.synchronizedList(new ArrayList<>());
        }

        countriesController = GameEngineController.getInstance().getCountriesController();
    }

    /**
     * For every country whose relationship is above 70, grants an embassy and a trade agreement at
     * once, with no build or request countdown, and saves the record. When the player's id is 0,
     * each such grant also lowers budgetMinus by 10, the same 10 that getEmbassyGoldCost returns
     * before any research. Example: three countries above 70 lower budgetMinus by 30.
     */
    public void initBaseAgreement() {
        for (Country country: GameEngineController.getInstance().getCountriesController().getCountryNonSort()) {
            if (country.getRelationship() > 70) {
                // Through getDiplomacyAsset, a country with no record yet gets one created and
                // saved before it is changed here.
                DiplomacyAssets diplomacyAsset = getDiplomacyAsset(country.getId());
                diplomacyAsset.setHasEmbassy(1);
                diplomacyAsset.setHasTradeAgreement(1);
                DiplomacyRepository appRepo = new DiplomacyRepository();
                appRepo.update(diplomacyAsset);

                MainResources mainResources =  PlayerCountry.getInstance().getMainResources();
                if (PlayerCountry.getInstance().getId() == 0) {
                    mainResources.setBudgetMinus(mainResources.getBudgetMinus() - 10);
                }
            }
        }
    }

    /**
     * Lazy singleton without locking; the first caller runs the constructor, and that can seed a
     * new game.
     */
    public static DiplomacyController getInstance() {
        if (ourInstance == null)
            ourInstance = new DiplomacyController();
        return ourInstance;
    }

    /**
     * Clears only the static reference. This instance's list and snapshot stay as they are, but
     * later getInstance calls see a fresh controller.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Returns the live list and not a copy, so callers that add or remove entries change the
     * controller's state directly.
     */
    public List<DiplomacyAssets> getDiplomacyAssets() {
        return diplomacyAssetsList;
    }

    /**
     * Builds a new list on every call, wrapping each current record in a DiplomacyAssetsDecoder.
     */
    public ArrayList<DiplomacyAssetsDecoder> getDiplomacyAssetsDecoder() {
        ArrayList<DiplomacyAssetsDecoder> decoderList = new ArrayList<>();
        for (DiplomacyAssets asset: diplomacyAssetsList) {
            decoderList.add(new DiplomacyAssetsDecoder(asset));
        }
        return decoderList;
    }

    /**
     * Never returns null. An unknown id gets a blank DiplomacyAssets that is appended and saved,
     * so even read-style callers such as countryHasActiveTradeAgreement or getEmbassyBuildDate
     * create a record for any id they ask about.
     */
    public DiplomacyAssets getDiplomacyAsset(int countryId) {
        for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
            if (diplomacyAssetsList.get(i).getCountryId() == countryId) {
                return diplomacyAssetsList.get(i);
            }
        }
        DiplomacyAssets diplomacyAssets = new DiplomacyAssets(countryId);
        diplomacyAssetsList.add(diplomacyAssets);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.save(diplomacyAssets);
        return diplomacyAssets;
    }

    /**
     * Removes every record with this id, not just the first. Walking backwards keeps the remaining
     * indices valid after each remove. With saveData false the repository row is left alone;
     * resetDiplomacyState relies on this and overwrites the row afterwards.
     */
    public void removeDiplomacyAsset(int countryId, boolean saveData) {
        for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
            if (diplomacyAssetsList.get(i).getCountryId() == countryId) {
                diplomacyAssetsList.remove(i);
                if (saveData) {
                    DiplomacyRepository appRepo = new DiplomacyRepository();
                    appRepo.delete(countryId);
                }
            }
        }
    }

    /**
     * Replaces a country's record with a blank one and gives it a new domestic help request. The
     * new record is appended before createHelpRequestForAnnexed runs, so that method's
     * getDiplomacyAsset lookup finds this record and does not create another. An existing record
     * is persisted with update, and a missing one with save.
     */
    public void resetAnnexedDiplomacyAsset(int countryId) {
        for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            if (diplomacyAssets.getCountryId() == countryId) {
                // Only the first match found from the end is replaced, and the method returns
                // straight after it.
                diplomacyAssetsList.remove(diplomacyAssets);
                DiplomacyAssets result = new DiplomacyAssets(countryId);
                diplomacyAssetsList.add(result);
                createHelpRequestForAnnexed(countryId);
                DiplomacyRepository appRepo = new DiplomacyRepository();
                appRepo.update(result);
                return;
            }
        }

        DiplomacyAssets result = new DiplomacyAssets(countryId);
        diplomacyAssetsList.add(result);
        createHelpRequestForAnnexed(countryId);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.save(result);
    }

    /**
     * True as soon as one record has a concluded trade agreement (flag 1 with no request days
     * left) with a country that CountriesController still lists. The non-short-circuit & means
     * getCountryById is called for every record visited, even when the first two tests already
     * fail.
     */
    public boolean countriesWithTradeAgreementAvailable() {
        boolean hasTradeAgreement = false;
        for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
            DiplomacyAssets diplomacyAsset = diplomacyAssetsList.get(i);
            if ((diplomacyAsset.getHasTradeAgreement()==1) & (diplomacyAsset.getTradeAgreementRequestDays()==0) &
                    (CountriesController.getInstance().getCountryById(diplomacyAsset.getCountryId()) !=null)){
                hasTradeAgreement = true;
                break;
            }
        }
        return hasTradeAgreement;
    }

    /**
     * A record with flag 1 and request days above 0 is still an offer in transit, so both
     * conditions are needed to call the agreement active.
     */
    public boolean countryHasActiveTradeAgreement(int countryId) {
        DiplomacyAssets diplomacyAsset = getDiplomacyAsset(countryId);
        return (diplomacyAsset.getHasTradeAgreement() == 1
            && diplomacyAsset.getTradeAgreementRequestDays() == 0);
    }

    /**
     * Maps a relationship level onto bands: [0,19] HATE, (19,29] TENSITY, (29,39] DISLIKE, (39,59]
     * NEUTRAL, (59,69] AFFECTION, (69,79] FRIENDSHIP, (79,100] HARMONY. Fractional values fall
     * into the band above the lower bound, so 19.5 gives TENSITY and 69.5 gives FRIENDSHIP.
     * Anything below 0 or above 100 keeps the NEUTRAL default.
     */
    public RelationType getRelationByRelationLevel(double relationLevel) {
        RelationType relationType = RelationType.NEUTRAL;
        if (relationLevel >=0 && relationLevel <=19) {
            relationType = RelationType.HATE;
        } else if (relationLevel > 19 && relationLevel <=29) {
            relationType = RelationType.TENSITY;
        } else if (relationLevel > 29 && relationLevel <=39) {
            relationType = RelationType.DISLIKE;
        } else if (relationLevel > 39 && relationLevel <=59) {
            relationType = RelationType.NEUTRAL;
        } else if (relationLevel > 59 && relationLevel <=69) {
            relationType = RelationType.AFFECTION;
        } else if (relationLevel > 69 && relationLevel <=79) {
            relationType = RelationType.FRIENDSHIP;
        } else if (relationLevel > 79 && relationLevel <=100) {
            relationType = RelationType.HARMONY;
        }
        return relationType;
    }

    public String getPeaceTreatyEndDate(int countryId) {
        DiplomacyAssets diplomacyAsset = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        // The term holds the days left of the treaty. A term of 0 means no treaty, and the method
        // then returns an empty string.
        if (diplomacyAsset.getPeaceTreatyTerm() > 0) {
            return CalendarController.getInstance().getFormatTime(diplomacyAsset.getPeaceTreatyTerm());
        }
        return "";
    }

    /**
     * Date the embassy under construction is finished. Empty string when none is being built.
     */
    public String getEmbassyBuildDate(int countryId) {
        DiplomacyAssets diplomacyAsset = getDiplomacyAsset(countryId);
        // Build days above 0 together with the embassy flag mean the embassy is still being built.
        if (diplomacyAsset.getHasEmbassy() == 1 && diplomacyAsset.getEmbassyBuildDays() > 0) {
            return CalendarController.getInstance().getFormatTime(diplomacyAsset.getEmbassyBuildDays());
        }
        return "";
    }

    // Events

    // make offers to AI
    public void makeHelpOffers() {
        // For each non-barbarian country, either clears its request (roll 0) or sets a random
        // product request (roll 1), each with equal odds. The product types are numbered 1..M for
        // military, M+1..M+F for fossil types other than gold, and the rest for domestic types.
        // Example with M=4, F=3, D=5: a roll of 6 picks fossil index 6-1-4=1, and a roll of 10
        // picks domestic index 10-1-4-3=2. The requested amount comes from calculateResources on
        // the player's own stock of that type. The request fields are changed in memory only;
        // nothing here calls the repository's update.
        List<Country> countries = countriesController.getNonBarbarianCountries();
        FossilBuildingType[] constructedGoldBuildingTypes = FossilBuildingType.getResButGold();
        // The fossil list excludes gold, so its size, and not FossilBuildingType.values().length,
        // sets the fossil slice of the roll range.
        ArrayList<FossilBuildingType> constrGoldBuildingTypesArray = new ArrayList<>(Arrays.asList(constructedGoldBuildingTypes));
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        int countryIndex;
        for (countryIndex = countries.size() - 1; countryIndex >= 0; countryIndex--) {
            int randomOffer = RandomHelper.randomBetween(0, 1);

            if (randomOffer == 0) {
                removeHelpDomesticResourceOffer(countries.get(countryIndex).getId());
            } else if (randomOffer == 1) {
                int bottomRange = 1;
                int restResourcesType =  constrGoldBuildingTypesArray.size()
                    + MilitaryBuildingType.values().length
                    + DomesticBuildingType.values().length;
                // The roll covers the full 1..total range so each product type is equally likely.
                // The branches below subtract earlier slice sizes to turn the roll into a 0-based
                // index within its own enum.
                int randomBuildingType = RandomHelper.randomBetween(bottomRange, restResourcesType);

                if (randomBuildingType <= MilitaryBuildingType.values().length) {
                    createHelpMilitaryResourceOffer(countries.get(countryIndex).getId(),
                        MilitaryBuildingType.values()[randomBuildingType - 1],
                        calculateResources(playerCountry.getResourcesByType(
                            String.valueOf(MilitaryBuildingType.values()[randomBuildingType - 1]))));
                } else if (randomBuildingType <= (MilitaryBuildingType.values().length + constrGoldBuildingTypesArray.size())) {
                    createHelpFossilResourceOffer(countries.get(countryIndex).getId(),
                        constrGoldBuildingTypesArray.get(randomBuildingType - 1 - MilitaryBuildingType.values().length),
                        calculateResources(playerCountry.getResourcesByType(
                            String.valueOf(constrGoldBuildingTypesArray
                                .get(randomBuildingType - 1 - MilitaryBuildingType.values().length)))));
                } else if (randomBuildingType <= restResourcesType) {
                    createHelpDomesticResourceOffer(countries.get(countryIndex).getId(),
                        DomesticBuildingType.values()[randomBuildingType
                            - 1
                            - MilitaryBuildingType.values().length
                            - constrGoldBuildingTypesArray.size()],
                        calculateResources(playerCountry.getResourcesByType(
                            String.valueOf(DomesticBuildingType.values()[
                                randomBuildingType
                                    - 1
                                    - MilitaryBuildingType.values().length
                                    - constrGoldBuildingTypesArray.size()]))));
                }
            }
        }

        // Sent once after all countries are processed, not once per country.
        UpdatesListener.update(RelationsUpdated.class);
    }

    /**
     * If the player holds at least 10, the amount is random between 10 and the holding, with
     * fractions dropped by longValue. Otherwise it falls back to 10..1000. Example: a holding of
     * 250.7 gives 10..250, and a holding of 3 gives 10..1000.
     */
    public long calculateResources(BigDecimal numMilitaryBuildings) {
        if (numMilitaryBuildings.compareTo(BigDecimal.valueOf(10)) >= 0) {
            return RandomHelper.randomBetween(10, numMilitaryBuildings.longValue());
        }

        return RandomHelper.randomBetween(10, 1000);
    }

    /**
     * Picks a random domestic type and derives the amount from a month of the player's net output:
     * (daily production - consumption) × 30, floored at 0. The amount is random between the
     * player's stock and that monthly figure, then raised to at least 1000, and doubled when the
     * annexed country's tensity is above 50. Example: production 50 and consumption 20 give 900 a
     * month; with a stock of 400, a roll of 600 is raised to 1000, and tensity 60 makes it 2000.
     */
    private void createHelpRequestForAnnexed(int countryId) {
        int bottomRange = 1;
        int restResourcesType =  DomesticBuildingType.values().length;
        int randomBuildingType = RandomHelper.randomBetween(bottomRange, restResourcesType);
        DomesticBuildingType domesticBuildingType = DomesticBuildingType.values()[randomBuildingType - 1];
        PlayerCountry playerCountry = PlayerCountry.getInstance();

        BigDecimal consumption = DomesticResourcesController.getInstance().getDomesticResourceDailyConsumption(domesticBuildingType);
        BigDecimal production = DomesticResourcesController.getInstance().getDomesticResourceDailyProduction(domesticBuildingType);
        BigDecimal resourcesProfit = production.subtract(consumption);
        BigDecimal monthProfit = resourcesProfit.multiply(new BigDecimal(30));
        BigDecimal playerResources = playerCountry.getResourcesByType(domesticBuildingType);
        BigDecimal minValue = new BigDecimal(1000);

        BigDecimal result = RandomHelper.randomBetween(playerResources, monthProfit.max(BigDecimal.ZERO))
            .max(minValue);

        AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);
        if (annexedCountry != null && annexedCountry.getTensityLevel() > 50) {
            result = result.multiply(new BigDecimal(2));
        }
        createHelpDomesticResourceOffer(countryId, domesticBuildingType, result.longValue());
    }

    /**
     * Returns true only when a war-help message was posted. It needs at least two non-barbarian
     * countries and no active no-wars state from the meetings controller. A random asker is
     * picked, and InvasionController chooses its target; -1 means no valid target.
     */
    public boolean makeEventOfferAttack() {
        List<Country> countries = countriesController.getNonBarbarianCountries();

        if (countries.size() <= 1) {
            return false;
        }

        if (GameEngineController.getInstance().getMeetingsController().getNoWars()) {
            return false;
        }
        Country country = countries.get(RandomHelper.randomBetween(0, countries.size() - 1));
        int countryId = InvasionController.getInstance().chooseRandomCountryForAttack(country.getId(), countries, true);
        if (countryId == -1) {
            return false;
        }

        Country countryToAttack = CountriesController.getInstance().getCountryById(countryId);
        createEventAttackOffer(country, countryToAttack);

        return true;
    }

    /**
     * The requested product type is coded 1 for military, 2 for fossil, 3 for domestic and 0 for
     * none. Each create method sets exactly one product field and nulls the other two, so readers
     * can trust the type code.
     */
    private void createHelpMilitaryResourceOffer(int countryId, MilitaryBuildingType type, long requestedAmount) {
        DiplomacyAssets diplomacyAssets = getDiplomacyAsset(countryId);
        diplomacyAssets.setRequestedProductType(1);
        diplomacyAssets.setRequestedMilitaryProduct(type);
        diplomacyAssets.setRequestedFossilProduct(null);
        diplomacyAssets.setRequestedDomesticProduct(null);
        diplomacyAssets.setRequestedProductAmount(requestedAmount);
    }

    private void createHelpFossilResourceOffer(int countryId, FossilBuildingType type, long requestedAmount) {
        DiplomacyAssets diplomacyAssets = getDiplomacyAsset(countryId);
        diplomacyAssets.setRequestedProductType(2);
        diplomacyAssets.setRequestedFossilProduct(type);
        diplomacyAssets.setRequestedMilitaryProduct(null);
        diplomacyAssets.setRequestedDomesticProduct(null);
        diplomacyAssets.setRequestedProductAmount(requestedAmount);
    }

    private void createHelpDomesticResourceOffer(int countryId, DomesticBuildingType type, long requestedAmount) {
        DiplomacyAssets diplomacyAssets = getDiplomacyAsset(countryId);
        diplomacyAssets.setRequestedProductType(3);
        diplomacyAssets.setRequestedDomesticProduct(type);
        diplomacyAssets.setRequestedMilitaryProduct(null);
        diplomacyAssets.setRequestedFossilProduct(null);
        diplomacyAssets.setRequestedProductAmount(requestedAmount);
    }

    /**
     * Clears the request whatever its product type, despite the domestic-only name. Unlike
     * resetHelpRequest, this does not write to the repository.
     */
    private void removeHelpDomesticResourceOffer(int countryId) {
        DiplomacyAssets diplomacyAssets = getDiplomacyAsset(countryId);
        diplomacyAssets.setRequestedProductType(0);
        diplomacyAssets.setRequestedDomesticProduct(null);
        diplomacyAssets.setRequestedMilitaryProduct(null);
        diplomacyAssets.setRequestedFossilProduct(null);
        diplomacyAssets.setRequestedProductAmount(0);
    }

    // Financial Request to player
    public void createEventFinancialRequest(Country country) {
        // Gold asked = max(budget growth, 100) × a multiplier of 30..90. Example: growth 40 is
        // raised to 100, and a roll of 45 gives a multiplier of 75, so 7500 gold. Growth is
        // converted through double, so tiny fractional digits may be lost.
        BigDecimal budgetGrowth = BigDecimal.valueOf(PlayerCountry.getInstance().getMainResources().getBudgetGrowth().doubleValue());

        BigDecimal maxBudgetGrowth = budgetGrowth.max(new BigDecimal(100)); // at least 100
        BigDecimal multiplier = (new BigDecimal(30)).add(new BigDecimal(RandomHelper.randomBetween(0, 60)));
        BigDecimal randomAmountOfGold = maxBudgetGrowth.multiply(multiplier);
        HelpGoldMessage helpGoldMessage = new HelpGoldMessage(country, randomAmountOfGold);
        GameEngineController.getInstance().getMessagesController().addMessage(helpGoldMessage);
    }

    // Resources request to player
    public void createEventResourcesRequest(Country country) {
        // Candidate resources are the fossil types other than gold and the domestic types for
        // which the player owns at least one building. The player must own at least one, because
        // get on an empty list throws.
        List<String> resourcesListToRequest = new ArrayList<>();

        for (FossilBuildingType fossilBuildingType : FossilBuildingType.values()) {
            if (PlayerCountry.getInstance().getFossilBuildingByType(fossilBuildingType).getAmount() > 0
                    && fossilBuildingType != FossilBuildingType.GOLD_MINE) {
                resourcesListToRequest.add(fossilBuildingType.name());
            }
        }

        for (DomesticBuildingType domesticBuildingType : DomesticBuildingType.values()) {
            if (PlayerCountry.getInstance().getDomesticBuildingByType(domesticBuildingType).getAmount() > 0) {
                resourcesListToRequest.add(domesticBuildingType.name());
            }
        }

        String resource = resourcesListToRequest.get(RandomHelper.randomBetween(0, resourcesListToRequest.size() - 1));
        BigDecimal production = BigDecimal.ZERO;

        // The name is classified by IndustryType; a resource that is neither fossil nor food keeps
        // a production of 0, and the floor of 10 below then applies.
        if (IndustryType.getInd(resource) == IndustryType.FOSSIL) {
            production = FossilResourcesController.getInstance().getFossilResourceDailyProduction(IndustryType.getFossil(resource));
        } else if (IndustryType.getInd(resource) == IndustryType.FOOD) {
            production = DomesticResourcesController.getInstance().getDomesticResourceDailyProduction(IndustryType.getFood(resource));
        }

        BigDecimal multiplier = (new BigDecimal(30)).add(new BigDecimal(RandomHelper.randomBetween(0, 90)));
        // Amount = max(daily production, 10) × (30..120). Example: production 25 with a roll of 50
        // gives a multiplier of 80, so 2000 units.
        BigDecimal amount = (production.max(BigDecimal.TEN)).multiply(multiplier);

        createEventResourceRequest(country, resource, amount);
    }

    /**
     * Same candidate rules as createEventResourcesRequest: non-gold fossil types and domestic
     * types with at least one player building. The list must not be empty.
     */
    private String getRandomResourcePlayer() {
        List<String> resourcesListToRequest = new ArrayList<>();

        for (FossilBuildingType fossilBuildingType : FossilBuildingType.values()) {
            if (PlayerCountry.getInstance().getFossilBuildingByType(fossilBuildingType).getAmount() > 0
                    && fossilBuildingType != FossilBuildingType.GOLD_MINE) {
                resourcesListToRequest.add(fossilBuildingType.name());
            }
        }

        for (DomesticBuildingType domesticBuildingType : DomesticBuildingType.values()) {
            if (PlayerCountry.getInstance().getDomesticBuildingByType(domesticBuildingType).getAmount() > 0) {
                resourcesListToRequest.add(domesticBuildingType.name());
            }
        }

        return resourcesListToRequest.get(RandomHelper.randomBetween(0, resourcesListToRequest.size() - 1));
    }

    /**
     * Uses the same amount formula as the resource request, max(production, 10) × (30..120),
     * rounded half-up to a whole number, and passes it to CaravanController.sendHelpCaravan
     * together with the country.
     */
    public void sendHelpFromBot(Country country) {
        String resource = getRandomResourcePlayer();
        BigDecimal production = BigDecimal.ZERO;

        if (IndustryType.getInd(resource) == IndustryType.FOSSIL) {
            production = FossilResourcesController.getInstance().getFossilResourceDailyProduction(IndustryType.getFossil(resource));
        } else if (IndustryType.getInd(resource) == IndustryType.FOOD) {
            production = DomesticResourcesController.getInstance().getDomesticResourceDailyProduction(IndustryType.getFood(resource));
        }

        BigDecimal multiplier = new BigDecimal(30).add(new BigDecimal(RandomHelper.randomBetween(0, 90)));
        BigDecimal amount = production.max(BigDecimal.TEN).multiply(multiplier);
        amount = amount.setScale(0, BigDecimal.ROUND_HALF_UP);

        CaravanController.getInstance().sendHelpCaravan(resource, amount, country);
    }

    public void sendAskHelpFromBot(Country country) {
        String resource = getRandomResourcePlayer();
        BigDecimal production = BigDecimal.ZERO;

        if (IndustryType.getInd(resource) == IndustryType.FOSSIL) {
            production = FossilResourcesController.getInstance().getFossilResourceDailyProduction(IndustryType.getFossil(resource));
        } else if (IndustryType.getInd(resource) == IndustryType.FOOD) {
            production = DomesticResourcesController.getInstance().getDomesticResourceDailyProduction(IndustryType.getFood(resource));
        }

        // Integer ratio of the country's total military potential to the player's.
        // BigInteger.divide throws if the player's potential is zero, and fractions are dropped,
        // so 12000 over 5000 gives 2.
        BigInteger power = country.getMilitaryTotalPotential().divide(PlayerCountry.getInstance().getMilitaryTotalPotential());
        BigInteger topLimitPowerRatio = BigInteger.ONE;
        // Clamps the ratio into 1..5, so a weaker country still counts as 1 and a far stronger one
        // counts at most 5.
        if (power.compareTo(topLimitPowerRatio) >= 0) {
            topLimitPowerRatio = power;
        }
        if (topLimitPowerRatio.compareTo(BigInteger.valueOf(5)) > 0) {
            topLimitPowerRatio = BigInteger.valueOf(5);
        }

        BigDecimal multiplier = BigDecimal.valueOf(20).add(BigDecimal.valueOf(RandomHelper.randomBetween(0, 20)));
        // Amount = daily production × (20..40) × ratio, rounded half-up, with a minimum of 500.
        // Example: production 30, multiplier 25 and ratio 2 give 1500; production 0 gives the
        // floor of 500.
        BigDecimal amount = production.multiply(multiplier).multiply(new BigDecimal(topLimitPowerRatio));
        amount = amount.setScale(0, BigDecimal.ROUND_HALF_UP);

        BigDecimal minTreshold = BigDecimal.valueOf(500);
        if (amount.compareTo(minTreshold) < 0) {
            amount = minTreshold;
        }

        // The request date is saved before the caravan is sent; isTimeIsUp reads it back to space
        // out these requests.
        String timeString = CalendarController.getInstance().getCurrentDateString();
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(country.getId());
        diplomacyAssets.setDateAskHelpFromBot(timeString);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        CaravanController.getInstance().sendHelpCaravan(resource, amount, country);
    }

    /**
     * True when no date is recorded, when the stored date cannot be parsed, or when the stored
     * date is not after the game date 364 days back from now, as returned by
     * getAfterCurrentTime(-364). A request made 200 game days ago therefore gives false.
     */
    public boolean isTimeIsUp(int countryId) {
        String timeString = DiplomacyController.getInstance().getDiplomacyAsset(countryId).getDateAskHelpFromBot();

        if (timeString != null && !timeString.isEmpty()) {
            Date targetTime = DateFormatHelper.parseDate(timeString);
            Date currentTime = CalendarController.getInstance().getAfterCurrentTime(-364);

            return targetTime == null ? true : !currentTime.before(targetTime);
        }

        return true;
    }

    // Send request for resources to player
    private void createEventResourceRequest(Country country, String resource, BigDecimal requestedAmount) {
        HelpResourcesMessage helpResourcesMessage = new HelpResourcesMessage(country, resource, requestedAmount);
        GameEngineController.getInstance().getMessagesController().addMessage(helpResourcesMessage);
    }

    private void createEventAttackOffer(Country asker, Country target) {
        HelpWarMessage helpWarMessage = new HelpWarMessage(asker, target);
        GameEngineController.getInstance().getMessagesController().addMessage(helpWarMessage);
    }

    /**
     * Picks one random country, barbarians included, and offers a trade agreement only if that
     * country has a finished embassy and no agreement or pending request (pending requests carry
     * flag 1). If the chosen country does not qualify, it returns false without trying another.
     */
    public boolean makeTradeAgreementOffer() {
        List<Country> countries = countriesController.getCountryNonSort();

        if (countries.size() == 0) {
            return false;
        }

        int bottomRange = 0;
        int topRange = countries.size() - 1;
        int randomNumber = RandomHelper.randomBetween(bottomRange, topRange);

        Country country = countries.get(randomNumber);
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(country.getId());
        if (diplomacyAssets.getHasEmbassy() == 0 || diplomacyAssets.getEmbassyBuildDays() > 0
            || diplomacyAssets.getHasTradeAgreement() == 1) {
            return false;
        }

        TradeAgreementMessage message = new TradeAgreementMessage(country);
        GameEngineController.getInstance().getMessagesController().addMessage(message);

        return true;
    }

    /**
     * Unlike the trade offer, this first filters to countries with a finished embassy and no
     * running or proposed term, so any qualifying country can be chosen. Calling getDiplomacyAsset
     * for every country also creates records for countries that had none.
     */
    public boolean makePeaceTreatyOffer() {
        List<Country> countries = countriesController.getCountryNonSort();
        List<Country> countriesWithoutPeace = new ArrayList<>();

        if (countries.size() == 0) {
            return false;
        }

        for (Country country : countries) {
            DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(country.getId());
            if (diplomacyAssets.getHasEmbassy() != 0 && diplomacyAssets.getEmbassyBuildDays() <= 0
                && diplomacyAssets.getPeaceTreatyTerm() <= 0) {
                countriesWithoutPeace.add(country);
            }
        }

        if (countriesWithoutPeace.size() == 0) {
            return false;
        }

        Country country =  countriesWithoutPeace.get(RandomHelper.randomBetween(0, countriesWithoutPeace.size() - 1));
        int timeLeft = 0;
        int randomTime = RandomHelper.randomBetween(1, 4);
        // The offered term is one of 180, 270, 360 or 720 days, each with equal odds; all four are
        // keys in treatyResult's switch.
        switch (randomTime) {
            case 1: timeLeft = 180; break;
            case 2: timeLeft = 270; break;
            case 3: timeLeft = 360; break;
            case 4: timeLeft = 720; break;
        }

        NonaggressionOfferMessage message = new NonaggressionOfferMessage(country, timeLeft);
        GameEngineController.getInstance().getMessagesController().addMessage(message);

        return true;
    }

    // Answer for offers
    private void treatyResult(int countryId) {
        Country country = countriesController.getCountryById(countryId);
        if (country == null) {
            // A country that no longer exists (for example, annexed) has its record deleted from
            // both the list and the repository.
            removeDiplomacyAsset(countryId, true);
        } else {
            DiplomacyAssets diplomacyAsset = getDiplomacyAsset(countryId);

            // checking relationship condition
            int RelationLevel = (int) country.getRelationship();

            int peaceTreatyType = diplomacyAsset.getPeaceTreatyTerm();
            boolean isRelationshipGood = false;

            // Longer terms need better relations, for example above 50 for 180 days and above 80
            // for 720 days. Any term not listed is denied.
            switch (peaceTreatyType) {
                case 30: isRelationshipGood = (RelationLevel > 30); break;
                case 60: isRelationshipGood = (RelationLevel > 40); break;
                case 180: isRelationshipGood = (RelationLevel > 50); break;
                case 270: isRelationshipGood = (RelationLevel > 60); break;
                case 360: isRelationshipGood = (RelationLevel > 70); break;
                case 720: isRelationshipGood = (RelationLevel > 80); break;
                case 1080: isRelationshipGood = (RelationLevel > 90); break;
                default: isRelationshipGood = false;
            }

            // On approval the term stays set, and from the next tick dayChangedEvent counts it
            // down as the running treaty.
            if ((isRelationshipGood)) {
                // approved
                NonaggressionApprovedMessage message = new NonaggressionApprovedMessage(country);
                GameEngineController.getInstance().getMessagesController().addMessage(message);

                AchievementController achievementController = GameEngineController.getInstance().getAchievementController();
                if (achievementController.getLocalAchievements().getNonagression() == 0) {
                    achievementController.applyAchievement(AchievementType.NONAGRESSION);
                }
                MissionsController.getInstance().checkMissionForCompletion(MissionType.STANDARD_NONAGRESSION, MissionType.STANDARD_NONAGRESSION.toString(), 1);
            } else {
                // denied
                diplomacyAsset.setPeaceTreatyTerm(0);
                NonaggressionDeniedMessage message = new NonaggressionDeniedMessage(country);
                GameEngineController.getInstance().getMessagesController().addMessage(message);
            }

            // While the messages screen is showing, existing treaty-end messages are pushed back
            // to it so their display reflects the changed term.
            if (GameEngineController.getContext() instanceof MessagesActivity) {
                for (Message message : MessagesController.getInstance().getSimpleMessages()) {
                    if (message instanceof NonaggressionCancelTermMessage) {
                        ((MessagesActivity) GameEngineController.getContext()).messageUpdated(message);
                    }
                }
            }
        }
    }

    /**
     * Decides a trade request when its travel days run out. Request days are cleared first, so in
     * both outcomes the record no longer counts as pending.
     */
    public void tradeAgreementResult(DiplomacyAssets diplomacyAssets) {
        Country country = countriesController.getCountryById(diplomacyAssets.getCountryId());
        if (country == null) {
            removeDiplomacyAsset(diplomacyAssets.getCountryId(), true);
        } else {
            diplomacyAssets.setTradeAgreementRequestDays(0);
            // The chance comes from comparing the relationship with a roll of 30..99. Example: at
            // 65 it succeeds for rolls 30..64, about half the time. An InteractiveController step
            // above 1 makes it succeed regardless.
            boolean isSuccess = (country.getRelationship() > RandomHelper.randomBetween(30, 99))
                || (InteractiveController.getInstance().getAdditionalStep() > 1);

            if (!isSuccess) {
                TradeAgreementDeniedMessage msg = new TradeAgreementDeniedMessage(country);
                GameEngineController.getInstance().getMessagesController().addMessage(msg);
                // Dropping the flag on denial makes the country eligible for a new offer in
                // makeTradeAgreementOffer and isCountryWithNoTrade.
                diplomacyAssets.setHasTradeAgreement(0);
            } else {
                UpdatesListener.updateFrag(TradeDealBuySellDialog.class);

                TradeAgreementApprovedMessage msg = new TradeAgreementApprovedMessage(country);
                GameEngineController.getInstance().getMessagesController().addMessage(msg);

                AchievementController achievementController = GameEngineController.getInstance().getAchievementController();
                if (achievementController.getLocalAchievements().getMerchant() == 0) {
                    achievementController.applyAchievement(AchievementType.MERCHANT);
                }
                MissionsController.getInstance().checkMissionForCompletion(MissionType.STANDARD_TRADE_AGREEMENT, MissionType.STANDARD_TRADE_AGREEMENT.toString(), 1);
            }

            DiplomacyRepository appRepo = new DiplomacyRepository();
            appRepo.update(diplomacyAssets);

            UpdatesListener.updateFrag(CountryInfoAllDialog.class, diplomacyAssets.getCountryId());
        }

        // These run even when the country is gone, so a stale trade movement never stays on the
        // map.
        UpdatesListener.update(MilitaryActionsUpdated.class);
        GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.TRADE_ASSET);
    }

    /**
     * Called by dayChangedEvent when a non-aggression request has one day left. The treaty is
     * resolved only if a term was proposed, and the request days are cleared in both cases.
     */
    public void endZeroTreaty(DiplomacyAssets diplomacyAssets) {
        if (diplomacyAssets.getPeaceTreatyTerm() > 0) {
            treatyResult(diplomacyAssets.getCountryId());
        }

        diplomacyAssets.setPeaceTreatyRequestDays(0);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        UpdatesListener.update(MilitaryActionsUpdated.class);
        GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DIPLOMACY_ASSET);
        UpdatesListener.updateFrag(CountryInfoAllDialog.class, diplomacyAssets.getCountryId());
    }

    /**
     * Travel time comes from the country's distance to the player, scaled by 0.25. Both the
     * remaining days and the total are stored so the map movement can show progress. The outcome
     * is decided in endZeroAllianceDay once dayChangedEvent counts the days down to 0.
     */
    public void addDefensiveAlliance(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        int defensiveAllianceTerm = CountryDistances.getDistancePlayer(countryId, 0.25);
        diplomacyAssets.setDefensiveAllianceRequestDays(defensiveAllianceTerm);
        diplomacyAssets.setDefensiveAllianceTotalDays(defensiveAllianceTerm);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        UpdatesListener.updateFrag(CountryInfoAllDialog.class);
        DiplomacyController.getInstance().addNewActionOnMap(diplomacyAssets, MilitaryActionType.DEFENSIVE_ALLIANCE);
        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                .res(R.drawable.bg_diplomat)
                .mes(GameEngineController.getContext().getString(R.string.diplomacy_treaty_dialog_sent_message)
                    + "\n("
                    + CalendarController.getInstance().getFormatTime(defensiveAllianceTerm)
                    + ")"
                ).get());
    }

    /**
     * Lists every pending request, meaning any of the three counters above 0, as a MilitaryAction.
     * A single record can add up to three actions. The walk runs backwards under the list lock,
     * and the final reverse puts records back into list order.
     */
    public List<MilitaryAction> getActions() {
        List<MilitaryAction> actions = new ArrayList<>();
        synchronized (diplomacyAssetsList) {
            for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
                DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
                if (diplomacyAssets.getPeaceTreatyRequestDays() > 0) {
                    MilitaryAction action = createMilitaryAction(diplomacyAssets, MilitaryActionType.DIPLOMACY_ASSET);
                    if (action != null) {
                        actions.add(action);
                    } else {
                        break;
                    }
                }
                if (diplomacyAssets.getTradeAgreementRequestDays() > 0) {
                    MilitaryAction action = createMilitaryAction(diplomacyAssets, MilitaryActionType.TRADE_ASSET);
                    if (action != null) {
                        actions.add(action);
                    } else {
                        break;
                    }
                }
                if (diplomacyAssets.getDefensiveAllianceRequestDays() > 0) {
                    MilitaryAction action = createMilitaryAction(diplomacyAssets, MilitaryActionType.DEFENSIVE_ALLIANCE);
                    if (action != null) {
                        actions.add(action);
                    } else {
                        break;
                    }
                }
            }
        }

        Collections.reverse(actions);
        return actions;
    }

    /**
     * Returns null when the id is neither an existing country nor an annexed one. Active countries
     * take their name from string resources, and annexed ones take their stored name. The country
     * id doubles as the unique id, so each country has at most one movement per action type. A
     * type other than the three handled leaves the dates and days unset.
     */
    private MilitaryAction createMilitaryAction(DiplomacyAssets asset, MilitaryActionType type) {
        Country countryTarget = countriesController.getCountryById(asset.getCountryId());
        AnnexedCountry annexedCountry = GameEngineController.getInstance().getAnnexationController().getAnnexedCountryById(asset.getCountryId());

        if (countryTarget == null && annexedCountry == null) {
            return null;
        }

        int countryId = asset.getCountryId();
        MilitaryAction action = new MilitaryAction();
        action.setType(type);
        String countryName = countryTarget != null ? ResByName.stringById(countryTarget.getId()) : annexedCountry.getName();
        action.setCountryName(countryName);
        action.setCountryId(asset.getCountryId());
        action.setUniqueId(countryId);
        if (type.equals(MilitaryActionType.DIPLOMACY_ASSET)) {
            action.setFinishDate(CalendarController.getInstance().getFormatTime(asset.getPeaceTreatyRequestDays()));
            action.setDaysLeft(asset.getPeaceTreatyRequestDays());
            action.setTotalDays(asset.getPeaceTreatyTotalDays());
        } else if (type.equals(MilitaryActionType.TRADE_ASSET)) {
            action.setFinishDate(CalendarController.getInstance().getFormatTime(asset.getTradeAgreementRequestDays()));
            action.setDaysLeft(asset.getTradeAgreementRequestDays());
            action.setTotalDays(asset.getTradeAgreementTotalDays());
        } else if (type.equals(MilitaryActionType.DEFENSIVE_ALLIANCE)) {
            action.setFinishDate(CalendarController.getInstance().getFormatTime(asset.getDefensiveAllianceRequestDays()));
            action.setDaysLeft(asset.getDefensiveAllianceRequestDays());
            action.setTotalDays(asset.getDefensiveAllianceTotalDays());
        }

        return action;
    }

    /**
     * createMilitaryAction returns null for a country that is neither active nor annexed, and that
     * value is passed on to addMovement as it is.
     */
    public void addNewActionOnMap(DiplomacyAssets diplomacyAssets, MilitaryActionType type) {
        MapController.getInstance().addMovement(createMilitaryAction(diplomacyAssets, type));
    }

    /**
     * Cancels one kind of pending request and removes its map movement. Cancelling a trade request
     * also clears the agreement flag, because a pending request already carries flag 1. Cancelling
     * an alliance request leaves any existing alliance flag untouched.
     */
    public void cancelMilitaryAction(int countryId, MilitaryActionType type) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        if (type.equals(MilitaryActionType.DIPLOMACY_ASSET)) {
            diplomacyAssets.setPeaceTreatyRequestDays(0);
            // The proposed term is cleared together with the request days; otherwise
            // dayChangedEvent would start counting it down as a running treaty.
            diplomacyAssets.setPeaceTreatyTerm(0);
            GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DIPLOMACY_ASSET);
        } else if (type.equals(MilitaryActionType.TRADE_ASSET)) {
            diplomacyAssets.setHasTradeAgreement(0);
            diplomacyAssets.setTradeAgreementRequestDays(0);
            GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.TRADE_ASSET);
        } else if (type.equals(MilitaryActionType.DEFENSIVE_ALLIANCE)) {
            diplomacyAssets.setDefensiveAllianceRequestDays(0);
            GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DEFENSIVE_ALLIANCE);
        }
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        //refresh frontend
        CalendarController.getInstance().updateMovementOnMapDialog();
        UpdatesListener.update(MilitaryActionsUpdated.class);
    }

    /**
     * For a matching record, all three request kinds are cancelled. Each cancel looks the country
     * up again through getDiplomacyAsset and writes it to the repository.
     */
    public void cancelMilitaryActionsForCountry(int countryId) {
        synchronized (diplomacyAssetsList) {
            for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
                DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
                if (diplomacyAssets.getCountryId() == countryId) {
                    cancelMilitaryAction(countryId, MilitaryActionType.DIPLOMACY_ASSET);
                    cancelMilitaryAction(countryId, MilitaryActionType.TRADE_ASSET);
                    cancelMilitaryAction(countryId, MilitaryActionType.DEFENSIVE_ALLIANCE);
                }
            }
        }
    }

    /**
     * Counts every record with the embassy flag, including embassies still being built, at the
     * given monthly gold each. Example: four embassies at 8 gold cost 32.
     */
    public BigDecimal calculateTotalEmbassyMaintainCost(int embassyGoldMonthCost) {
        BigDecimal totalMaintainCost = BigDecimal.ZERO;

        for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            if (diplomacyAssets.getHasEmbassy() == 1) {
                totalMaintainCost = totalMaintainCost.add(new BigDecimal(embassyGoldMonthCost));
            }
        }

        return totalMaintainCost;
    }

    public BigDecimal calculateTotalEmbassyMaintainCost() {
        return calculateTotalEmbassyMaintainCost(getEmbassyGoldCost());
    }

    /**
     * Research levels are checked from strongest to weakest: finished foreign-policy research
     * makes embassies free even if the benefits research is also finished.
     */
    public int getEmbassyGoldCost() {
        BigResearchController controller = BigResearchController.getInstance();
        if (controller.isFinish(BigResearchType.DIPLOMACY_THREE_FOREIGN_POLICY)) {
            return 0; // free
        } else if (controller.isFinish(BigResearchType.DIPLOMACY_TWO_BENEFITS_EMBASSY)) {
            return 8; // 80%
        }
        return 10; // default
    }

    /**
     * Runs once per game day, synchronized on the controller and not on the list. Each record's
     * counters are read at the start so that all later checks in the same tick see the values from
     * before this tick.
     */
    @Override
    public synchronized void dayChangedEvent(Date date) {
        for (int i = (diplomacyAssetsList.size() - 1); i >= 0; i--) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);

            int peaceTreatyRequestDays = diplomacyAssets.getPeaceTreatyRequestDays();
            int peaceTreatyTerm = diplomacyAssets.getPeaceTreatyTerm();
            int tradeAgreementRequestDays = diplomacyAssets.getTradeAgreementRequestDays();

            // A request on its last day is resolved instead of decremented. Example: 3 request
            // days and a 180-day term become 2, then 1, then are resolved, and the term starts
            // counting on the following day.
            if (peaceTreatyRequestDays == 1) {
                endZeroTreaty(diplomacyAssets);
            } else if (peaceTreatyRequestDays > 0) {
                peaceTreatyRequestDays--;
                diplomacyAssets.setPeaceTreatyRequestDays(peaceTreatyRequestDays);
                GameEngineController.getInstance().getMapController().updateMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DIPLOMACY_ASSET, diplomacyAssets.getPeaceTreatyRequestDays());
            }

            // Uses the term and request days from before this tick, so the treaty-end message
            // fires on the day the term goes from 1 to 0 in the step further down.
            if (peaceTreatyTerm == 1 && peaceTreatyRequestDays == 0) {
                diplomacyAssets.setPeaceTreatyRequestDays(0);
                Country country = countriesController.getCountryById(diplomacyAssets.getCountryId());
                if (country != null) {
                    NonaggressionCancelTermMessage message = new NonaggressionCancelTermMessage(country);
                    GameEngineController.getInstance().getMessagesController().addMessage(message);
                }
            }

            // Resolution needs the flag as well. A last-day request whose flag is 0 is just
            // counted down to 0 by the else branch without a result.
            if (tradeAgreementRequestDays == 1 && diplomacyAssets.getHasTradeAgreement() == 1) {
                tradeAgreementResult(diplomacyAssets);
            } else if (tradeAgreementRequestDays > 0) {
                tradeAgreementRequestDays--;
                diplomacyAssets.setTradeAgreementRequestDays(tradeAgreementRequestDays);
                GameEngineController.getInstance().getMapController().updateMovement(diplomacyAssets.getCountryId(), MilitaryActionType.TRADE_ASSET, diplomacyAssets.getTradeAgreementRequestDays());
            }

            // The term counts down only while no non-aggression request is pending. On the day a
            // request resolves, the local count is still 1, so this step is skipped.
            if (peaceTreatyTerm > 0 && peaceTreatyRequestDays == 0) {
                peaceTreatyTerm--;
                diplomacyAssets.setPeaceTreatyTerm(peaceTreatyTerm);
            }

            int days = diplomacyAssets.getEmbassyBuildDays();
            // Build days of 1 finish the embassy instead of reaching 0 by decrement, so
            // endZeroEmbassyDay runs exactly once.
            if (days > 1) {
                diplomacyAssets.setEmbassyBuildDays(diplomacyAssets.getEmbassyBuildDays() - 1);
            } else if (diplomacyAssets.getEmbassyBuildDays() == 1) {
                endZeroEmbassyDay(diplomacyAssets);
            }

            // angry state ends after the parley end date
            if (date.after(diplomacyAssets.getEndDayParley()) && diplomacyAssets.isAngryCountry()) {
               diplomacyAssets.setAngryCountry(false);
            }

            // Alliance requests are counted down first and resolved on the tick they reach 0. The
            // flag stops a record that already sat at 0 from being resolved again every day.
            boolean allianceDaysDecreased = false;
            if (diplomacyAssets.getDefensiveAllianceRequestDays() > 0) {
                diplomacyAssets.setDefensiveAllianceRequestDays(diplomacyAssets.getDefensiveAllianceRequestDays() - 1);
                GameEngineController.getInstance().getMapController().updateMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DEFENSIVE_ALLIANCE, diplomacyAssets.getDefensiveAllianceRequestDays());
                allianceDaysDecreased = true;
            }

            if (allianceDaysDecreased && diplomacyAssets.getDefensiveAllianceRequestDays() == 0) {
                endZeroAllianceDay(diplomacyAssets);
            }
        }

        LawsController lawsController = LawsController.getInstance();
        // Under the improved-diplomacy economic law, the negated daily growth coefficient from
        // LawsController goes to decRelationAllCountries.
        if (lawsController.getLaws().getCurrentEconomicLaw() == LawEconomicType.IMPROVED_DIPLOMACY) {
            BigDecimal dailyGrowth = lawsController.getRelationsDayGrowthCoeff();
            double relationsChange = -dailyGrowth.doubleValue();
            CountriesController.getInstance().decRelationAllCountries(relationsChange);
        }

        // Each finished diplomacy research lowers the daily relations factor by 0.1, so all three
        // bring it to about 0.7.
        double coeff = 1.0;
        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_THREE_BIG_TIME_POLITICS)) {
            coeff -= 0.1;
        }

        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_TWO_OPEN_WELCOME)) {
            coeff -= 0.1;
        }

        if (BigResearchController.getInstance().isFinish(BigResearchType.DIPLOMACY_ONE_GOOD_MANNERS)) {
            coeff -= 0.1;
        }

        CountriesController.getInstance().decRelationAllCountries(0.0, coeff, true, -1);
    }

    /**
     * Runs when an alliance request arrives; if the country no longer exists, nothing happens.
     * Success needs a rounded relationship of 75 or more and a player potential strictly greater
     * than half the country's. Example: against 10000, a potential of 5001 succeeds and 5000
     * fails. In every case the request days are cleared, the movement is removed, and an info
     * message with the outcome is posted.
     */
    public void endZeroAllianceDay(DiplomacyAssets diplomacyAssets) {
        Country country = CountriesController.getInstance().getCountryById(diplomacyAssets.getCountryId());
        if (country != null) {

            String resType = "";
            boolean relationshipToMightyAlliance = country.getRoundedRelationship() >= 75;
            if (relationshipToMightyAlliance) {

                PlayerCountry playerCountry = PlayerCountry.getInstance();
                BigInteger playerMilitaryPotential = playerCountry.getMilitaryPotential(null);
                BigInteger enemyMilitaryPotential = country.getMilitaryPotential().divide(BigInteger.valueOf(2));
                boolean militaryPotentialDoubledThanAlly = playerMilitaryPotential.compareTo(enemyMilitaryPotential) > 0;

                if (militaryPotentialDoubledThanAlly) {
                    diplomacyAssets.setHasDefensiveAlliance(1);

                    resType = InfoMessageType.ALLIANCE_SUCCESS.toString();
                    MapController.getInstance().updateCountryPoints(diplomacyAssets.getCountryId());
                    MissionsController.getInstance().checkMissionForCompletion(MissionType.DEFENCIVE_ALLIANCE, MissionType.DEFENCIVE_ALLIANCE.toString(), 1);
                    MissionsController.getInstance().updateMissionsAvailability(MissionType.SEND_ALLIED_ARMY.toString());
                } else {
                    resType = InfoMessageType.ALLIANCE_FAIL_POWER.toString();
                }
            } else {
                resType = InfoMessageType.ALLIANCE_FAIL_RELATIONS.toString();
            }

            diplomacyAssets.setDefensiveAllianceRequestDays(0);
            DiplomacyRepository appRepo = new DiplomacyRepository();
            appRepo.update(diplomacyAssets);

            UpdatesListener.updateFrag(CountryInfoAllDialog.class, diplomacyAssets.getCountryId());

            UpdatesListener.update(MilitaryActionsUpdated.class);
            GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DEFENSIVE_ALLIANCE);

            Message msg = new InfoMessage();
            msg.category = MessageCategory.MILITARY;
            msg.type = MessageType.DEFENSIVE_ALLIANCE;
            msg.countryId = diplomacyAssets.getCountryId();
            msg.countryName = country.getName();
            msg.resType = resType;

            GameEngineController.getInstance().getMessagesController().addMessage(msg);
        }
    }

    /**
     * Sets the ally's relationship to 0 and passes 10.0 to decRelationAllCountries. The alliance
     * flag itself is not cleared here. The country must exist, since its relationship is set
     * without a null check.
     */
    public void breakDefensiveAllianceForAttack(int countryId) {
        Country ally = CountriesController.getInstance().getCountryById(countryId);
        ally.setRelationship(0.0);

        CountriesController.getInstance().decRelationAllCountries(10.0);
    }

    /**
     * Does nothing when no alliance exists. With sendNotification, the player gets a
     * broken-alliance message; only without a notification can applySanctions lower the
     * relationship by 10, and that change is stored through DatabaseHelper. Cleanup of movement,
     * allied armies, dialog and missions runs in both cases.
     */
    public void breakDefensiveAlliance(int countryId, boolean sendNotification, boolean applySanctions) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);

        if (diplomacyAssets.getHasDefensiveAlliance() == 0) {
            return;
        }

        diplomacyAssets.setHasDefensiveAlliance(0);
        diplomacyAssets.setDefensiveAllianceRequestDays(0);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        if (sendNotification) {
            Message msg = new InfoMessage();
            msg.category = MessageCategory.MILITARY;
            msg.type = MessageType.DEFENSIVE_ALLIANCE;
            msg.countryId = countryId;
            msg.countryName = CountriesController.getInstance().getCountryById(countryId).getName();
            msg.resType = InfoMessageType.ALLIANCE_BROKEN.toString();

            GameEngineController.getInstance().getMessagesController().addMessage(msg);
        } else if (applySanctions) { //without notification
            Country country = CountriesController.getInstance().getCountryById(countryId);
            country.setRelationship(country.getRelationship() - 10);
            DatabaseHelper.update(country.getUpdateRelationshipString());
        }

        GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DEFENSIVE_ALLIANCE);

        AlliedArmyController.getInstance().cancelAllActionsWithCountry(countryId, false);
        UpdatesListener.updateFrag(CountryInfoAllDialog.class, countryId);
        UpdatesListener.update(RelationsUpdated.class, countryId);
        MissionsController.getInstance().updateMissionsAvailability(MissionType.DEFENCIVE_ALLIANCE.toString());
        MissionsController.getInstance().updateMissionsAvailability(MissionType.SEND_ALLIED_ARMY.toString());
    }

    /**
     * Build days of 0 with the embassy flag set mark the embassy as finished. This also counts
     * toward the embassy mission, grants the ambassador achievement the first time, and adds a
     * news item.
     */
    public void endZeroEmbassyDay(DiplomacyAssets diplomacyAssets) {
        diplomacyAssets.setEmbassyBuildDays(0);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);
        UpdatesListener.update(RelationsUpdated.class);

        MissionsController.getInstance().checkMissionForCompletion(MissionType.BUILD_EMBASSY, MissionType.BUILD_EMBASSY.toString(), 1);

        AchievementController achievementController = GameEngineController.getInstance().getAchievementController();
        if (achievementController.getLocalAchievements().getAmbassador() == 0) {
            achievementController.applyAchievement(AchievementType.AMBASSADOR);
        }

        GameEngineController.getInstance().getNewsController().addNews(GameEngineController
                .getString(R.string.news_embassy_built, ResByName
                        .stringById(diplomacyAssets.getCountryId())), 107);
    }

    /**
     * Returns false when there is no embassy. Otherwise it refunds the embassy's daily gold cost
     * and tears down everything that depends on the embassy, adding up one relationship penalty
     * for this country. Example: an active trade agreement (roll 3.2), an alliance (10) and a
     * running treaty (roll 2.5) lower the relationship by 15.7. The country must still exist,
     * because its relationship is changed without a null check.
     */
    public boolean embassyDestroy(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);

        if (diplomacyAssets.getHasEmbassy() == 1) {
            diplomacyAssets.setHasEmbassy(0);
            diplomacyAssets.setEmbassyBuildDays(0);

            PlayerCountry playerCountry = PlayerCountry.getInstance();
            playerCountry.addResourcesByType(OtherResourceType.GOLD_PER_DAY, new BigDecimal(this.getEmbassyGoldCost()));

            Country country = CountriesController.getInstance().getCountryById(countryId);

            double relationshipDecrease = 0;
            // A trade request still in transit is dropped with no penalty; only a concluded
            // agreement costs 1..5 relationship.
            if (diplomacyAssets.getHasTradeAgreement() > 0 && diplomacyAssets.getTradeAgreementRequestDays() > 0) {
                diplomacyAssets.setHasTradeAgreement(0);
                diplomacyAssets.setTradeAgreementRequestDays(0);
                GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.TRADE_ASSET);
            } else if (diplomacyAssets.getHasTradeAgreement() > 0 && diplomacyAssets.getTradeAgreementRequestDays() == 0) {
                diplomacyAssets.setHasTradeAgreement(0);
                relationshipDecrease += RandomHelper.randomBetween(1.0, 5.0);

                MissionsController.getInstance().updateMissionsAvailability(MissionType.STANDARD_TRADE_AGREEMENT.toString());
            }

            if (diplomacyAssets.getDefensiveAllianceRequestDays() > 0) {
                diplomacyAssets.setDefensiveAllianceRequestDays(0);

                GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DEFENSIVE_ALLIANCE);
                AlliedArmyController.getInstance().cancelAllActionsWithCountry(diplomacyAssets.getCountryId(), false);
                MissionsController.getInstance().updateMissionsAvailability(MissionType.DEFENCIVE_ALLIANCE.toString());
                MissionsController.getInstance().updateMissionsAvailability(MissionType.SEND_ALLIED_ARMY.toString());
            }

            // The alliance flag must be read before breakDefensiveAlliance clears it, or the
            // 10-point penalty would be lost. That call passes false for both notification and
            // sanctions, so the 10 counts only once.
            if (diplomacyAssets.getHasDefensiveAlliance() > 0) {
                relationshipDecrease += 10;
            }
            DiplomacyController.getInstance().breakDefensiveAlliance(countryId, false, false);

            if (diplomacyAssets.getHasResearchContract() > 0) {
                diplomacyAssets.setHasResearchContract(0);
                MissionsController.getInstance().updateMissionsAvailability(MissionType.RESEARCH_CONTRACT.toString());
            }

            // A treaty still being negotiated only loses its map movement. A running treaty costs
            // this country 1..5, and the same amount also goes to decRelationAllCountries with
            // this country's id.
            if (diplomacyAssets.getPeaceTreatyTerm() > 0) {
                if (diplomacyAssets.getPeaceTreatyRequestDays() > 0) {
                    GameEngineController.getInstance().getMapController().deleteMovement(diplomacyAssets.getCountryId(), MilitaryActionType.DIPLOMACY_ASSET);
                } else {
                    double relChange = RandomHelper.randomBetween(1.0, 5.0);
                    relationshipDecrease += relChange;

                    CountriesController.getInstance().decRelationAllCountries(relChange, countryId);
                }
                MissionsController.getInstance().updateMissionsAvailability(MissionType.STANDARD_NONAGRESSION.toString());

                diplomacyAssets.setPeaceTreatyTerm(0);
                diplomacyAssets.setPeaceTreatyRequestDays(0);
            }

            country.setRelationship(country.getRelationship() - relationshipDecrease);
            GameEngineController.addUpdateToDB(country);

            // Written last so that the repository holds the final state, after
            // breakDefensiveAlliance has already saved an intermediate copy.
            DiplomacyRepository appRepo = new DiplomacyRepository();
            appRepo.update(diplomacyAssets);

            UpdatesListener.updateFrag(CountryInfoAllDialog.class, countryId);
            UpdatesListener.update(MilitaryActionsUpdated.class);
            return true;
        }
        return false;
    }

    /**
     * Ids are returned as strings. Records are not checked against CountriesController, so an ally
     * that has since left the country list is still included.
     */
    public Set<String> getAlliedCountries() {
        Set<String> allies = new HashSet<>();
        DiplomacyAssets diplomacyAssets;
        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            diplomacyAssets = diplomacyAssetsList.get(i);
            if (diplomacyAssets.getHasDefensiveAlliance() == 1) {
                allies.add(String.valueOf(diplomacyAssets.getCountryId()));
            }
        }

        return allies;
    }

    public void signResearchContract(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        diplomacyAssets.setHasResearchContract(1);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        UpdatesListener.updateFrag(CountryInfoAllDialog.class);
        GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                .res(R.drawable.bg_diplomat)
                .mes(R.string.research_contract_successfully_signed)
                .get());
        MissionsController.getInstance().checkMissionForCompletion(MissionType.RESEARCH_CONTRACT, MissionType.RESEARCH_CONTRACT.toString(), 1);
    }

    /**
     * Does nothing unless a contract exists. It cancels the contract and sends the player a
     * broken-contract message, while cancelResearchContract alone cancels silently. The country
     * must exist, because its name is read without a null check.
     */
    public void breakResearchContract(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);

        if (diplomacyAssets.getHasResearchContract() == 1) {
            cancelResearchContract(countryId);

            Message msg = new InfoMessage();
            msg.category = MessageCategory.COMMON;
            msg.type = MessageType.RESEARCH_CONTRACT;
            msg.countryId = countryId;
            msg.countryName = CountriesController.getInstance().getCountryById(countryId).getName();
            msg.resType = InfoMessageType.RESEARCH_BROKEN.toString();

            GameEngineController.getInstance().getMessagesController().addMessage(msg);
        }
    }

    public void cancelResearchContract(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        diplomacyAssets.setHasResearchContract(0);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);

        UpdatesListener.updateFrag(CountryInfoAllDialog.class, countryId);
        MissionsController.getInstance().updateMissionsAvailability(MissionType.RESEARCH_CONTRACT.toString());
    }

    /**
     * Each signed contract adds one percentage point, capped at 50, and the result is a fraction
     * with two decimals. Example: 7 contracts give 0.07, and 60 give 0.50. With no contracts, ZERO
     * is returned as it is.
     */
    public BigDecimal getResearchContractBonus() {
        BigDecimal numResearch = BigDecimal.ZERO;
        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            if (diplomacyAssetsList.get(i).getHasResearchContract() == 1) {
                numResearch = numResearch.add(BigDecimal.ONE);
            }
        }
        if (numResearch.compareTo(new BigDecimal(50)) > 0) {
            numResearch = new BigDecimal(50);
        }

        return numResearch.compareTo(BigDecimal.ZERO) > 0 ? numResearch.divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP) : numResearch;
    }

    /**
     * A country that is no longer listed (for example, annexed) gets an info event instead of
     * help. The transfer and its effects run inside the callback passed to
     * GemsInstantController.buyResourceOnGems for a one-resource cost.
     */
    public void sendHelp(BigDecimal amount, int countryId, final String resourceType) {
        final Country country = GameEngineController.getInstance().getCountriesController().getCountryById(countryId);
        if (country == null) {
            GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil()
                    .mes(R.string.diplomacy_confirmation_dialog_message_cant_send_help_annexed)
                    .get());
            return;
        }

        KievanLog.user("DiplomacyHelpFragment -> user agrees to send help");

        final ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
        costAdapter.addResource(resourceType, amount);

        GemsInstantController.getInstance().buyResourceOnGems(costAdapter, () -> {
            country.addResourcesByType(resourceType, amount);

            resetHelpRequest(countryId);

            TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();
            BigDecimal buyPrice = tradeRatesFactory.getBuyPriceForType(resourceType);
            // Relationship gain = buy price × amount / 750, rounded half-up, with a minimum of 1.
            // Example: price 3 and 1000 units give 3000/750 = 4 points.
            BigDecimal goldAmount = buyPrice.multiply(amount).divide(new BigDecimal(750), 0, BigDecimal.ROUND_HALF_UP);
            if (goldAmount.compareTo(BigDecimal.ONE) < 0) {
                goldAmount = BigDecimal.ONE;
            }

            country.setRelationship(country.getRelationship() + (goldAmount.longValue()));
            DatabaseHelper.update(country.getUpdateRelationshipString());

            AchievementController achievementController = AchievementController.getInstance();
            if (achievementController.getLocalAchievements().getHelp() == 0) {
                achievementController.applyAchievement(AchievementType.HELP);
            }

            GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                    .res(R.drawable.bg_diplomat)
                    .mes(R.string.diplomacy_confirmation_dialog_message_help_sent)
                    .get());

            MissionsController.getInstance().checkMissionForCompletion(MissionType.HELP_COUNTRY, MissionType.HELP_COUNTRY.toString(), 1);

            if (GameEngineController.getContext() instanceof BaseActivity) {
                ((BaseActivity)GameEngineController.getContext()).updateSelectedAdditionalToolbar();
            }
        });
    }

    /**
     * Does nothing for a country that is not annexed. After the purchase callback, it clears the
     * request, sets 30 days until the next help, and leaves the effect of the help to
     * AnnexationController.
     */
    public void sendHelpToAnnexed(BigDecimal amount, int countryId, final String resourceType) {
        final AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);
        if (annexedCountry == null) {
            return;
        }

        final ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
        costAdapter.addResource(resourceType, amount);

        GemsInstantController.getInstance().buyResourceOnGems(costAdapter, () -> {
            resetHelpRequest(countryId);
            annexedCountry.setDaysToHelp(30);

            AnnexationController.getInstance().applySendHelpEffect(countryId, resourceType, amount);

            UpdatesListener.updateFrag(AnnexedCountryDialog.class);
            UpdatesListener.updateFrag(AnnexedCountryDialog.class, AnnexationController.getInstance().tensityChangeGlobal);
        });
    }

    /**
     * Clears the help request the same way as removeHelpDomesticResourceOffer, and also writes the
     * record to the repository.
     */
    private void resetHelpRequest(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        diplomacyAssets.setRequestedProductType(0);
        diplomacyAssets.setRequestedProductAmount(0);
        diplomacyAssets.setRequestedMilitaryProduct(null);
        diplomacyAssets.setRequestedFossilProduct(null);
        diplomacyAssets.setRequestedDomesticProduct(null);
        DiplomacyRepository appRepo = new DiplomacyRepository();
        appRepo.update(diplomacyAssets);
    }

    // Snapshot and restore of one country's diplomacy state
    public void saveDiplomacyState(int countryId) {
        DiplomacyAssets diplomacyAssets = DiplomacyController.getInstance().getDiplomacyAsset(countryId);
        copyAssetDecoder =  new DiplomacyAssetsDecoder(diplomacyAssets);
    }

    /**
     * Does nothing without a snapshot, and always clears the snapshot at the end, so each save is
     * used at most once. With shouldReset, the live record is dropped from memory only; the row is
     * then overwritten from the rebuilt record and the related dialogs are closed.
     */
    public void resetDiplomacyState(boolean shouldReset) {
        if (copyAssetDecoder == null) {
            return;
        }

        if (shouldReset) {
            removeDiplomacyAsset(copyAssetDecoder.getcId(), false);
            DiplomacyAssets restoredAsset = new DiplomacyAssets(copyAssetDecoder);
            // Adding is skipped when the list already holds an asset equal to the rebuilt one, by
            // DiplomacyAssets' own equality.
            if (!diplomacyAssetsList.contains(restoredAsset)) {
                diplomacyAssetsList.add(restoredAsset);
            }
            DiplomacyRepository appRepo = new DiplomacyRepository();
            appRepo.update(restoredAsset);
            UpdatesListener.updateFrag(CountryInfoAllDialog.class, restoredAsset.getCountryId());
            UpdatesListener.close(DiplomacyEmbassyDialog.class);
            UpdatesListener.close(TradeAgreementDialog.class);
            UpdatesListener.close(InstantBuildDialog.class);
        }
        copyAssetDecoder = null;
    }

    /**
     * Returns false when no non-barbarian country is left. Otherwise it is true if any record with
     * neither a running nor a requested treaty belongs to a living non-barbarian country.
     * Countries with no record at all are not counted.
     */
    public boolean isCountryWithNoTreaty() {
        // no non-barbarian countries left
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
            return false;
        }

        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            Country country = CountriesController.getInstance().getCountryById(diplomacyAssets.getCountryId());
            if (diplomacyAssets.getPeaceTreatyTerm() == 0 && diplomacyAssets.getPeaceTreatyRequestDays() == 0
                    && country != null && !country.isBarbarian()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A record counts only with no agreement and no request days. A pending request carries flag
     * 1, so it is excluded either way.
     */
    public boolean isCountryWithNoTrade() {
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
            return false;
        }

        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            Country country = CountriesController.getInstance().getCountryById(diplomacyAssets.getCountryId());
            if (diplomacyAssets.getHasTradeAgreement() == 0 && diplomacyAssets.getTradeAgreementRequestDays() == 0
                    && country != null && !country.isBarbarian()) {
                return true;
            }
        }
        return false;
    }

    public boolean isCountryWithNoDefenciveAlliance() {
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
            return false;
        }

        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            Country country = CountriesController.getInstance().getCountryById(diplomacyAssets.getCountryId());
            if (diplomacyAssets.getHasDefensiveAlliance() == 0 && diplomacyAssets.getDefensiveAllianceRequestDays() == 0
                    && country != null && !country.isBarbarian()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Contracts are signed at once with no pending phase, so only the flag is checked.
     */
    public boolean isCountryWithNoResearchContract() {
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
            return false;
        }

        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            Country country = CountriesController.getInstance().getCountryById(diplomacyAssets.getCountryId());
            if (diplomacyAssets.getHasResearchContract() == 0 && country != null && !country.isBarbarian()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getAllAlliedCountries, this counts only allies that still exist and are not
     * barbarian.
     */
    public boolean hasAlliedCountries() {
        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            Country country = CountriesController.getInstance().getCountryById(diplomacyAssets.getCountryId());
            if (diplomacyAssets.getHasDefensiveAlliance() == 1 && country != null && !country.isBarbarian()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every record's id with the alliance flag set, without checking the country list.
     */
    public List<Integer> getAllAlliedCountries() {
        List<Integer> alliedCountryIds = new ArrayList<>();
        for (int i = 0; i < diplomacyAssetsList.size(); i++) {
            DiplomacyAssets diplomacyAssets = diplomacyAssetsList.get(i);
            if (diplomacyAssets.getHasDefensiveAlliance() == 1) {
                alliedCountryIds.add(diplomacyAssets.getCountryId());
            }
        }
        return alliedCountryIds;
    }

}
