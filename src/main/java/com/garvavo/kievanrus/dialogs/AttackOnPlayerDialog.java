/*
 * Closeable purchase-styled dialog that names, from the "country" argument, the country attacking
 * the player.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class AttackOnPlayerDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "purchase", R.layout.dialog_attack_on_player, true);
        if (view == null) {
            dismiss();
            return null;
        }

        // The dialog can be closed with back or an outside tap.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        OpenSansTextView countryName = view.findViewById(R.id.countryName);
        // The name is shown exactly as passed, with no lookup.
        countryName.setText(getArguments().getString("country"));

        return view;
    }
}
