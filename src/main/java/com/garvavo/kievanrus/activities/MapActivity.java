/*
 * Runs the map screen. It attaches one MapFragment, tracks which of the three map filters
 * (relations, resources, landscape) is active, and forwards map and movement callbacks to attached
 * fragments. onAttachFragment stores any fragment that implements CountryMapUpdate or
 * MovementUpdated, and every forwarding method drops its call while the matching reference is
 * still null. The three filter tabs follow one rule: tapping the active tab calls reset(), and
 * tapping another tab switches currentFilter and pushes it to MapFragment. Any bandit change also
 * re-checks the pirate map button.
 */
package com.garvavo.kievanrus.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.dialogs.CountryInfoAllDialog;
import com.garvavo.kievanrus.dialogs.InstantBuildDialog;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.MapFilterType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;
import com.garvavo.kievanrus.fragments.MapFragment;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.libgdx.model.FlagpoleOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementLineOnMap;
import com.garvavo.kievanrus.libgdx.model.SpearOnMap;
import com.garvavo.kievanrus.updated.CountryMapUpdate;
import com.garvavo.kievanrus.updated.MovementUpdated;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.OnOneClickListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

public class MapActivity extends BaseGdxActivity implements CountryMapUpdate, MovementUpdated {

    private ImageView mapButton;
    private ImageView tabRelations;
    private ImageView tabResources;
    private ImageView tabLandscape;
    private MapFilterType currentFilter;
    private CountryMapUpdate mapUpdate;
    private MovementUpdated mapMovementFragment;
    /**
     * Makes sure the map fragment is created only once per activity instance, even though onStart
     * runs again each time the screen returns to the foreground.
     */
    private boolean loadingChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        loadingChecker = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("LastSpeed")) {
                // Restores the inherited lastSpeed, which holds a button id. The R.id.pauseButton
                // default applies only if the stored value is not an int.
                lastSpeed = extras.getInt("LastSpeed", R.id.pauseButton);
            }
        }

        mapButton = findViewById(R.id.mapButton);
        tabRelations = findViewById(R.id.mapTabRelations);
        tabRelations.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                // A second tap on the selected tab clears the filter through reset() instead of
                // re-selecting it. The other two tabs behave the same way.
                if (currentFilter == MapFilterType.RELATIONS) {
                    reset();
                } else {
                    currentFilter = MapFilterType.RELATIONS;
                    updateMapTabs();
                }
            }
        });
        tabResources = findViewById(R.id.mapTabResources);
        tabResources.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (currentFilter == MapFilterType.RESOURCES) {
                    reset();
                } else {
                    currentFilter = MapFilterType.RESOURCES;
                    updateMapTabs();
                }
            }
        });
        tabLandscape = findViewById(R.id.mapTabLandscape);
        tabLandscape.setOnClickListener(new OnOneClickListener() {
            @Override
            public void onOneClick(View view) {
                if (currentFilter == MapFilterType.LANDSCAPE) {
                    reset();
                } else {
                    currentFilter = MapFilterType.LANDSCAPE;
                    updateMapTabs();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sets up the screen only on the first start after the inherited loading flag is clear. It
        // defaults the filter to LANDSCAPE before the fragment exists, so the tab highlight is
        // already right when the map appears.
        if (!loading && !loadingChecker) {
            currentFilter = MapFilterType.LANDSCAPE;
            updateMapTabs();

            MapFragment mapFragment = new MapFragment();
            // The fragment gets the same extras the activity was launched with.
            mapFragment.setArguments(getIntent().getExtras());
            initMap(mapFragment, false, true);
            loadingChecker = true;
        }

        // Runs on every start, because bandits may have changed while the screen was hidden.
        configureMapButton();
        UpdatesListener.close(InstantBuildDialog.class);

        // One second after start, if the first-cell counter or the gems icon is still showing,
        // collapses the toolbars so that only btToolbar stays visible.
        TimerController.postDelayed(() -> {
            if (countFirstCellConst.getVisibility() == View.VISIBLE || imgGems.getVisibility() == View.VISIBLE) {
                toolbarGoldGemsVisibility(View.GONE);
                hideAllToolBars();
                btToolbar.setVisibility(View.VISIBLE);
                countFirstCellConst.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // One fragment can fill both roles. Each reference is kept on its own, and the most
        // recently attached match replaces the earlier one.
        if (fragment instanceof CountryMapUpdate) {
            mapUpdate = (CountryMapUpdate) fragment;
        }
        if (fragment instanceof MovementUpdated) {
            mapMovementFragment = (MovementUpdated) fragment;
        }
    }

    /**
     * Sends the new filter to MapFragment, then dims all three tabs to 0.7 and restores the
     * selected one to 1.0. For example, RESOURCES leaves tabResources at 1.0 and the other two at
     * 0.7.
     */
    private void updateMapTabs() {
        UpdatesListener.updateFrag(MapFragment.class, currentFilter);
        tabRelations.setAlpha(0.7f);
        tabResources.setAlpha(0.7f);
        tabLandscape.setAlpha(0.7f);
        switch (currentFilter) {
            case RELATIONS:
                tabRelations.setAlpha(1.0f);
                break;
            case RESOURCES:
                tabResources.setAlpha(1.0f);
                break;
            case LANDSCAPE:
                tabLandscape.setAlpha(1.0f);
                break;
        }
    }

    @Override
    public void displayMovement(FlagpoleOnMap flagpole, SpearOnMap spear, MovementLineOnMap movement) {
        if (mapMovementFragment != null) {
            mapMovementFragment.displayMovement(flagpole, spear, movement);
        }
    }

    @Override
    public void deleteFlagpole(MovementType movementType, MilitaryActionType type, int position) {
        if (mapMovementFragment != null) {
            mapMovementFragment.deleteFlagpole(movementType, type, position);
        }
    }

    @Override
    public void deleteSpear(MovementType movementType, int position) {
        if (mapMovementFragment != null) {
            mapMovementFragment.deleteSpear(movementType, position);
        }
    }

    private void configureMapButton() {
        // Shows the pirate button, which calls findPirates, when the bandits controller reports
        // active pirates. Otherwise it hides the button but keeps its space in the layout. Both
        // branches post to the UI thread, so the bandit callbacks can call this method from any
        // thread.
        if(BanditsController.getInstance().isActivePiratesAmountNotNull()){
            runOnUiThread(() -> {
                mapButton.setVisibility(View.VISIBLE);
                mapButton.setImageResource(R.drawable.bt_map_pirate);
                mapButton.setOnClickListener(view -> findPirates());
            });
        }else{
            runOnUiThread(() -> mapButton.setVisibility(View.INVISIBLE));
        }
    }

    @Override
    public void countryMapUpdate(CountryOnGdx country) {
        KievanLog.log("MapActivity: CountryMapUpdate");
        if (mapUpdate != null) {
            mapUpdate.countryMapUpdate(country);
        }
    }

    @Override
    public void addBanditsOnMap(int id) {
        if (mapUpdate != null) {
            mapUpdate.addBanditsOnMap(id);
        }
        // Re-checked after forwarding, since adding a bandit can change whether any pirates are
        // active.
        configureMapButton();
    }

    @Override
    public void deleteBanditsFromMap(int id) {
        if (mapUpdate != null) {
            mapUpdate.deleteBanditsFromMap(id);
        }
        configureMapButton();
    }

    @Override
    public void changeBanditsStatus(int id, int status) {
        if (mapUpdate != null) {
            mapUpdate.changeBanditsStatus(id, status);
        }
        configureMapButton();
    }

    @Override
    public void findPirates() {
        if (mapUpdate != null) {
            mapUpdate.findPirates();
        }
    }

    @Override
    protected void onDestroy() {
        // Movement lines are cleared only when the engine's current context is MainActivity.
        if(GameEngineController.getContext() instanceof MainActivity){
            GameEngineController.getInstance().getMapController().clearMovements();
        }
        super.onDestroy();
        // Closes the country info dialog after the base class has finished tearing down.
        UpdatesListener.close(CountryInfoAllDialog.class);
    }

    @Override
    public void updateCamera(BanditType banditType) {
        if (mapUpdate != null) {
            mapUpdate.updateCamera(banditType);
        }
    }
}
