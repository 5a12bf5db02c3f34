/*
 * Shows a blocking progress dialog for a cloud save load. onCreateView makes it non-cancelable,
 * starts the dots animation and disables game clicks. showResultAnimation later swaps the progress
 * views for a success or failure icon, makes the dialog closeable and re-enables clicks. All
 * fields are assigned in onCreateView, so showResultAnimation needs the view to exist first.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class LoadingCloudSaveDialog extends BaseDialog {
    private OpenSansTextView title;
    private OpenSansTextView dots;
    private ImageView loadResult;
    private View closingLayer;
    private ProgressBar progressBar;
    private OpenSansTextView cloudErrorSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_loading_cloud_save, false);

        setCancelable(false);

        title = (OpenSansTextView) rootView.findViewById(R.id.title);
        dots = (OpenSansTextView) rootView.findViewById(R.id.dots);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        loadResult = (ImageView) rootView.findViewById(R.id.loadResult);
        cloudErrorSave = rootView.findViewById(R.id.cloudErrorSave);

        closingLayer = rootView.findViewById(R.id.closingLayer);

        // The animation runs on the TimerController singleton that LoadingDialog also uses, and it
        // is cancelled in showResultAnimation and onDestroyView.
        TimerController.getInstance().startDotsAnimation((OpenSansTextView) rootView.findViewById(R.id.dots));

        // Clicks stay disabled until showResultAnimation calls enableClicks.
        GameEngineController.disableClicks();

        return rootView;
    }

    public void showResultAnimation(boolean isOK) {
        TimerController.getInstance().cancelDotsAnimation();

        title.setVisibility(View.GONE);
        dots.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadResult.setVisibility(View.VISIBLE);

        if (isOK) {
            loadResult.setImageResource(R.drawable.ic_meeting_accepted);
        } else {
            // On failure the error text is shown as well as the rejected icon.
            cloudErrorSave.setVisibility(View.VISIBLE);
            loadResult.setImageResource(R.drawable.ic_meeting_rejected);
        }

        setCancelable(true);


        // A tap on the closing layer can dismiss the dialog only after a result has been shown.
        closingLayer.setOnClickListener(v -> dismiss());

        GameEngineController.enableClicks();
    }

    public void updateProgressBar(int progress) {
        // Ignores calls made before onCreateView has found the progress bar.
        if(progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the animation so it no longer drives the destroyed dots view.
        TimerController.getInstance().cancelDotsAnimation();
    }
}
