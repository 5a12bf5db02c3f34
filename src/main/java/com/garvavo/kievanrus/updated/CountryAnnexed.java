package com.garvavo.kievanrus.updated;

import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;

import java.util.List;

/**
 * Listener that receives the countries that were just annexed.
 */
public interface CountryAnnexed {
    void countryAnnexed(List<CountryOnGdx> countries);
}
