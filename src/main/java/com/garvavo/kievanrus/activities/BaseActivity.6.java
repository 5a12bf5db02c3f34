package com.garvavo.kievanrus.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.NewsController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.LoadingMapDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchGdxType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.RewardingVideoAdType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.models.StackElement;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.CustomShapeButton;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.NewsTextView;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class BaseActivity extends BaseBillingActivity implements MessagesUpdated, OnDayChanged,
        PopulationUpdated, MilitaryActionsUpdated, NewspaperUpdated,
        TutorialViewControl, UserSettingsDialog.UserMenuClickListener,
        UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener,
        ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    /**
     * Static, so it is shared by every screen built on this class.
     */
    protected static boolean startOpen3DMap;
    SharedPreferences sharedPreferences;
    protected InterceptorLayout fullView;
    public FragmentManager fragmentManager;
    public boolean isAttachedToWindow = true;
    private ImageView newspaperButton;
    private GifDrawable sellOutAnimation;
    private GifImageView sellOutButton;
    private int sellOutCountAnimation;
    public boolean savedInstanceStateDone;
    /**
     * Static, so disabling clicks on one screen blocks the openers on all of them.
     */
    public static boolean disabledClick;
    private ImageView adShade;
    private GifImageView adAnimationView;
    private ImageView imgMoney;
    protected ImageView imgGems;
    private ImageView imgPopulation;
    private ImageView imgRating;
    private View phLayoutPopulationConst;
    private ImageView ivPlayAnimFrame;
    private boolean isPlayBtnAnimation;
    private boolean playAnimationStarted;
    private Handler playAnimationHandler = new Handler();
    boolean canAnimateFrame = true;
    protected int initTutorialTries;
    protected NewsTextView newsView;
    private OpenSansTextView sellOutTime;

    public void startPlayBtnAnimation() {
        if (!sharedPreferences.getBoolean("FirstPlayPress", false) && !playAnimationStarted) {
            ConstraintLayout.LayoutParams paramsAnim = (ConstraintLayout.LayoutParams) ivPlayAnimFrame.getLayoutParams();
            paramsAnim.setMargins(25, 0, 0, 20);
            ivPlayAnimFrame.setLayoutParams(paramsAnim);
            ivPlayAnimFrame.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bg_play_button_shape));
            startPlayAnimation();
            isPlayBtnAnimation = true;
        }
    }

    public void onNewsUpdated() {
        if (newsView != null) {
            // Text is compared first, so the view is only updated on the UI thread when the top
            // message actually changed.
            if (!NewsController.getInstance().getTopMessage().equals(newsView.getText().toString())) {
                GameEngineController.runOnUiThread(() -> newsView.setText(NewsController.getInstance().getTopMessage()));
            }
        }
    }

    private Animation playBtnAnim;

    private void startPlayAnimation() {
        if (!sharedPreferences.getBoolean("FirstPlayPress", false)) {
            playBtnAnim = AnimationUtils.loadAnimation(BaseActivity.this, R.anim.scale_play_frane);
            playBtnAnim.reset();
            ivPlayAnimFrame.setVisibility(View.VISIBLE);
            if (canAnimateFrame) {
                ivPlayAnimFrame.startAnimation(playBtnAnim);
                ivPlayAnimFrame.setVisibility(View.VISIBLE);
            } else {
                ivPlayAnimFrame.clearAnimation();
                ivPlayAnimFrame.setVisibility(View.INVISIBLE);
            }
            // Set before the loop re-arms, so a second call to startPlayBtnAnimation cannot start
            // a parallel loop.
            playAnimationStarted = true;
            TimerController.postDelayed(() -> ivPlayAnimFrame.setVisibility(View.INVISIBLE), 600);
            // Re-arms itself every 2500 ms for as long as "FirstPlayPress" is false. The frame is
            // shown for 600 ms of each period.
            playAnimationHandler.postDelayed(() -> {
                // A view that has not been measured, with width and height both 0, is left
                // unanimated on the next pass instead of starting an invisible animation.
                canAnimateFrame = ivPlayAnimFrame.getMeasuredHeight() != 0 || ivPlayAnimFrame.getMeasuredWidth() != 0;
                startPlayAnimation();
            }, 2500);
        }
    }

    /**
     * ds supplies the margins and the normal bitmap, and ds2 supplies the pressed bitmap.
     */
    public void setToolbarButtonPosition(CustomShapeButton button, String ds, String ds2, DisplayMetricsHelper dmh) {
        ((ConstraintLayout.LayoutParams) button.getLayoutParams()).setMargins(
                dmh.getMetrics(ds).left,
                dmh.getMetrics(ds).top,
                0, 0);
        button.setBitmapNormal(new BitmapDrawable(getResources(), dmh.getBitmap(ds)));
        button.setBitmapActive(new BitmapDrawable(getResources(), dmh.getBitmap(ds2)));
    }

    public void setToolbarIconClick(View view, String ds, DisplayMetricsHelper dmh) {
        view.getLayoutParams().width = dmh.getMetrics(ds).width;
        ((ConstraintLayout.LayoutParams) view.getLayoutParams()).setMargins(dmh.getMetrics(ds).left, 0, 0, 0);
        view.setOnClickListener(this);
    }

    /**
     * Width and height get the same value, taken in pixels as layout params use them. Only the
     * right margin is set.
     */
    public void setToolbarIcon(View view, int dp, int rightMargin) {
        view.getLayoutParams().width = dp;
        view.getLayoutParams().height = dp;
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, rightMargin, 0);
        view.setOnClickListener(BaseActivity.this);
    }

    public void toolbarGoldGemsVisibility(int visibility) {
        phLayoutPopulationConst.setVisibility(visibility);
        imgMoney.setVisibility(visibility);
        imgGems.setVisibility(visibility);
        imgPopulation.setVisibility(visibility);
        imgRating.setVisibility(visibility);
    }

    protected void initTutorial() {
        Runnable runnable = () -> {
            InteractiveController.getInstance().uiLoaded((ViewGroup) fullView.findViewById(R.id.activity_container));
            HighlightController.getInstance().setParentRoot((ViewGroup) fullView.findViewById(R.id.activity_container));

            // Attempts run after 20, 100, 200 and 300 ms. That is four tries at most, after which
            // clicks are re-enabled even if the UI never reported loaded.
            initTutorialTries++;
            if (!InteractiveController.getInstance().isUiLoaded() && initTutorialTries <= 3) {
                initTutorial();
            } else {
                // Clicks stay disabled while the engine is restarting.
                if (!GameEngineController.isRestartInProcess()) {
                    enableClicks();
                }
            }
        };
        TimerController.postDelayed(runnable, initTutorialTries == 0 ? 20 : initTutorialTries * 100L);
    }

    private void openInAppShop() {
        // Every opener is ignored after state has been saved, since starting an activity then is
        // not allowed, and while clicks are globally disabled.
        if (!savedInstanceStateDone && !disabledClick && !GameEngineController.isRestartInProcess()) {
            // This checks the activity itself. openFourResearch checks the engine context instead.
            if (!(this instanceof InAppShopActivity)) {
                Intent intent = new Intent(BaseActivity.this, InAppShopActivity.class);
                startActivity(intent);
                // The current screen is finished unless the engine context is MainActivity, so
                // secondary screens replace each other instead of stacking above MainActivity.
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
            }
        }
    }

    private void openFourResearch() {
        if (!savedInstanceStateDone && !disabledClick && !GameEngineController.isRestartInProcess()) {
            if (!(GameEngineController.getContext() instanceof FourResearchActivity)) {
                Intent intent = new Intent(BaseActivity.this, FourResearchActivity.class);
                startActivity(intent);
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
            }
        }
    }

    private void openParleyWar() {
        if (!savedInstanceStateDone && !disabledClick) {
            Intent intent = new Intent(BaseActivity.this, ParleyWarActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMeetingsActivity() {
        if (!savedInstanceStateDone && !disabledClick) {
            Intent intent = new Intent(BaseActivity.this, MeetingsActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMissionsActivity() {
        if (!savedInstanceStateDone && !disabledClick) {
            Intent intent = new Intent(BaseActivity.this, MissionsActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMilitaryCampaigns() {
        if (!savedInstanceStateDone && !disabledClick) {
            KievanLog.user("AnyActivity -> MilitaryCampaigns");
            Intent intent = new Intent(BaseActivity.this, MilitaryCampaignsActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openNewspaper() {
        if (!savedInstanceStateDone && !disabledClick) {
            KievanLog.user("AnyActivity -> Newspaper");
            runOnUiThread(this::stopNewspaperAnimation);
            // Clearing the flag keeps the newspaper button from switching back to its active image
            // on the next check.
            sharedPreferences.edit().putBoolean("NewspaperAnimation", false).apply();
            Intent intent = new Intent(BaseActivity.this, NewspaperActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void openMessages() {
        if (!savedInstanceStateDone && !disabledClick) {
            KievanLog.user("AnyActivity -> Messages");
            Intent intent = new Intent(BaseActivity.this, MessagesActivity.class);
            startActivity(intent);
            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                finish();
            }
        }
    }

    /**
     * Unlike the other openers, this runs even after state is saved or clicks are disabled. It
     * only requires that the activity is not finishing.
     */
    public void open3DMap() {
        if (!isFinishing()) {
            OnOneClickListener.globalClick();
            Intent intent = new Intent(BaseActivity.this, Map3DActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Set before the back stack is cleared and the activity started, so code reacting to
            // either sees the 3D map as the destination.
            startOpen3DMap = true;
            GameEngineController.clearBackStack();
            startActivity(intent);
        }
    }

    public void openMap(BanditType type, boolean isBanditsInfluence, MissionType missionType, int invasionCountryId) {
        if (!savedInstanceStateDone && !disabledClick) {
            // Blocks further clicks before the map starts loading, so a double tap cannot launch
            // two maps.
            disableClicks();
            KievanLog.user("GdxMap - AnyActivity -> Map");
            Intent mapIntent = new Intent(BaseActivity.this, MapActivity.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            StackElement stackElement = new StackElement(MapActivity.class);
            stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
            CalendarController calendarController = CalendarController.getInstance();
            // A running calendar is paused. Its speed goes both into the intent and into the stack
            // element, so the map can restore it either way.
            if (calendarController.isPlayed()) {
                calendarController.saveLastSpeed();
                mapIntent.putExtra("LastSpeed", CalendarController.getInstance().getLastSpeed());
                stackElement.setLastSpeed(CalendarController.getInstance().getLastSpeed());
                calendarController.stopGame();
            }
            if (type != null) {
                mapIntent.putExtra("banditsType", type.toString());
                stackElement.setBanditsType(type.toString());
            }
            mapIntent.putExtra("isBanditsInfluence", isBanditsInfluence);
            stackElement.setBanditsInfluence(isBanditsInfluence);
            if (missionType != null) {
                mapIntent.putExtra("mission", missionType.toString());
                stackElement.setMission(missionType.toString());
            }
            // -1 or less means no invasion target, and no country extra is sent.
            if (invasionCountryId > -1) {
                mapIntent.putExtra("countryId", invasionCountryId);
                stackElement.setCountryId(invasionCountryId);
            }

            Bundle bundle = getIntent().getExtras();
            boolean fromMap;
            if (bundle != null) {
                fromMap = bundle.getBoolean("FromMap", false);
            } else {
                fromMap = false;
            }
            // When this screen was opened from the map, going back returns to it instead of
            // launching a second map.
            if (fromMap) {
                onBackPressed();
            } else {
                LoadingMapDialog finishDialog = new LoadingMapDialog();
                finishDialog.open = true;
                // The loading dialog closes itself after 5000 ms in case the map never dismisses
                // it. Progress is set to 2 now and to 4 after 100 ms.
                finishDialog.timerClose(5000);
                finishDialog.show(fragmentManager, "mapLoading");
                finishDialog.updateProgressBar(2);
                startActivity(mapIntent);
                // Recorded with the same extras as the intent, so the engine can rebuild this
                // launch from its back stack.
                GameEngineController.addActivity(stackElement);
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
                TimerController.postDelayed(() -> finishDialog.updateProgressBar(4), 100);
            }
        }
    }

    public void openBigResearch(BigResearchGdxType bigResearchGdxType, BigResearchType missionType) {
        if (!savedInstanceStateDone && !disabledClick) {
            disableClicks();
            KievanLog.user("Gdx - AnyActivity -> Map");
            Intent mapIntent = new Intent(BaseActivity.this, BigResearchActivity.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            StackElement stackElement = new StackElement(BigResearchActivity.class);
            stackElement.setFlag(Intent.FLAG_ACTIVITY_NO_HISTORY);
            CalendarController calendarController = CalendarController.getInstance();
            if (calendarController.isPlayed()) {
                calendarController.saveLastSpeed();
                mapIntent.putExtra("LastSpeed", CalendarController.getInstance().getLastSpeed());
                stackElement.setLastSpeed(CalendarController.getInstance().getLastSpeed());
                calendarController.stopGame();
            }
            Bundle bundle = getIntent().getExtras();
            boolean fromMap = false;
            if (bundle != null) {
                fromMap = bundle.getBoolean("FromMap", false);
            }

            // The enum is passed as a Serializable extra, unlike the mission, which goes as its
            // name string.
            mapIntent.putExtra("BigResearchGdxType", bigResearchGdxType);
            stackElement.setBigResearchGdxType(bigResearchGdxType);
            if (missionType != null) {
                mapIntent.putExtra("mission", missionType.toString());
                stackElement.setMission(missionType.toString());
            }
            if (fromMap) {
                onBackPressed();
            } else {
                LoadingMapDialog finishDialog = new LoadingMapDialog();
                finishDialog.open = true;
                finishDialog.timerClose(5000);
                finishDialog.show(fragmentManager, "mapLoading");
                finishDialog.updateProgressBar(2);
                startActivity(mapIntent);
                GameEngineController.addActivity(stackElement);
                if (!(GameEngineController.getContext() instanceof MainActivity)) {
                    finish();
                }
                TimerController.postDelayed(() -> finishDialog.updateProgressBar(4), 100);
            }
        }
    }

    private void startNewspaperAnimation() {
        // Glide loads are skipped when the window is detached.
        if (newspaperButton != null && isAttachedToWindow) {
            Glide.with(BaseActivity.this)
                    .load(R.drawable.bt_newspaper_active)
                    .into(newspaperButton);
        }
    }

    private void stopNewspaperAnimation() {
        if (newspaperButton != null && isAttachedToWindow) {
            Glide.with(BaseActivity.this)
                    .load(R.drawable.bt_newspaper)
                    .into(newspaperButton);
        }
    }

    public void updateAdButton() {
        // The ad button is hidden during any tutorial step, offline, and on the research, 3D map
        // and shop screens.
        if (InteractiveController.getInstance().getStep() > 0
                || !GameEngineController.isNetworkAvailable()
                || this instanceof BigResearchActivity
                || this instanceof Map3DActivity
                || this instanceof InAppShopActivity) {
            adAnimationView.setVisibility(View.INVISIBLE);
            adShade.setVisibility(View.INVISIBLE);
        } else {
            adAnimationView.setVisibility(View.VISIBLE);
            adShade.setVisibility(View.VISIBLE);
        }
    }

    public void addTimerForSellOut() {
        SellOutInfoController sellOutInfoController = SellOutInfoController.getInstance();
        // Done before the visibility checks so the sale window dates exist when isTimeToAddSell
        // and isTimeToEnd read them.
        sellOutInfoController.createDateIfNeed();

        // The sell-out button is hidden in several cases: during any tutorial step, on GDX
        // screens, offline, before the sale window opens, or after it ends. In these cases no
        // timer is started.
        if (InteractiveController.getInstance().getStep() != 0
                || (GameEngineController.getContext() instanceof BaseGdxActivity)
                || !GameEngineController.isNetworkAvailable()
                || !SellOutInfoController.isTimeToAddSell()
                || SellOutInfoController.isTimeToEnd()) {
            sellOutButton.setVisibility(View.INVISIBLE);
            sellOutTime.setVisibility(View.INVISIBLE);
            return;
        }

        // True only until the first reset tick shows the countdown label. It is held in an
        // AtomicBoolean because the timer lambda cannot reassign a local variable.
        AtomicBoolean firsBoolean = new AtomicBoolean(!sellOutInfoController.isFirstStartGifImage());
        sellOutButton.setVisibility(View.VISIBLE);
        if (sellOutInfoController.isFirstStartGifImage()) {
            sellOutTime.setVisibility(View.VISIBLE);
        }

        // If decoding throws, this stays null and the button is given a null drawable.
        sellOutAnimation = null;

        try {
            if (sellOutInfoController.isFirstStartGifImage()) {
                sellOutAnimation = new GifDrawable(getResources(), R.drawable.bt_sell_out_remove);
            } else {
                sellOutAnimation = new GifDrawable(getResources(), R.drawable.bt_sell_out_start);
            }
            stopAnimation(sellOutAnimation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sellOutButton.setImageDrawable(sellOutAnimation);
        sellOutTime.setText(SellOutInfoController.getLastTimeSell());

        sellOutCountAnimation = 0;

        SellOutInfoController timerSellOutInfoController = SellOutInfoController.getInstance();
        TimerController.getInstance().startSellOut(StorageListener.put(() -> {
            TimerController.updateSynchronizedChangeSettingTime();
            sellOutTime.setText(SellOutInfoController.getLastTimeSell());

            // The counter starts at 0 on every call, so a restarted timer begins a fresh 10-tick
            // cycle. On a first run the animation starts on tick 3 and resets on tick 5. It then
            // restarts on ticks 10, 20, 30 and resets on ticks 15, 25, 35. After the first run,
            // tick 3 no longer starts it.
            sellOutCountAnimation++;

            // In each cycle of 10 ticks the animation starts on tick 0 (or tick 3 the first time)
            // and is reset to the static image on tick 5
            if (GameEngineController.getInstance().isStartAnimationSellOut
                    && GameEngineController.getShared().getInt("indexFrame", 0) > 0
                    && sellOutAnimation.getNumberOfFrames() > 8) {
                startAnimationOne(sellOutAnimation);
                GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
                timerSellOutInfoController.setFirstStartGifImage(true);
            } else if (sellOutCountAnimation % 10 != 0
                    && (sellOutCountAnimation % 10 != 3 || timerSellOutInfoController.isFirstStartGifImage() || GameEngineController.getInstance().isStartAnimationSellOut)) {

                // Tick 5 of each cycle swaps in the static "remove" GIF and clears the engine
                // flag. This lets tick 3 of later cycles fall through to the do-nothing path.
                if (sellOutCountAnimation % 10 == 5) {
                    if (firsBoolean.get()) {
                        sellOutTime.setVisibility(View.VISIBLE);
                        firsBoolean.set(false);
                    }
                    try {
                        sellOutAnimation = new GifDrawable(getResources(), R.drawable.bt_sell_out_remove);
                    } catch (IOException e) {
                       e.printStackTrace();
                    }
                    stopAnimation(sellOutAnimation);
                    GameEngineController.getInstance().isStartAnimationSellOut = false;
                    GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
                    sellOutButton.setImageDrawable(sellOutAnimation);
                    timerSellOutInfoController.setFirstStartGifImage(true);
                }
            } else {
                // Reached on ticks 0 of each cycle, and on tick 3 when neither the first-start
                // mark nor the engine flag is set.
                GameEngineController.getInstance().isStartAnimationSellOut = true;
                GameEngineController.getShared().edit().putInt("indexFrame", 0).apply();
                startAnimationOne(sellOutAnimation);
                timerSellOutInfoController.setFirstStartGifImage(true);
            }

            // The repeating timer is cancelled before the hide runnable is posted, so no further
            // tick can make the button visible again.
            if (SellOutInfoController.isTimeToEnd()) {
                TimerController.getInstance().cancelSellOut();
                TimerController.post(sellOutRunFinish);
            }
        }));
    }

    protected final Runnable sellOutRunFinish = () -> {
        sellOutTime.setVisibility(View.INVISIBLE);
        sellOutButton.setVisibility(View.INVISIBLE);
    };

    public void startCloudAnimation(RewardingVideoAdType adType) {
        // Only these three ad types animate, and any other value does nothing.
        switch (adType) {
            case SINGLE:
                startCloudAnimation(true, false, 1000);
                break;
            case CONSTANT:
                startCloudAnimation(false, false, 40);
                break;
            case GEMS:
                startCloudAnimation(false, true, 30);
                break;
        }
    }

}
