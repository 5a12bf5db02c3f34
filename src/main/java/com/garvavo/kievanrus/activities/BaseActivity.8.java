package com.garvavo.kievanrus.activities;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CampaignsViewController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.BaseDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import java.math.BigDecimal;

public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged,
        PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated, TutorialViewControl,
        UserSettingsDialog.UserMenuClickListener, UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener, ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    public FragmentManager fragmentManager;
    protected InterceptorLayout fullView;
    protected ImageView meetingsButton, notificationButton;
    SharedPreferences sharedPreferences;
    private OpenSansTextView phPopulation;
    /**
     * Starts as true, so changeImageMilitaryButton does nothing until this is cleared.
     */
    public boolean paused = true;
    private static boolean isMeetingButtonFirst, isParleyButtonFirst;

    private void configureMeetingsButton() {
        if (meetingsButton.getVisibility() == View.VISIBLE) {
            int height = GameEngineController.getDisplayMetrics().getMetrics("btButton").height;
            if (isParleyButtonFirst) {
                ConstraintLayout.LayoutParams meetingsButtonLayoutParams = (ConstraintLayout.LayoutParams) meetingsButton.getLayoutParams();
                // The meetings button sits 1.15 button heights above the bottom when the parley
                // button holds the first slot. With a height of 100 px, that is 115 px.
                meetingsButtonLayoutParams.setMargins(0, 0, 0, (int) (height * 1.15));
            } else {
                ConstraintLayout.LayoutParams meetingsButtonLayoutParams = (ConstraintLayout.LayoutParams) meetingsButton.getLayoutParams();
                // Otherwise it takes the first slot at 0.08 of a button height (8 px for 100 px).
                // The static flag then records this for every instance.
                meetingsButtonLayoutParams.setMargins(0, 0, 0, (int) (height * 0.08));
                isMeetingButtonFirst = true;
            }
        }
    }

    private void animateNewspaperButton() {
        if (GameEngineController.getInstance().getNewspaperController().getNewspaperActiveNewsList().size() > 0) {
            // The animation is posted to the UI thread before the flag is stored. apply() writes
            // the flag in the background.
            sharedPreferences = getApplicationContext().getSharedPreferences("SharedPrefs", MODE_PRIVATE);
            runOnUiThread(this::startNewspaperAnimation);
            sharedPreferences.edit().putBoolean("NewspaperAnimation", true).apply();
        }
    }

    @Override
    public void populationChanged() {
        if (isToolbarNotUpdate()) {
            return;
        }
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        if (playerCountry.getMainResources().getPopulation() == null) {
            return;
        }

        int populationColor;
        // White means the player passes the population check against a tenth of this country's
        // entry in CountryConstants.populations; anything less shows dark red.
        if (playerCountry.getHaveResourcesByType(OtherResourceType.POPULATION, new BigDecimal(CountryConstants.populations[PlayerCountry.getInstance().getId()] / 10))) {
            populationColor = getResources().getColor(R.color.colorWhite);
        } else {
            populationColor = getResources().getColor(R.color.colorDarkRed);
        }
        // The colour and the player object are captured first, so the UI thread only applies the
        // text and colour.
        runOnUiThread(() -> {
            NumberHelp.set(phPopulation, playerCountry.getMainResources().getPopulation());
            phPopulation.setTextColor(populationColor);
        });
    }

    /**
     * Returns true when toolbar updates must be skipped. It also guards every PlayerCountry access
     * that follows.
     */
    public boolean isToolbarNotUpdate() {
        return !GameEngineController.isMainToolBarIsVisible() ||
                GameEngineController.isRestartInProcess() ||
                GameEngineController.isControllerRestarted() ||
                fullView == null ||
                PlayerCountry.getInstance() == null || PlayerCountry.getInstance().getMainResources() == null;
    }

    public void changeImageMilitaryButton(int imageResource) {
        if (!paused)
            notificationButton.setImageResource(imageResource);
    }

    @Override
    public void militaryActionsUpdated() {
        if (GameEngineController.isRestartInProcess() || GameEngineController.isControllerRestarted()) {
            return;
        }
        // The flag and attack state are read at call time, so the posted block uses these values
        // even if they change before it runs.
        boolean viewed = GameEngineController.getShared().getBoolean("NotificationUpdate", false);
        boolean playerUnderAttack = InvasionController.getInstance().getPlayerUnderAttack();
        runOnUiThread(() -> {
            if (notificationButton != null) {
                if (playerUnderAttack) {
                    if (viewed) {
                        if (!TimerController.getInstance().isActivateState()) {
                            // Each call flips between the active and inactive images, which makes
                            // the button blink while an attack is ongoing.
                            if (TimerController.getInstance().isActiveNotification) {
                                changeImageMilitaryButton(R.drawable.bt_notification_deactive);
                            } else {
                                changeImageMilitaryButton(R.drawable.bt_notification_active);
                            }
                            TimerController.getInstance().startAnimationMilitaryActions();
                        }
                    } else {
                        // Sets the image directly, so this changes it even while paused, unlike
                        // changeImageMilitaryButton.
                        notificationButton.setImageResource(R.drawable.bt_notification_deactive);
                    }
                } else {
                    // An empty campaign list shows the empty-notification image.
                    if (CampaignsViewController.getInstance().getActionList().size() == 0) {
                        notificationButton.setImageResource(R.drawable.bt_notification_empty);
                        saveStateAnimateMilitaryAnimate();
                    } else {
                        notificationButton.setImageResource(R.drawable.bt_notification);
                        saveStateAnimateMilitaryAnimate();
                    }
                }
            }
        });
    }

    public void destroyOpenDialog(EventType tag) {
        // Any fragment found under this tag must be a BaseDialog, or the cast throws. The tag is
        // the enum's string form.
        BaseDialog previous = (BaseDialog) fragmentManager.findFragmentByTag(String.valueOf(tag));
        if (previous != null) {
            previous.dismiss();
        }
    }

    /**
     * Dismisses each building and army dialog that is showing. Tags with no open dialog are
     * skipped.
     */
    public void destroyAnotherInstantDialog() {
        destroyOpenDialog(EventType.INSTANT_BUILD);
        destroyOpenDialog(EventType.CANCEL_BUILD);
        destroyOpenDialog(EventType.BUILD_CONSTRUCTION);
        destroyOpenDialog(EventType.ARMY_BUILD_CONSTRUCTION);
        destroyOpenDialog(EventType.DRAFT_PEASANTS);
        destroyOpenDialog(EventType.DISMISS_ARMY);
    }

    public boolean isNoFragment(EventType dialog) {
        return fragmentManager.findFragmentByTag(String.valueOf(dialog)) == null;
    }
}
