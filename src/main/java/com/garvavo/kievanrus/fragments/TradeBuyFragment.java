/*
 * Shows the trade controller's buy deals in a one-column RecyclerView and turns the player's taps
 * into game events raised through GameEngineController.onEvent. Tapping a deal runs checks in
 * order: the deal's country must still be found, it must have an active trade agreement, and while
 * the munitions embargo is on, the resource must not match a military building type. Only then
 * does showTradeDealDialog apply its own country and agreement checks and raise
 * TRADE_DEAL_BUYSELL. Two buttons open either a general trade dialog seeded with the first deal or
 * the stock dialog. The adapter's data is replaced on the UI thread on every resume and whenever
 * trade deals are reported as updated.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.TradeActivity;
import com.garvavo.kievanrus.adapters.TradeBuyAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MeetingsController;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.updated.TradeDealsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.ResByName;

import java.util.List;

public class TradeBuyFragment extends BaseFragment implements TradeDealsUpdated {

    /**
     * Both are set in onCreateView; refresh dereferences adapter, so it must not run before the
     * view is created.
     */
    private RecyclerView tradeView;
    private TradeBuyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trade_buy, container, false);
        Context contex = this.getContext();

        tradeView = view.findViewById(R.id.tradeRecView);
        // The adapter starts with the current buy deals; later lists arrive through refresh.
        List<TradeDeal> data = GameEngineController.getInstance().getTradeController().getBuyDeals();
        adapter = new TradeBuyAdapter(this.getContext(), data);
        tradeView.setAdapter(adapter);
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
        tradeView.setLayoutManager(glm);
        glm.setAutoMeasureEnabled(false);
        // This button opens the general trade dialog: with any buy deals it passes the first one
        // with noCountry true, so only its resource type reaches the event; with none it passes
        // null.
        view.findViewById(R.id.noButton).setOnClickListener(v -> {
            KievanLog.user("TradeBuyFragment -> trade clicked");
            List<TradeDeal> tradeD = GameEngineController.getInstance().getTradeController().getBuyDeals();
            if (tradeD.size() > 0) {
                showTradeDealDialog(tradeD.get(0), true);
            } else {
                showTradeDealDialog(null, false);
            }
        });
        view.findViewById(R.id.yesButton).setOnClickListener(view12 -> {
            KievanLog.user("TradeBuyFragment -> stock clicked");
            // The stock dialog is requested only while the fragment is visible.
            if (isVisible()) showStockDialog();
        });
        // The title changes only when the host context is a TradeActivity; other hosts keep their
        // title.
        if (contex instanceof TradeActivity) {
            ((TradeActivity) contex).changeTitle(R.string.tabhost_tab_title_buy);
        }

        adapter.setOnTradeClickListener((position, tradeDeal) -> {
            KievanLog.user("TradeBuyFragment -> item clicked");
            // A null country means the deal's id is not known to the countries controller, which
            // leads to the informational notice at the end instead of a trade.
            Country country = GameEngineController.getInstance().getCountriesController().getCountryById(tradeDeal.getCountryId());
            if (country != null) {

                DiplomacyController dc = DiplomacyController.getInstance();

                boolean hasTradeAgreement = dc.countryHasActiveTradeAgreement(tradeDeal.getCountryId());
                // Without an active agreement, an options dialog is raised carrying the country id
                // and a message naming the country via ResByName, and no trade dialog opens.
                if (!hasTradeAgreement) {
                    GameEngineController.onEvent
                            (EventType.TRADE_INFO_WITH_OPTIONS,
                                    new BundleUtil()
                                            .id(tradeDeal.getCountryId())
                                            .bool(false)
                                            .mes(GameEngineController.getString(R.string.dialog_no_trade_agreement_message,
                                                    ResByName.stringById(tradeDeal.getCountryId())))
                                            .get()
                            );
                } else {
                    MeetingsController meetingsController = GameEngineController.getInstance().getMeetingsController();
                    if (meetingsController.getEmbargoMunitionTrade()) {
                        boolean prohibited = false;
                        for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                            // While the embargo holds, the deal's resource type is compared
                            // case-insensitively with the name of every MilitaryBuildingType; any
                            // match posts the restriction notice and blocks the dialog, and the
                            // loop does not stop early.
                            if (tradeDeal.getResType().equalsIgnoreCase(String.valueOf(MilitaryBuildingType.values()[i]))) {
                                KievanLog.user("TradeBuyFragment -> tried to buy military resource, prohibited by meeting");
                                GameEngineController.onEvent
                                        (EventType.BASE_INFO,
                                                new BundleUtil()
                                                        .res(R.drawable.bg_trade)
                                                        .mes(R.string.trade_military_restricted_error)
                                                        .get()
                                        );
                                prohibited = true;
                            }
                        }
                        if (!prohibited) {
                            showTradeDealDialog(tradeDeal, false);
                        }
                    } else {
                        showTradeDealDialog(tradeDeal, false);
                    }
                }
            } else {
                GameEngineController.onEvent
                        (EventType.BASE_INFO,
                                new BundleUtil()
                                        .res(R.drawable.bg_trade)
                                        .mes(R.string.trade_annexed_country_name)
                                        .get());
            }
        });


        return view;
    }

    private void showTradeDealDialog(TradeDeal deal, boolean noCountry) {
        // Checks run in order: no non-barbarian countries at all gives the no-countries notice;
        // otherwise, if no country with a trade agreement is available, the player gets an options
        // dialog or a plain notice; only after both checks pass is the buy/sell event raised.
        int ALL_COUNTRIES = CountriesController.getInstance().getNonBarbarianCountries().size();
        if (ALL_COUNTRIES == 0) {
            showNoCountriesDialog();
        } else {
            if (!DiplomacyController.getInstance().countriesWithTradeAgreementAvailable()) {
                // This count decides between the options dialog, flagged with bool true, and a
                // plain notice with the trade background.
                if (CountriesController.getInstance().getNonBarbarianCountriesAmount() > 0) {
                    GameEngineController.onEvent
                            (EventType.TRADE_INFO_WITH_OPTIONS,
                                    new BundleUtil()
                                            .bool(true)
                                            .mes(R.string.trade_no_countries)
                                            .get()
                            );
                } else {
                    GameEngineController.onEvent
                            (EventType.BASE_INFO,
                                    new BundleUtil()
                                            .res(R.drawable.bg_trade)
                                            .mes(R.string.trade_no_countries)
                                            .get()
                            );
                }
            } else {
                // The event bundle depends on the caller: a null deal carries only the flag,
                // noCountry carries the resource type alone, and a tapped deal carries both its
                // country id and resource type; every branch sets bool false.
                if (deal != null) {
                    if (noCountry) {
                        GameEngineController.onEvent(EventType.TRADE_DEAL_BUYSELL,
                                new BundleUtil()
                                        .type(deal.getResType())
                                        .bool(false)
                                        .get()
                        );
                    } else {
                        GameEngineController.onEvent(EventType.TRADE_DEAL_BUYSELL,
                                new BundleUtil()
                                        .id(deal.getCountryId())
                                        .type(deal.getResType())
                                        .bool(false)
                                        .get()
                        );
                    }
                } else {
                    GameEngineController.onEvent(EventType.TRADE_DEAL_BUYSELL,
                            new BundleUtil()
                                    .bool(false)
                                    .get()
                    );
                }
            }
        }
    }

    /**
     * Raised when there are no non-barbarian countries, before any trade agreement is checked.
     */
    private void showNoCountriesDialog() {
        GameEngineController.onEvent
                (EventType.EVENT_INFO,
                        new BundleUtil()
                                .mes(R.string.dialog_no_countries)
                                .get()
                );
    }


    private void showStockDialog() {
        GameEngineController.onEvent(EventType.TRADE_STOCK, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        refresh();
    }

    @Override
    public void tradeDealsUpdated() {
        refresh();
    }

    public void refresh() {
        GameEngineController.runOnUiThread(() -> {
            // Replaces the adapter's list with a fresh getBuyDeals result, then redraws every row
            // with notifyDataSetChanged because no per-item changes are reported.
            adapter.refreshTradeDeals(GameEngineController.getInstance().getTradeController().getBuyDeals());
            adapter.notifyDataSetChanged();
        });
    }
}
