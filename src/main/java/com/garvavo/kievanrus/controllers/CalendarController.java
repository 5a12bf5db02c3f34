/*
 * Runs the in-game calendar as a lazily created singleton. A timer tick reposts itself, adds up
 * real elapsed milliseconds and, once a game day's period has passed, hands one day-change task to
 * a single-thread executor. That task advances the date, updates game data, notifies listeners and
 * runs periodic saves and crash-report bookkeeping until the final date is reached. The date and
 * the chosen speed button live in a GameTime loaded from and saved through GameTimeRepository.
 * Pause calls are counted, so nested stopGame/resumeGame pairs restore the speed only at the last
 * resume.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.database.SQLException;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.Map3DActivity;
import com.garvavo.kievanrus.activities.MilitaryCampaignsActivity;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.MovementOnMapDialog;
import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.models.GameTime;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.GameTimeRepository;
import com.garvavo.kievanrus.utils.DateFormatHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CalendarController {

    /**
     * Timer tick posted through TimerController every 100 ms while playing; it only decides
     * whether to schedule work, and the day change itself runs in asyncExecutor.
     */
    private final Runnable dayIteration = new Runnable() {

        public void run() {
            long delta = System.currentTimeMillis();
            // Adds the real time since the previous tick, so with a period of 1000 ms a day fires
            // after about ten 100 ms ticks; the absolute value keeps a backwards clock step from
            // subtracting time.
            timeLeft += Math.abs(delta-lastSystemTime);
            lastSystemTime = delta;
            boolean a = true;

            int option=0;

            // Days only advance outside the 3D map while the sell state is shown
            if ((GameEngineController.getContext() instanceof Map3DActivity) || !UpdatesListener.getShowSell()) {
                option=1;
            }

            // a is always true, so this reduces to option == 0. changeDate stops a second task
            // being queued while one runs; because the task sets it only when it starts, timeLeft
            // is zeroed first so the next tick must wait a full period again.
            if ((timeLeft >= period) && (!changeDate) && a==(option==0)) {
                timeLeft = 0;
                AsyncTask<Void> asyncTask = () -> {
                    changeDate = true;
                    workUpdateDay=true;
                    try {
                        // compareTwoDates tests calendar-day equality, so once the date reaches 31
                        // December 1069 the next task ends the game instead of advancing.
                        if (compareTwoDates(currentDate, endDate)) {
                            timeLeft = 0;
                            UpdatesListener.gameEnded();
                            cancelTimer();
                        } else {
                            changeDay();
                            // currentDateString was just refreshed by changeDay, so this parses
                            // the new day.
                            Date date = DateFormatHelper.parseDate(currentDateString);
                            GameEngineController.getInstance().updateGameData(date);
                            // Cleared before listeners run, so code reacting to the new day sees
                            // the game data update as finished.
                            workUpdateDay=false;
                            UpdatesListener.update(OnDayChanged.class, date);
                            for (CalendarOnDayChangedListener listener : onDayChangedListeners) {
                                listener.onDayChanged(date);
                            }

                            // Months are zero-based, so this matches 1 January and 1 July: the
                            // game autosaves twice a year on a low-priority thread without waiting
                            // for it, and records the player's figures as crash-report keys.
                            if ((getGameTime().getMonth() == 0 || getGameTime().getMonth() == 6) && getGameTime().getDay() == 1) {
                                Thread t = new Thread(() -> {
                                    GameEngineController.saveGame(true);
                                });
                                t.setPriority(Thread.MIN_PRIORITY);
                                t.start();
                                PlayerCountry pc=PlayerCountry.getInstance();
                                FirebaseCrashlytics.getInstance().setCustomKey("Доход золота",
                                        String.valueOf(pc.getMainResources().getBudget()) + " (+" + String.valueOf(pc.getMainResources().getBudgetGrowth()) + ")");
                                FirebaseCrashlytics.getInstance().setCustomKey("Количество кристаллов", pc.getGems());
                                FirebaseCrashlytics.getInstance().setCustomKey("Рейтинг правителя", pc.getMainResources().getRating());
                                FirebaseCrashlytics.getInstance().setCustomKey("Население страны", pc.getMainResources().getPopulation().toString());
                                FirebaseCrashlytics.getInstance().setCustomKey("Количество опыта", pc.getExperience());
                                FirebaseCrashlytics.getInstance().setCustomKey("Военный потенциал", pc.getMilitaryTotalPotential().toString());
                            }

                            if (getGameTime().getDay() == 1) {
                                FirebaseCrashlytics.getInstance().setCustomKey("Дата", getCurrentDateString());
                            }

                            // Month 7 is August; on 1 August this call is posted through
                            // TimerController rather than run on the executor thread.
                            if (getGameTime().getMonth() == 7 && getGameTime().getDay() == 1) {
                                TimerController.post(() -> CountriesController.getInstance().removeAllCountryRes());
                            }

                            KievanLog.log("CalendarController -> startTimer() -> onFinish() calculate Day Changed calculations startTimer()");
                        }
                    } catch (Exception e) {
                        // Rethrowing through TimerController surfaces a failed day change there
                        // instead of leaving it inside the executor task.
                        TimerController.post(() -> {
                            throw new RuntimeException(e);
                        });
                    } finally {
                        // Runs on success, game end and failure alike, so a failed day does not
                        // leave later ticks blocked by changeDate.
                        changeDate = false;
                        workUpdateDay=false;
                    }
                    return null;
                };
                asyncExecutor.submit(asyncTask);
            }
            // Reposts itself every time; the loop stops only when cancelTimer removes the pending
            // callback.
            TimerController.postDelayed(this, 100);
        }
    };
    /**
     * One worker thread, so day-change tasks run one at a time in the order they are submitted.
     */
    protected AsyncExecutor asyncExecutor = new AsyncExecutor(1);
    private static CalendarController ourInstance = null;
    public GregorianCalendar now, tomorrow;
    /**
     * True from the start of a day-change task until its game data update finishes or the task
     * ends.
     */
    public boolean workUpdateDay;

    private String currentDateString;
    private GameTime time;
    private Calendar currentDate;
    private Calendar barbarianDisabledEndDate;
    private Calendar endDate;
    /**
     * Number of stopGame calls not yet matched by resumeGame.
     */
    private byte countPaused;
    private boolean isPlayed = false;
    private boolean changeDate;
    /**
     * Set by the first stopGame and cleared when resumeGame brings countPaused back to zero; while
     * it is set, playGameWithSpeed ignores speed requests.
     */
    private boolean noTapPeriod;
    public boolean isErrorTime = false;
    private long lastSystemTime;
    /**
     * Real milliseconds gathered toward the next day; reset when a day task is queued and again in
     * changeDay.
     */
    private long timeLeft;
    /**
     * Real milliseconds per game day, as last passed to startTimer.
     */
    private long period;
    /**
     * Speed button id saved by stopGame and restored by resumeGame.
     */
    private int lastButton;
    private boolean bugfixDoubleWin;
    /**
     * Told after each day change, right after the OnDayChanged listeners. Dialogs add themselves
     * while shown (each once, as onResume may run again); the list may change while it is walked.
     */
    private final CopyOnWriteArrayList<CalendarOnDayChangedListener> onDayChangedListeners = new CopyOnWriteArrayList<>();

    /**
     * Restores the date from the stored GameTime; when none exists, it starts a new game on 1
     * January 862 with the play button checked and stores that. Calendar.set keeps the time of day
     * from when the instance was created, which compareTwoDates ignores.
     */
    private CalendarController() {
        GameTimeRepository gameTimeRepository = new GameTimeRepository();
        gameTimeRepository.getDb();
        currentDate = Calendar.getInstance();

        time = gameTimeRepository.load();
        if (time != null) {
            currentDate.set(time.getYear(), time.getMonth(), time.getDay());
        } else {
            currentDate.set(862, 0, 1);
            time = new GameTime(862, 0, 1, R.id.playButton, 0);
            try {
                gameTimeRepository.save(time);
            } catch (SQLException e) {
                KievanLog.error(e.getMessage());
            }
        }

        barbarianDisabledEndDate = Calendar.getInstance();
        endDate = Calendar.getInstance();


        // Months are zero-based: barbarian attacks stay off until 1 July 862, and the game ends on
        // 31 December 1069.
        barbarianDisabledEndDate.set(862, 6, 1);
        endDate.set(1069, 11, 31);

        bugfixDoubleWin = false;

        refreshCurrentDateString();
        FirebaseCrashlytics.getInstance().setCustomKey("Дата", getCurrentDateString());

    }

    /**
     * Creates the instance on first use without locking; after reset() the next call rebuilds it
     * from storage.
     */
    public static CalendarController getInstance() {
        if (CalendarController.ourInstance == null) {
            CalendarController.ourInstance = new CalendarController();
        }
        return CalendarController.ourInstance;
    }

    /**
     * Drops the singleton so the next getInstance() loads the date again from storage.
     */
    public void reset() {
        CalendarController.ourInstance = null;
    }

    private void refreshCurrentDateString() {
        currentDateString = DateFormatHelper.formatDate(currentDate.getTime());
    }

    public Calendar getCurrentDate() {
        return currentDate;
    }

    /**
     * Keeps the caller's Calendar object itself, not a copy, and refreshes the text and notifies
     * OnDayChanged only when the calendar day differs.
     */
    public void setCurrentDate(Calendar currentDate) {
        if (!compareTwoDates(this.currentDate, currentDate)) {
            this.currentDate = currentDate;
            refreshCurrentDateString();
            UpdatesListener.update(OnDayChanged.class, currentDate.getTime());
        }
    }

    public GameTime getGameTime() {
        return time;
    }

    public void setTime(GameTime time) {
        this.time = time;
    }

    /**
     * Reformats on each call because getCurrentDate hands out the live Calendar, which callers may
     * change.
     */
    public String getCurrentDateString() {
        refreshCurrentDateString();
        return currentDateString;
    }

    public Date getCurrentDateTime() {
        return currentDate.getTime();
    }

    /**
     * Adds a day offset to a clone so the game date is untouched; from 31 January 862 an offset of
     * 1 gives 1 February, and negative offsets go back.
     */
    public Date getAfterCurrentTime(int date) {
        Calendar afterDate = (Calendar) getCurrentDate().clone();
        afterDate.add(Calendar.DATE, date);
        Date after = afterDate.getTime();
        return after;
    }

    public String getFormatTime(int date) {
        return DateFormatHelper.formatDate(getAfterCurrentTime(date));
    }

    /**
     * Offsets above Integer.MAX_VALUE are clamped to it before being added as days.
     */
    public String getFormatTime(BigInteger date) {
        if (date.compareTo(BigInteger.valueOf(Integer.MAX_VALUE))>0) {
            return DateFormatHelper.formatDate(getAfterCurrentTime(Integer.MAX_VALUE));
        } else {
            return DateFormatHelper.formatDate(getAfterCurrentTime(date.intValue()));
        }
    }

    /**
     * Builds 1 January of the year after the GameTime year, so 900 gives 901-01-01, keeping the
     * current wall-clock time of day.
     */
    public String getNewYearDate() {
        Calendar now = Calendar.getInstance();
        now.set(time.getYear()+1, 0, 1);
        return DateFormatHelper.formatDate(now.getTime());
    }

    public boolean isPlayed() {
        return isPlayed;
    }

    /**
     * Ignored during the tutorial, during a restart and while a pending stopGame holds
     * noTapPeriod.
     */
    public void playGameWithSpeed(long period) {
        if (InteractiveController.getInstance().getStep() == 0 && !GameEngineController.isRestartInProcess()) {
            if (noTapPeriod) {
                return;
            }

            KievanLog.main("CalendarController -> playGameWithSpeed(" + period + ")");
            startTimer(period);
        }
    }

    public void pauseGame() {
        KievanLog.main("CalendarController -> pauseGame()");
        cancelTimer();
    }

    /**
     * Only the outermost of nested calls saves the speed, pauses and checks the pause button;
     * every call raises countPaused.
     */
    public void stopGame() {
        KievanLog.main("CalendarController -> stopGame()");
        if (countPaused == 0) {
            noTapPeriod = true;
            saveLastSpeed();
            pauseGame();
            switchToPauseButton();
        }
        countPaused++;
    }

    public void saveLastSpeed() {
        lastButton = getCheckedButton();
    }

    public void setLastSpeed(int speed) {
        lastButton = speed;
    }

    public int getLastSpeed() {
        return lastButton;
    }

    public void switchToPauseButton() {
        setCheckedButton(R.id.pauseButton);
        UpdatesListener.updateGameSpeedSwitch();
    }

    public boolean isNoTapPeriod() {
        return noTapPeriod;
    }

    public void setNoTapPeriod(boolean noTapPeriod) {
        this.noTapPeriod = noTapPeriod;
    }

    public int getCheckedButton() {
        return time.getCheckedButton();
    }

    public void setCheckedButton(int button) {
        time.setCheckedButton(button);
    }

    public void setSideCheckedButton(int button) {
        time.setSideButton(button);
    }

    public int getSideCheckedButton() {
        return time.getSideButton();
    }

    /**
     * Clamps at zero, so an unmatched resume leaves the count at zero. It does not start the timer
     * itself: it only restores the checked speed button and refreshes the speed switch, and it
     * skips even that while the tutorial runs or a CountryInfoAllDialog is open.
     */
    public void resumeGame() {
        countPaused -= 1;
        if (countPaused <= 0) {
            countPaused = 0;
            noTapPeriod = false;
            if (InteractiveController.getInstance().getStep() == 0 && !InteractiveController.getInstance().isAdditionalTutorialStarted()) {
                Context context = GameEngineController.getContext();

                if (context instanceof BaseActivity) {
                    List<Fragment> fragments = ((BaseActivity) context).getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof CountryInfoAllDialog) {
                            return;
                        }
                    }
                }

                // A saved pause leaves the pause button that stopGame checked; an id that is none
                // of the three buttons changes nothing.
                switch (lastButton) {
                    case R.id.pauseButton:
                        KievanLog.main("CalendarController -> resumeGame(), lastButton = Pause");
                        break;
                    case R.id.accelerateButton:
                        KievanLog.main("CalendarController -> resumeGame(), lastButton = Accelerated");
                        setCheckedButton(R.id.accelerateButton);
                        break;
                    case R.id.playButton:
                        KievanLog.main("CalendarController -> resumeGame(), lastButton = Play");
                        setCheckedButton(R.id.playButton);
                        break;
                }
                UpdatesListener.updateGameSpeedSwitch();
            }
        }
    }

    /**
     * Stops future ticks only; a day-change task already submitted to the executor still
     * completes.
     */
    private void cancelTimer() {
        isPlayed = false;
        TimerController.removeCallbacks(dayIteration);
    }

    /**
     * The period always updates, so calling this while playing changes speed without starting a
     * second loop. lastSystemTime is reset so paused time is not counted, and the first tick comes
     * after 200 ms.
     */
    private void startTimer(long period) {
        this.period = period;
        if (!isPlayed) {
            lastSystemTime = System.currentTimeMillis();
            TimerController.postDelayed(dayIteration, 200);
            isPlayed = true;
        }
    }

    public void updateMovementOnMapDialog() {
        UpdatesListener.updateFrag(MovementOnMapDialog.class, null);
        UpdatesListener.updateFrag(MilitaryCampaignsActivity.class);
    }

    /**
     * Calendar handles month and year rollover, so 31 December 862 becomes 1 January 863; the new
     * fields are copied into GameTime so saveTime and the half-yearly autosave store them.
     */
    private synchronized void changeDay() {
        timeLeft = 0;
        currentDate.add(Calendar.DATE, 1);
        refreshCurrentDateString();
        time.setYear(currentDate.get(Calendar.YEAR));
        time.setMonth(currentDate.get(Calendar.MONTH));
        time.setDay(currentDate.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * True while the date is before 1 July 862.
     */
    public boolean barbarianAttacksDisabled() {
        return currentDate.before(barbarianDisabledEndDate);
    }

    /**
     * Writes the current GameTime over the stored row; SQL errors are logged, not thrown.
     */
    public void saveTime() {
        GameTimeRepository gameTimeRepository = new GameTimeRepository();
        try {
            gameTimeRepository.update(time);
        } catch (SQLException e) {
            KievanLog.error(e.getMessage());
        }
    }

    public void addOnDayChangedListener(CalendarOnDayChangedListener listener) {
        onDayChangedListeners.addIfAbsent(listener);
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public void removeOnDayChangedListener(CalendarOnDayChangedListener listener) {
        onDayChangedListeners.remove(listener);
    }

    public boolean isBugfixDoubleWin() {
        return bugfixDoubleWin;
    }

    public void setBugfixDoubleWin(boolean bugfixDoubleWin) {
        this.bugfixDoubleWin = bugfixDoubleWin;
    }

    /**
     * Tests equality of day, month and year only, ignoring time of day.
     */
    private boolean compareTwoDates(Calendar c1, Calendar c2) {
        return c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Moves a copy back to 1 January 862 with the same time of day, so the difference is whole
     * days: 1 February 862 gives 2,678,400,000 ms / 86,400,000 = 31.
     */
    public int getDaysPassed() {
        Calendar calendar = (Calendar) CalendarController.getInstance().getCurrentDate().clone();
        calendar.set(Calendar.YEAR, 862);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        long dateOne = CalendarController.getInstance().getCurrentDate().getTimeInMillis();
        long dateTwo = calendar.getTimeInMillis();

        long difference = dateOne - dateTwo;
        long mills = 24 * 60 * 60 * 1000;
        int dayDifferent = (int) (difference / (mills));
        return dayDifferent;
    }
}
