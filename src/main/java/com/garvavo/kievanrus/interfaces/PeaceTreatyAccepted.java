/*
 * Single-method callback whose only method receives an int treaty time.
 */
package com.garvavo.kievanrus.interfaces;

public interface PeaceTreatyAccepted {

    void peaceTreatyAccepted(int peaceTreatyTime);
}
