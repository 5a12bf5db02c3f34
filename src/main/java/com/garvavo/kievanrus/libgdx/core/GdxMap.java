/*
 * Renders the strategy map with libGDX and keeps its overlays (borders, colony stubs, flags,
 * flagpoles, spears, bandits, relation shields, resources, sea names and country names) in step
 * with game state. create() loads shared data, then splits the setup over four AsyncExecutor tasks
 * that post texture and sprite work to the render thread. The first render() blocks until those
 * tasks finish, places the camera and sets firstLoadingSucces so later instances reuse the static
 * data. After that, annexCountry, restoreCountry, changeFilter and the movement and bandit methods
 * change what is drawn, and tap() turns touches into game events or OnMapActionListener callbacks.
 */
package com.garvavo.kievanrus.libgdx.core;

import android.content.Intent;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.DraftActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.ColoniesController;
import com.garvavo.kievanrus.controllers.CountriesController;
import com.garvavo.kievanrus.controllers.DiplomacyController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.MapController;
import com.garvavo.kievanrus.controllers.TimerController;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FlagpoleType;
import com.garvavo.kievanrus.enums.MapFilterType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.MovementType;
import com.garvavo.kievanrus.enums.RelationType;
import com.garvavo.kievanrus.libgdx.model.BanditsOnMap;
import com.garvavo.kievanrus.libgdx.model.BorderOnMap;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.libgdx.model.FlagpoleOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementLineOnMap;
import com.garvavo.kievanrus.libgdx.model.Point;
import com.garvavo.kievanrus.libgdx.model.RelationOnMap;
import com.garvavo.kievanrus.libgdx.model.ResourceOnMap;
import com.garvavo.kievanrus.libgdx.model.SeaOnMap;
import com.garvavo.kievanrus.libgdx.model.SpearOnMap;
import com.garvavo.kievanrus.libgdx.model.SpriteIsRender;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.CountryConnectionLinesModel;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.updated.LoadingProgressUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.JSONParserForMapConnectionLines;
import com.garvavo.kievanrus.utils.RandomHelper;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as camera, frameBuffer, font, params, pixmapList, textureRegionList, clicked,
 * mapTargetCenter, mapPlayerCenter and the loadTask slots are inherited, not declared here. The
 * static fields outlive one GdxMap instance, so a map built after the first successful load reuses
 * positions, border lists and name groups instead of reading the tiled map again.
 */
public class GdxMap extends GdxBase {

    /**
     * Tiled-map object layers: each object's name is an id and its "x" and "y" properties hold a
     * position as text. This class only reads them, and only while firstLoadingSucces is false.
     * Border object names containing '-' join two countries; names containing '_' are outside
     * borders of a single country.
     */
    public static MapObjects bordersObjects;
    /**
     * Objects named by country map id; create() copies their x and y into the matching
     * CountryOnGdx on the first load.
     */
    public static MapObjects centerObjects;
    /**
     * Objects named by colony map id; loadTask4 copies their x and y into colonyX and colonyY,
     * which position the colony stub sprites.
     */
    public static MapObjects colonyStubsObjects;
    /**
     * Flag anchor per map id, read by drawFlagOnMap; a country with no entry gets no flag sprite.
     */
    public static Map<String, Vector2> countryCapitalPointOnMap;
    public static Map<String, Vector2> countryPointOnMap;
    /**
     * Name images cached under the same key as the name sprite: a plain map id or an annexed-group
     * key. drawCountryName builds an image only when the entry is missing or a refresh flag is
     * set, so removing an entry is what forces a redraw with new text.
     */
    public static HashMap<String, Pixmap> pixmapCountryList;
    /**
     * Sea name images keyed by sea name; loadTask2 turns each into a rotated sprite.
     */
    public static HashMap<String, Pixmap> pixmapSeaNames;
    /**
     * Hit areas keyed by map id ("0N" for a country, "!0N" for a colony); tap() tests them last,
     * after flagpoles, bandits, spears and shields.
     */
    public static HashMap<String, Polygon> polygons;
    public static List<ResourceOnMap> resourcesOnMap;
    public static List<SeaOnMap> seasOnMap;
    /**
     * While true, drawCountryName rebuilds name images even if cached. It is set before each
     * regrouping pass and cleared when the first render completes and when drawRestoredCountryName
     * leaves a lone unannexed country.
     */
    public static boolean isAnnexedCountriesUpdated;
    // Annexed countries
    private static Set<String> annexedCountriesIds;
    /**
     * Base line (two points) for each annexed-group key, the line along which the owner's name is
     * drawn; kept in step with annexedCountriesIds and with MapController's saved groups.
     */
    private static Map<String, Vector2[]> annexedCountriesLines;
    // Draw country names
    private static HashMap<String, List<String>> countryAllBorders;
    /**
     * Set when a relation shield handled a tap, so the polygon pass is skipped; tap() and the
     * filter updates reset it.
     */
    private static boolean isRelation;
    // first render on map
    public boolean countriesLoaded;
    // Containers
    private HashMap<String, CountryOnGdx> countryOnGdxHashMap = new HashMap<>();
    /**
     * Shared borders keyed "A-B" by the two map ids.
     */
    private HashMap<String, BorderOnMap> bordersOnMap;
    /**
     * Outside borders keyed by a map id, '_' and a suffix.
     */
    private HashMap<String, BorderOnMap> bordersOutsideOnMap;
    /**
     * Holds two kinds of sprite: country or group names under the map id or group key, and country
     * flags under "flag_" plus the map id. Hiding an old sprite is done with alpha 0 or
     * isNoRender, since replacing an entry does not take it out of the renderer.
     */
    private HashMap<String, SpriteIsRender> countryNameSprites = new HashMap<>();
    /**
     * Flagpole sprites keyed movement type, '_' and location country id, e.g. "ACTIVE_5"; tap()
     * parses the key back into a type and an id.
     */
    private HashMap<String, SpriteIsRender> flagpoleSprites = new HashMap<>();
    /**
     * Spear end-point sprites, keyed the same way as flagpoleSprites.
     */
    private HashMap<String, SpriteIsRender> spearsSprites = new HashMap<>();

    private OrthogonalTiledMapRendererWithSprites mapRenderer;
    /**
     * Player map id built as "0" plus the id; the code goes back to the number with substring(1).
     */
    private String playerCountryMapId;
    private int playerCountryId;
    private List<FlagpoleOnMap> flagpolesOnMap;
    private List<SpearOnMap> spearsOnMap;
    private List<MovementLineOnMap> movementLinesOnMap;
    private List<BanditsOnMap> banditsOnMapList;
    private OnMapActionListener listener;
    /**
     * Start time of create(), used only in the loading-time log lines.
     */
    private long tStart;
    /**
     * borderInit is true when no saved borders were passed in, so loadTask3 reports every border
     * once as new; colonyInit does the same for colony stubs.
     */
    private boolean borderInit, colonyInit;
    private FPSLogger fpsLogger;
    /**
     * Locale tag from the string resources; it picks the font and the smallest glyph width used to
     * drop names that do not fit.
     */
    private String locale;
    /**
     * Set by callers when the language changes; forces sea and country name images to be rebuilt.
     * dispose() clears it.
     */
    public static boolean isLanguageChanged;
    /**
     * Becomes true after the first complete load and is never cleared here, so every later
     * instance skips reading object positions and building the border lists.
     */
    public static boolean firstLoadingSucces;
    /**
     * Forces name images to be rebuilt so a renamed player country shows its new name; this class
     * only clears it, in dispose().
     */
    public static boolean isPlayerCountryNameChanged;

    public GdxMap(HashMap<String, CountryOnGdx> countryOnMapList, HashMap<String, CountryOnGdx> coloniesOnMapList, HashMap<String, BorderOnMap> bordersOnMap,
                  HashMap<String, BorderOnMap> bordersOutsideOnMap, OnMapActionListener listener, Bundle params) {
        // Colonies are added after countries, so a colony entry replaces a country entry that has
        // the same key.
        countryOnGdxHashMap.putAll(countryOnMapList);
        countryOnGdxHashMap.putAll(coloniesOnMapList);
        this.bordersOnMap = bordersOnMap;
        this.bordersOutsideOnMap = bordersOutsideOnMap;
        this.listener = listener;
        this.params = params;
        // With no colonies passed in, loadTask4 reports all stubs at once through
        // coloniesOnMapInitialized instead of one countryOnMapUpdated call per stub.
        colonyInit = coloniesOnMapList.size() == 0;
    }

