/*
 * Lets the player hire mercenaries of one unit type for gold. Before any view is built,
 * onCreateView checks the army's maintenance days left and raises a desertion event instead of
 * opening when they are used up. Otherwise configureViewsWithType fills the power, maintenance and
 * health rows and a gold cost list, then wires the quantity field. Each edit updates the info
 * text, the adapter count, the maintenance total and the button label. Confirming either redirects
 * to the draft buildings when the count exceeds the allowed maximum, or hands the cost adapter to
 * buyResourceOnGems with a callback that adds the units. onDayChanged refreshes the field through
 * updateText.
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
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.IconFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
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
import java.util.Date;

public class DraftMercenariesDialog extends BaseCloseableDialog implements OnDayChanged {

    private ArmyUnitType type;
    /**
     * Gold cost list for one unit; its count follows the typed quantity so the shown total scales
     * with it.
     */
    private ResourceCostAdapter adapter;
    private ImageView typeDraftImage;
    private OpenSansEditText quantity;
    private OpenSansTextView messageView;
    private OpenSansTextView unitPower;
    private OpenSansTextView desertionCost;
    private OpenSansTextView healthCount;

    @Override
    public void onResume() {
        super.onResume();
        BaseActivity activity = (BaseActivity) GameEngineController.getContext();
        // The hire dialog closes on resume if a dismiss-army fragment is present.
        if (!activity.isNoFragment(EventType.DISMISS_ARMY)) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Bundle args = getArguments();

        View view = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_draft_warrior, true);

        if (view == null || args == null) {
            dismiss();
            return null;
        }

        // The order of checks matters because -31 satisfies both: -31 gives massive desertion,
        // while -5 or 0 gives maintenance desertion, and only 1 or more opens the dialog.
        if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() < -30) {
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

        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        setTextButton(R.string.hire);

        type = ArmyUnitType.fromString(BundleUtil.getType(args));

        configureViewsWithType(type, view);
        setInputMethodManager(view, R.id.constraint);

        return view;
    }

    public void configureViewsWithType(final ArmyUnitType type, View view) {
        final PlayerCountry playerCountry = PlayerCountry.getInstance();

        // The time row of the shared layout is hidden in this dialog.
        view.findViewById(R.id.layoutTime).setVisibility(View.GONE);

        // All three rows reuse the ids stringTitle, stringIcon and stringCount, so each lookup is
        // scoped to its own row view.
        View layoutPower = view.findViewById(R.id.layoutPower);
        OpenSansTextView stringTitle = layoutPower.findViewById(R.id.stringTitle);
        stringTitle.setText(R.string.draft_power);
        ImageView stringIcon = layoutPower.findViewById(R.id.stringIcon);
        stringIcon.setImageResource(R.drawable.ic_small_power);
        unitPower = layoutPower.findViewById(R.id.stringCount);


        View layoutMaintenance = view.findViewById(R.id.layoutMaintenance);
        stringTitle = layoutMaintenance.findViewById(R.id.stringTitle);
        stringTitle.setText(GameEngineController.getString(R.string.desertion_content_per_day).concat(":"));
        stringIcon = layoutMaintenance.findViewById(R.id.stringIcon);
        stringIcon.setImageResource(R.drawable.ic_toolbar_money);
        desertionCost = layoutMaintenance.findViewById(R.id.stringCount);

        View layoutHealth = view.findViewById(R.id.layoutHeal);
        stringTitle = layoutHealth.findViewById(R.id.stringTitle);
        stringTitle.setText(R.string.title_health);
        stringIcon = layoutHealth.findViewById(R.id.stringIcon);
        stringIcon.setImageResource(R.drawable.ic_health);
        healthCount = layoutHealth.findViewById(R.id.stringCount);

        adapter = new ResourceCostAdapter(getContext());
        messageView = view.findViewById(R.id.infoMessage);
        // Tapping the info text opens the draft buildings for this type and closes the dialog.
        messageView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                UpdatesListener.onResourceClicked(ArmyBuildingFactory.getDraftBuildings(type), false);
                dismiss();
            }
        });

        typeDraftImage = view.findViewById(R.id.typeDraftImage);
        typeDraftImage.setImageResource(IconFactory.getResourceAttack(type));
        // Strength is rounded to one decimal with HALF_UP, so 12.35 shows as 12.4.
        NumberHelp.setRoundText(unitPower, playerCountry.getArmyUnitByType(type).getStrengthWithLevelAndOfficers()
                .setScale(1, RoundingMode.HALF_UP));
        ImageButton maxQuantity = view.findViewById(R.id.maxQuantity);
        quantity = view.findViewById(R.id.quantity);
        quantity.setTransformationMethod(null);
        OpenSansTextView typeName = view.findViewById(R.id.typeName);

        healthCount.setText(String.valueOf(ArmyUnitFactory.getHealthByType(type)));
        // Starts at the cost of one unit; the field listener later replaces it with the total for
        // the typed count.
        desertionCost.setText(NumberHelp.get(Double.valueOf(ArmyUnitFactory.getMaintenanceCost(type))));


        typeName.setText(StringsFactory.getDraftTitle(type));
        adapter.addResource(OtherResourceType.GOLD,
                ArmyUnitFactory.getMercenaryGoldCostForType(type));
        adapter.setRecyclerView((RecyclerView) view.findViewById(R.id.resourceRecView));

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Only the integer part is checked against the allowed maximum. A count above it
                // redirects to the buildings, a positive count within it buys, and zero or less
                // does nothing and leaves the dialog open.
                final BigDecimal count = quantity.getTextDecimal();
                if (count.toBigInteger().compareTo(playerCountry.getArmyUnitMaxAllowedByType(type, false)) > 0) {
                    UpdatesListener.onResourceClicked(ArmyBuildingFactory.getDraftBuildings(type), false);
                    dismiss();
                } else if (count.compareTo(BigDecimal.ZERO) > 0) {
                    GemsInstantController.getInstance().buyResourceOnGems(
                            adapter,
                            () -> {
                                // This callback runs after the gem purchase step: it adds the
                                // units, notifies ArmyUnitUpdated listeners, then closes.
                                KievanLog.user("DraftMercenariesDialog -> ordered " + count + " of " + type);
                                playerCountry.addArmyUnitByType(type, count);
                                UpdatesListener.update(ArmyUnitUpdated.class);
                                dismiss();
                            }
                    );
                }
            }
        });

        quantity.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!isAdded()) {
                    // The dialog is dismissed only while a fragment manager is still available.
                    if (getFragmentManager() != null) {
                        dismiss();
                    }
                } else {
                    BigDecimal count = quantity.getTextDecimal();
                    messageView.setText(StringsFactory.getDraftInfoSpanned(type, count),
                            TextView.BufferType.SPANNABLE);
                    adapter.setCount(count);
                    adapter.notifyDataSetChanged();
                    // The total is the per-unit cost times count, for example 2 per day × 15 units
                    // = 30.
                    desertionCost.setText(
                            NumberHelp.getSmallerRound(
                                    new BigDecimal(ArmyUnitFactory.getMaintenanceCost(type)).multiply(count)
                            )
                    );
                    // The label uses the same integer test as confirm, so "not enough limit" shows
                    // exactly when a tap would redirect.
                    if (count.toBigInteger().compareTo(playerCountry.getArmyUnitMaxAllowedByType(type, false)) > 0) {
                        yesButton.setText(R.string.not_enough_limit);
                    } else {
                        yesButton.setText(R.string.hire);
                    }
                }
            }
        });

        maxQuantity.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Fills the field with the smaller of the unit limit and what the budget buys.
                // Example: budget 1000 at 30 gold each gives 33.3333, cut to 33; with a limit of
                // 50 the field gets 33.
                BigInteger maxAllowed = playerCountry.getArmyUnitMaxAllowedByType(type, false);
                BigInteger maxByGold = BigDecimal.valueOf(
                        playerCountry.getMainResources().getBudget().doubleValue()
                )
                        .divide(
                                BigDecimal.valueOf(
                                        ArmyUnitFactory.getMercenaryGoldCostForType(type)
                                ),
                                4, RoundingMode.HALF_DOWN
                        )
                        .toBigInteger();
                if (maxAllowed.compareTo(maxByGold) > 0) {
                    quantity.setText(new BigDecimal(maxByGold));
                } else {
                    quantity.setText(new BigDecimal(maxAllowed));
                }
                // Moves the cursor to the end of the new number.
                quantity.setSelection(quantity.length());
            }
        });

        // This runs last, after the listener is attached, so any text it sets passes through
        // afterTextChanged.
        quantity.setDefaultTextOne();
    }

    @Override
    public void onDayChanged(final Date newDate) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        GameEngineController.runOnUiThread(() -> {
            // quantity stays null when onCreateView returned early, for example on desertion, so
            // the refresh is skipped.
            if (quantity == null) {
                return;
            }
            quantity.updateText();
        });
    }
}
