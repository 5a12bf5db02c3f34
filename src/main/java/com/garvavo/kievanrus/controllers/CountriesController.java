/*
 * Keeps the game's in-memory list of every country other than the player's, built once by a lazily
 * created singleton and then shared by sorting, filtering, simulation and diplomacy methods. On
 * creation the list is read from the database and each country gets its resources, army units and
 * trade rates from bulk repository loads, or, when storage is short, it is rebuilt from the static
 * country tables and saved. Time-driven methods bring each country's resources and army up to the
 * current game calendar date, counting whole days since a stored last-update date, and queue the
 * changed rows for the database. Player actions such as surrender demands, robberies, insults,
 * help and sovereignty support change relationship values and can lead to annexation, caravans or
 * attacks on the player. Only some methods are synchronized.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.ColonyConstants;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.CountryConstantsTwo;
import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.MilitaryBuildFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.messages.NonaggressionCancelRelationMessage;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.CountryDecoder;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.models.TradeRates;
import com.garvavo.kievanrus.repository.AnnexationRepository;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.CountryRepository;
import com.garvavo.kievanrus.repository.DatabaseHelper;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.DiplomacyRepository;
import com.garvavo.kievanrus.repository.DomesticBuildingRepository;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilBuildingRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.TradeDealsRepository;
import com.garvavo.kievanrus.repository.TradeRatesRepository;
import com.garvavo.kievanrus.updated.CountryDeleted;
import com.garvavo.kievanrus.updated.CountryMapUpdate;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.updated.TradeDealsUpdated;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reached through getInstance. Most public methods read or change the one shared countries list,
 * so a country removed by deleteCountry or deleteCopyOfAnnexedCountry disappears from every later
 * query.
 */
public class CountriesController {

    /**
     * Sort key used by the sorting methods. index points back to a position in the list being
     * sorted, except in getAllWithAnnexationCountries, where it holds a country id. Each
     * constructor fills either name or weight, so a comparator must read only the field that its
     * constructor set.
     */
    private class CountryWithName {
        int index;
        String name;
        BigDecimal weight;

        private CountryWithName(int index, String name) {
            this.index = index;
            this.name = name;
        }

        private CountryWithName(int index, BigDecimal weight) {
            this.index = index;
            this.weight = weight;
        }
    }

    private static CountriesController ourInstance;
    /**
     * Holds countries in load order. Positions in this list are what CountryWithName.index means
     * in getCountries(SortCountyType). getCountryNonSort returns this same list object, so
     * anything a caller removes or adds changes the controller's state.
     */
    private List<Country> countries;

    private CountriesController() {
        // Set only when the list is rebuilt from the static tables. It then stops the
        // resource-attaching pass below, because freshly built countries already carry army units
        // and trade rates.
        boolean loadToDB = false;
        countries = (List<Country>) new CountryRepository().listAll();
        List<AnnexedCountry> restoredCountries = new AnnexationRepository().load();
        // loadCountries skips the player's index, so a complete list has names.length - 1 entries.
        // A missing or shorter list is rebuilt from the tables only when there are no annexation
        // records. With annexation records present, a short list is accepted as it is.
        if ((countries == null || countries.size() < (CountryConstants.names.length - 1)) && restoredCountries == null) {
            KievanLog.main("CountriesController -> database empty, loading countries from CountryConstants");
            loadToDB = true;
            countries = loadCountries(loadToDB);
        } else if (countries == null && restoredCountries != null) {
            // A null list together with annexation records means every country has been annexed.
            // An empty list is used so that later size() calls and loops work.
            KievanLog.main("CountriesController -> all countries annexed, creating empty list");
            countries = new ArrayList<>();
        }

        if (countries.size() > 0 && !loadToDB) {
            MainResources mainResources;
            MilitaryResources militaryResources;
            FossilResources fossilResources;
            DomesticResources domesticResources;
            List<ArmyUnit> armyUnitsList;

            TradeRatesRepository tradeRatesRepository = new TradeRatesRepository();
            MainResourcesRepository mainResourcesRepository = new MainResourcesRepository();
            MilitaryResourcesRepository militaryResourcesRepository = new MilitaryResourcesRepository();
            FossilResourcesRepository fossilResourcesRepository = new FossilResourcesRepository();
            DomesticResourcesRepository domesticResourcesRepository = new DomesticResourcesRepository();

            // Each resource table is read once in full and matched by country id in memory, rather
            // than queried once per country.
            List<MainResources> mainResourcesList = mainResourcesRepository.listAll();
            List<MilitaryResources> militaryResourcesList = militaryResourcesRepository.listAll();
            List<FossilResources> fossilResourcesList = fossilResourcesRepository.listAll();
            List<DomesticResources> domesticResourcesList = domesticResourcesRepository.listAll();

            ArmyUnitRepository repository = new ArmyUnitRepository();
            Map<Integer, List<ArmyUnit>> armyUnitsMap = repository.loadAll();

            List<TradeRates> ratesList = tradeRatesRepository.loadAll();
            TradeRates countryTradeRates;
            TradeRatesFactory tradeRatesFactory;
            for (Country country : countries) {
                // A null is stored when no row matches. updateCountryResources is the method that
                // checks for a null MainResources.
                mainResources = getMainResources(mainResourcesList, country.getId());
                country.setMainResources(mainResources);

                militaryResources = getMilitaryResources(militaryResourcesList, country.getId());
                country.setMilitaryResources(militaryResources);

                fossilResources = getFossilResources(fossilResourcesList, country.getId());
                country.setFossilResources(fossilResources);

                domesticResources = getDomesticResources(domesticResourcesList, country.getId());
                country.setDomesticResources(domesticResources);

                armyUnitsList = armyUnitsMap.get(country.getId());
                // When a country has no army-unit rows, errorWhileLoadingResources either flags a
                // new-game error or restores default units from the static tables.
                if (armyUnitsList == null) {
                    errorWhileLoadingResources(country, "ARMY UNITS");
                } else {
                    country.setArmyUnits(armyUnitsList);
                }

                countryTradeRates = getTradeRates(ratesList, country.getId());
                // When no trade-rate row exists, default rates from the factory are created and
                // saved so that the country has rates at all.
                if (countryTradeRates == null) {
                    tradeRatesFactory = new TradeRatesFactory();
                    countryTradeRates = tradeRatesFactory.createTradeRates();
                    tradeRatesRepository.save(countryTradeRates);
                }

                country.setTradeRatesNew(countryTradeRates);
            }
        }

        // Records the country count as a Crashlytics custom key, so crash reports show how many
        // countries were loaded.
        FirebaseCrashlytics.getInstance().setCustomKey("Число стран", countries.size());
    }

    /**
     * Linear scan that returns the first entry with a matching country id, or null. The next three
     * helpers do the same for military, fossil and domestic resources.
     */
    private MainResources getMainResources(List<MainResources> mainResourcesList, int countryId) {
        for (MainResources mainResources : mainResourcesList) {
            if (mainResources.getCountryId() == countryId) {
                return mainResources;
            }
        }
        return null;
    }

    private MilitaryResources getMilitaryResources(List<MilitaryResources> militaryResourcesList, int countryId) {
        for (MilitaryResources militaryResources : militaryResourcesList) {
            if (militaryResources.getCountryId() == countryId) {
                return militaryResources;
            }
        }
        return null;
    }

    private FossilResources getFossilResources(List<FossilResources> fossilResourcesList, int countryId) {
        for (FossilResources fossilResources : fossilResourcesList) {
            if (fossilResources.getCountryId() == countryId) {
                return fossilResources;
            }
        }
        return null;
    }

    private DomesticResources getDomesticResources(List<DomesticResources> domesticResourcesList, int countryId) {
        for (DomesticResources domesticResources : domesticResourcesList) {
            if (domesticResources.getCountryId() == countryId) {
                return domesticResources;
            }
        }
        return null;
    }

    /**
     * A null result tells the constructor to create and save default rates for the country.
     */
    private TradeRates getTradeRates(List<TradeRates> ratesList, int countryId) {
        for (TradeRates tradeRates : ratesList) {
            if (tradeRates.getCountryId() == countryId) {
                return tradeRates;
            }
        }

        return null;
    }

    /**
     * Lazy creation without synchronization. The first caller pays for the whole database load in
     * the constructor.
     */
    public static CountriesController getInstance() {
        if (ourInstance == null) {
            ourInstance = new CountriesController();
        }
        return ourInstance;
    }

    /**
     * Only clears the static reference. Code that still holds the old instance keeps using its
     * list, and the next getInstance call rebuilds everything from storage.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * On a new start this only raises the new-game-start error flag. Otherwise it builds a default
     * country with loadCountry, and for "ARMY UNITS" (the only handled type) copies its starting
     * units into the loaded country and saves them. Any other type string is only logged.
     */
    private void errorWhileLoadingResources(Country country, String resourcesType) {
        if (GameEngineController.getInstance().isNewStart()) {
            KievanLog.main("CountriesController -> Constructor -> error while loading resources, type: " + resourcesType);
            GameNewStartErrorController.getInstance().setNewGameStartError(true);
        } else {
            KievanLog.main("CountriesController -> Constructor -> error while loading resources, type: " + resourcesType + " NOT first start, add resource to Country and save");
            Country storedCountry = loadCountry(country.getId());
            if (storedCountry != null) {
                switch (resourcesType) {
                    case "ARMY UNITS":
                        country.setArmyUnits(storedCountry.getArmyUnits());
                        ArmyUnitRepository repository = new ArmyUnitRepository();
                        repository.saveAll(country.getArmyUnits());
                        break;
                }
            } else {
                KievanLog.main("CountriesController -> Constructor -> error while loading resources, type: " + resourcesType + " ERROR, cant restore Country!");
            }
        }
    }

    /**
     * Builds one default country for each index of CountryConstants.names except
     * GameEngineController.playerCountryId. With loadToDB, each country's trade rates, army units
     * and country row are saved, walking from the end of the list. The returned list is the
     * caller's to keep.
     */
    public List<Country> loadCountries(boolean loadToDB) {
        List<Country> countries = new ArrayList<>();
        for (int i = 0; i < CountryConstants.names.length; i++) {
            if (i != GameEngineController.playerCountryId) {
                Country country = loadCountry(i);
                countries.add(country);
            }
        }

        if (loadToDB) {
            for (int i = countries.size() - 1; i >= 0; i--) {
                Country country = countries.get(i);
                if (country.getTradeRatesNew() != null) {
                    new TradeRatesRepository().save(country.getTradeRatesNew());
                }
                if (country.getArmyUnits() != null) {
                    new ArmyUnitRepository().saveAll(country.getArmyUnits());
                }
                new CountryRepository().save(country);
            }
        }
        return countries;
    }

