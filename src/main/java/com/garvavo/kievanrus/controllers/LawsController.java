/*
 * Holds the current military and economic laws and turns them into the coefficients read by the
 * rest of the game. One lazily created instance loads the laws from LawsRepository; if none are
 * stored, it starts with no laws and zero lockout days and saves that default. setLaws swaps in a
 * new Laws object and triggers the achievement and mission checks. As a GameControllerObserver,
 * the controller counts down the two lockout counters each day and notifies missions and
 * LawsUpdated listeners when either counter reaches zero. Each coefficient defaults to one, except
 * relation growth, which defaults to zero, whenever the relevant law does not apply.
 */
package com.garvavo.kievanrus.controllers;

import com.garvavo.kievanrus.enums.AchievementType;
import com.garvavo.kievanrus.enums.LawEconomicType;
import com.garvavo.kievanrus.enums.LawMilitaryType;
import com.garvavo.kievanrus.enums.MissionType;
import com.garvavo.kievanrus.models.Laws;
import com.garvavo.kievanrus.observer.GameControllerObserver;
import com.garvavo.kievanrus.repository.LawsRepository;
import com.garvavo.kievanrus.updated.LawsUpdated;
import com.garvavo.kievanrus.utils.UpdatesListener;

import java.math.BigDecimal;
import java.util.Date;

public class LawsController implements GameControllerObserver {

    /**
     * Shared instance. reset clears it, so the next getInstance call reloads from the repository.
     */
    private static LawsController ourInstance;

    public static LawsController getInstance() {
        if (ourInstance == null) {
            ourInstance = new LawsController();
        }
        return ourInstance;
    }

    public void reset() {
        ourInstance = null;
    }

    private Laws laws;

    /**
     * The default laws are saved only when load returns null. Otherwise the stored laws are used
     * as loaded.
     */
    private LawsController() {
        laws = new LawsRepository().load();
        if (laws == null) {
            laws = new Laws();
            laws.setNoMilitaryLaw();
            laws.setNoEconomicLaw();
            laws.setDaysMilitaryDisabled(0);
            laws.setDaysEconomicDisabled(0);

            LawsRepository resourcesRepository = new LawsRepository();
            resourcesRepository.save(laws);
        }
    }

    public Laws getLaws() {
        return laws;
    }

    /**
     * Replaces the laws in memory without writing them to LawsRepository. The LAWMAKER achievement
     * and the CHANGE_LAW mission check run on every call, even when the same laws are passed in.
     */
    public void setLaws(Laws laws) {
        this.laws = laws;

        // AchievementCheck
        AchievementController.getInstance().applyAchievement(AchievementType.LAWMAKER);
        MissionsController.getInstance().checkMissionForCompletion(MissionType.CHANGE_LAW,
                MissionType.CHANGE_LAW.toString(), 2);
    }

    /**
     * Get the number of days left until military law could be replaced.
     *
     * @return number of days.
     */
    public int getDaysLeftForMilitaryLaw() {
        // A counter decremented by dayChangedEvent. 0 means the military law can be replaced now.
        return laws.getDaysMilitaryDisabled();
    }

    /**
     * Get the number of days left until economic law could be replaced.
     *
     * @return number of days.
     */
    public int getDaysLeftForEconomicLaw() {
        // Counted down in the same way as the military counter. 0 means the economic law can be
        // changed.
        return laws.getDaysEconomicDisabled();
    }

    /**
     * Depends only on the military law. Each tier raises the multiplier, for example THREE gives
     * 1.25. A military law not listed in the switch leaves 1.
     */
    public BigDecimal getMilitaryProductionSpeedCoeff() {
        BigDecimal militaryProductionSpeedCoeff = BigDecimal.ONE;
        if (!laws.getCurrentMilitaryLaw().equals(LawMilitaryType.NO_LAW)) {
            switch (laws.getCurrentMilitaryLaw()) {
                case IMPROVED_MILITARY_PRODUCTION_ONE:
                    militaryProductionSpeedCoeff = BigDecimal.valueOf(1.05);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_TWO:
                    militaryProductionSpeedCoeff = BigDecimal.valueOf(1.15);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_THREE:
                    militaryProductionSpeedCoeff = BigDecimal.valueOf(1.25);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_FOUR:
                    militaryProductionSpeedCoeff = BigDecimal.valueOf(1.35);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_FIVE:
                    militaryProductionSpeedCoeff = BigDecimal.valueOf(1.45);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_SIX:
                    militaryProductionSpeedCoeff = BigDecimal.valueOf(1.5);
                    break;
                default:
                    break;
            }
        }

        return militaryProductionSpeedCoeff;
    }

