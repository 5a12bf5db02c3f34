package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.FreeCountryAdapter;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

/**
 * Confirms granting independence to an annexed country (the id in the arguments). It lists what
 * the player gives back with it; AnnexationController.freeCountry does the freeing.
 */
public class FreeCountryDialog extends BaseCloseableDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_40, R.drawable.bg_diplomat,
                R.layout.dialog_free_country, true);
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }
        final int countryId = BundleUtil.getCountyId(bundle);
        AnnexedCountry annexedCountry = AnnexationController.getInstance().getAnnexedCountryById(countryId);
        // The country may have been freed or lost since the menu was opened.
        if (annexedCountry == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.staff_orders_btn_title_free_country);

        OpenSansTextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.staff_orders_btn_title_free_country) + ": " + annexedCountry.getName());

        RecyclerView freeCountryRecView = view.findViewById(R.id.freeCountryRecView);
        freeCountryRecView.setLayoutManager(new LinearLayoutManager(getContext()));
        freeCountryRecView.setAdapter(new FreeCountryAdapter(getContext(), countryId));

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("FreeCountryDialog -> user frees country " + countryId);
                dismiss();
                // Not a peace treaty: the freed country keeps good relations with the player.
                AnnexationController.getInstance().freeCountry(countryId, false);
            }
        });
        return view;
    }
}
