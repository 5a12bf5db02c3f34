/*
 * Lets the player send spies against a country, or against an invasion when a nonzero invasion id
 * is passed, and pay for them in gold. The per-spy price is fixed once from the target's report
 * time. Two text watchers on the quantity field share the cost field: one strips leading zeros and
 * the other keeps the shown cost and the send button in step with the entered number. The max
 * button fills in the largest affordable count, and sending builds a division, deducts the cost
 * from the budget, persists it and closes the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.SpiesController;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.interfaces.ResourcesUpdated;
import com.garvavo.kievanrus.models.Division;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

public class EspionageDialog extends BaseCloseableDialog {

    /**
     * Total gold for the quantity currently entered; the send handler compares it with the budget
     * and subtracts it.
     */
    private BigDecimal cost;
    /**
     * Gold per spy, set once in onCreateView before any listener can read it.
     */
    private BigDecimal spyCost;
    /**
     * Set only while the zero-stripping watcher rewrites the field, so that the nested pass
     * started by its own setText is skipped.
     */
    private boolean changing = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The base class may return no view; the dialog then closes itself instead of showing an
        // empty frame.
        final View view = super.onCreateView(inflater, "small", R.layout.dialog_espionage, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        final String countryName = getArguments().getString("CountryName");
        final int countryId = getArguments().getInt("CountryId");
        final int invasionId = getArguments().getInt("InvasionId");

        // The price depends on how long a report takes for this country, so it is fixed for the
        // whole life of the dialog.
        spyCost = GameEngineController.getInstance().getSpiesController().getCostPerSpy(GameEngineController.getInstance().getSpiesController().getReportTime(countryId));

        ((ImageView) view.findViewById(R.id.icGoldEspionage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = GameEngineController.getContext();
                // Only a hosting context that implements the listener can open the gold resource
                // view; any other context ignores the tap.
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
            }
        });

        ((OpenSansTextView) view.findViewById(R.id.countryName)).setText(countryName);

        final OpenSansTextView costText = ((OpenSansTextView) view.findViewById(R.id.espionageCost));
        cost = BigDecimal.ZERO;
        costText.setText(String.valueOf(cost));

        final OpenSansEditText quantity = ((OpenSansEditText) view.findViewById(R.id.quantity));

        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the entry starts with 0, the leading zeros are stripped and the cost is reset to
                // zero. setText fires this watcher again, so changing skips that nested pass, and
                // it is cleared afterwards so the next edit is checked.
                if (!changing) {
                    if (quantity.getText().toString().startsWith("0")) {
                        changing = true;
                        quantity.setText(quantity.getText().toString().replaceFirst("^0+", ""));
                        quantity.setSelection(quantity.getText().toString().length());
                        cost = BigDecimal.ZERO;
                        costText.setText(String.valueOf(cost));
                    }
                }
                // Cleared on every pass, including the nested one, so the next user edit is
                // checked again.
                changing = false;
            }
        });
        // Removing the transformation method shows the digits as typed rather than masked.
        quantity.setTransformationMethod(null);
        final OpenSansButton sendButton = ((OpenSansButton) view.findViewById(R.id.sendButton));
        final ImageButton maxQuantityButton = (ImageButton) view.findViewById(R.id.maxQuantity);

        final SpiesController spiesController = GameEngineController.getInstance().getSpiesController();

        sendButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                String quantityText = quantity.getText().toString();
                // Rejects empty, zero, negative and non-digit input; any such value closes the
                // dialog without sending anything.
                if ((StringUtils.isNumeric(quantityText)) && !quantityText.equals("0") && !quantityText.equals("") && !quantityText.contains("-") && Integer.valueOf(quantityText) > 0) {
                    KievanLog.user("EspionageDialog -> sent " + quantityText + " spies against " + (invasionId == 0 ? countryName : "invasionId == " + invasionId));
                    // The budget is truncated to whole gold before the comparison, so a budget of
                    // 99.9 counts as 99.
                    BigDecimal budget = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMainResources().getBudget().intValue()));
                    if (budget.compareTo(cost) >= 0) {
                        Division spyDivision;

                        // For an invasion target the report time passed is 0. The last argument is
                        // a random value from 1 up to one less than the report time, so a report
                        // time of 10 gives a value from 1 to 9.
                        spyDivision = new Division(
                                countryId, invasionId, quantityText, 1,
                                invasionId == 0 ? spiesController.getReportTime(countryId) : 0,
                                0,
                                RandomHelper.randomBetween(1, spiesController.getReportTime(countryId) - 1));
                        spiesController.sendDivision(spyDivision);
                        double budgetValue = PlayerCountry.getInstance().getMainResources().getBudget();
                        MainResources mainResources = PlayerCountry.getInstance().getMainResources();
                        // The cost is converted to double here because the budget is stored as a
                        // double.
                        mainResources.setBudget(budgetValue - Double.valueOf(cost.toString()));
                        // The budget change is written to the database before listeners are told
                        // to refresh, so they read the saved value.
                        new DatabaseRepositoryImpl().update(mainResources);
                        Context context = GameEngineController.getContext();
                        if (context instanceof ResourcesUpdated) {
                            ((ResourcesUpdated) context).onResourcesUpdated();
                        }
                        dismiss();
                    } else {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        EventInfoDialog eventDialog = new EventInfoDialog();
                        Bundle args = new Bundle();
                        args.putString("message1", getString(R.string.not_enough_gold));
                        eventDialog.setArguments(args);
                        eventDialog.show(fragmentManager, "dialog");
                        // After the gold warning is shown, reset() runs so the player can try
                        // again with another amount.
                        reset();
                    }
                } else {
                    dismiss();
                }
            }
        });

        // Added after the zero-stripping watcher, so it sees each edit after leading zeros have
        // been handled.
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // An empty field is free and keeps the button enabled; sending it then only closes
                // the dialog.
                if (text.isEmpty()) {
                    cost = BigDecimal.ZERO;
                    costText.setText(String.valueOf(cost));
                    sendButton.setEnabled(true);
                    sendButton.setText(R.string.espionage_btn_title_send);
                    return;
                }

                if (StringUtils.isNumeric(text)) {
                    BigInteger spies = new BigInteger(text);

                    // Free spies are the SPIES population count minus those already working. With
                    // 20 spies and 5 working, asking for 16 disables the button, and the cost is
                    // left at its previous value.
                    if (new BigDecimal(spies).compareTo(PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.SPIES).getCount().subtract(spiesController.getWorkingSpies())) > 0) {
                        sendButton.setEnabled(false);
                        sendButton.setText(R.string.not_enough_resources);
                    } else {
                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.espionage_btn_title_send);

                        // For example, 4 spies at 25 gold each give a cost of 100.
                        cost = new BigDecimal(spies).multiply(spyCost);
                        costText.setText(String.valueOf(cost));
                    }
                }
            }
        });

        maxQuantityButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The controller's maximum is made positive and rounded to a whole number of
                // spies.
                BigDecimal maxSpies = spiesController.getMaxSpies().abs().setScale(0, BigDecimal.ROUND_HALF_UP);
                BigDecimal budget = BigDecimal.ZERO;
                // The guard avoids dividing by a zero spy price.
                if (spyCost.compareTo(BigDecimal.ZERO) != 0) {
                    // Whole budget divided by the price, rounded down: a budget of 250 at 30 per
                    // spy allows 8 spies.
                    budget = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMainResources().getBudget().intValue())).divide(spyCost, 0, RoundingMode.DOWN);
                }
                // The smaller of the two limits wins, so 12 available spies with room for only 8
                // in the budget gives 8.
                if (maxSpies.compareTo(budget) >= 0) {
                    maxSpies = budget;
                }

                quantity.setText(String.valueOf(maxSpies));
                quantity.setSelection(quantity.getText().toString().length());

                // Setting the text has already run both watchers, but the cost is assigned here
                // again from the final count.
                cost = maxSpies.multiply(spyCost);
                costText.setText(String.valueOf(cost));
            }
        });

        return view;
    }

}
