/*
 * Runs drill level training for army unit types: each queue item is one pending level upgrade for
 * one type, with a countdown of (current level + 1) × 10 days. dayChangedEvent counts every active
 * item down once per game day, and endZeroDay then raises the unit's level, persists the unit and
 * the item, reports a mission step and refreshes the drill screen. calculateTotalDrillCost adds up
 * a cost of 50 per level step over all levels already reached and those in training. The instance
 * keeps the list loaded for the current country until reset.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.fragments.DraftDrillFragment;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.DrillLevelQueueItem;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.QueueItemRepository;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DrillLevelController implements GameControllerObserver {

	private static DrillLevelController ourInstance;
	private QueueItemRepository repository = new QueueItemRepository();
	private List<DrillLevelQueueItem> drillLevelQueueItems;

	/**
	 * Loads the DRILL_LEVEL queue rows with this COUNTRY_ID; a null result becomes an empty list.
	 */
	private DrillLevelController(int countryId) {
		drillLevelQueueItems = (List<DrillLevelQueueItem>) repository.listAll("COUNTRY_ID", countryId, QueueItemType.DRILL_LEVEL);
		if (drillLevelQueueItems == null) {
			drillLevelQueueItems = new ArrayList<>();
		}
	}

	public static DrillLevelController getInstance() {
		if (ourInstance == null) {
			ourInstance = new DrillLevelController(PlayerCountry.getInstance().getId());
		}
		return ourInstance;
	}

	public void reset(){
		ourInstance = null;
	}

	public List<DrillLevelQueueItem> getDrillLevelQueueItems() {
		return drillLevelQueueItems;
	}

	/**
	 * Queues one level upgrade, one at a time per type.
	 */
	public void addBuildingToQueue(ArmyUnitType type) {
		DrillLevelQueueItem queueItem = getBuildingByType(type);
        // Level 2 units, for example, train for (2 + 1) × 10 = 30 days.
        int daysToBuild = (PlayerCountry.getInstance().getArmyUnitByType(type).getLevel() + 1) * 10;
        if (queueItem == null) {
			queueItem = new DrillLevelQueueItem(type, BigInteger.ONE, BigInteger.valueOf(daysToBuild),
					PlayerCountry.getInstance().getId());
			repository.save(queueItem, QueueItemType.DRILL_LEVEL);
			drillLevelQueueItems.add(queueItem);
		} else {
			// An existing item is reset to a single upgrade with a fresh countdown, so calling
			// this again restarts the training rather than stacking a second level.
			queueItem.setAmount(BigInteger.ONE);
            queueItem.setDaysLeft(BigInteger.valueOf(daysToBuild));
            new ArmyUnitRepository().update(queueItem);
        }
	}

	public DrillLevelQueueItem getBuildingByType(ArmyUnitType type) {
		for (DrillLevelQueueItem drillLevelItem : drillLevelQueueItems) {
			if (drillLevelItem.getType().equals(type)) {
				return drillLevelItem;
			}
		}
		return null;
	}

	/**
	 * Zero days, including a type with no queue item, yields an empty string; otherwise the day
	 * count is passed to the calendar formatter as an int.
	 */
	public String getEndDate(ArmyUnitType type) {
		BigInteger days = getDaysLeft(type);
		if (days.equals(BigInteger.ZERO)) {
			return "";
		} else {
			return CalendarController.getInstance().getFormatTime(days.intValue());
		}
	}

	public BigInteger getDaysLeft(ArmyUnitType type) {
		for (DrillLevelQueueItem queue : drillLevelQueueItems) {
			if (queue.getType().equals(type)) {
				return queue.getDaysLeft();
			}
		}
		return BigInteger.ZERO;
	}

	/**
	 * Each reached level j costs 50 × j, so level 3 adds up to 50 + 100 + 150 = 300.
	 */
	public BigDecimal calculateTotalDrillCost() {
		BigDecimal result = BigDecimal.ZERO;
		BigDecimal constForDrillLevel = new BigDecimal(50);
        PlayerCountry playerCountry = PlayerCountry.getInstance();
		for (int i = 0; i < ArmyUnitType.values().length; i++) {
            int level = playerCountry.getArmyUnitByType(ArmyUnitType.values()[i]).getLevel();

            for (int j = 1; j <= level; j++) {
                BigDecimal add = constForDrillLevel.multiply(new BigDecimal(j));
                result = result.add(add);
            }
		}

        // levels still in training are counted as well
        for (int i = 0; i < drillLevelQueueItems.size(); i++) {
			DrillLevelQueueItem item = drillLevelQueueItems.get(i);
			if (item.getDaysLeft().compareTo(BigInteger.ZERO) > 0) {
				for (int j = 0; j < ArmyUnitType.values().length; j++) {
					ArmyUnitType type = ArmyUnitType.values()[j];
                    if (item.getType().equals(type)) {
						BigDecimal add = constForDrillLevel.multiply(new BigDecimal(playerCountry.getArmyUnitByType(type).getLevel() + 1));
						result = result.add(add);
					}
				}
			}
		}
		return result;
	}

	@Override
	public synchronized void dayChangedEvent(Date time) {
		// The loop runs from the last item to the first; items are never taken out of the list
		// here.
		for (int i = drillLevelQueueItems.size()-1; i >= 0; i--) {
			DrillLevelQueueItem drillLevel = drillLevelQueueItems.get(i);
			if (drillLevel.getAmount().equals(BigInteger.ZERO) && drillLevel.getDaysLeft().equals(BigInteger.ZERO)) {
				continue;
			}
			if (drillLevel.getAmount().equals(BigInteger.ZERO) && !drillLevel.getDaysLeft().equals(BigInteger.ZERO)) {
				drillLevel.setDaysLeft(BigInteger.ZERO);
				new QueueItemRepository().update(drillLevel);
				continue;
			}

            // The countdown stops at zero, and reaching zero completes the upgrade on that same
            // day.
            BigInteger daysLeft = drillLevel.getDaysLeft().subtract(BigInteger.ONE);
            drillLevel.setDaysLeft(daysLeft.compareTo(BigInteger.ZERO) <= 0 ? BigInteger.ZERO : daysLeft);
            if (drillLevel.getDaysLeft().compareTo(BigInteger.ZERO) == 0) {
				endZeroDay(drillLevel);
            }
        }
	}

	/**
	 * Does nothing to the unit or the queue for a null item, but the drill fragment is refreshed
	 * either way.
	 */
	public void endZeroDay(DrillLevelQueueItem queue) {
		if (queue != null) {
            ArmyUnit armyUnit = PlayerCountry.getInstance().getArmyUnitByType(queue.getType());
            armyUnit.setLevel(armyUnit.getLevel() + 1);
            KievanLog.main("DrillLevelController -> upgraded " + queue.getType() + " to level " + armyUnit.getLevel());

			// The amount drops by one and the countdown is cleared, which leaves a single upgrade
			// at zero and idle, so later daily passes skip it.
			queue.setAmount(queue.getAmount().subtract(BigInteger.ONE));
			queue.setDaysLeft(BigInteger.ZERO);

			new ArmyUnitRepository().update(armyUnit);
			new QueueItemRepository().update(queue);

			// Each completed upgrade counts as one step toward INCREASE_UNIT_LEVEL missions.
			MissionsController.getInstance().checkMissionForCompletion(MissionType.INCREASE_UNIT_LEVEL,
                    MissionType.INCREASE_UNIT_LEVEL.toString(), 1);
		}
		UpdatesListener.updateFrag(DraftDrillFragment.class);
	}

}
