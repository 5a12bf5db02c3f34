/*
 * Shows the map loading screen over an inflated 3D map layout with a 3D tip as its text, and
 * closes itself whenever the fragment stops.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LoadingFakeMapDialog extends BaseDialog {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_loading_map, false);

        InterceptorLayout baseDialog = (InterceptorLayout) rootView.findViewById(R.id.baseDialog);
        // The background is made transparent so the map layout added behind the content shows
        // through.
        baseDialog.setBackground(new ColorDrawable(Color.TRANSPARENT));
        View mapLayout = inflater.inflate(R.layout.activity_3d, null, false);
        // Index 0 places the map under every child already in the dialog, so the tooltip and other
        // content draw on top of it.
        baseDialog.addView(mapLayout, 0);

        ((OpenSansTextView)rootView.findViewById(R.id.tooltip)).setText(StringsFactory.get3DTip(GameEngineController.getInstance().getMap3DTooltip()));

        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because it is dismissed in onStop, the dialog does not survive the fragment stopping and
        // must be shown again to reappear.
        dismiss();
    }
}
