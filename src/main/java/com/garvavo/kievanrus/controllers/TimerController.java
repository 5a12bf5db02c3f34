/*
 * Runs the game's timed and repeating work as delayed Runnables on one Handler bound to the main
 * Looper, behind a single shared instance. Most start methods post a Runnable once, guarded by a
 * boolean flag. That Runnable either re-posts itself or clears its flag when done, and the
 * matching cancel method removes the callback and resets the flag. Static helpers also sync a
 * stored clock with device or network time in SharedPreferences. A country timer counts down in
 * milliseconds between paired start/stop calls.
 */
package com.garvavo.kievanrus.controllers;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.CountryResourcesAdapter;
import com.garvavo.kievanrus.interfaces.ConfirmPositive;
import com.garvavo.kievanrus.interfaces.RestartLoadingListener;
import com.garvavo.kievanrus.libgdx.core.GdxBase;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.HighscoreDisconnect;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.TimeClient;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class TimerController {

    /**
     * Built when the class is first used, so the constructor's preference read through
     * GameEngineController happens at that moment.
     */
    private static final TimerController ourInstance = new TimerController();
    /**
     * Written by InitTimeDate on its background thread; updateSynchronizedChangeSettingTime does
     * nothing until it is true.
     */
    static boolean firstUpdateTime = false;

    private Handler handler;

    private boolean isTimerComeBackRun = false;
    private boolean isRobbersNotificationShow = false;

    private boolean isActivateState = false;
    public boolean isActiveNotification = false;

    public static TimerController getInstance() {
        return ourInstance;
    }

    private TimerController() {
        // Instance field initializers run before this body, so adsRepeatAnimation is already set
        // when it is posted here, starting its endless 10-second cycle.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(adsRepeatAnimation, 10_000);
        // Remaining country-selection time in milliseconds, defaulting to one hour (3,600,000)
        // when nothing is stored.
        selectCountryTimer = GameEngineController.getShared().getInt("SelectCountryTimer", 60 * 60 * 1000);
    }

    public int getSelectCountryTimer() {
        return selectCountryTimer;
    }

    /**
     * Lets other classes schedule work on the same main-thread Handler, so their callbacks run in
     * order with this class's timers.
     */
    public static void postDelayed(Runnable r, long delay) {
        ourInstance.handler.postDelayed(r, delay);
    }

    public static void post(Runnable r) {
        ourInstance.handler.post(r);
    }

    public static void removeCallbacks(Runnable r) {
        ourInstance.handler.removeCallbacks(r);
    }

    public void setRobbersNotificationShow(boolean state) {
        isRobbersNotificationShow = state;
    }

    public boolean isRobbersNotificationShow() {
        return isRobbersNotificationShow;
    }

    public boolean isActivateState() {
        return isActivateState;
    }

    public void setActivateState(boolean state) {
        isActivateState = state;
    }

    /**
     * Blinks the military button by swapping its image every second while isActivateState stays
     * true; clearing that flag stops it on the next tick.
     */
    private final Runnable startAnimation = new Runnable() {
        @Override
        public void run() {
            if (isActivateState) {
                if (isActiveNotification) {
                    ((BaseActivity) GameEngineController.getContext()).changeImageMilitaryButton(R.drawable.bt_notification_deactive);
                } else {
                    ((BaseActivity) GameEngineController.getContext()).changeImageMilitaryButton(R.drawable.bt_notification_active);
                }
                // Flips after choosing the image, so a true value means the deactive image is now
                // showing.
                isActiveNotification = !isActiveNotification;
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * removeAnimate does not clear isActivateState, so a later start is skipped until
     * setActivateState(false) is called.
     */
    public void startAnimationMilitaryActions() {
        if (!isActivateState) {
            handler.postDelayed(startAnimation, 1000);
            isActivateState = true;
        }
    }

    public void removeAnimate() {
        handler.removeCallbacks(startAnimation);
    }

    /**
     * Asks the current BaseActivity to refresh its timer text once a minute. It re-posts even when
     * the context is not a BaseActivity, so only endCountDownTimerComesBack stops it.
     */
    private final Runnable comesBack = new Runnable() {
        @Override
        public void run() {
            if (GameEngineController.getContext() instanceof BaseActivity) {
                GameEngineController.runOnUiThread(((BaseActivity) GameEngineController.getContext())::updateTimerText);
            }
            handler.postDelayed(this, 60_000);
        }
    };

    public void startCountDownTimerComesBack() {
        if (!isTimerComeBackRun) {
            handler.postDelayed(comesBack, 60_000);
            isTimerComeBackRun = true;
        }
    }

    public void endCountDownTimerComesBack() {
        handler.removeCallbacks(comesBack);
        isTimerComeBackRun = false;
    }

    /**
     * Ends the 45-second save cooldown by clearing BaseActivity.saveOnCooldown.
     */
    private final Runnable saveGame = new Runnable() {
        @Override
        public void run() {
            BaseActivity.saveOnCooldown = false;
            KievanLog.main("BaseActivity -> saveGame() -> startSaveCooldown() -> onFinish() Save cooldown ended!");
        }
    };

    /**
     * Unguarded: each call posts another copy, and each copy clears the cooldown 45 seconds after
     * its own call.
     */
    public void startSaveGame() {
        handler.postDelayed(saveGame, 45_000);
    }

    private final Runnable banditNotification = UpdatesListener::cancelNotification;

    /**
     * Cancels the notification 10 seconds later. The flag is not cleared when that happens, so
     * later calls do nothing until setRobbersNotificationShow(false).
     */
    public void startBanditNotification() {
        if (!isRobbersNotificationShow) {
            handler.postDelayed(banditNotification, 10_000);
            isRobbersNotificationShow = true;
        }
    }

    private boolean gdxClickEnable = false;

    private final Runnable gdxClick = () -> {
        GdxBase.clicked = false;
        gdxClickEnable = false;
    };

    /**
     * Resets GdxBase.clicked one second after the first call; calls made during that second are
     * ignored, so the window is not extended.
     */
    public void startGdxClick() {
        if (!gdxClickEnable) {
            gdxClickEnable = true;
            handler.postDelayed(gdxClick, 1000);
        }
    }

    private int loadingProgress = 0;
    private RestartLoadingListener loadingListener;
    /**
     * Fakes loading progress by adding RandomHelper.randomBetween(1, 12) every 500 ms.
     */
    private final Runnable loadingDialog = new Runnable() {
        @Override
        public void run() {
            if (loadingListener != null) {
                loadingProgress += RandomHelper.randomBetween(1, 12);
                // Values above 95 are never reported, so the dialog stalls there until cancelled.
                // For example, 90 plus 7 gives 97, which is skipped, but the Runnable keeps
                // re-posting.
                if (loadingProgress <= 95) {
                    loadingListener.onLoadingProgressChanged(loadingProgress);
                }
                // Keeps ticking for as long as a listener is set; cancelLoadingDialog both removes
                // the callback and nulls the listener.
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Resets progress to 0 and posts without a guard, so calling it again before
     * cancelLoadingDialog leaves two copies adding to the same counter.
     */
    public void startLoadingDialog(RestartLoadingListener listener) {
        loadingProgress = 0;
        loadingListener = listener;
        handler.postDelayed(loadingDialog, 500);
    }

    public void cancelLoadingDialog() {
        handler.removeCallbacks(loadingDialog);
        loadingListener = null;
    }

    private boolean highscoreEnable = false;

    /**
     * Closes HighscoreDisconnect one minute after the first start; the flag is cleared first so a
     * new start can be scheduled afterwards.
     */
    private final Runnable highscoreDisconnect = () -> {
        highscoreEnable = false;
        UpdatesListener.close(HighscoreDisconnect.class);
    };

    public void startHighscoreDisconnect() {
        if (!highscoreEnable) {
            highscoreEnable = true;
            handler.postDelayed(highscoreDisconnect, 1000 * 60);
        }
    }

    private ConfirmPositive ads;

    private boolean adsEnable = false;
    /**
     * Fires the stored popup callback every 500 ms, re-posting only while adsEnable is true.
     */
    private final Runnable updateAds = new Runnable() {
        @Override
        public void run() {
            ads.onPositive();
            if (adsEnable) {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * The listener is fetched on every call, so a call made while already running swaps the target
     * without posting a second copy.
     */
    public void startUpdateAds(int popUpId) {
        ads = StorageListener.get(popUpId);
        if (!adsEnable) {
            adsEnable = true;
            handler.postDelayed(updateAds, 500);
        }
    }

    public void cancelUpdateAds() {
        adsEnable = false;
        handler.removeCallbacks(updateAds);
    }

    private ConfirmPositive sellOut;

    private boolean sellOutEnable = false;
    /**
     * Re-posts unconditionally every second; only the removeCallbacks in cancelSellOut stops it.
     */
    private final Runnable updateSellOut = new Runnable() {
        @Override
        public void run() {
            sellOut.onPositive();
            handler.postDelayed(this, 1000);
        }
    };

    public void startSellOut(int popUpId) {
        sellOut = StorageListener.get(popUpId);
        if (!sellOutEnable) {
            sellOutEnable = true;
            handler.postDelayed(updateSellOut, 1000);
        }
    }

    public void cancelSellOut() {
        sellOutEnable = false;
        handler.removeCallbacks(updateSellOut);
    }

    private ConfirmPositive ratingDown;

    private boolean ratingDownEnable = false;
    /**
     * Calls the stored callback every 500 ms until cancelUpdateRatingDown removes it.
     */
    private final Runnable updateRatingDown = new Runnable() {
        @Override
        public void run() {
            ratingDown.onPositive();
            handler.postDelayed(this, 500);
        }
    };

    public void startUpdateRatingDown(int popUpId) {
        ratingDown = StorageListener.get(popUpId);
        if (!ratingDownEnable) {
            ratingDownEnable = true;
            handler.postDelayed(updateRatingDown, 500);
        }
    }

    public void cancelUpdateRatingDown() {
        ratingDownEnable = false;
        handler.removeCallbacks(updateRatingDown);
    }

    private ConfirmPositive desertion;

    private boolean desertionEnable = false;
    /**
     * Calls the callback every 100 ms until the army's maintenance days left is positive, then
     * stops by clearing its flag.
     */
    private final Runnable updateDesertion = new Runnable() {
        @Override
        public void run() {
            desertion.onPositive();
            if (PlayerCountry.getInstance().getMaintenanceDaysLeftArmy() > 0) {
                desertionEnable = false;
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * This loop has no cancel method; it ends only through the maintenance check inside the
     * Runnable.
     */
    public void startUpdateDesertion(int popUpId) {
        desertion = StorageListener.get(popUpId);
        if (!desertionEnable) {
            desertionEnable = true;
            handler.postDelayed(updateDesertion, 100);
        }
    }

    private boolean atTheWrongEnable = false;
    /**
     * Advances CalendarController's clock by one second per real second until it equals tomorrow
     * to the second. It stops at once if now is null.
     */
    private final Runnable atTheWrongTime = new Runnable() {
        @Override
        public void run() {
            if (CalendarController.getInstance().now == null) {
                atTheWrongEnable = false;
                return;
            }
            // Calendar is lenient by default, so 23:59:59 plus one second normalizes to 00:00:00
            // of the next day on the following get.
            CalendarController.getInstance().now.set(Calendar.SECOND, CalendarController.getInstance().now.get(Calendar.SECOND) + 1);
            // All six fields must match. If tomorrow is already earlier than now, they never match
            // and the loop runs until now becomes null.
            if (
                    CalendarController.getInstance().now.get(Calendar.YEAR) == CalendarController.getInstance().tomorrow.get(Calendar.YEAR) &&
                            CalendarController.getInstance().now.get(Calendar.MONTH) == CalendarController.getInstance().tomorrow.get(Calendar.MONTH) &&
                            CalendarController.getInstance().now.get(Calendar.DAY_OF_MONTH) == CalendarController.getInstance().tomorrow.get(Calendar.DAY_OF_MONTH) &&
                            CalendarController.getInstance().now.get(Calendar.HOUR_OF_DAY) == CalendarController.getInstance().tomorrow.get(Calendar.HOUR_OF_DAY) &&
                            CalendarController.getInstance().now.get(Calendar.MINUTE) == CalendarController.getInstance().tomorrow.get(Calendar.MINUTE) &&
                            CalendarController.getInstance().now.get(Calendar.SECOND) == CalendarController.getInstance().tomorrow.get(Calendar.SECOND)
            ) {
                atTheWrongEnable = false;
            }

            if (atTheWrongEnable) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void startWrongTime() {
        if (!atTheWrongEnable) {
            atTheWrongEnable = true;
            handler.postDelayed(atTheWrongTime, 1000);
        }
    }

    private int dotsCounter = 0;
    private OpenSansTextView dots;
    /**
     * Cycles the text through empty, one, two and three dots, one step every 300 ms, so a full
     * cycle takes 1.2 seconds.
     */
    private final Runnable dotsAnimation = new Runnable() {
        @Override
        public void run() {
            if (dotsCounter == 3) {
                // Text changes go through runOnUiThread; the counter is updated here and survives
                // cancel, so a restart resumes mid-cycle.
                GameEngineController.runOnUiThread(() -> dots.setText(""));
                dotsCounter = 0;
            } else {
                GameEngineController.runOnUiThread(() -> dots.append("."));
                dotsCounter++;
            }
            handler.postDelayed(this, 300);
        }
    };

    /**
     * Replaces the target view and posts without a guard, so it should be paired with
     * cancelDotsAnimation before starting again.
     */
    public void startDotsAnimation(OpenSansTextView textView) {
        dots = textView;
        handler.postDelayed(dotsAnimation, 300);
    }

    public void cancelDotsAnimation() {
        handler.removeCallbacks(dotsAnimation);
    }

    /**
     * These flags are shared by the current scroller and are reset by each autoScrollResources
     * call.
     */
    private boolean stopScroll;
    private boolean firstRun;
    private boolean betweenLastAndFirst;
    private Runnable resourcesScroller;

    /**
     * Scrolls a horizontal resource list 10 px every 100 ms. It wraps back to the start once the
     * last item scrolls out, then pauses 3 seconds.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void autoScrollResources(RecyclerView recyclerView, CountryResourcesAdapter adapter, LinearLayoutManager layoutManager) {
        // Only one scroller may run; the previous one is removed before the flags it reads are
        // reset.
        if (resourcesScroller != null) {
            handler.removeCallbacks(resourcesScroller);
        }
        firstRun = true;
        stopScroll = false;
        betweenLastAndFirst = false;
        final Runnable scroller = new Runnable() {
            public void run() {
                if (stopScroll) {
                    return;
                }
                if (firstRun) {
                    firstRun = false;
                    int lastCompletelyVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition();
                    int firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    // If every item already fits fully on screen, there is nothing to scroll, so
                    // the loop ends for good.
                    if (lastCompletelyVisiblePos == adapter.getResources().size() - 1 && firstCompletelyVisiblePos == 0) {
                        stopScroll = true;
                        return;
                    } else {
                        adapter.setAllItemVisible(false);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Positions are taken modulo the list size, so the adapter's list is treated as
                // repeating. With 5 items, index 4 sets this flag.
                if (betweenLastAndFirst) {
                    int v = layoutManager.findFirstVisibleItemPosition() % adapter.getResources().size();
                    // Scrolling continues until the first visible index reaches 5 (5 % 5 is 0).
                    // The view then jumps to position 0 and waits 3 seconds.
                    if (v == 0) {
                        recyclerView.scrollToPosition(0);
                        betweenLastAndFirst = false;
                        handler.postDelayed(this, 3000);
                    } else {
                        recyclerView.smoothScrollBy(10, 0);
                        handler.postDelayed(this, 100);
                    }
                } else {
                    int v = layoutManager.findFirstVisibleItemPosition() % adapter.getResources().size();
                    if (v == adapter.getResources().size() - 1) {
                        betweenLastAndFirst = true;
                    }
                    recyclerView.smoothScrollBy(10, 0);
                    handler.postDelayed(this, 100);
                }
            }
        };
        resourcesScroller = scroller;
        handler.postDelayed(scroller, 1000);
    }

    /**
     * Only sets the flag; the next tick returns without re-posting, so one more tick can still be
     * pending.
     */
    public void stopAutoScrollResources() {
        stopScroll = true;
    }

    /**
     * Every 10 seconds, unless SellOutInfoController is restarting its timer, replays the activity
     * animation and gives each promo dialog and the subscription check a chance to show or
     * refresh.
     */
    private final Runnable adsRepeatAnimation = new Runnable() {
        @Override
        public void run() {
            if (!SellOutInfoController.getInstance().timerRestart) {
                if (GameEngineController.getContext() instanceof BaseActivity) {
                    ((BaseActivity) GameEngineController.getContext()).repeatAnimation();
                    SellOutInfoController.getInstance().showRateGame();
                    SellOutInfoController.getInstance().showSellOutEasyDialog();
                    SellOutInfoController.getInstance().showGemsMadnessDialog();
                    SellOutInfoController.getInstance().showKingDialog();
                    SellOutInfoController.getInstance().showSubscriptionDialog();

                    InAppShopController.getInstance().updateSubscription();
                }
            }
            handler.postDelayed(this, 10_000);
        }
    };

    /**
     * Keeps CurrentTimeAndroid as the latest time seen and BeforeTimeAndroid as how far the device
     * clock lags behind it. For example, with 1000 stored, an offset of 50 and now 900, 950 is not
     * later, so the offset becomes 100. Next, at now 950, 950 + 100 = 1050 is stored.
     */
    public static void updateSynchronizedChangeSettingTime() {
        if (firstUpdateTime) {
            SharedPreferences prefs = GameEngineController.getShared();
            long timeAfterLastGame = prefs.getLong("CurrentTimeAndroid", 0);

            long now = System.currentTimeMillis();
            if (now > timeAfterLastGame) {
                // A device clock ahead of the stored time wins outright and clears the lag.
                prefs.edit().putLong("CurrentTimeAndroid", now).apply();
                prefs.edit().putLong("BeforeTimeAndroid", 0).apply();
            } else {
                long tmpNow = now + prefs.getLong("BeforeTimeAndroid", 0);
                if (tmpNow > timeAfterLastGame) {
                    prefs.edit().putLong("CurrentTimeAndroid", tmpNow).apply();
                } else {
                    long offset = timeAfterLastGame - now;
                    prefs.edit().putLong("BeforeTimeAndroid", offset).apply();
                }
            }
        }
    }


    /**
     * Runs the same comparison without the adjusted branch: with 1000 stored and now 800, the lag
     * becomes 200. It then asks the network for the real time in the background.
     */
    public static void firstSynchronizedTime() {
        SharedPreferences prefs = GameEngineController.getShared();
        long timeAfterLastGame = prefs.getLong("CurrentTimeAndroid", 0);

        long now = System.currentTimeMillis();
        if (now > timeAfterLastGame) {
            prefs.edit().putLong("CurrentTimeAndroid", now).apply();
            prefs.edit().putLong("BeforeTimeAndroid", 0).apply();
        } else {
            long offset = timeAfterLastGame - now;
            prefs.edit().putLong("BeforeTimeAndroid", offset).apply();
        }
        new InitTimeDate().execute();
    }

    private ConfirmPositive cloudMinute;
    long startCloudTimer = 0;

    private boolean cloudMinuteEnable = false;
    /**
     * Polls once a second and calls the listener once when more than 60 seconds have passed since
     * the last start, then cancels itself.
     */
    private final Runnable cloudMinuteRunnable = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - startCloudTimer > 60_000) {
                if (cloudMinuteEnable) {
                    cloudMinute.onPositive();
                }
                cancelCloudMinute();
            } else if (cloudMinuteEnable) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Each call resets the start time, so calling again while running extends the wait to a full
     * minute from now and swaps the listener.
     */
    public void startCloudMinute(ConfirmPositive clickListener) {
        cloudMinute = clickListener;
        startCloudTimer = System.currentTimeMillis();
        if (!cloudMinuteEnable) {
            cloudMinuteEnable = true;
            handler.postDelayed(cloudMinuteRunnable, 1000);
        }
    }

    public void cancelCloudMinute() {
        cloudMinuteEnable = false;
        handler.removeCallbacks(cloudMinuteRunnable);
    }

    /**
     * Replaces the stored clock with network time when it can, trying TCP and then UDP.
     */
    public static class InitTimeDate extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cleared while the request runs so updateSynchronizedChangeSettingTime holds off,
                // and set back in finally on every path, including the early returns.
                firstUpdateTime = false;
                final boolean isNetworkAvailable = GameEngineController.isNetworkAvailable();
                if (!isNetworkAvailable) {
                    return null;
                }

                // Network time is written only when this check passes; otherwise the device-based
                // values stay.
                if (GameEngineController.isNotStartGameWith3DBattle()) {

                    Date time = TimeClient.timeTCP();

                    if (time == null) {
                        time = TimeClient.timeUDP();
                    }

                    if (time == null) {
                        return null;
                    }

                    SharedPreferences prefs = GameEngineController.getShared();
                    long now = time.getTime();
                    // A trusted network reading resets the lag to 0, since it stands in for the
                    // true current time.
                    prefs.edit().putLong("CurrentTimeAndroid", now).apply();
                    prefs.edit().putLong("BeforeTimeAndroid", 0).apply();
                }
            } catch (IOException e1) {
                KievanLog.error(e1.getMessage());
                e1.printStackTrace();
            } catch (Exception e) {
                KievanLog.error(e.getMessage());
            } finally {
                firstUpdateTime = true;
            }
            return null;
        }
    }

    /**
     * Remaining milliseconds, persisted as an int under SelectCountryTimer.
     */
    private int selectCountryTimer;
    private long currentTime;
    /**
     * Toggles on every start and stop call; currentTime is recorded only when it was false, so
     * calls are expected to alternate start, stop.
     */
    private boolean saveCurrentTime;

    /**
     * Marks the start of a counted interval; does nothing once the timer has run out (0 or below).
     */
    public void onStartCountryTimer() {
        if (selectCountryTimer > 0) {
            if (!saveCurrentTime) {
                currentTime = System.currentTimeMillis();
            }
            saveCurrentTime = !saveCurrentTime;
        }
    }

    /**
     * Subtracts the time elapsed since the recorded start and persists the result. For example,
     * 3,600,000 minus a 120,000 ms session saves 3,480,000. The timer can go below zero: 10,000
     * left minus 30,000 elapsed leaves -20,000, after which both methods stop working.
     */
    public void onStopCountryTimer() {
        if (selectCountryTimer > 0) {
            selectCountryTimer -= System.currentTimeMillis() - currentTime;
            GameEngineController.getShared().edit().putInt("SelectCountryTimer", selectCountryTimer).apply();
            if (!saveCurrentTime) {
                currentTime = System.currentTimeMillis();
            }
            saveCurrentTime = !saveCurrentTime;
        }
    }
}
