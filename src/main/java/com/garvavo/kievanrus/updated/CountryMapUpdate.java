package com.garvavo.kievanrus.updated;

import com.garvavo.kievanrus.enums.BanditType;
import com.garvavo.kievanrus.libgdx.model.CountryOnGdx;

/**
 * Changes to show on the world map: a country, bandit groups by id, and the camera.
 */
public interface CountryMapUpdate {
    void countryMapUpdate(CountryOnGdx country);
    void addBanditsOnMap(int banditsId);
    void deleteBanditsFromMap(int banditsId);
    void changeBanditsStatus(int banditsId, int status);
    void findPirates();
    void updateCamera(BanditType type);
}