    /**
     * Builds a country only from the static tables and the current calendar date. Nothing is saved
     * here. Population growth comes from RandomHelper.randomBetween(50, 300), so two calls for the
     * same id can differ.
     */
    public Country loadCountry(int id) {
        Country country = new Country();
        PlayerCountry player = PlayerCountry.getInstance();

        country.setId(id);
        country.updateNameTrans();
        country.setName(CountryConstants.names[id]);
        country.setArea(new BigInteger(String.valueOf(CountryConstants.areas[id])));
        // Travel time is read from the distance-table row of the player's country, so
        // PlayerCountry must hold the right id before this is called.
        country.setTravellingDays(CountryDistances.distances[player.getId()][id]);
        country.setPopulationGrowth(RandomHelper.randomBetween(50, 300));
        country.setVotes(CountryConstants.votes[id]);
        country.setSeaAccess(CountryConstants.sea[id] == 1);
        // A vote count of zero marks a barbarian country. getAllWithAnnexationCountries uses the
        // same test on annexed countries.
        country.setIsBarbarian(CountryConstants.votes[id] == 0);
        // All three dates start at the current game date, so the first resource, army and reward
        // updates see zero elapsed days.
        country.setLastUpdateDateResources(DateFormatHelper.formatDateCountryUpdate(CalendarController.getInstance().getCurrentDateTime()));
        country.setLastUpdateDateArmy(DateFormatHelper.formatDateCountryUpdate(CalendarController.getInstance().getCurrentDateTime()));
        country.setLastRewardGemsDate(DateFormatHelper.formatDateCountryUpdate(CalendarController.getInstance().getCurrentDateTime()));
        // The religion table stores an ordinal into ReligionType.values().
        country.setReligion(ReligionType.values()[CountryConstants.religions[id]]);

        // The starting relationship comes from the player-row attitude table: -1 gives 25, 1 gives
        // 75, and any other value gives 50. The value 75 is also the friendly threshold in
        // getFriendlyCountries.
        if (CountryConstants.attitudes[player.getId()][id] == -1) {
            country.setRelationshipDB(25);
        } else if (CountryConstants.attitudes[player.getId()][id] == 1) {
            country.setRelationshipDB(75);
        } else {
            country.setRelationshipDB(50);
        }

        // The rates carry the country id, unlike the defaults the constructor creates for a
        // missing row.
        TradeRates tradeRates = new TradeRatesFactory().createTradeRates();
        tradeRates.setCountryId(id);
        country.setTradeRatesNew(tradeRates);

        // Six units are added in the column order of the armies table, which matches
        // getIndexOfStartingArmyByType (SWORDSMAN 0 through SIEGE_WEAPON 5). Amounts are stored as
        // strings.
        List<ArmyUnit> armyUnitList = new ArrayList<>();
        armyUnitList.add(new ArmyUnit(id, ArmyUnitType.SWORDSMAN, String.valueOf(CountryConstants.armies[id][0]), ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SWORDSMAN)));
        armyUnitList.add(new ArmyUnit(id, ArmyUnitType.SPEARMAN, String.valueOf(CountryConstants.armies[id][1]), ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SPEARMAN)));
        armyUnitList.add(new ArmyUnit(id, ArmyUnitType.ARCHER, String.valueOf(CountryConstants.armies[id][2]), ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.ARCHER)));
        armyUnitList.add(new ArmyUnit(id, ArmyUnitType.HORSEMAN, String.valueOf(CountryConstants.armies[id][3]), ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.HORSEMAN)));
        armyUnitList.add(new ArmyUnit(id, ArmyUnitType.WARSHIP, String.valueOf(CountryConstants.armies[id][4]), ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.WARSHIP)));
        armyUnitList.add(new ArmyUnit(id, ArmyUnitType.SIEGE_WEAPON, String.valueOf(CountryConstants.armies[id][5]), ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SIEGE_WEAPON)));
        country.setArmyUnits(armyUnitList);

        return country;
    }

    /**
     * Brings an annexed country back as a new default country. It saves the country's rates, units
     * and row, appends it to the live list, and clears its annexation mark on the map. Bandit
     * state is then refreshed: robbers on the restored country are removed, and bandit influence
     * is checked again in the controller and, when the context is a BaseActivity, in the activity.
     */
    public void restoreCountry(int id) {
        Country country = loadCountry(id);
        new TradeRatesRepository().save(country.getTradeRatesNew());
        new ArmyUnitRepository().saveAll(country.getArmyUnits());
        new CountryRepository().save(country);
        countries.add(country);

        //reset annexedById
        CountryOnGdx countryOnMap = GameEngineController.getInstance().getMapController().getCountryOnMapById(id);
        // -1 is the "not annexed" mark, the same value getCountriesOnMap sets for independent
        // countries. The map entity is written back to the database.
        countryOnMap.setAnnexedById(-1);
        new DatabaseRepositoryImpl().update(countryOnMap);

        // The map view is refreshed only when the current context implements CountryMapUpdate.
        // With any other context, only the stored map entity changes.
        Context context = GameEngineController.getContext();
        if (context instanceof CountryMapUpdate) {
            KievanLog.main("CountriesController restoreCountry CountryOnMap id " + countryOnMap.getCountryId() + " name " + countryOnMap.getFullName());
            ((CountryMapUpdate) context).countryMapUpdate(countryOnMap);
        }

        BanditsController.getInstance().removeRobbersOnRestoredCountry(id);
        BanditsController.getInstance().checkIfBanditsHaveInfluence();

        context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).checkBanditsInfluence();
        }
    }

    /**
     * Merges each entry of typeBadList into the already sorted typeList. Each entry goes before
     * the first name that compares greater than startSymbol (ignoring case), at the end when no
     * name does, or is appended when typeList is empty. Example with startSymbol "Д": in [Гана,
     * Данія], "Данія" is greater than "Д", so a Ґ-name lands between the two. The comparison uses
     * startSymbol, not the entry's own name, and earlier merged entries stay in typeList for later
     * calls.
     */
    public void addBadSymbols(List<CountryWithName> typeList, List<CountryWithName> typeBadList, String startSymbol) {
        for (int i = 0; i < typeBadList.size(); i++) {
            if (typeList.size() != 0) {
                for (int j = 0; j < typeList.size(); j++) {
                    if (typeList.get(j).name.compareToIgnoreCase(startSymbol) > 0) {
                        typeList.add(j, typeBadList.get(i));
                        break;
                    }

                    if (j == typeList.size() - 1) {
                        typeList.add(typeList.size(), typeBadList.get(i));
                        break;
                    }
                }
            } else {
                typeList.add(typeList.size(), typeBadList.get(i));
            }
        }
    }

    /**
     * Returns a new list without the given id, in load order. The Country objects themselves are
     * shared with the live list.
     */
    public List<Country> getCountriesExceptOne(int exceptCountryId) {
        List<Country> result = new ArrayList<>();
        for (Country country : getCountryNonSort()) {
            if (country.getId() != exceptCountryId) {
                result.add(country);
            }
        }

        return result;
    }

    /**
     * Builds CountryWithName keys that pair each country's position in the live list with a weight
     * or a localized name. It sorts the keys in ascending order and maps the positions back to
     * countries. NAME_UP and the *_DOWN types are reversed at the end, so POWER_DOWN gives the
     * strongest first and NAME_DOWN gives A to Z.
     */
    public List<Country> getCountries(SortCountyType type) {
        List<CountryWithName> namesList = new ArrayList<>();

        switch (type) {
            case POWER_DOWN:
            case POWER_UP:
                for (int i = countries.size() - 1; i >= 0; i--) {
                    // Military total potential becomes a BigDecimal weight, and compareTo orders
                    // the keys by numeric value.
                    namesList.add(new CountryWithName(i, new BigDecimal(countries.get(i).getMilitaryTotalPotential())));
                }
                Collections.sort(namesList, (o1, o2) -> {
                    return o1.weight.compareTo(o2.weight);
                });
                break;
            case RELATION_DOWN:
            case RELATION_UP:
                for (int i = countries.size() - 1; i >= 0; i--) {
                    namesList.add(new CountryWithName(i, new BigDecimal(countries.get(i).getRelationship())));
                }
                Collections.sort(namesList, (o1, o2) -> {
                    return o1.weight.compareTo(o2.weight);
                });
                break;
            default:
                // The default language at call time decides whether Ukrainian and French initial
                // letters get special handling. Every other language gets a plain case-insensitive
                // sort.
                String lang = Locale.getDefault().getLanguage();
                List<CountryWithName> badSymbolList1 = new ArrayList<>();
                List<CountryWithName> badSymbolList2 = new ArrayList<>();
                List<CountryWithName> badSymbolList3 = new ArrayList<>();
                List<CountryWithName> badSymbolList4 = new ArrayList<>();

                // compareToIgnoreCase orders by UTF-16 code unit, which puts І, Ґ, Є and É outside
                // their alphabet position. Names starting with them are held out, sorted in their
                // own groups, and merged back by addBadSymbols.
                if (lang.equals("uk") || lang.equals("fr")) {
                    for (int i = countries.size() - 1; i >= 0; i--) {
                        CountryWithName tmpCountryWithName = new CountryWithName(i, ResByName.stringById(countries.get(i).getId()));

                        if (tmpCountryWithName.name.indexOf("І") == 0) {
                            badSymbolList1.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("Ґ") == 0) {
                            badSymbolList2.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("Є") == 0) {
                            badSymbolList3.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("É") == 0) {
                            badSymbolList4.add(tmpCountryWithName);
                        } else {
                            namesList.add(tmpCountryWithName);
                        }
                    }
                } else {
                    for (int i = countries.size() - 1; i >= 0; i--) {
                        namesList.add(new CountryWithName(i, ResByName.stringById(countries.get(i).getId())));
                    }
                }

                Collections.sort(namesList, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList1, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList2, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList3, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList4, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });

                // Each held-out group goes before the first name that sorts after the given
                // letter. І-names go before names after "И", Є before "Ж", Ґ before "Д", and É
                // before Latin "E". Groups for other languages are empty and change nothing.
                addBadSymbols(namesList, badSymbolList1, "И");
                addBadSymbols(namesList, badSymbolList3, "Ж");
                addBadSymbols(namesList, badSymbolList2, "Д");
                addBadSymbols(namesList, badSymbolList4, "E");

                break;
        }

        List<Country> result = new ArrayList<>();
        Country country;

        for (int i = 0; i < namesList.size(); i++) {
            int idToAdd = namesList.get(i).index;
            // A key whose position is outside the list is skipped instead of causing an exception.
            country = countries.size() > idToAdd ? countries.get(idToAdd) : null;
            if (country != null) {
                result.add(country);
            }
        }

        // Every branch sorts in ascending order, so the descending types and NAME_UP are produced
        // by reversing the finished list.
        if (type == SortCountyType.NAME_UP
                || type == SortCountyType.POWER_DOWN
                || type == SortCountyType.RELATION_DOWN
                || type == SortCountyType.VOTES_DOWN) {
            Collections.reverse(result);
        }

        return result;
    }

    /**
     * Sorts diplomacy entries by the localized name of their country. Every type takes the default
     * branch, so the type matters only for the final reverse. Entries whose country id is not in
     * the live list are left out of the result.
     */
    public List<DiplomacyAssets> getCountries(ArrayList<DiplomacyAssets> diplomacyCountries, SortCountyType type) {
        List<CountryWithName> namesList = new ArrayList<>();
        Country country;

        switch (type) {
            default:
                String lang = Locale.getDefault().getLanguage();
                List<CountryWithName> badSymbolList1 = new ArrayList<>();
                List<CountryWithName> badSymbolList2 = new ArrayList<>();
                List<CountryWithName> badSymbolList3 = new ArrayList<>();
                List<CountryWithName> badSymbolList4 = new ArrayList<>();

                if (lang.equals("uk") || lang.equals("fr")) {
                    for (int i = diplomacyCountries.size() - 1; i >= 0; i--) {
                        country = GameEngineController.getInstance().getCountriesController().getCountryById(diplomacyCountries.get(i).getCountryId());
                        if (country != null) {
                            // The key index is the position in diplomacyCountries, not in the
                            // country list, so the mapping at the end picks diplomacy entries.
                            CountryWithName tmpCountryWithName = new CountryWithName(i, ResByName.stringById(country.getId()));
                            if (tmpCountryWithName.name.indexOf("І") == 0) {
                                badSymbolList1.add(tmpCountryWithName);
                            } else if (tmpCountryWithName.name.indexOf("Ґ") == 0) {
                                badSymbolList2.add(tmpCountryWithName);
                            } else if (tmpCountryWithName.name.indexOf("Є") == 0) {
                                badSymbolList3.add(tmpCountryWithName);
                            } else if (tmpCountryWithName.name.indexOf("É") == 0) {
                                badSymbolList4.add(tmpCountryWithName);
                            } else {
                                namesList.add(tmpCountryWithName);
                            }
                        }
                    }
                } else {
                    for (int i = diplomacyCountries.size() - 1; i >= 0; i--) {
                        country = GameEngineController.getInstance().getCountriesController().getCountryById(diplomacyCountries.get(i).getCountryId());
                        if (country != null) {
                            namesList.add(new CountryWithName(i, ResByName.stringById(country.getId())));
                        }
                    }
                }

                Collections.sort(namesList, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList1, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList2, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList3, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList4, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });

                addBadSymbols(namesList, badSymbolList1, "И");
                addBadSymbols(namesList, badSymbolList3, "Ж");
                addBadSymbols(namesList, badSymbolList2, "Д");
                addBadSymbols(namesList, badSymbolList4, "E");

                break;
        }

        List<DiplomacyAssets> result = new ArrayList<>();
        DiplomacyAssets asset;

        for (int i = 0; i < namesList.size(); i++) {
            int idToAdd = namesList.get(i).index;
            asset = diplomacyCountries.size() > idToAdd ? diplomacyCountries.get(idToAdd) : null;
            if (asset != null) {
                result.add(asset);
            }
        }

        if (type == SortCountyType.NAME_UP
                || type == SortCountyType.POWER_DOWN
                || type == SortCountyType.RELATION_DOWN) {
            Collections.reverse(result);
        }

        return result;
    }

    /**
     * Uses the same algorithm as getCountries(SortCountyType), but on a list the caller supplies,
     * and adds a VOTES case that weights by vote count. Indices refer to positions in listToSort,
     * and listToSort itself is not reordered.
     */
    public List<Country> getCountries(List<Country> listToSort, SortCountyType type) {
        List<CountryWithName> namesList = new ArrayList<>();

        switch (type) {
            case POWER_DOWN:
            case POWER_UP:
                for (int i = listToSort.size() - 1; i >= 0; i--) {
                    namesList.add(new CountryWithName(i, new BigDecimal(listToSort.get(i).getMilitaryTotalPotential())));
                }
                Collections.sort(namesList, (o1, o2) -> {
                    return o1.weight.compareTo(o2.weight);
                });
                break;
            case RELATION_DOWN:
            case RELATION_UP:
                for (int i = listToSort.size() - 1; i >= 0; i--) {
                    namesList.add(new CountryWithName(i, new BigDecimal(listToSort.get(i).getRelationship())));
                }
                Collections.sort(namesList, (o1, o2) -> {
                    return o1.weight.compareTo(o2.weight);
                });
                break;
            case VOTES_DOWN:
            case VOTES_UP:
                for (int i = listToSort.size() - 1; i >= 0; i--) {
                    // Votes become the weight. Barbarian countries have zero votes, so they sort
                    // first in ascending order.
                    namesList.add(new CountryWithName(i, new BigDecimal(listToSort.get(i).getVotes())));
                }
                Collections.sort(namesList, (o1, o2) -> {
                    return o1.weight.compareTo(o2.weight);
                });
                break;
            default:
                String lang = Locale.getDefault().getLanguage();
                List<CountryWithName> badSymbolList1 = new ArrayList<>();
                List<CountryWithName> badSymbolList2 = new ArrayList<>();
                List<CountryWithName> badSymbolList3 = new ArrayList<>();
                List<CountryWithName> badSymbolList4 = new ArrayList<>();

                if (lang.equals("uk") || lang.equals("fr")) {
                    for (int i = listToSort.size() - 1; i >= 0; i--) {
                        CountryWithName tmpCountryWithName = new CountryWithName(i, ResByName.stringById(listToSort.get(i).getId()));

                        if (tmpCountryWithName.name.indexOf("І") == 0) {
                            badSymbolList1.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("Ґ") == 0) {
                            badSymbolList2.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("Є") == 0) {
                            badSymbolList3.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("É") == 0) {
                            badSymbolList4.add(tmpCountryWithName);
                        } else {
                            namesList.add(tmpCountryWithName);
                        }
                    }
                } else {
                    for (int i = listToSort.size() - 1; i >= 0; i--) {
                        namesList.add(new CountryWithName(i, ResByName.stringById(listToSort.get(i).getId())));
                    }
                }

                Collections.sort(namesList, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList1, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList2, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList3, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList4, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });

                addBadSymbols(namesList, badSymbolList1, "И");
                addBadSymbols(namesList, badSymbolList3, "Ж");
                addBadSymbols(namesList, badSymbolList2, "Д");
                addBadSymbols(namesList, badSymbolList4, "E");

                break;
        }

        List<Country> result = new ArrayList<>();
        Country country;

        for (int i = 0; i < namesList.size(); i++) {
            int idToAdd = namesList.get(i).index;
            country = listToSort.size() > idToAdd ? listToSort.get(idToAdd) : null;
            if (country != null) {
                result.add(country);
            }
        }

        if (type == SortCountyType.NAME_UP
                || type == SortCountyType.POWER_DOWN
                || type == SortCountyType.RELATION_DOWN
                || type == SortCountyType.VOTES_DOWN) {
            Collections.reverse(result);
        }

        return result;
    }

    public void decRelationAllCountries(double factor) {
        // Country ids are table indices starting at 0, so -1 excludes no country from the drop.
        decRelationAllCountries(factor, -1);
    }

    /**
     * Runs the synchronized four-argument version on a new single-thread executor, so the caller
     * does not wait. shutdown lets the submitted task finish and then releases the thread. With
     * diffRelation 0 and isFromPlague false, each non-barbarian country except the given one
     * simply loses factor.
     */
    public void decRelationAllCountries(double factor, int countryWithAllianceId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> decRelationAllCountries(factor, 0, false, countryWithAllianceId));
        executor.shutdown();
    }

    /**
     * Each country, barbarians included, gets its own random drop between factorFrom and factorTo.
     * The new value is computed on the caller's thread and floored at 0, and only the assignment
     * runs on the executor. For example, relationship 4 with a drop of 6 becomes 0.
     */
    public void decRelationAllCountriesRandom(double factorFrom, double factorTo) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        List<Country> countries = getCountryNonSort();

        for (int i = 0; i < countries.size(); i++) {
            double decRel = RandomHelper.randomBetween(factorFrom, factorTo);
            final Country country = countries.get(i);
            final double rel = country.getRelationship() - decRel;
            if (rel <= 0) {
                executor.submit(() -> {
                    country.setRelationship(0);
                });
            } else {
                executor.submit(() -> {
                    country.setRelationship(rel);
                });
            }
        }
        executor.shutdown();
    }

    /**
     * Changes the relationship of every non-barbarian country except countryWithAllianceId. It is
     * synchronized so that executor tasks from the async variants do not interleave their
     * read-modify-write of relationships.
     */
    public synchronized void decRelationAllCountries(double factor, double diffRelation, boolean isFromPlague, int countryWithAllianceId) {
        List<Country> countries = getCountryNonSort();
        double currRel;
        boolean alertMin = false;

        List<String> updateString = new ArrayList<>();

        for (int i = countries.size() - 1; i >= 0; i--) {
            final Country country = countries.get(i);
            if (country.getId() != countryWithAllianceId && !country.isBarbarian()) {
                // In plague mode, a country with a remaining cooldown only loses one cooldown
                // point and keeps its relationship.
                if (isFromPlague && country.getRelationshipCooldown() > 0) {
                    country.setRelationshipCooldown(country.getRelationshipCooldown() - 1);
                    updateString.add(country.getUpdateString());
                } else {
                    boolean alliedCountry = false;
                    if (isFromPlague && AlliedArmyController.getInstance().getAlliedArmyToCountry(country.getId(), false) != null) {
                        alliedCountry = true;
                    }

                    // In plague mode, a country that has an allied army gains relationship instead
                    // of losing it.
                    if (alliedCountry) {
                        BigDecimal relMaxGrowth = new BigDecimal(0.03);
                        BigDecimal countryPotential = new BigDecimal(country.getMilitaryPotential());

                        List<ArmyUnit> armyUnitListWithSurroundingAllies = AlliedArmyController.getInstance().getAlliedArmyUnitsToCountry(country.getId(), false, false);
                        // The gain is the allied army's potential divided by the country's own, at
                        // 4 decimals, capped at 0.03. Allied 150 against own 10000 gives 0.0150,
                        // while 500 against 10000 gives 0.05, which is capped to 0.03. An own
                        // potential of zero makes divide throw ArithmeticException.
                        BigDecimal proportion = new BigDecimal(new CountryPotentialCalculator().getMilitaryPotential(armyUnitListWithSurroundingAllies, true, null, true)).divide(countryPotential, 4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal growth = proportion.compareTo(relMaxGrowth) > 0 ? relMaxGrowth.setScale(2, BigDecimal.ROUND_HALF_EVEN) : proportion;

                        currRel = country.getRelationship();
                        country.setRelationship(currRel + growth.doubleValue(), false);
                        updateString.add(country.getUpdateRelationshipString());

                    } else {
                        if (isFromPlague) {
                            // The plague drop is 0.006 × diffRelation, doubled when the country's
                            // religion differs from the player's current one. With diffRelation
                            // 10, same religion loses 0.06 and a different religion loses 0.12.
                            double valuePlague = 0.006;

                            if (country.getReligion().equals(ReligionController.getInstance().getReligion().getCurrentReligion())) {
                                currRel = country.getRelationship();
                                country.setRelationship(currRel - (valuePlague * diffRelation), false);
                            } else {
                                currRel = country.getRelationship();
                                country.setRelationship(currRel - (valuePlague * 2 * diffRelation), false);
                            }
                        } else {
                            currRel = country.getRelationship();
                            country.setRelationship(currRel - factor, false);

                            updateString.add(country.getUpdateRelationshipString());
                        }
                    }
                }

                // Every affected country is checked, including those that only spent a cooldown
                // point. One value below 10 keeps the low-relations message.
                if (country.getRelationship() < 10) {
                    alertMin = true;
                }
            }
        }

        // Queued update strings are written in one batch only for non-plague calls. Plague-mode
        // changes remain in memory here.
        if (!isFromPlague) {
            DatabaseHelper.update(updateString);
        }

        // Listeners are notified in both modes. The low-relations message is removed only when no
        // country ended below 10.
        UpdatesListener.update(RelationsUpdated.class);

        if (!alertMin) {
            MessagesController.getInstance().deleteLowRelationsMessage();
        }
    }

    public List<Country> getCountries() {
        // NAME_DOWN is not reversed, so this gives ascending localized name order.
        return getCountries(SortCountyType.NAME_DOWN);
    }

    public List<Country> getCountryNonSort() {
        // Returns the live list itself, not a copy.
        return countries;
    }

    public List<CountryDecoder> getCountriesDecoders() {
        List<CountryDecoder> result = new ArrayList<>();

        for (Country country : countries) {
            result.add(new CountryDecoder(country));
        }

        return result;
    }

    public List<Country> getNonBarbarianCountries() {
        return getNonBarbarianCountries(SortCountyType.NAME_DOWN);
    }

    public List<Country> getNonBarbarianCountries(SortCountyType sort) {
        // Filters a freshly sorted copy, so removing barbarians leaves the live list untouched.
        // The loop walks backwards so that removals do not shift positions it has not visited yet.
        List<Country> countriesSort = getCountries(sort);
        for (int i = countriesSort.size() - 1; i >= 0; i--) {
            if (countriesSort.get(i).isBarbarian()) {
                countriesSort.remove(countriesSort.get(i));
            }
        }

        return countriesSort;
    }

    public List<Country> getNonWarCountries() {
        return getNonWarCountries(SortCountyType.NAME_DOWN);
    }

    public List<Country> getNonWarCountries(SortCountyType sort) {
        // Starts from the non-barbarian list and also removes countries the player is at war with,
        // as InvasionController reports.
        List<Country> countriesSort = getNonBarbarianCountries(sort);
        for (int i = countriesSort.size() - 1; i >= 0; i--) {
            if (InvasionController.getInstance().isPlayerInWarWithCountry(countriesSort.get(i).getId())) {
                countriesSort.remove(countriesSort.get(i));
            }
        }

        return countriesSort;
    }

    /**
     * Sorts by name only, using the name stored on each AnnexedCountry rather than a localized
     * resource string. Indices refer to positions in annexedEmpiresList.
     */
    public List<AnnexedCountry> getCountriesAnnexed(List<AnnexedCountry> annexedEmpiresList, SortCountyType type) {
        List<CountryWithName> namesList = new ArrayList<>();
        AnnexedCountry country;

        switch (type) {
            default:
                String lang = Locale.getDefault().getLanguage();
                List<CountryWithName> badSymbolList1 = new ArrayList<>();
                List<CountryWithName> badSymbolList2 = new ArrayList<>();
                List<CountryWithName> badSymbolList3 = new ArrayList<>();
                List<CountryWithName> badSymbolList4 = new ArrayList<>();

                if (lang.equals("uk") || lang.equals("fr")) {
                    for (int i = annexedEmpiresList.size() - 1; i >= 0; i--) {

                        CountryWithName tmpCountryWithName = new CountryWithName(i, annexedEmpiresList.get(i).getName());

                        if (tmpCountryWithName.name.indexOf("І") == 0) {
                            badSymbolList1.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("Ґ") == 0) {
                            badSymbolList2.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("Є") == 0) {
                            badSymbolList3.add(tmpCountryWithName);
                        } else if (tmpCountryWithName.name.indexOf("É") == 0) {
                            badSymbolList4.add(tmpCountryWithName);
                        } else {
                            namesList.add(tmpCountryWithName);
                        }
                    }
                } else {
                    for (int i = annexedEmpiresList.size() - 1; i >= 0; i--) {
                        namesList.add(new CountryWithName(i, annexedEmpiresList.get(i).getName()));
                    }
                }

                Collections.sort(namesList, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList1, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList2, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList3, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });
                Collections.sort(badSymbolList4, (o1, o2) -> {
                    return o1.name.compareToIgnoreCase(o2.name);
                });

                addBadSymbols(namesList, badSymbolList1, "И");
                addBadSymbols(namesList, badSymbolList3, "Ж");
                addBadSymbols(namesList, badSymbolList2, "Д");
                addBadSymbols(namesList, badSymbolList4, "E");

                break;
        }

        List<AnnexedCountry> result = new ArrayList<>();

        for (int i = 0; i < namesList.size(); i++) {
            int idToAdd = namesList.get(i).index;
            country = annexedEmpiresList.size() > idToAdd ? annexedEmpiresList.get(idToAdd) : null;
            if (country != null) {
                result.add(country);
            }
        }

        if (type == SortCountyType.NAME_UP
                || type == SortCountyType.POWER_DOWN
                || type == SortCountyType.RELATION_DOWN) {
            Collections.reverse(result);
        }

        return result;
    }

    /**
     * Returns country ids, not list positions, of every non-barbarian live country plus every
     * annexed country with a non-zero static vote count, ordered by localized name in ascending
     * order. The ids are collected from last to first and then reversed, which gives ascending
     * order.
     */
    public List<Integer> getAllWithAnnexationCountries() {
        List<CountryWithName> namesList = new ArrayList<>();

        for (int i = countries.size() - 1; i >= 0; i--) {

            if (!countries.get(i).isBarbarian()) {
                // Here index holds the country id, because the result is a list of ids and not of
                // positions.
                namesList.add(new CountryWithName(countries.get(i).getId(), ResByName.stringById(countries.get(i).getId())));
            }
        }

        List<AnnexedCountry> annexedCountries = GameEngineController.getInstance().getAnnexationController().getAnnexedCountries();
        for (int i = annexedCountries.size() - 1; i >= 0; i--) {

            // An annexed country has no live Country object, so the barbarian test is done
            // directly on the votes table, the same rule loadCountry applies.
            if (CountryConstants.votes[annexedCountries.get(i).getCountryId()] != 0) {
                namesList.add(new CountryWithName(annexedCountries.get(i).getCountryId(), ResByName.stringById(annexedCountries.get(i).getCountryId())));
            }
        }

        Collections.sort(namesList, (o1, o2) -> {
            return o1.name.compareToIgnoreCase(o2.name);
        });

        List<Integer> result = new ArrayList<>();

        for (int i = namesList.size() - 1; i >= 0; i--) {
            result.add(namesList.get(i).index);
        }

        Collections.reverse(result);

        return result;
    }

    /**
     * Returns barbarian countries in ascending localized name order. The name comes from
     * stringByName with the app package, so a non-null current context is required.
     */
    public List<Country> getBarbarianCountries() {
        Context context = GameEngineController.getContext();

        List<CountryWithName> namesList = new ArrayList<>();

        for (int i = countries.size() - 1; i >= 0; i--) {

            if (countries.get(i).isBarbarian()) {
                namesList.add(new CountryWithName(i, ResByName.stringByName(countries.get(i).getName(), context.getPackageName(), context)));
            }
        }

        Collections.sort(namesList, (o1, o2) -> {
            return o1.name.compareToIgnoreCase(o2.name);
        });

        List<Country> result = new ArrayList<>();

        for (int i = 0; i < namesList.size(); i++) {
            result.add(countries.get(namesList.get(i).index));
        }

        return result;
    }

    public List<Country> getCountriesWithSmallerPotential() {
        // Army amounts are advanced for elapsed days first, so the potentials compared below are
        // current.
        getInstance().updateAllCountryArmy();

        List<Country> result = new ArrayList<>();
        // Compared as long. Countries with equal potential count as smaller, and countries at war
        // with the player are left out.
        long playerPotentialMili = PlayerCountry.getInstance().getMilitaryTotalPotential().longValue();
        List<Country> countries = getNonBarbarianCountries();
        Country country;

        for (int i = countries.size() - 1; i >= 0; i--) {
            country = countries.get(i);
            if (country.getMilitaryTotalPotential().longValue() <= playerPotentialMili) {
                if (!InvasionController.getInstance().isPlayerInWarWithCountry(country.getId())) {
                    result.add(country);
                }
            }
        }

        return result;
    }

    /**
     * Includes barbarians and does no army update first. intValue keeps only the low 32 bits of
     * each BigInteger, so potentials outside int range wrap before they are compared.
     */
    public List<Country> getCountriesWithBiggerPotential() {
        List<Country> result = new ArrayList<>();
        int playerPotentialMilitary = PlayerCountry.getInstance().getMilitaryTotalPotential().intValue();
        Country country;

        for (int i = countries.size() - 1; i >= 0; i--) {
            country = countries.get(i);
            if (country.getMilitaryTotalPotential().intValue() >= playerPotentialMilitary) {
                result.add(country);
            }
        }

        return result;
    }

    /**
     * Keeps countries with a relationship of at least 75, the same value that loadCountry gives to
     * friendly starting attitudes. The order is reversed from the input.
     */
    public List<Country> getFriendlyCountries(List<Country> countriesWithSmallerMilitaryPotential) {
        List<Country> result = new ArrayList<>();
        Country country;

        for (int i = countriesWithSmallerMilitaryPotential.size() - 1; i >= 0; i--) {
            country = countriesWithSmallerMilitaryPotential.get(i);
            if (country.getRelationship() >= 75) {
                result.add(country);
            }
        }

        return result;
    }

    public int getNonBarbarianCountriesAmount() {
        int count = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (!countries.get(i).isBarbarian()) {
                count++;
            }
        }
        return count;
    }

    public int getBarbarianCountriesAmount() {
        int count = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).isBarbarian()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts non-barbarian countries that the player is not at war with, matching the size of
     * getNonWarCountries.
     */
    public int getNonWarCountriesAmount() {
        int count = 0;
        for (int i = 0; i < countries.size(); i++) {
            if (!countries.get(i).isBarbarian()) {
                if (!InvasionController.getInstance().isPlayerInWarWithCountry(countries.get(i).getId())) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * The long argument is compared against the int id after widening. Returns null for ids that
     * have been annexed or deleted, and several callers depend on that null.
     */
    public Country getCountryById(long countryId) {
        Country country;
        for (int i = 0; i < countries.size(); i++) {
            country = countries.get(i);
            if (country.getId() == countryId) {
                return country;
            }
        }

        return null;
    }

    public void updateAllCountryNameTrans() {
        for (Country country : countries) {
            country.updateNameTrans();
        }
    }

    // Resets the per-year counters of surrender demands, robberies, sovereignty support and sent attacks
    public void resetDataPerYear() {
        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            // Only countries with a non-zero counter are changed and queued for the database, so
            // countries without changes cause no writes.
            if (country.getSurrenderDemandsAmount() > 0
                    || country.getRobberiesPerYear() > 0
                    || country.getUpholdSovereigntyAmount() > 0
                    || country.getSendAttackPerYear() > 0) {
                country.setSurrenderDemandsAmount(0);
                country.setRobberiesPerYear(0);
                country.setUpholdSovereigntyAmount(0);
                country.setSendAttackPerYear(0);

                GameEngineController.addUpdateToDB(country);
            }
        }

        // The dialog fragment showing these counters is told to refresh once, after the whole
        // loop.
        UpdatesListener.updateFrag(CountryInfoAllDialog.class);
    }

    /**
     * Brings one country up to date for the whole days that have passed since its last resource
     * update. It adds gold and population, adds production from fossil and domestic buildings
     * whose production is not restricted, and then turns stock into military goods. The body is
     * synchronized on this instance.
     */
    public void updateCountryResources(Country country) {
        synchronized (this) {

            Date currentDate = CalendarController.getInstance().getCurrentDateTime();
            Date lastUpdatedDate = DateFormatHelper.parseDateCountryUpdate(country.getLastUpdateDateResources());
            if (lastUpdatedDate == null) {
                return;
            }
            // Milliseconds are divided into whole days with integer division, so 36 elapsed hours
            // count as 1 day. Under a full day it returns before the stored date is touched, so
            // the time keeps adding up until a day has passed.
            int currentCountDays = (int) ((currentDate.getTime() - lastUpdatedDate.getTime()) / (1000 * 60 * 60 * 24));
            if (currentCountDays <= 0) {
                return;
            }

            MainResources mainResources = country.getMainResources();
            // A missing budget also returns without moving the stored date, so the days are
            // counted again on the next call.
            if (mainResources == null || mainResources.getBudget() == null) {
                return;
            }
            // Daily budget growth times days: growth 40 over 3 days adds 120 gold.
            country.addResourcesByType(OtherResourceType.GOLD, new BigDecimal(mainResources.getBudgetGrowth() * currentCountDays));

            country.addResourcesByType(OtherResourceType.POPULATION, new BigDecimal(country.getPopulationGrowth() * currentCountDays));

            FossilBuildingType fossilBuildingType;
            for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
                fossilBuildingType = FossilBuildingType.values()[i];
                if (!GameEngineController.getInstance().getMeetingsController().getProductionRestricted(String.valueOf(fossilBuildingType))) {
                    // Output is building count × per-day output × days. For example, 2 buildings
                    // at 5 per day over 3 days add 30.
                    country.addResourcesByType(fossilBuildingType, BigDecimal.valueOf(country.getFossilBuildingsByType(fossilBuildingType) * FossilBuildFactory.costBuild(fossilBuildingType).getPerDay() * currentCountDays));
                }
            }

            DomesticBuildingType domesticBuildingType;
            for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
                domesticBuildingType = DomesticBuildingType.values()[i];
                if (!GameEngineController.getInstance().getMeetingsController().getProductionRestricted(String.valueOf(domesticBuildingType))) {
                    country.addResourcesByType(domesticBuildingType, BigDecimal.valueOf(country.getDomesticBuildingsByType(domesticBuildingType) * DomesticBuildFactory.costBuild(domesticBuildingType).getPerDay() * currentCountDays));
                }
            }

            List<MilitaryBuildingType> militaryBuildingTypeList = Arrays.asList(MilitaryBuildingType.values());
            ArrayList<MilitaryBuildingType> typeList = new ArrayList<>(militaryBuildingTypeList);
            // Military types draw on the same raw stock, so the order is shuffled on every call
            // and no type is always served first.
            Collections.shuffle(typeList);

            int weight;
            for (MilitaryBuildingType militaryBuildingType : typeList) {
                List<Integer> countBuildList = new ArrayList<>();
                for (Map.Entry<Enum, BigDecimal> entry2 : MilitaryBuildFactory.costBuild(militaryBuildingType).getCostBuild().entrySet()) {
                    // For each input, stock divided by unit cost gives how many units that input
                    // allows, using int division. After sorting, the smallest count is the limit.
                    countBuildList.add(country.getResourcesByType(entry2.getKey()).intValue() / entry2.getValue().intValue());
                }
                Collections.sort(countBuildList);
                // At most one unit per elapsed day is made. Stock that allows 7 over 3 days makes
                // 3, and stock that allows 2 makes 2.
                weight = countBuildList.get(0) < currentCountDays ? countBuildList.get(0) : currentCountDays;

                if (weight > 0) {
                    for (Map.Entry<Enum, BigDecimal> entry : MilitaryBuildFactory.costBuild(militaryBuildingType).getCostBuild().entrySet()) {

                        // Costs are taken weight times before the goods are added, so the stock
                        // spent matches the units made.
                        country.decResourcesByType(entry.getKey(), entry.getValue().multiply(new BigDecimal(weight)));
                    }

                    country.addResourcesByType(militaryBuildingType, new BigDecimal(weight));
                }
            }

            // The stored date becomes the current date, and the country is queued for a database
            // write.
            country.setLastUpdateDateResources(DateFormatHelper.formatDateCountryUpdate(currentDate));

            GameEngineController.addUpdateToDB(country);
        }
    }

    public void removeAllCountryRes() {
        Country country;

        for (int i = countries.size() - 1; i >= 0; i--) {
            country = countries.get(i);
            // Production is added first, so the random cut applies to stock that is up to date.
            updateCountryResources(country);
            removeCountryRes(country);
        }
    }

    public synchronized void removeCountryRes(Country country) {
        // One random factor is drawn per call and used for every resource, and each stock becomes
        // stock × factor rounded down. A factor of 0.3 turns 1000 iron into 300.
        double percentage = RandomHelper.randomBetween(0.0, 0.5); // от 0 до 50 %

        BigDecimal cof = new BigDecimal(percentage);

        // Gold is left out of this loop and scaled separately at the end with the same factor.
        for (FossilBuildingType type : FossilBuildingType.getResButGold()) {
            country.setResourcesByType(type, country.getResourcesByType(type).multiply(cof).setScale(0, RoundingMode.DOWN));
        }

        for (DomesticBuildingType type : DomesticBuildingType.values()) {
            country.setResourcesByType(type, country.getResourcesByType(type).multiply(cof).setScale(0, RoundingMode.DOWN));
        }

        for (MilitaryBuildingType type : MilitaryBuildingType.values()) {
            country.setResourcesByType(type, country.getResourcesByType(type).multiply(cof).setScale(0, RoundingMode.DOWN));
        }

        country.setResourcesByType(OtherResourceType.GOLD, country.getResourcesByType(OtherResourceType.GOLD).multiply(cof).setScale(0, RoundingMode.DOWN));
    }

    public void updateAllCountryArmy() {
        for (Country country : countries) {
            updateCountryArmy(country);
        }
    }

    /**
     * Grows each army unit over the whole days elapsed, in 50-day rounds followed by a remainder
     * step, using a rate that depends on the unit's size. The amount is floored at 10% of the
     * starting strength and capped at 15× that start, or 25× for siege weapons and warships.
     * Example: 100 swordsmen from a start of 100 over 120 days, with a rate of about 0.0007, go to
     * 103.5, then 107.123, then 108.623 after the remaining 20 days.
     */
    public void updateCountryArmy(Country country) {
        Date currentDate = CalendarController.getInstance().getCurrentDateTime();
        Date lastUpdated = DateFormatHelper.parseDateCountryUpdate(country.getLastUpdateDateArmy());
        if (lastUpdated == null) {
            return;
        }
        long currentCountDays = (currentDate.getTime() - lastUpdated.getTime()) / (1000 * 60 * 60 * 24);
        if (currentCountDays <= 0) {
            return;
        }
        BigDecimal armyAfterUpdate;
        double coeffBonus;
        BigDecimal unitArmyCountStart;
        BigDecimal unitMinCount;
        BigDecimal maxCount;
        ArmyUnit armyUnit;
        boolean isTransfer;
        BigDecimal currentTransfer;
        final int ROUND_STEP = 50;

//  Считаем количество этапов обновления
        int sizeRound = (int) (currentCountDays / ROUND_STEP);
        for (int o = country.getArmyUnits().size() - 1; o >= 0; o--) {
            armyUnit = country.getArmyUnits().get(o);
            KievanLog.log("CountriesController updateArmyUnits() " + country.getName() + " unit " + armyUnit.getType());

            // A country without sea access has its warships set to zero, and no growth is computed
            // for them.
            if (armyUnit.getType().equals(ArmyUnitType.WARSHIP) && !country.isSeaAccess()) {
                armyUnit.setAmount("0");
                continue;
            }

            armyAfterUpdate = new BigDecimal(armyUnit.getAmount());
            // The start includes the starting armies of annexed countries, so annexing raises both
            // the floor and the cap.
            unitArmyCountStart = getStartCountArmyAfterWar(country, armyUnit.getType());
            unitMinCount = getStartCountArmyAfterWar(country, armyUnit.getType()).multiply(new BigDecimal("0.1")).setScale(0, BigDecimal.ROUND_HALF_UP);

            KievanLog.log("CountriesController updateArmyUnits() " + country.getName() + " unit amount: " + armyAfterUpdate);

            if (armyAfterUpdate.compareTo(unitMinCount) < 0) {
                armyAfterUpdate = unitMinCount;
            }

            // A start below 10 with a positive amount is raised to the amount, at most 10, so that
            // small armies still get a cap. Start 0 with 4 units gives start 4 and cap 60, and
            // start 0 with 30 units gives start 10 and cap 150.
            if (unitArmyCountStart.compareTo(BigDecimal.TEN) < 0
                    && armyAfterUpdate.compareTo(BigDecimal.ZERO) > 0) {
                unitArmyCountStart = armyAfterUpdate.compareTo(BigDecimal.TEN) > 0 ? BigDecimal.TEN : armyAfterUpdate;
            }

            maxCount = BigDecimal.ZERO;

            if (armyUnit.getType() == ArmyUnitType.SIEGE_WEAPON || armyUnit.getType() == ArmyUnitType.WARSHIP) {
                maxCount = unitArmyCountStart.multiply(BigDecimal.valueOf(25));
            } else {
                maxCount = unitArmyCountStart.multiply(BigDecimal.valueOf(15));
            }

            isTransfer = false;

//  Расчёт происходит пошагово (каждые 50 дней)
            for (int i = 0; i < sizeRound; i++) {

                // The rate is read again each round from the current amount, so growth slows as
                // the unit passes the size thresholds.
                coeffBonus = getCoeffBonus(armyAfterUpdate, country, armyUnit.getType());
                KievanLog.log("CountriesController updateArmyUnits() " + country.getName() + " coeff: " + coeffBonus);
                // Amount plus amount × rate × 50, with only the increment rounded to 3 decimals.
                // Amounts therefore hold fractions.
                currentTransfer = armyAfterUpdate.add(armyAfterUpdate.multiply(BigDecimal.valueOf(coeffBonus)).multiply(BigDecimal.valueOf(50)).setScale(3, BigDecimal.ROUND_HALF_UP));

                if (currentTransfer.compareTo(maxCount) > 0) {
//  Если максимум достигнут, прекращаем расчёт
                    armyAfterUpdate = maxCount;
                    // Once the cap is passed, the cap is stored and the remainder step is skipped.
                    isTransfer = true;
                    break;
                }

                armyAfterUpdate = currentTransfer;
            }

            if (!isTransfer) {

                coeffBonus = getCoeffBonus(armyAfterUpdate, country, armyUnit.getType());
                KievanLog.log("CountriesController updateArmyUnits() " + country.getName() + " coeff: " + coeffBonus);
                // The remaining days are the total minus rounds × 50. With 120 days that is 2
                // rounds and then 20 days.
                currentTransfer = armyAfterUpdate.add(armyAfterUpdate.multiply(BigDecimal.valueOf(coeffBonus)).multiply(BigDecimal.valueOf(currentCountDays - sizeRound * ROUND_STEP)).setScale(3, BigDecimal.ROUND_HALF_UP));

//  Если остаток расчёта больше максимума, происходит запись максимума иначе остаток расчёта
                if (currentTransfer.compareTo(maxCount) > 0) {
                    armyAfterUpdate = maxCount;
                } else {
                    armyAfterUpdate = currentTransfer;
                }
            }

            armyUnit.setAmount(String.valueOf(armyAfterUpdate));
            KievanLog.log("CountriesController updateArmyUnits() " + country.getName() + " new amount: " + armyAfterUpdate);
        }

        // The date, the flag and every unit are queued for the database, including the warships
        // set to zero above.
        country.setLastUpdateDateArmy(DateFormatHelper.formatDateCountryUpdate(currentDate));
        country.setUpateLastDateArmy(true);
        GameEngineController.addUpdateToDB(country);
        for (int i = country.getArmyUnits().size() - 1; i >= 0; i--) {
            GameEngineController.addUpdateToDB(country.getArmyUnits().get(i));
        }
    }

    /**
     * Raises each unit type that is below 10% of its starting strength back to that floor. When
     * the stored amount is larger than the getArmyByTypeWithoutInv count, the difference is kept
     * on top of the floor. With floor 10, a count of 4 and a stored amount of 7, the new amount is
     * 10 + 3 = 13.
     */
    public void setMinArmy(Country country, boolean sendUpdateLog) {
        for (ArmyUnitType type : ArmyUnitType.values()) {
            if (type.equals(ArmyUnitType.WARSHIP) && !country.isSeaAccess()) {
                country.setArmyUnitByType(type, BigDecimal.ZERO);
            } else {
                BigDecimal unitArmyCount = country.getArmyByTypeWithoutInv(type);
                BigDecimal militaryCount = getStartCountArmyAfterWar(country, type).multiply(new BigDecimal("0.1")).setScale(0, BigDecimal.ROUND_HALF_UP);

                if (unitArmyCount.compareTo(militaryCount) < 0) {
                    BigDecimal realArmyCount = new BigDecimal(country.getArmyUnitByType(type).getAmount());
                    if (realArmyCount.compareTo(unitArmyCount) > 0) {
                        country.setArmyUnitByType(type, militaryCount.add(realArmyCount.subtract(unitArmyCount)));
                    } else {
                        country.setArmyUnitByType(type, militaryCount);
                    }
                }
            }
        }

        // With sendUpdateLog, the update strings of all units are written in one batch.
        if (sendUpdateLog) {
            List<String> stringList = new ArrayList<>();
            for (int i = country.getArmyUnits().size() - 1; i >= 0; i--) {
                stringList.add(country.getArmyUnits().get(i).getUpdateStringForCountry());
            }

            DatabaseHelper.update(stringList);
        }
    }

    /**
     * Starting strength for one unit type: the country's own table value plus the table values of
     * every country it has annexed. Own 200 archers plus one annexed country with 50 gives 250.
     */
    public BigDecimal getStartCountArmyAfterWar(Country country, ArmyUnitType type) {
        AnnexationController annexationController = AnnexationController.getInstance();

        if (!annexationController.ifHasAnnexedCounties(country.getId())) {
            return new BigDecimal(CountryConstants.armies[country.getId()][getIndexOfStartingArmyByType(type)]);
        } else {
            List<AnnexedCountry> annexedCountriesList = annexationController.getAnnexedByCountryId(country.getId());
            BigDecimal result = BigDecimal.ZERO;

            for (AnnexedCountry annexedCountry : annexedCountriesList) {
                result = result.add(new BigDecimal(CountryConstants.armies[annexedCountry.getCountryId()][getIndexOfStartingArmyByType(type)]));
            }
            result = result.add(new BigDecimal(CountryConstants.armies[country.getId()][getIndexOfStartingArmyByType(type)]));

            return result;
        }
    }

    /**
     * Maps a unit type to its column in the armies table. SWORDSMAN, like any type not listed,
     * maps to column 0.
     */
    private int getIndexOfStartingArmyByType(ArmyUnitType type) {
        switch (type) {
            case SPEARMAN:
                return 1;
            case ARCHER:
                return 2;
            case HORSEMAN:
                return 3;
            case WARSHIP:
                return 4;
            case SIEGE_WEAPON:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Per-day growth rate that falls as the unit grows, with thresholds at 20, 50, 100, 1000 and
     * 10000. Siege weapons and warships get half the rate, barbarians get double, and the result
     * is divided by 100, or by 200 under an army-build embargo. For 60 archers of a non-barbarian
     * country without embargo, 0.2 / 100 gives 0.002 per day.
     */
    private double getCoeffBonus(BigDecimal unitArmyCount, Country country, ArmyUnitType type) {
        double coeffBonus;

        if (unitArmyCount.compareTo(new BigDecimal(10000)) >= 0) {
            if (type == ArmyUnitType.SIEGE_WEAPON || type == ArmyUnitType.WARSHIP) {
                coeffBonus = 0.00125;
            } else {
                coeffBonus = 0.0025;
            }
        } else if (unitArmyCount.compareTo(new BigDecimal(10000)) < 0 & unitArmyCount.compareTo(new BigDecimal(1000)) >= 0) {
            if (type == ArmyUnitType.SIEGE_WEAPON || type == ArmyUnitType.WARSHIP) {
                coeffBonus = 0.01;
            } else {
                coeffBonus = 0.02;
            }
        } else if (unitArmyCount.compareTo(new BigDecimal(1000)) < 0 & unitArmyCount.compareTo(new BigDecimal(100)) >= 0) {
            if (type == ArmyUnitType.SIEGE_WEAPON || type == ArmyUnitType.WARSHIP) {
                coeffBonus = 0.035;
            } else {
                coeffBonus = 0.07;
            }
        } else if (unitArmyCount.compareTo(new BigDecimal(100)) < 0 & unitArmyCount.compareTo(new BigDecimal(50)) >= 0) {
            if (type == ArmyUnitType.SIEGE_WEAPON || type == ArmyUnitType.WARSHIP) {
                coeffBonus = 0.1;
            } else {
                coeffBonus = 0.2;
            }
        } else if (unitArmyCount.compareTo(new BigDecimal(50)) < 0 & unitArmyCount.compareTo(new BigDecimal(20)) >= 0) {
            if (type == ArmyUnitType.SIEGE_WEAPON || type == ArmyUnitType.WARSHIP) {
                coeffBonus = 0.25;
            } else {
                coeffBonus = 0.5;
            }
        } else if (unitArmyCount.compareTo(new BigDecimal(20)) < 0) {
            if (type == ArmyUnitType.SIEGE_WEAPON || type == ArmyUnitType.WARSHIP) {
                coeffBonus = 0.5;
            } else {
                coeffBonus = 1;
            }
        } else {
            coeffBonus = 0;
        }

        if (GameEngineController.getInstance().getMeetingsController().getEmbargoArmyBuild(country.getId())) {
            if (country.isBarbarian()) {
                coeffBonus *= 2;
            }
            coeffBonus /= 200;
        } else {
            if (country.isBarbarian()) {
                coeffBonus *= 2;
            }
            coeffBonus /= 100;
        }
        return coeffBonus;
    }

    /**
     * Deletes the country's rows from each per-country repository listed, removes it from the live
     * list, notifies trade, deletion and parley/war listeners, and asks the current activity to
     * check for a military victory. An id that is not in the live list does nothing.
     */
    public void deleteCountry(int countryId) {
        KievanLog.main("CountriesController -> deleting country, id = " + countryId);

        Country country = getCountryById(countryId);
        if (country != null) {
            new CountryRepository().delete(countryId);
            new MainResourcesRepository().delete(countryId);
            new DomesticResourcesRepository().delete(countryId);
            new FossilResourcesRepository().delete(countryId);
            new DomesticBuildingRepository().delete(countryId);
            new FossilBuildingRepository().delete(countryId);
            new TradeRatesRepository().delete(countryId);
            new ArmyUnitRepository().delete(countryId);
            countries.remove(country);

            UpdatesListener.update(TradeDealsUpdated.class);
            UpdatesListener.update(CountryDeleted.class, countryId);
            UpdatesListener.update(ParleyWarUpdated.class);

            ((BaseActivity) GameEngineController.getContext()).checkOnMilitaryVictory();
        }
    }

    /**
     * Removes the diplomacy and trade-deal rows and the country row for an annexed country, then
     * drops it from the live list. No listeners are notified.
     */
    public void deleteCopyOfAnnexedCountry(Country country) {
        int countryId = country.getId();

        List<DiplomacyAssets> diplomacyList = new DiplomacyRepository().loadAll();
        if (diplomacyList != null) {
            for (int i = diplomacyList.size() - 1; i >= 0; i--) {
                if (diplomacyList.get(i).getCountryId() == countryId) {
                    new DiplomacyRepository().delete(countryId);
                }
            }
        }

        TradeDealsRepository tradeDealsRepository = new TradeDealsRepository();
        List<TradeDeal> tradeDeals = tradeDealsRepository.listAll();
        if (tradeDeals != null) {
            for (int i = tradeDeals.size() - 1; i >= 0; i--) {
                if (tradeDeals.get(i).getCountryId() == countryId) {
                    tradeDeals.remove(i);
                    tradeDealsRepository.delete(countryId);
                }
            }
        }

        new CountryRepository().delete(countryId);
        countries.remove(country);
    }

    /**
     * Returns the types that are true in the old map and false in the new one. newCountries must
     * hold every key of oldCountries, because a missing key yields null and unboxing it throws
     * NullPointerException.
     */
    public List<FossilBuildingType> getLostFossilResources(EnumMap<FossilBuildingType, Boolean> oldCountries, EnumMap<FossilBuildingType, Boolean> newCountries) {
        List<FossilBuildingType> lostResources = new ArrayList<>();
        for (Map.Entry<FossilBuildingType, Boolean> entry : oldCountries.entrySet()) {
            if (entry.getValue() && !newCountries.get(entry.getKey())) {
                lostResources.add(entry.getKey());
            }
        }
        return lostResources;
    }

    public EnumMap<FossilBuildingType, Boolean> getAvailableFossilResources(int countryId) {
        // Collects the country's current annexed countries and colonies and passes them to the
        // three-argument overload.
        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedByCountryId(countryId);
        List<Colony> colonies = ColoniesController.getInstance().getColoniesByColonizerId(countryId);

        return getAvailableFossilResources(countryId, annexedCountries, colonies);
    }

    /**
     * Joins the names of available types with " | ", ending with a separator. The result is an
     * empty string when no type is available.
     */
    public String getAvailableFossilString(int countryId) {
        StringBuilder str = new StringBuilder();
        for (Map.Entry<FossilBuildingType, Boolean> entry : getAvailableFossilResources(countryId).entrySet()) {
            if (entry.getValue()) {
                str.append(entry.getKey().name()).append(" | ");
            }
        }
        return str.toString();
    }

    /**
     * Same as getAvailableFossilResources(int), but with one annexed country left out. Comparing
     * the two results with getLostFossilResources shows which types depend on that country.
     */
    public EnumMap<FossilBuildingType, Boolean> getAvailableFossilResourcesWithoutCountry(int countryId, int countryWithoutId) {
        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedByCountryId(countryId);
        List<Colony> colonies = ColoniesController.getInstance().getColoniesByColonizerId(countryId);
        List<AnnexedCountry> newAnnexedCountries = new ArrayList<>();

        for (AnnexedCountry annexedCountry: annexedCountries) {
            if (annexedCountry.getCountryId() != countryWithoutId) {
                newAnnexedCountries.add(annexedCountry);
            }
        }

        return getAvailableFossilResources(countryId, newAnnexedCountries, colonies);
    }

    /**
     * Starts from the country's own six flags in the order GOLD, IRON, COPPER, PLUMBUM, SAWMILL,
     * QUARRY. It then ORs in each annexed country's flags and then each colony's flags, stopping
     * once all six are true. Flags are only ever set to true, never cleared.
     */
    public EnumMap<FossilBuildingType, Boolean> getAvailableFossilResources(int countryId, List<AnnexedCountry> annexedCountries, List<Colony> colonies) {
        boolean[] available = CountryConstantsTwo.availableFossilResources[countryId];

        EnumMap<FossilBuildingType, Boolean> result = new EnumMap<>(FossilBuildingType.class);
        result.put(FossilBuildingType.GOLD_MINE, available[0]);
        result.put(FossilBuildingType.IRON_MINE, available[1]);
        result.put(FossilBuildingType.COPPER_MINE, available[2]);
        result.put(FossilBuildingType.PLUMBUM_MINE, available[3]);
        result.put(FossilBuildingType.SAWMILL, available[4]);
        result.put(FossilBuildingType.QUARRY, available[5]);

        for (AnnexedCountry annexedCountry : annexedCountries) {
            for (FossilBuildingType type : FossilBuildingType.values()) {
                if (CountryConstants.getAvailableById(type, annexedCountry.getCountryId())) {
                    result.put(type, true);
                }
            }

            // When the annexed countries already cover all six types, the method returns at once
            // and colonies are not read.
            if (result.get(FossilBuildingType.GOLD_MINE)
                    && result.get(FossilBuildingType.IRON_MINE)
                    && result.get(FossilBuildingType.COPPER_MINE)
                    && result.get(FossilBuildingType.PLUMBUM_MINE)
                    && result.get(FossilBuildingType.SAWMILL)
                    && result.get(FossilBuildingType.QUARRY)) {
                return result;
            }
        }

        for (Colony colony : colonies) {
            if (ColonyConstants.availableFossilResources[colony.getId()][0]) {
                result.put(FossilBuildingType.GOLD_MINE, true);
            }
            if (ColonyConstants.availableFossilResources[colony.getId()][1]) {
                result.put(FossilBuildingType.IRON_MINE, true);
            }
            if (ColonyConstants.availableFossilResources[colony.getId()][2]) {
                result.put(FossilBuildingType.COPPER_MINE, true);
            }
            if (ColonyConstants.availableFossilResources[colony.getId()][3]) {
                result.put(FossilBuildingType.PLUMBUM_MINE, true);
            }
            if (ColonyConstants.availableFossilResources[colony.getId()][4]) {
                result.put(FossilBuildingType.SAWMILL, true);
            }
            if (ColonyConstants.availableFossilResources[colony.getId()][5]) {
                result.put(FossilBuildingType.QUARRY, true);
            }

            if (result.get(FossilBuildingType.GOLD_MINE)
                    && result.get(FossilBuildingType.IRON_MINE)
                    && result.get(FossilBuildingType.COPPER_MINE)
                    && result.get(FossilBuildingType.PLUMBUM_MINE)
                    && result.get(FossilBuildingType.SAWMILL)
                    && result.get(FossilBuildingType.QUARRY)) {
                break;
            }
        }

        return result;
    }

    //----------Methods for map---------------------------
    public HashMap<String, CountryOnGdx> getCountriesOnMap() {
        // Builds a map keyed by map id with the map entity of the player, every live country and
        // every annexed country. Names and annexation marks are set again on each call. The
        // entities come from MapController and are changed in place.
        HashMap<String, CountryOnGdx> tmpCountriesWithAnnexedMap = new HashMap<>();
        MapController mapController = GameEngineController.getInstance().getMapController();
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        CountryOnGdx countryOnGdx;

        String playerCountryName = playerCountry.getResByNameCountry();
        countryOnGdx = mapController.getCountryOnMapById(playerCountry.getId());
        countryOnGdx.setFullName(playerCountryName);
        countryOnGdx.setAnnexedById(-1);
        boolean ifHasAnnexedCountries = AnnexationController.getInstance().ifHasAnnexedCounties(playerCountry.getId());
        boolean ifHasAnnexedColonies = ColoniesController.getInstance().ifHasAnnexedColonies(playerCountry.getId());
        // The flag counts annexed colonies as well as annexed countries.
        countryOnGdx.setHasAnnexedCountries(ifHasAnnexedCountries || ifHasAnnexedColonies);
        tmpCountriesWithAnnexedMap.put(countryOnGdx.getMapId(), countryOnGdx);

        for (Country country : countries) {
            int id = country.getId();
            String name = ResByName.stringById(country.getId());
            countryOnGdx = mapController.getCountryOnMapById(id);
            countryOnGdx.setFullName(name);
            countryOnGdx.setAnnexedById(-1);
            ifHasAnnexedCountries = AnnexationController.getInstance().ifHasAnnexedCounties(id);
            ifHasAnnexedColonies = ColoniesController.getInstance().ifHasAnnexedColonies(id);
            countryOnGdx.setHasAnnexedCountries(ifHasAnnexedCountries || ifHasAnnexedColonies);
            tmpCountriesWithAnnexedMap.put(countryOnGdx.getMapId(), countryOnGdx);
        }

        List<AnnexedCountry> annexedCountriesList = GameEngineController.getInstance().getAnnexationController().getAnnexedCountries();
        AnnexedCountry annexedCountry;
        AnnexationController annexationController = GameEngineController.getInstance().getAnnexationController();

        for (int i = 0; i < annexedCountriesList.size(); i++) {

            annexedCountry = annexedCountriesList.get(i);
            // Null entries in the annexation list are skipped.
            if (annexedCountry == null) continue;
            countryOnGdx = mapController.getCountryOnMapById(annexedCountry.getCountryId());
            countryOnGdx.setFullName(GameEngineController.getString(CountryConstants.namesId[annexedCountry.getCountryId()]));
            countryOnGdx.setAnnexedById(annexedCountry.getAnnexedById());
            // When an annexer is neither the player nor a live country, the annexation record is
            // reassigned in memory. It goes to the player when the annexer was annexed by the
            // player, to the annexer's live annexer when there is one, to the player when no live
            // countries remain, and otherwise to a random live country.
            if (annexedCountry.getAnnexedById() != PlayerCountry.getInstance().getId()
                    && getCountryById(annexedCountry.getAnnexedById()) == null) {
                if (annexationController.getAnnexedCountryById(annexedCountry.getAnnexedById()) != null && annexationController.getAnnexedCountryById(annexedCountry.getAnnexedById()).getAnnexedById() == PlayerCountry.getInstance().getId()) {
                    annexedCountry.setAnnexedById(PlayerCountry.getInstance().getId());

                } else if (annexationController.getAnnexedCountryById(annexedCountry.getAnnexedById()) != null && getCountryById(annexationController.getAnnexedCountryById(annexedCountry.getAnnexedById()).getAnnexedById()) != null) {
                    annexedCountry.setAnnexedById(annexationController.getAnnexedCountryById(annexedCountry.getAnnexedById()).getAnnexedById());

                } else if (getCountryNonSort().size() == 0) {
                    annexedCountry.setAnnexedById(PlayerCountry.getInstance().getId());

                } else {
                    // A random live country becomes the annexer, so repeated calls can map the
                    // same record to different countries until it is stored.
                    Country countryTmp = getCountryNonSort().get(RandomHelper.randomBetween(0, getCountryNonSort().size() - 1));
                    annexedCountry.setAnnexedById(countryTmp.getId());
                }
            }
            countryOnGdx.setAnnexedById(annexedCountry.getAnnexedById());
            tmpCountriesWithAnnexedMap.put(countryOnGdx.getMapId(), countryOnGdx);
        }

        return tmpCountriesWithAnnexedMap;
    }

    //----Country actions
    public void demandSurrender(int id) {
        // A country that is not in the live list (already annexed or deleted) gets an info event
        // and no further processing.
        CountriesController countriesController = GameEngineController.getInstance().getCountriesController();
        if (countriesController.getCountryById(id) == null) {
            GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
            return;
        }
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigInteger playerPotential = playerCountry.getMilitaryTotalPotential();
        Country country = getCountryById(id);
        BigInteger countryPotential = country.getMilitaryTotalPotential();
        // The yearly demand counter goes up before the outcome is known, so a rejected demand also
        // counts. resetDataPerYear clears it.
        country.setSurrenderDemandsAmount(country.getSurrenderDemandsAmount() + 1);

        // Surrender is only possible when the player's potential is more than twice the country's.
        // The draw must then hit exactly 8 in 0..surrenderChance.
        if (playerPotential.compareTo(countryPotential.multiply(BigInteger.valueOf(2))) > 0) {
            boolean hasSameReligion = country.getReligion().equals(ReligionController.getInstance().getReligion().getCurrentReligion());
            // The potential ratio, from integer division, is clamped to 1..50 and divides the base
            // 2000 only for a country with the player's religion. Relationship below 90 multiplies
            // the chance by (100 - relationship). With the same religion, ratio 5 and relationship
            // 60: 2000 / 5 = 400, × 40 = 16000, so one hit value among about 16000. At
            // relationship 95 the chance is 400.
            int deltaMilitaryPotential = playerCountry.getMilitaryTotalPotential().divide(country.getMilitaryTotalPotential().max(BigInteger.ONE)).min(BigInteger.valueOf(50)).max(BigInteger.ONE).intValue();
            int surrenderChance = hasSameReligion ? 2000 / deltaMilitaryPotential : 2000;
            int factor = country.getRelationship() < 90 ? (100 - (int) country.getRelationship()) : 1;
            surrenderChance *= factor;

            int random = RandomHelper.randomBetween(0, surrenderChance);
            if (random == 8) {
                // The country is annexed and then deleted from storage and from the live list.
                AnnexationController.getInstance().annexCountry(country, -1, -1);
                GameEngineController.getInstance().getCountriesController().deleteCountry(id);
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .res(R.drawable.bg_diplomat)
                        .mes(R.string.description_require_to_join_us_completed).get()
                );
            } else {
                // A refused demand from a much stronger player costs 3 relationship points.
                double drop = 3;
                country.setRelationship(country.getRelationship() - drop, true);

                GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                        .id(id)
                        .mes(R.string.description_require_to_join_us_refused)
                        .get());
            }
        } else {
            // A weaker player loses 5 points and gets one of two rejection texts at random.
            double drop = 5;
            country.setRelationship(country.getRelationship() - drop, true);

            String answer = RandomHelper.randomBetween(0, 100) < 50
                    ? GameEngineController.getString(R.string.require_to_join_rejection_1)
                    : GameEngineController.getString(R.string.require_to_join_rejection_2);

            GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                    .id(id)
                    .mes(answer)
                    .get()
            );

            // compareTo < 1 means the player's potential is at most the country's. An attack also
            // needs attacks not disabled in the shop, and either a relationship below 1 with wars
            // allowed or a barbarian country.
            if (playerPotential.compareTo(countryPotential) < 1
                && !InAppShopController.getInstance().getAttacksDisabled()
                && ((country.getRelationship() < 1 && !GameEngineController.getInstance().getMeetingsController().getNoWars()) || country.isBarbarian())) {
                initAttackOnPlayer(country, true, 1);
            }
        }

        new CountryRepository().update(country);
    }

    /**
     * Stored travelling days are scaled by a coefficient from InvasionController based on the unit
     * amounts, and the result is truncated toward zero.
     */
    public int getMilitaryTravelingDays(int id) {
        Country country = getCountryById(id);
        double travelingDays = country.getTravellingDays();
        double coeff = getMilitaryTravelCoefficient(country);
        return (int) (travelingDays * coeff);
    }

    /**
     * Uses the distance table entry [id][playerId] instead of the travelling days stored on the
     * country.
     */
    public int getMilitaryTravelingDays(int id, int playerId) {
        Country country = getCountryById(id);
        double travelingDays = CountryDistances.distances[id][playerId];
        double coeff = getMilitaryTravelCoefficient(country);
        return (int) (travelingDays * coeff);
    }

    private double getMilitaryTravelCoefficient(Country country) {
        // Unit amounts are passed as strings keyed by type. A duplicate type keeps the last
        // amount.
        Map<ArmyUnitType, String> unitTypeStringMap = new HashMap<>();
        for (ArmyUnit unit : country.getArmyUnits()) {
            unitTypeStringMap.put(unit.getType(), unit.getAmount());
        }

        return InvasionController.getInstance().calculateInvasionTravelTimeCoefficient(unitTypeStringMap);
    }

    /**
     * Sets the country's religion to the player's current religion and saves the country.
     */
    public void updateReligion(int id) {
        Country country = getCountryById(id);
        country.setReligion(ReligionController.getInstance().getReligion().getCurrentReligion());
        new CountryRepository().update(country);
    }

    /**
     * The success chance in percent is the integer ratio of player to country potential, capped at
     * 25. A ratio of 12 succeeds when the draw from 0..100 is below 12. A country potential of
     * zero is treated as 1, which avoids division by zero.
     */
    public void robResources(Country country) {
        BigInteger countryPotential = country.getMilitaryPotential();
        if (countryPotential.compareTo(BigInteger.ZERO) == 0) {
            countryPotential = BigInteger.ONE;
        }
        BigInteger playerPotential = PlayerCountry.getInstance().getMilitaryPotential(null);
        int chances = playerPotential.divide(countryPotential).intValue();
        if (chances > 25) {
            chances = 25;
        }
        int random = RandomHelper.randomBetween(0, 100);

        if (random < chances) {
            DomesticResources domesticResources = new DomesticResources();
            FossilResources fossilResources = new FossilResources();

            createRobbedResources(country, domesticResources, fossilResources, BigDecimal.valueOf(playerPotential.doubleValue() / countryPotential.doubleValue()));

            // The caravan takes a third of the travelling days, at least 1. For example, 9 days
            // give 3 and 2 days give 1.
            double travelDays = country.getTravellingDays();
            travelDays /= 3;
            travelDays = travelDays < 1 ? 1 : travelDays;

            Caravan caravan = new Caravan();
            caravan.setIsTrade(3);
            caravan.setCountryId(country.getId());
            caravan.setDomesticResources(domesticResources);
            caravan.setFossilResources(fossilResources);
            caravan.setMilitaryResources(new MilitaryResources());
            caravan.setDaysLeft((int) travelDays);
            caravan.setTotalDays((int) travelDays);
            caravan.setDaysLeftToCheck(-1);
            caravan.setReturnedShips(-1);
            CaravanController.getInstance().sendCaravan(caravan);

            Bundle bundle = new Bundle();
            bundle.putInt("countryId", country.getId());
            bundle.putInt("caravanId", caravan.getCaravanId());
            GameEngineController.onEvent(EventType.DEMAND_RESOURCES, bundle);

            // The counter is set to 1 rather than incremented. resetDataPerYear sets it back to 0.
            country.setRobberiesPerYear(1);

            UpdatesListener.update(MilitaryActionsUpdated.class);
        } else {
            GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                    .id(country.getId())
                    .mes(R.string.dialog_demand_resources_refused)
                    .get());
        }
        // Every attempt costs 5 relationship points, whether it succeeds or not.
        double drop = 5;
        country.setRelationship(country.getRelationship() - drop);

        new CountryRepository().update(country);
    }

    /**
     * The multiplier is the potential ratio clamped to 0.5..10. For each domestic type and each
     * non-gold fossil type with buildings, a random count between n and 2n is multiplied by
     * per-day output × multiplier × 25 and rounded. That amount goes into the caravan and is taken
     * from the country. Example: 4 buildings, a draw of 6, per-day output 3 and ratio 2 give 6 × 3
     * × 2 × 25 = 900. Types without buildings get 0.
     */
    private void createRobbedResources(Country country, DomesticResources domesticResources, FossilResources fossilResources, BigDecimal actualPower) {
        if (actualPower.compareTo(BigDecimal.valueOf(0.5)) < 0) {
            actualPower = BigDecimal.valueOf(0.5);
        }
        if (actualPower.compareTo(BigDecimal.valueOf(10)) > 0) {
            actualPower = BigDecimal.valueOf(10);
        }

        DomesticBuildingType type;

        for (int i = 0; i < DomesticBuildingType.values().length; i++) {

            type = DomesticBuildingType.values()[i];
            BigDecimal newCountity = BigDecimal.ZERO;
            int countityOfBuildings = country.getDomesticBuildingsByType(type);
            if (countityOfBuildings > 0) {
                int count = RandomHelper.randomBetween(countityOfBuildings, countityOfBuildings * 2);
                newCountity = new BigDecimal(count)
                        .multiply(new BigDecimal(DomesticBuildFactory.costBuild(type).getPerDay()))
                        .multiply(actualPower)
                        .multiply(new BigDecimal(25)).setScale(0, BigDecimal.ROUND_HALF_UP);
            }

            domesticResources.setAmountByType(type, newCountity);
            country.decResourcesByType(type, newCountity);
        }

        FossilBuildingType fossilBuildingType;
        for (int i = 0; i < FossilBuildingType.getResButGold().length; i++) {
            fossilBuildingType = FossilBuildingType.getResButGold()[i];
            BigDecimal newCountity = BigDecimal.ZERO;
            int countityOfBuildings = country.getFossilBuildingsByType(fossilBuildingType);
            if (countityOfBuildings > 0) {
                int count = RandomHelper.randomBetween(countityOfBuildings, countityOfBuildings * 2);
                newCountity = new BigDecimal(count)
                        .multiply(new BigDecimal(FossilBuildFactory.costBuild(fossilBuildingType).getPerDay()))
                        .multiply(actualPower)
                        .multiply(new BigDecimal(25)).setScale(0, BigDecimal.ROUND_HALF_UP);
            }

            fossilResources.setAmountByType(fossilBuildingType, newCountity);
            country.decResourcesByType(fossilBuildingType, newCountity);
        }
    }

    public void applySendHelpEffect(int countryId, String resourceType, BigDecimal resourceCount) {
        TradeRatesFactory factory = new TradeRatesFactory();
        BigDecimal price = factory.getBuyPriceForType(resourceType);
        // The relationship gain is buy price × count / 1500, truncated to 2 decimals. Price 30 and
        // count 100 give 3000 / 1500 = 2.00, and small gifts can round down to 0.
        BigDecimal additionalRel = price.multiply(resourceCount).divide(new BigDecimal(1500), 2, BigDecimal.ROUND_DOWN);
        Country country = getCountryById(countryId);
        country.setRelationship(country.getRelationship() + additionalRel.doubleValue());
        new CountryRepository().update(country);
    }

    public void upholdSovereignty(Country country) {
        // Support adds 2 relationship points and sets the yearly counter to 1, which
        // resetDataPerYear clears.
        country.setRelationship(country.getRelationship() + 2);
        country.setUpholdSovereigntyAmount(1);

        new CountryRepository().update(country);

        GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                .id(country.getId())
                .mes(R.string.diplomacy_we_appreciate_your_support)
                .get());
    }

    public void offendCountry(Country country) {
        // The drop is 5 plus a random value from 0..10 as drawn by RandomHelper, so at least 5
        // points.
        double drop = RandomHelper.randomBetween(0, 10) + 5;
        country.setRelationship(country.getRelationship() - drop);
        new CountryRepository().update(country);
        GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                .id(country.getId())
                .mes(getAbuseAnswer())
                .get()
        );
        // Below 29, or always for a barbarian, the embassy may be destroyed, which adds a message.
        // An attack on the player follows only when the country's potential is more than 3 times
        // the player's, wars are allowed (or the country is barbarian) and attacks are not
        // disabled in the shop.
        if (country.getRelationship() < 29 || country.isBarbarian()) {
            if (DiplomacyController.getInstance().embassyDestroy(country.getId())) {
                GameEngineController.getInstance().getMessagesController().addMessage(new NonaggressionCancelRelationMessage(country));
            }
            if (((!GameEngineController.getInstance().getMeetingsController().getNoWars()) || country.isBarbarian()) && !InAppShopController.getInstance().getAttacksDisabled()) {
                if (country.getMilitaryPotential().compareTo(PlayerCountry.getInstance().getMilitaryPotential(null).multiply(BigInteger.valueOf(3))) > 0) {
                    initAttackOnPlayer(country, false, 0.5);
                }
            }
        }

        // Mission progress counts every insult, whatever its consequences.
        MissionsController.getInstance().checkMissionForCompletion(MissionType.OFFEND_STATE, MissionType.OFFEND_STATE.toString(), 1);
    }

    public int getAbuseAnswer() {
        // Picks one of four abuse replies, and any draw other than 2..4 falls back to the first.
        int random = RandomHelper.randomBetween(1, 4);

        switch (random) {
            case 2:
                return R.string.abuse_answer_2;
            case 3:
                return R.string.abuse_answer_3;
            case 4:
                return R.string.abuse_answer_4;
            default:
                return R.string.abuse_answer_1;
        }
    }

    /**
     * Asks InvasionController for an attack on the player unless this country is already attacking
     * the player. With needCheckExistingAttack, an attack is also skipped while the player is
     * invading this country. triggerPower is passed on unchanged.
     */
    private void initAttackOnPlayer(final Country country, boolean needCheckExistingAttack, double triggerPower) {
        boolean shouldAttack = true;
        if (needCheckExistingAttack) {
            for (Invasion invasion : InvasionController.getInstance().getPlayersAttacks()) {
                if (invasion.getTargetCountryId() == country.getId()) {
                    shouldAttack = false;
                    break;
                }
            }
        }

        // No new attack if this country is already attacking the player
        for (Invasion invasion : InvasionController.getInstance().getPlayersDefences()) {
            if (invasion.getInvaderCountryId() == country.getId()) {
                shouldAttack = false;
                break;
            }
        }

        if (shouldAttack) {
            InvasionController.getInstance().createAttackAgainstPlayer(country.getId(), triggerPower);
        }
    }

    public BigDecimal getCoupDetatCost(Country country) {
        TradeRatesFactory factory = new TradeRatesFactory();
        BigDecimal countityForAllWeapon = factory.getBuyPriceForType(MilitaryBuildingType.SWORD.toString());
        // The cost is potential × 10 divided by the sword buy price, rounded half up, with a
        // minimum of 100. Potential 5000 with price 20 gives 2500, and potential 100 with price 20
        // gives 50, which is raised to 100.
        BigDecimal cost = new BigDecimal(country.getMilitaryTotalPotential())
                .multiply(BigDecimal.TEN)
                .divide(countityForAllWeapon, 0, BigDecimal.ROUND_HALF_UP);
        if (cost.compareTo(new BigDecimal(100)) < 0) {
            cost = new BigDecimal(100);
        }

        return cost;
    }

    /**
     * factor1 = 2 - 0.015 × relationship, clamped to 0.5..2. factor2 = country potential / player
     * potential at 2 decimals, clamped to 0.5..1. The result is additional potential / (factor1 ×
     * factor2 × 1000) at 2 decimals. Relationship 40 gives factor1 1.4, a ratio of 0.8 gives
     * factor2 0.8, and 5600 additional gives 5600 / 1120 = 5.00.
     */
    public double calculateGrowthOfRelation(BigInteger additionalMilitaryPotential, long countryId) {
        BigDecimal actualRelations = BigDecimal.valueOf(getInstance().getCountryById(countryId).getRelationship());
        BigDecimal factor1 = BigDecimal.valueOf(2).subtract(BigDecimal.valueOf(0.015).multiply(actualRelations));

        if (factor1.compareTo(BigDecimal.valueOf(2)) > 0) {
            factor1 = BigDecimal.valueOf(2);
        }

        if (factor1.compareTo(BigDecimal.valueOf(0.5)) < 0) {
            factor1 = BigDecimal.valueOf(0.5);
        }

        BigDecimal factor2 = new BigDecimal(getInstance().getCountryById(countryId).getMilitaryTotalPotential()).divide(new BigDecimal(PlayerCountry.getInstance().getMilitaryTotalPotential()), 2, RoundingMode.HALF_UP);

        if (factor2.compareTo(BigDecimal.valueOf(1)) > 0) {
            factor2 = BigDecimal.valueOf(1);
        }

        if (factor2.compareTo(BigDecimal.valueOf(0.5)) < 0) {
            factor2 = BigDecimal.valueOf(0.5);
        }

        return new BigDecimal(additionalMilitaryPotential).divide((factor1.multiply(factor2).multiply(BigDecimal.valueOf(1000))), 2, RoundingMode.HALF_UP).doubleValue();
    }
}
