package com.garvavo.kievanrus.updated;

/**
 * No-argument callback after the trade deals changed.
 */
public interface TradeDealsUpdated {
    void tradeDealsUpdated();
}
