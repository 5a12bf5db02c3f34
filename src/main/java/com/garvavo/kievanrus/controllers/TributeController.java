/*
 * Budget growth is recomputed when the controller is constructed and again on each day change, and
 * is written to the player's main resources. Each segment's tribute is derived from its tithe
 * level and its paying head count, after removing the share of annexed countries that pay no
 * tribute. Officer and research modifiers then scale the tribute. The tributes of all segments are
 * summed with base income and shop income.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;
import com.garvavo.kievanrus.factories.PopulationFactory;
import com.garvavo.kievanrus.models.AnnexedCountry;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.models.PopulationSegment;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.utils.KievanLog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

/**
 * Calculates the tribute that peasants, artisans and merchants
 * pay each day to the state budget, and the resulting budget growth.
 */
public class TributeController implements GameControllerObserver {

    private static TributeController instance;

    public static TributeController getInstance() {
        if (instance == null) {
            instance = new TributeController();
        }
        return instance;
    }

    public void reset(){
        instance = null;
    }

    /**
     * Constructing the controller already writes budget growth, so PlayerCountry and the
     * controllers it reads must be available first.
     */
    public TributeController() {
        updateBudgetGrowth();
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        updateBudgetGrowth();
    }

    /**
     * @param populationSegmentType  peasants, artisans, merchants
     * @param I                      - the level of tithes in percent
     * @return Calculated tribute
     */
    public BigDecimal calculateTributePerDay(PopulationSegmentType populationSegmentType, int I) {
        // Computes max tribute × paying count ÷ 50 × I × officer coefficient × research bonus;
        // with max tribute 0.5, 1000 payers and I = 10 this is 0.5 × 1000 ÷ 50 × 10 = 100 before
        // the modifiers.
        PopulationFactory populationFactory = new PopulationFactory();
        BigDecimal maxTribute = new BigDecimal(populationFactory.getMaxTribute(populationSegmentType).doubleValue());
        maxTribute = maxTribute.setScale(9, BigDecimal.ROUND_HALF_UP);

        BigDecimal Nh = getPayingSegmentAmount(populationSegmentType, PlayerCountry.getInstance().getSegmentByType(populationSegmentType).getCount());
        Nh = Nh.setScale(0, BigDecimal.ROUND_HALF_UP);

        BigDecimal tribute = maxTribute.multiply(Nh);
        // divide with only a rounding mode keeps the dividend's scale, which is 9 here, rounding
        // half up.
        tribute =  tribute.divide(BigDecimal.valueOf(50), BigDecimal.ROUND_HALF_UP);
        tribute = tribute.multiply(BigDecimal.valueOf(I));
        tribute = tribute.multiply(OfficersController.getInstance().geTributeIncomeCoeff());

        // Only the highest finished research tier applies (1.3, else 1.2, else 1.1); the tiers do
        // not stack.
        if(BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_MINT)){
            tribute = tribute.multiply(new BigDecimal(1.3));
        } else if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_TWO_COMBATTING_CORRUPTION)) {
            tribute = tribute.multiply(new BigDecimal(1.2));
        } else if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_ONE_TREASURY)) {
            tribute = tribute.multiply(new BigDecimal(1.1));
        }

        tribute = tribute.setScale(4, BigDecimal.ROUND_HALF_UP);
        // Values strictly between 0 and 1 are returned with four decimals; all others, including 0
        // and negative values, are rounded to whole numbers.
        if (tribute.compareTo(BigDecimal.ONE)<0 && tribute.compareTo(BigDecimal.ZERO)>0){
            return tribute;
        }
        tribute = tribute.setScale(0, BigDecimal.ROUND_HALF_UP);
        return tribute;
    }

    /**
     * For each annexed country that pays no tribute, its population is split 70/25/5 among
     * peasants, artisans and merchants, and that share is removed from the segment's count; other
     * segment types pass through unchanged. One such country of 1000 people lowers peasants by
     * 700.
     */
    private BigDecimal getPayingSegmentAmount(PopulationSegmentType type, BigDecimal amount) {
        AnnexationController annexationController = AnnexationController.getInstance();
        List<AnnexedCountry> annexedCountries = annexationController.getAnnexedCountries();
        BigDecimal newAmount = amount;
        for (int i = 0; i < annexedCountries.size(); i++) {
            if (!annexedCountries.get(i).isPayingTribute()) {
                BigDecimal population = AnnexationController.getInstance().getCountryPopulationById(annexedCountries.get(i).getCountryId());
                switch (type) {
                    case PEASANTS: {
                        newAmount = newAmount.subtract(population.multiply(new BigDecimal(0.7)));
                        break;
                    }
                    case ARTISANS: {
                        newAmount = newAmount.subtract(population.multiply(new BigDecimal(0.25)));
                        break;
                    }
                    case MERCHANTS: {
                        newAmount = newAmount.subtract(population.multiply(new BigDecimal(0.05)));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        return newAmount;
    }

    public Double calculateBudgetGrowth() {
        // Base income is indexed by the player's country id, the shop's daily income is converted
        // through its string form, and the total is rounded to whole units.
        BigDecimal basicIncome = new BigDecimal(CountryConstants.incomes[PlayerCountry.getInstance().getId()]);
        BigDecimal subsidyIncome = new BigDecimal(GameEngineController.getInstance().getInAppShopController().getDailyIncome().toString());
        BigDecimal tributeIncome = calculateTributeIncome();

        return basicIncome.add(subsidyIncome).add(tributeIncome).setScale(0, RoundingMode.HALF_UP).doubleValue();
    }

    public BigDecimal calculateTributeIncome() {
        List<PopulationSegment> populationSegments = PlayerCountry.getInstance().getPopulationSegments();
        BigDecimal tributeIncome = BigDecimal.ZERO;
        for (PopulationSegment populationSegment : populationSegments) {
            // Each segment uses its own current tribute level as I, and each result is rounded to
            // a whole number before summing, so a tribute below 1 from calculateTributePerDay adds
            // 0 or 1 here.
            tributeIncome = tributeIncome.add(calculateTributePerDay(
                    populationSegment.getType(), populationSegment.getCurrentTributeAmount()
            ).setScale(0, BigDecimal.ROUND_HALF_UP));
        }
        return tributeIncome;
    }

    public void updateBudgetGrowth() {
        PlayerCountry.getInstance().getMainResources()
                .setBudgetGrowth(calculateBudgetGrowth());
    }

    /**
     * Maps the tribute level of the segment to an opinion level:
     * 0 for up to 10, 1 for up to 20, 2 above that.
     *
     * @param type population segment
     * @return opinion level
     */
    public Integer calculateTributeOpinion(PopulationSegmentType type) {
        // percent is unboxed, so a segment missing from the tributes map throws
        // NullPointerException; the computed level is also logged.
        Integer percent = PlayerCountry.getInstance().getTributesLevel().get(type);
        int result;
        if (percent <= 10) {
            result = 0;
        } else if (percent <= 20) {
            result = 1;
        } else {
            result = 2;
        }

        KievanLog.log("Statistics TributeController calculateTributeOpinion(): " + type + ", opinion level: " + result);

        return result;
    }
}
