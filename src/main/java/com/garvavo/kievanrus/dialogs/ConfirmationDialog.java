/*
 * Yes/no confirmation dialog whose two outcomes are callbacks stored in StorageListener under ids
 * passed in the arguments. Each button dismisses the dialog and then calls onPositive on its own
 * stored callback, so the "no" path is also delivered through onPositive. This dialog does not
 * register the callbacks. It only reads their ids and removes them when its view is destroyed.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.StorageListener;

public class ConfirmationDialog extends BaseDialog {

    /**
     * Key of the callback run by the yes button, read from the "idConfirm" argument.
     */
    protected int idConfirm;
    /**
     * Key of the callback run by the no button. It is 0 when the caller passed no "idNegative".
     */
    protected int idNegative;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        View v = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_confirmation, true);
        // The dialog needs both a built view and arguments; if either is missing it dismisses
        // itself and returns no view.
        if (v != null && args != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);
            BundleUtil.setMessage((AppCompatTextView) v.findViewById(R.id.confirmationMessage), args);

            idConfirm = args.getInt("idConfirm");
            idNegative = args.getInt("idNegative", 0);
            noButton.setOnClickListener(view -> {
                dismiss();
                StorageListener.get(idNegative).onPositive();
            });
            yesButton.setOnClickListener(view -> {
                dismiss();
                StorageListener.get(idConfirm).onPositive();
            });
        } else {
            dismiss();
            return null;
        }

        return v;
    }

    /**
     * Both stored callbacks are removed together with the view, except across a configuration
     * change, where the re-created dialog reads the same ids.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
            StorageListener.remove(idNegative);
        }
        // While a tutorial step is active, closing this dialog also clears InteractiveController's
        // close-dialog-opened flag.
        if (InteractiveController.getInstance().getStep() > 0)
            InteractiveController.getInstance().setCloseDialogOpened(false);

    }
}
