/*
 * Shows officers in a three-column grid and makes the activity's info button visible, with officer
 * help behind it. officerRankClicked stores the tapped officer and the chosen rank, asks for
 * confirmation, and then either changes the rank or dismisses the officer. Each change moves the
 * officer's maintenance cost and, when it applies, rescales remaining building times by the change
 * in build-speed coefficient. Rank 4 is allowed only once the matching in-app purchase is owned;
 * otherwise a purchase is started, and officerPurchased later applies rank 4 to the stored
 * officer.
 */
package com.garvavo.kievanrus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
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

public class OfficersFragment extends BaseFragment {

    private OfficersAdapter mAdapter;
    private Officer currentOfficer;
    private Officer newOfficer;
    /**
     * This is assigned in onCreateView, and every method below uses it, so they rely on the view
     * having been created first.
     */
    private OfficersController officersController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_empty_recycler_view, container, false);
        officersController = OfficersController.getInstance();

        RecyclerView rvOfficers = (RecyclerView) rootView.findViewById(R.id.emptyRecView);
        mAdapter = new OfficersAdapter(getContext());
        rvOfficers.setAdapter(mAdapter);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        manager.setAutoMeasureEnabled(false);
        rvOfficers.setLayoutManager(manager);

        // The info button is looked up in the activity's layout, not in this fragment's view.
        ImageView infoButton = getActivity().findViewById(R.id.infoMainButton);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                GameEngineController.onEvent(
                        EventType.BASE_INFO,
                        new BundleUtil()
                                .mes(R.string.info_officers)
                                .gravity()
                                .get()
                );
            }
        });

        return rootView;
    }

    /**
     * The method does nothing once the activity reports that its instance state has been saved. A
     * different rank leads to an appoint confirmation; the same rank leads to a dismiss
     * confirmation. The officers are kept in fields so that the confirm callback and
     * officerPurchased can read them later.
     */
    public void officerRankClicked(Officer officer, Officer new_officer) {
        if (((BaseActivity) getActivity()).savedInstanceStateDone) return;
        currentOfficer = officer;
        newOfficer = new_officer;
        if (currentOfficer.getOfficerRank() != newOfficer.getOfficerRank()) {
            GameEngineController.onEvent(
                    EventType.BASE_CONFIRM_MILITARY,
                    new BundleUtil()
                            .mes(R.string.officer_dialog_confirmation_message_choose_rank)
                            .confirm(StorageListener.put(() -> {
                                KievanLog.user("OfficersActivity -> user clicked Yes to appoint new commander");
                                    // The coefficient is read before the rank changes, so
                                    // updateBuildingTerms can compare the old value with the new
                                    // one.
                                    BigDecimal factor = officersController.getBuildSpeedCoeff();
                                    OfficerType officerType = newOfficer.getOfficerType();
                                int rank = newOfficer.getOfficerRank();
                                // For ranks 1 to 3, the old officer's cost is removed, the new
                                // rank's cost is added, and the rank is set.
                                if (rank < 4) {
                                    officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                        officersController.addOfficerMaintainCost(officerType, rank);
                                        officersController.setOfficerRank(officerType, rank);
                                        updateBuildingTerms(factor);
                                } else if (rank == 4) {
                                    InAppShopController inAppShopController = GameEngineController.getInstance().getInAppShopController();
                                        if (officerType == OfficerType.NAVY_OFFICER & inAppShopController.getPurchases().getNavyOfficer()) {
                                        officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                            officersController.setOfficerRank(officerType, rank);
                                        } else if (officerType == OfficerType.MILITARY_OFFICER & inAppShopController.getPurchases().getMilitaryOfficer()) {
                                        officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                            officersController.setOfficerRank(officerType, rank);
                                        } else if (officerType == OfficerType.GENERAL_OFFICER & inAppShopController.getPurchases().getGeneralOfficer()) {
                                        officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                            officersController.setOfficerRank(officerType, rank);
                                        } else if (officerType == OfficerType.TRIBUTE_OFFICER & inAppShopController.getPurchases().getTributeOfficer()) {
                                        officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                            officersController.setOfficerRank(officerType, rank);
                                        } else if (officerType == OfficerType.TRADE_OFFICER & inAppShopController.getPurchases().getTradeOfficer()) {
                                        officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                            officersController.setOfficerRank(officerType, rank);
                                        } else if (officerType == OfficerType.BUILDING_OFFICER & inAppShopController.getPurchases().getBuildingOfficer()) {
                                        officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                                            officersController.setOfficerRank(officerType, rank);
                                            updateBuildingTerms(factor);
                                    } else {
                                        ((BaseActivity) GameEngineController.getContext()).buyInAppShopProduct(InAppPurchaseType.valueOf(officerType.toString()), null);
                                    }
                                }
                                // The rank selection dialog is closed on every confirmed path,
                                // including the one that starts a purchase.
                                UpdatesListener.close(OfficersRankSelectionDialog.class);
                            }))
                            .get()
            );
        } else {
            GameEngineController.onEvent(
                    EventType.BASE_CONFIRM_MILITARY,
                    new BundleUtil()
                            .mes(R.string.officer_dialog_confirmation_message_dismiss_officer)
                            .confirm(StorageListener.put(() -> {
                                KievanLog.user("OfficersActivity -> user chosen Yes to dismiss commander");
                                OfficerType officerType = currentOfficer.getOfficerType();
                                BigDecimal factor = officersController.getBuildSpeedCoeff();
                                int rank = currentOfficer.getOfficerRank();
                                // When an officer is dismissed, the cost is removed before the
                                // rank is set to 0, so removeOfficerMaintainCost still receives
                                // the old rank.
                                officersController.removeOfficerMaintainCost(officerType, rank);
                                officersController.setOfficerRank(officerType, 0);
                                UpdatesListener.close(OfficersRankSelectionDialog.class);
                                updateBuildingTerms(factor);
                            }))
                            .get()
            );
        }
    }

    /**
     * This does nothing if no officer has been clicked yet. Rank 4 is applied only when the stored
     * officer matches the purchased type. The rescale still runs when the types differ; the
     * coefficient is then unchanged, which gives a factor of 1.
     */
    public void officerPurchased(OfficerType officerType) {
        if (currentOfficer != null) {
            BigDecimal factor = officersController.getBuildSpeedCoeff();
            if (currentOfficer.getOfficerType().equals(officerType)) {
                officersController.removeOfficerMaintainCost(currentOfficer.getOfficerType(), currentOfficer.getOfficerRank());
                officersController.setOfficerRank(officerType, 4);
                UpdatesListener.close(OfficersRankSelectionDialog.class);
            }
            updateBuildingTerms(factor);
        }
    }

    /**
     * Computes the factor applied to the days left on army, fossil and domestic buildings, given
     * the coefficient before a change and the one after it. When the coefficient rises, the factor
     * is new divided by old, rounded up to 3 decimals; for example, 1.0 to 1.25 gives 1.250. When
     * it falls, the factor is 2 minus (2 − new)/(2 − old); for example, 1.25 to 1.0 gives 1/0.75,
     * rounded up to 1.334, so the factor is 0.666. Equal coefficients give 1.
     */
    private void updateBuildingTerms(BigDecimal factor) {
        BigDecimal a = BigDecimal.ONE;
        if (officersController.getBuildSpeedCoeff().compareTo(factor) > 0) {
            a = officersController.getBuildSpeedCoeff().divide(factor, 3, RoundingMode.UP);
        } else if (officersController.getBuildSpeedCoeff().compareTo(factor) < 0) {
            BigDecimal b = new BigDecimal(2);
            // This branch requires the old coefficient to differ from 2, because BigDecimal.divide
            // throws ArithmeticException on a zero divisor.
            a = b.subtract(b.subtract(officersController.getBuildSpeedCoeff()).divide(b.subtract(factor), 3, RoundingMode.UP));
        }
        // The same factor goes to all three building controllers, so their remaining times scale
        // together.
        GameEngineController.getInstance().getArmyBuildingController().changeDaysLeft(a);
        GameEngineController.getInstance().getFossilBuildingController().changeDaysLeft(a);
        GameEngineController.getInstance().getDomesticBuildingController().changeDaysLeft(a);
    }
}
