/*
 * Drives the laws screen as a player would under Robolectric, then checks both the controller
 * singletons and the visible screen after the choice. The single test depends on order: the budget
 * is raised before the screen opens, and each dialog lookup comes after a pause given to
 * Launcher.idle.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garvavo.kievanrus.activities.LawsActivity;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Laws → a military law → select: the law is in force, its gold is paid and the laws are locked.
 */
@RunWith(RobolectricTestRunner.class)
public class LawsTest {

    @Test
    public void selectingAMilitaryLawPutsItInForce() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        // Sets 150000 gold so the law is affordable; the check below expects 150000 − 100000 =
        // 50000 left, within 0.5.
        PlayerCountry.getInstance().getMainResources().setBudget(150000);
        // Menu row 7 is expected to open the laws screen; the instanceof check fails with the
        // activity's name if another screen opens.
        Activity laws = Launcher.openMenu(main, 7);
        assertTrue(laws.toString(), laws instanceof LawsActivity);

        // Row 1 of the list is the law whose title the dialog must show below.
        Launcher.row(laws.findViewById(R.id.lawsRecView), 1).performClick();
        Launcher.idle(700);
        DialogFragment dialog = Launcher.dialog(laws, "LAW_SELECT");
        assertNotNull("no law dialog", dialog);
        assertEquals(laws.getString(R.string.law_title_military_improved_production_two),
                ((TextView) dialog.getDialog().findViewById(R.id.typeName)).getText().toString());
        dialog.getDialog().findViewById(R.id.yesButton).performClick();
        Launcher.idle(1000);

        assertNull(Launcher.dialog(laws, "LAW_SELECT"));
        assertEquals(LawMilitaryType.IMPROVED_MILITARY_PRODUCTION_TWO, LawsController.getInstance().getLaws().getCurrentMilitaryLaw());
        assertEquals(50000, PlayerCountry.getInstance().getMainResources().getBudget(), 0.5);
        // The law then stays for 180 days, and the countdown label on screen must end with that
        // same number after a space.
        assertEquals(180, LawsController.getInstance().getDaysLeftForMilitaryLaw());
        assertTrue(Launcher.visibleTexts(laws.findViewById(R.id.lawsRecView)).contains(laws.getString(R.string.law_choose_item_chosen)));
        assertTrue(((TextView) laws.findViewById(R.id.timeToLawChange)).getText().toString().endsWith(" 180"));
    }
}
