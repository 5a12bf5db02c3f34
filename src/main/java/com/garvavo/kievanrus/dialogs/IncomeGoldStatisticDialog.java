/*
 * Shows a closeable, cancelable dialog, passing "large" to the base class, whose RecyclerView
 * lists rows from an IncomeGoldStatisticAdapter.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.IncomeGoldStatisticAdapter;

public class IncomeGoldStatisticDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "large", R.layout.dialog_income_gold, true);
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        RecyclerView recyclerView = view.findViewById(R.id.emptyRecView);

        // The dialog reads no arguments; the adapter receives only the context.
        IncomeGoldStatisticAdapter adapter = new IncomeGoldStatisticAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // LinearLayoutManager defaults to vertical orientation, so rows stack top to bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

}
