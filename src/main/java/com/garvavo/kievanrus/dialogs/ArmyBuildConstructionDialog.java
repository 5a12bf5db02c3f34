/*
 * Lets the player order a quantity of one army building type, named in the arguments, either
 * through the regular build queue or instantly for gems. onCreateView resolves the type, and
 * configureViewsWithType binds the views, the ResourceCostAdapter and the listeners. Each change
 * to the quantity text recalculates resource costs, build days and the instant gem price through
 * the adapter and ArmyBuildingController. Forges are capped by PlayerCountry's maximum available
 * forges, and when that maximum is zero only a disabled maximum button is shown. The dialog also
 * works with InteractiveController tutorial steps and refreshes the quantity on each game day
 * change.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.util.Date;

import static com.garvavo.kievanrus.enums.EventType.CANCEL_BUILD;
import static com.garvavo.kievanrus.enums.EventType.INSTANT_BUILD;

public class ArmyBuildConstructionDialog extends BaseCloseableDialog implements OnDayChanged {
    private Context context;
    private NewsTextView instantGems;
    private ResourceCostAdapter adapter;
    private OpenSansButton buildButton;
    private OpenSansTextView days;
    private OpenSansTextView messageView;
    private ImageView typeDraftImage;
    private ImageButton maxQuantity;
    private OpenSansEditText quantity;
    private LinearLayout buildInstantLayout;


    /**
     * Closes itself when BaseActivity reports that an INSTANT_BUILD or CANCEL_BUILD fragment is
     * showing, then hands the dialog to the tutorial back-press handling.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (context instanceof BaseActivity) {
            if (!((BaseActivity) context).isNoFragment(INSTANT_BUILD) || !((BaseActivity) context).isNoFragment(CANCEL_BUILD)) {
                dismiss();
            }
            ((BaseActivity) context).onBackPressedForTutorialDialog(getDialog());
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // At tutorial step 0 the flag is true, so the dialog can be cancelled by back press or an
        // outside touch. At any other step it cannot.
        boolean disableCloseDialogButton = InteractiveController.getInstance().getStep() == 0;
        Bundle bundle = getArguments();
        View v = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_army_build, disableCloseDialogButton);
        if (v == null || bundle == null) {
            dismiss();
            return null;
        }
        context = GameEngineController.getContext();

        setCancelable(disableCloseDialogButton);
        getDialog().setCanceledOnTouchOutside(disableCloseDialogButton);

        closeDialog.setVisibility(View.VISIBLE);
        // The building type comes from the type string stored in the arguments.
        ArmyBuildType type = ArmyBuildType.fromString(BundleUtil.getType(bundle));
        configureViewsWithType(type, v);
        // Registers the dialog's view tree with the tutorial controller. The build button later
        // calls uiLoaded(null) after an order is placed.
        InteractiveController.getInstance().uiLoaded((ViewGroup) v);
        setInputMethodManager(v, R.id.constraint);
        return v;
    }

    /**
     * Sets everything up for one building type. For a forge at its limit, it returns early and
     * attaches no listeners.
     */
    public void configureViewsWithType(ArmyBuildType type, View view) {
        View layoutTime = view.findViewById(R.id.layoutTime);
        ((OpenSansTextView) layoutTime.findViewById(R.id.stringTitle)).setText(R.string.dialog_construction_time);
        ((ImageView) layoutTime.findViewById(R.id.stringIcon)).setImageResource(R.drawable.ic_timer);
        days = layoutTime.findViewById(R.id.stringCount);
        adapter = new ResourceCostAdapter(getContext());
        messageView = view.findViewById(R.id.infoMessage);
        typeDraftImage = view.findViewById(R.id.typeDraftImage);
        typeDraftImage.setImageResource(IconFactory.getBuild(type));
        ((OpenSansTextView) view.findViewById(R.id.typeName)).setText(StringsFactory.getConstructionInfoTitle(type));
        maxQuantity = view.findViewById(R.id.maxQuantity);
        quantity = view.findViewById(R.id.quantity);
        // Clearing the transformation method shows the quantity exactly as typed.
        quantity.setTransformationMethod(null);
        buildInstantLayout = view.findViewById(R.id.buildInstantLayout);

        buildButton = view.findViewById(R.id.buildButton);
        buildButton.setText(R.string.build);
        instantGems = view.findViewById(R.id.instantGems);
        // Loads the cost list for the type. setCount later tells the adapter how many buildings it
        // should cost for.
        adapter.addResource(ArmyBuildingFactory.costBuild(type));
        RecyclerView resourceList = view.findViewById(R.id.resourceRecView);
        adapter.setRecyclerView(resourceList);
        adapter.notifyDataSetChanged();
        messageView.setText(StringsFactory.getConstructionInfoMessage(type));


        // With zero forges allowed, the instant column and divider are hidden and the disabled
        // button is centred across the parent. The days row is hidden too, and the method returns
        // before any listener or default quantity is set.
        if (type.equals(ArmyBuildType.FORGE) && PlayerCountry.getInstance().getMaxAvailableForgesAmount() == 0) {
            view.findViewById(R.id.viewConst2).setVisibility(View.GONE);
            view.findViewById(R.id.centerDivider).setVisibility(View.GONE);
            buildButton.setEnabled(false);
            buildButton.setText(R.string.army_construction_btn_title_maximum);
            ConstraintSet set = new ConstraintSet();
            set.clone((ConstraintLayout) view.findViewById(R.id.layoutWithNormal));
            set.connect(buildButton.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(buildButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            set.applyTo((ConstraintLayout) view.findViewById(R.id.layoutWithNormal));

            days.setVisibility(View.GONE);
            buildInstantLayout.setVisibility(View.GONE);
            return;
        }

        // Instant build works only for a positive quantity. The gem price is worked out from the
        // build days for that quantity. On payment, the buildings are added straight to the
        // player's army building, saved, and the draft fragment is refreshed.
        buildInstantLayout.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                BigDecimal count = quantity.getTextDecimal();
                if (count.compareTo(BigDecimal.ZERO) > 0) {
                    GemsInstantController.getInstance().instantOnGems(adapter.getCostGems(ArmyBuildingController.getInstance().calculateDays(type, count.toBigInteger())), () -> {
                        PlayerCountry.getInstance().getArmyBuildingByType(type).addBuildings(count.longValue());
                        GameEngineController.addUpdateToDB(PlayerCountry.getInstance().getArmyBuildingByType(type));
                        UpdatesListener.updateFrag(DraftBuildFragment.class);
                        if (type.equals(ArmyBuildType.FORGE)) {
                            // Forges also change unit building time, so it is recalculated after
                            // forges are added instantly.
                            DraftController.getInstance().updateUnitBuildingTime();
                        }
                        dismiss();
                    });
                }
            }
        });
        buildButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Approves the tutorial action on every tap, before the quantity is checked.
                InteractiveController.getInstance().approveAction();
                BigDecimal count = quantity.getTextDecimal();
                if (count.compareTo(BigDecimal.ZERO) > 0) {
                    // buyResourceOnGems works with the adapter's cost list. Its callback queues
                    // the buildings with the build-time controller instead of adding them at once.
                    GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                        ArmyBuildingController.getInstance().addBuildingToQueue(type, count.toBigInteger());
                        UpdatesListener.updateFrag(DraftBuildFragment.class);
                        KievanLog.user("ArmyBuildConstructionDialog -> ordered " + count + " of " + type );
                        InteractiveController.getInstance().uiLoaded(null);
                        dismiss();
                    });
                }
            }
        });
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                BigDecimal countBigD = quantity.getTextDecimal();
                // Forge quantities above the maximum are rewritten to the maximum. Setting the
                // text triggers this listener again, but with a maximum of 3 a typed 5 becomes 3,
                // and the second pass finds 3 not above 3 and goes on normally.
                if (type.equals(ArmyBuildType.FORGE)) {
                    BigDecimal maxForges = new BigDecimal(String.valueOf(PlayerCountry.getInstance().getMaxAvailableForgesAmount()));
                    if (countBigD.compareTo(maxForges) > 0) {
                        quantity.setText(maxForges);
                        countBigD = maxForges;
                    }
                }
                adapter.setCount(countBigD);
                adapter.notifyDataSetChanged();
                // Build days depend on the whole-number part of the quantity. The same value sets
                // the days label and the instant gem price.
                BigDecimal daysT = ArmyBuildingController.getInstance().calculateDays(type, countBigD.toBigInteger());
                NumberHelp.setRoundText(days, daysT);
                instantGems.setText(adapter.getTextCostGems(daysT));
            }
        });
        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Fills in the adapter's maximum count, capped by the forge limit for forges, and
                // puts the cursor at the end of the text.
                BigDecimal maxAmount = adapter.maxAmountCount();
                if (type.equals(ArmyBuildType.FORGE)) {
                    BigDecimal maxForges = new BigDecimal(PlayerCountry.getInstance().getMaxAvailableForgesAmount());
                    if (maxAmount.compareTo(maxForges) > 0) {
                        maxAmount = maxForges;
                    }
                }
                quantity.setText(maxAmount);
                quantity.setSelection(quantity.length());
            }
        });
        // Runs last, after the text listener is attached, so any text it sets goes through the
        // forge cap and the cost update.
        quantity.setDefaultTextOne();
    }


    @Override
    public void onDayChanged(Date newDate) {
        // Day changes can arrive after the dialog is detached, and nothing should touch its views
        // then.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // The view update is posted to the UI thread. quantity is null when onCreateView returned
        // early, so the null check skips the update in that case.
        GameEngineController.runOnUiThread(() -> {
            if (quantity != null) {
                quantity.updateText();
            }
        });
    }
}
