/*
 * Dialog in which the player buys one resource from a foreign country for gold, with the game
 * calendar paused while it is open. The products spinner lists military goods (only when no
 * munitions embargo is in force), fossil goods other than gold and domestic goods, each group
 * under a header row. The countries spinner shows, for each non-barbarian country, the price of
 * 1000 units of the chosen product. Typing a quantity recomputes the total price and enables or
 * disables the deal button. The deal button hands the purchase to the trade controller, raises
 * relations with the seller and notifies the activity.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.TradeActivity;
import com.garvavo.kievanrus.adapters.TradeCountriesSpinnerAdapter;
import com.garvavo.kievanrus.adapters.TradeResourcesSpinnerAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.TradeRatesFactory;
import com.garvavo.kievanrus.interfaces.EventListener;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.interfaces.ResourcesUpdated;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class TradeDealBuyDialog extends BaseCloseableDialog implements TradeActivity.TradeActivitySpinnerActions {

    /**
     * Declared for a default spinner position; the selection code below passes literal positions
     * instead.
     */
    private static final int DEFAULT_SELECTED_ITEM = 0;
    /**
     * Three parallel groups indexed 0 military, 1 fossil, 2 domestic; getResourceType maps spinner
     * positions back into this structure, so the group order must match the adapter's header
     * layout.
     */
    List<List> types;
    /**
     * Localized product names, in the same group and item order as types.
     */
    List<List> names;
    /**
     * Player stock per product in the same order; military amounts are converted to BigDecimal
     * through their string form, fossil and domestic ones are stored as returned.
     */
    List<List> amounts;
    private TradeResourcesSpinnerAdapter productsAdapter;
    private OpenSansEditText quantityText;
    /**
     * Non-barbarian countries, index-aligned with the prices list handed to countriesAdapter and
     * with the countries spinner positions.
     */
    private List<Country> countries;
    /**
     * Set while the leading-zero watcher rewrites the quantity, so the nested afterTextChanged
     * caused by that setText does not strip again.
     */
    private boolean changing;
    private TradeCountriesSpinnerAdapter countriesAdapter;
    private SpinnerWithHeader productsSpinner;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base dialog inflates the layout at the "large" size; a null view means it could not
        // be built, so the dialog closes itself instead of wiring empty views.
        final View view = super.onCreateView(inflater, "large", R.layout.dialog_trade_deal, true);
        if (view == null) {
            dismiss();
            return null;
        }

        OpenSansTextView productText = view.findViewById(R.id.productText);
        // Appends a colon to the label text read from the layout; the same is done for the state
        // and amount labels.
        productText.setText(productText.getText().toString().concat(":"));

        OpenSansTextView stateText = view.findViewById(R.id.stateText);
        stateText.setText(stateText.getText().toString().concat(":"));

        OpenSansTextView amountText = view.findViewById(R.id.amountText);
        amountText.setText(amountText.getText().toString().concat(":"));

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Paused here and resumed in onDestroy, so every exit path, including cancel and
        // touch-outside, restarts the calendar.
        CalendarController.getInstance().stopGame();

        quantityText = view.findViewById(R.id.quantity);

        // Spinners must be built first: configureViews and the watchers it installs call
        // updateViews, which reads countriesAdapter and productsAdapter.
        configureSpinners(view);
        configureViews(view);
        return view;
    }

    private void configureSpinners(final View currentView) {

        if (currentView == null) return;
        Context context = GameEngineController.getContext();

        // Each group gets three lists filled in the same loop, so types, names and amounts stay
        // index-aligned within a group.
        List<Object> militaryTypes = new ArrayList<>();
        List<Object> militaryNames = new ArrayList<>();
        List<Object> militaryAmounts = new ArrayList<>();

        List<Object> fossilTypes = new ArrayList<>();
        List<Object> fossilNames = new ArrayList<>();
        List<Object> fossilAmounts = new ArrayList<>();

        List<Object> domesticTypes = new ArrayList<>();
        List<Object> domesticNames = new ArrayList<>();
        List<Object> domesticAmounts = new ArrayList<>();

        // Under a munitions embargo the military group is left empty, so neither names nor amounts
        // for it are read.
        if (!GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
            for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                militaryTypes.add(MilitaryBuildingType.values()[i]);
                // Resource strings are looked up as "production_" plus the lower-cased enum name.
                militaryNames.add(ResByName.stringByName("production_" + String.valueOf(MilitaryBuildingType.values()[i]).toLowerCase(), context.getPackageName(), context));
                militaryAmounts.add(new BigDecimal(PlayerCountry.getInstance().getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i]).toString()));
            }
        }

        for (int i = 0; i < FossilBuildingType.values().length; i++) {
            // Gold is excluded from the products because it is the currency paid in this trade.
            if (!FossilBuildingType.values()[i].equals(FossilBuildingType.GOLD_MINE)) {
                fossilTypes.add(FossilBuildingType.values()[i]);
                fossilNames.add(ResByName.stringByName("production_" + String.valueOf(FossilBuildingType.values()[i]).toLowerCase(), context.getPackageName(), context));
                fossilAmounts.add(PlayerCountry.getInstance().getFossilResources().getAmountByType(FossilBuildingType.values()[i]));
            }
        }

        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            domesticTypes.add(DomesticBuildingType.values()[i]);
            domesticNames.add(ResByName.stringByName("production_" + String.valueOf(DomesticBuildingType.values()[i]).toLowerCase(), context.getPackageName(), context));
            domesticAmounts.add(PlayerCountry.getInstance().getDomesticResources().getAmountByType(DomesticBuildingType.values()[i]));
        }

        types = new ArrayList<>();
        names = new ArrayList<>();
        amounts = new ArrayList<>();

        types.add(militaryTypes);
        types.add(fossilTypes);
        types.add(domesticTypes);

        names.add(militaryNames);
        names.add(fossilNames);
        names.add(domesticNames);

        amounts.add(militaryAmounts);
        amounts.add(fossilAmounts);
        amounts.add(domesticAmounts);

        // Only the type groups are given to the adapter; it lays them out as header rows followed
        // by items.
        productsAdapter = new TradeResourcesSpinnerAdapter(types);
        productsSpinner = currentView.findViewById(R.id.productsSpinner);

        productsSpinner.setHeader("");

        // Popup insets are a fraction of the screen: on a 1920x1080 screen this gives 1920 / 11 =
        // 174 horizontally and 1080 / 3.37 = 320 vertically after truncation to int.
        final Rect posRect = new Rect((int) (DisplayMetricsHelper.getScreenWidth() / 11.0),
                (int) (DisplayMetricsHelper.getScreenHeight() / 3.37),
                (int) (DisplayMetricsHelper.getScreenWidth() / 11.0),
                (int) (DisplayMetricsHelper.getScreenHeight() / 3.37));

        productsSpinner.setPopupRect(posRect);
        productsSpinner.setAdapter(productsAdapter);

        // Positions follow getResourceType's layout: 1 is the first military item, 3 is the first
        // fossil item when the military group collapses to one placeholder slot (its header at 2),
        // and 5 is the first domestic item when the fossil group also collapses (headers at 2 and
        // 4).
        if (militaryNames.size() != 0 && !GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
            productsSpinner.setSelection(1);
        } else {
            if (fossilNames.size() != 0) {
                productsSpinner.setSelection(3);
            } else {
                productsSpinner.setSelection(5);
            }
        }

        productsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // -1 is AdapterView's invalid position; the work is posted through the game
                // context, which must be an Activity for the cast to succeed.
                if (position != -1) {
                    ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The current topic is updated before getPrices runs, so the country
                            // prices below are computed for the newly chosen product.
                            productsAdapter.setCurrentTopic(position);

                            if (productsAdapter.getCount() < position) {
                                productsAdapter.setItems(types);
                                productsAdapter.notifyDataSetChanged();
                            } else {
                                productsAdapter.setCurrentTopic(position);
                            }

                            // Country prices depend on the product, so the country rows are
                            // rebuilt on every product change.
                            countriesAdapter.setItems(countries, getPrices());
                            countriesAdapter.notifyDataSetChanged();

                            updateViews(currentView);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        OpenSansEditText quantityEditText = currentView.findViewById(R.id.quantity);
        quantityEditText.getText().toString();

        // Loaded after productsAdapter exists because getPrices reads the adapter's current topic.
        countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();
        countriesAdapter = new TradeCountriesSpinnerAdapter(countries, getPrices(), false, false);

        SpinnerWithHeader countriesSpinner = currentView.findViewById(R.id.countriesSpinner);
        countriesSpinner.setHeader(context.getResources().getString(R.string.dialog_trade_deal_countries_spinner_hint));

        // Vertical insets are scaled by getHeightCoeff, so fewer countries push the popup further
        // from the top and bottom; with two or three countries on a 1080-high screen 320.47 * 1.46
        // gives 467.
        final Rect posCountries = new Rect((int) (DisplayMetricsHelper.getScreenWidth() / 11.0),
                (int) (DisplayMetricsHelper.getScreenHeight() / 3.37 * getHeightCoeff()),
                (int) (DisplayMetricsHelper.getScreenWidth() / 11.0),
                (int) (DisplayMetricsHelper.getScreenHeight() / 3.37 * getHeightCoeff()));

        countriesSpinner.setPopupRect(posCountries);
        countriesSpinner.setAdapter(countriesAdapter);

        final DiplomacyController diplomacyController = GameEngineController.getInstance().getDiplomacyController();
        GameEngineController.getInstance().getDiplomacyController().getDiplomacyAssets();

        int actualCountry = 0;

        // Preselect the last country that has an active trade agreement
        for (int i = 0; i < countries.size(); i++) {
            if (diplomacyController.countryHasActiveTradeAgreement(countries.get(i).getId())) {
                actualCountry = i;
            }
        }

        // Falls back to position 0 when no country has an active agreement.
        countriesSpinner.setSelection(actualCountry);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (position != -1) {
                    ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rebuilds the rows when the position lies beyond the adapter's item
                            // count, otherwise only moves the adapter's current topic, which
                            // calculatePrice and the deal button use to pick the seller.
                            if (countriesAdapter.getItemsCount() < position) {
                                countriesAdapter.setItems(countries, getPrices());
                                countriesAdapter.notifyDataSetChanged();
                            } else {
                                countriesAdapter.setCurrentTopic(position);
                            }

                            updateViews(currentView);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Returns 1.0 for more than six countries, 1.26 for four to six, 1.46 for two or three, 1.55
     * for exactly one, and 1.0 for an empty list since no branch matches.
     */
    private double getHeightCoeff() {
        double coeff = 1.0;
        if (countries.size() <= 6 && countries.size() > 3) coeff = 1.26;
        if (countries.size() <= 3 && countries.size() > 1) coeff = 1.46;
        if (countries.size() == 1) coeff = 1.55;
        return coeff;
    }

    /**
     * Prices a fixed batch of 1000 units of the selected product for every country, in the same
     * order as countries, so the list lines up with the spinner rows.
     */
    private List<BigDecimal> getPrices() {
        List<BigDecimal> list = new ArrayList<>();
        for (int i = 0; i < countries.size(); i++) {
            list.add(calculatePrice(countries.get(i),
                    String.valueOf(getResourceType(productsAdapter.getCurrentTopic())), new BigDecimal("1000")));
        }
        return list;
    }

    private void configureViews(final View currentViews) {

        final OpenSansEditText quantity = (OpenSansEditText) currentViews.findViewById(R.id.quantity);
        // Clears any transformation the layout sets, so the typed quantity is shown as entered.
        quantity.setTransformationMethod(null);

        final OpenSansTextView totalPrice = (OpenSansTextView) currentViews.findViewById(R.id.totalPrice);

        final OpenSansTextView maxProductQuantityName = (OpenSansTextView) currentViews.findViewById(R.id.maxProductQuantityName);
        final OpenSansTextView maxProductQuantity = (OpenSansTextView) currentViews.findViewById(R.id.maxProductQuantity);
        ImageButton maxQuantity = (ImageButton) currentViews.findViewById(R.id.maxQuantity);

        final Spinner countries = (Spinner) currentViews.findViewById(R.id.countriesSpinner);
        final Spinner products = (Spinner) currentViews.findViewById(R.id.productsSpinner);

        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips leading zeros, so "007" becomes "7" and a lone "0" becomes empty; the
                // cursor is then moved to the end of the rewritten text.
                if (!changing) {
                    if (quantity.getText().toString().startsWith("0")) {
                        changing = true;
                        quantity.setText(quantity.getText().toString().replaceFirst("^0+", ""));
                        quantity.setSelection(quantity.getText().toString().length());
                    }
                }
                // Reset on every call, including the nested one fired by setText, so the next user
                // edit is checked again.
                changing = false;
            }
        });

        // Production-limit labels are not used when buying and stay hidden.
        maxProductQuantityName.setVisibility(View.GONE);
        maxProductQuantity.setVisibility(View.GONE);

        OpenSansButton dialog_trade_deal_cancel = (OpenSansButton) currentViews.findViewById(R.id.cancelButton);
        dialog_trade_deal_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView gold = currentViews.findViewById(R.id.icGoldTrade);
        // Forwards a gold-icon tap to the activity as a click on the gold resource when the
        // context implements ResourceClickListener; the other arguments are passed as null.
        gold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener) context).onResourceClicked(
                            null,
                            FossilBuildingType.GOLD_MINE,
                            null,
                            null);
                }
            }
        });

        final PlayerCountry playerCountry = PlayerCountry.getInstance();
        OpenSansButton dealButton = (OpenSansButton) currentViews.findViewById(R.id.dealButton);

        dealButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {

                // Checked again at click time because the embargo state is read live from the
                // meetings controller; the selected type's name is compared case-insensitively
                // with every military type.
                if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
                    for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                        if (String.valueOf(getResourceType(productsAdapter.getCurrentTopic())).equalsIgnoreCase(String.valueOf(MilitaryBuildingType.values()[i]))) {
                            KievanLog.user("TradeDealBuyDialog -> tried to buy military resource, prohibited by meeting");
                            Context context = GameEngineController.getContext();
                            Bundle b = new Bundle();
                            b.putString("message1", context.getString(R.string.trade_military_restricted_error));
                            if (context instanceof EventListener) {
                                ((EventListener) context).onEvent(EventType.EVENT_INFO, b);
                            }
                            // Returns without dismissing, so the player can pick another product
                            // after the info event.
                            return;
                        }
                    }
                }

                String stringQuantity = quantity.getText().toString();
                // Empty, "0" and "," quantities skip the purchase but still reach dismiss below.
                if (!stringQuantity.isEmpty() && !stringQuantity.equals("0") && !stringQuantity.equals(",")) {

                    KievanLog.user("TradeDealBuyDialog -> bought "+stringQuantity+" of "+getResourceType(productsAdapter.getCurrentTopic())+" from "
                            +TradeDealBuyDialog.this.countries.get(countriesAdapter.getCurrentTopic()).getName()+" for "+totalPrice.getText().toString()+" gold");

                    // Quantity and total price are parsed from the on-screen text; the total is
                    // the string updateViews wrote from calculatePrice, or "0" from
                    // setDefaultValues.
                    GameEngineController.getInstance().getTradeController().makeBuyDeal(
                            TradeDealBuyDialog.this.countries.get(countriesAdapter.getCurrentTopic()).getId(),
                            String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                            new BigDecimal(quantity.getText().toString()),
                            new BigDecimal(totalPrice.getText().toString()));

                    Country country = TradeDealBuyDialog.this.countries.get(countriesAdapter.getCurrentTopic());
                    double relations = country.getRelationship();
                    KievanLog.log("Trade Deal Diplomacy onClick: country, relations - " + country.getName() + ", " + country.getRelationship());
                    // Each deal raises relations by 0.5 and caps them at 100: 99.4 becomes 99.9,
                    // 99.7 becomes 100.
                    if (relations < 99.5) {
                        country.setRelationship(relations + 0.5);
                    } else {
                        country.setRelationship(100);
                    }
                    KievanLog.log("Trade Deal Diplomacy onClick: country, relations - " + country.getName() + ", " + country.getRelationship());

                    // Lets the host activity refresh its resource display after the trade
                    // controller has changed stocks and budget.
                    if (GameEngineController.getContext() instanceof ResourcesUpdated) {
                        ((ResourcesUpdated)GameEngineController.getContext()).onResourcesUpdated();
                    }

                    Context context = GameEngineController.getContext();
                    Bundle b = new Bundle();
                    b.putString("message1", context.getString(R.string.dialog_trade_deal_buy_message));
                    if (context instanceof EventListener) {
                        ((EventListener) context).onEvent(EventType.TRADE_INFO, b);
                    }
                }
                dismiss();
            }
        });

        // Sets the initial "0" price and enabled buy button before the updateViews watcher is
        // attached.
        setDefaultValues(totalPrice, dealButton);


        // Attached after the leading-zero watcher, so it sees both the user's edit and the
        // stripped text and recalculates the price each time.
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                updateViews(currentViews);
            }
        });

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {

                // Computes the largest whole quantity the budget can pay for, using the same
                // formula as calculatePrice but for one unit.
                TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();

                LawsController lawsController = GameEngineController.getInstance().getLawsController();
                OfficersController officersController = GameEngineController.getInstance().getOfficersController();

                BigDecimal quantityBigDouble = new BigDecimal(tradeRatesFactory.getCountryBuyPriceForType(
                        TradeDealBuyDialog.this.countries.get(countriesAdapter.getCurrentTopic()),
                        String.valueOf(TradeDealBuyDialog.this.getResourceType(productsAdapter.getCurrentTopic()))).toString());

                // Unit price kept to 15 decimals rounded up, so a rounded unit price is never
                // lower than the exact one and the quantity does not overshoot the budget.
                BigDecimal buyPriceCoeff = quantityBigDouble.setScale(15, BigDecimal.ROUND_UP);
                buyPriceCoeff = buyPriceCoeff.multiply(lawsController.getBasePriceBuyCoeff());

                KievanLog.log("Officers coeff Trade Buy 1 Quantity: " + buyPriceCoeff);
                // Multiplies by (2 - officers coefficient): a unit price of 2 with laws
                // coefficient 1 and officers coefficient 1.1 becomes 2 - 2 * 0.1 = 1.8.
                buyPriceCoeff = buyPriceCoeff.subtract(buyPriceCoeff.multiply(officersController.getBasePriceBuyCoeff().subtract(BigDecimal.ONE)));
                KievanLog.log("Officers coeff Trade Buy 2 Quantity: " + buyPriceCoeff);

                BigDecimal buyDouble = BigDecimal.valueOf(playerCountry.getMainResources().getBudget().doubleValue());
                // Truncated to whole units: a budget of 100 at 1.8 per unit gives 55.55, so 55 is
                // filled in.
                BigDecimal buyQuantity = buyDouble.divide(buyPriceCoeff, 0, RoundingMode.DOWN);

                // Setting the text fires both quantity watchers, so the total price and deal
                // button update at once.
                quantity.setText(String.valueOf(buyQuantity));
                quantity.setSelection(quantity.getText().toString().length());
                delayedReset();
            }
        });

    }

    // Spinner positions: each resource group is preceded by a header item
    private Enum getResourceType(int topic) {
        // Each group takes at least one slot even when empty, so with four military and three
        // fossil types militaryEnd is 5 and fossilEnd is 3 + 5 + 1 = 9: military at 1 to 4, fossil
        // at 6 to 8, domestic from 10.
        int militaryEnd;

        if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
            // Under an embargo the military group is empty and counts as one slot, giving the same
            // boundary as an empty unembargoed group.
            militaryEnd = 2;
        } else {
            militaryEnd = Math.max(types.get(0).size(), 1) + 1;
        }

        int fossilEnd = Math.max(types.get(1).size(), 1) + militaryEnd + 1;

        // Header positions and positions past the domestic group return null, which callers turn
        // into the string "null".
        Enum resourceType = null;

        if (topic > 0 && topic < militaryEnd) {
            resourceType = (MilitaryBuildingType) types.get(0).get(topic - 1);
        }
        if (topic > militaryEnd && topic < fossilEnd) {
            resourceType = (FossilBuildingType) types.get(1).get(topic - militaryEnd - 1);
        }
        if (topic > fossilEnd && topic <= types.get(2).size() + fossilEnd) {
            resourceType = (DomesticBuildingType) types.get(2).get(topic - fossilEnd - 1);
        }
        return resourceType;
    }

    /**
     * Matches the name case-insensitively against military, then fossil, then domestic types and
     * returns that type's monthly production from the matching controller, or zero when no type
     * matches.
     */
    private BigInteger calculateMaxAmount(String string) {
        for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
            if (string.equalsIgnoreCase(String.valueOf(MilitaryBuildingType.values()[i]))) {
                return GameEngineController.getInstance().getMilitaryResourcesController().
                        getMilitaryResourcesMonthlyProduction(MilitaryBuildingType.valueOf(string));
            }
        }

        for (int i = 0; i < FossilBuildingType.values().length; i++) {
            if (string.equalsIgnoreCase(String.valueOf(FossilBuildingType.values()[i]))) {
                return GameEngineController.getInstance().getFossilResourcesController().
                        getFossilResourcesMonthlyProduction(FossilBuildingType.valueOf(string));
            }
        }

        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            if (string.equalsIgnoreCase(String.valueOf(DomesticBuildingType.values()[i]))) {
                return GameEngineController.getInstance().getDomesticResourcesController().
                        getDomesticResourcesMonthlyProduction(DomesticBuildingType.valueOf(string));
            }
        }

        return BigInteger.ZERO;
    }

    private void updateViews(final View currentViews) {

        OpenSansEditText quantity = (OpenSansEditText) currentViews.findViewById(R.id.quantity);
        OpenSansTextView totalPrice = (OpenSansTextView) currentViews.findViewById(R.id.totalPrice);
        Spinner countries = (Spinner) currentViews.findViewById(R.id.countriesSpinner);
        Spinner products = (Spinner) currentViews.findViewById(R.id.productsSpinner);
        OpenSansButton dealButton = (OpenSansButton) currentViews.findViewById(R.id.dealButton);

        final PlayerCountry playerCountry = PlayerCountry.getInstance();

        String stringQuantity = quantity.getText().toString();

        // Only plain unsigned whole numbers are priced; text with a comma, dot or minus sign, or
        // none at all, falls back to the default "0" price.
        if (!stringQuantity.isEmpty() && !stringQuantity.contains(",") && !stringQuantity.contains(".") && !stringQuantity.contains("-")) {
            BigDecimal But = new BigDecimal(stringQuantity);
            // Budget is read through its double value before comparison with the exact total.
            BigDecimal budget = BigDecimal.valueOf(playerCountry.getMainResources().getBudget().doubleValue());

            BigDecimal getTotalPrice = calculatePrice(TradeDealBuyDialog.this.countries.
                            get(countriesAdapter.getCurrentTopic()),
                    String.valueOf(getResourceType(productsAdapter.getCurrentTopic())), But);

            totalPrice.setText(String.valueOf(getTotalPrice));

            // BigDecimal.compareTo returns -1, 0 or 1, so 1 means the total exceeds the budget;
            // the price is shown in red.
            if (getTotalPrice.compareTo(budget) == 1) {
                totalPrice.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
            } else {
                totalPrice.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
            }

            // Fewer than 10 free merchants blocks the deal whatever the price, and this message
            // takes precedence over the gold check.
            if (GameEngineController.getInstance().getTradeController().getFreeMerchants().compareTo(new BigInteger("10")) < 0) {
                dealButton.setEnabled(false);
                dealButton.setText(R.string.not_enough_merchants);
            } else {
                if (getTotalPrice.compareTo(budget) == 1) {
                    dealButton.setEnabled(false);
                    dealButton.setText(R.string.not_enough_gold);
                } else {
                    dealButton.setEnabled(true);
                    dealButton.setText(R.string.dialog_trade_deal_btn_title_buy);
                }
            }

        } else {
            setDefaultValues(totalPrice, dealButton);
        }
    }

    @SuppressWarnings("all")
    private BigDecimal calculatePrice(Country country, String resourceType, BigDecimal quantity) {

        TradeRatesFactory tradeRatesFactory = new TradeRatesFactory();
        BigDecimal quantityBigDouble = new BigDecimal(tradeRatesFactory.getCountryBuyPriceForType(country, resourceType).toString());
        BigDecimal goldNeeded = quantity.multiply(quantityBigDouble);

        KievanLog.log("dayChangedEvent: TradeBuy BasePrice " + goldNeeded);
        KievanLog.log("dayChangedEvent: bonus TradeBuy Coeff " + GameEngineController.getInstance().getLawsController().getBasePriceBuyCoeff());

        BigDecimal buyPrice = goldNeeded.multiply(GameEngineController.getInstance().getLawsController().getBasePriceBuyCoeff());
        KievanLog.log("dayChangedEvent: TradeBuy Price with Bonus " + buyPrice);

        OfficersController officersController = GameEngineController.getInstance().getOfficersController();

        KievanLog.log("Officers coeff Trade Buy 1 goldNeeded: " + buyPrice);
        goldNeeded = buyPrice.subtract(buyPrice.multiply(officersController.getBasePriceBuyCoeff().subtract(BigDecimal.ONE)));
        KievanLog.log("Officers coeff Trade Buy 2 goldNeeded: " + goldNeeded);

        BigDecimal result = goldNeeded.setScale(2, RoundingMode.HALF_UP);
        // The absolute value keeps the returned price non-negative even when the officers factor
        // turns the product negative.
        return result.abs();
    }

    /**
     * Shared reset for an empty or unparsable quantity: price "0" in grey and an enabled buy
     * button with its normal title.
     */
    private void setDefaultValues(OpenSansTextView totalPrice, OpenSansButton dealButton) {
        totalPrice.setText("0");
        totalPrice.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        dealButton.setText(R.string.dialog_trade_deal_btn_title_buy);
        dealButton.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Resumes the calendar stopped in onCreateView before the base dialog tears down.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }

    @Override
    public void spinnerOpened() {
        // Spinner open and close callbacks from TradeActivity toggle the base dialog's highlight.
        super.showHighlight();
    }

    @Override
    public void spinnerClosed() {
        super.hideHighlight();
    }
}
