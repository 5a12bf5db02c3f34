/*
 * Lets the player adopt one law for a gold cost payable through gems. The type string from the
 * arguments is resolved first as an economic law and otherwise as a military law.
 * configureViewsWithType then fills the texts, the icon and the cost list and wires the select
 * button. The purchase callback installs a new Laws object, saves it and rescales the remaining
 * days of fossil and domestic construction by the change in the build coefficient. It then
 * triggers bonus recalculation. onDayChanged re-runs updateLawEconomicCost so the button becomes
 * available once both law cooldowns are over.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.DomesticResourcesController;
import com.garvavo.kievanrus.controllers.FossilResourcesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.LawsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.Laws;
import com.garvavo.kievanrus.repository.LawsRepository;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class LawSelectionDialog extends BaseCloseableDialog implements OnDayChanged {
    private ResourceCostAdapter adapter;
    private LawEconomicType economicType;
    private LawMilitaryType militaryType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_law_selection, true);
        if (rootView == null || arguments == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.law_dialog_btn_title_select);

        String type = BundleUtil.getType(arguments);
        // militaryType is looked up only when the string is not an economic law. If neither
        // matches, the views keep their layout defaults, the cost is the 100000 gold branch, and
        // the purchase callback sets no law.
        economicType = LawEconomicType.fromString(type);
        if (economicType == null) {
            militaryType = LawMilitaryType.fromString(type);
        }

        configureViewsWithType(type, rootView);

        return rootView;

    }

    public void configureViewsWithType(String type, View rootView) {
        OpenSansTextView lawAdvantages = rootView.findViewById(R.id.lawAdvantages);
        OpenSansTextView lawDisadvantages = rootView.findViewById(R.id.lawDisadvantages);
        ImageView typeDraftImage = rootView.findViewById(R.id.typeDraftImage);
        OpenSansTextView typeName = rootView.findViewById(R.id.typeName);
        if (economicType != null) {
            // This law's text takes a signed number argument. In right-to-left layouts, "+" and
            // "%" are wrapped in U+200E (left-to-right mark) and U+202C (pop directional
            // formatting) so the signs stay next to the digits.
            if (economicType.equals(LawEconomicType.IMPROVED_GOODS_PRODUCTION)) {
                if (GameEngineController.isRtl()) {
                    String text = String.format(GameEngineController.getString(
                            StringsFactory.getDialogEconomicAdvantage(economicType)),
                            "30+");
                    text = text.replace("+", "\u200e+\u202c");
                    text = text.replace("%", "\u200e%\u202c");
                    lawAdvantages.setText(text);
                } else {
                    String text = String.format(
                            GameEngineController.getString(StringsFactory.getDialogEconomicAdvantage(economicType)), "+30");
                    // In left-to-right text, a "%+" sequence produced by the format is reordered
                    // to "+%".
                    lawAdvantages.setText(text.replace("%+", "+%"));
                }

            } else {
                String advantage = GameEngineController.getString(StringsFactory.getDialogEconomicAdvantage(economicType));

                // IMPROVED_PRODUCTION also gets the directional marks in RTL, but its string is
                // used as is, with no format argument.
                if (GameEngineController.isRtl() && economicType.equals(LawEconomicType.IMPROVED_PRODUCTION)) {
                    advantage = advantage.replace("+", "\u200e+\u202c");
                    advantage = advantage.replace("%", "\u200e%\u202c");
                }

                lawAdvantages.setText(advantage);
            }
            lawDisadvantages.setText(GameEngineController.getString(StringsFactory.getDialogEconomicDisadvantage(economicType)));
            typeDraftImage.setImageResource(IconFactory.getLaw(economicType));
            typeName.setText(StringsFactory.getTitleEconomic(economicType));
            GameEngineController.editTextViewForMultiLines(typeName);
        } else if (militaryType != null) {
            lawAdvantages.setText(getLawAdvantagesForType(militaryType));
            lawDisadvantages.setText(getLawDisadvantagesForType(militaryType));
            typeDraftImage.setImageResource(IconFactory.getLaw(militaryType));
            typeName.setText(StringsFactory.getTitleMilitaryImproved(militaryType));
            GameEngineController.editTextViewForMultiLines(typeName);
        }
        adapter = new ResourceCostAdapter(getContext(), 1);
        // Economic laws cost 500000 gold; military laws, and types that match neither, cost
        // 100000.
        adapter.addResource(OtherResourceType.GOLD, economicType == null ? 100000 : 500000);
        adapter.setRecyclerView((RecyclerView) rootView.findViewById(R.id.resourceRecView));
        // Sets the button's enabled state and label before the click handler is attached.
        updateLawEconomicCost();
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Everything below runs only inside the callback given to buyResourceOnGems, after
                // it handles the gold cost in the adapter.
                GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                    KievanLog.user("LawEconomicSelectionDialog -> changed law to " + type);
                    Laws laws = new Laws();
                    LawsController lawsController = GameEngineController.getInstance().getLawsController();
                    // Must be read before setLaws replaces the laws, because it is the baseline
                    // for the rescale factor.
                    BigDecimal oldCoeff = lawsController.getFactoriesMinesBuildCoeff();
                    if (economicType != null) {
                        laws.setCurrentEconomicLaw(economicType);
                        // Choosing a law of one kind clears the other kind, so at most one law is
                        // active.
                        laws.setNoMilitaryLaw();
                    } else if (militaryType != null) {
                        laws.setCurrentMilitaryLaw(militaryType);
                        laws.setNoEconomicLaw();
                    }
                    // Both cooldowns restart at 180; updateLawEconomicCost keeps the button
                    // disabled while either days-left value is above zero.
                    laws.setDaysEconomicDisabled(180);
                    laws.setDaysMilitaryDisabled(180);
                    lawsController.setLaws(laws);
                    LawsRepository repository = new LawsRepository();
                    repository.update(laws);
                    BigDecimal coeff;
                    // If the coefficient rises, the factor is new/old rounded up to 3 places, so
                    // old 1.0 and new 1.2 give 1.200. If it falls, the factor is 2 − (2 − new)/(2
                    // − old), so old 1.2 and new 1.0 give 2 − 1.25 = 0.75. An unchanged
                    // coefficient gives 1.
                    if (lawsController.getFactoriesMinesBuildCoeff().compareTo(oldCoeff) > 0) {
                        coeff = lawsController.getFactoriesMinesBuildCoeff().divide(oldCoeff, 3, RoundingMode.UP);
                    } else if (lawsController.getFactoriesMinesBuildCoeff().compareTo(oldCoeff) < 0) {
                        BigDecimal two = new BigDecimal(2);
                        coeff = two.subtract(two.subtract(lawsController.getFactoriesMinesBuildCoeff())
                                .divide(two.subtract(oldCoeff), 3, RoundingMode.UP));
                    } else {
                        coeff = BigDecimal.ONE;
                    }
                    // The same factor goes to both the fossil and the domestic building
                    // controllers.
                    GameEngineController.getInstance().getFossilBuildingController().changeDaysLeft(coeff);
                    GameEngineController.getInstance().getDomesticBuildingController().changeDaysLeft(coeff);
                    // Notifies listeners of the law change, then recalculates both resource
                    // bonuses, and only then closes the dialog.
                    UpdatesListener.update(LawsUpdated.class);
                    FossilResourcesController.getInstance().recalculateBonus();
                    DomesticResourcesController.getInstance().recalculateBonus();
                    dismiss();
                });
            }
        });
    }

    private String getLawAdvantagesForType(LawMilitaryType typeImprovement) {
        BigDecimal percentImprovementMilitary;
        switch (typeImprovement) {
            case IMPROVED_MILITARY_PRODUCTION_TWO:
                // Percent shown is (multiplier − 1) × 100 truncated by intValue: TWO gives 15,
                // THREE 25, FOUR 35, FIVE 45, SIX 50, and any other type 5.
                percentImprovementMilitary = BigDecimal.valueOf(1.15).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_THREE:
                percentImprovementMilitary = BigDecimal.valueOf(1.25).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                percentImprovementMilitary = BigDecimal.valueOf(1.35).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                percentImprovementMilitary = BigDecimal.valueOf(1.45).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_SIX:
                percentImprovementMilitary = BigDecimal.valueOf(1.50).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            default:
                percentImprovementMilitary = BigDecimal.valueOf(1.05).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;
        }

        return GameEngineController.getString(R.string.law_dialog_military_advantage, percentImprovementMilitary.intValue());
    }

    private String getLawDisadvantagesForType(LawMilitaryType typeDecrease) {

        BigDecimal percentDecreaseMilitary;
        switch (typeDecrease) {

            case IMPROVED_MILITARY_PRODUCTION_TWO:
                // Percent is (multiplier − 1) × 100, which is negative: TWO gives −20 and the
                // default gives −5. It is passed as a string, and "%-" is then reordered to "-%".
                percentDecreaseMilitary = BigDecimal.valueOf(0.80).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_THREE:
                percentDecreaseMilitary = BigDecimal.valueOf(0.70).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_FOUR:
                percentDecreaseMilitary = BigDecimal.valueOf(0.60).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_FIVE:
                percentDecreaseMilitary = BigDecimal.valueOf(0.50).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            case IMPROVED_MILITARY_PRODUCTION_SIX:
                percentDecreaseMilitary = BigDecimal.valueOf(0.40).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;

            default:
                percentDecreaseMilitary = BigDecimal.valueOf(0.95).subtract(BigDecimal.valueOf(1)).multiply(new BigDecimal("100"));
                break;
        }

        return GameEngineController.getString(R.string.law_dialog_military_disadvantage, String.valueOf(percentDecreaseMilitary.intValue()))
                .replace("%-", "-%");
    }

    public void updateLawEconomicCost() {
        // Refreshes the cost list first, then sets the button from the law cooldowns.
        adapter.notifyDataSetChanged();

        LawsController lawsController = GameEngineController.getInstance().getLawsController();
        if (lawsController.getDaysLeftForEconomicLaw() > 0 || lawsController.getDaysLeftForMilitaryLaw() > 0) {
            yesButton.setEnabled(false);
            yesButton.setText(R.string.law_time_unavailable);
        } else {
            yesButton.setEnabled(true);
            yesButton.setText(R.string.law_dialog_btn_title_select);
        }
    }

    @Override
    public void onDayChanged(Date nextDate) {
        // Posted to the UI thread because it changes the adapter and the button.
        GameEngineController.runOnUiThread(this::updateLawEconomicCost);
    }

}
