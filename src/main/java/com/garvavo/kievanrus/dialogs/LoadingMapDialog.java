/*
 * Shows the map loading dialog when the public open flag allows it. Callers set open to true, and
 * may call setIs3DMap, before showing it. onCreateView builds no view unless open is set, and
 * onStart resets the flag, so a second start of the same instance dismisses it. onResume dismisses
 * every other LoadingMapDialog so one copy remains, onStop dismisses this one, and timerClose
 * schedules a delayed dismiss.
 */
package com.garvavo.kievanrus.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LoadingMapDialog extends BaseDialog {
    public boolean open;
    private ProgressBar progressBar;
    private boolean is3DMap = false;

    /**
     * Must be called before the view is created, and it only ever turns 3D mode on.
     */
    public void setIs3DMap() {
        is3DMap = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!open)
            return null;

        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_loading_map, false);

        // In 3D mode the 3D map layout is added at index 0 behind a transparent dialog background,
        // as LoadingFakeMapDialog does.
        if (is3DMap) {
            InterceptorLayout baseDialog = (InterceptorLayout) rootView.findViewById(R.id.baseDialog);
            baseDialog.setBackground(new ColorDrawable(Color.TRANSPARENT));
            View mapLayout = inflater.inflate(R.layout.activity_3d, null, false);
            baseDialog.addView(mapLayout, 0);
        }

        progressBar = rootView.findViewById(R.id.progress);

        ((OpenSansTextView) rootView.findViewById(R.id.tooltip)).setText(is3DMap ?
                StringsFactory.get3DTip(GameEngineController.getInstance().getMap3DTooltip())
                : StringsFactory.getTip(GameEngineController.getInstance().getMapTooltip()));

        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // The bar starts at 7 rather than empty.
        progressBar.setProgress(7);

        return rootView;
    }

    public void timerClose(long timeToClose) {
        TimerController.postDelayed(() -> {
            // The delay can outlast the dialog, so isAdded skips the dismiss once the fragment is
            // no longer attached.
            if (isAdded()) {
                dismiss();
            }
        }, timeToClose);
    }

    @Override
    public void onStart() {
        if (!open) {
            dismiss();
        }

        // With the flag reset here, the caller must set open again before the dialog can be shown
        // again.
        open = false;

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        dismiss();
    }

    @Override
    public void onResume() {
        // Dismisses every other LoadingMapDialog in the activity's fragment manager, so the dialog
        // resumed last is the only one left.
        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoadingMapDialog && fragment != this) {
                KievanLog.main("LoadingMapDialog -> onResume() - close duplicate dialog");
                ((LoadingMapDialog) fragment).dismiss();
            }
        }
        super.onResume();
    }

    public void updateProgressBar(int progress) {
        if(progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public int getProgress(){
        return progressBar != null ? progressBar.getProgress() : 0;
    }

}
