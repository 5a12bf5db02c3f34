/*
 * Wraps the Chartboost SDK's rewarded video for the game as a single eager instance. The SDK is
 * started 30 s after the instance is built, and until then every lifecycle forwarder returns at
 * once. showAd plays a cached video or requests one, and it starts a 60 s timer that switches the
 * game's ad type to AdMob if no video is ready by then. A load failure also switches to AdMob. The
 * delegate mutes music and pauses the game when a video displays, pays the reward chosen by
 * setRewardType on completion, and restores music, resumes the game and plays the reward animation
 * on dismissal.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.BaseGdxActivity;
import com.garvavo.kievanrus.activities.ParleyTradeOrResultActivity;
import com.garvavo.kievanrus.enums.AdsType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.RewardingVideoAdType;
import com.garvavo.kievanrus.interfaces.AdsListener;
import com.garvavo.kievanrus.updated.PurchasesUpdated;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;

public class AdsChartboostController {

    /**
     * Built when the class loads. The constructor's no-argument Handler binds to the looper of the
     * loading thread, so the first getInstance call must come from a thread that has one.
     */
    private static final AdsChartboostController ourInstance = new AdsChartboostController();

    public static AdsChartboostController getInstance() {
        return ourInstance;
    }

    private CountDownTimer loadingCountDownTimer;
    /**
     * Becomes true only at the end of the delayed start-up block, and the lifecycle methods check
     * it.
     */
    private boolean initialised;
    private boolean enabled;
    /**
     * Remembers whether music was on when a video began, so dismissal turns it back on only if
     * this ad turned it off.
     */
    private boolean musicPlayed;
    /**
     * Set when a video completes and cleared on dismissal, so the reward animation plays once for
     * each completed video.
     */
    private boolean userRewarded;
    private RewardingVideoAdType rewardType;

    private AdsChartboostController() {

        Handler timer = new Handler();
        // The SDK start is deferred by 30000 ms (30 s) after construction.
        timer.postDelayed(() -> {
            KievanLog.toast("Инициализируем рекламу Chartboost (новая)");

            Context context = GameEngineController.getContext();
            String chartboostId = context.getString(R.string.chartboost_app_id);
            String chartboostSignature = context.getString(R.string.chartboost_app_signature);
            // The shared engine context is cast to AppCompatActivity, so it must be one when the
            // delay ends.
            Chartboost.startWithAppId((AppCompatActivity) context, chartboostId, chartboostSignature);
            Chartboost.onCreate((AppCompatActivity) context);

            // The delegate is registered before the first cache request so the cache callbacks
            // reach it. initialised is set last so the lifecycle forwarders stay no-ops until the
            // SDK has started.
            setListeners();
            cacheAd();

            initialised = true;
        }, 30000);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInitialised() {
        return initialised;
    }

    public void setListeners() {
        Chartboost.setDelegate(YourDelegateObject);
    }

    public void showAd() {
        // The timer starts before the cache check. If the video is missing, the request below has
        // up to 60 s to finish before the ad type falls back to AdMob.
        startLoadingTimer();
        if (Chartboost.hasRewardedVideo("Default")) {
            Chartboost.showRewardedVideo("Default");
        } else {
            KievanLog.toast("Загрузка рекламы Chartboost...");
            cacheAd();
        }
    }

    private boolean isAdReadyToDisplay() {
        return Chartboost.hasRewardedVideo("Default");
    }

    public void cacheAd() {
        // Does nothing unless Chartboost is the active ad type. The lambda checks the type again
        // and skips the request when a video is already cached.
        if (!GameEngineController.getInstance().getAdsType().equals(AdsType.CHARTBOOST)) {
            return;
        }
        new Thread(() -> {
            if (GameEngineController.getInstance().getAdsType().equals(AdsType.CHARTBOOST) && !isAdReadyToDisplay()) {
                Chartboost.cacheRewardedVideo("Default");
                // Registers the delegate again after each cache request.
                setListeners();
            }
        }).run();
    }

    public void create(Context context) {
        // Before start-up finishes this returns at once, because the delayed block itself calls
        // onCreate and caches an ad.
        if (!initialised) return;

        Chartboost.onCreate((AppCompatActivity) context);
        setListeners();
        cacheAd();
    }

    public void start(Context context) {
        if (!initialised) return;

        Chartboost.onStart((AppCompatActivity) context);
    }

    public void resume(Context context) {
        if (!initialised) return;

        Chartboost.onResume((AppCompatActivity) context);
    }

    public void pause(Context context) {
        if (!initialised) return;

        Chartboost.onPause((AppCompatActivity) context);
    }

    public void stop(Context context) {
        if (!initialised) return;

        Chartboost.onStop((AppCompatActivity) context);
    }

    public void destroy(Context context) {
        if (!initialised) return;

        Chartboost.onDestroy((AppCompatActivity) context);
    }

    public boolean backPressed() {
        // Inverts the SDK's result, so true tells the caller to go on with its own back handling.
        return !Chartboost.onBackPressed();
    }

    private void startLoadingTimer() {
        // The timer is created and started only once. While it exists, later showAd calls don't
        // restart it; only resetLoadingTimer does. Ticks every 10 s are ignored, and only onFinish
        // at 60 s acts.
        if (loadingCountDownTimer == null) {
            loadingCountDownTimer = new CountDownTimer(60000, 10000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    GameEngineController controller = GameEngineController.getInstance();

                    // The switch happens only if no video is ready and the type isn't already
                    // AdMob, which avoids a redundant set.
                    if (!isAdReadyToDisplay() && !controller.getAdsType().equals(AdsType.ADMOB)) {
                        KievanLog.toast("Ошибка - реклама не загружена 1 мин, меняем тип рекламы на AdMob!!!");
                        GameEngineController.getInstance().setAdsType(AdsType.ADMOB);
                    }
                }
            }.start();
        }
    }

    private void resetLoadingTimer() {
        // Cancelling and starting the same timer restarts its full 60 s window.
        if (loadingCountDownTimer != null) {
            loadingCountDownTimer.cancel();
            loadingCountDownTimer.start();
        } else {
            startLoadingTimer();
        }
    }

    public void setRewardType(RewardingVideoAdType rewardType) {
        this.rewardType = rewardType;
    }

    private ChartboostDelegate YourDelegateObject = new ChartboostDelegate() {

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            // Chartboost may always show a rewarded video at any location.
            return true;
        }

        @Override
        public void didInitialize() {
        }

        @Override
        public void didCacheInPlay(String location) {
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            // show the ad button
            Context context = GameEngineController.getContext();
            // The ad button is shown only on tutorial step 0 with Chartboost active. The current
            // screen must implement AdsListener, and it must not be a BaseGdxActivity or a
            // ParleyTradeOrResultActivity.
            if (InteractiveController.getInstance().getStep() == 0 && GameEngineController.getInstance().getAdsType().equals(AdsType.CHARTBOOST)) {
                if (!(context instanceof BaseGdxActivity) && !(context instanceof ParleyTradeOrResultActivity)) {
                    if (context instanceof AdsListener) {
                        (((AdsListener) context)).showAdButton();
                    }
                }
            }

            KievanLog.toast("Реклама загружена! тип Chartboost (новая)");
            // A cached video ends the 60 s wait, so the AdMob fallback can't fire afterwards.
            if (loadingCountDownTimer != null) {
                loadingCountDownTimer.cancel();
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            KievanLog.toast("ОШИБКА загрузки рекламы: " + error.name());
            if (loadingCountDownTimer != null) {
                loadingCountDownTimer.cancel();
            }
            // Only the two no-internet errors hide the ad button. Every failure, of any kind,
            // switches the ad type to AdMob below.
            if (error == CBError.CBImpressionError.INTERNET_UNAVAILABLE
                    || error == CBError.CBImpressionError.INTERNET_UNAVAILABLE_AT_SHOW) {
                Context context = GameEngineController.getContext();
                if (context instanceof AdsListener) {
                    ((AdsListener) context).hideAdButton(true);
                }
            }
            GameEngineController.getInstance().setAdsType(AdsType.ADMOB);
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            KievanLog.toast("Ошибка загрузки во время проигрывания: " + error);
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            if (musicPlayed) {
                // The muted music setting is turned back on and saved, undoing what
                // willDisplayVideo did.
                UserSettingsController.setPlayMusic(true);
                UserSettingsController.storeUserSettings();
            }
            CalendarController.getInstance().resumeGame();
            // Restarts the 60 s fallback window for the next video.
            resetLoadingTimer();

            if (userRewarded) {
                ((BaseActivity) GameEngineController.getContext()).startCloudAnimation(rewardType);
                userRewarded = false;
            }
        }

        @Override
        public void didCloseRewardedVideo(String location) {
        }

        @Override
        public void didClickRewardedVideo(String s) {
        }

        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            KievanLog.main("AdsChartboostController -> didCompleteRewardedVideo() rewarding player, type: " + rewardType);
            KievanLog.toast("Награждаем пользователя!");
            PlayerCountry playerCountry = PlayerCountry.getInstance();
            // A missing reward type is stored as SINGLE, so it also stays SINGLE for later videos
            // until setRewardType changes it.
            if (rewardType == null) {
                rewardType = RewardingVideoAdType.SINGLE;
            }
            switch (rewardType) {
                case SINGLE:
                    playerCountry.addResourcesByType(OtherResourceType.GOLD, BigDecimal.valueOf(1000));
                    break;
                case CONSTANT:
                    playerCountry.addResourcesByType(OtherResourceType.GOLD_PER_DAY, BigDecimal.valueOf(30));
                    break;
                case GEMS:
                    playerCountry.addResourcesByType(IndustryType.GEMS, BigDecimal.valueOf(20));
                    break;
                case ACCELERATION:
                    // Each watched ad adds 5 * 60 = 300 to the remaining time.
                    SellOutInfoController.getInstance().addTimeLeft(5 * 60); //5 min for 1 ad watch
                    Context context = GameEngineController.getContext();
                    if (context instanceof BaseActivity) {
                        ((BaseActivity) context).addTimerForAcceleration();
                    }
                    // Once five or more accelerations have been counted, listeners of
                    // PurchasesUpdated are told to refresh.
                    if (SellOutInfoController.getInstance().getSellOutInfo().getAccelerationCount() >= 5) {
                        UpdatesListener.update(PurchasesUpdated.class);
                    }
                    break;
                default:
                    break;
            }

            // Read and cleared in didDismissRewardedVideo to trigger the animation.
            userRewarded = true;
        }

        @Override
        public void willDisplayVideo(String location) {
            // The music state is saved before muting so dismissal can restore it.
            musicPlayed = UserSettingsController.isPlayMusic();
            if (musicPlayed) {
                UserSettingsController.setPlayMusic(false);
                UserSettingsController.storeUserSettings();
            }
            // The game stays paused until didDismissRewardedVideo resumes it.
            CalendarController.getInstance().pauseGame();
        }
    };

    public boolean isVideoMainAdLoaded() {
        // Reports whether a rewarded video is cached at the "Default" location.
        return isAdReadyToDisplay();
    }
}
