/*
 * Tracks groups of pirates and robbers through their life cycle: a pending group counts down its
 * days, becomes active at a free map point with a generated army, and is later defeated, hidden or
 * deleted. The constructor restores saved groups from BanditsRepository and splits the map points
 * into pirate, robber and country-center sets. Each day, dayChangedEvent advances every group,
 * grows the armies of active groups once a year and ages the warning messages. Several methods
 * then recompute the pirate and robber influence flags, and they keep the in-memory lists, the
 * repositories and the on-screen map in step.
 */
package com.garvavo.kievanrus.controllers;

import android.content.Context;
import android.graphics.Bitmap;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.libgdx.model.BanditsOnMap;
import com.garvavo.kievanrus.libgdx.model.Point;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.ArmyUnit;
import com.garvavo.kievanrus.models.Bandits;
import com.garvavo.kievanrus.models.Invasion;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.BanditsRepository;
import com.garvavo.kievanrus.updated.CountryMapUpdate;
import com.garvavo.kievanrus.utils.DisplayMetricsHelper;
import com.garvavo.kievanrus.utils.ParserForMovementLines;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance, reached through getInstance; banditsList is the source of truth, and
 * banditsOnMapList mirrors only the groups that have a map point.
 */
public class BanditsController implements GameControllerObserver {

    /**
     * Status codes stored on each Bandits object; PENDING groups are still counting down, and
     * HIDDEN is set only for robbers removed from a restored country while invasions target them.
     */
    public static final int BANDITS_PENDING = 0;
    public static final int BANDITS_ACTIVE = 1;
    public static final int BANDITS_DEFEATED = 2;
    public static final int BANDITS_HIDDEN = 3;

    /**
     * Bandits IDs are drawn from just above this value up to twice it, so 1001 to 2000 when drawn
     * inclusively.
     */
    public static final int BANDITS_ID_INDICATOR = 1000;
    /**
     * Offset added to a country ID to form the numeric prefix of a robber point key, so country 12
     * uses keys such as "612_0"; pirate point prefixes are below this value.
     */
    public static final int ROBBERS_ID_INDICATOR = 600;
    /**
     * Static maps refilled by every new instance: center points are keyed "0" plus the country ID,
     * and pirate and robber points keep their original underscore keys.
     */
    private static HashMap<String, Point> centerPointsOnMap;
    private static HashMap<String, Point> piratesPointsOnMap;
    private static HashMap<String, Point> robbersPointsOnMap;
    private List<Bandits> banditsList;
    private List<BanditsOnMap> banditsOnMapList;
    private BanditsRepository repository;
    /**
     * Warning message text mapped to the days left before it is removed from the news; a key
     * shared by several groups holds one countdown only.
     */
    private Map<String, Integer> warningMessageList;
    private Point playerPoint;
    /**
     * Cursor into the sorted active pirate list, moved forward by getNextPiratesPoint.
     */
    private int lastChosenPiratesPoint;
    private Point lastAddedBanditsPoint;
    private boolean isPiratesHaveInfluence;
    private boolean isRobbersHaveInfluence;
    /**
     * Map distance units per travelling day; a distance of 300 gives 60 days.
     */
    private int distanceCoefficient = 5;
    private static BanditsController ourInstance;

    /**
     * The order matters: banditsList must be loaded before initializeBanditsOnMapList, and the
     * point maps must be filled before playerPoint is looked up.
     */
    private BanditsController(){
        repository = new BanditsRepository();
        banditsList = repository.listAll();
        if(banditsList == null) {
            banditsList = new ArrayList<>();
        }
        initializeBanditsOnMapList();
        warningMessageList = new HashMap<>();
        centerPointsOnMap = new HashMap<>();
        piratesPointsOnMap = new HashMap<>();
        robbersPointsOnMap = new HashMap<>();

        ParserForMovementLines parser = new ParserForMovementLines();
        HashMap<String, Point> allPointsOnMap = parser.loadPointsFromTxt();
        loadAndSortPoints(allPointsOnMap);
        // The player's own center point is the origin for pirate distances; a missing "0"+ID key
        // leaves it null.
        playerPoint = centerPointsOnMap.get("0" + PlayerCountry.getInstance().getId());

        // Army units are saved with COUNTRY_ID equal to the bandits ID, which is why each group's
        // units are reloaded by that ID; only active groups get their units back.
        ArmyUnitRepository armyUnitRepository = new ArmyUnitRepository();
        for (Bandits bandits : banditsList) {
            if (bandits.getStatus() == BANDITS_ACTIVE) {
                bandits.setArmyUnits(armyUnitRepository.listAll("COUNTRY_ID",bandits.getBanditsId()));
            }
        }
        checkIfBanditsHaveInfluence();
    }

    /**
     * Lazily builds the instance on first use, with no locking of its own.
     */
    public static BanditsController getInstance(){
        if (ourInstance == null) {
            ourInstance = new BanditsController();
        }
        return ourInstance;
    }

    /**
     * Drops the shared instance, so the next getInstance rebuilds everything from the repositories
     * and the points file.
     */
    public void reset() {
        ourInstance = null;
    }

    public List<Bandits> getBanditsList() {
        return banditsList;
    }

