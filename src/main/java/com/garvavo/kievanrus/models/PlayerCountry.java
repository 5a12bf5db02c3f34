/*
 * Keeps the player's country as one shared instance that other game code reads and updates.
 * getInstance loads the country row and each linked resource set and list from the repositories.
 * If any piece is missing, it throws the partial load away and calls restartCountry, which fills
 * in starting values from CountryConstants and the factories, adds the tutorial resources and
 * saves everything. Reads and writes keyed by a type string handle population, gems and experience
 * here and pass every other type to BaseCountry. Army upkeep runs as a 180-day period whose gold
 * cost is rebuilt from the units and paid through gems once it runs out. Several methods work on
 * ourInstance rather than this, so they assume the two are the same object.
 */
package com.garvavo.kievanrus.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.activities.BaseActivity;
import com.garvavo.kievanrus.activities.MainActivity;
import com.garvavo.kievanrus.adapters.ResourceCostAdapter;
import com.garvavo.kievanrus.controllers.ArmyBuildingController;
import com.garvavo.kievanrus.controllers.BigResearchController;
import com.garvavo.kievanrus.controllers.CalendarController;
import com.garvavo.kievanrus.controllers.DraftController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.controllers.InteractiveController;
import com.garvavo.kievanrus.controllers.MessagesController;
import com.garvavo.kievanrus.controllers.MilitaryResourcesController;
import com.garvavo.kievanrus.controllers.MissionsController;
import com.garvavo.kievanrus.controllers.SellOutInfoController;
import com.garvavo.kievanrus.controllers.TributeController;
import com.garvavo.kievanrus.controllers.UserSettingsController;
import com.garvavo.kievanrus.dialogs.DesertionDialog;
import com.garvavo.kievanrus.enums.ArmyBuildType;
import com.garvavo.kievanrus.enums.ArmyUnitType;
import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.IndustryType;
import com.garvavo.kievanrus.enums.LastRestartType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.enums.OtherResourceType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.ArmyBuildingFactory;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.DomesticBuildFactory;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.factories.MilitaryBuildFactory;
import com.garvavo.kievanrus.factories.PopulationFactory;
import com.garvavo.kievanrus.interfaces.DatabaseRepository;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.repository.ArmyBuildingRepository;
import com.garvavo.kievanrus.repository.ArmyUnitRepository;
import com.garvavo.kievanrus.repository.DomesticBuildingRepository;
import com.garvavo.kievanrus.repository.DomesticResourcesRepository;
import com.garvavo.kievanrus.repository.FossilBuildingRepository;
import com.garvavo.kievanrus.repository.FossilResourcesRepository;
import com.garvavo.kievanrus.repository.MainResourcesRepository;
import com.garvavo.kievanrus.repository.MilitaryResourcesRepository;
import com.garvavo.kievanrus.repository.PlayerCountryRepository;
import com.garvavo.kievanrus.repository.PopulationSegmentRepository;
import com.garvavo.kievanrus.updated.ArmyUnitUpdated;
import com.garvavo.kievanrus.utils.CountryPotentialCalculator;
import com.garvavo.kievanrus.utils.KievanLog;
import com.garvavo.kievanrus.utils.ResByName;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerCountry extends BaseCountry implements Savable{

    /**
     * Default key, replaced in getInstance and restartCountry by the CountryConstants.names entry
     * for the country id.
     */
    private String name = "country_name_kievrus";
    protected List<PopulationSegment> populationSegments;
    protected List<ArmyBuilding> armyBuildings;
    /**
     * Growth rate. restartCountry sets it to -0.02, and getUpdateString writes it with %f, so it
     * must not be null when the country is saved.
     */
    private Double populationGrowth;
    private int meetingsCooldown;
    private int warnedFood;
    private int warnedTaxes;
    private int warnedRating;
    /**
     * Days left in the current army upkeep period; payMaintenanceArmy charges only once this is
     * zero or below.
     */
    private int maintenanceDaysLeftArmy;
    /**
     * Gold owed for the whole upkeep period: each unit's daily cost times the days left, summed
     * over all units.
     */
    private BigDecimal maintenanceGoldCost = BigDecimal.ZERO;
    private LastRestartType lastRestart;
    private BigResearchType currentResearch;
    private String capitalName = "";
    private String countryName = "";
    protected List<FossilBuilding> fossilBuildings;
    protected List<DomesticBuilding> domesticBuildings;
    /**
     * Cached text form of maintenanceDaysLeftArmy, rebuilt by updateMaintenanceText whenever the
     * day count is reset.
     */
    private String maintenanceDateText = "";

    /**
     * The shared instance. It is null until the first getInstance call and again after
     * dropPlayerCountry.
     */
    private static PlayerCountry ourInstance;

    private long gems;
    private int experience;

    /**
     * Synchronized so that two callers on the first access cannot both load or rebuild the
     * country. Later calls only return the cached object.
     */
    public static synchronized PlayerCountry getInstance() {
        if (ourInstance == null) {
            KievanLog.main("PlayerCountry -> getInstance() - ourInstance == null");

            // Set when any linked resource set or list fails to load; a single missing piece is
            // enough to force a full rebuild.
            boolean error = false;
            Context context = GameEngineController.getContext();
            DatabaseRepository repository = new PlayerCountryRepository();
            // Always loads database row 1; getUpdateString also always writes to ID 1, so that row
            // holds the one saved country.
            ourInstance = (PlayerCountry) repository.findById(1);
            if (ourInstance != null) {
                KievanLog.log("PlayerCountry -> getInstance() -> ourInstance != null, loading data...");
                // The stored id picks the name key, so the id must be a valid index into
                // CountryConstants.names.
                ourInstance.name = CountryConstants.names[ourInstance.getId()];
                // Null names are turned into empty strings because getUpdateString calls replace
                // on both names when saving.
                if (ourInstance.capitalName == null) {
                    ourInstance.capitalName = "";
                }
                if (ourInstance.countryName == null) {
                    ourInstance.countryName = "";
                }
                // Runs before the linked resources load; it needs only the day count read from the
                // row and the calendar.
                ourInstance.updateMaintenanceText();
                MainResources mainResources = new MainResourcesRepository().findById(ourInstance.id);
                if (mainResources != null) {
                    ourInstance.setMainResources(mainResources);
                } else {
                    error = true;
                }
                MilitaryResources militaryResources = new MilitaryResourcesRepository().findById(ourInstance.id);
                if (militaryResources != null) {
                    ourInstance.setMilitaryResources(militaryResources);
                } else {
                    error = true;
                }
                FossilResources fossilResources = new FossilResourcesRepository().findById(ourInstance.id);
                if (fossilResources != null) {
                    ourInstance.setFossilResources(fossilResources);
                } else {
                    error = true;
                }
                DomesticResources domesticResources = new DomesticResourcesRepository().findById(ourInstance.id);
                if (domesticResources != null) {
                    ourInstance.setDomesticResources(domesticResources);
                } else {
                    error = true;
                }
                // Building, population and unit lists are loaded by COUNTRY_ID using the id read
                // from row 1, not by the literal 1.
                List<ArmyBuilding> buildings = new ArmyBuildingRepository().listAll("COUNTRY_ID", ourInstance.id);
                if (buildings != null) {
                    ourInstance.setArmyBuildings(buildings);
                } else {
                    error = true;
                }
                List<FossilBuilding> fbuildings = new FossilBuildingRepository().listAll("COUNTRY_ID", ourInstance.id);
                if (fbuildings != null) {
                    ourInstance.setFossilBuildings(fbuildings);
                } else {
                    error = true;
                }
                List<DomesticBuilding> dbuildings = new DomesticBuildingRepository().listAll("COUNTRY_ID", ourInstance.id);
                if (dbuildings != null) {
                    ourInstance.setDomesticBuildings(dbuildings);
                } else {
                    error = true;
                }
                List<PopulationSegment> segments = new PopulationSegmentRepository().listAll("COUNTRY_ID", ourInstance.id);

                if (segments != null) {
                    ourInstance.setPopulationSegments(segments);
                } else {
                    error = true;
                }
                // The variable is reassigned here, so from now on repository refers to the army
                // unit repository.
                repository = new ArmyUnitRepository();
                List<ArmyUnit> units = repository.listAll("COUNTRY_ID", ourInstance.id);
                // An empty unit list counts as a load error, the same as null, so a country saved
                // with no units is rebuilt from defaults.
                if (units != null && units.size() != 0) {
                    ourInstance.setArmyUnits(units);
                } else {
                    error = true;
                }
                KievanLog.main("PlayerCountry -> QUARRY = " + ourInstance.getResourcesByType(FossilBuildingType.QUARRY));
            }

            // Covers both a first launch with no row and a partial load; in both cases every field
            // is rebuilt rather than patched.
            if (ourInstance == null || error) {
                // 앱 최초 설치 후 들어왔을 때, 또는 로딩 오류 시
                KievanLog.log("PlayerCountry -> getInstance() -> ourInstance == " + (ourInstance == null ? "null" : "not null") + ", errorWhileLoading = "+error+" init new data");
                // ourInstance must hold the new object before restartCountry runs, because
                // restartCountry writes its fields through ourInstance and not through this.
                ourInstance = new PlayerCountry();
                // playerCountryId from GameEngineController chooses which country's starting
                // constants are used.
                ourInstance.restartCountry(GameEngineController.playerCountryId);
                KievanLog.main("PlayerCountry -> restarted country, saved. quarry - " + ourInstance.getResourcesByType(FossilBuildingType.QUARRY));
                // restartCountry already saved the linked resources and lists; this stores the
                // country row itself.
                new PlayerCountryRepository().save(ourInstance);
                repository.update(ourInstance);
            }
            // Refreshes the calendar display on every first load, whether the data was read or
            // rebuilt.
            UpdatesListener.updateCalendarView(CalendarController.getInstance().getCurrentDateString());

            // Records the country's state as Crashlytics custom keys so crash reports carry it.
            // getMainResources must not be null here, which both the load and the rebuild paths
            // make sure of.
            FirebaseCrashlytics.getInstance().setCustomKey("Страна игрока", ourInstance.getName());
            FirebaseCrashlytics.getInstance().setCustomKey("Имена страны/столицы", ourInstance.getCountryName() + "/" + ourInstance.getCapitalName());
            FirebaseCrashlytics.getInstance().setCustomKey("Локализация", context.getString(R.string.curent_locale));
            FirebaseCrashlytics.getInstance().setCustomKey("Доступ к морю",  ourInstance.isSeaAccess());
            FirebaseCrashlytics.getInstance().setCustomKey("Население страны", ourInstance.getMainResources().getPopulation().toString());
            FirebaseCrashlytics.getInstance().setCustomKey("Количество кристаллов", ourInstance.getGems());
            FirebaseCrashlytics.getInstance().setCustomKey("Рейтинг правителя", ourInstance.getMainResources().getRating());
            FirebaseCrashlytics.getInstance().setCustomKey("Количество опыта", ourInstance.getExperience());
            FirebaseCrashlytics.getInstance().setCustomKey("Военный потенциал", ourInstance.getMilitaryTotalPotential().toString());
            FirebaseCrashlytics.getInstance().setCustomKey("Площадь страны", ourInstance.getArea().toString());
            FirebaseCrashlytics.getInstance().setCustomKey("Голоса на собрании", ourInstance.getVotes());

        }
        return ourInstance;
    }

    @Override
    public int getId() {
        return id;
    }

    public Double getPopulationGrowth() {
        return populationGrowth;
    }

    public void setPopulationGrowth(Double populationGrowth) {
        this.populationGrowth = populationGrowth;
    }

    public int getMeetingsCooldown() {
        return meetingsCooldown;
    }

    public void setMeetingsCooldown(int meetingsCooldown) {
        this.meetingsCooldown = meetingsCooldown;
    }

    public String getName() {
        return name;
    }

    public int getWarnedFood() {
        return warnedFood;
    }

    public void setWarnedFood(int warnedFood) {
        this.warnedFood = warnedFood;
    }

    public int getWarnedTaxes() {
        return warnedTaxes;
    }

    public void setWarnedTaxes(int warnedTaxes) {
        this.warnedTaxes = warnedTaxes;
    }

    public int getWarnedRating() {
        return warnedRating;
    }

    public void setWarnedRating(int warnedRating) {
        this.warnedRating = warnedRating;
    }

    public int getMaintenanceDaysLeftArmy() {
        return maintenanceDaysLeftArmy;
    }

    public void setMaintenanceDaysLeftArmy(int maintenanceDaysLeftArmy) {
        this.maintenanceDaysLeftArmy = maintenanceDaysLeftArmy;
    }

    public BigDecimal getMaintenanceGoldCost() {
        return maintenanceGoldCost;
    }

    public void setMaintenanceGoldCost(BigDecimal maintenanceGoldCost) {
        this.maintenanceGoldCost = maintenanceGoldCost;
    }

    public List<PopulationSegment> getPopulationSegments() {
        return populationSegments;
    }

    public void setPopulationSegments(List<PopulationSegment> populationSegments) {
        this.populationSegments = populationSegments;
    }

    public List<ArmyBuilding> getArmyBuildings() {
        return armyBuildings;
    }

    public void setArmyBuildings(List<ArmyBuilding> armyBuildings) {
        this.armyBuildings = armyBuildings;
    }

    public LastRestartType getLastRestart() {
        return lastRestart;
    }

    public void setLastRestart(LastRestartType lastRestart) {
        this.lastRestart = lastRestart;
    }

    public long getGems() {
        return gems;
    }

    public void setGems(long gems) {
        this.gems = gems;
    }

    public BigResearchType getCurrentResearch() {
        return currentResearch;
    }

    public void setCurrentResearch(BigResearchType currentResearch) {
        this.currentResearch = currentResearch;
    }

    public List<FossilBuilding> getFossilBuildings() {
        return fossilBuildings;
    }

    public void setFossilBuildings(List<FossilBuilding> fossilBuildings) {
        this.fossilBuildings = fossilBuildings;
    }

    public List<DomesticBuilding> getDomesticBuildings() {
        return domesticBuildings;
    }

    public void setDomesticBuildings(List<DomesticBuilding> domesticBuildings) {
        this.domesticBuildings = domesticBuildings;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public void increaseExperience(int value) {
        experience += value;
    }

    /**
     * Checks whether the country's stored restart marker equals the asked type. For FIX_ARTISANS
     * it returns true only when lastRestart is FIX_ARTISANS; any type without its own case returns
     * false.
     */
    public boolean isRestartType(LastRestartType fixArtisans) {
        switch (fixArtisans) {
            case UNKNOWN:
                if (lastRestart == LastRestartType.UNKNOWN) {
                    return true;
                }
            case FIX_ARTISANS: {
                if (lastRestart == LastRestartType.FIX_ARTISANS) {
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Starts a new 180-day upkeep period and works out its whole gold cost again from scratch. The
     * day count is set first because getArmyUnitMaintenanceCost multiplies by it.
     */
    public void updateMaintenanceArmy() {
        setMaintenanceDaysLeftArmy(180);
        BigDecimal cost = BigDecimal.ZERO;
        // Example: 100 units with a daily cost of 0.5 over 180 days add 9000 gold to the total.
        for (int i = getArmyUnits().size() - 1; i >= 0; i--) {
            ArmyUnit unit = getArmyUnits().get(i);
            cost = cost.add(getArmyUnitMaintenanceCost(unit.getType(), new BigDecimal(unit.getAmount())));
        }
        setMaintenanceGoldCost(cost);
        updateMaintenanceText();
    }

    /**
     * Only formats the current day count through CalendarController; call it again after any
     * change to maintenanceDaysLeftArmy.
     */
    public void updateMaintenanceText() {
        int daysLeft = getMaintenanceDaysLeftArmy();
        String time = CalendarController.getInstance().getFormatTime(daysLeft);
        maintenanceDateText = time;
    }

    /**
     * Cost = per-unit daily cost from ArmyUnitFactory × days left in the period × unit count.
     * Because it uses the days left, the same units cost less as the period runs down.
     */
    public BigDecimal getArmyUnitMaintenanceCost(ArmyUnitType type, BigDecimal ammount) {
        double maintenanceCost = ArmyUnitFactory.getMaintenanceCost(type);
        double maintenanceTime = getMaintenanceDaysLeftArmy();
        // The double product goes through BigDecimal.valueOf, so it carries the double's decimal
        // form before being multiplied by the exact amount.
        return BigDecimal.valueOf(maintenanceCost * maintenanceTime).multiply(ammount);
    }

    /**
     * Adds upkeep for newly added units covering only the days left. Example: 10 units at 0.5 a
     * day with 60 days left add 300 to maintenanceGoldCost.
     */
    public void updateAddMaintenanceArmy(ArmyUnitType type, BigDecimal count) {
        int maintenanceDays = getMaintenanceDaysLeftArmy();
        // With no days left nothing is added; the next payMaintenanceArmy call rebuilds the cost
        // from all units anyway.
        if (maintenanceDays > 0) {
            BigDecimal armyUnitMaintenanceCost = getArmyUnitMaintenanceCost(type, count);
            BigDecimal maintenanceGoldCost = getMaintenanceGoldCost().add(armyUnitMaintenanceCost);
            setMaintenanceGoldCost(maintenanceGoldCost);
        }
    }

    /**
     * Asks for payment only once the upkeep period has run out, by offering to buy the gold with
     * gems.
     */
    public void payMaintenanceArmy() {
        int daysLeft = getMaintenanceDaysLeftArmy();
        if (daysLeft > 0) {
            //no payment needed
            return;
        }
        ResourceCostAdapter cost = new ResourceCostAdapter(1);
        // The price is never below 1 gold, even when the army has no upkeep cost.
        final BigDecimal maintenance = getMaintenanceGoldCost().max(BigDecimal.ONE);
        cost.addResource(OtherResourceType.GOLD, maintenance);
        // The callback starts a new 180-day period, saves the country, refreshes the army and main
        // screens, closes the desertion dialog and updates the desertion messages.
        GemsInstantController.getInstance().buyResourceOnGems(cost, () -> {
            updateMaintenanceArmy();
            new PlayerCountryRepository().update(ourInstance);
            UpdatesListener.update(ArmyUnitUpdated.class);
            UpdatesListener.updateFrag(MainActivity.class);
            UpdatesListener.close(DesertionDialog.class);
            MessagesController.getInstance().updateDesertionMessages();
        });
    }

    /**
     * Passes the army units and the bandit type to CountryPotentialCalculator; the result comes
     * entirely from that calculator.
     */
    public BigInteger getMilitaryPotential(BanditType banditType) {
        CountryPotentialCalculator calculator = new CountryPotentialCalculator();
        return calculator.getMilitaryPotential(armyUnits, true, banditType, true);
    }

    /**
     * Totals the potential of the country's own units together with its army buildings.
     */
    public BigInteger getMilitaryTotalPotential() {
        CountryPotentialCalculator calculator = new CountryPotentialCalculator();
        return calculator.getMilitaryTotalPotential(armyUnits, getArmyBuildings(), true);
    }

    /**
     * Same as the version without arguments, but for the caller's unit list, combined with this
     * country's army buildings.
     */
    public BigInteger getMilitaryTotalPotential(List<ArmyUnit> units) {
        CountryPotentialCalculator calculator = new CountryPotentialCalculator();
        return calculator.getMilitaryTotalPotential(units, getArmyBuildings(), true);
    }


    /**
     * Scans the whole list with no early exit, so if types repeat it returns the last match. It
     * returns null when no segment has the type.
     */
    public PopulationSegment getPopulationSegmentByType(PopulationSegmentType type) {
        PopulationSegment res = null;

        for(PopulationSegment segment : populationSegments) {
            if (segment.getType().equals(type)) {
                res = segment;
            }
        }

        return res;
    }

    /**
     * Turns the artisan count into a bonus fraction from 0 to 1. It needs an ARTISANS segment to
     * exist; otherwise getCount is called on null.
     */
    public BigDecimal getArtisansBonus() {
        BigDecimal quantity = getSegmentByType(PopulationSegmentType.ARTISANS).getCount();
        BigDecimal divider;
        // Countries whose last restart is FIX_ARTISANS need twice as many artisans for the same
        // bonus.
        if (isRestartType(LastRestartType.FIX_ARTISANS)) {
            divider = new BigDecimal("200000");
        } else {
            divider = new BigDecimal("100000");
        }
        // Example: 3,000,000 artisans / 200,000 = 15 under FIX_ARTISANS, or / 100,000 = 30
        // otherwise.
        BigDecimal result = quantity.divide(divider, 5, BigDecimal.ROUND_HALF_UP);
        // Under FIX_ARTISANS the value is capped at 100 before scaling, so it can reach 1 but
        // never go past it.
        if (isRestartType(LastRestartType.FIX_ARTISANS)) {
            result = result.min(new BigDecimal("100"));
        }
        // Scaling by 1/100 turns 15 into 0.15. Without the earlier cap, 15,000,000 artisans give
        // 150 → 1.5, which the next check brings down to 1.
        result = result.divide(BigDecimal.valueOf(100), 5, RoundingMode.HALF_UP);
        if (result.compareTo(BigDecimal.ONE) > 0) {
            result = BigDecimal.ONE;
        }
        return result;
    }

    /**
     * Maps each segment type to its current tribute level. If types repeat, the later segment in
     * the list replaces the earlier one.
     */
    public Map<PopulationSegmentType, Integer> getTributesLevel() {
        Map<PopulationSegmentType, Integer> levels = new HashMap<>();
        for(PopulationSegment segment: populationSegments) {
            levels.put(segment.getType(), segment.getCurrentTributeAmount());
        }
        return levels;
    }

    /**
     * Asks TributeController for each population type's daily tribute at that type's current
     * level.
     */
    public Map<PopulationSegmentType, BigDecimal> getTributesPerDay() {
        Map<PopulationSegmentType, BigDecimal> tributesPerDay = new HashMap<>();
        TributeController tributeController = GameEngineController.getInstance().getTributeController();
        Map<PopulationSegmentType, Integer> levels = getTributesLevel();
        // Loops over every enum value, not just the segments present, so a type with no segment
        // passes a null level to the controller.
        for (int i = 0; i < PopulationSegmentType.values().length; i++) {
            PopulationSegmentType typeTribute = PopulationSegmentType.values()[i];
            BigDecimal countForType = tributeController.calculateTributePerDay(typeTribute, levels.get(typeTribute));
            tributesPerDay.put(typeTribute, countForType);
        }
        return tributesPerDay;
    }

    /**
     * Scans backwards and returns on the first hit, which is the last matching segment in list
     * order, just as getPopulationSegmentByType finds. It returns null when there is none.
     */
    public PopulationSegment getSegmentByType(PopulationSegmentType type) {
        for(int i = populationSegments.size() - 1; i >= 0; i--) {
            PopulationSegment segment = populationSegments.get(i);
            if (segment.getType().equals(type)) {
                return segment;
            }
        }

        return null;
    }

    /**
     * Scans backwards and stops at the first hit, so it returns the last building of that type in
     * the list, or null.
     */
    public DomesticBuilding getDomesticBuildingByType(DomesticBuildingType type) {
        DomesticBuilding res = null;

        for(int i = domesticBuildings.size() - 1; i >= 0; i--) {
            DomesticBuilding b = domesticBuildings.get(i);
            if (b.getType().equals(type)) {
                res = b;
                break;
            }
        }

        return res;
    }

    /**
     * Same backwards lookup as for domestic buildings; callers here use the result directly, so
     * the types they ask for must exist.
     */
    public ArmyBuilding getArmyBuildingByType(ArmyBuildType type) {
        ArmyBuilding res = null;

        for(int i = armyBuildings.size() - 1; i >= 0; i--) {
            ArmyBuilding n  = armyBuildings.get(i);
            if (n.getType().equals(type)) {
                res = n;
                break;
            }
        }

        return res;
    }

    /**
     * Forges that can still be queued, with a limit of 99 that counts both built forges and forges
     * in the queue.
     */
    public int getMaxAvailableForgesAmount() {
        ArmyBuildingController abc = ArmyBuildingController.getInstance();
        int forgesInQueue = abc.getQueueSize(ArmyBuildType.FORGE).intValue();
        // abs is used, so a queue size reported as negative still reduces the free room.
        forgesInQueue = Math.abs(forgesInQueue);
        ArmyBuilding forge = getArmyBuildingByType(ArmyBuildType.FORGE);
        // Example: 10 built and 3 queued give 99 - 10 - 3 = 86; the result is at least 0.
        int availableForges = 99 - (int)forge.getAmount() - forgesInQueue;
        return Math.max(availableForges, 0);
    }

    /**
     * Drill speed multiplier set by how far the forge count differs from the country's starting
     * forge count.
     */
    public BigDecimal getDrillUnitSpeedCoeff() {
        PlayerCountry country = PlayerCountry.getInstance();
        BigDecimal coeff = BigDecimal.ONE;

        ArmyBuilding forge = getArmyBuildingByType(ArmyBuildType.FORGE);
        int forgeAmount = (int)forge.getAmount();
        // The starting count comes from the shared instance's id, so this method assumes this is
        // the shared instance.
        int initialForgeAmount = CountryConstants.militaryBuildings[country.getId()][3];
        int forgeAmountDelta = forgeAmount - initialForgeAmount;
        // Example: 12 forges against a start of 7 gives 1 + 0.05. Having fewer forges than at the
        // start makes the delta negative and the coefficient drops below 1. The 0.01 step is a
        // double turned into BigDecimal, so the added value carries the double's binary rounding.
        if (forgeAmountDelta != 0) {
            // each forge above the initial amount adds 1%
            coeff = coeff.add(new BigDecimal(1 * forgeAmountDelta * 0.01));
        }
        KievanLog.log("getDrillUnitSpeedCoeff: " + coeff);
        return coeff;
    }

    /**
     * Room left to train a unit type: capacity of its building × 100 (150 once
     * MILITARY_FOUR_ENLARGING_UNITS is finished), minus units already held and units waiting in
     * the draft queue.
     */
    public BigInteger getArmyUnitMaxAllowedByType(ArmyUnitType type, boolean allowNegative) {
        boolean militaryFourEnlargingUnits = BigResearchController.getInstance().isFinish(BigResearchType.MILITARY_FOUR_ENLARGING_UNITS);
        int effectEnlarging = 100;
        if (militaryFourEnlargingUnits) {
            effectEnlarging = 150;
        }
        DraftController controller = GameEngineController.getInstance().getDraftController();
        BigInteger maxAllowed;

        switch (type) {
            case SWORDSMAN:
            case SPEARMAN:
            case ARCHER: {
                ArmyBuilding buildingBARRACKS = getArmyBuildingByType(ArmyBuildType.BARRACKS);
                // Swordsmen, spearmen and archers share the barracks capacity, so training any one
                // of them lowers the room for the other two.
                String buildingBarracks = String.valueOf(buildingBARRACKS.getAmount() * effectEnlarging);
                BigDecimal capacityDecimal = new BigDecimal(buildingBarracks);
                // Capacity and unit counts are truncated to whole numbers, so fractional amounts
                // are rounded down before subtracting.
                capacityDecimal = capacityDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger capacity = capacityDecimal.toBigInteger();
                ArmyUnit unitSWORDSMAN = getArmyUnitByType(ArmyUnitType.SWORDSMAN);
                BigDecimal swordsmenDecimal = new BigDecimal(unitSWORDSMAN.getAmount());
                swordsmenDecimal = swordsmenDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger swordsmen = swordsmenDecimal.toBigInteger();
                BigInteger swordsmenInQueue = controller.getArmyUnitsInQueue(ArmyUnitType.SWORDSMAN);
                BigDecimal spearmenDecimal = new BigDecimal(getArmyUnitByType(ArmyUnitType.SPEARMAN).getAmount());
                spearmenDecimal = spearmenDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger spearmen = spearmenDecimal.toBigInteger();
                BigInteger spearmenInQueue = controller.getArmyUnitsInQueue(ArmyUnitType.SPEARMAN);
                ArmyUnit unitARCHER = getArmyUnitByType(ArmyUnitType.ARCHER);
                BigDecimal archersDecimal = new BigDecimal(unitARCHER.getAmount());
                archersDecimal = archersDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger archers = archersDecimal.toBigInteger();
                BigInteger archersInQueue = controller.getArmyUnitsInQueue(ArmyUnitType.ARCHER);
                // Example: 3 barracks with the research done give 450; 200 swordsmen, 50 queued
                // spearmen and 100 archers leave 450 - 350 = 100.
                maxAllowed = capacity.subtract(swordsmen).subtract(swordsmenInQueue).subtract(spearmen)
                        .subtract(spearmenInQueue).subtract(archers).subtract(archersInQueue); //get max allowed;

                // With allowNegative false, zero or negative results come back as 0. With it true,
                // a negative value shows how far the army is over capacity.
                if (maxAllowed.compareTo(BigInteger.ZERO) <= 0 && !allowNegative) {
                    maxAllowed = BigInteger.ZERO;
                }
                break;
            }
            // Warships draw only on shipyard capacity, minus warships held and queued.
            case WARSHIP: {
                BigDecimal capacityDecimal = new BigDecimal(String.valueOf(getArmyBuildingByType(ArmyBuildType.SHIPYARD).getAmount() * effectEnlarging));
                capacityDecimal = capacityDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger capacity = capacityDecimal.toBigInteger();

                ArmyUnit unitWARSHIP = getArmyUnitByType(ArmyUnitType.WARSHIP);
                BigDecimal unitsDecimal = new BigDecimal(unitWARSHIP.getAmount());
                unitsDecimal = unitsDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger units = unitsDecimal.toBigInteger();

                BigInteger unitsInQueue = controller.getArmyUnitsInQueue(ArmyUnitType.WARSHIP);
                maxAllowed = capacity.subtract(units).subtract(unitsInQueue); //get max allowed

                if (maxAllowed.compareTo(BigInteger.ZERO) <= 0 && !allowNegative) {
                    maxAllowed = BigInteger.ZERO;
                }
                break;
            }
            // Siege weapons draw only on workshop capacity.
            case SIEGE_WEAPON: {
                BigDecimal capacityDecimal = new BigDecimal(String.valueOf(getArmyBuildingByType(ArmyBuildType.WORKSHOP).getAmount() * effectEnlarging));
                capacityDecimal = capacityDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger capacity = capacityDecimal.toBigInteger();

                ArmyUnit unitSIEGE_WEAPON = getArmyUnitByType(ArmyUnitType.SIEGE_WEAPON);
                BigDecimal unitsDecimal = new BigDecimal(unitSIEGE_WEAPON.getAmount());
                unitsDecimal = unitsDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger units = unitsDecimal.toBigInteger();

                BigInteger unitsInQueue = controller.getArmyUnitsInQueue(ArmyUnitType.SIEGE_WEAPON);
                maxAllowed = capacity.subtract(units).subtract(unitsInQueue); //get max allowed

                if (maxAllowed.compareTo(BigInteger.ZERO) <= 0 && !allowNegative) {
                    maxAllowed = BigInteger.ZERO;
                }
                break;
            }
            // Horsemen draw only on stable capacity.
            case HORSEMAN: {
                BigDecimal capacityDecimal = new BigDecimal(String.valueOf(getArmyBuildingByType(ArmyBuildType.STABLE).getAmount() * effectEnlarging));
                capacityDecimal = capacityDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger capacity = capacityDecimal.toBigInteger();

                ArmyUnit unitHORSEMAN = getArmyUnitByType(ArmyUnitType.HORSEMAN);
                BigDecimal unitsDecimal = new BigDecimal(unitHORSEMAN.getAmount());
                unitsDecimal = unitsDecimal.setScale(0, BigDecimal.ROUND_DOWN);
                BigInteger units = unitsDecimal.toBigInteger();

                BigInteger unitsInQueue = controller.getArmyUnitsInQueue(ArmyUnitType.HORSEMAN);

                maxAllowed = capacity.subtract(units).subtract(unitsInQueue); //get max allowed

                if (maxAllowed.compareTo(BigInteger.ZERO) <= 0 && !allowNegative) {
                    maxAllowed = BigInteger.ZERO;
                }

                break;
            }
            // Any other unit type has no building limit here and always gets 0.
            default:
                maxAllowed = BigInteger.ZERO;
        }
        return maxAllowed;
    }

    /**
     * Returns the first building of the type in forward order, or null if there is none.
     */
    public FossilBuilding getFossilBuildingByType(FossilBuildingType type) {
        for (FossilBuilding building: fossilBuildings) {
            if (building.getType().equals(type)) return building;
        }
        return null;
    }

    /**
     * IndustryType.getInd groups the type string. Population strings return that segment's count,
     * gems and experience return these fields, and anything else is read by BaseCountry.
     */
    @Override
    public BigDecimal getResourcesByType(String indType) {
        IndustryType ind = IndustryType.getInd(indType);

        switch (ind) {
            case POPULATION: {
                // The segment must exist for the string; getPopulationSegmentByType returns null
                // otherwise.
                PopulationSegment segment = getPopulationSegmentByType(IndustryType.getPopulation(indType));
                return segment.getCount();
            }
            case GEMS: {
                return new BigDecimal(getGems());
            }
            case EXPERIENCE: {
                return new BigDecimal(experience);
            }
            default: {
                return super.getResourcesByType(indType);
            }
        }
    }

    /**
     * Writes a resource by type string. Population, gems and experience are stored and saved here;
     * any other type is passed to BaseCountry.
     */
    @Override
    public void setResourcesByType(String indType, BigDecimal value) {
        BigDecimal prevValue, newValue, delta;
        IndustryType ind = IndustryType.getInd(indType);

        OtherResourceType type;
        PopulationSegment populationSegment;

        switch (ind) {
            case POPULATION: {
                // fix value
                if (indType.equals("ARTISANS") || indType.equals("PEASANTS")) {
                    // ARTISANS and PEASANTS never drop below 1, so writing 0 to them stores 1.
                    newValue = value.max(BigDecimal.ONE);
                } else {
                    newValue = value;
                }

                // Population values are rounded to whole numbers with half-even rounding: 1200.5
                // becomes 1200 and 1201.5 becomes 1202.
                newValue = newValue.setScale(0, BigDecimal.ROUND_HALF_EVEN);

                // population
                prevValue = getResourcesByType(indType);
                // Delta is old minus new. Example: going from 1000 to 1200 gives -200, and that
                // difference is passed on for the total POPULATION resource.
                delta = prevValue.subtract(newValue);

                type = OtherResourceType.POPULATION;

                decResourcesByType(type, delta);

                // segment
                populationSegment = getPopulationSegmentByType(IndustryType.getPopulation(indType));
                // The segment is updated after the total, then saved to its repository straight
                // away.
                populationSegment.setCount(newValue);
                new PopulationSegmentRepository().update(populationSegment);
                break;
            }
            case GEMS: {
                // longValue drops any fraction; the country row is saved and the gem display
                // refreshed, which needs the engine context to be a BaseActivity.
                setGems(value.longValue());
                new PlayerCountryRepository().update(this);
                ((BaseActivity)GameEngineController.getContext()).updateGemsUI();
                break;
            }
            case EXPERIENCE: {
                // intValue drops any fraction before experience is stored and saved.
                setExperience(value.intValue());
                new PlayerCountryRepository().update(this);
                break;
            }
            default: {
                super.setResourcesByType(indType, value);
                break;
            }
        }
    }

    /**
     * Adds one production step of a military resource to the shared instance's MilitaryResources
     * and counts the same amount toward PRODUCE missions.
     */
    public void addMilitaryResource(MilitaryBuildingType buildingType) {
        PlayerCountry country = PlayerCountry.getInstance();
        MilitaryResources military = country.getMilitaryResources();
        MilitaryResourcesController militaryResourcesController = MilitaryResourcesController.getInstance();
        // Bonus from MilitaryResourcesController; each step produces (1 + bonus) divided by the
        // item's build time.
        BigDecimal effect = militaryResourcesController.getMilitaryBonusResourceProduction();
        switch (buildingType) {
            case SHIELD: {
                BigDecimal shieldsBefore = military.getShields();
                // Example: a bonus of 0.2 and a build time of 30 give 1.2 / 30 = 0.04 shields per
                // step.
                BigDecimal howMuchDelta = applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect));
                BigDecimal newShields = shieldsBefore.add(howMuchDelta);
                military.setShields(newShields);
                break;
            }
            case HELMET: {
                BigDecimal helmetsBefore = military.getHelmets();
                BigDecimal howMuchDelta = applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect));
                BigDecimal newHelmets = helmetsBefore.add(howMuchDelta);
                military.setHelmets(newHelmets);
                break;
            }
            case SHIP: {
                BigDecimal shipsBefore = military.getShips();
                BigDecimal howMuchDelta = applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect));
                BigDecimal newShips = shipsBefore.add(howMuchDelta);
                military.setShips(newShips);
                break;
            }
            case BOW: {
                BigDecimal bowsBefore = military.getBows();
                BigDecimal howMuchDelta = applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect));
                BigDecimal newBows = bowsBefore.add(howMuchDelta);
                military.setBows(newBows);
                break;
            }
            case SPEAR: {
                BigDecimal spearsBefore = military.getSpears();
                BigDecimal howMuchDelta = applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect));
                BigDecimal newSpears = spearsBefore.add(howMuchDelta);
                military.setSpears(newSpears);
                break;
            }
            case SWORD: {
                BigDecimal swordsBefore = military.getSwords();
                BigDecimal whatToAdd = applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect));
                BigDecimal newSwords = swordsBefore.add(whatToAdd);
                military.setSwords(newSwords);
                break;
            }
            default:
                break;
        }

        MissionsController missionController = MissionsController.getInstance();
        // Works out the produced amount again for the mission, so mission progress gets the same
        // value even for a type the switch does not handle.
        missionController.updateMission(MissionType.PRODUCE, buildingType.toString(), applyBuildingSpeed(buildingType, BigDecimal.ONE.add(effect)).doubleValue());
    }

    /**
     * Spreads the output over the build time from MilitaryBuildFactory. A build time of zero would
     * make the division throw ArithmeticException.
     */
    private BigDecimal applyBuildingSpeed(MilitaryBuildingType type, BigDecimal increase) {
        BigDecimal multiplier = new BigDecimal(MilitaryBuildFactory.costBuild(type).getTime());

        // Truncated to 4 decimal places: 1.0 / 3 gives 0.3333.
        BigDecimal result = increase.divide(multiplier, 4, RoundingMode.DOWN);
        return result;
    }

    /**
     * Resets the shared instance to a fresh game for the given country id and saves every linked
     * resource set and list. ourInstance must already point at the object being reset.
     */
    public synchronized void restartCountry(int countryId) {
        KievanLog.main("PlayerCountry -> restartCountry()");
        UserSettingsController.init();
        // The tutorial setting decides the starting interactive step. Without the tutorial, the
        // step is 0 and the easy-time start is recorded.
        if (UserSettingsController.isLaunchTutorial()) {
            InteractiveController.getInstance().setStep(1);
        } else {
            InteractiveController.getInstance().setStep(0);
            SellOutInfoController.getInstance().setStartEasyTime();
        }

        SharedPreferences sharedPreferences = GameEngineController.getContext().getApplicationContext().getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
        // The PlayerRestartLoadingStatus flag is set to true here and cleared only at the very
        // end, so it stays true if anything in between throws.
        sharedPreferences.edit().putBoolean("PlayerRestartLoadingStatus", true).apply();
        // Every per-country value below is looked up by countryId, so the id must be in range for
        // all the CountryConstants arrays.
        ourInstance.id = countryId;
        ourInstance.name = CountryConstants.names[countryId];
        ourInstance.lastRestart = LastRestartType.FIX_ARTISANS;
        ourInstance.currentResearch = BigResearchType.RESEARCH_NOTHING;
        // Each new game starts with growth at -0.02, all warning counters at zero, and votes, sea
        // access and area taken from the constants.
        ourInstance.setPopulationGrowth(-0.02);
        ourInstance.warnedFood = 0;
        ourInstance.warnedTaxes = 0;
        ourInstance.warnedRating = 0;
        ourInstance.votes = CountryConstants.votes[countryId];
        ourInstance.seaAccess = (CountryConstants.sea[countryId] == 1);
        ourInstance.area = new BigInteger(String.valueOf(CountryConstants.areas[countryId]));

        boolean googleSignInTried = GameEngineController.getShared().getBoolean("GoogleSignInTried", false);
        // Starting gems are 600 if a Google sign-in has been tried before, otherwise 300.
        ourInstance.setGems(googleSignInTried ? 600L : 300L);
        ourInstance.setExperience(0);

        // New main resources start with a budget of 5000 and a rating of 50.
        ourInstance.mainResources = new MainResources();
        ourInstance.mainResources.setBudgetGoldMine(0d);
        ourInstance.mainResources.setBudgetGrowth(0d);
        ourInstance.mainResources.setBudget(5000d);
        ourInstance.mainResources.setBudgetMinus(0L);
        ourInstance.mainResources.setRating(50d);
        ourInstance.mainResources.setCountryId(countryId);

        ourInstance.populationSegments = PopulationFactory.createDefaultPopulation(countryId);

        // Adds each default segment's count to the POPULATION resource so the total matches the
        // segments.
        for (int i = ourInstance.populationSegments.size() - 1; i >= 0; i--) {
            PopulationSegment segment = ourInstance.populationSegments.get(i);
            ourInstance.addResourcesByType(OtherResourceType.POPULATION, segment.getCount());
        }

        ourInstance.militaryResources = new MilitaryResources();
        // Every military, fossil and domestic amount is set to zero first, so no type is left
        // unset before the constants fill some in.
        for (int i = MilitaryBuildingType.values().length - 1; i >= 0; i--) {
            ourInstance.militaryResources.setAmountByType(MilitaryBuildingType.values()[i], BigDecimal.valueOf(0));
        }

        ourInstance.militaryResources.setCountryId(countryId);

        ourInstance.fossilResources = new FossilResources();
        for (int i = FossilBuildingType.values().length - 1; i >= 0; i--) {
            ourInstance.fossilResources.setAmountByType(FossilBuildingType.values()[i], BigDecimal.valueOf(0));
        }
        // Stone and wood are then set from the per-country constants, replacing the zeros just
        // set.
        ourInstance.fossilResources.setStone(BigDecimal.valueOf(CountryConstants.stone[countryId]));
        ourInstance.fossilResources.setWood(BigDecimal.valueOf(CountryConstants.wood[countryId]));
        ourInstance.fossilResources.setCountryId(countryId);

        ourInstance.domesticResources = new DomesticResources();
        for (int i = DomesticBuildingType.values().length - 1; i >= 0; i--) {
            ourInstance.domesticResources.setAmountByType(DomesticBuildingType.values()[i], BigDecimal.valueOf(0));
        }
        ourInstance.domesticResources.setCountryId(countryId);

        // Buildings and units come from the factories' defaults for this country.
        ourInstance.armyBuildings = ArmyBuildingFactory.createDefaultBuildings(countryId);
        ourInstance.fossilBuildings = FossilBuildFactory.createDefaultBuildings(countryId);
        ourInstance.domesticBuildings = DomesticBuildFactory.createDefaultBuildings(countryId);

        ourInstance.armyUnits = ArmyUnitFactory.createDefaultUnits(countryId);

        // Needs armyUnits to be assigned first, because it adds up upkeep from every unit to start
        // a new 180-day period.
        ourInstance.updateMaintenanceArmy();
        // Runs before the saves so the starting bonus resources are written to the database with
        // everything else.
        addResForTutorial();
        // These save calls read this's fields, which are the same as ourInstance's fields only
        // when this is the shared instance.
        new PopulationSegmentRepository().saveAll(populationSegments);
        new MainResourcesRepository().save(mainResources);
        new MilitaryResourcesRepository().save(militaryResources);
        new FossilResourcesRepository().save(fossilResources);
        new DomesticResourcesRepository().save(domesticResources);
        new ArmyBuildingRepository().saveAll(armyBuildings);
        new FossilBuildingRepository().saveAll(fossilBuildings);
        new DomesticBuildingRepository().saveAll(domesticBuildings);
        new ArmyUnitRepository().saveAll(armyUnits);

        sharedPreferences.edit().putBoolean("PlayerRestartLoadingStatus", false).apply();
    }

    /**
     * Adds enough starting resources for the tutorial steps, working from the real build costs so
     * they stay in step with the factories.
     */
    public void addResForTutorial(){
        // QUARRY, SAWMILL and GOLD amounts matching the cost of one SALT building.
        ourInstance.addResourcesByType(FossilBuildingType.QUARRY, DomesticBuildFactory.costBuild(DomesticBuildingType.SALT).getCost(FossilBuildingType.QUARRY));
        ourInstance.addResourcesByType(FossilBuildingType.SAWMILL, DomesticBuildFactory.costBuild(DomesticBuildingType.SALT).getCost(FossilBuildingType.SAWMILL));
        ourInstance.addResourcesByType(OtherResourceType.GOLD, DomesticBuildFactory.costBuild(DomesticBuildingType.SALT).getCost(OtherResourceType.GOLD));
        KievanLog.main("PlayerCountry -> restartCountry() - added res for tutorial. quarry - " + ourInstance.getResourcesByType(FossilBuildingType.QUARRY));

        // Bows, helmets and shields for ten archers, written straight into MilitaryResources.
        ourInstance.militaryResources.setBows(ourInstance.militaryResources.getBows().add(ArmyUnitFactory.costBuild(ArmyUnitType.ARCHER).getCost(MilitaryBuildingType.BOW).multiply(BigDecimal.TEN)));
        ourInstance.militaryResources.setHelmets(ourInstance.militaryResources.getHelmets().add(ArmyUnitFactory.costBuild(ArmyUnitType.ARCHER).getCost(MilitaryBuildingType.HELMET).multiply(BigDecimal.TEN)));
        ourInstance.militaryResources.setShields(ourInstance.militaryResources.getShields().add(ArmyUnitFactory.costBuild(ArmyUnitType.ARCHER).getCost(MilitaryBuildingType.SHIELD).multiply(BigDecimal.TEN)));

        // Also enough WARRIORS for those ten archers.
        ourInstance.addResourcesByType(PopulationSegmentType.WARRIORS, ArmyUnitFactory.costBuild(ArmyUnitType.ARCHER).getCost(PopulationSegmentType.WARRIORS).multiply(BigDecimal.TEN));

        // QUARRY and SAWMILL for one barracks, then an extra 100 SAWMILL on top.
        ourInstance.addResourcesByType(FossilBuildingType.QUARRY, ArmyBuildingFactory.costBuild(ArmyBuildType.BARRACKS).getCost(FossilBuildingType.QUARRY));
        ourInstance.addResourcesByType(FossilBuildingType.SAWMILL, ArmyBuildingFactory.costBuild(ArmyBuildType.BARRACKS).getCost(FossilBuildingType.SAWMILL));
        ourInstance.addResourcesByType(FossilBuildingType.SAWMILL, new BigDecimal("100"));
    }

    /**
     * True only for a name that is neither null nor empty; a name made only of spaces still counts
     * as set.
     */
    public boolean isCapitalName() {
        return capitalName != null && !capitalName.equalsIgnoreCase("");
    }

    public String getCapitalName() {
        return capitalName;
    }

    public void setCapitalName(String capitalName) {
        this.capitalName = capitalName;
    }

    /**
     * Same test for the custom country name.
     */
    public boolean isCountryName() {
        return countryName != null && !countryName.equalsIgnoreCase("");
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Shows the player's custom country name if there is one; otherwise it shows the string
     * resource found for the country id.
     */
    public String getResByNameCountry() {
        return isCountryName() ? getCountryName() : ResByName.stringById(id);
    }

    /**
     * Clears the shared instance so the next getInstance call loads or rebuilds the country again.
     */
    public static void dropPlayerCountry() {
        ourInstance = null;
    }

    /**
     * Builds the SQL UPDATE text for the country row by string formatting rather than bound
     * parameters.
     */
    @Override
    public String getUpdateString() {
        // Locale.US makes %f use a decimal point: -0.02 is written as -0.020000. Apostrophes in
        // the names become '*' so the quoted values stay inside their quotes. The names must not
        // be null, and the ID is always 1 to match the row getInstance reads.
        return String.format(Locale.US,
                "UPDATE PLAYER_COUNTRY SET  COUNTRY_NAME = '%s', CAPITAL_NAME = '%s', POPULATION_GROWTH = %f, VOTES = %d, SEA = %d, AREA = %s, WARNED_FOOD = %d, WARNED_TAXES = %d, WARNED_RATING = %d, MEETINGS_COOLDOWN = %d, LAST_RESTART_TYPE = '%s',  MAINTENANCE_DAYS_LEFT_ARMY = %d, MAINTENANCE_GOLD_COST = '%s', GEMS = %d, CURRENT_BIG_RESEARCH = '%s', EXPERIENCE = %d WHERE ID = %d",
                countryName.replace("'", "*"),
                capitalName.replace("'", "*"),
                populationGrowth,
                votes,
                (seaAccess ? 1 : 0),
                String.valueOf(area),
                warnedFood,
                warnedTaxes,
                warnedRating,
                meetingsCooldown,
                String.valueOf(lastRestart),
                maintenanceDaysLeftArmy,
                String.valueOf(maintenanceGoldCost),
                gems,
                currentResearch,
                experience,
                1);
    }

    /**
     * Returns the text built by updateMaintenanceText; it is empty until that method first runs.
     */
    public String getMaintenanceDateText() {
        return maintenanceDateText;
    }
}
