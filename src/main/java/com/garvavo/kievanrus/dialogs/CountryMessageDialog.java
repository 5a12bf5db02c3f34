/*
 * Shows a diplomatic message from another country, with that country's emblem and a message text
 * taken from the fragment arguments. When the arguments carry a nonzero "idConfirm", the game
 * calendar is paused and the single close button is replaced by confirmation buttons. Pressing yes
 * dismisses the dialog and calls onPositive on the listener StorageListener holds under that id.
 * onDestroy clears that listener and resumes the calendar, undoing the pause set in onCreateView.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;

public class CountryMessageDialog extends BaseCloseableDialog {

    /**
     * Key into StorageListener; 0, the default when the argument is absent, marks a plain
     * informational dialog with only a close button.
     */
    private int idConfirm;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        View parent = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_country_message, true);
        // Failed inflation and missing arguments both end the dialog here, because everything
        // below reads from parent and bundle.
        if (parent == null || bundle == null) {
            dismiss();
            return null;
        }

        // Until the diplomacy tutorial is marked finished (false when the flag was never stored),
        // back presses and outside touches cannot close the dialog.
        boolean tutorialFinished = GameEngineController.getShared().getBoolean("DiplomacyTutorialFinished", false);
        setCancelable(tutorialFinished);
        getDialog().setCanceledOnTouchOutside(tutorialFinished);

        // No label first, yes label second; these buttons are only made visible when idConfirm is
        // nonzero.
        setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);

        int id = BundleUtil.getCountyId(bundle);

        idConfirm = bundle.getInt("idConfirm", 0);

        AppCompatTextView message = parent.findViewById(R.id.tvMessage);
        BundleUtil.setMessage(message, bundle);

        ImageView parley = parent.findViewById(R.id.iconParley);
        ImageView iconCountry = parent.findViewById(R.id.iconCountry);
        OpenSansButton close = parent.findViewById(R.id.btnClose);

        parley.setImageResource(R.drawable.ic_parley_defence_emblem);
        iconCountry.setImageBitmap(ResByName.countryEmblemById(id));
        // For example, idConfirm 7 stops the calendar and shows yes/no, while idConfirm 0 keeps
        // the close button, which only dismisses.
        if (idConfirm != 0) {
            CalendarController.getInstance().stopGame();
            close.setVisibility(View.GONE);
            parent.findViewById(R.id.confirmationButtons).setVisibility(View.VISIBLE);
            yesButton.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    // Ignores a click that arrives after the fragment was detached, so neither
                    // dismiss nor the listener runs then.
                    if (!isAdded()) {
                        return;
                    }
                    dismiss();
                    StorageListener.get(idConfirm).onPositive();
                }
            });

        } else {
            close.setOnClickListener(v -> dismiss());
        }

        InteractiveController.getInstance().diplomacyUiLoaded((ViewGroup) parent);

        return parent;
    }

    @Override
    public void onDestroy() {
        // Drops the listener registered under idConfirm. This runs for every dialog, including
        // those with idConfirm 0, except across a configuration change, where the re-created
        // dialog reads the same id.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            StorageListener.remove(idConfirm);
        }
        if (idConfirm != 0) {
            CalendarController.getInstance().resumeGame();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the activity's tutorial back-press handling is attached to the
        // current dialog; the cast requires GameEngineController's context to be a BaseActivity.
        super.onResume();
        ((BaseActivity) GameEngineController.getContext()).onBackPressedForTutorialDialog(getDialog());

    }
}
