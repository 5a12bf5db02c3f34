/*
 * Embeds the libGDX map in an Android fragment by building a GdxMap from the country, colony and
 * border maps returned by the game controllers and from a Bundle of start-up parameters. Callbacks
 * from the map, such as clicks, log lines and border or colony initialization and updates, go out
 * to the controllers, the event system and the repositories. Game updates come in through
 * UpdatesListener, which holds this fragment only between onStart and onStop. Each update is
 * forwarded to the map only once gdxMap exists and reports countriesLoaded; updates that arrive
 * earlier are dropped, not queued.
 */
package com.garvavo.kievanrus.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MapController;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.MapFilterType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.libgdx.model.BorderOnMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.libgdx.model.FlagpoleOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementLineOnMap;
import com.garvavo.kievanrus.libgdx.model.SpearOnMap;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.MapBordersRepository;
import com.garvavo.kievanrus.repository.MapColoniesRepository;
import com.garvavo.kievanrus.updated.CountryAnnexed;
import com.garvavo.kievanrus.updated.CountryMapUpdate;
import com.garvavo.kievanrus.updated.LoadingProgressUpdated;
import com.garvavo.kievanrus.updated.MovementUpdated;
import com.garvavo.kievanrus.updated.PlayerCountryNameUpdated;
import com.garvavo.kievanrus.updated.RelationsUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.HashMap;
import java.util.List;

