/*
 * A dialog for choosing army units to send against one bandit group, whose id and army type come
 * from the fragment arguments. Before building anything it checks army upkeep; if upkeep is
 * overdue it fires a desertion event and closes. Otherwise it pauses the game calendar, fills a
 * unit list through ArmyUnitAdapter and wires the attack button. On confirm the button handler
 * checks the chosen units against the player's army, then pays the gold cost and starts an
 * invasion. The game resumes when the fragment is destroyed.
 */
package com.garvavo.kievanrus.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.ArmyUnitAdapter;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.DesertionDialogType;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;

public class AttackBanditsDialog extends BaseCloseableDialog {

    /**
     * Read from the "armyType" argument and passed unchanged to the adapter.
     */
    private String armyType;
    private int banditsId;
    private Bandits bandits;
    /**
     * The adapter owns the unit selection; the button handler and sureToAttackCountry read the
     * chosen army and gold cost back from it.
     */
    private ArmyUnitAdapter adapter;
    private OpenSansTextView attackCost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, DialogImageType.ATTACK,
                R.layout.dialog_attack_country, true);
        Bundle arguments = getArguments();
        // With no layout or no arguments, nothing can be shown, so the dialog closes and returns
        // no view.
        if (view == null || arguments == null) {
            dismiss();
            return null;
        }
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        setTextButton(R.string.attack_dialog_btn_title_attack);
        // Upkeep is judged in two bands. At -31 days it is a massive desertion. At -30 through 0
        // it is a maintenance desertion. Only 1 or more lets the dialog open. In both desertion
        // cases the dialog closes before the calendar is stopped.
        if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() < -30) {
            GameEngineController.onEvent(EventType.DESERTION_ARMY, new BundleUtil()
                    .type(DesertionDialogType.MASSIVE_DESERTION.name()).get());
            dismiss();
            return null;
        } else if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() <= 0) {
            GameEngineController.onEvent(EventType.DESERTION_ARMY, new BundleUtil()
                    .type(DesertionDialogType.MAINTENANCE.name()).get());
            dismiss();
            return null;
        }

        // The game stays paused while the player chooses. The matching resumeGame call is in
        // onDestroy.
        CalendarController.getInstance().stopGame();

        armyType = arguments.getString("armyType");
        banditsId = arguments.getInt("banditsId");

        bandits = BanditsController.getInstance().getBanditsById(banditsId);
        // An unknown bandit id closes the dialog. onDestroy still runs and resumes the calendar.
        if (bandits == null) {
            dismiss();
            return null;
        }

        OpenSansTextView attackTimeView = view.findViewById(R.id.attackTime);

        RecyclerView sendArmyRecView = view.findViewById(R.id.sendArmyRecView);
        attackCost = view.findViewById(R.id.attackCost);
        // Shows zero until units are chosen.
        attackCost.setText("0");

        ImageView countryEmblem = view.findViewById(R.id.iconParley);
        countryEmblem.setImageResource(R.drawable.ic_parley_defence_emblem);

        ImageView iconCountry = view.findViewById(R.id.iconCountry);
        iconCountry.setImageBitmap(BanditsController.getInstance().getBanditsEmblemById(banditsId));

        OpenSansTextView headerTitlePirateView = view.findViewById(R.id.headerTitlePirate);
        // Only robbers and the pirate fraternity get their own titles. Every other bandit type
        // gets the generic pirates title.
        switch (bandits.getType()) {
            case ROBBERS:
                headerTitlePirateView.setText(R.string.bandits_title_attack_robbers);
                break;
            case PIRATE_FRATERNITY:
                headerTitlePirateView.setText(R.string.bandits_title_attack_pirates_fraternity);
                break;
            default:
                headerTitlePirateView.setText(R.string.bandits_title_attack_pirates);
                break;
        }

        // The adapter gets the cost and time views together with the bandits and the army type.
        adapter = new ArmyUnitAdapter(getContext(), null, attackCost, attackTimeView, bandits, armyType, false);
        sendArmyRecView.setAdapter(adapter);
        // A span of 1 lays the units out as a single column.
        sendArmyRecView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        // With more than two unit rows, the list is pinned between the attack info container and
        // the bottom divider. This bounds its height by those views.
        if (adapter.getItemCount() > 2) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.BELOW, R.id.attackInfoContainer);
            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bottomDivider);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottomDivider);
            sendArmyRecView.setLayoutParams(layoutParams);
        }

        // The shared country attack layout is reused, so its country-specific parts are hidden
        // here.
        view.findViewById(R.id.headerTitle).setVisibility(View.GONE);
        view.findViewById(R.id.countryInfoLayout).setVisibility(View.GONE);
        view.findViewById(R.id.countryTitle).setVisibility(View.GONE);

        configureAttackButton();
        setInputMethodManager(view, R.id.constraint);
        return view;
    }

    private void configureAttackButton() {
        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                // A cost of zero or less means no units were chosen. Only an info message is
                // shown, and the dialog still closes below.
                if (adapter.getCostGold().compareTo(BigDecimal.ZERO) <= 0) {
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil().mes(R.string.staff_orders_no_army_error).get());
                } else {
                    boolean canAttack = true;
                    for (int i = 0; i < ArmyUnitType.values().length; i++) {
                        ArmyUnitType armyType = ArmyUnitType.values()[i];
                        // Negative army counts are clamped to zero. With -2 available and 1
                        // chosen, the chosen count exceeds 0 and the attack is refused.
                        BigDecimal availableCount = PlayerCountry.getInstance().getArmyByTypeWithoutInv(armyType).max(BigDecimal.ZERO);
                        if (new BigDecimal(adapter.getArmy().get(armyType)).compareTo(availableCount) > 0) {
                            canAttack = false;
                        }
                    }

                    if (!canAttack) {
                        GameEngineController.onEvent(EventType.EVENT_INFO, new BundleUtil().mes(R.string.staff_orders_not_enough_army_error).get());
                        // The adapter is refreshed on the UI thread. The early return skips
                        // dismiss, so the dialog stays open for the player to correct the
                        // selection.
                        GameEngineController.runOnUiThread(() -> adapter.notifyDataSetChanged());
                        return;
                    }

                    // The attack is started only when no fragment tagged BREACH_AGREEMENT is
                    // present. The dialog closes either way.
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("BREACH_AGREEMENT") == null) {
                        sureToAttackCountry();
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * Packs the gold cost into a one-entry ResourceCostAdapter and hands it to
     * GemsInstantController. The callback creates and starts the invasion, then records the spent
     * gold on the bandits.
     */
    public void sureToAttackCountry() {
        // Gold is taken as a double here, since addTotalCosts in the callback takes that form.
        double gold = adapter.getCostGold().doubleValue();
        ResourceCostAdapter costAdapter = new ResourceCostAdapter(1);
        costAdapter.addResource(OtherResourceType.GOLD, adapter.getCostGold());

        GemsInstantController.getInstance().buyResourceOnGems(costAdapter, () -> {
            InvasionController invasionController = GameEngineController.getInstance().getInvasionController();
            // The travel-time coefficient depends on the chosen army and scales the bandits'
            // travel days. The cast drops the fraction, so 3.8 days becomes 3.
            double invasionTimeCoefficient = GameEngineController.getInstance().getInvasionController().calculateInvasionTravelTimeCoefficient(adapter.getArmy());
            double days = bandits.getSummaryTravelingDays(true, invasionTimeCoefficient);
            invasionController.startInvasion(invasionController.createInvasion(
                    adapter.getArmy(), PlayerCountry.getInstance().getId(), banditsId, (int) days, false));
            // Signals listeners registered for MilitaryActionsUpdated after the new invasion has
            // started.
            UpdatesListener.update(MilitaryActionsUpdated.class);
            bandits.addTotalCosts(gold);
        });
    }

    @Override
    public void onDestroy() {
        // Undoes the stopGame call from onCreateView.
        CalendarController.getInstance().resumeGame();
        super.onDestroy();
    }
}
