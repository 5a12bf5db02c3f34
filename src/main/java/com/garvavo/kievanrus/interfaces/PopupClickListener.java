package com.garvavo.kievanrus.interfaces;

/**
 * Answers of a build popup, each given the adapter position of the item.
 */
public interface PopupClickListener {
    void onBuildClicked(int position);
    void onBuildInstantClicked(int position);
    void onBuildCancelClicked(int position);
}
