/*
 * Produces the player's daily fossil resources. On each day change it refreshes a shared bonus,
 * records gold-mine income in the budget and adds each building type's daily output to the
 * player's fossil resources. Types whose production is restricted by meetings are skipped. Output
 * per building is the build factory's per-day rate times the bonus, plus a research step for some
 * types. The controller is a lazily created singleton whose bonus is computed at construction and
 * again every day.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.CountryConstants;
import com.garvavo.kievanrus.enums.BigResearchType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.factories.FossilBuildFactory;
import com.garvavo.kievanrus.models.FossilBuilding;
import com.garvavo.kievanrus.models.FossilResources;
import com.garvavo.kievanrus.models.PlayerCountry;
import com.garvavo.kievanrus.observer.GameControllerObserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

public class FossilResourcesController implements GameControllerObserver {

    private static FossilResourcesController ourInstance;

    public static FossilResourcesController getInstance() {
        if (ourInstance == null) {
            ourInstance = new FossilResourcesController();
        }
        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }

    /**
     * Additive multiplier: one, plus the artisans bonus, plus each coefficient's excess over one.
     * For example, artisans 0.1, research 1.2 and all others 1.0 give 1.3.
     */
    private BigDecimal bonus = BigDecimal.ZERO;

    private FossilResourcesController() {
        recalculateBonus();
    }

    @Override
    public synchronized void dayChangedEvent(Date currentDate) {
        // Recomputed first so that income and production use today's coefficients.
        recalculateBonus();
        PlayerCountry pc = PlayerCountry.getInstance();
        List<FossilBuilding> fossilBuildings = PlayerCountry.getInstance().getFossilBuildings();

        // Passes false, so the budget counts only gold mines beyond the country's starting ones.
        pc.getMainResources().setBudgetGoldMine(calculateGoldMinesIncome(false).doubleValue());

        FossilResources resources = pc.getFossilResources();
        for (int i = fossilBuildings.size() - 1; i >= 0; i--) {
            FossilBuilding it = fossilBuildings.get(i);
            if (GameEngineController.getInstance().getMeetingsController().getProductionRestricted(String.valueOf(it.getType())))
                continue;
            resources.addAmountByType(it.getType(), getFossilResourceDailyProduction(it.getType()));
        }
    }

    /**
     * Adds one 0.05 step to the shared bonus when the research for the type's group is finished.
     * Types not named in the switch get the shared bonus alone.
     */
    public BigDecimal calculateBonus(FossilBuildingType type) {
        BigDecimal localBonus = bonus;
        // The double 0.05 is not exact in binary, so rounding to two places makes the step exactly
        // 0.05.
        BigDecimal step = new BigDecimal(0.05).setScale(2, RoundingMode.HALF_UP);

        switch (type) {
            case SAWMILL:
            case QUARRY:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_ONE_FOCUS_PRODUCT)) {
                    localBonus = localBonus.add(step);
                }
                break;
            case IRON_MINE:
            case COPPER_MINE:
            case PLUMBUM_MINE:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_TWO_ADVANCED_METAL)) {
                    localBonus = localBonus.add(step);
                }
                break;
            case GOLD_MINE:
                if (BigResearchController.getInstance().isFinish(BigResearchType.ECONOMY_THREE_GOLD_REFINING)) {
                    localBonus = localBonus.add(step);
                }
                break;
        }
        return localBonus;
    }

    public void recalculateBonus() {
        bonus = PlayerCountry.getInstance().getArtisansBonus().add(BigDecimal.ONE);
        bonus = bonus.add(ResearchController.getInstance().getFossilCoeff()
                .subtract(BigDecimal.ONE));
        bonus = bonus.add(LawsController.getInstance().getCivilianProductionAmountCoeff()
                .subtract(BigDecimal.ONE));
        bonus = bonus.add(LawsController.getInstance().getCivilianProductionSpeedCoeff()
                .subtract(BigDecimal.ONE));
        bonus = bonus.add(ReligionController.getInstance().getProductionSpeedCoeff()
                .subtract(BigDecimal.ONE));
    }

    /**
     * Whole units the player's buildings of this type yield in a 30-day month at today's rate.
     */
    public BigInteger getFossilResourcesMonthlyProduction(FossilBuildingType type) {
        // For example, 5.40 a day gives 162.00, so the result is 162. Fractions are dropped.
        return getFossilResourceDailyProduction(type).multiply(BigDecimal.valueOf(30)).toBigInteger();
    }

    public BigDecimal getFossilResourceDailyProduction(FossilBuildingType type) {
        return getBuildingProductionPerDay(type).multiply(new BigDecimal(PlayerCountry.getInstance().getFossilBuildingByType(type).getAmount()));
    }

    /**
     * Per-day rate times bonus, rounded half-up to two places. For example, 4 × 1.35 gives 5.40.
     */
    public BigDecimal getBuildingProductionPerDay(FossilBuildingType type) {
        return new BigDecimal(FossilBuildFactory
                .costBuild(type)
                .getPerDay())
                .multiply(calculateBonus(type)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * true counts every gold mine. false subtracts the country's starting mines taken from
     * CountryConstants, so the result is negative when fewer than that are left. No gold-mine
     * entry gives zero. The count × rate product is a double before the bonus is applied and the
     * result is rounded half-even to two places.
     */
    public BigDecimal calculateGoldMinesIncome(boolean includeInvestedCount) {
        PlayerCountry pc = PlayerCountry.getInstance();
        FossilBuilding goldMine = pc.getFossilBuildingByType(FossilBuildingType.GOLD_MINE);
        if (goldMine == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal total;
        if (includeInvestedCount) {
            double count = goldMine.getAmount();
            double perDay = FossilBuildFactory
                    .costBuild(FossilBuildingType.GOLD_MINE)
                    .getPerDay();
            total = new BigDecimal(count * perDay);
        } else {
            // exclude the country's starting gold mines
            double count = goldMine.getAmount() - CountryConstants.fossilBuildings[pc.getId()][3];
            double perDay = FossilBuildFactory
                    .costBuild(FossilBuildingType.GOLD_MINE)
                    .getPerDay();
            total = new BigDecimal(count * perDay);
        }

        BigDecimal bonus = calculateBonus(FossilBuildingType.GOLD_MINE);
        return total.multiply(bonus).setScale(2, BigDecimal.ROUND_HALF_EVEN);
    }
}
