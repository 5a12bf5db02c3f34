/*
 * Shows one of three army situations chosen by the "type" argument: DESERTION, MAINTENANCE or
 * MASSIVE_DESERTION. For DESERTION, the first show computes deserters per unit type through
 * PlayerCountry and posts a desertion message unless an undecided one exists. It also lowers the
 * player's rating by an amount clamped between 0.1 and 1 and saves the result. The deserter map
 * goes into instance state so a re-created dialog shows the same numbers without repeating those
 * effects. MASSIVE_DESERTION pauses the calendar until onDestroyView. Every type shows the
 * maintenance gold cost, with a pay button calling payMaintenanceArmy and a dismiss button.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.DesertionAdapter;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DecisionType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.MainResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesertionDialog extends BaseDialog {

    private OpenSansTextView titleText;
    private OpenSansTextView description;
    private RecyclerView desertionRecView;
    private OpenSansTextView desertionCost;
    private DesertionAdapter adapter;

    /**
     * Set to false once an undecided desertion message is found and never set back to true within
     * this instance.
     */
    boolean sendMessage = true;
    private DesertionDialogType type;
    private static final String KEY_DESERTIERS = "desertiers";
    /**
     * Null means the deserters for this dialog have not been computed or restored yet;
     * onCreateView uses that to detect the first show.
     */
    private HashMap<ArmyUnitType, BigInteger> desertiers;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            dismiss();
            return null;
        }

        String typeName = BundleUtil.getType(bundle);
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no
        // DesertionDialogType constant.
        type = DesertionDialogType.valueOf(typeName);

        View parent;
        // The types share one layout; only the header image size differs, LARGE_62 for DESERTION
        // and LARGE_50 otherwise.
        if (type == DesertionDialogType.DESERTION) {
            parent = super.onCreateView(inflater, DialogImageType.LARGE_62, R.layout.dialog_desertion, true);
        } else {
            parent = super.onCreateView(inflater, DialogImageType.LARGE_50, R.layout.dialog_desertion, true);
        }


        if (parent == null) {
            dismiss();
            return null;
        }

        setTextButton(R.string.war_end_dialog_btn_title_dismiss, R.string.desertion_pay);


        titleText = parent.findViewById(R.id.titleText);
        description = parent.findViewById(R.id.description);
        desertionRecView = parent.findViewById(R.id.desertionRecView);
        desertionCost = parent.findViewById(R.id.desertionCost);

        if (type == DesertionDialogType.DESERTION) {
            titleText.setText(R.string.desertion);
            description.setVisibility(View.GONE);
            desertionRecView.setVisibility(View.VISIBLE);

            Context context = GameEngineController.getContext();

            GridLayoutManager manager = new GridLayoutManager(context, 1);

            manager.setAutoMeasureEnabled(false);
            desertionRecView.setLayoutManager(manager);


            // firstShow stays true only when neither the field nor the saved state supplied a map.
            // Only then are deserters computed, the message sent and the rating lowered, so these
            // happen once per desertion event.
            boolean firstShow = desertiers == null;
            if (firstShow && savedInstanceState != null) {
                // Matches the HashMap stored by onSaveInstanceState under the same key.
                desertiers = (HashMap<ArmyUnitType, BigInteger>) savedInstanceState.getSerializable(KEY_DESERTIERS);
                firstShow = desertiers == null;
            }
            if (firstShow) {
                desertiers = getDesertiers();
                sendDesertionMessage(desertiers);
            }

            // If no unit type lost anyone the dialog closes at once and returns no view.
            if (desertiers.size() > 0) {
                // Army listeners refresh after the deserters have been taken from the army.
                UpdatesListener.update(ArmyUnitUpdated.class);

                adapter = new DesertionAdapter(context, desertiers);
                desertionRecView.setAdapter(adapter);


                BigDecimal deserters = BigDecimal.ZERO;
                for (Map.Entry<ArmyUnitType, BigInteger> desertier : desertiers.entrySet()) {
                    deserters = deserters.add(new BigDecimal(desertier.getValue()));
                }

                if (firstShow) {
                    MainResources main = PlayerCountry.getInstance().getMainResources();
                    // Rating loss is deserters / 3000 at one decimal, then clamped to 0.1..1. For
                    // example 4500 gives 1.5, capped to 1.0. 1200 gives 0.4. 150 gives 0.05, which
                    // HALF_EVEN rounds to 0.0 and the floor lifts to 0.1.
                    main.setRating(main.getRating() - deserters.divide(new BigDecimal(3000), 1, RoundingMode.HALF_EVEN)
                            .max(BigDecimal.valueOf(0.1))
                            .min(BigDecimal.ONE).doubleValue());

                    // Persists the lowered rating straight away rather than waiting for another
                    // save.
                    MainResourcesRepository repository = new MainResourcesRepository();
                    repository.update(main);
                }


            } else {
                dismiss();
                return null;
            }
        } else if (type == DesertionDialogType.MAINTENANCE) {
            titleText.setText(R.string.desertion_payment_service);
            description.setText(R.string.desertion_warriors_complain);
            desertionRecView.setVisibility(View.GONE);
        } else if (type == DesertionDialogType.MASSIVE_DESERTION) {
            // Paused here and resumed in onDestroyView; the other two types leave the calendar
            // running.
            CalendarController.getInstance().stopGame();

            titleText.setText(R.string.desertion_mass);
            description.setText(R.string.desertion_warriors_lose_faith);
            desertionRecView.setVisibility(View.GONE);
        }

        // Shows at least 1 at one decimal. For example 0.4 shows 1.0, and 12.35 shows 12.4 under
        // HALF_EVEN.
        desertionCost.setText(NumberHelp.get(PlayerCountry.getInstance().getMaintenanceGoldCost()
                .max(BigDecimal.ONE)
                .setScale(1, RoundingMode.HALF_EVEN)));

        noButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // Dismissing also refreshes army listeners. The pay button below calls
                // payMaintenanceArmy without dismissing the dialog.
                dismiss();
                UpdatesListener.update(ArmyUnitUpdated.class);
            }
        });
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                PlayerCountry.getInstance().payMaintenanceArmy();
            }
        });
        return parent;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a computed map is saved, so a dialog that never reached the DESERTION branch
        // restores nothing.
        if (desertiers != null) {
            outState.putSerializable(KEY_DESERTIERS, desertiers);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clicks are re-enabled on every resume.
        GameEngineController.enableClicks();
        // A remaining army below one, such as 0.5, leaves nothing to pay for, so the dialog closes
        // itself.
        if (PlayerCountry.getInstance().getArmyCount().compareTo(BigDecimal.ONE) < 0) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // type is still null if onCreateView left before reading it; that case skips the resume.
        if (type == DesertionDialogType.MASSIVE_DESERTION) {
            CalendarController.getInstance().resumeGame();
        }
    }

    public HashMap<ArmyUnitType, BigInteger> getDesertiers() {
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        List<ArmyUnit> armyUnits = playerCountry.getArmyUnits();

        HashMap<ArmyUnitType, BigInteger> deserters = new HashMap<>();

        // The desertion percentage becomes a fraction, for example 5 gives 0.05.
        BigDecimal desPercent = ArmyUnitFactory.getDesertionProcent().multiply(BigDecimal.valueOf(0.01));


        // Unit types are walked in enum order and the unit list from its end. When several units
        // share a type, put keeps the amount from the last one visited, the lowest index.
        for (int j = 0; j <= ArmyUnitType.values().length - 1; j++) {
            for (int i = armyUnits.size() - 1; i >= 0; i--) {
                ArmyUnit armyUnit = armyUnits.get(i);

                if (armyUnit.getType() == ArmyUnitType.values()[j]) {

                    // Rounded up, so any unit with a positive amount asks for at least one
                    // deserter. For example 15 at 3% gives 0.45, which rounds to 1, and 1000 at 3%
                    // gives 30.
                    BigDecimal amountDeserters = new BigDecimal(armyUnit.getAmount()).multiply(desPercent).setScale(0, RoundingMode.UP);
                    // The amount from getDecArmyByTypeWithoutInv replaces the requested one, so
                    // the map holds what that call returns.
                    amountDeserters = playerCountry.getDecArmyByTypeWithoutInv(armyUnit.getType(), amountDeserters);

                    // Types whose returned amount is zero or negative are left out, so an empty
                    // map means no desertion.
                    if (amountDeserters.compareTo(BigDecimal.ZERO) > 0) {
                        deserters.put(armyUnit.getType(), amountDeserters.toBigInteger());
                    }
                }
            }
        }

        return deserters;

    }

    public void sendDesertionMessage(HashMap<ArmyUnitType, BigInteger> deserters) {
        // Any desertion message still awaiting a decision (DecisionType.NONE) blocks a new one;
        // already decided messages do not.
        for (int i = MessagesController.getInstance().getAllMessages().size() - 1; i >= 0; i--) {
            Message message = MessagesController.getInstance().getAllMessages().get(i);
            if (message.type == MessageType.DESERTION && message.decision == DecisionType.NONE) {
                sendMessage = false;
            }
        }

        if (sendMessage) {
            MessagesController.getInstance().sendDesertionMessage(deserters);
        }
    }
}
