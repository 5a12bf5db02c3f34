/*
 * Diplomacy confirmation dialog that can pause the game calendar while open, can show a gold price
 * or a vote count, and runs a StorageListener callback when confirmed. The arguments drive it: the
 * flag read by BundleUtil.isBool decides pausing, "cost" rewrites the message into a bribe prompt,
 * and "votes" extends the tip and relabels the buttons. Confirming also advances
 * InteractiveController's additional tutorial step, which decides whether later instances can be
 * cancelled. Pause and resume are paired, because isPauseGame set here makes onDestroy resume the
 * calendar.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class ConfirmationDiplomacyDialog extends BaseDialog {

    private int idConfirm;
    /**
     * Records whether this instance stopped the calendar, so that onDestroy resumes only what it
     * paused.
     */
    private boolean isPauseGame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        View v = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_diplomat,
                R.layout.dialog_confirmation_diplomacy, true);
        if (v != null && args != null) {
            // Cancelable only before the second additional tutorial step
            boolean cancelable = InteractiveController.getInstance().getAdditionalStep() < 2;
            // Example: at additional step 0 or 1 the dialog can be cancelled by back or an outside
            // touch; from step 2 on, only the buttons close it.
            setCancelable(cancelable);
            getDialog().setCanceledOnTouchOutside(cancelable);

            setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);

            isPauseGame = BundleUtil.isBool(args);

            idConfirm = args.getInt("idConfirm");

            if(isPauseGame) {
                CalendarController.getInstance().stopGame();
            }

            BundleUtil.setMessage((AppCompatTextView) v.findViewById(R.id.confirmationMessage), args);

            // This branch runs after BundleUtil.setMessage, so when "cost" is present its text
            // replaces the message taken from the arguments.
            if(args.containsKey("cost")) {
                int price = args.getInt("cost");

                NewsTextView title = v.findViewById(R.id.confirmationMessage);
                // The price is checked against the player's gold as a BigDecimal. When the player
                // cannot pay, the figure is drawn in the alternative color below.
                boolean canGet = PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GOLD, new BigDecimal(price));
                String color = " <b><font color='#3F3F3F'>";
                if(!canGet) {
                    color = " <b><font color='#e53132'>";
                }
                // The HTML is built from the bribe description, a line break, the price label, the
                // formatted price in bold and color, and then a bracketed money icon tag.
                title.setText(Html.fromHtml(GameEngineController.getString(R.string.description_bribe) +
                        "<br/>" + GameEngineController.getContext().getString(R.string.law_dialog_title_price) +
                        color + NumberHelp.get(price) + "</font></b>" + " [img src=ic_toolbar_money/]"));
            }

            BundleUtil.setTitle((AppCompatTextView) v.findViewById(R.id.confirmationTitle), args);

            BundleUtil.setMessageTwo((AppCompatTextView) v.findViewById(R.id.tvConfirmationTip), args);

            // This runs after setMessageTwo has filled the tip, so the vote count is appended to
            // that text instead of replacing it.
            if(args.containsKey("votes")) {
                int votes = args.getInt("votes");

                OpenSansTextView tvConfirmationTip = v.findViewById(R.id.tvConfirmationTip);
                tvConfirmationTip.setText(Html.fromHtml(tvConfirmationTip.getText().toString() +
                        " <font color='#20C27E'><b>" + NumberHelp.get(votes) + "</b></font>"));

                Resources resources = GameEngineController.getContext().getResources();
                // getDimension returns pixels, which is why the next call uses the COMPLEX_UNIT_PX
                // unit.
                float dimen = resources.getDimension(R.dimen.font_small);

                tvConfirmationTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);

                noButton.setText(R.string.foreign_queries_btn_cancel);
                yesButton.setText(R.string.parley_accept);
            }

            // Listeners and argument-driven button settings are applied after the vote relabeling,
            // so BundleUtil.setYes and setNo act last.
            configureButtons(args);

            InteractiveController.getInstance().diplomacyUiLoaded((ViewGroup) v);
            InteractiveController.getInstance().meetingsUiLoaded((ViewGroup) v);

            return v;
        } else {
            dismiss();
        }
        return null;
    }

    private void configureButtons(Bundle args) {
        noButton.setOnClickListener(v -> dismiss());

        yesButton.requestFocusFromTouch();

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                try {
                    dismiss();
                    // The callback is looked up only at click time. If the lookup or the callback
                    // throws, the catch below posts an info event instead of letting the exception
                    // escape.
                    StorageListener.get(idConfirm).onPositive();
                    // The step is advanced only after a confirmation that did not throw; once it
                    // reaches 2, later instances of this dialog are not cancelable.
                    InteractiveController.getInstance().incAdditionalStep();
                } catch (Exception e) {
                    GameEngineController.onEvent(
                            EventType.EVENT_INFO,
                            new BundleUtil().mes(GameEngineController.getString(R.string.trade_annexed_country_name)).get()
                    );
                }
            }
        });

        BundleUtil.setYes(yesButton, args);
        BundleUtil.setNo(noButton, args);
    }

    /**
     * Drops the stored confirm callback, except across a configuration change, where the
     * re-created dialog reads the same id. The game is resumed only if onCreateView paused it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
        }
        if(isPauseGame)
            CalendarController.getInstance().resumeGame();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());

    }
}
