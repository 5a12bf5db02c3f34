package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the in-app purchases changed.
 */
public interface PurchasesUpdated {
    void onPurchasesUpdated();
}
