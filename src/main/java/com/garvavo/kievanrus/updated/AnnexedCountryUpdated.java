package com.garvavo.kievanrus.updated;

/**
 * Two callbacks for annexed countries: a general refresh, and a change of their tensity.
 */
public interface AnnexedCountryUpdated {
    void countryUpdated();
    void tensityChanged();
}
