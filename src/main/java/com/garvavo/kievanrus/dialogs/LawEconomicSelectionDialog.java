/*
 * Shows a dialog for adopting one economic law, with its fixed gold cost, its advantage and
 * disadvantage texts, and a select button whose state follows the budget and the law lockout.
 * onCreateView reads the law type from the arguments and hands it to configureViewsWithType. That
 * method wires the buttons and calls updateLawEconomicCost once. While the dialog is resumed, the
 * calendar calls onDayChanged on each new day, which reruns that check on the UI thread. Selecting
 * a law replaces the laws, charges the budget, rescales the remaining build days of both building
 * controllers and notifies the host context.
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
import com.garvavo.kievanrus.enums.LawEconomicType;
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

public class LawEconomicSelectionDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {

    /**
     * Gold charged on selection; the same figure is shown in the cost view and compared with the
     * budget on every check.
     */
    private final int lawChangeCost = 25000;
    private OpenSansTextView costView;
    private OpenSansButton startButton;
    /**
     * Last button state applied by updateLawEconomicCost. Starting at EMPTY_ENOUGH makes the first
     * call always style the views; after that the views are touched only when the state changes.
     */
    private EnoughType enough = EnoughType.EMPTY_ENOUGH;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onDestroyView; this registration is what makes the calendar
        // call onDayChanged.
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
        // The base class builds the dialog frame around the layout; a null result means there is
        // nothing to show, so the dialog closes itself.
        View v = super.onCreateView(inflater, "large", R.layout.dialog_law_selection, true);
        if(v == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The caller must put a LawEconomicType under this key. It is final so the select listener
        // below can capture it.
        final LawEconomicType type = (LawEconomicType) getArguments().getSerializable("LawEconomicType");
        configureViewsWithType(type, v);

        return v;
    }

    @SuppressWarnings("ConstantConditions")
    public void configureViewsWithType(final LawEconomicType type, View v) {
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

                // Opens the gold mine resource info through the host context, but only when that
                // context implements ResourceClickListener; the other arguments are passed as
                // null.
                Context context = GameEngineController.getContext();
                if (context instanceof ResourceClickListener) {
                    ((ResourceClickListener) context).onResourceClicked(null, FossilBuildingType.GOLD_MINE, null, null);
                }
            }
        });

        costView = v.findViewById(R.id.lawCost);
        costView.setText(String.valueOf(lawChangeCost));

        OpenSansTextView advantages = v.findViewById(R.id.lawAdvantages);
        // The helpers return string resource ids, which getString resolves here.
        advantages.setText(getString(getResourceLawAdvantagesForType(type)));
        OpenSansTextView disadvantages = v.findViewById(R.id.lawDisadvantages);
        disadvantages.setText(getString(getResourceLawDisadvantagesForType(type)));
        startButton = v.findViewById(R.id.lawSelect);

        // Must run after costView and startButton are assigned, since it styles both.
        updateLawEconomicCost();

        startButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("LawEconomicSelectionDialog -> changed law to " + type);
                Laws laws = new Laws();
                LawsController controller = GameEngineController.getInstance().getLawsController();
                // Read before setLaws so that it holds the coefficient of the old laws for the
                // comparison below.
                BigDecimal prevCoeff = controller.getFactoriesMinesBuildCoeff();
                laws.setCurrentEconomicLaw(type);
                // The new Laws object carries only the chosen economic law: any military law is
                // cleared, and both law kinds get 180 disabled days.
                laws.setNoMilitaryLaw();
                laws.setDaysEconomicDisabled(180);
                laws.setDaysMilitaryDisabled(180);
                controller.setLaws(laws);

                MainResources resources = PlayerCountry.getInstance().getMainResources();
                // The charge relies on the button having been enabled only when
                // updateLawEconomicCost found the budget to be at least lawChangeCost.
                resources.setBudget(resources.getBudget() - lawChangeCost);

                // Rescale remaining build days by the change of the build coefficient
                BigDecimal multiplier = BigDecimal.ONE;
                // When the coefficient rises, the multiplier is new divided by old, rounded up at
                // three decimals; for example, 1.0 to 1.2 gives 1.200.
                if (controller.getFactoriesMinesBuildCoeff().compareTo(prevCoeff) > 0) {
                    multiplier = controller.getFactoriesMinesBuildCoeff().divide(prevCoeff, 3, RoundingMode.UP);
                } else if (controller.getFactoriesMinesBuildCoeff().compareTo(prevCoeff) < 0) {
                    // When the coefficient falls, the multiplier is 2 minus (2 minus new) divided
                    // by (2 minus old). For example, 1.2 to 1.0 gives 2 minus 1.0 / 0.8, which is
                    // 0.750. Equal coefficients keep the multiplier at 1.
                    BigDecimal two = new BigDecimal(2);
                    multiplier = two.subtract(
                            two.subtract(controller.getFactoriesMinesBuildCoeff())
                                    .divide(two.subtract(prevCoeff), 3, RoundingMode.UP)
                    );
                }
                // The fossil and domestic building controllers both apply the same multiplier to
                // their remaining days.
                GameEngineController.getInstance().getFossilBuildingController().changeDaysLeft(multiplier);
                GameEngineController.getInstance().getDomesticBuildingController().changeDaysLeft(multiplier);

                Context context = GameEngineController.getContext();

                // Sent only after the laws, budget and build days have all changed, so the host
                // sees the final state.
                if (context instanceof LawsUpdated) {
                    ((LawsUpdated)context).lawsUpdated();
                }

                dismiss();
            }
        });
    }

    /**
     * Maps each economic law type to its advantage string id; a type with no case yields 0.
     */
    private int getResourceLawAdvantagesForType(LawEconomicType type) {
        switch (type) {
            case IMPROVED_EXPORT:
                return R.string.law_dialog_economic_export_advantage;
            case IMPROVED_PRODUCTION:
                return R.string.law_dialog_economic_production_advantage;
            case IMPROVED_IMPORT:
                return R.string.law_dialog_economic_import_advantage;
            case IMPROVED_DIPLOMACY:
                return R.string.law_dialog_economic_diplomacy_advantage;
            case IMPROVED_BUILDING:
                return R.string.law_dialog_economic_building_advantage;
            case IMPROVED_GOODS_PRODUCTION:
                return R.string.law_dialog_economic_goods_production_advantage;
            default:
                return 0;
        }
    }

    /**
     * Same mapping as the advantage helper, but for the disadvantage string ids.
     */
    private int getResourceLawDisadvantagesForType(LawEconomicType type) {
        switch (type) {
            case IMPROVED_EXPORT:
                return R.string.law_dialog_economic_export_disadvantage;
            case IMPROVED_PRODUCTION:
                return R.string.law_dialog_economic_production_disadvantage;
            case IMPROVED_IMPORT:
                return R.string.law_dialog_economic_import_disadvantage;
            case IMPROVED_DIPLOMACY:
                return R.string.law_dialog_economic_diplomacy_disadvantage;
            case IMPROVED_BUILDING:
                return R.string.law_dialog_economic_building_disadvantage;
            case IMPROVED_GOODS_PRODUCTION:
                return R.string.law_dialog_economic_goods_production_disadvantage;
            default:
                return 0;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void updateLawEconomicCost() {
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
                updateLawEconomicCost();
            }
        });
    }
}
