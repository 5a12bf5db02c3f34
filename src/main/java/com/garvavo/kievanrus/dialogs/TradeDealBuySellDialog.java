/*
 * Shows a buy-or-sell trade dialog in which the player picks a resource and a partner country,
 * types a quantity and sees the gold total. onCreateView does four things: it reads the mode, an
 * optional country id and an optional resource name from the arguments; it pauses the game
 * calendar; it fills the product and country spinners; and it wires up the inputs. onDestroy
 * resumes the calendar. Each change to the quantity, product or country runs updateViews, which
 * recomputes goldNeeded for the confirm button. SortingAsyncTask shares the country and price
 * lists and reorders them in place. The itemSelected flag keeps the spinner listeners from
 * reacting to the task's own selections.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.garvavo.kievanrus.CountryDistances;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.adapters.TradeCountriesSpinnerAdapter;
import com.garvavo.kievanrus.adapters.TradeResourcesSpinnerAdapter;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.TradeController;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * yesButton, setTextButton and setInputMethodManager are used here without being declared, so they
 * come from BaseCloseableDialog.
 */
public class TradeDealBuySellDialog extends BaseCloseableDialog {

    /**
     * Taken from GameEngineController rather than from the fragment's host; onResume casts it to
     * BaseActivity, while the sell path checks it with instanceof first.
     */
    private Context context;

    /**
     * True for selling; it flips the price direction, the sort order, the best-country rule and
     * which rows are shown.
     */
    private boolean inSellDialog;
    /**
     * Country id from the arguments. The code treats -1 as none given; otherwise the sort task
     * selects this country when it has an active trade agreement.
     */
    private int sellFor;
    /**
     * Resource name from the arguments, matched by selectPrevResource to preselect a product; null
     * keeps the default selection.
     */
    private String resType;
    private SpinnerWithHeader countriesSpinner;
    private SpinnerWithHeader productsSpinner;

    private ImageView maxProductImage;
    private OpenSansTextView maxProductQuantity;
    private OpenSansEditText quantity;
    private OpenSansTextView totalPrice;
    private OpenSansTextView tvTimeNeeded;
    private List<Country> countries;
    private TradeCountriesSpinnerAdapter countriesAdapter;
    private TradeResourcesSpinnerAdapter productsAdapter;
    /**
     * Price of 1000 units for each country, kept index-aligned with countries; SortingAsyncTask
     * rewrites both lists in place.
     */
    private List<BigDecimal> prices;
    private SortingAsyncTask sortingAsynTask;
    /**
     * Total for the current quantity at two decimals, recomputed by updateViews and passed to the
     * trade deal.
     */
    private BigDecimal goldNeeded;

