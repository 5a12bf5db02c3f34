/*
 * Shows a confirmation dialog naming a country from the arguments, with a caller-supplied message
 * appended to the layout's closing text. On "yes" it dismisses itself and calls onPositive on the
 * listener that StorageListener holds under the "idConfirm" argument. The same id ties the button
 * handler to onDestroy, which drops that listener entry unless the activity is only being
 * re-created for a configuration change.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BreachAgreementDialog extends BaseConfirmationMilitaryDialog {

    /**
     * Kept as a field, not a local, so that onDestroy can remove the same StorageListener entry
     * the yes button uses.
     */
    private int idConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military, R
                .layout.dialog_breach_agreement, true);
        // With no view or no arguments there is nothing to show, so the dialog closes itself and
        // returns no view.
        if (view == null || extras == null) {
            dismiss();
            return null;
        }
        setTextButton(R.string.confirmation_dialog_btn_title_no, R.string
                .confirmation_dialog_btn_title_yes);

        int idCountry = BundleUtil.getCountyId(extras);
        String endMessage = extras.getString("message");
        idConfirm = extras.getInt("idConfirm");

        String countryKey = CountriesController
                .getInstance()
                .getCountryById(idCountry)
                .getName();

        String attackCountry = ResByName.stringByName(countryKey);

        OpenSansTextView attackCountryView = view.findViewById(R.id.attackCountry);
        String attack = GameEngineController
                .getString(R.string.confirmation_dialog_message_attack_country, attackCountry);
        attackCountryView.setText(attack);

        OpenSansTextView endAttackCountryView = view.findViewById(R.id.endAttackCountry);
        // The caller's message is added after the text already in the layout, so that text works
        // as a fixed prefix.
        String endMessageText = endAttackCountryView
                .getText()
                .toString()
                .concat(endMessage);
        endAttackCountryView.setText(endMessageText);

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // A click that arrives after the fragment has been detached does nothing, so the
                // stored callback runs only while the dialog is attached.
                if (isAdded()) {
                    // The dialog is dismissed before the callback runs.
                    dismiss();
                    StorageListener.get(idConfirm).onPositive();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // The listener entry lives only as long as this dialog, including its re-creation after a
        // configuration change. onPositive cannot be reached through it after destruction.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
        }
        super.onDestroy();
    }

}
