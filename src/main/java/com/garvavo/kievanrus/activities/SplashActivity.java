/*
 * Shows a startup tip and a progress bar while the game engine loads on a background AsyncTask,
 * then opens MainActivity. The task's listener moves the bar and, on gameLoaded, attaches a
 * LoadedGdxFragment. It then starts MainActivity at once if this activity is in the foreground.
 * Otherwise it clears the in-memory loading flag, so the next onResume starts MainActivity
 * instead. The active and loading flags are read and written under a lock on the activity by both
 * paths, and loading is mirrored to private preferences under the key LoadingStatus.
 */
package com.garvavo.kievanrus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.garvavo.kievanrus.Constants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.LoadedGdxFragment;
import com.garvavo.kievanrus.interfaces.RestartLoadingListener;
import com.garvavo.kievanrus.libgdx.core.GdxBase;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.LocaleManager;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

public class SplashActivity extends AppCompatActivity implements AndroidFragmentApplication.Callbacks {

    private ProgressBar progressBar;

    private SharedPreferences sharedPreferences;

    private LoadingTask loadingTask;

    private boolean loading, active;

    private LoadedGdxFragment loadedGdxFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stamps the start time into the static Constants field before any loading begins.
        Constants.firstStartGame = System.currentTimeMillis();
        // Keeps the display awake for the whole load, which can take long enough for the screen to
        // time out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progress);

        int tipId;
        // When the output file for tb_ic_menu does not exist yet, the long tip is shown. Otherwise
        // a random number between 1 and 19 is mapped to a tip string resource through
        // StringsFactory.
        if (!DisplayMetricsHelper.getOutputFile(getApplicationContext(), "tb_ic_menu").exists()) {
            tipId = R.string.startup_tip_long;
        } else {
            int tipRandomId = RandomHelper.randomBetween(1, 19);
            tipId = StringsFactory.getTip(tipRandomId);
        }

        OpenSansTextView startupTip = findViewById(R.id.startupTips);
        startupTip.setText(tipId);

        sharedPreferences = getPreferences(MODE_PRIVATE);
        // Reads the flag persisted by an earlier run for the log line below; starting the task
        // then marks loading as true both in memory and in preferences.
        loading = sharedPreferences.getBoolean("LoadingStatus", false);

        KievanLog.main("SplashActivity -> starting loadingTask, SharedPrefs.LoadingStatus = " + loading);
        // The task is kept in a field so onDestroy can cancel it.
        loadingTask = new LoadingTask();
        loadingTask.execute();
        saveLoadingStatus(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KievanLog.main("SplashActivity -> onResume(), loading = " + loading);

        // Locks the same monitor as gameLoaded, so setting active and testing loading cannot
        // interleave with that callback. If the load finished while the activity was in the
        // background, loading is false here, and this resume starts MainActivity and persists
        // false.
        synchronized (this) {
            active = true;
            if (!loading) {
                saveLoadingStatus(false);

                Intent intent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        KievanLog.main("SplashActivity -> onStop()");
        // With active cleared, a later gameLoaded only clears loading and leaves starting
        // MainActivity to the next onResume.
        active = false;
        // The first stop sets the static alreadyStop flag; any later stop that finds it already
        // set resets GdxBase.isLoadAllPixmap to false.
        if (GdxBase.alreadyStop) {
            GdxBase.isLoadAllPixmap = false;
        } else {
            GdxBase.alreadyStop = true;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        KievanLog.main("SplashActivity -> onDestroy()");
        // Cancels with interruption; every listener callback checks isCancelled, so after this the
        // progress bar and the fragment transaction are left alone.
        loadingTask.cancel(true);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context with the locale chosen by LocaleManager before the activity
        // uses its resources.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Keeps only uiMode from the incoming override and copies everything else from the base
        // context's configuration, which carries the locale set in attachBaseContext. A null
        // override is passed through unchanged.
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Runs GameEngineController.startGame on the worker thread; progress and completion come back
     * through the RestartLoadingListener given to it.
     */
    private class LoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setProgress(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            GameEngineController gameEngineController = GameEngineController.getInstance(getApplicationContext());

            // Once the 3D tutorial is finished, the selected cell is reset to (-1, -1) before the
            // game loads.
            if (UserSettingsController.getInstance().is3DTutorialEnd()) {
                UserSettingsController.saveSelectedCell(-1, -1);
            }

            KievanLog.main("SplashActivity -> GameEngineController.startGame() in background");
            gameEngineController.startGame(new RestartLoadingListener() {
                @Override
                public void onLoadingProgressChanged(int progress) {
                    if (!isCancelled()) {
                        progressBar.setProgress(progress);
                    }
                }

                @Override
                public void addProgress(int add) {
                    if (!isCancelled()) {
                        // addProgress is relative: a bar at 40 with add 15 becomes 55, whereas
                        // onLoadingProgressChanged sets an absolute value.
                        progressBar.setProgress(progressBar.getProgress() + add);
                    }
                }

                @Override
                public void gameLoaded() {
                    if (!isCancelled()) {
                        KievanLog.main("SplashActivity -> gameLoaded -> starting MainActivity");
                        // The fragment is kept in a field so onPostExecute can reset it.
                        // commitAllowingStateLoss lets the replace go through even after the
                        // activity state has been saved.
                        loadedGdxFragment = new LoadedGdxFragment(getApplicationContext());
                        getSupportFragmentManager().beginTransaction().replace(R.id.loadContainer, loadedGdxFragment, "loadFragment").commitAllowingStateLoss();
                        synchronized (SplashActivity.this) {
                            if (active) {
                                Intent intent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                saveLoadingStatus(false);
                            } else {
                                // Only the in-memory flag is cleared; the preference stays true
                                // until onResume calls saveLoadingStatus(false).
                                loading = false;
                            }
                        }
                    }
                }
            }, false, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fragment is still null if gameLoaded never ran or was skipped because the task
            // was cancelled.
            if (loadedGdxFragment != null) {
                loadedGdxFragment.resetGdxLoaded();
            }
            if (!isCancelled()) {
                progressBar.setProgress(100);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; apply writes the preference
     * asynchronously.
     */
    private void saveLoadingStatus(boolean loading) {
        this.loading = loading;
        sharedPreferences.edit().putBoolean("LoadingStatus", loading).apply();
    }

    /**
     * Required by AndroidFragmentApplication.Callbacks; left empty, so an exit request from the
     * libGDX side does nothing here.
     */
    @Override
    public void exit() {
    }
}
