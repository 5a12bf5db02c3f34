/*
 * Reports a failed parley with a country, stopping the game calendar while the dialog is shown and
 * resuming it when the view is destroyed. The arguments carry a ParleyDialogType name and a
 * country id. The type decides the texts and icons: ALREADY hides the second line, while
 * NEGOTIATIONS_DENIED hides the first line and swaps in a defence emblem.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.ParleyDialogType;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class ParleyFailDialog extends BaseCloseableDialog {

    private OpenSansTextView redCapsText;
    private OpenSansTextView firstBoldText;
    private OpenSansTextView secondText;
    private ImageView iconParley;
    private ImageView iconCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_parley_fail, true);

        // Returns before the calendar is stopped, so a dialog without a view or arguments does not
        // pause the game.
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(true);

        // Pauses the calendar; onDestroyView calls resumeGame to undo this.
        CalendarController.getInstance().stopGame();

        // Enum valueOf throws IllegalArgumentException if the stored type name is not a
        // ParleyDialogType constant.
        ParleyDialogType parleyDialogType = ParleyDialogType.valueOf(BundleUtil.getType(bundle));
        int countryId = BundleUtil.getCountyId(bundle);

        redCapsText = (OpenSansTextView) view.findViewById(R.id.redCapsText);
        firstBoldText = (OpenSansTextView) view.findViewById(R.id.firstBoldText);
        secondText = (OpenSansTextView) view.findViewById(R.id.secondText);

        iconParley = (ImageView) view.findViewById(R.id.iconParley);
        iconCountry = (ImageView) view.findViewById(R.id.iconCountry);

        // The country emblem is set for every type, before the switch picks the texts.
        iconCountry.setImageBitmap(ResByName.countryEmblemById(countryId));

        // Any type not listed here keeps the layout's default texts and icons.
        switch (parleyDialogType) {
            case ALREADY:
                redCapsText.setText(R.string.parley_battle_already);
                firstBoldText.setText(R.string.parley_learning_about_the_battle);
                secondText.setVisibility(View.GONE);
                break;

            case NEGOTIATIONS_DENIED:
                iconParley.setImageResource(R.drawable.ic_parley_defence_emblem);
                redCapsText.setText(R.string.parley_denied_negotiations);
                firstBoldText.setVisibility(View.GONE);
                secondText.setText(R.string.parley_they_behaved_rude);
                break;
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restarts the calendar stopped in onCreateView whenever the view is torn down.
        CalendarController.getInstance().resumeGame();
    }
}
