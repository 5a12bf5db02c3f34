/*
 * Keeps the player's queue of fossil buildings under construction and prices, charges and refunds
 * those buildings. The queue is a lazily created singleton loaded from the queue repository for
 * the player's country. Adding to the queue merges into the item already held for that type,
 * summing its amount and rounded days. Each day change counts days left down and finishes one
 * building when the remaining days fall to the time needed for one fewer. calculateDays turns an
 * amount into days using research, law and officer coefficients. Finished or cancelled items stay
 * in the list with amount and days set to zero.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.ProductionFossilFragment;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.FossilBuildingQueueItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.FossilBuildingRepository;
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

public class FossilBuildingController implements GameControllerObserver {

    /**
     * Cleared by reset(), so the next getInstance() reloads the queue from the repository using
     * the player's country id at that time.
     */
    private static FossilBuildingController ourInstance;
    /**
     * Lookups by type scan this list in order and use the first item whose type matches.
     */
    private List<FossilBuildingQueueItem> fossilBuildingQueueItems;

    private FossilBuildingController(int countryId) {
        // The repository field initializer runs before this constructor body, so it is already set
        // even though it is declared further down.
        List<FossilBuildingQueueItem> listFossil = (List<FossilBuildingQueueItem>) repository.listAll("COUNTRY_ID", countryId, QueueItemType.FOSSIL_BUILDING);
        // A null result falls back to an empty list, so later loops need no null checks.
        if (listFossil != null) {
            fossilBuildingQueueItems = listFossil;
        } else {
            fossilBuildingQueueItems = new ArrayList<>();
        }
    }

    /**
     * The country id is read only when the instance is first created; a later country change needs
     * reset() to take effect.
     */
    public static FossilBuildingController getInstance() {
        if (ourInstance == null) {
            ourInstance = new FossilBuildingController(PlayerCountry.getInstance().getId());
        }
        return ourInstance;
    }

    /**
     * Only clears the static reference; callers still holding the old instance keep using its
     * list.
     */
    public void reset() {
        ourInstance = null;
    }

    private QueueItemRepository repository = new QueueItemRepository();
    /**
     * Returns the field itself, so callers see and can change the live queue.
     */
    public List<FossilBuildingQueueItem> getFossilBuildingQueueItems() {
        return fossilBuildingQueueItems;
    }

    public FossilBuildingQueueItem getFossilBuildingQueueItem(FossilBuildingType type) {
        for (FossilBuildingQueueItem item : fossilBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same result as getQueueSize: the amount still queued for the type, or zero when no item
     * exists.
     */
    public BigInteger getFossilBuildingQueueItemsByType(FossilBuildingType type) {
        for (FossilBuildingQueueItem item : fossilBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item.getAmount();
            }
        }
        return BigInteger.ZERO;
    }

    /**
     * Only schedules; resources are handled by consumeResources and calculateAffordable, which the
     * caller uses. Days are computed for the added amount alone and added on top of the existing
     * item's days.
     */
    public void addBuildingToQueue(FossilBuildingType type, BigInteger amount) {
        FossilBuildingQueueItem item = getBuildingByType(type);
        BigDecimal days = calculateDays(type, amount);
        BigInteger daysRounded;

        // Days below one become one. Otherwise half-up rounding applies, e.g. 14.4 gives 14 and
        // 14.5 gives 15.
        if (days.compareTo(BigDecimal.ONE) < 0) {
            daysRounded = BigInteger.ONE;
        } else {
            daysRounded = days.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger();
        }

        // A new item is saved through the queue repository and appended to the list. An existing
        // item is updated in place through DatabaseRepositoryImpl.
        if (item == null) {
            item = new FossilBuildingQueueItem(type, amount, daysRounded, PlayerCountry.getInstance().getId());
            repository.save(item, QueueItemType.FOSSIL_BUILDING);
            fossilBuildingQueueItems.add(item);
        } else {
            item.setAmount(item.getAmount().add(amount));
            item.setDaysLeft(item.getDaysLeft().add(daysRounded));
            new DatabaseRepositoryImpl().update(item);
        }
    }

    private FossilBuildingQueueItem getBuildingByType(FossilBuildingType type) {
        for (FossilBuildingQueueItem item : fossilBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item;
            }
        }
        return null;
    }

    public BigInteger getQueueSize(FossilBuildingType type) {
        for (FossilBuildingQueueItem item : fossilBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item.getAmount();
            }
        }
        return BigInteger.ZERO;
    }

    /**
     * Returns an empty string when the type has no item or its days left are zero. Otherwise
     * CalendarController formats the date daysLeft from now.
     */
    public String getEndDate(FossilBuildingType type) {
        for (FossilBuildingQueueItem item : fossilBuildingQueueItems) {
            if (item.getType().equals(type)) {
                BigInteger daysLeft = item.getDaysLeft();
                if (daysLeft.equals(BigInteger.ZERO)) {
                    return "";
                } else {
                    return CalendarController.getInstance().getFormatTime(daysLeft);
                }
            }
        }
        return "";
    }

    public BigInteger getDaysLeft(FossilBuildingType type) {
        for (FossilBuildingQueueItem item : fossilBuildingQueueItems) {
            if (item.getType().equals(type)) {
                return item.getDaysLeft();
            }
        }
        return BigInteger.ZERO;
    }

    /**
     * Refunds the caller-given amount, which need not equal the queued amount, then zeroes the
     * type's queue item.
     */
    public void removeBuildingsFromQueue(FossilBuildingType type, BigInteger amount) {
        restoreOfResources(type, amount);
        removeAllFromQueue(type);
    }

    /**
     * Player resources are keyed by the name of the building type that produces them: wood under
     * SAWMILL and stone under QUARRY. Gold is keyed under OtherResourceType.GOLD.
     */
    private void restoreOfResources(FossilBuildingType type, BigInteger amount) {
        PlayerCountry pc = PlayerCountry.getInstance();

        pc.addResourcesByType(String.valueOf(FossilBuildingType.SAWMILL), calculateWoodNeeded(type, amount));
        pc.addResourcesByType(String.valueOf(FossilBuildingType.QUARRY), calculateStoneNeeded(type, amount));
        pc.addResourcesByType(String.valueOf(OtherResourceType.GOLD), new BigDecimal(calculateGoldNeeded(type, amount)));
    }

    /**
     * Takes the wood, stone and gold of amount buildings from the player; the reverse of
     * restoreOfResources.
     */
    public void consumeResources(FossilBuildingType type, BigInteger amount) {
        PlayerCountry pc = PlayerCountry.getInstance();

        // Uses the same string keys as restoreOfResources. Gold is converted from its integer cost
        // to BigDecimal.
        pc.decResourcesByType(String.valueOf(FossilBuildingType.SAWMILL), calculateWoodNeeded(type, amount));
        pc.decResourcesByType(String.valueOf(FossilBuildingType.QUARRY), calculateStoneNeeded(type, amount));
        pc.decResourcesByType(String.valueOf(OtherResourceType.GOLD), new BigDecimal(calculateGoldNeeded(type, amount)));
    }

    /**
     * Checks wood, then stone, then gold, and stops at the first resource the player lacks.
     */
    public boolean calculateAffordable(FossilBuildingType type, BigInteger amount) {
        PlayerCountry pc = PlayerCountry.getInstance();
        return pc.getHaveResourcesByType(FossilBuildingType.SAWMILL, calculateWoodNeeded(type, amount))
                && pc.getHaveResourcesByType(FossilBuildingType.QUARRY, calculateStoneNeeded(type, amount))
                && pc.getHaveResourcesByType(OtherResourceType.GOLD, new BigDecimal(calculateGoldNeeded(type, amount)));
    }

    /**
     * The most buildings the player's stock pays for: the smallest floor(stock / cost) over the
     * resources the building costs, e.g. 2500 stone at 1100 and 70 gold at 20 give min(2, 3) = 2.
     */
    public BigDecimal calculateMaxAmount(FossilBuildingType type) {
        BigDecimal max = BigDecimal.ZERO;
        // The first cost entry sets the starting minimum, so a type with no cost entries returns
        // zero. A zero unit cost makes divide throw ArithmeticException.
        boolean first = true;
        for (Map.Entry<Enum, BigDecimal> cost : FossilBuildFactory.costBuild(type).getCostBuild().entrySet()) {
            BigDecimal affordable = PlayerCountry.getInstance().getResourcesByType(cost.getKey())
                    .divide(cost.getValue(), 0, BigDecimal.ROUND_FLOOR);
            if (first || affordable.compareTo(max) < 0) {
                max = affordable;
                first = false;
            }
        }
        return max;
    }

    /**
     * Scales each item's days left by factoryCoeff. For example, 10 days at 1.25: 10 × 0.25 = 2.5
     * rounds up to 3, leaving 7. At 0.8: 10 × -0.2 = -2, so days rise to 12. The result is then
     * bounded as shown below.
     */
    public void changeDaysLeft(BigDecimal factoryCoeff) {
        for (FossilBuildingQueueItem it : fossilBuildingQueueItems) {
            // Skips emptied items so their zero days are not pushed back up to a minimum.
            if (it.getAmount().equals(BigInteger.ZERO)) continue;
            BigInteger numberDays = calculateDays(it.getType(), it.getAmount()).toBigInteger();
            BigInteger daysLeft = it.getDaysLeft();
            BigDecimal factory = new BigDecimal(daysLeft)
                    .multiply(factoryCoeff.subtract(BigDecimal.ONE)).setScale(0, BigDecimal.ROUND_UP);
            BigInteger now = daysLeft.subtract(factory.toBigInteger());
            // The lower bound is one day per building. The upper bound is the full calculateDays
            // for the amount, truncated to whole days.
            if (now.compareTo(it.getAmount()) < 0) now = it.getAmount();
            if (now.compareTo(numberDays) > 0) now = numberDays;
            it.setDaysLeft(now);
            UpdatesListener.updateFrag(ProductionFossilFragment.class);
        }
    }

    @Override
    public synchronized void dayChangedEvent(Date currentDate) {
        // Runs backwards, but no items are removed during the loop.
        for (int i = fossilBuildingQueueItems.size() - 1; i >= 0; i--) {
            FossilBuildingQueueItem it = fossilBuildingQueueItems.get(i);
            // Items with zero amount and zero days are finished and left untouched.
            if (it.getAmount().equals(BigInteger.ZERO) && it.getDaysLeft().equals(BigInteger.ZERO)) continue;
            // An empty item that still has days is reset to zero and persisted instead of being
            // counted down.
            if (it.getAmount().equals(BigInteger.ZERO) && !it.getDaysLeft().equals(BigInteger.ZERO)) {    // fixing the incorrect date
                it.setDaysLeft(BigInteger.ZERO);
                new DatabaseRepositoryImpl().update(it);
                continue;
            }
            BigInteger daysLeft = it.getDaysLeft();
            BigInteger one = BigInteger.ONE;
            // Counts one day off, never going below zero.
            daysLeft = daysLeft.subtract(one);
            if (daysLeft.compareTo(BigInteger.ZERO) <= 0) daysLeft = BigInteger.ZERO;  // fixing the incorrect date
            it.setDaysLeft(daysLeft);

            // Time that would remain if one fewer building were queued. For 10 days per building
            // and no modifiers, 3 queued start at 30 days. When days left reach calculateDays(2) =
            // 20, one is built. The next comparison is against 10, then 0. At most one building
            // per item finishes per day.
            BigDecimal days = calculateDays(it.getType(), it.getAmount().subtract(one));//need for compare
            // Built from the string form so it can be compared with the BigDecimal days.
            BigDecimal left = new BigDecimal(String.valueOf(it.getDaysLeft()));

            if (left.compareTo(days) <= 0) {
                KievanLog.main("FossilBuildingController -> built " + it.getType());
                PlayerCountry pc = PlayerCountry.getInstance();
                // The finished building goes into the player's stock before the queued amount is
                // reduced.
                pc.getFossilBuildingByType(it.getType()).addBuildings(1L);

                Context context = GameEngineController.getContext();
                // The message is formatted with the localized name that StringsFactory maps for
                // the building type.
                GameEngineController.getInstance().getNewsController().addNews(
                        context.getString(R.string.news_military_building_complete,
                                context.getString(StringsFactory.getProductionBuild(String.valueOf(it.getType())))),
                        100);

                it.setAmount(it.getAmount().subtract(one));
            }
        }
        // The fragment is refreshed once after all items are processed.
        UpdatesListener.updateFrag(ProductionFossilFragment.class);
    }

    /**
     * Unit cost from the build factory times amount. Stone and gold are computed the same way.
     */
    public BigDecimal calculateWoodNeeded(FossilBuildingType type, BigInteger amount) {
        return FossilBuildFactory.costBuild(type).getCost(FossilBuildingType.SAWMILL).multiply(new BigDecimal(amount));
    }

    public BigDecimal calculateStoneNeeded(FossilBuildingType type, BigInteger amount) {
        return FossilBuildFactory.costBuild(type).getCost(FossilBuildingType.QUARRY).multiply(new BigDecimal(amount));
    }

    public BigInteger calculateGoldNeeded(FossilBuildingType type, BigInteger amount) {
        // Gold unit cost is truncated to a whole number before multiplying, e.g. 20.7 for 3
        // buildings gives 60.
        return FossilBuildFactory.costBuild(type).getCost(OtherResourceType.GOLD).toBigInteger().multiply(amount);
    }

    /**
     * For example, 2 buildings at 10 days each with science 1.25, laws 1.1 and officers 1.0: 20 /
     * 1.25 = 16.00, then 16 - 1.6 = 14.40, which becomes 14.4. The floor is one day per building.
     * A zero science coefficient makes divide throw.
     */
    public BigDecimal calculateDays(FossilBuildingType type, BigInteger amount) {
        BigDecimal modifierScience = GameEngineController.getInstance().getResearchController().getFossilBuildingCoeff();
        BigDecimal modifierLaws = GameEngineController.getInstance().getLawsController().getFactoriesMinesBuildCoeff();
        BigDecimal modifierOfficers = OfficersController.getInstance().getBuildSpeedCoeff();

        BigDecimal bdAmount = new BigDecimal(amount);

        BigDecimal days = bdAmount
                .multiply(BigDecimal.valueOf(FossilBuildFactory.getDays(type)))
                .divide(modifierScience, 2, BigDecimal.ROUND_DOWN);

        // A coefficient above one shortens the time by its excess fraction; one below one
        // lengthens it.
        days = days.subtract(days.multiply(modifierLaws.subtract(BigDecimal.ONE)));
        days =  days.subtract(days.multiply(modifierOfficers.subtract(BigDecimal.ONE)));

        days = days.setScale(1, BigDecimal.ROUND_HALF_UP);

        return days.compareTo(bdAmount) > 0 ? days : bdAmount;

    }

    /**
     * Zeroes the type's nonzero items and persists them without any refund. The items stay in the
     * list.
     */
    public void removeAllFromQueue(FossilBuildingType type) {
        for (int i = fossilBuildingQueueItems.size() - 1; i >= 0; i--) {
            FossilBuildingQueueItem it = fossilBuildingQueueItems.get(i);
            if (it.getAmount().equals(BigInteger.ZERO)) continue;
            if (it.getType().equals(type)) {
                it.setAmount(BigInteger.ZERO);
                it.setDaysLeft(BigInteger.ZERO);
                new DatabaseRepositoryImpl().update(it);
            }
        }
    }

    /**
     * Only building types present in the map change, and each changed building is persisted. A
     * missing or null entry leaves that type as it is.
     */
    public void addFossilBuildings(HashMap<FossilBuildingType, Integer> buildings) {
        PlayerCountry pc  = PlayerCountry.getInstance();
        List<FossilBuilding> fossilBuildings = pc.getFossilBuildings();
        for (FossilBuilding fossilBuilding : fossilBuildings) {
            Integer amount = buildings.get(fossilBuilding.getType());
            if (amount != null) {
                long newAmount = fossilBuilding.getAmount() + amount;
                fossilBuilding.setAmount(newAmount);
                new FossilBuildingRepository().update(fossilBuilding);
            }
        }
    }

    /**
     * Sets the built count to zero with no refund.
     */
    public void removeAllBuilding(FossilBuildingType type) {
        PlayerCountry country = PlayerCountry.getInstance();
        country.getFossilBuildingByType(type).setAmount(0L);
        new FossilBuildingRepository().update(country.getFossilBuildingByType(type));
    }

    /**
     * Refunds the full cost of everything queued for the type at current prices, then clears the
     * queue for that type.
     */
    public void removeAllFromQueueWithCompensation(FossilBuildingType type) {
        PlayerCountry country = PlayerCountry.getInstance();
        BigInteger queue = getQueueSize(type);
        BigInteger buildingGold = calculateGoldNeeded(type, queue);
        BigDecimal buildingStone = calculateStoneNeeded(type, queue);
        BigDecimal buildingWood = calculateWoodNeeded(type, queue);
        country.setResourcesByType(OtherResourceType.GOLD, country.getResourcesByType(OtherResourceType.GOLD).add(new BigDecimal(buildingGold)));
        country.setResourcesByType(FossilBuildingType.QUARRY, country.getResourcesByType(FossilBuildingType.QUARRY).add(buildingStone));
        country.setResourcesByType(FossilBuildingType.SAWMILL, country.getResourcesByType(FossilBuildingType.SAWMILL).add(buildingWood));
        removeAllFromQueue(type);
    }

    /**
     * Refunds the current cost of every built building of the type, then sets the count to zero
     * and persists it.
     */
    public void removeAllBuildingsWithCompensation(FossilBuildingType type) {
        PlayerCountry country = PlayerCountry.getInstance();
        BigInteger all = BigInteger.valueOf(country.getFossilBuildingByType(type).getAmount());
        country.addResourcesByType(String.valueOf(FossilBuildingType.SAWMILL), calculateWoodNeeded(type, all));
        country.addResourcesByType(String.valueOf(FossilBuildingType.QUARRY), calculateStoneNeeded(type, all));
        country.addResourcesByType(String.valueOf(OtherResourceType.GOLD), new BigDecimal(calculateGoldNeeded(type, all)));

        country.getFossilBuildingByType(type).setAmount(0L);
        new FossilBuildingRepository().update(country.getFossilBuildingByType(type));
    }
}
