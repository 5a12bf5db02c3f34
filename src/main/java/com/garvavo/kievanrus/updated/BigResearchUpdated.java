package com.garvavo.kievanrus.updated;

import com.garvavo.kievanrus.enums.BigResearchType;

/**
 * Listener that receives the BigResearchType whose research changed.
 */
public interface BigResearchUpdated {
    void bigResearchUpdated(BigResearchType type);
}
