/*
 * Shows a dialog for hiring people of one population segment and charging gold for them.
 * onCreateView reads the segment type and a starting count from the arguments, then
 * configureViewsWithType builds the views. The quantity field pushes each edit into a
 * ResourceCostAdapter, which holds the per-unit gold cost and supplies the total price and the
 * maximum count. The hire button sends that total to GemsInstantController, and its callback adds
 * the people, fires a PopulationUpdated update and advances a hiring mission. onDayChanged
 * refreshes the quantity text on the UI thread while the dialog is attached.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.PopulationFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

public class PopulationDraftDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Shared by every listener in configureViewsWithType; the hire button reads the count and
     * total gold price from it, and the max button reads the affordable maximum from it.
     */
    private ResourceCostAdapter adapter;
    private OpenSansEditText quantity;
    private ImageView typeBuildImage;
    private RecyclerView resourceRecView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        View view = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_population_draft, true);

        // When the base view could not be built or no arguments were passed, the dialog closes
        // itself and returns no view.
        if (view == null || bundle == null) {
            dismiss();
            return null;
        }

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.hire);

        String typeName = BundleUtil.getType(bundle);
        PopulationSegmentType type = IndustryType.getPopulation(typeName);

        // A missing "messageInt" entry falls back to 1, so the field never starts empty.
        int startEmployment = bundle.getInt("messageInt", 1);
        BigDecimal empY = new BigDecimal(startEmployment);
        configureViewsWithType(type, view, empY);

        setInputMethodManager(view, R.id.constraint);

        return view;
    }

    private void configureViewsWithType(PopulationSegmentType type, View view, BigDecimal defaultCount) {
        resourceRecView = (RecyclerView) view.findViewById(R.id.resourceRecView);
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) resourceRecView.getLayoutParams();
        // The negative top margin scales with screen height: for a 1400 px screen it is -40 px,
        // which pulls the cost list up.
        marginLayoutParams.topMargin = -DisplayMetricsHelper.screenHeight / 35;
        adapter = new ResourceCostAdapter(getContext());

        typeBuildImage = (ImageView) view.findViewById(R.id.typeDraftImage);
        typeBuildImage.setImageResource(IconFactory.getStatisticPopulation(type));

        OpenSansTextView typeName = (OpenSansTextView)
                view.findViewById(R.id.typeName);
        typeName.setText(StringsFactory.getPopulationTitle(type));

        ImageButton maxQuantityButton = (ImageButton)
                view.findViewById(R.id.maxQuantity);

        quantity = (OpenSansEditText) view.findViewById(R.id.quantity);
        // Clearing the transformation method makes the field show its text as typed, without any
        // masking.
        quantity.setTransformationMethod(null);

        // The per-unit gold cost for this segment is the only resource the adapter lists.
        adapter.addResource(OtherResourceType.GOLD, new PopulationFactory().getGoldCost(type).doubleValue());

        adapter.setRecyclerView(resourceRecView);
        adapter.notifyDataSetChanged();

        final PlayerCountry playerCountry = PlayerCountry.getInstance();
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // The count is read at click time, so it reflects the last edit; a zero or
                // negative count just closes the dialog.
                final BigDecimal count = adapter.getCount();
                if (count.compareTo(BigDecimal.ZERO) > 0) {
                    // Only the total gold price is passed on for payment
                    ResourceCostAdapter goldCost = new ResourceCostAdapter(1);
                    // getGoldPrice gives the total for the current count, not the unit cost, so
                    // the payment adapter holds one summed entry.
                    goldCost.addResource(OtherResourceType.GOLD, adapter.getGoldPrice());
                    GemsInstantController.getInstance()
                            .buyResourceOnGems(goldCost, () -> {
                                KievanLog.user("PopulationDraftDialog -> ordered " +
                                        count + " of " + String.valueOf(type));

                                playerCountry.addResourcesByType(type, count);
                                UpdatesListener.update(PopulationUpdated.class);

                                // Only SPIES counts toward HIRE_SPIES; every other segment is
                                // credited to HIRE_SABOTEURS. longValue drops any fraction, so a
                                // count of 2.7 counts as 2.
                                if (type.equals(PopulationSegmentType.SPIES)) {
                                    MissionsController.getInstance().updateMission(MissionType.HIRE_SPIES,
                                            MissionType.HIRE_SPIES.toString(), count.longValue());
                                } else {
                                    MissionsController.getInstance().updateMission(MissionType.HIRE_SABOTEURS,
                                            MissionType.HIRE_SABOTEURS.toString(), count.longValue());
                                }

                                dismiss();
                            });

                } else
                    dismiss();
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            public void afterTextChanged(Editable s) {
                // Keeps the adapter's count and the shown gold total in step with every keystroke.
                adapter.setCount(quantity.getTextDecimal());
                adapter.notifyDataSetChanged();
            }
        });

        maxQuantityButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                quantity.setText(adapter.maxAmountCount());
                // Puts the cursor after the filled-in maximum so further typing appends to it.
                quantity.setSelection(quantity.length());
            }
        });

        // This runs after the text listener is attached, so the listener fires and sets the
        // adapter's starting count to this default.
        quantity.setText(defaultCount);
    }

    @Override
    public void onDayChanged(Date date) {
        // Day ticks can arrive after the dialog has left its activity, so they are ignored then.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        GameEngineController.runOnUiThread(() -> {
            // The view may not be built yet when the first tick arrives, so the null check guards
            // that case.
            if (quantity == null) {
                return;
            }
            quantity.updateText();
        });
    }
}
