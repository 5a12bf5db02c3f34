package com.garvavo.kievanrus.updated;

/**
 * Relation changes: all relations, those of one country, or one country's new relation value.
 */
public interface RelationsUpdated {
    void relationsUpdated();
    void relationsUpdated(int countryId);
    void relationUpdated(int countryId, double relation);
}
