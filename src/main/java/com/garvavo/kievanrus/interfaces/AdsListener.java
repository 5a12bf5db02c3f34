/*
 * Callback contract with four methods for an ad button, ad setup and animation replay.
 */
package com.garvavo.kievanrus.interfaces;

public interface AdsListener {

    void hideAdButton(boolean watchAgain);
    void showAdButton();
    void adsInitialised();
    void repeatAnimation();

}
