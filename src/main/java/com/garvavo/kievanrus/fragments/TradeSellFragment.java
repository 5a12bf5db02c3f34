/*
 * Builds the sell tab of the trade screen: a one-column list of the current sell deals plus
 * buttons for trading, viewing stock and selling everything at once. A tap on a deal passes
 * through a chain of checks (sell-all entry, vanished country, missing trade agreement, empty
 * stock, munitions embargo), and each failed check raises an info event instead of the deal
 * dialog. No dialog is built here. Each branch posts an EventType with a BundleUtil payload
 * through GameEngineController. The sell-all confirmation is stored with StorageListener and later
 * runs makeSellAllDeal. When trade deals change, refresh re-reads the sell deals into the adapter
 * and notifies it on the UI thread.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.TradeActivity;
import com.garvavo.kievanrus.adapters.TradeAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.PlayerCountryController;
import com.garvavo.kievanrus.controllers.TradeController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.TradeDeal;
import com.garvavo.kievanrus.updated.TradeDealsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class TradeSellFragment extends BaseFragment implements TradeActivity.TradeActivitySetCountry, TradeDealsUpdated {
    /**
     * Created in onCreateView and used by refresh, so refresh needs onCreateView to have run
     * first.
     */
    private TradeAdapter adapter;
    private RecyclerView tradeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trade_sell, container, false);
        tradeView = view.findViewById(R.id.tradeRecView);
        // The adapter starts with the sell deals that TradeController holds at the moment the view
        // is built.
        adapter = new TradeAdapter(getContext(), TradeController.getInstance().getSellDeals());
        tradeView.setAdapter(adapter);

        adapter.setOnTradeClickListener((position, element) -> {
            // approveAction runs for every tap before any check, whichever branch follows.
            InteractiveController.getInstance().approveAction();
            // Country id -1 marks the list entry that stands for selling everything. It is priced
            // exactly like the sellAll button below.
            if (element.getCountryId() == -1) {
                BigDecimal constant = BigDecimal.valueOf(0.65);
                // The player receives 65% of the total stock value, rounded half-up to cents. For
                // example, 200 × 0.65 gives 130.00, and 0.5 × 0.65 = 0.325 becomes 0.33, which
                // showTradeAllDealDialog shows as "<1".
                BigDecimal price = getTotalResourceCost().multiply(constant).setScale(2, RoundingMode.HALF_UP);
                showTradeAllDealDialog(price);
            } else if (GameEngineController.getInstance().getCountriesController().getCountryById(element.getCountryId()) == null) {
                GameEngineController.onEvent(
                        EventType.BASE_INFO,
                        new BundleUtil()
                                .res(R.drawable.bg_trade)
                                .mes(R.string.trade_annexed_country_name)
                                .get()
                );
            } else if (!DiplomacyController.getInstance().countryHasActiveTradeAgreement(element.getCountryId())) {
                // Without an active trade agreement with that country, an options event is raised
                // carrying the country id, false, and a message naming the country.
                GameEngineController.onEvent(
                        EventType.TRADE_INFO_WITH_OPTIONS,
                        new BundleUtil()
                                .id(element.getCountryId())
                                .bool(false)
                                .mes(GameEngineController.getString(R.string.dialog_no_trade_agreement_message, ResByName.stringById(element.getCountryId())))
                                .get()
                );
            } else {
                // The player must hold at least one whole unit of the deal's resource. A
                // fractional amount below 1 counts as no goods.
                if (PlayerCountry.getInstance().getResourcesByType(String.valueOf(element.getResType())).compareTo(new BigDecimal(1)) < 0) {
                    // no sell goods
                    GameEngineController.onEvent(
                            EventType.BASE_INFO,
                            new BundleUtil()
                                    .res(R.drawable.bg_trade)
                                    .mes(R.string.trade_no_goods)
                                    .get()
                    );
                } else if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
                    // While the munitions embargo is active, the deal's resource type is compared
                    // case-insensitively with every MilitaryBuildingType name. A match shows the
                    // restriction message and suppresses the deal dialog.
                    boolean militaryResourceTrade = false;
                    for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                        if (element.getResType().equalsIgnoreCase(String.valueOf(MilitaryBuildingType.values()[i]))) {
                            KievanLog.user("TradeSellFragment -> tried to buy military resource, prohibited by meeting");
                            GameEngineController.onEvent(
                                    EventType.BASE_INFO,
                                    new BundleUtil()
                                            .res(R.drawable.bg_trade)
                                            .mes(R.string.trade_military_restricted_error)
                                            .get()
                            );
                            // The loop does not stop on a match. The flag only records that the
                            // dialog must not open.
                            militaryResourceTrade = true;
                        }
                    }
                    if (!militaryResourceTrade) {
                        showTradeDealDialog(element, false);
                    }
                } else {
                    showTradeDealDialog(element, false);
                }
            }
        });

        // A single-span grid lays the deals out as a plain vertical list. Auto-measure is switched
        // off once the manager is set.
        GridLayoutManager glm = new GridLayoutManager(getActivity(), 1);
        tradeView.setLayoutManager(glm);
        glm.setAutoMeasureEnabled(false);

        // Opens the deal dialog for the first sell deal with anyCountry set, so no country id is
        // passed. With an empty deal list, null is passed and the dialog gets no resource type.
        view.findViewById(R.id.noButton).setOnClickListener(v -> {
            InteractiveController.getInstance().approveAction();
            KievanLog.user("TradeSellFragment -> trade clicked");

            List<TradeDeal> tradeDeals = GameEngineController.getInstance().getTradeController().getSellDeals();
            if (tradeDeals.size() > 0) {
                showTradeDealDialog(tradeDeals.get(0), true);
            } else {
                showTradeDealDialog(null, false);
            }
        });

        // Unlike the trade button, this path does not call approveAction before showing the stock
        // dialog.
        view.findViewById(R.id.yesButton).setOnClickListener(v -> {
            KievanLog.user("TradeSellFragment -> stock clicked");

            showStockDialog();
        });

        // Same 65% pricing as the sell-all list entry. For example, stock worth 10 offers 6.50.
        view.findViewById(R.id.sellAllButton).setOnClickListener(v -> {
            KievanLog.user("TradeSellFragment -> sellAll clicked");

            BigDecimal constant = BigDecimal.valueOf(0.65);
            BigDecimal price = getTotalResourceCost().multiply(constant).setScale(2, RoundingMode.HALF_UP);
            showTradeAllDealDialog(price);
        });

        // The tab title is set only when the host is a TradeActivity. Any other host keeps its own
        // title.
        if (getContext() instanceof TradeActivity) {
            ((TradeActivity) getContext()).changeTitle(R.string.tabhost_tab_title_sell);
        }

        // Returning false from onInterceptTouchEvent lets every touch reach the list items
        // unchanged.
        tradeView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                // not implemented
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                // not implemented
            }

        });

        return view;
    }

    /**
     * Sums amount × sell price across domestic, fossil and military resources. Types with less
     * than one unit are skipped. For example, 3 units at price 2.5 add 7.5, and 0.8 units add
     * nothing.
     */
    private BigDecimal getTotalResourceCost() {
        BigDecimal price = BigDecimal.ZERO;
        // A new TradeRatesFactory is made per call, and prices are looked up by each enum
        // constant's toString.
        TradeRatesFactory trf = new TradeRatesFactory();
        for (DomesticBuildingType dbt : DomesticBuildingType.values()) {
            BigDecimal amount = PlayerCountry.getInstance().getDomesticResources().getAmountByType(dbt);
            if (amount.compareTo(BigDecimal.ONE) >= 0) {
                BigDecimal priceForType = amount.multiply(trf.getSellPriceForType(dbt.toString()));
                price = price.add(priceForType);
            }
        }
        for (FossilBuildingType fbt : FossilBuildingType.values()) {
            BigDecimal amount = PlayerCountry.getInstance().getFossilResources().getAmountByType(fbt);
            if (amount.compareTo(BigDecimal.ONE) >= 0) {
                BigDecimal priceForType = amount.multiply(trf.getSellPriceForType(fbt.toString()));
                price = price.add(priceForType);
            }
        }
        for (MilitaryBuildingType mbt : MilitaryBuildingType.values()) {
            BigDecimal amount = PlayerCountry.getInstance().getMilitaryResources().getAmountByType(mbt);
            if (amount.compareTo(BigDecimal.ONE) >= 0) {
                BigDecimal priceForType = amount.multiply(trf.getSellPriceForType(mbt.toString()));
                price = price.add(priceForType);
            }
        }
        return price;
    }

    /**
     * Picks the dialog by price. A price of 1 or more shows the formatted amount. A price above 0
     * but below 1 shows "<1" through mesTwo. A price of 0 or less shows the no-goods message.
     */
    private void showTradeAllDealDialog(BigDecimal price) {
        if (price.compareTo(BigDecimal.ONE) >= 0) {
            GameEngineController.onEvent(
                    EventType.TRADE_DEAL_SELL_EVERYTHING,
                    new BundleUtil()
                            .mes(NumberHelp.get(price))
                            .confirm(StorageListener.put(() -> {
                                // The confirm callback runs later. getContext is read at that
                                // time, and if the fragment is detached it returns null, so only
                                // the deal runs and the toolbar is not refreshed.
                                GameEngineController.getInstance().getTradeController().makeSellAllDeal();
                                if (getContext() instanceof BaseActivity) {
                                    ((BaseActivity) getContext()).updateSelectedAdditionalToolbar();
                                }
                            }))
                            .get()
            );
        } else if (price.compareTo(BigDecimal.ZERO) > 0) {
            GameEngineController.onEvent(
                    EventType.TRADE_DEAL_SELL_EVERYTHING,
                    new BundleUtil()
                            .mesTwo("<1")
                            .confirm(StorageListener.put(() -> {
                                // Same action as the priced case above. Only the shown message
                                // differs.
                                GameEngineController.getInstance().getTradeController().makeSellAllDeal();
                                if (getContext() instanceof BaseActivity) {
                                    ((BaseActivity) getContext()).updateSelectedAdditionalToolbar();
                                }
                            }))
                            .get()
            );
        } else {
            showNoGoodsDialog();
        }
    }

    /**
     * Checks run in a fixed order: any non-barbarian countries, then any country with a trade
     * agreement, then whether the player has resources. Only when all pass is a TRADE_DEAL_BUYSELL
     * event raised.
     */
    private void showTradeDealDialog(TradeDeal element, boolean anyCountry) {
        if (CountriesController.getInstance().getNonBarbarianCountries().size() == 0) {
            showNoCountriesDialog();
        } else if (!DiplomacyController.getInstance().countriesWithTradeAgreementAvailable()) {
            // Countries exist but none has an agreement, so the options variant is shown with true
            // instead of the plain info box.
            if (CountriesController.getInstance().getNonBarbarianCountriesAmount() > 0) {
                // no trade agreement
                GameEngineController.onEvent(
                        EventType.TRADE_INFO_WITH_OPTIONS,
                        new BundleUtil()
                                .bool(true)
                                .mes(R.string.trade_no_countries)
                                .get()
                );
            } else {
                // no countries
                GameEngineController.onEvent(
                        EventType.BASE_INFO,
                        new BundleUtil()
                                .res(R.drawable.bg_trade)
                                .mes(R.string.trade_no_countries)
                                .get()
                );
            }
        } else {
            // The stock check comes before element is read, so a null element or anyCountry makes
            // no difference when it reports no resources.
            if (PlayerCountryController.getInstance().isNoResources(false, true)) {
                // no goods in stock
                showNoGoodsDialog();
            } else {
                if (element != null) {
                    // With anyCountry the country id is left out, so the dialog carries only the
                    // resource type.
                    if (anyCountry) {
                        GameEngineController.onEvent(
                                EventType.TRADE_DEAL_BUYSELL,
                                new BundleUtil()
                                        .type(element.getResType())
                                        .bool(true)
                                        .get()
                        );
                    } else {
                        GameEngineController.onEvent(
                                EventType.TRADE_DEAL_BUYSELL,
                                new BundleUtil()
                                        .id(element.getCountryId())
                                        .type(element.getResType())
                                        .bool(true)
                                        .get()
                        );
                    }
                } else {
                    // A null element sends only the flag, with no country or resource type.
                    GameEngineController.onEvent(
                            EventType.TRADE_DEAL_BUYSELL,
                            new BundleUtil()
                                    .bool(true)
                                    .get()
                    );
                }
            }
        }
    }

    private void showNoCountriesDialog() {
        GameEngineController.onEvent(
                EventType.EVENT_INFO,
                new BundleUtil()
                        .mes(R.string.dialog_no_countries)
                        .get()
        );
    }

    private void showNoGoodsDialog() {
        GameEngineController.onEvent(
                EventType.BASE_INFO,
                new BundleUtil()
                        .mes(R.string.trade_no_goods)
                        .res(R.drawable.bg_trade)
                        .get()
        );
    }

    /**
     * The stock event carries no bundle.
     */
    private void showStockDialog() {
        GameEngineController.onEvent(
                EventType.TRADE_STOCK,
                null
        );
    }

    @Override
    public void tradeDealsUpdated() {
        refresh();
    }

    public void refresh() {
        // The adapter's data is replaced on the calling thread, while notifyDataSetChanged is
        // posted to the UI thread.
        adapter.refreshTradeDeals(TradeController.getInstance().getSellDeals());
        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    @Override
    public void setTradeCountry(int countryId) {
        GameEngineController.onEvent(
                EventType.TRADE_DEAL_BUYSELL,
                new BundleUtil()
                        .bool(true)
                        .get()
        );
    }

}
