/*
 * Shows a dialog in which the player sells an owned resource to a foreign country for gold.
 * configureSpinners fills a product spinner from three grouped lists (military, fossil, domestic).
 * It also fills a country spinner whose rows carry per-country prices from getPrices.
 * configureViews then wires the quantity field, the max button and the deal button. updateViews
 * recomputes the owned amount, the total price and the deal button state whenever the product,
 * country or quantity changes, and calculatePrice feeds both the country prices and that total.
 * The game calendar is stopped while the dialog is created and resumed in onDestroy.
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
import com.garvavo.kievanrus.controllers.InteractiveController;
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

/**
 * Implements the TradeActivity spinner callbacks so that the highlight is shown while a spinner
 * popup is open and hidden when it closes.
 */
public class TradeDealSellDialog extends BaseCloseableDialog implements TradeActivity.TradeActivitySpinnerActions {

    private static final int DEFAULT_SELECTED_ITEM = 0;

    private OpenSansEditText quantityText;

    private TradeResourcesSpinnerAdapter productsAdapter;
    private TradeCountriesSpinnerAdapter countriesAdapter;
    /**
     * Guards the leading-zero watcher against its own setText call, which fires that watcher
     * again.
     */
    private boolean changing;

    SpinnerWithHeader productsSpinner;
    /**
     * Three groups indexed 0 military, 1 fossil and 2 domestic; names and amounts keep the same
     * order, and getResourceType maps spinner positions back into these lists.
     */
    private List<List> types;
    private List<List> names;
    private List<List> amounts;
    /**
     * Non-barbarian countries; an index here matches the country spinner position and the entry at
     * the same index in the list from getPrices.
     */
    private List<Country> countries;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Only at interactive step 0 can the dialog be cancelled by back or an outside touch; at
        // any other step it stays open until a button dismisses it.
        if(InteractiveController.getInstance().getStep() == 0) {
            view = super.onCreateView(inflater, "large", R.layout.dialog_trade_deal, true);
            if (view == null) {
                dismiss();
                return null;
            }
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }else {
            view = super.onCreateView(inflater, "large", R.layout.dialog_trade_deal, false);
            if (view == null) {
                dismiss();
                return null;
            }
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        OpenSansTextView productText = (OpenSansTextView) view.findViewById(R.id.productText);
        productText.setText(productText.getText().toString().concat(":"));
        OpenSansTextView stateText = (OpenSansTextView) view.findViewById(R.id.stateText);
        stateText.setText(stateText.getText().toString().concat(":"));
        OpenSansTextView amountText = (OpenSansTextView) view.findViewById(R.id.amountText);
        amountText.setText(amountText.getText().toString().concat(":"));
        // The game clock stays stopped while the dialog is open; onDestroy resumes it.
        CalendarController.getInstance().stopGame();


        quantityText = (OpenSansEditText) view.findViewById(R.id.quantity);

        // configureSpinners must run first, because configureViews reads the product adapter's
        // current topic and the types lists that configureSpinners builds.
        configureSpinners(view);
        configureViews(view);
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    private void configureSpinners(final View view) {
        if (view == null) return;

        final Context context = GameEngineController.getContext();
        List<MilitaryBuildingType> militaryTypes = new ArrayList<>();
        List<String> militaryNames = new ArrayList<>();
        List<BigDecimal> militaryAmounts = new ArrayList<>();

        List<FossilBuildingType> fossilTypes = new ArrayList<>();
        List<String> fossilNames = new ArrayList<>();
        List<BigDecimal> fossilAmounts = new ArrayList<>();

        List<DomesticBuildingType> domesticTypes = new ArrayList<>();
        List<String> domesticNames = new ArrayList<>();
        List<BigDecimal> domesticAmounts = new ArrayList<>();

        // Under a munitions embargo the military group stays empty, so no military product can be
        // picked.
        if(!GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
            for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                // Military resources are listed for any positive amount, even a fraction, while
                // the fossil and domestic loops below need at least one whole unit: an amount of
                // 0.5 passes here but not there.
                if (PlayerCountry.getInstance().getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i]).compareTo(BigDecimal.ZERO) > 0) {
                    militaryTypes.add(MilitaryBuildingType.values()[i]);
                    militaryNames.add(ResByName.stringByName("production_" + String.valueOf(MilitaryBuildingType.values()[i]).toLowerCase(), context.getPackageName(), context));
                    militaryAmounts.add(new BigDecimal(PlayerCountry.getInstance().getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i]).toString()));
                }
            }
        }
        for (int i = 0; i < FossilBuildingType.values().length; i++) {
            if (PlayerCountry.getInstance().getFossilResources().getAmountByType(FossilBuildingType.values()[i]).toBigInteger().compareTo(BigInteger.ZERO) > 0) {
                fossilTypes.add(FossilBuildingType.values()[i]);
                fossilNames.add(ResByName.stringByName("production_" + String.valueOf(FossilBuildingType.values()[i]).toLowerCase(), context.getPackageName(), context));
                fossilAmounts.add(PlayerCountry.getInstance().getFossilResources().getAmountByType(FossilBuildingType.values()[i]));
            }
        }
        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            if (PlayerCountry.getInstance().getDomesticResources().getAmountByType(DomesticBuildingType.values()[i]).toBigInteger().compareTo(BigInteger.ZERO) > 0) {
                domesticTypes.add(DomesticBuildingType.values()[i]);
                domesticNames.add(ResByName.stringByName("production_" + String.valueOf(DomesticBuildingType.values()[i]).toLowerCase(), context.getPackageName(), context));
                domesticAmounts.add(PlayerCountry.getInstance().getDomesticResources().getAmountByType(DomesticBuildingType.values()[i]));
            }
        }

        // The group order set here fixes the position offsets used by getResourceType.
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

        productsAdapter = new TradeResourcesSpinnerAdapter(types);
        productsSpinner = (SpinnerWithHeader) view.findViewById(R.id.productsSpinner);
        productsSpinner.setHeader("");
        // Popup insets are screen fractions: on a 1080 by 1920 pixel screen the left and right
        // insets are 98 and the top and bottom insets 569.
        Rect rect = new Rect((int)(DisplayMetricsHelper.getScreenWidth()/11.0), (int)(DisplayMetricsHelper.getScreenHeight()/3.37), (int)(DisplayMetricsHelper.getScreenWidth()/11.0), (int)(DisplayMetricsHelper.getScreenHeight()/3.37));
        productsSpinner.setPopupRect(rect);
        productsSpinner.setAdapter(productsAdapter);
        // Positions count a header per group and at least one slot per group (see
        // getResourceType): 1 is the first military item, 3 the first fossil item when the
        // military group is empty, and 5 the first domestic item when both earlier groups are
        // empty.
        if(militaryNames.size() != 0 && !GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()){
            productsSpinner.setSelection(1);
        } else if(fossilNames.size() != 0){
            productsSpinner.setSelection(3);
        } else {
            productsSpinner.setSelection(5);
        }

        productsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1, final int position, long id) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        productsAdapter.setCurrentTopic(position);
                        // A position beyond the adapter's count reloads the grouped items instead
                        // of only moving the topic.
                        if(productsAdapter.getCount() < position) {
                            productsAdapter.setItems(types);
                            productsAdapter.notifyDataSetChanged();
                        } else {
                            productsAdapter.setCurrentTopic(position);
                        }

                        // Country prices depend on the chosen product, so the rows are refilled
                        // after the topic changes and before updateViews recomputes the total.
                        countriesAdapter.setItems(countries, getPrices());
                        countriesAdapter.notifyDataSetChanged();

                        updateViews(view);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((OpenSansEditText) view.findViewById(R.id.quantity)).getText().toString();

        // countries is assigned only here, after the product listener is registered; that listener
        // and getPrices both read it, so getPrices must not run before this line.
        countries = GameEngineController.getInstance().getCountriesController().getNonBarbarianCountries();

        countriesAdapter = new TradeCountriesSpinnerAdapter(countries, getPrices(), false, true);
        SpinnerWithHeader countriesSpinner = (SpinnerWithHeader) view.findViewById(R.id.countriesSpinner);
        countriesSpinner.setHeader(context.getResources().getString(R.string.dialog_trade_deal_countries_spinner_hint));
        // The popup's top and bottom insets are scaled by getHeightCoeff, so fewer countries give
        // a larger vertical inset.
        countriesSpinner.setPopupRect(new Rect((int)(DisplayMetricsHelper.getScreenWidth()/11.0), (int)(DisplayMetricsHelper.getScreenHeight()/3.37 * getHeightCoeff()), (int)(DisplayMetricsHelper.getScreenWidth()/11.0), (int)(DisplayMetricsHelper.getScreenHeight()/3.37 * getHeightCoeff())));
        countriesSpinner.setAdapter(countriesAdapter);
        // Index 0 stays selected when no country has an active trade agreement.
        int selectedItem = DEFAULT_SELECTED_ITEM;
        DiplomacyController diplomacyController = GameEngineController.getInstance().getDiplomacyController();
        GameEngineController.getInstance().getDiplomacyController().getDiplomacyAssets();
        // Preselect the last country that has an active trade agreement
        for (int i = 0; i < countries.size(); i++) {
            if(diplomacyController.countryHasActiveTradeAgreement(countries.get(i).getId())) {
                selectedItem = i;
            }
        }
        countriesSpinner.setSelection(selectedItem);

        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view1, final int position, long id) {
                ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same scheme as the product listener, but only the buyer changed, so the
                        // row prices stay and updateViews recomputes the total for the new
                        // country.
                        if(countriesAdapter.getItemsCount() < position) {
                            countriesAdapter.setItems(countries, getPrices());
                            countriesAdapter.notifyDataSetChanged();
                        } else {
                            countriesAdapter.setCurrentTopic(position);
                        }

                        updateViews(view);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Maps the country count to a multiplier on the popup's vertical inset: 4 to 6 countries give
     * 1.26, 2 or 3 give 1.46, 1 gives 1.55, and none or more than 6 give 1. With 2 countries on a
     * 1920-pixel-high screen the inset is 569.73 × 1.46 ≈ 831.8, cast to 831.
     */
    private double getHeightCoeff() {
        if(countries.size() <= 6 && countries.size() > 3) {
            return 1.26;
        }else if(countries.size() <= 3 && countries.size() > 1) {
            return 1.46;
        }else if(countries.size() == 1) {
            return 1.55;
        }else {
            return 1;
        }
    }

    /**
     * Builds one price per country, in countries order, for 1000 units of the product currently
     * selected; the country adapter shows these as row prices. countries and productsAdapter must
     * both be set first.
     */
    private List<BigDecimal> getPrices() {
        List<BigDecimal> prices = new ArrayList<>();
        for(int i = 0; i < countries.size(); i++) {
            prices.add(calculatePrice(countries.get(i), String.valueOf(getResourceType(productsAdapter.getCurrentTopic())), new BigDecimal("1000")));
        }
        return prices;
    }

    private void configureViews(final View view) {
        final OpenSansEditText quantity = (OpenSansEditText) view.findViewById(R.id.quantity);
        quantity.setTransformationMethod(null);
        final OpenSansTextView totalPrice = (OpenSansTextView) view.findViewById(R.id.totalPrice);
        final OpenSansTextView maxProductQuantity = (OpenSansTextView) view.findViewById(R.id.maxProductQuantity);
        ImageButton maxQuantity = (ImageButton) view.findViewById(R.id.maxQuantity);
        Spinner countriesSpinner = (Spinner) view.findViewById(R.id.countriesSpinner);
        Spinner productsSpinner = (Spinner) view.findViewById(R.id.productsSpinner);

        OpenSansButton cancelButton = (OpenSansButton) view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The gold icon reports a click on the gold mine resource to the hosting context, if that
        // context listens for resource clicks.
        ImageView icGold = (ImageView) view.findViewById(R.id.icGoldTrade);
        icGold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
            }
        });

        PlayerCountry.getInstance();

        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The leading zeros are stripped: "007" becomes "7" and "0105" becomes "105".
                if(!changing && quantity.getText().toString().startsWith("0")){
                    // changing is set before setText because setText fires this watcher again; the
                    // nested call sees the flag, skips the rewrite and clears it.
                    changing = true;
                    // A lone "0" or "000" becomes empty, which updateViews treats as no input.
                    quantity.setText(quantity.getText().toString().replaceFirst("^0+", ""));
                    quantity.setSelection(quantity.getText().toString().length());
                }
                changing = false;
            }
        });

        // The initial maximum is the owned amount cut to whole units, so 12.8 shows 12.
        maxProductQuantity.setText(String.valueOf(
                PlayerCountry.getInstance().getResourcesByType(String.valueOf(getResourceType(productsAdapter.getCurrentTopic()))).setScale(0, RoundingMode.DOWN)
        ));

        final OpenSansButton dealButton = (OpenSansButton) view.findViewById(R.id.dealButton);
        dealButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // approveAction runs before any check, so it is reported even when the embargo
                // check below returns early.
                InteractiveController.getInstance().approveAction();

                // Under an embargo a military product aborts the deal with an info event; the
                // dialog stays open and the relationship is left unchanged.
                if (GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()) {
                    for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
                        if (String.valueOf(getResourceType(productsAdapter.getCurrentTopic())).equalsIgnoreCase(String.valueOf(MilitaryBuildingType.values()[i]))) {
                            Context context = GameEngineController.getContext();
                            Bundle dialogData = new Bundle();
                            dialogData.putString("message1", context.getString(R.string.trade_military_restricted_error));

                            if (context instanceof EventListener) {
                                ((EventListener) context).onEvent(EventType.EVENT_INFO, dialogData);
                            }
                            return;
                        }
                    }
                }
                String quantityValue = quantity.getText().toString();
                // Decimal and negative input leave totalPrice at "0" (see updateViews). "0", empty
                // text and text with ",", "." or "-" are skipped here, so no deal is made for them.
                if(!quantityValue.isEmpty() && !quantityValue.equals("0") && !quantityValue.contains(",") && !quantityValue.contains(".") && !quantityValue.contains("-")){
                    KievanLog.user("TradeDealSellDialog -> sold " + quantityValue + " of " + String.valueOf(getResourceType(productsAdapter.getCurrentTopic())) + " from " +
                            countries.get(countriesAdapter.getCurrentTopic()).getName() + " for " + totalPrice.getText().toString() + " gold");
                    // The gold received is read back from totalPrice, the text that updateViews
                    // filled through calculatePrice, rather than recomputed here.
                    GameEngineController.getInstance().getTradeController().makeSellDeal(countries.get(countriesAdapter.getCurrentTopic()).getId(), String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                            new BigDecimal(quantity.getText().toString()), new BigDecimal(totalPrice.getText().toString()));

                    Context context = GameEngineController.getContext();
                    if (context instanceof ResourcesUpdated) {
                        ((ResourcesUpdated) context).onResourcesUpdated();
                    }
                }
                // The relationship gain runs whether or not a deal was made above, as long as the
                // embargo check did not return. It adds 0.5 per click, capped at 100: 50 becomes
                // 50.5, while 99.5 or 99.7 becomes 100.
                Country country = countries.get(countriesAdapter.getCurrentTopic());
                double relationship = country.getRelationship();
                KievanLog.log("Trade Deal Diplomacy onClick: country, relations - " + country.getName() + ", " + country.getRelationship());
                if (relationship < 99.5) {
                    country.setRelationship(relationship + 0.5);
                }else{
                    country.setRelationship(100);
                }
                KievanLog.log("Trade Deal Diplomacy onClick: country, relations - " + country.getName() + ", " + country.getRelationship());
                InteractiveController.getInstance().uiLoaded(null);
                dismiss();
            }
        });


        // Starts with a total of 0 and the sell button enabled until the quantity watcher below
        // calls updateViews.
        setDefaultValues(totalPrice, dealButton);

        // Registered after the leading-zero watcher, so it recomputes the views from text that
        // watcher has already stripped.
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                updateViews(view);
            }
        });

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Fills in the owned amount cut to whole units (12.8 gives "12"); the text change
                // fires both watchers, so the total and button state update.
                quantity.setText(String.valueOf(
                        PlayerCountry.getInstance().getResourcesByType(String.valueOf(getResourceType(productsAdapter.getCurrentTopic()))).toBigInteger()
                ));
                quantity.setSelection(quantity.getText().toString().length());
                delayedReset();
            }
        });
    }

    /**
     * Recomputes the maximum quantity, the total price and the deal button for the current
     * product, country and quantity. It does nothing while the product adapter's topic is -1.
     */
    private void updateViews(View v) {
        OpenSansEditText quantityValue = (OpenSansEditText) v.findViewById(R.id.quantity);
        OpenSansTextView maxProductQuantity = (OpenSansTextView) v.findViewById(R.id.maxProductQuantity);
        OpenSansTextView totalPrice = (OpenSansTextView) v.findViewById(R.id.totalPrice);
        Spinner countriesSpinner = (Spinner) v.findViewById(R.id.countriesSpinner);
        Spinner productsSpinner = (Spinner) v.findViewById(R.id.productsSpinner);

        OpenSansButton dealButton = (OpenSansButton) v.findViewById(R.id.dealButton);

        if(productsAdapter.getCurrentTopic() != -1) {

            BigDecimal ownedAmount = PlayerCountry.getInstance().getResourcesByType(String.valueOf(getResourceType(productsAdapter.getCurrentTopic())));
            maxProductQuantity.setText(String.valueOf(ownedAmount.toBigInteger()));

            String quantof = quantityValue.getText().toString();
            // Empty text, or text with a comma, point or minus, resets the total to 0 and
            // re-enables the button instead of parsing.
            if (quantof.isEmpty() || quantof.contains(",") || quantof.contains(".") || quantof.contains("-")) {
                setDefaultValues(totalPrice, dealButton);
            } else {
                BigDecimal amount = new BigDecimal(quantof);
                totalPrice.setText(
                        String.valueOf(calculatePrice(countries.get(countriesAdapter.getCurrentTopic()), String.valueOf(getResourceType(productsAdapter.getCurrentTopic())), amount))
                );

                // At least 10 free merchants are needed, and this check comes first: with 9
                // merchants the button reads not enough merchants even if the amount is owned.
                if(GameEngineController.getInstance().getTradeController().getFreeMerchants().compareTo(new BigInteger("10")) < 0) {
                    dealButton.setEnabled(false);
                    dealButton.setText(R.string.not_enough_merchants);
                }else if (amount.compareTo(ownedAmount) == 1) {
                    dealButton.setEnabled(false);
                    dealButton.setText(R.string.not_enough_resources);
                } else {
                    dealButton.setEnabled(true);
                    dealButton.setText(R.string.dialog_trade_deal_btn_title_sell);
                }
            }
        }
    }

    /**
     * Calculates the gold the given country pays for the given amount of a resource
     */
    private BigDecimal calculatePrice(Country country, String tag, BigDecimal numberOfProduct) {

        // Multiplies the amount by the country's sell rate for the tag and by the law, officer and
        // religion coefficients, then rounds half up to cents and drops any sign. For 100 units at
        // rate 1.5 with coefficients 1, 1.1 and 1 the result is 165.00.
        BigDecimal goldNeeded = (
                numberOfProduct
                        .multiply(new TradeRatesFactory().getCountrySellPriceForType(country, tag))
                        .multiply(GameEngineController.getInstance().getLawsController().getBasePriceSellCoeff())
        );
        OfficersController officersController = GameEngineController.getInstance().getOfficersController();
        KievanLog.log("Officers coeff Trade Sell 1 goldNeeded: " + goldNeeded);
        goldNeeded = goldNeeded.multiply(officersController.getBasePriceSellCoeff());

        KievanLog.log("Officers coeff Trade Sell 2 goldNeeded: " + goldNeeded);
        goldNeeded = goldNeeded.multiply(GameEngineController.getInstance().getReligionController().getBasePriceSellCoeff());
        return goldNeeded.setScale(2, RoundingMode.HALF_UP).abs();
    }

    /**
     * @param position which represents index of resources in list
     * @return Current Resource which is selected in spinner
     */
    private Enum getResourceType(final int position) {
        // Spinner positions hold a header before each group and at least one slot per group, even
        // an empty one; militaryPosition is the fossil header's index and fossilPosition the
        // domestic header's. With 2 military, 3 fossil and 1 domestic item and no embargo,
        // militaryPosition is 3 and fossilPosition 7. Positions 1 and 2 give military, 4 to 6
        // fossil and 8 domestic, while headers 0, 3 and 7 give null.
        int militaryPosition;
        if(GameEngineController.getInstance().getMeetingsController().getEmbargoMunitionTrade()){
            // Under an embargo the military group is empty, so it spans one header and one slot.
            militaryPosition = 2;
        }else {
            militaryPosition = Math.max(types.get(0).size(), 1) + 1;
        }
        int fossilPosition = militaryPosition + Math.max(types.get(1).size(), 1) + 1;
        if(position > 0 && position < militaryPosition){
            return (MilitaryBuildingType) types.get(0).get(position - 1);
        } else if(position > militaryPosition && position < fossilPosition){
            return (FossilBuildingType) types.get(1).get(position - militaryPosition - 1);
        } else if(position > fossilPosition && position <= fossilPosition + types.get(2).size()){
            return (DomesticBuildingType) types.get(2).get(position - fossilPosition - 1);
        } else {
            return null;
        }
    }

    /**
     * Resets the total to 0 in dark grey and restores the sell label and enabled state, which
     * clears any earlier merchant or resource warning.
     */
    private void setDefaultValues(OpenSansTextView totalPrice, OpenSansButton dealButton) {
        totalPrice.setText("0");
        totalPrice.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        dealButton.setText(R.string.dialog_trade_deal_btn_title_sell);
        dealButton.setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Resumes the clock stopped in onCreateView.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }

    @Override
    public void spinnerOpened() {
        showHighlight();
    }

    @Override
    public void spinnerClosed() {
        hideHighlight();
    }
}
