/*
 * Declares the callback invoked with a City once that city has been founded.
 */
package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.models.City;

public interface CityFoundedListener {
    void cityFounded(City city);
}
