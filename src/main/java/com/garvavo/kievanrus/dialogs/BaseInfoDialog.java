/*
 * Shows a closeable info dialog. Its picture, message and text gravity come from the fragment
 * arguments, and it dismisses itself when there are none. When destroyed, it sends
 * AnnexationController's global tension change to AnnexedCountryDialog through UpdatesListener.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class BaseInfoDialog extends BaseCloseableDialog {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without arguments there is nothing to show, so the dialog closes and no view is created.
        if (bundle == null) {
            dismiss();
            return null;
        }
        // Falls back to the military background when the caller passed no "resId" image.
        int image = bundle.getInt("resId", R.drawable.bg_military);
        View v = super.onCreateView(inflater, DialogImageType.INFO_45,
                image, R.layout.empty_opensans_textview, true);

        // The base class can also fail to build the view, and that case is handled the same way as
        // missing arguments.
        if (v == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView infoMessage = v.findViewById(R.id.infoMessage);
        BundleUtil.setMessage(infoMessage, bundle);
        BundleUtil.setGravity(infoMessage, bundle);

        // This runs after BundleUtil.setGravity, so in right-to-left layouts the start-aligned
        // gravity replaces whatever the arguments asked for.
        if (GameEngineController.isRtl())
            infoMessage.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        InteractiveController.getInstance().uiLoaded((ViewGroup) v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UpdatesListener.updateFrag(AnnexedCountryDialog.class,
                AnnexationController.getInstance().tensityChangeGlobal);
    }
}
