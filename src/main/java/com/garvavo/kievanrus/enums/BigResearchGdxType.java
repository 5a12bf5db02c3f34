package com.garvavo.kievanrus.enums;

/**
 * Branches of the big research tree. NOTHING_GDX marks the placeholder research types.
 */
public enum BigResearchGdxType {

    ECONOMY_GDX,
    MILITARY_GDX,
    DIPLOMACY_GDX,
    COLONIZATION_GDX,
    NOTHING_GDX
}
