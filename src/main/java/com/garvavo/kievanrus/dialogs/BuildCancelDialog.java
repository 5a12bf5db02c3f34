/*
 * Lets the player cancel every queued item of one production type and shows, as green rows, the
 * resource costs tied to that cancellation. The "type" argument is read once and then chooses, in
 * three matching switches, which controller and cost factory serve it. These are army buildings,
 * food buildings, army units, or fossil buildings for any other type. On "yes" the adapter's
 * resources are added back, the controller's queue for that type is emptied, and the screen
 * showing that queue is told to refresh. Day ticks refresh the displayed queued count while the
 * dialog is open.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.DomesticBuildingController;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.FossilBuildingController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.fragments.DraftBuildFragment;
import com.garvavo.kievanrus.fragments.ProductionDomesticFragment;
import com.garvavo.kievanrus.fragments.ProductionFossilFragment;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class BuildCancelDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Built in createAdapter before the view is inflated, because its row count picks the dialog
     * size.
     */
    private ResourceCostAdapter adapter;
    /**
     * The type key from the arguments. It stays null until onCreateView reads it, and onDayChanged
     * relies on that.
     */
    private String type;
    /**
     * Number of queued items of this type. It scales the cost rows and is re-read on every day
     * change.
     */
    private BigInteger amount;

    @Override
    public void onResume() {
        super.onResume();
        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) context;
            // The dialog closes itself whenever any of these five event fragments is present on
            // the activity.
            if (!baseActivity.isNoFragment(EventType.INSTANT_BUILD) ||
                    !baseActivity.isNoFragment(EventType.BUILD_CONSTRUCTION) ||
                    !baseActivity.isNoFragment(EventType.ARMY_BUILD_CONSTRUCTION) ||
                    !baseActivity.isNoFragment(EventType.DRAFT_PEASANTS) ||
                    !baseActivity.isNoFragment(EventType.DISMISS_ARMY)) {
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        boolean cancelable = true;
        // While the interactive controller's step is nonzero, the dialog cannot be closed by back
        // or by touching outside it, only through its buttons.
        if (InteractiveController.getInstance().getStep() != 0) {
            cancelable = false;
        }
        Bundle extras = getArguments();
        if (extras == null) {
            dismiss();
            return null;
        }

        type = BundleUtil.getType(extras);

        createAdapter();

        // More than four cost rows need the taller LARGE_62 frame. For example, five resource
        // kinds get LARGE_62, while four or fewer get LARGE_50.
        if (adapter.getItemCount() > 4) {
            view = super.onCreateView(inflater, DialogImageType.LARGE_62,
                    R.layout.dialog_build_cancel, true);
        } else {
            view = super.onCreateView(inflater, DialogImageType.LARGE_50,
                    R.layout.dialog_build_cancel, true);
        }
        if (view == null) {
            dismiss();
            return null;
        }
        // This is applied only after the view exists, because getDialog is used on the next line.
        setCancelable(cancelable);
        getDialog().setCanceledOnTouchOutside(cancelable);

        setTextButton(R.string.confirmation_dialog_btn_title_no, R.string
                .confirmation_dialog_btn_title_yes);

        configureResourcesViewForType(view);
        return view;
    }

    private void createAdapter() {
        adapter = new ResourceCostAdapter(getContext());

        // Any type that getInd does not map to ARMY_BUILDING, FOOD or ARMY_UNIT falls to the
        // fossil branch, here and in the other two switches.
        switch (IndustryType.getInd(type)) {
            case ARMY_BUILDING:
                amount = ArmyBuildingController
                        .getInstance()
                        .getArmyBuildingQueueItemsByType(IndustryType.getArmyBuild(type));

                adapter.addResourceCancel(ArmyBuildingFactory
                        .costBuild(IndustryType.getArmyBuild(type)));
                break;
            case FOOD:
                amount = DomesticBuildingController
                        .getInstance()
                        .getDomesticBuildingQueueItemsByType(IndustryType.getFood(type));

                adapter.addResourceCancel(DomesticBuildFactory
                        .costBuild(IndustryType.getFood(type)));
                break;
            case ARMY_UNIT:
                amount = DraftController
                        .getInstance()
                        .getArmyUnitsInQueue(IndustryType.getArmyUnit(type));

                adapter.addResourceCancel(ArmyUnitFactory
                        .costBuild(IndustryType.getArmyUnit(type)));
                break;
            default:
                amount = FossilBuildingController
                        .getInstance()
                        .getFossilBuildingQueueItemsByType(IndustryType.getFossil(type));

                adapter.addResourceCancel(FossilBuildFactory
                        .costBuild(IndustryType.getFossil(type)));
                break;
        }
        adapter.getSortResourceCosts(adapter.getNoSortResourceCosts());
        // Green text marks these rows as resources the player gets back, not resources the player
        // spends.
        adapter.setGreenText(true);
    }

    private void configureResourcesViewForType(View view) {
        adapter.setRecyclerView((RecyclerView) view.findViewById(R.id.resourceRecView));
        // The per-item costs are paired with the queued count. For example, three queued items
        // show the total for three.
        adapter.setCount(new BigDecimal(amount));
        adapter.notifyDataSetChanged();

        yesButton.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View v) {
                KievanLog.user("CancelDialog -> ordered " + amount + " of " + type);

                // The adapter's resources are added before the queue is emptied, while amount and
                // type still describe what is being cancelled.
                adapter.addAllResource();
                switch (IndustryType.getInd(type)) {
                    case ARMY_BUILDING:
                        ArmyBuildingController.getInstance().removeAllFromQueue(
                                IndustryType.getArmyBuild(type));
                        UpdatesListener.updateFrag(DraftBuildFragment.class);
                        break;
                    case FOOD:
                        DomesticBuildingController.getInstance().removeAllFromQueue(
                                IndustryType.getFood(type));
                        UpdatesListener.updateFrag(ProductionDomesticFragment.class);
                        break;
                    case ARMY_UNIT:
                        // Army units go through DraftController.removeFromQueue and then a global
                        // ArmyUnitUpdated update, rather than a fragment-specific refresh as the
                        // other branches use.
                        DraftController.getInstance().removeFromQueue(
                                IndustryType.getArmyUnit(type));
                        UpdatesListener.update(ArmyUnitUpdated.class);
                        break;
                    default:
                        FossilBuildingController.getInstance().removeAllFromQueue(
                                IndustryType.getFossil(type));
                        UpdatesListener.updateFrag(ProductionFossilFragment.class);
                        break;
                }
                // The dialog is dismissed only after the queue change and the refresh request have
                // been issued.
                dismiss();
            }
        });
    }

    @Override
    public void onDayChanged(Date date) {
        // Adapter changes must happen on the main thread, so the refresh is posted there whatever
        // thread delivers the day change.
        GameEngineController.runOnUiThread(() -> {
            // A day can pass before onCreateView has read the type, for example when arguments are
            // missing. In that case adapter and amount are not ready, so the refresh is skipped.
            if (type == null) {
                return;
            }
            switch (IndustryType.getInd(type)) {
                case ARMY_BUILDING:
                    amount = ArmyBuildingController.getInstance()
                            .getArmyBuildingQueueItemsByType(
                                    IndustryType.getArmyBuild(type));
                    break;
                case FOOD:
                    amount = DomesticBuildingController.getInstance().
                            getDomesticBuildingQueueItemsByType(IndustryType.getFood(type));
                    break;
                case ARMY_UNIT:
                    amount = DraftController.getInstance()
                            .getArmyUnitsInQueue(IndustryType.getArmyUnit(type));
                    break;
                default:
                    amount = FossilBuildingController.getInstance().
                            getFossilBuildingQueueItemsByType(IndustryType.getFossil(type));
                    break;
            }
            // Only the count changes. The per-item cost rows built in createAdapter stay as they
            // are, and the view is redrawn with the new total.
            adapter.setCount(new BigDecimal(amount));
            adapter.notifyDataSetChanged();
        });
    }
}
