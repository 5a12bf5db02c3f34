/*
 * Tracks what the strategy map shows: country, border and colony records loaded from repositories,
 * and the markers (flagpoles, spears and movement lines) drawn for the ongoing actions that the
 * spy, saboteur, invasion, diplomacy, caravan, colony, mercenary, religion and allied-army
 * controllers report. collectMovementsOnMap rebuilds every marker list from scratch. addMovement,
 * updateMovement and deleteMovement then adjust those lists one action at a time.
 * createNewMovement places each marker on the shortest known route between candidate country
 * points, using getPoints and getMinLengthPoints. The marker lists are null until
 * collectMovementsOnMap runs and again after clearMovements, and the type field of each point in
 * the shared countryPoints map records which movement kind currently occupies it. Border and
 * colony records are flagged for redraw and persisted through DatabaseRepositoryImpl, and the
 * cancel dialogs hand confirmed cancellations back to the owning controllers.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.EventType;
import com.garvavo.kievanrus.enums.FlagpoleType;
import com.garvavo.kievanrus.enums.InfoMessageType;
import com.garvavo.kievanrus.enums.MessageCategory;
import com.garvavo.kievanrus.enums.MessageType;
import com.garvavo.kievanrus.enums.MilitaryActionType;
import com.garvavo.kievanrus.enums.MovementType;
import com.garvavo.kievanrus.libgdx.core.GdxMap;
import com.garvavo.kievanrus.libgdx.model.BorderOnMap;
import com.garvavo.kievanrus.libgdx.model.BorderOnMapDecoder;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdxDecoder;
import com.garvavo.kievanrus.libgdx.model.FlagpoleOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementLineOnMap;
import com.garvavo.kievanrus.libgdx.model.MovementOnMap;
import com.garvavo.kievanrus.libgdx.model.Point;
import com.garvavo.kievanrus.libgdx.model.SpearOnMap;
import com.garvavo.kievanrus.messages.InfoMessage;
import com.garvavo.kievanrus.messages.Message;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.Colony;
import com.garvavo.kievanrus.models.Country;
import com.garvavo.kievanrus.models.MapNameGroupsAndLines;
import com.garvavo.kievanrus.models.MilitaryAction;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.MapBordersRepository;
import com.garvavo.kievanrus.repository.MapColoniesRepository;
import com.garvavo.kievanrus.repository.MapCountriesRepository;
import com.garvavo.kievanrus.repository.MapNameGroupsAndLinesRepository;
import com.garvavo.kievanrus.updated.MilitaryActionsUpdated;
import com.garvavo.kievanrus.updated.MovementUpdated;
import com.garvavo.kievanrus.utils.BundleUtil;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.ParserForMovementLines;
import com.garvavo.kievanrus.utils.StorageListener;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide singleton. The map renderer and the game controllers read and mutate its lists
 * directly, so they all see the same marker state.
 */
public class MapController {

    // the collection stores all the points on the map
    private static HashMap<String, Point> countryPoints;

    // the collection stores all the country lines on the map
    private List<Pair<String, Integer>> countryLines;

    //the collection stores all the movements for a player
    //at a given moment in time
    private List<FlagpoleOnMap> flagpolesOnMap;
    /**
     * One spear per distinct end-point coordinate. Several movements ending at the same point
     * share it.
     */
    private List<SpearOnMap> spearsOnMap;
    /**
     * One line per distinct start/end coordinate pair. Each line is bound by identity to the
     * movement it currently shows, which is normally the one with the fewest days left.
     */
    private List<MovementLineOnMap> movementLinesOnMap;
    /**
     * A null value here is the signal that makes createNewMovement, updateMovement and
     * deleteMovement return without doing anything.
     */
    public  List<MovementOnMap> movementsOnMap;
    /**
     * These four loads run as field initializers before the constructor body. A repository may
     * return null, so the constructor replaces each null with a freshly built or empty value.
     */
    private List<CountryOnGdx> countriesOnMap = new MapCountriesRepository().loadAll();
    private List<BorderOnMap> bordersOnMap = new MapBordersRepository().loadAll();
    private List<CountryOnGdx> coloniesOnMap = new MapColoniesRepository().loadAll();
    private MapNameGroupsAndLines mapNameGroupsAndLines = new MapNameGroupsAndLinesRepository().load();

    //region [ ++ Singleton ++ ]

    private static MapController ourInstance;

    public static MapController getInstance() {
        if (ourInstance == null) {
            ourInstance = new MapController();
        }
        return ourInstance;
    }

    /**
     * Parses the movement points and route lines first, so that countryPoints and countryLines
     * exist before any movement is placed. It then builds and persists whichever map records the
     * repositories could not supply.
     */
    private MapController() {
        ParserForMovementLines parserForMovement = new ParserForMovementLines();
        // The points depend on the player's country and its allies. countryLines is read from the
        // same parser instance after the points are loaded.
        countryPoints = parserForMovement.loadPointsFromTxt(PlayerCountry.getInstance().getId(), DiplomacyController.getInstance().getAlliedCountries());
        countryLines = parserForMovement.getLines();
        if (mapNameGroupsAndLines == null) {
            mapNameGroupsAndLines = new MapNameGroupsAndLines();
        }
        SharedPreferences preferences = GameEngineController
                .getContext()
                .getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // With no saved countries, the list is built with the player's country first, then every
        // country from getCountryNonSort in reverse order, then annexed countries in reverse
        // order, each carrying the id of its annexer. The list is then saved so that later
        // launches load it instead of rebuilding it.
        if (countriesOnMap == null) {
            countriesOnMap = new ArrayList<>();
            CountryOnGdx playerCountry = new CountryOnGdx(PlayerCountry.getInstance().getId(), false);
            countriesOnMap.add(playerCountry);
            List<Country> countryCollection = CountriesController.getInstance().getCountryNonSort();
            for (int i = countryCollection.size() - 1; i >= 0; i--) {
                countriesOnMap.add(new CountryOnGdx(countryCollection.get(i).getId(), false));
            }
            List<AnnexedCountry> annexedCountryList = GameEngineController.getInstance().getAnnexationController().getAnnexedCountries();
            // The CountriesOnMapUpdate preference is raised only when at least one annexation
            // exists. It tells whatever reads that preference that the map's country list includes
            // annexation changes.
            if (annexedCountryList.size() > 0) {
                preferences.edit().putBoolean("CountriesOnMapUpdate", true).apply();
            }
            for (int i = annexedCountryList.size() - 1; i >= 0; i--) {
                CountryOnGdx annexedCountry = new CountryOnGdx(annexedCountryList.get(i).getCountryId(), false);
                annexedCountry.setAnnexedById(annexedCountryList.get(i).getAnnexedById());
                countriesOnMap.add(annexedCountry);
            }
            new MapCountriesRepository().saveAll(countriesOnMap);
        }
        if (bordersOnMap == null) {
            bordersOnMap = new ArrayList<>();
        }
        // Colony entries are created with a second constructor argument of true, unlike countries.
        // Their annexer id holds the colonizer, so colony ownership can be drawn the same way as
        // annexation.
        if (coloniesOnMap == null) {
            coloniesOnMap = new ArrayList<>();
            List<Colony> colonies = ColoniesController.getInstance().getColonies();
            for (Colony colony : colonies) {
                CountryOnGdx colonyOnGdx = new CountryOnGdx(colony.getId(), true);
                colonyOnGdx.setAnnexedById(colony.getColonizedById());
                coloniesOnMap.add(colonyOnGdx);
            }
            new MapColoniesRepository().saveAll(coloniesOnMap);
        }
    }

    //endregion

    public List<CountryOnGdx> getCountriesOnMap() {
        return countriesOnMap;
    }

    /**
     * Drops the singleton and resets GdxMap's loading flag and pixmap cache, so the next
     * getInstance call rebuilds everything from the repositories and the map textures reload.
     * countryPoints is static and is replaced by that next constructor.
     */
    public void reset() {
        ourInstance = null;
        GdxMap.firstLoadingSucces = false;
        GdxMap.pixmapCountryList = new HashMap<>();
    }

