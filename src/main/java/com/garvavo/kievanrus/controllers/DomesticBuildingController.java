/*
 * Keeps the player country's queue of domestic buildings under construction, where each item holds
 * a building type, how many are ordered and how many days remain. Items are loaded from the queue
 * repository when the singleton is created. addBuildingToQueue creates an item for a type or
 * extends the existing one, and dayChangedEvent counts items down and hands each finished building
 * to the player's DomesticBuilding record. changeDaysLeft rescales the countdowns, and
 * calculateDays turns an amount into build days from the building's base time and the research,
 * law and officer coefficients; it both sizes new orders and bounds rescaled ones. Cost helpers
 * price wood, stone and gold per building to check, take and refund resources.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.ProductionDomesticFragment;
import com.garvavo.kievanrus.models.DomesticBuilding;
import com.garvavo.kievanrus.models.DomesticBuildingQueueItem;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.DomesticBuildingRepository;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per game session; reset drops it so the next getInstance reloads the queue for the
 * current PlayerCountry id.
 */
public class DomesticBuildingController implements GameControllerObserver {

    private static DomesticBuildingController ourInstance;
    private QueueItemRepository repository;
    /**
     * In-memory queue read by every method here; a change to an item's amount or days reaches the
     * database only where a method calls update or save.
     */
    private List<DomesticBuildingQueueItem> domesticBuildingQueueItems;

    private DomesticBuildingController(int countryId) {
        repository = new QueueItemRepository();
        // Loads this country's domestic-building items; a null result is replaced by an empty list
        // so the loops below never meet null.
        domesticBuildingQueueItems = (List<DomesticBuildingQueueItem>) repository.listAll("COUNTRY_ID", countryId, QueueItemType.DOMESTIC_BUILDING);
        if (domesticBuildingQueueItems == null) {
            domesticBuildingQueueItems = new ArrayList<>();
        }
    }

    public static DomesticBuildingController getInstance() {
        if (ourInstance == null) {
            // The country id is read only on first creation, so switching player country needs
            // reset first.
            ourInstance = new DomesticBuildingController(PlayerCountry.getInstance().getId());
        }
        return ourInstance;
    }

    public void reset(){
        // Only clears the static reference; the current list is not saved here, and the next
        // getInstance reloads from the repository.
        ourInstance = null;
    }

    public List<DomesticBuildingQueueItem> getDomesticBuildingQueueItems() {
        return domesticBuildingQueueItems;
    }
    /**
     * Returns the first item whose type matches, or null when the type has never been queued;
     * items whose amount has reached zero are still returned.
     */
    public DomesticBuildingQueueItem getDomesticBuildingQueueItem(DomesticBuildingType type) {

        DomesticBuildingQueueItem domesticBuildingQueue = null;

        for (int i = 0; i < domesticBuildingQueueItems.size(); i++) {

            domesticBuildingQueue = domesticBuildingQueueItems.get(i);

            if (domesticBuildingQueue.getType().equals(type)) {
                return domesticBuildingQueue;
            }
        }

        return null;
    }

    /**
     * Amount still queued for the type, or zero when no item exists; the same first-match lookup
     * as getQueueSize.
     */
    public BigInteger getDomesticBuildingQueueItemsByType(DomesticBuildingType domesticBuildingType) {

        BigInteger amount = BigInteger.ZERO;

        for(int i = 0; i < domesticBuildingQueueItems.size(); i++) {

            DomesticBuildingQueueItem queue = domesticBuildingQueueItems.get(i);

            if(queue.getType().equals(domesticBuildingType)) {
                amount = queue.getAmount();
                break;
            }
        }

        return amount;
    }

    /**
     * Rescales each active countdown by a speed factor where 1 means no change: the cut is
     * ceil(daysLeft × (domestic − 1)), and the result is clamped between one day per remaining
     * building and the full calculateDays time for that amount. E.g. 20 days, factor 1.1 and 3
     * buildings give ceil(2.0) = 2, so 18 days, kept if calculateDays allows at least 18.
     */
    public void changeDaysLeft(BigDecimal domestic) {

        for (int i = 0; i < domesticBuildingQueueItems.size(); i++) {
            DomesticBuildingQueueItem queue = domesticBuildingQueueItems.get(i);
            // Items with nothing queued keep their days; dayChangedEvent is what zeroes them.
            if (queue.getAmount().equals(BigInteger.ZERO)) {
                continue;
            }
            BigInteger build = calculateDays(queue.getType(), queue.getAmount()).toBigInteger();
            // A factor below 1 makes this negative and so lengthens the countdown, which the build
            // cap below still limits.
            BigInteger oficer = new BigDecimal(queue.getDaysLeft()).multiply(domestic.subtract(BigDecimal.ONE)).setScale(0, BigDecimal.ROUND_UP).toBigInteger();
            BigInteger result = queue.getDaysLeft().subtract(oficer);
            if (result.compareTo(queue.getAmount()) < 0) {
                result = queue.getAmount();
            }
            // build is truncated from calculateDays, which never returns less than amount, so the
            // two bounds cannot cross.
            if (result.compareTo(build) > 0) {
                result = build;
            }
            queue.setDaysLeft(result);
        }
        UpdatesListener.updateFrag(ProductionDomesticFragment.class);
    }