    /**
     * Does nothing when the type is already at its cap of pending plus active groups; otherwise it
     * stores a new pending group with a random countdown, both in memory and in the repository.
     */
    public synchronized void createBandits(BanditType type){
        if (isActiveBanditsMaximum(type)) {
            return;
        }
        int timeToAppearance = getDaysLeft(type);
        Bandits bandits = new Bandits(generateUniqueId(), type, timeToAppearance);
        banditsList.add(bandits);
        repository.save(bandits);
    }

    /**
     * Linear search; returns null for an unknown ID.
     */
    public Bandits getBanditsById (int id) {
        for (Bandits bandits : banditsList) {
            if (bandits.getBanditsId() == id) {
                return bandits;
            }
        }
        return null;
    }

    /**
     * Builds a new group's army from the player's current strength. Pirates get only warships,
     * robbers get swordsmen, archers and horsemen, and every count is raised to the type's
     * minimum.
     */
    private List<ArmyUnit> createArmyUnits(BanditType type, int id) {
        List<ArmyUnit> armyUnits = new ArrayList<>();
        ArmyUnitFactory factory = new ArmyUnitFactory();
        long percent;
        long amountOfUnit;
        long totalPotential;
        double coefficient;

        long minAmount = getMinArmyUnitAmount(type);
        // Pirates take the player's warship count and shift it by 5 to 30 percent, down when the
        // second roll is below 50 and up otherwise. For 200 warships, 20 percent and a roll of 30,
        // this gives 200 - 40 = 160, which is above the floor of 100.
        if (type.equals(BanditType.PIRATES_NEAR) || type.equals(BanditType.PIRATES_FAR)){
            percent = RandomHelper.randomBetween(5,30);
            coefficient = (double) percent / 100.0;
            int randomAdditional = RandomHelper.randomBetween(1,100);
            amountOfUnit = Long.valueOf(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.WARSHIP).getAmount());

            if (randomAdditional < 50) {
                amountOfUnit -= (long) (amountOfUnit * coefficient);
            } else {
                amountOfUnit += (long) (amountOfUnit * coefficient);
            }
            if (amountOfUnit < minAmount) {
                amountOfUnit = minAmount;
            }
            armyUnits.add(factory.buildUnit(ArmyUnitType.WARSHIP, String.valueOf(amountOfUnit), id));
        } else if (type.equals(BanditType.PIRATE_FRATERNITY)) {
            // A coefficient of 1.0 to 10.0 is added on top, so the fraternity has two to eleven
            // times the player's warships; 200 at 300 percent gives 800, and the floor is 500.
            percent = RandomHelper.randomBetween(100,1000);
            coefficient = (double) percent / 100.0;

            amountOfUnit = Long.valueOf(PlayerCountry.getInstance().getArmyUnitByType(ArmyUnitType.WARSHIP).getAmount());
            amountOfUnit += (long) (amountOfUnit * coefficient);

            if (amountOfUnit < minAmount) {
                amountOfUnit = minAmount;
            }
            armyUnits.add(factory.buildUnit(ArmyUnitType.WARSHIP, String.valueOf(amountOfUnit), id));
        } else {
            // Robbers use 10 to 20 percent of the player's total military potential, since the
            // coefficient is (100 - percent) / 100. A total of 100000 with 85 percent gives 15000.
            percent = RandomHelper.randomBetween(80,90);
            coefficient = (100 - (double) percent) / 100;

            totalPotential = (long) PlayerCountry.getInstance().getMilitaryTotalPotential().intValue();
            totalPotential = (long) (totalPotential * coefficient);

            // Of that share, 50 to 70 percent goes to swordsmen; at 60 percent that is 9000 of
            // potential, divided by the swordsman default strength to get a unit count.
            percent = RandomHelper.randomBetween(50,70);
            coefficient = (double) percent / 100;
            long swordsmanPercentPotential = (long) (coefficient * totalPotential);
            amountOfUnit = swordsmanPercentPotential / (long) ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.SWORDSMAN);
            if (amountOfUnit < minAmount) {
                amountOfUnit = minAmount;
            }
            armyUnits.add(factory.buildUnit(ArmyUnitType.SWORDSMAN, String.valueOf(amountOfUnit), id));

