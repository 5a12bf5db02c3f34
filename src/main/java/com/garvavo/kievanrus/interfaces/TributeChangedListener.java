package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.enums.PopulationSegmentType;

/**
 * A tribute amount changed for a population segment; returns false when the change is refused.
 */
public interface TributeChangedListener {
    boolean tributeChanged(int amount, PopulationSegmentType type);
}
