/*
 * Shows a closeable info dialog whose text comes from the fragment arguments, over the background
 * image named by the "resId" argument. refresh replaces the arguments with a new message and
 * rewrites the text view found in onCreateView, so it relies on the view having been created.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LawsInfoDialog extends BaseCloseableDialog {

    OpenSansTextView infoMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments there is no text or background to show, so the dialog closes itself
        // and builds no view.
        if (getArguments() == null) {
            dismiss();
            return null;
        }

        // Uses the diplomat background when the caller gave no "resId".
        int backgroundImageId = getArguments().getInt("resId", R.drawable.bg_diplomat);

        View rootView = super.onCreateView(inflater, DialogImageType.INFO_45, backgroundImageId, R.layout.empty_opensans_textview, true);

        if (rootView == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        infoMessage = (OpenSansTextView) rootView.findViewById(R.id.infoMessage);
        BundleUtil.setMessage(infoMessage, getArguments());

        // Right-to-left layouts get start alignment with vertical centring; other layouts keep the
        // gravity from the layout file.
        if (GameEngineController.isRtl()) {
            infoMessage.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }

        return rootView;
    }

    public void refresh(String message) {
        // Does nothing on a dialog that was shown without arguments.
        if (getArguments() != null) {
            BundleUtil util = new BundleUtil();
            setArguments(util.mes(message).get());

            BundleUtil.setMessage(infoMessage, getArguments());
        }
    }

}
