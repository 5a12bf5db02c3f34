/*
 * Keeps the player country's queue of military buildings under construction, one item per building
 * type, each holding how many buildings remain and the days left for all of them. Items are loaded
 * from the queue repository for the player's country when the singleton is first built, and
 * written back on change. addBuildingToQueue turns an order into days with calculateDays, which
 * applies the officers' build-speed coefficient. On each day change dayChangedEvent counts days
 * down and finishes one building whenever the days left fall to what the rest of the queue needs,
 * then reports it through news and fragment updates.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.ArmyBuildingQueueItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.ArmyBuildingRepository;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ArmyBuildingController implements GameControllerObserver {

    /**
     * Items for the player country; emptied items stay here with zero amount instead of being
     * removed.
     */
    private List<ArmyBuildingQueueItem> armyBuildingQueueItems;
    private QueueItemRepository repository = new QueueItemRepository();

    private static ArmyBuildingController ourInstance;

    /**
     * Loads the queue for whichever country PlayerCountry holds at first call; reset drops it so
     * the next call reloads.
     */
    public static ArmyBuildingController getInstance() {
        if (ourInstance == null) {
            ourInstance = new ArmyBuildingController(PlayerCountry.getInstance().getId());
        }
        return ourInstance;
    }

    private ArmyBuildingController(int id) {
        // A null result becomes an empty list, so later loops need no null check.
        armyBuildingQueueItems = (List<ArmyBuildingQueueItem>) repository.listAll("COUNTRY_ID", id, QueueItemType.ARMY_BUILDING);
        if (armyBuildingQueueItems == null) {
            armyBuildingQueueItems = new ArrayList<>();
        }
    }

    public void reset() {
        ourInstance = null;
    }

    /**
     * Orders of one type merge into one item by adding amounts and days. Days are at least one,
     * otherwise rounded half up. Example: 3 buildings needing 4.5 days give 5 days; on an item
     * holding 2 buildings and 6 days this makes 5 buildings and 11 days.
     */
    public void addBuildingToQueue(ArmyBuildType armyBuildType, BigInteger inputAmount) {
        ArmyBuildingQueueItem armyBuildingQueueItem = getBuildingByType(armyBuildType);
        BigDecimal count = calculateDays(armyBuildType, inputAmount);
        BigInteger daysLeft;
        if (count.compareTo(BigDecimal.ONE) < 0) {
            daysLeft = BigInteger.ONE;
        } else {
            daysLeft = count.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger();
        }
        if (armyBuildingQueueItem == null) {
            ArmyBuildingQueueItem item = new ArmyBuildingQueueItem(armyBuildType, inputAmount, daysLeft, PlayerCountry.getInstance().getId());
            repository.save(item, QueueItemType.ARMY_BUILDING);
            armyBuildingQueueItems.add(item);
        } else {
            armyBuildingQueueItem.setAmount(armyBuildingQueueItem.getAmount().add(inputAmount));
            armyBuildingQueueItem.setDaysLeft(armyBuildingQueueItem.getDaysLeft().add(daysLeft));
            new DatabaseRepositoryImpl().update(armyBuildingQueueItem);
        }
    }

    /**
     * Rescales days left for a new speed coefficient: percent above one shortens, below one
     * lengthens. Example: 10 days at 1.2 lose 10 x 0.2 = 2, so 8; the result is then clamped
     * between the amount (one day per building) and the whole time calculateDays gives, truncated.
     */
    public void changeDaysLeft(BigDecimal percent) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getAmount().equals(BigInteger.ZERO)) {
                continue;
            }
            BigInteger daysLeft = item.getDaysLeft().subtract(new BigDecimal(item.getDaysLeft()).multiply(percent.subtract(BigDecimal.ONE)).setScale(0, BigDecimal.ROUND_UP).toBigInteger());
            if (daysLeft.compareTo(item.getAmount()) < 0) {
                daysLeft = item.getAmount();
            }
            BigInteger daysNeeded = calculateDays(item.getType(), item.getAmount()).toBigInteger();
            if (daysLeft.compareTo(daysNeeded) > 0) {
                daysLeft = daysNeeded;
            }
            item.setDaysLeft(daysLeft);
        }
    }

    public BigDecimal calculateDays(ArmyBuildType armyBuildType, BigInteger inputAmount) {
        // Total days are amount times the per-building time, reduced by the coefficient's excess
        // over one and kept to one decimal. Example: 4 buildings of 3 days at 1.25 give 12 - 3 =
        // 9.0. The result is never below the amount.
        BigDecimal days = ((new BigDecimal(inputAmount)).multiply(BigDecimal.valueOf(ArmyBuildingFactory.costBuild(armyBuildType).getTime())));
        BigDecimal bonus = OfficersController.getInstance().getBuildSpeedCoeff();
        BigDecimal result = new BigDecimal(days.toString()).subtract(days.multiply(bonus.subtract(BigDecimal.ONE))).setScale(1, RoundingMode.HALF_UP);
        if (result.compareTo(new BigDecimal(inputAmount)) <= 0) {
            result = new BigDecimal(inputAmount);
        }
        return result;
    }

    /**
     * Returns the first item of the type, or null; addBuildingToQueue merges into that item rather
     * than adding a second.
     */
    private ArmyBuildingQueueItem getBuildingByType(ArmyBuildType armyBuildType) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getType().equals(armyBuildType)) {
                return item;
            }
        }
        return null;
    }

    public BigInteger getQueueSize(ArmyBuildType armyBuildType) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getType().equals(armyBuildType)) {
                return item.getAmount();
            }
        }
        return BigInteger.ZERO;
    }

    /**
     * Empty string means no item of the type or no days left.
     */
    public String getEndDate(ArmyBuildType armyBuildType) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getType().equals(armyBuildType)) {
                BigInteger amount = item.getDaysLeft();
                if (amount.equals(BigInteger.ZERO)) {
                    return "";
                } else {
                    return CalendarController.getInstance().getFormatTime(amount);
                }
            }
        }
        return "";
    }

    /**
     * Zero when no item of the type exists.
     */
    public BigInteger getDaysLeft(ArmyBuildType armyBuildType) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getType().equals(armyBuildType)) {
                return item.getDaysLeft();
            }
        }
        return BigInteger.ZERO;
    }

    public BigInteger getArmyBuildingQueueItemsByType(ArmyBuildType type) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item.getAmount();
            }
        }
        return BigInteger.ZERO;
    }

    public ArmyBuildingQueueItem getArmyBuildingQueueItem(ArmyBuildType type) {
        for (ArmyBuildingQueueItem item : armyBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item;
            }
        }
        return null;
    }

    public List<ArmyBuildingQueueItem> getArmyBuildingQueueItems() {
        return armyBuildingQueueItems;
    }

    /**
     * Zeroes amount and days of the matching item and writes it back; items already at zero amount
     * are skipped, so they cause no write.
     */
    public void removeAllFromQueue(ArmyBuildType armyBuildType) {
        for (int i = armyBuildingQueueItems.size() - 1; i >= 0; i--) {
            ArmyBuildingQueueItem armyBuildingQueueItem = armyBuildingQueueItems.get(i);
            if (armyBuildingQueueItem.getAmount().equals(BigInteger.ZERO)) {
                continue;
            }
            if (armyBuildingQueueItem.getType().equals(armyBuildType)) {
                armyBuildingQueueItem.setAmount(BigInteger.ZERO);
                armyBuildingQueueItem.setDaysLeft(BigInteger.ZERO);
                new DatabaseRepositoryImpl().update(armyBuildingQueueItem);
            }
        }
    }

    /**
     * Gives back the whole cost of amount buildings, then zeroes the queue of this type.
     */
    public void removeUnitsFromQueue(ArmyBuildType armyBuildType, String amount) {
        PlayerCountry pc = PlayerCountry.getInstance();
        // Each cost entry is scaled by amount, which must parse as a decimal number.
        for (Map.Entry<Enum, BigDecimal> cost : ArmyBuildingFactory.costBuild(armyBuildType).getCostBuild().entrySet()) {
            pc.addResourcesByType(cost.getKey(), cost.getValue().multiply(new BigDecimal(amount)));
        }
        removeAllFromQueue(armyBuildType);
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        for (int i = armyBuildingQueueItems.size() - 1; i >= 0; i--) {
            ArmyBuildingQueueItem armyBuildingQueueItem = armyBuildingQueueItems.get(i);

            // Finished items stay in the list and are skipped.
            if (armyBuildingQueueItem.getAmount().equals(BigInteger.ZERO) && armyBuildingQueueItem.getDaysLeft().equals(BigInteger.ZERO)) {
                continue;
            }

            // An emptied queue that still has days has them cleared and its write queued.
            if (armyBuildingQueueItem.getAmount().equals(BigInteger.ZERO) && !armyBuildingQueueItem.getDaysLeft().equals(BigInteger.ZERO)) {
                armyBuildingQueueItem.setDaysLeft(BigInteger.ZERO);
                GameEngineController.addUpdateToDB(armyBuildingQueueItem);
                continue;
            }

            // Shipyards wait while the country has no sea access
            if (armyBuildingQueueItem.getType().equals(ArmyBuildType.SHIPYARD) && !PlayerCountry.getInstance().isSeaAccess()) {
                UpdatesListener.updateFrag(DraftBuildFragment.class);
                continue;
            }
            // Days never go below zero.
            BigInteger daysLeft = armyBuildingQueueItem.getDaysLeft().subtract(BigInteger.ONE);
            if (daysLeft.compareTo(BigInteger.ZERO) <= 0) {
                daysLeft = BigInteger.ZERO;
            }
            armyBuildingQueueItem.setDaysLeft(daysLeft);
            // One building is finished once the remaining days fit the rest of the queue
            BigDecimal time = calculateDays(armyBuildingQueueItem.getType(), armyBuildingQueueItem.getAmount().subtract(BigInteger.ONE));
            // Example: 3 buildings of 2 days with no bonus start at 6; on day 2, 4 days left fits
            // the 4.0 needed for 2 more, so one completes. With one building left the rest needs
            // 0, so it completes at zero days. At most one building per type finishes per day.
            if (new BigDecimal(String.valueOf(armyBuildingQueueItem.getDaysLeft())).compareTo(time) <= 0) {
                KievanLog.main("ArmyBuildingController -> built " + armyBuildingQueueItem.getType());
                ArmyBuilding armyBuilding = PlayerCountry.getInstance().getArmyBuildingByType(armyBuildingQueueItem.getType());
                armyBuilding.addBuildings(1);
                new ArmyBuildingRepository().update(armyBuilding);
                // A finished forge makes the draft controller recompute unit building times.
                if (armyBuildingQueueItem.getType().equals(ArmyBuildType.FORGE)) {
                    GameEngineController.getInstance().getDraftController().updateUnitBuildingTime();
                }
                Context context = GameEngineController.getContext();
                String news = context.getString(R.string.news_military_building_complete, GameEngineController.getString(StringsFactory.getArmyConstruction(armyBuildingQueueItem.getType())));
                NewsController.getInstance().addNews(news, 100);
                // The item is decremented and written only after the finished building is saved.
                armyBuildingQueueItem.setAmount(armyBuildingQueueItem.getAmount().subtract(BigInteger.ONE));
                UpdatesListener.updateFrag(DraftBuildFragment.class);
                new QueueItemRepository().update(armyBuildingQueueItem);
            }
        }
    }
}