    /**
     * Holds exactly three lists in the order military, fossil, domestic; getResourceType and
     * selectPrevResource translate spinner positions into entries of these lists.
     */
    private List<List> types;
    /**
     * Set while a programmatic selection settles so that both spinner listeners skip their work;
     * it is cleared by a post on countriesSpinner or by 400 ms timers.
     */
    private boolean itemSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog can be closed by back press or an outside tap only when InteractiveController
        // reports step 0.
        boolean cancelable = InteractiveController.getInstance().getStep() == 0;
        Bundle resType = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_trade_deal, cancelable);

        // Without a view or arguments the dialog dismisses itself and returns no view.
        if (view != null && resType != null) {
            context = GameEngineController.getContext();

            setCancelable(cancelable);
            getDialog().setCanceledOnTouchOutside(cancelable);
            inSellDialog = BundleUtil.isBool(resType);
            sellFor = BundleUtil.getCountyId(resType);
            this.resType = BundleUtil.getType(resType);

            if (inSellDialog) {
                setTextButton(R.string.dialog_trade_deal_btn_title_sell);
            } else {
                setTextButton(R.string.dialog_trade_deal_btn_title_buy);
            }
        } else {
            dismiss();
            return null;
        }

        // Paired with resumeGame in onDestroy, so the game clock stays frozen while the dialog is
        // open.
        CalendarController.getInstance().stopGame();

        // configureSpinners returns false when no product can be listed, for example when selling
        // with every stock at zero, and the dialog then closes.
        if (configureSpinners(view)) {
            configureViews(view);

            InteractiveController.getInstance().uiLoaded((ViewGroup)view);
            setInputMethodManager(view, R.id.constraint);

            return view;
        } else {
            dismiss();
            return null;
        }
    }

    private void configureViews(View view) {
        ((OpenSansTextView) view.findViewById(R.id.viewConst1)).setText(String.format("%s:", getString(R.string.meetings_info_title_resource)));
        ((OpenSansTextView) view.findViewById(R.id.viewConst2)).setText(String.format("%s:", getString(R.string.meetings_votes_header_country)));
        OpenSansTextView priceTimes = view.findViewById(R.id.constructionAmount);
        priceTimes.setTypeface(Typeface.DEFAULT);

        maxProductImage = view.findViewById(R.id.maxProductImage);
        quantity = view.findViewById(R.id.quantity);
        // Clears any text transformation so the quantity shows exactly as typed.
        quantity.setTransformationMethod(null);
        totalPrice = view.findViewById(R.id.totalPrice);
        maxProductQuantity = view.findViewById(R.id.maxProductQuantity);
        tvTimeNeeded = view.findViewById(R.id.tvTimeNeeded);

        ImageButton maxQuantity = view.findViewById(R.id.maxQuantity);
        HighlightController.getInstance().setImageViewListener(view.findViewById(R.id.resourceGoldIcon), OtherResourceType.GOLD.name());

        // Sell mode shows the stock and icon of the preselected product and hides the travel-time
        // row; buy mode hides the stock row instead.
        if (inSellDialog) {
            NumberHelp.set(
                    maxProductQuantity,
                    PlayerCountry.getInstance().getResourcesByType(String.valueOf(getResourceType(productsAdapter.getCurrentTopic())))
            );
            maxProductImage.setImageResource(IconFactory.getResourceTrade(String.valueOf(getResourceType(productsAdapter.getCurrentTopic()))));
            view.findViewById(R.id.rlTimeNeeded).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.rl_product_quantity).setVisibility(View.GONE);
        }

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                InteractiveController.getInstance().approveAction();

                // While a munition embargo is on, a product whose name matches a military type,
                // ignoring case, is refused with an info event and nothing else happens.
                if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
                    for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                        if (String.valueOf(getResourceType(productsAdapter.getCurrentTopic()))
                                .equalsIgnoreCase(
                                        String.valueOf(MilitaryBuildingType.values()[i]))
                        ) {
                            KievanLog.user("TradeDealBuyDialog -> tried to buy military resource, prohibited by meeting");
                            GameEngineController.onEvent(
                                    EventType.EVENT_INFO,
                                    new BundleUtil().mes(R.string.trade_military_restricted_error).get()
                            );
                            return;
                        }
                    }
                }

                BigDecimal amount = quantity.getTextDecimal();
                // A zero or negative quantity does nothing and leaves the dialog open.
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    Country country = countries.get(countriesAdapter.getCurrentTopic());

                    KievanLog.user("TradeDealSellDialog -> inSellDialog(" + inSellDialog + ") "
                            + amount + " of " + getResourceType(productsAdapter.getCurrentTopic())
                            + " from " + countries.get(countriesAdapter.getCurrentTopic()).getName()
                            + " for " + goldNeeded + " gold"
                    );

                    if (inSellDialog) {
                        // Selling completes at once, using the country id, the resource name, the
                        // quantity and the goldNeeded last shown; the toolbar is then refreshed
                        // when the context is a BaseActivity.
                        GameEngineController.getInstance().getTradeController().makeSellDeal(
                                country.getId(),
                                String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                                amount,
                                goldNeeded
                        );
                        InteractiveController.getInstance().uiLoaded(null);
                        if (context instanceof BaseActivity) {
                            ((BaseActivity)context).updateSelectedAdditionalToolbar();
                        }

                        dismiss();
                    } else {
                        // Buying first passes the gold cost to GemsInstantController; the deal,
                        // the info event and the dismissal run only inside its callback. country
                        // and amount are captured at click time, but goldNeeded and the selected
                        // product are read again when the callback runs.
                        ResourceCostAdapter resourceCostAdapter = new ResourceCostAdapter(1);
                        resourceCostAdapter.addResource(OtherResourceType.GOLD, goldNeeded);
                        GemsInstantController.getInstance()
                                .buyResourceOnGems(resourceCostAdapter, () -> {
                                    GameEngineController.getInstance().getTradeController().makeBuyDeal(
                                            country.getId(),
                                            String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                                            amount,
                                            goldNeeded
                                    );

                                    UpdatesListener.update(MilitaryActionsUpdated.class);
                                    GameEngineController.onEvent(
                                            EventType.BASE_INFO,
                                            new BundleUtil()
                                                    .res(R.drawable.bg_trade)
                                                    .mes(R.string.dialog_trade_deal_buy_message)
                                                    .get()
                                    );

                                    InteractiveController.getInstance().uiLoaded(null);
                                    dismiss();
                                });
                    }
                }
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                updateViews();
            }
        });

        // Fills in the largest whole quantity: the floored stock when selling, or the floored
        // budget divided by the one-unit price when buying.
        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (inSellDialog) {
                    quantity.setText(PlayerCountry.getInstance()
                            .getResourcesByType(String.valueOf(getResourceType(productsAdapter.getCurrentTopic())))
                            .setScale(0, RoundingMode.DOWN)
                    );
                } else {
                    Country country = countries.get(countriesAdapter.getCurrentTopic());
                    BigDecimal totalPriceBigD = TradeController.calculatePrice(
                            country,
                            String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                            BigDecimal.ONE,
                            inSellDialog
                    );
                    // Example: a budget of 1050.7 floors to 1050, and at a unit price of 2.5 that
                    // gives 420. A unit price of zero or less is replaced by 0.001 so the division
                    // cannot fail.
                    BigDecimal max = BigDecimal.valueOf(PlayerCountry.getInstance()
                            .getMainResources()
                            .getBudget().doubleValue()
                    ).setScale(0, RoundingMode.DOWN)
                            .divide(
                                    totalPriceBigD.compareTo(BigDecimal.ZERO) <= 0
                                            ? new BigDecimal(0.001)
                                            : totalPriceBigD,
                                    0,
                                    RoundingMode.DOWN
                            );
                    quantity.setText(max);
                }

                // Moves the cursor to the end of the new text.
                quantity.setSelection(quantity.length());
            }
        });
    }

    private boolean configureSpinners(View view) {
        if (view == null) return false;

        // Products are gathered per group; sell mode keeps only those with a positive stock, buy
        // mode keeps all of them.
        List<MilitaryBuildingType> resMil = new ArrayList<>();
        List<FossilBuildingType> resFos = new ArrayList<>();
        List<DomesticBuildingType> resDom = new ArrayList<>();

        PlayerCountry playerCountry = PlayerCountry.getInstance();

        // Under a munition embargo the military group stays empty.
        if (!GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
            for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                if (playerCountry.getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i]).compareTo(BigDecimal.ZERO) > 0
                        || !inSellDialog
                ) {
                    resMil.add((MilitaryBuildingType.values()[i]));
                }
            }
        }

        for (int i = 0; i < FossilBuildingType.getResButGold().length; i++) {
            // Fossil and domestic stocks are truncated to whole numbers first, so a stock below 1
            // counts as none; military stock is compared unrounded.
            if (playerCountry.getFossilResources().getAmountByType(FossilBuildingType.getResButGold()[i]).toBigInteger().compareTo(BigInteger.ZERO) > 0
                    || !inSellDialog
            ) {
                resFos.add((FossilBuildingType.getResButGold()[i]));
            }
        }

        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            if (playerCountry.getDomesticResources().getAmountByType(DomesticBuildingType.values()[i]).toBigInteger().compareTo(BigInteger.ZERO) > 0
                    || !inSellDialog
            ) {
                resDom.add((DomesticBuildingType.values()[i]));
            }
        }

        types = new ArrayList<>();
        types.add(resMil);
        types.add(resFos);
        types.add(resDom);

        // With no products at all there is nothing to trade.
        if (resMil.size() == 0 && resFos.size() == 0 && resDom.size() == 0) {
            return false;
        }

        productsAdapter = new TradeResourcesSpinnerAdapter(types);

        productsSpinner = view.findViewById(R.id.productsSpinner);
        android.view.ViewGroup.LayoutParams productsSpinnerLayoutParams = productsSpinner.getLayoutParams();
        // The spinner width is 0.78 × 0.6 = 0.468 of the screen, for example 898 px on a screen
        // 1920 px wide.
        productsSpinnerLayoutParams.width = (int)(DisplayMetricsHelper.getScreenWidth() * 0.78 * 0.6);

        productsSpinner.setHeader("");

        // The popup is inset by one eleventh of the screen width on each side and by height / 3.37
        // at top and bottom.
        Rect productsSpinnerPopUpRect = new Rect(
                (int)(DisplayMetricsHelper.getScreenWidth() / 11d),
                (int)(DisplayMetricsHelper.getScreenHeight() / 3.37),
                (int)(DisplayMetricsHelper.getScreenWidth() / 11d),
                (int)(DisplayMetricsHelper.getScreenHeight() / 3.37)
        );
        productsSpinner.setPopupRect(productsSpinnerPopUpRect);

        productsSpinner.setAdapter(productsAdapter);
        // The default is the first item of the first non-empty group. That is position 1 for
        // military, position 3 for fossil (because the empty military group still takes a slot),
        // or position 5 otherwise, matching the layout in getResourceType.
        int selectedResIndex = resMil.size() != 0 && !GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade() ? 1 : (resFos.size() != 0 ? 3 : 5);

        //Changing default selection depending on extended ResType
        int extSelIndex = selectPrevResource();
        // A product named in the arguments wins over the default. The adapter topic is also set
        // directly, because getPrices below reads it.
        productsSpinner.setSelection(extSelIndex != -1 ? extSelIndex : selectedResIndex, false);
        productsAdapter.setCurrentTopic(extSelIndex != -1 ? extSelIndex : selectedResIndex);

        productsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (inSellDialog || position != -1) {
                    GameEngineController.runOnUiThread(() -> {
                        if (itemSelected) return;
                        productsAdapter.setCurrentTopic(position);

                        // A position beyond the adapter's count reloads the three groups into the
                        // adapter.
                        if (productsAdapter.getCount() < position) {
                            productsAdapter.setItems(types);
                            productsAdapter.notifyDataSetChanged();
                        } else {
                            productsAdapter.setCurrentTopic(position);
                        }

                        // A new product changes every country's price. So the prices are rebuilt,
                        // the best-price country is chosen and the adapter is notified, which
                        // starts a new sort through the data-set observer.
                        countriesAdapter.setItems(countries, getPrices());
                        selectBestPriceCountry();
                        countriesAdapter.notifyDataSetChanged();
                        updateViews();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // A fresh list, so the sort task can overwrite entries without touching the controller's
        // list.
        countries = new ArrayList<>(
                GameEngineController.getInstance()
                        .getCountriesController()
                        .getNonBarbarianCountries()
        );

        // Must run after countries and the product topic are set, because getPrices reads both.
        List<BigDecimal> pricesList = getPrices();
        countriesAdapter = new TradeCountriesSpinnerAdapter(countries, pricesList, false, inSellDialog);
        countriesSpinner = view.findViewById(R.id.countriesSpinner);
        android.view.ViewGroup.LayoutParams layoutParams = countriesSpinner.getLayoutParams();
        layoutParams.width = (int) (DisplayMetricsHelper.getScreenWidth() * 0.78 * 0.6);

        countriesSpinner.setHeader(context.getResources().getString(R.string.dialog_trade_deal_countries_spinner_hint));
        countriesSpinner.setHeaderGravity(Gravity.CENTER);
        // The vertical inset grows as the country list shrinks, through getHeightCoeff.
        Rect popUpRect = new Rect(
                (int)(DisplayMetricsHelper.getScreenWidth() / 11d),
                (int)(DisplayMetricsHelper.getScreenHeight() / 3.37 * getHeightCoeff()),
                (int)(DisplayMetricsHelper.getScreenWidth() / 11d),
                (int)(DisplayMetricsHelper.getScreenHeight() / 3.37 * getHeightCoeff())
        );
        countriesSpinner.setPopupRect(popUpRect);

        // Each notification cancels any running sort and starts a new one, so only the latest
        // ordering is written back; an empty country list is not sorted.
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (countries.size() > 0) {
                    if (sortingAsynTask != null) {
                        sortingAsynTask.cancel(false);
                    }

                    sortingAsynTask = new SortingAsyncTask();
                    sortingAsynTask.execute();
                }
            }
        };
        countriesAdapter.registerDataSetObserver(dataSetObserver);

        countriesSpinner.setAdapter(countriesAdapter);
        // Preselects a country with a trade agreement before the first sort runs.
        selectPrevCountry();

        if (sortingAsynTask != null) {
            sortingAsynTask.cancel(false);
        }

        sortingAsynTask = new SortingAsyncTask();
        sortingAsynTask.execute();
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (inSellDialog || position != -1) {
                    GameEngineController.runOnUiThread(() -> {
                        if (itemSelected) return;
                        // If the adapter refuses the position, the spinner moves back to the
                        // adapter's current topic so that both agree.
                        if (countriesAdapter.setCurrentTopic(position)) {
                            countriesSpinner.setSelection(position);
                        } else {
                            countriesSpinner.setSelection(countriesAdapter.getCurrentTopic());
                        }

                        updateViews();
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Clears the flag once the spinner's pending work has run.
        countriesSpinner.post(() -> itemSelected = false);

        return true;
    }

    private void updateViews() {
        // Does nothing until a product is selected.
        if (productsAdapter.getCurrentTopic() != -1) {
            BigDecimal stockRes = BigDecimal.ZERO, budgetRes = BigDecimal.ZERO;
            if (inSellDialog) {
                stockRes = PlayerCountry.getInstance()
                        .getResourcesByType(String.valueOf(getResourceType(productsAdapter.getCurrentTopic())));
                NumberHelp.set(maxProductQuantity, stockRes);
                maxProductImage.setImageResource(
                        IconFactory.getResourceTrade(String.valueOf(getResourceType(productsAdapter.getCurrentTopic())))
                );
            } else {
                // The budget is read as a double and converted so it can be compared with the
                // total in buy mode.
                budgetRes = BigDecimal.valueOf(
                        PlayerCountry.getInstance().getMainResources().getBudget().doubleValue()
                );
            }
            Country country = countries.get(countriesAdapter.getCurrentTopic());

            BigDecimal amount = quantity.getTextDecimal();
            // Example: if calculatePrice returns 12.345, the total becomes 12.35 under HALF_UP.
            goldNeeded = TradeController.calculatePrice(country,
                    String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                    amount,
                    inSellDialog
            ).setScale(2, RoundingMode.HALF_UP);

            NumberHelp.setRoundText(totalPrice, goldNeeded);

            if (!inSellDialog) {
                // Red signals that the total exceeds the budget; the button stays enabled
                // regardless.
                if (goldNeeded.compareTo(budgetRes) > 0) {
                    totalPrice.setTextColor(ContextCompat.getColor(context, R.color.colorRed));
                } else {
                    totalPrice.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrey));
                }

                double ecoCoeff = 1;
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_TRADE_ROUTES)) {
                    ecoCoeff = 0.8;
                }

                // Travel time to the country, taken from its distance with a factor of 1/3, or
                // 0.8/3 once ECONOMY_THREE_TRADE_ROUTES research is finished.
                int distance = CountryDistances.getDistancePlayer(
                        country.getId(),
                        ecoCoeff / 3.0
                );

                tvTimeNeeded.setText(NumberHelp.get(distance));
            }

            // Only sell mode can disable the button; in buy mode stockRes stays zero and the check
            // is skipped.
            if (amount.compareTo(stockRes) > 0 && inSellDialog) {
                yesButton.setEnabled(false);
                yesButton.setText(R.string.not_enough_resources);
            } else {
                yesButton.setEnabled(true);

                if (inSellDialog) {
                    yesButton.setText(R.string.dialog_trade_deal_btn_title_sell);
                } else {
                    yesButton.setText(R.string.dialog_trade_deal_btn_title_buy);
                }
            }
        }
    }

    private List<BigDecimal> getPrices() {
        // Prices for a fixed 1000 units, rounded to whole gold with HALF_EVEN and kept in the same
        // order as countries; this list also replaces the prices field that SortingAsyncTask
        // reads.
        List<BigDecimal> prices = new ArrayList<>();
        BigDecimal amount = new BigDecimal("1000");
        String resource = String.valueOf(getResourceType(productsAdapter.getCurrentTopic()));
        for (int i = 0; i < countries.size(); i++) {
            BigDecimal price = TradeController.calculatePrice(
                            countries.get(i),
                            resource,
                            amount,
                            inSellDialog)
                    .setScale(0, RoundingMode.HALF_EVEN);
            prices.add(price);
        }
        this.prices = prices;
        return prices;
    }

    /**
     * Coefficients: 4 to 6 countries give 1.26, 2 to 3 give 1.46, one gives 1.55, and any other
     * count gives 1. Example: a screen height of 1080 with three countries gives 1080 / 3.37 ×
     * 1.46 ≈ 467 px.
     */
    private double getHeightCoeff() {
        if(countries.size() <= 6 && countries.size() > 3) {
            return 1.26;
        } else if (countries.size() <= 3 && countries.size() > 1) {
            return 1.46;
        } else if (countries.size() == 1) {
            return 1.55;
        }
        return 1;
    }

    /**
     * Position 0, the gap slots at maxMil and maxFos, and anything past the domestic group all map
     * to null. An empty group still takes one slot.
     */
    private Enum getResourceType(int position) {
        // Example without an embargo, with 3 military and 2 fossil types: maxMil = 4 and maxFos =
        // 7. So military occupies positions 1 to 3, fossil 5 to 6, and domestic starts at 8. Under
        // an embargo, maxMil is fixed at 2.
        int maxMil = GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade() ? 2 : Math.max(types.get(0).size(), 1) + 1;
        int maxFos = Math.max(types.get(1).size(), 1) + maxMil + 1;

        if (position > 0 && position < maxMil) {
            return (MilitaryBuildingType) types.get(0).get(position - 1);
        } else if (position > maxMil && position < maxFos) {
            return (FossilBuildingType) types.get(1).get(position - maxMil - 1);
        } else if (position > maxFos && position <= maxFos + types.get(2).size()) {
            return (DomesticBuildingType) types.get(2).get(position - maxFos - 1);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Undoes the stopGame call from onCreateView.
        CalendarController.getInstance().resumeGame();

        if (sortingAsynTask != null) {
            // cancel(false) lets a running background sort finish, but AsyncTask then skips
            // onPostExecute, so nothing is written back after teardown.
            sortingAsynTask.cancel(false);
        }

        super.onDestroy();
    }

    private void selectBestPriceCountry() {
        // Falls back to index 0 when no country has an active trade agreement.
        int selected = 0;
        // Ranks countries by TradeRatesFactory rates, not by the 1000-unit prices list.
        TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();

        if (!inSellDialog) { //buy: MIN buying price among trade partners should be selected
            // Starts at a high ceiling. Only a country with an agreement and a strictly lower
            // price replaces the current pick, so ties keep the earlier country.
            BigDecimal minIsSale = new BigDecimal("9999999.0");

            for (int i = 0; i < countries.size(); i++) {
                BigDecimal currentPrice = tradeRatesFactory.getCountryBuyPriceForType(
                        countries.get(i),
                        String.valueOf(getResourceType(productsAdapter.getCurrentTopic())));

                if (DiplomacyController.getInstance().countryHasActiveTradeAgreement(countries.get(i).getId()) &&
                        minIsSale.compareTo(currentPrice) > 0) {
                    minIsSale = currentPrice;
                    selected = i;
                }
            }
        } else { //only sell MAX selling price should be selected
            // Starts at zero, so a country with an agreement must offer a positive price to be
            // chosen; ties keep the earlier country.
            BigDecimal maxIsSale = new BigDecimal("0.0");

            for (int i = 0; i < countries.size(); i++) {
                BigDecimal currentPrice = tradeRatesFactory.getCountrySellPriceForType(
                        countries.get(i),
                        String.valueOf(getResourceType(productsAdapter.getCurrentTopic())));

                if (DiplomacyController.getInstance().countryHasActiveTradeAgreement(countries.get(i).getId()) &&
                        maxIsSale.compareTo(currentPrice) < 0) {
                    maxIsSale = currentPrice;
                    selected = i;
                }
            }
        }

        // Spinner and adapter are set together so that updateViews reads the same country.
        countriesSpinner.setSelection(selected, false);
        countriesAdapter.setCurrentTopic(selected);
    }

    private void selectPrevCountry() {
        // Each match overwrites the previous selection, so the last country with an agreement ends
        // up selected. With no such country, the selection is unchanged.
        for (int i = 0; i < countries.size(); i++) {
            if (DiplomacyController.getInstance().countryHasActiveTradeAgreement(countries.get(i).getId())) {
                countriesSpinner.setSelection(i, false);
                countriesAdapter.setCurrentTopic(i);
            }
        }
    }

    private int selectPrevResource() {
        // With no resource in the arguments, the default selection is kept.
        if (resType == null) {
            return -1;
        }

        for (int i = 0; i < types.get(0).size(); i++) {
            // Compares against the enum parsed from the name. Positions follow getResourceType:
            // with 3 military and 2 fossil types, the second fossil is 0 + 1 + 3 + 2 = 6 and the
            // first domestic is 0 + 0 + 0 + 3 + 2 + 3 = 8.
            if (types.get(0).get(i) == MilitaryBuildingType.fromString(resType)) {
                return 1 + i;
            }
        }

        // An empty group still takes one slot, hence the extra 1 added for it.
        boolean armyIsNull = types.get(0).size() == 0;

        for (int i = 0; i < types.get(1).size(); i++) {
            if (types.get(1).get(i) == FossilBuildingType.fromString(resType)) {
                return (armyIsNull ? 1 : 0) + i + types.get(0).size() + 2;
            }
        }

        boolean fossilIsNull = types.get(1).size() == 0;

        for (int i = 0; i < types.get(2).size(); i++) {
            if (types.get(2).get(i) == DomesticBuildingType.fromString(resType)) {
                return (armyIsNull ? 1 : 0) + (fossilIsNull ? 1 : 0) + i + types.get(0).size() + types.get(1).size() + 3;
            }
        }

        return -1;
    }

    /**
     * Public entry point that reselects the best-price country and re-sorts. It calls getStatus on
     * sortingAsynTask, so configureSpinners must already have created one.
     */
    public void selectedBestCountryUpdated() {
        selectBestPriceCountry();

        if (sortingAsynTask.getStatus() == android.os.AsyncTask.Status.RUNNING) {
            sortingAsynTask.cancel(false);
        }

        sortingAsynTask = new SortingAsyncTask();
        sortingAsynTask.execute();
    }

    /**
     * Orders countries with an active trade agreement first, each part sorted by price and then by
     * name, and writes the result back into countries and prices.
     */
    public class SortingAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Countries with an active trade agreement.
         */
        private final List<Pair<Country, BigDecimal>> black = new ArrayList<>();
        /**
         * Countries without an active trade agreement.
         */
        private final List<Pair<Country, BigDecimal>> white = new ArrayList<>();
        private List<Country> countriesCopy;
        private List<BigDecimal> pricesCopy;

        @Override
        protected void onPreExecute() {
            // The copies are taken on the UI thread so the background step reads a fixed snapshot.
            // With no countries, both copies stay null and nothing is done.
            if (countries != null) {
                countriesCopy = new ArrayList<>(countries);
                pricesCopy = new ArrayList<>(prices);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DiplomacyController diplomacyController = DiplomacyController.getInstance();

            if (countriesCopy != null) {
                // Walks from the end, so each part starts in reverse list order before sorting.
                for (int i = pricesCopy.size() - 1; i >= 0; i--) {
                    if (diplomacyController.countryHasActiveTradeAgreement(countriesCopy.get(i).getId())) {
                        black.add(new Pair<>(countriesCopy.get(i), pricesCopy.get(i)));
                    } else {
                        white.add(new Pair<>(countriesCopy.get(i), pricesCopy.get(i)));
                    }
                }
            } else {
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            // Buying sorts cheapest first and selling sorts dearest first; equal prices fall back
            // to the name from ResByName.stringById. Example when buying: prices 40, 25, 25 for
            // names C, B, A give A(25), B(25), C(40).
            Comparator<Pair<Country, BigDecimal>> comparator = (p1, p2) -> {
                int priceCompare = p1.second.compareTo(p2.second);

                if (priceCompare != 0 && inSellDialog) {
                    priceCompare = -1 * priceCompare;
                }

                if (priceCompare != 0) {
                    return priceCompare;
                }
                return ResByName.stringById(p1.first.getId()).compareTo(ResByName.stringById(p2.first.getId()));
            };

            Collections.sort(black, comparator);
            Collections.sort(white, comparator);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cancelled task writes nothing back.
            if (isCancelled() || countries == null) {
                return;
            }

            for (int i = 0; i < black.size(); i++) {
                // Stops early if any shared field has become null.
                if (countries == null || countriesAdapter == null || countriesSpinner == null || prices == null) {
                    return;
                }

                // Compares against the country at the adapter's current topic while the list is
                // being rewritten. On a match the flag is raised, and when no country id was
                // given, the best-price country is reselected and the flag cleared after 400 ms.
                if (black.get(i).first.getId() == countries.get(countriesAdapter.getCurrentTopic()).getId()) {
                    countries.set(i, black.get(i).first);
                    itemSelected = true;
                    GameEngineController.runOnUiThread(() -> {
                        if (sellFor == -1) {
                            selectBestPriceCountry();
                        }

                        TimerController.postDelayed(() -> {
                            itemSelected = false;
                        }, 400);
                    });
                } else {
                    countries.set(i, black.get(i).first);
                }

                prices.set(i, black.get(i).second);
            }

            if (isCancelled()) {
                return;
            }

            // White entries go after all black entries, so both lists keep their size and stay
            // aligned.
            for (int i = 0; i < white.size(); i++) {
                if (countries == null || countriesAdapter == null || countriesSpinner == null || prices == null) {
                    return;
                }

                countries.set(black.size() + i, white.get(i).first);
                prices.set(black.size() + i, white.get(i).second);
            }

            // A country id from the arguments is selected at its new position, but only if it has
            // an active trade agreement; the flag is raised and cleared 400 ms later.
            if (sellFor != -1 && DiplomacyController.getInstance().countryHasActiveTradeAgreement(sellFor)) {
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).getId() == sellFor) {
                        int finalI = i;

                        GameEngineController.runOnUiThread(() -> {
                            countriesSpinner.setSelection(finalI,false);
                            countriesAdapter.setCurrentTopic(finalI);

                            TimerController.postDelayed(() -> {
                                itemSelected = false;
                            }, 400);
                        });
                        itemSelected = true;
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void onResume() {
        // Hands the dialog to the activity's onBackPressedForTutorialDialog; this relies on
        // context being a BaseActivity.
        super.onResume();
        ((BaseActivity) context).onBackPressedForTutorialDialog(getDialog());
    }
}
