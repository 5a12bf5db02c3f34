/*
 * Shows a centred information text for one population segment, with the segment taken from the
 * "type" entry of the dialog arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class PopulationDraftInfoDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_30, R.layout.empty_opensans_textview, true);

        // Without a view or arguments there is nothing to show, so the dialog dismisses itself.
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The segment name from the arguments selects which info message StringsFactory returns.
        PopulationSegmentType type = PopulationSegmentType.fromString(BundleUtil.getType(bundle));
        configureViewsWithType(type, view);

        return view;
    }

    private void configureViewsWithType(PopulationSegmentType type, View view) {
        OpenSansTextView description = (OpenSansTextView) view.findViewById(R.id.infoMessage);
        // Centring is set in code because the shared empty text-view layout is reused here.
        description.setGravity(Gravity.CENTER);
        description.setText(StringsFactory.getPopulationInfoMessage(type));
    }
}