    /**
     * The military law takes precedence. If any military law is set, the economic branch is
     * skipped, so military TWO combined with IMPROVED_GOODS_PRODUCTION gives 0.8. The 1.3 bonus
     * applies only when the military law is NO_LAW.
     */
    public BigDecimal getCivilianProductionSpeedCoeff() {
        BigDecimal civilianProductionSpeedCoeff = BigDecimal.ONE;
        if (!laws.getCurrentMilitaryLaw().equals(LawMilitaryType.NO_LAW)) {
            switch (laws.getCurrentMilitaryLaw()) {
                case IMPROVED_MILITARY_PRODUCTION_ONE:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(0.95);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_TWO:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(0.8);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_THREE:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(0.7);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_FOUR:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(0.6);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_FIVE:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(0.5);
                    break;
                case IMPROVED_MILITARY_PRODUCTION_SIX:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(0.4);
                    break;
                default:
                    break;
            }
        } else if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_GOODS_PRODUCTION:
                    civilianProductionSpeedCoeff = BigDecimal.valueOf(1.3);
                    break;
                default:
                    break;
            }
        }

        return civilianProductionSpeedCoeff;
    }

    /**
     * Three economic laws lower the military output amount: goods gives 0.6, production 0.8 and
     * building 0.7. The military law has no effect here.
     */
    public BigDecimal getMilitaryProductionAmountCoeff() {
        BigDecimal militaryProductionAmountCoeff = BigDecimal.ONE;
        if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_GOODS_PRODUCTION:
                    militaryProductionAmountCoeff = BigDecimal.valueOf(0.6);
                    break;
                case IMPROVED_PRODUCTION:
                    militaryProductionAmountCoeff = BigDecimal.valueOf(0.8);
                    break;
                case IMPROVED_BUILDING:
                    militaryProductionAmountCoeff = BigDecimal.valueOf(0.7);
                    break;
                default:
                    break;
            }
        }

        return militaryProductionAmountCoeff;
    }

    /**
     * Only IMPROVED_PRODUCTION changes this coefficient, to 1.15. Every other case stays at 1.
     */
    public BigDecimal getCivilianProductionAmountCoeff() {
        BigDecimal civilianProductionAmountCoeff = BigDecimal.ONE;
        if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_PRODUCTION:
                    civilianProductionAmountCoeff = BigDecimal.valueOf(1.15);
                    break;
                default:
                    break;
            }
        }

        return civilianProductionAmountCoeff;
    }

    /**
     * Buy and sell use the same factors. IMPROVED_EXPORT raises both coefficients to 1.2 and
     * IMPROVED_IMPORT lowers both to 0.8.
     */
    public BigDecimal getBasePriceBuyCoeff() {
        BigDecimal basePriceBuyCoeff = BigDecimal.ONE;
        if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_EXPORT:
                    basePriceBuyCoeff = BigDecimal.valueOf(1.2);
                    break;
                case IMPROVED_IMPORT:
                    basePriceBuyCoeff = BigDecimal.valueOf(0.8);
                    break;
                default:
                    break;
            }
        }

        return basePriceBuyCoeff;
    }

    public BigDecimal getBasePriceSellCoeff() {
        BigDecimal basePriceSellCoeff = BigDecimal.ONE;
        if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_EXPORT:
                    basePriceSellCoeff = BigDecimal.valueOf(1.2);
                    break;
                case IMPROVED_IMPORT:
                    basePriceSellCoeff = BigDecimal.valueOf(0.8);
                    break;
                default:
                    break;
            }
        }

        return basePriceSellCoeff;
    }

    /**
     * Only IMPROVED_BUILDING changes this coefficient, to 1.15. Every other case stays at 1.
     */
    public BigDecimal getFactoriesMinesBuildCoeff() {
        BigDecimal factoriesMinesBuildCoeff = BigDecimal.ONE;
        if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_BUILDING:
                    factoriesMinesBuildCoeff = BigDecimal.valueOf(1.15);
                    break;
                default:
                    break;
            }
        }

        return factoriesMinesBuildCoeff;
    }

    public BigDecimal getRelationsDayGrowthCoeff() {
        // The baseline here is zero rather than one, so with no matching law the method returns 0.
        // IMPROVED_DIPLOMACY gives 0.02.
        BigDecimal dayRelationGrowthCoeff = BigDecimal.ZERO;
        if (!laws.getCurrentEconomicLaw().equals(LawEconomicType.NO_LAW)) {
            switch (laws.getCurrentEconomicLaw()) {
                case IMPROVED_DIPLOMACY:
                    dayRelationGrowthCoeff = BigDecimal.valueOf(0.02);
                    break;
                default:
                    break;
            }
        }

        return dayRelationGrowthCoeff;
    }

    @Override
    public synchronized void dayChangedEvent(Date date) {
        boolean needUpdate = false;
        int daysMilitaryDisabled = laws.getDaysMilitaryDisabled();
        int daysEconomicDisabled = laws.getDaysEconomicDisabled();
        if (daysMilitaryDisabled > 0) {
            laws.setDaysMilitaryDisabled(daysMilitaryDisabled - 1);
            if (laws.getDaysMilitaryDisabled() == 0) {
                needUpdate = true;
            }
        }
        if (daysEconomicDisabled > 0) {
            laws.setDaysEconomicDisabled(daysEconomicDisabled - 1);
            if (laws.getDaysEconomicDisabled() == 0) {
                needUpdate = true;
            }
        }
        // If both counters reach zero on the same day, missions and listeners are notified only
        // once.
        if (needUpdate) {
            MissionsController.getInstance().updateChallengeAvailability(MissionType.CHANGE_LAW.toString());
            UpdatesListener.update(LawsUpdated.class);
        }
    }
}
