/*
 * Shows a dialog for ordering a quantity of one fossil building type, which is read from the
 * "FossilBuildingType" argument. configureDialog wires the quantity field to two text watchers:
 * one strips leading zeros, the other recomputes the gold, wood and stone cost and the total days
 * for the typed amount. That watcher colours any cost above current stock red and toggles the
 * build button. Confirming consumes resources, queues the building and tells the host activity to
 * refresh. The dialog registers for day changes on resume, and each new day re-sets the field's
 * text so every figure is recomputed.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.enums.EnoughType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.FossilResourcesUpdated;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.interfaces.ResourcesUpdated;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;

public class FossilProductionDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {

    /**
     * Quantity input; it is a field so that onDayChanged can re-set its text after configureDialog
     * has run.
     */
    private OpenSansEditText quantity;
    /**
     * Last state applied to the build button, so the button's text and enabled flag are only
     * rewritten when affordability changes; setDefaultValues sets it back to EMPTY_ENOUGH.
     */
    private EnoughType enough = EnoughType.EMPTY_ENOUGH;
    /**
     * Re-entrancy guard for the leading-zero validator, whose own setText fires afterTextChanged
     * again.
     */
    private boolean changing;

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on each resume, while removal only happens when the view is
        // destroyed.
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    /**
     * When InteractiveController reports step 0, the dialog can be closed by back and by touching
     * outside; at any other step both are disabled. If the base class returns no view, the dialog
     * dismisses itself and returns null before the arguments are read.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        if (InteractiveController.getInstance().getStep() == 0) {
            v = super.onCreateView(inflater, "large", R.layout.dialog_production, true);
            if (v == null) {
                dismiss();
                return null;
            }
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        } else {
            v = super.onCreateView(inflater, "large", R.layout.dialog_production, false);
            if (v == null) {
                dismiss();
                return null;
            }
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
        Bundle bundle = getArguments();
        final FossilBuildingType type = (FossilBuildingType) bundle.getSerializable("FossilBuildingType");

        configureDialog(type, v);
        // Hands the fully wired root to InteractiveController only after configureDialog, so every
        // listener and default value is already in place.
        InteractiveController.getInstance().uiLoaded((ViewGroup) v);
        return v;
    }

    /**
     * Builds every listener against views found once here; the anonymous watchers capture these
     * final locals and the building type.
     */
    private void configureDialog(final FossilBuildingType type, View v) {
        final OpenSansTextView goldView = v.findViewById(R.id.goldNeeded);
        final OpenSansTextView woodView = v.findViewById(R.id.woodNeed);
        final OpenSansTextView stoneView = v.findViewById(R.id.stoneNeeded);
        final OpenSansTextView perDayView = v.findViewById(R.id.perDay);
        final OpenSansTextView perItemView = v.findViewById(R.id.perItem);
        final OpenSansTextView totalTimeView = v.findViewById(R.id.totalTime);
        final OpenSansButton cancelButton = v.findViewById(R.id.cancelButton);
        final OpenSansButton buildButton = v.findViewById(R.id.buildButton);

        quantity = v.findViewById(R.id.quantity);
        // Clearing the transformation method makes the field display its raw characters.
        quantity.setTransformationMethod(null);

        final ImageButton maxQuantity = v.findViewById(R.id.maxQuantity);

        final ImageView goldImage = v.findViewById(R.id.resourceGoldIcon);
        final ImageView woodImage = v.findViewById(R.id.resourceWoodIcon);
        final ImageView stoneImage = v.findViewById(R.id.resourceRockIcon);
        // Each resource icon reports the building type that produces that resource (gold to
        // GOLD_MINE, wood to SAWMILL, stone to QUARRY), but only if the host context implements
        // ResourceClickListener.
        goldImage.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context activity = GameEngineController.getContext();
                if (activity instanceof ResourceClickListener) {
                    ((ResourceClickListener) activity).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
                delayedReset();
            }
        });
        woodImage.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context activity = GameEngineController.getContext();
                if (activity instanceof ResourceClickListener) {
                    ((ResourceClickListener) activity).onResourceClicked(null, FossilBuildingType.SAWMILL, null, null);
                }
                delayedReset();
            }
        });
        stoneImage.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Context activity = GameEngineController.getContext();
                if (activity instanceof ResourceClickListener) {
                    ((ResourceClickListener) activity).onResourceClicked(null, FossilBuildingType.QUARRY, null, null);
                }
                delayedReset();
            }
        });

        final LinearLayout wood = v.findViewById(R.id.woodContainer);
        final LinearLayout stone = v.findViewById(R.id.stoneContainer);

        final FossilBuildingController fossilBuildingController = GameEngineController.getInstance().getFossilBuildingController();


        // Removes zeros from the input when it starts with a zero
        final TextWatcher validator = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void afterTextChanged(Editable et) {
                // With "007" the regex leaves "7"; with "0" it leaves an empty field, which the
                // second watcher treats as empty and answers with default values.
                if (!changing && quantity.getText().toString().startsWith("0") && isAdded()) {
                    // Set before setText because that call re-enters this method; the nested call
                    // skips the strip and clears the flag, and the outer call clears it again.
                    changing = true;
                    quantity.setText(quantity.getText().toString().replaceFirst("^0+", ""));
                    // Moves the cursor to the end, since replacing the text would otherwise move
                    // it.
                    quantity.setSelection(quantity.getText().toString().length());
                }
                changing = false;
            }
        };
        quantity.addTextChangedListener(validator);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        buildButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Approval is reported before validation, so it happens even when nothing is
                // ordered.
                InteractiveController.getInstance().approveAction();
                String quantityString = quantity.getText().toString();
                // Empty text, a lone "0" and a lone "," place no order; the dialog is still
                // dismissed below.
                if (!quantityString.isEmpty() && !quantityString.equals("0") && !quantityString.equals(",") && isAdded()) {
                    KievanLog.user("FossilProductionDialog -> ordered " + quantityString + " of " + type);

                    // Resources are consumed before the same quantity is queued.
                    fossilBuildingController.consumeResources(type, new BigInteger(quantityString));
                    fossilBuildingController.addBuildingToQueue(type, new BigInteger(quantityString));

                    // Each refresh callback fires only if the host context implements that
                    // interface.
                    Context activity = GameEngineController.getContext();
                    if (activity instanceof FossilResourcesUpdated) {
                        ((FossilResourcesUpdated) activity).fossilResourcesUpdated();
                    }

                    if (activity instanceof ResourcesUpdated) {
                        ((ResourcesUpdated) activity).onResourcesUpdated();
                    }
                }
                InteractiveController.getInstance().uiLoaded(null);
                dismiss();
            }
        });

        // Sets the initial labels and hides the wood or stone row, before any quantity is typed.
        setDefaultValues(goldView, woodView, wood, stoneView, stone, perDayView, perItemView, totalTimeView, buildButton, type);

        // Recomputes every figure from the field's text on each edit, and also when onDayChanged
        // re-sets the text.
        final TextChangedListener textWatcher = new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                String quantity = editable.toString();

                if (!quantity.isEmpty()) {
                    FossilBuildingController fossilBuildingController = GameEngineController.getInstance().getFossilBuildingController();
                    PlayerCountry playerCountry = PlayerCountry.getInstance();

                    if (!type.equals(FossilBuildingType.SAWMILL)) {
                        // toBigInteger drops the fraction, so a need of 12.7 wood shows "12",
                        // while the red check below compares the unrounded value against stock.
                        String wood = String.valueOf(fossilBuildingController.calculateWoodNeeded(type, new BigInteger(quantity)).toBigInteger());
                        if (!woodView.getText().equals(wood)) {
                            woodView.setText(wood);
                        }
                        // compareTo returning 1 means the need exceeds the stored wood, which
                        // turns the label red.
                        if (fossilBuildingController.calculateWoodNeeded(type, new BigInteger(quantity)).compareTo(playerCountry.getFossilResources().getWood()) == 1) {
                            woodView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
                        } else {
                            woodView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
                        }
                    }

                    if (!type.equals(FossilBuildingType.QUARRY)) {
                        String stone = String.valueOf(fossilBuildingController.calculateStoneNeeded(type, new BigInteger(quantity)).toBigInteger());
                        if (!stoneView.getText().equals(stone)) {
                            stoneView.setText(stone);
                        }
                        if (fossilBuildingController.calculateStoneNeeded(type, new BigInteger(quantity)).compareTo(playerCountry.getFossilResources().getStone()) == 1) {
                            stoneView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
                        } else {
                            stoneView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
                        }
                    }

                    String gold = String.valueOf(fossilBuildingController.calculateGoldNeeded(type, new BigInteger(quantity)));
                    if (!goldView.getText().equals(gold)) {
                        goldView.setText(gold);
                    }
                    // The budget is rounded to the nearest whole number before comparing, so with
                    // a budget of 99.6 a gold need of 100 stays grey.
                    if (fossilBuildingController.calculateGoldNeeded(type, new BigInteger(quantity)).compareTo(new BigInteger(String.valueOf(Math.round(playerCountry.getMainResources().getBudget().doubleValue())))) == 1) {
                        goldView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
                    } else {
                        goldView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
                    }

                    totalTimeView.setText(String.valueOf(fossilBuildingController.calculateDays(type, new BigInteger(quantity))));

                    // Button text and state change only on a transition, tracked through the
                    // enough field.
                    if (fossilBuildingController.calculateAffordable(type, new BigInteger(quantity))) {
                        if (enough != EnoughType.ENOUGH) {
                            buildButton.setEnabled(true);
                            buildButton.setText(R.string.build);
                            enough = EnoughType.ENOUGH;
                        }
                    } else {
                        if (enough != EnoughType.NOT_ENOGH_RESURS) {
                            buildButton.setEnabled(false);
                            buildButton.setText(R.string.not_enough_resources);
                            enough = EnoughType.NOT_ENOGH_RESURS;
                        }

                    }

                } else {
                    // An empty field shows the defaults again and resets enough, so the next typed
                    // value reapplies the button state.
                    setDefaultValues(goldView, woodView, wood, stoneView, stone, perDayView, perItemView, totalTimeView, buildButton, type);
                }
            }
        };
        quantity.addTextChangedListener(textWatcher);

        // Set after both watchers are attached, so the costs for one unit are calculated at once;
        // selection 1 puts the cursor after the digit.
        if (quantity.getText().toString().isEmpty()) {
            quantity.setText("1");
            quantity.setSelection(1);
        }

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Setting the text fires both watchers, so the maximum amount is validated and
                // priced like typed input.
                quantity.setText(String.valueOf(fossilBuildingController.calculateMaxAmount(type)));
                quantity.setSelection(quantity.getText().toString().length());
                delayedReset();
            }
        });
    }

    /**
     * Restores the zero state: a sawmill hides its wood row and a quarry its stone row, since a
     * building does not pay in its own resource. Otherwise each cost is shown as "0" in grey. The
     * per-day rate is the building's base production times one plus the bonus, rounded half-even
     * to two places. For example, 10 with a bonus of 0.25 shows 12.50.
     */
    private void setDefaultValues(OpenSansTextView goldView, OpenSansTextView woodView, LinearLayout wood, OpenSansTextView stoneView, LinearLayout stone, OpenSansTextView perDayView, OpenSansTextView perItemView, OpenSansTextView totalTimeView, OpenSansButton buildButton, FossilBuildingType type) {
        if (type.equals(FossilBuildingType.SAWMILL)) {
            woodView.setVisibility(View.GONE);
            wood.setVisibility(View.GONE);
        } else {
            woodView.setText("0");
            woodView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }

        if (type.equals(FossilBuildingType.QUARRY)) {
            stoneView.setVisibility(View.GONE);
            stone.setVisibility(View.GONE);
        } else {
            stoneView.setText("0");
            stoneView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        }

        goldView.setText("0");
        goldView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        FossilBuildingController fossilBuildingController = GameEngineController.getInstance().getFossilBuildingController();

        BigDecimal production = FossilResourcesController.getInstance().getBuildingProductionPerDay(type);
        production = production.add(production.multiply(calculateBonus()));
        perDayView.setText(String.valueOf(production.setScale(2, BigDecimal.ROUND_HALF_EVEN)));

        // Per-item time is the day count for a quantity of one.
        perItemView.setText(String.valueOf(fossilBuildingController.calculateDays(type, new BigInteger("1"))));
        totalTimeView.setText("0");
        buildButton.setText(R.string.build);
        buildButton.setEnabled(true);
        // Cleared so that the next non-empty input always writes the button state.
        enough = EnoughType.EMPTY_ENOUGH;
    }

    /**
     * Sums percentage-style bonuses. Artisans give one hundredth per whole 100000 people, using
     * integer division and five decimals, so 250000 artisans give 0.02000. Each coefficient adds
     * its excess over one. Research at 1.1, laws at 1.05 and 1.0 and religion at 1.0 bring the
     * total to 0.17.
     */
    private BigDecimal calculateBonus() {
        BigDecimal bonus = BigDecimal.valueOf(PlayerCountry.getInstance().getSegmentByType(PopulationSegmentType.ARTISANS).getCount().toBigInteger().divide(new BigInteger("100000")).doubleValue()).divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP);
        bonus = bonus.add(GameEngineController.getInstance().getResearchController().getFossilCoeff().subtract(BigDecimal.ONE));
        KievanLog.log("dayChangedEvent: bonus Fossil 1 " + bonus);
        final LawsController lawsController = GameEngineController.getInstance().getLawsController();
        bonus = bonus.add(lawsController.getCivilianProductionAmountCoeff().subtract(BigDecimal.ONE));
        bonus = bonus.add(lawsController.getCivilianProductionSpeedCoeff().subtract(BigDecimal.ONE));
        KievanLog.log("dayChangedEvent: bonus Fossil 2 " + bonus);
        bonus = bonus.add(GameEngineController.getInstance().getReligionController().getProductionSpeedCoeff().subtract(BigDecimal.ONE));
        KievanLog.log("dayChangedEvent: bonus Fossil 3 " + bonus);
        return bonus;
    }

    /**
     * Day changes can alter stock and budget, so the shown costs and affordability are refreshed
     * each day.
     */
    @Override
    public void onDayChanged(Date newDate) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-setting the text to itself fires both watchers, which recompute against
                // current resources, then the cursor is moved back to the end.
                quantity.setText(quantity.getText());
                quantity.setSelection(quantity.getText().toString().length());
            }
        });
    }
}
