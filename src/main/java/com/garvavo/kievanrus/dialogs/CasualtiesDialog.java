/*
 * Closeable large dialog that lists the casualties of both sides in a single-column RecyclerView,
 * built from two serialized maps and a country name taken from the arguments.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.CasualtiesAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;

import java.util.HashMap;

public class CasualtiesDialog extends BaseCloseableDialog {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, "large", R.layout.dialog_casualties, true);
        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        Bundle bundle = getArguments();
        // Raw HashMaps are passed to the adapter unchanged; their key and value types are not
        // checked here.
        HashMap playerCasualties = (HashMap) bundle.getSerializable("playerCasualties");
        HashMap countryCasualties = (HashMap) bundle.getSerializable("countryCasualties");
        String countryName = bundle.getString("countryName");

        RecyclerView casualtiesView = view.findViewById(R.id.casualtiesView);
        // Fixes the list height at 90% of the LARGE_62 dialog image height, rounded to whole
        // pixels.
        casualtiesView.getLayoutParams().height = Math.round(DialogImageType.LARGE_62.getHeight() * 0.9f);

        CasualtiesAdapter adapter = new CasualtiesAdapter(getContext(), countryName, playerCasualties, countryCasualties);
        casualtiesView.setAdapter(adapter);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        // With auto-measure off, the list keeps the fixed height set above instead of sizing
        // itself to its rows.
        mLayoutManager.setAutoMeasureEnabled(false);
        casualtiesView.setLayoutManager(mLayoutManager);

        return view;
    }
}
