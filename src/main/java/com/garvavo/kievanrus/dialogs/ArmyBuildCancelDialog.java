/*
 * Confirmation dialog for cancelling the queued units of one army building type. It shows the
 * stone and wood that would be refunded, computed as 70% of the per-unit cost times the queued
 * amount. The amount first comes from the "Amount" argument. After that, each calendar day change
 * reads it again from the building queue and redraws the refund, or zeros it and disables
 * confirming once nothing is queued. Confirming advances the building controller to the current
 * date, removes that amount from the queue and tells the host context. The resource icons forward
 * to the host's resource handler.
 */
package com.garvavo.kievanrus.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.interfaces.ArmyBuildingBuilt;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.ResourceClickListener;
import com.garvavo.kievanrus.models.ArmyBuilding;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.OpenSansButton;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigInteger;
import java.util.Date;

public class ArmyBuildCancelDialog extends BaseCloseableDialog implements CalendarOnDayChangedListener {
    /**
     * Set in onCreateView. It stays null until then, which onDayChanged checks for.
     */
    private ArmyBuildType type;
    private BigInteger amount;
    private OpenSansTextView stone;
    private OpenSansTextView wood;
    private OpenSansButton yesButton;

    @Override
    public void onResume() {
        super.onResume();
        // The day listener is only active between resume and view destruction, so the refund
        // display is not refreshed while the view is gone.
        CalendarController.getInstance().addOnDayChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CalendarController.getInstance().removeOnDayChangedListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // At step 0 the dialog can be closed with back or an outside tap. At any other step both
        // are disabled and the base view is built with false as its last argument.
        if (InteractiveController.getInstance().getStep() == 0) {
            view = super.onCreateView(inflater, "large", R.layout.dialog_army_build_cancel, true);
            // A null base view means there is nothing to show, so the dialog closes itself
            // straight away.
            if (view == null) {
                dismiss();
                return null;
            }
            setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        } else {
            view = super.onCreateView(inflater, "large", R.layout.dialog_army_build_cancel, false);
            if (view == null) {
                dismiss();
                return null;
            }
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }

        // The amount arrives as a decimal string. A missing or non-numeric value makes the
        // BigInteger constructor throw.
        amount = new BigInteger(getArguments().getString("Amount"));
        type = (ArmyBuildType) getArguments().getSerializable("ArmyBuildType");
        configureViewsWithType(type, view);
        InteractiveController.getInstance().uiLoaded((ViewGroup) view);

        return view;
    }

    public void configureViewsWithType(ArmyBuildType type, View view) {
        stone = (OpenSansTextView) view.findViewById(R.id.stoneNeeded);
        wood = (OpenSansTextView) view.findViewById(R.id.woodNeed);
        ImageView resourceWoodIcon = (ImageView) view.findViewById(R.id.resourceWoodIcon);
        ImageView resourceRockIcon = (ImageView) view.findViewById(R.id.resourceRockIcon);

        ArmyBuilding armyBuilding = PlayerCountry.getInstance().getArmyBuildingByType(type);

        // Cancelling refunds 70% of the resources spent
        BigInteger stoneTotal = amount.multiply(armyBuilding.getStoneNeededAmount()).multiply(new BigInteger("70"))
                .divide(new BigInteger("100"));
        // Multiplying before dividing means the result is truncated once. For example, 3 units at
        // 10 stone give 3*10*70/100 = 21, and 1 unit at 5 stone gives 350/100 = 3.
        stone.setText("+".concat(String.valueOf(stoneTotal)));
        stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

        BigInteger woodTotal = amount.multiply(armyBuilding.getWoodNeededAmount()).multiply(new BigInteger("70"))
                .divide(new BigInteger("100"));
        wood.setText("+".concat(String.valueOf(woodTotal)));
        wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));

        OpenSansButton noButton = (OpenSansButton) view.findViewById(R.id.noButton);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        yesButton = (OpenSansButton) view.findViewById(R.id.yesButton);
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                ArmyBuildingController buildingController = GameEngineController.getInstance().getArmyBuildingController();
                Date date = CalendarController.getInstance().getCurrentDateTime();
                // Runs the controller's day step for the current date-time before removing units,
                // so the removal works on a queue brought up to that moment.
                buildingController.dayChangedEvent(date);
                KievanLog.user("DraftCancelPeasantsDialog -> ordered " + amount + " of " + type);
                // Removes the amount shown in the dialog. That amount may have been refreshed by
                // onDayChanged since the dialog opened.
                buildingController.removeUnitsFromQueue(type, String.valueOf(amount));
                Context context = GameEngineController.getContext();
                // Only a host context that implements ArmyBuildingBuilt is told about the change;
                // any other context is skipped.
                if (context instanceof ArmyBuildingBuilt) {
                    ((ArmyBuildingBuilt) context).built();
                }
                dismiss();
            }
        });

        resourceWoodIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (GameEngineController.getContext() instanceof ResourceClickListener) {
                   ((ResourceClickListener) GameEngineController.getContext()).onResourceClicked(null,
                           FossilBuildingType.SAWMILL, null, null);
                }

                // Runs after the resource handler, whether or not the context accepted the click.
                delayedReset();
            }
        });


        resourceRockIcon.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (GameEngineController.getContext() instanceof ResourceClickListener) {
                    ((ResourceClickListener) GameEngineController.getContext()).onResourceClicked(null,
                            FossilBuildingType.QUARRY, null, null);
                }

                delayedReset();
            }
        });

    }

    private void setZeroValues(OpenSansTextView stone, OpenSansTextView wood) {
        stone.setText("0");
        stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        wood.setText("0");
        wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGrey));
        // With nothing queued, confirming is disabled so an empty amount cannot be removed.
        yesButton.setEnabled(false);
    }

    /**
     * Calendar callbacks touch views here, so the work is posted to the UI thread. This assumes
     * the game context is an Activity.
     */
    @Override
    public void onDayChanged(Date date) {
        ((Activity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a day change that arrives before onCreateView has set the type.
                if (type == null) return;
                // Reads the live queue count, replacing the amount from the arguments.
                amount = ArmyBuildingController.getInstance().getArmyBuildingQueueItemsByType(type);
                ArmyBuilding armyBuilding = PlayerCountry.getInstance().getArmyBuildingByType(type);

                BigInteger stoneTotal = amount.multiply(armyBuilding.getStoneNeededAmount()).multiply(new BigInteger("70"))
                        .divide(new BigInteger("100"));
                BigInteger woodTotal = amount.multiply(armyBuilding.getWoodNeededAmount()).multiply(new BigInteger("70"))
                        .divide(new BigInteger("100"));

                // Only a positive amount shows a "+" refund in green; zero falls back to grey
                // zeros.
                if (amount.compareTo(BigInteger.ZERO) > 0) {
                    stone.setText("+".concat(String.valueOf(stoneTotal)));
                    stone.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
                    wood.setText("+".concat(String.valueOf(woodTotal)));
                    wood.setTextColor(ContextCompat.getColor(GameEngineController.getContext(), R.color.colorDarkGreen));
                } else {
                    setZeroValues(stone, wood);
                }
            }
        });
    }
}
