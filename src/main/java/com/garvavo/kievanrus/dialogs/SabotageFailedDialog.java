/*
 * Reports a failed sabotage in a large dialog built on BaseDialog. It shows the target country,
 * the numbers of dead and alive divisions and a compensation text, all taken from the arguments.
 * Unlike the closeable dialogs, it does not call setCancelable itself and offers a close button.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SabotageFailedDialog extends BaseDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "large", R.layout.dialog_sabotage_failed, false);
        // A null view from the base class leaves nothing to show, so the dialog dismisses itself
        // and returns null.
        if (view == null) {
            dismiss();
            return null;
        }

        Bundle args = getArguments();
        String countryName = args.getString("country");
        // Both counts are ints and read as 0 when their key is missing. They are shown as decimal
        // text, while the country and compensation strings are shown as given.
        int deadDivisions = args.getInt("dead");
        int aliveDivisions = args.getInt("alive");
        String compensation = args.getString("compensation");

        OpenSansTextView country = (OpenSansTextView)view.findViewById(R.id.countryName);
        country.setText(countryName);

        OpenSansTextView deadSaboteurs = (OpenSansTextView)view.findViewById(R.id.deadSaboteurs);
        deadSaboteurs.setText(String.valueOf(deadDivisions));

        OpenSansTextView aliveSaboteurs = (OpenSansTextView)view.findViewById(R.id.aliveSaboteurs);
        aliveSaboteurs.setText(String.valueOf(aliveDivisions));

        OpenSansTextView compensationView = (OpenSansTextView)view.findViewById(R.id.compensation);
        compensationView.setText(compensation);

        OpenSansButton closeButton = (OpenSansButton)view.findViewById(R.id.closeButton);
        // Tapping close only dismisses the dialog and sends no result back.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }
}
