/*
 * Confirms selling all goods and pauses the game while the dialog exists. The id "idConfirm" from
 * the arguments selects a callback kept in StorageListener, and the yes button closes the dialog
 * and runs that callback's onPositive. onDestroy resumes the game and removes the callback, except
 * during a configuration change. The cost line comes from "message" if present, otherwise from
 * "messageTwo".
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class TradeDealSellEverythingDialog extends ConfirmationDialog {

    private int idConfirm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_trade, R.layout.dialog_confirmation_trade_all, true);

        if (view != null && bundle != null) {

            //Pause the game while the dialog is shown.
            CalendarController.getInstance().stopGame();

            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);

            // getInt returns 0 when the key is absent, so the callback lookup then uses id 0.
            idConfirm = bundle.getInt("idConfirm");

            OpenSansTextView confirmationTitle = view.findViewById(R.id.confirmationTitle);
            confirmationTitle.setText(GameEngineController.getString(R.string.title_sure_want_to_sell_all_goods));

            // Keeps only the text before the first ": " and adds a colon back: "Revenue: %s"
            // becomes "Revenue:".
            String title = GameEngineController.getString(R.string.title_sales_revenue).split(": ")[0] + ":";

            OpenSansTextView confirmationMessage = view.findViewById(R.id.confirmationMessage);
            confirmationMessage.setText(title);

            // "message" takes priority; "messageTwo" is used only when "message" is absent, and
            // both write to the same view.
            if (bundle.containsKey("message")) {
                AppCompatTextView costMessage = view.findViewById(R.id.costMessage);
                BundleUtil.setMessage(costMessage, bundle);
            } else if (bundle.containsKey("messageTwo")) {
                AppCompatTextView costMessageTwo = view.findViewById(R.id.costMessage);
                BundleUtil.setMessageTwo(costMessageTwo, bundle);
            }

            configureButtons(bundle);
        } else {
            dismiss();
            view = null;
        }
        return view;
    }

    private void configureButtons(Bundle bundle) {
        // No just closes the dialog; the game resumes through onDestroy.
        noButton.setOnClickListener(view -> dismiss());

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // The dialog closes before the callback runs, so whatever the callback shows is
                // not under this dialog.
                dismiss();
                StorageListener.get(idConfirm).onPositive();
            }
        });

        // Button settings from the arguments are applied after the listeners are set.
        BundleUtil.setYes(yesButton, bundle);
        BundleUtil.setNo(noButton, bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kept across a configuration change, where the re-created dialog reads the same id.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
        }
        // Resumes the game paused in onCreateView; this runs on every destroy, configuration
        // changes included.
        CalendarController.getInstance().resumeGame();
    }
}
