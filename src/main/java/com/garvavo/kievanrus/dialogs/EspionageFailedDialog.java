/*
 * Shows the outcome of a failed espionage mission: the target country and how many spies died and
 * how many survived, all read from the fragment arguments. The close button and a touch outside
 * both dismiss it.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class EspionageFailedDialog extends BaseDialog {

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // If the base class gives no view, the dialog closes itself instead of showing an empty
        // frame.
        View view = super.onCreateView(inflater, "large", R.layout.dialog_espionage_failed, true);
        if (view == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // If "dead" or "alive" is absent from the arguments, getInt returns 0, so that count is
        // shown as 0.
        Bundle arguments = getArguments();
        String countryName = arguments.getString("country");
        int deadSpies = arguments.getInt("dead");
        int aliveSpies = arguments.getInt("alive");

        ((OpenSansTextView) view.findViewById(R.id.countryName)).setText(countryName);
        ((OpenSansTextView) view.findViewById(R.id.deadSpies)).setText(String.valueOf(deadSpies));
        ((OpenSansTextView) view.findViewById(R.id.aliveSpies)).setText(String.valueOf(aliveSpies));

        OpenSansButton closeButton = (OpenSansButton) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}
