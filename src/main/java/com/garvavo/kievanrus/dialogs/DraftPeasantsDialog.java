/*
 * onCreateView first checks the arguments and the army's maintenance, then builds the rows. A text
 * watcher on the quantity calls updateCount, which keeps the cost adapter, the queue days, the
 * upkeep and the yes label in step with the typed count. The max button fills in the quantity, and
 * the yes button either opens the draft buildings or pays and queues the units. updateCount reads
 * fields that configureViewsWithType sets, so the default quantity is set only after all of them
 * exist.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.TextChangedListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansEditText;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Drafts units of one type from the warriors: the cost (warriors and munitions) is paid at once,
 * through GemsInstantController for any shortfall, and the units join the draft queue of
 * DraftController.
 */
public class DraftPeasantsDialog extends BaseCloseableDialog {

    /**
     * Parsed from the arguments before configureViewsWithType, which reads it in every row.
     */
    private ArmyUnitType type;
    /**
     * Starts with the cost of one unit, and setCount scales it. It also supplies the max by stock
     * and is what buyResourceOnGems pays from.
     */
    private ResourceCostAdapter adapter;
    private OpenSansEditText quantity;
    private OpenSansTextView messageView;
    private OpenSansTextView daysView;
    private OpenSansTextView maintenanceCost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Only outside the main tutorial can the dialog be closed with back or a tap outside.
        boolean cancelable = InteractiveController.getInstance().getStep() == 0;
        View view = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_draft_warrior, cancelable);
        // A missing view or missing arguments close the dialog at once.
        if (view == null || args == null) {
            dismiss();
            return null;
        }

        // An unpaid army opens the desertion dialog instead, as for mercenaries.
        if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() < -30) {
            // The worse case is checked first. At -31 days the MASSIVE_DESERTION variant opens;
            // from -30 to 0 the next check opens MAINTENANCE. Either way the dialog dismisses
            // itself and returns no view.
            GameEngineController.onEvent(EventType.DESERTION_ARMY,
                    new BundleUtil().type(DesertionDialogType.MASSIVE_DESERTION.name()).get());
            dismiss();
            return null;
        }
        if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= 0) {
            GameEngineController.onEvent(EventType.DESERTION_ARMY,
                    new BundleUtil().type(DesertionDialogType.MAINTENANCE.name()).get());
            dismiss();
            return null;
        }

        setCancelable(cancelable);
        getDialog().setCanceledOnTouchOutside(cancelable);
        setTextButton(R.string.hire);

        // Must be set before configureViewsWithType, which reads it throughout.
        type = ArmyUnitType.fromString(BundleUtil.getType(args));
        configureViewsWithType(view);
        setInputMethodManager(view, R.id.constraint);
        // The tutorial's draft steps work on this dialog's quantity and yes button.
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes itself while a dismiss-army dialog is open.
        if (!((BaseActivity) GameEngineController.getContext()).isNoFragment(EventType.DISMISS_ARMY)) {
            dismiss();
        }
    }

    /**
     * Fills the fixed rows (time, power, upkeep, health) and wires the listeners. It also sets
     * messageView, daysView, maintenanceCost, adapter and quantity, which updateCount reads.
     */
    private void configureViewsWithType(View view) {
        final PlayerCountry playerCountry = PlayerCountry.getInstance();

        View layoutTime = view.findViewById(R.id.layoutTime);
        ((OpenSansTextView) layoutTime.findViewById(R.id.stringTitle)).setText(R.string.dialog_construction_time);
        ((ImageView) layoutTime.findViewById(R.id.stringIcon)).setImageResource(R.drawable.ic_timer);
        daysView = layoutTime.findViewById(R.id.stringCount);

        View layoutPower = view.findViewById(R.id.layoutPower);
        ((OpenSansTextView) layoutPower.findViewById(R.id.stringTitle)).setText(R.string.draft_power);
        ((ImageView) layoutPower.findViewById(R.id.stringIcon)).setImageResource(R.drawable.ic_small_power);
        // Strength per unit, rounded to one decimal half up, e.g. 12.35 becomes 12.4.
        NumberHelp.setRoundText(layoutPower.findViewById(R.id.stringCount), playerCountry.getArmyUnitByType(type)
                .getStrengthWithLevelAndOfficers().setScale(1, RoundingMode.HALF_UP));

        View layoutMaintenance = view.findViewById(R.id.layoutMaintenance);
        ((OpenSansTextView) layoutMaintenance.findViewById(R.id.stringTitle))
                .setText(GameEngineController.getString(R.string.desertion_content_per_day).concat(":"));
        ((ImageView) layoutMaintenance.findViewById(R.id.stringIcon)).setImageResource(R.drawable.ic_toolbar_money);
        maintenanceCost = layoutMaintenance.findViewById(R.id.stringCount);

        View layoutHealth = view.findViewById(R.id.layoutHeal);
        ((OpenSansTextView) layoutHealth.findViewById(R.id.stringTitle)).setText(R.string.title_health);
        ((ImageView) layoutHealth.findViewById(R.id.stringIcon)).setImageResource(R.drawable.ic_health);
        ((OpenSansTextView) layoutHealth.findViewById(R.id.stringCount)).setText(String.valueOf(ArmyUnitFactory.getHealthByType(type)));

        ((ImageView) view.findViewById(R.id.typeDraftImage)).setImageResource(IconFactory.getResourceAttack(type));
        ((OpenSansTextView) view.findViewById(R.id.typeName)).setText(StringsFactory.getDraftTitle(type));

        messageView = view.findViewById(R.id.infoMessage);
        messageView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // A tap on the info message opens this type's draft buildings and closes the
                // dialog.
                UpdatesListener.onResourceClicked(ArmyBuildingFactory.getDraftBuildings(type), false);
                dismiss();
            }
        });

        adapter = new ResourceCostAdapter(getContext());
        adapter.addResource(ArmyUnitFactory.costBuild(type));
        adapter.setRecyclerView((RecyclerView) view.findViewById(R.id.resourceRecView));

        quantity = view.findViewById(R.id.quantity);
        // With no transformation method the digits show exactly as typed.
        quantity.setTransformationMethod(null);
        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // The watcher can fire after the fragment is detached; returning early keeps
                // updateCount from touching its views then.
                if (!isAdded()) {
                    return;
                }
                updateCount(quantity.getTextDecimal());
            }
        });

        ImageButton maxQuantity = view.findViewById(R.id.maxQuantity);
        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // As many as both the stock and the free places allow.
                BigInteger byResources = adapter.maxAmountCount().toBigInteger();
                // The smaller of the two limits, never below zero. Stock for 40.7 units truncates
                // to 40; with 25 free places the field gets 25, and a negative limit gives 0.
                BigInteger maxAllowed = playerCountry.getArmyUnitMaxAllowedByType(type, false);
                quantity.setText(new BigDecimal(byResources.min(maxAllowed).max(BigInteger.ZERO)));
                quantity.setSelection(quantity.length());
            }
        });

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Approves the tutorial step before either branch runs; uiLoaded(null) at the end
                // runs in every branch, including the ones that dismiss.
                InteractiveController.getInstance().approveAction();
                final BigDecimal count = quantity.getTextDecimal();
                // Over the free places the draft buildings open instead, as for mercenaries.
                if (count.toBigInteger().compareTo(playerCountry.getArmyUnitMaxAllowedByType(type, false)) > 0) {
                    // A count above the free places, e.g. 30 with 25 free, opens the draft
                    // buildings instead of paying.
                    UpdatesListener.onResourceClicked(ArmyBuildingFactory.getDraftBuildings(type), false);
                    dismiss();
                } else if (count.compareTo(BigDecimal.ZERO) > 0) {
                    // Zero or negative counts do nothing. Queueing and the refresh happen only
                    // inside the callback given to buyResourceOnGems, with the adapter carrying
                    // the scaled cost.
                    GemsInstantController.getInstance().buyResourceOnGems(adapter, () -> {
                        KievanLog.user("DraftPeasantsDialog -> ordered " + count + " of " + type);
                        DraftController.getInstance().addToQueue(type, count);
                        UpdatesListener.update(ArmyUnitUpdated.class);
                        dismiss();
                    });
                }
                InteractiveController.getInstance().uiLoaded(null);
            }
        });

        // After the listeners, so the default text is handled by the watcher.
        quantity.setDefaultTextOne();
    }

    /**
     * Cost, days in the queue, maintenance and limit label for count units.
     */
    private void updateCount(BigDecimal count) {
        // Called by the watcher on every edit of the quantity.
        messageView.setText(StringsFactory.getDraftInfoSpanned(type, count), TextView.BufferType.SPANNABLE);
        adapter.setCount(count);
        adapter.notifyDataSetChanged();
        // Rounded up with at least one day, as DraftController.addToQueue counts a new order.
        BigDecimal days = DraftController.getInstance().calculateDays(ArmyUnitFactory.costBuild(type).getTime(),
                count.toBigInteger()).setScale(0, RoundingMode.UP).max(BigDecimal.ONE);
        // The days are rounded up and are never below one, e.g. 2.1 shows as 3 and 0 shows as 1.
        daysView.setText(NumberHelp.get(days));
        // Upkeep per unit times the count, e.g. 3 per unit for 20 units shows 60.
        maintenanceCost.setText(NumberHelp.getSmallerRound(new BigDecimal(ArmyUnitFactory.getMaintenanceCost(type)).multiply(count)));
        // Uses the same comparison as the yes button, so any count shown with not_enough_limit
        // opens the buildings when tapped.
        if (count.toBigInteger().compareTo(PlayerCountry.getInstance().getArmyUnitMaxAllowedByType(type, false)) > 0) {
            yesButton.setText(R.string.not_enough_limit);
        } else {
            yesButton.setText(R.string.hire);
        }
    }
}