    @Override
    public synchronized void dayChangedEvent(Date currentDate) {

        for(int i = domesticBuildingQueueItems.size() - 1; i >= 0; i--) {

            DomesticBuildingQueueItem queue = domesticBuildingQueueItems.get(i);

            if(queue.getAmount().equals(BigInteger.ZERO) && queue.getDaysLeft().equals(BigInteger.ZERO)){
                // do nothing
            } else if(queue.getAmount().equals(BigInteger.ZERO) && !queue.getDaysLeft().equals(BigInteger.ZERO)){
                // An emptied item with leftover days is zeroed and saved, so getEndDate then shows
                // nothing for it.
                queue.setDaysLeft(BigInteger.ZERO);
                new DatabaseRepositoryImpl().update(queue);
            } else {
                BigInteger result = queue.getDaysLeft().subtract(BigInteger.ONE);
                // Clamped so a countdown never goes negative.
                if(result.compareTo(BigInteger.ZERO) <= 0){
                    result = BigInteger.ZERO;
                }
                queue.setDaysLeft(result);

                // Time the rest of the queue still needs; reaching it means the front building's
                // share of the days has run out.
                BigDecimal days = calculateDays(queue.getType(), queue.getAmount().subtract(BigInteger.ONE));
                BigDecimal daysLeft = new BigDecimal(String.valueOf(queue.getDaysLeft()));

                // checking, if building ready
                if (daysLeft.compareTo(days) <= 0) {
                    KievanLog.main("DomesticBuildingController -> built " + queue.getType());
                    DomesticBuilding domesticBuilding = PlayerCountry.getInstance().getDomesticBuildingByType(queue.getType());
                    // At most one building per item per day, even when the days left are far below
                    // the threshold.
                    domesticBuilding.addBuildings(1L);

                    Context c = GameEngineController.getContext();
                    GameEngineController.getInstance().getNewsController().
                            addNews(c.getString(R.string.news_military_building_complete, c.getString(StringsFactory.getProductionBuild(String.valueOf(queue.getType())))), 100);

                    queue.setAmount(queue.getAmount().subtract(BigInteger.ONE));
                }
            }

        }

        // Refreshes the domestic production screen once, after all items are processed.
        UpdatesListener.updateFrag(ProductionDomesticFragment.class);
    }

    public BigInteger getQueueSize(DomesticBuildingType type) {

        BigInteger buildingsQueueSize = BigInteger.ZERO;

        for(int i = 0; i < domesticBuildingQueueItems.size(); i++) {
            DomesticBuildingQueueItem queue = domesticBuildingQueueItems.get(i);
            if(queue.getType().equals(type)) {
                buildingsQueueSize = queue.getAmount();
                break;
            }
        }

        return buildingsQueueSize;
    }



    /**
     * Formatted finish time from CalendarController for the type's remaining days, or an empty
     * string when the type has no item or zero days left.
     */
    public String getEndDate(DomesticBuildingType type) {

        String endsDate = "";

        for (DomesticBuildingQueueItem queue : domesticBuildingQueueItems) {
            if (queue.getType().equals(type)) {
                BigInteger time = queue.getDaysLeft();
                endsDate = time.equals(BigInteger.ZERO) ? "" : CalendarController.getInstance().getFormatTime(time);
                break;
            }
        }


        return endsDate;
    }

    /**
     * Days left on the type's item, or zero when none is queued.
     */
    public BigInteger getDaysLeft(DomesticBuildingType type) {


        BigInteger buildingsCreation = BigInteger.ZERO;

        for (DomesticBuildingQueueItem queue : domesticBuildingQueueItems) {
            if (queue.getType().equals(type)) {
                buildingsCreation = queue.getDaysLeft();
                break;
            }
        }

        return buildingsCreation;
    }

