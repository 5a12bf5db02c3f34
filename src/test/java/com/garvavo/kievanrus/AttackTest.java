/*
 * Walks the whole attack flow under Robolectric: the staff screen, the country list, the
 * ATTACK_COUNTRY dialog with its tutorial and confirmations, then the campaigns and parley
 * screens. Unit counts and the invasion list are read before sending, so the new invasion is found
 * as the difference and each unit count is checked against an exact subtraction. Time moves
 * forward by pressing play and polling the calendar date. The parley chance is then set directly
 * on the invasion, so the talks path does not depend on the game's roll. Accepting the offer must
 * lead back to the parley list, with a SUCCESS parley state and a parley caravan for the target.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garvavo.kievanrus.activities.CountriesActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.activities.ParleyTradeOrResultActivity;
import com.garvavo.kievanrus.activities.StaffActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.ParleyWarType;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Army → attack order → a country → troops sent: an invasion is under way, the campaigns list
 * shows it, and after a day it is a day nearer its battle.
 */
@RunWith(RobolectricTestRunner.class)
public class AttackTest {

    @Test
    public void troopsSentToACountryMarchTowardsIt() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity staff = Launcher.openMenu(main, 0);
        assertTrue(staff.toString(), staff instanceof StaffActivity);
        staff.findViewById(R.id.attackCountry).performClick();
        Activity countries = Launcher.follow(staff);
        assertTrue(countries.toString(), countries instanceof CountriesActivity);

        // Counts leave out troops already out on invasions. The spearmen count is read later,
        // after the confirmations, which may still change it.
        BigDecimal swordsmen = PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.SWORDSMAN);
        // A copy of the invasions that already exist, so that removeAll below leaves only the one
        // this test creates.
        List<Invasion> sent = new ArrayList<>(InvasionController.getInstance().getInvasions());
        // Row 0 of the country list is the target.
        Launcher.row(countries.findViewById(R.id.countriesRecView), 0).findViewById(R.id.sendButton).performClick();
        Launcher.idle(700);
        View attack = Launcher.dialog(countries, "ATTACK_COUNTRY").getView();
        // The first attack opens its tutorial; the player closes it.
        attack.findViewById(R.id.interCloseEmbed).performClick();
        Launcher.idle(700);
        Launcher.dialog(countries, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        // The dialog laid out on a phone's screen; amounts typed into the rows its list shows.
        BigDecimal spearmen = PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.SPEARMAN);
        // A RecyclerView creates its child rows during layout, so the rows filled in below exist
        // only after this call.
        Launcher.layOut(Launcher.dialog(countries, "ATTACK_COUNTRY").getDialog().getWindow().getDecorView(), 720, 1280);
        ViewGroup units = attack.findViewById(R.id.sendArmyRecView);
        // Rows 0 and 1 are taken to be swordsmen and spearmen, matching the subtractions checked
        // later.
        assertTrue("unit rows shown: " + units.getChildCount(), units.getChildCount() >= 2);
        ((EditText) units.getChildAt(0).findViewById(R.id.quantity)).setText("100");
        ((EditText) units.getChildAt(1).findViewById(R.id.quantity)).setText("30");
        Launcher.idle(300);
        attack.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        Launcher.dialog(countries, "BASE_CONFIRM_MILITARY").getView().findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);

        assertTrue(Launcher.visibleTexts(Launcher.dialog(countries, "BASE_INFO").getView())
                .contains(countries.getString(R.string.dialog_troops_dispatched_wait_result)));
        List<Invasion> invasions = new ArrayList<>(InvasionController.getInstance().getInvasions());
        // removeAll uses Invasion.equals, which is identity unless it is overridden, to strip the
        // invasions that existed before.
        invasions.removeAll(sent);
        assertEquals(1, invasions.size());
        Invasion invasion = invasions.get(0);
        assertEquals(PlayerCountry.getInstance().getId(), invasion.getInvaderCountryId());
        assertEquals(1, invasion.getIsAttack());
        // BigDecimal.equals also compares scale, so each count must match in scale as well as in
        // value.
        assertEquals(swordsmen.subtract(BigDecimal.valueOf(100)), PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.SWORDSMAN));
        assertEquals(spearmen.subtract(BigDecimal.valueOf(30)), PlayerCountry.getInstance().getArmyByTypeWithoutInv(ArmyUnitType.SPEARMAN));

        countries.findViewById(R.id.notificationButton).performClick();
        Activity campaigns = Launcher.follow(countries);
        assertTrue(campaigns.toString(), campaigns instanceof MilitaryCampaignsActivity);
        // The target's name comes from the names array indexed by country id, the text the
        // campaigns list is expected to show.
        String target = countries.getString(CountryConstants.namesId[invasion.getTargetCountryId()]);
        assertTrue(Launcher.visibleTexts(campaigns.findViewById(R.id.emptyRecView)).contains(target));

        int daysLeft = invasion.getDaysLeft();
        String today = CalendarController.getInstance().getCurrentDateString();
        campaigns.findViewById(R.id.playButton).performClick();
        // Polls in 100 ms steps, at most 100 times, until the date string changes, which marks one
        // game day gone.
        for (int i = 0; i < 100 && today.equals(CalendarController.getInstance().getCurrentDateString()); i++) {
            Launcher.idle(100);
        }
        // An extra wait after the date change, before daysLeft is read again from the same
        // invasion object.
        Launcher.idle(300);
        assertEquals(daysLeft - 1, invasion.getDaysLeft());

        // The target asks for talks (the game's roll on the way, granted here): its offer lists its
        // gold and goods, and accepting it sends them home in a parley caravan.
        campaigns.findViewById(R.id.pauseButton).performClick();
        // Set after pausing, so the clock is stopped while the parley state is forced and the
        // talks are opened.
        invasion.setParleyWar(ParleyWarType.HAVE_CHANCE);
        campaigns.findViewById(R.id.parleyButton).performClick();
        Activity parley = Launcher.follow(campaigns);
        Launcher.row(parley.findViewById(R.id.messagesRecView), 0).findViewById(R.id.parleyButton).performClick();
        Activity offer = Launcher.follow(parley);
        assertTrue(offer.toString(), offer instanceof ParleyTradeOrResultActivity);
        // More than one row: gold and at least one good.
        assertTrue(((androidx.recyclerview.widget.RecyclerView) offer.findViewById(R.id.resourceRecView)).getAdapter().getItemCount() > 1);
        offer.findViewById(R.id.yesButton).performClick();
        // follow on the offer screen gives the parley activity, so accepting returns to the list
        // instead of opening a new screen.
        assertEquals(parley, Launcher.follow(offer));
        assertEquals(ParleyWarType.SUCCESS, invasion.getParleyWar());
        // The caravan is looked up by the target country's id.
        assertNotNull(CaravanController.getInstance().getCaravanParleyById(invasion.getTargetCountryId()));
    }
}
