/*
 * Shows the details of a running colonization: the target colony's area and population, the cost
 * for the mercenaries sent, the current stage, the days left and the gem price to finish at once.
 * When the arguments carry a message, it shows only that result text instead. onCreateView reads
 * the colonization id, looks up the colonization and its target colony through the colonies
 * controller and fills the views. setupStageViews refreshes the stage label, day count and gem
 * price. onDayChanged repeats that refresh on the UI thread, and once the colonization is no
 * longer found it shows a success or failure text based on whether the stored colony is now
 * colonized.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.Colonization;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Dialog for display details of colonization
 */

public class BaseColonizationDetailInfoDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * All of these are bound only when a live colonization is found, except resultColonization,
     * which is also bound in message mode.
     */
    private OpenSansTextView
            areaTextView,
            populationTextView,
            costTextView,
            mercenariesQuantityTextView,
            stageTextView,
            daysLeftTextView,
            titleTextView,
            resultColonization;

    private NewsTextView instantGems;
    /**
     * Target colony captured at creation and left null in message mode; onDayChanged looks it up
     * again by id to decide between the success and failure text.
     */
    private Colony colony;
    /**
     * Key for every controller lookup and for the instant-build event, read once in onCreateView.
     */
    private int colonizationId;
    private LinearLayout buildInstantLayout, tableColonization;
    /**
     * Used here only to format the gem price of finishing instantly.
     */
    private ResourceCostAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The base dialog may return null, which is handled below together with missing arguments.
        View view = super.onCreateView(inflater, DialogImageType.INFO_45, R.drawable.bg_colonization,
                R.layout.dialog_base_detail_info_colonization, true);

        // Without arguments there is no colonization id, so the dialog closes and returns no view.
        if (view == null || bundle == null){
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        colonizationId = BundleUtil.getCountyId(bundle);

        buildInstantLayout = view.findViewById(R.id.buildInstantLayout);
        tableColonization = view.findViewById(R.id.tableColonization);

        resultColonization = view.findViewById(R.id.resultColonization);

        // A non-null "message" argument switches to result mode: the table and the instant button
        // are hidden and no controller lookup is made.
        if (bundle.containsKey("message") && bundle.getString("message") != null) {
            //it is the result of the colonization
            buildInstantLayout.setVisibility(View.GONE);
            tableColonization.setVisibility(View.GONE);

            resultColonization.setVisibility(View.VISIBLE);
            BundleUtil.setMessage(resultColonization, bundle);
        } else {

            ColoniesController controller = GameEngineController.getInstance().getColoniesController();
            Colonization colonization = controller.getColonizationById(colonizationId);
            // An unknown or finished colonization dismisses the dialog, but the inflated view is
            // still returned.
            if (colonization == null) {
                dismiss();
                return view;
            }
            colony = controller.getColonyById(colonization.getTargetColonyId());

            titleTextView = view.findViewById(R.id.colonizationDetailDialogTitle);
            areaTextView = view.findViewById(R.id.colonizationDetailArea);
            populationTextView = view.findViewById(R.id.colonizationDetailPopulation);
            costTextView = view.findViewById(R.id.colonizationDetailCost);
            mercenariesQuantityTextView = view.findViewById(R.id.colonizationDetailMercenariesQuantity);
            stageTextView = view.findViewById(R.id.colonizationDetailStage);
            daysLeftTextView = view.findViewById(R.id.colonizationDetailDaysLeft);

            LinearLayout linearLayoutMercenaries = view.findViewById(R.id.colonizationDetailLinearLayoutMercenaries);

            adapter = new ResourceCostAdapter(getContext(), 1);

            instantGems = view.findViewById(R.id.instantGems);

            // The layout's title text is upper-cased at runtime rather than taken from the
            // resources.
            titleTextView.setText(titleTextView.getText().toString().toUpperCase());
            // The cost is recomputed from the colony and the mercenary count; a count of zero is
            // still passed as BigDecimal zero.
            BigDecimal colonizationCost = controller.calculateColonizationCost(colony, new BigDecimal(colonization.getMercenariesQuantity()));

            NumberHelp.set(areaTextView, colony.getArea());
            NumberHelp.set(populationTextView, colony.getPopulation());
            NumberHelp.set(costTextView, colonizationCost);

            setupStageViews(colonization);

            NumberHelp.set(mercenariesQuantityTextView, colonization.getMercenariesQuantity());

            // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
            // no mercenaries were sent.
            if (colonization.getMercenariesQuantity() == 0) {
                linearLayoutMercenaries.setVisibility(View.INVISIBLE);
            } else {
                linearLayoutMercenaries.setVisibility(View.VISIBLE);
            }
            // Fires INSTANT_BUILD with type COLONIZATION_ACCELERATE, this colonization id and a
            // false flag, then closes the dialog.
            buildInstantLayout.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    BundleUtil bundleUtil = new BundleUtil();
                    GameEngineController.onEvent(EventType.INSTANT_BUILD,
                            bundleUtil.type(MilitaryActionType.COLONIZATION_ACCELERATE.toString())
                                    .id(colonizationId)
                                    .bool(false)
                                    .get());
                    dismiss();
                }
            });
        }

        return view;
    }

    /**
     * The default label sits with PREPARATION, so any stage not listed shows the preparation
     * label; a colon is appended, e.g. ON_WAY gives the travel-time string plus ":".
     */
    private String getStageText(Colonization colonization) {
        int stageResId;

        switch (colonization.getStage()) {
            default:
            case PREPARATION: {
                stageResId = R.string.colonization_preparation_time;
                break;
            }
            case ON_WAY: {
                stageResId = R.string.colonization_travel_time;
                break;
            }
            case EXPLORATION: {
                stageResId = R.string.colonization_exploration_time;
                break;
            }
        }

        return GameEngineController.getString(stageResId).concat(":");
    }

    /**
     * Called both at creation and on each day change. The stage label is rewritten only when it
     * differs. The gem price uses getTotalDaysLeft from a fresh lookup by id, e.g. 7 total days
     * passes BigDecimal 7 to getTextCostGems.
     */
    private void setupStageViews(Colonization colonization) {
        String stageText = getStageText(colonization);
        if (!stageTextView.getText().toString().equals(stageText)) {
            stageTextView.setText(stageText);
        }
        daysLeftTextView.setText(String.valueOf(colonization.getDaysLeft()));
        ColoniesController controller = ColoniesController.getInstance();
        Colonization colonizationById = controller.getColonizationById(colonization.getColonizationId());
        int totalDaysLeft = colonizationById.getTotalDaysLeft();
        instantGems.setText(adapter.getTextCostGems(BigDecimal.valueOf(totalDaysLeft)));

    }


    @Override
    public void onDayChanged(Date date){
        // The views are touched, so the work is posted to the UI thread.
        GameEngineController.runOnUiThread(() -> {
            Colonization colonization = ColoniesController.getInstance().getColonizationById(colonizationId);
            // Nothing to update when neither a colony was captured nor a colonization is still
            // found, as in message mode.
            if (colony == null && colonization == null) {
                return;
            }

            // While the colonization still exists, only the stage, days and gem price are
            // refreshed.
            if (colonization != null) {
                setupStageViews(colonization);
            }else {
                // The colonization is gone, so the dialog switches to result mode, as in
                // onCreateView.
                buildInstantLayout.setVisibility(View.GONE);
                tableColonization.setVisibility(View.GONE);

                resultColonization.setVisibility(View.VISIBLE);
                String text = "";
                if(colony != null){
                    // The colony is looked up again by id so that its current colonized state
                    // decides the text.
                    Colony colonyById = ColoniesController.getInstance().getColonyById(colony.getId());
                    if(colonyById.isColonized()){
                        text = GameEngineController.getContext().getResources().getString(R.string.colonization_success);
                    }else {
                        text = GameEngineController.getContext().getResources().getString(R.string.colonization_fail);
                    }
                }else {
                    text = GameEngineController.getContext().getResources().getString(R.string.colonization_success);
                }
                resultColonization.setText(text);

            }
        });
    }
}
