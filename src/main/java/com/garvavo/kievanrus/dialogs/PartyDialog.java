/*
 * Offers to start a party of the type named in the arguments, showing its duration, name, icon and
 * a gold cost that grows with population. The cost is computed into the dialog's own cost adapter
 * when the view is created and again on each day change. The select button hands that adapter to
 * GemsInstantController.buyResourceOnGems. The callback passed along with it starts the party,
 * refreshes PartyActivity and closes the dialog. yesButton and setTextButton come from the base
 * dialog.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.PartyActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PartyType;
import com.garvavo.kievanrus.factories.PartyFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class PartyDialog extends BaseCloseableDialog implements OnDayChanged {

    private PartyType type;
    /**
     * Last computed gold cost, rewritten by each updatePartyCost call.
     */
    private BigDecimal cost;

    private ResourceCostAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_party, true);

        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        type = PartyType.valueOf(BundleUtil.getType(bundle));

        setTextButton(R.string.law_dialog_btn_title_select);

        OpenSansTextView timeNeeded = view.findViewById(R.id.timeNeeded);
        OpenSansTextView typeName = view.findViewById(R.id.typeName);
        ImageView imageView = view.findViewById(R.id.typeDraftImage);

        timeNeeded.setText(String.valueOf(PartyFactory.getDays(type)));
        typeName.setText(PartyFactory.getName(type));
        imageView.setImageResource(PartyFactory.getIconRing(type));

        // The initial gold of 1 is a placeholder that updatePartyCost replaces before the view is
        // returned.
        adapter = new ResourceCostAdapter(getContext(), 1);
        adapter.addResource(OtherResourceType.GOLD, 1);

        RecyclerView resourceRecView = view.findViewById(R.id.resourceRecView);
        adapter.setRecyclerView(resourceRecView);


        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Starting the party is left to the callback given to buyResourceOnGems, which
                // receives the adapter holding the current gold cost.
                GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                    KievanLog.user("PartyDialog -> starting " + type);
                    GameEngineController.getInstance().getPartyController().startParty(type);
                    UpdatesListener.updateFrag(PartyActivity.class);
                    dismiss();
                });
            }
        });

        // Fills in the real cost now, so the dialog never shows the placeholder amount.
        updatePartyCost();

        return view;
    }

    /**
     * The cost is the larger of the type's minimum price and population divided by the type's
     * divider, rounded up. With minimum 100 and divider 200, a population of 25,001 gives 125.005,
     * rounded up to 126, so the cost is 126. A population of 10,000 gives 50, so the minimum of
     * 100 applies.
     */
    public void updatePartyCost() {
        PlayerCountry player = PlayerCountry.getInstance();
        BigDecimal popMinPrice = new BigDecimal(PartyFactory.getMinPrice(type));
        // Scale 0 with RoundingMode.UP yields a whole number, rounding any fraction away from
        // zero.
        BigDecimal popPartyRandomPrice = new BigDecimal(player.getMainResources().getPopulation()).divide(new BigDecimal(PartyFactory.getDivider(type)), 0, RoundingMode.UP);
        cost = popMinPrice.max(popPartyRandomPrice);

        // Clearing first keeps exactly one gold row in the adapter after each recalculation.
        adapter.removeAllResources();
        adapter.addResource(OtherResourceType.GOLD, cost);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDayChanged(Date newDate) {

        // Day ticks can arrive after the dialog is detached, so the update runs only while an
        // activity is attached.
        if (getActivity() != null && isAdded()) {
            GameEngineController.runOnUiThread(this::updatePartyCost);
        }
    }
}
