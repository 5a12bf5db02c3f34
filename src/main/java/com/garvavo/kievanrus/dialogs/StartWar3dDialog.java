/*
 * Shows the pre-battle screen for the next pending invasion that involves the player, with each
 * side's units, their combined potential and a strength bar, and lets the player attack,
 * auto-resolve or retreat. onCreateView fills playerArmy and enemyArmy from the invasion. Which
 * side is which depends on whether the player is the invader or the defender. Those two maps are
 * then shared by totalArmyPotential, both adapters, the retreat callback and show3dMapDialog.
 * Clicks are disabled from onAttach until dismiss, and every exit path clears
 * UpdatesListener.saveCurrentDialog before or while closing.
 */
package com.garvavo.kievanrus.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.adapters.StartUnitWar3dAdapter;
import com.garvavo.kievanrus.adapters.StartWar3dAdapter;
import com.garvavo.kievanrus.controllers.AlliedArmyController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.CampaignsViewController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.InvasionController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.TypeObjects;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.EmblemFactory;
import com.garvavo.kievanrus.helperClass.DataSaveFor3DBattle;
import com.garvavo.kievanrus.helperClass.EnumMapInstanceCreator;
import com.garvavo.kievanrus.models.AlliedArmy;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.GlideRequestListener;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.NumberHelp;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;
import com.garvavo.kievanrus.widgets.OpenSansTextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartWar3dDialog extends BaseFullScreenDialog {

    private StartWar3dAdapter adapter;
    private StartUnitWar3dAdapter adapterUnit;
    private ImageView unitThree;
    private ImageView unitTwo;
    private ImageView unitOne;
    private ImageView viewConst2;
    private ImageView viewConst4;
    private OpenSansTextView playerPower;
    private OpenSansTextView enemyPower;

    private HashMap<ArmyUnitType, BigInteger> playerArmy = new HashMap<>();
    private HashMap<ArmyUnitType, BigInteger> enemyArmy = new HashMap<>();

    /**
     * Largest single player unit count, truncated to int. It decides how many of the three count
     * buttons stay visible, and a value of 1 lets the attack tab skip the formation page.
     */
    private int maxUnit = 0;
    /**
     * Stays false until the first of the two Glide background loads succeeds, so loadingListener
     * can tell the first success from the second.
     */
    private boolean loadingFlag = false;
    private int invasionId = 0;
    /**
     * Country whose strength rates the enemy side: the invasion target when the player invades,
     * the invader when the player defends.
     */
    private int enemyId;
    /**
     * Re-entry guard shared by the attack, auto and back tabs; each handler sets it on entry and
     * resets it on the paths that keep the dialog open.
     */
    private boolean touchFlag;

    /**
     * Summed unit strength of each side divided by ten, computed once in onCreateView; it feeds
     * both power labels and the progress bar.
     */
    private BigDecimal playerArmyPotential;
    private BigDecimal enemyArmyPotential;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Disabled here and re-enabled in the overridden dismiss or by the tab handlers.
        OnOneClickListener.disableClicks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onCreateViewTheme();
        View view = inflater.inflate(R.layout.dialog_start_war3d, null, false);

        if (view == null) {
            dismiss();
            return view;
        }

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back key cannot close the dialog, so the player must leave through one of the tabs.
        setCancelable(false);

        // Both image loads report success to loadingListener, and a failure in either one
        // dismisses the dialog.
        Glide
                .with(GameEngineController.getContext())
                .load(R.drawable.ic_start_war3d_background)
                .listener(new GlideRequestListener<>(
                        this::dismiss,
                        () -> loadingListener(view)
                ))
                .into((ImageView) view.findViewById(R.id.backgroundBattle));

        Glide
                .with(GameEngineController.getContext())
                .load(R.drawable.ic_start_war3d_papyrus)
                .listener(new GlideRequestListener<>(
                        this::dismiss,
                        () -> loadingListener(view)
                ))
                .into((ImageView) view.findViewById(R.id.background));

        DisplayMetricsHelper displayMetrics =  GameEngineController.getDisplayMetrics();
        GameEngineController.disableClicks();

        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams)view.findViewById(R.id.content).getLayoutParams());
        // Insets are fractions of the screen size. On a 1080x720 screen this gives left 111, top
        // 65, right 116 and bottom 37 pixels.
        params.setMargins((int) (DisplayMetricsHelper.getScreenWidth() / 9.643), DisplayMetricsHelper.getScreenHeight() / 11, (int) (DisplayMetricsHelper.getScreenWidth() / 9.31), DisplayMetricsHelper.getScreenHeight() / 19);

        ViewGroup.MarginLayoutParams params2 = ((ViewGroup.MarginLayoutParams)view.findViewById(R.id.contentTwo).getLayoutParams());
        // The formation page gets the same insets, so switching from content to contentTwo does
        // not shift the layout.
        params2.setMargins((int) (DisplayMetricsHelper.getScreenWidth() / 9.643), DisplayMetricsHelper.getScreenHeight() / 11, (int) (DisplayMetricsHelper.getScreenWidth() / 9.31), DisplayMetricsHelper.getScreenHeight() / 19);

        ViewGroup.LayoutParams backgroundParams = view.findViewById(R.id.background).getLayoutParams();
        backgroundParams.height = (int) (DisplayMetricsHelper.getScreenHeight() * 0.85);

        unitOne = view.findViewById(R.id.unitOne);
        unitTwo = view.findViewById(R.id.unitTwo);
        unitThree = view.findViewById(R.id.unitThree);
        playerPower = view.findViewById(R.id.playerPower);
        enemyPower = view.findViewById(R.id.enemyPower);

        viewConst2 = view.findViewById(R.id.viewConst2);
        viewConst4 = view.findViewById(R.id.viewConst4);

        // Each button shows the chosen option at full alpha, dims the other two to 0.7, and passes
        // the button's number to the unit adapter.
        unitThree.setOnClickListener(new OnOneClickListener(true) {
            @Override
            public void onOneClick(View v) {
                unitThree.setAlpha(1f);
                unitTwo.setAlpha(0.7f);
                unitOne.setAlpha(0.7f);
                adapterUnit.armyChangeCount(3);
            }
        });

        unitTwo.setOnClickListener(new OnOneClickListener(true) {
            @Override
            public void onOneClick(View v) {
                unitThree.setAlpha(0.7f);
                unitTwo.setAlpha(1f);
                unitOne.setAlpha(0.7f);
                adapterUnit.armyChangeCount(2);
            }
        });

        unitOne.setOnClickListener(new OnOneClickListener(true) {
            @Override
            public void onOneClick(View v) {
                unitThree.setAlpha(0.7f);
                unitTwo.setAlpha(0.7f);
                unitOne.setAlpha(1f);
                adapterUnit.armyChangeCount(1);
            }
        });

        // Both emblems reuse one layout, so each child is looked up inside its own parent to avoid
        // getting the first match twice.
        ImageView playerEmblemBerriable = view.findViewById(R.id.playerParleyEmblem).findViewById(R.id.iconParley);
        ImageView enemyEmblemBerriable = view.findViewById(R.id.enemyParleyEmblem).findViewById(R.id.iconParley);
        ImageView iconCountryEnemy = view.findViewById(R.id.enemyParleyEmblem).findViewById(R.id.iconCountry);
        ImageView iconCountryPlayer = view.findViewById(R.id.playerParleyEmblem).findViewById(R.id.iconCountry);

        ImageView emblem1 = view.findViewById(R.id.countryEmblemBackground);
        emblem1.setBackground(new BitmapDrawable(getResources(), displayMetrics.getBitmap("icMapEmblem")));

        ImageView emblem2 = view.findViewById(R.id.enemyEmblemBackground);
        emblem2.setBackground(new BitmapDrawable(getResources(), displayMetrics.getBitmap("icMapEmblem")));

        ImageView countryEmblem = view.findViewById(R.id.countryEmblem);
        ImageView enemyEmblem = view.findViewById(R.id.enemyEmblem);

        RecyclerView recyclerView = view.findViewById(R.id.armyRecView);

        countryEmblem.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(PlayerCountry.getInstance().getId()));
        iconCountryPlayer.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(PlayerCountry.getInstance().getId()));

        // getInvasionById can return null here, and that case is handled right below.
        invasionId = InvasionController.getInstance().getNextSaveWar();
        Invasion invasion = InvasionController.getInstance().getInvasionById(invasionId);

        // Leaving before the armies are filled keeps both maps empty; onResume also dismisses if
        // the invasion is gone.
        if (invasion == null || InvasionController.getInstance().playerNotHaveArmy(invasion)) {
            dismiss();
            return view;
        }

        // Registers this dialog as the current one; each exit below sets the field back to null.
        UpdatesListener.saveCurrentDialog = this;

        playerEmblemBerriable.setImageResource(R.drawable.ic_parley_attack_emblem);
        enemyEmblemBerriable.setImageResource(R.drawable.ic_parley_defence_emblem);

        // Player is the invader. The player's side is the units carried by the invasion, and the
        // enemy side is the target country's defending army, so no allied armies apply.
        if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()) {
            GameEngineController.getInstance().isAlliedArmies = false;
            GameEngineController.getShared().edit().putBoolean("isAlliedArmies", false).apply();

            for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                BigInteger count = invasion.getAmountByType(armyUnitType);
                // Only positive counts enter the player's map, so the unit adapter and
                // show3dMapDialog see just the types the player actually sends.
                if (count.compareTo(BigInteger.ZERO) > 0) {
                    playerArmy.put(armyUnitType, count);
                    if (count.intValue() > maxUnit) {
                        maxUnit = count.intValue();
                    }
                }
            }

            enemyId = invasion.getTargetCountryId();
            List<ArmyUnit> army = InvasionController.getInstance().getDefendingArmyForCountry(invasion.getTargetCountryId());
            for (ArmyUnit armyUnit : army) {
                // Amounts are decimal strings truncated toward zero, so "12.7" becomes 12. The
                // enemy map keeps zero entries as well.
                BigInteger countBigDecimal = new BigDecimal(armyUnit.getAmount()).setScale(0, RoundingMode.DOWN).toBigInteger();
                enemyArmy.put(armyUnit.getType(), countBigDecimal);
            }

            enemyEmblem.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(invasion.getTargetCountryId()));
            iconCountryEnemy.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(invasion.getTargetCountryId()));

            viewConst2.setImageResource(R.drawable.ic_start_war3d_sword);
            viewConst4.setImageResource(R.drawable.ic_start_war3d_shield);

        } else {
            // Player is the defender. Allied help is flagged when any allied-army action exists,
            // and getAlliedArmies also refreshes the armies of those allies' target countries.
            if (getAlliedArmies().size() > 0) {
                GameEngineController.getInstance().isAlliedArmies = true;
                GameEngineController.getShared().edit().putBoolean("isAlliedArmies", true).apply();
            } else {
                GameEngineController.getInstance().isAlliedArmies = false;
                GameEngineController.getShared().edit().putBoolean("isAlliedArmies", false).apply();
            }

            // Every unit type goes into the enemy map, including zero amounts; those add nothing
            // to the potential.
            for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                enemyArmy.put(armyUnitType, invasion.getAmountByType(armyUnitType));
            }

           enemyId = invasion.getInvaderCountryId();
           List<ArmyUnit> army =  InvasionController.getInstance().getDefendingArmyForPlayerCountry();
           for (ArmyUnit armyUnit : army) {
               // Here the amount is parsed as an integer string, unlike the decimal truncation in
               // the invader branch.
               BigInteger count = new BigInteger(armyUnit.getAmount());
               if (count.compareTo(BigInteger.ZERO) > 0) {
                   playerArmy.put(armyUnit.getType(), count);
               }
               if (count.intValue() > maxUnit) {
                   maxUnit = count.intValue();
               }
           }

           enemyEmblem.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(invasion.getInvaderCountryId()));
           iconCountryEnemy.setImageBitmap(EmblemFactory.ourInstance().getEmblemById(invasion.getInvaderCountryId()));

            // The sword and shield icons swap sides, so the sword always marks the attacker.
            viewConst4.setImageResource(R.drawable.ic_start_war3d_sword);
            viewConst2.setImageResource(R.drawable.ic_start_war3d_shield);

            // Retreat is only offered when the player is the one invading.
            view.findViewById(R.id.retreatBlock).setVisibility(View.GONE);
        }

        // With a largest stack of 1 only the first count button is shown. With 2, the first two
        // are shown, and larger stacks keep all three.
        if (maxUnit == 1) {
            unitTwo.setVisibility(View.GONE);
            unitThree.setVisibility(View.GONE);
        }

        if (maxUnit == 2) {
            unitThree.setVisibility(View.GONE);
        }

        // The player's potential uses the player's upgraded strengths, and the enemy's uses
        // default strengths for enemyId; see totalArmyPotential.
        playerArmyPotential = totalArmyPotential(playerArmy, PlayerCountry.getInstance().getId());
        enemyArmyPotential = totalArmyPotential(enemyArmy, enemyId);

        // A dash is appended to the player's value and prepended to the enemy's, so the two labels
        // read toward each other.
        String potentialPlayer = NumberHelp.get(playerArmyPotential).concat(" -");
        String potentialEnemy = "- ".concat(NumberHelp.get(enemyArmyPotential));

        playerPower.setText(potentialPlayer);
        enemyPower.setText(potentialEnemy);

        adapter = new StartWar3dAdapter(getContext(), playerArmy, enemyArmy, enemyId);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        ProgressBar progressBar = view.findViewById(R.id.mapCountryDialogForcesProgressBar);
        // The bar shows the player's share of the combined potential, truncated. A player
        // potential of 300 against 100 gives 30000 / 400 = 75.
        BigInteger armyPower = playerArmyPotential.multiply(BigDecimal.valueOf(100))
                .divide(playerArmyPotential.add(enemyArmyPotential), 0, RoundingMode.DOWN).toBigInteger();
        progressBar.setProgress(armyPower.intValue());

        // The attack tab re-checks the player's army and refreshes the invader's army when the
        // player defends. It then opens the 3D map straight away for a largest stack of 1. If the
        // invaded country no longer exists, it returns the army; otherwise it switches to the unit
        // formation page.
        view.findViewById(R.id.tabAttack).setOnClickListener(v -> {
            if (touchFlag) return;
            touchFlag = true;
            OnOneClickListener.enableClicks();

            if (InvasionController.getInstance().playerNotHaveArmy(invasion)) {
                UpdatesListener.saveCurrentDialog = null;
                dismiss();
                return;
            }

            if (invasion.getInvaderCountryId() != PlayerCountry.getInstance().getId()) {
                Country country = CountriesController.getInstance()
                        .getCountryById(invasion.getInvaderCountryId());
                CountriesController.getInstance().updateCountryArmy(country);
            }

            if (maxUnit == 1) {
                show3dMapDialog();

            } else if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()
            && CountriesController.getInstance().getCountryById(invasion.getTargetCountryId()) == null) {
                showDialogAndReturnArmy(invasion);

            } else {
                view.findViewById(R.id.content).setVisibility(View.GONE);
                view.findViewById(R.id.contentTwo).setVisibility(View.VISIBLE);
                OpenSansTextView title = view.findViewById(R.id.title);
                title.setText(R.string.formation_untis);
            }

            touchFlag = false;
        });

        // Auto-resolve dismisses first, then disposes of any saved 3D battle controller. It either
        // returns the army when the target country is gone or lets InvasionController fight the
        // battle.
        view.findViewById(R.id.tabAuto).setOnClickListener(new OnOneClickListener(true) {
            @Override
            public void onOneClick(View v) {
                if (touchFlag) return;
                touchFlag = true;
                OnOneClickListener.enableClicks();
                UpdatesListener.saveCurrentDialog = null;
                dismiss();

                if (InvasionController.getInstance().playerNotHaveArmy(invasion)) {
                    return;
                }

                if (GameEngineController.getSave3DGameController() != null) {
                    GameEngineController.getSave3DGameController().dispose();
                }

                if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()
                && CountriesController.getInstance().getCountryById(invasion.getTargetCountryId()) == null) {
                    showDialogAndReturnArmy(invasion);
                } else {
                    InvasionController.getInstance().startBattleOnPlayer(invasionId);
                }
                touchFlag = false;
            }
        });

        OpenSansTextView startBattle = (OpenSansTextView) view.findViewById(R.id.startBattle);
        startBattle.setAllCaps(true);
        // Button on the formation page; it hands the formation chosen in adapterUnit to the 3D
        // battle.
        startBattle.setOnClickListener(new OnOneClickListener(true) {
            @Override
            public void onOneClick(View v) {
                show3dMapDialog();
            }
        });

        // Closes any military confirmation dialog still open, so it cannot overlap this one.
        UpdatesListener.close(BaseConfirmationMilitaryDialog.class);

        // When the target country is gone, the army comes back without confirmation, this
        // invasion's pending entry is dropped, and the next saved war dialog is scheduled.
        // Otherwise a confirmation asks before retreating.
        view.findViewById(R.id.tabBack).setOnClickListener(new OnOneClickListener(true) {
            @Override
            public void onOneClick(View v) {
                if (touchFlag) return;
                touchFlag = true;
                OnOneClickListener.enableClicks();

                if (invasion.getInvaderCountryId() == PlayerCountry.getInstance().getId()
                && CountriesController.getInstance().getCountryById(invasion.getTargetCountryId()) == null) {
                    UpdatesListener.saveCurrentDialog = null;
                    showDialogAndReturnArmy(invasion);
                    dismiss();

                    InvasionController.getInstance().getInvasionCount().remove(String.valueOf(invasionId));
                    InvasionController.getInstance().updateHashSet();

                    InvasionController.getInstance().getNextSaveDialogTimeWar(true);
                    touchFlag = false;
                    return;
                }

                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY,
                        new BundleUtil()
                                .mes(GameEngineController.getString(R.string.troops_retreat))
                                .mesTwo(GameEngineController.getString(R.string.chance))
                                .bool(false)
                                .confirm(StorageListener.put(() -> {
                                    // On confirm, the pending entry is removed and the player's
                                    // units are sent back through backArmy before the dialog
                                    // closes.
                                    UpdatesListener.saveCurrentDialog = null;

                                    InvasionController.getInstance().getInvasionCount().remove(String.valueOf(invasionId));
                                    InvasionController.getInstance().updateHashSet();

                                    InvasionController.getInstance().backArmy(playerArmy, invasionId);

                                    // Uses the superclass dismiss, which skips this class's
                                    // override; clicks were already re-enabled when the tab was
                                    // pressed.
                                    StartWar3dDialog.super.dismiss();
                                    Country country = CountriesController
                                            .getInstance().getCountryById(invasion.getTargetCountryId());

                                    // The relationship is reset only when the target still exists
                                    // and the player is not at war with it. A random value of 3,
                                    // for example, sets it to 8.
                                    if (country == null) return;
                                    if (InvasionController.getInstance().isPlayerInWarWithCountry(invasion.getTargetCountryId())) return;

                                    country.setRelationship(5 + RandomHelper.randomBetween(0, 10));
                                }))
                                .negate(StorageListener.put(() -> touchFlag = false))
                                .put("callNoBeforeDismiss", true)
                                .get()
                );
            }
        });

        // Created last, after all click listeners. The count buttons and show3dMapDialog rely on
        // it, and they can only run once the view is displayed.
        this.adapterUnit = new StartUnitWar3dAdapter(getContext(), playerArmy);

        RecyclerView recyclerViewUnit = view.findViewById(R.id.unitRecView);
        recyclerViewUnit.setAdapter(adapterUnit);
        recyclerViewUnit.setLayoutManager(new GridLayoutManager(getContext(), 1));

        return view;
    }

    @Override
    public void onResume() {
        // Any other instance of this dialog in the fragment manager is dismissed, so only one
        // pre-battle screen stays open.
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof StartWar3dDialog && fragment != this) {
                KievanLog.main("StartWar3dDialog -> onResume() - close duplicate dialog");
                ((StartWar3dDialog) fragment).dismiss();
            }
        }
        // Closes the dialog when the defeat screen is showing or the invasion has been resolved
        // meanwhile.
        if (!((BaseActivity) GameEngineController.getContext()).isNoFragment(EventType.DEFEAT)
        || InvasionController.getInstance().getInvasionById(invasionId) == null) {
            dismiss();
        }
        super.onResume();
    }

    /**
     * Target country no longer exists: inform the player and return the invading army
     */
    private void showDialogAndReturnArmy(Invasion invasion) {
        // Tells the player the target was annexed and returns the invading units. The game clock
        // and clicks resume only when this entry was the last pending invasion, or none remain.
        GameEngineController.onEvent(EventType.EVENT_INFO,
                new BundleUtil()
                        .mes(GameEngineController.getString(R.string.trade_annexed_country_name))
                        .get()
        );
        InvasionController.getInstance().returnInvasion(invasion);
        if (InvasionController.getInstance().getInvasionCount().size() <= 1) {
            CalendarController.getInstance().resumeGame();
            GameEngineController.enableClicks();
        }
    }

    private void show3dMapDialog() {
        // Opens the 3D map, flags the map as open in the saved 3D repository and in user settings,
        // and drops this invasion from the pending set before recording the battle setup.
        GameEngineController.onEvent(EventType.OPEN_3D_MAP_DIALOG, null);
        GameEngineController.disableClicks();

        GameEngineController.getSave3DRepository().setMapOpen(true);
        UserSettingsController.getInstance().saveMapOpen(GameEngineController.getSave3DRepository().isMapOpen());
        UpdatesListener.saveCurrentDialog = null;

        InvasionController.getInstance().getInvasionCount().remove(String.valueOf(invasionId));
        InvasionController.getInstance().updateHashSet();

        // The saved 3D controller records which invasion the battle belongs to, so the battle can
        // be matched back to it later.
        GameEngineController.getSave3DGameController().invasionId = invasionId;
        GameEngineController.getSave3DGameController().saveIdInvasion();

        // The instance creator is registered for the EnumMap type written below, so this Gson can
        // handle that map.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(
                        new TypeToken<EnumMap<TypeObjects, Integer[]>>() {
                        }.getType(),
                        new EnumMapInstanceCreator<>(TypeObjects.class)
                )
                .create();

        // Each unit type gets an entry keyed by its 3D object type. Types the player fields take
        // the count chosen in adapterUnit, found by that type's position in the adapter's list,
        // and all others get 0. The second slot is 0 in every case.
        for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
            if (playerArmy.containsKey(armyUnitType)) {
                TypeObjects type = ArmyUnitFactory.get3DUnitTypeByUnits(armyUnitType);
                int unitIndex = ArmyUnitFactory.getIndexByType(new ArrayList<>(adapterUnit.getArmyUnits()), armyUnitType);
                GameEngineController.getSave3DGameController().countDetachmentsOnStart.put(type, new Integer[]{ adapterUnit.getArmyUnitsCount().get(unitIndex), 0 });
            } else {
                TypeObjects type = ArmyUnitFactory.get3DUnitTypeByUnits(armyUnitType);
                GameEngineController.getSave3DGameController().countDetachmentsOnStart.put(type, new Integer[]{ 0, 0 });
            }

        }

        // The start counts are stored as JSON for the 3D battle, together with the invasion id.
        String count = gson.toJson(GameEngineController.getSave3DGameController().countDetachmentsOnStart);
        DataSaveFor3DBattle.setCount(count);
        GameEngineController.getSave3DGameController().saveCountDetachmentsOnStart();
        DataSaveFor3DBattle.setInvasionId(invasionId);

        // The double negation reduces to a plain check: the player attacks exactly when the player
        // is the invader.
        DataSaveFor3DBattle.setIsPlayerAttack(!(InvasionController.getInstance().getInvasionById(invasionId).getInvaderCountryId() != PlayerCountry.getInstance().getId()));
        dismiss();
    }

    /**
     * Each entry contributes amount times per-unit strength, truncated to whole numbers. Player
     * units use the player's own strength with levels and officers. Other countries use a unit
     * built with the default strength and its getStrengthWithLevel. The total is divided by ten
     * and truncated, so 25 units of strength 40.9 give 25 × 40 = 1000, which becomes 100.
     */
    private BigDecimal totalArmyPotential(HashMap<ArmyUnitType, BigInteger> army, int countryId) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<ArmyUnitType, BigInteger> entry : army.entrySet()) {
            ArmyUnit armyUnit = new ArmyUnit(
                    countryId, entry.getKey(),
                    String.valueOf(entry.getValue()),
                    ArmyUnitFactory.getDefaultStrengthForType(entry.getKey())
            );

            if (countryId == PlayerCountry.getInstance().getId()) {
                BigDecimal amount = new BigDecimal(armyUnit.getAmount());
                total = total.add(amount.multiply(
                        PlayerCountry.getInstance()
                                .getArmyUnitByType(entry.getKey())
                                .getStrengthWithLevelAndOfficers()
                                .setScale(0, RoundingMode.DOWN))
                );
                continue;
            }

            BigDecimal amount = new BigDecimal(armyUnit.getAmount());
            total = total.add(amount.multiply(
                    new BigDecimal(armyUnit.getStrengthWithLevel()).setScale(0, RoundingMode.DOWN))
            );
        }
        return total.divide(BigDecimal.TEN, 0, RoundingMode.DOWN);
    }

    /**
     * Scans the campaign action list for allied-army arrivals and builds one full per-type map for
     * each. It also refreshes the army of each ally's target country. The only caller uses just
     * the size of the result.
     */
    private ArrayList<HashMap<ArmyUnitType, BigInteger>> getAlliedArmies() {
        ArrayList<HashMap<ArmyUnitType, BigInteger>> allies = new ArrayList<>();
        for (int i = 0; i < CampaignsViewController.getInstance().getActionList().size(); i++) {
            if (CampaignsViewController.getInstance().getActionList()
                    .get(i).getType(true)
                    .equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {

                AlliedArmy alliedArmy = AlliedArmyController
                        .getInstance()
                        .getAlliedArmyById(CampaignsViewController
                                .getInstance()
                                .getActionList()
                                .get(i).getUniqueId());

                HashMap<ArmyUnitType, BigInteger> units = new HashMap<>();

                for (ArmyUnitType armyUnitType : ArmyUnitType.values()) {
                    units.put(armyUnitType, alliedArmy.getAmountByType(armyUnitType));
                }

                allies.add(units);

                Country country = CountriesController.getInstance().getCountryById(alliedArmy.getTargetCountryId());
                if (country != null) {
                    CountriesController.getInstance().updateCountryArmy(country);
                }
            }
        }

        return allies;
    }

    /**
     * The first successful image load only sets the flag, and the second reveals the dialog body,
     * so it appears once both backgrounds are in place.
     */
    private void loadingListener(View view) {
        if (loadingFlag)
            view.findViewById(R.id.baseDialog).setVisibility(View.VISIBLE);
        else
            loadingFlag = true;
    }

    @Override
    public void dismiss() {
        // Every dismiss through this override re-enables the clicks that onAttach disabled.
        super.dismiss();
        OnOneClickListener.enableClicks();
    }
}
