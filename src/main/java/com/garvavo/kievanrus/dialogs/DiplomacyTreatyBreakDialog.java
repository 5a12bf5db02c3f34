/*
 * Asks the player to confirm cancelling an active peace treaty with one country, showing when the
 * treaty ends. The yes button first checks whether the country still exists, then raises a
 * CONFIRM_DIALOG event whose stored callback performs the cancellation. The dialog dismisses
 * itself right after raising either event, so the actual cancellation happens later, from the
 * confirmation dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class DiplomacyTreatyBreakDialog extends BaseCloseableDialog {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arg = getArguments();
        // A null view or missing arguments closes the dialog instead of showing an incomplete one.
        final View rootView = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_diplomat, R.layout.dialog_diplomacy_treaty_break, true);

        if (rootView == null || arg == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.diplomacy_treaty_attack_dialog_btn_title_remove_treaty);

        final int countryId = BundleUtil.getCountyId(arg);
        // The end date is read once when the dialog opens and is not refreshed while it stays
        // open.
        String date = DiplomacyController.getInstance().getPeaceTreatyEndDate(countryId);
        OpenSansTextView treatyAttackDialogDate = (OpenSansTextView) rootView.findViewById(R.id.treatyAttackDialogDate);
        treatyAttackDialogDate.setText(date);

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (GameEngineController.getInstance().getCountriesController().getCountryById(countryId) == null) {
                    // An annexed or removed country gets only an info message, and no confirmation
                    // is offered.
                    GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get());
                } else {
                    GameEngineController.onEvent(EventType.CONFIRM_DIALOG, new BundleUtil().
                            mes(R.string.diplomacy_treaty_attack_confirmation_dialog_message).
                            confirm(StorageListener.put(() -> {
                                KievanLog.user("MapActivity -> user chosen Yes to cancel non-agression");
                                // A term of 0 ends the treaty. Relations with every country are
                                // then lowered through decRelationAllCountriesRandom(1, 5),
                                // relation listeners are notified, and non-aggression missions are
                                // re-evaluated.
                                DiplomacyController.getInstance().getDiplomacyAsset(countryId).setPeaceTreatyTerm(0);
                                CountriesController.getInstance().decRelationAllCountriesRandom(1, 5);
                                UpdatesListener.update(RelationsUpdated.class);
                                MissionsController.getInstance().updateMissionsAvailability(MissionType.STANDARD_NONAGRESSION.toString());
                            })).get());
                }
                // Runs on both branches, so this dialog is gone before the confirmation dialog
                // answers.
                dismiss();
            }
        });
        return rootView;
    }
}
