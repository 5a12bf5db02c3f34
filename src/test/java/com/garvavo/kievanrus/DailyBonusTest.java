package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TextView;

import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The toolbar's gift: the first tap of the day gives 50 gems and starts the 24 h countdown (from
 * the device clock, as the network time cannot be fetched here); a second tap only says when to
 * come back.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyBonusTest {

    @Test
    public void giftGivesGemsOnceADay() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        long gems = PlayerCountry.getInstance().getGems();
        TextView gemsText = main.findViewById(R.id.phGems);
        TextView timeLeft = main.findViewById(R.id.timeLeft);

        main.findViewById(R.id.comesBack).performClick();
        Launcher.idle(1000);
        android.app.Dialog bonus = Launcher.dialog(main, "FREE_EVERYDAY_RESOURCE").getDialog();
        assertEquals(gems + 50, PlayerCountry.getInstance().getGems());
        assertEquals(String.valueOf(gems + 50), gemsText.getText().toString());
        assertEquals("23:59", timeLeft.getText().toString());
        bonus.findViewById(R.id.clickItem).performClick();
        Launcher.idle(1000);
        assertNull(Launcher.dialog(main, "FREE_EVERYDAY_RESOURCE"));

        main.findViewById(R.id.comesBack).performClick();
        Launcher.idle(1000);
        TextView answer = Launcher.dialog(main, "BASE_INFO").getDialog().findViewById(R.id.infoMessage);
        assertEquals(main.getString(R.string.come_back_every_day, "23:59"), answer.getText().toString());
        assertEquals(gems + 50, PlayerCountry.getInstance().getGems());
    }
}
