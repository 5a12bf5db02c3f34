package com.garvavo.kievanrus;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvavo.kievanrus.activities.TradeActivity;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.TradeController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.SortCountyType;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.utils.NumberHelp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Trade: a good sold brings the gold the deal dialog shows; a good bought costs the gold shown and
 * arrives by caravan on a date; each deal is made with the country the dialog's spinner shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeTest {

    @Test
    public void sellingAndBuyingAGoodMakesTradeDeals() throws Exception {
        Activity main = Launcher.startWithoutTutorial();
        Activity trade = Launcher.openMenu(main, 4);
        assertTrue(trade.toString(), trade instanceof TradeActivity);

        // Sell tab: trade → a good the player holds 1200 of → the last country, one without a
        // trade agreement (refused, the selection stays), then the second one → 1200 → sell.
        double gold = PlayerCountry.getInstance().getMainResources().getBudget();
        View dialog = open(trade);
        Spinner goods = dialog.findViewById(R.id.productsSpinner);
        int good = 1;
        while (!(goods.getAdapter().getItem(good) instanceof Enum) || PlayerCountry.getInstance()
                .getResourcesByType(goods.getAdapter().getItem(good).toString()).intValue() < 1200) good++;
        pick(trade, goods, good);
        Spinner countries = dialog.findViewById(R.id.countriesSpinner);
        int selected = countries.getSelectedItemPosition();
        pick(trade, countries, countries.getCount() - 1);
        assertEquals(selected, countries.getSelectedItemPosition());
        Launcher.dialog(trade, "TRADE_INFO_WITH_OPTIONS").getView().findViewById(R.id.noButton).performClick();
        pick(trade, countries, 1);
        assertEquals(1, countries.getSelectedItemPosition());
        TradeDeal sold = deal(trade, dialog, true, "1200");
        assertEquals(0, new BigDecimal(1200).compareTo(sold.getAmount()));
        assertEquals(gold + sold.getPrice().doubleValue(), PlayerCountry.getInstance().getMainResources().getBudget(), 0.01);

        // Buy tab: trade → 10 of the offered good → buy.
        ((TabHost) trade.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        Launcher.idle(700);
        gold = PlayerCountry.getInstance().getMainResources().getBudget();
        TradeDeal bought = deal(trade, open(trade), false, "10");
        assertEquals(gold - bought.getPrice().doubleValue(), PlayerCountry.getInstance().getMainResources().getBudget(), 0.01);
        assertNotNull(Launcher.dialog(trade, "BASE_INFO"));
    }

    /**
     * A bought caravan robbed whole (attack type 1) on its last day is lost: its wood never
     * reaches the player.
     */
    @Test
    public void aCaravanLostToRobbersOnItsLastDayDeliversNothing() throws Exception {
        Launcher.startWithoutTutorial();
        CaravanController caravans = CaravanController.getInstance();
        Country country = CountriesController.getInstance().getNonBarbarianCountries(SortCountyType.NAME_DOWN).stream()
                .filter(c -> CountryDistances.getDistancePlayer(c.getId(), 1 / 3.0) >= 2).findFirst().get();
        Caravan caravan = caravans.getCaravanById(TradeController.getInstance().makeBuyDeal(
                country.getId(), "SAWMILL", new BigDecimal(100), new BigDecimal(100)));
        // the attack roll: robbers take the whole caravan the day it has one day left
        caravan.setAttackType(1);
        caravan.setDaysLeftToCheck(caravan.getDaysLeft() - 1);
        int days = caravan.getDaysLeft();
        BigDecimal wood = PlayerCountry.getInstance().getFossilResources().getAmountByType(FossilBuildingType.SAWMILL);
        for (int d = 0; d < days; d++) caravans.dayChangedEvent(new Date());
        assertFalse(caravans.getCaravanList().contains(caravan));
        assertEquals(0, wood.compareTo(PlayerCountry.getInstance().getFossilResources().getAmountByType(FossilBuildingType.SAWMILL)));
    }

    /** Taps the tab's trade button; returns the deal dialog's view. */
    private static View open(Activity trade) throws Exception {
        trade.findViewById(android.R.id.tabcontent).findViewById(R.id.noButton).performClick();
        Launcher.idle(700);
        return Launcher.dialog(trade, "TRADE_DEAL_BUYSELL").getView();
    }

    /** Opens the spinner's list and taps its row at position. */
    private static void pick(Activity trade, Spinner spinner, int position) throws Exception {
        spinner.performClick();
        Launcher.idle(700);
        ListView list = Launcher.dialog(trade, "SpinnerWithHeaderPopup").getView().findViewById(R.id.spinnerPopupList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 30000);
        list.performItemClick(list.getChildAt(position), position, 0);
        Launcher.idle(700);
    }

    /** Enters the quantity and confirms; returns the new deal, made with the country shown. */
    private static TradeDeal deal(Activity trade, View dialog, boolean sell, String quantity) throws Exception {
        int deals = deals(sell).size();
        ((EditText) dialog.findViewById(R.id.quantity)).setText(quantity);
        Launcher.idle(300);
        String shown = ((TextView) dialog.findViewById(R.id.totalPrice)).getText().toString();
        View country = ((Spinner) dialog.findViewById(R.id.countriesSpinner)).getSelectedView();
        String partner = ((TextView) country.findViewById(R.id.headerTitle)).getText().toString();
        assertTrue(dialog.findViewById(R.id.yesButton).isEnabled());
        dialog.findViewById(R.id.yesButton).performClick();
        Launcher.idle(700);
        assertEquals(deals + 1, deals(sell).size());
        TradeDeal deal = deals(sell).get(0);
        assertEquals(shown, NumberHelp.getRound(deal.getPrice()));
        assertEquals(partner, trade.getString(CountryConstants.namesId[deal.getCountryId()]));
        assertEquals(sell, deal.getDateOfReceipt() == null);
        return deal;
    }

    private static List<TradeDeal> deals(boolean sell) {
        return sell ? TradeController.getInstance().getSellDeals() : TradeController.getInstance().getBuyDeals();
    }
}
