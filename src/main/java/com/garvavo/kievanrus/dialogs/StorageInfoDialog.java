/*
 * Shows a cancelable info dialog with the most that one storage type can hold, refreshed once a
 * second. The type comes from the arguments through StorageType.fromString. A runnable posted to
 * the main looper builds the message from the storage controller's maximum for that type, writes
 * it to the info text and posts itself again 1000 ms later. The loop ends at the first run where
 * the fragment's view is no longer the one inflated here.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.StorageController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.StorageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;

public class StorageInfoDialog extends BaseCloseableDialog {

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_info_event, true);

        if (view != null && bundle != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            final Context context = GameEngineController.getContext();
            final StorageType type = StorageType.fromString(BundleUtil.getType(bundle));
            final StorageController storageController = GameEngineController.getInstance().getStorageController();
            // The runnable goes through a main-looper Handler, so later runs can be delayed and
            // chained from within run.
            getActivity().runOnUiThread(() -> {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once the view is destroyed, getView returns null, so this ends the
                        // repeating loop instead of writing to a dead view.
                        if (getView() != view) {
                            return;
                        }
                        // If the type matches none of the cases, the message stays empty.
                        String message = "";
                        switch (type) {
                            case FOSSIL:
                                message = context.getString(R.string.storage_info_resources, NumberHelp.get(storageController.getMaxResourcesInStorages(StorageType.FOSSIL)));
                                break;
                            case DOMESTIC:
                                message = context.getString(R.string.storage_info_food, NumberHelp.get(storageController.getMaxResourcesInStorages(StorageType.DOMESTIC)));
                                break;
                            case MILITARY:
                                message = context.getString(R.string.storage_info_military, NumberHelp.get(storageController.getMaxResourcesInStorages(StorageType.MILITARY)));
                                break;
                            case GOLD:
                                message = context.getString(R.string.storage_info_gold, NumberHelp.get(storageController.getMaxResourcesInStorages(StorageType.GOLD)));
                                break;
                        }

                        TextView infoMessage = view.findViewById(R.id.infoMessage);
                        infoMessage.setText(message);
                        // Schedules the next refresh one second later, so a changed maximum shows
                        // within about a second.
                        handler.postDelayed(this, 1000);
                    }
                });
            });
        } else {
            dismiss();
            // Returns no view when the base view or the arguments are missing.
            return null;
        }
        return view;
    }
}
