package com.garvavo.kievanrus.interfaces;

/**
 * Has a single abstract method, so a lambda can implement it; runs on a positive answer.
 */
public interface ConfirmPositive {
    void onPositive();
}
