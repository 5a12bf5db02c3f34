/*
 * Keeps the player country's army recruitment queue, where each item holds how many units of one
 * type are still to be trained and how many days remain. addToQueue, removeFromQueue and the
 * cancel helpers change items in the cached list and persist them. calculateDays turns a per-unit
 * build time into days, using the drill speed coefficient and any army-build embargo.
 * dayChangedEvent runs once per game day: it counts the days down, hands finished units to
 * PlayerCountry, then counts down army maintenance and raises desertion events. The instance keeps
 * the list loaded for the current country until reset is called.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.models.ArmyUnitQueueItem;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DraftController implements GameControllerObserver {

    /**
     * Lazily created by getInstance for whichever country is the player's at that moment.
     */
    private static DraftController ourInstance;
	private QueueItemRepository repository = new QueueItemRepository();
	/**
	 * Items are looked up by type and the first match wins; addToQueue only creates an item when
	 * none exists for that type, so later additions stack onto it. Emptied items stay in the list
	 * with amount and days at zero.
	 */
	private List<ArmyUnitQueueItem> armyUnitQueueItems;

    private DraftController(int countryId) {
        // The repository returns the ARMY_UNIT queue rows whose COUNTRY_ID matches; a null result
        // becomes an empty list so every loop below can iterate without null checks.
        armyUnitQueueItems = (List<ArmyUnitQueueItem>) repository.listAll("COUNTRY_ID", countryId, QueueItemType.ARMY_UNIT);
        if (armyUnitQueueItems == null) {
            armyUnitQueueItems = new ArrayList<>();
        }
    }

    public static DraftController getInstance() {
        if (ourInstance == null) {
            ourInstance = new DraftController(PlayerCountry.getInstance().getId());
        }
        return ourInstance;
    }

    /**
     * Clears the shared instance, so the next getInstance call reloads the queue from the
     * repository for the then-current player country.
     */
    public void reset(){
        ourInstance = null;
    }

	public List<ArmyUnitQueueItem> getArmyUnitQueueItems() {
		return armyUnitQueueItems;
	}

	public BigInteger getArmyUnitsInQueue(ArmyUnitType type) {
		for (ArmyUnitQueueItem queue : armyUnitQueueItems) {
			if (queue.getType().equals(type)) {
				return queue.getAmount();
			}
		}
		return BigInteger.ZERO;
	}

    public ArmyUnitQueueItem getArmyUnitsQueueItem(ArmyUnitType type) {
        for (ArmyUnitQueueItem unitQueueItem : armyUnitQueueItems) {
            if (unitQueueItem.getType().equals(type)) {
                return unitQueueItem;
            }
        }
        return null;
    }

	/**
	 * Returns an empty string both when the type has no item and when its countdown is already at
	 * zero, so callers show nothing in either case.
	 */
	public String getFinishDate(ArmyUnitType type) {
		for (ArmyUnitQueueItem queueItem : armyUnitQueueItems) {
			if (queueItem.getType().equals(type)) {
				BigInteger days = queueItem.getDaysLeft();
				if (days.equals(BigInteger.ZERO)) {
					return "";
				}
				return CalendarController.getInstance().getFormatTime(days);
			}
		}
		return "";
	}

	public BigInteger getDaysLeft(ArmyUnitType type) {
		for (ArmyUnitQueueItem queue : armyUnitQueueItems) {
			if (queue.getType().equals(type)) {
				return queue.getDaysLeft();
			}
		}
		return BigInteger.ZERO;
	}

    @Override
    public synchronized void dayChangedEvent(Date time) {
        for (ArmyUnitQueueItem item : armyUnitQueueItems) {
            if (item.getAmount().equals(BigInteger.ZERO) && item.getDaysLeft().equals(BigInteger.ZERO)) {
                continue;
            }
            // An item emptied some other way but still counting is set to idle here and persisted,
            // so it is skipped on later days.
            if (item.getAmount().equals(BigInteger.ZERO) && !item.getDaysLeft().equals(BigInteger.ZERO)) {
                item.setDaysLeft(BigInteger.ZERO);
                new DatabaseRepositoryImpl().update(item);
                continue;
            }
            // warships are not built while the country has no sea access
            if (item.getType().equals(ArmyUnitType.WARSHIP) && (!PlayerCountry.getInstance().isSeaAccess())) {
                UpdatesListener.update(ArmyUnitUpdated.class);
                continue;
            }

            // The countdown never goes below zero; averageDays is the time for a single unit under
            // the current coefficient and embargo.
            BigInteger daysLeft = item.getDaysLeft().subtract(BigInteger.ONE);
            item.setDaysLeft(daysLeft.compareTo(BigInteger.ZERO) <= 0 ? BigInteger.ZERO : daysLeft);
            BigDecimal averageDays = calculateDays(ArmyUnitFactory.costBuild(item.getType()).getTime(), BigInteger.ONE);
            // On the last day every remaining unit is released at once, whatever the per-day rate,
            // so rounding in the daily batches cannot leave units behind.
            if (item.getDaysLeft().compareTo(BigInteger.ZERO) == 0) {
                PlayerCountry.getInstance().addArmyUnitByType(item.getType(), new BigDecimal(item.getAmount()));
                item.setAmount(BigInteger.ZERO);
                new QueueItemRepository().update(item);

            } else {
                BigInteger amountToBuild;
                // A unit that takes under a day gives several per day: with averageDays 0.25,
                // 1/0.25 gives 4 units a day; otherwise one unit a day.
                if (averageDays.compareTo(BigDecimal.ONE) < 0) {
                    amountToBuild = BigDecimal.ONE.divide(averageDays, 5, BigDecimal.ROUND_HALF_UP).toBigInteger();
                } else {
                    amountToBuild = BigInteger.ONE;
                }
                if (amountToBuild.compareTo(item.getAmount()) > 0) {
                    amountToBuild = item.getAmount();
                }
                // expectedDaysLeft is the days the rest would need after today's batch. Worked
                // example with coefficient 1 and no embargo: 10 units at 0.25 days each are queued
                // for 3 days. Day 1 leaves 2 days and expected calculateDays(6) 1.50 rounds to 2,
                // so 4 units go out. Day 2 leaves 1 and expected calculateDays(2) 0.50 rounds to
                // 1, so 4 more go out. Day 3 reaches zero and releases the last 2.
                BigInteger expectedDaysLeft = calculateDays(ArmyUnitFactory.costBuild(item.getType()).getTime(),
                        item.getAmount().subtract(amountToBuild)).setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger();
                // If more days remain than the rest needs, production is ahead of schedule and
                // nothing is released today.
                if (item.getDaysLeft().compareTo(expectedDaysLeft) > 0) {
                    continue;
                } else if (item.getDaysLeft().compareTo(expectedDaysLeft) < 0 && item.getAmount().compareTo(BigInteger.ONE) > 0) {
                    // Behind schedule with more than one unit left, the batch is doubled to catch
                    // up.
                    amountToBuild = amountToBuild.add(amountToBuild);
                }
                PlayerCountry.getInstance().addArmyUnitByType(item.getType(), new BigDecimal(amountToBuild));
                item.setAmount(item.getAmount().subtract(amountToBuild));
                new QueueItemRepository().update(item);
            }
        }
        // Screens listening for army unit updates are refreshed once after the whole queue pass,
        // not once per item.
        UpdatesListener.update(ArmyUnitUpdated.class);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        // The maintenance countdown only runs when the army count is non-zero and either it is
        // negative or maintenance still costs gold; otherwise the else branch recalculates
        // maintenance through PlayerCountry.
        if (playerCountry.getArmyCount().compareTo(BigDecimal.ZERO) != 0 &&
                (playerCountry.getArmyCount().compareTo(BigDecimal.ZERO) <= 0 || playerCountry.getMaintenanceGoldCost().compareTo(BigDecimal.ZERO) != 0)) {

            playerCountry.setMaintenanceDaysLeftArmy(playerCountry.getMaintenanceDaysLeftArmy() - 1);

            DesertionDialogType dialogType = null;

            // The counter may go negative, and the dialog is chosen by its distance from zero:
            // exactly 0 shows MAINTENANCE, 365 either side shows MASSIVE_DESERTION, and each 180
            // below zero (-180, -360) shows DESERTION. All other days raise no event.
            int abs = Math.abs(playerCountry.getMaintenanceDaysLeftArmy());
            if (abs == 0) {
                dialogType = DesertionDialogType.MAINTENANCE;
            } else if (abs == 365) {
                dialogType = DesertionDialogType.MASSIVE_DESERTION;
            } else if (abs % 180 == 0 && playerCountry.getMaintenanceDaysLeftArmy() < 0) {
                dialogType = DesertionDialogType.DESERTION;
            }

            if (dialogType != null) {
                GameEngineController.onEvent(EventType.DESERTION_ARMY,
                        new BundleUtil().type(dialogType.name()).get());
                UpdatesListener.updateFrag(MainActivity.class);
            }
        } else {
            PlayerCountry.getInstance().updateMaintenanceArmy();
            UpdatesListener.updateFrag(MainActivity.class);
        }
    }

	/**
	 * Takes a BigDecimal count but truncates it to whole units for both the stored amount and the
	 * time.
	 */
	public void addToQueue(ArmyUnitType type, BigDecimal number) {
        ArmyUnitQueueItem queueItem = getArmyUnitQueueItemByType(type);
		BigDecimal allUnitBuildingTime = calculateDays(ArmyUnitFactory.costBuild(type).getTime(), number.toBigInteger());
        if (queueItem == null) {
            // A new item gets at least one day and otherwise rounds partial days up. For 10 units
            // at 0.25 days each, 2.50 becomes 3.
            BigInteger unitBuildingDays = allUnitBuildingTime.compareTo(BigDecimal.ONE) < 0 ?
                    BigInteger.ONE : allUnitBuildingTime.setScale(0, BigDecimal.ROUND_UP).toBigInteger();
            queueItem = new ArmyUnitQueueItem(type, number.toBigInteger(), unitBuildingDays, PlayerCountry.getInstance().getId());
            repository.save(queueItem, QueueItemType.ARMY_UNIT);
            armyUnitQueueItems.add(queueItem);
		} else {
            // For an existing item the new batch's days, rounded up, are added to what is left, so
            // batches are built one after another rather than side by side.
            BigInteger days1 = allUnitBuildingTime.setScale(0, BigDecimal.ROUND_UP).toBigInteger();
            queueItem.setAmount(queueItem.getAmount().add(number.toBigInteger()));
            queueItem.setDaysLeft(queueItem.getDaysLeft().add(days1));
            new QueueItemRepository().update(queueItem);
        }
	}

	/**
	 * The item is zeroed and persisted instead of being taken out of the list, so dayChangedEvent
	 * skips it from then on.
	 */
	public void removeFromQueue(ArmyUnitType unitType) {
		ArmyUnitQueueItem queueItem = getArmyUnitQueueItemByType(unitType);
		if (queueItem != null) {
			queueItem.setAmount(BigInteger.ZERO);
			queueItem.setDaysLeft(BigInteger.ZERO);
            new QueueItemRepository().update(queueItem);
        }
	}

    /**
     * Gives back the whole cost of amount units, then zeroes the queue of this type.
     */
    public void removeUnitsFromQueue(ArmyUnitType type, String amount) {
        // The refund uses the amount passed in, parsed as a BigDecimal, multiplied by each
        // resource's per-unit cost, not the amount still held in the queue.
        PlayerCountry pc = PlayerCountry.getInstance();
        for (Map.Entry<Enum, BigDecimal> cost : ArmyUnitFactory.costBuild(type).getCostBuild().entrySet()) {
            pc.addResourcesByType(cost.getKey(), cost.getValue().multiply(new BigDecimal(amount)));
        }
        removeFromQueue(type);
    }

    /**
     * What amount units of this type take, in the order of the draft cancel dialog's rows:
     * shields, helmets, the weapon or ship, horses, people, wood, stone (as far as the type has
     * them), then the days to build them. A resource the type does not use counts 0.
     */
    public List<BigInteger> calculateResourcesAndTime(String amount, ArmyUnitType type) {
        List<Enum> resources;
        switch (type) {
            case SPEARMAN:
                resources = Arrays.<Enum>asList(MilitaryBuildingType.SHIELD, MilitaryBuildingType.HELMET, MilitaryBuildingType.SPEAR, PopulationSegmentType.WARRIORS);
                break;
            case ARCHER:
                resources = Arrays.<Enum>asList(MilitaryBuildingType.SHIELD, MilitaryBuildingType.HELMET, MilitaryBuildingType.BOW, PopulationSegmentType.WARRIORS);
                break;
            case HORSEMAN:
                resources = Arrays.<Enum>asList(MilitaryBuildingType.SHIELD, MilitaryBuildingType.HELMET, MilitaryBuildingType.SWORD, DomesticBuildingType.HORSES, PopulationSegmentType.WARRIORS);
                break;
            case WARSHIP:
                resources = Arrays.<Enum>asList(MilitaryBuildingType.SHIP, PopulationSegmentType.WARRIORS);
                break;
            case SIEGE_WEAPON:
                resources = Arrays.<Enum>asList(MilitaryBuildingType.SHIELD, MilitaryBuildingType.HELMET, MilitaryBuildingType.SWORD, PopulationSegmentType.WARRIORS, FossilBuildingType.SAWMILL, FossilBuildingType.QUARRY);
                break;
            default:
                resources = Arrays.<Enum>asList(MilitaryBuildingType.SHIELD, MilitaryBuildingType.HELMET, MilitaryBuildingType.SWORD, PopulationSegmentType.WARRIORS);
                break;
        }
        // amount must be an integer string for the BigInteger parse. The result has one entry per
        // listed resource plus the days, so SPEARMAN yields five values.
        BigInteger count = new BigInteger(amount);
        CostBuild cost = ArmyUnitFactory.costBuild(type);
        List<BigInteger> result = new ArrayList<>();
        for (Enum resource : resources) {
            // The per-unit cost is truncated to a whole number before it is multiplied by the
            // count.
            result.add(cost.getCost(resource).toBigInteger().multiply(count));
        }
        // The days are rounded up, matching the time addToQueue gives a new item.
        result.add(calculateDays(cost.getTime(), count).setScale(0, BigDecimal.ROUND_UP).toBigInteger());
        return result;
    }

    private ArmyUnitQueueItem getArmyUnitQueueItemByType(ArmyUnitType unitType) {
        for (ArmyUnitQueueItem unitQueue : armyUnitQueueItems) {
            if (unitQueue.getType().equals(unitType)) {
                return unitQueue;
            }
        }
        return null;
    }

	/**
	 * Recomputes every item's countdown from its remaining amount under the current coefficient
	 * and embargo, rounding half up, and persists each item. Empty items come out at zero days.
	 */
	public void updateUnitBuildingTime() {
        for (int i = 0; i < armyUnitQueueItems.size(); i++) {
            ArmyUnitQueueItem unit = armyUnitQueueItems.get(i);
			unit.setDaysLeft(calculateDays(ArmyUnitFactory.costBuild(unit.getType()).getTime(), unit.getAmount())
                    .setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
            repository.update(unit);
		}
	}

    public BigDecimal calculateDays(double unitBuildTime, BigInteger amount) {
        // Total time is amount times per-unit time, divided by the drill coefficient and kept at
        // two decimals; for example 10 units at 0.5 days with coefficient 2 give 2.50.
        BigDecimal result = new BigDecimal(amount).multiply(BigDecimal.valueOf(unitBuildTime));
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        BigDecimal private_drill = result.divide(playerCountry.getDrillUnitSpeedCoeff(), 2, BigDecimal.ROUND_HALF_EVEN);
        // an embargo on army building doubles the time
        BigDecimal embargo = GameEngineController.getInstance().getMeetingsController().getEmbargoArmyBuild(playerCountry.getId()) ?
                private_drill.multiply(new BigDecimal("2")) : private_drill;
        // The floor grows with the amount at roughly 0.01 day per unit, so a very high coefficient
        // cannot bring the time down to zero.
        BigDecimal minimumTime = new BigDecimal(amount).multiply(new BigDecimal(0.01));

        // Rounding mode 0 is ROUND_UP, so both values are rounded up to two decimals before the
        // larger one is returned.
        BigDecimal buildTime = embargo.setScale(2, 0);
        minimumTime = minimumTime.setScale(2, 0);
        if (buildTime.compareTo(minimumTime) <= 0) {
            buildTime = minimumTime;
        }
        return buildTime;
    }

	/**
	 * Sets the countdown again for each non-empty item from its amount, at least one day. Unlike
	 * updateUnitBuildingTime it leaves empty items alone and does not persist the changes.
	 */
	public void resetDaysLeft() {
		for (ArmyUnitQueueItem unitQueue : armyUnitQueueItems) {
			BigInteger unitBuildingAmount = unitQueue.getAmount();
            if (unitBuildingAmount.equals(BigInteger.ZERO)) {
                continue;
            }
            ArmyUnitType armyUnitType = unitQueue.getType();
            BigInteger amount = unitQueue.getAmount();
            BigDecimal daysToBuild = calculateDays(ArmyUnitFactory.costBuild(armyUnitType).getTime(), amount);
            unitQueue.setDaysLeft(daysToBuild.compareTo(BigDecimal.ONE) < 0 ? BigInteger.ONE :
                    daysToBuild.setScale(0, BigDecimal.ROUND_HALF_UP).toBigInteger());
		}
	}
}
