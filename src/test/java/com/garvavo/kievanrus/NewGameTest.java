/*
 * Plays the game clock forward, restarts through the settings menu and checks that both
 * CalendarController and the date label are back at the first day. It then toggles the music
 * switch and reads the music service's player to see whether it plays. The restart confirmation
 * may leave a different activity in front, so main is replaced with what Launcher.follow returns
 * before any later lookup.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.app.Service;
import android.media.MediaPlayer;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.services.BackgroundMusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Menu, "New game", confirmation: the game starts again on 1 January 862. Then the menu's
 * settings: music on plays, off stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

    @Test
    public void newGameFromTheMenuStartsAgainIn862() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        TextView date = main.findViewById(R.id.phDate);
        main.findViewById(R.id.playButton).performClick();
        // Runs the clock for a while, then pauses it, so the date has moved off 862.01.01 and the
        // reset below is a real change.
        Launcher.idle(7000);
        main.findViewById(R.id.pauseButton).performClick();
        assertNotEquals("862.01.01", date.getText().toString());

        main.findViewById(R.id.btMenu).performClick();
        Launcher.idle(1000);
        Launcher.dialog(main, "settingsDialog").getDialog().findViewById(R.id.newGame).performClick();
        Launcher.idle(1000);
        Launcher.dialog(main, "BASE_CONFIRM_MILITARY").getDialog().findViewById(R.id.yesButton).performClick();
        main = Launcher.follow(main);

        // The restart must have finished before the date is read.
        assertFalse(GameEngineController.isRestartInProcess());
        assertEquals("862.01.01", CalendarController.getInstance().getCurrentDateString());
        assertEquals("862.01.01", ((TextView) main.findViewById(R.id.phDate)).getText().toString());

        // Settings: music on plays the game's music, off stops it.
        main.findViewById(R.id.btMenu).performClick();
        Launcher.idle(1000);
        Launcher.dialog(main, "settingsDialog").getDialog().findViewById(R.id.settingsOption).performClick();
        CompoundButton music = Launcher.follow(main).findViewById(R.id.settingsMusicSwitch);
        // Switching off first makes the next call a change of state, because CompoundButton calls
        // its listener only when the checked state changes, even if the switch started on.
        music.setChecked(false);
        music.setChecked(true);
        Launcher.idle(1500);
        assertTrue(musicPlays());
        music.setChecked(false);
        Launcher.idle(500);
        assertFalse(musicPlays());
    }

    /**
     * Reads the service's private mediaPlayer field by reflection; returns false when
     * Launcher.services holds no controller for the music service or the field is null, and
     * otherwise reports whether the player is playing.
     */
    private static boolean musicPlays() throws Exception {
        ServiceController<? extends Service> service = Launcher.services.get(BackgroundMusicService.class);
        Field player = BackgroundMusicService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return service != null && player.get(service.get()) != null && ((MediaPlayer) player.get(service.get())).isPlaying();
    }
}
