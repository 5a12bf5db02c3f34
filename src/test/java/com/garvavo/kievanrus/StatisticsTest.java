/*
 * Opens statistics from the menu and visits tabs 0 to 3 through showTab, comparing what each tab
 * shows with values from the game's singletons. The sawmill stock is read once at the start. It
 * must then appear in the production row, in that row's info dialog and in the trade row.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.StatisticsActivity;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.PopulationController;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.RoundingMode;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Statistics: the money, production, trade and population tabs show the country's figures, and a
 * production row opens its info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * Switches tabs by clicking the tab's indicator and idles 700 ms so the tab's content is
     * built. It then looks up emptyRecView across the whole activity.
     */
    private static RecyclerView showTab(Activity statistics, int tab) throws Exception {
        ((TabHost) statistics.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
        Launcher.idle(700);
        return statistics.findViewById(R.id.emptyRecView);
    }

    @Test
    public void tabsShowTheCountrysFigures() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity statistics = Launcher.openMenu(main, 9);
        assertTrue(statistics.toString(), statistics instanceof StatisticsActivity);
        String sawmillStock = NumberHelp.get(PlayerCountry.getInstance().getResourcesByType("SAWMILL"));

        RecyclerView money = showTab(statistics, 0);
        Launcher.row(money, 0);
        List<String> moneyTexts = Launcher.visibleTexts(money);
        assertTrue(moneyTexts.contains(statistics.getString(R.string.statistics_money_income_title)));
        assertTrue(moneyTexts.contains(statistics.getString(R.string.statistics_money_expenses_title)));
        // Embassy upkeep is an expense, so the money list must show its total negated and
        // formatted by NumberHelp.get.
        assertTrue(moneyTexts.toString(), moneyTexts.contains(
                NumberHelp.get(DiplomacyController.getInstance().calculateTotalEmbassyMaintainCost().negate())));

        RecyclerView production = showTab(statistics, 1);
        // Row 5 of both the production and the trade tab is taken as the sawmill. The stock read
        // earlier must match in both rows and in the dialog's message.
        View sawmillRow = Launcher.row(production, 5);
        assertEquals(sawmillStock, ((TextView) sawmillRow.findViewById(R.id.itemTotalAmount)).getText().toString());
        sawmillRow.performClick();
        Launcher.idle(1000);
        DialogFragment info = Launcher.dialog(statistics, "STATISTIC_INFO");
        assertNotNull("no statistic info", info);
        String message = ((TextView) info.getDialog().findViewById(R.id.infoMessage)).getText().toString();
        assertTrue(message, message.contains(sawmillStock));
        // The info dialog is dismissed and given time to close before the next tab is opened.
        info.dismiss();
        Launcher.idle(500);

        View tradeRow = Launcher.row(showTab(statistics, 2), 5);
        assertEquals(sawmillStock, ((TextView) tradeRow.findViewById(R.id.resourceCount)).getText().toString());

        RecyclerView population = showTab(statistics, 3);
        // The daily growth is truncated toward zero to a whole number, so a growth of 12.8 must
        // show as 12.
        assertEquals(PopulationController.getInstance().getDailyPopulationGrowth().setScale(0, RoundingMode.DOWN).toString(),
                ((TextView) Launcher.row(population, 1).findViewById(R.id.populationGrowthValue)).getText().toString());
        assertTrue(Launcher.visibleTexts(population).contains(statistics.getString(R.string.statistics_population_title_tribute_attitude)));
    }
}
