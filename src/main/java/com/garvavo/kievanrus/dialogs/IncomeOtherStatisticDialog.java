/*
 * Shows a cancellable tip dialog whose two text views are filled according to an integer selector
 * read from the arguments bundle. onCreateView builds the layout through the base class and stores
 * the second tip view in a field. It then hands the first view and the bundle to
 * isOtherTextInBundle, which sets the texts and visibility for that selector.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class IncomeOtherStatisticDialog extends BaseCloseableDialog {

    /**
     * Kept as a field so isOtherTextInBundle can write to it, so it must be looked up before that
     * method runs.
     */
    private OpenSansTextView lastTip;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_income_population, true);
        // If the base class returns no view or no arguments were supplied, the dialog closes
        // itself and shows nothing.
        if (view == null || arguments == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        OpenSansTextView firstTip = view.findViewById(R.id.firstTip);
        lastTip = view.findViewById(R.id.lastTip);

        isOtherTextInBundle(firstTip, arguments);

        return view;
    }

    private void isOtherTextInBundle(OpenSansTextView firstTip, Bundle bundle) {
        // Only selectors 0 to 3 are handled; any other value leaves both views with their layout
        // defaults, and case 3 also leaves lastTip untouched.
        int countryId = BundleUtil.getCountyId(bundle);
        switch (countryId) {
            case 0:
                firstTip.setText(R.string.income_money_tips);
                lastTip.setText(String.format("%s\n%s",
                        GameEngineController.getString(R.string.help_title_gold),
                        GameEngineController.getString(R.string.help_description_gold)));
                break;
            case 1:
                firstTip.setText(R.string.help_description_gems);
                lastTip.setVisibility(View.GONE);
                break;
            case 2:
                firstTip.setText(R.string.income_population_tips);
                // The number is the population entry at the player's country id divided by 15.0 as
                // a double. For example, 30000 gives 2000.0, which is wrapped in a BigDecimal and
                // formatted by NumberHelp.get.
                lastTip.setText(GameEngineController.getString(R.string.game_over_dialog_message_population,
                        NumberHelp.get(
                                new BigDecimal(CountryConstants.populations[PlayerCountry.getInstance().getId()] / 15.0)
                        )));
                break;
            case 3:
                firstTip.setText(R.string.income_rating_tips);
                break;
        }
    }
}
