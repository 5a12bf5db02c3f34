/*
 * Keeps the player's research levels for the military, food and fossil industries, plus a queue of
 * research jobs, in a lazily created singleton that loads both from repositories on its first
 * getInstance call. startResearch keeps one queue item per industry type and sets its duration
 * from the current level. As a game-controller observer, dayChangedEvent counts each active item
 * down by one day. When an item reaches zero, endZeroDay raises the level, refreshes building
 * queue durations when the building bonus steps up, persists the item and the research record, and
 * refreshes the research fragment. The coefficient getters turn levels into multipliers rounded to
 * two decimals.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.fragments.MissionResearchFragment;
import com.garvavo.kievanrus.models.DomesticBuildingQueueItem;
import com.garvavo.kievanrus.models.FossilBuildingQueueItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.Research;
import com.garvavo.kievanrus.models.ResearchQueueItem;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.repository.ResearchRepository;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ResearchController implements GameControllerObserver {

    /**
     * Shared instance; reset clears it so the next getInstance builds a new controller and reloads
     * from the repositories.
     */
    private static ResearchController ourInstance;
    private Research research;
    private List<ResearchQueueItem> researchQueue;

    public static ResearchController getInstance() {
        if (ourInstance == null) {
            ourInstance = new ResearchController();
        }
        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }

    private ResearchController() {
        // When nothing is stored yet, all three levels start at zero and are saved at once, so
        // later loads find a record.
        research = new ResearchRepository().load();
        if (research == null) {
            research = new Research();
            research.setFoodLevel(0);
            research.setFossilLevel(0);
            research.setMilitaryLevel(0);
            new ResearchRepository().save(research);
        }

        // Loads the research items of the player's country; a null or empty result is replaced by
        // a new ArrayList, so startResearch can always add to it.
        List<ResearchQueueItem> list = (List<ResearchQueueItem>) new QueueItemRepository().listAll("COUNTRY_ID",
                PlayerCountry.getInstance().getId(), QueueItemType.RESEARCH);
        researchQueue = list;
        if (list == null || list.size() == 0) {
            researchQueue = new ArrayList<>();
        }
    }

    public Research getResearch() {
        return research;
    }

    public List<ResearchQueueItem> getResearchQueue() {
        return researchQueue;
    }

    /**
     * Only an item with amount at least one counts as running; a finished item (amount 0) or a
     * missing type gives 0.
     */
    public int getDaysLeftForType(IndustryType industryType) {

        for (ResearchQueueItem researchQueueItem : researchQueue) {
            if (researchQueueItem.getType() == industryType && researchQueueItem.getAmount().compareTo(BigInteger.ONE) >= 0) {

                return researchQueueItem.getDaysLeft().intValue();
            }
        }

        return 0;
    }

    /**
     * Returns the first item of the type whatever its amount, or null when the queue has none.
     */
    public ResearchQueueItem getResearchByType(IndustryType industryType) {

        for (ResearchQueueItem researchQueueItem : researchQueue) {
            if (researchQueueItem.getType() == industryType) {
                return researchQueueItem;
            }
        }

        return null;
    }

    /**
     * Gives an empty string both when the type has no item and when its days left are zero;
     * otherwise CalendarController formats the remaining days.
     */
    public String getEndDate(IndustryType type) {
        for (ResearchQueueItem research : researchQueue) {
            if (research.getType().equals(type)) {
                BigInteger daysLeft = research.getDaysLeft();
                if (daysLeft.equals(BigInteger.ZERO)) {
                    return "";
                }
                return CalendarController.getInstance().getFormatTime(daysLeft);
            }
        }
        return "";
    }

    public int getFoodLevel() {
        return research.getFoodLevel();
    }

    public int getFossilLevel() {
        return research.getFossilLevel();
    }

    public int getMilitaryLevel() {
        return research.getMilitaryLevel();
    }

    public int getLevelForType(IndustryType industryType) {
        return research.getLevelForType(industryType);
    }

    /**
     * Adds 0.1 per military level to one, e.g. level 3 sums to about 0.3 as a double, becomes
     * about 1.3, and setScale with HALF_UP turns it into 1.30.
     */
    public BigDecimal getMilitaryCoeff() {
        BigDecimal result = BigDecimal.ONE;
        int level = getMilitaryLevel();
        double coeff = 0.0;
        for (int i = 1; i <= level; i++) {
            coeff += 0.1;
        }
        BigDecimal add = new BigDecimal(coeff);
        add = add.add(BigDecimal.ONE);
        result = result.multiply(add);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Integer halving means only every second food level counts: level 5 gives 2 steps, so 1.20;
     * level 1 gives 0 steps, so 1.00.
     */
    public BigDecimal getFoodCoeff() {
        BigDecimal result = BigDecimal.ONE;
        int level = getFoodLevel() / 2;
        double coeff = 0.0;
        for (int i = 1; i <= level; i++) {
            coeff += 0.1;
        }
        BigDecimal add = new BigDecimal(coeff);
        add = add.add(BigDecimal.ONE);
        result = result.multiply(add);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Same halving as the food coefficient, applied to the fossil level.
     */
    public BigDecimal getFossilCoeff() {
        BigDecimal result = BigDecimal.ONE;
        int level = getFossilLevel() / 2;
        double coeff = 0.0;
        for (int i = 1; i <= level; i++) {
            coeff += 0.1;
        }
        BigDecimal add = new BigDecimal(coeff);
        add = add.add(BigDecimal.ONE);
        result = result.multiply(add);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Rounds the half up instead: level 1 gives 1 step (1.10), level 2 also 1.10, and level 3
     * gives 1.20, so the building bonus rises at odd levels while the production bonus rises at
     * even ones.
     */
    public BigDecimal getFoodBuildingCoeff() {
        BigDecimal result = BigDecimal.ONE;
        int level = (getFoodLevel() + 1) / 2;
        double coeff = 0.0;
        for (int i = 1; i <= level; i++) {
            coeff += 0.1;
        }
        BigDecimal add = new BigDecimal(coeff);
        add = add.add(BigDecimal.ONE);
        result = result.multiply(add);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Same rounding as the food building coefficient, applied to the fossil level.
     */
    public BigDecimal getFossilBuildingCoeff() {
        BigDecimal result = BigDecimal.ONE;
        int level = (getFossilLevel() + 1) / 2;
        double coeff = 0.0;
        for (int i = 1; i <= level; i++) {
            coeff += 0.1;
        }
        BigDecimal add = new BigDecimal(coeff);
        add = add.add(BigDecimal.ONE);
        result = result.multiply(add);
        return result.setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Duration grows with the current level: level 0 takes 5 days, level 2 takes 15.
     */
    public void startResearch(IndustryType industryType) {
        int daysLeft = 5 * (getLevelForType(industryType) + 1);

        boolean updated = false;

        ResearchQueueItem researchQueueItem = null;
        // Reuses the existing item of this type by resetting its amount to one and its days, so
        // this method never adds a second item for a type.
        for (Iterator<ResearchQueueItem> iterator = researchQueue.iterator(); iterator.hasNext(); ) {
            researchQueueItem = iterator.next();
            if (researchQueueItem.getType() == industryType) {
                researchQueueItem.setAmount(BigInteger.ONE);
                researchQueueItem.setDaysLeft(BigInteger.valueOf(daysLeft));
                updated = true;
                break;
            }
        }

        // A new item is saved before it is appended; a reused item is only updated.
        if (!updated) {
            researchQueueItem = new ResearchQueueItem(industryType, BigInteger.ONE, BigInteger.valueOf(daysLeft), PlayerCountry.getInstance().getId());
            researchQueueItem.setCountryId(PlayerCountry.getInstance().getId());
            new QueueItemRepository().save(researchQueueItem, QueueItemType.RESEARCH);
            researchQueue.add(researchQueueItem);

        } else {
            new QueueItemRepository().update(researchQueueItem);
        }
    }

    /**
     * Food and fossil levels also make their resource controllers recalculate bonuses, while a
     * military level only changes the number. The research record is not saved here; endZeroDay
     * saves it afterwards.
     */
    public void incLevel(IndustryType itemType) {
        switch (itemType) {
            case MILITARY:
                research.setMilitaryLevel(research.getMilitaryLevel() + 1);
                break;
            case FOOD:
                research.setFoodLevel(research.getFoodLevel() + 1);
                DomesticResourcesController.getInstance().recalculateBonus();
                break;
            case FOSSIL:
                research.setFossilLevel(research.getFossilLevel() + 1);
                FossilResourcesController.getInstance().recalculateBonus();
                break;
            default:
                break;
        }
    }

    /**
     * Runs after incLevel, so the level read here is already the new one. The parity check passes
     * when the new level is odd, which is exactly when (level + 1) / 2 in the building coefficient
     * grows. For example, a fossil level going from 2 to 3 moves that coefficient from 1.10 to
     * 1.20, so every queued building's days are recomputed and sent to the database.
     */
    private void updateFactoryBuildingQueues(IndustryType itemType) {
        FossilBuildingController fossilBuildingController = GameEngineController.getInstance().getFossilBuildingController();
        DomesticBuildingController domesticBuildingController = GameEngineController.getInstance().getDomesticBuildingController();
        if (itemType.equals(IndustryType.FOSSIL)) {
            if ((getFossilLevel() + 1) % 2 == 0) {
                List<FossilBuildingQueueItem> fossilBuildingQueueItems = fossilBuildingController.getFossilBuildingQueueItems();
                for (int i = fossilBuildingQueueItems.size() - 1; i >= 0; i--) {
                    FossilBuildingQueueItem fossilBuildingQueueItem = fossilBuildingQueueItems.get(i);
                    fossilBuildingQueueItem.setDaysLeft(fossilBuildingController.calculateDays(fossilBuildingQueueItem.getType(), fossilBuildingQueueItem.getAmount()).toBigInteger());
                    GameEngineController.addUpdateToDB(fossilBuildingQueueItem);
                }
            }
        }
        if (itemType.equals(IndustryType.FOOD)) {
            if ((getFoodLevel() + 1) % 2 == 0) {
                List<DomesticBuildingQueueItem> domesticBuildingQueueItems = domesticBuildingController.getDomesticBuildingQueueItems();
                for (int i = domesticBuildingQueueItems.size() - 1; i >= 0; i--) {
                    DomesticBuildingQueueItem domesticBuildingQueueItem = domesticBuildingQueueItems.get(i);
                    domesticBuildingQueueItem.setDaysLeft(domesticBuildingController.calculateDays(domesticBuildingQueueItem.getType(), domesticBuildingQueueItem.getAmount()).toBigInteger());
                    GameEngineController.addUpdateToDB(domesticBuildingQueueItem);
                }
            }
        }
    }

    /**
     * Skips items whose amount and days are both zero.
     */
    @Override
    public synchronized void dayChangedEvent(Date date) {
        for (ResearchQueueItem researchQueueItem : researchQueue) {
            if (researchQueueItem.getAmount().compareTo(BigInteger.ZERO) > 0 || researchQueueItem.getDaysLeft().compareTo(BigInteger.ZERO) > 0) {
                // An item with amount zero but days remaining is cleared to zero days and saved,
                // without raising any level.
                if (researchQueueItem.getAmount().equals(BigInteger.ZERO) && !researchQueueItem.getDaysLeft().equals(BigInteger.ZERO)) {
                    researchQueueItem.setDaysLeft(BigInteger.ZERO);
                    new DatabaseRepositoryImpl().update(researchQueueItem);
                } else {

                    // Subtracts one day and clamps at zero, so an item with amount one and zero
                    // days also completes on this tick. Only the clearing path and the completion
                    // path write the item to the database; an ordinary decrement stays in memory.
                    BigInteger daysLeft = researchQueueItem.getDaysLeft();
                    daysLeft = daysLeft.subtract(BigInteger.ONE);
                    if (daysLeft.compareTo(BigInteger.ZERO) <= 0) {
                        daysLeft = BigInteger.ZERO;
                    }
                    researchQueueItem.setDaysLeft(daysLeft);
                    if (researchQueueItem.getDaysLeft().compareTo(BigInteger.ZERO) == 0) {
                        endZeroDay(researchQueueItem);
                    }
                }
            }
        }
    }

    /**
     * Raises the level before the building queues are updated so their parity check sees the new
     * level. Dropping the amount to zero makes the item inactive for dayChangedEvent and
     * getDaysLeftForType. With a null item no state changes, but the fragment is still refreshed.
     */
    public void endZeroDay(ResearchQueueItem researchQueueItem) {
        if (researchQueueItem != null) {
            incLevel(researchQueueItem.getType());
            updateFactoryBuildingQueues(researchQueueItem.getType());
            researchQueueItem.setAmount(researchQueueItem.getAmount().subtract(BigInteger.ONE));
            researchQueueItem.setDaysLeft(BigInteger.ZERO);
            new DatabaseRepositoryImpl().update(researchQueueItem);
            new DatabaseRepositoryImpl().update(research);
        }
        UpdatesListener.updateFrag(MissionResearchFragment.class);
    }
}
