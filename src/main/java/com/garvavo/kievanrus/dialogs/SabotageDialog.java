/*
 * Lets the player pick how many saboteurs to send against a country and shows the gold cost as the
 * number is typed. On send, it dispatches a Division through SaboteurController and deducts the
 * cost from the budget. The price per saboteur is fixed once, from the country's report time, when
 * the view is built. Two text watchers, the send button and the max button all share cost,
 * saboteurCost and the changing flag. The cost shown and the cost charged therefore depend on
 * which of these listeners last updated it.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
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
import com.garvavo.kievanrus.controllers.SaboteurController;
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

public class SabotageDialog extends BaseCloseableDialog {

    /**
     * Gold cost of the quantity currently entered. The watchers and the max button recompute it,
     * and the send handler charges it.
     */
    private BigDecimal cost;
    /**
     * Price of one saboteur, read once per view creation from the report time.
     */
    private BigDecimal saboteurCost;
    /**
     * Re-entry guard. It is raised while the zero-stripping watcher rewrites the text, so that the
     * nested afterTextChanged call caused by setText skips the stripping.
     */
    private boolean changing = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "small", R.layout.dialog_sabotage, true);
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        final String countryName = getArguments().getString("CountryName");
        final int countryId = getArguments().getInt("CountryId");

        SaboteurController saboteurController = GameEngineController.getInstance().getSaboteurController();

        // The report time sets the unit price here. The send handler reads it again for the
        // Division it builds.
        int reportTime = saboteurController.getReportTime(countryId);
        saboteurCost = saboteurController.getCostPerSaboteur(reportTime);

        ImageView icGoldSabotage = (ImageView)view.findViewById(R.id.icGoldSabotage);

        // Tapping the gold icon forwards a GOLD_MINE resource click when the engine context
        // implements ResourceClickListener. Otherwise the tap does nothing.
        icGoldSabotage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ResourceClickListener resourceClickListener = (ResourceClickListener) context;
                    resourceClickListener.onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
            }
        });

        OpenSansTextView country = (OpenSansTextView)view.findViewById(R.id.countryName);
        country.setText(countryName);

        final OpenSansTextView costView = (OpenSansTextView)(view.findViewById(R.id.sabotageCost));

        // Cost starts at zero until a quantity is entered.
        cost = BigDecimal.ZERO;
        costView.setText(String.valueOf(cost));

        final OpenSansEditText quantity = (OpenSansEditText) view.findViewById(R.id.quantity);
        quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!changing) {
                    // Input starting with "0" has its leading zeros removed, the caret is moved to the end
                    // and the cost shows zero.
                    if (quantity.getText().toString().startsWith("0")) {
                        changing = true;
                        // Text made only of zeros becomes empty: "0" or "000" turns into "", while
                        // "007" turns into "7".
                        quantity.setText(quantity.getText().toString().replaceFirst("^0+", ""));
                        quantity.setSelection(quantity.getText().toString().length());
                        cost = BigDecimal.ZERO;
                        costView.setText(String.valueOf(cost));
                    }
                }
                // Cleared after every call, so the flag covers only the one nested callback fired
                // by the setText above.
                changing = false;
            }

        });

        // A null transformation method shows the digits exactly as typed.
        quantity.setTransformationMethod(null);

        final OpenSansButton sendButton = (OpenSansButton) view.findViewById(R.id.sendButton);
        ImageButton maxQuantity = (ImageButton) view.findViewById(R.id.maxQuantity);

        // Held in a final local so that the anonymous listeners below can capture it.
        final SaboteurController saboteurController1 = GameEngineController.getInstance().getSaboteurController();

        sendButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                OpenSansEditText quantityValue = quantity;
                String saboteurText = quantityValue.getText().toString();
                // Continue only if entered text is a number above zero
                if (StringUtils.isNumeric(saboteurText) && !saboteurText.equals("0") && !saboteurText.equals("") && !saboteurText.contains("-") && Integer.valueOf(saboteurText)> 0) {
                    KievanLog.user("SabotageDialog -> sent " + saboteurText + " saboteurs to " + countryName);

                    // The budget is truncated to whole gold before the comparison, so a budget of
                    // 99.7 counts as 99 against the cost.
                    BigDecimal resources = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMainResources().getBudget().intValue()));
                    if (resources.compareTo(cost) >= 0) {
                        // The quantity is passed as the raw text. The report time is read from the
                        // controller again, both for the Division and for the upper bound of its
                        // random value.
                        Division division = new Division(countryId,
                                0, saboteurText, 1, saboteurController1.getReportTime(countryId), 30,
                                RandomHelper.randomBetween(1, saboteurController1.getReportTime(countryId) - 1));
                        saboteurController1.sendDivision(division);

                        // Remove a certain amount of gold from the budget
                        double goldBudget = PlayerCountry.getInstance().getMainResources().getBudget();
                        MainResources mainResources1 = PlayerCountry.getInstance().getMainResources();
                        // The deduction uses the full double budget, not the truncated one. For
                        // example, a budget of 99.7 with a cost of 99 leaves 0.7.
                        mainResources1.setBudget(goldBudget - Double.valueOf(cost.toString()));
                        // The resources are saved before the activity is told to refresh its
                        // resource display.
                        new DatabaseRepositoryImpl().update(mainResources1);
                        Context context = GameEngineController.getContext();
                        if (context instanceof ResourcesUpdated) {
                            ((ResourcesUpdated) context).onResourcesUpdated();
                        }
                        dismiss();
                    } else {
                        // Not enough gold: a child EventInfoDialog shows the message and reset()
                        // is called, while this dialog stays open.
                        FragmentManager fm = getChildFragmentManager();
                        EventInfoDialog dialog = new EventInfoDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("message1", getString(R.string.not_enough_gold));
                        dialog.setArguments(bundle);
                        dialog.show(fm, "dialog");
                        reset();
                    }
                } else {
                    // Empty, zero or non-numeric text closes the dialog without sending anything
                    // or charging gold.
                    dismiss();
                }
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // This watcher recomputes the cost on every text change, including changes made by
                // setText in the other listeners.
                String changed = s.toString();
                // Empty text means nothing is chosen, so the cost drops to zero and sending is
                // allowed again.
                if (changed.isEmpty()) {
                    cost = BigDecimal.ZERO;
                    costView.setText(String.valueOf(cost));
                    sendButton.setEnabled(true);
                    sendButton.setText(R.string.espionage_btn_title_send);
                } else if (StringUtils.isNumeric(changed)) {
                    BigInteger quantity = new BigInteger(changed);
                    // Available saboteurs are the SABOTEURS segment count minus those already
                    // working. With 10 saboteurs and 4 working, entering 7 disables the button and
                    // leaves the cost at its previous value. Entering 6 sets the cost to 6 ×
                    // saboteurCost.
                    if (new BigDecimal(quantity).compareTo(PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.SABOTEURS).getCount()
                            .subtract(saboteurController1.getWorkingSaboteurs())) > 0) {
                        sendButton.setEnabled(false);
                        sendButton.setText(R.string.not_enough_resources);
                    } else {
                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.espionage_btn_title_send);
                        cost = new BigDecimal(quantity).multiply(saboteurCost);
                        costView.setText(String.valueOf(cost));
                    }
                }
            }
        });

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The controller's cap is made non-negative and rounded half up to a whole number.
                BigDecimal maxQuantity = saboteurController1.getMaxSaboteurs().abs().setScale(0, BigDecimal.ROUND_HALF_UP);
                BigDecimal maxQuantityMoney = BigDecimal.ZERO;

                // A zero price skips the division, which would throw ArithmeticException, and the
                // money limit stays 0.
                if (saboteurCost.compareTo(BigDecimal.ZERO) != 0) {
                    // Whole saboteurs the budget can pay for, rounded down. For example, a budget
                    // of 250 at a price of 30 gives 8.
                    maxQuantityMoney = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMainResources().getBudget().intValue()))
                            .divide(saboteurCost, 0, RoundingMode.DOWN);
                }

                // The smaller of the two limits is kept. For example, a cap of 5 and a money limit
                // of 8 fill in 5.
                if (maxQuantity.compareTo(maxQuantityMoney) < 0) {
                    maxQuantityMoney = maxQuantity;
                }

                quantity.setText(String.valueOf(maxQuantityMoney));
                quantity.setSelection(quantity.getText().toString().length());

                // The cost is set to match the filled-in amount. For example, 5 at a price of 30
                // gives 150.
                cost = maxQuantityMoney.multiply(saboteurCost);
                costView.setText(String.valueOf(cost));

                delayedReset();
            }
        });

        return view;
    }

}
