/*
 * Two callbacks: a resources update with no arguments and a budget update carrying a double
 * income.
 */
package com.garvavo.kievanrus.interfaces;

public interface PlayerResourcesUpdated {
    void  playerResourcesUpdated();
    void playerBudgetUpdated(double income);
}