    @Override
    public void create() {
        setLoading(true);
        listener.onLog(2, "GdxMap loading -> create() initializing started...");

        // Loading progress is sent as increments: 5 here, 10 or 15 after pixmaps, 5 at the end,
        // and a final call with no amount in render().
        UpdatesListener.update(LoadingProgressUpdated.class, 5);

        tStart = System.currentTimeMillis();

        fpsLogger = new FPSLogger();

        // Must run before the three getters below, which read the lists this call fills.
        GameEngineController.getInstance().getMapController().collectMovementsOnMap();
        flagpolesOnMap = GameEngineController.getInstance().getMapController().getFlagpolesOnMap();
        spearsOnMap = GameEngineController.getInstance().getMapController().getSpearsOnMap();
        movementLinesOnMap = GameEngineController.getInstance().getMapController().getMovementLinesOnMap();

        // The flagpole, relation, resource and emblem sheets used by the tasks come from
        // pixmapList, so create() polls every 50 ms until the async loading reports finished.
        loadAllPixmap(null);

        while (!isAsyncFinished()) {
            sleep(50);
        }

        banditsOnMapList = new ArrayList<>();

        // Only the first load reads the saved name groups and starts a fresh border list; later
        // instances keep the static ones, including groups changed since.
        if (!firstLoadingSucces) {
            annexedCountriesIds = MapController.getInstance().getMapNameGroupsAndLines().getAnnexedCountriesIds();
            annexedCountriesLines = MapController.getInstance().getMapNameGroupsAndLines().getLines();
            countryAllBorders = new HashMap<>();
        }

        int progressValue = firstLoadingSucces ? 10 : 15;
        UpdatesListener.update(LoadingProgressUpdated.class, progressValue);


        listener.onLog(0, "GdxMap loading -> after loadTiledMap(): " +
                (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");
        // Resolution
        mapPixelWidth = 4671;
        mapPixelHeight = 3000;

        // Get data from params
        playerCountryId = params.getInt("PlayerCountryId");
        // For player id 5 this gives "05", the same form used for keys in countryOnGdxHashMap.
        playerCountryMapId = "0" + playerCountryId;

        // Five worker threads: loadTask1 to loadTask4 are submitted below, and
        // runDrawingInAsyncTask can later also use loadTask5.
        asyncExecutor = new AsyncExecutor(5);

        locale = GameEngineController.getContext().getString(R.string.curent_locale);
        font = initFont(locale, 90);

        initShaders();

        frameBuffer = getFrameBuffer();

        // GestureDetector passes gestures to this class, so tap() below handles touches.
        Gdx.input.setInputProcessor(new GestureDetector(this));

        mapRenderer = new OrthogonalTiledMapRendererWithSprites(null);

        mapRenderer.initMapRender();

        if (!firstLoadingSucces) {
            // Centre positions are parsed from the property text, e.g. "1203.5" becomes 1203.5f.
            // Objects whose name has no country entry are skipped.
            for (int i = 0; i < centerObjects.getCount(); i++) {

                MapObject mp = centerObjects.get(i);

                CountryOnGdx country = countryOnGdxHashMap.get(mp.getName());
                if (country == null) {
                    continue;
                }
                country.setX(Float.valueOf(mp.getProperties().get("x").toString()));
                country.setY(Float.valueOf(mp.getProperties().get("y").toString()));
            }
        }

        // Loads the bandit groups into the renderer and into banditsOnMapList, which tap() scans
        // later.
        loadTask1 = asyncExecutor.submit(() -> {
            Gdx.app.postRunnable(() -> {

            });

            banditsOnMapList = BanditsController.getInstance().getBanditsOnMapList();
            mapRenderer.addAllBanditsOnMap(banditsOnMapList);

            listener.onLog(0, "GdxMap loading -> end loadTask1: " +
                    (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");
            return null;
        });

        // Cuts the flagpole, relation and resource sprite sheets on the render thread, builds
        // flagpoles and resource icons, queues spears and movement lines, then builds the sea name
        // sprites.
        loadTask2 = asyncExecutor.submit(() -> {
            Gdx.app.postRunnable(() -> {
                // Cells are 51 by 80 pixels, eight to a row: the first index i / 8 picks the sheet
                // row and the second i % 8 the column, so emblem 10 takes flagpoles[1][2].
                TextureRegion[][] flagpoles = TextureRegion.split(new Texture(pixmapList.get("flagpoles_frame")), 51, 80);
                for (int i = 0; i < CountryConstants.emblems.length; i++) {
                    int col = i / 8;
                    int row = i % 8;
                    textureRegionList.put(CountryConstants.emblems[i], flagpoles[col][row]);
                }
                // Flagpoles are shown only after their emblem regions exist, because
                // displayFlagpole looks them up in textureRegionList.
                for (int i = 0; i < flagpolesOnMap.size(); i++) {
                    displayFlagpole(flagpolesOnMap.get(i));
                }

                // Three relation icons per row, keyed by the RelationType name; updateRelation
                // reads them by the same key, and loadTask4 waits for the HARMONY entry before
                // building shields.
                TextureRegion[][] relations = TextureRegion.split(new Texture(pixmapList.get("relation_frame")), 54, 64);
                for (int i = 0; i < RelationType.values().length; i++) {
                    int col = i / 3;
                    int row = i % 3;
                    textureRegionList.put(String.valueOf(RelationType.values()[i]), relations[col][row]);
                }

                // Resource icons sit in a grid of 33 by 28 pixel cells; the switch maps each
                // resource name to a cell, and any name not listed falls through to the iron cell
                // [0][0]. Icons start hidden until applyResourcesFilter shows them.
                TextureRegion[][] resources = TextureRegion.split(new Texture(pixmapList.get("resource_frame")), 33, 28);
                for (ResourceOnMap res : resourcesOnMap) {
                    SpriteIsRender resSprite = null;

                    switch (res.name) {
                        case "wood":
                            resSprite = new SpriteIsRender(resources[2][0]);
                            break;
                        case "gold":
                            resSprite = new SpriteIsRender(resources[1][1]);
                            break;
                        case "plumbum":
                            resSprite = new SpriteIsRender(resources[1][0]);
                            break;
                        case "stone":
                            resSprite = new SpriteIsRender(resources[2][1]);
                            break;
                        case "copper":
                            resSprite = new SpriteIsRender(resources[0][1]);
                            break;
                        case "iron":
                        default:
                            resSprite = new SpriteIsRender(resources[0][0]);
                            break;
                    }
                    resSprite.setPosition(res.x, res.y);
                    resSprite.isNoRender = true;
                    mapRenderer.resource.put(res.fullName, resSprite);
                }
            });

            // displaySpear posts its own sprite work, so it can be called from this worker thread.
            for (int i = 0; i < spearsOnMap.size(); i++) {
                displaySpear(spearsOnMap.get(i));
            }

            for (int i = 0; i < movementLinesOnMap.size(); i++) {
                mapRenderer.addMovementLine(movementLinesOnMap.get(i));
            }

            // Sea names are built inside frameBuffer begin/end. createSea runs only when the
            // language changed; otherwise the cached pixmapSeaNames are used.
            Gdx.app.postRunnable(() -> {
                frameBuffer.begin();

                if (isLanguageChanged) {
                    createSea();
                }

                for (SeaOnMap item : seasOnMap) {
                    Texture texture = new Texture(pixmapSeaNames.get(item.getName()));
                    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    SpriteIsRender nameSprite = new SpriteIsRender(texture);
                    // The image is flipped vertically and turned 270 degrees about a point half
                    // its width from the corner; a sea with rotation 30 is then turned a further
                    // 330 degrees.
                    nameSprite.flip(false, true);
                    nameSprite.setPosition(item.getX(), item.getY());
                    nameSprite.setOrigin(nameSprite.getWidth() / 2f, nameSprite.getWidth() / 2f);
                    nameSprite.setRotation(270);
                    if (item.getRotation() != 0) {
                        nameSprite.rotate(360 - item.getRotation());
                    }
                    nameSprite.setAlpha(0.55f);
                    mapRenderer.seaNameS.add(nameSprite);
                }

                frameBuffer.end();
            });

            listener.onLog(0, "GdxMap loading -> end loadTask2: " +
                    (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");

            return null;
        });

        // Builds or refreshes every border sprite and records which borders touch which country.
        // Saved borders passed to the constructor keep their type and visibility once marked
        // updated, so only new or changed borders are worked out again.
        loadTask3 = asyncExecutor.submit(() -> {
            // If either saved border map is missing or empty, every border is treated as new and
            // both maps are started again.
            borderInit = false;
            if (bordersOnMap == null || bordersOnMap.size() == 0) {
                borderInit = true;
                bordersOnMap = new HashMap<>();
            }

            if (bordersOutsideOnMap == null || bordersOutsideOnMap.size() == 0) {
                borderInit = true;
                bordersOutsideOnMap = new HashMap<>();
            }

            final List<BorderOnMap> borderOnMapList = new ArrayList<>();

            for (int i = 0; i < bordersObjects.getCount(); i++) {
                MapObject mp = bordersObjects.get(i);
                final String borderId = mp.getName();

                // border init
                BorderOnMap border = null;
                // Borders joining two countries are looked up among the shared borders, all others
                // among the outside ones; a border found in neither gets a new BorderOnMap.
                if (borderId.contains("-")) {
                    border = bordersOnMap.get(borderId);
                } else {
                    border = bordersOutsideOnMap.get(borderId);
                }

                if (border == null) {
                    border = new BorderOnMap();
                }

                // update/init for NEW MAP ONLY
                if (!firstLoadingSucces) {
                    border.setName(borderId);
                    border.setX(Float.valueOf(mp.getProperties().get("x").toString()));
                    border.setY(Float.valueOf(mp.getProperties().get("y").toString()));
                }

                if (borderId.contains("-")) {

                    // split firstCountryId and secondCountryId from borderId
                    int indexOfDash = borderId.indexOf("-");
                    String firstCountryId = borderId.substring(0, indexOfDash);
                    String secondCountryId = borderId.substring(indexOfDash + 1);

                    // countryAllBorders using only for NEW MAP
                    if (!firstLoadingSucces && !(borderId.equals("040-!095") || borderId.equals("040-!097") || borderId.equals("040-041") || borderId.equals("040-!0112"))) {

                        //Если в списке границ уже есть первый кусок борденИд
                        if (countryAllBorders.containsKey(firstCountryId)) {
                            //Достаём его
                            List<String> frindAndMyBordersIds = countryAllBorders.get(firstCountryId);
                            //Добавляем к нему борденИд
                            frindAndMyBordersIds.add(borderId);
                        } else {
                            List<String> frindAndMyBordersIds = new ArrayList<>();
                            //Иначе создаём новый лист и добавляем туда борден ид
                            frindAndMyBordersIds.add(borderId);
                            //Кладём лист в массив с ключом border id [countryId] = List<frindAndMyBordersIds>
                            countryAllBorders.put(firstCountryId, frindAndMyBordersIds);
                        }

                        //Если в списке границ уже есть второй кусок борденИд
                        if (countryAllBorders.containsKey(secondCountryId)) {
                            //Достаём его
                            List<String> frindAndMyBordersIds = countryAllBorders.get(secondCountryId);
                            //Добавляем к нему борденИд
                            frindAndMyBordersIds.add(borderId);
                        } else {
                            List<String> frindAndMyBordersIds = new ArrayList<>();
                            //Иначе создаём новый лист и добавляем туда борден ид
                            frindAndMyBordersIds.add(borderId);
                            //Кладём лист в массив с ключом border id [countryId] = List<frindAndMyBordersIds>
                            countryAllBorders.put(secondCountryId, frindAndMyBordersIds);
                        }
                    }

                    // Color update/init for ALL MAP
                    if (!border.isUpdated() && firstCountryId.equals(playerCountryMapId) || !border.isUpdated() && secondCountryId.equals(playerCountryMapId) ||
                            !border.isUpdated() && checkForAnnexByPlayerStatus(firstCountryId, secondCountryId)) {
                        border.setType(1);
                    } else if (!border.isUpdated()) {
                        border.setType(0);
                    }

                    // Visibility update/init for ALL MAP
                    if (!border.isUpdated() && checkForAnnexStatus(firstCountryId, secondCountryId)) {
                        border.setVisible(false);
                    } else if (!border.isUpdated()) {
                        border.setVisible(true);
                    }

                    // delete or redraw(type and visible) existing borders
                    if (!border.isUpdated() && !borderInit) {
                        border.setUpdated(true);
                        listener.borderOnMapUpdated(border);
                    }

                    // add new border
                    if (borderInit) {
                        border.setUpdated(true);
                        borderOnMapList.add(border);
                    }

                    final BorderOnMap finalBorder = border;

                    // The sprite is built on the render thread from values captured now. Alpha and
                    // isNoRender both follow visibility, so a hidden border is neither drawn nor
                    // shown faded.
                    Gdx.app.postRunnable(() -> {
                        SpriteIsRender rect = getSpriteTexture(borderId);
                        switch (finalBorder.getType()) {
                            case 0:
                                rect.setDefaultColor();
                                break;
                            case 1:
                                rect.setPlayerColor();
                                break;
                            default:
                                break;
                        }

                        rect.setAlpha(finalBorder.isVisible() ? 1f : 0f);
                        rect.isNoRender = !finalBorder.isVisible();
                        rect.setPosition(finalBorder.getX(), finalBorder.getY());
                        mapRenderer.borderS.put(borderId, rect);
                    });

                    // Stored in the shared map even when it came back new, so annexCountry and
                    // restoreCountry find it by id.
                    bordersOnMap.put(borderId, border);

                } else if (borderId.contains("_")) {
                    // The text before '_' is the owning country, e.g. "05" for "05_2".
                    int indexOfDash = borderId.indexOf("_");
                    String countryId = borderId.substring(0, indexOfDash);

                    // Color update/init for ALL MAP
                    if (!border.isUpdated() && countryId.equals(playerCountryMapId) || !border.isUpdated() && checkForAnnexByPlayerStatus(countryId, null)) {
                        border.setType(1);
                    } else if (!border.isUpdated()) {
                        border.setType(0);
                    }

                    // delete or redraw existing borders
                    if (!border.isUpdated() && !borderInit) {
                        border.setUpdated(true);
                        listener.borderOnMapUpdated(border);
                    }

                    // add new border
                    if (borderInit) {
                        border.setUpdated(true);
                        borderOnMapList.add(border);
                    }

                    // outside borders are drawn only for the player's side
                    if (border.getType() == 1) {
                        border.setVisible(true);
                        final BorderOnMap finalBorder = border;
                        Gdx.app.postRunnable(() -> {
                            SpriteIsRender rect = getSpriteTexture(borderId);
                            rect.setPlayerColor();
                            rect.isNoRender = !finalBorder.isVisible();
                            rect.setPosition(finalBorder.getX(), finalBorder.getY());
                            mapRenderer.borderS.put(borderId, rect);
                        });
                    }

                    bordersOutsideOnMap.put(borderId, border);
                }
            }

            // Reported once, with both shared and outside borders that were newly created in this
            // pass.
            if (borderInit) {
                listener.bordersOnMapInitialized(borderOnMapList);
            }

            listener.onLog(0, "GdxMap loading -> end loadTask3: " +
                    (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");
            return null;
        });

        // Places colony stubs, reports their state, draws country flags, builds relation shields
        // and finally draws country names once loadTask3 has finished.
        loadTask4 = asyncExecutor.submit(() -> {
            // colony stub positions
            for (int i = 0; !firstLoadingSucces && i < colonyStubsObjects.getCount(); i++) {
                MapObject mp = colonyStubsObjects.get(i);

                CountryOnGdx country = countryOnGdxHashMap.get(mp.getName());

                // A stub with no colony entry gets a placeholder keyed by the object name, with
                // annexedById -1, so a position can be stored for it.
                if (country == null) {
                    country = new CountryOnGdx();
                    country.setMapId(mp.getName());
                    country.setAnnexedById(-1);
                    countryOnGdxHashMap.put(mp.getName(), country);
                }

                country.setColonyX(Float.valueOf(mp.getProperties().get("x").toString()));
                country.setColonyY(Float.valueOf(mp.getProperties().get("y").toString()));
            }

            // Colonies init
            List<CountryOnGdx> colonyOnMapList = new ArrayList<>();
            for (final Map.Entry<String, CountryOnGdx> rawItem : countryOnGdxHashMap.entrySet()) {
                final CountryOnGdx country = rawItem.getValue();
                if (!country.isThisColony()) {
                    continue;
                }

                // Only colonies not yet colonized show a stub sprite at their fixed stub position;
                // colonized ones show a flag instead.
                if (!country.isColonized()) {
                    Gdx.app.postRunnable(() -> {
                        SpriteIsRender rect = getSpriteTexture(rawItem.getKey());
                        rect.setPosition(country.getColonyX(), country.getColonyY()); // коорды статик

                        rect.setNoRender(false);
                        mapRenderer.colonyS.put(rawItem.getKey(), rect);
                    });

                    // Same split as for borders: stubs are reported one by one when saved colonies
                    // exist and are not yet marked, or all at once when none were passed in.
                    if (!country.isStubUpdated() && !colonyInit) {
                        country.setStubUpdated(true);
                        listener.countryOnMapUpdated(country);
                    }

                    if (colonyInit) {
                        country.setStubUpdated(true);
                        colonyOnMapList.add(country);
                    }
                }
            }

            if (colonyInit) {
                listener.coloniesOnMapInitialized(colonyOnMapList);
            }

            Gdx.app.postRunnable(() -> {
                // флаги
                TextureRegion[][] flags = TextureRegion.split(new Texture(pixmapList.get("emblem_frame")), 22, 41);
                for (int i = 0; i < CountryConstants.emblems.length - 1; i++) {
                    int col = i / 8;
                    int row = i % 8;
                    textureRegionList.put("flag_0" + i, flags[col][row]);
                }

                // рисуем флажки для всех стран
                for (Map.Entry<String, CountryOnGdx> country : countryOnGdxHashMap.entrySet()) {
                    drawFlagOnMap(country.getValue());
                }
            });

            // The player's centre is kept in mapPlayerCenter for setUpCamera; if the player has no
            // map entry it is not set here.
            CountryOnGdx playerCountry = countryOnGdxHashMap.get(playerCountryMapId);
            if (playerCountry != null) {
                mapPlayerCenter = new Point((int) playerCountry.getX(), (int) playerCountry.getY());
            }

            // make the relations
            if (!textureRegionList.containsKey(String.valueOf(RelationType.HARMONY))) {
                sleep(100);
            }

            // shields
            for (Map.Entry<String, CountryOnGdx> country : countryOnGdxHashMap.entrySet()) {
                final CountryOnGdx fakeCountry = country.getValue();
                if (fakeCountry.isThisColony() || fakeCountry.isBarbarian()) {
                    continue;
                }
                Gdx.app.postRunnable(() -> {
                    SpriteIsRender spriteIsRender = new SpriteIsRender(textureRegionList.get(String.valueOf(RelationType.NEUTRAL)));
                    spriteIsRender.isNoRender = true;
                    spriteIsRender.setPosition(fakeCountry.getX() - spriteIsRender.getWidth() / 2, fakeCountry.getY());
                    mapRenderer.shieldsS.put(fakeCountry.getMapId(), spriteIsRender);

                    // "150" differs from every text updateRelation can produce (it caps values at
                    // 100), so the first updateRelation call always sets the label text and
                    // position.
                    RelationOnMap relationOnMap = new RelationOnMap("150");
                    relationOnMap.isNoRender = true;
                    // The tap area is the shield's bounds at the time of creation; tap() tests
                    // relation labels through this rectangle only under the RELATIONS filter.
                    Rectangle rectangle1 = new Rectangle();

                    rectangle1.x = spriteIsRender.getX();
                    rectangle1.y = spriteIsRender.getY();
                    rectangle1.width = spriteIsRender.getWidth();
                    rectangle1.height = spriteIsRender.getHeight();

                    relationOnMap.setRectangle(rectangle1);
                    relationOnMap.setCountryId(fakeCountry.getCountryId());

                    mapRenderer.relations.put(fakeCountry.getMapId(), relationOnMap);
                });
            }

            // Names need countryAllBorders, which loadTask3 fills, because grouping annexed
            // countries checks shared borders.
            while (loadTask3 == null || !loadTask3.isDone()) {
                sleep(50);
            }

            nameDrawingFirstTime();

            listener.onLog(0, "GdxMap loading -> end loadTask4: " +
                    (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");
            return null;
        });

        // camera point
        // mission
        if (params.containsKey("mission")) {
            if (MissionType.fromString(params.getString("mission")).equals(MissionType.COLONIZE)) {
                List<Colony> colonyList = ColoniesController.getInstance().getFreeColonies();

                // Keeps only free colonies the player can colonize now, using Iterator.remove
                // while walking the list.
                Iterator<Colony> iterator = colonyList.iterator();
                while (iterator.hasNext()) {
                    Colony colony = iterator.next();
                    if (!ColoniesController.getInstance().isColonizationPossibleByPlayer(colony.getId())) {
                        iterator.remove();
                    }
                }

                if (colonyList.size() != 0) {
                    // getting a random colony for the current mission
                    int targetId = colonyList.get(RandomHelper.randomBetween(0, colonyList.size() - 1)).getId();
                    if (params.containsKey("countryId")) {
                        targetId = params.getInt("countryId");
                    }
                    // No break, so if several colonies share the target id the last one visited
                    // sets the centre.
                    for (Map.Entry<String, CountryOnGdx> country : countryOnGdxHashMap.entrySet()) {
                        if (country.getValue().isThisColony() && country.getValue().getCountryId() == targetId) {
                            mapTargetCenter = new Point(country.getValue().getFullName(), (int) country.getValue().getX(), (int) country.getValue().getY());
                        }
                    }
                }
            } else if (MissionType.fromString(params.getString("mission")).equals(MissionType.DESTROY_PIRATES)) {
                // calculating the center of the pirate group
                mapTargetCenter = BanditsController.getInstance().getCenterPointOnMapByType(BanditType.PIRATES_NEAR);
            } else if (MissionType.fromString(params.getString("mission")).equals(MissionType.DESTROY_PIRATES_FRATERNITY)) {
                // calculating the center of the pirate fraternity
                mapTargetCenter = BanditsController.getInstance().getCenterPointOnMapByType(BanditType.PIRATE_FRATERNITY);
            } else if (MissionType.fromString(params.getString("mission")).equals(MissionType.DESTROY_ROBBERS)) {
                // calculating the center of the robbers
                mapTargetCenter = BanditsController.getInstance().getCenterPointOnMapByType(BanditType.ROBBERS);
            }
        } else if (params.containsKey("countryId")) {
            // centering the position of the camera by country
            int countryId = params.getInt("countryId");
            // Ids below 300 are countries and others colonies: 12 becomes "012" and 305 becomes
            // "!05". If no map entry matches, the id is tried as a bandit group.
            String countryMapId = countryId < 300 ? "0" + countryId : "!0" + (countryId - 300);
            CountryOnGdx country = countryOnGdxHashMap.get(countryMapId);
            if (country != null) {
                mapTargetCenter = new Point((int) country.getX(), (int) country.getY());
            } else {
                Bandits bandits = BanditsController.getInstance().getBanditsById(countryId);
                if (bandits != null) {
                    mapTargetCenter = bandits.getPoint();
                }
            }
        } else if (params.containsKey("banditsType")) {
            getCenterByBanditsType(params.getString("banditsType"));
        }

        // Done after the target is chosen, so the bandit point this load used is not reused next
        // time.
        BanditsController.getInstance().resetLastChosenPoint();

        listener.onLog(0, "GdxMap loading -> after adding asyncTask: " +
                (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");

        UpdatesListener.update(LoadingProgressUpdated.class, 5);
    }

    /**
     * BanditType.valueOf throws for a name that is not a constant, and a null name leaves
     * mapTargetCenter unchanged. The pirate fraternity, or any type while neither pirates nor
     * robbers have influence, centres on the last chosen point; otherwise it centres on a group
     * with influence.
     */
    private void getCenterByBanditsType(String banditsType) {
        if (banditsType != null) {
            if (BanditType.valueOf(banditsType).equals(BanditType.PIRATE_FRATERNITY)) {
                // getting the point of the last choice of pirates
                // calculating the center of the pirate fraternity
                mapTargetCenter = BanditsController.getInstance().getLastBanditsPoint(BanditType.valueOf(banditsType));
            } else if (!BanditsController.getInstance().isPiratesHaveInfluence() && !BanditsController.getInstance().isRobbersHaveInfluence()) {
                // getting the point of the last choice
                // calculating the center of the last selected pirate group
                mapTargetCenter = BanditsController.getInstance().getLastBanditsPoint(BanditType.valueOf(banditsType));
            } else {
                mapTargetCenter = BanditsController.getInstance().getBanditsWithInfluencePoint(BanditType.valueOf(banditsType));
            }
        }
    }

    /**
     * Recomputes the target for the bandit type and moves the camera at once.
     */
    public void updateCamera(BanditType banditType) {
        getCenterByBanditsType(banditType.toString());
        setUpCamera();
    }

    /**
     * True when one country was annexed by the other, or both are annexed by the same owner; a
     * missing country gives false. loadTask3 hides borders for which this holds.
     */
    private boolean checkForAnnexStatus(String firstCountryId, String secondCountryId) {
        CountryOnGdx country1 = countryOnGdxHashMap.get(firstCountryId);
        CountryOnGdx country2 = countryOnGdxHashMap.get(secondCountryId);

        listener.onLog(0, "GdxMap checkForAnnexStatus(): " + country1 + ", " + country2);

        if (country1 == null || country2 == null) {
            return false;
        }

        if (country1.isAnnexed() && country1.getMapAnnexedById().equals(country2.getMapId())) {
            return true;
        } else if (country2.isAnnexed() && country2.getMapAnnexedById().equals(country1.getMapId())) {
            return true;
        } else if (country1.isAnnexed() && country2.isAnnexed() && country1.getAnnexedById() == country2.getAnnexedById()) {
            return true;
        }

        return false;
    }

    /**
     * For a shared border, true when both sides exist and either side is annexed by the player.
     * For an outside border (second id null), true when that one country is annexed by the player.
     */
    private boolean checkForAnnexByPlayerStatus(String firstCountryId, String secondCountryId) {
        listener.onLog(0, "GdxMap -> checkForAnnexByPlayerStatus "
                + firstCountryId + ", " + (secondCountryId != null ? secondCountryId : "null"));

        // "05" gives 5 for the comparison with getAnnexedById().
        int playerCountry = Integer.valueOf(playerCountryMapId.substring(1));
        return (countryOnGdxHashMap.get(secondCountryId) != null && countryOnGdxHashMap.get(firstCountryId) != null
                && countryOnGdxHashMap.get(firstCountryId).isAnnexed()
                && countryOnGdxHashMap.get(firstCountryId).getAnnexedById() == playerCountry)
                ||
                (countryOnGdxHashMap.get(secondCountryId) != null && countryOnGdxHashMap.get(firstCountryId) != null
                && countryOnGdxHashMap.get(secondCountryId).isAnnexed()
                && countryOnGdxHashMap.get(secondCountryId).getAnnexedById() == playerCountry)
                ||
                (secondCountryId == null && countryOnGdxHashMap.get(firstCountryId) != null
                && countryOnGdxHashMap.get(firstCountryId).getAnnexedById() == playerCountry
                && countryOnGdxHashMap.get(firstCountryId).isAnnexed());
    }

    /**
     * Walks the borders of countryMapId. For a border that joins it to neighborMapId, it scans the
     * border list of the other side and returns true as soon as one of those borders passes
     * checkBorderForAnnex for the given owner id. Returns false when countryMapId has no border
     * list.
     */
    private boolean checkCountriesForConnection(String countryMapId, String neighborMapId, String playerCountryMapId) {
        List<String> frindAndMyBordersIds = countryAllBorders.get(countryMapId);
        if (frindAndMyBordersIds == null) {
            return false;
        }

        boolean isNeighbor = false;
        for (int j = 0; j < frindAndMyBordersIds.size(); j++) {
            String bordenId = frindAndMyBordersIds.get(j);
            //Берем следующую страну
            int indexOfDash = bordenId.indexOf("-");
            String firstCountry = bordenId.substring(0, indexOfDash);
            String secondCountry = bordenId.substring(indexOfDash + 1);
            String connectedCountry = firstCountry.equals(countryMapId) ? secondCountry : firstCountry;
            //Получаем массив границ этой страны
            List<String> countryBords = countryAllBorders.get(connectedCountry);
            //проверяем не лежит ли среди этих границ граница с соседом
            for (int i = 0; i < countryBords.size(); i++) {
                String checkingBorder = countryBords.get(i);

                if ((firstCountry.equals(countryMapId) || secondCountry.equals(countryMapId)) && (firstCountry.equals(neighborMapId) || secondCountry.equals(neighborMapId))) {
                    if (checkBorderForAnnex(checkingBorder, playerCountryMapId)) {
                        isNeighbor = true;
                        break;
                    }
                }
            }
        }

        return isNeighbor;
    }

    /**
     * The last parameter is the owner id to test against; grouping passes the bloc owner's map id,
     * not only the player's. Returns true when one side is annexed by that owner and the other
     * side is the owner itself, or when both sides are annexed by it. For "05-012" with owner
     * "05", it is true if "012" is annexed by 5.
     */
    private boolean checkBorderForAnnex(String checkingBorder, String playerCountryMapId) {
        boolean isNeighbor = false;
        int indexOfDash = checkingBorder.indexOf("-");
        String firstCountry = checkingBorder.substring(0, indexOfDash);
        String secondCountry = checkingBorder.substring(indexOfDash + 1);
        int playerCountry = Integer.valueOf(playerCountryMapId.substring(1));
        CountryOnGdx country1 = countryOnGdxHashMap.get(firstCountry);
        CountryOnGdx country2 = countryOnGdxHashMap.get(secondCountry);

        if (country1 != null && country2 != null) {
            boolean isCountry1Annexed = country1.isAnnexed() && country1.getAnnexedById() == playerCountry;
            boolean isCountry2Annexed = country2.isAnnexed() && country2.getAnnexedById() == playerCountry;
            if ((isCountry1Annexed && country2.getMapId().equals(playerCountryMapId))
                    || (isCountry2Annexed && country1.getMapId().equals(playerCountryMapId))
                    || (isCountry1Annexed && isCountry2Annexed)) {
                isNeighbor = true;
            }
        }

        return isNeighbor;
    }

    @Override
    public void render() {
        if (!countriesLoaded) {
            // Polls every 50 ms; this wait is the one that ends the loading screen.
            while (!isAsyncFinishedNotPixmap()) {
                sleep(50);
            }
            setUpCamera();
            // From here on, new instances skip re-reading object layers, and
            // compareCountryGroupWithOldGroups may merge groups.
            firstLoadingSucces = true;
            countriesLoaded = true;
            isAnnexedCountriesUpdated = false;

            listener.onLog(2, "GdxMap -> create() finished!");
            UpdatesListener.update(LoadingProgressUpdated.class);
            setLoading(false);

            listener.onLog(0, "GdxMap loading time: " + (System.currentTimeMillis() - tStart) / 1000.0 + " seconds");
        }

        if (countriesLoaded) {
            Gdx.graphics.getGL20().glClearColor(1, 1, 1, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            camera.update();
            mapRenderer.setView(camera);
            mapRenderer.render();

            fpsLogger.log();
        }
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        Vector3 vector3 = new Vector3(x, y, 0);

        // Without a camera the point stays in screen coordinates.
        if (camera != null) {
            camera.unproject(vector3);
        }

        if (!clicked) {
            // Iterates a copy, so flagpoles added or removed by other calls during the loop do not
            // disturb the iteration.
            for (Map.Entry<String, SpriteIsRender> flagpole : new HashMap<>(flagpoleSprites).entrySet()) {
                if (flagpole.getValue().getBoundingRectangle().contains(vector3.x, vector3.y) && !flagpole.getValue().isNoRender) {
                    clicked = true;
                    // A key like "ACTIVE_5" gives type ACTIVE and id 5; MovementType.valueOf
                    // throws if the prefix is not a constant name.
                    int indexOfUnderscore = flagpole.getKey().indexOf("_");
                    MovementType movementType = MovementType.valueOf(flagpole.getKey().substring(0, indexOfUnderscore));
                    String id = flagpole.getKey().substring(indexOfUnderscore + 1);
                    Bundle bundle = new BundleUtil().id(Integer.valueOf(id)).get();

                    if (movementType.equals(MovementType.ACTIVE)) {
                        // open whether army or flotilla
                        bundle.putString("type", MovementType.ACTIVE.toString());
                        // The player's own active movements open the multiple-item dialog, other
                        // countries' open the single one.
                        if (Integer.valueOf(id) == playerCountryId) {
                            bundle.putString("dialog", "multiple");
                        } else {
                            bundle.putString("dialog", "single");
                        }
                        GameEngineController.onEvent(EventType.MOVEMENT, bundle);
                    } else if (movementType.equals(MovementType.RETURN)) {
                        // return of army or flotilla
                        bundle.putString("type", MovementType.RETURN.toString());
                        bundle.putString("dialog", "single");
                        GameEngineController.onEvent(EventType.MOVEMENT, bundle);
                    } else {
                        // defence
                        FlagpoleOnMap fpom = MapController.getInstance().getFlagpoleByMovement(movementType, Integer.valueOf(id));
                        if (fpom != null) {
                            bundle.putString("type", MovementType.DEFENCES.toString());
                            if (fpom.actionType.equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
                                bundle.putString("dialog", "multiple");
                            } else {
                                bundle.putString("dialog", "single");
                            }
                            GameEngineController.onEvent(EventType.MOVEMENT, bundle);
                        }
                    }
                    break;
                }
            }
        }

        if (!clicked) {
            for (int i = 0; i < banditsOnMapList.size(); i++) {
                BanditsOnMap bandits = banditsOnMapList.get(i);
                if (bandits.getRectangle().contains(vector3.x, vector3.y)) {
                    // Only groups with status 1 react to a tap.
                    if (bandits.getStatus() == 1) {
                        clicked = true;

                        PlayerCountry model = PlayerCountry.getInstance();
                        BigDecimal armyWithoutInvestments = model.getArmyCountWithoutInv();
                        BigDecimal warshipWithoutInvestments = model.getArmyByTypeWithoutInv(ArmyUnitType.WARSHIP);

                        if (bandits.getType() == BanditType.ROBBERS) {
                            // Land units are all units minus warships; with none left, a confirm
                            // dialog offers hiring, and a tap does nothing else.
                            if ((armyWithoutInvestments.subtract(warshipWithoutInvestments)).compareTo(BigDecimal.ZERO) == 0) {
                                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                                        .mes(R.string.description_there_are_no_military_units)
                                        .no(R.string.war_end_dialog_btn_title_dismiss)
                                        .yes(R.string.hire)
                                        .confirm(StorageListener.put(() -> {
                                            GameEngineController.getContext().startActivity(
                                                    new Intent(GameEngineController.getContext(), DraftActivity.class));
                                            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                                                ((BaseActivity) GameEngineController.getContext()).finish();
                                            }
                                        })).get());
                            } else {
                                listener.onBanditsClicked(bandits.getBanditsId(), bandits.getType());
                            }
                        } else if (model.isSeaAccess()) {
                            if (warshipWithoutInvestments.compareTo(BigDecimal.ZERO) != 0) {
                                listener.onBanditsClicked(bandits.getBanditsId(), bandits.getType());
                            } else {
                                GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                                        .mes(R.string.no_have_warships)
                                        .no(R.string.war_end_dialog_btn_title_dismiss)
                                        .yes(R.string.countries_go)
                                        .confirm(StorageListener.put(() -> {
                                            GameEngineController.getContext().startActivity(
                                                    new Intent(GameEngineController.getContext(), DraftActivity.class));
                                            if (!(GameEngineController.getContext() instanceof MainActivity)) {
                                                ((BaseActivity) GameEngineController.getContext()).finish();
                                            }
                                        })).get());
                            }
                        } else {
                            // info sea access warning
                            GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                                    .mes(R.string.countries_sea_access)
                                    .get());
                        }
                    }
                }
            }
        }

        if (!clicked) {
            // Spears use the same key format as flagpoles, but the dialog choice differs: ACTIVE
            // opens the single dialog, RETURN and defences the multiple one.
            for (Map.Entry<String, SpriteIsRender> stringSpriteIsRenderEntry : new HashMap<>(spearsSprites).entrySet()) {
                if (stringSpriteIsRenderEntry.getValue().getBoundingRectangle().contains(vector3.x, vector3.y)) {
                    clicked = true;
                    int ix = stringSpriteIsRenderEntry.getKey().indexOf("_");
                    MovementType movementType = MovementType.valueOf(stringSpriteIsRenderEntry.getKey().substring(0, ix));
                    String id = stringSpriteIsRenderEntry.getKey().substring(ix + 1);
                    Bundle bundle = new BundleUtil().id(Integer.valueOf(id)).get();
                    if (movementType.equals(MovementType.ACTIVE)) {
                        bundle.putString("type", MovementType.ACTIVE.toString());
                        bundle.putString("dialog", "single");
                    } else if (movementType.equals(MovementType.RETURN)) {
                        bundle.putString("type", MovementType.RETURN.toString());
                        bundle.putString("dialog", "multiple");
                    } else {
                        bundle.putString("type", MovementType.DEFENCES.toString());
                        bundle.putString("dialog", "multiple");
                    }

                    GameEngineController.onEvent(EventType.MOVEMENT, bundle);
                    break;
                }
            }
        }

        if (!clicked) {
            // clicked is set before testing, so this pass runs on every tap that reached it,
            // whether or not something is hit.
            clicked = true;
            // relation shield click
            if (mapRenderer.currentFilter == MapFilterType.RELATIONS) {
                for (Map.Entry<String, RelationOnMap> stringSpriteIsRenderEntry : mapRenderer.relations.entrySet()) {
                    if (stringSpriteIsRenderEntry.getValue().getRectangle() == null) {
                        continue;
                    }

                    if (stringSpriteIsRenderEntry.getValue().getRectangle().contains(vector3.x, vector3.y)) {
                        Country country = CountriesController.getInstance().getCountryById(stringSpriteIsRenderEntry.getValue().getCountryId());
                        if (country != null) {
                            listener.onCountryClicked(country.getId());
                            isRelation = true;
                        }
                        break;
                    }
                }
            }

            // colony or country click
            if (!isRelation) {
                // Reached when no shield handled the tap; polygons are tested in map order and the
                // loop stops at the first hit that is not skipped.
                for (Map.Entry<String, Polygon> country : polygons.entrySet()) {
                    if (country.getValue().contains(vector3.x, vector3.y)) {
                        clicked = true;
                        isRelation = false;

                        boolean isGeneralCountry = false;
                        int countryId;
                        // "!012" gives colony id 12; "012" gives country id 12.
                        if (country.getKey().contains("!")) {
                            countryId = Integer.valueOf(country.getKey().substring(2));
                        } else {
                            countryId = Integer.valueOf(country.getKey().substring(1));
                            isGeneralCountry = true;
                        }

                        // countries 101 and 102 are skipped
                        if (isGeneralCountry && (countryId == 101 || countryId == 102)) {
                            continue;
                        }

                        // touch country
                        if (countryId == playerCountryId && isGeneralCountry) {
                            // main country
                            GameEngineController.onEvent(EventType.PLAYER_COUNTRY_INFO, null);
                        } else if (isGeneralCountry) {
                            // other country

                            for (Map.Entry<String, CountryOnGdx> countryOnGdxEntry : countryOnGdxHashMap.entrySet()) {
                                if (!countryOnGdxEntry.getValue().isAnnexed() && countryOnGdxEntry.getValue().getMapId().equals(country.getKey())) {
                                    listener.onCountryClicked(countryId);
                                } else if (countryOnGdxEntry.getValue().isAnnexed() && countryOnGdxEntry.getValue().getMapId().equals(country.getKey())
                                        && countryOnGdxEntry.getValue().getAnnexedById() != playerCountryId) {
                                    listener.onCountryClicked(countryOnGdxEntry.getValue().getAnnexedById());
                                } else if (countryOnGdxEntry.getValue().isAnnexed() && countryOnGdxEntry.getValue().getMapId().equals(country.getKey())
                                        && countryOnGdxEntry.getValue().getAnnexedById() == playerCountryId) {
                                    GameEngineController.onEvent(EventType.ANNEXED_COUNTRY, new BundleUtil().id(countryOnGdxEntry.getValue().getCountryId()).get());
                                }
                            }
                        } else {
                            // A colonized colony held by the player raises CAPTURED_COLONY, one
                            // held by another country reports that owner, and a free colony
                            // reports its own number.
                            CountryOnGdx colony = countryOnGdxHashMap.get(country.getKey());
                            if (colony != null) {
                                if (colony.isColonized() && (colony.getAnnexedById() == playerCountryId)) {
                                    // you captured his colony
                                    GameEngineController.onEvent(EventType.CAPTURED_COLONY, new BundleUtil().id(colony.getCountryId()).get());
                                } else if (colony.isColonized()) {
                                    // annexed colony of another country
                                    listener.onCountryClicked(colony.getAnnexedById());
                                } else {
                                    // colony click
                                    listener.onColonyClicked(countryId);
                                }
                            }

                        }
                        break;
                    }
                }
            }

            // Cleared so the next tap tests polygons again.
            isRelation = false;

        }

        // Redraws at once so the change shows before the click timer starts.
        render();

        TimerController.getInstance().startGdxClick();

        return false;
    }

    /**
     * Draws an outside border in the player's colour and refreshes the flags of the countries
     * around it. It is synchronized because notify() may only be called while holding this
     * object's monitor, and it wakes one thread waiting on it.
     */
    private synchronized void drawBorderOutsideOnMap(final BorderOnMap border, final String key) {
        border.setVisible(true);
        SpriteIsRender rect = getSpriteTexture(key);
        rect.setPlayerColor();
        rect.setPosition(border.getX(), border.getY());
        mapRenderer.borderS.put(key, rect);

        redrawFlagsOfClosestCountries(key);

        notify();
    }

    // redraw flags after border change
    private synchronized void redrawFlagsOfClosestCountries(String bordersId) {
        String mapId = bordersId.substring(0, bordersId.indexOf("_"));
        List<String> frindAndMyBordersIds = countryAllBorders.get(mapId);

        if (frindAndMyBordersIds == null) {
            return;
        }

        for (int i = 0; i < frindAndMyBordersIds.size(); i++) {
            String bordenId = frindAndMyBordersIds.get(i);
            int indexOfDash = bordenId.indexOf("-");
            String firstCountry = bordenId.substring(0, indexOfDash);
            String secondCountry = bordenId.substring(indexOfDash + 1);

            if (!firstCountry.equals(mapId) && !firstCountry.equals(playerCountryMapId)) {
                CountryOnGdx country = countryOnGdxHashMap.get(firstCountry);
                changeFlagOfAnnexedCountry(country);
            } else if (!secondCountry.equals(playerCountryMapId)) {
                CountryOnGdx country = countryOnGdxHashMap.get(secondCountry);
                changeFlagOfAnnexedCountry(country);
            }
        }
    }

    /**
     * For each newly annexed country, updates every shared border touching it, then its outside
     * borders, then redraws bloc names and the active filter. Synchronized with restoreCountry and
     * drawNewAnnexedCountryName, so these border and name updates do not interleave.
     */
    public synchronized void annexCountry(final List<CountryOnGdx> annexedCountriesOnMap) {

        CountryOnGdx annexedColonyCountry = null;

        for (CountryOnGdx country : annexedCountriesOnMap) {
            // Blocks, in 500 ms steps, while the map is still loading, because the border sprites
            // may not exist yet.
            isLoadingStopTime("annexCountry");
            // When exactly one colony is annexed by someone other than the player, its name is
            // handled by drawRestoredCountryName after the loop instead of a fresh group drawing.
            if (annexedCountriesOnMap.size() == 1 && country.isThisColony() && country.getAnnexedById() != playerCountryId) {
                annexedColonyCountry = country;
            }
            String mapId = country.getMapId();
            // Owner map id, e.g. annexedById 7 becomes "07", compared with border sides in map-id
            // form.
            String getAnnexedById = "0" + country.getAnnexedById();

            for (Map.Entry<String, BorderOnMap> borderEntry : bordersOnMap.entrySet()) {
                final String borderId = borderEntry.getKey();

                int indexOfDash = borderId.indexOf("-");
                String firstCountry = borderId.substring(0, indexOfDash);
                String secondCountry = borderId.substring(indexOfDash + 1);

                CountryOnGdx country1 = countryOnGdxHashMap.get(firstCountry);
                CountryOnGdx country2 = countryOnGdxHashMap.get(secondCountry);

                if (country1 == null || country2 == null) {
                    continue;
                }

                // obtaining information for blocking or deleting borders
                boolean getAnnexedByIdToCountryId = getAnnexedById.equals(firstCountry) && mapId.equals(secondCountry);
                boolean countryIdToGetAnnexedByIdId = getAnnexedById.equals(secondCountry) && mapId.equals(firstCountry);
                boolean anotherToGetAnnexedByIdId = mapId.equals(firstCountry) && country2.isAnnexed()
                        && ("0" + country2.getAnnexedById()).equals(getAnnexedById);
                boolean getAnnexedByIdToAnother = mapId.equals(secondCountry) && country1.isAnnexed()
                        && ("0" + country1.getAnnexedById()).equals(getAnnexedById);
                boolean changeCountryToPlayerFirst = mapId.equals(firstCountry) && (!country2.isAnnexed() || !("0" + country2.getAnnexedById()).equals(getAnnexedById));
                boolean changeCountryToPlayerSecond = mapId.equals(secondCountry) && (!country1.isAnnexed() || !("0" + country1.getAnnexedById()).equals(getAnnexedById));
                boolean annexFirstToPlayer = country1.isAnnexed() && country1.getAnnexedById() == playerCountryId;
                boolean annexSecondToPlayer = country2.isAnnexed() && country2.getAnnexedById() == playerCountryId;

                // Inside the bloc the border is hidden through alpha and isNoRender, marked
                // invisible and updated, and reported so the saved state matches. A colonized
                // colony also gets its flag replaced.
                if (getAnnexedByIdToCountryId || countryIdToGetAnnexedByIdId || anotherToGetAnnexedByIdId || getAnnexedByIdToAnother) {

                    listener.onLog(0, "GdxMap add borders ANNEXED: Country 1 mapId: "
                            + firstCountry + "Country 2 mapId: " + secondCountry);

                    // hide annexed border
                    if (country.isColonized()) {
                        // stub -> flag
                        changeFlagOfAnnexedCountry(country);
                    }
                    final SpriteIsRender border = mapRenderer.borderS.get(borderId);
                    BorderOnMap borderOnMap = bordersOnMap.get(borderId);
                    if (border != null && borderOnMap != null) {
                        border.isNoRender = true;
                        border.setAlpha(0.0f);

                        // redraw existing borders
                        listener.onLog(0, "GdxMap borderOnMap annexCountry sprite name = "
                                + borderOnMap.getName() + " hidden!");

                        borderOnMap.setVisible(false);
                        borderOnMap.setUpdated(true);
                    }
                    listener.borderOnMapUpdated(borderOnMap);

                }
                // changing color
                else if ((changeCountryToPlayerFirst && annexFirstToPlayer) || (changeCountryToPlayerSecond && annexSecondToPlayer)) {

                    // stub -> flag
                    if (country.isColonized()) {
                        changeFlagOfAnnexedCountry(country);
                    }

                    final SpriteIsRender border = mapRenderer.borderS.get(borderId);
                    BorderOnMap borderOnMap = bordersOnMap.get(borderId);
                    if (border != null && borderOnMap != null) {
                        border.isNoRender = false;
                        border.setPlayerColor();
                        borderOnMap.setType(1);
                        borderOnMap.setUpdated(true);
                        listener.borderOnMapUpdated(borderOnMap);
                    }
                }
                // showing and recoloring the borders of an annexed colony
                else if (country.isThisColony() && (changeCountryToPlayerFirst || changeCountryToPlayerSecond)) {

                    final SpriteIsRender border = mapRenderer.borderS.get(borderId);
                    BorderOnMap borderOnMap = bordersOnMap.get(borderId);
                    if (border != null && borderOnMap != null) {
                        border.isNoRender = false;
                        if (changeCountryToPlayerFirst && (secondCountry.equals(playerCountryMapId) || country2.getAnnexedById() == playerCountryId)
                                || changeCountryToPlayerSecond && (firstCountry.equals(playerCountryMapId) || country1.getAnnexedById() == playerCountryId)) {
                            border.setPlayerColor();
                            borderOnMap.setType(1);
                        } else {
                            border.setDefaultColor();
                            borderOnMap.setType(0);
                        }
                        borderOnMap.setVisible(true);
                        borderOnMap.setUpdated(true);
                        listener.borderOnMapUpdated(borderOnMap);
                    }
                }
            }

            // external borders
            for (Map.Entry<String, BorderOnMap> borderOnMapEntry : bordersOutsideOnMap.entrySet()) {
                final String key = borderOnMapEntry.getKey();
                final String countryMapId = key.substring(0, key.indexOf("_"));

                if (country.getMapId().equals(countryMapId) && getAnnexedById.equals(playerCountryMapId)) {

                    // stub -> flag
                    if (country.isColonized()) {
                        changeFlagOfAnnexedCountry(country);
                    }

                    // Posted because drawBorderOutsideOnMap creates a sprite, which needs the
                    // render thread.
                    Gdx.app.postRunnable(() -> {
                        if (!mapRenderer.borderS.containsKey(key)) {
                            drawBorderOutsideOnMap(borderOnMapEntry.getValue(), key);
                        }
                        SpriteIsRender border = mapRenderer.borderS.get(key);
                        if (border == null) {
                            return;
                        }
                        BorderOnMap border1 = bordersOutsideOnMap.get(key);
                        border.isNoRender = false;
                        border.setPlayerColor();
                        listener.onLog(0, "GdxMap borderOnMap annexCountry sprite name = "
                                + border1.getName() + " hidden!");
                        border1.setType(1);
                        border1.setUpdated(true);
                        listener.borderOnMapUpdated(border1);
                    });
                } else if (country.isThisColony() && country.getMapId().equals(countryMapId) && mapRenderer.borderS.containsKey(key)) {
                    final SpriteIsRender border = mapRenderer.borderS.get(key);
                    if (border == null) {
                        return;
                    }
                    BorderOnMap border1 = bordersOutsideOnMap.get(key);
                    border.isNoRender = true;
                    border.setDefaultColor();
                    border1.setType(0);
                    border1.setUpdated(true);
                    listener.borderOnMapUpdated(border1);
                }
            }
        }

        // Normally all annexed countries are regrouped on the render thread. The lone colony taken
        // by another owner first leaves its old group and is then drawn as a new member.
        if (annexedColonyCountry == null) {
            Gdx.app.postRunnable(() -> drawNewAnnexedCountryName(annexedCountriesOnMap));
        } else {
            drawRestoredCountryName(annexedColonyCountry, true);
        }

        // filter update
        if (mapRenderer != null) {
            switch (mapRenderer.currentFilter) {
                case RELATIONS:
                    applyRelationsFilter();
                    isRelation = false;
                    break;
                case RESOURCES:
                    applyResourcesFilter();
                    isRelation = false;
                    break;
                case LANDSCAPE:
                    break;
            }
        }
    }

    /**
     * Undoes annexCountry for one country. Borders between it and countries annexed by the id in
     * its annexedById are shown again, and its other shared borders are recoloured. Its outside
     * borders are hidden, then its name and the current filter are refreshed.
     */
    public synchronized void restoreCountry(CountryOnGdx country) {
        isLoadingStopTime("restoreCountry");

        String mapId = country.getMapId();
        // Uses the annexedById value the country holds when this is called.
        String getAnnexedById = "0" + country.getAnnexedById();

        for (Map.Entry<String, BorderOnMap> border : bordersOnMap.entrySet()) {
            final String key = border.getKey();

            int indexOfDash = key.indexOf("-");
            String firstCountry = key.substring(0, indexOfDash);
            String secondCountry = key.substring(indexOfDash + 1);

            CountryOnGdx country1 = countryOnGdxHashMap.get(firstCountry);
            CountryOnGdx country2 = countryOnGdxHashMap.get(secondCountry);

            if (country1 == null || country2 == null) {
                continue;
            }

            // obtaining information for showing or adding borders
            boolean anotherToGetAnnexedByIdId = mapId.equals(firstCountry) && country2.isAnnexed()
                    && ("0" + country2.getAnnexedById()).equals(getAnnexedById);
            boolean getAnnexedByIdToAnother = mapId.equals(secondCountry) && country1.isAnnexed()
                    && ("0" + country1.getAnnexedById()).equals(getAnnexedById);
            boolean changeCountryToPlayerFirst = mapId.equals(firstCountry) && (!country2.isAnnexed() || !("0" + country2.getAnnexedById()).equals(getAnnexedById));
            boolean changeCountryToPlayerSecond = mapId.equals(secondCountry) && (!country1.isAnnexed() || !("0" + country1.getAnnexedById()).equals(getAnnexedById));

            // showing borders
            if (anotherToGetAnnexedByIdId || getAnnexedByIdToAnother) {

                listener.onLog(0, "GdxMap add borders RELEASED: Country 1 mapId: " + firstCountry
                        + "Country 2 mapId: " + secondCountry);

                final SpriteIsRender tempBorder = mapRenderer.borderS.get(key);
                if (tempBorder != null) {
                    tempBorder.isNoRender = false;
                    tempBorder.setAlpha(1.0f);

                    listener.onLog(0, "GdxMap borderOnMap releaseCountry sprite name = "
                            + key + " showed!");
                }
            }
            // change color
            else if (changeCountryToPlayerFirst || changeCountryToPlayerSecond) {

                final SpriteIsRender borderSprite = mapRenderer.borderS.get(key);
                if (borderSprite != null) {
                    borderSprite.isNoRender = false;
                    if (changeCountryToPlayerFirst && (secondCountry.equals(playerCountryMapId) || country2.getAnnexedById() == playerCountryId)
                            || changeCountryToPlayerSecond && (firstCountry.equals(playerCountryMapId) || country1.getAnnexedById() == playerCountryId)) {
                        borderSprite.setPlayerColor();
                    } else {
                        borderSprite.setDefaultColor();
                    }

                    listener.onLog(0, "GdxMap borderOnMap releaseCountry sprite name = "
                            + key + " showed!");
                }
            }
        }

        // external borders
        for (Map.Entry<String, BorderOnMap> borderOnMapEntry : bordersOutsideOnMap.entrySet()) {
            String key = borderOnMapEntry.getKey();
            String curKey = key.substring(0, key.indexOf("_"));

            if (mapId.equals(curKey)) {

                final SpriteIsRender localBorder = mapRenderer.borderS.get(key);
                if (localBorder != null) {
                    localBorder.isNoRender = true;
                    localBorder.setDefaultColor();
                }

            }
        }

        drawRestoredCountryName(country, false);

        // Filter update
        switch (mapRenderer.currentFilter) {
            case RELATIONS:
                applyRelationsFilter();
                isRelation = false;
                break;
            case RESOURCES:
                applyResourcesFilter();
                isRelation = false;
                break;
            case LANDSCAPE:
                break;
        }

    }

    /**
     * Removes the saved group containing the country from the static sets, from MapController and
     * from the caches, and hides its name sprite. It then redraws on the render thread: the
     * country as a new annex (drawNew) or with its own flag and name, and the group's other
     * members either as one plain name or as a new set of groups.
     */
    private void drawRestoredCountryName(CountryOnGdx country, boolean drawNew) {
        List<CountryOnGdx> annexedTempCountryList = new ArrayList<>();
        String existingAnnexedCountryKey = "";

        for (String annexedId : annexedCountriesIds) {
            // Group keys wrap each member id in dashes, so "-012-" matches only country "012" and
            // not "0120". Only the first matching group is used.
            if (annexedId.contains("-" + country.getMapId() + "-")) {
                existingAnnexedCountryKey = annexedId;
                // Skips the dot and the character after it to reach the member ids, which are then
                // split on '-'.
                String idOfCountriesString = annexedId.substring(annexedId.lastIndexOf(".") + 2);
                String[] ids = idOfCountriesString.split("-");
                for (String id : ids) {
                    if (!id.equals(country.getMapId())) {
                        annexedTempCountryList.add(countryOnGdxHashMap.get(id));
                    }
                }
                break;
            }
        }
        if (!existingAnnexedCountryKey.equals("")) {
            annexedCountriesIds.remove(existingAnnexedCountryKey);
            annexedCountriesLines.remove(existingAnnexedCountryKey);
            MapController.getInstance().deleteMapNameGroup(existingAnnexedCountryKey);
            if (countryNameSprites.containsKey(existingAnnexedCountryKey)) {
                countryNameSprites.get(existingAnnexedCountryKey).setAlpha(0f);
            }
            pixmapCountryList.remove(existingAnnexedCountryKey);
        }

        Gdx.app.postRunnable(() -> {
            if (drawNew) {
                List<CountryOnGdx> countryList = new ArrayList<>();
                countryList.add(country);
                drawNewAnnexedCountryName(countryList);

            } else {
                changeFlagOfAnnexedCountry(country);
                drawCountryName(country, null, null);
            }


            // A single leftover country that is no longer annexed gets its plain name back, and
            // the forced rebuild flag is cleared. Two or more leftovers, or one still annexed, are
            // regrouped.
            if (annexedTempCountryList.size() == 1 && !annexedTempCountryList.get(0).isAnnexed()) {
                drawCountryName(annexedTempCountryList.get(0), null, null);
                isAnnexedCountriesUpdated = false;
            } else if (annexedTempCountryList.size() > 0) {
                groupAndDrawCountriesWithCommonBorders(annexedTempCountryList);
            }
        });
    }

    // stop thread while loading
    private synchronized void isLoadingStopTime(String methodName) {
        while (isLoading()) {
            listener.onLog(0, "GdxMap -> " + methodName + "() Map is loading, wait 500");
            sleep(500);
        }
    }

    /**
     * Does nothing before create() or when the filter is unchanged. LANDSCAPE only switches the
     * mode; RELATIONS and RESOURCES also update the overlay sprites.
     */
    public void changeFilter(MapFilterType newFilterType) {
        if (mapRenderer == null) {
            return;
        }

        if (newFilterType != mapRenderer.currentFilter) {
            switch (newFilterType) {
                case LANDSCAPE:
                    mapRenderer.currentFilter = MapFilterType.LANDSCAPE;

                    break;
                case RELATIONS:
                    mapRenderer.currentFilter = MapFilterType.RELATIONS;

                    applyRelationsFilter();
                    isRelation = false;
                    break;
                case RESOURCES:
                    mapRenderer.currentFilter = MapFilterType.RESOURCES;

                    applyResourcesFilter();
                    isRelation = false;
                    break;
            }
        }
    }

    /**
     * Annexed countries have their shield and label hidden; every other country except colonies
     * and barbarians gets its current relation drawn.
     */
    private void applyRelationsFilter() {
        for (Map.Entry<String, CountryOnGdx> country : countryOnGdxHashMap.entrySet()) {
            CountryOnGdx cur = country.getValue();

            if (cur.isThisColony() || cur.isBarbarian()) {
                continue;
            }

            if (cur.isAnnexed()) {
                SpriteIsRender shield = mapRenderer.shieldsS.get(cur.getMapId());
                if (shield != null) {
                    shield.isNoRender = true;
                }

                RelationOnMap relation = mapRenderer.relations.get(cur.getMapId());
                if (relation != null) {
                    relation.isNoRender = true;
                }
            } else {
                drawRelation(cur);
            }
        }
    }

    /**
     * Countries unknown to CountriesController are skipped. Otherwise the relation is rounded down
     * and both sprites are shown only if they exist.
     */
    private void drawRelation(CountryOnGdx cur) {
        Country country = GameEngineController.getInstance().getCountriesController().getCountryById(cur.getCountryId());
        if (country == null) {
            return;
        }

        double relation = Math.floor(country.getRelationship());

        SpriteIsRender shield = mapRenderer.shieldsS.get(cur.getMapId());
        RelationOnMap relationOnMap = mapRenderer.relations.get(cur.getMapId());

        if (shield != null && relationOnMap != null) {
            updateRelation(cur.getMapId(), relation);

            shield.isNoRender = false;
            relationOnMap.isNoRender = false;
        }
    }

    /**
     * A resource on a colony ("!" in the territory id) stays hidden until that colony is
     * colonized. Others are shown; for example, "!012" not colonized is hidden and "012" is shown.
     * Resources without a sprite or a territory entry are skipped.
     */
    private void applyResourcesFilter() {
        for (ResourceOnMap resource : resourcesOnMap) {
            SpriteIsRender sprite = mapRenderer.resource.get(resource.fullName);
            CountryOnGdx country = countryOnGdxHashMap.get(resource.territoryId);

            if (sprite == null || country == null) {
                continue;
            }

            sprite.isNoRender = resource.territoryId.contains("!") && !country.isColonized();
        }
    }

    /**
     * Changes the shield icon to the relation type and the label text to the relation as a whole
     * number. For annexed or unknown countries, or when a sprite or icon is missing, nothing
     * changes.
     */
    public void updateRelation(String mapId, double relation) {
        CountryOnGdx country = countryOnGdxHashMap.get(mapId);

        if (country == null || country.isAnnexed()) {
            return;
        }

        SpriteIsRender shield = mapRenderer.shieldsS.get(country.getMapId());
        RelationOnMap relationOnMap = mapRenderer.relations.get(country.getMapId());
        RelationType relationType = DiplomacyController.getInstance().getRelationByRelationLevel(relation);

        TextureRegion flag = textureRegionList.get(String.valueOf(relationType));
        if (shield == null || relationOnMap == null || flag == null) {
            return;
        }

        shield.setRegion(flag);

        String relationFlagValue = "";
        // Values above 99 show as 100 and others are rounded down: 99.4 shows "99", 99.7 shows
        // "100". If the text is unchanged the label is left where it is.
        if (relation > 99.0) {
            relation = 100;
        } else {
            relation = Math.floor(relation);
        }

        relationFlagValue = String.valueOf((int) relation);

        if (relationFlagValue.equals(relationOnMap.relationLevel)) {
            return;
        }

        relationOnMap.relationLevel = relationFlagValue;
        // Shorter text moves right so it stays centred on the shield: 3 characters add 7, 2 add 12
        // and 1 adds 20, all 48 above the country point. Text of any other length keeps its old
        // position.
        switch (relationOnMap.relationLevel.length()) {
            case 3:
                relationOnMap.setPosition(country.getX() - shield.getWidth() / 2 + 7f, country.getY() + 48f);
                break;
            case 2:
                relationOnMap.setPosition(country.getX() - shield.getWidth() / 2 + 12f, country.getY() + 48f);
                break;
            case 1:
                relationOnMap.setPosition(country.getX() - shield.getWidth() / 2 + 20f, country.getY() + 48f);
                break;
        }
    }

    // Annexed Countries Names

    private boolean checkChangesInAnnexedCountries(HashMap<String, CountryOnGdx> annexedCountriesOnMap) {
        if (annexedCountriesIds.size() == 0 && annexedCountriesOnMap.size() == 0) {
            return false;
        }

        if (checkIfLessAnnexedCountries(annexedCountriesOnMap)) {
            return true;
        }

        for (Map.Entry<String, CountryOnGdx> entry : annexedCountriesOnMap.entrySet()) {
            String mapId = "-" + entry.getValue().getMapId() + "-";
            String getAnnexedById = "";
            boolean isAnnexed = false;
            if (entry.getValue().isAnnexed()) {
                getAnnexedById = "0" + entry.getValue().getAnnexedById();
                isAnnexed = true;
            }

            boolean isCountryAnnexed = true;
            for (String key : annexedCountriesIds) {
                if ((!key.contains(getAnnexedById + ".") && isAnnexed) || !key.contains(mapId)) {
                    continue;
                }
                isCountryAnnexed = false;
            }

            if (isCountryAnnexed) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts the member ids across all saved keys; for example, if they list 5 ids and only 4
     * countries take part in annexations now, the groups are stale.
     */
    private boolean checkIfLessAnnexedCountries(HashMap<String, CountryOnGdx> annexedCountriesOnMap) {
        boolean canCheckChanges = false;
        int countryCount = 0;

        for (String key : annexedCountriesIds) {
            String idOfCountriesString = key.substring(key.lastIndexOf(".") + 2);
            String[] ids = idOfCountriesString.split("-");
            countryCount += ids.length;
        }

        if (annexedCountriesOnMap.size() < countryCount) {
            canCheckChanges = true;
        }

        return canCheckChanges;
    }

    /**
     * A leading '-' is dropped first so split gives no empty first item; String.split already
     * drops trailing empty items, so "-012-013" gives {"012", "013"}.
     */
    private Set<String> splitCountryIds(String firstIds) {
        if (firstIds.charAt(0) == '-') {
            firstIds = firstIds.substring(1);
        }
        String[] incomingIds = firstIds.split("-");
        return new HashSet<>(Arrays.asList(incomingIds));
    }

    /**
     * Each saved key starts with the owner map id before its first dot; that owner's name is drawn
     * along the saved line on the render thread.
     */
    private void drawSavedAnnexedCountryGroups() {
        for (String key : annexedCountriesIds) {
            Vector2[] points = annexedCountriesLines.get(key);
            String mapId = key.split("\\.")[0];
            CountryOnGdx country = countryOnGdxHashMap.get(mapId);
            Gdx.app.postRunnable(() -> drawCountryName(country, points, key));
        }
    }

    /**
     * Builds one group per country, holding that country plus the later countries in the list that
     * connect to it across a bloc border. It then merges overlapping groups, joins them with
     * groups already on the map, and draws the owner's name once per remaining group.
     */
    private void groupAndDrawCountriesWithCommonBorders(List<CountryOnGdx> annexedCountriesOnMap) {
        Map<String, CountryConnectionLinesModel> countryGroups = new LinkedHashMap<>();
        CountryOnGdx parentCountry = null;
        // The owner is the one that annexed the first country, else the one that annexed the
        // second, else the first country itself.
        if (annexedCountriesOnMap.get(0).isAnnexed()) {
            parentCountry = countryOnGdxHashMap.get("0" + annexedCountriesOnMap.get(0).getAnnexedById());
        } else if (annexedCountriesOnMap.size() > 1 && annexedCountriesOnMap.get(1).isAnnexed()) {
            parentCountry = countryOnGdxHashMap.get("0" + annexedCountriesOnMap.get(1).getAnnexedById());
        } else {
            parentCountry = countryOnGdxHashMap.get(String.valueOf(annexedCountriesOnMap.get(0).getMapId()));
        }
        for (CountryOnGdx annexedCountryOnMap : annexedCountriesOnMap) {
            CountryConnectionLinesModel newGroup = new CountryConnectionLinesModel();
            // Only countries after the current one in the list are checked, so each pair is tested
            // once.
            boolean foundFirstCountry = false;
            String borderLine = annexedCountryOnMap.getMapId();
            newGroup.addCountry(borderLine);
            for (CountryOnGdx friendOnMap : annexedCountriesOnMap) {
                String secondCountryForCheck = friendOnMap.getMapId();
                if (annexedCountryOnMap.getMapId().equals(friendOnMap.getMapId())) {
                    foundFirstCountry = true;
                    continue;
                }
                if (!foundFirstCountry) {
                    continue;
                }
                if (checkCountriesForConnection(secondCountryForCheck, borderLine, parentCountry.getMapId())) {
                    newGroup.addCountry(secondCountryForCheck);
                }
            }
            countryGroups.put(borderLine, newGroup);
        }
        // The LinkedHashMap keeps list order, and mergeGroups depends on it to merge a group only
        // into a later one.
        mergeGroups(countryGroups);
        compareCountryGroupWithOldGroups(countryGroups, parentCountry);
        if (countryGroups.size() == 0) {
            return; // если все группы были объединенны
        }
        addConnectingLines(countryGroups);
        drawCountryGroupNames(countryGroups, parentCountry);
    }

    /**
     * Each group is merged into the first later group whose key, or whose id string, contains one
     * of its countries, taking its countries and lines along. The merged group is then removed
     * through the outer iterator, so at most one merge happens per group per pass.
     */
    private void mergeGroups(Map<String, CountryConnectionLinesModel> countryGroups) {
        if (countryGroups.size() < 2) {
            return;
        }
        Iterator<Map.Entry<String, CountryConnectionLinesModel>> iterator = countryGroups.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CountryConnectionLinesModel> currentGroup = iterator.next();
            boolean foundFirstGroup = false;
            boolean groupMerged = false;
            for (Map.Entry<String, CountryConnectionLinesModel> searchingGroup : countryGroups.entrySet()) {
                if (currentGroup.getKey().equals(searchingGroup.getKey())) {
                    foundFirstGroup = true;
                    continue;
                }
                if (!foundFirstGroup) {
                    continue;
                }

                for (String currentGroupCountry : currentGroup.getValue().getCountries()) {
                    if (searchingGroup.getKey().equals(currentGroupCountry)) { // если первая страна поисковой группы совпадает с какой либо из текущей
                        searchingGroup.getValue().addCounties(currentGroup.getValue().getCountries());
                        searchingGroup.getValue().addLines(currentGroup.getValue().getLines());
                        groupMerged = true;
                        break;
                    }
                    if (searchingGroup.getValue().getCountryIdsFromList().contains("-" + currentGroupCountry + "-")) { // если страна текущей группы входит в поисковую группу
                        searchingGroup.getValue().addCounties(currentGroup.getValue().getCountries());
                        searchingGroup.getValue().addLines(currentGroup.getValue().getLines());
                        groupMerged = true;
                        break;
                    }
                }

                if (groupMerged) {
                    break;
                }
            }
            if (groupMerged) {
                iterator.remove();
            }
        }

    }

    /**
     * Runs only after the first load and when groups are saved. A saved group is joined with a new
     * one when a new member connects to a saved member. Both groups' ids are collected, the new
     * group is dropped, and the saved one is deleted with its name. The collected countries are
     * regrouped in one pass, which may repeat the check.
     */
    private void compareCountryGroupWithOldGroups(Map<String, CountryConnectionLinesModel> newCountryGroups, CountryOnGdx parentCountry) {
        if (annexedCountriesIds.size() == 0 || !countriesLoaded) {
            return;
        }
        Set<String> countries = new HashSet<>();
        Set<String> linesForRemove = new HashSet<>();
        Set<String> keysForRemove = new HashSet<>();

        for (String key : annexedCountriesIds) {
            String idOfCountriesString = key.substring(key.lastIndexOf(".") + 2);
            String[] ids = idOfCountriesString.split("-");

            Set<String> matches = new HashSet<>();
            Set<String> countriesKeysForRemove = new HashSet<>();

            countryIdLoop:
            for (String id : ids) {
                // "!012" gives 12 marked as a colony, "012" gives 12 as a country; the colony mark
                // changes how the continent is worked out.
                int countryId = Integer.valueOf(id.contains("!") ? id.substring(2) : id.substring(1));
                boolean isIniou = id.contains("!");
                for (Map.Entry<String, CountryConnectionLinesModel> newGroup : newCountryGroups.entrySet()) {
                    if (countriesKeysForRemove.contains(newGroup.getKey())) {
                        continue;
                    }
                    for (String newGroupCountry : newGroup.getValue().getCountries()) {
                        int newGroupCountryId;
                        if (newGroupCountry.contains("!")) {
                            newGroupCountryId = Integer.valueOf(newGroupCountry.substring(2));
                        } else {
                            newGroupCountryId = Integer.valueOf(newGroupCountry.substring(1));
                        }
                        boolean isNewIniou = newGroupCountry.contains("!");
                        // Members on different continents are never joined: the first such pair
                        // ends the check of the whole saved group.
                        if (getCountryContinent(countryId, isIniou) != getCountryContinent(newGroupCountryId, isNewIniou)) {
                            break countryIdLoop; // переходим к следующей группе другого континента
                        }

                        boolean checkResult = checkCountriesForConnection(newGroupCountry, id, parentCountry.getMapId());
                        if (checkResult) {
                            matches.addAll(splitCountryIds(idOfCountriesString));
                            matches.addAll(splitCountryIds(newGroup.getValue().getCountryIdsFromList()));
                            linesForRemove.add(idOfCountriesString);
                            keysForRemove.add(newGroup.getKey());
                            countriesKeysForRemove.add(newGroup.getKey());
                            break;
                        }
                    }
                }
            }
            countries.addAll(matches);

        }

        for (String keyI : keysForRemove) {
            newCountryGroups.remove(keyI);
        }
        for (String keyI : linesForRemove) {
            // Rebuilds the saved key from the current owner, a dot, the '-' that was skipped when
            // reading, and the id list; keys of other owners are not touched.
            String oldKey = parentCountry.getMapId() + ".-" + keyI;
            annexedCountriesIds.remove(oldKey);
            annexedCountriesLines.remove(oldKey);
            MapController.getInstance().deleteMapNameGroup(oldKey);
            pixmapCountryList.remove(oldKey); // убираем старое название если страны можно объедеиить в одну группу
            if (countryNameSprites.containsKey(oldKey)) {
                countryNameSprites.get(oldKey).setAlpha(0f); // убираем текущее название
            }
        }

        if (countries.size() != 0) { //если появились новые соединения между группами
            List<CountryOnGdx> countryList = new ArrayList<>();
            for (String key : countries) {
                countryList.add(countryOnGdxHashMap.get(key));
            }
            isAnnexedCountriesUpdated = true;
            groupAndDrawCountriesWithCommonBorders(countryList);
        }
    }

    /**
     * Reads the connection lines, stored under "A-B" in either order, and adds the lines for each
     * pair in a group to that group. A malformed entry is logged and skipped.
     */
    private void addConnectingLines(Map<String, CountryConnectionLinesModel> countryGroups) {
        JSONParserForMapConnectionLines jsonParserForMapConnectionLines = new JSONParserForMapConnectionLines();
        JSONObject connectionLines = jsonParserForMapConnectionLines.getConnectionLines();

        for (Map.Entry<String, CountryConnectionLinesModel> group : countryGroups.entrySet()) {
            float longestConnectionLine = 0;
            for (String country : group.getValue().getCountries()) {
                boolean foundFirstGroup = false;

                for (String countryForCheckLine : group.getValue().getCountries()) {
                    if (country.equals(countryForCheckLine)) {
                        foundFirstGroup = true;
                        continue;
                    }
                    if (!foundFirstGroup) {
                        continue;
                    }

                    JSONArray pointsJSONArray = null;
                    try {
                        if (connectionLines.has(country + "-" + countryForCheckLine)) {
                            pointsJSONArray = connectionLines.getJSONArray(country + "-" + countryForCheckLine);
                        } else if (connectionLines.has(countryForCheckLine + "-" + country)) {
                            pointsJSONArray = connectionLines.getJSONArray(countryForCheckLine + "-" + country);
                        }
                        if (pointsJSONArray != null) {
                            longestConnectionLine = group.getValue().addLinesFromJSONArray(pointsJSONArray, longestConnectionLine, group.getValue().getCountries());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }

    // Change Player Name

    public void playerChangeName() {
        // Updates the stored name. If the player owns name groups, each group name is hidden and
        // redrawn along its saved line; otherwise the plain name is hidden and redrawn. A new
        // image appears only if the cached one is removed or a refresh flag is set.
        final CountryOnGdx player = countryOnGdxHashMap.get(playerCountryMapId);
        player.setFullName(PlayerCountry.getInstance().getResByNameCountry());
        boolean mapGroupsContainsPlayer = false;

        for (Map.Entry<String, Vector2[]> linesEntry : annexedCountriesLines.entrySet()) {
            String key = linesEntry.getKey();
            final Vector2[] lineVector = linesEntry.getValue();
            if (key.contains(playerCountryMapId + ".")) {
                mapGroupsContainsPlayer = true;

                // hide the old group name
                if (countryNameSprites.containsKey(linesEntry.getKey())) {
                    countryNameSprites.get(linesEntry.getKey()).setAlpha(0f);
                }

                Gdx.app.postRunnable(() -> drawCountryName(player, lineVector, linesEntry.getKey()));

            }
        }
        if (!mapGroupsContainsPlayer && countryNameSprites.containsKey(player.getMapId())) {
            // hide the old name
            countryNameSprites.get(player.getMapId()).setAlpha(0f);

            Gdx.app.postRunnable(() -> drawCountryName(player, null, null));
        }
    }

    // Name Drawing
    public void nameDrawingFirstTime() {

        // Plain names are drawn at once for countries with no annexations, and colonies outside
        // annexations get none. Annexed countries and their owners are collected; saved groups are
        // reused if still valid. Otherwise they are rebuilt per owner and continent and saved
        // again.
        HashMap<String, CountryOnGdx> annexedCountriesOnMap = new HashMap<>();
        Set<String> parentCountryNames = new HashSet<>();
        for (Map.Entry<String, CountryOnGdx> rawItem : countryOnGdxHashMap.entrySet()) {
            final CountryOnGdx country = rawItem.getValue();

            if (country.isAnnexed()) {
                // CountryConstants.names is indexed by the owner id; the name is only used to pick
                // that owner's countries out of the collected map again.
                parentCountryNames.add(CountryConstants.names[country.getAnnexedById()]);
                annexedCountriesOnMap.put(country.getMapId(), country);
            } else if (country.isHasAnnexedCountries()) {
                annexedCountriesOnMap.put(country.getMapId(), country);
            } else if (!country.isThisColony()) {
                Gdx.app.postRunnable(() -> drawCountryName(country, null, null));
            }
        }

        // A language or player-name change also forces a rebuild, because the saved groups would
        // keep the old text.
        if (!checkChangesInAnnexedCountries(annexedCountriesOnMap) && !isLanguageChanged && !isPlayerCountryNameChanged) {
            drawSavedAnnexedCountryGroups();
        } else {
            annexedCountriesIds.clear();
            annexedCountriesLines.clear();
            MapController.getInstance().deleteAllMapNameGroups();
            for (String parentName : parentCountryNames) {
                // Each continent of each owner is grouped on a free task slot, and the saved
                // groups are written once all of that owner's slots are done.
                Map<Integer, List<CountryOnGdx>> map = separateCountriesByContinents(annexedCountriesOnMap, parentName, false);

                for (Map.Entry<Integer, List<CountryOnGdx>> mapEntry : map.entrySet()) {
                    isAnnexedCountriesUpdated = true;

                    runDrawingInAsyncTask(mapEntry.getValue());
                }

                while (!isAsyncFinishedNotFour()) {
                    sleep(50);
                }
                MapController.getInstance().saveAllMapNameGroups();
            }
        }
    }

    /**
     * For each group, takes the longest base line among its members. A connection line suitable
     * for that length replaces it, built from that line's "-"-separated point ids. The group key
     * becomes owner id, a dot and the member ids; key and line are stored statically, saved in
     * MapController, and the owner's name is drawn along the line.
     */
    private void drawCountryGroupNames(Map<String, CountryConnectionLinesModel> countryGroups, CountryOnGdx parentCountry) {
        getBaseDrawingPoint(parentCountry.getMapId(), null);
        for (Map.Entry<String, CountryConnectionLinesModel> group : countryGroups.entrySet()) {

            float longestConnectionLine = 0;
            Vector2[] longest = null;

            for (String country : group.getValue().getCountries()) {
                Vector2[] points = getBaseDrawingPoint(country, null);
                if (points == null) {
                    continue;
                }

                // Lengths are straight distances between the two base points; members without base
                // points are skipped.
                float currentCountryLongest = points[0].dst(points[1]);
                if (currentCountryLongest > longestConnectionLine) {
                    longestConnectionLine = currentCountryLongest;
                    longest = points;
                }
            }

            CountryConnectionLinesModel.Line longestConnectionLineFromNewList = group.getValue().getSuitableConnectionLine(longestConnectionLine);
            if (longestConnectionLineFromNewList != null) {
                String path = longestConnectionLineFromNewList.getPoints();
                String[] pointIds = path.split("-");
                longest = getBaseDrawingPoint(null, pointIds);
            }

            if (longest != null) {
                String annexedCountriesKey = parentCountry.getMapId() + "." + group.getValue().getCountryIdsFromList();
                annexedCountriesIds.add(annexedCountriesKey);
                annexedCountriesLines.put(annexedCountriesKey, longest);
                MapController.getInstance().saveMapNameGroup(annexedCountriesKey, longest);
                final Vector2[] longestFinal = longest;
                Gdx.app.postRunnable(() -> drawCountryName(parentCountry, longestFinal, annexedCountriesKey));
            }
        }
    }

    /**
     * Draws the country's name along a base line, uppercased and faded. Plain names use the map id
     * as key and group names the group key; countries without base points are skipped.
     */
    private void drawCountryName(CountryOnGdx country, Vector2[] points, final String annexedKey) {

        String mapId = country.getMapId();
        String countryName = country.getFullName().toUpperCase();
        final String key = annexedKey != null ? annexedKey : mapId;

        if (points == null) {
            points = getBaseDrawingPoint(mapId, null);
        }

        if (points == null) {
            return;
        }

        // Orders the points left to right so the text does not run upside down; this swaps them
        // inside the array it was given.
        if (points[0].x > points[1].x) {
            Vector2 temp = points[0];
            points[0] = points[1];
            points[1] = temp;
        }

        float horizontalLength = points[0].dst(points[1]);
        float angleDeg = getAngle(points[0], points[1]);

        // если слишком короткая база, рисовать смысла нет
        if (horizontalLength / countryName.length() < getSmallestSymbolWidth(locale)) {
            return;
        }

        // создаём изображение названия, если его нет или его нужно обновить
        if (pixmapCountryList.get(key) == null || isLanguageChanged || isAnnexedCountriesUpdated || isPlayerCountryNameChanged) {

            frameBuffer.begin();

            createName(countryName, mapId, points, annexedKey);

            frameBuffer.end();
        }

        Texture texture = new Texture(pixmapCountryList.get(key));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        SpriteIsRender nameSprite = new SpriteIsRender(texture);
        // The image is flipped vertically and turned about its bottom centre, first 270 degrees
        // and then by the base-line angle; the position puts that centre on the left end of the
        // line.
        nameSprite.flip(false, true);
        float xOrigin = nameSprite.getWidth() / 2f;
        nameSprite.setOrigin(xOrigin, 0);
        nameSprite.setRotation(270);
        nameSprite.setAlpha(0.55f);
        nameSprite.rotate(angleDeg);
        nameSprite.setPosition(points[0].x - xOrigin, points[0].y);
        mapRenderer.addTextSprites(nameSprite);
        countryNameSprites.put(key, nameSprite);
    }

    // Annexing
    private synchronized void drawNewAnnexedCountryName(List<CountryOnGdx> annexedCountriesOnMap) {
        //Создаем хашмап и засовываем туда присоединённые страны
        HashMap<String, CountryOnGdx> annexedGroupMap = new HashMap<>();
        // Reset to false once a saved group of an earlier country has been removed; after that,
        // later countries skip both the name removal and the group removal.
        boolean needToRemoveByChild = true;

        // удаляем флаг присоединенной колонии
        for (CountryOnGdx country : annexedCountriesOnMap) {

            // A colony that was just annexed loses its stub sprite and is marked updated.
            if (country.isThisColony()) {
                SpriteIsRender colonyStub = mapRenderer.colonyS.get(country.getMapId());
                if (colonyStub != null) {
                    colonyStub.setNoRender(true);
                    country.setStubUpdated(true);
                }
            }

            // Cached images and visible names of the country and of its new owner are dropped, so
            // they are redrawn with the new grouping.
            if (needToRemoveByChild) {
                pixmapCountryList.remove(country.getMapId()); // убираем старое название если присоединили новую страну
                if (countryNameSprites.containsKey(country.getMapId())) {
                    countryNameSprites.get(country.getMapId()).setAlpha(0f); // убираем текущее название
                }
                if (countryNameSprites.containsKey("0" + country.getAnnexedById())) {
                    countryNameSprites.get("0" + country.getAnnexedById()).setAlpha(0f); // убираем название владельца для обновления текста
                }
            }

            if (needToRemoveByChild) { // ищем дочку и удаляем ее из списка присоединенных
                Iterator<String> iterator = annexedCountriesIds.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Removes groups owned by this country (key starting with its id and a dot);
                    // for a colony, also groups that list it followed by '-'.
                    if (key.contains(country.getMapId() + ".") || (country.isThisColony() && key.contains(country.getMapId() + "-"))) {
                        if (countryNameSprites.containsKey(key)) {
                            countryNameSprites.get(key).setAlpha(0f); // убираем старое название
                        }
                        iterator.remove();
                        annexedCountriesLines.remove(key);
                        needToRemoveByChild = false;
                    }
                }
            }

            // берем все страны с одинаковым аннексед
            boolean createPackageForParent = true; // если нужно создать целую группу для родителя
            // If the owner has no saved group, the owner itself joins the set so its whole bloc is
            // regrouped.
            for (String key : annexedCountriesIds) {
                String keyForCheck = key.substring(0, key.lastIndexOf("."));
                if (keyForCheck.equals("0" + country.getAnnexedById())) {
                    createPackageForParent = false;
                }
            }
            if (createPackageForParent) { //СОЗДАЁМ ПАКЕТ СТРАН У РОДИТЕЛЯ
                //Получаем присоединившую страну (родителя)
                CountryOnGdx parentCountry = countryOnGdxHashMap.get("0" + country.getAnnexedById());
                //Соединаем их в одном хашмапе для далнейшего разделения по континентам
                annexedGroupMap.put(parentCountry.getMapId(), parentCountry);
            }

            annexedGroupMap.put(country.getMapId(), country);

        }

        // Passing true includes every collected country, whatever its name, before splitting them
        // by continent.
        Map<Integer, List<CountryOnGdx>> map = separateCountriesByContinents(annexedGroupMap, "", true);

        isAnnexedCountriesUpdated = true;
        // Получаем разделенный по континентам массив стран
        for (Map.Entry<Integer, List<CountryOnGdx>> mapEntry : map.entrySet()) {

            if (mapEntry.getValue().size() > 0) {
                groupAndDrawCountriesWithCommonBorders(mapEntry.getValue());
            }

            // Every regrouped country except the player's own country gets its flag redrawn, so an
            // annexed one shows its owner's flag.
            for (CountryOnGdx country : mapEntry.getValue()) {
                if (country.getCountryId() == playerCountryId && !country.isThisColony()) {
                    continue;
                }
                // проверка флагов для изменение владельца (если колония, или неприсоединенная страна)
                changeFlagOfAnnexedCountry(country);
            }

        }
    }

    /**
     * Places a flag at the country's capital point, using the owner's flag when it is annexed.
     * Free colonies and countries without a capital point get none, and the sprite is hidden while
     * isDrawFlag forbids it.
     */
    private void drawFlagOnMap(CountryOnGdx country) {

        Vector2 point = countryCapitalPointOnMap.get(country.getMapId());

        if (point != null && (!country.isThisColony() || country.isColonized())) { // для свободной колонии не рисуем флаг

            // Annexed by 7 gives "flag_07", otherwise "flag_" plus its own map id.
            final String flagKey = "flag_" + (country.isAnnexed() ? "0" + country.getAnnexedById() : country.getMapId());
            if (!textureRegionList.containsKey(flagKey)) {
                // If the flag region is not cut yet, the call is posted to the render thread again
                // and retried until it exists.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        drawFlagOnMap(country);
                    }
                });
                return;
            }

            SpriteIsRender spriteIsRender = new SpriteIsRender(textureRegionList.get(flagKey));

            spriteIsRender.setPosition(point.x, point.y);

            if (!isDrawFlag(country.getCountryId(), country.isThisColony())) {
                spriteIsRender.isNoRender = true;
            }

            mapRenderer.addCountryFlagSprites(spriteIsRender);
            countryNameSprites.put("flag_" + country.getMapId(), spriteIsRender);
        }
    }

    /**
     * Hides a flag while a movement point for the country shows a player's active movement or
     * another country's defence. Even then the flag stays unless a non-allied military action
     * concerns it: a bot invasion targeting it, an active action for the player, or another action
     * for that country.
     */
    private boolean isDrawFlag(int countryId, boolean isColony) {
        // рисовать флаг на карте, если нет движений и подмены
        boolean canDrawFlag = true;
        // Colony points are stored under the id plus 300, e.g. colony 12 under 312.
        for (Point point : MapController.getInstance().getPointsById(isColony ? countryId + 300 : countryId)) {
            if ((point.type.equals(MovementType.ACTIVE) && countryId == PlayerCountry.getInstance().getId())
                    || (point.type.equals(MovementType.DEFENCES) && countryId != PlayerCountry.getInstance().getId())) {
                canDrawFlag = false;
                break;
            }
        }
        if (!canDrawFlag) {
            for (MilitaryAction militaryAction : MapController.getInstance().getAllMilitaryActions()) {
                if (militaryAction.getType(false) == MilitaryActionType.ALLIED_ARMY_CAME
                        || militaryAction.getType(false) == MilitaryActionType.ALLIED_ARMY_CAME_BOT) {
                    continue;
                }
                if (militaryAction.getType(false) == MilitaryActionType.INVASION_BOT) {
                    if (countryId == militaryAction.getTargetCountryId()) {
                        return false;
                    }
                    continue;
                }
                if (MovementType.getType(militaryAction.getType(false)) == MovementType.ACTIVE) {
                    if (countryId == PlayerCountry.getInstance().getId()) {
                        return false;
                    }
                } else {
                    if (countryId == militaryAction.getCountryId()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Removes the old flag sprite by hiding it and dropping its entry, then draws the flag again
     * from the country's current owner.
     */
    private void changeFlagOfAnnexedCountry(CountryOnGdx country) {
        // убираем старый и создаем новый флаг
        SpriteIsRender flag = countryNameSprites.get("flag_" + country.getMapId());
        if (flag != null) {
            flag.isNoRender = true;
        }
        countryNameSprites.remove("flag_" + country.getMapId());

        drawFlagOnMap(country);
    }

    /**
     * Uses the first idle slot among loadTask1, loadTask2, loadTask3 and loadTask5, and runs on
     * the calling thread when all four are busy. loadTask4 is not reused; nameDrawingFirstTime,
     * the caller, runs inside loadTask4 during create().
     */
    private void runDrawingInAsyncTask(final List<CountryOnGdx> annexedCountriesOnMapList) {
        if (loadTask1 == null || loadTask1.isDone()) {
            loadTask1 = asyncExecutor.submit(() -> {
                groupAndDrawCountriesWithCommonBorders(annexedCountriesOnMapList);
                return null;
            });
        } else if (loadTask2 == null || loadTask2.isDone()) {
            loadTask2 = asyncExecutor.submit(() -> {
                groupAndDrawCountriesWithCommonBorders(annexedCountriesOnMapList);
                return null;
            });
        } else if (loadTask3 == null || loadTask3.isDone()) {
            loadTask3 = asyncExecutor.submit(() -> {
                groupAndDrawCountriesWithCommonBorders(annexedCountriesOnMapList);
                return null;
            });
        } else if (loadTask5 == null || loadTask5.isDone()) {
            loadTask5 = asyncExecutor.submit(() -> {
                groupAndDrawCountriesWithCommonBorders(annexedCountriesOnMapList);
                return null;
            });
        } else {
            groupAndDrawCountriesWithCommonBorders(annexedCountriesOnMapList);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        isLanguageChanged = false;
        isPlayerCountryNameChanged = false;
        mapRenderer.dispose();
        font.dispose();
    }

    /**
     * Draws a green dot at the first base point and a red one at the second. The same pixmap is
     * recoloured for the second dot.
     */
    private void drawNamePoints(Vector2[] points) {
        Pixmap pixmap = new Pixmap(10, 10, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.GREEN);
        pixmap.fillCircle(5, 5, 5);
        Texture t = new Texture(pixmap);
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        SpriteIsRender spriteIsRender = new SpriteIsRender(t);
        spriteIsRender.setPosition(points[0].x - 5, points[0].y - 5);
        mapRenderer.addFlagPoleSprites(spriteIsRender);

        pixmap.setColor(Color.RED);
        pixmap.fillCircle(5, 5, 5);
        t = new Texture(pixmap);
        spriteIsRender = new SpriteIsRender(t);
        spriteIsRender.setPosition(points[1].x - 5, points[1].y - 5);
        mapRenderer.addFlagPoleSprites(spriteIsRender);
    }

    /**
     * Picks the countries owned by or annexed to the named owner and groups them by continent. For
     * an annexed country the owner's name is compared, otherwise its own name, read from the
     * number after the first character of its map id. When the flag is true every entry is taken
     * whatever its name.
     */
    private Map<Integer, List<CountryOnGdx>> separateCountriesByContinents(HashMap<String, CountryOnGdx> countryOnMapList, String thisAnnexedCountryName, boolean isPlayerChangeName) {
        Map<Integer, List<CountryOnGdx>> separatedCountriesMapList = new HashMap<>();
        for (Map.Entry<String, CountryOnGdx> country : countryOnMapList.entrySet()) {
            //Нам нужно владение + родитель владению
            //Создаём поля для получения названия ко владению и
            //Переменная для владения (на карте она в пути имеет букву 0) и нет
            String parentCountryName = "";
            String ownerName = "";

            //Если к нам вошло завоеванное государство
            if (country.getValue().isAnnexed()) {
                //Мы взяли владению по айдишнику к нему и получали название
                parentCountryName = CountryConstants.names[country.getValue().getAnnexedById()];
            } else {
                //Иначе убираем нолик и берём свое название
                ownerName = CountryConstants.names[Integer.valueOf(country.getValue().getMapId().substring(1))];
            }

            if (thisAnnexedCountryName.equals(parentCountryName) || thisAnnexedCountryName.equals(ownerName) || isPlayerChangeName) {
                int countryContinent = getCountryContinent(country.getValue().getCountryId(), country.getValue().isThisColony());

                if (separatedCountriesMapList.containsKey(countryContinent)) {
                    separatedCountriesMapList.get(countryContinent).add(country.getValue());
                } else {
                    List<CountryOnGdx> list = new ArrayList<>();
                    list.add(country.getValue());

                    separatedCountriesMapList.put(countryContinent, list);
                }
            }
        }

        return separatedCountriesMapList;
    }

    /**
     * Builds the emblem cap of the flagpole's country and, above it, a type icon: a military or
     * return icon, or a hidden military icon for other types. The cap is stored under the movement
     * key for tap().
     */
    private void displayFlagpole(FlagpoleOnMap flagpoleOnMap) {
        int countryId = flagpoleOnMap.flagCountryId;
        SpriteIsRender cap = new SpriteIsRender(textureRegionList.get(CountryConstants.emblems[countryId]));
        cap.setPosition(flagpoleOnMap.point.x - cap.getWidth() / 2f, flagpoleOnMap.point.y);

        flagpoleOnMap.flagpoleSprite = cap;

        SpriteIsRender type = null;
        if (flagpoleOnMap.type == FlagpoleType.MILITARY) {
            // red sword military sprite
            type = getSpriteTexture("military_icon");
        } else if (flagpoleOnMap.type == FlagpoleType.RETURN) {
            // brown sword home sprite
            type = getSpriteTexture("return_icon");
        } else {
            type = getSpriteTexture("military_icon");
            type.isNoRender = true;
        }

        type.setPosition(flagpoleOnMap.point.x - type.getWidth() / 2f, flagpoleOnMap.point.y + cap.getHeight());
        flagpoleOnMap.typeSprite = type;

        mapRenderer.addFlagPoleSprites(type);
        mapRenderer.addFlagPoleSprites(cap);

        // Movement type, '_' and the location id, e.g. "RETURN_5"; deleteFlagpole and tap() rely
        // on the same form.
        String key = flagpoleOnMap.movementType + "_" + flagpoleOnMap.locationCountryId;

        flagpoleSprites.put(key, cap);

        // скрываем флаг страны, если флагшток стоит на её территории
        if (countryId == flagpoleOnMap.locationCountryId) {
            // "flag_0" plus the id gives the same key as "flag_" plus a country map id, e.g.
            // "flag_05".
            SpriteIsRender sprite = countryNameSprites.get("flag_0" + countryId);
            if (sprite != null) {
                sprite.isNoRender = true;
            }
        }
    }

    /**
     * Posted because it creates a sprite. The end-point marker is centred on the point, 4 pixels
     * lower, and stored under the movement key for tap().
     */
    private void displaySpear(final SpearOnMap spearOnMap) {
        Gdx.app.postRunnable(() -> {
            SpriteIsRender spearEndPoint = getSpriteTexture("end_point");
            spearEndPoint.setPosition(spearOnMap.point.x - spearEndPoint.getWidth() / 2f, spearOnMap.point.y - spearEndPoint.getHeight() / 2f + 4);

            spearOnMap.spearSprite = spearEndPoint;
            mapRenderer.addSpearSprite(spearEndPoint);

            String key = spearOnMap.type + "_" + spearOnMap.locationCountryId;
            spearsSprites.put(key, spearEndPoint);
        });
    }

    /**
     * Only the tap lookup entry is removed here.
     */
    public void deleteSpear(MovementType type, int countryId) {
        String key = type + "_" + countryId;
        spearsSprites.remove(key);
    }

    /**
     * Any of the three parts may be null. The flagpole is posted to the render thread; the
     * movement line is added only after the renderer exists.
     */
    public void displayMovement(FlagpoleOnMap flagpoleOnMap, SpearOnMap spearOnMap, MovementLineOnMap movementLineOnMap) {
        if (flagpoleOnMap != null) {
            Gdx.app.postRunnable(() -> displayFlagpole(flagpoleOnMap));
        }
        if (spearOnMap != null) {
            displaySpear(spearOnMap);
        }
        if (movementLineOnMap != null && mapRenderer != null) {
            mapRenderer.addMovementLine(movementLineOnMap);
        }
    }

    /**
     * Removes the tap entry and re-checks whether the country's own flag may show again now that
     * this movement is gone.
     */
    public void deleteFlagpole(MovementType type, int countryId) {
        String key = type + "_" + countryId;

        flagpoleSprites.remove(key);

        // рисуем флаг на карте, если нет военных действий
        SpriteIsRender sprite = countryNameSprites.get("flag_0" + countryId);
        if (sprite != null) {
            sprite.isNoRender = !isDrawFlag(countryId, false);
        }
    }

    /**
     * These bandit updates are skipped before create() has made the renderer.
     */
    public void addBanditsOnMap(int banditsId) {
        if (mapRenderer != null) {
            mapRenderer.addBanditsOnMap(BanditsController.getInstance().getBanditsOnMapById(banditsId));
        }
    }

    public void deleteBanditsFromMap(int banditsId) {
        if (mapRenderer != null) {
            mapRenderer.deleteBanditsOnMap(BanditsController.getInstance().getBanditsOnMapById(banditsId));
        }
    }

    public void changeBanditsStatus(int banditsId, int status) {
        if (mapRenderer != null) {
            mapRenderer.changeBanditsStatus(banditsId, status);
        }
    }

    /**
     * Centres the camera on the next pirate point from BanditsController.
     */
    public void findPirates() {
        // center the camera on the next pirates point
        mapTargetCenter = BanditsController.getInstance().getNextPiratesPoint();
        setUpCamera();
    }

    /**
     * Splits countries into continent 1 or 2 for grouping: ids 2, 41, 42 and 43 are 1, other
     * countries 2; colonies from 90 up are 1, lower ones 2.
     */
    private int getCountryContinent(int countryId, boolean isColony) {
        if (!isColony) {
            if (countryId == 2 || countryId == 41 || countryId == 42 || countryId == 43) {
                return 1;
            }
            return 2;
        } else {
            if (countryId >= 90) {
                return 1;
            }
            return 2;
        }
    }

    /**
     * Callbacks through which the map reports clicks, border and colony state, and log lines to
     * its host.
     */
    public interface OnMapActionListener {

        /**
         * Log type 2 marks the start and end of loading, 0 the detailed steps.
         */
        void onLog(int logType, String log);

        void onCountryClicked(int visitCountryId);

        void onColonyClicked(int countryId);

        /**
         * Called for each border whose type or visibility changed after the first pass, so the
         * saved copy can be updated.
         */
        void borderOnMapUpdated(BorderOnMap border);

        void countryOnMapUpdated(CountryOnGdx country);

        /**
         * Called once, with all uncolonized colony stubs, when no colonies were passed to the
         * constructor.
         */
        void coloniesOnMapInitialized(List<CountryOnGdx> coloniesOnMapList);

        /**
         * Called once, with every border created in loadTask3, when the saved border maps were
         * missing or empty.
         */
        void bordersOnMapInitialized(List<BorderOnMap> bordersOnMapList);

        /**
         * Called only after the player has the needed units: land units for robbers, sea access
         * and warships for other bandits.
         */
        void onBanditsClicked(int banditsId, BanditType type);

        /**
         * Loading reports go to the screens listening for LoadingProgressUpdated; progress is an
         * increment.
         */
        default void loadingProgress(int progress) {
            UpdatesListener.update(LoadingProgressUpdated.class, progress);
        }

        /**
         * Sends the update with no amount, which render() also sends when loading ends.
         */
        default void dataLoaded() {
            UpdatesListener.update(LoadingProgressUpdated.class);
        }
    }

}
