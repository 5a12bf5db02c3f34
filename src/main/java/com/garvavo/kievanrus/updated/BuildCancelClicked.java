package com.garvavo.kievanrus.updated;

/**
 * The cancel button of the build item at position was tapped.
 */
public interface BuildCancelClicked {
    void onBuildCancelClicked(int position);
}
