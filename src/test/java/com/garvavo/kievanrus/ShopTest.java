/*
 * Opens the shop from the toolbar, taps a gold pack and checks the error dialog while the budget
 * and gems stay unchanged. It then switches to the sale tab and checks that each offer's row shows
 * its old price.
 */
package com.garvavo.kievanrus;

import android.app.Activity;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.activities.InAppShopActivity;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The toolbar's shop opens on the gold tab; buying a pack there stays unpaid, since Play Billing
 * is unavailable here, and grants nothing. The sale tab lists its four offers.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void shopOpensAndAPurchaseWithoutPlayGrantsNothing() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        main.findViewById(R.id.btShop).performClick();
        Activity shop = Launcher.follow(main);
        assertEquals(InAppShopActivity.class, shop.getClass());

        // The budget is kept as a boxed Double, so the later assertEquals compares objects with
        // equals, and the two values must match exactly.
        Double budget = PlayerCountry.getInstance().getMainResources().getBudget();
        long gems = PlayerCountry.getInstance().getGems();
        RecyclerView packs = shop.findViewById(R.id.emptyRecView);
        // Measuring and laying out by hand creates the view holders that
        // findViewHolderForAdapterPosition needs; the pack tapped is the one at position 2.
        packs.measure(0, 0);
        packs.layout(0, 0, 1000, 3000);
        Launcher.idle(500);
        packs.findViewHolderForAdapterPosition(2).itemView.performClick();
        Launcher.idle(2000);

        // The purchase answer appears in the EVENT_INFO dialog, and its message must be the
        // no-Google-Play-services error text.
        TextView answer = Launcher.dialog(shop, "EVENT_INFO").getDialog().findViewById(R.id.infoMessage);
        assertEquals(shop.getString(R.string.in_app_shop_error_no_gp_services), answer.getText().toString());
        assertEquals(budget, PlayerCountry.getInstance().getMainResources().getBudget());
        assertEquals(gems, PlayerCountry.getInstance().getGems());

        // Sale tab: each offer's row lays out with its price; the gems madness title marks 50%.
        ((TabHost) shop.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        Launcher.idle(700);
        RecyclerView offers = shop.findViewById(android.R.id.tabcontent).findViewById(R.id.emptyRecView);
        // Gives each row's expected offer in order: row i must show StringsFactory.getOldPrice of
        // rows[i], and row 1 must also show the gems madness title.
        InAppPurchaseType[] rows = {InAppPurchaseType.EASY_START, InAppPurchaseType.GEMS_MADNESS,
                InAppPurchaseType.ROYAL_SET, InAppPurchaseType.TOP_3_SALES};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(Launcher.visibleTexts(Launcher.row(offers, i)).contains(StringsFactory.getOldPrice(rows[i])));
        }
        assertTrue(Launcher.visibleTexts(Launcher.row(offers, 1)).contains(shop.getString(R.string.gems_madness_packed_title)));
    }
}
