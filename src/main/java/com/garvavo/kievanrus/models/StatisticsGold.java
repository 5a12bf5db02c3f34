/*
 * Stores seven gold budget figures as exact BigDecimal values behind plain getters and setters. It
 * derives no totals and applies no checks or rounding, so whatever sign or scale a caller sets
 * comes back unchanged.
 */
package com.garvavo.kievanrus.models;

import java.math.BigDecimal;

/**
 * Gold budget made of two income lines and five cost lines. Each field is null until its setter
 * runs, so unset entries read back as null.
 */
public class StatisticsGold {
    /**
     * The fields are independent of one another. A caller that combines them, for example income
     * minus costs, must handle the null left in any field whose setter never ran, since
     * BigDecimal.add rejects null.
     */
    private BigDecimal budgetTributeIncome, budgetGoldMineIncome, budgetDrillCosts, budgetOfficersCosts, budgetEmbassyCosts,
            budgetStockCosts, budgetResearchCosts;

    /**
     * This is the only constructor and it takes no arguments, so an instance is filled one setter
     * at a time.
     */
    public StatisticsGold() {}

    public BigDecimal getBudgetTributeIncome() {
        return budgetTributeIncome;
    }

    public void setBudgetTributeIncome(BigDecimal budgetTributeIncome) {
        this.budgetTributeIncome = budgetTributeIncome;
    }

    public BigDecimal getBudgetGoldMineIncome() {
        return budgetGoldMineIncome;
    }

    public void setBudgetGoldMineIncome(BigDecimal budgetGoldMineIncome) {
        this.budgetGoldMineIncome = budgetGoldMineIncome;
    }

    public BigDecimal getBudgetDrillCosts() {
        return budgetDrillCosts;
    }

    public void setBudgetDrillCosts(BigDecimal budgetDrillCosts) {
        this.budgetDrillCosts = budgetDrillCosts;
    }

    public BigDecimal getBudgetOfficersCosts() {
        return budgetOfficersCosts;
    }

    public void setBudgetOfficersCosts(BigDecimal budgetOfficersCosts) {
        this.budgetOfficersCosts = budgetOfficersCosts;
    }

    public BigDecimal getBudgetEmbassyCosts() {
        return budgetEmbassyCosts;
    }

    public void setBudgetEmbassyCosts(BigDecimal budgetEmbassyCosts) {
        this.budgetEmbassyCosts = budgetEmbassyCosts;
    }

    public BigDecimal getBudgetStockCosts() {
        return budgetStockCosts;
    }

    public void setBudgetStockCosts(BigDecimal budgetStockCosts) {
        this.budgetStockCosts = budgetStockCosts;
    }

    public BigDecimal getBudgetResearchCosts() {
        return budgetResearchCosts;
    }

    public void setBudgetResearchCosts(BigDecimal budgetResearchCosts) {
        this.budgetResearchCosts = budgetResearchCosts;
    }
}