    public List<FlagpoleOnMap> getFlagpolesOnMap() {
        return flagpolesOnMap;
    }

    public List<SpearOnMap> getSpearsOnMap() {
        return spearsOnMap;
    }

    public List<MovementLineOnMap> getMovementLinesOnMap() {
        return movementLinesOnMap;
    }

    /**
     * Every point's type is reset to NOTHING first, so getPoints can choose routes again without
     * leftovers from an earlier pass. New marker lists are then allocated and each action is added
     * with display false, which means no render callback fires here.
     */
    public void collectMovementsOnMap() {
        for (Map.Entry<String, Point> point : countryPoints.entrySet()) {
            point.getValue().type = MovementType.NOTHING;
        }
        flagpolesOnMap = new ArrayList<>();
        spearsOnMap = new ArrayList<>();
        // get all kind of campaigns
        movementsOnMap = new ArrayList<>();
        movementLinesOnMap = new ArrayList<>();
        // getAllMilitaryActions returns a freshly built list, so removing entries below affects
        // only this pass and not any controller's own list.
        List<MilitaryAction> allMilitaryActions = getAllMilitaryActions();
        for (int i = 0; i < allMilitaryActions.size(); i++) {
            // A missionary campaign toward a country that already shares the player's current
            // religion has nothing left to do. Its campaign is deleted from ReligionController and
            // the action is dropped. The i-- keeps the loop on the element that shifted into the
            // removed slot.
            if (allMilitaryActions.get(i).getType(true).equals(MilitaryActionType.MISSIONARY_WORK)) {
                Country country = GameEngineController.getInstance().getCountriesController().getCountryById(allMilitaryActions.get(i).getCountryId());
                if (country != null) {
                    if (ReligionController.getInstance().getReligion().getCurrentReligion().equals(country.getReligion())) {
                        ReligionController.getInstance().deleteMissionaryCampaign(
                                ReligionController.getInstance().getReligionByCountryId(country.getId()));
                        allMilitaryActions.remove(i);
                        i--;
                        continue;
                    }
                }
            }
            createNewMovement(allMilitaryActions.get(i), false);
        }
    }

    /**
     * Concatenates the action lists in a fixed controller order into a new list on every call.
     * Controllers obtained through GameEngineController are skipped when null. Mercenaries,
     * religion and allied armies are read through their own getInstance calls.
     */
    public List<MilitaryAction> getAllMilitaryActions() {
        List<MilitaryAction> allMilitaryActions = new ArrayList<>();
        SpiesController spiesController = GameEngineController.getInstance().getSpiesController();
        if (spiesController != null) {
            allMilitaryActions.addAll(spiesController.getActions());
        }
        SaboteurController saboteurController = GameEngineController.getInstance().getSaboteurController();
        if (saboteurController != null) {
            allMilitaryActions.addAll(saboteurController.getActions());
        }
        InvasionController invasionController = GameEngineController.getInstance().getInvasionController();
        if (invasionController != null) {
            allMilitaryActions.addAll(invasionController.getActions());
            // The invasion controller contributes both the player's invasions and the bot
            // invasions, which become INVASION_BOT movements between two other countries.
            allMilitaryActions.addAll(invasionController.getBotActions());
        }
        DiplomacyController diplomacyController = DiplomacyController.getInstance();
        // Diplomacy actions are left out while the additional tutorial is running, so they get no
        // markers during it.
        if (diplomacyController != null && !InteractiveController.getInstance().isAdditionalTutorialStarted()) {
            allMilitaryActions.addAll(diplomacyController.getActions());
        }
        CaravanController caravanController = GameEngineController.getInstance().getCaravanController();
        if (caravanController != null) {
            allMilitaryActions.addAll(caravanController.getActions());
        }
        ColoniesController colonizationController = GameEngineController.getInstance().getColoniesController();
        if (colonizationController != null) {
            allMilitaryActions.addAll(colonizationController.getActions());
            // Listeners for MilitaryActionsUpdated are notified on every call that reaches this
            // point. Callers that call this method repeatedly, such as addMovement, trigger that
            // notification each time.
            UpdatesListener.update(MilitaryActionsUpdated.class);
        }
        MercenariesController mercenariesController = MercenariesController.getInstance();
        allMilitaryActions.addAll(mercenariesController.getActions());


        ReligionController religionController = ReligionController.getInstance();
        allMilitaryActions.addAll(religionController.getActions());

        AlliedArmyController alliedArmyController = AlliedArmyController.getInstance();
        allMilitaryActions.addAll(alliedArmyController.getActions());
        return allMilitaryActions;
    }

    public List<MilitaryAction> getMilitaryActionsByType(MovementType type, int countryId, boolean setIsSelectedDependingOnMovement) {
        return getAllMilitaryActionsByType(type, countryId, setIsSelectedDependingOnMovement);
    }

    /**
     * Army spies are always skipped. When setIsSelectedDependingOnMovement is true, the country
     * filter is dropped and every action of the given movement kind matches. Otherwise the action
     * must come from, or target, countryId; for example, with countryId 5, actions from 5 or
     * against 5 match. Bot invasions are always excluded.
     */
    private List<MilitaryAction> getAllMilitaryActionsByType(MovementType type, int countryId, boolean setIsSelectedDependingOnMovement) {
        List<MilitaryAction> allMilitaryActions = getAllMilitaryActions();
        List<MilitaryAction> filteredMilitaryActions = new ArrayList<>();
        for (MilitaryAction militaryAction : allMilitaryActions) {
            if (militaryAction.isArmySpy()) {
                continue;
            }
            if ((setIsSelectedDependingOnMovement ||
                    (militaryAction.getCountryId() == countryId || militaryAction.getTargetCountryId() == countryId))
                    && type.equals(MovementType.getType(militaryAction.getType(true))) &&
                    militaryAction.getType(true) != MilitaryActionType.INVASION_BOT) {
                filteredMilitaryActions.add(militaryAction);
            }
        }
        return filteredMilitaryActions;
    }

