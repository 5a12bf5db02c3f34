/*
 * Checks the daily economy by taking a snapshot of the player's state after each day change. One
 * sawmill is queued, the state before any day is saved, and a calendar listener adds one snapshot
 * per day until a day past the sawmill's completion has run. Each pair of snapshots is then
 * compared. The budget must grow by the growth known the day before, wood by that day's
 * production, and the days left must count down to zero. On the day the count reaches zero, the
 * sawmill must join the player's sawmills and leave the queue.
 */
package com.garvavo.kievanrus;

import android.app.Activity;

import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The day tick's economy: each day the treasury grows by the day's income, the sawmills add their
 * daily wood, and a queued sawmill counts down its days and then joins the player's sawmills.
 */
@RunWith(RobolectricTestRunner.class)
public class EconomyRulesTest {

    /** The state after one day's observers have run. */
    private static class Day {
        /**
         * Budget values are doubles compared within 0.001; the BigDecimal and BigInteger fields
         * are compared by value.
         */
        double budget, growth;
        BigDecimal wood, woodPerDay;
        long sawmills;
        BigInteger daysLeft, queued;
    }

    @Test
    public void daysPayTheIncomeProduceWoodAndFinishTheQueuedSawmill() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        PlayerCountry player = PlayerCountry.getInstance();
        FossilBuildingController queue = FossilBuildingController.getInstance();
        // Sawmill count before queueing, the baseline for the one added.
        long sawmills = player.getFossilBuildingByType(FossilBuildingType.SAWMILL).getAmount();
        queue.addBuildingToQueue(FossilBuildingType.SAWMILL, BigInteger.ONE);
        int days = queue.getDaysLeft(FossilBuildingType.SAWMILL).intValue();
        // More than one day is needed so that at least one day shows the sawmill still queued.
        assertTrue(days > 1);

        // The copy-on-write list lets the done check read the list's size while the listener
        // appends to it.
        List<Day> after = new CopyOnWriteArrayList<>();
        after.add(snapshot());
        CalendarController calendar = CalendarController.getInstance();
        calendar.addOnDayChangedListener(date -> after.add(snapshot()));
        // Stops one day after completion; with days = 3 that is 5 entries, the start plus days 1
        // to 4.
        Launcher.playUntil(main, () -> after.size() > days + 1);
        assertTrue("days passed: " + (after.size() - 1), after.size() > days + 1);

        for (int d = 1; d < after.size(); d++) {
            Day before = after.get(d - 1), today = after.get(d);
            // The budget is checked against the previous day's growth, while wood below uses the
            // rate read after today's tick.
            assertEquals("budget on day " + d, before.budget + before.growth, today.budget, 0.001);
            assertEquals("wood on day " + d, 0, before.wood.add(today.woodPerDay).compareTo(today.wood));
            // With days = 3 the expected days left are 2, 1, 0, 0.
            assertEquals("days left on day " + d, Math.max(days - d, 0), today.daysLeft.intValue());
            assertEquals("sawmills on day " + d, d < days ? sawmills : sawmills + 1, today.sawmills);
            assertEquals("queued on day " + d, d < days ? 1 : 0, today.queued.intValue());
        }
    }

    /**
     * Reads every value right after a day's observers have run; the before-snapshot is read once
     * before the listener is added.
     */
    private static Day snapshot() {
        PlayerCountry player = PlayerCountry.getInstance();
        Day day = new Day();
        day.budget = player.getMainResources().getBudget();
        day.growth = player.getMainResources().getBudgetGrowth();
        day.wood = player.getFossilResources().getAmountByType(FossilBuildingType.SAWMILL);
        day.woodPerDay = FossilResourcesController.getInstance().getFossilResourceDailyProduction(FossilBuildingType.SAWMILL);
        day.sawmills = player.getFossilBuildingByType(FossilBuildingType.SAWMILL).getAmount();
        day.daysLeft = FossilBuildingController.getInstance().getDaysLeft(FossilBuildingType.SAWMILL);
        day.queued = FossilBuildingController.getInstance().getQueueSize(FossilBuildingType.SAWMILL);
        return day;
    }
}
