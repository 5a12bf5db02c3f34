/*
 * Displays a riot report in a large, closeable dialog. It fills three text fields from the
 * arguments: population as the given string, budget as an int and rating as a double, each
 * converted with String.valueOf.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class RiotDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "large", R.layout.dialog_riot, true);
        // A null view from the base class leaves nothing to show, so the dialog dismisses itself
        // and returns null.
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // The caller must supply arguments. A missing int or double key reads as 0 or 0.0, and a
        // rating of 3.0 displays as "3.0".
        Bundle args = getArguments();
        String numRebels = args.getString("population");
        String guards = String.valueOf(args.getInt("budget"));
        String moralResult = String.valueOf(args.getDouble("rating"));

        OpenSansTextView population = (OpenSansTextView)view.findViewById(R.id.population);
        population.setText(numRebels);

        OpenSansTextView budget = (OpenSansTextView)view.findViewById(R.id.budget);
        budget.setText(guards);

        OpenSansTextView rating = (OpenSansTextView)view.findViewById(R.id.rating);
        rating.setText(moralResult);

        return view;
    }

}