    /**
     * The order's days come from calculateDays rounded half up, with a minimum of one, e.g. 14.4
     * becomes 14. A new type gets a saved item and the player's main resources are written too. An
     * existing item gets both the amount and the days added to what is left, so orders run one
     * after another.
     */
    public void addBuildingToQueue(DomesticBuildingType type, BigInteger amount) {
        DomesticBuildingQueueItem queueItem = getBuildingByType(type);

        BigDecimal daysBG = calculateDays(type, amount);
        BigInteger days = daysBG.compareTo(BigDecimal.ONE) < 0 ? BigInteger.ONE : daysBG.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger();

        if (null == queueItem) {
            queueItem = new DomesticBuildingQueueItem(type, amount, days, PlayerCountry.getInstance().getId());
            repository.save(queueItem, QueueItemType.DOMESTIC_BUILDING);
            domesticBuildingQueueItems.add(queueItem);
            MainResources mainResources = PlayerCountry.getInstance().getMainResources();
            DatabaseRepositoryImpl databaseRepository =  new DatabaseRepositoryImpl();
            databaseRepository.update(mainResources);
        } else {
            queueItem.setAmount(queueItem.getAmount().add(amount));
            queueItem.setDaysLeft(queueItem.getDaysLeft().add(days));
            DatabaseRepositoryImpl databaseRepository = new DatabaseRepositoryImpl();
            databaseRepository.update(queueItem);
        }
    }

    /**
     * Same first-match lookup as getDomesticBuildingQueueItem, used here to choose between
     * creating and extending an item.
     */
    private DomesticBuildingQueueItem getBuildingByType(DomesticBuildingType type) {

        DomesticBuildingQueueItem domesticBuildingQueueItem = null;

        for (int i = 0; i < domesticBuildingQueueItems.size(); i++) {
            DomesticBuildingQueueItem queueItem = domesticBuildingQueueItems.get(i);
            if (queueItem.getType().equals(type)) {
                domesticBuildingQueueItem = queueItem;
                break;
            }
        }

        return domesticBuildingQueueItem;
    }

    /**
     * Build time for integer buildings: amount × base time divided by the research food-building
     * coefficient (two decimals, rounded down), then reduced by the law coefficient's excess over
     * 1 and by the officer build-speed coefficient's excess over 1, rounded half up to one
     * decimal. The result is never below one day per building. E.g. 2 buildings with base time 10,
     * research 1.25, law 1.1 and officer 1 give 16.00, then 16 − 1.6 = 14.4, which stays 14.4.
     */
    public BigDecimal calculateDays(DomesticBuildingType type, BigInteger integer) {
        BigDecimal factory = new BigDecimal(integer).multiply(
                BigDecimal.valueOf(DomesticBuildFactory.costBuild(type).getTime())).divide(
                GameEngineController.getInstance().getResearchController().getFoodBuildingCoeff(),2,BigDecimal.ROUND_DOWN);
        BigDecimal research = factory.subtract(factory.multiply(GameEngineController.getInstance().getLawsController().getFactoriesMinesBuildCoeff().subtract(BigDecimal.ONE)));
        BigDecimal officer = research.subtract(research.multiply(OfficersController.getInstance().getBuildSpeedCoeff().subtract(BigDecimal.ONE))).setScale(1, BigDecimal.ROUND_HALF_UP);
        if (officer.compareTo(new BigDecimal(integer)) <= 0) {
            officer = new BigDecimal(integer);
        }
        return officer;
    }

    /**
     * Sets the amount and days of every matching item that still has buildings to zero and saves
     * it; items stay in the list, and nothing is refunded here.
     */
    public void removeAllFromQueue(DomesticBuildingType domesticBuildingType) {

        for(int i = domesticBuildingQueueItems.size() - 1; i >= 0; i--) {

            DomesticBuildingQueueItem queueItem = domesticBuildingQueueItems.get(i);

            if(!queueItem.getAmount().equals(BigInteger.ZERO) && queueItem.getType().equals(domesticBuildingType)) {
                queueItem.setAmount(BigInteger.ZERO);
                queueItem.setDaysLeft(BigInteger.ZERO);
                DatabaseRepositoryImpl databaseRepository = new DatabaseRepositoryImpl();
                databaseRepository.update(queueItem);
            }
        }
    }

