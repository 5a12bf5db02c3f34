/*
 * Keeps the game's newspaper: news items are loaded from NewspaperRepository once, held in memory
 * and saved one by one as they are added. Each new edition deletes the items on show, promotes up
 * to five waiting items and fills the rest of the five slots with randomly generated stories about
 * random countries. dayChangedEvent ages every item by one day, and the readers sort by that age,
 * so the youngest items come first. getInstance must be used to reach the shared list, and reset
 * drops it so the next call reloads it from the repository.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.NewspaperNewsType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.NewspaperNews;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.NewspaperRepository;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NewspaperController implements GameControllerObserver {

    /**
     * Lazily created shared instance; set back to null by reset.
     */
    private static NewspaperController ourInstance;

    private NewspaperRepository repository = new NewspaperRepository();

    /**
     * In-memory copy of all stored news, both shown (active == 1) and waiting; the same object is
     * changed in place and passed to the repository.
     */
    private List<NewspaperNews> newspaperNewsList;

    /**
     * Uses whatever the repository returns and swaps a null for an empty list, so later loops
     * never have to test for null.
     */
    private NewspaperController() {
        newspaperNewsList = repository.listAll();
        if (newspaperNewsList == null) {
            newspaperNewsList = new ArrayList<>();
        }
    }

    /**
     * Builds the controller on first use only; every later call returns the same object until
     * reset clears it.
     */
    public static NewspaperController getInstance() {
        if (ourInstance == null) {
            ourInstance = new NewspaperController();
        }
        return ourInstance;
    }

    /**
     * Only clears the static reference, so the next getInstance reloads the news from the
     * repository; callers still holding the old instance keep its stale list.
     */
    public void reset() {
        ourInstance = null;
    }

    /**
     * Adds to memory and storage together so the two stay in step; the item is not sorted into
     * place here.
     */
    public void addNewspaperNews(NewspaperNews newspaperNews) {
        newspaperNewsList.add(newspaperNews);
        repository.save(newspaperNews);
    }

    /**
     * Returns a new list, so callers can change it without touching the controller's own list.
     */
    public List<NewspaperNews> getNewspaperActiveNewsList() {
        List<NewspaperNews> tmpList = new ArrayList<>(newspaperNewsList);
        List<NewspaperNews> resultList = new ArrayList<>();
        // Walks a snapshot from the end and skips null entries, so newer entries come first before
        // the sort.
        for (int i = tmpList.size() - 1; i >= 0; i--) {
            NewspaperNews news = tmpList.get(i);
            if (news != null && news.getActive() == 1) {
                resultList.add(news);
            }
        }
        // Orders the result by days ascending, youngest first; ties keep the newest-first order of
        // the scan.
        sortNewsList(resultList);
        return resultList;
    }

    /**
     * The filters are categories to leave out, not to keep: with filters (2), an active item of
     * category 2 is dropped and items of categories 0 and 1 are returned.
     */
    public List<NewspaperNews> getNewspaperNewsFilteredList(Integer... filters) {
        List<NewspaperNews> tmpList = getNewspaperActiveNewsList();
        List<NewspaperNews> resultList = new ArrayList<>();
        List<Integer> filtersList = new ArrayList<>(Arrays.asList(filters));
        // No filters means nothing is excluded and the whole active list is returned.
        if (filters.length == 0) {
            resultList.addAll(tmpList);
        }else {
            for (int i = 0; i < tmpList.size(); i++) {
                if (!filtersList.contains(tmpList.get(i).getCategory())) {
                    resultList.add(tmpList.get(i));
                }
            }
        }
        sortNewsList(resultList);
        return resultList;
    }

    /**
     * Returns the smallest non-negative id not used by any stored item, rescanning after each
     * collision. For example, with ids 0, 2, 1 the first pass moves 0 to 1 and then to 2, the
     * second pass moves 2 to 3, and the third pass finds no match, so 3 is returned.
     */
    public int generateNewNewsId() {
        boolean allIteratorUnique = false;
        int newId = 0;
        while (!allIteratorUnique) {
            boolean iteratorUnique = false;
            for (int i = 0; i < newspaperNewsList.size(); i++) {
                if (newId == newspaperNewsList.get(i).getNewsId()) {
                    newId++;
                    iteratorUnique = true;
                }
            }
            if (!(iteratorUnique)) allIteratorUnique = true;
        }
        return newId;
    }

    /**
     * Builds a new edition of five shown items. It removes the current ones, promotes waiting ones
     * and generates stories for the slots left over, then sorts the list and notifies
     * NewspaperUpdated listeners.
     */
    public void makeNewNewspaperEdition() {
        // Runs from the end so that removing an element does not shift the indices still to visit;
        // each active item is removed from both storage and memory.
        for (int i = newspaperNewsList.size() - 1; i >= 0; i--) {
            NewspaperNews news = newspaperNewsList.get(i);
            if (news.getActive() == 1) {
                repository.deleteInTransaction(news);
                newspaperNewsList.remove(news);
            }
        }
        // The backward walk promotes the five most recently added items whose active value is 0;
        // every other item is forced to 0.
        int activeCount = 0;
        for (int i = newspaperNewsList.size() - 1; i >= 0; i--) {
            NewspaperNews news = newspaperNewsList.get(i);
            if (news.getActive() == 0 && 5 > activeCount) {
                news.setActive(1);
                activeCount++;
            } else {
                news.setActive(0);
            }
        }
        // Slots still empty after promotion. For example, with three waiting items, two new
        // stories are generated; with five or more, none are.
        int newCount = 5 - activeCount;
        List<Integer> polledNewsList = new ArrayList<>();
        if (newCount > 0) {
            for (int i = 0; i < newCount; i++) {
                int eventId;
                // Redraws until the event id is unused in this edition. At most five ids are
                // needed out of the 14 the switch handles, so the loop always ends.
                do {
                    eventId = RandomHelper.randomBetween(0, 13);
                }while (polledNewsList.contains(eventId)); // to prevent output same newspaper types
                polledNewsList.add(eventId);
                boolean isDiplomacyNews = false;
                // Event ids 5 to 9 are the diplomatic treaty stories, and these draw only from
                // non-barbarian countries.
                if (eventId > 4 && eventId < 10) {
                    isDiplomacyNews = true;
                }
                // The first pair never includes the player, while the second pair may have the
                // player as its second country; the suspect stories (cases 1 and 4) use the second
                // pair.
                ArrayList<Integer> countryIdList1 = getRandomCountriesId(false, isDiplomacyNews);
                ArrayList<Integer> countryIdList2 = getRandomCountriesId(true, isDiplomacyNews);
                // If either pool has fewer than two countries, generation stops for this whole
                // edition, so it can end up with fewer than five items.
                if (countryIdList1 == null || countryIdList1.size() == 0 || countryIdList2 == null || countryIdList2.size() == 0)
                    break;
                int countryId1 = countryIdList1.get(0),
                    countryId2 = countryIdList1.get(1),
                    countryId3 = countryIdList2.get(0),
                    countryId4 = countryIdList2.get(1);
                switch (eventId) {
                    case 0:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 0, NewspaperNewsType.ESPIONAGE_ARMY_EXECUTION, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, "", 0, null, null));
                        break;
                    case 1:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 0, NewspaperNewsType.ESPIONAGE_COUNTRY_SUSPECT, RandomHelper.randomBetween(0, 6), countryId3, countryId4, null, null, null, "", 0, null, null));
                        break;
                    case 2:
                        // -1 fills the second-country slot for stories that involve only one
                        // country.
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 0, NewspaperNewsType.SABOTAGE_COUNTRY, RandomHelper.randomBetween(0, 6), countryId1, -1, null, null, null, "", 0, null, null));
                        break;
                    case 3:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 0, NewspaperNewsType.SABOTAGE_COUNTRY_EXECUTION, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, "", 0, null, null));
                        break;
                    case 4:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 0, NewspaperNewsType.SABOTAGE_COUNTRY_SUSPECT, RandomHelper.randomBetween(0, 6), countryId3, countryId4, null, null, null, "", 0, null, null));
                        break;
                    case 5:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 1, NewspaperNewsType.TRADE_AGREEMENT_SIGNED, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, "", 0, null, null));
                        break;
                    case 6:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 1, NewspaperNewsType.TRADE_AGREEMENT_BROKEN, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, "", 0, null, null));
                        break;
                    case 7:
                        // Picks a 30- or 60-day term with equal odds and stores the formatted
                        // calendar date for that offset in the news text field.
                        int peaceDays = (RandomHelper.randomBetween(0, 1) == 0 ? 30 : 60);
                        String peaceDate = CalendarController.getInstance().getFormatTime(peaceDays);
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 1, NewspaperNewsType.PEACE_TREATY_SIGNED, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, peaceDate, 0, null, null));
                        break;
                    case 8:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 1, NewspaperNewsType.PEACE_TREATY_BROKEN, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, "", 0, null, null));
                        break;
                    case 9:
                        addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 1, NewspaperNewsType.PEACE_TREATY_SUSPENDED, RandomHelper.randomBetween(0, 6), countryId1, countryId2, null, null, null, "", 0, null, null));
                        break;
                    case 10:
                    case 11:
                        // Event 10 becomes a sell story and event 11 a buy story; both share the
                        // goods selection below.
                        boolean isSell = eventId != 11;
                        int goodsKind;
                        if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) { // no military goods under munition embargo
                            goodsKind = RandomHelper.randomBetween(1, 2);
                        } else {
                            goodsKind = RandomHelper.randomBetween(0, 2);
                        }
                        // Only the building type that matches the chosen goods kind is set; the
                        // other two stay null in the created item.
                        MilitaryBuildingType militaryBuildingType = null;
                        FossilBuildingType fossilBuildingType = null;
                        DomesticBuildingType domesticBuildingType = null;
                        switch (goodsKind) {
                            case 0: // military
                                switch (RandomHelper.randomBetween(0, 5)) {
                                    case 0:
                                        militaryBuildingType = MilitaryBuildingType.BOW;
                                        break;
                                    case 1:
                                        militaryBuildingType = MilitaryBuildingType.HELMET;
                                        break;
                                    case 2:
                                        militaryBuildingType = MilitaryBuildingType.SHIELD;
                                        break;
                                    case 3:
                                        militaryBuildingType = MilitaryBuildingType.SHIP;
                                        break;
                                    case 4:
                                        militaryBuildingType = MilitaryBuildingType.SPEAR;
                                        break;
                                    case 5:
                                        militaryBuildingType = MilitaryBuildingType.SWORD;
                                        break;
                                }
                                break;
                            case 1: // fossil
                                switch (RandomHelper.randomBetween(0, 4)) {
                                    case 0:
                                        fossilBuildingType = FossilBuildingType.SAWMILL;
                                        break;
                                    case 1:
                                        fossilBuildingType = FossilBuildingType.QUARRY;
                                        break;
                                    case 2:
                                        fossilBuildingType = FossilBuildingType.PLUMBUM_MINE;
                                        break;
                                    case 3:
                                        fossilBuildingType = FossilBuildingType.IRON_MINE;
                                        break;
                                    case 4:
                                        fossilBuildingType = FossilBuildingType.COPPER_MINE;
                                        break;
                                }
                                break;
                            case 2: // domestic
                                switch (RandomHelper.randomBetween(0, 11)) {
                                    case 0:
                                        domesticBuildingType = DomesticBuildingType.BREAD;
                                        break;
                                    case 1:
                                        domesticBuildingType = DomesticBuildingType.CLOTHES;
                                        break;
                                    case 2:
                                        domesticBuildingType = DomesticBuildingType.COWS;
                                        break;
                                    case 3:
                                        domesticBuildingType = DomesticBuildingType.FLOUR;
                                        break;
                                    case 4:
                                        domesticBuildingType = DomesticBuildingType.FUR;
                                        break;
                                    case 5:
                                        domesticBuildingType = DomesticBuildingType.HATS;
                                        break;
                                    case 6:
                                        domesticBuildingType = DomesticBuildingType.HORSES;
                                        break;
                                    case 7:
                                        domesticBuildingType = DomesticBuildingType.INCENSE;
                                        break;
                                    case 8:
                                        domesticBuildingType = DomesticBuildingType.MEAT;
                                        break;
                                    case 9:
                                        domesticBuildingType = DomesticBuildingType.SALT;
                                        break;
                                    case 10:
                                        domesticBuildingType = DomesticBuildingType.SHEEP;
                                        break;
                                    case 11:
                                        domesticBuildingType = DomesticBuildingType.WHEAT;
                                        break;
                                }
                                break;
                            }
                            // The traded quantity is drawn between 1000 and 10000 and stored in
                            // the item's count argument.
                            int count = RandomHelper.randomBetween(1000, 10000);
                            NewspaperNews newspaperNews;
                            newspaperNews = new NewspaperNews(generateNewNewsId(), 1, 1, (isSell ? NewspaperNewsType.TRADE_SELL : NewspaperNewsType.TRADE_BUY), RandomHelper.randomBetween(0, 6), countryId1, countryId2, militaryBuildingType, fossilBuildingType, domesticBuildingType, "", count, null, null);
                            addNewspaperNews(newspaperNews);
                            break;
                            case 12:
                                // A party story names one country, with -1 in the second-country
                                // slot.
                                addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 2, NewspaperNewsType.PARTY, RandomHelper.randomBetween(0, 6), countryId1, -1, null, null, null, "", 0, null, null));
                                break;
                        case 13:
                            LawEconomicType economicType = null;
                            LawMilitaryType militaryType = null;
                            // Equal odds of a military or an economic law; only the matching law
                            // type is set, and the other stays null.
                            boolean isMilitaryLaw = RandomHelper.randomBetween(0, 1) == 0;
                            if (isMilitaryLaw) {
                                switch (RandomHelper.randomBetween(0, 5)) {
                                    case 0:
                                        militaryType = LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_ONE;
                                        break;
                                    case 1:
                                        militaryType = LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_TWO;
                                        break;
                                    case 2:
                                        militaryType = LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_THREE;
                                        break;
                                    case 3:
                                        militaryType = LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_FOUR;
                                        break;
                                    case 4:
                                        militaryType = LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_FIVE;
                                        break;
                                    case 5:
                                        militaryType = LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_SIX;
                                        break;
                                }
                            } else {
                                switch (RandomHelper.randomBetween(0, 5)) {
                                    case 0:
                                        economicType = LawEconomicType.IMPROVED_EXPORT;
                                        break;
                                    case 1:
                                        economicType = LawEconomicType.IMPROVED_PRODUCTION;
                                        break;
                                    case 2:
                                        economicType = LawEconomicType.IMPROVED_IMPORT;
                                        break;
                                    case 3:
                                        economicType = LawEconomicType.IMPROVED_DIPLOMACY;
                                        break;
                                    case 4:
                                        economicType = LawEconomicType.IMPROVED_BUILDING;
                                        break;
                                    case 5:
                                        economicType = LawEconomicType.IMPROVED_GOODS_PRODUCTION;
                                        break;
                                }
                            }
                            addNewspaperNews(new NewspaperNews(generateNewNewsId(), 1, 1, NewspaperNewsType.LAW, RandomHelper.randomBetween(0, 6), countryId1, -1, null, null, null, "", 0, militaryType, economicType));
                            break;
                    }
                }
            }
        // Sorts the full stored list by age so that promoted and new items sit together before
        // listeners are told to refresh.
        sortNewsList(newspaperNewsList);
        UpdatesListener.update(NewspaperUpdated.class);
    }

    /**
     * Sorts in place by the days counter ascending. Collections.sort is stable, so items of equal
     * age keep their relative order.
     */
    private void sortNewsList(List<NewspaperNews> newsList) {
        Collections.sort(newsList, (newspaperNews1, newspaperNews2) -> Integer.compare(newspaperNews1.getDays(), newspaperNews2.getDays()));
    }

    /**
     * Returns two distinct country ids, or null when the chosen pool has fewer than two countries.
     * The second id may be replaced by the player's id.
     */
    private ArrayList<Integer> getRandomCountriesId(boolean isPlayerPossible, boolean isNonBarbarianOnly) {
        int countryId1, countryId2;
        List<Country> countries = isNonBarbarianOnly ?
                GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries() :
                GameEngineController.getInstance().getCountriesController().getCountryNonSort();
        if (countries.size() < 2)
            return null;
        ArrayList<Integer> ids = new ArrayList<>();
        countryId1 = countries.get(RandomHelper.randomBetween(0, countries.size() - 1)).getId();
        // Redraws the second country until it differs from the first.
        do {
            countryId2 = countries.get(RandomHelper.randomBetween(0, countries.size() - 1)).getId();
        }while (countryId2 == countryId1);
        // the second country may be replaced by the player
        if (isPlayerPossible && RandomHelper.randomBetween(0, countries.size()) == 0) {
            countryId2 = PlayerCountry.getInstance().getId();
        }
        ids.add(countryId1);
        ids.add(countryId2);
        return ids;
    }

    @Override
    public synchronized void dayChangedEvent(Date currentDate) {
        for (int i = newspaperNewsList.size() - 1; i >= 0; i--) {
            NewspaperNews news = newspaperNewsList.get(i);
            news.setDays(news.getDays() + 1);
        }
    }

}
