/*
 * Runs daily production of military resources from fossil resources for the player country. A
 * lazily built single instance loads the saved military queue for the country and queues each type
 * that is already in production. On each day change, dayChangedEvent charges every producing item
 * one day's share of its fossil cost and credits the military resource. It then either requeues
 * the item or stops its production when the stock left could not pay the next day. Build time
 * shrinks with a bonus summed from artisans, research, laws and religion, and it also drives the
 * consumption and monthly-output figures.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.R;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.QueueItemType;
import com.garvavo.kievanrus.factories.ArmyUnitFactory;
import com.garvavo.kievanrus.factories.MilitaryBuildFactory;
import com.garvavo.kievanrus.models.ArmyUnitQueueItem;
import com.garvavo.kievanrus.models.CostBuild;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.MilitaryQueueItem;
import com.garvavo.kievanrus.models.MilitaryResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.DatabaseRepositoryImpl;
import com.garvavo.kievanrus.repository.QueueItemRepository;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MilitaryResourcesController implements GameControllerObserver {

    /**
     * addToQueue reuses the first item of a matching type, so it adds a new item only for a type
     * not yet listed; getMilitaryQueueItems hands out this same list.
     */
    private List<MilitaryQueueItem> militaryQueueItems;
    private static MilitaryResourcesController ourInstance;
    private QueueItemRepository repository;

    public static MilitaryResourcesController getInstance() {
        // The country id is read only when the instance is built; after reset the next call
        // rebuilds the controller from the repository for the country that is current then.
        if (ourInstance == null) {
            int countryId = PlayerCountry.getInstance().getId();
            ourInstance = new MilitaryResourcesController(countryId);
        }
        return ourInstance;
    }

    /**
     * Clears only the static reference; callers still holding the old object keep its list until
     * they call getInstance again.
     */
    public void reset() {
        ourInstance = null;
    }

    private MilitaryResourcesController(int countryId){
        repository = new QueueItemRepository();
        // listAll may return null, which is replaced below, so the list is non-null once
        // construction ends.
        this.militaryQueueItems = (List<MilitaryQueueItem>) repository.listAll("COUNTRY_ID", countryId, QueueItemType.MILITARY);

        if(this.militaryQueueItems==null){
            this.militaryQueueItems = new ArrayList<>();
        }

        PlayerCountry playerCountry = PlayerCountry.getInstance();


        // Loaded items may already exist for these types; addToQueue then resets them in place
        // instead of adding a second item.
        for(int i=0; i< MilitaryBuildingType.values().length; i++) {
            MilitaryBuildingType type = MilitaryBuildingType.values()[i];
            if(playerCountry.getMilitaryResources().isProduce(type)) {
                //A military resource is in production
                addToQueue(type);
            }
        }
    }

    public void addToQueue(MilitaryBuildingType type){

        MilitaryQueueItem item = getItemByType(type);
        BigDecimal buildTime = getBuildTime(type);

        // Build time is floored only at 0.01, so it can be under a day, while days left is a whole
        // number; it is raised to 1 here, and longValue then truncates, e.g. 8.75 becomes 8 days.
        if(buildTime.compareTo(BigDecimal.ONE)<0){
            //can't set days left less then 1 day
            buildTime = BigDecimal.ONE;
        }

        if(item==null){
            // Only a new item is saved here; a reused item is changed in memory with no repository
            // call.
            item = new MilitaryQueueItem(type, BigInteger.ONE, BigInteger.valueOf(buildTime.longValue()), PlayerCountry.getInstance().getId());
            repository.save(item, QueueItemType.MILITARY);
            militaryQueueItems.add(item);
        }else{
            item.setAmount(BigInteger.ONE);
            item.setDaysLeft(BigInteger.valueOf(buildTime.longValue()));
        }
    }

    private MilitaryQueueItem getItemByType(MilitaryBuildingType type) {

        for(MilitaryQueueItem item: militaryQueueItems){
            // Matches by type and returns the first hit, or null when the type has no item yet.
            if(item.getType().equals(type)){
                return item;
            }
        }
        return null;
    }

    public List<MilitaryQueueItem> getMilitaryQueueItems(){
        return militaryQueueItems;
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        //subtract fossil resources every day
        PlayerCountry playerCountry = PlayerCountry.getInstance();
        MilitaryResources militaryResources = playerCountry.getMilitaryResources();
        FossilResources fossilResources = playerCountry.getFossilResources();

        // The addToQueue call inside this loop finds the current item by its type and resets it,
        // so the list does not grow during the walk.
        for(int i=militaryQueueItems.size()-1; i>=0; i--){

            MilitaryQueueItem item = militaryQueueItems.get(i);
            if(item.getAmount().equals(BigInteger.ZERO)&&item.getDaysLeft().equals(BigInteger.ZERO)){
                continue;//means military resource already produced
            }

            // An item with nothing left to build but days still counted is set to zero days and
            // stored, so on later days the check above skips it.
            if(item.getAmount().equals(BigInteger.ZERO)&& !item.getDaysLeft().equals(BigInteger.ZERO)){
                item.setDaysLeft(BigInteger.ZERO);
                new DatabaseRepositoryImpl().update(item);
                continue;
            }

            // Filled below with each fossil type's daily charge for this item, and reused for the
            // recheck after subtracting.
            HashMap<FossilBuildingType, BigDecimal> map = new HashMap<>();
            if(!militaryResources.isProduce(item.getType())){
                //means military resource production was stopped
                continue;
            }

            boolean isEnoughFossilResources = true;
            for(FossilBuildingType type : FossilBuildingType.values()) {
                // The daily charge is the full fossil cost divided by build time, rounded down to
                // two decimals: a cost of 40 at a build time of 8.00 gives 5.00 per day.
                map.put(type, applyBuildingSpeed(item.getType(), new BigDecimal(MilitaryBuildFactory.getResByType(item.getType(), type))));

                // Only positive charges are checked, so a fossil type the item does not use never
                // blocks it, even at zero stock.
                if (map.get(type).compareTo(BigDecimal.ZERO) > 0 && map.get(type).compareTo(fossilResources.getAmountByType(type)) > 0) {
                    // exists resource that have not enough
                    isEnoughFossilResources = false;
                }
            }

            if (isEnoughFossilResources) {
                // The resource is credited and the charges subtracted only when every charge is
                // covered; otherwise nothing is taken that day.
                playerCountry.addMilitaryResource(item.getType()); // add military resource with amount
                //subtract
                for (FossilBuildingType type : FossilBuildingType.values()) {
                    fossilResources.subtractAmountByType(type, map.get(type));
                }
            }

            // Rechecks against the stock left after paying, so production stops as soon as the
            // next day's charge could not be met: with a charge of 5, a stock of 12 pays and
            // leaves 7, which keeps it going, while a stock of 9 leaves 4 and stops it.
            for(FossilBuildingType type : FossilBuildingType.values()){
                if(map.get(type).compareTo(BigDecimal.ZERO) > 0 && map.get(type).compareTo(fossilResources.getAmountByType(type)) > 0){
                    isEnoughFossilResources = false;
                }
            }

            // Stopping uses code 2 and posts news of priority 108 for NewsController's top-message
            // choice; otherwise the item is reset to amount 1 and a full build time, so the type
            // is charged again the next day.
            if(!isEnoughFossilResources){
                //automatic stop military production because don't enough fossil recourses
                militaryResources.stopProduce(item.getType(), 2);
                GameEngineController.getInstance().getNewsController().addNews(GameEngineController.getContext().getString(R.string.news_military_production_stopped), 108);
            } else {
                //readd this item to queue because it was produced
                addToQueue(item.getType());
            }
        }
    }


    private BigDecimal applyBuildingSpeed(MilitaryBuildingType type, BigDecimal cost){
        BigDecimal buildTime = getBuildTime(type);

        // Rounding down keeps the daily charge from exceeding the exact share of the cost.
        return cost.divide(buildTime, 2, RoundingMode.DOWN);
    }

    /**
     * Sums the daily fossil charges of all producing items, using each type's cost table divided
     * by its build time.
     */
    public HashMap<FossilBuildingType, BigDecimal> getFossilResourcesConsumption() {
        HashMap<FossilBuildingType, BigDecimal> result = new HashMap<>();
        for(int i = 0; i < FossilBuildingType.values().length; i++) {
            // Each fossil type starts at zero, so the result has a key for every type and
            // result.get below never returns null.
            result.put(FossilBuildingType.values()[i], BigDecimal.ZERO);
        }
        BigDecimal buildTime;
        CostBuild costBuild;
        for(MilitaryQueueItem item : militaryQueueItems) {
            if(!PlayerCountry.getInstance().getMilitaryResources().isProduce(item.getType())) {
                continue;//shows consumption only for those resources that has started production
            }
            buildTime = getBuildTime(item.getType());
            costBuild = MilitaryBuildFactory.costBuild(item.getType());
            for(Map.Entry fossilEntry: costBuild.getCostBuild().entrySet()) {
                // Each share is rounded down to two decimals before it is added, the same rounding
                // used for the daily charge.
                BigDecimal resourceConsumption = result.get((FossilBuildingType) fossilEntry.getKey()).add(((BigDecimal) fossilEntry.getValue()).divide(buildTime, 2, RoundingMode.DOWN));
                result.put((FossilBuildingType) fossilEntry.getKey(), resourceConsumption);
            }
        }
        for(Map.Entry<FossilBuildingType, BigDecimal> entry: result.entrySet()) {
            // Sums already carry two decimals; this gives untouched zero entries the same scale,
            // so they read 0.00.
            entry.setValue(entry.getValue().setScale(2, RoundingMode.HALF_EVEN));
        }
        return result;
    }

    /**
     * Units of this type made in a 30-day month: one per build time while it is in production,
     * e.g. 30 days at a build time of 8.00 give 3. A stopped type makes none.
     */
    public BigInteger getMilitaryResourcesMonthlyProduction(MilitaryBuildingType type) {
        if (!PlayerCountry.getInstance().getMilitaryResources().isProduce(type)) {
            return BigInteger.ZERO;
        }
        return BigDecimal.valueOf(30).divide(getBuildTime(type), 0, RoundingMode.DOWN).toBigInteger();
    }

    public BigDecimal getBuildTime(MilitaryBuildingType type){
        // The base time comes from the factory's cost entry for this type.
        BigDecimal time = new BigDecimal(MilitaryBuildFactory.costBuild(type).getTime());

        // Divides by 1 plus the bonus, which is capped at 0.99, so a base of 10 days gives 8.00
        // with a bonus of 0.25 and 5.03 with the full 0.99; the result is then floored at about
        // 0.01.
        return time.divide(BigDecimal.ONE.add(getMilitaryBonusResourceProduction()), 2, RoundingMode.HALF_UP)
                .max(new BigDecimal(0.01))
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public BigDecimal getMilitaryBonusResourceProduction(){
        BigDecimal artisansBonus = PlayerCountry.getInstance().getArtisansBonus();
        // Each coefficient is a multiplier around 1, so subtracting 1 keeps only its gain:
        // artisans at 0.05 plus a research coefficient of 1.10, with the other coefficients
        // neutral, give 0.15.
        BigDecimal addCoeff = ResearchController.getInstance().getMilitaryCoeff().subtract(BigDecimal.ONE) ;
        BigDecimal militaryProductionAmountCoeff = LawsController.getInstance().getMilitaryProductionAmountCoeff().subtract(BigDecimal.ONE);
        BigDecimal militaryProductionSpeedCoeff = LawsController.getInstance().getMilitaryProductionSpeedCoeff().subtract(BigDecimal.ONE);
        BigDecimal productionSpeedCoeff = ReligionController.getInstance().getProductionSpeedCoeff().subtract(BigDecimal.ONE);

        // Capped at 0.99 so the divisor in getBuildTime stays below 2; no lower bound is applied
        // here.
        return (artisansBonus.add(addCoeff).add(militaryProductionAmountCoeff).add(militaryProductionSpeedCoeff).add(productionSpeedCoeff)).min(new BigDecimal(0.99));
    }

    public BigDecimal getMilitaryResourceDailyConsumption(MilitaryBuildingType militaryType) {
        BigDecimal consumption = BigDecimal.ZERO;
        DraftController draftController = GameEngineController.getInstance().getDraftController();
        for(int i=0; i<draftController.getArmyUnitQueueItems().size(); i++){
            ArmyUnitQueueItem unit = draftController.getArmyUnitQueueItems().get(i);
            // Only units still being drafted count; units with zero days left draw nothing.
            if(unit.getDaysLeft().longValue() != 0) {
                CostBuild costBuild = ArmyUnitFactory.costBuild(unit.getType());
                // Days per single unit come from the draft controller's own calculation, not from
                // this class's build time.
                BigDecimal time = draftController.calculateDays(costBuild.getTime(), BigInteger.ONE);
                BigDecimal value = costBuild.getCost(militaryType);
                // For example, a unit needing 12 of this resource over 8 days adds 1.50 per day.
                consumption = consumption.add(value.divide(time, 2, BigDecimal.ROUND_DOWN));
            }
        }
        return consumption;
    }
}
