/*
 * Single callback contract, with no arguments, signalling that population changed.
 */
package com.garvavo.kievanrus.interfaces;

public interface PopulationChangedListener {

    void populationChanged();

}
