/*
 * Drives the staff screen under Robolectric through the Launcher helpers: it switches tabs, clicks
 * list rows and the buttons of dialogs looked up by tag, and calls Launcher.idle after each
 * action. It reads the daily budget figures before hiring and checks that both drop by the
 * maintain cost of a rank 1 general. Then it tries a higher rank and expects the negative-growth
 * message, with the rank left unchanged. Last, it opens the orders tab and checks the info dialog
 * shown by the free-territories button.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.StaffActivity;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.factories.OfficersFactory;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Army → officers: a general of rank 1 is hired, his upkeep lowers the daily gold, and a rank the
 * daily gold can't pay is refused; the free-territories order tells a player without annexed land
 * that there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class ArmyTest {

    @Test
    public void hiringAnOfficerAndTheFreeTerritoriesOrder() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity staff = Launcher.openMenu(main, 0);
        assertTrue(staff.toString(), staff instanceof StaffActivity);

        ((TabHost) staff.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Launcher.idle(700);
        Launcher.row(staff.findViewById(R.id.emptyRecView), 2).performClick();
        Launcher.idle(700);
        RecyclerView ranks = Launcher.dialog(staff, "OFFICER_RANK").getView().findViewById(R.id.emptyRecView);
        // Read after the rank dialog opens but before hiring, so each difference measures only
        // this officer's cost.
        long upkeep = PlayerCountry.getInstance().getMainResources().getBudgetMinus();
        double growth = PlayerCountry.getInstance().getMainResources().getBudgetGrowth();
        // Row 2 of the rank list is the rank checked as 1 below. Hiring also needs yes in the
        // military confirmation dialog.
        Launcher.row(ranks, 2).findViewById(R.id.btnAction).performClick();
        Launcher.idle(700);
        Launcher.dialog(staff, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);

        assertEquals(1, OfficersController.getInstance().getOfficer(OfficerType.GENERAL_OFFICER).getOfficerRank());
        assertEquals(upkeep - OfficersFactory.getOfficerMaintainCost(OfficerType.GENERAL_OFFICER, 1),
                PlayerCountry.getInstance().getMainResources().getBudgetMinus());
        // A successful hire closes the rank dialog, so Launcher.dialog finds nothing under its
        // tag.
        assertNull(Launcher.dialog(staff, "OFFICER_RANK"));
        // Growth is a double, so it is compared within 0.001.
        assertEquals(growth - OfficersFactory.getOfficerMaintainCost(OfficerType.GENERAL_OFFICER, 1),
                PlayerCountry.getInstance().getMainResources().getBudgetGrowth(), 0.001);

        // Rank 2 costs more than the daily gold left: refused with a message.
        Launcher.row(staff.findViewById(R.id.emptyRecView), 2).performClick();
        Launcher.idle(700);
        ranks = Launcher.dialog(staff, "OFFICER_RANK").getView().findViewById(R.id.emptyRecView);
        // Row 3, one past the rank just hired.
        Launcher.row(ranks, 3).findViewById(R.id.btnAction).performClick();
        Launcher.idle(700);
        // The refusal comes as an EVENT_INFO dialog whose message view holds the
        // negative-budget-growth string.
        assertEquals(staff.getString(R.string.dialog_negative_budget_growth), ((TextView) Launcher.dialog(staff, "EVENT_INFO")
                .getDialog().findViewById(R.id.infoMessage)).getText().toString());
        // A rank still at 1 shows that the refused hire changed nothing.
        assertEquals(1, OfficersController.getInstance().getOfficer(OfficerType.GENERAL_OFFICER).getOfficerRank());

        ((TabHost) staff.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        Launcher.idle(700);
        // Tab 0 holds the orders. With no annexed land, this order answers with a BASE_INFO
        // dialog.
        staff.findViewById(R.id.freeCountry).performClick();
        Launcher.idle(700);
        assertNotNull(Launcher.dialog(staff, "BASE_INFO"));
        assertTrue(Launcher.visibleTexts(Launcher.dialog(staff, "BASE_INFO").getView())
                .contains(staff.getString(R.string.staff_orders_no_annexed_countries)));
    }
}
