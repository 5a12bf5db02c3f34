/*
 * Shows what a caravan holds, listing it through DemandResourcesAdapter, under the emblem of the
 * country named in the arguments. The caravan is looked up by the "caravanId" argument. The info
 * button opens MilitaryCampaignsActivity for a ROBBERY_CARAVAN action on that caravan, records it
 * on GameEngineController's activity stack and finishes the hosting activity. The dialog closes by
 * back press, outside touch or the close button.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.adapters.DemandResourcesAdapter;
import com.garvavo.kievanrus.controllers.CaravanController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.models.Caravan;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.widgets.OpenSansButton;

public class DemandResourcesDialog extends BaseCloseableDialog {


    private RecyclerView giveResource;

    private DemandResourcesAdapter adapter;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        Bundle bundle = getArguments();

        View parent = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_demand_resources, true);
        if (parent == null || bundle == null) {
            dismiss();
            return null;
        }

        // Unlike the country message dialog, this one can always be cancelled, with no tutorial
        // check.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);


        // Missing keys read as 0 through Bundle.getInt.
        final int idCountry = bundle.getInt("countryId");
        final int caravanId = bundle.getInt("caravanId");
        final Caravan caravan = CaravanController.getInstance().getCaravanById(caravanId);


        ImageView parley = parent.findViewById(R.id.iconParley);
        ImageView iconCountry = parent.findViewById(R.id.iconCountry);
        OpenSansButton close = parent.findViewById(R.id.btnClose);
        OpenSansButton info = parent.findViewById(R.id.btnInfo);

        parley.setImageResource(R.drawable.ic_parley_defence_emblem);
        iconCountry.setImageBitmap(ResByName.countryEmblemById(idCountry));

        close.setOnClickListener(v -> dismiss());
        info.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                Intent intent = new Intent(getContext(), MilitaryCampaignsActivity.class);
                // The caravan id is sent as "actionId" and the action type as the enum's string
                // form, so the campaigns screen receives the same caravan this dialog shows.
                intent.putExtra("actionId", caravanId);
                intent.putExtra("actionType", MilitaryActionType.ROBBERY_CARAVAN.toString());

                startActivity(intent);
                // The new activity is pushed on the engine's stack before the current one is
                // finished, so the stack names the screen now in front.
                GameEngineController.addActivity(new StackElement(MilitaryCampaignsActivity.class));
                getActivity().finish();
            }
        });

        giveResource = parent.findViewById(R.id.giveResourceRecView);

        // A vertical single-column list, the LinearLayoutManager default orientation.
        giveResource.setLayoutManager(new LinearLayoutManager(GameEngineController.getContext()));

        // The adapter gets the caravan object looked up above, not just its id.
        adapter = new DemandResourcesAdapter(GameEngineController.getContext(), caravan);
        giveResource.setAdapter(adapter);


        return parent;
    }
}
