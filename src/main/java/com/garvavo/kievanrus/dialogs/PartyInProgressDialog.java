/*
 * Shows how many days remain for the resource type named in the arguments and offers to finish it
 * at once for gems. The days come from GemsInstantController.getDaysLeft, and the gem price comes
 * from the adapter's getCostGems for those days. Each day change refreshes the days text and the
 * gem label, and closes the dialog once no days remain. Tapping the instant layout checks the
 * player's gems against the price. With enough gems it closes the dialog and calls instantBuild;
 * otherwise it raises NOT_GEMS.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

public class PartyInProgressDialog extends BaseCloseableDialog implements OnDayChanged {

    private NewsTextView instantGems;

    private ResourceCostAdapter adapter;

    private OpenSansTextView infoMessageLeftDays;

    /**
     * Derived from resourceType through IndustryType.getInd; the controller calls receive both
     * values.
     */
    private IndustryType type;
    private String resourceType;
    private BigDecimal days;
    /**
     * Set once in onCreateView and used by the instant button for both the gem check and the
     * purchase.
     */
    private BigDecimal price;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        // Arguments are checked before anything is inflated, so a missing bundle closes the dialog
        // without building a view.
        if (bundle == null) {
            dismiss();
            return null;
        }

        View view = super.onCreateView(inflater, DialogImageType.INFO_45, 0, R.layout.dialog_party_in_progress, true);

        if (view == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Used only to turn days into gem prices and labels; no list is attached to it here.
        adapter = new ResourceCostAdapter(getContext(), 1);

        resourceType = BundleUtil.getType(bundle);
        type = IndustryType.getInd(resourceType);
        // The same -1 and false arguments are passed to instantBuild, so the lookup and the
        // purchase refer to the same target.
        days = GemsInstantController.getInstance().getDaysLeft(type, resourceType, -1, false);
        price = adapter.getCostGems(days);

        infoMessageLeftDays = view.findViewById(R.id.infoMessageLeftDays);
        String string = GameEngineController.getContext().getString(R.string.meetings_info_cancel_days_left) + ": " + days;
        infoMessageLeftDays.setText(string);

        instantGems = view.findViewById(R.id.instantGems);
        instantGems.setText(adapter.getTextCostGems(days));

        View buildInstantLayout = view.findViewById(R.id.buildInstantLayout);
        buildInstantLayout.setOnClickListener(v -> {
            if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, price)) {
                // Closes the dialog before instantBuild runs.
                dismiss();
                GemsInstantController.getInstance().instantBuild(type, resourceType, -1, false, price);
            } else {
                GameEngineController.onEvent(EventType.NOT_GEMS, null);
            }
        });

        return view;
    }

    @Override
    public void onDayChanged(Date newDate) {

        // Skips the update when the dialog is no longer attached to an activity, since the view
        // fields would be stale.
        if (getActivity() != null && isAdded()) {
            GameEngineController.runOnUiThread(() -> {

                days = GemsInstantController.getInstance().getDaysLeft(type, resourceType, -1, false);

                // Zero or negative days means the activity has finished, so the dialog closes
                // instead of showing 0 days and a price.
                if (days.compareTo(BigDecimal.ZERO) <= 0) {
                    dismiss();
                } else {
                    String string = GameEngineController.getContext().getString(R.string.meetings_info_cancel_days_left) + ": " + days;
                    infoMessageLeftDays.setText(string);
                    instantGems.setText(adapter.getTextCostGems(days));
                }

            });
        }
    }
}
