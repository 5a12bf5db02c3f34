package com.garvavo.kievanrus.models;

import com.garvavo.kievanrus.controllers.AchievementController;
import com.garvavo.kievanrus.controllers.BanditsController;
import com.garvavo.kievanrus.controllers.GameEngineController;
import com.garvavo.kievanrus.controllers.GemsInstantController;
import com.garvavo.kievanrus.interfaces.Savable;
import com.garvavo.kievanrus.utils.RandomHelper;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Gold, daily income, population and rating of one country, kept in MAIN_RESOURCES by COUNTRY_ID.
 * budgetGrowth is the base daily income (country, subsidy and tribute); getBudgetGrowth adds the
 * gold mines, bonus and the signed budgetMinus to it and takes the bandit losses off.
 */
public class MainResources implements Savable {
    /**
     * Share of the base income lost each day while pirates, or robbers, have influence on the
     * player's lands; in the same 8:5 ratio as their daily rating fall.
     */
    private static final double PIRATES_LOSS = 0.08;
    private static final double ROBBERS_LOSS = 0.05;
    private static final double MAX_RATING = 100.0;

    private int countryId;
    private double budget;
    private double budgetGrowth;
    private double budgetGoldMine;
    private long budgetMinus;
    private long budgetBonus;
    private BigInteger population = BigInteger.ZERO;
    private double rating;

    public MainResources() {
    }

    public MainResources(MainResources resources) {
        this.countryId = resources.countryId;
        this.budget = resources.budget;
        this.budgetGrowth = resources.budgetGrowth;
        this.budgetGoldMine = resources.budgetGoldMine;
        this.budgetMinus = resources.budgetMinus;
        this.budgetBonus = resources.budgetBonus;
        this.population = resources.population;
        this.rating = resources.rating;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public Double getBudget() {
        return budget;
    }

    public void setBudget(double budget) {
        setBudget(budget, true);
    }

    /**
     * With checkAchievements the player's gold amount achievements are checked against the new
     * budget (AchievementController skips gold bought with gems). Other countries never count.
     */
    public void setBudget(double budget, boolean checkAchievements) {
        this.budget = budget;
        // 100,000 is the lowest gold amount achievement, so smaller budgets need no check.
        if (checkAchievements && budget >= 100000 && countryId == GameEngineController.playerCountryId
                && !GemsInstantController.getInstance().isBoughtByGems()) {
            AchievementController.getInstance().checkAchievementsGoldAmount(budget);
        }
    }

    /**
     * The whole daily change of the budget: base income, gold mines and bonus, plus budgetMinus
     * (signed: upkeep of officers and embassies lowers it, daily gold bonuses raise it), less what
     * pirates and robbers take.
     */
    public Double getBudgetGrowth() {
        return budgetGrowth + budgetGoldMine + budgetBonus + budgetMinus
                - getPiratesBudgetMinus() - getRobbersBudgetMinus();
    }

    /**
     * The stored base income alone, as written to BUDGET_GROWTH.
     */
    public double getOnlyBudgetGrowth() {
        return budgetGrowth;
    }

    public void setBudgetGrowth(double budgetGrowth) {
        this.budgetGrowth = budgetGrowth;
    }

    public double getBudgetGoldMine() {
        return budgetGoldMine;
    }

    public void setBudgetGoldMine(double budgetGoldMine) {
        this.budgetGoldMine = budgetGoldMine;
    }

    public long getBudgetMinus() {
        return budgetMinus;
    }

    public void setBudgetMinus(long budgetMinus) {
        this.budgetMinus = budgetMinus;
    }

    public long getBudgetBonus() {
        return budgetBonus;
    }

    public void setBudgetBonus(long budgetBonus) {
        this.budgetBonus = budgetBonus;
    }

    public void addBudgetBonus(long bonus) {
        this.budgetBonus += bonus;
    }

    /**
     * Daily gold lost to pirates: a share of a positive base income while they have influence on
     * the player's lands. Only the player's own budget is affected.
     */
    public long getPiratesBudgetMinus() {
        if (countryId != GameEngineController.playerCountryId || budgetGrowth <= 0
                || !BanditsController.getInstance().isPiratesHaveInfluence()) {
            return 0;
        }
        return Math.round(budgetGrowth * PIRATES_LOSS);
    }

    /**
     * Daily gold lost to robbers, on the same terms as getPiratesBudgetMinus.
     */
    public long getRobbersBudgetMinus() {
        if (countryId != GameEngineController.playerCountryId || budgetGrowth <= 0
                || !BanditsController.getInstance().isRobbersHaveInfluence()) {
            return 0;
        }
        return Math.round(budgetGrowth * ROBBERS_LOSS);
    }

    public BigInteger getPopulation() {
        return population;
    }

    public void setPopulation(BigInteger population) {
        this.population = population;
    }

    public double getRating() {
        return rating;
    }

    /**
     * The rating stays within 0 to 100.
     */
    public void setRating(double rating) {
        this.rating = Math.max(0, Math.min(MAX_RATING, rating));
    }

    /**
     * A won war raises the rating by 1 to 3 points, a lost one lowers it by 2 to 6.
     */
    public void setRatingAfterWar(boolean isWin) {
        if (isWin) {
            setRating(rating + RandomHelper.randomBetween(1, 3));
        } else {
            setRating(rating - RandomHelper.randomBetween(2, 6));
        }
    }

    @Override
    public String getUpdateString() {
        // Doubles go in through %s so their full value is kept; Locale.US keeps the dot.
        return String.format(Locale.US,
                "UPDATE MAIN_RESOURCES SET " +
                        " BUDGET = %s, BUDGET_GROWTH = %s, BUDGET_GOLD_MINE = %s, POPULATION = '%s'," +
                        " BUDGET_MINUS = %d, BUDGET_BONUS = %d, RATING = %s" +
                        " WHERE COUNTRY_ID = %d",
                String.valueOf(this.budget),
                String.valueOf(this.budgetGrowth),
                String.valueOf(this.budgetGoldMine),
                this.population,
                this.budgetMinus,
                this.budgetBonus,
                String.valueOf(this.rating),
                this.countryId);
    }
}
