package com.garvavo.kievanrus.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.StatisticsActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Shown when the calendar reaches the last day of the game (BaseActivity.gameEnded). The game
 * stays stopped; the player can look at who won (the winner tab of the statistics) or start a new
 * game, which BaseActivity.onRestartClicked confirms first.
 */
public class EndGameOptionsDialog extends BaseDialog {

    /**
     * Index of the winner tab in StatisticsActivity.
     */
    private static final int WINNER_TAB = 4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, DialogImageType.LARGE_35, R.layout.dialog_confirmation, false);
        if (v == null) {
            dismiss();
            return null;
        }
        // There is no game to return to, so only the two options close the choice.
        setCancelable(false);
        ((OpenSansTextView) v.findViewById(R.id.confirmationMessage)).setText(R.string.end_game_dialog_options_win_title);
        setTextButton(R.string.main_menu_title_statistics, R.string.end_game_dialog_options_restart);

        // The dialog stays open under the statistics screen, so the choice is still there after
        // Back.
        noButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                KievanLog.user("EndGameOptionsDialog -> user chosen Statistics");
                Intent intent = new Intent(GameEngineController.getContext(), StatisticsActivity.class);
                intent.putExtra("tabId", WINNER_TAB);
                GameEngineController.getContext().startActivity(intent);
            }
        });
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                UpdatesListener.onRestartClicked();
            }
        });
        return v;
    }
}
