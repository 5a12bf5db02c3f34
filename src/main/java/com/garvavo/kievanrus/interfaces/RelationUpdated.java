/*
 * Callback contract that receives an integer id together with its new double relation value.
 */
package com.garvavo.kievanrus.interfaces;

public interface RelationUpdated {
    void relationUpdated(int id,double relation);
}
