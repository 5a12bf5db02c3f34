/*
 * Runs the game calendar as one app-wide instance. It restores the date and the checked speed
 * button from GameTimeRepository, or starts on 1 January 862. A CountDownTimer then advances the
 * date by one day each period and pushes the formatted date to the main listener and up to four
 * optional dialog listeners. Play runs at 3000 ms per day and accelerate at 1500 ms. stopGame
 * records the checked button and pauses, and resumeGame restarts at that recorded speed. The
 * unfinished part of an interrupted day is kept, the game-end listener fires when the date lies
 * between endDate and continueDate, and saveTime stores the GameTime.
 */
package com.garvavo.kievanrus;

import android.content.Context;
import android.database.SQLException;
import android.os.CountDownTimer;
import androidx.appcompat.app.AppCompatActivity;

import com.garvavo.kievanrus.interfaces.CalendarOnDayChangedListener;
import com.garvavo.kievanrus.interfaces.GameSpeedUpdated;
import com.garvavo.kievanrus.models.GameTime;
import com.garvavo.kievanrus.repository.GameTimeRepository;
import com.garvavo.kievanrus.utils.KievanLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarController {

    /**
     * Built by the static block when the class is first used, so the constructor already reads
     * GameEngineController's context at that moment.
     */
    private static final CalendarController ourInstance;

    static {
        ourInstance = new CalendarController();
    }

    private boolean isPlayed = false;
    private Calendar currentDate = Calendar.getInstance();
    /**
     * Static, unlike the rest of the state; startTimer replaces it every day, and cancel and start
     * act on whichever timer it holds at the time.
     */
    private static CountDownTimer gameTimer;
    /**
     * endDate and continueDate bound the window in which onFinish ends the game instead of
     * advancing; the constructor sets both to the last days of 1069, with zero-based months, so 11
     * is December.
     */
    private Calendar endDate;
    private Calendar continueDate;
    private GameTimeRepository repository;
    private GameTime time;

    private String currentDateString;
    private CalendarOnDayChangedListener mListener;
    private CalendarOnDayChangedListener mTradeOfferDialogListener;
    private CalendarOnDayChangedListener mEpidemyDialogListener;
    private CalendarOnDayChangedListener mDiplomacyEventDialogListener;
    private CalendarOnDayChangedListener mMeetingDialogListener;

    public interface CalendarOnGameEndListener {
        void gameEnded();
    }

    private CalendarOnGameEndListener mGameEndListener;

    /**
     * Milliseconds left in the current day as of the last 100 ms tick; 0 means the next start runs
     * a full period, and it is reset to 0 whenever a day completes.
     */
    private long timeLeft;
    /**
     * Button id recorded by saveLastSpeed or setLastSpeed, from which resumeGame picks the speed;
     * it starts at 0, which matches none of resumeGame's cases.
     */
    private int lastButton;
    /**
     * Set by stopGame and cleared only by resumeGame(true) or setDialogActive; the class only
     * stores it for callers.
     */
    private boolean dialogActive;

    public static CalendarController getInstance() {
        return ourInstance;
    }

    private CalendarController() {
        repository = new GameTimeRepository(GameEngineController.getContext());
        // A stored GameTime restores the date and checked button; otherwise a new one starts on 1
        // January 862 (month 0 is January) with the play button checked and is saved, and a failed
        // save is only logged.
        time = repository.load();
        if (time != null) {
            currentDate.set(time.getYear(), time.getMonth(), time.getDay());
            KievanLog.log("GameTime CalendarController time != null");
        } else {
            KievanLog.log("GameTime CalendarController time == null");
            currentDate.set(862, 0, 1);
            time = new GameTime(1, 862, 0, 1, R.id.playButton, 0);
            try {
                repository.save(time);
            } catch (SQLException e) {
                KievanLog.log(e.getMessage());
            }
        }
        endDate = Calendar.getInstance();
        continueDate = Calendar.getInstance();
        endDate.set(1069, 11, 30);
        continueDate.set(1069, 11, 31);
        refreshCurrentDateString();
    }

    private void refreshCurrentDateString() {
        // The three-letter year pattern prints year 862 as 862 and MM is one-based, so 1 January
        // 862 becomes 862.01.01; CitiesController and RulerController split this string on its
        // dots.
        SimpleDateFormat formatter = new SimpleDateFormat("yyy.MM.dd");
        currentDateString = formatter.format(currentDate.getTime());
    }

    public Calendar getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Calendar currentDate) {
        // Replaces the reference the timer advances; the GameTime fields catch up only when the
        // next day completes.
        this.currentDate = currentDate;
    }


    public GameTime getGameTime() {
        return time;
    }


    public void setTime(GameTime time) {
        this.time = time;
    }

    public void setCalendarListener(CalendarOnDayChangedListener listener) {
        mListener = listener;
    }

    public void setmEpidemyDialogListener(CalendarOnDayChangedListener listener) {
        mEpidemyDialogListener = listener;
    }

    public void setTradeOfferDialogListener(CalendarOnDayChangedListener listener) {
        mTradeOfferDialogListener = listener;
    }

    public void setmDiplomacyEventDialogListener(CalendarOnDayChangedListener listener) {
        mDiplomacyEventDialogListener = listener;
    }

    public void setmMeetingDialogListener(CalendarOnDayChangedListener listener) {
        mMeetingDialogListener = listener;
    }

    public void setGameEndListener(CalendarOnGameEndListener listener) {
        mGameEndListener = listener;
    }

    public boolean isPlayed() {
        return isPlayed;
    }

    public String getCurrentDateString() {
        // Formatted on every call, so changes made through setCurrentDate or to the returned
        // Calendar are reflected.
        refreshCurrentDateString();
        return currentDateString;
    }

    public GameTime getTime() {
        return time;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    /**
     * period is milliseconds per game day; a nonzero timeLeft from an interrupted day is used for
     * the first day instead.
     */
    public void playGameWithSpeed(final long period) {
        KievanLog.main("CalendarController -> playGameWithSpeed(" + period + ")");
        startTimer(period);
        isPlayed = true;
    }

    public void pauseGame() {
        KievanLog.main("CalendarController -> pauseGame()");
        // Without a timer there is nothing to cancel and isPlayed keeps its value; timeLeft is
        // left as it is, so the next start resumes the partly elapsed day.
        if (gameTimer != null) {
            gameTimer.cancel();
            isPlayed = false;
        }
    }

    public void stopGame(boolean isDialog) {
        KievanLog.main("CalendarController -> stopGame()");
        dialogActive = true;
        // The checked button is recorded before switchToPauseButton overwrites it with the pause
        // id, which is what lets resumeGame restore the earlier speed.
        saveLastSpeed();
        pauseGame();
        switchToPauseButton();
    }

    public void saveLastSpeed() {
        KievanLog.log("CalendarController saveLastSpeed");
        lastButton = getCheckedButton();
    }

    public void setLastSpeed(int lastSpeed) {
        KievanLog.log("CalendarController setLastSpeed");
        lastButton = lastSpeed;
    }

    public int getLastSpeed() {
        KievanLog.log("CalendarController getLastSpeed");
        return lastButton;
    }

    private void switchToPauseButton() {
        setCheckedButton(R.id.pauseButton);
        Context context = GameEngineController.getContext();
        // Only an Activity that implements GameSpeedUpdated is told to redraw the speed switch;
        // any other context is skipped.
        if (context instanceof GameSpeedUpdated) {
            GameSpeedUpdated updater = (GameSpeedUpdated) context;
            updater.updateGameSpeedSwitch();
        }
    }

    public void setDialogActive(boolean dialogActive) {
        this.dialogActive = dialogActive;
    }

    public int getCheckedButton() {
        return time.getCheckedButton();
    }

    public void setCheckedButton(int button) {
        time.setCheckedButton(button);
    }

    public boolean getDialogActive() {
        return dialogActive;
    }

    public void resumeGame(boolean isDialog) {
        if (isDialog) {
            dialogActive = false;
        }

        // A pause id leaves the timer stopped; any id other than the three buttons, such as the
        // initial 0, also starts nothing, but the switch below is still refreshed.
        switch (lastButton) {
            case R.id.pauseButton:
                KievanLog.main("CalendarController -> resumeGame(), lastButton = Pause");
                KievanLog.log("CalendarController last button - pause");
                //nothing to do!
                break;
            case R.id.playButton:
                KievanLog.main("CalendarController -> resumeGame(), lastButton = Play");
                KievanLog.log("CalendarController last button - play");
                playGameWithSpeed(3000L);
                setCheckedButton(R.id.playButton);
                break;
            case R.id.accelerateButton:
                KievanLog.main("CalendarController -> resumeGame(), lastButton = Accelerated");
                KievanLog.log("CalendarController last button - accelerate");
                playGameWithSpeed(1500L);
                setCheckedButton(R.id.accelerateButton);
                break;
        }
        Context context = GameEngineController.getContext();
        if (context instanceof GameSpeedUpdated) {
            GameSpeedUpdated updater = (GameSpeedUpdated) context;
            updater.updateGameSpeedSwitch();
        }
    }

    private void startTimer(final long period) {
        // Cancelling first keeps a single timer running.
        if (gameTimer != null) {
            gameTimer.cancel();
        }
        ((AppCompatActivity) GameEngineController.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: pausing 1200 ms into a 3000 ms day leaves timeLeft near 1800, so the
                // resumed timer runs about 1800 ms and the following days run the full 3000 ms.
                gameTimer = new CountDownTimer((timeLeft == 0) ? period : timeLeft, 100) {
                    public void onTick(long millisUntilFinished) {
                        timeLeft = millisUntilFinished;
                    }

                    @Override
                    public void onFinish() {
                        boolean condition1 = currentDate.after(endDate);
                        boolean condition2 = currentDate.before(continueDate);

                        // The date is checked before it is advanced; on the end branch the timer
                        // is not restarted, so the calendar stays stopped, and mGameEndListener
                        // must be set by then.
                        if (condition1 & condition2) {
                            timeLeft = 0;
                            mGameEndListener.gameEnded();
                            gameTimer.cancel();
                            isPlayed = false;
                        } else {
                            timeLeft = 0;
                            currentDate.add(Calendar.DAY_OF_MONTH, 1);
                            refreshCurrentDateString();

                            time.setYear(currentDate.get(Calendar.YEAR));
                            time.setMonth(currentDate.get(Calendar.MONTH));
                            time.setDay(currentDate.get(Calendar.DAY_OF_MONTH));

                            // mListener has no null check, so it must be set before the first day
                            // completes; the four dialog listeners are optional.
                            mListener.onDayChanged(currentDateString);
                            if (mEpidemyDialogListener != null) {
                                mEpidemyDialogListener.onDayChanged(currentDateString);
                            }
                            if (mTradeOfferDialogListener != null) {
                                mTradeOfferDialogListener.onDayChanged(currentDateString);
                            }
                            if (mDiplomacyEventDialogListener != null) {
                                mDiplomacyEventDialogListener.onDayChanged(currentDateString);
                            }
                            if (mMeetingDialogListener != null) {
                                mMeetingDialogListener.onDayChanged(currentDateString);
                            }
                            // Each finished day schedules the next through a new timer; timeLeft
                            // is already 0 here, so that day runs the full period.
                            startTimer(period);
                        }
                    }
                };
            }
        });
        // Cancel followed by start restarts the countdown from its full length.
        gameTimer.cancel();
        gameTimer.start();
    }

    /**
     * Writes the in-memory GameTime (date and checked button) through a new repository; an
     * SQLException is only logged, so the stored date can lag behind the calendar.
     */
    public void saveTime() {
        try {
            GameTimeRepository repository = new GameTimeRepository(GameEngineController.getContext());
            repository.updateTime(time);
        } catch (SQLException e) {
            KievanLog.log(e.getMessage());
        }
    }
}
