/*
 * Single-method callback that hands the implementer a CountryOnMap instance.
 */
package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.libgdx.model.CountryOnMap;

public interface CountryRestored {
    void countryRestored(CountryOnMap country);
}
