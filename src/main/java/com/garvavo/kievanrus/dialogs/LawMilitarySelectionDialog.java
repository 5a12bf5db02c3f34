/*
 * Shows a dialog for adopting one military law: a fixed gold cost, percentage advantage and
 * disadvantage texts computed from per-level factors, and a select button whose state follows the
 * budget and a lockout counter. onCreateView reads the type from the arguments and passes it to
 * configureViewsWithType, which wires the buttons and runs updateLawMilitaryCost once. While the
 * dialog is resumed, the calendar's daily onDayChanged reruns that check on the UI thread.
 * Selecting a law installs a Laws object holding only this military law, takes the cost from the
 * budget, rescales the remaining build days in both building controllers and notifies the host
 * context.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.enums.EnoughType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.models.Laws;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class LawMilitarySelectionDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {

    /**
     * Gold taken on selection; it is also displayed in the cost view and compared with the budget
     * on each check.
     */
    private final int lawChangeCost = 25000;
    /**
     * Remembers which button state was last applied. The EMPTY_ENOUGH start forces the first
     * updateLawMilitaryCost call to style the views; after that they change only on a state
     * transition.
     */
    private EnoughType enough = EnoughType.EMPTY_ENOUGH;
    private OpenSansTextView costView;
    private OpenSansButton startButton;

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes to day changes; the matching removal is in onDestroyView.
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null view from the base class means the dialog frame could not be built, so the dialog
        // dismisses itself and returns nothing.
        View v = super.onCreateView(inflater, "large", R.layout.dialog_law_selection, true);
        if(v == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The arguments must hold a LawMilitaryType under this key. It is final so the select
        // listener below can use it.
        final LawMilitaryType type = (LawMilitaryType) getArguments().getSerializable("LawMilitaryType");
        configureViewsWithType(type, v);
        return v;
    }

    @SuppressWarnings("ConstantConditions")
    public void configureViewsWithType(final LawMilitaryType type, View v) {
        OpenSansButton cancelButton = v.findViewById(R.id.lawCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
            }
        });

        ImageView goldResourceIcon = v.findViewById(R.id.icGoldLaw);
        goldResourceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The gold icon opens gold mine resource info through the game context, but only
                // when that context is a ResourceClickListener.
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
            }
        });

        costView = v.findViewById(R.id.lawCost);
        costView.setText(String.valueOf(lawChangeCost));

        OpenSansTextView advantages = v.findViewById(R.id.lawAdvantages);
        // Unlike the economic dialog, these helpers return finished strings with the percentage
        // already formatted in.
        advantages.setText(getLawAdvantagesForType(type));
        OpenSansTextView disadvantages = v.findViewById(R.id.lawDisadvantages);
        disadvantages.setText(getLawDisadvantagesForType(type));
        startButton = v.findViewById(R.id.lawSelect);

        // Needs costView and startButton to be assigned first, because it restyles both.
        updateLawMilitaryCost();

        startButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("LawMilitarySelectionDialog -> changed law to " + type);
                Laws laws = new Laws();
                LawsController controller = GameEngineController.getInstance().getLawsController();
                // Captured before setLaws so it reflects the laws being replaced.
                BigDecimal prevCoeff = controller.getFactoriesMinesBuildCoeff();
                laws.setCurrentMilitaryLaw(type);
                // The new Laws holds only the chosen military law. It clears the economic law and
                // gives both law kinds 180 disabled days.
                laws.setNoEconomicLaw();
                laws.setDaysMilitaryDisabled(180);
                laws.setDaysEconomicDisabled(180);
                controller.setLaws(laws);

                MainResources resources = PlayerCountry.getInstance().getMainResources();
                // Relies on the button being enabled only after a check found the budget to be at
                // least lawChangeCost.
                resources.setBudget(resources.getBudget() - lawChangeCost);

                // Rescale remaining build days by the change of the build coefficient
                BigDecimal multiplier = BigDecimal.ONE;
                // If the coefficient rose, the multiplier is new divided by old at three decimals,
                // rounded up; for example, 1.0 to 1.1 gives 1.100.
                if (controller.getFactoriesMinesBuildCoeff().compareTo(prevCoeff) > 0) {
                    multiplier = controller.getFactoriesMinesBuildCoeff().divide(prevCoeff, 3, RoundingMode.UP);
                } else if (controller.getFactoriesMinesBuildCoeff().compareTo(prevCoeff) < 0) {
                    // If the coefficient fell, the multiplier is 2 minus (2 minus new) divided by
                    // (2 minus old). For example, 1.0 to 0.9 gives 2 minus 1.1 / 1.0, which is
                    // 0.900. An unchanged coefficient keeps the multiplier at 1.
                    BigDecimal two = new BigDecimal(2);
                    multiplier = two.subtract(
                            two.subtract(controller.getFactoriesMinesBuildCoeff())
                                    .divide(two.subtract(prevCoeff), 3, RoundingMode.UP)
                    );
                }
                // The same multiplier goes to both the fossil and the domestic building
                // controllers.
                GameEngineController.getInstance().getFossilBuildingController().changeDaysLeft(multiplier);
                GameEngineController.getInstance().getDomesticBuildingController().changeDaysLeft(multiplier);

                Context context = GameEngineController.getContext();
                // Notifies the host context last, once the laws, budget and build days are all
                // updated.
                if (context instanceof LawsUpdated) {
                    ((LawsUpdated)context).lawsUpdated();
                }

                dismiss();
            }
        });
    }

    /**
     * Turns the level's factor into a whole percent as (factor minus 1) times 100; for example,
     * 1.05 gives 5 and 1.5 gives 50. A type with no case stays at 0. The int is passed as the
     * format argument of law_dialog_military_advantage.
     */
    private String getLawAdvantagesForType(LawMilitaryType type) {
        BigDecimal value = BigDecimal.ZERO;
        switch (type) {
            case IMPROVED_MILITARY_PRODUCTION_ONE:
                // BigDecimal.valueOf goes through the double's shortest decimal string, so 1.05
                // stays exactly 1.05 and the subtraction gives 0.05 with no binary error.
                value = BigDecimal.valueOf(1.05).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_TWO:
                value = BigDecimal.valueOf(1.15).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_THREE:
                value = BigDecimal.valueOf(1.25).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                value = BigDecimal.valueOf(1.35).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                value = BigDecimal.valueOf(1.45).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_SIX:
                value = BigDecimal.valueOf(1.5).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
        }
        return getString(R.string.law_dialog_military_advantage, value.intValue());
    }

    /**
     * Uses the same formula with factors below 1, so the results are negative: 0.95 gives minus 5,
     * 0.80 gives minus 20 and 0.40 gives minus 60. A type with no case gives 0.
     */
    private String getLawDisadvantagesForType(LawMilitaryType type) {
        BigDecimal value = BigDecimal.ZERO;
        switch (type) {
            case IMPROVED_MILITARY_PRODUCTION_ONE:
                value = BigDecimal.valueOf(0.95).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_TWO:
                value = BigDecimal.valueOf(0.80).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_THREE:
                value = BigDecimal.valueOf(0.70).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                value = BigDecimal.valueOf(0.60).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                value = BigDecimal.valueOf(0.50).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
            case IMPROVED_MILITARY_PRODUCTION_SIX:
                value = BigDecimal.valueOf(0.40).subtract(BigDecimal.ONE).multiply(new BigDecimal("100"));
                break;
        }
        return getString(R.string.law_dialog_military_disadvantage, value.intValue());
    }

    @SuppressWarnings("ConstantConditions")
    public void updateLawMilitaryCost() {
        MainResources resources = PlayerCountry.getInstance().getMainResources();
        LawsController controller = GameEngineController.getInstance().getLawsController();

        if (lawChangeCost > resources.getBudget()) {
            if (enough != EnoughType.NOT_ENOGH_RESURS) {
                costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorRed));
                startButton.setEnabled(false);
                startButton.setText(R.string.not_enough_gold);

                enough = EnoughType.NOT_ENOGH_RESURS;
            }
        } else if (controller.getDaysLeftForEconomicLaw() > 0) {
            if (enough != EnoughType.NOT_ENOGH_TIME) {
                costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
                startButton.setEnabled(false);
                startButton.setText(R.string.law_time_unavailable);

                enough = EnoughType.NOT_ENOGH_TIME;
            }
        } else {
            if (enough != EnoughType.ENOUGH) {
                costView.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
                startButton.setEnabled(true);
                startButton.setText(R.string.law_dialog_btn_title_select);

                enough = EnoughType.ENOUGH;
            }
        }
    }

    @Override
    public void onDayChanged(Date date) {
        ((Activity)GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLawMilitaryCost();
            }
        });
    }
}
