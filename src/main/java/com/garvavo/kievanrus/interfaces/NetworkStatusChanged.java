/*
 * Single-method callback contract, networkEnabled, with no arguments and no result.
 */
package com.garvavo.kievanrus.interfaces;

public interface NetworkStatusChanged {

    void networkEnabled();

}
