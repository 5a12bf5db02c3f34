package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvavo.kievanrus.activities.TradeActivity;
import com.garvavo.kievanrus.controllers.TradeController;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.utils.NumberHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Trade: a good sold brings the gold the deal dialog shows; a good bought costs the gold shown and
 * arrives by caravan on a date.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeTest {

    @Test
    public void sellingAndBuyingAGoodMakesTradeDeals() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity trade = Launcher.openMenu(main, 4);
        assertTrue(trade.toString(), trade instanceof TradeActivity);

        // Sell tab: trade → 10 of the offered good → sell.
        double gold = PlayerCountry.getInstance().getMainResources().getBudget();
        TradeDeal sold = deal(trade, true, "10");
        assertEquals(0, BigDecimal.TEN.compareTo(sold.getAmount()));
        assertEquals(gold + sold.getPrice().doubleValue(), PlayerCountry.getInstance().getMainResources().getBudget(), 0.01);

        // Buy tab: trade → 10 of the offered good → buy.
        ((TabHost) trade.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Launcher.idle(700);
        gold = PlayerCountry.getInstance().getMainResources().getBudget();
        TradeDeal bought = deal(trade, false, "10");
        assertEquals(gold - bought.getPrice().doubleValue(), PlayerCountry.getInstance().getMainResources().getBudget(), 0.01);
        assertNotNull(Launcher.dialog(trade, "BASE_INFO"));
    }

    /** Taps the tab's trade button, enters the quantity and confirms; returns the new deal. */
    private static TradeDeal deal(Activity trade, boolean sell, String quantity) throws Exception {
        int deals = deals(sell).size();
        trade.findViewById(android.R.id.tabcontent).findViewById(R.id.noButton).performClick();
        Launcher.idle(700);
        View dialog = Launcher.dialog(trade, "TRADE_DEAL_BUYSELL").getView();
        ((EditText) dialog.findViewById(R.id.quantity)).setText(quantity);
        Launcher.idle(300);
        String shown = ((TextView) dialog.findViewById(R.id.totalPrice)).getText().toString();
        dialog.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        assertEquals(deals + 1, deals(sell).size());
        TradeDeal deal = deals(sell).get(0);
        assertEquals(shown, NumberHelp.getRound(deal.getPrice()));
        assertEquals(sell, deal.getDateOfReceipt() == null);
        return deal;
    }

    private static List<TradeDeal> deals(boolean sell) {
        return sell ? TradeController.getInstance().getSellDeals() : TradeController.getInstance().getBuyDeals();
    }
}