            // Archers take 60 to 80 percent of what is left, so 70 percent of 6000 is 4200; the
            // subtraction uses the potential before the minimum is applied.
            percent = RandomHelper.randomBetween(60,80);
            coefficient = (double) percent / 100;
            totalPotential -= swordsmanPercentPotential;
            long archerPercentPotential = (long) (coefficient * totalPotential);
            amountOfUnit = archerPercentPotential / (long) ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.ARCHER);
            if (amountOfUnit < minAmount) {
                amountOfUnit = minAmount;
            }
            armyUnits.add(factory.buildUnit(ArmyUnitType.ARCHER, String.valueOf(amountOfUnit), id));

            // Horsemen receive the whole remainder, 1800 in the running example.
            totalPotential -= archerPercentPotential;
            amountOfUnit = totalPotential / (long) ArmyUnitFactory.getDefaultStrengthForType(ArmyUnitType.HORSEMAN);
            if (amountOfUnit < minAmount) {
                amountOfUnit = minAmount;
            }
            armyUnits.add(factory.buildUnit(ArmyUnitType.HORSEMAN, String.valueOf(amountOfUnit), id));
        }
        return armyUnits;
    }

    /**
     * Floor for each generated unit count: 500 for the fraternity, 50 for robbers and 100 for both
     * pirate types.
     */
    private int getMinArmyUnitAmount(BanditType type) {
        if (type.equals(BanditType.PIRATE_FRATERNITY)) {
            return 500;
        } else if (type.equals(BanditType.ROBBERS)) {
            return 50;
        }
        return 100;
    }

    /**
     * Replaces each unit's amount in place with its grown value; addNumberOfYears is the group's
     * age in years and selects the rate.
     */
    private void increaseArmy(List<ArmyUnit> armyUnits, BanditType type, int addNumberOfYears) {
        for (ArmyUnit mArmyUnit : armyUnits) {
            mArmyUnit.setAmount(increaseArmyUnit(type, Long.valueOf(mArmyUnit.getAmount()), addNumberOfYears));
        }
    }

    /**
     * army increase every year
     * 1-30 years -> 5 % yearly
     * 31-100 years -> 3 % yearly
     * 101 years and more -> 1 % yearly
     */
    private String increaseArmyUnit(BanditType type, long amountOfUnit, int addNumberOfYears) {
        // Each call applies only one year of growth, truncated to a whole number: 1000 units at
        // year 1 become 1050, and at year 40 they become 1030.
        if (addNumberOfYears == 0) {
            return String.valueOf(amountOfUnit);
        }

        if (addNumberOfYears > 0 && addNumberOfYears <= 30) {
            return String.valueOf((long) (amountOfUnit + amountOfUnit * 0.05));
        }
        if (addNumberOfYears > 30 && addNumberOfYears <= 100) {
            return String.valueOf((long) (amountOfUnit + amountOfUnit * 0.03));
        }
        return String.valueOf((long) (amountOfUnit + amountOfUnit * 0.01));
    }

    /**
     * Game years elapsed since 862, the start year used here; a current year of 865 gives 3.
     */
    private int getYearsPassed() {
        Calendar start = Calendar.getInstance();
        start.set(862, 0, 1);
        return CalendarController.getInstance().getCurrentDate().get(Calendar.YEAR) - start.get(Calendar.YEAR);
    }

    /**
     * True when no more groups of this type may be created: at most one PIRATES_NEAR or ROBBERS
     * group, three PIRATES_FAR and two PIRATE_FRATERNITY, counting pending and active groups only.
     */
    private boolean isActiveBanditsMaximum(BanditType type){
        int amount = getPresentBanditsAmountByType(type);

        switch (type) {
            case PIRATES_NEAR:
            case ROBBERS:
                return (amount >  0);
            case PIRATES_FAR:
                return (amount >  2);
            case PIRATE_FRATERNITY:
                return (amount >  1);
            default:
                return false;
        }
    }

    /**
     * Defeated and hidden groups do not count toward the cap, so they never block a new group.
     */
    private int getPresentBanditsAmountByType(BanditType banditType) {
        int amount = 0;
        for (Bandits bandits : banditsList) {
            if (bandits.getType().equals(banditType) && (bandits.getStatus() == BANDITS_PENDING || bandits.getStatus() == BANDITS_ACTIVE)) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Daily tick. A pending group decrements its countdown and, once it reaches zero or below,
     * tries to activate on the same day. An active group instead counts its days upward as its
     * age. Only changed groups are written back to the repository.
     */
    @Override
    public synchronized void dayChangedEvent(Date newValue) {
        boolean validDate;
        boolean dateUpdate;
        for (int i = 0; i < banditsList.size(); i++) {
            validDate = false;
            dateUpdate = false;
            Bandits temp = banditsList.get(i);
            if (temp.getStatus() == BANDITS_PENDING && temp.getDaysLeft() > 0) {
                temp.decreaseDays();
                validDate = true;
            }
            // If activation finds no free point, setBanditsActive returns false, so the group is
            // not written back on that day.
            if (temp.getStatus() == BANDITS_PENDING && temp.getDaysLeft() <= 0) {
                dateUpdate = setBanditsActive(temp);
            } else if (temp.getStatus() == BANDITS_ACTIVE) {
                temp.increaseDays();
                // Every 365 days of activity the army grows once, using the completed years to
                // choose the rate.
                if (temp.getDaysLeft() % 365 == 0) {
                    increaseArmy(temp.getArmyUnits(), temp.getType(), temp.getDaysLeft() / 365);
                }
                dateUpdate = true;
            } else {
                dateUpdate = validDate;
            }
            if (dateUpdate) {
                repository.update(temp);
            }
        }
        // The iterator lets expired entries be removed during the loop, and a put on an existing
        // key is not a structural change. A message stored with 3 drops to 2 on its first day,
        // then goes 1 and 0, and is removed with the top news message on the day it is found at 0.
        for (Iterator<Map.Entry<String, Integer>> it = warningMessageList.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> entry = it.next();
            if (entry.getValue() == 0) {
                NewsController.getInstance().removeTopMessage();
                BaseActivity.isBandit = false;
                it.remove();
            }
            if (entry.getValue() > 0) {
                warningMessageList.put(entry.getKey(), entry.getValue() - 1);
            }
        }
    }

    /**
     * Returns false and reschedules when no free point exists: the new countdown runs from the
     * cooldown to the cooldown plus a fresh draw, so robbers with 365 and a draw of 100 wait 365
     * to 465 days.
     */
    private boolean setBanditsActive (Bandits bandits) {
        boolean dateUpdated;
        Point bPoint = getPoint(bandits.getType());

        if (bPoint == null) {
            bandits.setStatus(BANDITS_PENDING);
            int countDown = getCoolDown(bandits.getType());
            int maxDaysUntilActive = getDaysLeft(bandits.getType()) + countDown;
            bandits.setDaysLeft(RandomHelper.randomBetween(countDown, maxDaysUntilActive));
            dateUpdated = false;
        } else {
            // The status must become ACTIVE before addBanditsOnMap, which ignores other statuses,
            // and before checkIfBanditsHaveInfluence, so that this group counts.
            bandits.setStatus(BANDITS_ACTIVE);
            bandits.setPoint(bPoint);
            // Travel time is the distance to the player's center divided by distanceCoefficient,
            // so a distance of 250 gives 50 days.
            int travelingDays = getLength(bandits.getPoint(), playerPoint) / distanceCoefficient;
            bandits.setTravellingDays(travelingDays);
            lastAddedBanditsPoint = bPoint;
            List<ArmyUnit> armyUnits = createArmyUnits(bandits.getType(), bandits.getBanditsId());
            bandits.setArmyUnits(armyUnits);
            addBanditsOnMap(bandits);
            checkIfBanditsHaveInfluence();
            new ArmyUnitRepository().saveAll(armyUnits);
            // The map screen is told only when the current context implements CountryMapUpdate,
            // while the next call requires the context to be a BaseActivity.
            Context context = GameEngineController.getContext();
            if (context instanceof CountryMapUpdate) {
                ((CountryMapUpdate) context).addBanditsOnMap(bandits.getBanditsId());
            }
            ((BaseActivity) GameEngineController.getContext()).notifyBanditsHaveAppeared(bandits.getType());
            TimerController.getInstance().startBanditNotification();
            // Starts or restarts this message's countdown at 3 days for dayChangedEvent.
            warningMessageList.put(getWarningMessageByType(bandits.getType()), 3);
            MissionsController.getInstance().updateChallengeAvailability(null);
            dateUpdated = true;
        }
        return dateUpdated;
    }

    /**
     * Accepts IDs that are not in the lists. It removes the map marker through deleteBanditsOnMap,
     * which also tells the map screen, and then deletes the group and its army units from memory
     * and storage.
     */
    public void deleteBandits(int banditsId) {
        Bandits banditsOnMapList = getBanditsById(banditsId);
        BanditsOnMap banditsOnMap = getBanditsOnMapById(banditsId);
        if (banditsOnMap != null) {
            deleteBanditsOnMap(banditsOnMap);
        }
        if (banditsOnMapList != null) {
            banditsList.remove(banditsOnMapList);
            new BanditsRepository().delete(banditsId);
            new ArmyUnitRepository().delete(banditsId);
        }
    }

    /**
     * Expects the ID to exist. Cooldown rules: near pirates and robbers always start their
     * cooldown, far pirates only when three or more of them are not defeated, and the fraternity
     * only when two or more are not defeated. These counts are taken before this group is marked
     * defeated, so it counts itself.
     */
    public void defeatBandits(int id) {
        Bandits defeatedBandits = getBanditsById(id);
        if (defeatedBandits.getType().equals(BanditType.PIRATES_NEAR) || defeatedBandits.getType().equals(BanditType.ROBBERS)) {
            setBanditsCoolDownByType(defeatedBandits.getType());
        } else if (defeatedBandits.getType().equals(BanditType.PIRATES_FAR) && getBanditsAmountByType(defeatedBandits.getType()) >= 3) {
            setBanditsCoolDownByType(defeatedBandits.getType());
        } else if (defeatedBandits.getType().equals(BanditType.PIRATE_FRATERNITY) && getBanditsAmountByType(defeatedBandits.getType()) >= 2) {
            setBanditsCoolDownByType(defeatedBandits.getType());
        }
        // Defeated groups stay in both lists with their point, so isUsedPoint keeps that point
        // blocked and the map keeps showing it.
        defeatedBandits.setStatus(BANDITS_DEFEATED);
        getBanditsOnMapById(id).setStatus(BANDITS_DEFEATED);
        repository.update(defeatedBandits);
        Context context = GameEngineController.getContext();
        if (context instanceof CountryMapUpdate) {
            ((CountryMapUpdate) context).changeBanditsStatus(id, BANDITS_DEFEATED);
        }
        checkIfBanditsHaveInfluence();
        MissionsController.getInstance().checkBanditsMissionForCompletion(defeatedBandits.getType());
    }

    /**
     * Loads points for pirates and robbers from common set of points and sorts them correspondingly
     */
    private void loadAndSortPoints(HashMap<String, Point> allPointsOnMap) {
        // A key that starts with "0" and has no underscore is a country center. An underscore key
        // is sorted by its numeric prefix, so "12_3" is a pirate point and "612_0" a robber point;
        // keys that are neither are ignored.
        for (Map.Entry<String, Point> entry : allPointsOnMap.entrySet()) {
            int tempIndex = entry.getKey().indexOf("0");
            if (entry.getKey().contains("_")) {
                int countryId = Integer.valueOf(entry.getKey().substring(0, entry.getKey().indexOf("_")));
                if (countryId < ROBBERS_ID_INDICATOR) {
                    piratesPointsOnMap.put(entry.getKey(), entry.getValue());
                } else if (countryId >= ROBBERS_ID_INDICATOR) {
                    robbersPointsOnMap.put(entry.getKey(), entry.getValue());
                }
            } else if (tempIndex == 0) {
                centerPointsOnMap.put(entry.getKey(),entry.getValue());
            }
        }
    }

    /**
     * Returns null when nothing is free, and setBanditsActive then reschedules the group.
     */
    private Point getPoint(BanditType type) {
        Point point = new Point();
        if (type.equals(BanditType.ROBBERS)) {
            List<Point> points = new ArrayList<>();
            // Robbers choose one random player-held country that has robber points, then a random
            // free point of that country; the key prefix minus ROBBERS_ID_INDICATOR must equal the
            // country ID.
            List<Integer> countries = getAllPlayerCountryIdsAvailableForRobbers();
            if (countries.size() == 0) {
                return null;
            }
            int random = RandomHelper.randomBetween(0, countries.size() - 1);
            int countryId = countries.get(random);
            for (Map.Entry<String, Point> entry : robbersPointsOnMap.entrySet()) {
                if (String.valueOf(Integer.valueOf(entry.getKey().substring(0,entry.getKey().indexOf("_"))) - ROBBERS_ID_INDICATOR).equals(String.valueOf(countryId))) {
                    if (!isUsedPoint(entry.getValue())) {
                        points.add(entry.getValue());
                    }
                }
            }
            if (points.size() == 0) {
                return null;
            } else {
                random = RandomHelper.randomBetween(0, points.size() -1);
                point = points.get(random);
            }
        } else {
            // Pirate points are sorted by distance from the player's center. The four nearest free
            // points are the near candidates. A farther point qualifies only if it is free and its
            // sorted neighbours are free too; the previous neighbour is checked only from index 5
            // on.
            List<Point> list = new ArrayList(piratesPointsOnMap.values());
            List<Point> closeProvinces = new ArrayList<>();
            List<Point> farProvinces = new ArrayList<>();
            Collections.sort(list, (a, b) -> getLength(a, playerPoint) - getLength(b, playerPoint));
            for (int i = 0; i < list.size(); i++) {
                Point currentPoint = list.get(i);
                if (i < 4 && !isUsedPoint(currentPoint)) {
                    closeProvinces.add(currentPoint);
                } else if (!isUsedPoint(currentPoint)) {
                    Point prevPoint = null;
                    Point nextPoint = null;
                    if (i > 4) {
                        prevPoint = list.get(i - 1);
                    }
                    if (i < list.size() - 1) {
                        nextPoint = list.get(i + 1);
                    }
                    if ((prevPoint == null || !isUsedPoint(prevPoint)) && (nextPoint == null || !isUsedPoint(nextPoint))) {
                        farProvinces.add(list.get(i));
                    }
                }

            }
            if (type.equals(BanditType.PIRATES_NEAR)) {
                if (closeProvinces.isEmpty()) {
                    return null;
                }
                int random = RandomHelper.randomBetween(0, closeProvinces.size() - 1);
                point = closeProvinces.get(random);
            } else if (type.equals(BanditType.PIRATES_FAR)) {
                if (farProvinces.isEmpty()) {
                    return null;
                }
                int random = RandomHelper.randomBetween(0, farProvinces.size() - 1);
                point = farProvinces.get(random);
            } else if (type.equals(BanditType.PIRATE_FRATERNITY)) {
                if (farProvinces.isEmpty()) {
                    return null;
                }
                // The fraternity picks only from the last five far candidates, which are the most
                // distant; with 12 candidates that is indices 7 to 11.
                int random = RandomHelper.randomBetween(Math.max(0, farProvinces.size() - 5), farProvinces.size() - 1);
                point = farProvinces.get(random);
            }
        }
        return point;
    }

    /**
     * A country qualifies only if a robber point with suffix "_0" exists for it, such as "612_0"
     * for country 12; the player's own country is checked first, then its annexed countries.
     */
    private List<Integer> getAllPlayerCountryIdsAvailableForRobbers() {
        List<Integer> allPlayerCountries = new ArrayList<>();
        List<Integer> resultCountries = new ArrayList<>();
        allPlayerCountries.add(PlayerCountry.getInstance().getId());
        for (AnnexedCountry country : AnnexationController.getInstance().getAnnexedByCountryId(PlayerCountry.getInstance().getId())) {
            allPlayerCountries.add(country.getCountryId());
        }
        String key;
        for (Integer countryId : allPlayerCountries) {
            key = String.valueOf(countryId + ROBBERS_ID_INDICATOR) + "_" + String.valueOf(0);
            if (robbersPointsOnMap.containsKey(key)) {
                resultCountries.add(countryId);
            }
        }
        return resultCountries;
    }

    /**
     * A point counts as taken by an active or defeated group with the same x and y; pending and
     * hidden groups hold no point.
     */
    private synchronized boolean isUsedPoint(Point point) {
        for (Bandits bandits :  banditsList) {
            if ((bandits.getStatus() == BANDITS_ACTIVE || bandits.getStatus() == BANDITS_DEFEATED) &&
                    bandits.getPoint().x == point.x && bandits.getPoint().y == point.y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Euclidean distance truncated to an int, so (0,0) to (3,4) gives 5, and 0 is returned if the
     * calculation throws.
     */
    private static int getLength(Point p0, Point p1) {
        try {
            return (int) Math.sqrt(Math.pow((p0.x- p1.x), 2) + Math.pow((p0.y - p1.y), 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Rebuilds the marker list from the saved groups; only active and defeated groups get a
     * marker.
     */
    private void initializeBanditsOnMapList() {
        banditsOnMapList = new ArrayList<>();
        for (Bandits bandits : banditsList) {
            if (bandits.getStatus() == BANDITS_ACTIVE || bandits.getStatus() == BANDITS_DEFEATED) {
                banditsOnMapList.add(new BanditsOnMap(bandits.getBanditsId(), bandits.getStatus(), bandits.getType(), bandits.getPoint()));
            }
        }
    }

    private void addBanditsOnMap(Bandits bandits) {
        if (bandits.getStatus() == BANDITS_ACTIVE) {
            banditsOnMapList.add(new BanditsOnMap(bandits.getBanditsId(), bandits.getStatus(), bandits.getType(), bandits.getPoint()));
        }
    }

    /**
     * The map screen is notified before the marker leaves the list.
     */
    private void deleteBanditsOnMap(BanditsOnMap banditsOnMap) {
        Context context = GameEngineController.getContext();
        if (context instanceof CountryMapUpdate) {
            ((CountryMapUpdate) context).deleteBanditsFromMap(banditsOnMap.getBanditsId());
        }
        banditsOnMapList.remove(banditsOnMap);
    }

    /**
     *  Checks whether the country that player recently took back has robbers on its map,
     *  and removes those robbers from the map (robbers under invasion are hidden instead of deleted)
     */
    public void removeRobbersOnRestoredCountry(int countryId) {
        // The IDs are collected first, because deleteBandits removes entries from banditsList and
        // would break an iteration over it. Every non-pending robber group whose point prefix,
        // minus ROBBERS_ID_INDICATOR, equals countryId is handled.
        List<Integer> robbersList = new ArrayList<>();

        int robberCountryId;
        for (Bandits bandits : banditsList) {
            if (bandits.getType().equals(BanditType.ROBBERS) && bandits.getStatus() != BANDITS_PENDING) {
                robberCountryId = Integer.valueOf(bandits.getPoint().pointId.substring(0, bandits.getPoint().pointId.indexOf("_"))) - ROBBERS_ID_INDICATOR;
                if (robberCountryId == countryId) {
                    robbersList.add(bandits.getBanditsId());
                }
            }
        }

        for (Integer robberId : robbersList) {
            // The robbers' ID is passed as the country ID for invasions. If anything targets them,
            // they are hidden rather than deleted, the cooldown starts only when some invasion has
            // getIsAttack() equal to 1, and the invasions are sent back.
            List<Invasion> invasions = InvasionController.getInstance().getInvasionsOnCountry(robberId);
            if (invasions.size() > 0) {
                deleteBanditsOnMap(getBanditsOnMapById(robberId));
                Bandits robbers = getBanditsById(robberId);
                robbers.setStatus(BANDITS_HIDDEN);
                repository.update(robbers);
                boolean setCooldown = false;
                for (Invasion invasion : invasions) {
                    if (invasion.getIsAttack() == 1) {
                        setCooldown = true;
                    }
                }
                if (setCooldown) {
                    setBanditsCoolDownByType(robbers.getType());
                }
                returnAllInvasionsOnBandits(robberId);
            } else {
                setBanditsCoolDownByType(getBanditsById(robberId).getType());
                deleteBandits(robberId);
            }
        }
    }

    /**
     * Sends back every invasion whose target country ID is this bandits ID.
     */
    private void returnAllInvasionsOnBandits(int localCountryId) {
        for (Invasion invasion : InvasionController.getInstance().getInvasions()) {
            if (invasion.getTargetCountryId() == localCountryId) {
                InvasionController.getInstance().returnInvasionOnBandits(invasion);
            }
        }
    }

    public List<BanditsOnMap> getBanditsOnMapList() {
        return banditsOnMapList;
    }

    public BanditsOnMap getBanditsOnMapById(int id) {
        for (BanditsOnMap banditsOnMap : banditsOnMapList) {
            if (banditsOnMap.getBanditsId() == id) {
                return banditsOnMap;
            }
        }
        return null;
    }

    /**
     * Sums amount times strength over the group's units, giving zero for an unknown ID. When the
     * type argument is PIRATE_FRATERNITY, it also reports zero until the player has taken
     * casualties against that group.
     */
    public BigInteger getBanditsPotential(BanditType type, int id) {
        BigInteger bPotential = BigInteger.ZERO;
        for (Bandits bandits : banditsList) {
            if (bandits.getBanditsId() == id) {
                if (type.equals(BanditType.PIRATE_FRATERNITY) && !isPlayerAttackedBandits(bandits)) {
                    return bPotential;
                }
                for (ArmyUnit unit : bandits.getArmyUnits()) {
                    int amount = Integer.valueOf(unit.getAmount());
                    BigInteger unitPotential = BigInteger.valueOf((long) (amount * unit.getStrength()));
                    bPotential = bPotential.add(unitPotential);
                }

            }
        }
        return bPotential;
    }

    /**
     * Counts as attacked once any unit type in the casualty map has a value above zero.
     */
    private boolean isPlayerAttackedBandits(Bandits bandits) {
        for (Map.Entry<ArmyUnitType, Long> entry : bandits.getArmyUnitsPlayerCasualties().entrySet()) {
            if (entry.getValue() > 0) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isPiratesHaveInfluence() {
        return isPiratesHaveInfluence;
    }

    public synchronized boolean isRobbersHaveInfluence() {
        return isRobbersHaveInfluence;
    }

    /**
     * Clears both flags and sets them again from every group, because
     * checkIfSpecificBanditsHaveInfluence only ever raises them, apart from the no-sea-access
     * case.
     */
    public void checkIfBanditsHaveInfluence(){
        isPiratesHaveInfluence = false;
        isRobbersHaveInfluence = false;
        for (int i = 0; i < banditsList.size(); i++) {
            checkIfSpecificBanditsHaveInfluence(banditsList.get(i));
        }
    }

    /**
     * Only active groups count. Any active robber group sets the robber flag, near or far pirates
     * set the pirate flag only with sea access and within range, and the fraternity never sets a
     * flag.
     */
    public boolean checkIfSpecificBanditsHaveInfluence(Bandits bandits) {
        boolean result = false;
        if (bandits.getStatus() == BANDITS_ACTIVE) {
            if (bandits.getType().equals(BanditType.PIRATES_NEAR) || bandits.getType().equals(BanditType.PIRATES_FAR)) {
                if (!PlayerCountry.getInstance().isSeaAccess()) {
                    isPiratesHaveInfluence = false;
                } else {
                    // creates list of center points of all player's countries
                    List<Point> playerPoints = new ArrayList<>();
                    playerPoints.add(playerPoint);
                    List<AnnexedCountry> annexeds = new ArrayList<>(
                            AnnexationController.getInstance()
                                    .getAnnexedByCountryId(PlayerCountry.getInstance()
                                            .getId()));
                    for (AnnexedCountry country : annexeds) {
                        playerPoints.add(centerPointsOnMap.get("0" + country.getCountryId()));
                    }
                    // if at least one of the player's countries has pirates within the influence radius (60 travelling days) - then returns true
                    for (Point point : playerPoints) {
                        int distance = getLength(bandits.getPoint(), point);
                        // The range is 60 travelling days, so any distance up to 304 qualifies at
                        // a coefficient of 5.
                        if ((distance / distanceCoefficient) <= 60) {
                            isPiratesHaveInfluence = true;
                            result = true;
                        }
                    }
                }
            } else if (bandits.getType().equals(BanditType.ROBBERS)) {
                isRobbersHaveInfluence = true;
                result = true;
            }
        }
        return result;
    }

    /**
     * Near and far pirates share the same title; unlisted types fall back to the pirates title.
     */
    public String getBanditsNameByType(BanditType type) {
        switch (type) {
            case PIRATES_FAR:
            case PIRATES_NEAR:
                return GameEngineController.getContext().getString(R.string.bandits_title_pirates);

            case ROBBERS:
                return GameEngineController.getContext().getString(R.string.bandits_title_robbers);

            case PIRATE_FRATERNITY:
                return GameEngineController.getContext().getString(R.string.bandits_title_pirates_fraternity);
            default:
                return GameEngineController.getContext().getString(R.string.bandits_title_pirates);
        }
    }

    /**
     * Returns null for an unknown ID.
     */
    public Bitmap getBanditsEmblemById(int id) {
        Bandits bandits = getBanditsById(id);
        if (bandits == null) {
            return null;
        } else {
            return getEmblemBitmapByType(bandits.getType());
        }
    }

    /**
     * Unlisted types return null.
     */
    public Bitmap getEmblemBitmapByType(BanditType type) {
        DisplayMetricsHelper display = GameEngineController.getDisplayMetrics();
        Bitmap emblem = null;
        switch (type) {
            case PIRATES_FAR:
            case PIRATES_NEAR:
                emblem = display
                        .getBitmap("emblem_pirates");
                break;
            case ROBBERS:
                emblem = display
                        .getBitmap("emblem_robbers");
                break;
            case PIRATE_FRATERNITY:
                emblem = display
                        .getBitmap("emblem_pirate_fraternity");
                break;
        }
        return emblem;
    }

    /**
     * Initial countdown in days, drawn by RandomHelper. Robbers use the 1 to 180 range in the
     * first two years and the fraternity before year 7; every later draw uses 1 to 360.
     */
    private int getDaysLeft(BanditType type) {
        switch (type) {
            case PIRATES_NEAR:
                return RandomHelper.randomBetween(1, 180);
            case ROBBERS:
                if (getYearsPassed() < 2) {
                    return RandomHelper.randomBetween(1, 180);
                } else {
                    return RandomHelper.randomBetween(1, 360);
                }
            case PIRATES_FAR:
                return RandomHelper.randomBetween(1, 360);
            case PIRATE_FRATERNITY:
                if (getYearsPassed() < 7) {
                    return RandomHelper.randomBetween(1, 180);
                } else {
                    return RandomHelper.randomBetween(1, 360);
                }
            default:
                return 0;
        }
    }

    /**
     * Cooldown length in days; the integer arithmetic for the fraternity gives 146000 / 365 = 400.
     */
    public int getCoolDown(BanditType type) {
        switch (type) {
            case PIRATES_NEAR:
            case ROBBERS:
                return 365;
            case PIRATES_FAR:
                return 365;
            case PIRATE_FRATERNITY:
                return 365 * 400/365;
            default:
                return 0;
        }
    }

    /**
     * Passes the cooldown to EventController through the setter for each type; the fraternity case
     * falls into the empty default.
     */
    private void setBanditsCoolDownByType(BanditType banditType) {
        switch (banditType) {
            case PIRATES_NEAR:
                EventController.getInstance().setPiratesNearPlayerCoolDown(getCoolDown(banditType));
                break;
            case ROBBERS:
                EventController.getInstance().setRobbersCoolDown(getCoolDown(banditType));
                break;
            case PIRATES_FAR:
                EventController.getInstance().setPiratesFarFromPlayerCoolDown(getCoolDown(banditType));
                break;
            case PIRATE_FRATERNITY:
                EventController.getInstance().setPirateFraternityCoolDown(getCoolDown(banditType));
            default:
                break;
        }
    }

    /**
     * Returns null for unlisted types; the result is used as the key of warningMessageList.
     */
    public String getWarningMessageByType(BanditType banditType) {
        String message = null;
        switch (banditType) {
            case PIRATES_NEAR:
            case PIRATES_FAR:
                message = GameEngineController.getContext().getString(R.string.bandits_warning_pirates_appearance);
                break;
            case ROBBERS:
                message = GameEngineController.getContext().getString(R.string.bandits_warning_robbers_appearance);
                break;
            case PIRATE_FRATERNITY:
                message = GameEngineController.getContext().getString(R.string.bandits_warning_pirates_fraternity_appearance);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Prefers the last point activated by this instance, which a reset clears; otherwise it falls
     * back to the first active group of a matching type.
     */
    public Point getLastBanditsPoint(BanditType type) {
        if (lastAddedBanditsPoint != null) {
            return lastAddedBanditsPoint;
        }
        return getCenterPointOnMapByType(type);
    }

    /**
     * Near and far pirates are interchangeable here, and the first active match in list order
     * wins.
     */
    public Point getCenterPointOnMapByType(BanditType type) {
        Point point = null;
        for (Bandits bandits : banditsList) {
            if (bandits.getStatus() == BANDITS_ACTIVE) {
                if (bandits.getType().equals(type)) {
                    point = bandits.getPoint();
                    break;
                } else if ((type.equals(BanditType.PIRATES_NEAR) || type.equals(BanditType.PIRATES_FAR)) &&
                        (bandits.getType().equals(BanditType.PIRATES_NEAR) || bandits.getType().equals(BanditType.PIRATES_FAR))) {
                    point = bandits.getPoint();
                    break;
                }
            }
        }
        return point;
    }

    /**
     * Returns the first group of a matching type that has influence, with near and far pirates
     * interchangeable. Each check may also set an influence flag as a side effect.
     */
    public Point getBanditsWithInfluencePoint(BanditType type) {
        Point point = null;
        for (Bandits bandits : banditsList) {
            if ((type.equals(BanditType.PIRATES_NEAR) || type.equals(BanditType.PIRATES_FAR)) &&
                    (bandits.getType().equals(BanditType.PIRATES_NEAR) || bandits.getType().equals(BanditType.PIRATES_FAR))) {
                if (checkIfSpecificBanditsHaveInfluence(bandits)) {
                    point = bandits.getPoint();
                    break;
                }
            } else if (bandits.getType().equals(type)) {
                if (checkIfSpecificBanditsHaveInfluence(bandits)) {
                    point = bandits.getPoint();
                    break;
                }
            }
        }
        return point;
    }

    /**
     * Excludes only defeated groups, so pending, active and hidden ones all count.
     */
    public int getBanditsAmountByType(BanditType type) {
        int amount = 0;
        for (Bandits bandits : banditsList) {
            if (bandits.getStatus() != BANDITS_DEFEATED && bandits.getType().equals(type)) {
                amount++;
            }
        }
        return amount;
    }

    public int getActiveBanditsAmountByType(BanditType type) {
        int amount = 0;
        for (Bandits bandits : banditsList) {
            if (bandits.getStatus() == BANDITS_ACTIVE && bandits.getType().equals(type)) {
                amount++;
            }
        }
        return amount;
    }

    /**
     * Draws again until no existing group has the ID; idNotUnique returns true on a clash, despite
     * the name of the loop variable.
     */
    private int generateUniqueId() {
        int id;
        boolean isUnique;
        do {
            id = RandomHelper.randomBetween(BANDITS_ID_INDICATOR + 1, (BANDITS_ID_INDICATOR * 2));
            isUnique = idNotUnique(id);
        } while (isUnique);
        return id;
    }

    private boolean idNotUnique(int id) {
        boolean flag = false;
        for (int i = 0; i < banditsList.size(); i++) {
            if (id == banditsList.get(i).getBanditsId()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Covers both pirate types and the fraternity, and it is the check that should pass before
     * calling getNextPiratesPoint.
     */
    public boolean isActivePiratesAmountNotNull() {
        for (Bandits bandits : banditsList) {
            if (!bandits.getType().equals(BanditType.ROBBERS) && bandits.getStatus() == BANDITS_ACTIVE) {
                return true;
            }
        }
        return false;
    }

    // returns next point from list of points of all active pirate groups.
    public Point getNextPiratesPoint() {
        // Cycles through the active non-robber groups, ordered by travelling days, returning a
        // different one on each call and wrapping to the first. With none active, list.get throws
        // IndexOutOfBoundsException.
        List<Bandits> list = new ArrayList<>();
        for (Bandits bandits : banditsList) {
            if (!bandits.getType().equals(BanditType.ROBBERS) && bandits.getStatus() == BANDITS_ACTIVE) {
                list.add(bandits);
            }
        }
        Collections.sort(list, (a, b) -> a.getTravellingDays() - b.getTravellingDays());
        if (lastChosenPiratesPoint >= list.size()) {
            resetLastChosenPoint();
        }
        Point piratesPoint = list.get(lastChosenPiratesPoint++).getPoint();
        return piratesPoint;
    }

    public void resetLastChosenPoint() {
        lastChosenPiratesPoint = 0;
    }

}