public class MapFragment extends AndroidFragmentApplication implements GdxMap.OnMapActionListener, CountryAnnexed,
        CountryMapUpdate, MovementUpdated, PlayerCountryNameUpdated, RelationsUpdated {

    /**
     * Null until onCreateView runs, which is why every forwarding method checks it before touching
     * the map.
     */
    private GdxMap gdxMap;
    /**
     * These four maps are the objects the controllers return, handed unchanged to the GdxMap
     * constructor; the first two are keyed by String.
     */
    private HashMap<String, CountryOnGdx> countriesOnMap;
    private HashMap<String, CountryOnGdx> coloniesOnMap;
    private HashMap<String, BorderOnMap> bordersOnMap;
    private HashMap<String, BorderOnMap> bordersOutsideOnMap;

    /**
     * Assigned inside initParams. It supplies the saved zoom and the one-shot
     * "CountriesOnMapUpdate" flag.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The maps are fetched before initParams runs, and initParams may call
        // MapController.updateAll.
        countriesOnMap = GameEngineController.getInstance().getCountriesController().getCountriesOnMap();
        coloniesOnMap = GameEngineController.getInstance().getMapController().getColoniesOnMapMap();
        bordersOnMap = GameEngineController.getInstance().getMapController().getBordersOnMap();
        bordersOutsideOnMap = GameEngineController.getInstance().getMapController().getBordersOutsideOnMap();
        Bundle bundle = initParams();
        // Gdx.gl20 is a static, process-wide libGDX field, so it is cleared before the new map
        // application is initialized.
        Gdx.gl20 = null;
        gdxMap = new GdxMap(countriesOnMap, coloniesOnMap, bordersOnMap, bordersOutsideOnMap,
                MapFragment.this, bundle);
        // Reports loading progress of 10 to listeners.
        UpdatesListener.update(LoadingProgressUpdated.class, 10);
        AndroidApplicationConfiguration configuration = new AndroidApplicationConfiguration();
        // Requests an OpenGL ES 2.0 context rather than 3.0.
        configuration.useGL30 = false;
        // The returned GL view becomes the fragment's view, and gdxMap runs as its application
        // listener.
        return initializeForView(gdxMap, configuration);
    }

    /**
     * Builds the start-up Bundle that GdxMap reads. It always holds the player country id and the
     * zoom, which is 1.0 when none has been saved. Argument keys are copied only when present, so
     * GdxMap sees a missing key rather than a default value.
     */
    private Bundle initParams() {
        Bundle bundle = new Bundle();
        bundle.putInt("PlayerCountryId", PlayerCountry.getInstance().getId());
        sharedPreferences = GameEngineController.getContext().getApplicationContext()
                .getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        bundle.putFloat("Zoom", sharedPreferences.getFloat("Zoom", 1.0f));
        // When the flag is set, updateAll runs once and the flag is cleared; apply() writes the
        // change asynchronously.
        if (sharedPreferences.getBoolean("CountriesOnMapUpdate", false)) {
            MapController.getInstance().updateAll();
            sharedPreferences.edit().putBoolean("CountriesOnMapUpdate", false).apply();
        }
        Bundle arguments = getArguments();
        // Arguments are null when the fragment was created without any.
        if (arguments != null) {
            if (arguments.containsKey("banditsType")) {
                bundle.putString("banditsType", arguments.getString("banditsType"));
            }
            if (arguments.containsKey("isBanditsInfluence")) {
                bundle.putBoolean("isBanditsInfluence", arguments.getBoolean("isBanditsInfluence"));
            }
            if (arguments.containsKey("mission")) {
                bundle.putString("mission", arguments.getString("mission"));
            }
            if (arguments.containsKey("countryId")) {
                bundle.putInt("countryId", arguments.getInt("countryId"));
            }
        }
        return bundle;
    }

    @Override
    public void onCountryClicked(int id) {
        // Country clicks become a COUNTRY_ON_MAP event carrying only the id.
        GameEngineController.onEvent(EventType.COUNTRY_ON_MAP, new BundleUtil().id(id).get());
    }

    @Override
    public void onColonyClicked(int id) {
        KievanLog.log("MapFragment clicked on colony!");
        // Colony clicks go straight to ColoniesController rather than through the event system.
        ColoniesController.getInstance().onColonyClicked(id);
    }

    @Override
    public void onBanditsClicked(int id, BanditType type) {
        // The bandit type is sent as its enum name string.
        GameEngineController.onEvent(EventType.BANDITS_ON_MAP,
                new BundleUtil().id(id).type(type.name()).get());
    }

    @Override
    public void onLog(int type, String message) {
        // Type 0 logs, 1 logs an error and 2 uses the main log; any other value is silently
        // ignored.
        switch (type) {
            case 0:
                KievanLog.log(message);
                break;
            case 1:
                KievanLog.error(message);
                break;
            case 2:
                KievanLog.main(message);
                break;
        }
    }

    @Override
    public void bordersOnMapInitialized(List<BorderOnMap> bordersOnMap) {
        // Stores the borders in the map controller first, then saves the whole list.
        GameEngineController.getInstance().getMapController().setBordersOnMap(bordersOnMap);
        new MapBordersRepository().saveAll(bordersOnMap);
    }

    @Override
    public void coloniesOnMapInitialized(List<CountryOnGdx> coloniesOnMap) {
        GameEngineController.getInstance().getMapController().setColoniesOnMap(coloniesOnMap);
        new MapColoniesRepository().saveAll(coloniesOnMap);
    }

    @Override
    public void borderOnMapUpdated(BorderOnMap borderOnMap) {
        // A single changed border updates the controller and its stored row.
        GameEngineController.getInstance().getMapController().setBorderOnMap(borderOnMap);
        new DatabaseRepositoryImpl().update(borderOnMap);
    }

    @Override
    public void countryOnMapUpdated(CountryOnGdx countryOnMap) {
        // Only the stored row is updated; the map controller is not told.
        new DatabaseRepositoryImpl().update(countryOnMap);
    }

    @Override
    public void countryAnnexed(List<CountryOnGdx> colonies) {
        // This is the only forwarder that posts to the UI thread. The others call gdxMap on the
        // caller's thread.
        if (gdxMap != null && gdxMap.countriesLoaded) {
            GameEngineController.runOnUiThread(() -> gdxMap.annexCountry(colonies));
        }
    }

    @Override
    public void countryMapUpdate(CountryOnGdx country) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.restoreCountry(country);
        }
    }

    @Override
    public void addBanditsOnMap(int bandits) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.addBanditsOnMap(bandits);
        }
    }

    @Override
    public void deleteBanditsFromMap(int bandits) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.deleteBanditsFromMap(bandits);
        }
    }

    @Override
    public void changeBanditsStatus(int banditsId, int status) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.changeBanditsStatus(banditsId, status);
        }
    }

    @Override
    public void findPirates() {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.findPirates();
        }
    }

    @Override
    public void updateCamera(BanditType type) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.updateCamera(type);
        }
    }

    /**
     * Public but not part of any listener interface, so it is called directly by whatever holds
     * this fragment.
     */
    public void filterChanged(MapFilterType type) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.changeFilter(type);
        }
    }

    @Override
    public void relationsUpdated() {
        // nop
    }

    @Override
    public void relationsUpdated(int countryId) {
        // nop
    }

    @Override
    public void relationUpdated(int countryId, double relation) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            // Relation keys are "0" followed by the id, so country 12 becomes "012".
            gdxMap.updateRelation("0" + countryId, relation);
        }
    }

    @Override
    public void displayMovement(FlagpoleOnMap flagpole, SpearOnMap spear, MovementLineOnMap line) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.displayMovement(flagpole, spear, line);
        }
    }

    @Override
    public void deleteFlagpole(MovementType type, MilitaryActionType action, int countryId) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            // The action argument is not passed on; removal is keyed by movement type and country
            // id.
            gdxMap.deleteFlagpole(type, countryId);
        }
    }

    @Override
    public void deleteSpear(MovementType type, int countryId) {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.deleteSpear(type, countryId);
        }
    }

    @Override
    public void playerCountryNameUpdated() {
        if (gdxMap != null && gdxMap.countriesLoaded) {
            gdxMap.playerChangeName();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration opens the window in which game updates reach the map.
        UpdatesListener.add(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, updates stop arriving until the fragment starts again.
        UpdatesListener.remove(this);
    }
}
