package com.garvavo.kievanrus.updated;

/**
 * The build button of the item at position was tapped.
 */
public interface BuildClicked {
    void onBuildClicked(int position);
}
