/*
 * Offers to finish an in-progress build or training at once by paying gems. onCreateView reads a
 * type string, a training flag and an id from the arguments and asks GemsInstantController for the
 * days left. It prices the offer at half a gem per day, and configureViews shows that price and
 * wires the confirm button. onResume and onDayChanged query the days left again and dismiss the
 * dialog once none remain; onDayChanged also refreshes the price. Confirming calls instantBuild,
 * notifies the optional listener and advances InteractiveController's additional step.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.enums.DialogImageType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.widgets.NewsTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

public class InstantBuildDialog extends BaseCloseableDialog implements OnDayChanged {

    /**
     * Format string with one placeholder for the gem price; it is loaded in onCreateView before
     * configureViews uses it.
     */
    private String buildInstantInfo = "";
    private String resourceType;
    private IndustryType type;
    /**
     * Gem cost derived from days, with scale 0; it is recomputed on every day change and handed to
     * instantBuild on confirm.
     */
    private BigDecimal price;
    private BigDecimal days;
    private int idType;
    private boolean training;
    private NewsTextView costView;
    private InstantBuildListener listener;

    /**
     * Told after the player confirmed the instant build.
     */
    public interface InstantBuildListener {
        void onInstantBuild();
    }

    public void setListener(InstantBuildListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = GameEngineController.getContext();
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            // Dismisses unless isNoFragment is true for all five event types; the tutorial
            // back-press hook is registered either way.
            if (!(activity.isNoFragment(EventType.CANCEL_BUILD) && activity.isNoFragment(EventType.BUILD_CONSTRUCTION)
                    && activity.isNoFragment(EventType.ARMY_BUILD_CONSTRUCTION)
                    && activity.isNoFragment(EventType.DRAFT_PEASANTS) && activity.isNoFragment(EventType.DISMISS_ARMY))) {
                dismiss();
            }
            activity.onBackPressedForTutorialDialog(getDialog());
        }
        // Time may have passed while paused, so the days left are fetched again and the dialog
        // closes once they reach zero or below.
        days = GemsInstantController.getInstance().getDaysLeft(type, resourceType, idType, training);
        if (days.compareTo(BigDecimal.ZERO) <= 0) {
            dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        View rootView = super.onCreateView(inflater, DialogImageType.LARGE_40, R.layout.dialog_instant_build, true);

        if (rootView == null || arguments == null) {
            dismiss();
            return null;
        }

        // The dialog can be cancelled, by back press or by touching outside, only while the
        // additional step is below 2.
        boolean tutorialActive = InteractiveController.getInstance().getAdditionalStep() < 2;

        setCancelable(tutorialActive);
        getDialog().setCanceledOnTouchOutside(tutorialActive);
        setTextButton(R.string.confirmation_dialog_btn_title_no, R.string.confirmation_dialog_btn_title_yes);

        buildInstantInfo = GameEngineController.getString(R.string.gems_want_complete);

        resourceType = BundleUtil.getType(arguments);
        training = BundleUtil.isBool(arguments);
        idType = BundleUtil.getCountyId(arguments);

        type = IndustryType.getInd(resourceType);
        days = GemsInstantController.getInstance().getDaysLeft(type, resourceType, idType, training);

        // Half a gem per remaining day, rounded half up. For example, 7 days gives 3.5, which
        // rounds to 4, and 3 days gives 1.5, which rounds to 2. Because 0.5 is exact as a double,
        // new BigDecimal(0.5) adds no error.
        price = days.multiply(new BigDecimal(0.5)).setScale(0, RoundingMode.HALF_UP);
        // The view is still configured and returned after this dismiss call.
        if (days.compareTo(BigDecimal.ZERO) <= 0) {
            dismiss();
        }

        configureViews(rootView);

        // Passed the root view here, and called with null after a confirmed build.
        InteractiveController.getInstance().diplomacyUiLoaded((ViewGroup) rootView);

        return rootView;
    }

    public void configureViews(View rootView) {
        costView = rootView.findViewById(R.id.instantBuildCost);
        costView.setText(String.format(buildInstantInfo, NumberHelp.get(price.toBigInteger())));

        // Steps run in order: close settings for invasions, the gem check, zero price for a
        // tutorial trade, the build, the listener, then the step increment.
        yesButton.setOnClickListener(v -> {
            if (IndustryType.getAction(resourceType) == MilitaryActionType.INVASION) {
                OnOneClickListener.globalClick();
                closeUserSettingDialog();
            }
            // The dismiss depends on the player holding at least price gems, but the steps below
            // run whether or not that check passes.
            if (PlayerCountry.getInstance().getHaveResourcesByType(IndustryType.GEMS, price)) {
                dismiss();
            }
            // For a trade-asset action once the additional step is above 0, a zero price is passed
            // to instantBuild.
            if (resourceType.equals(MilitaryActionType.TRADE_ASSET.toString())
                    && InteractiveController.getInstance().getAdditionalStep() > 0) {
                price = BigDecimal.ZERO;
            }
            GemsInstantController.getInstance().instantBuild(type, resourceType, idType, training, price);
            if (listener != null) {
                listener.onInstantBuild();
            }
            InteractiveController.getInstance().incAdditionalStep();
            InteractiveController.getInstance().diplomacyUiLoaded(null);
        });
    }

    private void closeUserSettingDialog() {
        Fragment fragment;
        // Every UserSettingsDialog in the activity's support fragment manager is dismissed;
        // getActivity() must be non-null here.
        for (Fragment fragmentTemp : getActivity().getSupportFragmentManager().getFragments()) {
            fragment = fragmentTemp;
            if (fragment instanceof UserSettingsDialog) {
                ((UserSettingsDialog) fragment).dismiss();
            }
        }
    }

    @Override
    public void onDayChanged(Date nextDate) {
        // Runs only while the dialog is attached, and the view updates are posted through
        // GameEngineController.runOnUiThread because they touch views.
        if (getActivity() != null && isAdded()) {
            GameEngineController.runOnUiThread(() -> {
                days = GemsInstantController.getInstance().getDaysLeft(type, resourceType, idType, training);
                if (days.compareTo(BigDecimal.ZERO) <= 0) {
                    dismiss();
                } else {
                    // Same half-per-day pricing as in onCreateView, so the shown cost drops as
                    // days pass.
                    price = days.multiply(new BigDecimal(0.5)).setScale(0, RoundingMode.HALF_UP);
                    costView.setText(String.format(buildInstantInfo, NumberHelp.get(price.toBigInteger())));

                    if (days.compareTo(BigDecimal.ZERO) <= 0) {
                        yesButton.setEnabled(false);
                    } else {
                        yesButton.setEnabled(true);
                    }
                }
            });
        }
    }

}
