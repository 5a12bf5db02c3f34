/*
 * Shows an informational message taken from the dialog arguments through BundleUtil.setMessage.
 * statisticDialogUpdate later replaces it with a new bundle's message, using the view bound in
 * onCreateView.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.NewsTextView;

public class StatisticInfoDialog extends BaseCloseableDialog {

    NewsTextView infoMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View v = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.dialog_info_event, true);
        if (v == null || args == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        infoMessage = v.findViewById(R.id.infoMessage);

        BundleUtil.setMessage(infoMessage, args);

        return v;
    }

    /**
     * This writes to infoMessage, so it only has a view to fill once onCreateView has bound it.
     */
    public void statisticDialogUpdate(Bundle bundle) {
        BundleUtil.setMessage(infoMessage, bundle);
    }
}