    /**
     * Returns the army-spy actions sent by any country appearing as a value in the map. The keys
     * are ignored, and repeated values produce repeated matches. When no map is given but
     * countryId is, a one-entry map for that country is used; at least one of the two must be
     * non-null.
     */
    public List<MilitaryAction> getEspionageForCountries(Map<Integer, Integer> map, Integer countryId) {
        if (map == null && countryId != null) {
            map = new HashMap<>();
            map.put(countryId, countryId);
        }
        List<MilitaryAction> allMilitaryActions = getAllMilitaryActions();

        List<MilitaryAction> filteredMilitaryActions = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            for (MilitaryAction militaryAction : allMilitaryActions) {
                if (militaryAction.getCountryId() == entry.getValue()
                        && militaryAction.isArmySpy()) {
                    filteredMilitaryActions.add(militaryAction);
                }
            }
        }
        return filteredMilitaryActions;
    }

    /**
     * Turns one action into a movement and adds any flagpole, spear or line that is not already
     * present at the chosen points. With display true, the new markers are passed to the context
     * to draw.
     */
    private void createNewMovement(final MilitaryAction action, boolean display) {
        // if a collection of routs lines is null there is no sence to continue
        if (movementsOnMap == null) {
            return;
        }
        if (action.isArmySpy()) {
            return;
        }
        // if the movement exists, there is no sense to continue
        for (MovementOnMap mov : movementsOnMap) {
            // Movements are identified by the action's unique id together with its type. The same
            // id can therefore appear once for each action type.
            if (mov.id == action.getUniqueId() && mov.militaryActionType == action.getType(true)) {
                return;
            }
        }
        // filling of new movement by data
        MovementOnMap movement = new MovementOnMap();
        // A bot invasion runs between two non-player countries, and getType with a boolean gives
        // different movement kinds for its origin end and its target end. An ACTIVE action runs
        // from the player to the action's country. Any other action runs from the action's country
        // toward the player, with the same kind at both ends.
        if (action.getType(true) == MilitaryActionType.INVASION_BOT) {
            movement.fromCountryId = action.getCountryId();
            movement.fromType = MovementType.getType(action.getType(true), true);
            movement.toCountryId = action.getTargetCountryId();
            movement.toType = MovementType.getType(action.getType(true), false);
        } else if (MovementType.getType(action.getType(true)).equals(MovementType.ACTIVE)) {
            movement.fromCountryId = PlayerCountry.getInstance().getId();
            movement.fromType = MovementType.getType(action.getType(true));
            movement.toCountryId = action.getCountryId();
            movement.toType = movement.fromType;
        } else {
            movement.fromCountryId = action.getCountryId();
            movement.fromType = MovementType.getType(action.getType(true));
            movement.toCountryId = PlayerCountry.getInstance().getId();
            movement.toType = movement.fromType;
        }
        movement.id = action.getUniqueId();
        movement.militaryActionType = action.getType(true);
        movement.allDays = action.getTotalDays();
        movement.daysLeft = action.getDaysLeft();
        // determination of data for method of rendering on Gdx
        Point point[] = getPoints(movement);
        movement.startPoint = point[0];
        movement.endPoint = point[1];
        // getting a line which connec the a countri points
        MovementLineOnMap movementLine = null;
        // Arrivals of allied armies get neither a line nor a spear, only a flagpole at the
        // destination.
        if (action.getType(true) != MilitaryActionType.ALLIED_ARMY_CAME &&
                action.getType(true) != MilitaryActionType.ALLIED_ARMY_CAME_BOT) {
            boolean isNewMoveLine = true;
            // An existing line with identical coordinates is kept as it is, and this movement adds
            // only its movement entry.
            for (MovementLineOnMap ml : movementLinesOnMap) {
                if (ml.endX == movement.endPoint.x && ml.endY == movement.endPoint.y &&
                        ml.startX == movement.startPoint.x && ml.startY == movement.startPoint.y) {
                    isNewMoveLine = false;
                }
            }
            if (isNewMoveLine) {
                movementLine = createMovementLine(movement);
                movementLinesOnMap.add(movementLine);
                updateLineDaysLeft(movement, true);
            }
        }
        // getting a spear which stand on the end point of line
        SpearOnMap spear = null;
        if (action.getType(true) != MilitaryActionType.ALLIED_ARMY_CAME &&
                action.getType(true) != MilitaryActionType.ALLIED_ARMY_CAME_BOT) {
            boolean isNewSpear = true;
            // Only one spear stands on a given end coordinate. Its location and kind come from the
            // movement that first created it.
            for (SpearOnMap sp : spearsOnMap) {
                if (sp.point.x == point[1].x && sp.point.y == point[1].y) {
                    isNewSpear = false;
                }
            }
            if (isNewSpear) {
                spear = new SpearOnMap();
                spear.point = point[1];
                spear.locationCountryId = movement.toCountryId;
                spear.type = movement.toType;
                spearsOnMap.add(spear);
            }
        }
        // getting a flagpole which stand on the start point of line
        FlagpoleOnMap flagpole = null;
        boolean isNewFlag = true;

        // Allied arrivals place their flag at the end point, so the duplicate check for them
        // compares end coordinates. Every other action compares start coordinates.
        for (FlagpoleOnMap fp : flagpolesOnMap) {
            if ((action.getType(true) != MilitaryActionType.ALLIED_ARMY_CAME) &&
                    (action.getType(true) != MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
                if (fp.point.x == point[0].x && fp.point.y == point[0].y) {
                    isNewFlag = false;
                }
            } else {
                if (fp.point.x == point[1].x && fp.point.y == point[1].y) {
                    isNewFlag = false;
                }
            }
        }
        if (isNewFlag) {
            flagpole = new FlagpoleOnMap();
            // The flag image kind comes from getType(true), while actionType stores
            // getType(false). removeFlagpole(int, MilitaryActionType) and
            // setFlagpoleSwordsVisibility compare against the stored actionType value.
            flagpole.type = FlagpoleType.getFlagpoleTypeByActionType(action.getType(true));
            flagpole.actionType = action.getType(false);
            flagpole.movementType = movement.fromType;
            // here is a main problem to determine end or start point of flag
            // to undestand where flag will be set and if it must be dependent from MovementType
            if (action.getType(true) == MilitaryActionType.ALLIED_ARMY_CAME) {
                flagpole.point = point[1];
                flagpole.flagCountryId = PlayerCountry.getInstance().getId();
                flagpole.locationCountryId = action.getCountryId();
            } else if (action.getType(true) == MilitaryActionType.ALLIED_ARMY_CAME_BOT) {
                flagpole.point = point[1];
                flagpole.flagCountryId = CountryConstants.names.length;
                flagpole.locationCountryId = PlayerCountry.getInstance().getId();
            } else {
                // Non-defence movements show the player's flag at the start. For defence, the flag
                // belongs to the attacker: the origin country for bot invasions, and the action's
                // own country otherwise.
                if (flagpole.movementType != MovementType.DEFENCES) {
                    flagpole.point = point[0];
                    flagpole.flagCountryId = PlayerCountry.getInstance().getId();
                    flagpole.locationCountryId = movement.fromCountryId;
                } else {
                    if (action.getType(true) == MilitaryActionType.INVASION_BOT) {
                        flagpole.point = point[0];
                        flagpole.locationCountryId = movement.fromCountryId;
                        flagpole.flagCountryId = movement.fromCountryId;
                    } else {
                        flagpole.point = point[0];
                        flagpole.locationCountryId = action.getCountryId();
                        flagpole.flagCountryId = action.getCountryId();
                    }
                }
            }
            flagpolesOnMap.add(flagpole);
        }
        // adding of a new movement to collection
        movementsOnMap.add(movement);
        // render new flagpole and/or spear and/or line
        if (display) {
            Context context = GameEngineController.getContext();
            if (context instanceof MovementUpdated) {
                ((MovementUpdated) context).displayMovement(flagpole, spear, movementLine);
            }
        }
    }

    /**
     * Copies the endpoints and day counts into a new line, lets setLinePreferences compute the
     * per-day offsets, and then builds viewBounds as the rectangle swept over all days from the
     * start. For example, offsets 2 and -3 with allDays 10 give width 20 and height -30, so the
     * rectangle is x=startX, y=startY-30, 20 by 30.
     */
    private MovementLineOnMap createMovementLine(MovementOnMap movementOnMap) {
        MovementLineOnMap movementLineOnMap = new MovementLineOnMap();
        movementLineOnMap.movementOnMap = movementOnMap;
        movementLineOnMap.startX = movementOnMap.startPoint.x;
        movementLineOnMap.startY = movementOnMap.startPoint.y;
        movementLineOnMap.endX = movementOnMap.endPoint.x;
        movementLineOnMap.endY = movementOnMap.endPoint.y;
        movementLineOnMap.allDays = movementOnMap.allDays;
        movementLineOnMap.daysLeft = movementOnMap.daysLeft;
        movementLineOnMap.movementType = movementOnMap.militaryActionType;
        setLinePreferences(movementOnMap, movementLineOnMap);
        float x, y, width, height;
        width = movementLineOnMap.xOffsetCoeff * movementLineOnMap.allDays;
        height = movementLineOnMap.yOffsetCoeff * movementLineOnMap.allDays;
        x = width < 0 ? movementLineOnMap.startX - Math.abs(width) : movementLineOnMap.startX;
        y = height < 0 ? movementLineOnMap.startY - Math.abs(height) : movementLineOnMap.startY;
        // The rectangle's origin is moved left or down for negative offsets so that its width and
        // height stay positive.
        movementLineOnMap.viewBounds = new Rectangle(x, y, Math.abs(width), Math.abs(height));
        return movementLineOnMap;
    }

    /**
     * The straight-line distance minus 5 pixels, divided by allDays, gives the distance covered
     * per day, and atan2 gives the heading in degrees. For example, from (0,0) to (30,40) over 9
     * days: c=50, segment=(50-5)/9=5, angle is about 53.13 degrees, and the x/y offsets are 3 and
     * 4. With allDays 0 the division yields infinity.
     */
    private void setLinePreferences(final MovementOnMap movement, MovementLineOnMap movementLineOnMap) {
        // arithmetical preparations
        int catY = Math.abs(movement.startPoint.y - movement.endPoint.y);
        int catX = Math.abs(movement.startPoint.x - movement.endPoint.x);
        double c = Math.sqrt(catY * catY + catX * catX);
        float differenceInPixelCountry = 5;
        float lengthOfSegment = (float) ((c - differenceInPixelCountry) / movement.allDays);
        float angle = (float) (180 * Math.atan2((movement.endPoint.y - movement.startPoint.y), (movement.endPoint.x - movement.startPoint.x)) / Math.PI);
        double cos = Math.cos(Math.toRadians(angle));
        double xAxis = lengthOfSegment * cos;
        double sin = Math.sin(Math.toRadians(angle));
        double yAxis = lengthOfSegment * sin;
        // setting data
        movementLineOnMap.rotation = angle;
        // The stored segment length adds the 5 pixels back, while the per-day offsets use the
        // shortened length.
        movementLineOnMap.lengthOfSegment = lengthOfSegment + differenceInPixelCountry;
        movementLineOnMap.xOffsetCoeff = (float) xAxis;
        movementLineOnMap.yOffsetCoeff = (float) yAxis;
    }

    // returns the list of Point object defines coordinates of a country
    // here we need just an id of province and number of his part
    public List<Point> getPointsById(int id) {
        List<Point> points;
        // Ids above 1000 belong to bandits. A bandit has a single point, looked up by the point id
        // its BanditsController entry holds. Lower ids are countries that may have several parts.
        if (id > 1000) {
            points = Collections.singletonList(countryPoints.get(getBanditsPointId(id)));
        } else {
            points = getAllCountryPoints(id);
        }
        return points;
    }

    private String getBanditsPointId(int id) {
        return BanditsController.getInstance().getBanditsById(id).getPoint().pointId;
    }


    // gather a data for all the parts of country by passed id
    private List<Point> getAllCountryPoints(int id) {
        // The "<id>_0" entry is added even when absent, which puts a null into the list. For
        // example, id 12 yields "12_0", then "12_1" and "12_2" only if those keys exist.
        List<Point> allOtherPoints = new ArrayList<>();
        allOtherPoints.add(countryPoints.get(id + "_0"));
        // Ids from 300 to 599 contribute only their first part.
        if ((id < 600) && (id >= 300)) {
            return allOtherPoints;
        }
        if (countryPoints.containsKey(id + "_1")) {
            allOtherPoints.add(countryPoints.get(id + "_1"));
        }
        if (countryPoints.containsKey(id + "_2")) {
            allOtherPoints.add(countryPoints.get(id + "_2"));
        }
        return allOtherPoints;
    }

    // set all possible points for start and target countries plus movement type
    // then the pair of points joined by the shortest line is returned
    private Point[] getPoints(MovementOnMap move) {
        // If a candidate point already carries this movement's kind, the candidates are narrowed
        // to that single point. Movements of the same kind from the same country therefore keep
        // reusing one point and its markers.
        List<Point> pointsFrom = getPointsById(move.fromCountryId);
        List<Point> pointsTo = getPointsById(move.toCountryId);
        List<Pair<Point, Point>> allPoints = new ArrayList<>();
        List<String> allPointsId = new ArrayList<>();
        // to check all the FROM points for MovementType that is switched off
        for (Point pt : pointsFrom) {
            if (pt.type == move.fromType) {
                pointsFrom = Collections.singletonList(pt);
                break;
            }
        }
        // to check all the TO points for MovementType that is switched off
        for (Point pt : pointsTo) {
            if (pt.type == move.toType) {
                pointsTo = Collections.singletonList(pt);
                break;
            }
        }
        // get all possible Routs for of movement
        for (Point ptf : pointsFrom) {
            if (ptf.type == MovementType.NOTHING || ptf.type == move.fromType) {
                for (Point ptt : pointsTo) {
                    if (ptt.type == MovementType.NOTHING || ptt.type == move.toType) {
                        if (move.toCountryId > move.fromCountryId) {
                            allPoints.add(new Pair<>(ptf, ptt));
                            allPointsId.add(ptf.pointId + "," + ptt.pointId);
                        } else {
                            allPoints.add(new Pair<>(ptt, ptf));
                            allPointsId.add(ptt.pointId + "," + ptf.pointId);
                        }
                    }
                }
            }
        }
        // When no known route matched, the first candidate of each side is used and no type is
        // stamped on it. A found route has its points stamped so that later movements of the same
        // kind reuse them.
        Point[] point = getMinLengthPoints(allPoints, allPointsId, move);
        if (point[0] == null) {
            point[0] = pointsFrom.get(0);
        } else {
            point[0].type = move.fromType;
        }
        if (point[1] == null) {
            point[1] = pointsTo.get(0);
        } else {
            point[1].type = move.toType;
        }
        return point;
    }

    // from all the possible routs the suitable rout is chosen
    private Point[] getMinLengthPoints(List<Pair<Point, Point>> allPoints, List<String> allPointIds, MovementOnMap move) {
        // find all the path betwin the point by using all attainable points defining path
        Point [] points = new Point [2];
        String minPath = "";
        int counter = allPointIds.size();
        // Blocks until the parser has finished loading. Synchronizing on countryLines keeps the
        // scan consistent with the list that updateCountryPoints hands to the parser on another
        // thread.
        waitForLoadingPoints();
        synchronized (countryLines) {
            // only lines shorter than this initial length are taken into account
            int minimalLength = 10;
            search:
            for (Pair<String, Integer> countryLine: countryLines) {
                for (int i = 0; i < allPointIds.size(); i++) {
                    if (allPointIds.get(i).equals(countryLine.first)) {
                        counter--;
                        if (minimalLength > countryLine.second) {
                            minimalLength = countryLine.second;
                            minPath = allPointIds.get(i);
                        }
                        if (counter != 0) {
                            // Matched keys are removed from the caller's list so they are not
                            // counted again. The last remaining key is not removed, because
                            // matching it ends the search.
                            allPointIds.remove(i);
                        } else {
                            break search;
                        }
                    }
                }
            }
        }
        // Converts the winning key back into Point objects and restores from/to order with the
        // same country-id comparison that built the pairs.
        for (Pair<Point, Point> pair : allPoints) {
            if (minPath.equals(pair.first.pointId + "," + pair.second.pointId)) {
                if (move.toCountryId > move.fromCountryId) {
                    points[0] = pair.first;
                    points[1] = pair.second;
                } else {
                    points[0] = pair.second;
                    points[1] = pair.first;
                }
            }
        }
        return points;
    }

    /**
     * Polls the parser's static flag every 50 ms on the calling thread and logs each wait. An
     * interrupt is printed, and the wait continues.
     */
    private void waitForLoadingPoints() {
        while (!ParserForMovementLines.pointsLoaded) {
            try {
                Thread.sleep(50);
                KievanLog.main("MapController - waitForLoadingPoints ...");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows or hides the action-type sprite of the flags standing on this exact Point object,
     * skipping allied-arrival flags. The sprite is null until the renderer has created it, so such
     * flags are left unchanged.
     */
    private void setFlagpoleSwordsVisibility(Point point, boolean visible) {
        for (FlagpoleOnMap flagpole : flagpolesOnMap) {
            if (!flagpole.actionType.equals(MilitaryActionType.ALLIED_ARMY_CAME)) {
                if (flagpole.point == point) {
                    if (flagpole.typeSprite != null) {
                        flagpole.typeSprite.isNoRender = !visible;
                    }
                }
            }
        }
    }

    /**
     * Looks for the line with the same coordinates and stops at the first one found. With update
     * true, the line is rebound only if this movement has fewer days left, keeping the front-most
     * movement displayed. With update false, the line is always rebound and its geometry
     * recomputed.
     */
    private void updateLineDaysLeft(final MovementOnMap movementOnMap, final boolean update) {
        for (MovementLineOnMap movementLine : movementLinesOnMap) {
            if (movementLine.startX == movementOnMap.startPoint.x && movementLine.startY == movementOnMap.startPoint.y
                    && movementLine.endX == movementOnMap.endPoint.x && movementLine.endY == movementOnMap.endPoint.y) {
                if (!update || movementOnMap.daysLeft < movementLine.daysLeft) {
                    movementLine.movementOnMap = movementOnMap;
                    movementLine.allDays = movementOnMap.allDays;
                    movementLine.daysLeft = movementOnMap.daysLeft;
                    setLinePreferences(movementOnMap, movementLine);
                }
                return;
            }
        }
    }

    /**
     * Usually adds one movement with display true. When every action that passes the first scan
     * shares the new return action's type, all actions of that type and country name are deleted
     * and recreated instead, so the shared line, flag and spear are rebuilt and redrawn for the
     * whole group. Each getAllMilitaryActions call here rebuilds the full list.
     */
    public void addMovement(final MilitaryAction addedMilitaryAction) {
        boolean twoSameCountryFound = false;
        List<MilitaryAction> twoMilitaryActionsFromArrayList = new ArrayList<>();
        if (addedMilitaryAction != null) {
            for (int i = 0; i < getAllMilitaryActions().size(); i++) {
                // By Java precedence, this reads (same country name and the new action is
                // ESPIONAGE_RETURN) or the new action is RETURN. For RETURN, every action in the
                // list is therefore compared, and a single action of a different type breaks out
                // with the flag false.
                if ((getAllMilitaryActions().get(i).getCountryName().equals(addedMilitaryAction.getCountryName()) &&
                        addedMilitaryAction.getType(true).equals(MilitaryActionType.ESPIONAGE_RETURN)) ||
                        addedMilitaryAction.getType(true).equals(MilitaryActionType.RETURN)) {
                    if (getAllMilitaryActions().get(i).getType(true).equals(addedMilitaryAction.getType(true))) {
                        twoSameCountryFound = true;
                    } else {
                        twoSameCountryFound = false;
                        break;
                    }
                }
            }
            if (twoSameCountryFound) {
                for (int i = 0; i < getAllMilitaryActions().size(); i++) {
                    if (getAllMilitaryActions().get(i).getType(true).equals(addedMilitaryAction.getType(true)) &&
                            getAllMilitaryActions().get(i).getCountryName().equals(addedMilitaryAction.getCountryName())) {
                        twoMilitaryActionsFromArrayList.add(getAllMilitaryActions().get(i));
                    }
                }
                for (int i = 0; i < twoMilitaryActionsFromArrayList.size(); i++) {
                    if (addedMilitaryAction.getType(true).equals(MilitaryActionType.ESPIONAGE_RETURN)) {
                        deleteMovement(twoMilitaryActionsFromArrayList.get(i).getUniqueId(), MilitaryActionType.ESPIONAGE_RETURN);
                    }
                    if (addedMilitaryAction.getType(true).equals(MilitaryActionType.SABOTEUR_RETURN)) {
                        deleteMovement(twoMilitaryActionsFromArrayList.get(i).getUniqueId(), MilitaryActionType.SABOTEUR_RETURN);
                    }
                    if (addedMilitaryAction.getType(true).equals(MilitaryActionType.RETURN)) {
                        deleteMovement(twoMilitaryActionsFromArrayList.get(i).getUniqueId(), MilitaryActionType.RETURN);
                    }
                }
                for (int i = 0; i < twoMilitaryActionsFromArrayList.size(); i++) {
                    createNewMovement(twoMilitaryActionsFromArrayList.get(i), true);
                }
            } else {
                createNewMovement(addedMilitaryAction, true);
            }
        }
        // The calendar's movement dialog is refreshed even when the action is null.
        CalendarController.getInstance().updateMovementOnMapDialog();
    }

    /**
     * Updates only the first movement with this id and type, along with the line bound to that
     * exact movement object. If the line currently shows a different movement, only the movement's
     * own counter changes.
     */
    public void updateMovement(final int uniqueId, final MilitaryActionType type, final int daysLeft) {
        if (movementsOnMap == null) {
            return;
        }
        for (MovementOnMap mom : movementsOnMap) {
            if (mom.id == uniqueId && mom.militaryActionType == type) {
                mom.daysLeft = daysLeft;
                for (MovementLineOnMap movementLine: movementLinesOnMap) {
                    if (movementLine.movementOnMap == mom) {
                        movementLine.daysLeft = daysLeft;
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Removes one movement, then either hands its line to the next movement still on the same
     * route, or removes the flagpole, spear and line that nothing else uses. The dialog is
     * refreshed before the null check, so it updates even when no markers exist.
     */
    public void deleteMovement(final int id, final MilitaryActionType type) {
        CalendarController.getInstance().updateMovementOnMapDialog();
        if (movementsOnMap == null) {
            return;
        }
        boolean isLastMovementOnEndPoint = true;
        boolean isLastMovementOnStartPoint = false;
        for (int i = 0; i < movementsOnMap.size(); i++) {
            if (movementsOnMap.get(i).id == id && movementsOnMap.get(i).militaryActionType == type) {
                MovementOnMap movement = movementsOnMap.get(i);
                movementsOnMap.remove(i);
                // Sword sprites at the start are hidden once no invasion or return still leaves
                // from that point.
                if (!isMilitaryOrReturnOnLine(movement.startPoint)) {
                    setFlagpoleSwordsVisibility(movement.startPoint, false);
                }
                MovementOnMap movementOnMap = getFrontMovement(movement.startPoint, movement.endPoint);
                boolean isAlliedCome = type.equals(MilitaryActionType.ALLIED_ARMY_CAME);
                boolean isBotAliedCome = type.equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT);
                // Another non-allied movement still on the same Point objects takes over the line,
                // which is rebound to it. The same branch keeps the markers when another bot
                // allied arrival remains, even if no movement is found on this route.
                if ((movementOnMap != null && !isAlliedCome && !isBotAliedCome
                        && !type.equals(MilitaryActionType.ALLIED_ARMY_BOT)) || isAnotherBotAlliedArmies(type)) {
                    if (movementOnMap != null) {
                        updateLineDaysLeft(movementOnMap, false);
                    }
                } else {
                    // A start flag is removed only when no other non-allied movement starts at
                    // that point. A spear is removed only when no other non-allied movement ends
                    // there.
                    if (!isMovementFromPoint(movement.startPoint)) {
                        isLastMovementOnStartPoint = true;
                        removeFlagpole(movement.startPoint);
                    }
                    if (!isMovementToPoint(movement.endPoint)) {
                        isLastMovementOnEndPoint = true;
                        removeSpear(movement.endPoint);
                    } else {
                        isLastMovementOnEndPoint = false;
                    }
                    // Flags of allied arrivals and bot invasions are located by country and type
                    // rather than by point. The context is told directly, and the start flag is
                    // marked as handled so that removeMovementLine does not request the same
                    // deletion a second time.
                    if (isAlliedCome || isBotAliedCome || type.equals(MilitaryActionType.INVASION_BOT)) {
                        removeFlagpole(movement.toCountryId, type);
                        Context context = GameEngineController.getContext();
                        if (context instanceof MovementUpdated) {
                            ((MovementUpdated) context).deleteFlagpole(movement.fromType, type, movement.fromCountryId);
                            isLastMovementOnStartPoint = false;
                        }
                    }
                    removeMovementLine(movement, isLastMovementOnStartPoint, isLastMovementOnEndPoint);
                }
                return;
            }
        }
    }

    /**
     * After this call, createNewMovement, updateMovement and deleteMovement do nothing until
     * collectMovementsOnMap allocates the lists again.
     */
    public void clearMovements() {
        movementsOnMap = null;
        movementLinesOnMap = null;
        flagpolesOnMap = null;
        spearsOnMap = null;
    }

    /**
     * Among the remaining movements on the same two Point objects, excluding allied arrivals,
     * returns the one with the fewest days left. On a tie, the earlier entry wins. Returns null
     * when none remain.
     */
    private MovementOnMap getFrontMovement(final Point startPoint, final Point endPoint) {
        MovementOnMap movement = null;
        int daysLeft = Integer.MAX_VALUE;
        for (int i = 0; i < movementsOnMap.size(); i++) {
            if (movementsOnMap.get(i).startPoint == startPoint && movementsOnMap.get(i).endPoint == endPoint &&
                    (movementsOnMap.get(i).militaryActionType != MilitaryActionType.ALLIED_ARMY_CAME) &&
                    (movementsOnMap.get(i).militaryActionType != MilitaryActionType.ALLIED_ARMY_CAME_BOT) &&
                    (movementsOnMap.get(i).daysLeft < daysLeft)) {
                daysLeft = movementsOnMap.get(i).daysLeft;
                movement = movementsOnMap.get(i);
            }
        }
        return movement;
    }

    /**
     * Only a bot allied arrival can be true here. Because it is called after the removal, it
     * reports whether another movement of that type is still present.
     */
    private boolean isAnotherBotAlliedArmies(MilitaryActionType militaryActionType) {
        boolean anotherAlliedArmy = false;
        if (militaryActionType.equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
            anotherAlliedArmy = isMovementWithType(militaryActionType);
        }
        return anotherAlliedArmy;
    }

    private boolean isMovementWithType(MilitaryActionType militaryActionType) {
        for (int i = 0; i < movementsOnMap.size(); i++) {
            if (movementsOnMap.get(i).militaryActionType == militaryActionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while an invasion or a return still starts at this exact point. It decides whether the
     * sword sprites on that start flag stay visible.
     */
    private boolean isMilitaryOrReturnOnLine(Point startPoint) {
        for (MovementOnMap mom : movementsOnMap) {
            if (mom.startPoint == startPoint && (mom.militaryActionType.equals(MilitaryActionType.INVASION)
                    || mom.militaryActionType.equals(MilitaryActionType.RETURN))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allied arrivals are ignored because their flag stands at the end point, not at the start.
     */
    private boolean isMovementFromPoint(Point point) {
        for (int i = 0; i < movementsOnMap.size(); i++) {
            if ((!movementsOnMap.get(i).militaryActionType.equals(MilitaryActionType.ALLIED_ARMY_CAME)) &&
                    (!movementsOnMap.get(i).militaryActionType.equals(MilitaryActionType.ALLIED_ARMY_CAME_BOT)) &&
                    movementsOnMap.get(i).startPoint == point) {
                return true;
            }
        }
        return false;
    }

    private boolean isMovementToPoint(Point point) {
        for (int i = 0; i < movementsOnMap.size(); i++) {
            if (movementsOnMap.get(i).endPoint == point &&
                    (movementsOnMap.get(i).militaryActionType != MilitaryActionType.ALLIED_ARMY_CAME) &&
                    (movementsOnMap.get(i).militaryActionType != MilitaryActionType.ALLIED_ARMY_CAME_BOT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the sprites before dropping the flag from the list, so a renderer still holding the
     * sprite objects skips them. Only the first flag on the point is removed.
     */
    private void removeFlagpole(Point point) {
        // remove flag which wields the army from the map
        for (int i = 0; i < flagpolesOnMap.size(); i++) {
            FlagpoleOnMap flp = flagpolesOnMap.get(i);
            if (flp.point == point) {
                if (flp.flagpoleSprite != null) {
                    flp.flagpoleSprite.isNoRender = true;
                }
                if (flp.typeSprite != null) {
                    flp.typeSprite.isNoRender = true;
                }
                flagpolesOnMap.remove(i);
                return;
            }
        }
    }

    /**
     * Matches the stored actionType, which comes from getType(false), against the given type.
     */
    private void removeFlagpole(int countryId, MilitaryActionType type) {
        for (int i = 0; i < flagpolesOnMap.size(); i++) {
            FlagpoleOnMap flp = flagpolesOnMap.get(i);
            if (flp.locationCountryId == countryId && flp.actionType.equals(type)) {
                if (flp.flagpoleSprite != null) {
                    flp.flagpoleSprite.isNoRender = true;
                }
                if (flp.typeSprite != null) {
                    flp.typeSprite.isNoRender = true;
                }
                flagpolesOnMap.remove(i);
                return;
            }
        }
    }


    /**
     * Scans backwards, skips null entries and removes only the first spear found on this exact
     * point.
     */
    private void removeSpear(Point point) {
        for (int i = spearsOnMap.size() - 1; i >= 0; i--) {
            SpearOnMap sp = spearsOnMap.get(i);
            if (sp != null && sp.point == point) {
                if (sp.spearSprite != null) {
                    sp.spearSprite.isNoRender = true;
                }
                spearsOnMap.remove(i);
                return;
            }
        }
    }

    /**
     * By Java precedence, this reads (non-allied movement starting here) or (any movement ending
     * here). An allied arrival that ends at the point therefore still counts.
     */
    private boolean isAnotherMovementOnPoint(Point point) {
        for (int i = 0; i < movementsOnMap.size(); i++) {
            if (movementsOnMap.get(i).startPoint == point &&
                    (movementsOnMap.get(i).militaryActionType != MilitaryActionType.ALLIED_ARMY_CAME) &&
                    (movementsOnMap.get(i).militaryActionType != MilitaryActionType.ALLIED_ARMY_CAME_BOT)
                    || movementsOnMap.get(i).endPoint == point) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on the line bound to this exact movement object. A line that was earlier rebound
     * to another movement is left in place. Points that no remaining movement uses go back to
     * NOTHING so getPoints can choose them again.
     */
    private void removeMovementLine(final MovementOnMap movement,
                                    final boolean isLastMovementOnStartPoint,
                                    final boolean isLastMovementOnEndPoint) {
        for (int i = 0; i < movementLinesOnMap.size(); i++) {
            MovementLineOnMap movementLineOnMap = movementLinesOnMap.get(i);
            if (movementLineOnMap.movementOnMap == movement) {
                movementLineOnMap.isNoRender = true;
                if (!isAnotherMovementOnPoint(movement.startPoint)) {
                    movement.startPoint.type = MovementType.NOTHING;
                }
                if (!isAnotherMovementOnPoint(movement.endPoint)) {
                    movement.endPoint.type = MovementType.NOTHING;
                }
                movementLinesOnMap.remove(i);
                Context context = GameEngineController.getContext();
                if (context instanceof MovementUpdated) {
                    // The start and end flags computed by deleteMovement decide whether the UI is
                    // asked to delete the flagpole and spear alongside the line.
                    if (isLastMovementOnStartPoint) {
                        ((MovementUpdated) context).deleteFlagpole(movement.toType, movement.militaryActionType,
                                movementLineOnMap.movementOnMap.fromCountryId);
                    }
                    if (isLastMovementOnEndPoint) {
                        ((MovementUpdated) context).deleteSpear(movement.toType,
                                movementLineOnMap.movementOnMap.toCountryId);
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns the first flag with this movement kind in this country, or null when there is none
     * or the markers have been cleared.
     */
    public FlagpoleOnMap getFlagpoleByMovement(MovementType movementType, int countryId) {
        if (flagpolesOnMap == null) {
            return null;
        }
        FlagpoleOnMap flagpole;
        for (int i = 0; i < flagpolesOnMap.size(); i++) {
            flagpole = flagpolesOnMap.get(i);
            if (flagpole.movementType == movementType && flagpole.locationCountryId == countryId) {
                return flagpole;
            }
        }
        return null;
    }

    public MapNameGroupsAndLines getMapNameGroupsAndLines() {
        return mapNameGroupsAndLines;
    }

    /**
     * Returns copies built with the decoder's copy constructor. Callers therefore work on detached
     * objects and not on the map's own entries.
     */
    public List<CountryOnGdxDecoder> getCountriesOnGdxDecoder() {
        List<CountryOnGdxDecoder> countries = new ArrayList<>();
        for (CountryOnGdxDecoder countryOnGdxDecoder : countriesOnMap) {
            countries.add(new CountryOnGdxDecoder(countryOnGdxDecoder));
        }
        return countries;
    }

    /**
     * Searches from the end, so when an id appears more than once, the later entry wins; annexed
     * entries are appended after the plain countries. An unknown id yields a new entry that is not
     * added to the list.
     */
    public CountryOnGdx getCountryOnMapById(int countryId) {
        CountryOnGdx country;
        for (int i = countriesOnMap.size() - 1; i >= 0; i--) {
            country = countriesOnMap.get(i);
            if (country.getCountryId() == countryId) {
                return country;
            }
        }
        return new CountryOnGdx(countryId, false);
    }

    public void setBordersOnMap(List<BorderOnMap> bordersOnMap) {
        this.bordersOnMap = bordersOnMap;
    }

    /**
     * Replaces an existing border with the same name in memory only. A border with a new name is
     * appended and saved through the repository.
     */
    public void setBorderOnMap(final BorderOnMap borderOnMap) {
        boolean find = false;
        BorderOnMap bom;
        for (int i = bordersOnMap.size() - 1; i >= 0; i--) {
            bom = bordersOnMap.get(i);
            if (bom.getName().equals(borderOnMap.getName())) {
                find = true;
                bordersOnMap.set(i, borderOnMap);
                break;
            }
        }
        if (!find) {
            bordersOnMap.add(borderOnMap);
            new MapBordersRepository().save(borderOnMap);
        }
    }

    public List<BorderOnMapDecoder> getBordersOnMapDecoder() {
        if (bordersOnMap == null) {
            return new ArrayList<>();
        }
        List<BorderOnMapDecoder> borderOnMapDecoder = new ArrayList<>();
        for (BorderOnMap borderOnMap : bordersOnMap) {
            borderOnMapDecoder.add(new BorderOnMapDecoder(borderOnMap));
        }
        return borderOnMapDecoder;
    }

    /**
     * Keeps borders whose name contains a hyphen, keyed by name. getBordersOutsideOnMap does the
     * same for names containing an underscore, so a name containing both lands in both maps.
     */
    public HashMap<String, BorderOnMap> getBordersOnMap() {
        HashMap<String, BorderOnMap> borders = new HashMap<>();
        if (bordersOnMap != null) {
            for (BorderOnMap borderOnMap : bordersOnMap) {
                if (borderOnMap.getName().contains("-")) {
                    borders.put(borderOnMap.getName(), borderOnMap);
                }
            }
        }
        return borders;
    }

    public HashMap<String, BorderOnMap> getBordersOutsideOnMap() {
        HashMap<String, BorderOnMap> borders = new HashMap<>();
        if (bordersOnMap != null) {
            for (BorderOnMap borderOnMap : bordersOnMap) {
                if (borderOnMap.getName().contains("_")) {
                    borders.put(borderOnMap.getName(), borderOnMap);
                }
            }
        }
        return borders;
    }

    public void setColoniesOnMap(List<CountryOnGdx> coloniesOnMap) {
        this.coloniesOnMap = coloniesOnMap;
    }

    /**
     * Keyed by map id. If two colonies share a map id, the later one wins.
     */
    public HashMap<String, CountryOnGdx> getColoniesOnMapMap() {
        HashMap<String, CountryOnGdx> coloniesMap = new HashMap<>();
        if (coloniesOnMap != null) {
            for (CountryOnGdx n : coloniesOnMap) {
                coloniesMap.put(n.getMapId(), n);
            }
        }
        return coloniesMap;
    }

    /**
     * Returns null when no colony has this id.
     */
    public CountryOnGdx getColonyOnMapById(int colonyId) {
        for (CountryOnGdx colonyOnMap : coloniesOnMap) {
            if (colonyOnMap.getCountryId() == colonyId) {
                return colonyOnMap;
            }
        }
        return null;
    }

    /**
     * Builds the colony's map id as "!0" plus its id, so colony 12 becomes "!012". It scans
     * borders from the end, using the live GdxMap border objects once loaded and the stored
     * records otherwise. The first border that gives a definite answer decides the result.
     */
    public boolean isColonizationPossibleByLand(int colonyId) {
        KievanLog.log("MapController -> isColonizationPossibleByLand() colonyId=" + colonyId);
        String colonyMapId = "!0" + colonyId;
        HashMap<String, CountryOnGdx> colonies = getColoniesOnMapMap();
        CountryOnGdx colony = colonies.get(colonyMapId);
        if (colony == null) {
            return false;
        }
        if (GdxMap.bordersObjects != null) {
            for (int i = GdxMap.bordersObjects.getCount() - 1; i >= 0; i--) {
                int result = isFindColony(GdxMap.bordersObjects.get(i).getName(), colonyMapId, colonies);
                if (result == 1) return true;
                if (result == 2) return false;
            }
        } else {
            for (int i = bordersOnMap.size() - 1; i >= 0; i--) {
                int result = isFindColony(bordersOnMap.get(i).getName(), colonyMapId, colonies);
                if (result == 1) return true;
                if (result == 2) return false;
            }
        }
        return false;
    }

    /**
     * Returns 1 when the border joins the colony to a country or to a colonized colony, 2 when the
     * other side is an unknown colony, and 0 otherwise. For example, "!012-034" with colony
     * "!012": "!012-034-" contains "!012-", and "034" has no "!", so the result is 1.
     */
    public int isFindColony(final String name, final String colonyMapId, HashMap<String, CountryOnGdx> colonies) {
        if (name.contains("-") && name.concat("-").contains(colonyMapId.concat("-"))) {
            int ind = name.indexOf("-");
            String firstId = name.substring(0, ind);
            String secondId = name.substring(ind + 1);
            // Whichever side is not the colony is checked. A "!" marks that other side as a colony
            // id.
            String thirdId = firstId.equals(colonyMapId) ? secondId : firstId;
            if (thirdId.contains("!")) {
                CountryOnGdx countryOnGdx = colonies.get(thirdId);
                if (countryOnGdx == null) {
                    return 2;
                }
                if (!countryOnGdx.isColonized()) {
                    return 0;
                }
            }
            return 1;
        }
        return 0;
    }

    /**
     * Marks as not updated, and persists, every border touching the country, any country it
     * annexed, or any of its colonies, so they are redrawn. Appending "-" turns the last id into a
     * segment too; for example, country 7 matches "07-012" because "07-012-" contains "07-".
     */
    public void update(final int countryId) {
        List<AnnexedCountry> annexedCountryList = AnnexationController.getInstance().getAnnexedByCountryId(countryId);
        List<Colony> colonyList = ColoniesController.getInstance().getColoniesByColonizerId(countryId);
        if (bordersOnMap != null) {
            for (int i = bordersOnMap.size() - 1; i >= 0; i--) {
                BorderOnMap b = bordersOnMap.get(i);
                String name = b.getName();
                if (name.concat("-").contains("0".concat(String.valueOf(countryId)).concat("-"))
                        || name.contains("0".concat(String.valueOf(countryId)).concat("_"))) {
                    b.setUpdated(false);
                    new DatabaseRepositoryImpl().update(b);
                }
                for (int j = annexedCountryList.size() - 1; j >= 0; j--) {
                    AnnexedCountry annexedCountry = annexedCountryList.get(j);
                    if (b.getName().concat("-").contains("0".concat(String.valueOf(annexedCountry.getCountryId())).concat("-"))
                            || b.getName().contains("0".concat(String.valueOf(annexedCountry.getCountryId())).concat("_"))) {
                        b.setUpdated(false);
                        new DatabaseRepositoryImpl().update(b);
                    }
                }
                for (int j = colonyList.size() - 1; j >= 0; j--) {
                    // Each colony returned by ColoniesController must have a map entry, since its
                    // map id is read directly.
                    CountryOnGdx colonyOnMap = getColonyOnMapById(colonyList.get(j).getId());
                    if (b.getName().concat("-").contains(colonyOnMap.getMapId().concat("-"))
                            || b.getName().contains(colonyOnMap.getMapId().concat("_"))) {
                        b.setUpdated(false);
                        new DatabaseRepositoryImpl().update(b);
                    }
                }
            }
        }
    }

    /**
     * Flags every border touching this colony for redraw. It then clears the colony's stub-updated
     * flag and persists the colony as well.
     */
    public void updateColony(CountryOnGdx colony) {
        BorderOnMap b;
        for (int i = bordersOnMap.size() - 1; i >= 0; i--) {
            b = bordersOnMap.get(i);
            String name = b.getName();
            if (name.concat("-").contains(colony.getMapId().concat("-"))
                    || name.contains(colony.getMapId().concat("_"))) {
                b.setUpdated(false);
                new DatabaseRepositoryImpl().update(b);
            }
        }

        colony.setStubUpdated(false);
        new DatabaseRepositoryImpl().update(colony);
    }

    /**
     * Forces a redraw of every border by clearing its updated flag and persisting each record one
     * at a time.
     */
    public void updateAll() {
        if (bordersOnMap != null) {
            for (int i = bordersOnMap.size() - 1; i >= 0; i--) {
                BorderOnMap b = bordersOnMap.get(i);
                b.setUpdated(false);
                new DatabaseRepositoryImpl().update(b);
            }
        }
    }

    public void saveMapNameGroup(final String groupName, Vector2[] touchPoints) {
        new MapNameGroupsAndLinesRepository().save(groupName, touchPoints);
    }

    /**
     * Writes the whole in-memory group set. deleteAllMapNameGroups drops the table instead of
     * deleting rows.
     */
    public void saveAllMapNameGroups() {
        new MapNameGroupsAndLinesRepository().save(mapNameGroupsAndLines);
    }

    public void deleteMapNameGroup(final String groupName) {
        new MapNameGroupsAndLinesRepository().delete(groupName);
    }

    public void deleteAllMapNameGroups() {
        new MapNameGroupsAndLinesRepository().dropTable();
    }

    /**
     * Chooses what a cancel tap on a movement does, based on getType(false). Military and
     * diplomatic actions ask for confirmation, colonization opens its detail screen, and defence
     * sends spies against the attacking invasion. Every other type does nothing.
     */
    public void onCancelMovementClicked(MilitaryAction militaryAction) {
        switch (militaryAction.getType(false)) {
            case INVASION:
            case SABOTEUR:
            case ESPIONAGE: {
                showConfirmationMilitaryDialog(militaryAction);
                break;
            }
            case DIPLOMACY_ASSET:
            case TRADE_ASSET:
            case DEFENSIVE_ALLIANCE: {
                showConfirmationDiplomacyDialog(militaryAction);
                break;
            }
            case COLONIZATION_PREPARATION:
            case COLONIZATION_ON_WAY:
            case COLONIZATION_EXPLORATION:{
                GameEngineController.onEvent(EventType.COLONIZATION_DETAIL_INFO,
                        new BundleUtil().id(militaryAction.getInvasionId()).get());
                break;
            }
            case DEFENCE:{
                KievanLog.user("MilitaryCampaignsDataFragment -> user send spies to investigate attacking army");
                // The bundle carries the defending country's id, the isSpy flag and the invasion
                // id, which the spy-sabotage screen receives.
                Bundle bundle = new BundleUtil().id(militaryAction.getCountryId()).get();
                bundle.putBoolean("isSpy", true);
                bundle.putInt("InvasionId", militaryAction.getInvasionId());
                GameEngineController.onEvent(EventType.SPY_SABOTAGE, bundle);
                break;
            }
            case ALLIED_ARMY:
            case ALLIED_ARMY_CAME:{
                showConfirmationAlliedMilitary(militaryAction);
                break;
            }
            case ALLIED_ARMY_BOT:
            case ALLIED_ARMY_CAME_BOT: {
                showConfirmationCountryDialog(militaryAction);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The confirm callback is stored through StorageListener.put, and only the key returned by put
     * travels in the bundle. The dialog runs the callback when the player confirms.
     */
    private void showConfirmationDiplomacyDialog(final MilitaryAction militaryAction) {
        GameEngineController.onEvent(EventType.DIPLOMACY_CONFIRM_DIALOG, new BundleUtil()
                .mes(R.string.confirmation_cancel_campaign)
                .confirm(StorageListener.put(() -> cancelCampaign(militaryAction)))
                .get()
        );
    }

    private void showConfirmationMilitaryDialog(final MilitaryAction militaryAction) {
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                .mes(R.string.confirmation_cancel_campaign)
                .confirm(StorageListener.put(() -> cancelCampaign(militaryAction)))
                .get()
        );
    }

    /**
     * After withdrawing, a second info dialog tells the player the troops are returning home.
     */
    private void showConfirmationAlliedMilitary(final MilitaryAction actionUnit) {
        GameEngineController.onEvent(EventType.BASE_CONFIRM_MILITARY, new BundleUtil()
                .mes(R.string.confirmation_sure_to_withdraw_troops)
                .confirm(StorageListener.put(() -> {
                    cancelCampaign(actionUnit);
                    GameEngineController.onEvent(EventType.BASE_INFO, new BundleUtil()
                            .mes(R.string.dialog_troops_returning_home)
                            .get()
                    );
                }))
                .get()
        );
    }

    /**
     * After the player declines further help, the campaign is cancelled and an info message is
     * queued. That message uses a fixed country id and the name key "title_allies".
     */
    private void showConfirmationCountryDialog(MilitaryAction militaryAction) {
        GameEngineController.onEvent(EventType.COUNTRY_MESSAGE, new BundleUtil()
                .id(militaryAction.getCountryId())
                .mes(R.string.confirmation_sure_no_need_help)
                .confirm(StorageListener.put(() -> {
                    cancelCampaign(militaryAction);
                    Message message = new InfoMessage();
                    message.category = MessageCategory.MILITARY;
                    message.type = MessageType.ALLIED_ARMIES_DONE;
                    message.countryId = 76;
                    message.countryName = "title_allies";
                    message.resType = InfoMessageType.ALLIES_DONE_DUTY.toString();
                    GameEngineController.getInstance().getMessagesController().addMessage(message);

                }))
                .get()
        );
    }

    /**
     * Routes a confirmed cancellation to the owning controller. Diplomacy is cancelled by country
     * and type, allied armies by unique id, and the rest by passing the action itself.
     * Colonization, missionary and defence entries do nothing here.
     */
    private void cancelCampaign(final MilitaryAction militaryAction) {
        switch (militaryAction.getType(false)) {
            case INVASION: {
                KievanLog.user("MilitaryCampaignsDataFragment -> user returns invasion home");
                GameEngineController.getInstance().getInvasionController().cancelMilitaryAction(militaryAction);
                break;
            }
            case DIPLOMACY_ASSET:
            case TRADE_ASSET:
            case DEFENSIVE_ALLIANCE: {
                KievanLog.user("MilitaryCampaignsDataFragment -> user returns trade mission home");
                DiplomacyController.getInstance().cancelMilitaryAction(militaryAction.getCountryId(), militaryAction.getType(false));
                break;
            }
            case ESPIONAGE: {
                KievanLog.user("MilitaryCampaignsDataFragment -> user returns spies home");
                GameEngineController.getInstance().getSpiesController().cancelMilitaryAction(militaryAction);
                break;
            }
            case SABOTEUR: {
                KievanLog.user("MilitaryCampaignsDataFragment -> user returns saboteurs home");
                GameEngineController.getInstance().getSaboteurController().cancelMilitaryAction(militaryAction);
                break;
            }
            case COLONIZATION_PREPARATION:
            case COLONIZATION_ON_WAY:
            case COLONIZATION_EXPLORATION:
            case MISSIONARY_WORK:
            case DEFENCE: {
                break;
            }
            case ALLIED_ARMY:
            case ALLIED_ARMY_CAME:
            case ALLIED_ARMY_BOT:
            case ALLIED_ARMY_CAME_BOT: {
                AlliedArmyController.getInstance().cancelMilitaryAction(militaryAction.getUniqueId());
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Rebuilds the points for this country on a new single-thread executor and passes the shared
     * countryLines list to the parser. The completion callback adds the current bot invasions
     * again through addMovement. shutdown lets the submitted task finish and then frees the
     * thread.
     */
    public void updateCountryPoints(final int countryId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> new ParserForMovementLines().updatePointsList(countryLines, countryId, () -> {
            List<MilitaryAction> militaryActionList = InvasionController.getInstance().getBotActions();
            for (MilitaryAction militaryAction : militaryActionList) {
                addMovement(militaryAction);
            }
        }));
        executor.shutdown();
    }
}
