package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.InAppShopActivity;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The toolbar's shop opens on the gold tab; buying a pack there stays unpaid, since Play Billing
 * is unavailable here, and grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void shopOpensAndAPurchaseWithoutPlayGrantsNothing() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        main.findViewById(R.id.btShop).performClick();
        Activity shop = Launcher.follow(main);
        assertEquals(InAppShopActivity.class, shop.getClass());

        Double budget = PlayerCountry.getInstance().getMainResources().getBudget();
        long gems = PlayerCountry.getInstance().getGems();
        RecyclerView packs = shop.findViewById(R.id.emptyRecView);
        packs.measure(0, 0);
        packs.layout(0, 0, 1000, 3000);
        Launcher.idle(500);
        packs.findViewHolderForAdapterPosition(2).itemView.performClick();
        Launcher.idle(2000);

        TextView answer = Launcher.dialog(shop, "EVENT_INFO").getDialog().findViewById(R.id.infoMessage);
        assertEquals(shop.getString(R.string.in_app_shop_error_no_gp_services), answer.getText().toString());
        assertEquals(budget, PlayerCountry.getInstance().getMainResources().getBudget());
        assertEquals(gems, PlayerCountry.getInstance().getGems());
    }
}
