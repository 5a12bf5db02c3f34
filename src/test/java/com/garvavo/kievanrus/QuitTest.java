package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Back on the main screen asks whether to quit; yes closes the game and opens no screen of it again.
 */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    @Test
    public void backOnTheMainScreenAsksAndQuits() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        main.onBackPressed();
        Launcher.idle(1000);
        assertFalse(main.isFinishing());

        android.app.Dialog confirm = Launcher.dialog(main, "BASE_CONFIRM_MILITARY").getDialog();
        TextView message = confirm.findViewById(R.id.message);
        assertEquals(main.getString(R.string.dialog_quit_game_message), message.getText().toString());
        confirm.findViewById(R.id.yesButton).performClick();
        Launcher.idle(500);
        assertTrue(main.isFinishing());
        // No screen of the game comes back: the splash is gone, so the game is not reopened.
        assertTrue(Launcher.follow(main).isFinishing());
        assertTrue(Launcher.controllers.isEmpty());
    }
}
