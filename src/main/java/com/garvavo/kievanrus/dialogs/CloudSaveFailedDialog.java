/*
 * Tells the player that a cloud save failed and offers two exits. The close button just dismisses.
 * The other button dismisses and opens MessagesActivity with the "failedCloud" extra set to true,
 * so that screen can handle the failed save.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.MessagesActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;

public class CloudSaveFailedDialog extends BaseDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military, R.layout.dialog_cloud_save_failed, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        // The no button reads close, and the yes button carries the delete-all message label.
        setTextButton(R.string.interactive_btn_title_close, R.string.message_delete_all);

        noButton.setOnClickListener(v -> dismiss());
        yesButton.setOnClickListener(v -> {
            // The dialog is dismissed before the activity starts, so it is not left open behind
            // the messages screen.
            dismiss();

            Intent failedCloudSave = new Intent(GameEngineController.getContext(), MessagesActivity.class);
            failedCloudSave.putExtra("failedCloud", true);
            startActivity(failedCloudSave);
        });
        return view;
    }
}
