package com.garvavo.kievanrus.models;

/**
 * Trade rates as older cloud saves hold them, wrapped in a "trade" object. Loading unwraps them
 * into the country's TradeRates.
 */
public class TradesRatesOld {
    private TradeRates trade;

    public TradeRates getTrade() {
        return trade;
    }
}
