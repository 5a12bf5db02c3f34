package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TextView;

import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/**
 * Menu, "New game", confirmation: the game starts again on 1 January 862.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    @Test
    public void newGameFromTheMenuStartsAgainIn862() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        TextView date = main.findViewById(R.id.phDate);
        main.findViewById(R.id.playButton).performClick();
        Launcher.idle(7000);
        main.findViewById(R.id.pauseButton).performClick();
        assertNotEquals("862.01.01", date.getText().toString());

        main.findViewById(R.id.btMenu).performClick();
        Launcher.idle(1000);
        Launcher.dialog(main, "settingsDialog").getDialog().findViewById(R.id.newGame).performClick();
        Launcher.idle(1000);
        Launcher.dialog(main, "BASE_CONFIRM_MILITARY").getDialog().findViewById(R.id.yesButton).performClick();
        main = Launcher.follow(main);

        assertFalse(GameEngineController.isRestartInProcess());
        assertEquals("862.01.01", CalendarController.getInstance().getCurrentDateString());
        assertEquals("862.01.01", ((TextView) main.findViewById(R.id.phDate)).getText().toString());
    }
}
