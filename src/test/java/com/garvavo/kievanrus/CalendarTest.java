/*
 * Drives the date label through the three speed buttons with real idle time between taps, reading
 * the label after each wait.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TextView;

import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.InAppShopController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * The speed buttons of the toolbar: play lets the days pass, pause stops them, and accelerate
 * without the purchase goes to the shop purchase, which Play Billing refuses here.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void playPassesDaysPauseStopsThemAccelerateNeedsThePurchase() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        TextView date = main.findViewById(R.id.phDate);
        // The first day of a new game.
        assertEquals("862.01.01", date.getText().toString());

        main.findViewById(R.id.playButton).performClick();
        Launcher.idle(7000);
        String played = date.getText().toString();
        assertNotEquals("862.01.01", played);
        // The label must show the controller's own date, not only some other text.
        assertEquals(CalendarController.getInstance().getCurrentDateString(), played);

        main.findViewById(R.id.pauseButton).performClick();
        // Read right after the pause, so any day passing in the next four seconds would show as a
        // change.
        String paused = date.getText().toString();
        Launcher.idle(4000);
        assertEquals(paused, date.getText().toString());

        main.findViewById(R.id.accelerateButton).performClick();
        Launcher.idle(4000);
        TextView answer = Launcher.dialog(main, "EVENT_INFO").getDialog().findViewById(R.id.infoMessage);
        assertEquals(main.getString(R.string.in_app_shop_error_no_gp_services), answer.getText().toString());
        // After the refusal acceleration stays off, the calendar is not left playing, and the date
        // has not moved.
        assertFalse(InAppShopController.getInstance().getAccelerationEnabled());
        assertFalse(CalendarController.getInstance().isPlayed());
        assertEquals(paused, date.getText().toString());
    }
}
