/*
 * Shows a non-cancelable victory message with a single confirm button. Title, message, image and a
 * confirm-listener ID come from the arguments bundle. The button dismisses the dialog and then
 * calls onPositive on the listener stored in StorageListener under that ID.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.StorageListener;

public class VictoryDialog extends BaseDialog {

    private int idConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments there is no text or listener ID, so the dialog closes at once.
        if (bundle == null) {
            dismiss();
            return null;
        }
        int image = bundle.getInt("resId", R.drawable.bg_missionary);
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, image, R.layout.dialog_victory, false);
        if (view == null) {
            dismiss();
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        // Back and outside taps are both blocked, so the confirm button is the only way out.
        setCancelable(false);
        setTextButton(R.string.war_end_dialog_btn_title_dismiss);

        AppCompatTextView tvTitle = view.findViewById(R.id.tvTitle);
        BundleUtil.setTitle(tvTitle, bundle);
        AppCompatTextView tvMessage = view.findViewById(R.id.tvMessage);
        BundleUtil.setMessage(tvMessage, bundle);

        // Kept in a field because onDestroyView needs the same ID to remove the listener.
        // Bundle.getInt yields 0 when the key is absent.
        idConfirm = bundle.getInt("idConfirm");
        noButton.setVisibility(View.GONE);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) yesButton.getLayoutParams();
        // With the no button gone, the yes button's start edge is attached to the parent.
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        yesButton.setOnClickListener(view1 -> {
            // Dismissing first and then looking the listener up still works, because it is removed
            // only later, in onDestroyView.
            dismiss();
            StorageListener.get(idConfirm).onPositive();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener registered under idConfirm is removed here, except across a configuration
        // change, so the click handler must fetch it before the view is finally destroyed.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
        }
    }
}
