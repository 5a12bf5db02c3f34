/*
 * Confirmation dialog on a military background that pauses the game calendar while it exists.
 * onCreateView stops the game and onDestroy resumes it. The message, the button labels and up to
 * three value rows come from the arguments bundle. Each button dismisses the dialog and then
 * reports to the ConfirmationListener given through setListener: onNegative for no and onPositive
 * for yes.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class InsurrectionConfirmationMilitaryDialog extends BaseDialog {

    /**
     * Optional; both button handlers check it for null before calling it.
     */
    protected BaseConfirmationMilitaryDialog.ConfirmationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Arguments are checked before inflation, so a missing bundle builds no view at all.
        if (arguments == null) {
            dismiss();
            return null;
        }

        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_military,
                R.layout.dialog_confirmation_military_insurrection, true);
        if (rootView == null) {
            dismiss();
            return null;
        }

        getDialog().setCanceledOnTouchOutside(true);
        setCancelable(true);
        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.party_start);

        // Paired with resumeGame in onDestroy, so the calendar stays stopped for the dialog's
        // whole life.
        CalendarController.getInstance().stopGame();

        AppCompatTextView message = rootView.findViewById(R.id.message);

        BundleUtil.setMessage(message, arguments);
        configureButtons(arguments);
        configureValues(rootView, arguments);

        return rootView;
    }

    private void configureButtons(Bundle bundle) {
        // Dismisses first and then calls onNegative; unlike the yes button, this handler is not
        // guarded against repeated clicks.
        noButton.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onNegative();
            }
        });
        // OnOneClickListener guards against repeated taps, and isAdded prevents a dismiss and
        // callback from a fragment that is no longer attached.
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                if (isAdded()) {
                    dismiss();
                    if (listener != null) {
                        listener.onPositive();
                    }
                }
            }
        });
        // Runs after setTextButton, so any label the bundle sets replaces the default dismiss and
        // start titles.
        BundleUtil.setYes(yesButton, bundle);
        BundleUtil.setNo(noButton, bundle);
    }

    private void configureValues(View rootView, Bundle bundle) {
        // "valueOne" must hold a BigDecimal because of the cast. It turns red when
        // getHaveResourcesByType reports the player lacks that amount of SWORD, and its icon is
        // set only if the value is present.
        if (bundle.containsKey("valueOne")) {
            BigDecimal value = (BigDecimal) bundle.get("valueOne");
            OpenSansTextView tvValue = rootView.findViewById(R.id.tvValueOne);
            NumberHelp.set(tvValue, value);
            if (!PlayerCountry.getInstance().getHaveResourcesByType(MilitaryBuildingType.SWORD, value)) {
                tvValue.setTextColor(GameEngineController.getContext().getResources().getColor(R.color.colorRed));
            }
            if (bundle.containsKey("iconOne")) {
                int iconId = bundle.getInt("iconOne");
                ImageView iv = rootView.findViewById(R.id.ivValueOne);
                iv.setImageResource(iconId);
            }
        }
        if (bundle.containsKey("valueTwo")) {
            // The second value is passed to NumberHelp.set as it is stored, with no resource check
            // and no colour change.
            NumberHelp.set((OpenSansTextView) rootView.findViewById(R.id.tvValueTwo), bundle.get("valueTwo"));
            if (bundle.containsKey("iconTwo")) {
                int iconId = bundle.getInt("iconTwo");
                ImageView iv = rootView.findViewById(R.id.ivValueTwo);
                iv.setImageResource(iconId);
            }
        }
        if (bundle.containsKey("valueThree")) {
            // The third row takes plain text, with no number formatting and no icon.
            String text = bundle.getString("valueThree");
            ((OpenSansTextView) rootView.findViewById(R.id.tvValueThree)).setText(text);
        }
    }

    public void setListener(BaseConfirmationMilitaryDialog.ConfirmationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Resumes the calendar before the base teardown.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }

}
