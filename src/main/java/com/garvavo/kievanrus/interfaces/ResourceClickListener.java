package com.garvavo.kievanrus.interfaces;

import com.garvavo.kievanrus.enums.DomesticBuildingType;
import com.garvavo.kievanrus.enums.FossilBuildingType;
import com.garvavo.kievanrus.enums.MilitaryBuildingType;
import com.garvavo.kievanrus.enums.PopulationSegmentType;

/**
 * A tapped resource icon; the one argument that is not null names the resource.
 */
public interface ResourceClickListener {
    void onResourceClicked(MilitaryBuildingType militaryType, FossilBuildingType fossilType,
                           DomesticBuildingType domesticType, PopulationSegmentType populationType);
}
