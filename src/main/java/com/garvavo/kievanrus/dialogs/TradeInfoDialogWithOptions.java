/*
 * Shows a trade message taken from the dialog arguments, with a dismiss button and one action
 * button whose job depends on a boolean flag in the arguments. With the flag set, the action opens
 * the diplomacy gold income view. Otherwise it sends the county id into the trade flow: an embassy
 * prompt while no finished embassy exists, an instant-build event while a trade agreement request
 * is still counting down, or a new trade agreement event. Each click dismisses the dialog before
 * it acts, and missing arguments or a missing view close the dialog at once.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IncomeGoldType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.DiplomacyAssets;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.ShowDialogs;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class TradeInfoDialogWithOptions extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The base call builds the text layout inside a large frame with the trade background; a
        // null view means the base could not build it.
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_trade, R.layout.empty_opensans_textview, true);

        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The flag picks the gold path or the trade path; the county id is read here but only the
        // trade path uses it.
        boolean isGold = BundleUtil.isBool(bundle);
        int id = BundleUtil.getCountyId(bundle);

        AppCompatTextView infoMessage = view.findViewById(R.id.infoMessage);
        BundleUtil.setMessage(infoMessage, bundle);

        if (isGold) {
            setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.countries_go);
            yesButton.setOnClickListener(v -> {
                dismiss();
                UpdatesListener.onResourceClicked(IncomeGoldType.DIPLOMACY, false);
            });
        } else {
            setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.diplomacy_options_dialog_btn_trade);
            yesButton.setOnClickListener(v -> {
                dismiss();
                // An id of -1 leaves no county to act on, so the click only closes the dialog.
                if (id == -1) {
                    return;
                }
                DiplomacyAssets asset = DiplomacyController.getInstance().getDiplomacyAsset(id);
                // An embassy flag of 0, or a flag of 1 with build days still above zero, leads to
                // the embassy prompt instead of trade.
                if ((asset.getHasEmbassy() == 0) || (asset.getHasEmbassy() == 1 && asset.getEmbassyBuildDays() > 0)) {
                    ShowDialogs.firstBuildEmbassy(id);
                } else {
                    // Positive request days raise an instant-build event typed as a trade asset
                    // for this id; zero or fewer raise a fresh trade agreement event.
                    if (asset.getTradeAgreementRequestDays() > 0) {
                        GameEngineController.onEvent(EventType.INSTANT_BUILD, new BundleUtil().type(MilitaryActionType.TRADE_ASSET.name()).id(id).get());
                    } else {
                        GameEngineController.onEvent(EventType.TRADE_AGREEMENT, new BundleUtil().id(id).get());
                    }
                }
            });
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed on the new dialog before any content is set, so only the
        // custom frame shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
