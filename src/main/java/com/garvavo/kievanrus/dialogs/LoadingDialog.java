/*
 * Shows a non-cancelable loading dialog with a progress bar that callers update and read. A dots
 * animation runs from view creation until the view is destroyed.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LoadingDialog extends BaseDialog {
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_loading, false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        TimerController.getInstance().startDotsAnimation((OpenSansTextView) rootView.findViewById(R.id.dots));

        // Neither back nor a touch outside closes it, so only code can dismiss it.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        return rootView;
    }

    public void updateProgressBar(int progress) {
        if(progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public int getProgress(){
        // Reports 0 before the view is created, so callers can read progress at any time.
        return progressBar != null ? progressBar.getProgress() : 0;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the animation started in onCreateView so the shared TimerController stops
        // updating a dead view.
        TimerController.getInstance().cancelDotsAnimation();
    }
}
