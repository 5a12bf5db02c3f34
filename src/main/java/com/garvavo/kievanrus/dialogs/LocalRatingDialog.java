/*
 * Shows a full-screen rating popup for one highscore type, read from the "highscoreType" argument.
 * The type picks both the list that HighscoreController supplies to the adapter and the header
 * string. The popup is inset from the screen edges by margins based on screen width. It closes on
 * the no button, on a tap on the spinnerRoot view, on back, or on a touch outside.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.LocalRatingAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighscoreController;
import com.garvavo.kievanrus.enums.HighscoreType;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.util.List;

public class LocalRatingDialog extends DialogFragment {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using no frame with the full-screen style lets the layout draw its own background across
        // the whole screen.
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Done in onStart because the dialog window exists by then; it stretches the window to
            // full screen in both directions.
            dialog.getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // If there are no arguments, or fromString maps the type string to null, no view is built.
        if (getArguments() == null) {
            return null;
        }
        HighscoreType highscoreType = HighscoreType.fromString(getArguments().getString("highscoreType"));
        if (highscoreType == null) {
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // root layout
        RelativeLayout root = new RelativeLayout(GameEngineController.getContext());
        // The inflated layout is placed in a new full-size RelativeLayout, and that layout is the
        // view returned.
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);

        // view
        View view = inflater.inflate(R.layout.local_rating_dialog, container, false);
        root.addView(view);

        // adapter
        ListView listView = (ListView) view.findViewById(R.id.spinnerPopupList);
        listView.setAdapter(new LocalRatingAdapter(getRatingList(highscoreType)));
        listView.setVerticalScrollBarEnabled(false);
        listView.setDividerHeight(0);
        listView.setDivider(null);

        // popup view
        LinearLayout popupView = (LinearLayout) view.findViewById(R.id.spinnerPopupRoot);
        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Margins scale with screen width only: 7.4% at the sides and 20% at the top and bottom.
        // On a 1080-pixel-wide screen that gives 79 pixels at the sides (79.92 truncated by the
        // int cast) and 216 at the top and bottom.
        popupParams.setMargins(
                (int) (DisplayMetricsHelper.getScreenWidth() * 0.074d),
                (int) (DisplayMetricsHelper.getScreenWidth() * 0.2d),
                (int) (DisplayMetricsHelper.getScreenWidth() * 0.074d),
                (int) (DisplayMetricsHelper.getScreenWidth() * 0.2d));
        popupView.setLayoutParams(popupParams);

        // "no" button to close dialog
        view.findViewById(R.id.noButton).setOnClickListener(v -> dismiss());

        // header
        OpenSansTextView headerView = (OpenSansTextView) view.findViewById(R.id.spinnerPopupHeader);
        headerView.setText(getHeader(highscoreType));

        // background clickable/stop-pass
        root.setOnClickListener(null);
        // close by click on popup background
        view.findViewById(R.id.spinnerRoot).setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                dismiss();
            }
        });

        return root;
    }

    /**
     * INCOME and POPULATION have their own lists, and every other type gets the army list.
     */
    private List<Pair<Integer, Long>> getRatingList(HighscoreType mode) {
        switch (mode) {
            case INCOME:
                return HighscoreController.getInstance().getIncomeRatingList();
            case POPULATION:
                return HighscoreController.getInstance().getPopulationRatingList();
            default:
                return HighscoreController.getInstance().getArmyRatingList();
        }
    }

    /**
     * Uses the same mapping as getRatingList, so the header always matches the list shown: income,
     * population, or army for every other type.
     */
    private @StringRes int getHeader(HighscoreType mode) {
        switch (mode) {
            case INCOME:
                return R.string.title_ranking_by_income_per_day;
            case POPULATION:
                return R.string.title_ranking_by_population;
            default:
                return R.string.title_ranking_by_army;
        }
    }
}
