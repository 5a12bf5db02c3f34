/*
 * Shows a country's emblem and adds to the layout's message the date on which the parley with that
 * country ends. That date comes from the country's diplomacy asset. The country id is read from
 * the dialog arguments. A missing view or missing arguments close the dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class ParleyNoInvaders extends BaseCloseableDialog {

    private ImageView icon;
    private OpenSansTextView messageView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_parley_no_invaders, true);

        Bundle bundle = getArguments();
        if (view != null && bundle != null) {
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);

            final int countryId = BundleUtil.getCountyId(bundle);

            icon = view.findViewById(R.id.countryFlag);
            messageView2 = view.findViewById(R.id.infoCurrentLimit);
            View closeDialog = view.findViewById(R.id.closeDialog);

            // An explicit close control, in addition to back and touching outside, which
            // setCancelable and setCanceledOnTouchOutside enable.
            closeDialog.setOnClickListener(v -> dismiss());

            icon.setImageBitmap(ResByName.countryEmblemById(countryId));
            // Keeps the layout's existing text and appends the formatted getEndDayParley date on a
            // new line.
            messageView2.setText(String.format("%s\n%s", messageView2.getText().toString(), DateFormatHelper.formatDate(DiplomacyController.getInstance().getDiplomacyAsset(countryId).getEndDayParley())));

            return view;
        } else {
            dismiss();
            return null;
        }
    }
}
