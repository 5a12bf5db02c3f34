package com.garvavo.kievanrus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.activities.MessagesActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.activities.MissionsActivity;
import com.garvavo.kievanrus.activities.NewspaperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ways in from the start on a phone of 360 x 740 dp, by touch: each main-menu row opens its
 * screen and the back button returns to the menu (a screen's first-visit hint is closed as a
 * player does, through its confirmation dialog); the bottom bar's buttons open their screens, and
 * the last one's second tab shows.
 * Each control touched must be laid out (not 0 px), lie on the screen, and be the view a finger at
 * its centre presses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreensTest {

    @Test
    public void eachWayInFromTheStartIsReachedByTouch() throws Exception {
        // The native graphics set up on the main thread first, as a background decode can't.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Activity main = Launcher.startWithoutTutorial();
        int rows = ((RecyclerView) main.findViewById(R.id.emptyRecView)).getAdapter().getItemCount();
        for (int row = 0; row < rows; row++) {
            RecyclerView menu = main.findViewById(R.id.emptyRecView);
            Activity screen = closeHint(touch(main, menu.findViewHolderForAdapterPosition(row).itemView));
            assertNotEquals("menu row " + row, MainActivity.class, screen.getClass());
            main = touch(screen, screen.findViewById(R.id.backButton));
            assertEquals("back from menu row " + row, MainActivity.class, main.getClass());
        }
        int[] buttons = {R.id.messagesButton, R.id.newspaperButton, R.id.notificationButton, R.id.missionsButton};
        Class<?>[] screens = {MessagesActivity.class, NewspaperActivity.class, MilitaryCampaignsActivity.class,
                MissionsActivity.class};
        Activity screen = main;
        for (int i = 0; i < buttons.length; i++) {
            screen = touch(screen, screen.findViewById(buttons[i]));
            assertEquals(screens[i], screen.getClass());
        }
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        touch(screen, tabs.getTabWidget().getChildTabViewAt(1));
        assertEquals(1, tabs.getCurrentTab());
    }

    /**
     * Closes the hint a screen's own tutorial lays over it on a first visit, as a player does: its
     * Close, then Yes in the confirmation.
     */
    private static Activity closeHint(Activity screen) throws Exception {
        View close = screen.findViewById(R.id.interCloseEmbed);
        if (close != null && close.isShown()) {
            screen = touch(screen, close);
            screen = touch(screen, Launcher.dialog(screen, "BASE_CONFIRM_MILITARY").getDialog().findViewById(R.id.yesButton));
        }
        return screen;
    }

    /**
     * Touches a control as a finger does, at its centre through its window, once it is seen to be
     * laid out on the screen; it must be the view the touch presses. Follows the screen it opens.
     */
    private static Activity touch(Activity activity, View control) throws Exception {
        String name = control.getId() > 0 ? control.getResources().getResourceEntryName(control.getId()) : control.toString();
        int[] onScreen = new int[2];
        control.getLocationOnScreen(onScreen);
        DisplayMetrics display = control.getResources().getDisplayMetrics();
        assertTrue(name + " shown", control.isShown());
        assertTrue(name + " is 0 px", control.getWidth() > 0 && control.getHeight() > 0);
        assertTrue(name + " off the screen", onScreen[0] >= 0 && onScreen[1] >= 0
                && onScreen[0] + control.getWidth() <= display.widthPixels
                && onScreen[1] + control.getHeight() <= display.heightPixels);
        int[] inWindow = new int[2];
        control.getLocationInWindow(inWindow);
        float x = inWindow[0] + control.getWidth() / 2f;
        float y = inWindow[1] + control.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        control.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A view in a scrolling list shows as pressed after the tap timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(name + " not reached by a touch", control.isPressed());
        control.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return Launcher.follow(activity);
    }
}
