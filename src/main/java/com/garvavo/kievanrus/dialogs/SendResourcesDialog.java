/*
 * Lets the player send an amount of one owned resource to another country, an annexed country or a
 * colony. onCreateView reads the target from the arguments, pauses the game and builds the
 * resource list before wiring the views, because the quantity labels read the adapter and the
 * list. The spinner lists military, fossil and domestic resources as three sections, and
 * getResourceType maps a spinner position back to a resource enum. Send passes the amount to
 * GemsInstantController with a callback that applies the effect for the target kind. onDestroy
 * resumes the game that onCreateView paused.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.adapters.TradeResourcesSpinnerAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import com.garvavo.kievanrus.widgets.SpinnerWithHeader;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SendResourcesDialog extends BaseCloseableDialog {

    private SpinnerWithHeader productsSpinner;
    private TradeResourcesSpinnerAdapter productsAdapter;
    // Three lists in fixed order: military at index 0, fossil at 1, domestic at 2. The spinner
    // adapter and getResourceType both rely on this order.
    private List<List> types;
    private ImageButton maxQuantity;
    private OpenSansEditText quantity;
    private OpenSansTextView quantityAvailable;
    private ImageView maxProductImage;
    // Set only when the arguments are present. isAnnexedCountry is looked up only when the target
    // is not a colony, so for a colony it stays false.
    private int countryId;
    private boolean isAnnexedCountry;
    private boolean isColony;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.layout.dialog_trade_deal, true);
        // With no view or no arguments, the dialog dismisses itself and returns null, so none of
        // the fields below are set.
        if (view != null&&bundle!=null) {
            setTextButton(R.string.espionage_btn_title_send);

            // Pauses the game for as long as the dialog is open; onDestroy resumes it.
            CalendarController.getInstance().stopGame();

            countryId = BundleUtil.getCountyId(bundle);
            isColony = bundle.getBoolean("isColony", false);
            if (!isColony) {
                isAnnexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId) != null;
            }

            // Must run before configureViews, which reads productsAdapter and types to fill the
            // available-amount label and the icon.
            configureSpinners(view);
            configureViews(view);
            setInputMethodManager(view, R.id.constraint);
        } else {
            dismiss();
            return null;
        }
        return view;
    }

    private void configureViews(View view) {
        quantity = view.findViewById(R.id.quantity);
        // Clears any transformation on the input, so the number is shown exactly as typed.
        quantity.setTransformationMethod(null);
        quantityAvailable = view.findViewById(R.id.maxProductQuantity);
        maxQuantity = view.findViewById(R.id.maxQuantity);
        maxProductImage = view.findViewById(R.id.maxProductImage);

        view.findViewById(R.id.rlTotalPrice).setVisibility(View.GONE);
        view.findViewById(R.id.rlTimeNeeded).setVisibility(View.GONE);
        view.findViewById(R.id.rlCountriesSpinner).setVisibility(View.GONE);

        ((OpenSansTextView) view.findViewById(R.id.constructionAmount)).setTypeface(Typeface.DEFAULT);

        // Shows how much of the initially selected resource the player owns.
        NumberHelp.set(quantityAvailable, PlayerCountry.getInstance()
                .getResourcesByType(getResourceType(productsAdapter.getCurrentTopic())));

        maxProductImage.setImageResource(IconFactory.getResourceTrade(
                String.valueOf(getResourceType(productsAdapter.getCurrentTopic()))));

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // Fills the input with the player's whole stock of the selected resource and moves
                // the cursor to the end of the text.
                quantity.setText(NumberHelp.getForEditText(PlayerCountry.getInstance()
                        .getResourcesByType(getResourceType(productsAdapter.getCurrentTopic()))));
                quantity.setSelection(quantity.length());
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                updateViews();
            }
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                BigDecimal quantityResource = quantity.getTextDecimal();
                // Zero or empty input does nothing and leaves the dialog open.
                if (quantityResource.compareTo(BigDecimal.ZERO) > 0) {
                    final ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
                    costAdapter.addResource(getResourceType(productsAdapter.getCurrentTopic()), quantityResource);
                    // 2 - colony, 1 - annexed country, 0 - other country
                    int conditionType = isColony ? 2
                            : (isAnnexedCountry ? 1 : 0);
                    // The callback does the target-specific work: colonies and annexed countries
                    // go through their own controllers; any other country also gets the amount
                    // added to its Country object, if one is found. Each branch then raises a
                    // BASE_INFO event with its own message.
                    GemsInstantController.getInstance().buyResourceOnGems(costAdapter, countryId, conditionType,
                            () -> {
                                int message;
                                if (isColony) {
                                    ColoniesController.getInstance().applySendHelpEffect(
                                            String.valueOf(getResourceType(
                                                    productsAdapter.getCurrentTopic())), quantityResource);
                                    message = R.string.diplomacy_present_was_sent;
                                } else if (isAnnexedCountry) {
                                    AnnexationController.getInstance().applySendHelpEffect(countryId, String.valueOf(getResourceType(
                                            productsAdapter.getCurrentTopic())), quantityResource);
                                    message = R.string.description_assistance_sent;
                                } else {
                                    CountriesController.getInstance().applySendHelpEffect(
                                            countryId, String.valueOf(getResourceType(productsAdapter.getCurrentTopic())),
                                            quantityResource);

                                    Country countryById = GameEngineController.getInstance().getCountriesController()
                                            .getCountryById(countryId);

                                    if (countryById != null) {
                                        countryById.addResourcesByType(getResourceType(productsAdapter.getCurrentTopic()),
                                                quantityResource);
                                    }

                                    message = R.string.diplomacy_confirmation_dialog_message_help_sent;
                                }
                                GameEngineController.onEvent(EventType.BASE_INFO,
                                        new BundleUtil().res(R.drawable.bg_diplomat)
                                                .mes(message)
                                                .get());
                            });
                    // The toolbar refresh and dismiss run straight after buyResourceOnGems
                    // returns, whether or not the callback has run yet.
                    GameEngineController.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Context context = GameEngineController.getContext();
                            if (context instanceof BaseActivity) {
                                ((BaseActivity) context).updateSelectedAdditionalToolbar();
                            }
                        }
                    });
                    dismiss();
                }
            }
        });
    }

    // Maps a spinner position to a resource. Each section takes one position, and an empty section
    // still takes a slot. i is the position after the military items and j the position after the
    // fossil items. Example: with 2 military, 3 fossil and 4 domestic items, i = 3 and j = 7, so
    // positions 1–2 are military, 4–6 fossil and 8–11 domestic. Positions 0, 3 and 7, and any
    // position past the last domestic item, return null.
    private Enum getResourceType(int currentTopic) {
        int i = types.get(0).size();
        // An empty military section still counts as one slot. With no military items, i = 2 and
        // the first fossil item sits at position 3.
        i = (i == 0 ? 1 : i) + 1;
        int j = types.get(1).size();
        j = (j == 0 ? 1 : j) + i + 1;
        Enum resourceType = null;
        if (currentTopic > 0 && currentTopic < i) {
            resourceType = (MilitaryBuildingType) types.get(0).get(currentTopic - 1);
        } else if (currentTopic > i && currentTopic < j) {
            resourceType = (FossilBuildingType) types.get(1).get(currentTopic - i - 1);
        } else if (currentTopic > j && currentTopic <= types.get(2).size() + j) {
            resourceType = (DomesticBuildingType) types.get(2).get(currentTopic - j - 1);
        }
        return resourceType;
    }

    private void configureSpinners(View view) {
        // Colonies and annexed countries cannot receive military resources, so that section is
        // left empty and hidden.
        boolean excludeMilitary = isAnnexedCountry || isColony;
        configureAllProductsSpinner(excludeMilitary);
        productsSpinner = view.findViewById(R.id.productsSpinner);
        ViewGroup.LayoutParams params = productsSpinner.getLayoutParams();
        // The spinner is 0.78 × 0.6 = 0.468 of the screen width, e.g. 505 px on a 1080 px wide
        // screen.
        double v = DisplayMetricsHelper.getScreenWidth() * 0.78;
        v *= 0.6;
        params.width = (int) v;
        productsSpinner.setHeader("");
        // The popup is inset by width/11 on the left and right and by height/3.37 on the top and
        // bottom, e.g. 98 px on the sides of a 1080 px wide screen.
        Rect rect = new Rect((int) (DisplayMetricsHelper.getScreenWidth() / 11.0),
                (int) (DisplayMetricsHelper.getScreenHeight() / 3.37),
                (int) (DisplayMetricsHelper.getScreenWidth() / 11.0),
                (int) (DisplayMetricsHelper.getScreenHeight() / 3.37));
        productsSpinner.setPopupRect(rect);
        productsSpinner.setAdapter(productsAdapter);
        productsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Sets the topic and refreshes the views on the UI thread. updateViews ignores
                // positions that map to no resource.
                GameEngineController.runOnUiThread(() -> {
                    productsAdapter.setCurrentTopic(position);
                    updateViews();
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // The parameter receives the excludeMilitary value from configureSpinners, which is true for
    // colonies as well as annexed countries.
    private void configureAllProductsSpinner(boolean isAnnexedCountry) {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        types = new ArrayList<>();
        List<MilitaryBuildingType> militaryBuildingTypes = new ArrayList<>();
        List<FossilBuildingType> fossilBuildingTypes = new ArrayList<>();
        List<DomesticBuildingType> domesticBuildingTypes = new ArrayList<>();
        for (int i = 0; i < MilitaryBuildingType.values().length; i++) {
            // Military resources are listed when their decimal amount is above zero. The fossil
            // and domestic loops below compare only the integer part, so an amount under 1 is left
            // out of those sections.
            if (!isAnnexedCountry && playerCountry.getMilitaryResources().getAmountByType(MilitaryBuildingType.values()[i])
                    .compareTo(BigDecimal.ZERO) > 0) {
                militaryBuildingTypes.add(MilitaryBuildingType.values()[i]);
            }
        }

        for (int i = 0; i < FossilBuildingType.getResButGold().length; i++) {
            if (playerCountry.getFossilResources().getAmountByType(FossilBuildingType.getResButGold()[i])
                    .toBigInteger().compareTo(BigInteger.ZERO) > 0) {
                fossilBuildingTypes.add(FossilBuildingType.getResButGold()[i]);
            }
        }

        for (int i = 0; i < DomesticBuildingType.values().length; i++) {
            if (playerCountry.getDomesticResources().getAmountByType(DomesticBuildingType.values()[i])
                    .toBigInteger().compareTo(BigInteger.ZERO) > 0) {
                domesticBuildingTypes.add(DomesticBuildingType.values()[i]);
            }
        }

        types.add(militaryBuildingTypes);
        types.add(fossilBuildingTypes);
        types.add(domesticBuildingTypes);

        productsAdapter = new TradeResourcesSpinnerAdapter(types, true);
        productsAdapter.setGoneMilitary(isAnnexedCountry);
        // Chooses the first item of the first section that has items, using getResourceType's
        // numbering. Position 1 is the first military item. With no military items, the first
        // fossil item is at 3; with neither military nor fossil items, the first domestic item is
        // at 5.
        int initTopic;
        if (types.get(0).size() != 0) {
            initTopic = 1;
        } else if (types.get(1).size() != 0) {
            initTopic = 3;
        } else {
            initTopic = 5;
        }
        productsAdapter.setCurrentTopic(initTopic);
    }

    private void updateViews() {
        Enum topic = getResourceType(productsAdapter.getCurrentTopic());
        // Positions that map to no resource, and -1, leave the previous amount and icon on screen.
        if (productsAdapter.getCurrentTopic() != -1 && topic != null) {
            NumberHelp.set(quantityAvailable, PlayerCountry.getInstance()
                    .getResourcesByType(topic));
            maxProductImage.setImageResource(IconFactory.getResourceTrade(topic.name()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CalendarController.getInstance().resumeGame();
    }
}
