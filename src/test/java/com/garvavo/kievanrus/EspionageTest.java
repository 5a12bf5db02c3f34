/*
 * Opens the army screen from main menu item 0, then sends spies and then saboteurs through one
 * shared helper. After each send, the test checks that the matching controller has exactly one
 * working division. It then completes a research item and seeds the private static Random in
 * RandomHelper through reflection, so the sabotage check's roll can be repeated.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;

import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.activities.StaffActivity;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.SaboteurController;
import com.garvavo.kievanrus.controllers.SpiesController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.utils.RandomHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Army → espionage order → a country → spies hired and sent; then back to the orders →
 * sabotage order → a country → saboteurs hired and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class EspionageTest {

    @Test
    public void spiesAndSaboteursAreSentToACountry() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity staff = Launcher.openMenu(main, 0);
        assertTrue(staff.toString(), staff instanceof StaffActivity);

        // The helper returns the country list, so pressing back can return to the army screen.
        Activity countries = sendFromOrder(staff, R.id.espionage, R.string.dialog_spies_dispatched_wait_result);
        List<Division> spies = SpiesController.getInstance().getSpyDivisions();
        assertEquals(1, spies.size());
        assertEquals(1, SpiesController.getInstance().getWorkingSpies().intValue());

        // Back finishes the country list, and follow resumes the StaffActivity below it.
        countries.onBackPressed();
        staff = Launcher.follow(countries);
        assertTrue(staff.toString(), staff instanceof StaffActivity);
        sendFromOrder(staff, R.id.sabotage, R.string.dialog_saboteurs_dispatched_wait_result);
        List<Division> saboteurs = SaboteurController.getInstance().getSaboteurDivisions();
        assertEquals(1, saboteurs.size());
        assertEquals(1, SaboteurController.getInstance().getWorkingSaboteurs().intValue());

        // With the sabotage-success research done, the check's roll of 275 (seed 5), which
        // passes without the research, must pass too.
        BigResearchController.getInstance().endZeroDay(BigResearchType.MILITARY_FIVE_SABOTAGE_SUCCESS);
        // The field is static, so get(null) reads it. Seeding comes right before the check, so no
        // other draw can use up the seeded numbers first.
        Field random = RandomHelper.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(5);
        assertTrue(SaboteurController.getInstance().checkMissionSuccess(saboteurs.get(0)));
    }

    /**
     * Opens the order's country list, sends one unit to the first country (hiring it first, as
     * there are none at the start) and checks the dispatch message.
     */
    private static Activity sendFromOrder(Activity staff, int order, int dispatched) throws Exception {
        // order is the order button's view id, and dispatched is the id of the message string
        // expected after sending.
        staff.findViewById(order).performClick();
        Activity countries = Launcher.follow(staff);
        assertTrue(countries.toString(), countries instanceof CountriesActivity);
        Launcher.row(countries.findViewById(R.id.countriesRecView), 0).findViewById(R.id.sendButton).performClick();
        Launcher.idle(700);
        // The send dialog's view is kept, because the same dialog is used again after hiring.
        View send = Launcher.dialog(countries, "SPY_SABOTAGE").getView();
        // With no units at the start, this first yes opens the hiring dialog instead of sending.
        send.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        Launcher.dialog(countries, "POPULATION_DRAFT").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        // After hiring, the same dialog must now offer the send label.
        assertTrue(Launcher.visibleTexts(send).contains(countries.getString(R.string.espionage_btn_title_send)));
        send.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        // A successful send closes the dialog, and the dispatch message shows in BASE_INFO.
        assertNull(Launcher.dialog(countries, "SPY_SABOTAGE"));
        assertTrue(Launcher.visibleTexts(Launcher.dialog(countries, "BASE_INFO").getView())
                .contains(countries.getString(dispatched)));
        return countries;
    }
}
