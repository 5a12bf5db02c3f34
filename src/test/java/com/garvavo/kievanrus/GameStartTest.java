package com.garvavo.kievanrus;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start as Android runs it: the launcher activity loads a new game and opens the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startReachesTheMainMenuWithItsItems() throws Exception {
        Activity activity = Launcher.launch();

        assertTrue(activity instanceof MainActivity);
        assertNotNull(activity.findViewById(R.id.activity_content));
        assertNotNull(activity.findViewById(R.id.mapButton));
        RecyclerView menu = activity.findViewById(R.id.emptyRecView);
        assertEquals(12, menu.getAdapter().getItemCount());
    }

    /**
     * The player leaves while the game loads and the system changes its configuration meanwhile:
     * on return Android recreates the loading screen with the fragment it held, and the start goes
     * on to the main menu.
     */
    @Test
    public void startRecreatedAfterLoadingInTheBackgroundReachesTheMainMenu() throws Exception {
        Launcher.controllers.clear();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop();
        for (int i = 0; i < 600 && splash.get().getSupportFragmentManager().findFragmentByTag("loadFragment") == null; i++) {
            Launcher.idle(100);
        }
        assertNotNull(splash.get().getSupportFragmentManager().findFragmentByTag("loadFragment"));

        splash.recreate();
        splash.restart().resume();
        Launcher.controllers.put(splash.get(), splash);
        assertTrue(Launcher.follow(splash.get()) instanceof MainActivity);
    }
}
