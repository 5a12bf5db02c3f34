/*
 * Single-method callback contract for cancelling a bandits notification.
 */
package com.garvavo.kievanrus.interfaces;

public interface BanditsNotificationListener {

    void cancelNotification();

}
