/*
 * Plays the calendar from a new game until a one-swordsman attack on the closest country has been
 * fought, then checks what the loss left behind. A day-change listener is the only place that sees
 * the battle happen: it counts days, notes the first day the invasion is gone from the
 * controller's list, and keeps the rating from the day before and from that day. After the run the
 * test reads the messages, the army and the war history, and closes the loss dialog to see the
 * calendar freed.
 */
package com.garvavo.kievanrus;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.WarHistoryController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.messages.VolunteersMessage;
import com.garvavo.kievanrus.messages.WarLoseMessage;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Without OpenGL ES 3 (Robolectric's device reports none) a battle has no 3D field: the day an
 * attack reaches its target the battle is fought at once. One swordsman against the nearest
 * country loses: the army is gone, the loss is in the messages and the war history, the first
 * loss brings volunteers, the rating falls, the clock stops for the result, and closing the result
 * lets the game go on.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleResolveTest {

    @Test
    public void anAttackReachingItsDayIsFoughtAndItsLossRecorded() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        assertFalse(GameEngineController.isGL30);
        PlayerCountry player = PlayerCountry.getInstance();
        Country target = null;
        // The strict < keeps the first of several countries at the same distance; an empty country
        // list would leave target null and throw at the next getId.
        for (Country country : CountriesController.getInstance().getCountries()) {
            if (target == null || CountryDistances.getDistancePlayer(country.getId()) < CountryDistances.getDistancePlayer(target.getId())) {
                target = country;
            }
        }
        Map<ArmyUnitType, String> army = new EnumMap<>(ArmyUnitType.class);
        for (ArmyUnitType type : ArmyUnitType.values()) {
            army.put(type, type == ArmyUnitType.SWORDSMAN ? "1" : "0");
        }
        InvasionController invasions = InvasionController.getInstance();
        // Passing the army's travel-time coefficient gives the day count the invasion will really
        // take; the same number goes into createInvasion and is what the battle day must equal.
        int days = CountryDistances.getDistancePlayer(target.getId(), invasions.calculateInvasionTravelTimeCoefficient(army));
        Invasion invasion = invasions.createInvasion(army, player.getId(), target.getId(), days, false);
        invasions.startInvasion(invasion);
        // Read after startInvasion, so the later sum with the volunteers only holds if the sent
        // swordsman never comes back.
        BigDecimal swordsmen = player.getArmyByTypeWithoutInv(ArmyUnitType.SWORDSMAN);

        CalendarController calendar = CalendarController.getInstance();
        // Atomic holders and a two-slot array, because the listener lambda may only capture
        // effectively final locals; rating[0] is the rating before the battle day, rating[1] the
        // rating on it.
        AtomicInteger passed = new AtomicInteger();
        AtomicInteger battleDay = new AtomicInteger();
        double[] rating = {player.getMainResources().getRating(), 0};
        calendar.addOnDayChangedListener(date -> {
            passed.incrementAndGet();
            // battleDay stays 0 until the first tick without the invasion, so later ticks change
            // nothing. Example with days = 3: ticks 1 and 2 overwrite rating[0], tick 3 sets
            // battleDay to 3 and fills rating[1].
            if (battleDay.get() == 0 && !invasions.getInvasions().contains(invasion)) {
                battleDay.set(passed.get());
                rating[1] = player.getMainResources().getRating();
            } else if (battleDay.get() == 0) {
                rating[0] = player.getMainResources().getRating();
            }
        });
        // Either signal ends the run: the battle day noted by the listener or the loss dialog
        // already showing.
        Launcher.playUntil(main, () -> battleDay.get() > 0 || Launcher.dialog(main, "WAR_END_LOSE") != null);
        Launcher.idle(1500); // new messages join the list once a second

        assertEquals(days, battleDay.get());
        // Equal to battleDay, so not one day passed after the battle, as the clock must stand
        // still for the result.
        assertEquals(days, passed.get());
        assertTrue(calendar.isNoTapPeriod());
        assertTrue(WarHistoryController.getInstance().getWarsByCountry(player.getId()).contains(target.getId()));
        boolean lossMessage = false;
        BigDecimal volunteers = null;
        // lossMessage turns true on any loss message from the target; volunteers keeps the cost of
        // the last volunteers message in the list.
        for (Message message : MessagesController.getInstance().getAllMessages()) {
            lossMessage |= message instanceof WarLoseMessage && message.countryId == target.getId();
            volunteers = message instanceof VolunteersMessage ? message.cost : volunteers;
        }
        assertTrue(lossMessage);
        // The first lost war brings volunteers (100 to 300 swordsmen); the one sent is lost.
        assertNotNull(volunteers);
        assertTrue(volunteers.toString(), volunteers.intValue() >= 100 && volunteers.intValue() <= 300);
        // BigDecimal.compareTo ignores scale, so 100 and 100.00 count as equal where equals would
        // not.
        assertEquals(0, swordsmen.add(volunteers).compareTo(player.getArmyByTypeWithoutInv(ArmyUnitType.SWORDSMAN)));
        // The message shows both ratings if the fall between the day before and the battle day is
        // under 1.9.
        assertTrue(rating[0] + " -> " + rating[1], rating[1] <= rating[0] - 1.9);

        DialogFragment result = Launcher.dialog(main, "WAR_END_LOSE");
        assertNotNull(result);
        // Closing the result is what frees the calendar and leaves no invasion counted.
        result.getView().findViewById(R.id.closeDialog).performClick();
        Launcher.idle(700);
        assertFalse(calendar.isNoTapPeriod());
        assertTrue(invasions.getInvasionCount().isEmpty());
    }
}
