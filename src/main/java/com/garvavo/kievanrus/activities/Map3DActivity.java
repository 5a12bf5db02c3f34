package com.garvavo.kievanrus.activities;

import android.app.KeyguardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.adapters.War3dPowerAdapter;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.HighlightController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.controllers3DBattle.CellController;
import com.garvavo.kievanrus.controllers3DBattle.GameController;
import com.garvavo.kievanrus.controllers3DBattle.Interactive3DController;
import com.garvavo.kievanrus.dialogs.BaseConfirmationMilitaryDialog;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.Effect;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.Side;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.StringsFactory;
import com.garvavo.kievanrus.fragments.Map3DFragment;
import com.garvavo.kievanrus.helperClass.DataSaveFor3DBattle;
import com.garvavo.kievanrus.libgdx.model3DBattle.Detachment;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.services.BackgroundMusicService;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.widgets.InterceptorLayout;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map3DActivity extends BaseGdxActivity implements ComponentCallbacks2 {

    /**
     * Marked as hosting the 3D screen in onCreate; it also has its own background removed there so
     * the container background shows through.
     */
    private InterceptorLayout root;
    /**
     * Endless spin used on the turn button while the bot plays; onCreate builds it and
     * clearReferences sets it to null.
     */
    public RotateAnimation rotate;
    private View clickView;
    public ImageView turnPlayer;
    public ImageView startIcon;
    public ImageView enemyTurn;
    /**
     * Tracks whether rotate is running on the turn button, so startAnimation does not restart the
     * spin from zero; moveBot sets it directly and stopAnimation clears it.
     */
    public boolean isAnimateRun = false;
    private ImageView unitEffect;
    private ImageView unitEffectImage;
    private ImageView detachmentId;
    private OpenSansTextView damageText;
    private OpenSansTextView unitEffectText;
    private OpenSansTextView unitCountText;
    private ImageView unitCount;
    private ImageView groundUnit;
    public ImageView backUnit;
    private ImageView warCalculation;
    public OpenSansTextView startBattle;
    public OpenSansTextView readyBattle;
    private ImageView rightPanel;
    public ImageView playerTurn;
    private ImageView playerEmblem;
    private ImageView enemyEmblem;
    private ImageView tabSpeed;
    private View border;
    private ImageView readyBackground;
    private ImageView shadow_big;
    private ProgressBar progress;
    public Invasion current;
    /**
     * After saveCurrentStateArmies it holds four values: index 0 the army total, then every type
     * other than horsemen and warships summed together, then horsemen, then warships. The same
     * list object is handed to the player adapter, so it is cleared and refilled in place rather
     * than replaced; enemyPower follows the same layout.
     */
    private ArrayList<BigInteger> playerPower;
    private ArrayList<BigInteger> enemyPower;
    /**
     * Player and bot armies as ArmyUnit lists, rebuilt by saveCurrentStateArmies either from the
     * invasion at the start or from live 3D counts once the battle exists.
     */
    private List<ArmyUnit> armyPlayer;
    private List<ArmyUnit> armyBot;
    /**
     * Totals from ArmyUnitFactory.getSumArmy; they feed the balance bar and index 0 of the power
     * lists.
     */
    private BigInteger sumPlayerArmy;
    private BigInteger sumEnemyArmy;
    private War3dPowerAdapter playerAdapter;
    private War3dPowerAdapter enemyAdapter;
    public RecyclerView playerMenu;
    public RecyclerView enemyMenu;
    /**
     * Set only when the player is the invader: for each of six unit types, the player's country
     * amount minus what was sent into the invasion, i.e. the troops left at home.
     */
    private List<ArmyUnit> armyPlayerDefending;
    /**
     * Copied from DataSaveFor3DBattle once data has loaded; the start button gives the first turn
     * to the player when true and calls moveBot when false.
     */
    public boolean playerAttack;
    /**
     * Set in onCreate and reset to null after a confirmed end of battle; updateInfoTabPlayer reads
     * the start snapshot through it.
     */
    public static Map3DActivity instance;
    /**
     * Set to true only when onCreate runs through without an exception.
     */
    public static boolean noRestoreBattle;

    /**
     * Always restores the player turn icon, even when turnPlayer is already gone, since
     * setPlayerTimeIcon checks for null on its own.
     */
    public void stopAnimation() {
        if (turnPlayer != null) {
            turnPlayer.clearAnimation();
        }
        isAnimateRun = false;
        setPlayerTimeIcon();
    }

    public boolean isPlayerAttack() {
        return playerAttack;
    }

    /**
     * Shows the enemy turn icon; during the tutorial the icon is left as it is.
     */
    public void setEmptyTimeIcon() {
        if (turnPlayer != null && UserSettingsController.getInstance().is3DTutorialEnd()) {
            turnPlayer.setImageResource(R.drawable.ic_war3d_tab_turn_enemy);
        }
    }

    public void setPlayerTimeIcon() {
        if (turnPlayer != null) {
            turnPlayer.setImageResource(R.drawable.ic_war3d_tab_turn_player);
        }
    }

    public boolean isAnimateRun() {
        return isAnimateRun;
    }

    /**
     * turnPlayer is used without a null check, so this must run before setNullTurnButton or
     * clearReferences drop it.
     */
    public void startAnimation() {
        if (!isAnimateRun) {
            turnPlayer.startAnimation(rotate);
            isAnimateRun = true;
        }
    }

    /**
     * The listener must be attached again because disabledTurnButton removes it; enableClicks
     * lifts the global click block of OnOneClickListener so the new listener can fire.
     */
    public void enabledTurnButton() {
        if (turnPlayer != null) {
            turnPlayer.setEnabled(true);
            OnOneClickListener.enableClicks();
            turnPlayer.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    callTurn();
                }
            });
        }

    }

    /**
     * Drops the view reference; afterwards the null-checked methods here become no-ops, while
     * startAnimation and moveBot need turnPlayer to be present.
     */
    public void setNullTurnButton() {
        if (turnPlayer != null) {
            turnPlayer.setOnClickListener(null);
            turnPlayer = null;
        }
    }

    public void enabledWarCalculationButton() {
        if (warCalculation != null) {
            warCalculation.setEnabled(true);
        }
    }


    /**
     * Removing the listener as well as disabling means only enabledTurnButton can make the button
     * work again; setEnabled(true) alone leaves it without a handler.
     */
    public void disabledTurnButton() {
        if (turnPlayer != null) {
            turnPlayer.setEnabled(false);
            turnPlayer.setOnClickListener(null);
        }

    }

    /**
     * The whole setup runs inside one try block: an exception is only logged and every later step
     * in the block is skipped, leaving the screen partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            super.setContentView(R.layout.activity_war3d);
            instance = this;
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                // Restores the speed selection passed in by the caller; without the extra the
                // pause button id is used.
                lastSpeed = bundle.getInt("LastSpeed", R.id.pauseButton);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            findViewById(R.id.activity_container).
                    setBackgroundResource(R.drawable.ic_start_war3d_background);
            // Asks the system to close open system dialogs such as the notification shade before
            // the battle is shown.
            this.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            root = findViewById(R.id.rootInterceptor);
            root.setIs3DActivity(true);
            root.setBackgroundResource(0);

            playerPower = new ArrayList<>();
            enemyPower = new ArrayList<>();

            playerEmblem = findViewById(R.id.playerEmblem);
            enemyEmblem = findViewById(R.id.enemyEmblem);
            detachmentId = findViewById(R.id.detachmentId);
            unitEffectImage = findViewById(R.id.unitEffectImage);
            unitEffect = findViewById(R.id.unitEffect);
            tabSpeed = findViewById(R.id.tabSpeed);
            warCalculation = findViewById(R.id.warCalculation);
            turnPlayer = findViewById(R.id.turnPlayer);
            // One full turn around the view centre every 1.5 seconds at constant speed, repeated
            // until cleared.
            rotate = new RotateAnimation(0.0f, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1500);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            damageText = findViewById(R.id.damageText);
            unitEffectText = findViewById(R.id.unitEffectText);
            unitCountText = findViewById(R.id.unitCountText);
            unitCount = findViewById(R.id.unitCount);
            groundUnit = findViewById(R.id.groundUnit);
            backUnit = findViewById(R.id.backUnit);
            startBattle = findViewById(R.id.startBattle);
            readyBattle = findViewById(R.id.readyBattle);
            border = findViewById(R.id.border);
            clickView = findViewById(R.id.clickView);
            readyBackground = findViewById(R.id.readyBackground);
            shadow_big = findViewById(R.id.shadow_big);
            rightPanel = findViewById(R.id.rightPanel);
            startIcon = findViewById(R.id.startIcon);
            playerMenu = findViewById(R.id.playerRecView);
            playerTurn = findViewById(R.id.playerTurn);
            enemyTurn = findViewById(R.id.enemyTurn);
            enemyMenu = findViewById(R.id.enemyRecView);
            progress = findViewById(R.id.progress);

            // The two button shadows start hidden and only showRightPanel makes them visible after
            // start.
            findViewById(R.id.CalculationShadow).setVisibility(View.INVISIBLE);
            findViewById(R.id.speedShadow).setVisibility(View.INVISIBLE);
            startBattle.setAllCaps(true);

            // Runs once straight away: if the battle data is already published it sets current and
            // calls done here, before the adapters exist, so its adapter branch is skipped and the
            // armies are built further down; otherwise it keeps polling and fills the armies
            // itself once the adapters are set.
            checkedLoadingData.run();

            // The start button hides the ready overlay, shows both panels and hands out the first
            // turn; the saved "start pressed" flag is what later allows endGame and
            // checkedDamageAndEndGame to act.
            startBattle.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (GameController.ourInstance() != null) {
                        // Hides the tutorial two seconds later on the libGDX Timer rather than at
                        // once.
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {
                                GameController.ourInstance().interactiveController.setTutorialShow(false);
                            }
                        }, 2);
                        GameController.ourInstance().setMovingUnits(false);
                        UserSettingsController.getInstance().saveButtonPressStart(true);
                        hideGarbarge();
                        showRightPanel();
                        showTopPanel();
                        // When the player attacks, the player moves first with behavior 0 and the
                        // queue flag stored as the player's; otherwise moveBot starts the bot's
                        // turn straight away.
                        if (playerAttack) {
                            playerTurn.setVisibility(View.VISIBLE);
                            enemyTurn.setVisibility(View.INVISIBLE);
                            enabledTurnButton();
                            UserSettingsController.getInstance().setQueue(true);
                            GameController.ourInstance().currentBehavior = 0;
                        } else {
                            moveBot();
                        }
                        tabSpeed.setEnabled(true);
                        warCalculation.setEnabled(true);
                    }
                }
            });
            turnPlayer.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    callTurn();
                }
            });
            tabSpeed.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    activateSpeed();
                }
            });
            // The calculation button locks the turn and speed buttons, then in normal play opens
            // the end-of-battle dialog, or in the tutorial at steps above 5 other than 8 advances
            // a step; at other tutorial steps it only locks the buttons.
            warCalculation.setOnClickListener(new OnOneClickListener() {
                @Override
                public void onOneClick(View v) {
                    if (GameController.ourInstance() != null && !GameController.ourInstance().isEndGame) {
                        turnPlayer.setEnabled(false);
                        tabSpeed.setEnabled(false);
                        if(GameController.ourInstance().interactiveController.getStep() == -1) {
                            if (warCalculation != null) {
                                warCalculation.setEnabled(false);
                            }
                            endGame();
                        }else if(GameController.ourInstance().interactiveController.getStep() > 5 &&
                                GameController.ourInstance().interactiveController.getStep() != 8){
                            GameController.ourInstance().interactiveController.incStep();
                        }
                            // Re-enables the calculation button 600 ms later in every case; the
                            // turn and speed buttons are unlocked only by the dialog's "no" branch
                            // in endGame.
                            TimerController.postDelayed(() -> {
                            if (warCalculation != null)
                                warCalculation.setEnabled(true);
                        }, 600);

                    }
                }
            });

            // With current still null, for example while data is being polled, this does nothing
            // and the lists stay empty until checkedLoadingData fills them.
            saveCurrentStateArmies();
            // The start snapshot is written only while the "player" key is empty and the invasion
            // is loaded. endGame resets all three keys to "", so a restored battle keeps its
            // original snapshot and the next battle takes a fresh one.
            if(current != null && GameEngineController.getShared().getString("player", "").equals("")) {
                saveStartStateArmies(armyPlayer, armyBot, armyPlayerDefending);
            }

            // Both adapters show a single column, since the grid manager is created with a span
            // count of 1.
            playerAdapter = new War3dPowerAdapter(this, playerPower, false);
            playerMenu.setAdapter(playerAdapter);
            playerMenu.setLayoutManager(new WrapContentLinearLayoutManager(getApplicationContext(), 1));

            enemyAdapter = new War3dPowerAdapter(this, enemyPower, true);
            enemyMenu.setAdapter(enemyAdapter);
            enemyMenu.setLayoutManager(new WrapContentLinearLayoutManager(getApplicationContext(), 1));

            adjustRecViews();

            // Missing totals, or both totals zero (a zero divisor), set the bar to 0 instead.
            if (sumEnemyArmy == null || sumPlayerArmy == null ||
                    sumEnemyArmy.compareTo(BigInteger.ZERO) == 0 && sumPlayerArmy.compareTo(BigInteger.ZERO) == 0) {
                progress.setProgress(0);
            } else {
                // The bar is the player's share in whole percent, rounded down by integer
                // division: 300 against 700 gives 30000 / 1000 = 30, and 1 against 2 gives 100 / 3
                // = 33.
                progress.setProgress(sumPlayerArmy.multiply(BigInteger.valueOf(100)).divide(sumPlayerArmy.add(sumEnemyArmy)).intValue());
            }

            setMarginsToZero();
            hideSelectedBlock();
            // Called with 0 so the label gets its text without the green number span.
            setDamageText(TypeObjects.Swordsman, 0);
            // Restores a battle in which the bot was moving outside the tutorial: the turn button
            // stays locked and spinning, and the turn markers are swapped.
            if (GameController.ourInstance() != null && !GameController.ourInstance().isQueuePlayer &&
                    Interactive3DController.ourInstance().getStep() == -1) {

                turnPlayer.setEnabled(false);
                startAnimation();
                switchSelectedTurn();
            }
            noRestoreBattle = true;
        } catch (Exception e) {
            KievanLog.log(e.getMessage() + "   -");
        }

    }

    /**
     * Goes through the same OnOneClickListener handler as a real tap on the start button.
     */
    public void autoStart(){
        startBattle.callOnClick();
    }

    /**
     * Only reached from checkedLoadingData after count is non-null, so the count extra is set
     * there; the invasion id is always passed to the fragment.
     */
    public void done() {
        GameEngineController.enableClicks();
        Map3DFragment fragment = new Map3DFragment();
        Bundle bundle = new Bundle();
        String count = DataSaveFor3DBattle.getCount();
        if (count != null) {
            bundle.putString("count", count);
        }
        bundle.putInt("invasionId", DataSaveFor3DBattle.getInvasionId());
        fragment.setArguments(bundle);
        loadingTask = null;
        initMap(fragment, true, true);
    }

    // Polls until the battle data is ready, then sets up emblems and the map.
    private Runnable checkedLoadingData = new Runnable() {
        @Override
        public void run() {
            // Polls every 50 ms until both the invasion id and the count have been published.
            if (DataSaveFor3DBattle.getInvasionId() == -1 || DataSaveFor3DBattle.getCount() == null) {
                TimerController.postDelayed(this, 50);
            } else {
                TimerController.removeCallbacks(this);
                current = InvasionController.getInstance().getInvasionById(DataSaveFor3DBattle.getInvasionId() == -1 ?
                        UserSettingsController.getInstance().getInvasionId() : DataSaveFor3DBattle.getInvasionId());
                // The player's own emblem always goes on the left; the enemy is the target when
                // the player invades and the invader otherwise.
                if (current.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                    playerEmblem.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
                    enemyEmblem.setImageBitmap(ResByName.countryEmblemById(current.getTargetCountryId()));
                } else {
                    playerEmblem.setImageBitmap(ResByName.countryEmblemById(PlayerCountry.getInstance().getId()));
                    enemyEmblem.setImageBitmap(ResByName.countryEmblemById(current.getInvaderCountryId()));
                }
                // When the data arrives after onCreate finished, the armies, start snapshot,
                // power lists and balance bar are filled in here.
                if (playerAdapter != null && enemyAdapter != null) {
                    saveCurrentStateArmies();
                    if(GameEngineController.getShared().getString("player", "").equals("")) {
                        saveStartStateArmies(armyPlayer, armyBot, armyPlayerDefending);
                    }
                    playerAdapter.notifyDataSetChanged();
                    enemyAdapter.notifyDataSetChanged();
                    // No null check is needed on the sums here because saveCurrentStateArmies has
                    // just set them for the non-null invasion.
                    if (sumEnemyArmy.compareTo(BigInteger.ZERO) == 0 && sumPlayerArmy.compareTo(BigInteger.ZERO) == 0) {
                        progress.setProgress(0);
                    } else {
                        progress.setProgress(sumPlayerArmy.multiply(BigInteger.valueOf(100)).divide(sumPlayerArmy.add(sumEnemyArmy)).intValue());
                    }
                }
                // After the map fragment is loaded, every panel stays hidden until the start
                // button is pressed.
                playerAttack = DataSaveFor3DBattle.isIsPlayerAttack();
                done();
                hideRightPanel();
                hideGarbarge();
                hideTopPanel();
                hideEffectPanel();
            }
        }
    };

    /**
     * A turn can only be passed on the player's turn, while not paused or ended, while the bot has
     * survivors and while no units are moving; the markers switch to the enemy for any tutorial
     * step once this guard passes.
     */
    private void callTurn() {

        if (GameController.ourInstance().isQueuePlayer &&
                !GameController.ourInstance().isPause && !GameController.ourInstance().isEndGame &&
                !GameController.ourInstance().isAllDeathBot() && !GameController.ourInstance().isMovingUnits()) {
            // Normal play clears the queue flag and marks units as moving before moveBot, so a
            // second tap fails the guard above.
            if(GameController.ourInstance().interactiveController.getStep() == -1) {
                disabledTurnButton();
                GameController.ourInstance().isQueuePlayer = false;
                GameController.ourInstance().setMovingUnits(true);
                moveBot();
            }else if(GameController.ourInstance().interactiveController.getStep() > 5 &&
                    GameController.ourInstance().interactiveController.getStep() != 8){
                    GameController.ourInstance().interactiveController.incStep();
            }
            playerTurn.setVisibility(View.INVISIBLE);
            enemyTurn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the top margin of both lists in pixels: density exactly 1 gives 1, density between 1
     * and 1.5 gives 2, and 1.5 or more keeps the layout's own margin.
     */
    private void adjustRecViews() {
        float screenDensity = DisplayMetricsHelper.getScreenDensity();
        ConstraintLayout.LayoutParams layoutParamsPlayer = (ConstraintLayout.LayoutParams) playerMenu.getLayoutParams();
        ConstraintLayout.LayoutParams layoutParamsEnemy = (ConstraintLayout.LayoutParams) enemyMenu.getLayoutParams();

        if(screenDensity == 1) {
            layoutParamsPlayer.topMargin = 1;
            playerMenu.setLayoutParams(layoutParamsPlayer);

            layoutParamsEnemy.topMargin = 1;
            enemyMenu.setLayoutParams(layoutParamsEnemy);
        }
        if(screenDensity > 1 && screenDensity < 1.5) {
            layoutParamsPlayer.topMargin = 2;
            playerMenu.setLayoutParams(layoutParamsPlayer);

            layoutParamsEnemy.topMargin = 2;
            enemyMenu.setLayoutParams(layoutParamsEnemy);
        }
    }

    /**
     * Switches the UI to the bot's turn at once, while the bot's move itself is queued for the
     * libGDX thread; the rotation is started even if it is already running.
     */
    public void moveBot() {
        turnPlayer.setEnabled(false);
        turnPlayer.startAnimation(rotate);
        setEmptyTimeIcon();

        UserSettingsController.getInstance().setQueue(false);
        isAnimateRun = true;

        Gdx.app.postRunnable(() -> {

            // Selection is cleared with the moving flag briefly false, then the flag is set back
            // to true for the bot's move and bot steps are added.
            GameController.ourInstance().isTakeTheTurn = true;
            GameController.ourInstance().setMovingUnits(false);
            GameController.ourInstance().unSelectedCell(null);
            GameController.ourInstance().setToNullSelectedCell();
            GameController.ourInstance().setMovingUnits(true);
            GameController.ourInstance().addSteps(Side.BOT);
            GameController.ourInstance().isQueuePlayer = false;
            // The && binds tighter than the ||: the boat is destroyed when all player units are
            // dead, or when every player detachment is a spy and the player's boat is alive; all
            // spies with the boat gone calls findAndKill, and anything else runs the normal bot
            // attack.
            if (GameController.ourInstance().isAllDeathPlayer(false) ||
                    GameController.ourInstance().isAllDetachmentsUserSpy() &&
                            GameController.ourInstance().boatPlayerLive()) {
                GameController.ourInstance().destroyBoat();
            } else {
                if (GameController.ourInstance().isAllDetachmentsUserSpy() &&
                        !GameController.ourInstance().boatPlayerLive()) {
                    GameController.ourInstance().findAndKill();
                } else {
                    GameController.ourInstance().queueAttackBot();
                }
            }
        });

        // Runs right away on the calling thread, without waiting for the posted bot move to
        // finish.
        switchSelectedTurn();
    }

    public void setSpeedEmblem() {
        tabSpeed.setImageResource(R.drawable.ic_war3d_tab_speed_double);
    }

    /**
     * In normal play each tap toggles between multiplied and default speed and swaps the icon to
     * match; in the tutorial, steps above 5 other than 8 advance a step and other steps ignore the
     * tap.
     */
    private void activateSpeed() {
        if(GameController.ourInstance().interactiveController.getStep() == -1) {
            if (GameController.ourInstance() != null && !GameController.ourInstance().isSpeedActive) {
                GameController.ourInstance().multiplySpeed();
                GameController.ourInstance().isSpeedActive = true;
                if (tabSpeed != null)
                    tabSpeed.setImageResource(R.drawable.ic_war3d_tab_speed_double);
            } else {
                GameController.ourInstance().toDefaultSpeed();
                GameController.ourInstance().isSpeedActive = false;
                if (tabSpeed != null)
                    tabSpeed.setImageResource(R.drawable.ic_war3d_tab_speed);
            }
        }else if(GameController.ourInstance().interactiveController.getStep() > 5 &&
                GameController.ourInstance().interactiveController.getStep() != 8){
            GameController.ourInstance().interactiveController.incStep();
        }
    }

    /**
     * Sets the visible flag on both adapters to false and redraws them.
     */
    public void closeRecycler() {
        enemyAdapter.visible = false;
        enemyAdapter.notifyDataSetChanged();

        playerAdapter.visible = false;
        playerAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the three lists as JSON under "player", "enemy" and "defending"; when the player
     * defends, armyPlayerDefending is null and Gson writes the text null, which reads back as a
     * null list.
     */
    public void saveStartStateArmies(List<ArmyUnit> playerArmy, List<ArmyUnit> enemyArmy, List<ArmyUnit> armyPlayerDefending) {
        SharedPreferences preferences = GameEngineController.getShared();
        Gson gson = new Gson();
        String jsonPlayerArmy = gson.toJson(playerArmy);
        String jsonEnemyArmy = gson.toJson(enemyArmy);
        String jsonArmyPlayerDefending = gson.toJson(armyPlayerDefending);
        preferences.edit().putString("player", jsonPlayerArmy).apply();
        preferences.edit().putString("enemy", jsonEnemyArmy).apply();
        preferences.edit().putString("defending", jsonArmyPlayerDefending).apply();
    }

    /**
     * Gson returns null for an empty string, so after endGame blanks the keys, or for "defending"
     * when the player defends, the result is null rather than an empty list.
     */
    public List<ArmyUnit> getStartStateArmy(String key) {
        List<ArmyUnit> list = new ArrayList<>();
        SharedPreferences preferences = GameEngineController.getShared();
        Gson gson = new Gson();
        String jsonList = preferences.getString(key, "");
        list = gson.fromJson(jsonList, new TypeToken<List<ArmyUnit>>() {
        }.getType());
        return list;
    }

    /**
     * Needs current; with it null nothing changes, including the power lists and sums.
     */
    public void saveCurrentStateArmies() {
        if (current != null) {
            int playerID, idTarget;

            // Player as invader: home troops per type are the country amount minus the invasion
            // amount, e.g. 500 archers at home with 200 sent gives 300 defending.
            if (current.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                playerID = current.getInvaderCountryId();
                idTarget = current.getTargetCountryId();
                armyPlayerDefending = new ArrayList<>();
                armyPlayerDefending.add(new ArmyUnit(playerID, ArmyUnitType.ARCHER,
                        new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.ARCHER).getAmount()).subtract(new BigDecimal(current.getArchers())).toString(),
                        ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.ARCHER)));
                armyPlayerDefending.add(new ArmyUnit(playerID, ArmyUnitType.HORSEMAN,
                        new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.HORSEMAN).getAmount()).subtract(new BigDecimal(current.getHorsemen())).toString(),
                        ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.HORSEMAN)));
                armyPlayerDefending.add(new ArmyUnit(playerID, ArmyUnitType.SPEARMAN,
                        new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SPEARMAN).getAmount()).subtract(new BigDecimal(current.getSpearmen())).toString(),
                        ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SPEARMAN)));
                armyPlayerDefending.add(new ArmyUnit(playerID, ArmyUnitType.SWORDSMAN,
                        new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SWORDSMAN).getAmount()).subtract(new BigDecimal(current.getSwordsmen())).toString(),
                        ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SWORDSMAN)));
                armyPlayerDefending.add(new ArmyUnit(playerID, ArmyUnitType.SIEGE_WEAPON,
                        new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SIEGE_WEAPON).getAmount()).subtract(new BigDecimal(current.getSiegeWeapon())).toString(),
                        ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SIEGE_WEAPON)));
                armyPlayerDefending.add(new ArmyUnit(playerID, ArmyUnitType.WARSHIP,
                        new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.WARSHIP).getAmount()).subtract(new BigDecimal(current.getWarships())).toString(),
                        ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.WARSHIP)));
            } else {
                playerID = PlayerCountry.getInstance().getId();
                idTarget = current.getInvaderCountryId();
            }

            // Without a live battle or with an empty side, the armies come from the invasion and
            // InvasionController: the invading side from the invasion's per-type amounts and the
            // other side from its defending army.
            if (GameController.ourInstance() == null || armyPlayer == null || armyPlayer.size() <= 0 ||
                    armyBot == null || armyBot.size() <= 0) {

                if (current.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {

                    armyBot = InvasionController.getInstance().getDefendingArmyForCountry(current.getTargetCountryId());
                    armyPlayer = new ArrayList<>();

                    for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                        ArmyUnit armyUnit = new ArmyUnit(playerID, armyUnitType, String.valueOf(current.getAmountByType(armyUnitType)),
                                ArmyUnitFactory.getDefaultStrengthForType(armyUnitType));
                        armyPlayer.add(armyUnit);
                    }

                } else {
                    armyBot = new ArrayList<>();

                    for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                        ArmyUnit armyUnit = new ArmyUnit(idTarget, armyUnitType, String.valueOf(current.getAmountByType(armyUnitType)),
                                ArmyUnitFactory.getDefaultStrengthForType(armyUnitType));
                        armyBot.add(armyUnit);
                    }

                    armyPlayer = InvasionController.getInstance().getDefendingArmyForPlayerCountry();

                }
            } else {
                // With a running battle, the live counts from calculateArmy are used, keeping only
                // types present in armyPotentials.
                armyPlayer = new ArrayList<>();
                armyBot = new ArrayList<>();
                EnumMap<TypeObjects, BigInteger> armyP = GameController.ourInstance().calculateArmy(Side.PLAYER);
                EnumMap<TypeObjects, BigInteger> armyB = GameController.ourInstance().calculateArmy(Side.BOT);
                for (Map.Entry<TypeObjects, BigInteger> entry : armyP.entrySet()) {
                    if (GameController.ourInstance().armyPotentials.containsKey(entry.getKey())) {
                        armyPlayer.add(new ArmyUnit(playerID,
                                ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()),
                                String.valueOf(entry.getValue()),
                                ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()))));
                    }
                }

                for (Map.Entry<TypeObjects, BigInteger> entry : armyB.entrySet()) {
                    if (GameController.ourInstance().armyPotentials.containsKey(entry.getKey())) {
                        armyBot.add(new ArmyUnit(idTarget,
                                ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()),
                                String.valueOf(entry.getValue()),
                                ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()))));
                    }
                }
            }

            // Amounts are rounded half up to whole numbers before grouping: archers "10.5" become
            // 11, so with 20 swordsmen the first bucket holds 31.
            BigInteger countSwordsmenPl = BigInteger.ZERO;
            BigInteger countHorsemenPl = BigInteger.ZERO;
            BigInteger countWarshipPl = BigInteger.ZERO;
            for (int i = 0; i < armyPlayer.size(); i++) {

                if (armyPlayer.get(i).getType().equals(ArmyUnitType.HORSEMAN)) {
                    countHorsemenPl = countHorsemenPl.add(new BigDecimal(armyPlayer.get(i).getAmount()).setScale(0, RoundingMode.HALF_UP).toBigInteger());
                } else if (armyPlayer.get(i).getType().equals(ArmyUnitType.WARSHIP)) {
                    countWarshipPl = countWarshipPl.add(new BigDecimal(armyPlayer.get(i).getAmount()).setScale(0, RoundingMode.HALF_UP).toBigInteger());
                } else {
                    countSwordsmenPl = countSwordsmenPl.add(new BigDecimal(armyPlayer.get(i).getAmount()).setScale(0, RoundingMode.HALF_UP).toBigInteger());
                }
            }
            playerPower.clear();
            playerPower.add(countSwordsmenPl);
            playerPower.add(countHorsemenPl);
            playerPower.add(countWarshipPl);

            BigInteger countSwordsmenEm = BigInteger.ZERO;
            BigInteger countHorsemenEm = BigInteger.ZERO;
            BigInteger countWarshipEm = BigInteger.ZERO;
            for (int i = 0; i < armyBot.size(); i++) {

                if (armyBot.get(i).getType().equals(ArmyUnitType.HORSEMAN)) {
                    countHorsemenEm = countHorsemenEm.add(new BigDecimal(armyBot.get(i).getAmount()).setScale(0, RoundingMode.HALF_UP).toBigInteger());
                } else if (armyBot.get(i).getType().equals(ArmyUnitType.WARSHIP)) {
                    countWarshipEm = countWarshipEm.add(new BigDecimal(armyBot.get(i).getAmount()).setScale(0, RoundingMode.HALF_UP).toBigInteger());
                } else {
                    countSwordsmenEm = countSwordsmenEm.add(new BigDecimal(armyBot.get(i).getAmount()).setScale(0, RoundingMode.HALF_UP).toBigInteger());
                }
            }
            enemyPower.clear();
            enemyPower.add(countSwordsmenEm);
            enemyPower.add(countHorsemenEm);
            enemyPower.add(countWarshipEm);

            sumPlayerArmy = ArmyUnitFactory.getSumArmy(armyPlayer);
            sumEnemyArmy = ArmyUnitFactory.getSumArmy(armyBot);
            // Inserting the totals at index 0 shifts the three buckets to indexes 1 to 3, matching
            // the layout the adapters read.
            enemyPower.add(0, sumEnemyArmy);
            playerPower.add(0, sumPlayerArmy);
        }
    }

    /**
     * Returns a new list holding the same ArmyUnit objects; units of the given type with a
     * negative amount are set to "0" in place, so the stored army changes too, e.g. "-3" becomes
     * "0".
     */
    public List<ArmyUnit> calculateCurrentArmy(ArmyUnitType type, boolean isPlayer) {
        List<ArmyUnit> current = new ArrayList<>();
        List<ArmyUnit> army;
        if (isPlayer)
            army = armyPlayer;
        else
            army = armyBot;

        List<ArmyUnit> finalArmy = new ArrayList<>();
        for (ArmyUnit armyUnit : army) {
            ArmyUnit newArmyUnit;
            if (armyUnit.getType() == type) {
                BigDecimal amount = new BigDecimal(armyUnit.getAmount());
                if (amount.compareTo(BigDecimal.ZERO) < 0)
                    amount = BigDecimal.ZERO;
                armyUnit.setAmount(amount.toString());
                newArmyUnit = armyUnit;
                finalArmy.add(newArmyUnit);
            } else {
                newArmyUnit = armyUnit;
                finalArmy.add(newArmyUnit);
            }
        }
        return finalArmy;
    }

    public void setBackgroundBack() {
        findViewById(R.id.activity_container).setBackgroundResource(R.drawable.bg_base_activity);
    }

    /**
     * Does nothing until the start button has been pressed; otherwise it locks the turn button,
     * stops the spin and raises the confirmation dialog through the event bus with "yes" and "no"
     * actions.
     */
    private void endGame() {
        try {
            if (UserSettingsController.getInstance().getButtonPressStart()) {
                turnPlayer.setEnabled(false);
                GameController.ourInstance().dialogMilitary = true;
                stopAnimation();
                Bundle bundle1 = new BundleUtil().mes(GameEngineController.getString(R.string.give_army)).bool(true)
                        .no(R.string.confirmation_dialog_btn_title_no).yes(R.string.confirmation_dialog_btn_title_yes)
                        .isCancelable(true).confirm(StorageListener.put(() -> {
                            // The "yes" action stops and clears the 3D battle and its saved tables
                            // before the surviving counts are read from the controller and the
                            // start snapshot from preferences.
                            OnOneClickListener.globalClick();
                            Gdx.app.postRunnable(() -> Timer.instance().clear());
                            GameEngineController.getSave3DRepository().clearAllTable();
                            GameController.ourInstance().resetSaveDeadUnitsOnRightPanel();
                            setBackgroundBack();
                            GameEngineController.getShared().edit().putBoolean("isDispose", false).apply();
                            GameEngineController.getSave3DRepository().setMapOpen(false);
                            UserSettingsController.getInstance().saveButtonPressStart(false);
                            UserSettingsController.saveSelectedCell(-1, -1);
                            UserSettingsController.getInstance().setTargetBot(-1);
                            GameController.ourInstance().isEndGame = true;
                            GameController.ourInstance().isAuto = true;
                            GameController.ourInstance().stopGame();
                            GameEngineController.disableClicks();
                            GameEngineController.removeTopActivity();
                            GameController.ourInstance().setToNullSelectedCell();
                            GameController.ourInstance().closeGridController.setVisibleBorder(false);
                            GameController.ourInstance().stopTimer();
                            disabledTurnButton();
                            tabSpeed.setEnabled(false);
                            warCalculation.setEnabled(false);

                            EnumMap<TypeObjects, BigInteger> armyB = GameController.ourInstance().calculateArmy(Side.BOT);
                            EnumMap<TypeObjects, BigInteger> armyP = GameController.ourInstance().calculateArmy(Side.PLAYER);
                            List<ArmyUnit> startStatePlayerArmy = getStartStateArmy("player");
                            List<ArmyUnit> startStateEnemyArmy = getStartStateArmy("enemy");

                            // Player invaded: the invasion keeps the player's live counts, a
                            // missing type becoming 0, and the bot's survivors are sent as
                            // target-country units to the after-battle resolver.
                            if (current.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {

                                current.setArchers(armyP.get(TypeObjects.Archer) == null ? BigInteger.ZERO : armyP.get(TypeObjects.Archer));
                                current.setSpearmen(armyP.get(TypeObjects.Spearmen) == null ? BigInteger.ZERO : armyP.get(TypeObjects.Spearmen));
                                current.setSwordsmen(armyP.get(TypeObjects.Swordsman) == null ? BigInteger.ZERO : armyP.get(TypeObjects.Swordsman));
                                current.setHorsemen(armyP.get(TypeObjects.Rider) == null ? BigInteger.ZERO : armyP.get(TypeObjects.Rider));
                                current.setSiegeWeapon(armyP.get(TypeObjects.Siege_Weapon) == null ? BigInteger.ZERO : armyP.get(TypeObjects.Siege_Weapon));
                                current.setWarships(armyP.get(TypeObjects.Boat) == null ? BigInteger.ZERO : armyP.get(TypeObjects.Boat));

                                List<ArmyUnit> units = new ArrayList<>();
                                for (Map.Entry<TypeObjects, BigInteger> entry : armyB.entrySet()) {
                                    units.add(new ArmyUnit(current.getTargetCountryId(),
                                            ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()),
                                            String.valueOf(entry.getValue()),
                                            ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()))));
                                }

                                GameController.ourInstance().checkForNull(units);
                                GameController.ourInstance().checkForNull(startStatePlayerArmy);
                                GameController.ourInstance().checkForNull(startStateEnemyArmy);

                                Map3DFragment.myGdxGame.setToNullGameController();
                                GameEngineController.getInstance().getInvasionController().resolvePlayersBattleAfter3DMap(
                                        current,
                                        units,
                                        startStatePlayerArmy,
                                        startStateEnemyArmy);
                                GameController.ourInstance().deleteDetachmentDate();
                            } else {

                                // Player defended: the invasion keeps the bot's live counts, since
                                // the bot is the invader, and the player's survivors are sent as
                                // player units.
                                current.setArchers(armyB.get(TypeObjects.Archer) == null ? BigInteger.ZERO : armyB.get(TypeObjects.Archer));
                                current.setSpearmen(armyB.get(TypeObjects.Spearmen) == null ? BigInteger.ZERO : armyB.get(TypeObjects.Spearmen));
                                current.setSwordsmen(armyB.get(TypeObjects.Swordsman) == null ? BigInteger.ZERO : armyB.get(TypeObjects.Swordsman));
                                current.setHorsemen(armyB.get(TypeObjects.Rider) == null ? BigInteger.ZERO : armyB.get(TypeObjects.Rider));
                                current.setSiegeWeapon(armyB.get(TypeObjects.Siege_Weapon) == null ? BigInteger.ZERO : armyB.get(TypeObjects.Siege_Weapon));
                                current.setWarships(armyB.get(TypeObjects.Boat) == null ? BigInteger.ZERO : armyB.get(TypeObjects.Boat));
                                List<ArmyUnit> units = new ArrayList<>();
                                for (Map.Entry<TypeObjects, BigInteger> entry : armyP.entrySet()) {
                                    units.add(new ArmyUnit(PlayerCountry.getInstance().getId(),
                                            ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()),
                                            String.valueOf(entry.getValue()),
                                            ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitFactory.getUnitTypeBy3DTypeUnits(entry.getKey()))));
                                }
                                GameController.ourInstance().checkForNull(units);
                                GameController.ourInstance().checkForNull(startStatePlayerArmy);
                                GameController.ourInstance().checkForNull(startStateEnemyArmy);

                                GameEngineController.getInstance().getInvasionController().resolveOnPlayerBattle(
                                        current,
                                        false,
                                        null,
                                        units,
                                        startStatePlayerArmy,
                                        startStateEnemyArmy);
                            }

                            // The snapshot was read above before these keys are blanked; in the
                            // other order getStartStateArmy would return null for both start
                            // armies.
                            GameEngineController.getShared().edit().putString("player", "").apply();
                            GameEngineController.getShared().edit().putString("enemy", "").apply();
                            GameEngineController.getShared().edit().putString("defending", "").apply();

                            if(GameController.ourInstance().playerList == null) {
                                GameController.ourInstance().hideDetachmentsBotWithEffectTree();
                            }

                            // Resets two counters per player detachment, keyed by its index: for
                            // index 3 the keys are "3" and "3totalDead".
                            for (Detachment detachment : GameController.ourInstance().playerList == null ?
                                    new ArrayList<Detachment>() : GameController.ourInstance().playerList) {
                                GameEngineController.getShared().edit().putInt(
                                        String.valueOf(detachment.getCellDetachment().getIndexDetachment()), 0)
                                        .apply();
                                GameEngineController.getShared().edit().putInt(
                                        String.valueOf(detachment.getCellDetachment().getIndexDetachment())
                                                .concat("totalDead"), 0)
                                        .apply();
                            }

                            GameEngineController.getInstance().clearSave();
                            Map3DFragment.myGdxGame.setToNullGameController();
                            clearReferences();
                            instance = null;

                            this.finish();
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            // Continuous rendering is turned off two seconds after the activity
                            // finishes, and only while Gdx.graphics still exists.
                            Timer.schedule(new Timer.Task() {
                                @Override
                                public void run() {
                                    if (Gdx.graphics != null) {
                                        Gdx.graphics.setContinuousRendering(false);
                                    }
                                }
                            }, 2f);
                        })).negate(StorageListener.put(() -> {
                            // "No" resumes the game only when it is neither paused nor ended, but
                            // re-enables the calculation, turn and speed buttons whenever they
                            // still exist.
                            if (!GameController.ourInstance().isPause && !GameController.ourInstance().isEndGame) {
                                GameController.ourInstance().dialogMilitary = false;
                                turnPlayer.setEnabled(true);
                                GameController.ourInstance().resumeGame();
                            }
                            if (warCalculation != null) {
                                warCalculation.setEnabled(true);
                            }
                            if (turnPlayer != null) {
                                turnPlayer.setEnabled(true);
                            }
                            if (tabSpeed != null) {
                                tabSpeed.setEnabled(true);
                            }
                        })).get();
                bundle1.putBoolean("callNoBeforeDismiss", true);
                bundle1.putBoolean("callNoBeforeDismissOutside", true);
                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, bundle1);
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage());
        }
    }

    /**
     * Dismisses any open military confirmation first so no dialog outlives the activity, then
     * drops the turn button and views and finishes; unlike endGame it writes no results.
     */
    public void closeActivity() {
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment instanceof BaseConfirmationMilitaryDialog) {
                KievanLog.main("Map3DActivity -> closeActivity() - close military dialog");
                ((BaseConfirmationMilitaryDialog) fragment).dismiss();
            }
        }
        setNullTurnButton();
        GameEngineController.getInstance().clearSave();
        clearReferences();
        this.finish();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    }

    /**
     * Resumes only when a controller exists and the game is neither paused nor ended.
     */
    public void continueMoveBot() {
        if (GameController.ourInstance() != null && !GameController.ourInstance().isPause &&
                !GameController.ourInstance().isEndGame) {
            warCalculation.setEnabled(true);
            GameController.ourInstance().resumeGame();
        }
    }

    /**
     * super is not called, so back never closes the screen directly; it opens the end dialog only
     * after the tutorial or when the boat is alone, and does nothing otherwise.
     */
    @Override
    public void onBackPressed() {
        if(UserSettingsController.getInstance().is3DTutorialEnd() ||
                GameController.ourInstance().isBoatAlone)
            endGame();
    }

    /**
     * Hides the start overlay and both button shadows; showGarbarge brings the overlay back but
     * not the shadows.
     */
    public void hideGarbarge() {
        startBattle.setVisibility(View.INVISIBLE);
        readyBattle.setVisibility(View.INVISIBLE);
        readyBackground.setVisibility(View.INVISIBLE);
        border.setVisibility(View.INVISIBLE);
        startBattle.setVisibility(View.INVISIBLE);
        startIcon.setVisibility(View.INVISIBLE);
        findViewById(R.id.CalculationShadow).setVisibility(View.INVISIBLE);
        findViewById(R.id.speedShadow).setVisibility(View.INVISIBLE);
    }

    public void setDetachmentPower(BigInteger power) {
        unitCountText.setText(String.valueOf(power));
    }

    public void showGarbarge() {
        startBattle.setVisibility(View.VISIBLE);
        readyBattle.setVisibility(View.VISIBLE);
        readyBackground.setVisibility(View.VISIBLE);
        border.setVisibility(View.VISIBLE);
        startBattle.setVisibility(View.VISIBLE);
        startIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole side panel, turn, speed and calculation buttons included, until start is
     * pressed.
     */
    public void hideRightPanel() {
        turnPlayer.setVisibility(View.INVISIBLE);
        shadow_big.setVisibility(View.INVISIBLE);
        findViewById(R.id.CalculationShadow).setVisibility(View.INVISIBLE);
        findViewById(R.id.speedShadow).setVisibility(View.INVISIBLE);
        tabSpeed.setVisibility(View.INVISIBLE);
        warCalculation.setVisibility(View.INVISIBLE);
        rightPanel.setVisibility(View.INVISIBLE);
    }

    public void showRightPanel() {
        turnPlayer.setVisibility(View.VISIBLE);
        shadow_big.setVisibility(View.VISIBLE);
        findViewById(R.id.CalculationShadow).setVisibility(View.VISIBLE);
        findViewById(R.id.speedShadow).setVisibility(View.VISIBLE);
        tabSpeed.setVisibility(View.VISIBLE);
        warCalculation.setVisibility(View.VISIBLE);
        rightPanel.setVisibility(View.VISIBLE);
    }

    public void hideTopPanel() {
        findViewById(R.id.playerRecView).setVisibility(View.INVISIBLE);
        findViewById(R.id.enemyEmblem).setVisibility(View.INVISIBLE);
        findViewById(R.id.enemyTurn).setVisibility(View.INVISIBLE);
        findViewById(R.id.playerEmblem).setVisibility(View.INVISIBLE);
        findViewById(R.id.enemyRecView).setVisibility(View.INVISIBLE);
        findViewById(R.id.enemyBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.enemyTurn).setVisibility(View.INVISIBLE);
        findViewById(R.id.playerEmblem).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.playerBackground).setVisibility(View.INVISIBLE);
        findViewById(R.id.playerRec).setVisibility(View.INVISIBLE);
        findViewById(R.id.enemyRec).setVisibility(View.INVISIBLE);
        playerTurn.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Besides showing the panel, it makes the three backgrounds clickable; hideTopPanel does not
     * undo that.
     */
    public void showTopPanel() {
        findViewById(R.id.playerRecView).setVisibility(View.VISIBLE);
        findViewById(R.id.enemyEmblem).setVisibility(View.VISIBLE);
        findViewById(R.id.enemyTurn).setVisibility(View.VISIBLE);
        findViewById(R.id.playerEmblem).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBackground).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBackground).setClickable(true);
        findViewById(R.id.playerBackground).setVisibility(View.VISIBLE);
        findViewById(R.id.playerBackground).setClickable(true);
        findViewById(R.id.playerRec).setVisibility(View.VISIBLE);
        findViewById(R.id.enemyRec).setVisibility(View.VISIBLE);
        findViewById(R.id.enemyRecView).setVisibility(View.VISIBLE);
        findViewById(R.id.enemyBackground).setVisibility(View.VISIBLE);
        findViewById(R.id.enemyBackground).setClickable(true);
        findViewById(R.id.enemyTurn).setVisibility(View.VISIBLE);
        playerTurn.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Builds "Title. " plus the destroyed-units text and bolds the title; only when i is above 0
     * is the first occurrence of the number, searched from the start of the whole text, coloured
     * dark green and bolded.
     */
    public void setDamageText(TypeObjects type, int i) {
        String quantity = NumberHelp.get(i);
        String currentAttackTitle = GameEngineController.getString(StringsFactory.getDraftTitle(ArmyUnitFactory
                .getUnitTypeBy3DTypeUnits(type))) + ". ";
        String fullTitle = currentAttackTitle
                .concat(GameEngineController.getString(R.string.title_units_destroyed, quantity));
        String start = fullTitle.substring(0, currentAttackTitle.length());
        SpannableStringBuilder builder = new SpannableStringBuilder(fullTitle);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, start.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (i > 0) {
            int startNumber = fullTitle.indexOf(quantity);
            int endNumber = quantity.length() + startNumber;
            builder.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGreen)),
                    startNumber, endNumber, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            );
            builder.setSpan(new StyleSpan(Typeface.BOLD), startNumber, endNumber, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        damageText.setText(builder);
    }

    /**
     * Order matters: the lists are rebuilt first, then one side's total is recomputed after
     * negative amounts of the hit type are clamped, and only then are the models changed.
     */
    private void updateInfoTabPlayer(TypeObjects type, int i, boolean isPlayer) {
        saveCurrentStateArmies();

        ArmyUnitType armyUnitType = ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type);
        if (isPlayer)
            sumPlayerArmy = ArmyUnitFactory.getSumArmy(calculateCurrentArmy(armyUnitType, isPlayer));
        else
            sumEnemyArmy = ArmyUnitFactory.getSumArmy(calculateCurrentArmy(armyUnitType, isPlayer));

        if (sumEnemyArmy.compareTo(BigInteger.ZERO) == 0 && sumPlayerArmy.compareTo(BigInteger.ZERO) == 0) {
            progress.setProgress(0);
        } else {
            progress.setProgress(sumPlayerArmy.multiply(BigInteger.valueOf(100)).divide(sumPlayerArmy.add(sumEnemyArmy)).intValue());
        }

        // Losses on the invading side: b is i clamped at 0 and is taken from the matching invasion
        // count; when the bot invades, the invader country loses b as well.
        if ((current.getInvaderCountryId() == PlayerCountry.getInstance().getId() && isPlayer) ||
                (current.getInvaderCountryId() != PlayerCountry.getInstance().getId() && !isPlayer)) {
            BigInteger b = BigInteger.valueOf(i).compareTo(BigInteger.ZERO) <= 0 ? BigInteger.ZERO : BigInteger.valueOf(i);

            if (type.equals(TypeObjects.Archer)) {
                current.setArchers(current.getArchers().subtract(b));
            }
            if (type.equals(TypeObjects.Rider)) {
                current.setHorsemen(current.getHorsemen().subtract(b));
            }
            if (type.equals(TypeObjects.Swordsman)) {
                current.setSwordsmen(current.getSwordsmen().subtract(b));
            }
            if (type.equals(TypeObjects.Spearmen)) {
                current.setSpearmen(current.getSpearmen().subtract(b));
            }
            if (type.equals(TypeObjects.Siege_Weapon)) {
                current.setSiegeWeapon(current.getSiegeWeapon().subtract(b));
            }
            if (type.equals(TypeObjects.Boat)) {
                current.setWarships(current.getWarships().subtract(b));
            }

            if (current.getInvaderCountryId() != PlayerCountry.getInstance().getId() &&
                    b.compareTo(BigInteger.ZERO) > 0) {
                CountriesController.getInstance().getCountryById(current.getInvaderCountryId())
                        .decArmyUnitByType(armyUnitType, new BigDecimal(b));
            }

            // When the player invades, each type in the "defending" snapshot resets the invasion
            // count to the live player amount and the country amount to live plus snapshot: 150
            // live archers with 300 at home gives 450.
            if (current.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
                for (ArmyUnit unit : PlayerCountry.getInstance().getArmyUnits()) {
                    if (unit.getType() == ArmyUnitFactory.getUnitTypeBy3DTypeUnits(type)) {
                        if (!GameEngineController.getInstance().isAlliedArmies)
                            PlayerCountry.getInstance().decArmyUnitByType(unit.getType(), new BigDecimal(b));
                    }
                }

                // The snapshot is null while the player defends, so the loop is skipped when it
                // is.
                List<ArmyUnit> startStatePlayerArmy = Map3DActivity.instance.getStartStateArmy("defending");
                BigDecimal currentArmy = BigDecimal.ZERO;
                if (startStatePlayerArmy != null) {
                    for (ArmyUnit startArmy : startStatePlayerArmy) {
                        if (startArmy.getType() == ArmyUnitType.ARCHER) {
                            current.setArchers(getArmyAmountOnType(startArmy.getType()));
                            currentArmy = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.ARCHER).getAmount()).subtract(new BigDecimal(current.getArchers())).subtract(new BigDecimal(startArmy.getAmount()));
                            if (!GameEngineController.getInstance().isAlliedArmies)
                                PlayerCountry.getInstance().setArmyUnitByType(startArmy.getType(), new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(startArmy.getType()).getAmount()).subtract(currentArmy));
                        } else if (startArmy.getType() == ArmyUnitType.SWORDSMAN) {
                            current.setSwordsmen(getArmyAmountOnType(startArmy.getType()));
                            currentArmy = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SWORDSMAN).getAmount()).subtract(new BigDecimal(current.getSwordsmen())).subtract(new BigDecimal(startArmy.getAmount()));
                            if (!GameEngineController.getInstance().isAlliedArmies)
                                PlayerCountry.getInstance().setArmyUnitByType(startArmy.getType(), new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(startArmy.getType()).getAmount()).subtract(currentArmy));
                        } else if (startArmy.getType() == ArmyUnitType.SPEARMAN) {
                            current.setSpearmen(getArmyAmountOnType(startArmy.getType()));
                            currentArmy = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SPEARMAN).getAmount()).subtract(new BigDecimal(current.getSpearmen())).subtract(new BigDecimal(startArmy.getAmount()));
                            if (!GameEngineController.getInstance().isAlliedArmies)
                                PlayerCountry.getInstance().setArmyUnitByType(startArmy.getType(), new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(startArmy.getType()).getAmount()).subtract(currentArmy));
                        } else if (startArmy.getType() == ArmyUnitType.HORSEMAN) {
                            current.setHorsemen(getArmyAmountOnType(startArmy.getType()));
                            currentArmy = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.HORSEMAN).getAmount()).subtract(new BigDecimal(current.getHorsemen())).subtract(new BigDecimal(startArmy.getAmount()));
                            if (!GameEngineController.getInstance().isAlliedArmies)
                                PlayerCountry.getInstance().setArmyUnitByType(startArmy.getType(), new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(startArmy.getType()).getAmount()).subtract(currentArmy));
                        } else if (startArmy.getType() == ArmyUnitType.SIEGE_WEAPON) {
                            current.setSiegeWeapon(getArmyAmountOnType(startArmy.getType()));
                            currentArmy = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.SIEGE_WEAPON).getAmount()).subtract(new BigDecimal(current.getSiegeWeapon())).subtract(new BigDecimal(startArmy.getAmount()));
                            if (!GameEngineController.getInstance().isAlliedArmies)
                                PlayerCountry.getInstance().setArmyUnitByType(startArmy.getType(), new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(startArmy.getType()).getAmount()).subtract(currentArmy));
                        } else if (startArmy.getType() == ArmyUnitType.WARSHIP) {
                            current.setWarships(getArmyAmountOnType(startArmy.getType()));
                            currentArmy = new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.WARSHIP).getAmount()).subtract(new BigDecimal(current.getWarships())).subtract(new BigDecimal(startArmy.getAmount()));
                            if (!GameEngineController.getInstance().isAlliedArmies)
                                PlayerCountry.getInstance().setArmyUnitByType(startArmy.getType(), new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(startArmy.getType()).getAmount()).subtract(currentArmy));
                        }
                    }
                }
            }
        } else if ((current.getInvaderCountryId() != PlayerCountry.getInstance().getId() && isPlayer) ||
                (current.getInvaderCountryId() == PlayerCountry.getInstance().getId() && !isPlayer)) {
            if (current.getInvaderCountryId() != PlayerCountry.getInstance().getId() && isPlayer) {
                if (!GameEngineController.getInstance().isAlliedArmies)
                    PlayerCountry.getInstance().setArmyUnitByType(
                            armyUnitType,
                            new BigDecimal(PlayerCountry.getInstance().getArmyUnitByType(armyUnitType).getAmount()).subtract(new BigDecimal(i)));
            } else if (current.getInvaderCountryId() == PlayerCountry.getInstance().getId() && !isPlayer) {
                Country country = CountriesController.getInstance().getCountryById(current.getTargetCountryId());
                country.setArmyUnitByType(
                        armyUnitType,
                        new BigDecimal(country.getArmyUnitByType(armyUnitType).getAmount()).subtract(
                                new BigDecimal(i)));
            }
        }
    }

    /**
     * Returns the first matching player unit's amount, or 0 if the type is absent; the amount text
     * must be a whole number for new BigInteger.
     */
    public BigInteger getArmyAmountOnType(ArmyUnitType type) {
        for (int i = 0; i < armyPlayer.size(); i++) {
            if (type == armyPlayer.get(i).getType()) {
                return new BigInteger(armyPlayer.get(i).getAmount());
            }
        }
        return BigInteger.ZERO;
    }

    /**
     * The recomputation runs on the calling thread; only the adapter refresh is posted to the UI
     * thread.
     */
    public void updatePlayerAdapter(TypeObjects type, int i) {
        updateInfoTabPlayer(type, i, true);
        GameEngineController.runOnUiThread(() -> playerAdapter.notifyDataSetChanged());
    }

    public void updateEnemyAdapter(TypeObjects type, int i) {
        updateInfoTabPlayer(type, i, false);
        GameEngineController.runOnUiThread(() -> enemyAdapter.notifyDataSetChanged());
    }

    /**
     * Swaps the two turn markers; when neither is visible nothing changes.
     */
    public void switchSelectedTurn() {
        if(playerTurn.getVisibility() == View.VISIBLE) {
            playerTurn.setVisibility(View.INVISIBLE);
            enemyTurn.setVisibility(View.VISIBLE);
        } else if(enemyTurn.getVisibility() == View.VISIBLE) {
            playerTurn.setVisibility(View.VISIBLE);
            enemyTurn.setVisibility(View.INVISIBLE);
        }
    }

    public void setVisibleTurnPlayer(int visibility){
        playerTurn.setVisibility(visibility);
    }

    public void setVisibleTurnEnemy(int visibility){
        enemyTurn.setVisibility(visibility);
    }

    /**
     * Each of the six unit types sets its attack icon and shows the selected block; any other
     * value leaves both as they are.
     */
    public void updateIconDetachment(TypeObjects typeObjects) {
        switch (typeObjects) {
            case Spearmen:
                detachmentId.setImageResource(R.drawable.ic_attack_sperarman);
                showSelectedBlock();
                break;
            case Archer:
                detachmentId.setImageResource(R.drawable.ic_attack_archer);
                showSelectedBlock();
                break;
            case Swordsman:
                detachmentId.setImageResource(R.drawable.ic_attack_infantry);
                showSelectedBlock();
                break;
            case Rider:
                detachmentId.setImageResource(R.drawable.ic_attack_rider);
                showSelectedBlock();
                break;
            case Boat:
                detachmentId.setImageResource(R.drawable.ic_attack_warship);
                showSelectedBlock();
                break;
            case Siege_Weapon:
                detachmentId.setImageResource(R.drawable.ic_attack_catapult);
                showSelectedBlock();
                break;
        }
    }

    /**
     * SPY, ATTACK and POWER set the images and text but do not show the effect panel; NONE picks
     * the water icon for boats and hides it; POWER acts only for riders.
     */
    public void updateIconEffect(Effect effect, TypeObjects typeObject) {
        switch (effect) {
            case SPY:
                groundUnit.setImageResource(R.drawable.ic_war3d_ground_unit);
                unitEffectImage.setImageResource(R.drawable.ic_war3d_stels);
                unitEffectText.setText(GameEngineController.getContext().getResources().getString(R.string.hide_units));
                break;
            case NONE:
                if (typeObject != TypeObjects.Boat) {
                    groundUnit.setImageResource(R.drawable.ic_war3d_ground_unit);
                } else
                    groundUnit.setImageResource(R.drawable.ic_war3d_water_unit);
                hideEffectPanel();
                break;
            case ATTACK:
                groundUnit.setImageResource(R.drawable.ic_war3d_ground_unit);
                unitEffectImage.setImageResource(R.drawable.ic_war3d_attack);
                unitEffectText.setText(GameEngineController.getContext().getResources().getString(R.string.help_3d_text_Two));
                break;
            case POWER:
                if (typeObject == TypeObjects.Rider) {
                    groundUnit.setImageResource(R.drawable.ic_war3d_ground_unit);
                    unitEffectImage.setImageResource(R.drawable.ic_war3d_power);
                    unitEffectText.setText(GameEngineController.getContext().getResources().getString(R.string.horseman_deal));
                }
                break;
        }
    }

    /**
     * Hides and disables the three effect views while keeping the damage, count, ground and click
     * views clickable.
     */
    public void hideEffectPanel() {
        unitEffectText.setVisibility(View.INVISIBLE);
        unitEffectImage.setVisibility(View.INVISIBLE);
        unitEffect.setVisibility(View.INVISIBLE);
        unitEffectText.setEnabled(false);
        unitEffectImage.setEnabled(false);
        unitEffect.setEnabled(false);
        unitEffectText.setClickable(false);
        unitEffectImage.setClickable(false);
        unitEffect.setClickable(false);
        damageText.setClickable(true);
        unitCountText.setClickable(true);
        groundUnit.setClickable(true);
        clickView.setClickable(true);
    }

    public void showEffectPanel() {
        unitEffectText.setVisibility(View.VISIBLE);
        unitEffectImage.setVisibility(View.VISIBLE);
        unitEffect.setVisibility(View.VISIBLE);
        unitEffectText.setEnabled(true);
        unitEffectImage.setEnabled(true);
        unitEffect.setEnabled(true);
        unitEffectText.setClickable(true);
        unitEffectImage.setClickable(true);
        unitEffect.setClickable(true);
        damageText.setClickable(true);
        unitCountText.setClickable(true);
        groundUnit.setClickable(true);
        clickView.setClickable(true);
    }

    public void showSelectedBlock() {
        detachmentId.setVisibility(View.VISIBLE);
        unitEffectImage.setVisibility(View.VISIBLE);
        unitEffect.setVisibility(View.VISIBLE);
        damageText.setVisibility(View.VISIBLE);
        unitEffectText.setVisibility(View.VISIBLE);
        unitCountText.setVisibility(View.VISIBLE);
        unitCount.setVisibility(View.VISIBLE);
        groundUnit.setVisibility(View.VISIBLE);
        backUnit.setVisibility(View.VISIBLE);
    }

    public void hideSelectedBlock() {
        detachmentId.setVisibility(View.INVISIBLE);
        unitEffectImage.setVisibility(View.INVISIBLE);
        unitEffect.setVisibility(View.INVISIBLE);
        damageText.setVisibility(View.INVISIBLE);
        unitEffectText.setVisibility(View.INVISIBLE);
        unitCountText.setVisibility(View.INVISIBLE);
        unitCount.setVisibility(View.INVISIBLE);
        groundUnit.setVisibility(View.INVISIBLE);
        backUnit.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();

            // The saved battle is checked at most once until something resets "isStopChecked".
            if (GameEngineController.getSave3DRepository().isSaved() &&
                    !GameEngineController.getShared().getBoolean("isStopChecked", false)) {
                checkedDamageAndEndGame();
            }

            GameEngineController.getSave3DRepository().isWorldSave();

            // A selection left in the controller without a selected cell is cleared.
            if(CellController.ourInstance().getSelectedCell() == null && GameController.ourInstance() != null) {
                GameController.ourInstance().selectedDetachments = null;
            }

            startOpen3DMap = false;

            Context context;
            context = GameEngineController.getContext();

            GameEngineController.getInstance().isAlliedArmies = GameEngineController.getShared().getBoolean("isAlliedArmies", false);

            if(Interactive3DController.ourInstance() != null &&
                    Interactive3DController.ourInstance().getStep() > 5){
                Interactive3DController.ourInstance().isPauseTutorial = true;
            }

            // An empty save database means no battle to restore, so the current controller is
            // deleted.
            if (GameEngineController.getSave3DRepository().isEmptyDataBase() &&
                    GameController.ourInstance() != null) {
                GameController.ourInstance().deleteGameController();
            }

            // Music is restored only while the screen is unlocked, using the saved option, which
            // defaults to on.
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean isPhoneLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
            if (!isPhoneLocked) {
                SharedPreferences sharedPref = context.getSharedPreferences("UserSettingsController", Context.MODE_PRIVATE);
                UserSettingsController.setPlayMusic(sharedPref.getBoolean("musicOptionState", true));
                if (UserSettingsController.isPlayMusic() && BackgroundMusicService.destroyServise) {
                    UserSettingsController.playBackgroundMusic();
                }
            }

            if(GameController.ourInstance() != null && !GameController.ourInstance().isQueuePlayer) {
                setEmptyTimeIcon();
            }

            // A restored battle that has ended with one side saved as dead shows its result dialog
            // and releases the game.
            if (GameController.ourInstance() != null && GameController.ourInstance().isEndGame &&
                    (GameEngineController.getSave3DRepository().isBotAlive() == -1 ||
                            GameEngineController.getSave3DRepository().isPlayerAlive() == -1)){

                GameController.ourInstance().isAuto = false;
                GameController.ourInstance().updateDialog();

                if(Map3DFragment.myGdxGame != null) {
                    Map3DFragment.myGdxGame.setToNullGameController();
                    Map3DFragment.myGdxGame = null;
                }
            }
        } catch (Exception e) {
            Gdx.app.log("Error3D", e.getMessage());
        }
    }

    @Override
    protected void onPause() {

        if(this.turnPlayer != null) {
            this.turnPlayer.setEnabled(false);
        }

        if(Interactive3DController.ourInstance() != null) {
            Interactive3DController.ourInstance().isPauseTutorial = true;
        }

        // Step above -1 means the tutorial is running: panels are hidden, the tutorial dialog
        // closed and any selection cleared.
        if (GameController.ourInstance() != null && !GameController.ourInstance().isEndGame &&
                this.turnPlayer != null &&
                Interactive3DController.ourInstance() != null &&
                Interactive3DController.ourInstance().getStep() > -1) {

            hideRightPanel();
            hideEffectPanel();
            hideGarbarge();
            hideTopPanel();
            Interactive3DController.ourInstance().hideDialog();
            warCalculation.setEnabled(false);

            if(GameController.ourInstance().selectedDetachments != null) {
                GameController.ourInstance().unSelectedCell(GameController.ourInstance().
                        selectedDetachments.getCellDetachment());
                GameController.ourInstance().cellController.setSelectedCell(null);
                GameController.ourInstance().setToNullSelectedCell();
                UserSettingsController.saveSelectedCell(-1, -1);}
        }

        // Leaving the screen always ends it: clicks are blocked, every fragment is removed and the
        // activity finishes.
        GameEngineController.disableClicks();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        super.onPause();
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        this.finish();
    }

    @Override
    protected void onStop() {
        // Same once-only check as in onResume, so the pause damage is applied when the app is
        // stopped.
        if (!GameEngineController.getShared().getBoolean("isStopChecked", false)) {
            checkedDamageAndEndGame();
        }
        super.onStop();
    }

    public void checkedDamageAndEndGame() {
        int playerWin;
        // The flag is stored first, so calls from onStop and onResume do not repeat the check.
        GameEngineController.getShared().edit().putBoolean("isStopChecked", true).apply();

        if (UserSettingsController.getInstance().getMapOpen() && GameEngineController.getSave3DRepository().isSavedWorld() &&
                GameEngineController.getSave3DRepository().isSaved()) {
            // A paused battle gets its pause damage applied and saved; then the player gains steps
            // when passing to the bot is due, or the enemy icon is shown on the bot's turn.
            if (GameController.ourInstance() != null && GameController.ourInstance().isPause) {
                GameController.ourInstance().calcDamageAfterPause();
                GameController.ourInstance().saveGame(false);

                if (GameController.ourInstance().isQueuePlayer &&
                        GameController.ourInstance().isLastDetachmentsBeforePassingTheMoveToTheBot()) {
                    GameController.ourInstance().addSteps(Side.PLAYER);
                } else if (!GameController.ourInstance().isQueuePlayer) {
                    setEmptyTimeIcon();
                }

                if (GameController.ourInstance().isQueuePlayer) {
                    if (UserSettingsController.getInstance().getButtonPressStart())
                        turnPlayer.setEnabled(true);
                    if (unitEffect.getVisibility() == View.VISIBLE)
                        unitEffectText.setEnabled(true);
                    if (unitEffectImage.getVisibility() == View.VISIBLE)
                        unitEffectImage.setEnabled(true);
                    if (unitEffect.getVisibility() == View.VISIBLE)
                        unitEffect.setEnabled(true);
                }
            }

            if(UserSettingsController.getInstance().is3DTutorialEnd() || GameController.ourInstance() == null ||
                    GameController.ourInstance().isBoatAlone) {
                if (GameController.ourInstance() != null &&
                        ((GameController.ourInstance().isAllDeathBot() && GameEngineController.getSave3DRepository().isBotAlive() == -1) ||
                                (GameController.ourInstance().isAllDeathPlayer(true) && GameEngineController.getSave3DRepository().isPlayerAlive() == -1)) &&
                                UserSettingsController.getInstance().getButtonPressStart()) {
                    GameController.ourInstance().isEndGame = true;
                    GameController.ourInstance().endGame(true);
                } else if (!GameEngineController.getSave3DRepository().isEmptyDataBase()) {

                    // Outcome from the saved detachments: 1 if the player's only detachment is
                    // dead, 0 if the bot's is, -1 if neither; 0 becomes isPlayerWin true.
                    if (GameEngineController.getSave3DRepository().isPlayerDetachmentOneAndDead()) {
                        playerWin = 1;
                    } else if (GameEngineController.getSave3DRepository().isBotDetachmentOneAndDead()) {
                        playerWin = 0;
                    } else {
                        playerWin = -1;
                    }

                    if (playerWin != -1 && GameEngineController.getSave3DRepository().isSaved() &&
                            GameEngineController.getSave3DRepository().isSavedWorld()) {

                        // A fresh controller is built from the saved potentials and invasion id
                        // just to run the end of battle without a live scene.
                        GameEngineController.getShared().edit().putBoolean("isDispose", true).apply();
                        GameController gameController = new GameController();
                        gameController.armyPotentials = GameEngineController.getSave3DRepository().getArmyPotential();
                        gameController.playerList = new CopyOnWriteArrayList<>();
                        gameController.isPlayerWin = playerWin == 0;
                        gameController.isEndGame = true;
                        gameController.invasionId = GameEngineController.getSave3DGameController().invasionId;
                        GameController.ourInstance().isEndGame = true;
                        gameController.endGame(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        boolean isPhoneLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
        if (!isPhoneLocked) {
            if (UserSettingsController.isPlayMusic()) {
                UserSettingsController.setPlayMusic(true);
            }
        }

        // Releases the highlight bitmap when the screen is destroyed.
        HighlightController.getInstance().setBitmapNull();

        super.onDestroy();
    }

    /**
     * Nulls the views, the animation and the invasion so the null-checked methods become no-ops;
     * the root, click view, lists, adapters and army data are kept.
     */
    private void clearReferences() {
        progress = null;
        playerEmblem = null;
        enemyEmblem = null;
        playerTurn = null;
        enemyTurn = null;
        unitEffectImage = null;
        unitEffect = null;
        detachmentId = null;
        unitCount = null;
        groundUnit = null;
        backUnit = null;
        tabSpeed = null;
        warCalculation = null;
        turnPlayer = null;
        readyBackground = null;
        rightPanel = null;
        shadow_big = null;
        border = null;
        startIcon = null;
        damageText = null;
        unitEffectText = null;
        unitCountText = null;
        startBattle = null;
        readyBattle = null;
        rotate = null;
        current = null;
    }

    /**
     * Grid layout with the given span count that logs and skips an IndexOutOfBoundsException
     * thrown during child layout instead of letting it propagate.
     */
    public class WrapContentLinearLayoutManager extends GridLayoutManager {

        public WrapContentLinearLayoutManager(Context context, int countVertical) {
            super(context, countVertical);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                KievanLog.log(e.getMessage());
            }
        }
    }

    /**
     * Left empty, so calling exit has no effect on this screen.
     */
    @Override
    public void exit() {
    }

}
