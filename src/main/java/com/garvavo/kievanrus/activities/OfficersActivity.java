/*
 * Shows the officers grid and applies rank changes that the user confirms in a dialog.
 * officerRankClicked stores the current and the chosen Officer in fields, then posts a
 * CONFIRM_DIALOG event. Its Yes callback, registered through StorageListener, moves maintain cost
 * and rank in the shared OfficersController singleton. A rank-4 choice that is not yet owned goes
 * to the in-app shop, and officerPurchased can then finish it by reading the same currentOfficer
 * field. Each change first takes a snapshot of the build speed coefficient, so that
 * updateBuildingTerms can rescale the days left of the army, fossil and domestic building
 * controllers from the old and new values.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.OfficersAdapter;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InAppShopController;
import com.garvavo.kievanrus.controllers.OfficersController;
import com.garvavo.kievanrus.dialogs.OfficersRankSelectionDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.InAppPurchaseType;
import com.garvavo.kievanrus.enums.OfficerType;
import com.garvavo.kievanrus.models.Officer;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class OfficersActivity extends BaseActivity {

    /**
     * Fetched in onCreate and used by every rank handler, so those handlers rely on onCreate
     * having run.
     */
    private OfficersController officersController;

    private OfficersAdapter mAdapter;

    /**
     * The officer whose rank the dialog started from. officerRankClicked sets it, and
     * officerPurchased still reads it after a shop purchase, so it must outlive the confirm
     * dialog.
     */
    private Officer currentOfficer;

    /**
     * The rank the user picked. The confirm callback reads this field only when Yes is pressed, so
     * it uses the pair from the latest officerRankClicked call.
     */
    private Officer newOfficer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngineController.addActivityToStack(this);

        setContentView(R.layout.fragment_empty_recycler_view);

        Glide.with(this)
                .load(R.drawable.ic_staff_background)
                .into(backgroundView);

        officersController = OfficersController.getInstance();

        RecyclerView mRecyclerView = findViewById(R.id.emptyRecView);

        mAdapter = new OfficersAdapter(GameEngineController.getContext());
        mRecyclerView.setAdapter(mAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(GameEngineController.getContext(), 3);
        layoutManager.setAutoMeasureEnabled(false);
        mRecyclerView.setLayoutManager(layoutManager);

        ImageView imageView = findViewById(R.id.infoMainButton);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                        .mes(R.string.info_officers)
                        .gravity()
                        .get());
            }
        });
    }

    public void officerRankClicked(final Officer currentOfficer, final Officer newOfficer) {
        // Once the instance state has been saved, no dialog is posted and no field changes.
        if(savedInstanceStateDone) {
            return;
        }
        this.currentOfficer = currentOfficer;
        this.newOfficer = newOfficer;
        // Picking a different rank asks to appoint that rank. Picking the officer's current rank
        // again goes to the else branch, which asks to dismiss the officer to rank 0.
        if (this.currentOfficer.getOfficerRank() != this.newOfficer.getOfficerRank()) {
            GameEngineController.onEvent(EventType.CONFIRM_DIALOG, new BundleUtil()
                    .mes(R.string.officer_dialog_confirmation_message_choose_rank)
                    .confirm(StorageListener.put(() -> {
                        KievanLog.user("OfficersActivity -> user clicked Yes to appoint new commander");

                        // Taken before any rank change, so updateBuildingTerms can compare the
                        // coefficient before and after.
                        BigDecimal selectedOfficerBuilding = officersController.getBuildSpeedCoeff();

                        final OfficerType selectedOfficer = this.newOfficer.getOfficerType();
                        final int rank = this.newOfficer.getOfficerRank();
                        // Ranks below 4 swap costs directly: the old rank's maintain cost is
                        // removed and the new rank's cost is added before the rank is set.
                        if (rank < 4) {// regular rank
                            officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                            officersController.addOfficerMaintainCost(selectedOfficer, rank);
                            officersController.setOfficerRank(selectedOfficer, rank);

                            updateBuildingTerms(selectedOfficerBuilding);

                        } else if (rank == 4) { // purchasable rank, bought via in-app shop

                            InAppShopController iasc = GameEngineController.getInstance().getInAppShopController();
                            // Rank 4 is applied only when the matching purchase flag is set. In
                            // that case only the old maintain cost is removed, and no cost is
                            // added for the new rank.
                            if ( (selectedOfficer == OfficerType.NAVY_OFFICER) & iasc.getPurchases().getNavyOfficer()) {
                                officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                                officersController.setOfficerRank(selectedOfficer, rank);

                            } else if ( (selectedOfficer == OfficerType.MILITARY_OFFICER ) & iasc.getPurchases().getMilitaryOfficer() ) {
                                officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                                officersController.setOfficerRank(selectedOfficer, rank);

                            } else if ( (selectedOfficer == OfficerType.GENERAL_OFFICER) & iasc.getPurchases().getGeneralOfficer() ) {
                                officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                                officersController.setOfficerRank(selectedOfficer, rank);

                            } else if ( (selectedOfficer == OfficerType.TRIBUTE_OFFICER) & iasc.getPurchases().getTributeOfficer() ) {
                                officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                                officersController.setOfficerRank(selectedOfficer, rank);

                            } else if ( (selectedOfficer == OfficerType.TRADE_OFFICER) & iasc.getPurchases().getTradeOfficer() ) {
                                officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                                officersController.setOfficerRank(selectedOfficer, rank);

                            } else if ( (selectedOfficer == OfficerType.BUILDING_OFFICER) & iasc.getPurchases().getBuildingOfficer() ) {
                                officersController.removeOfficerMaintainCost(this.currentOfficer.getOfficerType(), this.currentOfficer.getOfficerRank());
                                officersController.setOfficerRank(selectedOfficer, rank);
                                // Of the rank-4 cases, only the building officer also rescales
                                // building terms.
                                updateBuildingTerms(selectedOfficerBuilding);

                            } else {
                                ((BaseActivity) GameEngineController.getContext())
                                        .buyInAppShopProduct(InAppPurchaseType.valueOf(selectedOfficer.toString()), null);
                            }
                        }
                        // Closes the rank selection dialog on every Yes path. This includes the
                        // purchase path and any rank above 4, which changes nothing else.
                        UpdatesListener.close(OfficersRankSelectionDialog.class);
                    }))
                    .get());
        } else {
            GameEngineController.onEvent(EventType.CONFIRM_DIALOG, new BundleUtil()
                    .mes(R.string.officer_dialog_confirmation_message_dismiss_officer)
                    .confirm(StorageListener.put(() -> {
                        KievanLog.user("OfficersActivity -> user chosen Yes to dismiss commander");

                        OfficerType officerType = this.currentOfficer.getOfficerType();
                        BigDecimal selectedOfficerBuilding = officersController.getBuildSpeedCoeff();
                        int rank = this.currentOfficer.getOfficerRank();
                        // Dismissing removes the current maintain cost and sets rank 0. The
                        // coefficient was read beforehand so the terms can be rescaled afterwards.
                        officersController.removeOfficerMaintainCost(officerType, rank);
                        officersController.setOfficerRank(officerType, 0);
                        UpdatesListener.close(OfficersRankSelectionDialog.class);

                        updateBuildingTerms(selectedOfficerBuilding);
                    }))
                    .get());
        }
    }

    /**
     * Finishes a rank-4 appointment for the officer last passed to officerRankClicked, and does
     * nothing before any rank click. If the type differs, the rank is left alone but
     * updateBuildingTerms still runs; when the coefficient has not changed, the multiplier it
     * passes is 1.
     */
    public void officerPurchased(OfficerType officerType) {
        if (currentOfficer != null) {
            BigDecimal selectedOfficerBuilding = officersController.getBuildSpeedCoeff();
            if (currentOfficer.getOfficerType().equals(officerType)) {
                officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                officersController.setOfficerRank(officerType, 4);
                UpdatesListener.close(OfficersRankSelectionDialog.class);
            }
            updateBuildingTerms(selectedOfficerBuilding);
        }
    }

    /**
     * Derives one multiplier from the coefficient before the change (the argument) and after it
     * (read now), then passes that multiplier to changeDaysLeft of three building controllers.
     */
    private void updateBuildingTerms(BigDecimal selectedOfficerBuilding) {
        BigDecimal termsCoeff = BigDecimal.ONE;
        if (officersController.getBuildSpeedCoeff().compareTo(selectedOfficerBuilding) > 0) {
            // Higher coefficient: the multiplier is new divided by old at 3 decimals, rounded up.
            // For example, 1.2 over 1.0 gives 1.200, and 1.2 over 1.1 gives 1.091. The old value
            // must be nonzero, or divide throws ArithmeticException.
            termsCoeff = officersController.getBuildSpeedCoeff().divide(selectedOfficerBuilding, 3, RoundingMode.UP);
        } else if (officersController.getBuildSpeedCoeff().compareTo(selectedOfficerBuilding) < 0) {
            BigDecimal two = new BigDecimal(2);
            // Lower coefficient: the multiplier is 2 - (2 - new) / (2 - old). For example, old 1.2
            // and new 1.0 give 2 - 1.0/0.8 = 2 - 1.250 = 0.750. An old value of exactly 2 makes
            // divide throw ArithmeticException. Equal values leave the multiplier at 1.
            termsCoeff = two.subtract(two.subtract(officersController.getBuildSpeedCoeff()).divide(two.subtract(selectedOfficerBuilding), 3, RoundingMode.UP));
        }

        GameEngineController.getInstance().getArmyBuildingController().changeDaysLeft(termsCoeff);
        GameEngineController.getInstance().getFossilBuildingController().changeDaysLeft(termsCoeff);
        GameEngineController.getInstance().getDomesticBuildingController().changeDaysLeft(termsCoeff);
    }
}
