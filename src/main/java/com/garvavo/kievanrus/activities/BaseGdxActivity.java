/*
 * Base for screens that host a libGDX map fragment. It swaps the map fragment into its container,
 * can show a loading dialog driven by a background task, and keeps the map loading and active
 * flags in GameEngineController up to date across the lifecycle. The map reports through
 * loadingProgress and dataLoaded, and both forward to loadingListener. LoadingTask creates that
 * listener, so the dialog only updates and closes this way once the task has run. It also saves
 * the game speed on pause, restores it when loading ends, and draws the collapsible toolbar shown
 * over the map.
 */
package com.garvavo.kievanrus.activities;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.bumptech.glide.Glide;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.LoadingMapDialog;
import com.garvavo.kievanrus.interfaces.MapLoadingListener;
import com.garvavo.kievanrus.updated.LoadingProgressUpdated;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class BaseGdxActivity extends BaseActivity implements AndroidFragmentApplication.Callbacks, LoadingProgressUpdated {

    /**
     * initMap starts a task only while this is null, and the task is what creates loadingListener,
     * so the listener stays null until it runs.
     */
    protected LoadingTask loadingTask;
    protected LoadingMapDialog loadingDialog;
    protected MapLoadingListener loadingListener;
    /**
     * True from the task's start until onPostExecute; subclasses check it so they don't build a
     * second map fragment while one is loading.
     */
    protected boolean loading;

    /**
     * Saved in onPause and handed back to CalendarController when loading ends; zero means there
     * is nothing to restore.
     */
    protected int lastSpeed;

    /**
     * With showProgress a fresh dialog is created on every call, but the task that shows it starts
     * only if none exists yet. The fragment always goes in under the tag mapFragment, replacing
     * any earlier map.
     */
    protected void initMap(Fragment mapFragment, boolean map3D, boolean showProgress) {
        if (showProgress) {
            loadingDialog = new LoadingMapDialog();
            loadingDialog.open = true;
            if (map3D) {
                loadingDialog.setIs3DMap();
            }
            if (loadingTask == null) {
                loading = true;
                loadingTask = new LoadingTask();
                loadingTask.execute();
            }
        }
        // Loading is marked before the fragment is added, so onResume can tell a map that is still
        // loading from an active one.
        GameEngineController.getInstance().setMapLoading(true);
        findViewById(R.id.mapButton).setVisibility(View.GONE);
        // If the fragment manager is already destroyed, the transaction is committed 300 ms later
        // through TimerController instead of now.
        if (getSupportFragmentManager().isDestroyed()) {
            TimerController.postDelayed(() -> getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mapContainer, mapFragment, "mapFragment")
                .commit(), 300);
        } else {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.mapContainer, mapFragment, "mapFragment")
                .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A running game is stopped while the map is loading but not yet active. This check must
        // come before setMapActive(true) below, which would hide that state.
        if (CalendarController.getInstance().isPlayed()) {
            if (GameEngineController.getInstance().isMapLoading() && !GameEngineController.getInstance().isMapActive()) {
                CalendarController.getInstance().stopGame();
            }
        }
        // A pending save dialog that is neither added nor resumed is shown now, with the game
        // stopped and clicks disabled so nothing changes under it.
        if (UpdatesListener.saveCurrentDialog != null) {
            if (!UpdatesListener.saveCurrentDialog.isResumed() && !UpdatesListener.saveCurrentDialog.isAdded()) {
                CalendarController.getInstance().stopGame();
                GameEngineController.disableClicks();
                UpdatesListener.saveCurrentDialog.show(fragmentManager, "SAVE_GAME");
            }
        }
        GameEngineController.getInstance().setMapActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Map3DActivity neither marks the map as the last activity nor saves the speed, so pausing
        // it keeps the 2D map's values.
        if (!(this instanceof Map3DActivity)) {
            lastActivityMap = true;
        }
        CalendarController controller = CalendarController.getInstance();
        if (!(this instanceof Map3DActivity)) {
            lastSpeed = controller.getLastSpeed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both flags are cleared so a later onResume does not treat the map as still loading.
        GameEngineController.getInstance().setMapActive(false);
        GameEngineController.getInstance().setMapLoading(false);
    }

    /**
     * Applies toolbarGdxClosed to the toolbar views. Open shows the full set, flips the toggle
     * button upside down and sets its top margin to 26% of screen height. Closed hides the same
     * views plus the three pointer cells and sets the margin to 4%. On a 1000 px screen that gives
     * 260 px or 40 px.
     */
    protected void updateGdxToolbar() {
        newsView.setVisibility(View.GONE);
        toolbarShade.setVisibility(View.VISIBLE);
        btToolbar.setVisibility(View.VISIBLE);

        // The margin is changed in place on the existing params object, and the cast requires the
        // button to sit in a ConstraintLayout.
        ViewGroup.MarginLayoutParams marginParams = (ConstraintLayout.LayoutParams) btToolbar.getLayoutParams();
        if (!toolbarGdxClosed) {
            toolbarGoldGemsVisibility(View.VISIBLE);
            countFirstCellConst.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            researchButton.setVisibility(View.VISIBLE);
            researchProgressBar.setVisibility(View.VISIBLE);
            shopButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
            normalButton.setVisibility(View.VISIBLE);
            acceleratedButton.setVisibility(View.VISIBLE);
            phDate.setVisibility(View.VISIBLE);
            phFlag.setVisibility(View.VISIBLE);
            emblemBack.setVisibility(View.VISIBLE);
            emblemLarge.setVisibility(View.VISIBLE);
            btGemsGold.setVisibility(View.VISIBLE);
            btPlayerResources.setVisibility(View.VISIBLE);
            toolbarGroup.setVisibility(View.VISIBLE);
            fullView.findViewById(R.id.icCountryInfo).setVisibility(View.VISIBLE);
            btToolbar.setScaleY(-1);
            marginParams.setMargins(0, (int) (DisplayMetricsHelper.getScreenHeight() * 0.26), 0, 0);
            // The shade image is loaded with Glide only while the activity is attached to a
            // window.
            if (isAttachedToWindow) {
                Glide.with(this).load(R.drawable.toolbar_shade_opened).into(toolbarShade);
            }
            // Resource values are refreshed only on opening, since the closed toolbar hides them.
            updateResourcesToolbar();
        } else {
            toolbarGoldGemsVisibility(View.GONE);
            countFirstCellConst.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            researchButton.setVisibility(View.GONE);
            researchProgressBar.setVisibility(View.GONE);
            shopButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            normalButton.setVisibility(View.GONE);
            acceleratedButton.setVisibility(View.GONE);
            phDate.setVisibility(View.GONE);
            phFlag.setVisibility(View.GONE);
            emblemBack.setVisibility(View.GONE);
            emblemLarge.setVisibility(View.GONE);
            btGemsGold.setVisibility(View.GONE);
            btPlayerResources.setVisibility(View.GONE);
            toolbarGroup.setVisibility(View.GONE);
            fullView.findViewById(R.id.icCountryInfo).setVisibility(View.GONE);
            btToolbar.setScaleY(1);
            pointerFirstCell.setVisibility(View.GONE);
            pointerSecondCell.setVisibility(View.GONE);
            pointerThirdCell.setVisibility(View.GONE);
            marginParams.setMargins(0, (int) (DisplayMetricsHelper.screenHeight * 0.04), 0, 0);
            if (isAttachedToWindow) {
                Glide.with(this).load(R.drawable.toolbar_shade_closed).into(toolbarShade);
            }
        }
        btToolbar.invalidate();
        toolbarShade.invalidate();
    }

    /**
     * The toolbar always starts closed, and each tap on the toggle flips and redraws it.
     */
    protected void initGdxToolbar() {
        toolbarGdxClosed = true;
        updateGdxToolbar();
        btToolbar.setOnClickListener(v -> {
                toolbarGdxClosed = !toolbarGdxClosed;
                updateGdxToolbar();
                // On MapActivity the first tap is recorded in preferences, which also stops the
                // highlight that dataLoaded posts for players who haven't opened the toolbar yet.
                if (!sharedPreferences.getBoolean("OpenedToolbarOnMap", false) && this instanceof MapActivity) {
                    sharedPreferences.edit().putBoolean("OpenedToolbarOnMap", true).apply();
                }
        });
    }

    /**
     * Empty: the fragment's exit callback does nothing here.
     */
    @Override
    public void exit() {

    }

    @Override
    public void loadingProgress(final int progress) {
        KievanLog.main("BaseGdxActivity -> loadingProgress " + progress);
        // No UI update is made once the state has been saved. progress is a step added to the
        // dialog's current value, so 40 plus 15 sends 55 to the bar.
        if (!savedInstanceStateDone) {
            if (loadingListener != null) {
                loadingListener.onLoadingProgressChanged(loadingDialog.getProgress() + progress);
            }
        }
    }

    @Override
    public void dataLoaded() {
        KievanLog.main("BaseGdxActivity -> dataLoaded");
        KievanLog.main("GdxMap -> create() -> Fragment -> BaseGdxActivity dataLoaded()");
        // Normal path: the listener from LoadingTask closes the dialog and resumes the game, and
        // the highlight is posted to the libGDX thread through Gdx.app.postRunnable.
        if (!savedInstanceStateDone && loadingListener != null) {
            loadingListener.onMapLoaded();
            KievanLog.main("GdxMap -> create() -> Fragment -> BaseGdxActivity dataLoaded() OK releasing Loading Dialog");
            if (this instanceof MapActivity && !sharedPreferences.getBoolean("OpenedToolbarOnMap", false)) {
                Gdx.app.postRunnable(() -> HighlightController.getInstance().mapUiLoaded(findViewById(android.R.id.content)));
            }
        } else {
            // Fallback when the listener is missing or the state was saved: the dialog is closed
            // directly, tooltips are still randomized, and the game resumes only if the state was
            // saved.
            if (loadingDialog != null && !savedInstanceStateDone) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            GameEngineController.getInstance().randomizeMapTooltip();
            GameEngineController.getInstance().randomize3DMapToolTip();
            if (savedInstanceStateDone) {
                CalendarController.getInstance().resumeGame();
            }
            KievanLog.main("GdxMap -> create() -> Fragment -> BaseGdxActivity dataLoaded() Error, savedInstanceStateDone = "
                + savedInstanceStateDone + ", loadingListener: " + (loadingListener == null ? "null" : "not null"));
        }
    }

    /**
     * Shows the dialog on the main thread, then builds loadingListener in doInBackground. The
     * listener's methods run on whichever thread calls loadingProgress or dataLoaded.
     */
    private class LoadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            KievanLog.main("BaseGdxActivity -> LoadingTask -> onPreExecute() " + hashCode());
            if (fragmentManager != null) {
                loadingDialog.show(fragmentManager, "loadingMapDialog");
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            KievanLog.main("BaseGdxActivity -> LoadingTask -> doInBackground()");
            loadingListener = new MapLoadingListener() {

                @Override
                public void onLoadingProgressChanged(int progress) {
                    KievanLog.main("BaseGdxActivity -> LoadingTask -> doInBackground() -> onLoadingProgressChanged() " + progress);
                    loadingDialog.updateProgressBar(progress);
                }

                @Override
                public void onMapLoaded() {
                    KievanLog.main("BaseGdxActivity -> LoadingTask -> doInBackground() + onMapLoaded()" + hashCode());
                    // Dismisses only while the dialog still has a fragment manager, then drops the
                    // reference so the dataLoaded fallback finds nothing left to close.
                    if (loadingDialog != null && loadingDialog.getFragmentManager() != null) {
                        loadingDialog.updateProgressBar(100);
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    GameEngineController.getInstance().randomizeMapTooltip();
                    GameEngineController.getInstance().randomize3DMapToolTip();
                    if (!(BaseGdxActivity.this instanceof Map3DActivity)) {
                        CalendarController controller = CalendarController.getInstance();
                        // A lastSpeed of zero leaves the controller's current speed unchanged.
                        if (lastSpeed != 0) {
                            controller.setLastSpeed(lastSpeed);
                        }
                        // The game resumes on the main looper 500 ms later, and not at all if the
                        // activity is paused by then.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!paused) {
                                CalendarController.getInstance().resumeGame();
                            }
                        }, 500);
                    }
                    LoadingTask.this.cancel(false);
                }
            };
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs right after doInBackground builds the listener, so loading clears well before
            // the map itself finishes loading.
            loading = false;
            super.onPostExecute(aVoid);
        }
    }

    @Override
    protected void onDestroy() {
        // References are dropped after super so the destroyed activity's dialog, views and manager
        // are no longer held.
        super.onDestroy();
        loadingDialog = null;
        activityContent = null;
        fragmentManager = null;
        notificationButton = null;
        adAnimation = null;
    }
}
