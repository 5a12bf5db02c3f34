package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.models.DomesticResources;
import com.garvavo.kievanrus.models.MainResources;

/**
 * A country whose main and domestic resources can be read.
 */
public interface ResourcesCountry {
    MainResources getMainResources();
    DomesticResources getDomesticResources();
}
