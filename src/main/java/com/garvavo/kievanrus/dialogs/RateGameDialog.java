/*
 * Asks the player to rate the game and pauses the game calendar for as long as the dialog lives,
 * resuming it in onDestroy. Each of the three buttons stores the choice under "RatingGameStatus"
 * in the shared preferences. "Later" stores 1 and also records the time and clears
 * SellOutInfoController's startDialog flag. "Rate" and "no" both store 2, and "rate" additionally
 * starts the in-app review flow, falling back to the store page.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;

public class RateGameDialog extends BaseDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The pause happens before the view is built and is paired with resumeGame in onDestroy.
        CalendarController.getInstance().stopGame();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military,
                R.layout.dialog_rate_game, false);

        setTextButton(R.string.rate_game_btn_later, R.string.rate_game_btn_rate);

        noButton.setOnClickListener(v -> {
            // Only the "later" choice records a timestamp and clears startDialog, leaving a status
            // of 1.
            SellOutInfoController.getInstance().lastRateTime = System.currentTimeMillis();
            SellOutInfoController.getInstance().startDialog = false;
            GameEngineController.getShared().edit().putInt("RatingGameStatus", 1).apply();
            dismiss();
        });

        yesButton.setOnClickListener(v -> {
            GameEngineController.getShared().edit().putInt("RatingGameStatus", 2).apply();
            // The game context is cast to BaseActivity, so it must be one for the review flow to
            // start. The dialog closes right away without waiting for the review task.
            requestReviewFlow((BaseActivity) GameEngineController.getContext());
            dismiss();
        });

        OpenSansButton firstButton = view.findViewById(R.id.firstButton);
        firstButton.setText(R.string.rate_game_btn_no);
        // "No" writes the same status 2 as "rate", without starting any review.
        firstButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.getShared().edit().putInt("RatingGameStatus", 2).apply();
                dismiss();
            }
        });

        return view;
    }

    private void requestReviewFlow(BaseActivity baseActivity) {
        KievanLog.user("RateGameDialog -> RateGame clicked");
        // API 22 and up uses the in-app review API; older devices go straight to the store page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ReviewManager manager = ReviewManagerFactory.create(baseActivity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                // A failed ReviewInfo request falls back to opening the store page with an
                // ACTION_VIEW intent.
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(baseActivity, reviewInfo);
                    // The review flow's outcome is not used.
                    flow.addOnCompleteListener(task1 -> {
                    });
                } else {
                    // Fall back to the store page
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.garvavo.kievanrus"));
                    baseActivity.startActivity(intent);
                }
            });
        } else {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.garvavo.kievanrus"));
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Resuming in onDestroy restarts the calendar however the dialog was closed.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }
}
