package com.garvavo.kievanrus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.AnnexationController;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GameServicesController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.ReligionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.CloudSaveFailedDialog;
import com.garvavo.kievanrus.dialogs.LoadingCloudSaveDialog;
import com.garvavo.kievanrus.dialogs.LoadingDialog;
import com.garvavo.kievanrus.dialogs.UserSettingsDialog;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.ReligionType;
import com.garvavo.kievanrus.interfaces.OnDayChanged;
import com.garvavo.kievanrus.interfaces.ParleyWarUpdated;
import com.garvavo.kievanrus.interfaces.RestartLoadingListener;
import com.garvavo.kievanrus.interfaces.TutorialViewControl;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.services.GoogleCloudSave;
import com.garvavo.kievanrus.updated.BigResearchUpdated;
import com.garvavo.kievanrus.updated.CountryMapUpdate;
import com.garvavo.kievanrus.updated.MessagesUpdated;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.NewspaperUpdated;
import com.garvavo.kievanrus.updated.PopulationUpdated;
import com.garvavo.kievanrus.updated.ViewCloseListener;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.SaveGameManager;
import com.garvavo.kievanrus.widgets.OpenSansTextView;
import java.util.List;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class BaseActivity extends BaseBillingActivity
        implements MessagesUpdated, OnDayChanged, PopulationUpdated, MilitaryActionsUpdated,
        NewspaperUpdated, TutorialViewControl, UserSettingsDialog.UserMenuClickListener,
        UserSettingsDialog.GooglePlayServicesListener, View.OnClickListener,
        ViewCloseListener, BigResearchUpdated, ParleyWarUpdated {

    public ImageView btToolbar;
    public ImageView backButton;

    protected ImageView messagesButton;
    public FragmentManager fragmentManager;
    protected ImageView missionsButton;
    protected ImageView missionsCircle;
    protected OpenSansTextView missionsText;
    protected ImageView pointerFirstCell;
    protected ImageView pointerSecondCell;
    protected ImageView pointerThirdCell;
    private ImageView mapButton;
    protected ImageView notificationButton;
    protected ImageView parleyButton;
    protected OpenSansTextView parleyText;
    public GifDrawable adAnimation;
    protected LoadingDialog loadingDialog;
    public boolean savedInstanceStateDone;
    private GifImageView gifMissionsImage;
    private ImageView adShade;
    private GifDrawable gifMissionsAnimation;
    private GifImageView adAnimationView;
    private OpenSansTextView timeLeft;
    private GameEngineController gameController;
    private GifImageView sellOutButton;
    private OpenSansTextView sellOutTime;
    private ImageView comesBack;
    private ImageView piratesInfluenceButton;
    private ImageView robbersInfluenceButton;
    private Bitmap coverImage;
    private LoadingCloudSaveDialog loadingCloudSaveDialog;
    protected List<DialogFragment> pendingCloseDialogs;
    private List<DialogFragment> pendingDialogs;
    /**
     * Kept current by the window attach and detach callbacks below.
     */
    public boolean isAttachedToWindow = true;
    public boolean animationMissions = true;
    SharedPreferences sharedPreferences;

    /**
     * Static, so the restart tasks of every activity instance wait on the same save thread.
     */
    protected static Thread saveThread;

    /**
     * Both buttons are set on the UI thread on every call. A hidden button also loses its
     * listener, so a GONE view keeps no click handler.
     */
    public void checkBanditsInfluence() {
        runOnUiThread(() -> {
            if (BanditsController.getInstance().isPiratesHaveInfluence()) {
                piratesInfluenceButton.setVisibility(View.VISIBLE);
                piratesInfluenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        banditsBtnClicked(BanditType.PIRATES);
                    }
                });
            } else {
                piratesInfluenceButton.setVisibility(View.GONE);
                piratesInfluenceButton.setOnClickListener(null);
            }
            if (BanditsController.getInstance().isRobbersHaveInfluence()) {
                robbersInfluenceButton.setVisibility(View.VISIBLE);
                robbersInfluenceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        banditsBtnClicked(BanditType.NOMADS);
                    }
                });
            } else {
                robbersInfluenceButton.setVisibility(View.GONE);
                robbersInfluenceButton.setOnClickListener(null);
            }
        });
    }

    /**
     * If the map is already open, only the camera moves to the bandits. Otherwise the map is
     * opened for that bandit type.
     */
    final void banditsBtnClicked(BanditType type) {
        if (GameEngineController.getContext() instanceof MapActivity) {
            ((CountryMapUpdate) GameEngineController.getContext()).updateCamera(type);
        } else {
            openMap(type, true, null, -1);
        }
    }

    public void updateMissionsButton() {
        if (missionsText != null) {
            GameEngineController.runOnUiThread(() -> {
                missionsText.setText(String.valueOf(MissionsController.getInstance().getAvailableMissionsAmount()));
            });
        }

        // While the missions GIF is still playing, the circle refresh is delayed by 1000 ms.
        // Otherwise it runs at once.
        if (gifMissionsAnimation != null && gifMissionsAnimation.isPlaying()) {
            TimerController.postDelayed(() -> updateMissionsAmount(), 1000);
        } else updateMissionsAmount();
    }

    public void updateMissionsAmount() {
        List completeMissions = MissionsController.getInstance().getCompleteMissions();
        List activeAchievement = MissionsController.getInstance().getActiveAchievement();

        GameEngineController.runOnUiThread(() -> {
            // The circle turns green when at least one mission is complete or an achievement is
            // active.
            if ((completeMissions == null || completeMissions.size() == 0) && activeAchievement.size() == 0) {
                missionsCircle.setImageBitmap(GameEngineController.getDisplayMetrics().getBitmap("icCircle"));
            } else {
                missionsCircle.setImageBitmap(GameEngineController.getDisplayMetrics().getBitmap("icCircleGreen"));
            }
        });
    }

    public void startMissionsButtonAnimation() {
        // The missions screen never plays this button animation.
        if (this instanceof MissionsActivity) {
            return;
        }
        GameEngineController.runOnUiThread(() -> {
            if (animationMissions) {
                gifMissionsImage.setVisibility(View.VISIBLE);
                startAnimationOne(gifMissionsAnimation);
                // The GIF view hides itself when an animation loop completes.
                gifMissionsAnimation.addAnimationListener(loopNumber -> gifMissionsImage.setVisibility(View.GONE));
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
    }

    public void hideBackButton() {
        backButton.setVisibility(View.INVISIBLE);
        // Hiding the back button also hides the ad animation drawable.
        adAnimation.setVisible(false, false);
    }

    public void hideMissionsButton() {
        missionsButton.setVisibility(View.INVISIBLE);
        missionsCircle.setVisibility(View.INVISIBLE);
        missionsText.setVisibility(View.INVISIBLE);
    }


    public void hideNewspaperButton() {
        findViewById(R.id.newspaperButton).setVisibility(View.INVISIBLE);
    }

    public void hideNotificationButton() {
        saveStateAnimateMilitaryAnimate();
        notificationButton.setVisibility(View.INVISIBLE);
    }

    public void hideMapButton() {
        mapButton.setVisibility(View.INVISIBLE);
    }

    public void hideMessagesButton() {
        messagesButton.setVisibility(View.INVISIBLE);
    }

    public void hideParleyButton() {
        parleyButton.setVisibility(View.INVISIBLE);
        parleyText.setVisibility(View.INVISIBLE);
        comesBack.setVisibility(View.INVISIBLE);
        timeLeft.setVisibility(View.INVISIBLE);
    }

    public void hideSellOutTime() {
        sellOutButton.setVisibility(View.INVISIBLE);
        sellOutTime.setVisibility(View.INVISIBLE);
    }

    public void hideTimeButton() {
        timeLeft.setVisibility(View.INVISIBLE);
    }

    public void hideAllToolBars() {
        btToolbar.setVisibility(View.INVISIBLE);
        adAnimationView.setVisibility(View.INVISIBLE);
        adShade.setVisibility(View.INVISIBLE);
        pointerFirstCell.setVisibility(View.GONE);
        pointerSecondCell.setVisibility(View.GONE);
        pointerThirdCell.setVisibility(View.GONE);
    }

    @Override
    public void checkedChanged() {

    }

    /**
     * A religious victory fires at most once, because the "ReligionVictory" flag stops later
     * checks. Every annexed country, every remaining country and every colony must share the
     * player's religion, and every colony must be colonized; a single uncolonized colony blocks
     * the victory. Empty lists never block it.
     */
    public void checkOnReligionVictory() {
        if (sharedPreferences.getBoolean("ReligionVictory", false)) {
            return;
        }

        ReligionType ourReligion = ReligionController.getInstance().getReligion().getCurrentReligion();
        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedCountries();

        for (AnnexedCountry country : annexedCountries) {
            if (!country.getReligionType().equals(ourReligion)) {
                return;
            }
        }

        List<Country> countries = CountriesController.getInstance().getCountryNonSort();
        for (Country country : countries) {
            if (!country.getReligion().equals(ourReligion)) {
                return;
            }
        }

        List<Colony> colonies = ColoniesController.getInstance().getColonies();
        for (Colony colony : colonies) {
            if (!colony.isColonized() || !colony.getReligionType().equals(ourReligion)) {
                return;
            }
        }

        GameEngineController.onEvent(EventType.VICTORY_DIALOG, new BundleUtil().mes(R.string.description_religious_victory)
                .title(R.string.title_religious_victory).get());
        GameEngineController.getShared().edit().putBoolean("ReligionVictory", true).apply();
    }

    /**
     * A military victory fires at most once, guarded by "MilitaryVictory". No unannexed country
     * may remain, and every annexed country must carry the player's id as annexer. With an empty
     * annexed list, it fires as soon as the country list is empty.
     */
    public void checkOnMilitaryVictory() {
        if (sharedPreferences.getBoolean("MilitaryVictory", false)) {
            return;
        }

        if (CountriesController.getInstance().getCountryNonSort().size() > 0) {
            return;
        }

        List<AnnexedCountry> annexedCountries = AnnexationController.getInstance().getAnnexedCountries();
        for (AnnexedCountry country : annexedCountries) {
            if (country.getAnnexedById() != PlayerCountry.getInstance().getId()) {
                return;
            }
        }

        GameEngineController.onEvent(EventType.VICTORY_DIALOG, new BundleUtil().res(R.drawable.bg_military)
                .mes(R.string.end_game_military_win_title)
                .title(R.string.title_military_victory).get());
        GameEngineController.getShared().edit().putBoolean("MilitaryVictory", true).apply();
    }

    @Override
    public void messageUpdated(Message message) {
    }

    /**
     * Uploads the current game to cloud snapshots while a progress dialog is shown. Once
     * savedInstanceStateDone is set, the dialog is queued in pendingCloseDialogs instead of being
     * changed, because a fragment transaction after the activity state is saved throws
     * IllegalStateException.
     */
    private class CloudLoadingSaveTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingCloudSaveDialog.show(getSupportFragmentManager(), "saveDialog");
            loadingCloudSaveDialog.updateProgressBar(0);
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> doInBackground()");
            if (!GameEngineController.getInstance().isUpdatingGameState()) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            SnapshotsClient snapshotsClient = Games.getSnapshotsClient(
                    contexts[0], GameServicesController.getInstance().getGoogleSignInAccount());

            GoogleCloudSave.getInstance().save(
                    snapshotsClient,
                    coverImage,
                    new SaveGameManager.OnSaveResult() {
                        @Override
                        public void onSaveProgress(int progress) {
                            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> onSaveProgress()");
                            if (!isCancelled() && !savedInstanceStateDone) {
                                loadingCloudSaveDialog.updateProgressBar(progress);
                            }
                        }

                        @Override
                        public void onSaveSuccess() {
                            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> onSaveSuccess()");
                            // Plain & evaluates all three operands, but none of them dereferences
                            // anything, so the result is the same as with &&. The dialog and
                            // fragmentManager must both be non-null before the result is shown or
                            // queued.
                            if (!isCancelled() & loadingCloudSaveDialog != null & fragmentManager != null) {
                                if (!savedInstanceStateDone) {
                                    runOnUiThread(() -> {
                                        loadingCloudSaveDialog.updateProgressBar(100);
                                        loadingCloudSaveDialog.showResultAnimation(true);
                                    });
                                } else {
                                    // When the state is already saved, the success animation is
                                    // never played; the dialog is only queued for closing.
                                    pendingCloseDialogs.add(loadingCloudSaveDialog);
                                }
                            }
                        }

                        @Override
                        public void onSaveFailure() {
                            KievanLog.main("BaseActivity -> CloudLoadingSaveTask -> onSaveFailure()");
                            if (!isCancelled() & loadingCloudSaveDialog != null & fragmentManager != null) {
                                if (!savedInstanceStateDone) {
                                    runOnUiThread(() -> {
                                        loadingCloudSaveDialog.updateProgressBar(100);
                                        loadingCloudSaveDialog.dismiss();
                                        new CloudSaveFailedDialog().show(getSupportFragmentManager(), "CLOUD_SAVE_FAILED_DIALOG");
                                    });
                                } else {
                                    pendingCloseDialogs.add(loadingCloudSaveDialog);
                                }
                            }
                        }
                    }
            );

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (savedInstanceStateDone && loadingCloudSaveDialog != null) {
                pendingCloseDialogs.add(loadingCloudSaveDialog);
            }
        }
    }

    /**
     * Replaces the running game with a save from the cloud, passed as objects[0]. The load never
     * starts while saveThread is alive.
     */
    private class CloudLoadingRestartTask extends AsyncTask<JSONObject, Void, Void> {
        @Override
        protected Void doInBackground(JSONObject... objects) {
            KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> doInBackground()");
            // Wait until a running save thread has finished
            boolean saveDone = saveThread == null || !saveThread.isAlive();
            // Polls once per second. Each pass moves the bar up by one point while it is below 10,
            // so a save that takes 5 s leaves it at about 5 before the load begins. After the
            // state is saved, the bar is left alone.
            while (!saveDone) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                saveDone = saveThread == null || !saveThread.isAlive();
                if (!savedInstanceStateDone && loadingDialog.getProgress() < 10) {
                    loadingDialog.updateProgressBar(loadingDialog.getProgress() + 1);
                }
            }

            // This runs on the AsyncTask background thread, so the call is posted to the UI
            // thread.
            GameEngineController.runOnUiThread(() -> {
                cancelNotification();
            });

            gameController.loadGameFromCloud(new RestartLoadingListener() {
                // Step-wise progress is ignored in this listener. Only absolute values from
                // onLoadingProgressChanged move the bar.
                @Override
                public void addProgress(int toAdd) {
                }

                @Override
                public void onLoadingProgressChanged(int progress) {
                    KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> progressChanged()");
                    if (!isCancelled() && !savedInstanceStateDone) {
                        loadingDialog.updateProgressBar(progress);
                    }
                }

                @Override
                public void gameLoaded() {
                    if (!isCancelled() && loadingDialog != null && !savedInstanceStateDone) {
                        KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> gameLoaded, isCancelled == false");

                        if (loadingDialog != null) {
                            GameEngineController.setMainToolBarIsVisible(true);
                            KievanLog.main("BaseActivity -> CloudLoadingRestartTask -> gameLoaded, isCancelled == false, restartLoadingError == false");
                            Intent clearBackStack = new Intent(BaseActivity.this, MainActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP finishes every activity above an existing
                            // MainActivity on the back stack, so the loaded game resumes from the
                            // main screen.
                            clearBackStack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(clearBackStack);
                            gameController.setRestartInProcess(false);
                        }
                    }
                }
            }, objects[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs after every completed load, whatever its outcome. The cloud restart flag and
            // the persisted "CloudRestartLoadingStatus" are cleared, and clicks are enabled again.
            gameController.setCloudRestartInProcess(false);
            sharedPreferences.edit().putBoolean("CloudRestartLoadingStatus", false).apply();

            // getFragmentManager() is non-null only while the dialog is attached, so a dialog that
            // was never shown is not dismissed.
            if (!isCancelled() && loadingDialog != null && loadingDialog.getFragmentManager() != null) {
                if (!savedInstanceStateDone) {
                    loadingDialog.updateProgressBar(100);
                    loadingDialog.dismiss();
                } else {
                    pendingCloseDialogs.add(loadingDialog);
                }
            }

            enableClicks();
        }
    }

    /**
     * Starts a new game. The UI is marked as not loaded first. The loading dialog is then shown,
     * or queued in pendingDialogs if the state was already saved.
     */
    private class LoadingRestartTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            KievanLog.main("BaseActivity -> LoadingRestartTask -> onPreExecute()");

            super.onPreExecute();
            InteractiveController.getInstance().setUiLoaded(false);

            if (!savedInstanceStateDone) {
                loadingDialog.show(
                        getSupportFragmentManager(),
                        "loading-dialog"
                );
            } else {
                pendingDialogs.add(loadingDialog);
            }

            // The bar is reset to 0 whether the dialog was shown or only queued.
            loadingDialog.updateProgressBar(0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            KievanLog.main("BaseActivity -> LoadingRestartTask -> doInBackground()");
            // Wait until a running save thread has finished
            boolean saveDone = saveThread == null || !saveThread.isAlive();
            // Same wait on saveThread as the cloud restart, but here the bar creeps up to 20 and
            // keeps moving even after the state is saved.
            while (!saveDone) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                saveDone = saveThread == null || !saveThread.isAlive();
                if (loadingDialog.getProgress() < 20) {
                    loadingDialog.updateProgressBar(loadingDialog.getProgress() + 1);
                }
            }
            gameController.restartGame(new RestartLoadingListener() {
                @Override
                public void addProgress(int toAdd) {
                    // Adds a delta to the current value: a bar at 35 with toAdd 5 becomes 40.
                    if (!isCancelled()) {
                        int currentToolbarTextProgress = loadingDialog.getProgress();
                        loadingDialog.updateProgressBar(currentToolbarTextProgress + toAdd);
                    }
                }

                @Override
                public void onLoadingProgressChanged(int progress) {
                    KievanLog.main("BaseActivity -> LoadingRestartTask -> progressChanged() " + progress);
                    if (!isCancelled() && !savedInstanceStateDone) {
                        KievanLog.main("BaseActivity -> LoadingRestartTask -> applying progress");
                        loadingDialog.updateProgressBar(progress);
                    }
                }

                @Override
                public void gameLoaded() {
                    if (!isCancelled() && loadingDialog != null && !savedInstanceStateDone) {
                        KievanLog.main("BaseActivity -> LoadingRestartTask -> gameLoaded, isCancelled == false");
                        // A detached dialog has no context, so the engine's current context is
                        // used instead. With neither available, MainActivity is not started.
                        Context ctx;
                        if (loadingDialog.getContext() == null) {
                            ctx = GameEngineController.getContext();
                        } else {
                            ctx = loadingDialog.getContext();
                        }

                        gameController.setRestartInProcess(false);
                        if (loadingDialog != null && ctx != null) {
                            clearPendingDialogs();
                            KievanLog.main("BaseActivity -> LoadingRestartTask -> gameLoaded, isCancelled == false, restartLoadingError == false");
                            gameController.setRestartInProcess(false);
                            // Cleared only on the success path, and only when a context was found.
                            sharedPreferences.edit().putBoolean("NewGameLoadingStatus", false).apply();

                            Intent clearBackStack = new Intent(ctx, MainActivity.class);
                            clearBackStack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            ctx.startActivity(clearBackStack);
                        }
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            KievanLog.main("BaseActivity -> LoadingRestartTask -> onPostExecute()");

            super.onPostExecute(aVoid);
            if (loadingDialog != null && loadingDialog.getFragmentManager() != null) {
                if (!savedInstanceStateDone) {
                    loadingDialog.updateProgressBar(100);
                    loadingDialog.dismiss();
                } else {
                    pendingCloseDialogs.add(loadingDialog);
                    KievanLog.main("BaseActivity -> LoadingRestartTask -> onPostExecute() Adding loading dialog to pendingCloseDialogs...");
                }
            }

            enableClicks();
        }
    }
}
