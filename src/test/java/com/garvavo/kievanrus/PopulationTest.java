/*
 * Hires spies twice through the draft tab and checks the spy count, the gold paid and the row's
 * count label. The count and gold are read before the first dialog opens, so the expected values
 * can be derived from them. The second hire needs more gold than is left, so it passes through the
 * missing-resource dialog before the count is checked.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.PopulationActivity;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.PopulationFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.NumberHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Population → draft tab → spies → hire 10: there are 10 more spies and their gold is paid; then
 * 1000 (shown as "1 000"), the gold missing for them bought with gems.
 */
@RunWith(RobolectricTestRunner.class)
public class PopulationTest {

    @Test
    public void hiringSpiesAddsThemForGold() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity population = Launcher.openMenu(main, 10);
        assertTrue(population.toString(), population instanceof PopulationActivity);
        ((TabHost) population.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Launcher.idle(700);

        RecyclerView list = population.findViewById(R.id.emptyRecView);
        // Row 1 must be the spies, checked by the title shown in its buildTime view.
        View spiesRow = Launcher.row(list, 1);
        assertEquals(population.getString(R.string.population_title_spies),
                ((TextView) spiesRow.findViewById(R.id.buildTime)).getText().toString());
        BigDecimal spies = PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.SPIES).getCount();
        double gold = PlayerCountry.getInstance().getMainResources().getBudget();
        spiesRow.performClick();
        Launcher.idle(1000);
        DialogFragment dialog = Launcher.dialog(population, "POPULATION_DRAFT");
        assertNotNull("no draft dialog", dialog);
        ((EditText) dialog.getDialog().findViewById(R.id.quantity)).setText("10");
        dialog.getDialog().findViewById(R.id.yesButton).performClick();
        Launcher.idle(1000);

        assertNull(Launcher.dialog(population, "POPULATION_DRAFT"));
        BigDecimal hired = spies.add(BigDecimal.TEN);
        // Counts are compared with compareTo, which ignores BigDecimal scale; equals would fail on
        // 20 against 20.0.
        assertEquals(0, hired.compareTo(PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.SPIES).getCount()));
        // Gold must fall by ten times one spy's gold cost; a cost of 50 would give 500 less,
        // within 0.5.
        assertEquals(gold - 10 * new PopulationFactory().getGoldCost(PopulationSegmentType.SPIES),
                PlayerCountry.getInstance().getMainResources().getBudget(), 0.5);
        // The row's count label is formatted by NumberHelp and read from a fresh lookup of row 1.
        assertEquals(NumberHelp.get(hired), ((TextView) Launcher.row(list, 1).findViewById(R.id.buildCount)).getText().toString());

        // Spies again → hire 1000: more than the gold pays for, so the rest is bought with gems.
        Launcher.row(list, 1).performClick();
        Launcher.idle(1000);
        dialog = Launcher.dialog(population, "POPULATION_DRAFT");
        ((EditText) dialog.getDialog().findViewById(R.id.quantity)).setText("1000");
        dialog.getDialog().findViewById(R.id.yesButton).performClick();
        Launcher.idle(1000);
        // Pressing OK in the missing-resource dialog completes the hire, after which the draft
        // dialog must be gone.
        Launcher.dialog(population, "NOT_RESOURCE_DIALOG").getView().findViewById(R.id.okButton).performClick();
        Launcher.idle(1000);
        assertNull(Launcher.dialog(population, "POPULATION_DRAFT"));
        // The total is the count after the first hire plus 1000.
        assertEquals(0, hired.add(BigDecimal.valueOf(1000)).compareTo(PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.SPIES).getCount()));
    }
}
