package com.garvavo.kievanrus.updated;

/**
 * The instant-build button of the item at position was tapped.
 */
public interface BuildInstantClicked {
    void onBuildInstantClicked(int position);
}
