/*
 * Opens the tribute screen and presses, then releases, the first row's seek bar at 80% of its
 * width. Afterwards the peasants' tribute level must differ from before and match the bar. The row
 * must show the controller's daily tribute for that level, and the toolbar money text must end
 * with the new budget growth.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvavo.kievanrus.activities.TributeActivity;
import com.garvavo.kievanrus.controllers.TributeController;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tribute: dragging the peasants' bar sets their tax; the row shows the new daily tribute and the
 * toolbar the new income.
 */
@RunWith(RobolectricTestRunner.class)
public class TributeTest {

    @Test
    public void settingThePeasantsTaxChangesTheIncome() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity tribute = Launcher.openMenu(main, 3);
        assertTrue(tribute.toString(), tribute instanceof TributeActivity);

        View row = Launcher.row(tribute.findViewById(R.id.emptyRecView), 0);
        SeekBar bar = row.findViewById(R.id.tributeLevel);
        int before = bar.getProgress();
        double growth = PlayerCountry.getInstance().getMainResources().getBudgetGrowth();
        // Down and up land on one spot with no move between them, and the assertions below need
        // this to have changed the bar's progress.
        touch(bar, MotionEvent.ACTION_DOWN, 0.8f);
        touch(bar, MotionEvent.ACTION_UP, 0.8f);
        Launcher.idle(700);

        int level = bar.getProgress();
        assertNotEquals(before, level);
        assertEquals(level, PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.PEASANTS).getCurrentTributeAmount());
        BigDecimal perDay = TributeController.getInstance().calculateTributePerDay(PopulationSegmentType.PEASANTS, level);
        // The expected text is the daily tribute rounded half up to a whole number, formatted by
        // NumberHelp, with a plus in front; 12.5 a day is rounded to 13 before formatting.
        assertEquals("+" + NumberHelp.get(perDay.setScale(0, BigDecimal.ROUND_HALF_UP)),
                ((TextView) Launcher.row(tribute.findViewById(R.id.emptyRecView), 0).findViewById(R.id.tributeValue)).getText().toString());
        double newGrowth = PlayerCountry.getInstance().getMainResources().getBudgetGrowth();
        // A delta of 0.5 means the growth must move by more than 0.5: 10.0 to 10.4 fails, while
        // 10.0 to 11.0 passes.
        assertNotEquals(growth, newGrowth, 0.5);
        assertTrue(((TextView) tribute.findViewById(R.id.phMoney)).getText().toString()
                .endsWith("+" + NumberHelp.get(BigDecimal.valueOf(newGrowth))));
    }

    /** A finger on the bar at a fraction of its width. */
    private static void touch(SeekBar bar, int action, float fraction) {
        long now = SystemClock.uptimeMillis();
        // x is the fraction of the bar's current width (0.8 of 500 pixels is 400) and y is its
        // vertical middle; the down time and the event time are both now.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() * fraction, bar.getHeight() / 2f, 0));
    }
}
