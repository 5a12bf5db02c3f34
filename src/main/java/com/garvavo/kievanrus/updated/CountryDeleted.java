package com.garvavo.kievanrus.updated;

/**
 * Listener that receives the id of a country that no longer exists.
 */
public interface CountryDeleted {
    void countryDeleted(int countryId);
}
