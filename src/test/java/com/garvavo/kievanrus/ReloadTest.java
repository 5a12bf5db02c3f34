package com.garvavo.kievanrus;

import android.app.Activity;

import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A reload of the game from a screen above the main one goes through the splash and leaves one
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReloadTest {

    @Test
    public void aReloadFromAScreenAboveTheMainOneLeavesOneMainScreen() throws Exception {
        Activity staff = Launcher.openMenu(Launcher.startWithoutTutorial(), 0);
        ((BaseActivity) staff).reloadApp();
        assertTrue(Launcher.follow(staff) instanceof MainActivity);
        assertEquals(1, Launcher.controllers.keySet().stream().filter(a -> !a.isFinishing()).count());
    }
}