    /**
     * Refunds the wood, stone and gold of amount buildings, then zeroes the queue of this type.
     */
    public void removeBuildingsFromQueue(DomesticBuildingType type, BigInteger amount) {
        PlayerCountry pc = PlayerCountry.getInstance();

        pc.addResourcesByType(String.valueOf(FossilBuildingType.SAWMILL), calculateWoodNeeded(type, amount));
        pc.addResourcesByType(String.valueOf(FossilBuildingType.QUARRY), calculateStoneNeeded(type, amount));
        pc.addResourcesByType(String.valueOf(OtherResourceType.GOLD), new BigDecimal(calculateGoldNeeded(type, amount)));
        // The refund above is for the amount passed in, while this call clears every matching item
        // whatever it held.
        removeAllFromQueue(type);
    }

    /**
     * Takes the wood, stone and gold of amount buildings from the player.
     */
    public void consumeResources(DomesticBuildingType type, BigInteger amount) {
        PlayerCountry pc = PlayerCountry.getInstance();

        pc.decResourcesByType(String.valueOf(FossilBuildingType.SAWMILL), calculateWoodNeeded(type, amount));
        pc.decResourcesByType(String.valueOf(FossilBuildingType.QUARRY), calculateStoneNeeded(type, amount));
        pc.decResourcesByType(String.valueOf(OtherResourceType.GOLD), new BigDecimal(calculateGoldNeeded(type, amount)));
    }

    /**
     * True only when wood, stone and gold each cover amount buildings; the checks stop at the
     * first shortfall.
     */
    public boolean calculateAffordable(DomesticBuildingType type, BigInteger amount) {
        PlayerCountry pc = PlayerCountry.getInstance();
        return pc.getHaveResourcesByType(FossilBuildingType.SAWMILL, calculateWoodNeeded(type, amount))
                && pc.getHaveResourcesByType(FossilBuildingType.QUARRY, calculateStoneNeeded(type, amount))
                && pc.getHaveResourcesByType(OtherResourceType.GOLD, new BigDecimal(calculateGoldNeeded(type, amount)));
    }

    /**
     * The most buildings the player's stock pays for: the smallest floor(stock / cost) over the
     * resources the building costs, e.g. 16000 wood at 7500 and 70 gold at 25 give min(2, 2) = 2.
     */
    public BigDecimal calculateMaxAmount(DomesticBuildingType type) {
        BigDecimal max = BigDecimal.ZERO;
        // The first cost entry always sets max, so a building with no cost entries returns zero.
        boolean first = true;
        for (Map.Entry<Enum, BigDecimal> cost : DomesticBuildFactory.costBuild(type).getCostBuild().entrySet()) {
            BigDecimal affordable = PlayerCountry.getInstance().getResourcesByType(cost.getKey())
                    .divide(cost.getValue(), 0, BigDecimal.ROUND_FLOOR);
            if (first || affordable.compareTo(max) < 0) {
                max = affordable;
                first = false;
            }
        }
        return max;
    }

    public BigDecimal calculateWoodNeeded(DomesticBuildingType type, BigInteger amount) {
        // Wood for amount buildings, keeping any fraction in the factory's per-building cost.
        return DomesticBuildFactory.costBuild(type).getCost(FossilBuildingType.SAWMILL).multiply(new BigDecimal(amount));
    }

    public BigDecimal calculateStoneNeeded(DomesticBuildingType type, BigInteger amount) {
        return DomesticBuildFactory.costBuild(type).getCost(FossilBuildingType.QUARRY).multiply(new BigDecimal(amount));
    }

    /**
     * The gold cost is truncated to a whole number before multiplying, as for fossil buildings.
     */
    public BigInteger calculateGoldNeeded(DomesticBuildingType type, BigInteger amount) {
        return DomesticBuildFactory.costBuild(type).getCost(OtherResourceType.GOLD).toBigInteger().multiply(amount);
    }

    /**
     * Adds the map's counts to the player's matching buildings and saves each changed one; player
     * buildings whose type is absent from the map are left alone, and map keys with no matching
     * building are ignored.
     */
    public void addDomesticBuildings(HashMap<DomesticBuildingType, Integer> domesticBuildingTypeIntegerHashMap) {

        List<DomesticBuilding> domesticBuildings = PlayerCountry.getInstance().getDomesticBuildings();
        DomesticBuildingRepository domesticBuildingRepository = new DomesticBuildingRepository();

        Integer integer;
        for (DomesticBuilding domesticBuilding : domesticBuildings) {
            integer = domesticBuildingTypeIntegerHashMap.get(domesticBuilding.getType());
            if (integer != null) {
                domesticBuilding.setAmount(domesticBuilding.getAmount() + integer);
                domesticBuildingRepository.update(domesticBuilding);
            }
        }
    }
}
