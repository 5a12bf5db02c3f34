package com.garvavo.kievanrus;

import android.app.Activity;

import com.garvavo.kievanrus.activities.MessagesActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.activities.MissionsActivity;
import com.garvavo.kievanrus.activities.NewspaperActivity;
import com.garvavo.kievanrus.activities.ParleyWarActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The toolbar buttons that open a screen: messages, newspaper, military campaigns, parley and
 * missions. Each is pressed on the screen the previous one opened, since the toolbar is on every
 * screen and a secondary screen replaces the one it was opened from.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarScreensTest {

    @Test
    public void toolbarButtonsOpenTheirScreens() throws Exception {
        Activity screen = Launcher.startWithoutTutorial();
        int[] buttons = {R.id.messagesButton, R.id.newspaperButton, R.id.notificationButton,
                R.id.parleyButton, R.id.missionsButton};
        Class<?>[] screens = {MessagesActivity.class, NewspaperActivity.class,
                MilitaryCampaignsActivity.class, ParleyWarActivity.class, MissionsActivity.class};
        int[] contents = {R.id.messagesRecView, R.id.newspaperRecView, R.id.emptyRecView,
                R.id.messagesRecView, android.R.id.tabhost};
        for (int i = 0; i < buttons.length; i++) {
            Activity from = screen;
            from.findViewById(buttons[i]).performClick();
            screen = Launcher.follow(from);
            assertEquals(screens[i], screen.getClass());
            assertNotNull(screen.findViewById(contents[i]));
            assertTrue(i == 0 ? !from.isFinishing() : from.isFinishing());
        }
    }
}
