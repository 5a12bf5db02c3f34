package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.models.TradeDeal;

/**
 * Has a single abstract method, so a lambda can implement it; receives the tapped deal and its
 * position.
 */
public interface OnTradeClickListener {
    void onItemClicked(int position, TradeDeal deal);
}
