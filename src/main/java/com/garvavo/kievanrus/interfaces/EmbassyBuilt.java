/*
 * Single-method callback whose only method receives an int embassy level.
 */
package com.garvavo.kievanrus.interfaces;

public interface EmbassyBuilt {

    void embassyBuilt(int embassyLevel);
}
