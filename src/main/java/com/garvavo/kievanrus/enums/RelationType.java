package com.garvavo.kievanrus.enums;

/**
 * Relation levels from worst to best. GdxMap cuts the relation icons from its sheet in values() order.
 */
public enum RelationType {

    HATE,
    TENSITY,
    DISLIKE,
    NEUTRAL,
    AFFECTION,
    FRIENDSHIP,
    HARMONY
}
