package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.models.MainResources;

/**
 * A country whose main resources can be read.
 */
public interface ResourcesCountry {
    MainResources getMainResources();
}
