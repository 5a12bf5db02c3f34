/*
 * Single-method callback interface whose method takes no arguments and returns nothing.
 */
package com.garvavo.kievanrus.interfaces;

public interface ResourcesUpdated {

    void onResourcesUpdated();
}
