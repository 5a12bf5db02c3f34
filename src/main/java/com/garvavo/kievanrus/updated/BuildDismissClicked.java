package com.garvavo.kievanrus.updated;

/**
 * The dismiss button of the item at position was tapped.
 */
public interface BuildDismissClicked {
    void onBuildDismissClicked(int position);
}
